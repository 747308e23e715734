/*
 * Shows a badge over another view by splicing a FrameLayout into the target's place; callers set
 * the text and then call show or hide.
 */
package com.rensato.player.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count drawn over the top right corner of the target view. The target is wrapped in a
 * FrameLayout at its own place in its parent. The badge starts hidden.
 */
public class BadgeView extends TextView {
	public BadgeView(Context context, View target) {
		super(context);
		setTextColor(Color.WHITE);
		setGravity(Gravity.CENTER);
		setVisibility(View.GONE);

		// The target must already sit in a ViewGroup parent when the badge is built.
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		// The target's layout params go to the new container, so the container takes the slot and
		// size the target had.
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout container = new FrameLayout(context);
		// Inserted at the target's old index, so the siblings keep their order.
		parent.addView(container, index, lp);
		container.addView(target);
		// Added after the target, so it is drawn on top of it.
		container.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
