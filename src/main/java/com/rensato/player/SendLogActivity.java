/*
 * Collects the device log and hands it, along with a subject and description the user typed, to
 * another app through a send intent. onCreate builds the outgoing intent from the extras of a
 * SEND_LOG start intent and copies the log options into fields. The text watchers keep the OK
 * button disabled until both fields hold non-blank text. OK either runs CollectLogTask, which
 * executes logcat in the background and passes its output to sendMail, or calls sendMail directly
 * with no log. sendMail trims and decorates the log, fills in the intent, opens a chooser and
 * finishes the activity, and pausing cancels a running collection and its progress dialog.
 */
package com.rensato.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.rensato.player.stream.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class SendLogActivity extends Activity {

	public static final String TAG = "com.xtralogic.android.logcollector";

	public static final String ACTION_SEND_LOG = "com.rensato.intent.action.SEND_LOG";
	/**
	 * Extra keys read from the starting intent: the send action is required, and the rest are
	 * optional and stay null when absent.
	 */
	public static final String EXTRA_SEND_INTENT_ACTION = "com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION";
	public static final String EXTRA_DATA = "com.xtralogic.logcollector.intent.extra.DATA";
	public static final String EXTRA_ADDITIONAL_INFO = "com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO";
	public static final String EXTRA_FILTER_SPECS = "com.xtralogic.logcollector.intent.extra.FILTER_SPECS";
	public static final String EXTRA_FORMAT = "com.xtralogic.logcollector.intent.extra.FORMAT";
	public static final String EXTRA_BUFFER = "com.xtralogic.logcollector.intent.extra.BUFFER";
	public static final String EXTRA_LOG_FILE = "com.xtralogic.logcollector.intent.extra.LOG_FILE";
	public static final String EXTRA_SHOW_UI = "com.xtralogic.logcollector.intent.extra.SHOW_UI";

	private String[] mFilterSpecs;
	private String mAdditonalInfo;
	private CollectLogTask mCollectLogTask;
	private EditText mEditTextSubject;
	private EditText mEditTextDescription;
	private ProgressDialog mProgressDialog;
	private Button mButtonOK;
	/**
	 * Built in onCreate only when the start action is ACTION_SEND_LOG and a send action extra is
	 * given; sendMail fills in type, subject, text and stream before launching it.
	 */
	private Intent mSendIntent;
	private String mFormat;
	private String mBuffer;
	private String mLogFile;

	//Maximum of 100,000 characters per message
	final int MAX_LOG_MESSAGE_LENGTH = 100000; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_send_log);

		this.initUIControls();

		mSendIntent = null;
		Intent startingIntent = getIntent();

		// get starting intent, parse it, extract data if any
		String action = startingIntent.getAction();
		// Any other start action leaves mSendIntent null and every log option unset.
		if (ACTION_SEND_LOG.equals(action)) {
			String sendIntentAction = startingIntent.getStringExtra(EXTRA_SEND_INTENT_ACTION);
			if (sendIntentAction == null) {
				Log.e("AndroidLogCollector", "Quiting, EXTRA_SEND_INTENT_ACTION is not supplied");
				// finish only schedules the close, so onCreate still returns normally with
				// mSendIntent left null.
				finish();
			} else {
				mSendIntent = new Intent(sendIntentAction);
				Uri data = startingIntent.getParcelableExtra(EXTRA_DATA);
				if (data != null) {
					mSendIntent.setData(data);
				}
				String[] recipients = startingIntent.getStringArrayExtra(Intent.EXTRA_EMAIL);
				if (recipients != null) {
					mSendIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
				}
				String[] cc_recipients = startingIntent.getStringArrayExtra(Intent.EXTRA_CC);
				if (cc_recipients != null) {
					mSendIntent.putExtra(Intent.EXTRA_CC, cc_recipients);
				}
				String[] bcc_recipients = startingIntent.getStringArrayExtra(Intent.EXTRA_BCC);
				if (bcc_recipients != null) {
					mSendIntent.putExtra(Intent.EXTRA_BCC, bcc_recipients);
				}
				String subject = startingIntent.getStringExtra(Intent.EXTRA_SUBJECT);
				if (subject != null) {
					mSendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					// Setting the text fires mTextWatcherSubject, but OK becomes enabled only if
					// the description also holds non-blank text.
					mEditTextSubject.setText(subject);
				}
				// These fields become logcat arguments in collectAndSendLog, and mLogFile and
				// mAdditonalInfo are also used by sendMail.
				mLogFile = startingIntent.getStringExtra(EXTRA_LOG_FILE);
				mAdditonalInfo = startingIntent.getStringExtra(EXTRA_ADDITIONAL_INFO);
				mFilterSpecs = startingIntent.getStringArrayExtra(EXTRA_FILTER_SPECS);
				mFormat = startingIntent.getStringExtra(EXTRA_FORMAT);
				mBuffer = startingIntent.getStringExtra(EXTRA_BUFFER);
			}
		}
	}

	private void initUIControls() {
		mEditTextSubject = (EditText) this.findViewById(R.id.editTextTitle);
		mEditTextSubject.addTextChangedListener(this.mTextWatcherSubject);

		mEditTextDescription = (EditText) this.findViewById(R.id.editTextDescription);
		mEditTextDescription.addTextChangedListener(mTextWatcherDesription);
		mEditTextDescription.setOnFocusChangeListener(mEditTextFocusChangeListener);
		// The focus listener is attached first, so this focus request already forces the soft
		// keyboard visible.
		mEditTextDescription.requestFocus();

		mButtonOK = (Button) this.findViewById(R.id.send_log_ok_button);
		// Starts disabled, and the two text watchers enable it once both fields hold non-blank
		// text.
		mButtonOK.setEnabled(false);
		mButtonOK.setOnClickListener(this.mOKClickListener);

		Button buttonCancel = (Button) this.findViewById(R.id.send_log_cancel_button);
		buttonCancel.setOnClickListener(this.mCancelClickListener);

	}

	private TextWatcher mTextWatcherSubject = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String subject = s.toString();
			// The event carries only the subject's text, so the description is read from its view
			// to test both; for example, subject "Crash" with description "   " gives false
			// because trimming leaves the description empty.
			String description = mEditTextDescription.getText().toString();
			mButtonOK.setEnabled((subject.trim().length() > 0) && (description.trim().length() > 0));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher mTextWatcherDesription = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String description = s.toString();
			// Mirror of the subject watcher, reading the subject from its view instead.
			String subject = mEditTextSubject.getText().toString();
			mButtonOK.setEnabled((subject.trim().length() > 0) && (description.trim().length() > 0));
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnClickListener mOKClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			final CheckBox cbSendLog = (CheckBox) SendLogActivity.this.findViewById(R.id.checkBoxCollectLog);
			// Unchecked skips logcat entirely: sendMail gets null and sends only the additional
			// info and description.
			if (cbSendLog.isChecked()) {
				SendLogActivity.this.collectAndSendLog();
			} else {
				SendLogActivity.this.sendMail(null);
			}
		}

	};

	private View.OnClickListener mCancelClickListener = new View.OnClickListener() {

		public void onClick(View v) {
			SendLogActivity.this.finish();
		}

	};

	// show the soft keyboard when the description gets focus
	private View.OnFocusChangeListener mEditTextFocusChangeListener = new View.OnFocusChangeListener() {

		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				SendLogActivity.this.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
		}

	};

	/**
	 * Turns the options from the start intent into logcat arguments in a fixed order, and
	 * CollectLogTask puts "logcat -d" in front of them. For example, format "time" and buffer
	 * "main" with no file or filters give "logcat -d -v time -b main". Filter specs go last, one
	 * argument each.
	 */
	void collectAndSendLog() {
		ArrayList<String> commandLine = new ArrayList<String>();

		if (mFormat != null) {
			commandLine.add("-v");
			commandLine.add(mFormat);
		}
		if (mBuffer != null) {
			commandLine.add("-b");
			commandLine.add(mBuffer);
		}
		if (mLogFile != null) {
			commandLine.add("-f");
			commandLine.add(mLogFile);
		}
		if (mFilterSpecs != null) {
			for (String filterSpec : mFilterSpecs) {
				commandLine.add(filterSpec);
			}
		}
		// The task reference is kept so cancellCollectTask can stop it on pause or when the
		// progress dialog is cancelled.
		this.mCollectLogTask = (CollectLogTask) new CollectLogTask().execute(commandLine);
	}

	/**
	 * Receives either the collected log or null when the user opted out, then fills in the send
	 * intent, opens a chooser and closes the activity. With a log, the final text is the
	 * additional info, a line separator, the log tail and then the description.
	 */
	void sendMail(StringBuilder log) {
		if (log != null) {
			// keep only the tail of the log
			int offset = Math.max(log.length() - MAX_LOG_MESSAGE_LENGTH, 0);
			// For a 150,000-character log the offset is 50,000, so the first 50,000 characters go
			// and the newest 100,000 remain; at 80,000 characters the offset is 0 and nothing is
			// removed.
			if (offset > 0) {
				log.delete(0, offset);
			}

			// Inserted after trimming, so the additional info is never cut off and does not count
			// toward the limit; the separator goes in first so it ends up between the info and the
			// log.
			if (mAdditonalInfo != null) {
				log.insert(0, Constants.LINE_SEPARATOR);
				log.insert(0, mAdditonalInfo);
			}
			if (mLogFile != null) {
				mSendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mLogFile));
			}
		}

		mSendIntent.setType("text/plain");

		mSendIntent.putExtra(Intent.EXTRA_SUBJECT, this.mEditTextSubject.getText().toString());

		String description = mEditTextDescription.getText().toString();
		if (log != null) {
			mSendIntent.putExtra(Intent.EXTRA_TEXT, log.toString() + description);
		} else {
			// Without a log, the additional info is joined directly to the description with no
			// separator.
			mSendIntent.putExtra(Intent.EXTRA_TEXT, (mAdditonalInfo != null ? mAdditonalInfo : "") + description);
		}

		// The chooser lets the user pick the receiving app, and the activity finishes right after
		// starting it.
		this.startActivity(Intent.createChooser(mSendIntent, this.getString(R.string.chooser_title)));

		// The progress dialog exists only on the collection path, so it is dismissed only when a
		// log was passed in.
		if (log != null) {
			dismissProgressDialog();
		}
		finish();
	}

	void showErrorDialog(String message) {
		new AlertDialog.Builder(this).setTitle(this.getString(R.string.app_name)).setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						SendLogActivity.this.finish();
					}
				}).show();
	}

	void showProgressDialog(String message) {
		mProgressDialog = new ProgressDialog(this);
		// spinner (wheel) style dialog
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setMessage(message);
		mProgressDialog.setCancelable(true);
		// Backing out of the spinner stops the collection and closes the screen, so nothing is
		// sent.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				SendLogActivity.this.cancellCollectTask();
				SendLogActivity.this.finish();
			}
		});
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if ((mProgressDialog != null) && (mProgressDialog.isShowing())) {
			mProgressDialog.dismiss();
			// Cleared so that a later call, such as from onPause after sendMail, does nothing.
			mProgressDialog = null;
		}
	}

	void cancellCollectTask() {
		// Only a running task is cancelled; cancel(true) may interrupt the background thread, and
		// a cancelled AsyncTask does not reach onPostExecute, so sendMail is not called.
		if ((mCollectLogTask != null) && (mCollectLogTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mCollectLogTask.cancel(true);
			mCollectLogTask = null;
		}
	}

	@Override
	protected void onPause() {
		// Leaving the screen while logcat runs drops the collection and its dialog rather than
		// sending later.
		cancellCollectTask();
		dismissProgressDialog();
		super.onPause();
	}

	private class CollectLogTask extends AsyncTask<ArrayList<String>, Void, StringBuilder> {

		@Override
		protected void onPreExecute() {
			SendLogActivity.this.showProgressDialog(SendLogActivity.this
					.getString(R.string.acquiring_log_progress_dialog_message));
		}

		@Override
		protected StringBuilder doInBackground(ArrayList<String>... params) {
			StringBuilder log = new StringBuilder();
			try {
				ArrayList<String> commandLine = new ArrayList<String>();
				commandLine.add("logcat");
				commandLine.add("-d");
				// The arguments from collectAndSendLog arrive as the single vararg element, and
				// without them plain "logcat -d" runs.
				ArrayList<String> settings = (params != null && params.length > 0) ? params[0] : null;
				if (settings != null) {
					commandLine.addAll(settings);
				}
				java.lang.Process process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

				String line;
				try {
					// Each line is followed by Constants.LINE_SEPARATOR, so a non-empty log always
					// ends with a separator.
					while ((line = bufferedReader.readLine()) != null) {
						log.append(line);
						log.append(Constants.LINE_SEPARATOR);
					}
				} finally {
					// Closing the reader and destroying the process happen even if reading fails
					// partway.
					bufferedReader.close();
					process.destroy();
				}
			} catch (IOException e) {
				// On failure, the log gathered so far, possibly empty, is still returned and sent.
				Log.e("AndroidLogCollector", "CollectLogTask.doInBackground failed", e);
			}
			return log;

		}

		@Override
		protected void onPostExecute(StringBuilder log) {
			// Runs on the main thread, so sendMail can touch views and start the chooser.
			sendMail(log);
		}

	}
}
