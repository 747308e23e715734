/*
 * Builds an AlertDialog from R.layout.confirm_dialog that shows the given text, a confirm button
 * labelled by btnID and a cancel button.
 */
package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ConfirmDialog extends AlertDialog {

	protected ConfirmDialog(Context context, int iconId, int titleID,
			String text, int btnID,
			android.content.DialogInterface.OnClickListener listener) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.confirm_dialog, null);
		// Ids of 0 or less mean unset: no title is set, and the standard alert icon is used.
		if (titleID > 0) {
			setTitle(titleID);
		}
		if (iconId > 0) {
			setIcon(iconId);
		} else {
			setIcon(android.R.drawable.ic_dialog_alert);
		}
		// Both buttons share one listener, which tells them apart by the which argument,
		// BUTTON_POSITIVE or BUTTON_NEGATIVE.
		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(btnID), listener);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(R.string.dialog_button_cancel), listener);
		TextView tv = (TextView) view.findViewById(R.id.textView);
		tv.setText(text);
		setView(view);
	}

}
