package com.garbenia.onlinechat.core.face.chat.users.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

// custom adapter for spinner, which has hint
public class AdapterSpWhithHint extends ArrayAdapter<String> {
	private String name = "";

	/**
	 * name is the hint, the only entry until Update.
	 */
	public AdapterSpWhithHint(Context context, int textViewResourceId, String name) {
		super(context, textViewResourceId);

		this.name = name;
		add(name);
	}
	/**
	 * The hint must be the last element of objects, because getCount leaves it out. They are
	 * copied into a list that Update can clear and refill.
	 */
	public AdapterSpWhithHint(Context context, int textViewResourceId, String[] objects) {
		super(context, textViewResourceId, new ArrayList<>(Arrays.asList(objects)));
	}

	/**
	 * An empty or null array leaves the stored name as the hint.
	 */
	public void Update(String[] objects) {
		this.clear();
		if (objects == null || objects.length==0)	objects = new String[]{name};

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
	 * With four entries, the last being the hint, the spinner lists three. With only the hint it
	 * lists none.
	 */
	@Override
	public int getCount() {
		// The last item is the hint and is not counted
		return super.getCount() - 1;
	}
}
