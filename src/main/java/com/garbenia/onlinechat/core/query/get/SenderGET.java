/*
 * Wraps Reader to turn one poll response into JSON objects, one per newline-separated line. It
 * advances the poll time only when at least one object results, and returns null for failed, empty
 * or unparsed responses.
 */
package com.garbenia.onlinechat.core.query.get;

import com.garbenia.onlinechat.core.MyJSONObject;

import java.util.List;

class SenderGET {
    Reader reader;
    SenderGET(String channel, String user, String time) {
        reader = new Reader(channel, user, time);
    }

    void SetTime(String time) {
        reader.SetTime(time);
    }

    public List<MyJSONObject> Get(int connectionTimeOut, int readTimeoutOut) {
        String response = reader.Get(connectionTimeOut, readTimeoutOut);
        if (response == null || response.isEmpty()) return null;

        List<MyJSONObject> result = MyJSONObject.GetJSONObjects(response.split("\n"));
        if (result == null || result.size() == 0) return null;

        reader.SetTagTime();

        return result;
    }

    public void Release() {
        reader.Release();
        reader = null;
    }
}
