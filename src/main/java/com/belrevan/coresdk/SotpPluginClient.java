/*
 * Adapts the static SotpClient natives to ISotpClient, holding the Context they need and the
 * serial of the loaded plugin. initPlugin must succeed first: it initialises the native side with
 * the plugin folder and caches the serial that getPluginId and makeVerifyAppCode use. Each other
 * method makes one native call through checked or encFile, so a null string or a non-zero int
 * becomes a CoreException with a code chosen per method.
 */
package com.belrevan.coresdk;

import android.content.Context;

import com.jallanex.sotp.SotpClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The ISotpClient that Core.init creates, over SotpClient's natives. A failed native call (non-zero
 * or null) becomes a CoreException.
 */
public class SotpPluginClient implements ISotpClient {
    /**
     * Both session calls use the same fixed app and session slot, so decryptBySessionKey opens
     * what encryptBySessionKey sealed under the current session key.
     */
    private static final int APP_ID = 0;
    private static final int SESSION_ID = 0;
    /** A one-time code stays the same within one such window, in milliseconds. */
    private static final long CODE_WINDOW = 60 * 1000;

    private final Context context;
    private String pluginId;

    private SotpPluginClient(Context context) {
        this.context = context;
    }

    static SotpPluginClient create(Context context) {
        return new SotpPluginClient(context);
    }

    /** Loads the plugin saved in pluginPath; its serial is the first line of the plugin file. */
    @Override
    public void initPlugin(String pluginPath) throws CoreException {
        Utils.paramNotNullCheck(pluginPath);
        // On failure pluginId keeps whatever an earlier successful call stored.
        if (SotpClient.sotpInit(context, pluginPath) != 0)
            throw new CoreException(CoreException.LIB_LINK_ERROR, "sotpInit failed: " + pluginPath);
        try {
            // Only the first line is used, and trim drops surrounding whitespace such as a
            // trailing carriage return.
            pluginId = Files.readAllLines(new File(pluginPath, Utils.PLUGIN_FILE).toPath(),
                    StandardCharsets.UTF_8).get(0).trim();
        } catch (IOException e) {
            throw new CoreException(CoreException.FILE_READ_ERROR, e.getMessage());
        }
    }

    @Override
    public String getPluginId() throws CoreException {
        // Null until initPlugin has read the serial.
        if (pluginId == null)
            throw new CoreException(CoreException.PLUGIN_FILE_NOT_EXIST_ERROR, "no plugin loaded");
        return pluginId;
    }

    /** The code depends on the plugin, the PIN or id, the trade and the time. */
    @Override
    public String makeCode(String pin, String id, String trade, boolean http) throws CoreException {
        // The PIN wins over the id when both are given: pin "1234" with trade "pay 10" gives
        // "1234|pay 10".
        String devId = (pin != null ? pin : id) + "|" + trade;
        // Integer division gives the window index: 125000 ms and 179999 ms both give 2, while
        // 180000 ms gives 3, so calls in one window pass the native the same time.
        String time = String.valueOf(System.currentTimeMillis() / CODE_WINDOW);
        return checked(SotpClient.sotpGenOtp(http ? 1 : 0, devId, time),
                CoreException.CLIENT_CRYPT_ERROR, "sotpGenOtp");
    }

    /** Answers the server's challenge: the plugin's serial and the challenge, encrypted. */
    @Override
    public String makeVerifyAppCode(String param) throws CoreException {
        // getPluginId runs first, so without a loaded plugin this throws
        // PLUGIN_FILE_NOT_EXIST_ERROR before any native call; a challenge that fails to decrypt
        // gives CLIENT_DECRYPT_ERROR.
        return encryptData(getPluginId() + ":" + decryptData(param));
    }

    @Override
    public String encryptData(String data) throws CoreException {
        return checked(SotpClient.sotpAuthEncrypt(data), CoreException.CLIENT_CRYPT_ERROR,
                "sotpAuthEncrypt");
    }

    @Override
    public String decryptData(String data) throws CoreException {
        return checked(SotpClient.sotpAuthDecrypt(data), CoreException.CLIENT_DECRYPT_ERROR,
                "sotpAuthDecrypt");
    }

    @Override
    public String encryptBySessionKey(String data) throws CoreException {
        return checked(SotpClient.sotpSessionEncrypt(APP_ID, SESSION_ID, data),
                CoreException.SET_SESSIONKEY_ERROR, "sotpSessionEncrypt");
    }

    @Override
    public String decryptBySessionKey(String data) throws CoreException {
        return checked(SotpClient.sotpSessionDecrypt(APP_ID, SESSION_ID, data),
                CoreException.CLIENT_DECRYPT_ERROR, "sotpSessionDecrypt");
    }

    /** Encrypts the file in place with a key from the seed and the PIN. */
    @Override
    public int localEncFile(String fileName, String seed, String pin) throws CoreException {
        return encFile(1, fileName, seed, pin, CoreException.CLIENT_CRYPT_ERROR);
    }

    @Override
    public int localDecFile(String fileName, String seed, String pin) throws CoreException {
        return encFile(0, fileName, seed, pin, CoreException.CLIENT_DECRYPT_ERROR);
    }

    private int encFile(int mode, String fileName, String seed, String pin, int errorCode)
            throws CoreException {
        // Input and output are the same path, which makes the change in place; mode 1 encrypts and
        // 0 decrypts.
        int result = SotpClient.encFile(context, mode, seed + "|" + pin, fileName, fileName);
        if (result != 0)
            throw new CoreException(errorCode, "encFile failed: " + result);
        return result;
    }

    private static String checked(String result, int errorCode, String method)
            throws CoreException {
        // Null is the only failure signal checked; an empty string passes through.
        if (result == null)
            throw new CoreException(errorCode, method + " failed");
        return result;
    }
}
