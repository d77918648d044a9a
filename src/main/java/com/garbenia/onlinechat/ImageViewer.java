package com.garbenia.onlinechat;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.garbenia.onlinechat.core.MyJSONArray;
import com.garbenia.onlinechat.core.MyJSONObject;

/**
 * The images of the chat at full size, one at a time, with previous / next buttons.
 * Extras (set by ChatImageViewer): "images" — JSON array of {"preview", "original"} URLs in chat
 * order ("preview" may be ""); "position" — index of the one to show first (-1 = the first).
 */
public class ImageViewer extends AppCompatActivity {
    private static boolean activityVisible = false;

    private MyJSONArray images;
    private int position;
    private ImageView ivImage;
    private TextView tvCounter;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        images = MyJSONArray.create(getIntent().getStringExtra("images"));
        position = Math.max(0, getIntent().getIntExtra("position", 0));
        if (savedInstanceState != null) position = savedInstanceState.getInt("position", position);
        if (images.length() == 0) {
            finish();
            return;
        }

        ivImage = (ImageView) findViewById(R.id.ivImage);
        tvCounter = (TextView) findViewById(R.id.tvCounter);
        findViewById(R.id.btnPrev).setOnClickListener(v -> show(position - 1));
        findViewById(R.id.btnNext).setOnClickListener(v -> show(position + 1));
        show(position);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", position);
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
     * The original at this index (kept within the list), with its preview while it loads.
     */
    private void show(int index) {
        position = Math.max(0, Math.min(index, images.length() - 1));
        MyJSONObject image = images.Get_jsonobj(position);
        tvCounter.setText(String.format("%s / %s", position + 1, images.length()));

        RequestBuilder<Drawable> request = Glide.with(this).load(image.Get_str("original"));
        String preview = image.Get_str("preview");
        if (!preview.isEmpty()) request = request.thumbnail(Glide.with(this).load(preview));
        request.into(ivImage);
    }
}
