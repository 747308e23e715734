package com.rensato.player;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rensato.player.common.AsyncDrawableTask;
import com.rensato.player.common.Connectivity;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.interfaces.InterruptTask;
import com.rensato.player.interfaces.RequestListener;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.MediaCntAndSource;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.TopRecommendation;

/**
 * Detail screen of the series passed as the extra "detail": its information, the follow toggle
 * and one row per episode. A row plays its episode, and its button downloads it, in the source
 * chosen in the spinner.
 */
public class DetailShowActivity extends Activity implements RequestListener {
	private DataProviderManager mDataManager = DataProviderManager.getInstance();
	private CNSeriesInfo mSeriesInfo = null;
	private ImageView mIvPoster = null;
	private TextView mTvEpisodeCount = null;
	private TextView mTvEpisodesEmpty = null;
	private Spinner mSpnSource = null;
	private EpisodeListAdapter mAdapter = null;
	private int mMovieCount = 0;
	private InterruptTask mGetCountTask = null;
	private InterruptTask mGetImgTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSeriesInfo = (CNSeriesInfo) getIntent().getSerializableExtra("detail");
		// The banner does not leave live channels out; they play at once, as the lists do.
		if (mSeriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
			startPlayerActivity(0, 1, 0);
			finish();
			return;
		}
		setContentView(R.layout.activity_detail_show);
		mIvPoster = (ImageView) findViewById(R.id.iv_detail_poster);
		AsyncDrawableTask.loadBitmap(getPosterPath(), mIvPoster, R.drawable.list_item_default_img);
		if (getPosterPath() == null)
			mGetImgTask = mDataManager.downloadImages(new DownloadImgInterface[] { mSeriesInfo }, this);

		double score = mSeriesInfo.getScore();
		setText(R.id.tv_detail_title, mSeriesInfo.getName());
		setText(R.id.tv_score_number, score > 0 ? getString(R.string.detail_tv_score, score) : getString(R.string.no_score));
		setText(R.id.tv_detail_director, getString(R.string.detail_tv_director, mSeriesInfo.getDirector()));
		setText(R.id.tv_detail_actor, getString(R.string.detail_tv_actor, mSeriesInfo.getActors()));
		setText(R.id.tv_detail_area, getString(R.string.detail_tv_area, mDataManager.getAreaName(mSeriesInfo.getAreaId())));
		setText(R.id.tv_detail_type, getString(R.string.detail_tv_type, mDataManager.getTopClassifyName(mSeriesInfo.getTopClassifyId())));
		setText(R.id.tv_detail_publish_time, getString(R.string.detail_tv_publish_time, mSeriesInfo.getPublishTime()));
		setText(R.id.tv_detail_introduction, mSeriesInfo.getIntroduction());

		// The favourite id goes onto the item, because removeItemFromFavorite deletes by it.
		ToggleButton tbCollect = (ToggleButton) findViewById(R.id.btn_detail_collect);
		int id = mDataManager.getItemIdFromFavorite(mSeriesInfo);
		tbCollect.setChecked(id != -1);
		mSeriesInfo.setId(id);
		tbCollect.setOnClickListener(mCollectListener);

		mTvEpisodeCount = (TextView) findViewById(R.id.tv_detail_episode_count);
		mTvEpisodesEmpty = (TextView) findViewById(R.id.tv_detail_episodes_empty);
		mSpnSource = (Spinner) findViewById(R.id.spn_source_selection);
		ListView lvEpisodes = (ListView) findViewById(R.id.lv_detail);
		lvEpisodes.setEmptyView(mTvEpisodesEmpty);
		mAdapter = new EpisodeListAdapter();
		lvEpisodes.setAdapter(mAdapter);
		lvEpisodes.setOnItemClickListener(mEpisodeClickListener);
		mGetCountTask = mDataManager.getMovieCountAndSource(mSeriesInfo.getSeriesId(), this, null);
	}

	/**
	 * Rows are bound again so that episodes played or downloaded meanwhile show it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mGetCountTask != null)
			mGetCountTask.interrupt();
		if (mGetImgTask != null)
			mGetImgTask.interrupt();
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}

	/**
	 * A banner item keeps its downloaded picture in getReImgPath; its getImgFilePath stays null.
	 */
	private String getPosterPath() {
		if (mSeriesInfo instanceof TopRecommendation)
			return ((TopRecommendation) mSeriesInfo).getReImgPath();
		return mSeriesInfo.getImgFilePath();
	}

	/**
	 * A definition such as "720P" gives the pixel height that MediaItem.startSniff matches.
	 */
	private int getResolution() {
		String definition = (String) mSpnSource.getSelectedItem();
		return Integer.parseInt(definition.substring(0, definition.length() - 1));
	}

	private void startPlayerActivity(int index, int count, int resolution) {
		Intent intent = new Intent(this, PlayerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);
		bundle.putInt("count", count);
		bundle.putLong("series_id", mSeriesInfo.getSeriesId());
		bundle.putInt("top_classify_id", mSeriesInfo.getTopClassifyId());
		bundle.putInt("resolution", resolution);
		intent.putExtra("net_video_url", bundle);
		startActivity(intent);
	}

	private void addDownloadTask(int index) {
		DownloadManager.getInstance().addDownloadTask(mSeriesInfo.getSeriesId(), index, mSeriesInfo.getTopClassifyId(), getResolution());
		Toast.makeText(this, R.string.add_to_download_success, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Runs after the toggle has flipped, so isChecked() is the new state.
	 */
	private View.OnClickListener mCollectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (((ToggleButton) v).isChecked()) {
				Toast.makeText(DetailShowActivity.this, R.string.collect_success, Toast.LENGTH_SHORT).show();
				mDataManager.addItemToFavorite(mSeriesInfo);
			} else {
				Toast.makeText(DetailShowActivity.this, R.string.collect_canceled, Toast.LENGTH_SHORT).show();
				mDataManager.removeItemFromFavorite(mSeriesInfo);
			}
		}
	};

	private AdapterView.OnItemClickListener mEpisodeClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			startPlayerActivity(position, mMovieCount, getResolution());
		}
	};

	/**
	 * pref_key_notify_3g defaults to true. When it is on and the device is connected but not on
	 * Wi-Fi, the download waits for the positive button, as in OfflineListAdapter.
	 */
	private View.OnClickListener mDownloadListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int index = (Integer) v.getTag();
			boolean need3GNetworkTips = PreferenceManager.getDefaultSharedPreferences(DetailShowActivity.this).getBoolean(
					"pref_key_notify_3g", true);
			if (need3GNetworkTips && Connectivity.isConnected(DetailShowActivity.this) && !Connectivity.isConnectedWiFi(DetailShowActivity.this)) {
				ConfirmDialog dialog = new ConfirmDialog(DetailShowActivity.this, R.drawable.icon, R.string.hint,
						getString(R.string.no_wifi_download_tips), R.string.dialog_button_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE)
									addDownloadTask(index);
							}
						});
				dialog.show();
			} else {
				addDownloadTask(index);
			}
		}
	};

	@Override
	public void onGetDataComplete(Object response, Object state) {
		MediaCntAndSource cntAndSource = (MediaCntAndSource) response;
		mMovieCount = cntAndSource.getMovieCount();
		mTvEpisodeCount.setText(getString(R.string.detail_tv_episode_count, mMovieCount));
		ArrayAdapter<String> sourceAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
				cntAndSource.getResolutions());
		sourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpnSource.setAdapter(sourceAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Only the poster download reports changes.
	 */
	@Override
	public void onDataChanged(int progress) {
		AsyncDrawableTask.loadBitmap(getPosterPath(), mIvPoster, R.drawable.list_item_default_img);
	}

	@Override
	public boolean onException(Exception exception, Object state) {
		mTvEpisodesEmpty.setText(R.string.detail_tv_episodes_error);
		return true;
	}

	private class EpisodeListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mMovieCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * An episode in the offline list is marked so and cannot be downloaded again; otherwise
		 * a played one is marked played.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_episode, parent, false);
				convertView.findViewById(R.id.btn_detail_download).setOnClickListener(mDownloadListener);
			}
			long seriesId = mSeriesInfo.getSeriesId();
			boolean downloaded = mDataManager.isDownloaded(seriesId, position);
			TextView tvState = (TextView) convertView.findViewById(R.id.tv_episode_state);
			if (downloaded)
				tvState.setText(R.string.detail_btn_onpart_downloaded);
			else if (mDataManager.isPlayed(seriesId, position))
				tvState.setText(R.string.detail_tv_played);
			else
				tvState.setText("");
			((TextView) convertView.findViewById(R.id.tv_episode_name)).setText(getString(R.string.detail_tv_episode, position + 1));
			View btnDownload = convertView.findViewById(R.id.btn_detail_download);
			btnDownload.setTag(position);
			btnDownload.setEnabled(!downloaded);
			return convertView;
		}
	}
}
