/*
 * Forwards the activity's lifecycle callbacks, content view and title to a lazily created
 * AppCompatDelegate, so a framework PreferenceActivity gets an AppCompat action bar.
 */
package com.garbenia.onlinechat.core.face;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

/**
 * A PreferenceActivity with an AppCompat action bar: the AppCompatDelegate gets the activity's
 * lifecycle and content, so getSupportActionBar works as in an AppCompatActivity (the activity
 * needs an AppCompat theme).
 */
public abstract class SettingsActivity extends PreferenceActivity {
	private AppCompatDelegate delegate;

	/**
	 * Created on first use and kept for the activity's life; every override goes through this
	 * getter, so the same delegate sees all calls.
	 */
	private AppCompatDelegate getDelegate() {
		if (delegate == null)
			delegate = AppCompatDelegate.create(this, null);
		return delegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory and the delegate's onCreate run before super.onCreate, so AppCompat
		// widgets are substituted from the first inflation.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout goes through the delegate, which places it under its own decor with the
		// action bar; super.setContentView is not called.
		getDelegate().setContentView(layoutResID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}
}
