// Stand-in for the chat service, used by runs and tests: the service's data in memory (loaded
// from seed.json) and every API method the app calls, answering from and changing that data.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Answers are {code, descr, data} (code 1 = done, else descr says why), in the shapes the app's
 * parsers read (main/DumpMain, core/db/UICollection, core/notif/NotifDump). Every call is
 * synchronized on this object.
 */
public class ChatState {
    /**
     * Answer codes: ok() always puts OK, and error() takes FAIL for a refused request and
     * BAD_LOGIN when the call's login and password, receiver, channel or operator is not known.
     */
    static final int OK = 1, FAIL = 0, BAD_LOGIN = 2;
    /**
     * SimpleDateFormat reads and writes this pattern in the JVM's default time zone, so dtFrom,
     * dtTo and the dates in answers are local times. It holds whole seconds only, which is why
     * getHistory widens dtTo by 999 ms.
     */
    static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /** Pushes kept per operator for reconnects and polls. */
    static final int KEEP_PUSHES = 200;
    /**
     * call() handles these methods only after it has found one visitor whom the operator sees. A
     * method left out of this list answers "Unknown method", even if the last switch in call() has
     * a case for it.
     */
    static final List<String> ONE_VISITOR = Arrays.asList("sendMessage", "editMessage", "deleteMessage",
            "changeClientDescrByOperator", "forwardUser", "setBan", "finishNotAnswered", "ritoricQuestion", "closeDialog",
            "sendComment", "sendEmail", "sendSMS", "emailExport", "sendToCrm", "sendTabByOperator", "requestRateFromUser",
            "createNotification");

    /**
     * push() calls this right after it stores the push in the operator's list, and while still
     * holding this object's lock. While the pusher field is null, stored pushes reach only those
     * who poll pushesAfter or waitPushesAfter.
     */
    interface Pusher {
        void deliver(Operator operator, JSONObject push);
    }

    /** An operator of the organisation. */
    public static class Operator {
        /**
         * login is the key in operators and is checked with password in call(). channel and
         * channelGCM are how requestSnippet, operatorByChannel and isChannelOf find the operator.
         */
        public String login, password, fio, avatar, channel, channelGCM;
        /** 1 online, 0 offline, 2 away, -1 invisible. */
        public int status;
        public List<String> sites = new ArrayList<>();
        /** canViewAllClients, canBan, canViewReferers, canForwardOnAllOperators, canExportChat, canViewTyping. */
        public JSONObject rights = new JSONObject();
        /** Push tokens of the operator's devices, and the device parameters sent with them. */
        public Set<String> tokens = new LinkedHashSet<>();
        public JSONObject tokenParams = new JSONObject();
        /** Visitors whose events this operator asked for (subscribeOnUsers). */
        public Set<String> subscribed = new LinkedHashSet<>();
        /**
         * Milliseconds of the last tokenPong for any of this operator's tokens; it stays 0 until
         * the first one.
         */
        public long lastPong = 0;
        /**
         * Holds at most KEEP_PUSHES entries, oldest first, and push() drops the oldest when the
         * list gets longer. Outside this class it is read only through the copy that pushes(login)
         * gives.
         */
        final List<JSONObject> pushes = new ArrayList<>();

        /**
         * A right counts only when its value reads as 1. A missing key reads as 0, so the right is
         * denied.
         */
        boolean can(String right) {
            return rights.optInt(right, 0) == 1;
        }
    }

    /** A visitor of a site and the dialog with him. */
    public static class Visitor {
        /** The client object as the app reads it (username, siteid, descr, online, phone, ...). */
        public JSONObject info;
        /** Messages oldest first: {id, ts, type, oper, text, status, answerVariantId}. */
        public List<JSONObject> messages = new ArrayList<>();
        /** Visited pages, oldest first: {url, title, ts}. */
        public List<JSONObject> pages = new ArrayList<>();
        /** Operators' comments: {oper, text, ts}. */
        public List<JSONObject> comments = new ArrayList<>();
        /** Login of the operator who has the dialog, "" none. */
        public String operator = "";
        /** Closed by an operator; a new message from the visitor opens the next dialog. */
        public boolean closed;
        /** Last text the operator was typing (cometTypePublishOperator). */
        public String typing = "";
        /** Local ids of operator messages already stored, to the server id (resends). */
        final Map<String, String> localIds = new LinkedHashMap<>();

        /**
         * The key of this visitor in visitors; every lookup by username goes through that key.
         */
        public String username() {
            return info.optString("username");
        }

        public String siteId() {
            return info.optString("siteid");
        }
    }

    /**
     * Its id goes into operatorAuth answers and into each new visitor's orgid, and operatorTyping
     * compares it with the org header.
     */
    public final JSONObject org;
    /**
     * Site objects from the seed, keyed by id, in seed order. A later site with the same id
     * replaces the earlier one.
     */
    public final Map<String, JSONObject> sites = new LinkedHashMap<>();
    public final Map<String, Operator> operators = new LinkedHashMap<>();
    /**
     * Keyed by username in insertion order. visitorsOf, audience and the search methods walk
     * visitors in this order.
     */
    public final Map<String, Visitor> visitors = new LinkedHashMap<>();
    public final List<JSONObject> templCategories = new ArrayList<>();
    public final List<JSONObject> templates = new ArrayList<>();
    /**
     * Each tab belongs to a site by its siteID and has a type of payment, form or html. site()
     * groups tabs by those two fields, and sendTab also matches them by id.
     */
    public final List<JSONObject> tabs = new ArrayList<>();
    /**
     * Handed out unchanged in every operatorAuth answer. The constructor puts an empty object or
     * array here when the seed has none.
     */
    final JSONObject messengers;
    final JSONArray phoneSources, emailSources;
    /** What went out to visitors by other ways: {kind: email|sms|export|crm, username, recipient, subject, text, oper, ts}. */
    public final List<JSONObject> outbox = new ArrayList<>();
    /** Reminders (createNotification): {id, username, oper, when, text}. */
    public final List<JSONObject> reminders = new ArrayList<>();
    /**
     * Uploaded bytes keyed by the path "<n>/<name>" that upload() builds. file() and
     * requestSnippet read from here.
     */
    final Map<String, byte[]> files = new LinkedHashMap<>();

    /**
     * Set from outside this class. While it is null, push() only stores pushes.
     */
    Pusher pusher;
    /**
     * message() gives each new message the id ++lastId, so the first id is 1501. Ids grow across
     * all visitors together, not per dialog.
     */
    private long lastId = 1500;
    /**
     * Time of the last push in ms. wrapPush keeps each new push time above it.
     */
    private long lastPushTime = 0;
    private int lastTag = 0;
    /**
     * Counter for upload paths. The first upload gets the folder "1".
     */
    private int lastFile = 0;
    /**
     * Set by close(). After that, waitPushesAfter returns at once instead of waiting.
     */
    private boolean closed;

    private ChatState(JSONObject seed) {
        // Read once, so every seed "ago" is measured from the same moment.
        long now = System.currentTimeMillis();
        org = seed.optJSONObject("org");
        for (JSONObject s : list(seed.optJSONArray("sites"))) sites.put(s.optString("id"), s);
        for (JSONObject o : list(seed.optJSONArray("operators"))) {
            Operator op = new Operator();
            op.login = o.optString("login");
            op.password = o.optString("password");
            op.fio = o.optString("fio");
            op.avatar = o.optString("avatar");
            op.channel = o.optString("channel");
            op.channelGCM = o.optString("channelGCM");
            // An operator without a status in the seed starts offline (0).
            op.status = o.optInt("status", 0);
            op.sites = strings(o.optJSONArray("sites"));
            // Each right defaults to 0, except canViewTyping, which defaults to 1. An operator
            // with no right keys in the seed therefore ends up with only canViewTyping.
            for (String right : new String[]{"canViewAllClients", "canBan", "canViewReferers", "canForwardOnAllOperators", "canExportChat", "canViewTyping"})
                put(op.rights, right, o.optInt(right, right.equals("canViewTyping") ? 1 : 0));
            // A repeated login replaces the earlier operator.
            operators.put(op.login, op);
        }
        // Seed messages and pages carry "ago" (minutes before the start) instead of a time.
        Map<JSONObject, Visitor> seedMessages = new IdentityHashMap<>();
        for (JSONObject v : list(seed.optJSONArray("visitors"))) {
            Visitor visitor = new Visitor();
            visitor.operator = v.optString("operator");
            // Removing the arrays keeps messages and pages out of the info object that becomes
            // visitor.info. Each message's ts is now minus ago minutes: ago 5 gives a time 300000
            // ms before start. Seed messages are keyed by object identity, so two messages with
            // equal content stay separate entries.
            for (JSONObject m : list((JSONArray) v.remove("messages"))) {
                put(m, "ts", now - m.optLong("ago") * 60000L);
                seedMessages.put(m, visitor);
            }
            for (JSONObject p : list((JSONArray) v.remove("pages")))
                visitor.pages.add(obj("url", p.optString("url"), "title", p.optString("title"), "ts", now - p.optLong("ago") * 60000L));
            // After this removal, info is the seed object itself without messages, pages and
            // operator. The dialog owner lives only in Visitor.operator.
            v.remove("operator");
            visitor.info = v;
            if (!v.has("orgid")) put(v, "orgid", org.optString("id"));
            // A visitor without a dialog in the seed starts at dialog id 1. addVisitorMessage
            // raises this id when a closed dialog reopens.
            if (!v.has("dialog")) put(v, "dialog", obj("id", 1));
            // A repeated username replaces the earlier visitor.
            visitors.put(v.optString("username"), visitor);
        }
        // Ids grow with time over all dialogs.
        List<JSONObject> ordered = new ArrayList<>(seedMessages.keySet());
        // Sorting all visitors' messages by time before message() numbers them makes ids grow with
        // time over every dialog. List.sort keeps the order of equal times from the identity map,
        // which is not fixed.
        ordered.sort((a, b) -> Long.compare(a.optLong("ts"), b.optLong("ts")));
        for (JSONObject m : ordered) {
            // A seed message without a status counts as read (3). Because the list is sorted, each
            // visitor's messages are also added oldest first.
            seedMessages.get(m).messages.add(message(m.optInt("type"), m.optString("oper"), m.optString("text"), m.optLong("ts"), m.optInt("status", 3)));
        }
        for (Visitor v : visitors.values()) {
            // Only visitor (type 0) and operator (type 1) messages count here. A system message at
            // the end does not set mess or the waiting mark.
            JSONObject last = lastMessage(v, true);
            if (last != null) setLast(v, last);
            // The visitor waits for an answer when his own message is the last talk message. A
            // visitor with no talk messages gets 0.
            put(v.info, "haveNoAnswer", last != null && last.optInt("type") == 0 ? 1 : 0);
            // unread sets mess_notif from the seed statuses, for example 2 for two visitor
            // messages with status below 3.
            unread(v);
        }
        templCategories.addAll(list(seed.optJSONArray("templCategories")));
        templates.addAll(list(seed.optJSONArray("templates")));
        tabs.addAll(list(seed.optJSONArray("tabs")));
        messengers = seed.optJSONObject("messengers") != null ? seed.optJSONObject("messengers") : new JSONObject();
        phoneSources = seed.optJSONArray("phoneSources") != null ? seed.optJSONArray("phoneSources") : new JSONArray();
        emailSources = seed.optJSONArray("emailSources") != null ? seed.optJSONArray("emailSources") : new JSONArray();
    }

    /**
     * Reads the whole file as UTF-8. A JSON error becomes an IOException that names the file, and
     * read errors pass on as they are.
     */
    static ChatState load(File seed) throws IOException {
        try {
            return new ChatState(new JSONObject(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Bad seed " + seed + ": " + e.getMessage(), e);
        }
    }

    // =========================== API ===========================

    /** Runs one API method with its params (public ones merged in) and gives its answer. */
    public synchronized JSONObject call(String method, JSONObject p) {
        // These three methods need no operator password. setChatMessageStatus checks the receiver,
        // requestSnippet checks the channel, and tokenPong checks only the token.
        switch (method) {
            case "tokenPong":
                return tokenPong(p);
            case "setChatMessageStatus":
                return setChatMessageStatus(p);
            case "requestSnippet":
                return requestSnippet(p);
        }
        Operator op = operators.get(p.optString("login"));
        // An operator whose password is empty can never log in, because an empty password fails
        // here whatever is sent.
        if (op == null || op.password.isEmpty() || !op.password.equals(p.optString("password")))
            return error(BAD_LOGIN, "Wrong login or password");

        switch (method) {
            case "operatorAuth":
                return operatorAuth(op, p);
            case "checkToken":
                // Only checks that the token was stored by operatorAuth or saveToken; nothing
                // changes.
                return op.tokens.contains(p.optString("token")) ? ok(new JSONObject()) : error(FAIL, "Unknown token");
            case "saveToken":
                return saveToken(op, p);
            case "operatorLogout":
                return operatorLogout(op, p);
            case "setOperatorStatus":
                return setOperatorStatus(op, p);
            case "clientsWithNewMessages":
                return clientsWithNewMessages(op, p);
            case "massGetHistory":
                return massGetHistory(op, p);
            case "getHistory":
                return getHistory(op, p);
            case "loadOnlineUsers":
                return loadOnlineUsers(op);
            case "subscribeOnUsers":
            case "unsubscribeFromUsers":
                return subscribe(op, p, method.equals("subscribeOnUsers"));
            case "getVisitedPages":
                return getVisitedPages(op, p);
            case "getLastChats":
                return getLastChats(op, p);
            case "openClientByUsername":
                // visitorOf gives null for an unknown visitor and for one the operator does not
                // see, and openClient turns both into "Client not found".
                return openClient(op, visitorOf(op, p.optString("username")));
            case "openClientByCc":
                return openClientByCc(op, p);
            case "saveMessageTemplate":
                return saveMessageTemplate(op, p);
            case "removeMessageTemplate":
                return removeMessageTemplate(op, p);
            case "finishAllNotAnswered":
                return finishAllNotAnswered(op);
        }

        // Everything below needs a visitor, so a method neither switched on above nor in
        // ONE_VISITOR stops here.
        if (!ONE_VISITOR.contains(method)) return error(FAIL, "Unknown method " + method);
        // The rest act on one visitor of the operator (editMessage finds him by the message id).
        Visitor v = visitorOf(op, p.has("username") ? p.optString("username") : p.optString("user"));
        // Only editMessage gets this fallback. It searches every visitor the operator sees for the
        // message id, so a deleteMessage without username or user fails.
        if (v == null && method.equals("editMessage")) v = visitorOfMessage(op, p.optString("id"));
        if (v == null) return error(FAIL, "Client not found");
        switch (method) {
            case "sendMessage":
                return sendMessage(op, v, p);
            case "editMessage":
            case "deleteMessage":
                return changeMessage(op, v, p, method.equals("deleteMessage"));
            case "changeClientDescrByOperator":
                return changeClientDescr(v, p);
            case "forwardUser":
                return forwardUser(op, v, p);
            case "setBan":
                return setBan(op, v, p);
            case "finishNotAnswered":
            case "ritoricQuestion":
                // Both only clear the waiting mark; no message is added and no push goes out.
                put(v.info, "haveNoAnswer", 0);
                return ok(obj("user", v.info));
            case "closeDialog":
                // Clearing the operator lets audience() tell all of the site's operators again.
                // The closed mark hides the visitor from clientsWithNewMessages until
                // addVisitorMessage reopens the dialog with the next dialog id.
                v.closed = true;
                v.operator = "";
                put(v.info, "haveNoAnswer", 0);
                return ok(obj("user", v.info));
            case "sendComment":
                return sendComment(op, v, p);
            case "sendEmail":
            case "sendSMS":
                // For e-mail and SMS, the request's finish field is the recipient and source is
                // the subject.
                return sendOut(op, v, method.equals("sendEmail") ? "email" : "sms", p.optString("finish"), p.optString("source"), p.optString("text"));
            case "emailExport":
                if (!op.can("canExportChat")) return error(FAIL, "Chat export is not allowed for you");
                // The export goes to the request's email field, and its text is the whole
                // transcript.
                return sendOut(op, v, "export", p.optString("email"), "Chat with " + descr(v), transcript(v));
            case "sendToCrm":
                if (sites.get(v.siteId()).optInt("crmManualExport") != 1) return error(FAIL, "CRM export is off for this site");
                // The CRM entry has the fixed recipient "crm", which sendOut checks only for being
                // non-empty.
                return sendOut(op, v, "crm", "crm", "Client " + v.username(), transcript(v));
            case "sendTabByOperator":
                return sendTab(op, v, p);
            case "requestRateFromUser":
                // This is a system message (type 2). addMessage leaves the waiting mark as it is
                // for it, and lastMessage(v, true) skips it.
                return ok(obj("message", addMessage(v, 2, op.login, "The operator asked to rate the dialog")));
            case "createNotification":
                return createNotification(op, v, p);
        }
        return error(FAIL, "Unknown method " + method);
    }

    private JSONObject operatorAuth(Operator op, JSONObject p) {
        // The token is kept only when non-empty. Logging in again with the same token changes
        // nothing, because tokens is a set.
        if (!p.optString("token").isEmpty()) op.tokens.add(p.optString("token"));
        if (p.optJSONObject("tokenParams") != null) op.tokenParams = p.optJSONObject("tokenParams");
        // An offline operator comes online on login. Away (2) and invisible (-1) are kept.
        if (op.status == 0) op.status = 1;

        JSONObject operator = obj("jabber", op.login, "jabberPassword", op.password, "fio", op.fio,
                "avatar", op.avatar, "status", op.status, "operatorChannel", op.channel,
                "operatorChannelGCM", op.channelGCM, "orgID", org.optString("id"));
        // The rights become keys of the operator object itself, beside jabber and fio.
        copy(op.rights, operator);

        JSONArray siteList = new JSONArray();
        // Only the operator's sites that exist in sites are listed, in the operator's own order.
        for (String id : op.sites) if (sites.containsKey(id)) siteList.put(site(id));
        JSONObject opersInfo = new JSONObject();
        // Every operator of the organisation is listed, not only those who share a site with the
        // caller.
        for (Operator o : operators.values())
            put(opersInfo, o.login, obj("fio", o.fio, "avatar", o.avatar, "online", o.status,
                    "canForwardOnAllOperators", o.rights.optInt("canForwardOnAllOperators"), "canViewTyping", o.rights.optInt("canViewTyping")));
        JSONArray withEmail = new JSONArray();
        for (Visitor v : visitorsOf(op))
            if (!v.info.optString("email").isEmpty()) withEmail.put(obj("username", v.username(), "email", v.info.optString("email")));

        // time is the server clock as local text in DATE_TIME.
        return ok(obj("time", format(System.currentTimeMillis(), DATE_TIME), "operator", operator, "sites", siteList,
                "opersInfo", opersInfo, "messengers", messengers, "phoneSources", phoneSources,
                "emailSources", emailSources, "usersWithEmail", withEmail));
    }

    /** A site with its operators, tabs and templates. */
    private JSONObject site(String id) {
        // The seed site is copied so that the added keys do not change the stored site. The tabs
        // and templates put in still refer to the stored objects.
        JSONObject site = new JSONObject();
        copy(sites.get(id), site);
        JSONArray opers = new JSONArray();
        for (Operator o : operators.values()) if (o.sites.contains(id)) opers.put(o.login);
        put(site, "operators", opers);
        // Each type gets a plural key: "payment" gives "payments", "form" gives "forms" and "html"
        // gives "htmls".
        for (String type : new String[]{"payment", "form", "html"}) {
            JSONArray a = new JSONArray();
            for (JSONObject t : tabs)
                if (t.optString("siteID").equals(id) && t.optString("type").equals(type)) a.put(t);
            put(site, type + "s", a);
        }
        put(site, "templCategories", ofSite(templCategories, id));
        put(site, "templates", ofSite(templates, id));
        return site;
    }

    private JSONObject saveToken(Operator op, JSONObject p) {
        String token = p.optString("token");
        if (token.isEmpty()) return error(FAIL, "No token");
        op.tokens.add(token);
        // The params replace the earlier device parameters; they are not merged with them.
        if (p.optJSONObject("params") != null) op.tokenParams = p.optJSONObject("params");
        return ok(obj("token", token));
    }

    /** The token's device leaves; with no device left the operator goes offline. */
    private JSONObject operatorLogout(Operator op, JSONObject p) {
        op.tokens.remove(p.optString("token"));
        // The status drops to 0 whenever no token is left, including when the token sent was never
        // stored.
        if (op.tokens.isEmpty()) op.status = 0;
        return ok(obj("status", op.status));
    }

    private JSONObject setOperatorStatus(Operator op, JSONObject p) {
        // The default 100 is outside the four accepted values, so a missing or non-number status
        // is refused.
        int status = p.optInt("status", 100);
        if (status != 1 && status != 0 && status != 2 && status != -1) return error(FAIL, "Unknown status " + p.opt("status"));
        op.status = status;
        return ok(obj("status", status));
    }

    private JSONObject tokenPong(JSONObject p) {
        // The first operator, in login order, who holds the token gets the pong time.
        for (Operator o : operators.values())
            if (o.tokens.contains(p.optString("token"))) {
                o.lastPong = System.currentTimeMillis();
                return ok(new JSONObject());
            }
        return error(FAIL, "Unknown token");
    }

    /** The operator (receiver) saw a visitor's message: chatID = username, id = message id. */
    private JSONObject setChatMessageStatus(JSONObject p) {
        Operator op = operators.get(p.optString("receiver"));
        if (op == null) return error(BAD_LOGIN, "Unknown receiver");
        // The receiver must see the visitor, whose username comes in chatID.
        Visitor v = visitorOf(op, p.optString("chatID"));
        JSONObject m = v == null ? null : messageById(v, p.optString("id"));
        if (m == null) return error(FAIL, "Message not found");
        int status = p.optInt("status", -1);
        if (status < 0 || status > 3) return error(FAIL, "Unknown status " + p.opt("status"));
        // The status only rises: a message already at 3 stays 3 when 1 is sent. unread then
        // recounts the badge from the stored statuses.
        if (status > m.optInt("status")) put(m, "status", status);
        unread(v);
        return ok(obj("message", m));
    }

    /**
     * A preview of an image file of this server, sent over the channel as
     * {action:"snippet", id, snipurl, image_size:[w, h]}.
     */
    private JSONObject requestSnippet(JSONObject p) {
        Operator op = operatorByChannel(p.optString("channel"));
        if (op == null) return error(BAD_LOGIN, "Unknown channel");
        String url = p.optString("url");
        int at = url.indexOf("/files/");
        // Everything after "/files/" is the key in files. A url ending in /files/2/a.png looks up
        // "2/a.png", and any host before it is ignored.
        byte[] file = at < 0 ? null : files.get(url.substring(at + "/files/".length()));
        // imageSize gives null for data that ImageIO cannot read, so only image files get a
        // preview.
        int[] size = file == null ? null : imageSize(file);
        if (size == null) return error(FAIL, "No preview for " + url);
        // The preview goes to the operator only as a push; the answer to the call carries no data.
        push(op, obj("action", "snippet", "id", p.optString("id"), "snipurl", url, "image_size", new JSONArray(Arrays.asList(size[0], size[1]))));
        return ok(new JSONObject());
    }

    /** Messages of the visitors after lastReceiveID, or since dtFrom, or (neither) not yet read. */
    private JSONObject clientsWithNewMessages(Operator op, JSONObject p) {
        long after = p.optLong("lastReceiveID", -1);
        // A dtFrom that does not parse gives -1 here, so the call falls back to the unread test,
        // as if no date were sent.
        long from = p.has("dtFrom") ? parse(p.optString("dtFrom"), DATE_TIME) : -1;
        long maxId = -1;
        JSONArray chats = new JSONArray();
        for (Visitor v : visitorsOf(op)) {
            if (v.closed) continue;
            JSONArray ms = new JSONArray();
            for (JSONObject m : v.messages) {
                if (m.optInt("type") != 0) continue;
                // The first given way decides. With lastReceiveID 1600, only visitor messages with
                // a higher id count; with dtFrom, messages at or after that time; with neither,
                // messages whose status is below 3.
                boolean isNew = after >= 0 ? m.optLong("id") > after : from >= 0 ? m.optLong("ts") >= from : m.optInt("status") < 3;
                if (!isNew) continue;
                ms.put(m);
                maxId = Math.max(maxId, m.optLong("id"));
            }
            if (ms.length() > 0) chats.put(obj("user", v.info, "messages", ms));
        }
        JSONObject data = obj("last_messages", chats);
        // The answer's lastReceiveID is the highest id returned. It is left out when nothing is
        // new, so the client keeps its own value.
        if (maxId >= 0) put(data, "lastReceiveID", maxId);
        return ok(data);
    }

    /** The last `limit` messages of the given visitors, or of those waiting for an answer. */
    private JSONObject massGetHistory(Operator op, JSONObject p) {
        int limit = p.optInt("limit", 10);
        List<Visitor> list = new ArrayList<>();
        if (p.optJSONArray("usernames") != null) {
            for (String u : strings(p.optJSONArray("usernames"))) {
                Visitor v = visitorOf(op, u);
                if (v != null) list.add(v);
            }
        } else if (p.optInt("haveNoAnswer") == 1) {
            // When usernames is absent and haveNoAnswer is not 1, the list stays empty and the
            // answer data is {}.
            for (Visitor v : visitorsOf(op)) if (!v.closed && v.info.optInt("haveNoAnswer") == 1) list.add(v);
        }
        JSONObject data = new JSONObject();
        for (Visitor v : list) {
            // end is 1 when the whole history fits the limit. With limit 10, 4 messages give from
            // 0 and end 1, while 25 messages give from 15 and end 0.
            int from = Math.max(0, v.messages.size() - limit);
            put(data, v.username(), obj("user", v.info, "messages", array(v.messages.subList(from, v.messages.size())), "end", from == 0 ? 1 : 0));
        }
        return ok(data);
    }

    /** Messages between dtFrom and dtTo (to the second, both included), the newest `limit` of them. */
    private JSONObject getHistory(Operator op, JSONObject p) {
        Visitor v = visitorOf(op, p.optString("user"));
        if (v == null) return error(FAIL, "Client not found");
        long from = p.has("dtFrom") ? parse(p.optString("dtFrom"), DATE_TIME) : Long.MIN_VALUE;
        // The upper bound stays 999 below Long.MAX_VALUE so that adding 999 below cannot overflow.
        long to = p.has("dtTo") ? parse(p.optString("dtTo"), DATE_TIME) : Long.MAX_VALUE - 999;
        // parse() gives -1 for text that does not parse, so a bad dtFrom or dtTo fails the whole
        // call.
        if (from == -1 || to == -1) return error(FAIL, "Wrong date");
        // dtTo names a whole second, so it is widened to its last ms: 12:00:05 also takes a
        // message at 12:00:05.999.
        to += 999;
        List<JSONObject> ms = new ArrayList<>();
        for (JSONObject m : v.messages) if (m.optLong("ts") >= from && m.optLong("ts") <= to) ms.add(m);
        int limit = p.optInt("limit", 0);
        // When more messages fall in the range than the limit allows, the newest ones are kept; a
        // limit of 0 or less keeps all.
        if (limit > 0 && ms.size() > limit) ms = ms.subList(ms.size() - limit, ms.size());
        int first = ms.isEmpty() ? -1 : v.messages.indexOf(ms.get(0));
        // end tells whether older messages exist. With results, end is 1 only if the oldest one
        // returned is the dialog's first message. With none, end is 1 when there was no dtFrom, no
        // messages at all, or the first message is not older than dtFrom.
        boolean end = ms.isEmpty() ? from == Long.MIN_VALUE || v.messages.isEmpty() || v.messages.get(0).optLong("ts") >= from : first == 0;
        return ok(obj("messages", array(ms), "end", end ? 1 : 0));
    }

    private JSONObject loadOnlineUsers(Operator op) {
        JSONArray users = new JSONArray();
        for (Visitor v : visitorsOf(op)) if (v.info.optInt("online") == 1) users.put(v.info);
        JSONObject statuses = new JSONObject();
        // Statuses of all operators of the organisation, not only those of the caller's sites.
        for (Operator o : operators.values()) put(statuses, o.login, o.status);
        return ok(obj("users", users, "opersStatus", statuses));
    }

    private JSONObject subscribe(Operator op, JSONObject p, boolean on) {
        for (String u : strings(p.optJSONArray("users"))) {
            // Unsubscribing removes any name, while subscribing adds only visitors the operator
            // sees. Either way the answer lists the full set that remains.
            if (!on) op.subscribed.remove(u);
            else if (visitorOf(op, u) != null) op.subscribed.add(u);
        }
        return ok(obj("users", array(new ArrayList<>(op.subscribed))));
    }

    /** Pages newest first; limit = [offset, count]. */
    private JSONObject getVisitedPages(Operator op, JSONObject p) {
        Visitor v = visitorOf(op, p.optString("username"));
        if (v == null) return error(FAIL, "Client not found");
        List<JSONObject> pages = new ArrayList<>();
        for (int i = v.pages.size() - 1; i >= 0; i--) {
            JSONObject page = v.pages.get(i);
            pages.add(obj("url", page.optString("url"), "title", page.optString("title"), "ts", page.optLong("ts"),
                    "date", format(page.optLong("ts"), DATE_TIME)));
        }
        // total counts all pages, not only the slice that the limit returns.
        return ok(obj("pages", array(page(pages, p.optJSONArray("limit"))), "total", pages.size()));
    }

    /**
     * Past dialogs, newest first: of the given operator (else all the caller sees), site, words
     * (in messages, description, contacts) and days ["dd.MM.yyyy", "dd.MM.yyyy"]; each with its
     * last `count` messages (those with the words when they are in the messages).
     */
    private JSONObject getLastChats(Operator op, JSONObject p) {
        String oper = p.optString("operator");
        String site = p.optString("siteID");
        String search = p.optString("search").trim().toLowerCase();
        JSONArray range = p.optJSONArray("dateRange");
        // A date that parses neither way gives -1, which leaves that end of the range open.
        long from = range == null ? -1 : day(range.optString(0));
        long to = range == null ? -1 : day(range.optString(1));
        // to moves to the last ms of its day, so a chat at 23:59 of the last day still counts.
        if (to >= 0) to += 24 * 3600 * 1000L - 1;
        int count = p.optInt("count", 3);

        List<Visitor> found = new ArrayList<>();
        for (Visitor v : visitorsOf(op)) {
            // Here system messages count as the last message too, both for the date range and for
            // the sort below. Visitors without any message are left out.
            JSONObject last = lastMessage(v, false);
            if (last == null) continue;
            if (!site.isEmpty() && !site.equals(v.siteId())) continue;
            // An operator filter matches the dialog owner or anyone who wrote a message in it,
            // including forward notes, which carry the forwarding operator's login.
            if (!oper.isEmpty() && !oper.equals(v.operator) && !wrote(v, oper)) continue;
            if (from >= 0 && last.optLong("ts") < from) continue;
            if (to >= 0 && last.optLong("ts") > to) continue;
            // A visitor passes the search when any message text contains the lowercased words, or
            // else when his description, username, phone or e-mail does.
            if (!search.isEmpty() && matching(v, search).isEmpty() && !(descr(v) + " " + v.username() + " " + v.info.optString("phone") + " " + v.info.optString("email")).toLowerCase().contains(search))
                continue;
            found.add(v);
        }
        // Newest first, by the time of the last message of any type.
        found.sort((a, b) -> Long.compare(lastMessage(b, false).optLong("ts"), lastMessage(a, false).optLong("ts")));

        JSONArray chats = new JSONArray();
        for (Visitor v : page(found, p.optJSONArray("limit"))) {
            List<JSONObject> ms = search.isEmpty() ? v.messages : matching(v, search);
            // When the words matched only the visitor's card, the dialog's own last messages are
            // shown instead.
            if (ms.isEmpty()) ms = v.messages;
            JSONArray texts = new JSONArray();
            // The last count messages: with count 3 and 5 messages, the ones at index 2 to 4.
            for (JSONObject m : ms.subList(Math.max(0, ms.size() - count), ms.size()))
                texts.put(obj("type", m.optInt("type"), "text", m.optString("text")));
            JSONObject user = obj("username", v.username(), "descr", v.info.optString("descr"),
                    "mess_date", format(lastMessage(v, false).optLong("ts"), "yyyy-MM-dd HH:mm"), "category", v.info.optString("category"));
            chats.put(obj("user", user, "messages", texts));
        }
        return ok(obj("chats", chats));
    }

    private JSONObject openClient(Operator op, Visitor v) {
        if (v == null) return error(FAIL, "Client not found");
        // At most the 50 newest messages. The operator argument plays no part here, because
        // callers check that he sees the visitor.
        int from = Math.max(0, v.messages.size() - 50);
        return ok(obj("user", v.info, "messages", array(v.messages.subList(from, v.messages.size()))));
    }

    private JSONObject openClientByCc(Operator op, JSONObject p) {
        for (Visitor v : visitorsOf(op))
            if (v.info.has("cc") && v.info.optString("cc").equals(p.optString("cc").trim())) return openClient(op, v);
        return error(FAIL, "Client not found");
    }

    /** A new template (empty id) or a change of one; categoryID "" = none. */
    private JSONObject saveMessageTemplate(Operator op, JSONObject p) {
        String site = p.optString("siteID");
        if (!op.sites.contains(site)) return error(FAIL, "Site not found");
        String name = p.optString("name").trim(), text = p.optString("text").trim(), cat = p.optString("categoryID");
        if (name.isEmpty() || text.isEmpty()) return error(FAIL, "The template needs a name and a text");
        // A category id must name a category of the same site; "" means no category.
        if (!cat.isEmpty() && find(templCategories, site, cat) == null) return error(FAIL, "Category not found");
        JSONObject t;
        if (p.optString("id").isEmpty()) {
            int n = 0;
            // A new id is "t" plus one more than the largest number found in any template id on
            // any site. With t3 and t12 present, the new id is t13; number() joins all digits, so
            // "t1a2" counts as 12.
            for (JSONObject o : templates) n = Math.max(n, number(o.optString("id")));
            t = obj("siteID", site, "id", "t" + (n + 1), "messType", "text", "html", "", "system", "0", "block", 0, "type", "common");
            templates.add(t);
        } else {
            t = find(templates, site, p.optString("id"));
            if (t == null) return error(FAIL, "Template not found");
        }
        // These three fields overwrite the stored template, and the answer is that stored object
        // itself.
        put(t, "categoryID", cat);
        put(t, "name", name);
        put(t, "text", text);
        return ok(t);
    }

    private JSONObject removeMessageTemplate(Operator op, JSONObject p) {
        JSONObject t = op.sites.contains(p.optString("siteID")) ? find(templates, p.optString("siteID"), p.optString("id")) : null;
        if (t == null) return error(FAIL, "Template not found");
        templates.remove(t);
        return ok(obj("id", t.optString("id")));
    }

    private JSONObject finishAllNotAnswered(Operator op) {
        JSONArray done = new JSONArray();
        // Every visitor the operator sees is marked answered, whether his dialog is closed or not.
        for (Visitor v : visitorsOf(op))
            if (v.info.optInt("haveNoAnswer") == 1) {
                put(v.info, "haveNoAnswer", 0);
                done.put(v.username());
            }
        return ok(obj("usernames", done));
    }

    /**
     * The operator's message; the same local id again is the same message. The operator takes
     * the dialog, and the site's other operators get readMessages.
     */
    private JSONObject sendMessage(Operator op, Visitor v, JSONObject p) {
        String localId = p.optString("id");
        String text = p.optString("text");
        // A known local id returns the message stored before, without checking the text or ban
        // again, adding a message or sending a push. An empty local id is never stored, so it
        // never matches.
        JSONObject m = v.localIds.containsKey(localId) ? messageById(v, v.localIds.get(localId)) : null;
        if (m == null) {
            if (text.trim().isEmpty()) return error(FAIL, "Empty message");
            if (v.info.optInt("ban") == 1) return error(FAIL, "The client is banned");
            m = addMessage(v, 1, op.login, text);
            if (!localId.isEmpty()) v.localIds.put(localId, m.optString("id"));
            // The sender takes the dialog only when nobody has it; an owned dialog keeps its
            // owner.
            if (v.operator.isEmpty()) v.operator = op.login;
            for (Operator o : operators.values())
                if (o != op && sees(o, v)) push(o, obj("action", "readMessages", "usernames", new JSONArray(Arrays.asList(v.username()))));
        }
        // ok(null) leaves out data, so id, localId and message sit beside code at the top level of
        // the answer.
        JSONObject answer = ok(null);
        put(answer, "id", m.optString("id"));
        put(answer, "localId", localId);
        put(answer, "message", m);
        return answer;
    }

    /** Only the operator's own messages can be changed or deleted. */
    private JSONObject changeMessage(Operator op, Visitor v, JSONObject p, boolean delete) {
        JSONObject m = messageById(v, p.optString("id"));
        if (m == null) return error(FAIL, "Message not found");
        if (m.optInt("type") != 1 || !m.optString("oper").equals(op.login)) return error(FAIL, "Only your own messages can be changed");
        if (delete) {
            // After a delete, mess and the other last-message fields follow the new last talk
            // message. When none is left, they keep the values they had.
            v.messages.remove(m);
            JSONObject last = lastMessage(v, true);
            if (last != null) setLast(v, last);
            return ok(obj("id", m.optString("id")));
        }
        if (p.optString("text").trim().isEmpty()) return error(FAIL, "Empty message");
        // An edit changes only the text; the visitor's mess fields are not set again.
        put(m, "text", p.optString("text"));
        return ok(obj("message", m));
    }

    /**
     * Changes the visitor's card: the keys below, and customData {key: value} for the site's
     * clientDataKeys. Empty values are skipped unless allowEmpty is 1.
     */
    private JSONObject changeClientDescr(Visitor v, JSONObject p) {
        boolean allowEmpty = p.optInt("allowEmpty") == 1;
        JSONObject site = sites.get(v.siteId());
        List<String> categories = site == null ? new ArrayList<>() : strings(site.optJSONArray("qcategories"));
        JSONObject changes = new JSONObject();
        for (String key : new String[]{"descr", "displayDescr", "phone", "email", "skype", "custom", "category", "questionCategory"}) {
            if (!p.has(key)) continue;
            String value = p.optString(key).trim();
            // A value that is empty after trimming is skipped unless allowEmpty is 1; with
            // allowEmpty 1 it clears the field.
            if (value.isEmpty() && !allowEmpty) continue;
            // An e-mail needs text, "@", text, a dot and text, with no spaces and no second "@".
            if (key.equals("email") && !value.isEmpty() && !value.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
                return error(FAIL, "Wrong e-mail: " + value);
            // A phone is an optional "+" and then at least 5 digits, spaces, parentheses or
            // hyphens.
            if (key.equals("phone") && !value.isEmpty() && !value.matches("\\+?[0-9 ()-]{5,}"))
                return error(FAIL, "Wrong phone: " + value);
            // questionCategory is stored as category. It comes later in the key list, so it wins
            // when both keys are sent.
            if (key.equals("questionCategory")) key = "category";
            // A non-empty category must be one of the site's qcategories.
            if (key.equals("category") && !value.isEmpty() && !categories.contains(value))
                return error(FAIL, "Unknown category: " + value);
            put(changes, key, value);
        }
        JSONObject custom = p.optJSONObject("customData");
        // When the visitor already has custom_data, the values are written straight into that
        // stored object.
        JSONObject customData = v.info.optJSONObject("custom_data") != null ? v.info.optJSONObject("custom_data") : new JSONObject();
        if (custom != null) {
            List<String> keys = new ArrayList<>();
            for (JSONObject k : list(site == null ? null : site.optJSONArray("clientDataKeys"))) keys.add(k.optString("key"));
            for (String key : keys(custom)) {
                if (!keys.contains(key)) return error(FAIL, "Unknown field: " + key);
                String value = custom.optString(key);
                if (!value.isEmpty() || allowEmpty) put(customData, key, value);
            }
        }
        // A request that has only a customData object, even one whose empty values were all
        // skipped, still counts as a change here.
        if (changes.length() == 0 && (custom == null || custom.length() == 0)) return error(FAIL, "Nothing to change");
        copy(changes, v.info);
        put(v.info, "custom_data", customData);
        return ok(obj("user", v.info));
    }

    /** To an operator of the visitor's site, or of any site with canForwardOnAllOperators. */
    private JSONObject forwardUser(Operator op, Visitor v, JSONObject p) {
        Operator to = operators.get(p.optString("operator"));
        if (to == null) return error(FAIL, "Operator not found");
        if (to == op) return error(FAIL, "The dialog is already yours");
        // The target must serve the visitor's site, unless the caller has
        // canForwardOnAllOperators.
        if (!to.sites.contains(v.siteId()) && !op.can("canForwardOnAllOperators"))
            return error(FAIL, "The operator does not serve this site");
        v.operator = to.login;
        // Forwarding also reopens a dialog that an operator closed.
        v.closed = false;
        JSONObject m = addMessage(v, 2, op.login, "The dialog was forwarded from " + op.fio + " to " + to.fio);
        // The target's newMessage push names the forwarding operator in name instead of the
        // visitor.
        push(to, newMessagePush(v, m, op.fio));
        return ok(obj("user", v.info));
    }

    private JSONObject setBan(Operator op, Visitor v, JSONObject p) {
        if (!op.can("canBan")) return error(FAIL, "Banning is not allowed for you");
        // Any ban value other than 1 lifts the ban. sendMessage refuses to send to a banned
        // visitor.
        put(v.info, "ban", p.optInt("ban") == 1 ? 1 : 0);
        return ok(obj("user", v.info));
    }

    /** A comment on the dialog; finish "1" also marks it answered. */
    private JSONObject sendComment(Operator op, Visitor v, JSONObject p) {
        String text = p.optString("text").trim();
        if (text.isEmpty()) return error(FAIL, "Empty comment");
        JSONObject c = obj("oper", op.login, "text", text, "ts", System.currentTimeMillis());
        v.comments.add(c);
        // Only the text "1" marks the dialog answered.
        if (p.optString("finish").equals("1")) put(v.info, "haveNoAnswer", 0);
        return ok(obj("comment", c));
    }

    private JSONObject sendOut(Operator op, Visitor v, String kind, String recipient, String subject, String text) {
        recipient = recipient.trim();
        if (recipient.isEmpty()) return error(FAIL, "No recipient");
        if (text.trim().isEmpty()) return error(FAIL, "Empty text");
        // E-mails and exports need an e-mail recipient, and SMS a phone; these are the same
        // patterns as in changeClientDescr. CRM recipients are not checked.
        if ((kind.equals("email") || kind.equals("export")) && !recipient.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            return error(FAIL, "Wrong e-mail: " + recipient);
        if (kind.equals("sms") && !recipient.matches("\\+?[0-9 ()-]{5,}")) return error(FAIL, "Wrong phone: " + recipient);
        // Ids count over the whole outbox, across all kinds: the third item sent in any way gets
        // "3".
        JSONObject out = obj("id", String.valueOf(outbox.size() + 1), "kind", kind, "username", v.username(), "recipient", recipient,
                "subject", subject, "text", text, "oper", op.login, "ts", System.currentTimeMillis());
        outbox.add(out);
        return ok(obj("id", out.optString("id")));
    }

    /**
     * A tab (payment, form, page) of the visitor's site shown to him as the operator's message.
     * Payments: paymentSumType "operator" takes paymentSum, "default" the tab's own sum.
     */
    private JSONObject sendTab(Operator op, Visitor v, JSONObject p) {
        JSONObject tab = null;
        // When several tabs match, the last one in the list is used.
        for (JSONObject t : tabs)
            if (t.optString("siteID").equals(v.siteId()) && t.optString("id").equals(p.optString("id")) && t.optString("type").equals(p.optString("type")))
                tab = t;
        if (tab == null) return error(FAIL, "Tab not found");
        String text = tab.optString("title");
        if (tab.optString("type").equals("payment")) {
            JSONObject content = tab.optJSONObject("content") != null ? tab.optJSONObject("content") : new JSONObject();
            String sum;
            // The operator's sum is used when either the request or the tab's content says
            // "operator".
            if (p.optString("paymentSumType").equals("operator") || content.optString("sumType").equals("operator")) {
                sum = p.optString("paymentSum").trim().replace(',', '.');
                // A comma counts as a decimal point, so "12,5" gives 12.5. A sum needs at most two
                // decimals and must be above zero, so "12.345" and "0" are refused.
                if (!sum.matches("[0-9]+(\\.[0-9]{1,2})?") || Double.parseDouble(sum) <= 0) return error(FAIL, "Wrong sum: " + p.optString("paymentSum"));
            } else if (content.optString("sumType").equals("fixed")) {
                sum = content.optString("sumFixed");
            } else {
                // Any other sumType leaves the sum to the client, and the message says so.
                sum = "chosen by the client";
            }
            text += ": " + sum;
            if (!p.optString("paymentComment").isEmpty()) text += " (" + p.optString("paymentComment") + ")";
        }
        return ok(obj("message", addMessage(v, 1, op.login, text)));
    }

    /** date yyyy-MM-dd, hour, minute in the operator's zone utc (hours from UTC). */
    private JSONObject createNotification(Operator op, Visitor v, JSONObject p) {
        String text = p.optString("text").trim();
        if (text.isEmpty()) return error(FAIL, "Empty text");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long when;
        try {
            // The time is read as UTC and the operator's offset is then taken off. Hour 10 with
            // utc "3" gives 07:00 UTC of that day. A missing utc counts as 0.
            when = f.parse(p.optString("date") + " " + p.optString("hour") + ":" + p.optString("minute")).getTime()
                    - Integer.parseInt(p.optString("utc", "0").trim()) * 3600000L;
        } catch (ParseException | NumberFormatException e) {
            return error(FAIL, "Wrong date");
        }
        // A reminder must lie in the future.
        if (when < System.currentTimeMillis()) return error(FAIL, "The time has passed");
        JSONObject r = obj("id", String.valueOf(reminders.size() + 1), "username", v.username(), "oper", op.login, "when", when, "text", text);
        reminders.add(r);
        return ok(obj("id", r.optString("id")));
    }

    /** upload: form filename + base64; the file is served at {base}/files/<n>/<filename>. */
    synchronized JSONObject upload(String filename, String base64, String baseUrl) {
        if (filename == null || filename.trim().isEmpty()) return error(FAIL, "No file name");
        byte[] bytes;
        try {
            // A missing base64 value decodes to no bytes and is then refused as an empty file.
            bytes = Base64.getDecoder().decode(base64 == null ? "" : base64.trim());
        } catch (IllegalArgumentException e) {
            return error(FAIL, "Broken file");
        }
        if (bytes.length == 0) return error(FAIL, "Empty file");
        // Each character other than a letter, digit, dot, underscore or hyphen becomes "_": "my
        // file.png" gives "my_file.png".
        String name = filename.trim().replaceAll("[^A-Za-z0-9._-]", "_");
        // Each upload gets its own numbered folder, so equal names do not replace each other; the
        // first upload is "1/<name>".
        String path = (++lastFile) + "/" + name;
        files.put(path, bytes);
        return ok(obj("url", baseUrl + "/files/" + path, "name", name, "size", bytes.length));
    }

    synchronized byte[] file(String path) {
        // The path must be "<n>/<name>" exactly as upload() built it; any other path gives null.
        return files.get(path);
    }

    /** cometTypePublishOperator: org, site and talk id in the headers, {username, text, operator} in the body. */
    synchronized JSONObject operatorTyping(String orgId, String siteId, String talkId, JSONObject p) {
        Operator op = operators.get(p.optString("operator"));
        if (op == null) return error(BAD_LOGIN, "Unknown operator");
        Visitor v = visitorOf(op, p.optString("username"));
        // The org id, the site and the visitor's talkid from the headers must all match the
        // visitor.
        if (v == null || !org.optString("id").equals(orgId) || !v.siteId().equals(siteId) || !v.info.optString("talkid").equals(talkId))
            return error(FAIL, "Client not found");
        // The typing text is only stored; no push goes out for it.
        v.typing = p.optString("text");
        return ok(new JSONObject());
    }

    // =========================== for tests ===========================

    /** Stores a visitor's message (a closed dialog opens again) and pushes newMessage. */
    public synchronized JSONObject addVisitorMessage(String username, String text) {
        Visitor v = known(username);
        if (v.closed) {
            v.closed = false;
            // A message after closeDialog starts the next dialog, so the dialog id goes from 1 to
            // 2.
            put(v.info, "dialog", obj("id", v.info.optJSONObject("dialog").optInt("id") + 1));
        }
        put(v.info, "online", 1);
        // As a visitor message (type 0) it marks the visitor as waiting and raises the unread
        // badge by one.
        JSONObject m = addMessage(v, 0, "", text);
        // Each operator chosen by audience() gets its own newMessage push.
        for (Operator o : audience(v)) push(o, newMessagePush(v, m, null));
        return m;
    }

    /** A new visitor, online on the site, without a dialog. */
    public synchronized JSONObject addVisitor(String siteId, String username, String descr) {
        if (!sites.containsKey(siteId)) throw new IllegalArgumentException("No site " + siteId);
        Visitor v = new Visitor();
        int n = 0;
        // cc is one more than the largest cc of any visitor so far; with none set, the first is 1.
        for (Visitor o : visitors.values()) n = Math.max(n, o.info.optInt("cc"));
        v.info = obj("username", username, "talkid", "t-" + username, "siteid", siteId, "orgid", org.optString("id"),
                "type", 0, "online", 1, "isOnTab", 1, "descr", descr, "cc", n + 1, "haveNoAnswer", 0, "mess_notif", -1,
                "ban", 0, "dialog", obj("id", 1), "custom_data", new JSONObject(), "photo", new JSONObject(), "messenger_opt", new JSONObject());
        // An existing visitor with the same username is replaced, together with his messages.
        visitors.put(username, v);
        return v.info;
    }

    /** The visitor reached a goal of the site: he becomes a target client, pushed as targetClient. */
    public synchronized JSONObject setTarget(String username, String target) {
        Visitor v = known(username);
        // type 1 marks a target client, where ordinary visitors have 0.
        put(v.info, "type", 1);
        put(v.info, "target", target);
        for (Operator o : audience(v))
            push(o, obj("action", "targetClient", "username", v.username(), "siteID", v.siteId(), "site", domain(v),
                    "descr", descr(v), "target", target, "user", v.info));
        return v.info;
    }

    /** Reminds the operators of a visitor who is still waiting for an answer (noAnswer push). */
    public synchronized void noAnswer(String username) {
        Visitor v = known(username);
        JSONObject last = lastMessage(v, true);
        // Nothing is pushed unless the visitor is marked as waiting and has at least one talk
        // message.
        if (v.info.optInt("haveNoAnswer") != 1 || last == null) return;
        for (Operator o : audience(v))
            push(o, obj("action", "noAnswer", "username", v.username(), "siteID", v.siteId(), "site", domain(v),
                    "descr", descr(v), "name", descr(v), "message", obj("id", last.optString("id"), "text", last.optString("text")), "user", v.info));
    }

    /** The operator's status changed in another app of his (pushed as operatorStatusChangedInAnotherApp). */
    public synchronized void changeOperatorStatus(String login, int status) {
        Operator op = knownOperator(login);
        // Any int is stored as it is, and the push goes only to that operator.
        op.status = status;
        push(op, obj("action", "operatorStatusChangedInAnotherApp", "status", status));
    }

    public synchronized List<JSONObject> messages(String username) {
        Visitor v = visitors.get(username);
        // A new list holding the stored message objects; an unknown username gives an empty list.
        return v == null ? new ArrayList<>() : new ArrayList<>(v.messages);
    }

    public synchronized Visitor visitor(String username) {
        return visitors.get(username);
    }

    public synchronized Operator operator(String login) {
        return operators.get(login);
    }

    /** Pushes kept for the operator, oldest first. */
    public synchronized List<JSONObject> pushes(String login) {
        // An unknown login throws IllegalArgumentException.
        return new ArrayList<>(knownOperator(login).pushes);
    }

    // =========================== pushes ===========================

    /** Stores {time, tag, text} for the operator and hands it to the websockets. */
    public synchronized JSONObject push(String login, JSONObject text) {
        return push(knownOperator(login), text);
    }

    private JSONObject push(Operator op, JSONObject text) {
        JSONObject push = wrapPush(text);
        op.pushes.add(push);
        // The 201st push drops the oldest one, so a poller that fell far behind loses it.
        if (op.pushes.size() > KEEP_PUSHES) op.pushes.remove(0);
        // Wakes waitPushesAfter. The callers of this method are all synchronized, so this thread
        // holds the monitor that notifyAll needs.
        notifyAll();
        if (pusher != null) pusher.deliver(op, push);
        return push;
    }

    /** {time: ms as text, growing with each push, tag: push number, text (a copy, as it is now)}. */
    synchronized JSONObject wrapPush(JSONObject text) {
        // Push times only grow: two pushes in the same ms get t and t + 1, even when the clock
        // goes back.
        lastPushTime = Math.max(System.currentTimeMillis(), lastPushTime + 1);
        // The text is copied from its current string form, so later changes to the visitor's info
        // do not show in stored pushes.
        return obj("time", String.valueOf(lastPushTime), "tag", String.valueOf(++lastTag), "text", StubServer.parseJson(text.toString()));
    }

    synchronized Operator operatorByChannel(String channel) {
        for (Operator o : operators.values())
            if (o.channel.equals(channel) || o.channelGCM.equals(channel)) return o;
        return null;
    }

    static boolean isChannelOf(Operator op, Object channel) {
        // The comparison uses equals, so only a String equal to a channel matches.
        return op != null && channel != null && (op.channel.equals(channel) || op.channelGCM.equals(channel));
    }

    /** Pushes after time (ms); a missing time means now, so nothing old. */
    synchronized List<JSONObject> pushesAfter(Operator op, String time) {
        // A time that is not a number also means now, because parseLong falls back to the clock.
        long t = time == null || time.isEmpty() ? System.currentTimeMillis() : parseLong(time);
        List<JSONObject> list = new ArrayList<>();
        // Only pushes strictly after t are returned; a push at exactly t is left out.
        for (JSONObject push : op.pushes) if (parseLong(push.optString("time")) > t) list.add(push);
        return list;
    }

    /** Like pushesAfter, but waits up to maxMs for one when there is none yet. */
    synchronized List<JSONObject> waitPushesAfter(Operator op, String time, long maxMs) {
        // The time is fixed once, so each later check compares against the same moment.
        if (time == null || time.isEmpty()) time = String.valueOf(System.currentTimeMillis());
        long end = System.currentTimeMillis() + maxMs;
        List<JSONObject> list = pushesAfter(op, time);
        // The loop ends when a push arrives, when close() is called, or when maxMs has passed.
        // wait() releases the lock meanwhile so that push() can run.
        while (list.isEmpty() && !closed && System.currentTimeMillis() < end) {
            try {
                // It waits at least 1 ms, because wait(0) would wait without end.
                wait(Math.max(1, end - System.currentTimeMillis()));
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with whatever the last check found.
                break;
            }
            list = pushesAfter(op, time);
        }
        return list;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    // =========================== helpers ===========================

    private Visitor known(String username) {
        Visitor v = visitors.get(username);
        // The test helpers throw for an unknown visitor instead of answering with an error object.
        if (v == null) throw new IllegalArgumentException("No visitor " + username);
        return v;
    }

    private Operator knownOperator(String login) {
        Operator op = operators.get(login);
        if (op == null) throw new IllegalArgumentException("No operator " + login);
        return op;
    }

    /** Operators told about a visitor's events: the one with his dialog and the subscribed ones, else all of the site. */
    private List<Operator> audience(Visitor v) {
        List<Operator> list = new ArrayList<>();
        for (Operator o : operators.values()) {
            // && binds tighter than ||, so the owner always hears, and other operators of the site
            // hear when nobody owns the dialog or when they subscribed to him. For a visitor owned
            // by "a", another operator of the site hears only after subscribeOnUsers.
            if (v.operator.equals(o.login) || o.sites.contains(v.siteId()) && (v.operator.isEmpty() || o.subscribed.contains(v.username())))
                list.add(o);
        }
        return list;
    }

    private JSONObject newMessagePush(Visitor v, JSONObject m, String name) {
        return obj("action", "newMessage", "username", v.username(), "siteID", v.siteId(), "site", domain(v),
                "descr", descr(v), "name", name != null ? name : descr(v), "user", v.info, "message", m);
    }

    /** The visitors of the operator's sites and those whose dialog he has. */
    private List<Visitor> visitorsOf(Operator op) {
        List<Visitor> list = new ArrayList<>();
        for (Visitor v : visitors.values()) if (sees(op, v)) list.add(v);
        return list;
    }

    private Visitor visitorOf(Operator op, String username) {
        Visitor v = visitors.get(username);
        // An unknown visitor and one the operator does not see both give null, so callers answer
        // both the same way.
        return v != null && sees(op, v) ? v : null;
    }

    private Visitor visitorOfMessage(Operator op, String id) {
        for (Visitor v : visitorsOf(op)) if (messageById(v, id) != null) return v;
        return null;
    }

    private static boolean sees(Operator op, Visitor v) {
        // An operator sees the visitors of his sites, and also a visitor of another site whose
        // dialog he has.
        return op.sites.contains(v.siteId()) || op.login.equals(v.operator);
    }

    private JSONObject message(int type, String oper, String text, long ts, int status) {
        // Ids are strings of ++lastId, and every new message gets an empty answerVariantId.
        return obj("id", String.valueOf(++lastId), "ts", ts, "type", type, "oper", oper, "text", text, "status", status, "answerVariantId", "");
    }

    /** A new message now; the visitor's last message and waiting mark follow it. */
    private JSONObject addMessage(Visitor v, int type, String oper, String text) {
        // The time is at least 1 ms after the visitor's last message, so the order by ts matches
        // the list order: a last message at t and a clock at t give t + 1. New messages start at
        // status 1.
        JSONObject m = message(type, oper, text, Math.max(System.currentTimeMillis(), lastTs(v) + 1), 1);
        v.messages.add(m);
        setLast(v, m);
        // A system message (type 2) leaves the waiting mark as it was.
        if (type == 0) put(v.info, "haveNoAnswer", 1);
        if (type == 1) put(v.info, "haveNoAnswer", 0);
        unread(v);
        return m;
    }

    /** The visitor's badge mess_notif: the number of his messages not read yet (status below 3), else -1. */
    private static void unread(Visitor v) {
        int n = 0;
        for (JSONObject m : v.messages) if (m.optInt("type") == 0 && m.optInt("status") < 3) n++;
        // With no unread visitor messages the badge is -1, not 0.
        put(v.info, "mess_notif", n > 0 ? n : -1);
    }

    private long lastTs(Visitor v) {
        // 0 for a visitor without messages, so the next time is simply the clock.
        return v.messages.isEmpty() ? 0 : v.messages.get(v.messages.size() - 1).optLong("ts");
    }

    private void setLast(Visitor v, JSONObject m) {
        put(v.info, "mess", m.optString("text"));
        put(v.info, "mess_ts", m.optLong("ts"));
        put(v.info, "mess_date", format(m.optLong("ts"), "yyyy-MM-dd HH:mm"));
        put(v.info, "lastMessageFromUser", m.optInt("type") == 0 ? 1 : 0);
        // The sender is the visitor's username for his own messages; for other types it is the
        // login stored in oper.
        put(v.info, "lastMessageSender", m.optInt("type") == 0 ? v.username() : m.optString("oper"));
    }

    /** The last message, or the last from the visitor or an operator when talkOnly. */
    private static JSONObject lastMessage(Visitor v, boolean talkOnly) {
        for (int i = v.messages.size() - 1; i >= 0; i--) {
            int type = v.messages.get(i).optInt("type");
            // With talkOnly, system messages (type 2) are skipped.
            if (!talkOnly || type == 0 || type == 1) return v.messages.get(i);
        }
        return null;
    }

    private static JSONObject messageById(Visitor v, String id) {
        // Ids are compared as strings.
        for (JSONObject m : v.messages) if (m.optString("id").equals(id)) return m;
        return null;
    }

    /** {width, height} of a PNG, JPEG, GIF or BMP; null for anything else. */
    private static int[] imageSize(byte[] file) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file));
            // ImageIO.read gives null when no installed reader knows the format, and that becomes
            // null here too.
            return image == null ? null : new int[]{image.getWidth(), image.getHeight()};
        } catch (IOException e) {
            return null;
        }
    }

    private static boolean wrote(Visitor v, String oper) {
        // Any message whose oper field holds this login counts, including system messages.
        for (JSONObject m : v.messages) if (m.optString("oper").equals(oper)) return true;
        return false;
    }

    private static List<JSONObject> matching(Visitor v, String search) {
        List<JSONObject> list = new ArrayList<>();
        // Only the message text is lowercased here; search must come in lowercase, as getLastChats
        // makes it.
        for (JSONObject m : v.messages) if (m.optString("text").toLowerCase().contains(search)) list.add(m);
        return list;
    }

    private String transcript(Visitor v) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject m : v.messages) {
            // The visitor's lines use his description. Operator lines use the operator's fio, or
            // the stored login when no such operator exists. System and other types show "*".
            String who = m.optInt("type") == 0 ? descr(v) : m.optInt("type") == 1 ? operators.containsKey(m.optString("oper")) ? operators.get(m.optString("oper")).fio : m.optString("oper") : "*";
            // Each line is a local time, the writer, a colon and the text, ending with a newline.
            sb.append(format(m.optLong("ts"), DATE_TIME)).append(' ').append(who).append(": ").append(m.optString("text")).append('\n');
        }
        return sb.toString();
    }

    private static String descr(Visitor v) {
        String d = v.info.optString("displayDescr");
        if (d.isEmpty()) d = v.info.optString("descr");
        // displayDescr comes first, then descr, then the username.
        return d.isEmpty() ? v.username() : d;
    }

    private String domain(Visitor v) {
        JSONObject s = sites.get(v.siteId());
        // "" when the visitor's site is not among the sites.
        return s == null ? "" : s.optString("domain");
    }

    private static JSONArray ofSite(List<JSONObject> list, String siteId) {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) if (o.optString("siteID").equals(siteId)) a.put(o);
        return a;
    }

    private static JSONObject find(List<JSONObject> list, String siteId, String id) {
        // An id is looked up only within the given site, so equal ids on other sites do not match.
        for (JSONObject o : list) if (o.optString("siteID").equals(siteId) && o.optString("id").equals(id)) return o;
        return null;
    }

    /** [offset, count] of a list; no limit = all. */
    private static <T> List<T> page(List<T> list, JSONArray limit) {
        if (limit == null || limit.length() < 2) return list;
        // The offset is clamped to 0 and the list size, and a negative count counts as 0. With 5
        // items, [3, 10] gives items 3 and 4, and [7, 2] gives none. The result is a view of the
        // list, not a copy.
        int offset = Math.min(Math.max(0, limit.optInt(0)), list.size());
        return list.subList(offset, Math.min(list.size(), offset + Math.max(0, limit.optInt(1))));
    }

    static JSONObject ok(JSONObject data) {
        JSONObject o = obj("code", OK, "descr", "");
        // With null data the answer has no data key at all.
        if (data != null) put(o, "data", data);
        return o;
    }

    static JSONObject error(int code, String descr) {
        return obj("code", code, "descr", descr);
    }

    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        // Arguments come in key, value pairs and each key must be a String. An odd count throws
        // ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        StubServer.put(o, key, value);
    }

    private static void copy(JSONObject from, JSONObject to) {
        // The copy is shallow: nested objects and arrays are shared with from.
        for (String key : keys(from)) put(to, key, from.opt(key));
    }

    private static List<String> keys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) keys.add(it.next());
        return keys;
    }

    private static JSONArray array(List<?> list) {
        return StubServer.array(list);
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        // A missing array gives an empty list, and entries that are not objects are skipped.
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) list.add(a.optJSONObject(i));
        return list;
    }

    private static List<String> strings(JSONArray a) {
        List<String> list = new ArrayList<>();
        // A missing array gives an empty list; each entry is read with optString.
        if (a != null) for (int i = 0; i < a.length(); i++) list.add(a.optString(i));
        return list;
    }

    private static int number(String id) {
        String digits = id.replaceAll("[^0-9]", "");
        // All digits of the id are joined: "t12" gives 12, and an id with no digits gives 0.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            // Text that is not a number counts as the current time.
            return System.currentTimeMillis();
        }
    }

    static String format(long ms, String pattern) {
        // The date is written in the JVM's default time zone with a new formatter on each call.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
    }

    /** ms of a local date-time, -1 when it does not parse. */
    static long parse(String s, String pattern) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing refuses impossible dates such as a 30th of February instead of
            // rolling them over.
            f.setLenient(false);
            return f.parse(s.trim()).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Start of a day "dd.MM.yyyy" (or "yyyy-MM-dd"); -1 for "" or a wrong date. */
    private static long day(String s) {
        long ms = parse(s, "dd.MM.yyyy");
        // "dd.MM.yyyy" is tried first; "yyyy-MM-dd" is read only when that fails.
        return ms != -1 ? ms : parse(s, "yyyy-MM-dd");
    }
}
