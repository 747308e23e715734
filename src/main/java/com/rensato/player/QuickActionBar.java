package com.rensato.player;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A QuickActionWidget showing its actions in one horizontally scrolling row, each as its label
 * under its icon.
 */
public class QuickActionBar extends QuickActionWidget {
	private ViewGroup mQuickActionItems = null;

	public QuickActionBar(Context context) {
		super(context);
		setContentView(LayoutInflater.from(context).inflate(R.layout.quick_action_bar, null));
		mQuickActionItems = (ViewGroup) getContentView().findViewById(R.id.gdi_quick_action_items);
	}

	@Override
	protected void populateQuickActions(List<QuickAction> quickActions) {
		mQuickActionItems.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		for (final QuickAction action : quickActions) {
			TextView view = (TextView) inflater.inflate(R.layout.quick_action_bar_item, mQuickActionItems, false);
			view.setText(action.mTitle);
			view.setCompoundDrawablesWithIntrinsicBounds(null, action.mDrawable, null, null);
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onQuickActionClicked(action);
				}
			});
			mQuickActionItems.addView(view);
		}
	}
}
