/*
 * Performs one long-poll GET to cometListen on the app domain per Get call, with time as a query
 * parameter and channel in a request header. Each response's Last-Modified header is staged in
 * tmp_time and becomes the next request's time only when SetTagTime is called. This lets the
 * caller decide whether a poll counted. Get returns null when the request cannot be set up, "" for
 * a non-200 status or an empty body, and the trimmed body otherwise.
 */
package com.garbenia.onlinechat.core.query.get;

import com.garbenia.onlinechat.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Reader {
    /**
     * Staged Last-Modified value, copied into time only by SetTagTime.
     */
    public String tmp_time;
    public String time;
    public String channel;
    private final String charset = "UTF-8";
    private HttpURLConnection connection = null;
    BufferedReader in = null;
    private StringBuilder sb = new StringBuilder();

    private Map<String, List<String>> responseHeader = null;

    public Reader(String channel, String user, String time) {
        this.channel = channel;
        this.time = time;
        this.tmp_time = time;
    }

    public void SetTime(String time) {
        this.time = time;
    }

    /**
     * Only configures the request; nothing goes over the network until the headers are asked for.
     * Returns false if building the URL or opening the connection throws.
     */
    private boolean connect(int connTimeOut, int readTimeOut) {
        try {
            URL url = new URL(String.format("%s/cometListen?time=%s", App.getDomain(), time));

            if (App.getDomain().contains("https://"))
                this.connection = (HttpsURLConnection) url.openConnection();
            else
                this.connection = (HttpURLConnection) url.openConnection();

            this.connection.setConnectTimeout(connTimeOut);
            this.connection.setReadTimeout(readTimeOut);
            this.connection.setRequestProperty("X-Who-Knows", channel);
            this.connection.setRequestMethod("GET");
            this.connection.setDoOutput(false);

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void SetTagTime() {
        time = tmp_time;
    }

    /**
     * Returns the first entry that is neither null nor empty, so [null, "", "X"] gives "X", and ""
     * when there is none.
     */
    private String getResponseHeaderParam(List<String> sparam) {
        if (sparam == null || sparam.size() == 0) return "";

        String str = null;
        for (String s : sparam) {
            if (s == null || s.isEmpty()) continue;
            str = s;
            break;
        }

        return str != null ? str : "";
    }

    /**
     * getHeaderFields sends the request. An empty header map or a missing or blank Last-Modified
     * leaves tmp_time as it was.
     */
    private void setTagTime() {
        responseHeader = connection.getHeaderFields();
        if (responseHeader == null || responseHeader.size() == 0) return;
        List<String> lastModified = responseHeader.get("Last-Modified");
        String str = getResponseHeaderParam(lastModified);
        if (str.isEmpty()) return;
        if (responseHeader.get("Last-Modified") != null)
            tmp_time = str;

        responseHeader = null;
    }

    private boolean isHttpOk() {
        try {
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                return true;
            }
        } catch (IOException ex) { // ignore
        }
        return false;
    }

    private void disconnect() {
        connection.disconnect();
        connection = null;
    }

    /**
     * Holds the last char read, which is -1 after a complete read.
     */
    int lastChar = 0;

    /**
     * Read errors are swallowed (the connection is dropped), so a broken stream returns whatever
     * arrived, trimmed. sb is reused across calls and cleared after each one.
     */
    private String read() {
        try {
            in = new BufferedReader(new InputStreamReader(connection.getInputStream(), charset));
            while ((lastChar = in.read()) != -1)
                sb.append((char) lastChar);
            in.close();
        } catch (IOException e) { // ignore
            disconnect();
        }
        in = null;

        if (sb.length() == 0) return "";

        String str = sb.toString().trim();
        sb.delete(0, sb.length());

        return str;
    }

    /**
     * Last-Modified is staged before the status check, so a non-200 response can still update
     * tmp_time.
     */
    public String Get(int connTimeOut, int readTimeOut) {
        if (!this.connect(connTimeOut, readTimeOut))
            return null;

        setTagTime();

        if (!isHttpOk()) {
            disconnect();
            return "";
        }

        return read();
    }

    /**
     * Clears the buffer and strings; the instance is not meant for further Get calls after this.
     */
    public void Release() {
        sb = null;
        channel = null;
        time = null;
    }
}
