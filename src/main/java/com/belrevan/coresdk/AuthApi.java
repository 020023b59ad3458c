/*
 * Turns each auth-server operation into one GET. Every operation method hands request its
 * name/value pairs and a Reader lambda. request builds the query, sends it through httpReq and
 * checks the JSON code, and only then does the Reader pick out data. setHttpReq must run before
 * any call. Only fetchBiAuthData keeps state, which is the timestamp it sent. Every failure ends
 * as a CoreException carrying the method name.
 */
package com.belrevan.coresdk;

import com.belrevan.coresdk.bean.LogRecord;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Client of the auth server behind CoreUrls. Each call is one GET through the IHttpReq; values go
 * into the query as they are. The server answers {"code":0,"data":...}, or a non-zero code with a
 * "message".
 */
public class AuthApi {
    private final CoreUrls urls;
    private IHttpReq httpReq;
    private String lastTimestamp;

    private AuthApi(CoreUrls urls) {
        this.urls = urls;
    }

    static AuthApi create(CoreUrls urls) {
        return new AuthApi(urls);
    }

    void setHttpReq(IHttpReq httpReq) {
        this.httpReq = httpReq;
    }

    /** The timestamp that the last fetchBiAuthData sent. */
    String getLastTimestamp() {
        return lastTimestamp;
    }

    LogRecord applyPlugin(String mobile, String smsCode, String deviceInfo, String payload)
            throws CoreException {
        // getJSONObject turns a missing or non-object data into a JSONException, which request
        // reports as JSON_EXCEPTION; optString with a null fallback leaves an absent field null
        // instead.
        return request("applyPlugin", answer -> {
            JSONObject data = answer.getJSONObject("data");
            LogRecord record = new LogRecord();
            record.pluginData = data.optString("pluginData", null);
            record.label = data.optString("label", null);
            return record;
        }, urls.applyPluginUrl, "mobile", mobile, "smscode", smsCode, "deviceinfo", deviceInfo,
                "payload", payload);
    }

    void confirmApplyPlugin(String mobile, String pluginId, String encryptedLabel, String payload)
            throws CoreException {
        request("confirmApplyPlugin", answer -> null, urls.confirmApplyPluginUrl,
                "mobile", mobile, "pluginid", pluginId, "label", encryptedLabel, "payload", payload);
    }

    String fetchBiAuthData(String mobile, String pluginId, String payload) throws CoreException {
        // Set before the request, so even a call that then fails changes what getLastTimestamp
        // returns.
        lastTimestamp = String.valueOf(System.currentTimeMillis());
        return request("getBiAuthData", answer -> answer.getString("data"),
                urls.getBiAuthDataUrl, "mobile", mobile, "pluginid", pluginId,
                "timestamp", lastTimestamp, "payload", payload);
    }

    void checkBiAuthData(String mobile, String pluginId, String encryptKey, String payload)
            throws CoreException {
        request("checkBiAuthData", answer -> null, urls.checkBiAuthDataUrl,
                "mobile", mobile, "pluginid", pluginId, "key", encryptKey, "payload", payload);
    }

    /** A challenge from the server, encrypted with the plugin. */
    String fetchUnikeyId(String mobile, String pluginId) throws CoreException {
        return request("getChallenge", answer -> answer.getString("data"),
                urls.getChallengeUrl, "mobile", mobile, "pluginid", pluginId);
    }

    boolean checkApp(String mobile, String pluginId, String code) throws CoreException {
        return request("checkApp", answer -> answer.getBoolean("data"),
                urls.verifyAppUrl, "mobile", mobile, "pluginid", pluginId, "code", code);
    }

    private interface Reader<T> {
        T read(JSONObject answer) throws JSONException;
    }

    /** Sends name=value pairs (null values left out) and reads the answer's data. */
    private <T> T request(String method, Reader<T> reader, String url, String... params)
            throws CoreException {
        // A null URL is rejected as PARAMETER_ERROR before anything is sent.
        Utils.paramNotNullCheck(url);
        StringBuilder query = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';
        for (int i = 0; i < params.length; i += 2) {
            if (params[i + 1] != null) {
                query.append(separator).append(params[i]).append('=').append(params[i + 1]);
                separator = '&';
            }
        }
        String answer;
        try {
            answer = httpReq.get(query.toString());
        } catch (IOException e) {
            // The IOException's message passes through, and CoreTest expects the final message to
            // end with the refused host and port.
            throw new CoreException(CoreException.IO_EXCEPTION, method, e.getMessage());
        }
        // Checked before parsing, so an empty body counts as SERVER_ERROR while a non-JSON body
        // such as "<html>" becomes JSON_EXCEPTION below.
        if (answer == null || answer.isEmpty())
            throw new CoreException(CoreException.SERVER_ERROR, method,
                    CoreException.MESSAGE_SERVER_RESULT_IS_NULL);
        try {
            JSONObject json = new JSONObject(answer);
            // A missing code is a JSONException. A non-zero code becomes the exception's number as
            // is, which is how a redownload code reaches the caller. The CoreException thrown for
            // it is not caught by the JSONException handler.
            int code = json.getInt("code");
            if (code != 0)
                throw new CoreException(code, method, json.optString("message"));
            return reader.read(json);
        } catch (JSONException e) {
            throw new CoreException(CoreException.JSON_EXCEPTION, method, e.getMessage());
        }
    }
}
