package com.garbenia.onlinechat.core.notif

import android.content.Context
import com.garbenia.onlinechat.App
import com.garbenia.onlinechat.G
import com.garbenia.onlinechat.core.MyJSONObject

/**
 * Класс по информации есть ли диалоги, которые не открывались больше суток.
 */
class DialogStatus {
    /**
     * One private preferences file holds three JSON objects, each keyed by username.
     */
    private val dialogStatusPref = App.applicationContext.getSharedPreferences("dialog_status", Context.MODE_PRIVATE)

    /** время в секундах от Unix Epoch */
    private fun getTimestampInSeconds(): Long {
        // Whole seconds, the same unit as the stored create times and the one-day limit.
        return System.currentTimeMillis()/1000
    }

    // Преобразование объекта-словаря и запись его как json-строку по заданному ключу
    private fun setJsonData(prefKey: String, data: MyJSONObject) {
        // Any exception is swallowed, so a failed write leaves the previous stored value in place.
        try {
            val editor = dialogStatusPref.edit()
            editor.putString(prefKey, data.toString())
            editor.apply()
        } catch (e: Exception) {
        }
    }
    // Словарь диалогов пользователей (имя: id диалога с этим пользователем)
    private fun setUserDialogs(data: MyJSONObject) = setJsonData("usersDialogs", data)
    // Словарь времен создания диалогов (имя: время в секундах)
    private fun setUsersDialogsCreateTime(data: MyJSONObject) = setJsonData("usersDialogsCreateTime", data)
    // Словарь с флагами отображения нового диалога (имя: true/false)
    private fun setUsersNotificationsNewDialog(data: MyJSONObject) = setJsonData("usersNotificationsNewDialog", data)

    // Получение всех записанных диалогов в виде словаря (имя: id в диалоге)
    private fun getUsersDialogs(): MyJSONObject = MyJSONObject.create(dialogStatusPref.getString("usersDialogs", ""))
    // Получение всех записанных диалогов в виде словаря (имя: время создания в секунда)
    private fun getUsersDialogsCreateTime(): MyJSONObject = MyJSONObject.create(dialogStatusPref.getString("usersDialogsCreateTime", ""))
    // Получение всех записанных диалогов в виде словаря (имя: true/false)
    private fun getUsersNotificationsNewDialog(): MyJSONObject = MyJSONObject.create(dialogStatusPref.getString("usersNotificationsNewDialog", ""))


    /**
     * Runs once, when the companion creates the shared instance, so entries older than a day are
     * dropped before any lookup.
     */
    init {
        deleteOldUsersDialogs()
    }
    /** Функция отвечает на вопрос нужно ли показывать про новый диалог */
    private fun isShowNewDialog(): Boolean = getUsersNotificationsNewDialog().length() > 0
    /** Функция возвращает id диалога с пользователем или -1, если диалога нет */
    private fun getDialogId(username: String): Int {
        // Locks G.uiCollection, tries GetUser and then GetUserDB, and returns -1 if neither finds
        // the user or the dialog has no "id".
        synchronized(G.uiCollection) {
            var user = G.uiCollection.GetUser(username)
            if (user == null) user = G.uiCollection.GetUserDB(username)
            if (user == null) return -1
            val id = user.dialog.Get_int("id", -1)
            return if(id == -1) -1 else id
        }
    }
    /**
     * Функция возвращает есть ли новые диалоги с пользователем,
     * которых не существовало или не открывало больше суток
     * и записывает результат в хранилище
     */
    private fun isNewDialog(username: String): Boolean {
        val dialog_id = this.getDialogId(username)
        // Missing stored ids read as -1, so any dialog counts as new for a user never passed to
        // update(). Example: stored 40, current 42 means new; current 40 means not new.
        val isNewDialog = dialog_id == -1 || dialog_id > getUsersDialogs().Get_int(username, -1)
        val usersNotificationsNewDialog = getUsersNotificationsNewDialog()
        // Only true flags are kept, so the map's length equals the number of flagged users, which
        // isShowNewDialog() tests with length() > 0.
        if (isNewDialog) usersNotificationsNewDialog.Put(username, true)
        else usersNotificationsNewDialog.remove(username)
        setUsersNotificationsNewDialog(usersNotificationsNewDialog)
        return isNewDialog
    }

    /***
     * Функция обновляет значение в хранилище
     * по завершению просмотра всех непрочитанных сообщений
     */
    private fun updateDialogId(username: String) {
        // Записываем новое значение идентификатора последнего диалога
        val usersDialogs = this.getUsersDialogs()
            // Stores the current id, which is -1 when the user is not found.
            usersDialogs.Put(username, this.getDialogId(username))
        setUserDialogs(usersDialogs)
        // Записываем новое значение даты создания
        val usersDialogsCreateTime = this.getUsersDialogsCreateTime()
            // This time is what deleteOldUsersDialogs() later compares against 86400 seconds.
            usersDialogsCreateTime.Put(username, getTimestampInSeconds())
        setUsersDialogsCreateTime(usersDialogsCreateTime)
    }
    /** Удаляем старые диалоги */
    private fun deleteOldUsersDialogs() {
        // Хранение времени создания диалогов
        val usersDialogsCreateTime = this.getUsersDialogsCreateTime()
        // Ключи словаря
        val usersDialogsCreateTimeKeys = usersDialogsCreateTime.keys()
        // Массив имен которые нужно удалить
        val removeUsernameList = ArrayList<String>()
        //Ищем все имена в словаре для их удаления из хранения
        for (username in usersDialogsCreateTimeKeys) {
            // Проверяем прошли ли сутки для данного диалога
            if (getTimestampInSeconds() - usersDialogsCreateTime.Get_long(username, 0) > 60*60*24) {
                // Добавляем имя в массив для удаления
                removeUsernameList.add(username)
            }
        }
        // Если есть старые диалоги для удаления
        if (removeUsernameList.isNotEmpty()) {
            // Получаем последние диалоги
            val usersDialogs = this.getUsersDialogs()
            // Удаляем устаревшие записи
            for (username in removeUsernameList) {
                // Only the id and time maps are pruned; the new-dialog flag map is left as it is.
                // Example: a time stored 90000 seconds ago exceeds 86400 and is removed.
                usersDialogs.remove(username)
                usersDialogsCreateTime.remove(username)
            }
            // Записываем удаления в локальное хранилище
            this.setUserDialogs(usersDialogs)
            this.setUsersDialogsCreateTime(usersDialogsCreateTime)
        }
    }

    /**
     * Created on first companion access; every caller shares this single instance and its
     * preferences.
     */
    companion object {
        private val instance = DialogStatus()

        /** Функция отвечает на вопрос нужно ли показывать про новый диалог */
        fun needShowNewDialog(): Boolean = instance.isShowNewDialog()

        /**
         * Функция определяет есть ли новые диалоги с пользователем,
         * которых не существовало или не открывало больше суток
         * параметры: имя пользователя.
         */
        fun isNew(username: String): Boolean = instance.isNewDialog(username)

        /**
         * Функция обновляет значение в хранилище
         * по завершению просмотра всех непрочитанных сообщений.
         * параметры: имя пользователя.
         */
        fun update(username: String) {
            instance.updateDialogId(username)
        }
    }
}
