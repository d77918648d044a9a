/*
 * Holds the code, description and JSON data of one API result.
 */
package com.garbenia.onlinechat.core.query;

import com.garbenia.onlinechat.core.MyJSONObject;

public class ApiResult {
    public int code;
    public MyJSONObject data;
    public String descr;
}
