package com.rensato.player;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickActionWidget: an icon, a label and the id the listener receives when it is
 * tapped.
 */
public class QuickAction {
	final Drawable mDrawable;
	final CharSequence mTitle;
	final int mActionId;

	public QuickAction(Context ctx, int drawableId, int titleId, int actionId) {
		mDrawable = ctx.getResources().getDrawable(drawableId);
		mTitle = ctx.getString(titleId);
		mActionId = actionId;
	}
}
