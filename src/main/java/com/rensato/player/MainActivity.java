/*
 * Hosts the app's five-tab main screen and decides what happens at startup. A first run opens a
 * new-user screen; later runs show the changelog once per version. If the codec library file is
 * missing, it empties the files directory and offers to fetch the package: CheckUpdate and
 * DownloadFile report through one Handler, whose messages drive the progress dialog, the download
 * and the zip extraction. A launch that carries a data URI is handed to PlayerActivity, and its
 * result decides whether to offer saving the stream before quitting. Listeners on
 * DataProviderManager keep counts shown as badges on the following and offline tabs, and opening
 * either tab clears its count.
 */
package com.rensato.player;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.player.common.BadgeView;
import com.rensato.player.common.LibraryName;
import com.rensato.player.common.RemindNotification;
import com.rensato.player.common.SystemUtility;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.SampleDataChangeListener;
import com.rensato.player.stream.MediaItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class MainActivity extends TabActivity
{
	private static final String TAG = "MainActivity";
	/**
	 * Request codes that tell onActivityResult which started activity has returned.
	 */
	private final static int REQUEST_CODE_PLAY_EXTRACT = 1001;
	private final static int REQUEST_CODE_NEWUSER = 1002;	
	
	/**
	 * State of the codec download flow, set in order by checkCodecPack, the handler's new-version
	 * message and startDownload; the handler reads mUpdate and mDownload, so each must be assigned
	 * before its messages arrive.
	 */
	private Handler mHandler = null;
	private CheckUpdate mUpdate = null;
	private String mCodecUrl = null;
	private ProgressDialog mProgressDialog = null;
	private DownloadFile mDownload = null;
	
	private GoogleAnalyticsTracker mTracker = GoogleAnalyticsTracker.getInstance();
	
	private DataProviderManager mDataManager = DataProviderManager.getInstance();
	
	public static final String DOWNLOADING_INTENT = "com.rensato.downloading"; 
	
	/**
	 * Badge counters; each listener callback moves them by one, and switching to the matching tab
	 * resets them to zero.
	 */
	private int mFavoriteRemindCount = 0;
	private int mDownloadedRemindCount = 0;
	private BadgeView bdgViewFollowing = null;
	private BadgeView bdgViewOffline = null;
	
	/**
	 * -1 means no type is chosen; setTbType stores a type and jumps to tab index 1, and
	 * resetTbTypeId restores -1.
	 */
	private int mChannelTypeId = -1;
	private int isNewUser;
	
	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		SharedPreferences prefs = getSharedPreferences("isNewUserData", MODE_PRIVATE);
		
		// A missing key reads as 0, so a fresh install counts as a new user.
		isNewUser = prefs.getInt("isNewUserInt", 0);
		
		if(isNewUser == 0){
			Intent newUserIntent = new Intent(this, NewUserView.class);
			// The result comes back in onActivityResult, which shows the changelog on RESULT_OK
			// and quits otherwise.
			startActivityForResult(newUserIntent, REQUEST_CODE_NEWUSER);
		}
		else{
			showWhatIsNew();
		}
		
		// Registered for the activity's lifetime and removed again in onDestroy.
		mDataManager.addFavoriteChangeListener(favoriteChangeListener);
		mDataManager.addOfflineChangeListener(downloadedChangeListener);	
		
		
		// Analytics failures are only logged, so they never stop the screen from being built.
		try{
			mTracker.start("UA-00000000-0", this);
			mTracker.setCustomVar(3, "user", Utils.getUniqueDeviceId(this), 2);
			mTracker.trackPageView("/Main");
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
		
		setUpTabs();
		
		setTabChangeListener();
		
		// When the codec file is missing, this shows the download dialog and returns false, so an
		// incoming data URI is not played on this launch.
		if(checkDsPlayerVersion()) {// codec package is satisfied, return true
			getPathParams();
		}
		getRemindParam(getIntent());		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		getRemindParam(intent);
	}
	
	/**
	 * Called from both onCreate and onNewIntent, so a reminder notification starts playback
	 * whether or not the activity already exists.
	 */
	private void getRemindParam(Intent intent) {
		if(intent == null || intent.getAction() == null) {
			return;
		}
		
		if(intent.getAction().equalsIgnoreCase(RemindNotification.RemindAction)) {
			Bundle extra = intent.getExtras();
			long time = extra.getLong("time");
			
			// Offset one minute, just cause we could not ensure real remind time as we expected
			DataProviderManager dataProvider = DataProviderManager.getInstance();
			dataProvider.removeItemsFromRemindList(time + 60000);
			
			Intent playIntent = new Intent(this, PlayerActivity.class);
			
			Bundle data = new Bundle();
			// index always set to 0,if play from TV series list, then index will set to selected eposide index 
			data.putInt("index", 0);
			data.putInt("decode_mode", 0);
			data.putInt("count", 1);
			data.putLong("series_id", extra.getLong("seriesId"));
			// The reminder plays as a single live item: count 1, index 0, live channel id.
			data.putInt("top_classify_id", MediaItem.CHANNEL_ID_LIVE);
			
			// The whole bundle travels as one extra named net_video_url rather than as separate
			// extras.
			playIntent.putExtra("net_video_url", data);
			
			startActivity(playIntent);
		}
	}
	
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		boolean ret = false;
		
		// Back never leaves directly; it asks for confirmation, and all other keys keep their
		// default handling.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			askQuitApp(); 	
			ret = true;
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}
	
	private void askQuitApp() {
		ConfirmDialog confirm = new ConfirmDialog(this, R.drawable.icon, 
				R.string.hint, getString(R.string.exit_dialog_message),
				R.string.dialog_button_ok,
				new DialogInterface.OnClickListener()
		{ 
		    public void onClick(DialogInterface dialog, int which) { 
		        // Only the positive button quits; any other choice leaves the app running.
		        if(which == DialogInterface.BUTTON_POSITIVE) {
		            quit();
		        }
		    }   
		});
		
		confirm.show();
	}
	
	// Quit app by user
	private void quit() {
		// Release resource of download manager
		DownloadManager dlManager= DownloadManager.getInstance();
		// Downloads are released and the live list is dropped before finish, so nothing is left
		// running after exit.
		dlManager.releaseDownload();
		
		// Clear local custom list
		mDataManager.dropLiveList();
		
		// Exit
		finish();
	}
	
	// Set up tabs
	private void setUpTabs(){
		setUpHomePageTab();
		setUpChannelTab();
		setUpFollowingTab();
		setUpOfflineTab();
		setUpMoreTab();
		
		// Default
		setDefaultTab(0);
	}
	
	// Set tab_homepage for home_page_activity
	private void setUpHomePageTab(){
		TabHost tabhost = getTabHost();
		
		Intent homepageintent = new Intent(this, HomePageActivity.class);
		
		// Tab ids such as "following" and "offline" are the strings setTabChangeListener compares
		// against.
		TabHost.TabSpec tabspec = tabhost.newTabSpec("homepage");
		View indicator = buildIndicator(R.layout.tab_indicator_homepage, R.string.bottom_toggle_homepage);
		
		tabspec.setIndicator(indicator).setContent(homepageintent);

		tabhost.addTab(tabspec);	
	}
	
	// Set tab_channel for channel_activity
	private void setUpChannelTab(){
		TabHost tabhost = getTabHost();
		
		Intent channelintent = new Intent(this, ChannelActivity.class);
		
		TabHost.TabSpec tabspec = tabhost.newTabSpec("channel");
		View indicator = buildIndicator(R.layout.tab_indicator_channel, R.string.bottom_toggle_channel);
		
		tabspec.setIndicator(indicator).setContent(channelintent);

		tabhost.addTab(tabspec);
	}
	
	// Set tab_following for following_activity
	private void setUpFollowingTab(){
		TabHost tabhost = getTabHost();
		
		Intent followingintent = new Intent(this, FollowingActivity.class);
		
		TabHost.TabSpec tabspec = tabhost.newTabSpec("following");
		View indicator = buildIndicator(R.layout.tab_indicator_following, R.string.bottom_toggle_collection);
		
		tabspec.setIndicator(indicator).setContent(followingintent);
		
		tabhost.addTab(tabspec);
		
		// The text view is looked up only after addTab has placed the indicator in the view
		// hierarchy, so the badge can attach to it.
		TextView tabText = (TextView) findViewById(R.id.tv_tab_following);
		bdgViewFollowing = new BadgeView(this, tabText);
		bdgViewFollowing.setBackgroundResource(R.drawable.number_background);
	}
	
	// Set tab_offline for offline activity
	private void setUpOfflineTab(){
		TabHost tabhost = getTabHost();
		
		Intent offlineintent = new Intent(this, OfflineActivity.class);
		
		TabHost.TabSpec tabspec = tabhost.newTabSpec("offline");
		View indicator = buildIndicator(R.layout.tab_indicator_offline, R.string.bottom_toggle_offline);
		
		tabspec.setIndicator(indicator).setContent(offlineintent);

		tabhost.addTab(tabspec);	
		
		TextView tabText = (TextView) findViewById(R.id.tv_tab_offline);
		bdgViewOffline = new BadgeView(this, tabText);
		bdgViewOffline.setBackgroundResource(R.drawable.number_background);
	}

	private void setUpMoreTab(){
		TabHost tabhost = getTabHost();
		Intent moreintent = new Intent(this, MoreActivity.class);
		TabHost.TabSpec tabspec = tabhost.newTabSpec("more");
		View indicator = buildIndicator(R.layout.tab_indicator_more, R.string.bottom_toggle_more);
		tabspec.setIndicator(indicator).setContent(moreintent);
		tabhost.addTab(tabspec);
	}
	
	/**
	 * Inflates against the tab widget for layout params but without attaching, since addTab
	 * attaches it; the layout's root must be a TextView or the cast fails.
	 */
	private View buildIndicator(int layoutResID, int textResID)
	{
	    LayoutInflater inflater = getLayoutInflater();
	    TabWidget parent = getTabWidget();
	    TextView tv = (TextView)inflater.inflate(layoutResID, parent, false);
	    tv.setText(textResID);
	    return tv;
	}

	public void setTbType(int tbtypeid){
		this.mChannelTypeId = tbtypeid;
		getTabHost().setCurrentTab(1);
	}
	public int getTbTypeId(){
		return this.mChannelTypeId;
	}
	public void resetTbTypeId(){
		this.mChannelTypeId = -1;
	}
	
	private void getPathParams() {
		Intent intent = getIntent();
		if(intent != null) {
			String scheme = intent.getScheme();
			if(scheme != null) {
				String path = intent.getDataString();
				// Decode escaped characters of the data string
				path = URLDecoder.decode(path);
				
				if(scheme.equalsIgnoreCase("file")) {
					path = path.substring("file://".length());
				}
				
				Log.d(TAG, path);
				Intent extractIntent = new Intent(this, PlayerActivity.class);
				Bundle data = new Bundle();
				data.putString("path", path);
				extractIntent.putExtra("extract", data);
				startActivityForResult(extractIntent, REQUEST_CODE_PLAY_EXTRACT);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// Playback of the incoming URI ended with RESULT_OK: local files just quit, while other
		// URLs may first offer to save the stream.
		if(REQUEST_CODE_PLAY_EXTRACT == requestCode 
				&& resultCode == RESULT_OK) {
			Intent srcIntent = getIntent();
			String scheme = srcIntent.getScheme();
			String path = srcIntent.getDataString();
			Log.d(TAG, scheme + " " + path);
			
			if(scheme.equalsIgnoreCase("file")) {
				quit();
			}
			else {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
				// The prompt is shown unless the user has turned it off; the key defaults to true.
				boolean show_prompt = settings.getBoolean("pref_key_show_save_stream_prompt", true);
				
				if(show_prompt) {
					// Show dialog for user
					AddStreamUrlDialog dialog = new AddStreamUrlDialog(this, 
							mAddStreamClickListener, R.string.save_stream_title, getString(R.string.stream_name_default), path);
					// Not cancelable, so only a button ends it, and mAddStreamClickListener quits
					// whichever button is pressed.
					dialog.setCancelable(false);
					dialog.showCheckBox(true);
					dialog.show();
				}
				else {
					quit();
				}
			}
		}
		else {
			// Every other request and result combination quits, including a cancelled new-user
			// screen.
			if(requestCode == REQUEST_CODE_NEWUSER && resultCode == RESULT_OK) {
				showWhatIsNew();
			}
			else {
				quit();
			}
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
	
	private DialogInterface.OnClickListener mAddStreamClickListener = new DialogInterface.OnClickListener() { 
		public void onClick(DialogInterface dialog, int which) { 
	
			if(which == DialogInterface.BUTTON_POSITIVE) {
				MediaItem item = new MediaItem();
				AddStreamUrlDialog streamDialog = (AddStreamUrlDialog)dialog; 
				item.setMovieName(streamDialog.getName());
				item.setPath(streamDialog.getUrl());
				item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
				// Stored as a network stream with the current time as its last play date, using
				// the name and URL as edited in the dialog.
				item.setLastPlayDate(System.currentTimeMillis());
				// Add to list
				DataProviderManager dataManager = DataProviderManager.getInstance();
				dataManager.addItemToCustomList(item);
				// Show added toast
				String toastStr = getString(R.string.msg_add_stream_successful);
				String toastText = String.format(toastStr, streamDialog.getName());
				
	        	Toast.makeText(MainActivity.this, toastText, Toast.LENGTH_LONG).show();
			}
			
			quit();
		}
	};

	
	// Check dsplayer App and codec package version
	private boolean checkDsPlayerVersion() {
		
		// Returns true only when the library path is non-null and a file exists there.
		boolean ret = false;
		
		String path = LibraryName.getLibPath(this);
		if((path != null) && ((new File(path)).exists())) { 
			ret = true;
		}else {
			File file = getFilesDir();
			// Delete all files and for fresh codec package installation
			Utils.deleteDirectory(file, false);
			
			Log.d(TAG, "Codec package is not exist!");
			String support = getString(R.string.msg_need_download_codec);
			String msg = String.format(support, LibraryName.getVesionName());
			ConfirmDialog dlg = new ConfirmDialog(this, 0, R.string.app_name, msg,
					R.string.button_download_title,
					new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The negative button, relabelled as exit below, quits; any other
							// button starts the codec download.
							if(which == DialogInterface.BUTTON_NEGATIVE) {
								// user cancel
								quit();
							}
							else {
								// Auto upgrade
								checkCodecPack();	
							}
						}
					});
			dlg.show();
			dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setText(R.string.button_exit_title);
			dlg.setCancelable(false);
				
		}
		
		return ret;
	}

	private void showWhatIsNew(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		PackageManager packagemanager = getPackageManager();
		String pkName = getPackageName();
		PackageInfo pInfo = null;
		try {
			pInfo = packagemanager.getPackageInfo(pkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return ;
		}
		int versionCode = pInfo.versionCode;
		int lastVerCode = settings.getInt("last_version", 0);

		// Example: with nothing stored, 0 < 9 shows the log and stores 9; on the next launch 9 < 9
		// is false, so it stays hidden. The version is stored first, so a failure to load the text
		// does not bring the log back.
		if(lastVerCode < versionCode) {
			// Only show when version has been change
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("last_version", versionCode);
			editor.commit();
			String whatIsNew = null;
			try {
				InputStream is = getResources().openRawResource(R.raw.whatisnew);
				whatIsNew = IOUtils.toString(is);
				is.close();
				CheckUpdateLogDialog releasedialog = new CheckUpdateLogDialog(this,
						whatIsNew, null);
				releasedialog.setTitle(R.string.HelpActivity_Tab_Changelog);
				releasedialog.show();
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Uses the value read before the update above, so it applies to a first run (0) and to any
		// launch whose stored version was 7 or lower.
		if(lastVerCode <= 7){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putBoolean("pref_key_turn_screen", true).commit();
		}
		
	}
	
	// Auto upgrade codec package
	private void checkCodecPack() {
		// The handler must exist before CheckUpdate is built, because it is passed in as its
		// message target.
		initHandler();
		
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setTitle(R.string.title_download_codec);
		mProgressDialog.setMessage(getString(R.string.msg_downloading_codec));
		// Not cancelable, so the abort button is the only way out while the check or download
		// runs.
		mProgressDialog.setCancelable(false);
		mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, 
				getString(R.string.dialog_button_abort), mAbortBtnListener);
		mProgressDialog.show();
		
		mUpdate = new CheckUpdate(this, mHandler);
		mUpdate.checkNewVersion(false);
	}
	
	private void initHandler() {
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Message sequence: a new version starts the download, progress messages carry the
				// percentage in arg1, completion extracts the zip, and any failure ends at an
				// error dialog that quits.
				switch(msg.what) {
				case CheckUpdate.MSG_HAS_NEW_VERSION:
					// New version available
					mCodecUrl = mUpdate.getCodecUrl(LibraryName.getVesionName());
					if(mCodecUrl != null) {
						startDownload();
					}
					break;
				case CheckUpdate.MSG_NO_NEW_VERSION:
					// No available
					mProgressDialog.dismiss();
					showErrorDialog(getString(R.string.msg_no_new_version));
					break;
				case CheckUpdate.MSG_NETWORK_ERROR:
					// Version check failed
					mProgressDialog.dismiss();
					showErrorDialog(getString(R.string.msg_check_update_error));
					break;
				case DownloadFile.NOTIFY_DOWNLOAD_COMPLETE:
					// Extract codec package
					mProgressDialog.dismiss();
					extractZipFile(mDownload.getSavePath());
					break;
				case DownloadFile.NOTIFY_DOWNLOAD_EXCEPTION:
					// Download failed
					mProgressDialog.dismiss();
					showErrorDialog(getString(R.string.msg_check_update_error));
					break;
				case DownloadFile.NOTIFY_DOWNLOAD_PROGRESS:
					// Download progress
					mProgressDialog.setProgress(msg.arg1);
					break;
				
				}
			}
		};
	}
	
	private void startDownload() {
		// Start download
		mDownload = new DownloadFile(this);
		mDownload.setUrl(mCodecUrl);
		mDownload.setName(getString(R.string.title_download_codec));
		// The file is saved in the download directory under the name taken from the URL.
		mDownload.setSavePath(SystemUtility.getDownloadPath(this) + "/" + 
									Utils.getPathFileName(mCodecUrl));
		mDownload.setHandler(mHandler);
		mDownload.setDescription(getString(R.string.app_name));
		
		mDownload.download();
	}
	
	// Show dialog
	private void showErrorDialog(String msg) {
		ConfirmDialog error = new ConfirmDialog(this, 0, R.string.app_name, msg,
				R.string.button_exit_title,
				new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						quit();
					}
				});
			error.show();
			// Hiding the negative button leaves exit as the only choice, and it always quits.
			error.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.GONE);
	}

	/**
	 * Each entry is written directly under the files directory, where checkDsPlayerVersion later
	 * looks for the library; any IOException aborts the extraction and shows an error dialog that
	 * quits.
	 */
	private void extractZipFile(String srcZipFile) {
		try (ZipFile zipFile = new ZipFile(srcZipFile)) {
			Enumeration<? extends ZipEntry> entriesEnum = zipFile.entries();
			while(entriesEnum.hasMoreElements()){
				ZipEntry entry = entriesEnum.nextElement();
				String path = getFilesDir().getAbsolutePath();
				File outFile = new File(path, entry.getName());
				String basePath = new File(path).getCanonicalPath() + File.separator;
				// Example: an entry named "../x" resolves outside the files directory, fails the
				// prefix test and aborts extraction; the appended separator keeps a sibling such
				// as "files2" from matching "files".
				if(!outFile.getCanonicalPath().startsWith(basePath)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				
				InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
				OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
				try{
					IOUtils.copy(is, os);
				}
				finally{
					os.close();
					is.close();
					
					// Delete old
					File del = new File(srcZipFile);
					del.delete();
				}
			}
			
		} catch (IOException e) {
			showErrorDialog(getString(R.string.msg_codec_package_error));
			e.printStackTrace();
		}
	}
	
	/**
	 * Cancels the version check, and the download if one has started, then shows a dialog whose
	 * only button quits.
	 */
	private DialogInterface.OnClickListener mAbortBtnListener = 
		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mUpdate.cancel();
				// May be user just abort download
				if(mDownload != null) {
					mDownload.cancel();
				}
				// exit dialog
				showErrorDialog(getString(R.string.msg_download_codec_abort));
			}
	};
	
	private SampleDataChangeListener favoriteChangeListener = new SampleDataChangeListener() {
		
		@Override
		public void onDataReduced() {
			// The guard keeps the count from going below zero when items are removed after the tab
			// has already cleared it.
			if(mFavoriteRemindCount > 0) {
				mFavoriteRemindCount--;
				
				if(mFavoriteRemindCount <= 0) {
					bdgViewFollowing.hide();
				}
				else {
					bdgViewFollowing.setText(""+mFavoriteRemindCount);
					bdgViewFollowing.setTextSize(12);
					bdgViewFollowing.show();
				}
				
			}
		}
		
		@Override
		public void onDataAdded() {
			mFavoriteRemindCount++;
			
			bdgViewFollowing.setText(""+mFavoriteRemindCount);
			bdgViewFollowing.setTextSize(12);
			bdgViewFollowing.show();
		}
	};
	
	private SampleDataChangeListener downloadedChangeListener = new SampleDataChangeListener() {
		
		@Override
		public void onDataReduced() {
			
		}
		
		@Override
		public void onDataAdded() {
			mDownloadedRemindCount++;
			
			bdgViewOffline.setText(""+mDownloadedRemindCount);
			bdgViewOffline.setTextSize(12);
			bdgViewOffline.show();
		}

	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Release listener
		mDataManager.removeFavoriteChangeListener(favoriteChangeListener);
		mDataManager.removeOfflineChangeListener(downloadedChangeListener);
		try{
			// Queued tracking data is sent before the tracker is stopped.
			mTracker.dispatch();
			mTracker.stop();
		}catch(Exception e){
			Log.d(TAG, e.toString());
		}
	}

	private void setTabChangeListener(){
		TabHost tabHost = getTabHost();

		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Opening a tab counts as seeing its new items, so its count and badge are
				// cleared.
				if (tabId.equals("following")) {
					mFavoriteRemindCount=0;
					bdgViewFollowing.hide();
				}else if(tabId.equals("offline")){
					mDownloadedRemindCount=0;
					bdgViewOffline.hide();
				}
			}
		});
	}
    
}
