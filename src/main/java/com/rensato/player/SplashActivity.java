/*
 * Shows an animated splash screen while two data requests run, then opens MainActivity. The
 * classify request reports to the activity itself, and its completion starts the movie
 * recommendations request, whose own listener shows the last frame and opens the main screen. A
 * 500 ms timer cycles the splash frames and opens the main screen anyway after about 3.5 seconds,
 * whichever comes first. stopWaiting, also called from onDestroy, halts the timer and interrupts
 * both requests.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rensato.player.common.Connectivity;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.MediaItem;

public class SplashActivity extends Activity implements RequestListener {
	private DataProviderManager mDataProviderManager = DataProviderManager.getInstance();
	private InterruptTask mCurGetDataTask = null;
	private InterruptTask mCurGetClassifyTask = null;
	private Handler mSplashHandler = null;
	private Runnable mSplashRunnable = null;
	/**
	 * Rises by 500 per timer tick, and once past 3000 the timer stops waiting and opens the main
	 * screen.
	 */
	private int mSplashElapsedTime = 0;
	private int mSplashImageIndex = 0;
	private ImageView iv_splash = null;
	/**
	 * Seven frames: the timer shows indices 0 to 5 in turn, and index 6 appears only when the
	 * recommendations arrive.
	 */
	private int SplashResource[] = { R.drawable.splash0, R.drawable.splash1, R.drawable.splash2, R.drawable.splash3,
			R.drawable.splash4, R.drawable.splash5, R.drawable.splash6 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.hideStatusBar();
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE); // 隐藏标题栏
		setContentView(R.layout.activity_splash);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to false, so without the setting no dialog is shown and loading starts at once.
		boolean need3GNetworkTips = prefs.getBoolean("pref_key_notify_3g", false);
		// The confirmation appears only on a live connection that is not Wi-Fi.
		if (need3GNetworkTips && Connectivity.isConnected(this) && !Connectivity.isConnectedWiFi(this)) {
			ConfirmDialog dialog = new ConfirmDialog(this, R.drawable.icon, R.string.hint,
					getString(R.string.dialog_3g_tips_title), R.string.dialog_button_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirming starts the same loading as the no-dialog path, while any
							// other button releases downloads and closes the screen.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								iv_splash = (ImageView) findViewById(R.id.iv_splash);
								mCurGetClassifyTask = mDataProviderManager.getClassifyAndTopRecommendations(DataProviderManager.GET_DATA_TYPE_GET_AND_CATCH,
										SplashActivity.this, null);
								waiting();
							} else {
								DownloadManager manager = DownloadManager.getInstance();
								manager.releaseDownload();
								SplashActivity.this.finish();
							}
						}
					});
			// Not cancellable, so loading or closing happens only after the user picks a button.
			dialog.setCancelable(false);
			dialog.show();
		} else {
			iv_splash = (ImageView) findViewById(R.id.iv_splash);
			mCurGetClassifyTask = mDataProviderManager.getClassifyAndTopRecommendations(DataProviderManager.GET_DATA_TYPE_GET_AND_CATCH, this,
					null);
			waiting();
		}
	}

	@Override
	public void onGetDataComplete(Object result, Object state) {
		// Reached when the classify request completes; it chains the first page of movie
		// recommendations from offset 0, reported to getRecommendationsListener.
		mCurGetDataTask = mDataProviderManager.getRecommendations(DataProviderManager.GET_DATA_TYPE_GET_AND_CATCH,
				MediaItem.CHANNEL_ID_MOVIE, 0L, mDataProviderManager.getCountPerPage(),
				getRecommendationsListener, null);
	}

	@Override
	public void onDataChanged(int change) {
	}

	@Override
	public boolean onException(Exception exception, Object state) {
		return false;
	}

	private void waiting() {
		mSplashHandler = new Handler();
		mSplashRunnable = new Runnable() {

			public void run() {
				mSplashElapsedTime += 500;
				// Trace: the ticks at 500 to 3000 show frames 0 to 5, and the tick at 3500 stops
				// waiting and opens the main screen.
				if (mSplashElapsedTime <= 3000) {
					iv_splash.setImageResource(SplashResource[mSplashImageIndex]);
					mSplashImageIndex++;
					// Wraps the frame index, though with only six frame ticks it never reaches the
					// array length.
					if (mSplashImageIndex == SplashResource.length) {
						mSplashImageIndex = 0;
					}
					mSplashHandler.postDelayed(this, 500);
				} else {
					stopWaiting();
					startMain();
				}
			}
		};
		mSplashHandler.postDelayed(mSplashRunnable, 500);
	}

	@Override
	protected void onDestroy() {
		stopWaiting();
		super.onDestroy();
	}

	// Stops the splash timer and both requests, at its end or when the screen goes first.
	private void stopWaiting() {
		if (mSplashHandler != null) {
			mSplashHandler.removeCallbacks(mSplashRunnable);
		}
		if (mCurGetClassifyTask != null) {
			mCurGetClassifyTask.interrupt();
		}
		if (mCurGetDataTask != null) {
			mCurGetDataTask.interrupt();
		}
	}

	private RequestListener getRecommendationsListener = new RequestListener() {

		@Override
		public void onGetDataComplete(Object result, Object state) {
			// Shows the final frame and removes the timer callback so it cannot call startMain a
			// second time.
			iv_splash.setImageResource(SplashResource[6]);
			mSplashHandler.removeCallbacks(mSplashRunnable);
			startMain();
		}

		@Override
		public void onDataChanged(int change) {
		}

		@Override
		public boolean onException(Exception exception, Object state) {
			return false;
		}

	};

	/**
	 * Finishing takes the splash off the back stack, and onDestroy then stops anything still
	 * pending.
	 */
	private void startMain() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // 隐藏状态栏
		getWindow().setAttributes(attrs);
	}
}
