/*
 * Fetches a URL with a blocking GET and returns the response body as one UTF-8 string with line
 * breaks removed. loadFromNetwork opens the connection with 60-second timeouts and passes its
 * input stream to readStreamToString, and it disconnects in every case. Each IOException is
 * rethrown with a message chosen by whether connect() had returned.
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

public class HttpConnectProxyWrapper implements HttpConnectProxy {
    /*
     * @param [i_strURL]
     * @return String
     * @Description 从网络上加载
     */
    @Override
    public String loadFromNetwork(String i_strURL) throws IOException {
        Log.i("UniKeyClientLib",i_strURL);

        // Stays true until connect() returns, so any earlier failure, including a malformed URL,
        // is reported as "connect timeout host:port", and every later one as "read timeout",
        // whatever its real cause.
        boolean bConnTimeout = true;
        String host="";
        String port="";

        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(i_strURL);
            host=url.getHost();
            // getPort gives -1 when the URL names no port, so the message then shows "-1".
            port=String.valueOf(url.getPort());

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(60000);/* milliseconds */
            urlConnection.setConnectTimeout(60000);/* milliseconds */
            urlConnection.setRequestMethod("GET");

            urlConnection.connect();
            bConnTimeout = false;
            // The status code is only logged; for codes of 400 and above getInputStream throws,
            // which lands in the "read timeout" branch.
            int responseCode = urlConnection.getResponseCode();
            Log.i("UniKeyClientLib","responseCode:" + responseCode);

            return readStreamToString(urlConnection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
            if (bConnTimeout) {
                String strMsg=String.format(Locale.CHINA,"connect timeout %1$s:%2$s",host,port);
                throw new IOException(strMsg, e);
            } else {
                throw new IOException("read timeout", e);
            }
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    /*
     * @param [is]
     * @return String
     * @Description 读取流到字组串
     */
    private static String readStreamToString(InputStream is) throws IOException {
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuffer buffer = new StringBuffer();
            String line;
            // readLine drops line terminators, so a body "a\nb" comes back as "ab".
            while ((line = br.readLine()) != null) {
                buffer.append(line);
            }

            String strRet=buffer.toString();
            Log.i("UniKeyClientLib",strRet);
            return strRet;
        } catch (IOException e) {
            e.printStackTrace();
            throw new IOException(e);
        } finally {
            // The nested finally still closes the raw stream if closing the reader throws.
            try {
                if (br != null) {
                    br.close();
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        }
    }
}
