/*
 * Robolectric tests of the operator's chat screen. Each test logs in through Host, opens Main and
 * selects a visitor with open(). It then acts through Chat's views, dialogs and options menu using
 * the helpers at the end. It compares what Chat shows with the StubServer's stored messages, state
 * and recorded requests. Work reaches the screen asynchronously, so checks poll with await, which
 * fails the test when Host.waitFor returns false.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.face.chat.ChatAdapter;
import com.garbenia.onlinechat.core.face.chat.ChatImageViewer;
import com.garbenia.onlinechat.core.notif.NotifDump;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** Chatting with a visitor: Main opens Chat; history, sending, editing, templates, menus. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Set per test in setUp; messages(), state() and requests() read back what the app sent.
     */
    StubServer server;
    /**
     * The Main activity that open() builds; main.chat is its chat screen.
     */
    Main main;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @Test
    public void chatOfASelectedVisitorShowsHistoryAndSends() throws Exception {
        open("v_ivan");
        // The chat shows the same texts in the same order as the server holds.
        assertEquals(texts("v_ivan"), texts());
        // A blank message is not sent: the sendMessage count below is still one after the real
        // message.
        send("   ");
        send("Yes, it is in stock.");
        // The input is emptied once the message goes.
        assertEquals("", input());
        // A sent message gets its sid from the server; the next check finds that sid as the id of
        // the server's fourth message for this visitor.
        await(() -> !lastRow().m.sid.isEmpty());
        assertEquals("Yes, it is in stock.", lastRow().m.text);
        assertEquals(lastRow().m.sid, server.messages("v_ivan").get(3).getString("id"));
        assertEquals(1, count("sendMessage"));
        // The answer ends his wait: back in the recent dialogs no badge and the answered dialog's
        // menu (no "finish without answer", no "mark read"), no badge left to notify of.
        main.onBackPressed();
        ExpandableListView last = main.findViewById(R.id.flLast).findViewById(R.id.lvUsersG);
        shadowOf(Looper.getMainLooper()).idle();
        // The second child is expected to be the answered visitor's row.
        View row = last.getChildAt(1);
        assertEquals("Ivan", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.user_notif).getVisibility());
        last.getOnItemLongClickListener().onItemLongClick(last, row, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Three menu entries remain for an answered dialog.
        assertEquals(3, dialog().getListView().getAdapter().getCount());
        assertEquals(0, G.uiCollection.GetCountUsersWhithNotify());
    }

    @Test
    public void historyIsShownInOrderUnderDayHeadersAndRead() throws Exception {
        // Twelve more visitor messages, so the full history no longer fits in what login stored.
        for (int i = 1; i <= 12; i++) server.addVisitorMessage("v_ivan", "Question " + i);
        open("v_ivan");
        // Login stored the newest 10; the top in view brings the older page.
        await(() -> texts().equals(texts("v_ivan")));
        assertDays(rows());
        // The visitor's unread messages are read, each once; those read before are not sent.
        server.addVisitorMessage("v_ivan", "Hello?");
        await(() -> "Hello?".equals(lastRow().m.text));
        // Rows with no message are the day headers; every other row must reach status 3.
        await(() -> G.uiCollection.GetMessages("v_ivan", true).stream().allMatch(i -> i.m == null || i.m.status == 3));
        assertTrue(server.messages("v_ivan").stream().allMatch(m -> m.optInt("status") == 3));
        // A second read of any message would push this count past 14.
        assertEquals(14, count("setChatMessageStatus"));
        // A copy that left the server before the read (the push of "Hello?" handed on late) leaves it read.
        JSONObject late = server.state().pushes("anna").stream().filter(p -> p.toString().contains("Hello?")).findFirst().get();
        // Replays the late push through NotifDump with the time the server gave it.
        new NotifDump().Main(MyJSONObject.create(late.getJSONObject("text").toString()).Put("time", late.getString("time")));
        assertTrue(G.uiCollection.GetMessages("v_ivan", true).stream().allMatch(i -> i.m == null || i.m.status == 3));

        // Menu entry 113 answered with "1003" brings up the second visitor's chat, as the wait
        // below checks.
        menu(113, "1003");
        await(() -> Chat.curUser.username.equals("v_petr") && !rows().isEmpty());
        String before = rows().get(0).GetDate();
        send("Still interested?");
        await(() -> !lastRow().m.sid.isEmpty());
        assertEquals(texts("v_petr"), texts());
        // Two days later: the new message comes under a header of its own.
        assertEquals(ChatAdapter.Item.type_date, rows().get(rows().size() - 2).type);
        assertFalse(before.equals(lastRow().GetDate()));
        assertDays(rows());
    }

    @Test
    public void editAndDeleteChangeTheListAndTheServer() throws Exception {
        open("v_ivan");
        // The operator's greeting; entry 1 of its menu puts the text into the input for editing.
        longClick("Hello! Yes");
        pick(1);
        assertEquals("Hello! Yes, we deliver every day from 9 to 21.", input());
        // Sending while editing replaces the message: the server's second message changes and no
        // sendMessage goes out.
        send("We deliver every day from 8 to 22.");
        await(() -> texts().contains("We deliver every day from 8 to 22."));
        assertEquals("We deliver every day from 8 to 22.", server.messages("v_ivan").get(1).getString("text"));
        assertEquals(0, count("sendMessage"));

        longClick("We deliver");
        // Entry 2 deletes the message after the dialog's confirmation.
        pick(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> texts().size() == 2);
        assertEquals(2, server.messages("v_ivan").size());
        // A visitor's message can't be edited or deleted.
        longClick("Hello, do");
        assertEquals(2, dialog().getListView().getAdapter().getCount());
    }

    @Test
    public void typingFindsTemplatesAndTellsTheVisitor() throws Exception {
        open("v_ivan");
        ListView found = (ListView) view(R.id.lvTempls);
        // Blank input starts no template search and, by the rule below, no typing event.
        type("  ");
        type("every day");
        type("every day from");
        // Once narrowed to one match, the template list becomes visible.
        await(() -> found.getAdapter().getCount() == 1 && found.getVisibility() == View.VISIBLE);
        assertEquals("Delivery times", found.getAdapter().getItem(0));
        // Choosing the match puts the template's text, not its title, into the input.
        found.performItemClick(null, 0, 0);
        assertEquals("We deliver every day from 9 to 21.", input());
        // One typing event per 3 s, none for blanks.
        await(() -> "every day".equals(server.state().visitor("v_ivan").typing));
        // Host.waitFor must come back false: a second operatorTyping request never appears.
        assertFalse(Host.waitFor(() -> count("operatorTyping") > 1));
    }

    @Test
    public void messageMenuLeaves() throws Exception {
        open("v_ivan");
        longClick("Great.");
        pick(0);
        ClipboardManager cm = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals(lastRow().m.text, cm.getPrimaryClip().getItemAt(0).getText().toString());
        longClick("Great.");
        // Entry 1 and then entry 1 again open a tel: link, checked through the next started
        // activity.
        pick(1);
        pick(1);
        assertEquals("tel:+37120000101", started());
        longClick("Great.");
        pick(1);
        pick(2);
        // Entry 1 and then entry 2 ask for a text, which the server's outbox records for the same
        // number.
        answer("Your can is ready");
        await(() -> server.state().outbox.size() == 1);
        assertEquals("+37120000101", server.state().outbox.get(0).getString("recipient"));

        // An own message holding a link and an email address, so the menu offers link and email
        // entries.
        send("See https://garden-shop.example/cans or shop@garden.example");
        await(() -> !lastRow().m.sid.isEmpty());
        longClick("See https");
        pick(1);
        pick(1);
        // The link is opened exactly as typed.
        assertEquals("https://garden-shop.example/cans", started());
        longClick("See https");
        pick(2);
        pick(1);
        answer("Your invoice");
        await(() -> server.state().outbox.size() == 2);
        // The second outbox entry goes to the visitor's email, not to the address written in the
        // message.
        assertEquals("ivan@mail.example", server.state().outbox.get(1).getString("recipient"));
    }

    @Test
    public void chatMenuActionsReachTheServerAndShowItsAnswer() throws Exception {
        open("v_ivan");
        // Entry 104 leads through two list choices to a field for the amount.
        menu(104, null);
        pick(0);
        pick(0);
        answer("250.50");
        assertToast(null);
        // The answer is posted into the chat as a message that carries the amount.
        assertEquals("Pay the order: 250.50", lastRow().m.text);
        // Chat's menu id, the value typed in its field, the answer shown (null: "done").
        String[][] actions = {{"106", "nobody", "Operator not found"}, {"108"}, {"109"}, {"110", "Asked about cans"}, {"111"},
                {"112", "boss@garden.example"}, {"114", "Call Ivan back"}, {"107"}};
        // Each entry is opened, its field answered when a value is given, and the toast checked;
        // for example, 106 with "nobody" expects "Operator not found", while 108, with nothing
        // more, expects the done text.
        for (String[] a : actions) {
            menu(Integer.parseInt(a[0]), a.length > 1 ? a[1] : null);
            assertToast(a.length > 2 ? a[2] : null);
        }
        // The rate request shows as a system message: in the middle, with no time.
        ListView lv = (ListView) view(R.id.lvChat);
        // Builds the last row fresh, with no view to reuse.
        View rate = lv.getAdapter().getView(lv.getCount() - 1, null, lv);
        assertEquals("The operator asked to rate the dialog", ((TextView) rate.findViewById(R.id.tvMess)).getText().toString());
        assertTrue(rate.findViewById(R.id.tvTime) == null);
        // The comment, reminder, outbox and ban show that the loop's actions reached the server.
        assertEquals("Asked about cans", server.state().visitor("v_ivan").comments.get(0).getString("text"));
        assertEquals(2, server.state().outbox.size());
        assertEquals("Call Ivan back", server.state().reminders.get(0).getString("text"));
        assertEquals(1, server.state().visitor("v_ivan").info.getInt("ban"));
        // Sending to a banned visitor shows the server's reason and leaves nothing behind.
        int before = rows().size();
        // Cleared so that the next toast check waits for the refusal's toast.
        ShadowToast.reset();
        send("Hello?");
        assertToast("The client is banned");
        assertEquals(before, rows().size());
        // Ban and export are offered only with the operator's rights.
        RoboMenu options = new RoboMenu();
        // A new menu each time, so the two calls do not share items.
        main.chat.onCreateOptionsMenu(options, null);
        assertTrue(options.findItem(107) != null && options.findItem(112) != null);
        // Taking both rights away must drop entries 107 and 112 while 108 stays.
        G.uiCollection.oper.bCanBan = G.uiCollection.oper.bCanExportChat = false;
        options = new RoboMenu();
        main.chat.onCreateOptionsMenu(options, null);
        assertTrue(options.findItem(107) == null && options.findItem(112) == null && options.findItem(108) != null);
    }

    @Test
    public void imagePreviewShowsAndOpensFullSize() throws Exception {
        open("v_ivan");
        // The operator sends a 100x60 picture "can.png" from the chat menu; its link shows a preview.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 100x60 PNG made in memory.
        ImageIO.write(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB), "png", png);
        sendFile("can.png", png.toByteArray());
        // The sent file shows as a row with one preview, and that row's text is the file's link.
        await(() -> previews().size() == 1);
        String url = lastRow().m.text;
        // The visitor answers with the stored picture and one the server has no preview of.
        server.addVisitorMessage("v_ivan", "This one? " + url + " " + url.replace("can", "jug"));
        await(() -> previews().size() == 2);
        assertEquals(150, previews().get(1).getLayoutParams().width);
        // Full size: every image of the chat, opened on the clicked one.
        previews().get(1).performClick();
        // The click starts ImageViewer, and the test builds it from that intent.
        ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // Three images are in the chat, two of them the same file, and the clicked one is the
        // second.
        assertEquals("2 / 3", ((TextView) viewer.findViewById(R.id.tvCounter)).getText().toString());
    }

    @Test
    public void fileNameReachesTheServerAsItIs() throws Exception {
        open("v_ivan");
        sendFile("Tom & Jerry.txt", "Hello".getBytes());
        await(() -> server.lastRequest("upload") != null);
        // The spaces and the ampersand survive into the upload's filename parameter.
        assertEquals("Tom & Jerry.txt", server.lastRequest("upload").params.getString("filename"));
    }

    /** The file picked from the chat menu, as the picker gives it back. */
    void sendFile(String name, byte[] bytes) {
        // Entry 105 starts the file picker for a result, which is answered at the end.
        menu(105, null);
        Uri uri = Uri.parse("content://pictures/1");
        ShadowContentResolver cr = shadowOf(main.getContentResolver());
        // A one-row cursor whose every string is the name, so any name lookup gets it.
        cr.setCursor(uri, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public boolean isNull(int i) { return false; }
            public String getString(int i) { return name; }
            public void close() { }
        });
        // The bytes the app reads from the picked uri.
        cr.registerInputStream(uri, new ByteArrayInputStream(bytes));
        // Delivers the picked uri as the result of the request that entry 105 started; the cursor
        // and stream are set first so they are in place when Chat handles it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void aPictureInTwoMessagesGetsOnePreviewInEach() throws Exception {
        open("v_ivan");
        // The visitor sends one picture twice; its preview comes once both rows have asked for it.
        String url = server.baseUrl() + "/files/9/jug.png";
        server.addVisitorMessage("v_ivan", "This one? " + url);
        server.addVisitorMessage("v_ivan", "Or " + url);
        // Both rows asked for a snippet, one request each, and no preview has arrived yet.
        await(() -> texts().size() == 5 && previews().isEmpty() && count("requestSnippet") == 2);
        // The most previews a row's image area holds at once.
        int[] most = {0};
        ListView lv = (ListView) view(R.id.lvChat);
        for (int i = 0; i < lv.getChildCount(); i++) {
            ViewGroup fl = lv.getChildAt(i).findViewById(R.id.flImages);
            // Records how many previews a visible row's image area holds each time one is added.
            if (fl != null) fl.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                public void onChildViewAdded(View parent, View child) { most[0] = Math.max(most[0], fl.getChildCount()); }
                public void onChildViewRemoved(View parent, View child) { }
            });
        }
        // Answers both requests at once with a single snippet for the url.
        ChatImageViewer.getInstance().SetPreview(MyJSONObject.create(new JSONObject().put("action", "snippet")
                .put("id", url).put("snipurl", url).put("image_size", new JSONArray("[100,60]")).toString()));
        await(() -> previews().size() == 2);
        // Never more than one preview in a row: each row gets its own, not a second copy.
        assertEquals(1, most[0]);
    }

    void open(String username) throws Exception {
        // Host.login's intent starts Main logged in; hUsers then selects the visitor.
        main = Robolectric.buildActivity(Main.class, Host.login("anna", "anna-2024")).setup().get();
        Main.hUsers(G.uiCollection.GetUser(username));
        await(() -> !rows().isEmpty());
    }

    View view(int id) {
        // Only valid once main.chat has a view, which rows() checks first.
        return main.chat.getView().findViewById(id);
    }

    List<ChatAdapter.Item> rows() {
        List<ChatAdapter.Item> items = new ArrayList<>();
        // No chat or no view yet gives an empty list, so awaits can poll before the chat exists.
        ChatAdapter a = main.chat == null || main.chat.getView() == null ? null : (ChatAdapter) ((ListView) view(R.id.lvChat)).getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) items.add(a.getItem(i));
        return items;
    }

    /** The image previews shown in the chat's rows, top down. */
    List<View> previews() {
        ListView lv = (ListView) view(R.id.lvChat);
        // Lays the list out so that it has child views to look through.
        lv.layout(0, 0, 480, 4000);
        List<View> list = new ArrayList<>();
        for (int i = 0; i < lv.getChildCount(); i++) {
            ViewGroup fl = lv.getChildAt(i).findViewById(R.id.flImages);
            for (int k = 0; fl != null && fl.getVisibility() == View.VISIBLE && k < fl.getChildCount(); k++) list.add(fl.getChildAt(k));
        }
        return list;
    }

    ChatAdapter.Item lastRow() {
        List<ChatAdapter.Item> rows = rows();
        return rows.get(rows.size() - 1);
    }

    List<String> texts(String username) {
        // optString turns a message without text into an empty string.
        return server.messages(username).stream().map(m -> m.optString("text")).collect(Collectors.toList());
    }

    List<String> texts() {
        // Header rows have no message and are left out.
        return rows().stream().filter(i -> i.m != null).map(i -> i.m.text).collect(Collectors.toList());
    }

    /** Each message under the header of its day; days and times go forward. */
    static void assertDays(List<ChatAdapter.Item> rows) {
        // Null until the first header, so a message before any header must report a null date.
        String day = null;
        for (ChatAdapter.Item item : rows) {
            // Each header must name a day other than the previous header's.
            if (item.type == ChatAdapter.Item.type_date) assertFalse(item.GetDate().equals(day));
            if (item.type == ChatAdapter.Item.type_date) day = item.GetDate();
            else assertEquals(day, item.GetDate());
        }
        // The rows must not call for more history.
        assertFalse(CheckLoadHistory.Companion.isNeedLoadHistoryByItems(rows));
    }

    long count(String method) {
        return server.requests().stream().filter(r -> r.method.equals(method)).count();
    }

    static String started() {
        // Takes, and so removes, the next started activity and returns its data uri.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString();
    }

    String input() {
        return ((EditText) view(R.id.etMessage)).getText().toString();
    }

    void type(String text) {
        ((EditText) view(R.id.etMessage)).setText(text);
    }

    void send(String text) {
        type(text);
        view(R.id.btnSend).performClick();
    }

    /** A long press on the row whose text starts so. */
    void longClick(String start) {
        ListView lv = (ListView) view(R.id.lvChat);
        lv.layout(0, 0, 480, 4000);
        // Scans from the top for the first message row starting with the text; with no match,
        // rows().get fails past the end.
        int i = 0;
        while (rows().get(i).m == null || !rows().get(i).m.text.startsWith(start)) i++;
        // Children cover only the visible rows, hence the offset, and the position doubles as the
        // id.
        lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
    }

    void await(BooleanSupplier cond) throws Exception {
        assertTrue(Host.waitFor(cond));
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void pick(int index) {
        shadowOf(dialog()).clickOnItem(index);
    }

    /** Types into the last field of the dialog on top and presses OK. */
    static void answer(String text) {
        AlertDialog d = dialog();
        View v = shadowOf(d).getView();
        // A dialog view that is a group is taken to hold the field as its last child.
        if (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(((ViewGroup) v).getChildCount() - 1);
        ((EditText) v).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** An entry of Chat's options menu, its field answered if any. */
    void menu(int id, String input) {
        // Cleared so assertToast waits for a toast from this action, not an earlier one.
        ShadowToast.reset();
        assertTrue(shadowOf(main).clickMenuItem(id));
        if (input != null) answer(input);
    }

    void assertToast(String text) throws Exception {
        await(() -> ShadowToast.getLatestToast() != null);
        // A null text stands for the app's done string.
        assertEquals(text != null ? text : RuntimeEnvironment.getApplication().getString(R.string.chat_done), ShadowToast.getTextOfLatestToast());
    }
}
