/*
 * A checked exception that carries an int error code alongside its message; Core and CoreUrls
 * throw it with the code constants declared here. The code defaults to 0 when a constructor
 * without one is used. toString prints the code in decimal or hex depending on its sign.
 */
package com.belrevan.coresdk;

public class CoreException extends Exception {
    public static final String MESSAGE_SERVER_RESULT_IS_NULL = "server result is null";

    /**
     * PARAM_IS_NULL
     */
    public static final String PARAM_IS_NULL = "param is null";

    /**
     * Stays 0 for the no-argument and message-only constructors; it is read back through
     * getNumber.
     */
    protected int number = 0;
    /**
     * PARAMETER_ERROR
     */
    public static final int PARAMETER_ERROR = 0x80010000;

    /**
     * LIB_LINK_ERROR
     */
    public static final int LIB_LINK_ERROR = 0x80010001;

    /**
     * FILE_OPEN_ERROR
     */
    public static final int FILE_OPEN_ERROR = 0x80020002;

    /**
     * FILE_WRITE_ERROR
     */
    public static final int FILE_WRITE_ERROR = 0x80020003;

    /**
     * FILE_READ_ERROR
     */
    public static final int FILE_READ_ERROR = 0x80020004;

    /**
     * PLUGIN_FILE_NOT_EXIST_ERROR
     */
    public static final int PLUGIN_FILE_NOT_EXIST_ERROR = 0x80020005;

    /**
     * FILE_DELETE_FAIL_ERROR
     */
    public static final int FILE_DELETE_FAIL_ERROR = 0x80020006;

    /**
     * DATA_TYPE_ERROR
     */
    public static final int DATA_TYPE_ERROR = 0x80030001;

    /**
     * NO_PREMIT_ERROR
     */
    public static final int NO_PREMIT_ERROR = 0x80030002;

    /**
     * CLIENT_CRYPT_ERROR
     */
    public static final int CLIENT_CRYPT_ERROR = 0x80040001;

    /**
     * CLIENT_DECRYPT_ERROR
     */
    public static final int CLIENT_DECRYPT_ERROR = 0x80040002;

    /**
     * READ_PHONE_STATE_NOPREMIT_ERROR
     */
    public static final int READ_PHONE_STATE_NOPREMIT_ERROR = 0x80090001;

    /**
     * DATA_FORMAT_ERROR
     */
    public static final int DATA_FORMAT_ERROR = 0x80090002;

    /**
     * SERVER_ERROR
     */
    public static final int SERVER_ERROR = 0x80060000;

    /**
     * Set session key error!
     */
    public static final int SET_SESSIONKEY_ERROR = 0x80080001;

    /**
     * init must be called first
     */
    public static final int INIT_UNIKEY_ERROR = 0x80080002;

    /**
     * BASE64_ERROR
     */
    public static final int BASE64_ERROR = 0x80080003;

    /**
     * JSON_EXCEPTION
     */
    public static final int JSON_EXCEPTION = 0x80080004;

    /**
     * IO_EXCEPTION
     */
    public static final int IO_EXCEPTION = 0x80080005;

    /**
     * plugin needs redownload
     */
    public static final int PLUGIN_NEED_REDOWNLOAD = 0x131;

    /**
     * plugin is locked
     */
    public static final int PLUGIN_LOCKED = 0x147;

    public CoreException() {
        super();
    }

    public CoreException(String msg) {
        super(msg);
    }

    public CoreException(int errorCode, String errorMsg) {
        super(errorMsg);
        this.number = errorCode;
    }


    /**
     * Example: method "checkApp" with message "server result is null" gives the message
     * "method:checkApp,server result is null".
     */
    public CoreException(int errorCode, String method, String errorMsg) {
        super("method:" + method + "," + errorMsg);
        this.number = errorCode;
    }

    public int getNumber() {
        return this.number;
    }

    @Override
    public String toString() {
        // Codes below -1 print as unsigned hex and all others in decimal. Example: SERVER_ERROR,
        // 0x80060000, is negative as an int and prints "errorCode:80060000"; PLUGIN_LOCKED, 0x147,
        // prints "errorCode:327".
        return "errorCode:" + (this.number >= -1 ? String.valueOf(this.number) : Integer.toHexString(this.number)) + " message:" + this.getMessage();
    }
}
