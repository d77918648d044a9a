/*
 * Persists one boolean flag, needUseAlternativeUrl, in private shared preferences named
 * build_pref, through a single instance held by the companion. Reads return false until a value
 * has been stored.
 */
package com.garbenia.onlinechat.core

import android.content.Context
import android.content.SharedPreferences

import com.garbenia.onlinechat.App

class BuildPref {
    private val buildPref: SharedPreferences

    init {
        buildPref = App.applicationContext.getSharedPreferences("build_pref", Context.MODE_PRIVATE)
    }

    companion object {

        private val instance = BuildPref()

        fun needUseAlternativeUrl(value: Boolean) {
            instance.needUseAlternativeUrl(value)
        }

        fun isNeedUseAlternativeUrl(): Boolean {
            return instance.isNeedUseAlternativeUrl()
        }

    }

    private fun needUseAlternativeUrl(value: Boolean) {
        try {
            val editor = buildPref.edit()
            editor.putBoolean("needUseAlternativeUrl", value) // value to store
            // apply writes to disk asynchronously, and any exception from the edit is ignored.
            editor.apply()
        } catch (e: Exception) { }
    }

    private fun isNeedUseAlternativeUrl(): Boolean {
        return buildPref.getBoolean("needUseAlternativeUrl", false)
    }
}
