/*
 * Sends one POST request per instance to a controller path under the app domain and reads the
 * reply. The constructor opens the connection and its UTF-8 writer at once and records success in
 * connected. Send then writes the body, reads the response text, takes the status code and
 * disconnects. It parses jsonResponse only for status 200 with a non-empty body. Controller lets
 * another thread stop a chunked body write by clearing bNext.
 */
package com.garbenia.onlinechat.core.query;

import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.StrGen;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class Connection {
    private boolean http;
    /**
     * Status from Send: -1 if getResponseCode throws, and still 0 if Send returned before asking.
     */
    public int code;

    private String url;
    private HttpURLConnection connection;
    private BufferedWriter writer;

    /**
     * Null when reading failed, "" for an empty body, otherwise the trimmed text.
     */
    public String response;

    public MyJSONObject jsonResponse;
    private boolean connected;


    public Connection(String controller) {
        create(controller, null);
    }

    public Connection(String controller, Map<String, String> headers) {
        create(controller, headers);
    }

    /**
     * The URL comes from formatting the domain into the pattern StrGen.G builds from the
     * controller. The constructor does network I/O, because getOutputStream opens the connection.
     */
    private void create(String controller, Map<String, String> headers) {
        this.http = !App.getDomain().contains("https://");

        this.url = String.format(StrGen.G("%s/", controller), App.getDomain());

        this.connected = connect(headers);
    }

    /**
     * Headers are set before the connection opens, with 30-second connect and read timeouts. Any
     * exception is logged and gives null, which makes connect report false.
     */
    private HttpURLConnection connection(Map<String, String> headers) {
        try {
            HttpURLConnection connection;
            if (!this.http) {
                connection = (HttpsURLConnection) (new URL(this.url).openConnection());
            } else {
                connection = (HttpURLConnection) (new URL(this.url).openConnection());
            }
            if (headers != null && headers.size() > 0) {
                for (Map.Entry<String, String> stringStringEntry : headers.entrySet()) {
                    String key = stringStringEntry.getKey();
                    String value = stringStringEntry.getValue();
                    connection.setRequestProperty(key, value);
                }
            }
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            return connection;
        } catch (Exception e) {
            FileLog.d("Connection -> connection : " + e.toString());
        }
        return null;
    }

    private BufferedWriter writer(HttpURLConnection connection) {
        if (connection == null) return null;
        try {
            return new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
        } catch (Exception e) {
            FileLog.d("Connection -> writer: " + e.getMessage());
            return null;
        }
    }

    private boolean connect(Map<String, String> headers) {
        this.connection = this.connection(headers);
        this.writer = this.writer(this.connection);

        if (this.writer != null)
            return true;

        return false;
    }

    /**
     * Without a controller the whole string is written at once. Otherwise 1024-char slices are
     * copied, so 2500 chars go as 1024, 1024 and 452. bNext is checked before each slice; once it
     * is cleared, what was already written is flushed and sent. On any exception the connection is
     * dropped and false is returned, leaving response and code unchanged.
     */
    private boolean write(String mass, Controller controller) {
        try {
            if (controller == null) {
                writer.write(mass);
            } else {
                int progressUp;
                int cnt = 0;
                byte[] td = mass.getBytes();
                progressUp = td.length / 100;
                long time = System.currentTimeMillis();
                int offset, len;
                int textLength = mass.length();
                char[] buffer = new char[1024];
                offset = 0;
                while (offset < textLength) {
                    if (!controller.bNext) break;
                    len = offset + 1024;
                    len = Math.min(len, textLength);
                    mass.getChars(offset, len, buffer, 0);
                    this.writer.write(buffer, 0, len - offset);


                    if (cnt > progressUp) {
                        if (System.currentTimeMillis() - time >= 1000L) {
                            time = System.currentTimeMillis();
                        }
                        cnt = 0;
                    }
                    cnt++;

                    offset = len;
                }
            }

            writer.flush();
            writer.close();
        } catch (Exception e) {
            connection.disconnect();
            return false;
        }

        return true;
    }

    /**
     * Reads char by char. Any exception, including the IOException that getInputStream throws for
     * error statuses, yields null, so callers can tell a failure (null) from an empty body ("").
     */
    private String read() {
        StringBuilder sb = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            int ch;
            while ((ch = reader.read()) != -1)
                sb.append((char) ch);
            reader.close();
        } catch (Exception e) {
            if (sb.length() > 0) sb.setLength(0);
            return null;
        }

        if (sb.length() == 0) return "";

        String str = sb.toString().trim();
        sb.setLength(0);

        return str;
    }

    public boolean IsConnected() {
        return this.connected;
    }

    /**
     * Requires a successful constructor. The connection is nulled afterwards, so each instance
     * sends once.
     */
    public void Send(String mass, Controller controller) {
        if (!this.connected) return;
        if (!this.write(mass, controller)) return;

        response = read();
        try {
            this.code = connection.getResponseCode();
        } catch (Exception e) { // ignore
            this.code = -1;
        }
        connection.disconnect();
        connection = null;

        // jsonResponse stays null unless the status is 200 and the body is non-empty.
        if (this.code == 200)
            if (response != null && !response.isEmpty())
                jsonResponse = MyJSONObject.create(response);
    }

    public static class Controller {
        public boolean bNext = true;
    }

}
