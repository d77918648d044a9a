/*
 * Lists template names through a string array adapter that Update refills all at once, with one
 * text view per row.
 */
package com.garbenia.onlinechat.core.face.chat.main.searchtempls;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garbenia.onlinechat.R;

import java.util.ArrayList;
import java.util.List;

public class Adapter extends ArrayAdapter<String>{
	
	int mResource;
	int mTextResId;
	
	LayoutInflater  mInflater;
	
	
	public Adapter(Context context, int resource, int textId){
		super(context, resource, textId, new ArrayList<String>());
		
		mInflater = LayoutInflater.from(context);
		
		this.mResource = resource;
		this.mTextResId = textId;
		
	}
	
	public void Update(List<String> templsName){
		
		// Clears, then appends each name at the end to keep the given order; a null list leaves
		// the adapter empty.
		clear();
		
		if (templsName != null){
			for (String item : templsName){
				insert(item, getCount());
			}
		}
		
		notifyDataSetChanged();
		
	}
	
	
	@Override
	public long getItemId(int position){
		
		// The id is the name's hash, so two equal names share one id.
		return getItem(position).hashCode();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
      final View view;

      if (convertView == null) {
          // Rows come from chat_searchtempls_item, and their text goes to the view id passed to
          // the constructor.
          view = mInflater.inflate(R.layout.chat_searchtempls_item, parent, false);
      } else {
          view = convertView;
      }

      ((TextView)view.findViewById(mTextResId)).setText(getItem(position));

      return view;
  }
	

}
