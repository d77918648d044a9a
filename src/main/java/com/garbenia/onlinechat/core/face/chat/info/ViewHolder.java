/*
 * Keeps a row's two text views so a recycled row is refilled without looking them up again.
 */
package com.garbenia.onlinechat.core.face.chat.info;

import android.widget.TextView;

public class ViewHolder {
	
	public TextView tv1;
	public TextView tv2;
	
	public ViewHolder(TextView tv1){
		this.tv1 = tv1;
	}
	public ViewHolder(TextView tv1, TextView tv2){
		this.tv1 = tv1;
		this.tv2 = tv2;
	}
	
	public void Set(String text1, String text2){
		this.tv1.setText(text1);
		this.tv2.setText(text2);
	}
	
	public void Set(String text1){
		this.tv1.setText(text1);
	}

}
