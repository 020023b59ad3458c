/*
 * Collects device and app facts and manages the plugin folder for Core. device feeds both
 * getDeviceInfo and buildPayload; buildPayload adds the package and, given a path, the plugin's
 * MD5, and both pack the JSON as URL-safe Base64 for AuthApi queries. savePlugin,
 * deletePluginFiles and md5 use the same folder layout that SotpPluginClient reads. The static
 * pluginPath and getUserCountAndAdd are shared by every Core in the process, so counting depends
 * on pluginPath being set first.
 */
package com.belrevan.coresdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Device, app and plugin-file helpers for Core. The plugin folder holds the decoded plugin in the
 * file "plugin" and the use count in "usecount".
 */
public class Utils {
    /** The plugin folder of the last Core initialised without a suffix; the use count lives there. */
    public static String pluginPath;

    /**
     * Package-visible because SotpPluginClient reads the serial from this same file.
     */
    static final String PLUGIN_FILE = "plugin";
    private static final String COUNT_FILE = "usecount";

    private final Context context;

    private Utils(Context context) {
        this.context = context;
    }

    static Utils getInstance(Context context) {
        return new Utils(context);
    }

    static void paramNotNullCheck(Object param) throws CoreException {
        if (param == null)
            throw new CoreException(CoreException.PARAMETER_ERROR, CoreException.PARAM_IS_NULL);
    }

    String getDeviceInfo() throws CoreException {
        return toUrlText(device());
    }

    /**
     * The environment sent to the server: the device, the app and, when a path is given, the MD5 of
     * the plugin saved there. URL-safe Base64, so it passes in a query unescaped.
     */
    String buildPayload(String pluginPath) throws CoreException {
        JSONObject env = device();
        try {
            env.put("package", context.getPackageName());
            // md5 throws FILE_OPEN_ERROR when no plugin file is there, so a non-null path must
            // already hold a saved plugin.
            if (pluginPath != null)
                env.put("plugin", md5(new File(pluginPath, PLUGIN_FILE)));
        } catch (JSONException e) {
            throw new CoreException(CoreException.JSON_EXCEPTION, e.getMessage());
        }
        return toUrlText(env);
    }

    private JSONObject device() throws CoreException {
        try {
            // ANDROID_ID can be null, and put with a null value removes the key rather than
            // storing null.
            return new JSONObject()
                    .put("brand", Build.BRAND)
                    .put("model", Build.MODEL)
                    .put("release", Build.VERSION.RELEASE)
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("androidId", Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID));
        } catch (JSONException e) {
            throw new CoreException(CoreException.JSON_EXCEPTION, e.getMessage());
        }
    }

    /**
     * The flags leave only letters, digits, '-' and '_', with no line breaks and no '=' padding,
     * so 4 bytes give 6 characters instead of 8; this is what CoreTest's env=[\w-]+ pattern
     * matches.
     */
    private static String toUrlText(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    void savePlugin(String pluginData, String pluginPath) throws CoreException {
        byte[] plugin;
        try {
            // Decoding happens before the folder is touched, so a bad Base64 answer leaves the
            // disk as it was.
            plugin = Base64.decode(pluginData, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new CoreException(CoreException.BASE64_ERROR, e.getMessage());
        }
        File dir = new File(pluginPath);
        // The mkdirs result is ignored; if the folder can't be made, opening the file fails and is
        // reported as FILE_WRITE_ERROR. An existing plugin file is overwritten.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, PLUGIN_FILE))) {
            out.write(plugin);
        } catch (IOException e) {
            throw new CoreException(CoreException.FILE_WRITE_ERROR, e.getMessage());
        }
    }

    void deletePluginFiles(String pluginPath) throws CoreException {
        File dir = new File(pluginPath);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        dir.delete();
        // Success is judged only by the folder being gone afterwards, so a folder that never
        // existed also passes.
        if (dir.exists())
            throw new CoreException(CoreException.FILE_DELETE_FAIL_ERROR, "can't delete " + pluginPath);
    }

    /** SHA-256 of the app's first signing certificate, in hex. */
    String getSignatureHash() throws CoreException {
        Signature[] signatures;
        try {
            signatures = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package and an empty signature list both end as DATA_FORMAT_ERROR below.
            signatures = null;
        }
        if (signatures == null || signatures.length == 0)
            throw new CoreException(CoreException.DATA_FORMAT_ERROR, "no signature");
        return hex(digest("SHA-256").digest(signatures[0].toByteArray()));
    }

    String getApkMd5() throws CoreException {
        String apk = context.getApplicationInfo().sourceDir;
        if (apk == null)
            throw new CoreException(CoreException.FILE_OPEN_ERROR, "no apk path");
        return md5(new File(apk));
    }

    private static String md5(File file) throws CoreException {
        MessageDigest md = digest("MD5");
        InputStream in;
        // Opening and reading are caught apart: a missing file gives FILE_OPEN_ERROR and a failed
        // read gives FILE_READ_ERROR.
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            throw new CoreException(CoreException.FILE_OPEN_ERROR, e.getMessage());
        }
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            // Feeds the digest in chunks of up to 8192 bytes until read returns -1 at the end of
            // the stream.
            for (int n; (n = stream.read(buffer)) > 0; ) {
                md.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new CoreException(CoreException.FILE_READ_ERROR, e.getMessage());
        }
        return hex(md.digest());
    }

    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte as its unsigned value in two digits, so -1 gives ff and 10 gives
            // 0a; MD5 then yields 32 characters and SHA-256 yields 64.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Reads the use count kept in the plugin folder, stores it increased by one and returns that. */
    public static synchronized int getUserCountAndAdd() {
        // String.valueOf turns a null pluginPath into the relative folder "null" instead of
        // throwing.
        File file = new File(String.valueOf(pluginPath), COUNT_FILE);
        int count = 0;
        try {
            // A missing or non-numeric file leaves count at 0, so the first call returns 1.
            count = Integer.parseInt(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim());
        } catch (IOException | NumberFormatException e) {
            // no count kept yet
        }
        count++;
        try {
            // A failed write is only printed, and the increased count is still returned.
            Files.write(file.toPath(), String.valueOf(count).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return count;
    }
}
