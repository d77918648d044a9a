/*
 * Drives the visitor screens against the stub server: the visitor card (NewUserInfo) with its info
 * rows and editable form, the list of visited pages with its paging, and the search of past chats
 * in Main. The helpers log in and build Main, open a visitor's chat and then the card from the
 * chat title, read a card's rows as their s1 texts, and type into a form field and commit it with
 * pause and resume. Changes are checked in three places: the local user collection G.uiCollection,
 * the stub server's state or last request, and a fresh card built from a copy of the same intent.
 * Paging tests count list rows and check the limit pair of the last request.
 */
package com.garbenia.onlinechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.face.chat.info.Item;
import com.garbenia.onlinechat.core.face.chat.users.search.AdapterSpWhithHint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

/** The visitor card (NewUserInfo), the visited pages (VisitPages) and the search of past chats (Main, users/search). */
@RunWith(RobolectricTestRunner.class)
public class VisitorTest {
    StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
    }

    private ActivityController<Main> main() throws Exception {
        // Each call logs in again and builds a new Main, so a test needing two screens calls it
        // once and passes the instance on.
        return Robolectric.buildActivity(Main.class, Host.login("anna", "anna-2024")).setup();
    }

    /** Opens the visitor's chat in Main and his card from the chat's title. */
    private ActivityController<NewUserInfo> card(Main main, String username) throws Exception {
        // hUsers opens the user's chat in Main; the chat fragment's view is created later, so the
        // next line waits for it.
        Main.hUsers(G.uiCollection.GetUser(username));
        assertTrue(Host.waitFor(() -> main.chat != null && main.chat.getView() != null));
        main.chat.getView().findViewById(R.id.tvChatUser).performClick();
        // Clicking the chat title must start NewUserInfo; the card is built from exactly the
        // intent Main started.
        return Robolectric.buildActivity(NewUserInfo.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static List<String> rows(NewUserInfo card) {
        ListView lv = card.findViewById(R.id.lvInfo);
        List<String> l = new ArrayList<>();
        // Only s1, the row's main text, is collected; the assertions match whole row texts against
        // it.
        for (int i = 0; i < lv.getCount(); i++) l.add(((Item) lv.getItemAtPosition(i)).s1);
        return l;
    }

    /** Types into the form's field at position and leaves the screen for a moment (the field commits). */
    private static void edit(ActivityController<NewUserInfo> c, int position, String text) throws Exception {
        RecyclerView rv = c.get().findViewById(R.id.rvForm);
        rv.scrollToPosition(position);
        // The RecyclerView binds rows after scrolling, so the test waits until the holder at this
        // position exists.
        assertTrue(Host.waitFor(() -> rv.findViewHolderForAdapterPosition(position) != null));
        EditText field = rv.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.formElementValue);
        field.requestFocus();
        field.setText(text);
        // Pausing and resuming the card is what commits the focused field, as the helper's comment
        // states.
        c.pause().resume();
    }

    private static void searchFor(Main main, String text) {
        ((EditText) main.findViewById(R.id.edSearch)).setText(text);
        main.findViewById(R.id.btnSearch).performClick();
    }

    @Test
    public void cardShowsTheVisitorAndAnEditedPhoneComesBack() throws Exception {
        Main main = main().get();
        ActivityController<NewUserInfo> c = card(main, "v_ivan");
        List<String> rows = rows(c.get());
        assertTrue(rows.contains("+37120000101"));
        assertTrue(rows.contains("ivan@mail.example"));
        assertTrue(rows.contains(NewUserInfo.icon_globe + " Watering cans"));
        assertTrue(rows.contains("red watering can"));

        // Position 3 of the form is the phone field; test
        // formSendsCustomFieldsAndClearedValuesAndShowsRefusals clears it at the same position.
        edit(c, 3, "+37120000999");
        // The edit must reach both the local user and the stub server's visitor record.
        assertTrue(Host.waitFor(() -> G.uiCollection.GetUser("v_ivan").phone.equals("+37120000999")));
        assertEquals("+37120000999", server.state().visitors.get("v_ivan").info.getString("phone"));
        Intent again = new Intent(c.get().getIntent());
        // A card rebuilt from a copy of the same intent must show the new phone, so the value has
        // to come from stored data rather than from the old view.
        assertTrue(rows(Robolectric.buildActivity(NewUserInfo.class, again).setup().get()).contains("+37120000999"));
        // The lists' commands open the card too.
        Main.hCmd(35, G.uiCollection.GetUser("v_ivan"));
        // The dialog is shown through the main looper, so the looper is idled before the latest
        // dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        Intent fromList = shadowOf(main).getNextStartedActivity();
        assertEquals(NewUserInfo.class.getName(), fromList.getComponent().getClassName());
        assertEquals("v_ivan", fromList.getStringExtra("username"));
        // A visitor of a site on the free plan: no page or referrer rows.
        assertTrue(Host.waitFor(() -> G.uiCollection.GetUser("v_guest") != null));
        List<String> free = rows(Robolectric.buildActivity(NewUserInfo.class, new Intent().putExtra("username", "v_guest")).setup().get());
        // The card must still have rows, but none may start with the globe or referrer icon.
        assertFalse(free.isEmpty() || free.stream().anyMatch(r -> r.startsWith(NewUserInfo.icon_globe) || r.startsWith(NewUserInfo.icon_referer)));
    }

    @Test
    public void visitedPagesListTheSeedPagesNewestFirst() throws Exception {
        NewUserInfo card = card(main().get(), "v_ivan").get();
        card.findViewById(R.id.btnVisitPages).performClick();
        VisitPages pages = Robolectric.buildActivity(VisitPages.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView lv = pages.findViewById(R.id.lvPages);
        // The stub seeds three pages for v_ivan; the list fills asynchronously, so the test waits
        // for all three.
        assertTrue(Host.waitFor(() -> lv.getCount() == 3));
        assertEquals("Watering cans", ((MyJSONObject) lv.getItemAtPosition(0)).Get_str("title"));
        // Newest first: the seed titled "Watering cans" is row 0 and "Garden Goods" is row 2.
        assertEquals("Garden Goods", ((MyJSONObject) lv.getItemAtPosition(2)).Get_str("title"));
    }

    @Test
    public void searchFindsAPastDialogAndOpensIt() throws Exception {
        Main main = main().get();
        // Menu item 4 opens the search panel of past chats; it must be handled, or the assertion
        // fails.
        assertTrue(shadowOf(main).clickMenuItem(4));
        main.findViewById(R.id.btnDateStart).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -3);
        // The start date is set to three days ago, and only then is the positive button pressed to
        // apply it.
        d.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        searchFor(main, "yellow");

        ListView lv = main.findViewById(R.id.lvSearch);
        // Both the adapter count and the drawn child count must be 1, so the row view exists
        // before it is inspected.
        assertTrue(Host.waitFor(() -> lv.getCount() == 1 && lv.getChildCount() == 1));
        JSONObject p = server.lastRequest("getLastChats").params;
        // With no site and no operator picked, both filters go to the server as empty strings.
        assertEquals("", p.getString("siteID"));
        assertEquals("", p.getString("operator"));
        // The first date of the range sent must be the same text as shown on the start-date
        // button.
        assertEquals(((TextView) main.findViewById(R.id.btnDateStart)).getText(), p.getJSONArray("dateRange").getString(0));
        View row = lv.getChildAt(0);
        assertEquals("Petr, Vilnius", ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.rlIn1).getVisibility());
        assertEquals("Do you have yellow tomato seeds?", ((TextView) row.findViewById(R.id.tvInMess1)).getText().toString());

        lv.performItemClick(row, 0, 0);
        // Tapping the row must open that visitor's chat with the site id that came with the search
        // result.
        assertTrue(Host.waitFor(() -> main.chat != null && Chat.curUser.username.equals("v_petr")));
        assertEquals("12", Chat.curUser.siteid);
    }

    @Test
    public void formSendsCustomFieldsAndClearedValuesAndShowsRefusals() throws Exception {
        ActivityController<NewUserInfo> c = card(main().get(), "v_ivan");
        // Position 8 is the custom "card" field; its value must go inside customData and never as
        // a top-level parameter.
        edit(c, 8, "L-77");
        assertTrue(Host.waitFor(() -> G.uiCollection.GetUser("v_ivan").customData.Get_str("card").equals("L-77")));
        JSONObject p = server.lastRequest("changeClientDescrByOperator").params;
        assertEquals("L-77", p.getJSONObject("customData").getString("card"));
        assertFalse(p.has("card"));

        // An invalid e-mail is refused with a toast that quotes the value, and the stored e-mail
        // stays as it was.
        edit(c, 4, "not-an-email");
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals("Wrong e-mail: not-an-email", ShadowToast.getTextOfLatestToast());
        // Sending an empty value must clear the stored phone rather than being skipped.
        edit(c, 3, "");
        assertTrue(Host.waitFor(() -> G.uiCollection.GetUser("v_ivan").phone.isEmpty()));

        List<String> rows = rows(Robolectric.buildActivity(NewUserInfo.class, new Intent(c.get().getIntent())).setup().get());
        // Custom fields show as label: value rows; the order number comes from the stub's seed
        // data, not from this edit.
        assertTrue(rows.contains("Loyalty card: L-77"));
        assertTrue(rows.contains("Order number: A-100"));
        // The refused e-mail edit did not replace the old address, and the cleared phone row is
        // gone.
        assertTrue(rows.contains("ivan@mail.example"));
        assertFalse(rows.contains("+37120000101"));
    }

    @Test
    public void morePagesComeOnScroll() throws Exception {
        // The 25 added pages are stamped from now on forward, so they sort ahead of the three
        // older seeds.
        for (int i = 0; i < 25; i++)
            server.state().visitors.get("v_ivan").pages.add(new JSONObject().put("url", "https://garden-shop.example/p" + i)
                    .put("title", "P" + i).put("ts", System.currentTimeMillis() + i * 1000L));
        // The login comes after the pages are added, and the card is skipped: VisitPages opens
        // directly for the username.
        Host.login("anna", "anna-2024");
        VisitPages pages = Robolectric.buildActivity(VisitPages.class, new Intent().putExtra("username", "v_ivan")).setup().get();
        ListView lv = pages.findViewById(R.id.lvPages);
        // The first request returns 20 of the 28 pages.
        assertTrue(Host.waitFor(() -> lv.getCount() == 20));

        // Selecting the last loaded row, index 19, must request the next block with offset 20 and
        // count 20.
        lv.setSelection(19);
        assertTrue(Host.waitFor(() -> lv.getCount() == 28));
        assertEquals("[20,20]", server.lastRequest("getVisitedPages").params.getJSONArray("limit").toString());
        // 25 + 3 = 28 rows, and the oldest seed, "Garden Goods", ends up last at index 27.
        assertEquals("Garden Goods", ((MyJSONObject) lv.getItemAtPosition(27)).Get_str("title"));
    }

    @Test
    public void aSpinnerWithNoEntriesShowsItsHint() {
        Spinner sp = new Spinner(RuntimeEnvironment.getApplication());
        AdapterSpWhithHint a = new AdapterSpWhithHint(sp.getContext(), android.R.layout.simple_spinner_item, "Site");
        sp.setAdapter(a);
        assertEquals(0, a.getCount());
        // With no entries the adapter still returns a view for position 0, and that view shows the
        // hint.
        assertEquals("Site", ((TextView) a.getView(0, null, sp)).getHint().toString());
        // Updating with an empty array must keep the count at 0 rather than adding the hint as an
        // entry.
        a.Update(new String[0]);
        assertEquals(0, a.getCount());
    }

    @Test
    public void searchPagesKeepsItsStateAndAnEmptyOneShowsNothing() throws Exception {
        for (int i = 0; i < 12; i++) {
            // Twelve visitors of site 11, each with a message containing "rake", give two pages of
            // results.
            server.addVisitor("11", "v_rake" + i, "Rake buyer " + i);
            server.addVisitorMessage("v_rake" + i, "Is the garden rake " + i + " in stock?");
        }
        ActivityController<Main> mc = main();
        assertTrue(shadowOf(mc.get()).clickMenuItem(4));
        ((Spinner) mc.get().findViewById(R.id.spSearchSite)).setSelection(1);
        searchFor(mc.get(), "rake");
        ListView lv = mc.get().findViewById(R.id.lvSearch);
        // A search returns 10 rows per request.
        assertTrue(Host.waitFor(() -> lv.getCount() == 10));
        assertEquals("11", server.lastRequest("getLastChats").params.getString("siteID"));

        lv.setSelection(9);
        // Scrolling to row 9 asks for offset 10 and count 10, which brings the remaining 2 rows
        // for a total of 12.
        assertTrue(Host.waitFor(() -> lv.getCount() == 12));
        assertEquals("[10,10]", server.lastRequest("getLastChats").params.getJSONArray("limit").toString());

        // After recreate, the panel, the query text, the site choice and all 12 rows must be
        // restored.
        mc.recreate();
        Main main = mc.get();
        ListView lv2 = main.findViewById(R.id.lvSearch);
        assertEquals(View.VISIBLE, main.findViewById(R.id.llSearch).getVisibility());
        assertEquals("rake", ((EditText) main.findViewById(R.id.edSearch)).getText().toString());
        assertEquals(1, ((Spinner) main.findViewById(R.id.spSearchSite)).getSelectedItemPosition());
        assertEquals(12, lv2.getCount());

        searchFor(main, "no-such-word");
        // An empty result clears the list and shows the nothing-found toast, and no chat is
        // opened.
        assertTrue(Host.waitFor(() -> lv2.getCount() == 0 && ShadowToast.getLatestToast() != null));
        assertEquals(main.getString(R.string.main_nothing_found), ShadowToast.getTextOfLatestToast());
        assertEquals(null, main.chat);
    }
}
