package com.garbenia.onlinechat.core.face.chat.users.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

// custom adapter for spinner, which has hint
public class AdapterSpWhithHint extends ArrayAdapter<String> {
	private String name = "";

	public AdapterSpWhithHint(Context context, int textViewResourceId, String name) {
		super(context, textViewResourceId);

		this.name = name;
	}
	/**
	 * The hint must be the last element of objects, because getCount leaves it out.
	 */
	public AdapterSpWhithHint(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, objects);
	}

	public void Update(String[] objects) {
		this.clear();
		if (objects == null || objects.length==0)	return;

		for (String s : objects) {
			this.add(s);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);

		// The last entry holds the hint: show it as a hint instead of text
		if (position == getCount()) {
			((TextView) v.findViewById(android.R.id.text1)).setText("");
			((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
		}

		// Every row gets full width and wrapped height, replacing the params of the inflated view.
		v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));

		return v;
	}

	/**
	 * With four entries, the last being the hint, the spinner lists three. An empty adapter
	 * reports -1.
	 */
	@Override
	public int getCount() {
		// The last item is the hint and is not counted
		return super.getCount() - 1;
	}
}
