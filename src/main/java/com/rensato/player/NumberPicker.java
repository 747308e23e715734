package com.rensato.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A value between an up and a down button. The buttons step the value within the range, wrapping
 * at its ends, and repeat every "speed" ms while held; each step tells the listener. setCurrent
 * does not.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

	public interface OnChangedListener {
		void onChanged(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	public static final NumberPicker.Formatter TWO_DIGIT_FORMATTER = new NumberPicker.Formatter() {
		public String toString(int value) {
			return String.format("%02d", value);
		}
	};

	private final View mIncrementButton;
	private final View mDecrementButton;
	private final TextView mText;
	private OnChangedListener mListener = null;
	private Formatter mFormatter = null;
	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	private long mSpeed = 300;

	private final Runnable mRepeater = new Runnable() {
		public void run() {
			if (mIncrementButton.isPressed()) {
				changeCurrent(mCurrent + 1);
				postDelayed(this, mSpeed);
			} else if (mDecrementButton.isPressed()) {
				changeCurrent(mCurrent - 1);
				postDelayed(this, mSpeed);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);
		mIncrementButton = findViewById(R.id.increment);
		mIncrementButton.setOnClickListener(this);
		mIncrementButton.setOnLongClickListener(this);
		mDecrementButton = findViewById(R.id.decrement);
		mDecrementButton.setOnClickListener(this);
		mDecrementButton.setOnLongClickListener(this);
		mText = (TextView) findViewById(R.id.timepicker_input);
		updateView();
	}

	public void setOnChangeListener(OnChangedListener listener) {
		mListener = listener;
	}

	public void setFormatter(Formatter formatter) {
		mFormatter = formatter;
		updateView();
	}

	public void setSpeed(long speed) {
		mSpeed = speed;
	}

	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		mCurrent = start;
		updateView();
	}

	public void setCurrent(int current) {
		mCurrent = current;
		updateView();
	}

	public int getCurrent() {
		return mCurrent;
	}

	public void onClick(View v) {
		changeCurrent(v == mIncrementButton ? mCurrent + 1 : mCurrent - 1);
	}

	public boolean onLongClick(View v) {
		post(mRepeater);
		return true;
	}

	/**
	 * The view is updated after the listener runs, so a setCurrent made by the listener is what
	 * shows.
	 */
	private void changeCurrent(int current) {
		if (current > mEnd) {
			current = mStart;
		} else if (current < mStart) {
			current = mEnd;
		}
		int old = mCurrent;
		mCurrent = current;
		if (mListener != null) {
			mListener.onChanged(this, old, current);
		}
		updateView();
	}

	private void updateView() {
		mText.setText(mFormatter == null ? String.valueOf(mCurrent) : mFormatter.toString(mCurrent));
	}
}
