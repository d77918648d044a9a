/*
 * Robolectric tests of logging in. setUp gets a StubServer from Host.server() before each test.
 * The tests then log in through Host or drive the Auth activity's fields and button. They check
 * the requests the server recorded, the activity Auth starts, and the state left in Config and
 * G.uiCollection. The last test feeds DumpMain hand-written JSON answers to check how it reads
 * them.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garbenia.onlinechat.core.Config;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.main.DumpMain;
import com.garbenia.onlinechat.main.struct.StructAuthData;
import com.garbenia.onlinechat.main.struct.StructGetAuthData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Logging in: Auth, the login batch, DumpMain, Config, Main. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The server for the current test; lastRequest and requests() read back what it received.
     */
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    @Test
    public void loginOpensMainWithTheOperator() throws Exception {
        Host.login("anna", "anna-2024");

        StructAuthData data = Config.getInstance().data;
        assertEquals("anna", data.operatorAuth.sJabber);
        assertEquals(2, data.sites.size());
        assertTrue(Config.getInstance().IsAuthorized());
        // The batch the server received: operatorAuth first with breakOnError, then the history.
        StubServer.Request auth = server.lastRequest("operatorAuth");
        assertEquals("anna", auth.params.getString("login"));
        assertTrue(auth.params.has("tokenParams"));
        // Equal post bodies show that operatorAuth and massGetHistory travelled in one request.
        assertEquals(auth.post, server.lastRequest("massGetHistory").post);
        // Visitors waiting for an answer arrive with their messages.
        UICollection.User ivan = G.uiCollection.GetUser("v_ivan");
        // A visitor from the history must now be known, with at least one message.
        assertNotNull(ivan);
        assertFalse(G.uiCollection.GetMessages("v_ivan", true).isEmpty());
    }

    @Test
    public void buttonNeedsBothFieldsAndEmptySendsNothing() throws Exception {
        Auth auth = Robolectric.buildActivity(Auth.class).setup().get();
        // The button stays disabled while either field is empty, and setting only the login keeps
        // it off.
        assertFalse(auth.findViewById(R.id.btnAuth).isEnabled());
        ((EditText) auth.findViewById(R.id.edLogin)).setText("anna");
        assertFalse(auth.findViewById(R.id.btnAuth).isEnabled());
        // Calls the button's handler directly while the password is still empty; had it sent a
        // request, the count below would be two.
        auth.checkAuth(auth.getWindow().getDecorView());
        ((EditText) auth.findViewById(R.id.edPass)).setText("anna-2024");
        assertTrue(auth.findViewById(R.id.btnAuth).isEnabled());
        // Login tasks run one at a time, so an empty attempt would have reached the server first.
        auth.findViewById(R.id.btnAuth).performClick();
        // A started activity marks the end of the login.
        assertTrue(Host.waitFor(() -> shadowOf(auth).peekNextStartedActivity() != null));
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("operatorAuth")).count());
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        Auth auth = Host.submit("anna", "wrong");
        // The refused login is reported as a toast with the server's own text.
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(auth).getNextStartedActivity());
        // No history request follows a refused login.
        assertNull(server.lastRequest("massGetHistory"));
        assertFalse(Config.getInstance().IsAuthorized());
    }

    @Test
    public void storedAuthSkipsTheFormAndDeepLinkNamesTheClient() throws Exception {
        Host.login("anna", "anna-2024");
        // Clearing the in-memory data makes Auth rebuild it from what the login stored, and the
        // asserts below find it filled again.
        Config.getInstance().data = null;

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("onlinechat://open-client/?username=v_petr"));
        Auth again = Robolectric.buildActivity(Auth.class, link).setup().get();
        // No login field: the form was never inflated, and Auth went straight on to Main.
        assertNull(again.findViewById(R.id.edLogin));
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Config.getInstance().data.launch_main);
        assertEquals("anna", Config.getInstance().data.login);
        // The link's username query parameter is kept in a static field of Main.
        assertEquals("v_petr", Main.openClientByUsername);
    }

    @Test
    public void dumpMainReadsTheLoginAnswer() {
        DumpMain dm = new DumpMain();
        // A code 2 answer is a refusal, and its descr becomes the error message.
        StructGetAuthData refused = dm.GetAuthData("", MyJSONObject.create("{\"code\":2,\"descr\":\"No such operator\"}"),
                MyJSONObject.create(), MyJSONObject.create(), MyJSONObject.create());
        assertEquals("No such operator", refused.errMess);
        // No answer at all is a connection error, never a login.
        assertFalse(dm.GetAuthData("", MyJSONObject.create(), MyJSONObject.create(), MyJSONObject.create(), MyJSONObject.create()).errMess.isEmpty());

        // A login answer with two sites, the second without an id, and the operator fields checked
        // below.
        MyJSONObject auth = MyJSONObject.create("{\"code\":1,\"descr\":\"\",\"data\":{\"time\":\"2024-05-01 12:00:00\","
                + "\"operator\":{\"jabber\":\"op1\",\"jabberPassword\":\"s1\",\"status\":2,\"orgID\":\"42\",\"canBan\":1},"
                + "\"sites\":[{\"id\":\"7\",\"domain\":\"shop.example\",\"operators\":[\"op1\"]},{\"domain\":\"no-id.example\"}]}}");
        // History news for one user, c42, with two messages and lastReceiveID 1502.
        MyJSONObject news = MyJSONObject.create("{\"code\":1,\"data\":{\"lastReceiveID\":1502,\"last_messages\":[{\"user\":"
                + "{\"username\":\"c42\",\"siteid\":\"7\",\"descr\":\"Ivan\"},\"messages\":[{\"id\":\"1501\",\"ts\":1714564800000,"
                + "\"type\":0,\"text\":\"Hi\"},{\"id\":\"1502\",\"ts\":1714651200000,\"type\":0,\"text\":\"Anyone?\"}]}]}}");
        StructGetAuthData ad = dm.GetAuthData("", auth, news, MyJSONObject.create(), MyJSONObject.create());
        assertEquals("", ad.errMess);
        assertEquals("op1", ad.data.login);
        assertEquals("s1", ad.data.pass);
        assertEquals(2, ad.data.operatorStatus);
        // canBan 1 reads as true, while canExportChat is absent from the answer and reads as
        // false.
        assertTrue(ad.data.canBan);
        assertFalse(ad.data.canExportChat);
        assertEquals(1502, ad.data.last_mess_id);
        // Of the two sites, only the one with an id is kept.
        assertEquals(1, ad.data.sites.size());
        UICollection.User c42 = G.uiCollection.GetUser("c42");
        // The user's preview text is the later message, and its count of two matches the two
        // messages in the news.
        assertEquals("Anyone?", c42.mess);
        assertEquals(2, c42.notif);
    }
}
