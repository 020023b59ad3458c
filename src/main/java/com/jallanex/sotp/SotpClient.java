/*
 * Exposes static methods for Java callers, all but one bound to native code through JNI, so a
 * native library supplying matching symbols must be loaded before any native method is called. The
 * one Java method forwards a counter call to Utils.
 */
package com.jallanex.sotp;

import android.content.Context;

import com.belrevan.coresdk.Utils;

public class SotpClient {

    public static native int sotpInit(Context ctx, String dirPath);

    public static native int sotpInit(Context ctx);

    public static native int sotpUnload();

    public static native String sotpGetVer();

    public static native String sotpGenOtp(int appId, String devId, String time);

    public static native String sotpAuthEncrypt(String plaintext);

    public static native String sotpAuthDecrypt(String cipherText);

    public static native int sotpSetSessionKey(String sotpSessionKey, String sign);

    public static native String sotpSessionEncrypt(int appId, int sotpSessionID, String plaintext);

    public static native String sotpSessionDecrypt(int appId, int sotpSessionID, String cipherText);

    public static native int sotpEncryptFile(int appId, String src, String dst);

    /**
     * Returns the result of Utils.getUserCountAndAdd unchanged and keeps no state of its own.
     */
    public static int getUserCountandAdd() {
        return Utils.getUserCountAndAdd();
    }

    public static native String localEnc(Context ctx, String msg, int encType);

    public static native int encFile(Context ctx,int mode,String keyPath,String srcPath,String dstPath);
}
