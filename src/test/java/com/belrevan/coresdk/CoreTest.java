/*
 * Exercises Core end to end under Robolectric against an in-process AuthServer that really checks
 * the plugin's cryptography. setUp gives each test a new server, an Application prepared by Host
 * and a Core initialised for MOBILE, so the server knows no plugin at the start. Tests that need a
 * plugin call applyPlugin themselves. errorCode turns an expected CoreException into its number,
 * so most failure checks compare constants.
 */
package com.belrevan.coresdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import authserver.AuthServer;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static final String MOBILE = "13800000001";
    /**
     * Pattern for the whole getCodeAndParm result, since matches needs a full match. The result
     * must begin with "&mobile=" and carry the plugin id, a six-digit code, env in URL-safe Base64
     * characters and the exact use count. For id SN01ab and count 1 the tail is
     * unikeyid=SN01ab&code=\d{6}&env=[\w-]+&usecount=1.
     */
    private static final String PARAMETERS = "&mobile=" + MOBILE + "&unikeyid=%s&code=\\d{6}&env=[\\w-]+&usecount=%d";

    private AuthServer server;
    private Application app;
    private Core core;

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Returns the number of the CoreException the call throws and fails the test if the call
     * returns normally; other exceptions propagate.
     */
    private static int errorCode(Call call) throws Exception {
        try {
            call.run();
        } catch (CoreException e) {
            return e.getNumber();
        }
        fail("no CoreException");
        return 0;
    }

    @Before
    public void setUp() throws Exception {
        server = new AuthServer();
        app = Host.app();
        core = new Core();
        core.init(app, Host.urls(server), MOBILE);
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void initPlacesPluginUnderSuffixAndLoadsItOnRestart() throws Exception {
        Core first = new Core();
        first.setSuffix("s");
        first.init(app, Host.urls(server), MOBILE);
        first.applyPlugin();
        // The suffix goes in front of the mobile number in the folder name.
        assertTrue(new File(app.getFilesDir(), "download/s" + MOBILE + "/sotpCore").isDirectory());

        // A new Core with the same suffix loads the saved plugin during init alone, without
        // applyPlugin, and the server still accepts it.
        Core restarted = new Core();
        restarted.setSuffix("s");
        restarted.init(app, Host.urls(server), MOBILE);
        assertEquals(first.getUnikeyId(), restarted.getUnikeyId());
        assertTrue(restarted.checkServer(false));
    }

    @Test
    public void applyPluginSavesLoadsAndConfirmsPlugin() throws Exception {
        core.applyPlugin();
        // Without a suffix the folder is download/<mobile>/sotpCore, with the decoded plugin in
        // its plugin file.
        assertTrue(new File(app.getFilesDir(), "download/" + MOBILE + "/sotpCore/plugin").isFile());
        assertTrue(core.getUnikeyId().startsWith("SN"));
        // the server answers bi-auth only for a plugin whose label came back encrypted
        assertTrue(core.checkServer(false));
    }

    @Test
    public void deletePluginRemovesItFromDisk() throws Exception {
        assertFalse(core.isPluginExist());
        core.applyPlugin();
        assertTrue(core.isPluginExist());
        core.deletePlugin();
        assertFalse(core.isPluginExist());
    }

    @Test
    public void checkServerPassesWithAndWithoutAppCheck() throws Exception {
        core.applyPlugin();
        assertTrue(core.checkServer(false));
        assertTrue(core.checkServer(true));
    }

    @Test
    public void checkAppAnswersServerChallenge() throws Exception {
        core.applyPlugin();
        assertTrue(core.checkApp());
    }

    @Test
    public void codesComeWithRequestParametersAndGrowingUseCount() throws Exception {
        core.applyPlugin();
        String id = core.getUnikeyId();
        // The use count rises by one per call: 1 for the first call and 2 for the second.
        String withPin = core.getCodeAndParm("1234", "pay 10");
        assertTrue(withPin, withPin.matches(String.format(PARAMETERS, id, 1)));
        String withServerId = core.getCodeAndParm("pay 10");
        assertTrue(withServerId, withServerId.matches(String.format(PARAMETERS, id, 2)));
    }

    @Test
    public void sessionKeyComesFromEachBiAuthExchange() throws Exception {
        core.applyPlugin();
        // Before any bi-auth exchange there is no session key, so sealing fails with
        // SET_SESSIONKEY_ERROR.
        assertEquals(CoreException.SET_SESSIONKEY_ERROR, errorCode(() -> core.encryptBySessionKey("x")));
        core.checkServer(false);
        String sealed = core.encryptBySessionKey("session text");
        assertNotEquals("session text", sealed);
        assertEquals("session text", core.decryptBySessionKey(sealed));
        // A second exchange replaces the key, so text sealed under the first no longer opens.
        core.checkServer(false);
        assertEquals(CoreException.CLIENT_DECRYPT_ERROR, errorCode(() -> core.decryptBySessionKey(sealed)));
    }

    @Test
    public void pluginCryptoIsKeyedToThePlugin() throws Exception {
        core.applyPlugin();
        String id = core.getUnikeyId();
        String sealed = core.encryptData("plugin text");
        assertEquals("plugin text", core.decryptData(sealed));
        // A second applyPlugin brings a new plugin with a new id, and ciphertext from the old
        // plugin fails to decrypt.
        core.applyPlugin();
        assertNotEquals(id, core.getUnikeyId());
        assertEquals(CoreException.CLIENT_DECRYPT_ERROR, errorCode(() -> core.decryptData(sealed)));
    }

    @Test
    public void appIdentityComesFromSignatureAndApk() throws Exception {
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Host.CERTIFICATE)),
                core.getAppSign());
        assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Host.APK)),
                core.getAppHash());
        // Pointing sourceDir at a file that doesn't exist makes getAppHash fail when it opens the
        // file.
        app.getApplicationInfo().sourceDir = new File(app.getCacheDir(), "missing.apk").getPath();
        assertEquals(CoreException.FILE_OPEN_ERROR, errorCode(core::getAppHash));
    }

    @Test
    public void localCryptoRestoresTextAndFiles() throws Exception {
        String sealed = core.localEncrypt("local text");
        assertNotEquals("local text", sealed);
        assertEquals("local text", core.localDecrypt(sealed));
        core.applyPlugin();
        // localDecrypt gives null, not an exception, for text that came from encryptData.
        assertNull(core.localDecrypt(core.encryptData("local text")));

        File file = new File(app.getFilesDir(), "notes.txt");
        Files.write(file.toPath(), "file text".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, core.localEncFile(file.getPath(), "seed", "1234"));
        // ISO-8859-1 maps every byte to one character, so any changed byte makes the strings
        // differ.
        assertNotEquals("file text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        // A wrong PIN is refused and leaves the file still decryptable with the right one, as the
        // next line shows.
        assertEquals(CoreException.CLIENT_DECRYPT_ERROR,
                errorCode(() -> core.localDecFile(file.getPath(), "seed", "9999")));
        assertEquals(0, core.localDecFile(file.getPath(), "seed", "1234"));
        assertEquals("file text", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void replacedTransportAndClientAreUsed() throws Exception {
        core.applyPlugin();
        List<String> urls = new ArrayList<>();
        IHttpReqWrapper transport = new IHttpReqWrapper();
        // Records each URL and forwards it to a default IHttpReqWrapper, so requests still reach
        // the server.
        core.setHttpConnectProxy(url -> {
            urls.add(url);
            return transport.get(url);
        });
        assertTrue(core.checkServer(false));
        // checkServer(false) takes exactly two requests, the second one to checkBiAuthData with
        // mobile as its first parameter.
        assertEquals(2, urls.size());
        assertTrue(urls.get(1), urls.get(1).startsWith(server.url("checkBiAuthData") + "?mobile=" + MOBILE));

        // A dynamic proxy that answers "other id" to every method shows that getUnikeyId asks the
        // current ISotpClient instead of returning a stored id.
        core.setSotpClient((ISotpClient) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ISotpClient.class}, (proxy, method, args) -> "other id"));
        assertEquals("other id", core.getUnikeyId());
    }

    @Test
    public void closedServerPortIsReportedAsConnectTimeout() throws Exception {
        AuthServer closed = new AuthServer();
        closed.close();
        core.init(app, Host.urls(closed), MOBILE);
        CoreException e = assertThrows(CoreException.class, core::applyPlugin);
        assertEquals(CoreException.IO_EXCEPTION, e.getNumber());
        int port = URI.create(closed.url("")).getPort();
        // The transport reports the refused connection as a connect timeout naming host and port,
        // and that message reaches the CoreException.
        assertTrue(e.getMessage(), e.getMessage().endsWith("connect timeout 127.0.0.1:" + port));
    }

    @Test
    public void callsBeforeInitAndMissingParametersAreRejected() throws Exception {
        Core fresh = new Core();
        // Calls on a Core that was never initialised fail with INIT_UNIKEY_ERROR before any
        // argument check, as the null trade on the next line shows.
        assertEquals(CoreException.INIT_UNIKEY_ERROR, errorCode(fresh::applyPlugin));
        assertEquals(CoreException.INIT_UNIKEY_ERROR, errorCode(() -> fresh.getCodeAndParm(null)));
        assertEquals(CoreException.INIT_UNIKEY_ERROR, errorCode(() -> fresh.localEncrypt("x")));
        assertEquals(CoreException.PARAMETER_ERROR, errorCode(() -> core.getCodeAndParm("1234", null)));
        assertEquals(CoreException.PARAMETER_ERROR, errorCode(() -> fresh.init(app, null, MOBILE)));
        // An empty URL is refused, while a null one in fifth place is accepted, since the last
        // line must not throw.
        assertEquals(CoreException.PARAMETER_ERROR,
                errorCode(() -> new CoreUrls("a", "b", "", "d", "e", "f")));
        new CoreUrls("a", "b", "c", "d", null, "f");
    }

    @Test
    public void pluginUnknownToServerMustBeDownloadedAgain() throws Exception {
        core.applyPlugin();
        try (AuthServer other = new AuthServer()) {
            Core moved = new Core();
            // moved finds the plugin that core saved on disk, but the other server never issued
            // it, so that server's redownload code reaches the caller as PLUGIN_NEED_REDOWNLOAD.
            moved.init(app, Host.urls(other), MOBILE);
            assertEquals(CoreException.PLUGIN_NEED_REDOWNLOAD, errorCode(() -> moved.checkServer(false)));
        }
    }

    @Test
    public void badServerAnswersAreRejected() throws Exception {
        core.applyPlugin();
        // Builds data in the "sealed,part" form whose sealed value is not the timestamp that was
        // sent; both it and a plain "part" with no comma must be refused with SERVER_ERROR.
        String otherTimestamp = core.encryptData("1") + ",part";
        for (String data : new String[]{"part", otherTimestamp}) {
            core.setHttpConnectProxy(url -> "{\"code\":0,\"data\":\"" + data + "\"}");
            assertEquals(data, CoreException.SERVER_ERROR, errorCode(() -> core.checkServer(false)));
        }
        // An empty body gives SERVER_ERROR and a non-JSON body gives JSON_EXCEPTION.
        core.setHttpConnectProxy(url -> "");
        assertEquals(CoreException.SERVER_ERROR, errorCode(core::checkApp));
        core.setHttpConnectProxy(url -> "<html>");
        assertEquals(CoreException.JSON_EXCEPTION, errorCode(core::checkApp));
    }

    @Test
    public void newerCheckServerCancelsRunningOne() throws Exception {
        core.applyPlugin();
        CountDownLatch entered = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        IHttpReqWrapper transport = new IHttpReqWrapper();
        // Only the first request blocks: entered tells the test that the older checkServer is
        // inside the transport, and release lets it go on.
        core.setHttpConnectProxy(url -> {
            if (entered.getCount() > 0) {
                entered.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            return transport.get(url);
        });
        FutureTask<Boolean> older = new FutureTask<>(() -> core.checkServer(false));
        new Thread(older).start();
        entered.await();
        FutureTask<Boolean> newer = new FutureTask<>(() -> core.checkServer(false));
        Thread newerThread = new Thread(newer);
        newerThread.start();
        // Polls every 10 ms until the newer call waits inside Core or has finished, so it is in
        // place before the older call resumes.
        while (newerThread.isAlive() && newerThread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        release.countDown();
        // The older call is cancelled with the message "thread task canceled", and the newer one
        // completes with true.
        ExecutionException e = assertThrows(ExecutionException.class, older::get);
        assertEquals("thread task canceled", e.getCause().getMessage());
        assertTrue(newer.get());
    }
}
