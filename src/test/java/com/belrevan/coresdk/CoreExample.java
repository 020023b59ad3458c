/*
 * Walks through every public Core operation once in a typical order, printing results instead of
 * asserting, so it fails only on an exception. applyPlugin follows init because the code,
 * plugin-crypto and session calls need a loaded plugin. checkServer(true) runs before
 * encryptBySessionKey because the session key comes from that bi-auth exchange. deletePlugin comes
 * last.
 */
package com.belrevan.coresdk;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import authserver.AuthServer;

/**
 * The library as an app uses it, against the auth server stand-in; run it with
 * mvn -B test -Dtest=CoreExample.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreExample {
    @Test
    public void run() throws Exception {
        // try-with-resources stops the server even when a call throws.
        try (AuthServer server = new AuthServer()) {
            Application app = Host.app();
            Core core = new Core();
            core.init(app, Host.urls(server), "13900000000");
            core.applyPlugin();
            System.out.println("isPluginExist: " + core.isPluginExist());
            System.out.println("getUnikeyId: " + core.getUnikeyId());
            System.out.println("checkServer(true): " + core.checkServer(true));
            System.out.println("getCodeAndParm(pin, trade): " + core.getCodeAndParm("1234", "pay 10"));
            System.out.println("getCodeAndParm(trade): " + core.getCodeAndParm("pay 10"));

            String session = core.encryptBySessionKey("session text");
            // Each print shows the sealed form and the round trip back to the input.
            System.out.println("encryptBySessionKey: " + session + " -> " + core.decryptBySessionKey(session));
            String plugin = core.encryptData("plugin text");
            System.out.println("encryptData: " + plugin + " -> " + core.decryptData(plugin));
            String local = core.localEncrypt("local text");
            System.out.println("localEncrypt: " + local + " -> " + core.localDecrypt(local));
            System.out.println("getAppSign: " + core.getAppSign());
            System.out.println("getAppHash: " + core.getAppHash());

            File file = new File(app.getFilesDir(), "example.txt");
            Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
            // The file is changed in place, so its size is printed between the two calls, and
            // decrypting with the same seed and PIN brings back "file text".
            System.out.println("localEncFile: " + core.localEncFile(file.getPath(), "seed", "1234")
                    + ", " + Files.size(file.toPath()) + " bytes");
            System.out.println("localDecFile: " + core.localDecFile(file.getPath(), "seed", "1234")
                    + ", " + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

            core.deletePlugin();
            System.out.println("deletePlugin, isPluginExist: " + core.isPluginExist());
        }
    }
}
