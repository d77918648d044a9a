/*
 * Keeps per-user flags saying a user's chat history should be reloaded, stored as one JSON object
 * under loadHistoryByClient in private shared preferences, and checks a message list for signs of
 * missing history. A flag set by needLoadHistory is consumed by the next isNeedLoadHistory call
 * for that user, and remove clears flags for a batch of users. loadHistoryIfNeed checks the
 * current user's messages and, if they look broken, asks the chat to update its history 300 ms
 * later on the UI thread. Every call goes through one shared instance held by the companion.
 */
package com.garbenia.onlinechat

import android.content.Context
import android.content.SharedPreferences

import com.garbenia.onlinechat.core.MyJSONArray
import com.garbenia.onlinechat.core.MyJSONObject
import com.garbenia.onlinechat.core.MySimpleDateFormat
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities
import com.garbenia.onlinechat.core.face.chat.ChatAdapter

class CheckLoadHistory {
    /**
     * Held only in memory, so it resets when the process restarts; showChatWasPressed sets it and
     * the next read clears it.
     */
    private var isShowChatPress = false
    private val pref: SharedPreferences

    init {
        pref = App.applicationContext.getSharedPreferences("check_load_history", Context.MODE_PRIVATE)
    }

    companion object {

        /**
         * Built when the companion is first initialized, so App.applicationContext must already be
         * set by then.
         */
        private val instance = CheckLoadHistory()

        fun needLoadHistory(username: String) {
            instance.needLoadHistory(username)
        }

        fun isNeedLoadHistory(username: String): Boolean {
            return instance.isNeedLoadHistory(username)
        }

        fun remove(usernames: MyJSONArray) {
            instance.remove(usernames)
        }

        fun isShowChatPress(): Boolean {
            return instance.isShowChatPress()
        }

        fun showChatWasPressed() {
            instance.showChatWasPressed()
        }

        fun isNeedLoadHistoryByItems(items: List<ChatAdapter.Item>): Boolean {
            return instance.isNeedLoadHistoryByItems(items)
        }

        fun loadHistoryIfNeed(): Boolean {
            return instance.loadHistoryIfNeed()
        }

        /**
         * Runs on the UI thread after the delay, so Main.Instance and its chat are checked again
         * here.
         */
        private fun loadHistoryIfNeedCallback() {
            if (Main.Instance != null && Main.Instance.chat != null)
                Main.Instance.chat.UpdateHistory()
        }

    }

    /**
     * Any exception while writing is swallowed, so a failed save goes unreported.
     */
    private fun setJsonData(key: String, data: MyJSONObject) {
        try {
            val editor = pref.edit()
            editor.putString(key, data.toString())
            editor.apply()
        } catch (e: Exception) { }
    }

    private fun getJsonData(key: String): MyJSONObject {
        val data = pref.getString(key, "")
        return MyJSONObject.create(data)
    }

    private fun needLoadHistory(username: String) {
        val jsonData = getJsonData("loadHistoryByClient")
        jsonData.Put(username, true)
        setJsonData("loadHistoryByClient", jsonData)
    }

    /**
     * Read-and-clear: returns true at most once per needLoadHistory call, removing the user's
     * entry and saving the map again.
     */
    private fun isNeedLoadHistory(username: String): Boolean {
        val jsonData = getJsonData("loadHistoryByClient")
        val need = jsonData.Get_bool(username, false)
        if (need) {
            jsonData.remove(username)
            setJsonData("loadHistoryByClient", jsonData)
        }
        return need
    }

    private fun loadHistoryIfNeed(): Boolean {
        if (Main.Instance != null && Main.Instance.chat != null && Chat.curUser != null) {
            synchronized(G.uiCollection) {
                // Checked again under the lock on G.uiCollection, because curUser may have changed
                // after the unlocked check above.
                if (Chat.curUser != null) {
                    val item: List<ChatAdapter.Item>? = G.uiCollection.GetMessages(Chat.curUser.username, true)
                    if (item != null && isNeedLoadHistoryByItems(item)) {
                        AndroidUtilities.runOnUIThread({ loadHistoryIfNeedCallback() }, 300)
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Returns true when the list looks incomplete: two date headers with no message between them,
     * a date header earlier than the one before it, or a message timestamp earlier than the
     * previous message. For example, a header for the 5th followed by one for the 4th gives true.
     * An empty list gives false.
     */
    private fun isNeedLoadHistoryByItems(items: List<ChatAdapter.Item>): Boolean {
        var result = false
        if (!items.isEmpty()) {
            // Starts true, so the first date header is not counted as following an empty day.
            var hasMsg = true
            var prevDate: Long = 0
            var prevMsgDate: Long = 0
            val sdf = MySimpleDateFormat(MySimpleDateFormat.pattern3)
            val sdfMsg = MySimpleDateFormat(MySimpleDateFormat.pattern8)
            for ((i, item) in items.withIndex()) {
                if (item.type == ChatAdapter.Item.type_date) { // дата
                    if (i != 0 && !hasMsg) {
                        result = true
                        break
                    }
                    hasMsg = false
                    val date = sdf.Parse(item.GetDate())
                    if (prevDate > 0 && prevDate > date) {
                        result = true
                        break
                    }
                    prevDate = date
                    continue
                }
                if (item.type == ChatAdapter.Item.type_client
                    || item.type == 2
                    || item.type == ChatAdapter.Item.type_operator || item.type == ChatAdapter.Item.type_auto
                ) {
                    hasMsg = true
                    val msgDate = sdfMsg.Parse("${item.GetDate()} ${item.GetTime()}")
                    if (prevMsgDate > 0 && prevMsgDate > msgDate) {
                        result = true
                        break
                    }
                    prevMsgDate = msgDate
                }
            }
        }
        return result
    }

    private fun remove(usernames: MyJSONArray) {
        val jsonData = getJsonData("loadHistoryByClient")
        // With nothing stored there is nothing to clear, so the write is skipped.
        if (jsonData.length() == 0) return
        for (i in 0 until usernames.length()) {
            val username = usernames.Get_str(i)
            jsonData.remove(username)
        }
        setJsonData("loadHistoryByClient", jsonData)
    }

    private fun isShowChatPress(): Boolean {
        return if (isShowChatPress) {
            isShowChatPress = false
            true
        } else {
            false
        }
    }

    private fun showChatWasPressed() {
        isShowChatPress = true
    }

}
