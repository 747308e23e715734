/*
 * Binds an expandable home-page list: each group is a Classification shown as a titled header, and
 * each child is a CNSeriesInfo row with a poster, a date or current program, a star score, an
 * update count and a favorite toggle, while the last child row of a group becomes a load-more
 * button. Data is swapped in through setGroupsData, setChildrenData and addGroupsData.
 * setGroupsData also builds the per-group load state and the position-to-id map that the load-more
 * click uses to ask the HomePagerContent page for more. Row, play-icon and toggle clicks start the
 * player, open the detail screen or update favorites through the application's
 * DataProviderManager.
 */
package com.rensato.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rensato.player.common.AsyncDrawableTask;
import com.rensato.player.common.Utils;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.Classification;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HomepageListAdapter extends BaseExpandableListAdapter implements
		ExpandableListView.OnChildClickListener {
	private Context mContext = null;
	private ArrayList<Classification> mGroupsList;
	private List<ArrayList<CNSeriesInfo>> mChildrenList;
	private Fragment mContentPage = null;
	private DataProviderManager mDataManager = null;
	/**
	 * Number of star ImageViews added to each row; a 10-point score is scaled onto this many
	 * stars.
	 */
	private final int mAllStarCount = 5;

	/**
	 * Holds the item of the row bound most recently; each getChildView call overwrites it, so it
	 * only means something inside that call.
	 */
	private CNSeriesInfo mSeriesInfo = null;
	/**
	 * Created in setGroupsData, with one entry per group, and grown by addGroupsData. getChildView
	 * indexes it, so setGroupsData must run before any child view is bound.
	 */
	private GroupInfo[] mGroupInfo = null;
	// 记录类型和ID的对应关系
	private HashMap<Integer, Integer> mPosition2id = null;

	/**
	 * Per-group load-more state, read in getChildView to choose the loading text, disable the
	 * button and show the spinner.
	 */
	private class GroupInfo {
		private boolean isLoading = false;
	}

	public HomepageListAdapter(Context cx, HomePagerContent contentPage,
			ArrayList<Classification> group,
			List<ArrayList<CNSeriesInfo>> child) {
		mContext = cx;
		mContentPage = contentPage;
		mGroupsList = group;
		mChildrenList = child;

		mPosition2id = new HashMap<Integer, Integer>();
		// The application object is cast to DataProviderManager, which serves favorites and play
		// history to this adapter.
		mDataManager = ((DataProviderManager) mContext
				.getApplicationContext());
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mChildrenList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds returns false.
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;

		LayoutInflater factory = LayoutInflater.from(mContext);
		ChildrenHolder holder;
		if (convertView == null) {
			// The inflated views, the five empty star views and the position map tag are created
			// once per row view; recycled views reuse them and only have their contents reset
			// below.
			convertView = factory.inflate(R.layout.pager_list_item, null);
			view = convertView;
			HashMap<String, Integer> map = new HashMap<String, Integer>();
			holder = new ChildrenHolder();

			holder.layout_list_item = (LinearLayout) view
					.findViewById(R.id.list_item_layout);
			holder.layout_poster = (FrameLayout) view
					.findViewById(R.id.poster_layout);
			holder.iv_poster_play = (ImageView) view
					.findViewById(R.id.poster_play);
			// This map is refilled with the row's group and child position on every bind, so
			// mPosterPlayListener reads the positions of the row currently shown.
			holder.iv_poster_play.setTag(map);
			holder.iv_poster = (ImageView) view.findViewById(R.id.iv_poster);
			holder.tv_title = (TextView) view.findViewById(R.id.tv_title);
			holder.tv_time = (TextView) view.findViewById(R.id.tv_time);
			holder.tv_update_to = (TextView) view
					.findViewById(R.id.tv_update_to);

			holder.layout_score = (LinearLayout) view
					.findViewById(R.id.layout_score);

			holder.layout_score_star = (LinearLayout) view
					.findViewById(R.id.layout_score_star);
			for (int i = 0; i < mAllStarCount; i++) {
				ImageView iv_star = new ImageView(mContext);
				iv_star.setImageResource(R.drawable.score_star_empty);
				holder.layout_score_star.addView(iv_star);
			}

			holder.tv_score = (TextView) view.findViewById(R.id.tv_score);

			holder.tb_collected = (ToggleButton) view
					.findViewById(R.id.tb_collect);
			final ToggleButton tbCollect = holder.tb_collected;
			holder.layout_load_more = (FrameLayout) view
					.findViewById(R.id.loadMoreLayout);
			holder.layout_load_more.setVisibility(View.GONE);
			holder.pgb_load_more = (ProgressBar) view
					.findViewById(R.id.progressBarLoadMore);
			holder.tv_load_more = (TextView) view.findViewById(R.id.tv_loadMore);
			// The spinner is kept as a tag on the load-more text so loadMoreListener can reach it
			// from the clicked view alone; string resource ids serve as unique tag keys.
			holder.tv_load_more.setTag(R.string.pgb_load_more_tag_key,
					holder.pgb_load_more);
			holder.tv_load_more.setTag(R.string.startAt_tag_key, 0);

			holder.layout_collect = (LinearLayout) view
					.findViewById(R.id.layout_collect);
			// A click anywhere in the collect area is forwarded to the toggle, so it runs
			// tbCollectListener just like a direct tap.
			holder.layout_collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tbCollect.performClick();

				}
			});
			view.setTag(holder);

		} else {
			view = convertView;
			holder = (ChildrenHolder) view.getTag();
		}

		// Recycled views may still show values from another row, so the update label, the stars
		// and the score are reset before this row is bound.
		holder.tv_update_to.setVisibility(View.GONE);
		@SuppressWarnings("unchecked")
		HashMap<String, Integer> map = (HashMap<String, Integer>) holder.iv_poster_play
				.getTag();
		map.put("group_position", groupPosition);
		map.put("child_position", childPosition);
		holder.iv_poster_play.setOnClickListener(mPosterPlayListener);

		holder.layout_score_star.setVisibility(View.GONE);
		holder.tv_score.setVisibility(View.GONE);
		for (int i = 0; i < mAllStarCount; i++) {
			ImageView iv_star = (ImageView) holder.layout_score_star
					.getChildAt(i);
			iv_star.setImageResource(R.drawable.score_star_empty);
			// The half star is drawn as a background, so the background must be cleared as well as
			// the image reset.
			iv_star.setBackgroundResource(0);
		}
		mSeriesInfo = mChildrenList.get(groupPosition).get(childPosition);
		// 竖图海报使用较窄的宽度
		float imgW = 120;
		float imgH = 90;
		String imgPath = mSeriesInfo.getImgFilePath();
		int width = Utils.getImgWidth(imgPath);
		int height = Utils.getImgHeight(imgPath);
		// Sizes are in dip; for example a 300 by 400 image is portrait, so the box becomes 67.5 by
		// 90, while non-positive sizes keep the 120 by 90 default.
		if (width > 0 && height > 0) {
			if (width < height) {
				imgW = 270 / 4f;
			}
		}

		AsyncDrawableTask.loadBitmap(imgPath, holder.iv_poster,
				R.drawable.list_item_default_img);
		holder.tv_title.setText(mSeriesInfo.getName());
		// Live channels get a fixed 70 by 53 dip poster with no play icon, and show the current
		// program from the guide instead of a date and a score.
		if (mSeriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
			holder.iv_poster_play.setVisibility(View.GONE);
			ViewGroup.LayoutParams para = holder.layout_poster.getLayoutParams();
			para.width = ChannelActivity.dip2px(mContext, 70);
			para.height = ChannelActivity.dip2px(mContext, 53);
			holder.layout_poster.setLayoutParams(para);

			GuideInfo cur_guide = GuideDataManager.getCurrentGuide(mSeriesInfo
					.getGuide());
			String strProgramName = mContext.getString(R.string.guide_info_cur);
			if (cur_guide != null) {
				strProgramName = strProgramName + cur_guide.getProgramName();
			} else {
				strProgramName = strProgramName
						+ mContext.getString(R.string.detail_tv_empty);
			}

			holder.tv_time.setVisibility(View.VISIBLE);
			holder.tv_time.setText(strProgramName);

			if (holder.layout_score.getVisibility() != View.GONE) {
				holder.layout_score.setVisibility(View.GONE);
			}
		} else {
			holder.iv_poster_play.setVisibility(View.VISIBLE);
			holder.layout_score.setVisibility(View.VISIBLE);
			holder.iv_poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ViewGroup.LayoutParams para = holder.layout_poster.getLayoutParams();
			para.width = ChannelActivity.dip2px(mContext, imgW);
			para.height = ChannelActivity.dip2px(mContext, imgH);
			holder.layout_poster.setLayoutParams(para);

			String time = mSeriesInfo.getPublishTime();
			// The publish time "0000-00-00" hides the date line instead of showing it.
			if (time.equals("0000-00-00")) {
				holder.tv_time.setVisibility(View.GONE);
			} else {
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.tv_time.setText(time);
			}
			holder.layout_score_star.setVisibility(View.VISIBLE);
			int scoreStar = 0;
			double rawScore = mSeriesInfo.getScore();
			if (rawScore != 0) {
				// Scales the 0 to 10 score onto the stars, fills whole stars first, then draws one
				// partial star from the fraction: raw 7.3 gives 3.65, three full stars and a
				// three-quarter star; raw 6.3 gives 3.15 and a quarter star; raw 7.0 gives exactly
				// 3.5 and a half star.
				double score = (mAllStarCount * rawScore) / 10;
				for (int i = 0; i < (int) score; i++) {
					ImageView iv_star = (ImageView) holder.layout_score_star
							.getChildAt(i);
					iv_star.setImageResource(R.drawable.score_star);
					scoreStar += 1;
				}
				// A partial star is only drawn while a slot remains, so a raw score of 10 yields
				// five full stars and nothing more.
				if (scoreStar < mAllStarCount) {
					if (score > (int) score + 0.5) {
						ImageView iv_star = (ImageView) holder.layout_score_star
								.getChildAt(scoreStar);
						iv_star.setImageResource(R.drawable.score_star_third_fourth);
						scoreStar += 1;
					} else if (score > (int) score && score < (int) score + 0.5) {
						ImageView iv_star = (ImageView) holder.layout_score_star
								.getChildAt(scoreStar);
						iv_star.setImageResource(R.drawable.score_star_one_fourth);
						scoreStar += 1;
					} else if (score == (int) score + 0.5) {
						View v = holder.layout_score_star
								.getChildAt(scoreStar);
						v.setBackgroundResource(R.drawable.score_star_half);
						scoreStar += 1;
					}
				}
			}

			holder.tv_score.setText(rawScore + "");
			// A zero or negative score makes the text invisible rather than gone, so the row keeps
			// its layout space.
			if (rawScore > 0) {
				holder.tv_score.setVisibility(View.VISIBLE);
			} else {
				holder.tv_score.setVisibility(View.INVISIBLE);
			}
		}

		// Only cartoon and episode rows show how far the series has been updated, and only when
		// that count is nonzero.
		if (mSeriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_CARTOON
				|| mSeriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_EPISODES) {
			int updateCount = mSeriesInfo.getUpdateTo();
			if (updateCount != 0) {
				holder.tv_update_to.setVisibility(View.VISIBLE);
				holder.tv_update_to.setTextColor(Color.WHITE);
				holder.tv_update_to.setText(mContext
						.getString(R.string.update_to) + " " + updateCount);
			}
		}

		// A favorite id of -1 means the item is not in favorites. The id is stored on the item,
		// and the item is tagged on the toggle so tbCollectListener knows which series to add or
		// remove.
		int id = mDataManager.getItemIdFromFavorite(mSeriesInfo);
		holder.tb_collected.setChecked(id != -1);
		mSeriesInfo.setId(id);
		holder.tb_collected.setTag(mSeriesInfo);
		holder.tb_collected.setOnClickListener(tbCollectListener);

		// The last child of each group is shown only as the load-more button, with its item
		// content hidden.
		holder.layout_load_more.setVisibility(isLastChild ? View.VISIBLE
				: View.GONE);
		holder.layout_list_item.setVisibility(isLastChild ? View.GONE
				: View.VISIBLE);
		holder.tv_load_more.setTag(R.string.groupPosition_tag_key,
				groupPosition);
		holder.tv_load_more.setOnClickListener(loadMoreListener);

		// The load-more text, the enabled state and the spinner all follow the group's isLoading
		// flag, so a recycled row never keeps another group's loading look.
		boolean isLoading = mGroupInfo[groupPosition].isLoading;
		holder.tv_load_more.setText(isLoading ? mContext
				.getString(R.string.list_more_loding) : mContext
				.getString(R.string.list_more));
		holder.tv_load_more.setEnabled(!isLoading);
		holder.pgb_load_more.setVisibility(isLoading ? View.VISIBLE
				: View.GONE);
		return view;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// When there are no child lists at all, every group reports zero children instead of
		// indexing an empty list.
		if (mChildrenList.size() > 0) {
			return mChildrenList.get(groupPosition).size();
		}
		return 0;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mGroupsList.get(groupPosition);
	}

	@Override
	public int getGroupCount() {
		return mGroupsList.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		View view = null;
		GroupHolder holder;
		if (convertView == null) {
			LayoutInflater factory = LayoutInflater.from(mContext);
			view = factory.inflate(R.layout.pager_content_expandable_group_layout,
					null);

			holder = new GroupHolder();
			holder.tv_group = (TextView) view.findViewById(R.id.tv_group);
			holder.iv_pointer = (ImageView) view.findViewById(R.id.iv_pointer);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (GroupHolder) view.getTag();
		}

		Classification item = mGroupsList.get(groupPosition);
		holder.tv_group.setText(item.getName());

		// The pointer image tracks whether the group is expanded.
		if (isExpanded) {
			holder.iv_pointer.setImageResource(R.drawable.group_pointer_down);
		} else {
			holder.iv_pointer.setImageResource(R.drawable.group_pointer_up);
		}

		return view;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * The toggle has already flipped when onClick runs, so a checked state means the series was
	 * just added.
	 */
	private View.OnClickListener tbCollectListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ToggleButton btn = (ToggleButton) v;
			if (btn.isChecked()) {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.collect_success),
						Toast.LENGTH_SHORT).show();
				mDataManager.addItemToFavorite((CNSeriesInfo) btn.getTag());
			} else {
				Toast.makeText(
						mContext,
						mContext.getString(R.string.collect_canceled),
						Toast.LENGTH_LONG).show();
				mDataManager.removeItemFromFavorite((CNSeriesInfo) btn.getTag());
			}
		}
	};

	/**
	 * Switches the button to its loading look at once, then asks the content page to load the
	 * group's category, which is looked up by group position in mPosition2id.
	 */
	private View.OnClickListener loadMoreListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((TextView) v)
					.setText(mContext.getString(R.string.list_more_loding));
			((ProgressBar) v.getTag(R.string.pgb_load_more_tag_key))
					.setVisibility(View.VISIBLE);
			v.setEnabled(false);

			int groupPosition = (Integer) v.getTag(R.string.groupPosition_tag_key);

			((HomePagerContent) mContentPage).selectTbType(mPosition2id
					.get(groupPosition));
		}
	};

	/**
	 * Returns the highest movie index that play history holds for this series, or 0 when there is
	 * none; for example, entries with index 2 and 5 for the series give 5.
	 */
	private int getHistoryMaxIndex(long series_id) {
		int index = 0;
		MediaItemList items = mDataManager.getPlayHistory();
		for (int i = 0; i < items.size(); i++) {
			MediaItem item = items.get(i);
			if (item.getSeriesId() == series_id) {
				if (item.getMovieIndex() > index) {
					index = item.getMovieIndex();
				}
			}
		}
		return index;
	}

	/**
	 * Starts playback of the row's series. Series with more than one movie resume at the highest
	 * index seen in play history, and single-movie ones start at 0.
	 */
	private View.OnClickListener mPosterPlayListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			@SuppressWarnings("unchecked")
			HashMap<String, Integer> map = (HashMap<String, Integer>) v.getTag();
			int g = map.get("group_position");
			int c = map.get("child_position");
			CNSeriesInfo item = mChildrenList.get(g).get(c);
			Intent intent = new Intent(mContext, PlayerActivity.class);
			Bundle bd = new Bundle();
			long series_id = item.getSeriesId();
			int top_classify_id = item.getTopClassifyId();
			int index = 0;
			if (item.getMovieCnt() > 1) {
				index = getHistoryMaxIndex(series_id);
			}
			bd.putInt("index", index);
			bd.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);
			bd.putInt("count", -1);
			bd.putLong("series_id", series_id);
			bd.putInt("top_classify_id", top_classify_id);
			intent.putExtra("net_video_url", bd);
			mContext.startActivity(intent);
		}
	};

	@Override
	public boolean onChildClick(ExpandableListView group_view, View child_view,
			int group_position, int child_position, long id) {
		// Clicks past the end of the group's list are ignored. Live channels go straight to the
		// player with a count of 1, and other rows open the detail screen with the series object.
		// Returning true marks the click as handled.
		if (child_position < mChildrenList.get(group_position).size()) {
			CNSeriesInfo item = mChildrenList.get(group_position).get(
					child_position);
			Intent intent = null;

			if (item.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE) {
				intent = new Intent(mContext, PlayerActivity.class);
				Bundle bd = new Bundle();
				bd.putInt("index", 0);
				bd.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);
				bd.putInt("count", 1);
				bd.putLong("series_id", item.getSeriesId());
				bd.putInt("top_classify_id", item.getTopClassifyId());

				intent.putExtra("net_video_url", bd);
			} else {
				intent = new Intent(mContext, DetailShowActivity.class);
				intent.putExtra("detail", mChildrenList.get(group_position)
						.get(child_position));
			}

			mContext.startActivity(intent);
		}
		return true;
	}

	public void setGroupsData(ArrayList<Classification> groupData) {
		mGroupsList = groupData;

		// Creates a fresh, not-loading state for each group and maps each position to its
		// classification id; existing keys for these positions are overwritten.
		mGroupInfo = new GroupInfo[mGroupsList.size()];
		for (int i = 0; i < mGroupInfo.length; i++) {
			mGroupInfo[i] = new GroupInfo();
		}

		for (int i = 0; i < groupData.size(); i++) {
			mPosition2id.put(i, groupData.get(i).getId());
		}

		notifyDataSetChanged();
	}

	public int getIdByPosition(int position) {
		if (mPosition2id != null && !mPosition2id.isEmpty()) {
			// Returns the category id at a position, or 1 when no group has been mapped yet.
			return mPosition2id.get(position);
		} else {
			return 1;
		}
	}

	public void setChildrenData(List<ArrayList<CNSeriesInfo>> childData) {
		mChildrenList = childData;
		notifyDataSetChanged();
	}

	/**
	 * Appends to the same list object passed in earlier and records the new group's id and load
	 * state at the last position.
	 */
	public void addGroupsData(Classification item) {
		mGroupsList.add(item);
		int index = mGroupsList.size() - 1;
		mPosition2id.put(index, item.getId());
		// The load-state array is only grown once setGroupsData has created it.
		if (mGroupInfo != null) {
			mGroupInfo = Arrays.copyOf(mGroupInfo, mGroupsList.size());
			mGroupInfo[index] = new GroupInfo();
		}
		notifyDataSetChanged();
	}

	/**
	 * Caches a child row's views so recycled rows skip findViewById.
	 */
	class ChildrenHolder {
		FrameLayout layout_poster = null;
		ImageView iv_poster_play = null;
		ImageView iv_poster = null;
		TextView tv_title = null;
		TextView tv_time = null;
		TextView tv_update_to = null;
		ToggleButton tb_collected = null;
		FrameLayout layout_load_more = null;
		TextView tv_load_more = null;
		ProgressBar pgb_load_more = null;
		LinearLayout layout_score_star = null;
		LinearLayout layout_score = null;
		TextView tv_score = null;
		LinearLayout layout_list_item = null;
		LinearLayout layout_collect = null;
	}
	
	/**
	 * Caches a group header's views for reuse.
	 */
	class GroupHolder {
		TextView tv_group = null;
		ImageView iv_pointer = null;
	}
}
