/*
 * Small HTTP helpers built on HttpURLConnection, each with 5-second connect and read timeouts.
 * post returns a whole response as a UTF-8 string, and getAndSave streams a GET response into a
 * file through getUrlInputStream.
 */
package com.brivitra.mavenplugins.localpackage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class NativeHttpUtils {
    /**
     * 发送POST请求并以utf-8读取返回内容。
     *
     * @param urlString
     *            :请求地址。
     * @return 返回内容，失败时为空字符串
     */
    public static String post(String urlString) {
        // Stays empty on any failure, so callers detect errors by a blank result rather than by an
        // exception.
        String result = "";

        try {
            URL realUrl = new URL(urlString);

            HttpURLConnection httpURLConnection = (HttpURLConnection) realUrl.openConnection();

            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches(false);
            httpURLConnection.setConnectTimeout(5000);
            httpURLConnection.setReadTimeout(5000);
            httpURLConnection.setRequestProperty("Content-type",
                    "application/json");
            // No request body is written, so the POST carries only headers.
            httpURLConnection.setRequestMethod("POST");

            httpURLConnection.connect();

            // For an error status such as 404 this throws an IOException, which the catch turns
            // into the empty result.
            InputStream inStrm = httpURLConnection.getInputStream();

            ByteArrayOutputStream outStream = new ByteArrayOutputStream(1024);
            byte[] retdata = new byte[1024];
            int c = -1;

            // Reads in 1024-byte chunks until end of stream, so the whole reply is held in memory
            // before decoding.
            while ((c = inStrm.read(retdata)) != -1) {
                outStream.write(retdata, 0, c);
            }

            outStream.flush();
            outStream.close();
            result = new String(outStream.toByteArray(), "utf-8");
        } catch (IOException io) {
            io.printStackTrace();
        }
        return result;
    }

    public static final InputStream getUrlInputStream(String urlString) throws IOException{
        // A null or whitespace-only URL yields null instead of an exception; getAndSave relies on
        // this to skip.
        if(urlString == null  || urlString.trim().length() < 1){
            return null;
        }

        URL realUrl = new URL(urlString);

        HttpURLConnection httpURLConnection = (HttpURLConnection) realUrl.openConnection();

        httpURLConnection.setDoOutput(true);
        httpURLConnection.setUseCaches(false);
        httpURLConnection.setConnectTimeout(5000);
        httpURLConnection.setReadTimeout(5000);
        httpURLConnection.setRequestProperty("Content-type",
                "application/json");
        httpURLConnection.setRequestMethod("GET");

        httpURLConnection.connect();
        return httpURLConnection.getInputStream();
    }

    public static final void getAndSave(String urlString,File file) throws IOException{
        try(InputStream is = getUrlInputStream(urlString)) {
            if (is == null){
                return;
            }
            // Overwrites any existing file. When the stream is null nothing is created, and
            // try-with-resources skips closing it.
            Files.copy(is,file.toPath(),StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
            // Printed and then rethrown, so the caller still sees the failure.
            throw e;
        }
    }

}
