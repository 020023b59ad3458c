/*
 * Gives Core's identity checks fixed inputs. app writes APK into a cache file, points sourceDir at
 * it and replaces the package's signatures with one made from CERTIFICATE, so CoreTest can compute
 * the expected MD5 and SHA-256 itself. urls passes the server's six paths in CoreUrls' constructor
 * order.
 */
package com.belrevan.coresdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import authserver.AuthServer;

/** The host's part under Robolectric: the app's APK file and signature, and the server's URLs. */
final class Host {
    static final byte[] CERTIFICATE = "host certificate".getBytes(StandardCharsets.UTF_8);
    static final byte[] APK = "host apk".getBytes(StandardCharsets.UTF_8);

    static Application app() throws IOException {
        // Each call rewrites the APK file and the signatures, so a test that changes sourceDir
        // doesn't affect later setUp calls.
        Application app = RuntimeEnvironment.getApplication();
        File apk = new File(app.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), APK);
        app.getApplicationInfo().sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signatures = new Signature[]{new Signature(CERTIFICATE)};
        return app;
    }

    static CoreUrls urls(AuthServer server) throws CoreException {
        return new CoreUrls(server.url("applyPlugin"), server.url("getChallenge"),
                server.url("getBiAuthData"), server.url("checkBiAuthData"),
                server.url("verifyApp"), server.url("confirmApplyPlugin"));
    }
}
