package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterEmailSend;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterPhoneSms;
import com.garbenia.onlinechat.core.dialog.CloseApp;
import com.garbenia.onlinechat.core.query.API;
import com.garbenia.onlinechat.core.service.PushService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import stubserver.StubServer;

/** The main screen: Main, Users, the visitor lists and their commands, status, logout. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "h1000dp") // every row of the lists on screen
public class MainTest {
    static final String GARDEN = "GARDEN-SHOP.EXAMPLE ", SEED = "SEED-MARKET.EXAMPLE ";
    StubServer server;
    Main main;
    ExpandableListView last, all;
    AlertDialog prompt;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @Test
    public void loginShowsTheVisitorsBySiteAndATapOpensTheChat() throws Exception {
        open(Host.login("anna", "anna-2024"));
        assertEquals(GARDEN + "2: Ivan[1] Maria | ", rows(last));
        main.findViewById(R.id.btnTabAll).performClick();
        assertEquals(GARDEN + "2: Maria Ivan[1] | " + SEED + "1: v_guest | ", rows(all));
        // The operators' site headers count no visitors.
        ExpandableListView opers = main.findViewById(R.id.lvOpers);
        assertEquals(View.GONE, opers.getExpandableListAdapter().getGroupView(0, true, null, opers).findViewById(R.id.llCountIndicator).getVisibility());

        click(all, 0, 1, false);
        assertTrue(Host.waitFor(() -> main.chat != null && main.chat.isResumed()));
        assertEquals("v_ivan", Chat.curUser.username);
        assertEquals(GARDEN + "2: Maria Ivan | " + SEED + "1: v_guest | ", rows(all));
        main.onBackPressed();
        assertTrue(Host.waitFor(() -> main.chat == null));
    }

    @Test
    public void pollAndRefreshBringNewMessagesAndVisitorsOnce() throws Exception {
        open(Host.login("anna", "anna-2024"));
        assertTrue(Host.waitFor(() -> server.lastRequest("cometListen") != null && server.lastRequest("subscribeOnUsers") != null));
        // A colleague's visitor, online at login: his messages come too.
        server.addVisitorMessage("v_maria", "And the receipt?");
        server.addVisitorMessage("v_ivan", "One more question");
        server.addVisitorMessage("v_petr", "Any news?");
        server.addVisitorMessage("v_ivan", "Hello?");
        String time = server.state().pushes("anna").get(3).getString("time");
        // The next poll asks from the newest push, so nothing comes twice.
        assertTrue(Host.waitFor(() -> time.equals(server.lastRequest("cometListen").params.optString("time"))));
        String shown = GARDEN + "2: Ivan[3] Maria[1] | " + SEED + "1: Petr, Vilnius[1] | ";
        Host.waitFor(() -> rows(last).equals(shown));
        assertEquals(shown, rows(last));

        // Pulled down, the online list reloads: the new visitor shows in his site, the badges stay.
        server.addVisitor("12", "v_olga", "Olga");
        refresh();
        assertTrue(Host.waitFor(() -> rows(all).contains("Olga")));
        assertEquals(GARDEN + "2: Maria[1] Ivan[3] | " + SEED + "3: Olga Petr, Vilnius[1] v_guest | ", rows(all));
    }

    @Test
    public void listCommandsDoWhatTheirRowsAndMenusMean() throws Exception {
        open(Host.login("anna", "anna-2024"));
        main.findViewById(R.id.btnTabAll).performClick();
        // 37: the count of a site with nothing hidden folds and unfolds it.
        tapCount(0);
        assertFalse(all.isGroupExpanded(0));
        tapCount(0);
        assertTrue(all.isGroupExpanded(0));

        // 21: a waiting visitor's menu finishes his dialog without an answer.
        click(all, 0, 0, true);
        choose(1);
        assertTrue(Host.waitFor(() -> !G.uiCollection.GetUser("v_maria").haveNoAnswer));
        assertEquals("v_maria", server.lastRequest("finishNotAnswered").params.getString("username"));
        // 35: an online visitor's menu hides him; the site's count (36) brings him back, also when
        // the first site's visitors left and his site's header is now a row drawn for the other.
        click(all, 1, 0, true);
        choose(1);
        assertEquals(GARDEN + "2: Maria Ivan[1] | " + SEED + "0: | ", rows(all));
        for (String v : new String[]{"v_ivan", "v_maria"}) server.state().visitor(v).info.put("online", 0);
        refresh();
        assertTrue(Host.waitFor(() -> rows(all).equals(SEED + "0: | ")));
        tapCount(0);
        assertEquals(SEED + "1: v_guest | ", rows(all));
        // 8: an answered dialog's menu in the recent list closes it.
        main.findViewById(R.id.btnTabLast).performClick();
        click(last, 0, 1, true);
        choose(1);
        assertTrue(Host.waitFor(() -> rows(last).equals(GARDEN + "1: Ivan[1] | ")));
        assertTrue(server.state().visitor("v_maria").closed);

        // 15 and 40 (SMS and e-mail entries of a phone or address): to the open chat's visitor.
        Main.hUsers(G.uiCollection.GetUser("v_ivan"));
        assertTrue(Host.waitFor(() -> main.chat != null));
        send(new AlertDialogMasterPhoneSms(main)::show, "Your can is ready");
        send(new AlertDialogMasterEmailSend(main)::show, "Your order");
        assertTrue(Host.waitFor(() -> server.state().outbox.size() == 2));
        assertEquals("sms +37120000101 Your can is ready", sent(0));
        assertEquals("email ivan@mail.example Your order", sent(1));
        // From a visitor's card (here from the list's menu) to the card's visitor, whoever's chat was open.
        Main.hUsers(G.uiCollection.GetUser("v_guest"));
        assertTrue(Host.waitFor(() -> Chat.curUser.username.equals("v_guest")));
        Main.hCmd(35, G.uiCollection.GetUser("v_ivan"));
        idle();
        choose(2);
        NewUserInfo card = Robolectric.buildActivity(NewUserInfo.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView info = card.findViewById(R.id.lvInfo);
        send(() -> { info.performItemClick(null, 0, 0); choose(2); }, "Ready");
        // The send form shows over the card, not on Main behind it.
        assertSame(card, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().getContext());
        send(() -> { info.performItemClick(null, 1, 0); choose(1); }, "Receipt");
        assertTrue(Host.waitFor(() -> server.state().outbox.size() == 4));
        assertEquals("sms +37120000101 Ready", sent(2));
        assertEquals("email ivan@mail.example Receipt", sent(3));
    }

    @Test
    public void deepLinkOpensItsClientStatusReachesTheServerLogoutReturnsToAuth() throws Exception {
        Host.login("anna", "anna-2024");
        Uri link = Uri.parse("onlinechat://open-client/?username=v_petr");
        open(shadowOf(Robolectric.buildActivity(Auth.class, new Intent(Intent.ACTION_VIEW, link)).setup().get()).getNextStartedActivity());
        assertTrue(Host.waitFor(() -> main.chat != null));
        assertEquals("v_petr", Chat.curUser.username);
        assertEquals("v_petr", server.lastRequest("openClientByUsername").params.getString("username"));
        assertEquals("", Main.openClientByUsername);

        // "Do not show" on the battery prompt: the menu offers the battery entry no more.
        assertTrue(menu().findItem(6) != null);
        prompt.findViewById(R.id.chbDoNotShow).performClick();
        assertNull(menu().findItem(6));

        assertTrue(shadowOf(main).clickMenuItem(2)); // invisible
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The system's part: it starts the push service with what PushService.SetOperStatus sent.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(PushService.class, service).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> server.state().operator("anna").status == -1));

        assertTrue(shadowOf(main).clickMenuItem(7)); // logout, after the info dialog
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(Auth.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(server.state().operator("anna").tokens.isEmpty());
        assertFalse(Config.getInstance().IsAuthorized());
        assertNull(Main.operAuth);
    }

    @Test
    public void aPhotoThatIsNoImageLeavesTheListAtRest() throws Exception {
        // The decoder turns down what is no image, as on a device.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        String url = API.Upload("ivan.png", Base64.encodeToString("Not found".getBytes(), Base64.NO_WRAP), null).Get_obj("data").Get_str("url");
        server.state().visitor("v_ivan").info.put("photo", new JSONObject().put("url", url));
        open(Host.login("anna", "anna-2024"));
        File photo = new File(main.getApplicationInfo().dataDir, "files/avatars/ivan.png");
        assertTrue(Host.waitFor(photo::exists));
        // No repaint after repaint: the main thread comes to rest.
        Thread.sleep(100);
        assertTrue(Host.runUntil(() -> shadowOf(Looper.getMainLooper()).isIdle()));
    }

    @Test
    public void logoutGivenAContainerAsksAndTheNextOperatorSeesOnlyHisColleagues() throws Exception {
        open(Host.login("anna", "anna-2024"));
        ExpandableListView opers = main.findViewById(R.id.lvOpers);
        assertEquals(2, opers.getExpandableListAdapter().getGroupCount());
        new CloseApp(main, main.getLayoutInflater(), main.findViewById(android.R.id.content), main, "anna", "").Main();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        assertEquals(Auth.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Boris, on no site now, has no colleagues to list.
        server.state().operator("boris").sites.clear();
        main = Robolectric.buildActivity(Main.class, Host.login("boris", "boris-2024")).setup().get();
        opers = main.findViewById(R.id.lvOpers);
        assertEquals(0, opers.getExpandableListAdapter().getGroupCount());
    }

    /** Starts Main with the intent Auth started and waits for the online visitors. */
    private void open(Intent intent) throws Exception {
        main = Robolectric.buildActivity(Main.class, intent).setup().get();
        last = main.findViewById(R.id.flLast).findViewById(R.id.lvUsersG);
        all = main.findViewById(R.id.flAll).findViewById(R.id.lvUsersG);
        assertTrue(Host.waitFor(() -> rows(all).contains("v_guest")));
        prompt = ShadowAlertDialog.getLatestAlertDialog(); // the battery prompt
        ShadowAlertDialog.reset();
    }

    /** The menu as Main builds it now. */
    private Menu menu() {
        Menu m = new MenuBuilder(main);
        main.onCreateOptionsMenu(m);
        return m;
    }

    /** Per site: name, count and visitors with their badges. */
    private static String rows(ExpandableListView lv) {
        StringBuilder sb = new StringBuilder();
        ExpandableListAdapter a = lv.getExpandableListAdapter();
        for (int g = 0; g < a.getGroupCount(); g++) {
            View gv = a.getGroupView(g, true, null, lv);
            sb.append(text(gv, R.id.textGroup)).append(' ').append(text(gv, R.id.textVisibleCount)).append(text(gv, R.id.textCount)).append(':');
            for (int c = 0; c < a.getChildrenCount(g); c++) {
                View cv = a.getChildView(g, c, false, null, lv);
                sb.append(' ').append(text(cv, R.id.tvUserName));
                if (cv.findViewById(R.id.user_notif).getVisibility() == View.VISIBLE) sb.append('[').append(text(cv, R.id.user_notif)).append(']');
            }
            sb.append(" | ");
        }
        return sb.toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row shown there, once a frame has laid the rows out. */
    private static View row(ExpandableListView lv, long packed) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return lv.getChildAt(lv.getFlatListPosition(packed) - lv.getFirstVisiblePosition());
    }

    private static void click(ExpandableListView lv, int g, int c, boolean longPress) {
        long packed = ExpandableListView.getPackedPositionForChild(g, c);
        View row = row(lv, packed);
        if (longPress) lv.getOnItemLongClickListener().onItemLongClick(lv, row, lv.getFlatListPosition(packed), 0);
        else lv.performItemClick(row, lv.getFlatListPosition(packed), 0);
        idle();
    }

    /** Pulls the online list down. */
    private void refresh() throws Exception {
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(main.findViewById(R.id.listLoader))).onRefresh();
    }

    private void tapCount(int g) {
        row(all, ExpandableListView.getPackedPositionForGroup(g)).findViewById(R.id.llCountIndicator).performClick();
        idle();
    }

    private static void choose(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The send dialog that open brings: the text into its last field, then send. */
    private static void send(Runnable open, String text) {
        open.run();
        idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(d).getView();
        ((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private String sent(int i) throws Exception {
        JSONObject o = server.state().outbox.get(i);
        return o.get("kind") + " " + o.get("recipient") + " " + o.get("text");
    }
}
