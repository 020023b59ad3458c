package com.belrevan.coresdk;

/**
 * Plugin operations that Core delegates to. Core calls initPlugin in init only if the plugin
 * directory exists, and again after applyPlugin. makeCode always receives http true, with either a
 * PIN and null id or a null PIN and decrypted server data.
 */
public interface ISotpClient {
    /**
     * 使用插件路径初始化插件
     *
     * @param pluginPath 插件路径
     * @throws CoreException
     */
    void initPlugin(String pluginPath) throws CoreException;

    /**
     * 获取插件序列号
     *
     * @return 插件序列号信息字符串
     */
    String getPluginId() throws CoreException;

    /**
     * 生成动态口令
     *
     * @param pin   密码键盘的 PIN，不使用时传 null
     * @param id    服务器返回的插件账号数据，不使用时传 null
     * @param trade 业务信息
     * @param http  请求方式标志
     * @return 返回动态验证码
     */
    String makeCode(String pin, String id, String trade, boolean http) throws CoreException;

    /**
     * 根据服务器返回的数据生成校验app所需的code
     *
     * @param param 服务器返回的数据
     * @return 返回字符串
     */
    String makeVerifyAppCode(String param) throws CoreException;

    /**
     * 使用插件本身ID加密
     *
     * @param data 需加密的内容
     * @return 加密完成的数据
     */
    String encryptData(String data) throws CoreException;

    /**
     * 使用插件本身ID解密
     *
     * @param data 需解密的内容
     * @return 解密完成的数据
     */
    String decryptData(String data) throws CoreException;

    /**
     * 使用SessionKey加密
     * @param data 需加密的数据
     * @return 加密完成的数据
     * @throws CoreException
     */
    String encryptBySessionKey(String data) throws CoreException;
    /**
     * 使用SessionKey解密
     * @param data 需解密的数据
     * @return 解密完成的数据
     * @throws CoreException
     */
    String decryptBySessionKey(String data) throws CoreException;

    /**
     * 本地加密文件
     *
     * @param fileName 文件名
     * @param seed     种子
     * @param pin      口令
     * @return 执行结果
     */
    int localEncFile(String fileName, String seed, String pin) throws CoreException;

    /**
     * 本地解密文件
     *
     * @param fileName 文件名
     * @param seed     种子
     * @param pin      口令
     * @return 执行结果
     */
    int localDecFile(String fileName, String seed, String pin) throws CoreException;
}
