/*
 * Shows a change log, given as HTML, in a WebView inside an AlertDialog.
 */
package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

public class CheckUpdateLogDialog extends AlertDialog {

	private WebView mWebView = null;

	protected CheckUpdateLogDialog(Context context, String changeLog,
			android.content.DialogInterface.OnClickListener listener) {
		super(context);
		setTitle(R.string.title_new_version);

		// The download button is added only when a listener is given; the cancel button is always
		// added and gets the same listener, which callers tell apart by the button argument.
		if (listener != null) {
			setButton(DialogInterface.BUTTON_POSITIVE,
					getContext().getString(R.string.button_download_title),
					listener);
		}
		setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(
				R.string.dialog_button_cancel), listener);
		
		mWebView = new WebView(getContext());
		mWebView.loadDataWithBaseURL(null, changeLog, "text/html", "UTF-8", "about:blank");
		setView(mWebView);
	}
}
