/*
 * Backs the list on the More page and handles its clicks. Each position has a fixed icon and a
 * fixed action, so the titles passed in must follow the same order as the position constants and
 * mItemBmp. Clicks open local files, play history, setup, help, a web page, about, or a feedback
 * request. The feedback request bundles device details from getDeviceInfo and a log file path for
 * a log-collector app. The setup screen is started for a result so that MoreActivity can react to
 * it.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.player.common.SystemUtility;

import java.io.File;
import java.util.ArrayList;

public class MoreListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	//最前面添加的项
	private static final int LOCAL_FILES = 0;
	private static final int PLAY_HISTORY = 1;
	private static final int SETUP = 2;
	private static final int HELP = 3;
	private static final int WEIBO = 4;
	private static final int ABOUT = 5;
	private static final int FEEDBACK = 6;
	
	/**
	 * getView indexes this array by list position, so it must hold at least as many entries as the
	 * title list. Its order matches the position constants above.
	 */
	private static final int[] mItemBmp = {
		R.drawable.local_file,
		R.drawable.play_history,
		R.drawable.setup,
		R.drawable.help,
		R.drawable.weibo,
		R.drawable.about,
		R.drawable.feedback
	};
	
	private ArrayList<String> mList = null;
	private Context mContext = null;
	private LayoutInflater mInflater = null;
	
	public MoreListAdapter(Context context,LayoutInflater inflater,ArrayList<String> list) {
		mContext = context;
		mInflater = inflater;
		mList = list;
	}
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		// Uses a view holder: a new row is inflated only when no recycled view is passed in. The
		// child views are kept in the row's tag, so reused rows skip findViewById.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.more_list_item, null);
			holder = new Holder();
			holder.iv_icon = (ImageView) convertView.findViewById(R.id.iv_icon);
			holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		//set Icon
		holder.iv_icon.setImageResource(mItemBmp[position]);
		//set tv_title
		holder.tv_title.setText(mList.get(position));
		
		return convertView;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
		case LOCAL_FILES: {
			Intent intent = new Intent(mContext, VideoListActivity.class);
			mContext.startActivity(intent);
			break;
		}
		case PLAY_HISTORY: {
			Intent intent = new Intent(mContext, HistoryListActivity.class);
			mContext.startActivity(intent);
			break;
		}
		case SETUP: {
			// Show Setup Page
			Intent intent = new Intent(mContext, PlayerPreferences.class);
			// The setup screen gets a bundle with show set to true under the key showMediaLibrary.
			// It is started for a result with SETUP_REQUEST_CODE, which requires mContext to be an
			// Activity, and MoreActivity.onActivityResult handles the answer.
			Bundle b = new Bundle();
			b.putBoolean("show", true);
			intent.putExtra("showMediaLibrary", b);
			((Activity)mContext).startActivityForResult(intent, MoreActivity.SETUP_REQUEST_CODE);
			break;
		}
		case HELP: {
			Intent intent = new Intent(mContext, HelpActivity.class);
			mContext.startActivity(intent);
			break;
		}
		case WEIBO: {
			Uri uri = Uri.parse("http://weibo.com/exampleaccount");
			Intent weiboIntent = new Intent(Intent.ACTION_VIEW,uri);
			mContext.startActivity(weiboIntent);
			break;
		}
		case ABOUT: {
			Intent intent = new Intent(mContext, HelpAboutTab.class);
			mContext.startActivity(intent);
			break;
		}
		case FEEDBACK: {
			// Builds an implicit intent with a custom action, so whichever installed app handles
			// that action receives the request. FLAG_ACTIVITY_NEW_TASK lets the intent start from
			// any context.
			Intent intent = new Intent("com.rensato.intent.action.SEND_LOG");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.daroon_player_feedback));
			intent.putExtra("com.xtralogic.logcollector.intent.extra.SEND_INTENT_ACTION", Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@mail.example" });
			// The device block from getDeviceInfo is sent as additional info, and the log format
			// extra is set to time.
			String deviceInfo = getDeviceInfo();
			intent.putExtra("com.xtralogic.logcollector.intent.extra.ADDITIONAL_INFO", deviceInfo);
			intent.putExtra("com.xtralogic.logcollector.intent.extra.FORMAT", "time");
			// add master log
			String logPath = SystemUtility.getExternalStoragePath() + "/rensato.log";
			File file = new File(logPath);
			// If a log file already exists at this path, it is deleted before the path is put in
			// the intent.
			if (file.exists()) {
				file.delete();
			}
			intent.putExtra("com.xtralogic.logcollector.intent.extra.LOG_FILE", logPath);
			mContext.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	class Holder {
		ImageView iv_icon = null;
		TextView tv_title = null;
	}
	
	/**
	 * Builds a plain-text block between dashed lines. It holds the app name and version, OS
	 * release and SDK level, CPU features from CpuFeatures, device model details, and the country
	 * of the current locale. If the package lookup fails, the stack trace is printed and
	 * "Unknown!" replaces the app lines, with no line break after it.
	 */
	private String getDeviceInfo() {
		PackageManager packageManager = mContext.getPackageManager();
		String packageName = mContext.getPackageName();
		PackageInfo packageInfo = null;
		try {
			packageInfo = packageManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		StringBuffer sb = new StringBuffer();
		sb.append("------------------\n");
		if (packageInfo != null) {
			sb.append("APP NAME: " + mContext.getString(R.string.app_name) + "\n");
			sb.append("VERSION: " + packageInfo.versionName + "\n");
		} else {
			sb.append("Unknown!");
		}
		sb.append("RELEASE: " + Build.VERSION.RELEASE + "\n");
		sb.append("SDK_INT: " + Build.VERSION.SDK_INT + "\n");
		sb.append("CPU_ABI: " + Build.CPU_ABI + "\n");
		sb.append("HAS ARMv7: " + CpuFeatures.hasArmv7() + "\n");
		sb.append("HAS NEON: " + CpuFeatures.hasNeon() + "\n");
		sb.append("HAS VFPv3: " + CpuFeatures.hasVfpv3() + "\n");
		sb.append("HAS LDREX_STREX: " + CpuFeatures.hasLDREXSTREX() + "\n");
		sb.append("CPU COUNT: " + CpuFeatures.getCpuCount() + "\n");
		sb.append("CPU FAMILY: " + CpuFeatures.getCpuFamily() + "\n");
		sb.append("MODEL: " + Build.MODEL + "\n");
		sb.append("MANUFACTURER: " + Build.MANUFACTURER + "\n");
		sb.append("BOARD: " + Build.BOARD + "\n");
		sb.append("FINGERPRINT: " + Build.FINGERPRINT + "\n");
		sb.append("COUNTRY: " + mContext.getResources().getConfiguration().locale.getDisplayCountry() + "\n");
		sb.append("------------------\n");
		return sb.toString();
	}
}
