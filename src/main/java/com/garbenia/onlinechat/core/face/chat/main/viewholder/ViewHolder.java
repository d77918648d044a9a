/*
 * Abstract base holder that keeps one TextView and writes text into it through Set.
 */
package com.garbenia.onlinechat.core.face.chat.main.viewholder;

import android.widget.TextView;

public abstract class ViewHolder {

    public TextView tv1;

    public ViewHolder(TextView tv1){
        this.tv1 = tv1;
    }

    public void Set(String text){
        tv1.setText(text);
    }
}
