package com.garbenia.onlinechat.core.face.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.MySimpleDateFormat;
import com.garbenia.onlinechat.core.db.UICollection;

import org.apmem.tools.layouts.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the chat with a visitor: day headers and system messages in the middle, the visitor's
 * messages on the left, the operators' (and automatic) messages on the right. Each row view
 * carries its ViewHolder as tag.
 */
public class ChatAdapter extends BaseAdapter {

    /** The adapter of the chat on screen, so image previews that arrive later can redraw it. */
    public static ChatAdapter Instance = null;

    private static final int vt_center = 0;
    private static final int vt_in = 1;
    private static final int vt_out = 2;

    private final LayoutInflater inflater;
    private final String login;
    /** Status texts of the operator's own messages, by Message.status (0 sending ... 3 read). */
    private final String[] statuses;
    private final String autoSign;
    private List<Item> items = new ArrayList<>();

    /**
     * login: the logged-in operator, whose messages show their status.
     */
    public ChatAdapter(Context context, String login) {
        inflater = LayoutInflater.from(context);
        this.login = login;
        statuses = new String[]{
                context.getString(R.string.chat_status_sending),
                context.getString(R.string.chat_status_sent),
                context.getString(R.string.chat_status_delivered),
                context.getString(R.string.chat_status_read)};
        autoSign = context.getString(R.string.chat_auto_message);
        Instance = this;
    }

    public void Update(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        int type = items.get(position).type;
        if (type == Item.type_client) return vt_in;
        if (type == Item.type_operator || type == Item.type_auto) return vt_out;
        return vt_center;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        int vt = getItemViewType(position);

        ViewHolder vh;
        if (convertView == null) {
            convertView = inflater.inflate(vt == vt_in ? R.layout.chat_row_in : vt == vt_out ? R.layout.chat_row_out : R.layout.chat_row_center, parent, false);
            vh = new ViewHolder(convertView);
            convertView.setTag(vh);
        } else vh = (ViewHolder) convertView.getTag();

        vh.item = item;
        if (item.m == null) {
            // Day header: "2024-05-01" is shown as "01.05.2024".
            vh.Set(new MySimpleDateFormat(MySimpleDateFormat.pattern4).Format(new MySimpleDateFormat(MySimpleDateFormat.pattern3).Parse(item.GetDate())));
            return convertView;
        }

        vh.Set(item.m.text);
        if (vt == vt_center) return convertView;

        String time = item.GetTime();
        if (item.type == Item.type_operator && item.m.oper.equals(login) && item.m.status >= 0 && item.m.status < statuses.length)
            time = String.format("%s  %s", time, statuses[item.m.status]);
        vh.tvTime.setText(time);

        if (vh.tvOper != null) {
            // Messages of other operators and automatic ones are signed.
            String sign = item.type == Item.type_auto ? autoSign
                    : item.m.oper.equals(login) ? "" : item.m.oper;
            vh.tvOper.setText(sign);
            vh.tvOper.setVisibility(sign.isEmpty() ? View.GONE : View.VISIBLE);
        }

        vh.flImages.removeAllViews();
        // A message being sent has no row id yet (-1): its images are listed once it is stored.
        vh.flImages.setVisibility(ChatImageViewer.getInstance().Fill(item.m.id, vh.flImages,
                item.m.id < 0 ? new ArrayList<>() : AndroidUtilities.getImageLinks(item.m.text), false));

        return convertView;
    }

    /**
     * A row of the chat: a message (m set) or a day header (m null, type 4).
     */
    public static class Item {
        public static final int type_client = 0;
        public static final int type_operator = 1;
        public static final int type_auto = 3;
        public static final int type_date = 4;

        /** The message's type (0 client, 1 operator, 2 system, 3 automatic) or 4 for a day header. */
        public final int type;
        /** The message, null for a day header. */
        public final UICollection.Message m;
        private final String date;

        public Item(UICollection.Message m) {
            this.m = m;
            type = m.type;
            date = m.date;
        }

        /**
         * A day header; date as MySimpleDateFormat.pattern3.
         */
        public Item(String date) {
            m = null;
            type = type_date;
            this.date = date;
        }

        /** Day as MySimpleDateFormat.pattern3. */
        public String GetDate() {
            return date;
        }

        /** Time of day ("HH:mm"), "" for a day header; GetDate() + " " + GetTime() is pattern8. */
        public String GetTime() {
            return m != null ? m.time : "";
        }
    }

    /**
     * Views of one row; tv1 is the text. tvTime and flImages are null in a middle row, tvOper
     * exists only in an operator's row.
     */
    public static class ViewHolder extends com.garbenia.onlinechat.core.face.chat.main.viewholder.ViewHolder {
        /** The row's item as last bound. */
        public Item item;
        final TextView tvTime, tvOper;
        final FlowLayout flImages;

        ViewHolder(View v) {
            super((TextView) v.findViewById(R.id.tvMess));
            tvTime = (TextView) v.findViewById(R.id.tvTime);
            tvOper = (TextView) v.findViewById(R.id.tvOper);
            flImages = (FlowLayout) v.findViewById(R.id.flImages);
        }
    }
}
