package com.rensato.player;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * A popup offering a list of QuickActions next to an anchor view. A tap on an action closes the
 * popup and passes the action's id (not its position) to the listener.
 */
public abstract class QuickActionWidget extends PopupWindow {

	public static interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int actionId);
	}

	protected Context mContext = null;
	private final ArrayList<QuickAction> mQuickActions = new ArrayList<QuickAction>();
	private boolean mIsDirty = false;
	private OnQuickActionClickListener mOnQuickActionClickListener = null;

	public QuickActionWidget(Context context) {
		super(context);
		mContext = context;
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
	}

	public void setOnQuickActionClickListener(OnQuickActionClickListener listener) {
		mOnQuickActionClickListener = listener;
	}

	public void addQuickAction(QuickAction action) {
		insertQuickAction(action, mQuickActions.size());
	}

	public void insertQuickAction(QuickAction action, int index) {
		mQuickActions.add(index, action);
		mIsDirty = true;
	}

	public void clearAllQuickActions() {
		mQuickActions.clear();
		mIsDirty = true;
	}

	/**
	 * Shows the popup below the anchor, or above it when there is no room below. The action
	 * views are rebuilt first if the actions changed since the last show.
	 */
	public void show(View anchor) {
		if (mIsDirty) {
			populateQuickActions(mQuickActions);
			mIsDirty = false;
		}
		showAsDropDown(anchor);
	}

	protected abstract void populateQuickActions(List<QuickAction> quickActions);

	protected void onQuickActionClicked(QuickAction action) {
		dismiss();
		mOnQuickActionClickListener.onQuickActionClicked(this, action.mActionId);
	}
}
