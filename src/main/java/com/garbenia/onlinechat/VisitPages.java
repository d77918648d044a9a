/*
 * Lists the pages a visitor viewed, loading them in batches of 20 off the UI thread and appending
 * each batch to the adapter. A scroll listener calls load whenever the last row comes into view.
 * The loading and more flags gate load so that only one request runs at a time and loading stops
 * after a short or failed batch. A static flag records whether the activity is in the foreground.
 */
package com.garbenia.onlinechat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;
import com.garbenia.onlinechat.core.face.chat.AndroidUtilities;
import com.garbenia.onlinechat.core.query.API;

/**
 * Pages the visitor viewed (API.GetVisitedPages), newest first: a page of them at a time, the next
 * one when the end of the list comes into view; a click opens the page in the browser.
 * Extra "username": the visitor.
 */
public class VisitPages extends AppCompatActivity {
    /**
     * True between onResume and onPause; being static, it is shared by every instance.
     */
    private static boolean activityVisible = false;
    /**
     * Batch size, and also the threshold that decides whether another batch may exist.
     */
    private static final int page = 20;

    private String username;
    private ArrayAdapter<MyJSONObject> adapter;
    /**
     * onScroll fires repeatedly while the end is visible, so this flag stops overlapping requests.
     */
    private boolean loading = false;
    private boolean more = true;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visit_pages);
        setTitle(R.string.chat_menu_pages);
        username = getIntent().getStringExtra("username");

        // Title (or the address) over the time and the address.
        adapter = new ArrayAdapter<MyJSONObject>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                MyJSONObject p = getItem(position);
                // A page without a title shows its address on the first line.
                String title = p.Get_str("title");
                ((TextView) v.findViewById(android.R.id.text1)).setText(title.isEmpty() ? p.Get_str("url") : title);
                ((TextView) v.findViewById(android.R.id.text2)).setText(String.format("%s  %s", p.Get_str("date"), p.Get_str("url")));
                return v;
            }
        };
        ListView lvPages = (ListView) findViewById(R.id.lvPages);
        // Shown while the adapter holds no rows, including before the first batch arrives.
        lvPages.setEmptyView(findViewById(R.id.tvEmpty));
        lvPages.setAdapter(adapter);
        lvPages.setOnItemClickListener((parent, view, position, id) -> AndroidUtilities.OpenBrowser(adapter.getItem(position).Get_str("url")));
        lvPages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // With 20 rows, first 14 and visible 6 give 20, so the next batch is asked for.
                // total > 0 keeps the still-empty list from triggering.
                if (total > 0 && first + visible >= total) load();
            }
        });
        // The first batch is requested here because the empty list does not trigger onScroll.
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityVisible = false;
    }

    /**
     * The next page after those shown, while the last one was full.
     */
    private void load() {
        if (loading || !more) return;
        loading = true;
        // Offset and count, read on the UI thread: with 40 rows shown it asks for [40, 20].
        MyJSONArray limit = MyJSONArray.create(adapter.getCount(), page);
        AndroidUtilities.runOnBackgroundThread(() -> {
            MyJSONObject answer = API.GetVisitedPages(username, limit);
            MyJSONArray pages = answer.Get_obj("data").Get_arr("pages");
            runOnUiThread(() -> {
                loading = false;
                // A failed or malformed answer stops all further loading for this screen and shows
                // the server's message or a generic error.
                if (answer.Get_int("code", -1) != 1 || pages == null) {
                    more = false;
                    String descr = answer.Get_str("descr");
                    Toast.makeText(App.applicationContext, descr.isEmpty() ? getString(R.string.oshibka_soedineniya_s_serverom) : descr, Toast.LENGTH_LONG).show();
                    return;
                }
                for (int i = 0; i < pages.length(); i++) adapter.add(pages.Get_jsonobj(i));
                // Fewer than 20 means the end was reached. Exactly 20 allows one more request,
                // which may return nothing and then stops loading.
                more = pages.length() >= page;
            });
        });
    }
}
