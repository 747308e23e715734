/*
 * Shows a weekly program guide for the live channels and lets the user play the current channel or
 * set reminders for upcoming programs. Picking a channel or a week day (1..7) goes through
 * selectChannel, which asks GuideDataManager for that day's guide and gets the result back in
 * mGuideDownloadListener. That listener fills mGuides and mCurrentGuideInfo, which
 * ProgramListAdapter reads on every redraw. mCurrentChannelPosition and mCurrentWeekDay are shared
 * by all listeners and adapters, and are saved and restored with the instance state. Playing
 * either returns the channel index to the caller (dialog mode) or opens PlayerActivity.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rensato.player.common.RemindNotification;
import com.rensato.player.common.Utils;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.RemindItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class GuideInfoActivity extends Activity {
	private static final String TAG = "GuideInfoActivity";
		
	static public final String CURRENT_CHANNEL = "currentChannel";
	static public final String THEME_DIALOG = "themeDialog";
	static public final String CHANNEL_INDEX = "channelIndex";
	/**
	 * Bundle key for the week day in the saved instance state.
	 */
	private static final String WEEK_DAY = "weekDay";
	
	private ArrayList<CNSeriesInfo> mList;

	private ListView mChannelList = null;
	private ChannelListAdapter mChannelAdapter = null;

	private ListView mProgramList = null;
	private ProgramListAdapter mProgramAdapter = null;

	private TextView mChannelName = null;
	private TextView mProgramTitle = null;
	private TextView mTextViewNoGuide = null;
	
	private ArrayList<GuideInfo> mGuides = new ArrayList<GuideInfo>();
	private GuideInfo mCurrentGuideInfo = null;
	private int mCurrentChannelPosition = 0;
	/**
	 * Week day 1..7 shown by the guide; 0 means unset, and onCreate then replaces it with today's
	 * day.
	 */
	private int mCurrentWeekDay = 0;
	
	private ProgressDialog mDownloadGuideProgressDlg = null;
	private AlertDialog mWeekDayDlg = null;
	
	private boolean mDialogMode = false;
	private ImageButton mImageButtonGuidePlay = null;
	
	/**
	 * Localized long day names, Monday first, so week day N appears at index N-1 in the select-day
	 * dialog.
	 */
	private static String[] WEEK_DAY_NAMES = new String[7];
	static {
		WEEK_DAY_NAMES[0] = DateUtils.getDayOfWeekString(Calendar.MONDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[1] = DateUtils.getDayOfWeekString(Calendar.TUESDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[2] = DateUtils.getDayOfWeekString(Calendar.WEDNESDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[3] = DateUtils.getDayOfWeekString(Calendar.THURSDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[4] = DateUtils.getDayOfWeekString(Calendar.FRIDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[5] = DateUtils.getDayOfWeekString(Calendar.SATURDAY, DateUtils.LENGTH_LONG);
		WEEK_DAY_NAMES[6] = DateUtils.getDayOfWeekString(Calendar.SUNDAY, DateUtils.LENGTH_LONG);
	}
	
	private AdapterView.OnItemClickListener mChannelListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int channelIndex, long id) {
			selectChannel(channelIndex, mCurrentWeekDay);
		}
	};

	/**
	 * Only the row whose start time equals the airing program's start time reacts; taps on any
	 * other row do nothing.
	 */
	private AdapterView.OnItemClickListener mProgramListItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int programIndex, long id) {
			if( mCurrentGuideInfo != null && mProgramAdapter.getItem(programIndex).getStartTime() == mCurrentGuideInfo.getStartTime()) {
				// Play now
				startPlayerActitiy();

			}
		}
	};
	
	private AdapterView.OnItemSelectedListener mChannelSpinnerSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			selectChannel(position, mCurrentWeekDay);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};
	
	private DownloadGuideListTask.DownloadGuideListTaskListener mGuideDownloadListener = new DownloadGuideListTask.DownloadGuideListTaskListener() {
		@Override
		public void onGuideListDownloadEnd(HashMap<String, ArrayList<GuideInfo>> downloadedData, Object param) {
			if( mDownloadGuideProgressDlg != null ) {
				mDownloadGuideProgressDlg.dismiss();
			}
			final CNSeriesInfo cn = (CNSeriesInfo)param;
			
			// A missing map, a missing key and a null list all count as "no guide" and fall to the
			// else branch.
			if( downloadedData != null && downloadedData.containsKey(cn.getGuide()) && downloadedData.get(cn.getGuide()) != null) {
				mTextViewNoGuide.setVisibility(View.GONE);
				// The adapter reads mGuides on every call, so replacing the field and then
				// notifying is enough to refresh the list.
				mGuides = downloadedData.get(cn.getGuide());
				mCurrentGuideInfo = GuideDataManager.getCurrentGuide(cn.getGuide()); 
				mProgramAdapter.notifyDataSetChanged();
				
				// Scrolls the list to the row that starts at the airing program's start time, if
				// that row is in the list.
				if( mCurrentGuideInfo != null ) {
					for( int i = 0; i < mGuides.size(); i++) {
						if( mCurrentGuideInfo.getStartTime() == mGuides.get(i).getStartTime()) {
							mProgramList.setSelection(i);
							break;
						}
					}
				}
			} else {
				mTextViewNoGuide.setVisibility(View.VISIBLE);
				mImageButtonGuidePlay.setVisibility(View.VISIBLE);
				mProgramList.setVisibility(View.GONE);
			}
		}

		@Override
		public void onGuideListDownloadBegin(Object param) {
			mDownloadGuideProgressDlg = new ProgressDialog(GuideInfoActivity.this);
			mDownloadGuideProgressDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mDownloadGuideProgressDlg.setTitle(R.string.title_download_guide);
			mDownloadGuideProgressDlg.setMessage(getString(R.string.msg_download_guide));
			mDownloadGuideProgressDlg.show();
		}
	};
	
	private View.OnClickListener mButtonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button_prev_day:
				nextOrPrevDay(false);
				break;
			case R.id.button_next_day:
				nextOrPrevDay(true);
				break;
			case R.id.button_select_week:
				showSelectDayDialog();
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		int channelIndex = 0;

		Intent intent = getIntent();
		if( intent != null ) {
			mDialogMode = intent.getBooleanExtra(GuideInfoActivity.THEME_DIALOG, false);
		}
		
		// setTheme must run before super.onCreate and setContentView to take effect. Dialog mode
		// keeps the theme the activity was launched with.
		if( mDialogMode == false ) {
			// Set appear as activity when theme changed
			setTheme(R.style.Theme_CustomTitle_Light);
		}
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guide_info);
		
		mList = ((DataProviderManager)getApplication()).getLiveList();
		
		mChannelList = (ListView)findViewById(R.id.list_view_channels);
		Spinner spChanneList = (Spinner)findViewById(R.id.spinner_channel_list);
		
		// The layout may or may not hold a channel ListView. Without one, a Spinner of channel
		// names is filled from the same mList.
		if( mChannelList != null ) {
			mChannelAdapter = new ChannelListAdapter(this, R.layout.list_item_channellist);
			mChannelList.setAdapter(mChannelAdapter);
			mChannelList.setOnItemClickListener(mChannelListItemClickListener);
		} else {
			// Use Spinner instead channel list when channel list not supported
			ArrayList<String> channels = new ArrayList<String>();
			for( int i = 0; i < mList.size(); i++) {
				channels.add(mList.get(i).getName());
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, channels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spChanneList.setAdapter(adapter);
			spChanneList.setOnItemSelectedListener(mChannelSpinnerSelectedListener);
		}

		// The saved week day is restored here. A channel index in the launching intent's
		// CURRENT_CHANNEL bundle overrides the saved channel index.
		if( savedInstanceState != null ) {
			channelIndex = savedInstanceState.getInt(GuideInfoActivity.CHANNEL_INDEX);
			mCurrentWeekDay = savedInstanceState.getInt(WEEK_DAY);
		} 
		
		Bundle extras = getIntent().getExtras();
		if( extras != null ) {
			Bundle b = extras.getBundle(GuideInfoActivity.CURRENT_CHANNEL);
			if( b != null ) {
				channelIndex = b.getInt(GuideInfoActivity.CHANNEL_INDEX);
			}
		}
		// This throws if channelIndex is outside mList, including when mList is empty.
		CNSeriesInfo item = mList.get(channelIndex);
		
		mChannelName = (TextView)findViewById(R.id.text_view_channel_title);
		if( mChannelName != null ) {
			mChannelName.setText(item.getName());
		}
		
		mProgramList = (ListView)findViewById(R.id.list_view_programes);
		mProgramAdapter = new ProgramListAdapter(this, R.layout.list_item_programlist);
		mProgramList.setAdapter(mProgramAdapter);

		mProgramList.setOnItemClickListener(mProgramListItemClickListener);
		
		mProgramTitle = (TextView)findViewById(R.id.text_view_guide_title); 
		
		mTextViewNoGuide = (TextView)findViewById(R.id.listview_empty);
		mImageButtonGuidePlay = (ImageButton)findViewById(R.id.button_no_guide_play);
		mImageButtonGuidePlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPlayerActitiy();
			}
		});
		
		ImageButton btnPrevDay = (ImageButton)findViewById(R.id.button_prev_day);
		btnPrevDay.setOnClickListener(mButtonClickListener);
		ImageButton btnNextDay = (ImageButton)findViewById(R.id.button_next_day);
		btnNextDay.setOnClickListener(mButtonClickListener);
		ImageButton btnWeek = (ImageButton)findViewById(R.id.button_select_week);
		btnWeek.setOnClickListener(mButtonClickListener);
					
		// A restored non-zero day is kept; otherwise the guide starts on today's week day.
		if( mCurrentWeekDay == 0 ) {
			mCurrentWeekDay = Utils.getWeekDay(System.currentTimeMillis());
		}
		
		// In spinner mode the guide loads through the spinner's selection listener, which calls
		// selectChannel. In list mode selectChannel is called directly and the list is scrolled to
		// the channel.
		if( spChanneList != null ) {
			spChanneList.setSelection(channelIndex);
		} else {
			selectChannel(channelIndex, mCurrentWeekDay);
			mChannelList.setSelection(channelIndex);
		}
	}
	
	/**
	 * Updates the day heading, channel title and channel highlight. It then either shows the "no
	 * guide" views or starts a guide download whose result arrives in mGuideDownloadListener.
	 */
	private void selectChannel(int channelIndex, int weekDay) {
		mCurrentWeekDay = weekDay;
		refreshProgramTime();
		// channel name
		CNSeriesInfo item = mList.get(channelIndex);
		String guideId  = item.getGuide();
		mCurrentChannelPosition = channelIndex;

		if( mChannelName != null ) {
			mChannelName.setText(item.getName());
		}

		// Redraws the channel list so the highlight moves to the new mCurrentChannelPosition.
		if( mChannelAdapter != null ) {
			mChannelAdapter.notifyDataSetChanged();
		}

		// A null or empty guide id means the channel has no guide, so only the empty text and a
		// direct play button are shown.
		if( guideId == null || guideId.length() <= 0 ) {
			mTextViewNoGuide.setVisibility(View.VISIBLE);
			mImageButtonGuidePlay.setVisibility(View.VISIBLE);
			mProgramList.setVisibility(View.GONE);
		} else {
			mTextViewNoGuide.setVisibility(View.GONE);
			mImageButtonGuidePlay.setVisibility(View.GONE);
			mProgramList.setVisibility(View.VISIBLE);
			
			GuideDataManager gdManager = new GuideDataManager();
			gdManager.getGuideInfo(guideId, weekDay, true, item, mGuideDownloadListener);
		}
	}
	
	private void refreshProgramTime() {
		// Heading shows the weekday of the time Utils.getTimeFormWeekDay derives from
		// mCurrentWeekDay.
		String dateStr = DateUtils.formatDateTime(this, Utils.getTimeFormWeekDay(mCurrentWeekDay), DateUtils.FORMAT_SHOW_WEEKDAY);
		
		mProgramTitle.setText(dateStr);	
	}
	
	private void startPlayerActitiy() {
		// In dialog mode the caller does the playing: RESULT_OK carries CHANNEL_INDEX and this
		// activity finishes.
		if( mDialogMode ) {
			// Dialog mode
			Intent intent = new Intent();
			intent.putExtra(GuideInfoActivity.CHANNEL_INDEX, mCurrentChannelPosition);
			
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(GuideInfoActivity.this, PlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", mCurrentChannelPosition);
			bundle.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);
			
			intent.putExtra("playlist", bundle);
			startActivity(intent);
		}
	}
	
	/**
	 * Steps one day without wrapping. For example, on day 7 "next" does nothing, and on day 1
	 * "previous" does nothing.
	 */
	private void nextOrPrevDay(boolean next) {
		// check valid range of week day (1..7)
		if( next && mCurrentWeekDay >= 7 ) {
			return;
		} else if( next == false && mCurrentWeekDay <= 1 ) {
			return;
		}
		if( next ) {
			mCurrentWeekDay++;
		} else {
			mCurrentWeekDay--;
		}
		selectChannel(mCurrentChannelPosition, mCurrentWeekDay);
	}
	
	private void showSelectDayDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_select_week);
		// The checked item is mCurrentWeekDay - 1, and a choice at index which is stored as which
		// + 1. For example, picking the first entry (Monday) loads day 1.
		builder.setSingleChoiceItems(WEEK_DAY_NAMES, mCurrentWeekDay - 1, new DialogInterface.OnClickListener() {		
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectChannel(mCurrentChannelPosition, which + 1);
				// The dialog is closed by hand, because a single-choice click does not dismiss it.
				mWeekDayDlg.dismiss();
			}
		});
		mWeekDayDlg = builder.create();
		mWeekDayDlg.show();
	}

	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
	    // Always call the superclass so it can restore the view hierarchy
		Log.d(TAG, "onRestoreInstanceState");
	    super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstanceState");
		// onCreate reads both values back from this bundle on re-creation.
		outState.putInt(GuideInfoActivity.CHANNEL_INDEX, mCurrentChannelPosition);
		outState.putInt(WEEK_DAY, mCurrentWeekDay);
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Backed directly by the activity's mList rather than by the ArrayAdapter's own storage, so
	 * getCount and getItem are overridden to read it.
	 */
	private class ChannelListAdapter extends ArrayAdapter<CNSeriesInfo> {		
		public ChannelListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public CNSeriesInfo getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position; 
		}

		/**
		 * Reuses convertView and its ViewHolder tag to avoid inflating and looking up views again.
		 * The row at mCurrentChannelPosition gets the highlight color.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder = null;
			if( convertView == null ) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.list_item_channellist, parent, false);
				holder = new ViewHolder();

				holder.name = (TextView)v.findViewById(R.id.text_view_channel_name);

				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}

			final CNSeriesInfo cni = getItem(position); 
			holder.name.setText(cni.getName());
			if( mCurrentChannelPosition == position ) {
				holder.name.setTextColor(GuideInfoActivity.this.getResources().getColor(R.color.actionbar_text));
			} else {
				holder.name.setTextColor(GuideInfoActivity.this.getResources().getColor(R.color.primary_text_light));				
			}
			
			return v;
		}

		private class ViewHolder {
			TextView name;
		}
	}
	
	
	/**
	 * Backed by the activity's mGuides field. It also keeps a local copy of the remind list, which
	 * is used to tell whether a program already has a reminder.
	 */
	private class ProgramListAdapter extends ArrayAdapter<GuideInfo> {
		private ArrayList<RemindItem> mRemindList;
		
		public ProgramListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			
			DataProviderManager dpManager = DataProviderManager.getInstance();
			mRemindList = dpManager.getRemindList(); 
		}

		@Override
		public int getCount() {
			return mGuides.size();
		}

		@Override
		public GuideInfo getItem(int position) {
			return mGuides.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position; 
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			ViewHolder holder = null;
			if( convertView == null ) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				v = inflater.inflate(R.layout.list_item_programlist, parent, false);
				holder = new ViewHolder();

				holder.play_now = (ImageView)v.findViewById(R.id.image_view_play_now);
				holder.start_time = (TextView)v.findViewById(R.id.text_view_start_time);
				holder.program_name= (TextView)v.findViewById(R.id.text_view_program);
				holder.playing_progress = (ProgressBar)v.findViewById(R.id.progress_bar_playing);
				holder.remind_record= (ToggleButton)v.findViewById(R.id.remind_record);

				v.setTag(holder);
			} else {
				v = convertView;
				holder = (ViewHolder)v.getTag();
			}
			
			final GuideInfo gi = getItem(position);
			
			Time t = new Time();
			t.set(gi.getStartTime());
			
			// Start time is formatted as zero-padded local hour and minute, for example 07:05.
			holder.start_time.setText(String.format("%02d:%02d", t.hour, t.minute));
			holder.program_name.setText(gi.getProgramName());
			
			holder.remind_record.setTag(gi);
			holder.remind_record.setOnClickListener(mRemindRecordClick);
			
			// Airing row: a play icon and a progress bar, and no reminder toggle.
			if( mCurrentGuideInfo != null && gi.getStartTime() == mCurrentGuideInfo.getStartTime() ) {
				holder.play_now.setVisibility(View.VISIBLE);
				holder.playing_progress.setVisibility(View.VISIBLE);
				
				// Progress is elapsed time over the program's length, where the length is taken up
				// to the next row's start. For example, a program from 20:00 to 21:00 viewed at
				// 20:15 gives 15*100/60 = 25.
				long played_time = System.currentTimeMillis() - gi.getStartTime();
				long duration = -1;
				
				if( (position+1) < getCount() ) {
					duration = getItem(position+1).getStartTime() - gi.getStartTime();
				} else {
					// The last row has no next start, so its length runs to Utils.getToday() plus
					// one day.
					duration = Utils.getToday() + DateUtils.DAY_IN_MILLIS - gi.getStartTime();
				}
				
				// Guards against division by zero or a negative length when start times are equal
				// or out of order.
				if( duration <= 0) duration = 10000;	// set default duration
				
				holder.playing_progress.setProgress((int)(played_time * 100 / duration));
				
				int color = GuideInfoActivity.this.getResources().getColor(R.color.actionbar_text); 
				holder.start_time.setTextColor(color);
				holder.program_name.setTextColor(color);
				
				holder.remind_record.setVisibility(View.GONE);
			} else {
				// Only programs that start after the airing one (or after now, when none is known to
				// be airing) can get a reminder. Past ones hide the toggle.
				if( gi.getStartTime() > (mCurrentGuideInfo != null ? mCurrentGuideInfo.getStartTime() : System.currentTimeMillis()) ) {
					holder.remind_record.setVisibility(View.VISIBLE);
					boolean isChecked = false;
					if( getRemindedItemId(gi.getStartTime()) != -1 ) {
						isChecked = true;
					}
					holder.remind_record.setChecked(isChecked);
					
					TextPaint paint = holder.remind_record.getPaint();
					paint.setFakeBoldText(isChecked);	
				} else {
					holder.remind_record.setVisibility(View.GONE);
				}
				
				
				holder.play_now.setVisibility(View.INVISIBLE);
				holder.playing_progress.setVisibility(View.GONE);

				int color = GuideInfoActivity.this.getResources().getColor(R.color.gray); 
				holder.start_time.setTextColor(color);
				holder.program_name.setTextColor(color);
			}
			
			return v;
		}

		private class ViewHolder {
			public ImageView play_now;
			public TextView start_time;
			public TextView program_name;
			public ProgressBar playing_progress;
			public ToggleButton remind_record;
		}

		/**
		 * Toggles a reminder for the tapped program, which is stored in the view's tag by getView.
		 * The bold text is set to the new state: bold when a reminder is being added (no existing
		 * id), plain when one is removed.
		 */
		private View.OnClickListener mRemindRecordClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GuideInfo gi = (GuideInfo) v.getTag();
				CNSeriesInfo si = mList.get(mCurrentChannelPosition);
				
				if( mCurrentGuideInfo != null && gi.getStartTime() == mCurrentGuideInfo.getStartTime() ) {
					// Program is now playing, just record 
					recordProgram(si);
				} else {
					final long startTime = gi.getStartTime(); 
					int itemId = getRemindedItemId(startTime);

					final ToggleButton tb = (ToggleButton)v;
					tb.getPaint().setFakeBoldText(itemId == -1);
					
					if( itemId == -1 ) {
						remindProgram(startTime, gi.getProgramName(), si.getSeriesId());
					} else {
						// The same id serves as the notification id and the remind-list id, so
						// both are removed with it.
						RemindNotification rn = new RemindNotification();
						rn.cancelNotification(getContext(), itemId);

						DataProviderManager dpManager = DataProviderManager.getInstance();
						dpManager.removeItemFromRemindList(itemId);
						// After a removal the local list is reloaded from the manager. After an
						// addition, remindProgram appends to it instead.
						mRemindList = dpManager.getRemindList();
					}
				}
		   }
			
		};
		
		/**
		 * Returns the id of the reminder matching the current channel's series id and this exact
		 * start time, or -1 if there is none.
		 */
		private int getRemindedItemId(long startTime) {
			CNSeriesInfo si = mList.get(mCurrentChannelPosition);
			long seriesId = si.getSeriesId();
			
			for( RemindItem item : mRemindList ) {
				if( item.getSeriesInfoId() == seriesId && item.getStartTime() ==  startTime ) { 
					return item.getId();
				}
			}
			return -1;
		}
		
		private void recordProgram(CNSeriesInfo si) {
			
		}
		
		/**
		 * The id returned by the manager is used both as the RemindItem id and as the notification
		 * id, which lets a later cancel find both.
		 */
		private void remindProgram(long startTime, String programName, long seriesId) { 
			DataProviderManager dpManager = DataProviderManager.getInstance();
			RemindItem item = new RemindItem(seriesId, startTime);
			int remindId = dpManager.addItemToRemindList(item);
			item.setId(remindId);
			mRemindList.add(item);
			
			Bundle extras = new Bundle();
			// The notification is set for one minute before the program starts.
			extras.putLong("time", startTime - DateUtils.MINUTE_IN_MILLIS);	// noti 1min before
			extras.putString("programName", programName);
			extras.putInt("notificationId", remindId);
			extras.putLong("seriesId", seriesId);
			
			RemindNotification rn = new RemindNotification();
			rn.setNotification(getContext(), extras);
		}
		
		
	}
	
}
