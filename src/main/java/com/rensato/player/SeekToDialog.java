package com.rensato.player;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.rensato.player.common.Utils;

/**
 * Dialog for choosing a seek target in hours, minutes and seconds. It works in whole seconds
 * internally, except for the length, and in milliseconds at its inputs and getTimeMs.
 */
public class SeekToDialog extends AlertDialog implements NumberPicker.OnChangedListener {
	private long mTotalLength = 0;
	private long mCurrentPosition = 0;
	private NumberPicker mHourPicker = null;
	private NumberPicker mMinutePicker = null;
	private NumberPicker mSecondPicker = null;
	protected SeekToDialog(Context context,DialogInterface.OnClickListener btnListener,long curPosition,long totalLength) {
		super(context);
		// The position drops fractions of a second, so 90500 ms becomes 90. The length keeps
		// them, so 90 s stays a valid target of a 90500 ms media.
		mTotalLength = totalLength;
		mCurrentPosition = curPosition/1000;
		View view = LayoutInflater.from(context).inflate(R.layout.seek_to_dialog,null);
		setTitle(R.string.seek_to_dialog_title);
		setButton(DialogInterface.BUTTON_POSITIVE,context.getString(R.string.dialog_button_ok),btnListener);
		setButton(DialogInterface.BUTTON_NEGATIVE,context.getString(R.string.dialog_button_cancel),btnListener);
		setIcon(R.drawable.ic_dialog_time);
		mHourPicker = (NumberPicker)view.findViewById(R.id.hour_number_picker);
		mHourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		mHourPicker.setSpeed(200);
		mHourPicker.setRange(0, 24);
		mHourPicker.setOnChangeListener(this);
		
		mMinutePicker = (NumberPicker)view.findViewById(R.id.minute_number_picker);
		mMinutePicker.setSpeed(200);
		mMinutePicker.setRange(0, 59);
		mMinutePicker.setOnChangeListener(this);
		
		mSecondPicker = (NumberPicker)view.findViewById(R.id.second_number_picker);
		mSecondPicker.setSpeed(200);
		mSecondPicker.setRange(0, 59);
		mSecondPicker.setOnChangeListener(this);
		setTime(mCurrentPosition);
		setView(view);
	}
	public long getTimeMs(){
		// Example: 1:02:03 gives 3723 s, or 3723000 ms. The highest picker values, 24:59:59, give
		// 89999000, which still fits in an int.
		return (mHourPicker.getCurrent()*3600 + mMinutePicker.getCurrent()*60 + mSecondPicker.getCurrent())*1000;
	}
	@Override
	public void onChanged(NumberPicker picker, int oldVal, int newVal) {
		long val = 0;
		if(picker == mHourPicker){
			val = newVal*3600 + mMinutePicker.getCurrent()*60 + mSecondPicker.getCurrent();
		} else if(picker == mMinutePicker){
			val = mHourPicker.getCurrent()*3600 + newVal*60 + mSecondPicker.getCurrent();
		} else {
			val = mHourPicker.getCurrent()*3600 + mMinutePicker.getCurrent()*60 + newVal;
		}
		// a position past the end resets the pickers to the current position
		if(val*1000 >= mTotalLength){
			setTime(mCurrentPosition);
			String msg = getContext().getString(R.string.msg_seek_to_length_error) + Utils.getTimeFromMs(mTotalLength);
			Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Splits seconds into picker values. Example: 3723 gives 1, 2 and 3.
	 */
	private void setTime(long time){
		int hour = (int)(time/3600);
		int minute = (int)((time%3600)/60);
		int second = (int)(time%60);
		mHourPicker.setCurrent(hour);
		mMinutePicker.setCurrent(minute);
		mSecondPicker.setCurrent(second);
	}
}
