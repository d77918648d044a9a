/*
 * Wraps calls to the chat server's operator API: each API object carries one method name, or a
 * batch of methods added with AddMethod, plus a params object that init fills with operator
 * credentials, the push token and, for some methods, device and settings data. init also picks the
 * endpoint path, send builds a JSON or form body from that state and hands it to Connection, and
 * Send or Send(callback) turns the JSON reply into code, descr and data. The static helpers build
 * params for one server method, send synchronously, or on the shared executor when a callback is
 * given, and return the reply. CheckConnection probes two hosts and stores which one to use.
 */
package com.garbenia.onlinechat.core.query;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.ActivityCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garbenia.onlinechat.App;
import com.garbenia.onlinechat.EventCounter;
import com.garbenia.onlinechat.EventLogger;
import com.garbenia.onlinechat.G;
import com.garbenia.onlinechat.Main;
import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.BuildPref;
import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.FileLog;
import com.garbenia.onlinechat.core.LocaleController;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.notif.NotifCreator;
import com.garbenia.onlinechat.core.notif.NotifDump;
import com.garbenia.onlinechat.core.notif.PushNotif;
import com.garbenia.onlinechat.core.query.struct.StructAuthOperator;
import com.garbenia.onlinechat.main.struct.StructAuthOper;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import me.leolin.shortcutbadger.ShortcutBadger;

public class API {

    private final String newApiPath = "LAPI/me-talk/apiNew.php";
    private final String uploadApiPath = "LAPI/misc/fileShare.php?action=upload";
    private final String operatorTypingApiPath = "cometTypePublishOperator";
    private String method;
    private MyJSONObject methods;
    private MyJSONObject params;
    private Connection.Controller controller;
    private int retry = 0;
    /**
     * One cached thread pool shared by all instances and static helpers: Send(callback),
     * SetOperatorStatus, CreateNotification and CloseDialog run on it, so their callbacks arrive
     * on a pool thread rather than the Android main thread.
     */
    private static volatile ExecutorService es = Executors.newCachedThreadPool();
    private final Map<String, String> headers;

    /**
     * Stays -1, with descr empty and data an empty object, until a reply with a non-empty JSON
     * body is stored; WasError relies on these defaults.
     */
    public int code = -1;
    /**
     * Connection status code, set by Send() even when the body is empty; TokenPong and
     * SetChatMessageStatus report success only when it equals 200.
     */
    private int codeResponse = -1;
    public String descr = "";
    public MyJSONObject data = MyJSONObject.create();

    /**
     * Default endpoint; init may replace it per method. The field initializer runs before the
     * constructor body, so the switch in init always wins.
     */
    private String apiPath = "LAPI/me-talk/api.php";

    public API(String method, MyJSONObject params, Connection.Controller controller)
    {
        this.headers = null;
        init(method, params, controller);
    }

    public API(String method, MyJSONObject params)
    {
        this.headers = null;
        init(method, params, null);
    }

    public API(String method, Map<String, String> headers, MyJSONObject params){
        this.headers = headers;
        init(method, params, null);
    }

    public API(MyJSONObject params, Connection.Controller controller)
    {
        this.headers = null;
        init(params, controller);
    }

    public API(MyJSONObject params)
    {
        this.headers = null;
        init(params, null);
    }

    /**
     * Batch mode: method is set to "" before setPublicParams, so getPublicParams takes its default
     * branch (login, password, platform, token), and send later uses the methods object that
     * AddMethod fills.
     */
    private void init(MyJSONObject params, Connection.Controller controller)
    {
        this.controller = controller;
        this.method = "";
        this.methods = MyJSONObject.create();
        this.params = params;
        setPublicParams();
    }

    /**
     * Call order matters: method must be stored before setPublicParams, because getPublicParams
     * switches on it. operatorAuth gets tokenParams first, and upload skips the public params
     * because its form body carries only filename and base64.
     */
    private void init(String method, MyJSONObject params, Connection.Controller controller)
    {
        this.controller = controller;
        this.method = method;

        this.params = params;

        if (method.equals("operatorAuth")) {
            this.params.Put("tokenParams", getTokenParams());
        }

        if (!this.method.equals("upload"))
        {
            setPublicParams();
        }

        // Only the listed methods change the endpoint; any other method keeps the default path and
        // is sent as a form with method, p and lang.
        switch (this.method)
        {
            case "saveToken":
                this.params.Put("params", getTokenParams());
                break;
            case "tokenPong":
                apiPath = "tokenPong";
                break;
            case "setChatMessageStatus":
                apiPath = "setChatMessageStatus";
                break;
            case "requestSnippet":
                apiPath = "requestSnippet";
                break;
            case "upload":
                apiPath = uploadApiPath;
                break;
            case "operatorTyping":
                apiPath = operatorTypingApiPath;
                break;
        }
    }

    /**
     * Merges the public params into params without overriding: a key is filled only when params
     * has nothing for it, so a caller value wins. For example, OperatorLogout passing token "abc"
     * keeps "abc" rather than the stored push token. Values are copied in as strings via Get_str.
     */
    private void setPublicParams()
    {
        MyJSONObject publicParams = getPublicParams();
        Iterator<String> it = publicParams.keys();
        while (it.hasNext())
        {
            String key = it.next();
            if (params.isNull(key))
            {
                params.Put(key, publicParams.Get_str(key));
            }
        }
    }

    /**
     * Collects device, app-version, notification-setting and diagnostic data sent with
     * operatorAuth (under tokenParams) and saveToken (under params).
     */
    private MyJSONObject getTokenParams()
    {
        MyJSONObject tokenParams = MyJSONObject.create();
        tokenParams.Put("model", Build.MODEL);
        tokenParams.Put("device", Build.DEVICE);
        tokenParams.Put("ver", G.ver);
        tokenParams.Put("verCode", G.verCode);
        tokenParams.Put("app", "onlinechat");
        // ping and googlServiceOnly are the same Config flag encoded both ways: Google-only gives
        // ping 0 and googlServiceOnly 1, otherwise 1 and 0.
        tokenParams.Put("ping", Config.IsGooglServiceOnly() ? 0 : 1);
        tokenParams.Put("system_version", G.android_version);
        tokenParams.Put("system_sdk", Build.VERSION.SDK_INT);
        tokenParams.Put("delayAfterPong", Config.getInstance().GetDelaySecAfterPong());

        // Добавляет логиги для проверки были ли значки у приложения
        boolean isBadgeCounterSupported = ShortcutBadger.isBadgeCounterSupported(App.applicationContext);
        tokenParams.Put("isBadgeCounterSupported", isBadgeCounterSupported);

        // Добавляет параметр для контроля версии канала уведомлений
        tokenParams.Put("newMessageChannel", NotifCreator.getInstance().ChannelMessage());

        // Добавляет логику отправки пингов если назначен только гугл сервис
        tokenParams.Put("googlServiceOnly", Config.IsGooglServiceOnly() ? 1 : 0);

        // Data Safety Настройки для принудительной смены адреса, если он не доступен
        tokenParams.Put("isNeedUseAlternativeUrl", BuildPref.Companion.isNeedUseAlternativeUrl() ? 1 : 0);

        // isIgnoringBatteryOptimizations exists only from API 23 (M), so on older devices, or when
        // the service is unavailable, battery_optimization is left out entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            PowerManager pm = (PowerManager) App.applicationContext.getSystemService(Context.POWER_SERVICE);

            if (pm != null){
                boolean isIgnoringBatteryOptimizations = pm.isIgnoringBatteryOptimizations(App.applicationContext.getPackageName());
                tokenParams.Put("battery_optimization", isIgnoringBatteryOptimizations ? 1 : 0);
            }
        }
        // Settings are read while holding the lock on Config.pref_settings, so all these values
        // come from one consistent pass over the settings object.
        synchronized (Config.pref_settings) {
            tokenParams.Put("notifyTarget", Config.pref_settings.Get_bool("key_notif_get_target", true) ? 1 : 0);
            tokenParams.Put("show_app_status", Config.pref_settings.Get_bool("set_categ_show_status", false) ? 1 : 0);
            tokenParams.Put("notifyVibrate", Config.pref_settings.Get_bool("key_notif_vibro", false) ? 1 : 0);
            tokenParams.Put("deleteOldUsers", Config.pref_settings.Get_bool("set_categ_delete_old", false) ? 1 : 0);
            tokenParams.Put("notifNewDialogSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_new_dialog"));
            tokenParams.Put("notifNewDialogSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_new_dialog"));
            tokenParams.Put("notifNewMessageSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_mess"));
            tokenParams.Put("notifNewMessageSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_mess"));
            tokenParams.Put("notifNewMessageRepeat", Config.pref_settings.Get_str("key_new_messages_notification_repeat"));
            tokenParams.Put("notifNewTargetClientSoundTitle", Config.pref_settings.Get_notif_sound_title("key_notif_sound_target"));
            tokenParams.Put("notifNewTargetClientSoundUri", Config.pref_settings.Get_notif_sound_uri("key_notif_sound_target"));
        }
        tokenParams.Put("eventCounter", EventCounter.Report());
        tokenParams.Put("eventsLog", EventLogger.Companion.report());

        // Permission checks need the Main activity context; when no activity instance exists both
        // permission keys are omitted.
        if (Main.Instance != null)
        {
            tokenParams.Put("permissionWrite", ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.WRITE_EXTERNAL_STORAGE));
            tokenParams.Put("permissionRead", ActivityCompat.checkSelfPermission(Main.Instance, Manifest.permission.READ_EXTERNAL_STORAGE));
        }

        return tokenParams;
    }

    /**
     * Prefers the in-memory operator login in Main.operAuth and falls back to the copy that
     * NotifDump stores; when neither exists, all three values stay empty strings, which
     * getPublicParams then skips via isEmpty.
     */
    private StructAuthOperator getAuthOperator()
    {
        String jabber = "";
        String jabberPassword = "";
        String channel = "";

        if (Main.operAuth != null)
        {
            jabber = Main.operAuth.sJabber;
            jabberPassword = Main.operAuth.sJabberPassword;
            channel = Main.operAuth.sOperatorChannel;
        }
        else
        {
            NotifDump notifDump = new NotifDump();
            StructAuthOper structAuthOper = notifDump.GetAuthOper();

            if (structAuthOper != null)
            {
                jabber = structAuthOper.login;
                jabberPassword = structAuthOper.pass;
                channel = structAuthOper.channel;
            }
        }

        return new StructAuthOperator(jabber, jabberPassword, channel);
    }

    /**
     * Picks the credential keys each endpoint expects: operatorTyping sends the login as operator,
     * setChatMessageStatus as receiver plus the push token, requestSnippet only the channel,
     * tokenPong only the token, and every other method login, password, platform and token. Empty
     * login or password is omitted instead of sent blank.
     */
    private MyJSONObject getPublicParams()
    {
        MyJSONObject params = MyJSONObject.create();

        StructAuthOperator authOperator = getAuthOperator();

        switch (method)
        {
            case "operatorTyping":
                if (!authOperator.jabber.isEmpty())
                {
                    params.Put("operator", authOperator.jabber);
                }
                break;
            case "tokenPong" :
                params.Put("token", new PushNotif(App.applicationContext).GetToken());
                break;
            case "setChatMessageStatus" :

                if (!authOperator.jabber.isEmpty())
                {
                    params.Put("receiver", authOperator.jabber);
                }

                params.Put("token", new PushNotif(App.applicationContext).GetToken());
                break;
            case "requestSnippet" :
                params.Put("channel", authOperator.channel);
                break;
            // Also reached in batch mode, because method is "" there.
            default:

                if (!authOperator.jabber.isEmpty())
                {
                    params.Put("login", authOperator.jabber);
                }

                if (!authOperator.password.isEmpty())
                {
                    params.Put("password", authOperator.password);
                }

                params.Put("platform", "Android");
                params.Put("token", new PushNotif(App.applicationContext).GetToken());
                break;
        }

        return params;
    }

    /**
     * URL-encodes for form bodies. Any exception, for example from a null input, makes it return
     * the input unchanged.
     */
    private String encode(String s)
    {
        try{
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private Connection send() {
        return send(null);
    }

    /**
     * Returns null without sending when Connection reports no connection, or when there is neither
     * a method nor any batched methods.
     */
    private Connection send(Map<String, String> headers){
        Connection connection = new Connection(apiPath, headers);

        if (!connection.IsConnected()) return null;

        String data = "";
        if (!method.isEmpty())
        {
            // These four endpoints take the raw JSON params as the body, with no method or lang
            // fields.
            if (method.equals("setChatMessageStatus") || method.equals("tokenPong") || method.equals("operatorTyping") || method.equals("requestSnippet"))
            {
                data = params.toString();
            }
            else
            {
                if (method.equals("upload"))
                {
                    // Both values are URL-encoded because '&', '+', '/', '=' and spaces would otherwise
                    // be misread in a form body.
                    data = String.format("filename=%s&base64=%s", encode(params.Get_str("filename")), encode(params.Get_str("base64")));
                }
                else
                {
                    // Only p is URL-encoded here; the method name and language code are inserted
                    // as they are.
                    data = String.format("method=%s&p=%s&lang=%s", method, encode(params.toString()), Config.getInstance().GetLang());
                }
            }
        }
        else if (methods.length() > 0)
        {
            // Batch form: methods holds one {method, p} entry per AddMethod call, and p carries
            // the shared public params.
            data = String.format("methods=%s&p=%s&lang=%s", encode(methods.toString()), encode(params.toString()), Config.getInstance().GetLang());
        }
        else
        {
            return null;
        }

        // controller goes to Connection unchanged; Upload is the only static helper that supplies
        // one.
        connection.Send(data, controller);

        return connection;
    }

    public void AddMethod(String name, MyJSONObject params)
    {
        AddMethod(name, params, "");
    }

    /**
     * Adds one call to the batch sent by a constructor without a method name. Entries are keyed by
     * alias when it is non-empty, otherwise by name, so an alias lets the same server method
     * appear more than once.
     */
    public void AddMethod(String name, MyJSONObject params, String alias)
    {
        MyJSONObject obj = MyJSONObject.create();
        obj.Put("method", name);
        obj.Put("p", params);

        if (name.equals("operatorAuth"))
        {
            // operatorAuth puts tokenParams into the caller's own params object.
            params.Put("tokenParams", getTokenParams());
        }

        // login and token are read from the instance params filled by setPublicParams and attached
        // to Crashlytics reports as custom keys when they are non-empty.
        if (name.equals("operatorAuth") || name.equals("checkToken"))
        {
            if (!this.params.Get_str("login").isEmpty())
            {
                FirebaseCrashlytics.getInstance().setCustomKey("login", this.params.Get_str("login"));
            }
            if (!this.params.Get_str("token").isEmpty())
            {
                FirebaseCrashlytics.getInstance().setCustomKey("token", this.params.Get_str("token"));
            }
        }


        // Only the first method added gets breakOnError set to 1.
        if (this.methods.length() == 0)
        {
            obj.Put("breakOnError", 1);
        }


        if (alias.isEmpty())
        {
            this.methods.Put(name, obj);
        }
        else
        {
            this.methods.Put(alias, obj);
        }
    }

    /**
     * False only for a batch-mode object with no methods added, which send would skip by returning
     * null.
     */
    public boolean WillBeSending()
    {
        return (!method.isEmpty() || methods.length() > 0);
    }

    /**
     * True when a request was due but no reply body was stored: code still -1, descr empty and
     * data empty. Anything that sets one of these counts as success here. An object with nothing
     * to send is never an error.
     */
    public boolean WasError()
    {
        if (WillBeSending())
        {
            return (code == -1 && descr.isEmpty() && data.length() == 0);
        }
        else
            return false;
    }

    /**
     * Asynchronous send with retry: a failed attempt increments retry and resubmits itself. retry
     * is checked before incrementing, so failures at retry 0 through 5 resubmit and the seventh
     * failed attempt reports -404 with a localized connection-error text and null data. This path
     * calls send() without the instance headers.
     */
    public void Send(ApiCallback callback)
    {
        es.submit(() -> {

            Connection connection = send();

            if (connection == null || connection.code == -1 || connection.jsonResponse == null || connection.jsonResponse.length() == 0)
            {
                if (retry > 5)
                {
                    callback.callback(-404, LocaleController.getString("oshibka_soedineniya_s_serverom", R.string.oshibka_soedineniya_s_serverom), null);
                }
                else
                {
                    retry++;
                    Send(callback);
                }
                return;
            }

            // On success code defaults to -1 when the reply has no code field, and the whole reply
            // object is passed as data.
            callback.callback(connection.jsonResponse.Get_int("code", -1), connection.jsonResponse.Get_str("descr"), connection.jsonResponse);
        });
    }

    /**
     * Synchronous send on the calling thread, using the headers given to the constructor. When
     * nothing was sent, codeResponse, code, descr and data keep their defaults. When a status
     * arrives but the body is empty, only codeResponse changes.
     */
    public void Send()
    {
        Connection connection = send(this.headers);

        if (connection == null) return;

        codeResponse = connection.code;

        if (connection.code == -1 || connection.jsonResponse == null || connection.jsonResponse.length() == 0)
        {
            return;
        }

        code = connection.jsonResponse.Get_int("code", -1);
        descr = connection.jsonResponse.Get_str("descr");

        data = connection.jsonResponse;

        // Keeps data non-null, so callers of the static helpers can read fields from the result
        // without null checks.
        if (data == null) data = MyJSONObject.create();
    }

    /**
     * Reachable means an HTTPS connection opens and its input stream can be obtained. Any
     * exception, including a non-HTTPS URL failing the cast, yields false, and the connection is
     * disconnected in every case after it is opened.
     */
    private static boolean chekUrl(String address) {
        try {
            URL url = new URL(address);
            HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
            try {
                new BufferedInputStream(urlConnection.getInputStream());
                FileLog.d("chekUrl : success : " + address);
            } finally {
                urlConnection.disconnect();
            }
            return true;
        }catch(Exception e) {
            FileLog.d("chekUrl : fail : " + address);
            return false;
        }
    }

    // Data Safety проверка доступности адреса
    static public void CheckConnection()
    {
        String primaryInfoUrl = "https://operator.primary.example/cabinet/assets/operatorApplication/checkConnection.json";
        String alternativeInfoUrl = "https://operator.alternative.example/cabinet/assets/operatorApplication/checkConnection.json";

        if (chekUrl(primaryInfoUrl)) {
            BuildPref.Companion.needUseAlternativeUrl(false);
        } else if(chekUrl(alternativeInfoUrl)) {
            BuildPref.Companion.needUseAlternativeUrl(true);
        }
    }

    static public String getApiUrl()
    {
        return "";
    }

    // API методы

    static public boolean TokenPong()
    {
        API apiMethod = new API("tokenPong", MyJSONObject.create());
        apiMethod.Send();
        return (apiMethod.codeResponse == 200);
    }

    /**
     * Sent as raw JSON to the setChatMessageStatus endpoint, where getPublicParams adds receiver
     * and token.
     */
    static public boolean SetChatMessageStatus(String org, String site, String talk, String chatId, String id, String status, String crossOperatorsChat)
    {
        MyJSONObject params = MyJSONObject.create();
        params.Put("orgID", org);
        params.Put("siteID", site);
        params.Put("talkID", talk);
        params.Put("chatID", chatId);
        params.Put("id", id);
        params.Put("status", status);
        params.Put("crossOperatorsChat", crossOperatorsChat);

        API apiMethod = new API("setChatMessageStatus", params);
        apiMethod.Send();
        return (apiMethod.codeResponse == 200);
    }

    static public MyJSONObject ChangeClientDescrByOperator(String username, String questionCategory, String descr, String phone, String email, String skype) {
        MyJSONObject u = MyJSONObject.create();
        u.Put("username", username);
        u.Put("questionCategory", questionCategory);
        u.Put("descr", descr);
        u.Put("phone", phone);
        u.Put("email", email);
        u.Put("skype", skype);

        API apiMethod = new API ("changeClientDescrByOperator" , u);
        apiMethod.Send();
        return apiMethod.data;
    }

    static public MyJSONObject ChangeClientDescrByOperator(String username, String key, String value) {
        MyJSONObject u = MyJSONObject.create();
        u.Put("username", username);
        u.Put(key, value);
        API api = new API("changeClientDescrByOperator", u);
        api.Send();
        return api.data;
    }

    /**
     * allowEmpty is always 1 here. With isCustomField the value is nested as customData {key:
     * value} instead of being a top-level key, and the call runs on the executor, reporting
     * through callback.
     */
    static public void ChangeClientDescrByOperator(String username, String key, Object value, boolean isCustomField, ApiCallback callback)
    {
        MyJSONObject u = MyJSONObject.create();
        u.Put("allowEmpty", 1);
        u.Put("username", username);
        if (!isCustomField) {
            u.Put(key, value);
        } else {
            MyJSONObject customData = MyJSONObject.create();
            customData.Put(key, value);
            u.Put("customData", customData);
        }
        new API("changeClientDescrByOperator", u).Send(callback);
    }

    static public MyJSONObject LoadOnlineUsers() {
        API api = new API("loadOnlineUsers", MyJSONObject.create());
        api.Send();
        return api.data;
    }

    static public void SubscribeOnUsers(MyJSONArray u) {
        MyJSONObject methodParams = MyJSONObject.create();
        methodParams.Put("users", u);

        API api = new API("subscribeOnUsers", methodParams);
        api.Send();
    }

    static public void UnsubscribeFromUsers(MyJSONArray u) {
        MyJSONObject methodParams = MyJSONObject.create();
        methodParams.Put("users", u);

        API api = new API("unsubscribeFromUsers", methodParams);
        api.Send();
    }

    /**
     * An empty token is not put into params, so setPublicParams fills in the stored push token
     * instead.
     */
    static public MyJSONObject OperatorLogout(String token) {
        MyJSONObject params = MyJSONObject.create();
        if (!token.isEmpty()) {
            params.Put("token", token);
        }
        API api = new API("operatorLogout", params);
        api.Send();
        return api.data;
    }

    /**
     * Success only when the reply's code reads as the string "1"; a missing code or any other
     * value gives false. getTokenParams is added under params by init.
     */
    static public boolean SaveToken(String token) {
        MyJSONObject p = MyJSONObject.create();
        p.Put("token", token);
        p.Put("checkToken", 1);

        API api = new API("saveToken", p);
        api.Send();

        String res = api.data.Get_str("code");
        return res.equals("1");
    }

    /**
     * Sends saveToken with only the public params and tokenParams, delivering the reply through
     * the retrying asynchronous Send.
     */
    static public void SaveToken(ApiCallback c)
    {
        API api = new API("saveToken", MyJSONObject.create());
        api.Send(c);
    }

    static public MyJSONObject ForwardUser(String username, String operator) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        o.Put("operator", operator);
        API api = new API("forwardUser", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject SetBan(String username, int ban) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        o.Put("ban", ban);
        API api = new API("setBan", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject DeleteMessage(String m, String u) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("id", m);
        o.Put("username", u);
        API api = new API("deleteMessage", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject SendEmail(String username, String recipient, String subject, String text) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        o.Put("finish", recipient);
        o.Put("source", subject);
        o.Put("text", text);
        API api = new API("sendEmail", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject SendSms(String username, String recipient, String subject, String text) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        o.Put("finish", recipient);
        o.Put("source", subject);
        o.Put("text", text);
        API api = new API("sendSMS", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject SendComment(String username, String finish, String text) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        o.Put("finish", finish);
        o.Put("text", text);
        API api = new API("sendComment", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject FinishNotAnswered(String username) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", username);
        API api = new API("finishNotAnswered", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject FinishAllNotAnswered() {
        API api = new API("finishAllNotAnswered", MyJSONObject.create());
        api.Send();
        return api.data;
    }

    static public MyJSONObject EmailExport(String t, String email) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("username", t);
        o.Put("email", email);
        API api = new API("emailExport", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject SaveMessageTemplate(String site, String id, String categoryId, String name, String text) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("siteID", site);
        o.Put("id", id);
        o.Put("categoryID", categoryId);
        o.Put("name", name);
        o.Put("text", text);
        API api = new API("saveMessageTemplate", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject RemoveMessageTemplate(String site, String id) {
        MyJSONObject o = MyJSONObject.create();
        o.Put("siteID", site);
        o.Put("id", id);
        API api = new API("removeMessageTemplate", o);
        api.Send();
        return api.data;
    }

    static public MyJSONObject GetVisitedPages(String username, MyJSONArray limit) {
        MyJSONObject params = MyJSONObject.create();
        params.Put("username", username);
        params.Put("limit", limit);
        API api = new API("getVisitedPages", params);
        api.Send();
        return api.data;
    }

    /**
     * count is always 3 and return always "json"; limit and dateRange are passed through as given.
     */
    static public MyJSONObject GetLastChats(String operator, String s, String site, MyJSONArray limit, MyJSONArray dateRange) //   for search
    {
        MyJSONObject params = MyJSONObject.create();
        params.Put("operator", operator);
        params.Put("search", s);
        params.Put("siteID", site);
        params.Put("limit", limit);
        params.Put("dateRange", dateRange);
        params.Put("return", "json");
        params.Put("count", 3);

        API api = new API("getLastChats", params);
        api.Send();
        return api.data;
    }

    /**
     * Optional filters are left out rather than sent empty: with dtFrom "", dtTo "" and limit 0
     * the request carries only user.
     */
    static public MyJSONObject GetHistory(String user, String dtFrom, String dtTo, int limit) {
        MyJSONObject params = MyJSONObject.create();
        if (!dtFrom.isEmpty()) {
            params.Put("dtFrom", dtFrom);
        }
        if (!dtTo.isEmpty()) {
            params.Put("dtTo", dtTo);
        }
        if (limit > 0) {
            params.Put("limit", limit);
        }
        params.Put("user", user);
        API api = new API("getHistory", params);
        api.Send();
        return api.data;
    }

    /**
     * limit is always 10.
     */
    static public MyJSONObject MassGetHistory(MyJSONArray usernames) //  limit per user
    {
        MyJSONObject params = MyJSONObject.create();
        params.Put("usernames", usernames);
        params.Put("limit", 10);

        API api = new API("massGetHistory", params);
        api.Send();

        return api.data;
    }

    /**
     * answerVariant is the only optional field; null leaves it out, while the other arguments are
     * put as given.
     */
    static public MyJSONObject SendTabByOperator(String id, String type, String username, String paymentSumType, String paymentSum, String showType, String paymentComment, String answerVariant) {
        MyJSONObject params = MyJSONObject.create();
        params.Put("id", id);
        params.Put("type", type);
        params.Put("username", username);
        params.Put("paymentSumType", paymentSumType);
        params.Put("paymentSum", paymentSum);
        params.Put("showType", showType);
        params.Put("paymentComment", paymentComment);

        if (answerVariant != null) {
            params.Put("answerVariant", answerVariant);
        }

        API api = new API("sendTabByOperator", params);
        api.Send();
        return api.data;
    }

    static public MyJSONObject RequestRateFromUser(String user) {
        MyJSONObject params = MyJSONObject.create();
        params.Put("user", user);
        API api = new API("requestRateFromUser", params);
        api.Send();
        return api.data;
    }

    static public MyJSONObject EditMessage(String id, String text) {
        MyJSONObject params = MyJSONObject.create();
        params.Put("id", id);
        params.Put("text", text);
        API api = new API("editMessage", params);
        api.Send();
        return api.data;
    }

    static public MyJSONObject RitoricQuestion(String u) {
        MyJSONObject obj = MyJSONObject.create();
        obj.Put("username", u);
        API api = new API("ritoricQuestion", obj);
        api.Send();
        return api.data;
    }

    /**
     * Logs the requested status and the full reply to EventLogger, which getTokenParams later
     * includes as eventsLog, and writes the status to FileLog.
     */
    static public MyJSONObject SetOperatorStatus(int status) {
        MyJSONObject params = MyJSONObject.create();
        params.Put("status", status);
        API api = new API("setOperatorStatus", params);
        api.Send();

        EventLogger.Companion.add(new ArrayList<>(Arrays.asList(
                "API", "SetOperatorStatus",
                String.format("status = %s", status),
                String.format("response = %s", api.data.toString()))));

        FileLog.d("API :: " + "SetOperatorStatus" + " :: " + String.format("status = %s", status));

        return api.data;
    }

    /**
     * Runs the synchronous overload on the executor. A missing code in the reply becomes 0 here,
     * not -1 as in Send(callback).
     */
    static public void SetOperatorStatus(final int status, final ApiCallback result) {
        es.submit(new Runnable() {
            @Override
            public void run() {
                MyJSONObject out = SetOperatorStatus(status);
                result.callback(out.Get_int("code", 0), out.Get_str("descr", ""), out);
            }
        });
    }

    /**
     * Upload skips public params, so the body is just the URL-encoded filename and base64 fields
     * posted to the upload path; controller is handed to the connection.
     */
    static public MyJSONObject Upload(final String fileName, final String b64, Connection.Controller controller) {
        API api = new API("upload", MyJSONObject.create().Put("filename", fileName).Put("base64", b64), controller);
        api.Send();
        return api.data;
    }

    /**
     * The organization, site and talk ids travel as request headers. This constructor stores them
     * and the synchronous Send() passes them on, while the JSON body holds username, text, action
     * and the operator login.
     */
    static public void OperatorTyping(String org, String site, String talkid, String username, String text){
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Metalk-Org", org);
        headers.put("X-Metalk-Site", site);
        headers.put("X-Metalk-Talkid", talkid);

        API api = new API("operatorTyping", headers, MyJSONObject.create().Put("username", username).Put("text", text).Put("action", "typing"));
        api.Send();
    }

    static public MyJSONObject SendToCrm(String username){
        API api = new API("sendToCrm", MyJSONObject.create().Put("username", username));
        api.Send();
        return api.data;
    }

    static public MyJSONObject OpenClientByCc(String cc){
        API api = new API("openClientByCc", MyJSONObject.create().Put("cc", cc));
        api.Send();
        return api.data;
    }

    static public MyJSONObject OpenClientByUsername(String username) {
        API api = new API("openClientByUsername", MyJSONObject.create().Put("username", username));
        api.Send();
        return api.data;
    }

    /**
     * Builds and sends the request on the executor thread and reports code (0 when absent), descr
     * and the reply to callback on that thread.
     */
    static public void CreateNotification(String clientUsername, String notificationDate, String notificationHour, String notificationMinute, String notificationText, String timeZone, ApiCallback callback) {
             es.submit(() -> {
                 API api = new API("createNotification", MyJSONObject.create().Put("username", clientUsername).Put("date", notificationDate).Put("hour", notificationHour).Put("minute", notificationMinute).Put("text", notificationText).Put("utc", timeZone));
                 api.Send();
                 callback.callback(api.data.Get_int("code", 0), api.data.Get_str("descr", ""), api.data);
            });
    }

    /**
     * Sent as raw JSON with url and id; getPublicParams adds only the operator channel, and the
     * reply is not returned.
     */
    static public void RequestSnippet(String url, String id) {
        API api = new API("requestSnippet", MyJSONObject.create().Put("url", url).Put("id", id));
        api.Send();
    }

    /**
     * Same executor-and-callback pattern as CreateNotification, with username as the only
     * parameter.
     */
    public static void CloseDialog(String username, ApiCallback callback)
    {
        es.submit(() -> {

                    API api = new API("closeDialog", MyJSONObject.create().Put("username", username));
                    api.Send();
                    callback.callback(api.data.Get_int("code", 0), api.data.Get_str("descr", ""), api.data);
                }
        );
    }
}
