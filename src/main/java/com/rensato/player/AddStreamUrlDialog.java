/*
 * Dialog for entering a stream name and URL, with OK and Cancel both wired to the caller's click
 * listener. Each edit to either field re-runs validation: the edited field is checked first, then
 * the other, and the first failure shows a hint and disables OK, while a clean pass hides the hint
 * and enables it. The caller reads the entered values through getName and getUrl, usually from its
 * listener. A checkbox stores the inverted choice in the default shared preferences.
 */
package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rensato.player.common.Utils;

public class AddStreamUrlDialog extends AlertDialog{

	private EditText mEditName = null;
	private EditText mEditUrl = null;
	private TextView mTextViewValidate = null;
	private CheckBox mCheckBoxNotShow = null;
	
	/**
	 * Forces the soft keyboard visible whenever the field gains focus; the constructor attaches it
	 * only to the name field.
	 */
	private OnFocusChangeListener mEditTextFocusChangeListener = new OnFocusChangeListener() {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}	
		}
	};
			
	private TextWatcher mTextWatcherName = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String name = s.toString();
			String hint = null;
			boolean show = false;
			boolean enabled = true;
			if(name.trim().length() <= 0) {
				hint = getContext().getString(R.string.msg_stream_name_is_empty);
				show = true;
				enabled = false;
			} else if(Utils.isStringEmpty(mEditUrl.getText().toString())) {
				hint = getContext().getString(R.string.msg_stream_url_empty);
				show = true;
				enabled = false;
			} else if(!isValidateUrl(mEditUrl.getText().toString())) {
				hint = getContext().getString(R.string.msg_stream_url_invalid);
				show = true;
				enabled = false;
			}
			
			showValidateText(show, hint, enabled);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private TextWatcher mTextWatcherUrl = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String url = s.toString();
			String hint = null;
			boolean show = false;
			boolean enabled = true;
			// Checks run in the reverse field order of the name watcher, so whenever the field
			// just edited fails, the hint shown is about that field.
			if(url.trim().length() <= 0) {
				hint = getContext().getString(R.string.msg_stream_url_empty);
				show = true;
				enabled = false;
			} else if(!isValidateUrl(url)) {
				hint = getContext().getString(R.string.msg_stream_url_invalid);
				show = true;
				enabled = false;
			} else if(Utils.isStringEmpty(mEditName.getText().toString())) {
				hint = getContext().getString(R.string.msg_stream_name_is_empty);
				show = true;
				enabled = false;
			}
			showValidateText(show, hint, enabled);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	};
	
	private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
			SharedPreferences.Editor editor = sp.edit();
			// The stored value is the inverse of the box: ticking it writes false, unticking
			// writes true; commit writes synchronously.
			editor.putBoolean("pref_key_show_save_stream_prompt", !isChecked);
			editor.commit();
		}
	};
	
	protected AddStreamUrlDialog(Context context, DialogInterface.OnClickListener listener, int title, String name, String url) {
		super(context);
		
		LayoutInflater inflater = LayoutInflater.from(context);
		View mainView = inflater.inflate(R.layout.add_stream_url_dialog, null);
		
		setTitle(title);
		setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.dialog_button_ok), listener);
		setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.dialog_button_cancel), listener);
		
		mEditName = (EditText)mainView.findViewById(R.id.editTextName);
		mEditName.setText(name);
		mEditName.setSelectAllOnFocus(true);
		// Text is set before the watcher is attached, so construction itself triggers no
		// validation; the initial values are only checked once the user edits a field.
		mEditName.addTextChangedListener(mTextWatcherName);
		mEditName.setOnFocusChangeListener(mEditTextFocusChangeListener);
		mEditUrl = (EditText)mainView.findViewById(R.id.editTextUrl);
		if(url != null) {
			mEditUrl.setText(url);
		}
		mEditUrl.addTextChangedListener(mTextWatcherUrl);
		mCheckBoxNotShow = (CheckBox)mainView.findViewById(R.id.checkBoxNoShow);
		mCheckBoxNotShow.setOnCheckedChangeListener(mCheckedChangeListener);
		mTextViewValidate = (TextView)mainView.findViewById(R.id.add_url_validate);
		setView(mainView);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Returns the text as typed; surrounding spaces that validation ignores are not trimmed here.
	 */
	public String getName() {
		return mEditName.getText().toString();
	}
	
	public String getUrl() {
		return mEditUrl.getText().toString();
	}
	
	public void showCheckBox(boolean show) {
		mCheckBoxNotShow.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * When show is false the text argument is ignored; the OK button's enabled state is set in
	 * every case.
	 */
	private void showValidateText(boolean show, String text, boolean enabledOK) {
		if(show) {
			mTextViewValidate.setVisibility(View.VISIBLE);
			mTextViewValidate.setText(text);
		} else {
			mTextViewValidate.setVisibility(View.GONE);
		}
		getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabledOK);
	}
	
	private boolean isValidateUrl(String url) {
		String validUrl = url.trim();
		return (validUrl.toLowerCase().indexOf("mms://") == 0 || 
				validUrl.toLowerCase().indexOf("mmsu://") == 0 || 
				validUrl.toLowerCase().indexOf("mmsh://") == 0 || 
				validUrl.toLowerCase().indexOf("http://") == 0 ||
				validUrl.toLowerCase().indexOf("rtsp://") == 0 || 
				validUrl.toLowerCase().indexOf("rtp://") == 0 || 
				validUrl.toLowerCase().indexOf("rtmp://") == 0 
				);
	}
}
