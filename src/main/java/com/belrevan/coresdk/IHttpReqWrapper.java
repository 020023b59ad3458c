/*
 * Default IHttpReq that Core.init installs: a blocking HTTP GET with 60-second connect and read
 * timeouts that returns the response body as one string. IOExceptions are rethrown with a message
 * naming the phase in which they occurred.
 */
package com.belrevan.coresdk;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class IHttpReqWrapper implements IHttpReq {

    @Override
    public String get(String url) throws IOException {
        Log.i("UniKeyClientLib", url);
        String resStr = "";
        HttpURLConnection conn = null;
        boolean connectTimeout = true;
        String host = "";
        String portStr = "";

        try {
            URL localURL = new URL(url);

            host = localURL.getHost();
            portStr = String.valueOf(localURL.getPort());

            conn = (HttpURLConnection) localURL.openConnection();
            conn.setReadTimeout(60 * 1000);
            conn.setConnectTimeout(60 * 1000);
            conn.setRequestMethod("GET");
            conn.connect();

            connectTimeout = false;
            int responseCode = conn.getResponseCode();
            Log.i("UniKeyClientLib", "responseCode:" + responseCode);

            InputStream in = conn.getInputStream();

            resStr = readStream(in);
        } catch (IOException io_e) {
            io_e.printStackTrace();
            throw new IOException(connectTimeout ? String.format(Locale.CHINA, "connect timeout %1$s:%2$s", host, portStr) : "read timeout", io_e);
        } finally {
            // The connection is released on both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return resStr;
    }

    /**
     * Lines are read as UTF-8 and joined without separators, so a body "a\nb" comes back as "ab".
     */
    private static String readStream(InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        String resStr = "";
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            resStr = buffer.toString();
        } catch (IOException io_e) {
            io_e.printStackTrace();
            throw new IOException(io_e);
        } finally {
            // Both the reader and the underlying stream are closed in finally, even when reading
            // fails.
            if (reader != null) {
                reader.close();
            }

            if (inputStream != null) {
                inputStream.close();
            }
        }
        Log.i("UniKeyClientLib", resStr);

        return resStr;
    }
}
