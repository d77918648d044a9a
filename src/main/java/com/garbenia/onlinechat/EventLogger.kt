/*
 * Keeps a rolling log of about 100 text events in private shared preferences, stored as a JSON
 * array under the key events. add appends a timestamped entry, and report returns the stored
 * array.
 */
package com.garbenia.onlinechat

import android.content.Context
import android.content.SharedPreferences

import com.garbenia.onlinechat.core.MyJSONArray
import com.garbenia.onlinechat.core.MySimpleDateFormat

import java.util.ArrayList

class EventLogger {
    private val limit = 100
    private val pref: SharedPreferences

    init {
        pref = App.applicationContext.getSharedPreferences("event_logger", Context.MODE_PRIVATE)
    }

    companion object {

        private val instance = EventLogger()

        fun add(eventParams: ArrayList<String>) {
            instance.add(eventParams)
        }

        fun report(): MyJSONArray {
            return instance.getJsonArray("events")
        }

    }

    private fun setJsonArray(key: String, data: MyJSONArray) {
        try {
            val editor = pref.edit()
            editor.putString(key, data.toString())
            editor.apply()
        } catch (e: Exception) { }
    }

    private fun getJsonArray(key: String): MyJSONArray {
        val data = pref.getString(key, "")
        return MyJSONArray.create(data)
    }

    private fun add(eventParams: ArrayList<String>, separator: String = " :: ") {
        val jsonArray = getJsonArray("events")
        // When the log is over the limit, this removes length - limit + 1 of the oldest entries,
        // so after the append exactly limit remain. For example, 101 stored drops 2, leaving 99,
        // and the append brings it to 100. At exactly 100 nothing is removed, so the log reaches
        // 101.
        if (jsonArray.length() > limit) {
            for (i in 0..(jsonArray.length() - limit)) {
                jsonArray.remove(0)
            }
        }
        var event = ""
        event += MySimpleDateFormat().Format(System.currentTimeMillis(), MySimpleDateFormat.pattern5)
        for (param in eventParams) {
            event += separator + param
        }
        jsonArray.Put(event)
        setJsonArray("events", jsonArray)
    }
}
