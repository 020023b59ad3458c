/*
 * Core ties a downloaded SOTP plugin to a mobile number. init builds the per-user plugin path,
 * creates the plugin client and the AuthApi server client, and loads the plugin if its directory
 * already exists. applyPlugin downloads, saves, loads and confirms a plugin. checkServer runs a
 * check against the server that ends with installing a session key, and getCodeAndParm produces
 * one-time codes packed into request parameters. init must run first, because most public methods
 * throw INIT_UNIKEY_ERROR when the client, server API, path or mobile is missing. Concurrent
 * checkServer calls cancel one another through the shared threadStatus map.
 */
package com.belrevan.coresdk;

import android.content.Context;
import android.util.Log;

import com.belrevan.coresdk.bean.LogRecord;
import com.jallanex.sotp.SotpClient;

import java.io.File;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Core {
    private static final boolean debugOff = false;
    private static final boolean debugOn = true;

    private String pluginPath;
    private Context context;
    private Utils utils;
    private AuthApi serverApi;
    private String mobile;
    private boolean initialized;
    private String suffix; // 插件目录前缀
    /**
     * init always assigns a fresh SotpPluginClient here, so a client passed to setSotpClient
     * before init does not survive it.
     */
    private ISotpClient sotpClient;
    /**
     * Serializes the body of checkServer(boolean, int) with encryptBySessionKey and
     * decryptBySessionKey, so session-key use never overlaps a running check.
     */
    private Lock callLock = new ReentrantLock();
    /**
     * Guards threadStatus. Each key is a task's random id; the value true means a newer task has
     * canceled it and it must stop at its next markStatus call.
     */
    private Lock statusLock = new ReentrantLock();
    private ConcurrentHashMap<Integer, Boolean> threadStatus = new ConcurrentHashMap<>();

    static {
        // Both native libraries are loaded when the class is first initialized; if either is
        // missing, class initialization fails with UnsatisfiedLinkError before any method can run.
        System.loadLibrary("sotpcomm");
        System.loadLibrary("localInterface");
    }

    public void setSotpClient(ISotpClient sotpClient) {
        this.sotpClient = sotpClient;
    }

    /**
     * Affects only init calls made afterwards, since init reads it to build pluginPath.
     */
    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    /**
     * 初始化方法
     * @param context 上下文
     * @param coreUrls 服务器地址
     * @param mobile 手机号或其他标识
     * @throws CoreException 异常
     */

    public void init(Context context, CoreUrls coreUrls, String mobile)
            throws CoreException {
        Utils.paramNotNullCheck(context);
        Utils.paramNotNullCheck(coreUrls);
        Utils.paramNotNullCheck(mobile);
        this.context = context;
        this.mobile = mobile;
        Log.e("test","init: 1");

        // Example: with suffix null and mobile "138", pluginPath is
        // "<filesDir>/download/138/sotpCore"; with suffix "a_" it becomes
        // "<filesDir>/download/a_138/sotpCore". Only the suffix-free path is published to the
        // static Utils.pluginPath.
        String prefix = suffix == null ? "" : suffix;
        pluginPath = context.getFilesDir().getPath() + "/download/" + prefix + this.mobile + "/sotpCore";
        if (suffix == null) {
            Utils.pluginPath = pluginPath;
        }

        sotpClient = SotpPluginClient.create(context);
        utils = Utils.getInstance(context);

        serverApi = AuthApi.create(coreUrls);
        serverApi.setHttpReq(new IHttpReqWrapper());

        File pluginDir = new File(pluginPath);
        boolean isPluginExist = pluginDir.exists();
        Log.e("test","init: 2");

        // With no plugin directory, the client stays unloaded until applyPlugin saves and loads a
        // plugin.
        if (isPluginExist) {
            Log.e("test","init: 3");
            sotpClient.initPlugin(pluginPath);
            Log.e("test","init: 4");
        }
    }

    /**
     * 申请插件方法
     * @throws CoreException
     */
    public void applyPlugin()
            throws CoreException {
        checkInitialized(sotpClient);
        checkInitialized(serverApi);
        checkNotEmpty(mobile);
        checkInitialized(context);

        String deviceInfo = utils.getDeviceInfo();
        // buildPayload receives null here because no plugin has been saved yet; later calls pass
        // pluginPath.
        String payload = utils.buildPayload(null);
        LogRecord record = serverApi.applyPlugin(mobile, null, deviceInfo, payload);

        // A response without plugin data fails before anything is written to pluginPath.
        if (record.pluginData == null)
            throw new CoreException(CoreException.SERVER_ERROR,
                    "server result is null");
        utils.savePlugin(record.pluginData, pluginPath);

        sotpClient.initPlugin(pluginPath);
        // 上传插件id信息
        uploadPluginInfo(record);
    }
    /**
     * Sends the label from the apply response back, encrypted with the plugin's own id. Failures
     * are printed and swallowed, so applyPlugin still returns normally once the plugin has been
     * saved and loaded.
     */
    private void uploadPluginInfo(LogRecord record){
        try {
            String unikeyId = sotpClient.getPluginId();
            String encryptedLabel = sotpClient.encryptData(record.label);
            String payload = utils.buildPayload(pluginPath);

            serverApi.confirmApplyPlugin(mobile, unikeyId, encryptedLabel, payload);
        } catch (CoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除插件方法
     * @throws CoreException
     */
    public void deletePlugin() throws CoreException {
        // Removes the files under the path computed by init; nothing is unloaded from sotpClient
        // here.
        checkNotEmpty(pluginPath);
        utils.deletePluginFiles(pluginPath);
    }

    // 当前任务已被取消则抛出异常；否则将其他任务标记为取消并登记当前任务
    private void markStatus(int r) throws CoreException {
        statusLock.lock();
        try {
            if (threadStatus.containsKey(r) && threadStatus.get(r)){
                Log.i("thread===","checkStatus throw:" + Thread.currentThread().getId());
                throw new CoreException("thread task canceled");
            }
            // Every registered key, including r when present, is set to true, and then r alone is
            // reset to false. Trace: task A registers 5, giving {5:false}. Task B then calls with
            // 9, giving {5:true, 9:false}, and A's next call with 5 finds true and throws.
            if (threadStatus.size() > 0) {
                Iterator<Integer> iterator = threadStatus.keySet().iterator();
                while (iterator.hasNext()) {
                    int rand = iterator.next();
                    threadStatus.put(rand,true);
                    Log.i("thread===","InCheckStatus loop:" + Thread.currentThread().getId() + rand);
                }
            }
            Log.i("thread===","InCheckStatus: add rand" + Thread.currentThread().getId() + r);
            threadStatus.put(r,false);
        } catch (Exception e){
            // Rethrows the exception unchanged; the finally block still releases statusLock.
            throw e;
        }finally {
            statusLock.unlock();
        }
    }

    private static int randomInt(){
        Random random = new Random();
        return random.nextInt();
    }
    /**
     * The task id is registered before callLock is taken. A newer call therefore cancels a running
     * one at once while it waits for the lock; the older call throws at its next checkpoint,
     * releases the lock, and the newer call proceeds.
     */
    public boolean checkServer(boolean isCheckApp)
            throws CoreException {
        Random random = new Random();
        int r = random.nextInt();
        markStatus(r);
        Log.i("thread===","checkStatus:" + Thread.currentThread().getId()+":: 0");
        return checkServer(isCheckApp,r);
    }

    /**
     * 校验服务器的连通性，对申请的插件使用真实设备情况进行检测
     * @param isCheckApp 是否同时校验app
     * @param rand 当前任务标识
     */
    public boolean checkServer(boolean isCheckApp,int rand)
            throws CoreException {
        // markStatus runs before each plugin or server step, so a canceled task stops between
        // steps rather than inside one.
        callLock.lock();
        boolean ret = false;
        try{
            checkInitialized(sotpClient);
            checkNotEmpty(pluginPath);
            checkInitialized(serverApi);
            checkNotEmpty(mobile);
            markStatus(rand);

            Log.i("thread===","checkStatus:" + Thread.currentThread().getId() + ":: 1");

            String pluginId = sotpClient.getPluginId();
            String payload = utils.buildPayload(pluginPath);

            markStatus(rand);

            Log.i("thread===","checkStatus:" + Thread.currentThread().getId() + ":: 2");

            String result = serverApi.fetchBiAuthData(mobile, pluginId, payload);
            // With isCheckApp false, ret comes from verifyBiAuth alone. With isCheckApp true and
            // checkApp false, ret is false and no session key is set. Otherwise ret comes from
            // verifyBiAuth, which returns true or throws.
            boolean verifyApp = true;
            if (isCheckApp){
                markStatus(rand);
                Log.i("thread===","checkStatus:" + Thread.currentThread().getId() + ":: 3");

                verifyApp = this.checkApp();
                ret = verifyApp;
            }
            if (verifyApp){
                markStatus(rand);
                Log.i("thread===","checkStatus:" + Thread.currentThread().getId() + ":: 4");

                ret = verifyBiAuth(result,mobile,pluginId,payload,rand);
            }
            // Ids are cleared only when the check completes. After an exception the entries
            // remain, and the next markStatus call marks them canceled.
            threadStatus.clear();
        }catch (Exception e){
            throw e;
        }finally {
            callLock.unlock();
        }
        return ret;
    }
    /**
     * The server reply must have the form "encryptedTimestamp,sign", and the decrypted timestamp
     * must equal the one AuthApi recorded for its last request. The sign is then encrypted for the
     * final request and installed as the session key together with that timestamp.
     */
    private boolean verifyBiAuth(String biOutData, String mobile, String pluginId, String payload,int r)
            throws CoreException {
        Utils.paramNotNullCheck(biOutData);
        Utils.paramNotNullCheck(mobile);
        Utils.paramNotNullCheck(pluginId);
        Utils.paramNotNullCheck(payload);
        Utils.paramNotNullCheck(serverApi.getLastTimestamp());

        final String method = "checkBiAuthData";

        // Example: "X,Y" gives two parts. "X,Y,Z" gives three, and "X," gives one because split
        // drops trailing empty strings; both throw "method:checkBiAuthData,server result is
        // invalid".
        String[] parts = biOutData.split(",");
        if (parts.length != 2)
            throw new CoreException(
                    CoreException.SERVER_ERROR,
                    method,
                    "server result is invalid");

        String encryptedTimestamp = parts[0];
        String sign = parts[1];

        Log.i("UniKeyClientLib", "SotpClient.sotpAuthDecrypt input  paramString1:" + encryptedTimestamp);
        String decryptedTimestamp = SotpClient.sotpAuthDecrypt(encryptedTimestamp);
        Log.i("UniKeyClientLib", "SotpClient.sotpAuthDecrypt output " + decryptedTimestamp);

        if (!serverApi.getLastTimestamp().equals(decryptedTimestamp))
            throw new CoreException(
                    CoreException.SERVER_ERROR,
                    method,
                    "server result is invalid");

        Log.i("UniKeyClientLib", "SotpClient.sotpAuthEncrypt input");
        markStatus(r);
        String encryptKey = SotpClient.sotpAuthEncrypt(sign);
        Log.i("UniKeyClientLib", "SotpClient.sotpAuthEncrypt output " + encryptKey);
        // "+" is escaped as "%2B" so it survives in a URL query, where a bare "+" can be read as a
        // space.
        encryptKey = encryptKey.replace("+", "%2B");

        Log.i("UniKeyClientLib", "SotpClient.sotpSetSessionKey input");

        markStatus(r);
        int result = SotpClient.sotpSetSessionKey(serverApi.getLastTimestamp(), sign);

        Log.i("UniKeyClientLib", "SotpClient.sotpSetSessionKey output " + result);
        // Any nonzero status from the native call fails with SET_SESSIONKEY_ERROR before
        // checkBiAuthData is sent.
        if (result != 0)
            throw new CoreException(
                    CoreException.SET_SESSIONKEY_ERROR,
                    method,
                    "set session key failed");
        markStatus(r);
        serverApi.checkBiAuthData(mobile, pluginId, encryptKey, payload);
        // Reached only when checkBiAuthData completes without throwing, so true is the only value
        // returned.
        return true;
    }
    /**
     * 校验app方法
     * @return 校验结果
     * @throws CoreException
     */
    public boolean checkApp() throws CoreException {

        checkInitialized(sotpClient);
        checkInitialized(serverApi);
        String pluginId = sotpClient.getPluginId();
        String equipId = serverApi.fetchUnikeyId(mobile, pluginId);

        if (equipId == null || equipId.isEmpty()) {
            throw new CoreException(
                    CoreException.SERVER_ERROR,
                    "checkApp",
                    "server result is null");
        }

        String encryCode = sotpClient.makeVerifyAppCode(equipId);

        // An empty verify code returns false without asking the server.
        if (encryCode == null || encryCode.isEmpty()) {
            return false;
        }
        return serverApi.checkApp(mobile, pluginId, encryCode);
    }

    /**
     * 获取动态口令方法
     * @param pin 密码键盘输入的口令密码
     * @param trade 业务信息
     * @return 提交到服务器的请求参数
     * @throws CoreException
     */
    public String getCodeAndParm(String pin, String trade) throws CoreException {
        checkTradeNotNull(trade);
        // PIN variant: the server account data argument is null.
        String code = sotpClient.makeCode(pin, null, trade, true);
        return buildVerifyParams(code);
    }

    private String buildVerifyParams(String code) throws CoreException {
        String payload = utils.buildPayload(pluginPath);
        return getVerifyCodeReqParameters(mobile, getUnikeyId(), code, payload);
    }

    /**
     * Example: mobile "m", unikeyId "u", code "c", envInfo "e" and usecount 3 give
     * "&mobile=m&unikeyid=u&code=c&env=e&usecount=3". Values are inserted as given, with no
     * encoding here, and the leading "&" lets the result be appended to an existing query.
     */
    public String getVerifyCodeReqParameters(String mobile, String unikeyId, String code, String envInfo) throws CoreException {
        Utils.paramNotNullCheck(mobile);
        Utils.paramNotNullCheck(unikeyId);
        Utils.paramNotNullCheck(code);
        Utils.paramNotNullCheck(envInfo);

        int usecount = SotpClient.getUserCountandAdd();

        String param = "&mobile=%s&unikeyid=%s&code=%s&env=%s&usecount=%s";
        return String.format(param, mobile, unikeyId, code, envInfo, usecount);
    }

    /**
     * 获取动态口令方法
     * @param trade 业务信息
     * @return 提交到服务器的请求参数
     * @throws CoreException
     */
    public String getCodeAndParm(String trade) throws CoreException {
        checkTradeNotNull(trade);
        // The account data fetched for the plugin id is decrypted with the plugin's own id and
        // passed to makeCode in place of a PIN.
        String unikeyData = serverApi.fetchUnikeyId(mobile, sotpClient.getPluginId());
        if (unikeyData == null || unikeyData.isEmpty()) {
            throw new CoreException(
                    CoreException.SERVER_ERROR,
                    "server result is null");
        }
        String code = sotpClient.makeCode(null
                , sotpClient.decryptData(unikeyData)
                , trade, true);
        return buildVerifyParams(code);
    }

    /**
     * Also checks initialization, so both getCodeAndParm overloads fail with INIT_UNIKEY_ERROR
     * before init and with PARAMETER_ERROR on a null trade; an empty trade passes.
     */
    private void checkTradeNotNull(String trade) throws CoreException {
        checkInitialized(sotpClient);
        checkNotEmpty(pluginPath);
        checkInitialized(serverApi);
        if (trade == null){
            throw new CoreException(
                    CoreException.PARAMETER_ERROR,
                    "trade is null");
        }
    }

    /**
     * 使用sessionkey加密
     * @param data 需加密的数据
     */
    public String encryptBySessionKey(String data) throws CoreException {
        // Taking callLock keeps encryption from interleaving with checkServer installing a new
        // session key.
        callLock.lock();
        try{
            checkInitialized(sotpClient);
            return sotpClient.encryptBySessionKey(data);
        }catch (Exception e){
            throw e;
        }finally {
            callLock.unlock();
        }
    }
    /**
     * 使用sessionkey解密
     * @param data 需解密的数据
     */
    public String decryptBySessionKey(String data) throws CoreException {
        callLock.lock();
        try{
            checkInitialized(sotpClient);
            return sotpClient.decryptBySessionKey(data);
        }catch (Exception e){
            throw e;
        }finally {
            callLock.unlock();
        }
    }

    /**
     * 使用插件本身ID加密
     * @param data 需加密的数据
     * @throws CoreException
     */
    public String encryptData(String data) throws CoreException {
        checkInitialized(sotpClient);
        return sotpClient.encryptData(data);
    }

    /**
     * 使用插件本身ID解密
     * @param data 需解密的数据
     * @throws CoreException
     */
    public String decryptData(String data) throws CoreException {
        checkInitialized(sotpClient);
        return sotpClient.decryptData(data);
    }

    public String getUnikeyId() throws CoreException {
        checkInitialized(sotpClient);
        return sotpClient.getPluginId();
    }

    /**
     * Requires an initialized plugin client even though the value comes from utils; getAppHash
     * does the same.
     */
    public String getAppSign() throws CoreException {
        checkInitialized(sotpClient);
        return utils.getSignatureHash();
    }
    public String getAppHash() throws CoreException {
        checkInitialized(sotpClient);
        return utils.getApkMd5();
    }
    /**
     * 本地加密方法
     * @param data 加密内容
     */
    public String localEncrypt(String data) throws CoreException {
        checkNotEmpty(pluginPath);
        Utils.paramNotNullCheck(data);
        // localEncrypt and localDecrypt differ only in the mode passed to SotpClient.localEnc: 1
        // here and 0 in localDecrypt. They use the context rather than the loaded plugin, and the
        // pluginPath check only ensures init has run.
        return SotpClient.localEnc(context,data,1);
    }
    /**
     * 本地解密方法
     * @param data 解密内容
     */
    public String localDecrypt(String data) throws CoreException {
        checkNotEmpty(pluginPath);
        Utils.paramNotNullCheck(data);
        return SotpClient.localEnc(context,data,0);
    }

    public int localEncFile(String fileName,String seed,String pin) throws CoreException {
        checkNotEmpty(pluginPath);
        // The pluginPath check only ensures init has run; the work is delegated to the plugin
        // client.
        return sotpClient.localEncFile(fileName,seed,pin);
    }

    public int localDecFile(String fileName,String seed,String pin) throws CoreException {
        checkNotEmpty(pluginPath);
        return sotpClient.localDecFile(fileName,seed,pin);
    }
    /**
     * Used for pluginPath and mobile. An empty string counts as not initialized.
     */
    private static void checkNotEmpty(String value) throws CoreException {
        if (value == null || value.isEmpty()) {
            throw new CoreException(CoreException.INIT_UNIKEY_ERROR,
                    "method init must be called first!");
        }
    }

    /**
     * Rejects only null; it is used for objects that init creates.
     */
    private static void checkInitialized(Object object) throws CoreException {
        if (object == null)
            throw new CoreException(CoreException.INIT_UNIKEY_ERROR,
                    "method init must be called first!");
    }

    /**
     * Reports whether the plugin directory exists, not whether the plugin was loaded.
     */
    public boolean isPluginExist() throws CoreException {
        checkNotEmpty(pluginPath);
        File pluginDir = new File(pluginPath);
        return pluginDir.exists();
    }

    /**
     * serverApi is created in init, so this must be called afterwards; it replaces the default
     * IHttpReqWrapper that init installs.
     */
    public void setHttpConnectProxy(IHttpReq httpReq) {
        serverApi.setHttpReq(httpReq);
    }
}
