/*
 * Shows search results as rows, each with an avatar, user name, date, category and up to three
 * message bubbles arranged by the item's type. Update swaps in a new list and notifies the list
 * view. getView binds an Item through a Holder stored in the view's tag and highlights the row
 * whose username equals selected. Item supplies the type constant and the messages that Holder.Set
 * places into the bubbles.
 */
package com.garbenia.onlinechat.core.face.chat.users.search.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garbenia.onlinechat.R;
import com.garbenia.onlinechat.core.Avatar;

import java.util.ArrayList;
import java.util.List;

public class Adapter extends BaseAdapter {
    private List<Item> items = new ArrayList<>();

    private LayoutInflater mInflater;

	public Adapter(Context ctx){
		mInflater = LayoutInflater.from(ctx);
	}
	
	/**
	 * Compared against each item's username; the matching row gets the selected background.
	 */
	public String selected = "";
	@Override
	public int getCount() {
		// A null list counts as empty.
		return items==null ? 0 : items.size() ;
	}

	@Override
	public Item getItem(int position) {
		if(items==null || items.size()==0)	return null;
		if(position>=items.size())			return null;
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		final Item item = getItem(position);
		// For a missing item, the incoming view is returned as it is, which may be null.
		if (item==null)	return view;
		
		final Holder holder;
		if(view==null){
			view = mInflater.inflate(R.layout.search_result, null);
			holder = new Holder(view);
			view.setTag(holder);
		}else{
			// Recycled views are expected to carry the Holder set when they were inflated.
			holder = (Holder)view.getTag();
		}
		holder.Set(item);

		if(item.u.username.equals(selected)){
			holder.llRounded.setBackgroundResource(R.drawable.rounded_corners_gray2_selected);
			view.setSelected(true);
		}else{
			holder.llRounded.setBackgroundResource(R.drawable.rounded_corners_gray2);
			view.setSelected(false);
		}
		// The padding of 10, with 7 on top, is applied after the background, because setting a
		// background drawable that has its own padding replaces the view's padding.
		int padd = 10;
		holder.llRounded.setPadding(padd,padd-3,padd,padd);
			
		return view;
	}
	
	public void Update(List<Item> a){
		// The previous list is cleared before it is dropped, which also empties it for any caller
		// still holding it; if a is that same list, it ends up empty too.
		if(items!=null){ items.clear();  items = null; }
		items = a;
		this.notifyDataSetChanged();
	}

	private class Holder {
		
		TextView  tvUserName   = null;
		TextView  tvLastDate   = null;
		TextView  tvCat        = null;
		
		TextView  tvInMess1    = null;
		TextView  tvOutMess1   = null;
		
		TextView  tvInMess2    = null;
		TextView  tvOutMess2   = null;

		ImageView tvUserIco     = null;
		
		RelativeLayout  rlIn1  = null;
		RelativeLayout  rlOut1 = null;
		RelativeLayout  rlIn2  = null;
		RelativeLayout  rlOut2 = null;

		LinearLayout llRounded = null;
		
		Holder(View view){
			tvUserIco  = (ImageView)view.findViewById(R.id.tvUserIco);
			tvUserName = (TextView)view.findViewById(R.id.tvUserName);
			tvLastDate = (TextView)view.findViewById(R.id.tvLastDate);
			tvCat      = (TextView)view.findViewById(R.id.tvCat);
			
			tvInMess1  = (TextView)view.findViewById(R.id.tvInMess1);
			tvOutMess1 = (TextView)view.findViewById(R.id.tvOutMess1);
			tvInMess2  = (TextView)view.findViewById(R.id.tvInMess2);
			tvOutMess2 = (TextView)view.findViewById(R.id.tvOutMess2);
			
			rlIn1      = (RelativeLayout)view.findViewById(R.id.rlIn1);
			rlOut1     = (RelativeLayout)view.findViewById(R.id.rlOut1);
			rlIn2      = (RelativeLayout)view.findViewById(R.id.rlIn2);
			rlOut2     = (RelativeLayout)view.findViewById(R.id.rlOut2);

			llRounded  = (LinearLayout)view.findViewById(R.id.llRounded);
		}
		
		public void Set(Item item){
			Avatar.Set(item.u, tvUserIco);
			tvUserName.setText(item.u.descr);
			tvLastDate.setText(item.u.mess_date);
			tvCat     .setText(item.u.category);

			// All four bubbles are hidden first, so a recycled row shows only those that the
			// current type turns on.
			rlIn1.setVisibility(View.GONE);
			rlOut1.setVisibility(View.GONE);
			rlIn2.setVisibility(View.GONE);
			rlOut2.setVisibility(View.GONE);
			// Each type shows its bubbles in conversation order and needs that many entries in
			// arMess: for t_OutIn, message 0 goes to the first outgoing bubble and message 1 to
			// the second incoming one.
			if(item.type == Item.t_In){
				rlIn1.setVisibility(View.VISIBLE);
				// Html.fromHtml turns the message's markup into styled text.
				tvInMess1.setText(Html.fromHtml(item.arMess.get(0)));
			}else if(item.type == Item.t_Out){
				rlOut1.setVisibility(View.VISIBLE);
				tvOutMess1.setText(Html.fromHtml(item.arMess.get(0)));
			}else if(item.type == Item.t_InOut){
				rlIn1.setVisibility(View.VISIBLE);
				rlOut1.setVisibility(View.VISIBLE);
				tvInMess1.setText(Html.fromHtml(item.arMess.get(0)));
				tvOutMess1.setText(Html.fromHtml(item.arMess.get(1)));
			}else if(item.type == Item.t_OutIn){
				rlOut1.setVisibility(View.VISIBLE);
				rlIn2.setVisibility(View.VISIBLE);
				tvOutMess1.setText(Html.fromHtml(item.arMess.get(0)));
				tvInMess2.setText(Html.fromHtml(item.arMess.get(1)));
			}else if(item.type == Item.t_InOutIn){
				rlIn1.setVisibility(View.VISIBLE);
				rlOut1.setVisibility(View.VISIBLE);
				rlIn2.setVisibility(View.VISIBLE);
				tvInMess1.setText(Html.fromHtml(item.arMess.get(0)));
				tvOutMess1.setText(Html.fromHtml(item.arMess.get(1)));
				tvInMess2.setText(Html.fromHtml(item.arMess.get(2)));
			}else if(item.type == Item.t_OutInOut){
				rlOut1.setVisibility(View.VISIBLE);
				rlIn2.setVisibility(View.VISIBLE);
				rlOut2.setVisibility(View.VISIBLE);
				tvOutMess1.setText(Html.fromHtml(item.arMess.get(0)));
				tvInMess2.setText(Html.fromHtml(item.arMess.get(1)));
				tvOutMess2.setText(Html.fromHtml(item.arMess.get(2)));
			}
		}
	}
}
