/*
 * Keeps an auth button enabled only while both a login field and a password field hold non-blank
 * text. Each field's watcher records whether its trimmed text is non-empty, then re-evaluates the
 * button. Release drops the view references.
 */
package com.garbenia.onlinechat.core.face.auth;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

public class EnableAuthButton
{
	private Button btnAuth;
	private EditText etLogin;
	private EditText etPass;
	private boolean bFillLogin = false;
	private boolean bFillPass = false;
	
	public EnableAuthButton(Button btnAuth, EditText etLogin, EditText etPass)
	{
		this.btnAuth = btnAuth;
		// Both flags start false, so this disables a clickable button at once; text already in a
		// field counts only after that field's next edit.
		setBtnEnabled();

		this.etLogin = etLogin;
		this.etLogin.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable s)
			{
				bFillLogin = s.toString().trim().length() > 0;
				setBtnEnabled();
			}
		});

		this.etPass = etPass;
		this.etPass.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			public void afterTextChanged(Editable s)
			{
				bFillPass = s.toString().trim().length() > 0;
				setBtnEnabled();
			}
		});
	}

	private void setBtnEnabled()
	{
		// Watchers stay attached after Release, so later edits reach here with a null button and
		// do nothing.
		if (null == this.btnAuth)
			return;

		if (bFillLogin && bFillPass)
		{
			// Clickability serves as the stored state, so setClickable and setEnabled are called
			// only when the state actually changes.
			if (!this.btnAuth.isClickable())
			{
				this.btnAuth.setClickable(true);
				this.btnAuth.setEnabled(true);
			}
		}
		else if (this.btnAuth.isClickable())
		{
			this.btnAuth.setClickable(false);
			this.btnAuth.setEnabled(false);
		}
	}
	
	public void Release()
	{
		btnAuth = null;
		etLogin = null;
		etPass = null;
	}
}
