/*
 * Callback that receives a numeric code, a description and JSON data.
 */
package com.garbenia.onlinechat.core.query;

import com.garbenia.onlinechat.core.MyJSONObject;

public interface ApiCallback {
    void callback(int code, String descr, MyJSONObject data);
}
