/*
 * Shows one visitor's details and lets the operator edit the description, question category,
 * contacts and the site's custom fields. onCreate finds the visitor under the G.uiCollection lock.
 * fillInfo then builds the read-only rows, and formElements builds the editable fields through
 * field, which records each starting value in values. Every committed edit comes back to
 * onFieldChanged, which compares it with values and sends it to the server. On success it updates
 * the stored visitor and/or the local object under the same lock, then redraws the rows on the UI
 * thread.
 */
package com.garbenia.onlinechat;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.db.UICollection;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterEmailSend;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterMenuCopy;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterMenuLink;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterMenuPhone;
import com.garbenia.onlinechat.core.dialog.AlertDialogMasterPhoneSms;
import com.garbenia.onlinechat.core.face.chat.info.InfoAdapter;
import com.garbenia.onlinechat.core.face.chat.info.Item;
import com.garbenia.onlinechat.core.face.chat.users.ChatExpandableListAdapter;
import com.garbenia.onlinechat.core.query.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.ixnevia.formmaster.adapter.FormAdapter;
import me.ixnevia.formmaster.model.BaseFormElement;
import me.ixnevia.formmaster.model.FormElementPickerSingle;
import me.ixnevia.formmaster.model.FormHeader;

/**
 * The visitor card. Extra "username": the visitor. Shows his details (InfoAdapter; phone, e-mail,
 * pages and referrer open their menus) and a form of his description, question category,
 * contacts and the site's custom fields; each changed field goes to
 * API.ChangeClientDescrByOperator and, when accepted, into the stored visitor.
 */
public class NewUserInfo extends AppCompatActivity {
    /**
     * Put in front of a row's text with one space, as in "{fa-light-globe} Home".
     */
    public static final String icon_globe = "{fa-light-globe}";
    public static final String icon_category = "{fa-light-folder}";
    public static final String icon_referer = "{fa-light-external-link}";

    /**
     * Custom fields get tag_custom plus their index in site.clientDataKeys, so the third custom
     * key has tag 102. onFieldChanged treats any tag of 100 or more as custom, so standard tags
     * must stay below 100.
     */
    private static final int tag_descr = 1, tag_category = 2, tag_phone = 3, tag_email = 4, tag_skype = 5, tag_custom = 100;
    /** Server key and users-table key of the standard fields, by tag. */
    private static final Map<Integer, String[]> keys = new HashMap<>();

    static {
        // The first key is sent to the server and the second names the field in the JSON given to
        // UpdateUser and User.Update; only the category differs.
        keys.put(tag_descr, new String[]{"descr", "descr"});
        keys.put(tag_category, new String[]{"questionCategory", "category"});
        keys.put(tag_phone, new String[]{"phone", "phone"});
        keys.put(tag_email, new String[]{"email", "email"});
        keys.put(tag_skype, new String[]{"skype", "skype"});
    }

    /**
     * May be the stored object or Chat.curUser; site stays null when the site is not found, and
     * every use below guards for that.
     */
    private UICollection.User user;
    private UICollection.Site site;
    private ListView lvInfo;
    /** Values last sent (or loaded) by tag, so an unchanged field is not sent again. */
    private final Map<Integer, String> values = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_user_info);

        String username = getIntent().getStringExtra("username");
        // The API callback in onFieldChanged also writes the collection under this lock.
        synchronized (G.uiCollection) {
            user = G.uiCollection.GetUser(username);
            // A visitor not stored (e.g. from the search) is the one of the chat.
            if (user == null && Chat.curUser != null && Chat.curUser.username.equals(username)) user = Chat.curUser;
            if (user != null) site = G.uiCollection.GetSite(user.siteid);
        }
        // The activity closes before any view is bound; the return keeps the code below from using
        // a null user.
        if (user == null) {
            finish();
            return;
        }
        setTitle(user.getDisplayDescr());

        lvInfo = (ListView) findViewById(R.id.lvInfo);
        // Rows are dispatched by their type in onInfoClick.
        lvInfo.setOnItemClickListener((parent, view, position, id) -> onInfoClick((Item) parent.getItemAtPosition(position)));
        fillInfo();

        findViewById(R.id.btnVisitPages).setOnClickListener(v ->
                startActivity(new Intent(this, VisitPages.class).putExtra("username", user.username)));

        RecyclerView rvForm = (RecyclerView) findViewById(R.id.rvForm);
        rvForm.setLayoutManager(new LinearLayoutManager(this));
        // FormAdapter calls onFieldChanged with the element whenever a field's value is committed.
        FormAdapter form = new FormAdapter(this, this::onFieldChanged);
        rvForm.setAdapter(form);
        form.addElements(formElements());
    }

    @Override
    protected void onPause() {
        // The field being typed in is committed (and sent).
        FormAdapter.ResetFocus();
        super.onPause();
    }

    /**
     * Rows with something to show: contacts, current page, referrer, search phrase, goal, address,
     * category, visit figures and the custom fields.
     */
    private void fillInfo() {
        // Called again after each accepted edit, so the whole list is rebuilt from user each time.
        List<Item> items = new ArrayList<>();
        if (!user.phone.isEmpty()) items.add(new Item(Item.type_phone, user.phone, getString(R.string.chat_info_phone)));
        if (!user.email.isEmpty()) items.add(new Item(Item.type_email, user.email, getString(R.string.chat_info_email)));
        // A site on the free plan shows no page, referrer, category or visit info (as in the lists).
        boolean free = site != null && site.bFree;
        if (!free && (!user.lastTitle.isEmpty() || !user.lastUrl.isEmpty()))
            items.add(new Item(Item.type_last_site, String.format("%s %s", icon_globe, user.lastTitle), user.lastUrl, user.lastUrl));
        if (!free && !user.referrer.isEmpty())
            items.add(new Item(Item.type_referrer, String.format("%s %s", icon_referer, Html.fromHtml(user.referrer)), user.referrerFull, user.referrerFull));
        else if (!free) items.add(new Item(Item.type_referrer_basic, ChatExpandableListAdapter.templ_user_info_ref_basic));
        if (!user.query.isEmpty()) items.add(new Item(Item.type_query, user.query, getString(R.string.chat_info_query)));
        if (!user.target.isEmpty()) items.add(new Item(Item.type_target, user.target, getString(R.string.chat_info_target)));
        if (!user.ip.isEmpty())
            items.add(new Item(Item.type_ip, user.ip, join(user.country, user.city, user.browser, user.device)));
        if (!free && !user.category.isEmpty()) items.add(new Item(Item.type_custom, String.format(ChatExpandableListAdapter.templ_user_qcategory, user.category)));
        // A zero count or an empty string shows as "-".
        if (!free) items.add(new Item(Item.type_custom, String.format(ChatExpandableListAdapter.templ_user_info,
                user.visits > 0 ? user.visits : "-",
                user.lastVisitPages > 0 ? user.lastVisitPages : "-",
                user.curVisitTime.isEmpty() ? "-" : user.curVisitTime,
                user.city.isEmpty() ? "-" : user.city)));
        // Without a site the array is empty, so no custom rows appear; custom keys whose value is
        // empty are skipped.
        MyJSONArray customKeys = site != null ? site.clientDataKeys : MyJSONArray.create();
        for (int i = 0; i < customKeys.length(); i++) {
            MyJSONObject k = customKeys.Get_jsonobj(i);
            String value = user.customData.Get_str(k.Get_str("key"));
            if (!value.isEmpty()) items.add(new Item(Item.type_custom, String.format("%s: %s", k.Get_str("descr"), value)));
        }
        lvInfo.setAdapter(new InfoAdapter(this, items));
    }

    /**
     * Skips empty parts and puts ", " only between kept ones; all parts empty gives "".
     */
    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String p : parts) {
            if (p.isEmpty()) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(p);
        }
        return sb.toString();
    }

    private void onInfoClick(Item item) {
        switch (item.type) {
            case Item.type_phone:
                // The SMS and send-mail entries hand this visitor to Main.hCmd with this activity.
                new AlertDialogMasterMenuPhone(this, item.s1).add(new AlertDialogMasterPhoneSms(this).setAction(() -> Main.hCmd(15, user, this))).show();
                break;
            case Item.type_email:
                new AlertDialogMasterMenuCopy(this, item.s1).add(new AlertDialogMasterEmailSend(this).setAction(() -> Main.hCmd(40, user, this))).show();
                break;
            case Item.type_last_site:
            case Item.type_referrer:
                // The link menu opens only when the row carries a non-empty address; other row
                // types do nothing on click.
                if (item.s3 != null && !item.s3.isEmpty()) new AlertDialogMasterMenuLink(this, item.s3).show();
                break;
            case Item.type_ip:
                new AlertDialogMasterMenuCopy(this, item.s1).show();
                break;
        }
    }

    private List<BaseFormElement> formElements() {
        List<BaseFormElement> list = new ArrayList<>();
        list.add(new FormHeader(getString(R.string.chat_info_edit)));
        // Each field gets its tag, and field records its starting value, so the first commit is
        // compared with what was loaded.
        list.add(field(new BaseFormElement(BaseFormElement.TYPE_EDITTEXT_TEXT_SINGLELINE), tag_descr, getString(R.string.chat_info_descr), user.descr));
        List<String> categories;
        synchronized (G.uiCollection) {
            categories = G.uiCollection.GetQCategories(user.siteid);
        }
        // The category picker appears only when the visitor's site has question categories.
        if (!categories.isEmpty())
            list.add(field(new FormElementPickerSingle(categories), tag_category, getString(R.string.chat_info_category), user.category));
        list.add(field(new BaseFormElement(BaseFormElement.TYPE_EDITTEXT_PHONE), tag_phone, getString(R.string.chat_info_phone), user.phone));
        list.add(field(new BaseFormElement(BaseFormElement.TYPE_EDITTEXT_EMAIL), tag_email, getString(R.string.chat_info_email), user.email));
        list.add(field(new BaseFormElement(BaseFormElement.TYPE_EDITTEXT_TEXT_SINGLELINE), tag_skype, getString(R.string.chat_info_skype), user.skype));

        MyJSONArray customKeys = site != null ? site.clientDataKeys : MyJSONArray.create();
        // The custom header appears only when there is at least one custom key.
        if (customKeys.length() > 0) list.add(new FormHeader(getString(R.string.chat_info_custom)));
        for (int i = 0; i < customKeys.length(); i++) {
            MyJSONObject k = customKeys.Get_jsonobj(i);
            // The tag tag_custom + i ties this field to index i of clientDataKeys, and
            // onFieldChanged maps it back. The order of that array must therefore match between
            // building and sending.
            list.add(field(new BaseFormElement(BaseFormElement.TYPE_EDITTEXT_TEXT_SINGLELINE), tag_custom + i, k.Get_str("descr"), user.customData.Get_str(k.Get_str("key"))));
        }
        return list;
    }

    private BaseFormElement field(BaseFormElement e, int tag, String title, String value) {
        // Seeds the last-sent value for this tag before the element exists in the form.
        values.put(tag, value);
        return e.setTag(tag).setTitle(title).setValue(value);
    }

    /**
     * Sends a changed field; once accepted the stored visitor gets it too and the card is redrawn.
     */
    private void onFieldChanged(BaseFormElement element) {
        int tag = element.getTag();
        String value = element.getValue();
        // The value is recorded before the server answers, so committing the same text again does
        // not resend it.
        if (value.equals(values.get(tag))) return;
        values.put(tag, value);

        // For example, tag 102 gives index 2 of clientDataKeys and sends that entry's "key".
        boolean custom = tag >= tag_custom;
        String key = custom ? site.clientDataKeys.Get_jsonobj(tag - tag_custom).Get_str("key") : keys.get(tag)[0];
        String username = user.username;
        // The callback reports code 1 for acceptance; otherwise descr may carry the server's
        // message.
        API.ChangeClientDescrByOperator(username, key, value, custom, (code, descr, data) -> {
            if (code == 1) synchronized (G.uiCollection) {
                MyJSONObject j = MyJSONObject.create().Put("username", username);
                // custom_data is rebuilt from a copy of the visitor's current data with one key
                // replaced, so the other custom values are kept.
                if (custom) j.Put("custom_data", MyJSONObject.create(user.customData.toString()).Put(key, value));
                else j.Put(keys.get(tag)[1], value);
                // The collection is updated only if it holds this visitor. When the card's object
                // is not the stored one, as with Chat.curUser, it is updated directly as well.
                UICollection.User stored = G.uiCollection.GetUser(username);
                if (stored != null) G.uiCollection.UpdateUser(j);
                if (stored != user) user.Update(j);
            }
            // Failure shows descr, or a generic connection error when descr is empty. Success
            // redraws the rows unless the activity is finishing.
            runOnUiThread(() -> {
                if (code != 1) {
                    Toast.makeText(App.applicationContext, descr.isEmpty() ? getString(R.string.oshibka_soedineniya_s_serverom) : descr, Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isFinishing()) fillInfo();
            });
        });
    }
}
