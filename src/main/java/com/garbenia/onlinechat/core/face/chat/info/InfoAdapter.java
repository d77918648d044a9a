/*
 * Supplies rows for a chat info list, each inflated from chat_info_row with two text views held in
 * a ViewHolder kept as the view tag. An Item's type picks the row's view type. It also decides,
 * only when a row is first inflated, whether the second text view is hidden and the click listener
 * cleared. A recycled row only gets both strings set again.
 */
package com.garbenia.onlinechat.core.face.chat.info;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbenia.onlinechat.R;

import java.util.List;

public class InfoAdapter extends BaseAdapter {
	
	public static final int pos_phone = 0;
	public static final int pos_email = 1;
	public static final int pos_last_site = 2;
	public static final int pos_referrer = 3;
	public static final int pos_get = 4;

	private List<Item> items;
	private LayoutInflater mInflater;

	public InfoAdapter(Context ctx, List<Item> items) {
		super();
		mInflater = LayoutInflater.from(ctx);
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The position serves as the id, so ids change whenever items are inserted or removed.
		return i;
	}
	
	@Override
	public int getViewTypeCount() {
		// The framework needs every view type below this count, so each Item.type must lie in 0 to
		// 8.
		return Item.type_count_lim;
	}
	@Override
	public int getItemViewType(int i) {
		return items.get(i).type;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Item item = getItem(position);
		
		if (convertView == null){

            // Inflated with a null parent, so the row root's layout parameters from the XML are
            // not applied.
            convertView = mInflater.inflate(R.layout.chat_info_row, null);
            ViewHolder holder = new ViewHolder(
            		(TextView)convertView.findViewById(R.id.tv1),
            		(TextView)convertView.findViewById(R.id.tv2));

            if (item.type == Item.type_phone || item.type == Item.type_email || item.type == Item.type_ip){
            	holder.Set(item.s1, item.s2);
            } else if (item.type == Item.type_target || item.type == Item.type_query){
            	holder.Set(item.s1, item.s2);
            	convertView.setOnClickListener(null);
            } else if (item.type == Item.type_referrer){
            	holder.Set(item.s1, item.s2);
            } else if (item.type == Item.type_last_site){
            	holder.Set(item.s1, item.s2);
            } else if (item.type == Item.type_custom){
            	// Custom and basic referrer rows show only the first string and hide the second
            	// view.
            	holder.Set(item.s1);
            	holder.tv2.setVisibility(View.GONE);
            	convertView.setOnClickListener(null);
            } else if (item.type == Item.type_referrer_basic){
            	holder.Set(item.s1);
            	holder.tv2.setVisibility(View.GONE);
            	convertView.setOnClickListener(null);
            }
            
            convertView.setTag(holder);
            

        } else {

            ((ViewHolder)convertView.getTag()).Set(item.s1, item.s2);
        }
		
		return convertView;
	}
}
