/*
 * Binds a list of series items to list rows, reusing each row's views through a Holder kept in the
 * row's tag. getView sizes the poster from the image's dimensions and shows either the current
 * programme guide (live channels) or the publish date and a five-star score. It also shows the
 * update count and a favorite toggle whose state comes from the application-wide
 * DataProviderManager. Row and poster clicks start PlayerActivity or DetailShowActivity. loadImg
 * collects items that have no image file path yet, choosing the whole list or a window according
 * to mMode, and hands them to DataProviderManager for download with this adapter as the callback.
 */
package com.rensato.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rensato.player.common.AsyncDrawableTask;
import com.rensato.player.common.Utils;
import com.rensato.player.interfaces.DownloadImgInterface;
import com.rensato.player.stream.CNSeriesInfo;
import com.rensato.player.stream.GuideInfo;
import com.rensato.player.stream.MediaItem;
import com.rensato.player.stream.MediaItemList;

import java.util.ArrayList;
import java.util.List;

public class PagerListAdapterBase extends BaseAdapterWithDownloadImg<CNSeriesInfo> implements AdapterView.OnItemClickListener{
	
	protected Context mContext                              = null;
	protected LayoutInflater mInflater                      = null;
	/**
	 * The application context cast to DataProviderManager; it supplies play history and favorites
	 * and takes favorite changes.
	 */
	private   DataProviderManager mDataManager              = null;
	private   FollowingPagerContent mFollowingPagerContent  = null;
	/**
	 * Holds the list passed to the constructor; clear and appending setList calls change that same
	 * list object, while a replacing setList swaps the reference.
	 */
	private   List<CNSeriesInfo> mList                      = null;
	/**
	 * Stays -1 until setListType is called; only its equality with LIST_TYPE_COLLECT is checked,
	 * in poster sizing and favorite removal.
	 */
	private int mListType                                   = -1;
	/**
	 * Number of star ImageViews added to each inflated row, and the bound of every star loop.
	 */
	private final int mAllStarCount                         = 5;

	/**
	 * This constructor does not assign mMode, so it keeps whatever value the base class gives it.
	 */
	public PagerListAdapterBase(Context context,LayoutInflater inflater,ArrayList<CNSeriesInfo> list){
		mContext      = context;
		mInflater     = inflater;
		mList         = list;
		mDataManager  = (DataProviderManager) mContext.getApplicationContext();
	}
	
	public PagerListAdapterBase(Context context,LayoutInflater inflater,ArrayList<CNSeriesInfo> list,int mode){
		mContext      = context;
		mInflater     = inflater;
		mList         = list;
		mMode         = mode;
		mDataManager  = (DataProviderManager) mContext.getApplicationContext();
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
	
	/**
	 * Scans the whole play history and returns the highest movie index recorded for the series,
	 * e.g. entries with indexes 2 and 5 give 5; with no match, or only indexes of 0 or below, it
	 * returns 0.
	 */
	private int getHistoryMaxIndex(long seriesId){
		int maxIndex  = 0;
		MediaItemList historyList = mDataManager.getPlayHistory();
		for(int i = 0 ; i < historyList.size() ; i++){
			MediaItem item = historyList.get(i);
			if(item.getSeriesId() == seriesId){
				if( item.getMovieIndex() > maxIndex ){
					maxIndex = item.getMovieIndex();
				}
			}
		}
		return maxIndex;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder      = null;
		final CNSeriesInfo seriesInfo = mList.get(position);
		if (convertView == null) {
			convertView    = mInflater.inflate(R.layout.pager_list_item, null);
			holder         = new Holder();
			holder.layout_poster   = (FrameLayout) convertView.findViewById(R.id.poster_layout);
			holder.iv_poster       = (ImageView) convertView.findViewById(R.id.iv_poster);
			holder.iv_poster_play  = (ImageView) convertView.findViewById(R.id.poster_play);
			holder.tv_title        = (TextView) convertView.findViewById(R.id.tv_title);
			holder.tv_time         = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_update_to    = (TextView) convertView.findViewById(R.id.tv_update_to);
			holder.tb_collected    = (ToggleButton) convertView.findViewById(R.id.tb_collect);
			// Captured by the listener below so that a click anywhere on layout_collect acts as a
			// click on this row's own toggle.
			final ToggleButton tbCollect = holder.tb_collected;
			holder.layout_load_more= (FrameLayout) convertView.findViewById(R.id.loadMoreLayout);
			holder.layout_load_more.setVisibility(View.GONE);
			holder.layout_score      = (LinearLayout) convertView.findViewById(R.id.layout_score);
			holder.layout_score_star = (LinearLayout) convertView.findViewById(R.id.layout_score_star);
			// Stars are created only when a row is inflated; recycled rows reuse these five and
			// are reset below.
			for(int i= 0; i < mAllStarCount ; i ++){
				ImageView iv_star = new ImageView(mContext);
				iv_star.setImageResource(R.drawable.score_star_empty);
				holder.layout_score_star.addView(iv_star);
			}
			holder.tv_score = (TextView) convertView.findViewById(R.id.tv_score);
			holder.layout_collect = (LinearLayout) convertView.findViewById(R.id.layout_collect);
			holder.layout_collect.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tbCollect.performClick();
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		
		// The position travels on the view so the one shared mPosterPlayListener can find the
		// item.
		holder.iv_poster_play.setTag(position);
		holder.iv_poster_play.setOnClickListener(mPosterPlayListener);
		// Recycled rows may still show the previous item's date or update count, so both start
		// hidden and are shown again only when this item has them.
		holder.tv_time.setVisibility(View.GONE);
		holder.tv_update_to.setVisibility(View.GONE);
		// Every star is reset to empty because the score code below fills only as many as the
		// score needs.
		for(int i= 0; i < mAllStarCount ; i ++){
			ImageView iv_star = (ImageView) holder.layout_score_star.getChildAt(i);
			iv_star.setImageResource(R.drawable.score_star_empty);
		}
		// Default poster size in dp, used for landscape images and whenever the size is not read.
		float scaleW     = 120;
		float scaleH     = 90;
		// In MODE_SCROLL_WITH_DEFAULT, the poster is not loaded while the list is scrolling and the
		// default image is shown. The image size is not read, so the landscape size is used.
		boolean isCurrentScrolling = mMode == MODE_SCROLL_WITH_DEFAULT && mIsScrolling ? true : false;
		String filePath = seriesInfo.getImgFilePath();
		if(!isCurrentScrolling){
			int imgW        = Utils.getImgWidth(filePath);
			int imgH        = Utils.getImgHeight(filePath);
			// narrower poster for portrait images
			if(imgW > 0 && imgH > 0 && imgW < imgH){
				scaleW      = 67.5f;
			}
			AsyncDrawableTask.loadBitmap(filePath, 
									     holder.iv_poster, 
									     R.drawable.list_item_default_img);
		}else{
			holder.iv_poster.setImageResource(R.drawable.list_item_default_img);
		}
		
		/*
		 * set title
		 * */
		String title   = seriesInfo.getName();
		holder.tv_title.setText(title);
		
		/*
		 * set guide or score
		 * */
		if(seriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE){
			holder.iv_poster_play.setVisibility(View.GONE);
			// fixed poster size for live channels outside the collect list
			if(mListType != FollowingPagerContent.LIST_TYPE_COLLECT){
				// Live channels outside the collect list get a fixed 70 by 53 dp poster instead of
				// the scaleW/scaleH size.
				int fixWidth     = 70;
				int fixHeight    = 53;
				ViewGroup.LayoutParams para =  holder.layout_poster.getLayoutParams();
				para.width       = ChannelActivity.dip2px(mContext, fixWidth);
				para.height      = ChannelActivity.dip2px(mContext, fixHeight);
				holder.layout_poster.setLayoutParams(para);
			}
			// When no current guide entry is found, the line shows the empty-detail text after the
			// prefix.
			GuideInfo guide  = GuideDataManager.getCurrentGuide(seriesInfo.getGuide());
			String guideInfo = mContext.getString(R.string.guide_info_cur);
			if(guide != null){
				guideInfo  += guide.getProgramName();
			}else{
				guideInfo  += mContext.getString(R.string.detail_tv_empty);
			}
			holder.tv_time.setVisibility(View.VISIBLE);
			holder.tv_time.setText(guideInfo);
			if(holder.layout_score.getVisibility() != View.GONE){
				holder.layout_score.setVisibility(View.GONE);
			}
		}else{
			holder.iv_poster_play.setVisibility(View.VISIBLE);
			holder.iv_poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
			ViewGroup.LayoutParams para =  holder.layout_poster.getLayoutParams();
			para.width        = ChannelActivity.dip2px(mContext, scaleW);
			para.height       = ChannelActivity.dip2px(mContext, scaleH);
			holder.layout_poster.setLayoutParams(para);
			
			String publish = seriesInfo.getPublishTime();
			// A publish time of "0000-00-00" counts as no date, and the date line stays hidden.
			if (publish.equals("0000-00-00")) {
				holder.tv_time.setVisibility(View.GONE);
			} else {
				holder.tv_time.setVisibility(View.VISIBLE);
				holder.tv_time.setText(publish);
			}
			double score   = seriesInfo.getScore();
			int completeCount = 0;
			// A score of 0 leaves all five stars empty from the reset above.
			if(score != 0){
				// map the 10-point score onto the stars
				double transferScore = (mAllStarCount * score) / 10;
				
				// Full stars are the integer part of the mapped score. For example, a score of 7.3
				// maps to 3.65, which gives three full stars and completeCount 3.
				for(int i = 0 ; i < (int)transferScore ; i++ ){
					ImageView iv_star = (ImageView) holder.layout_score_star.getChildAt(i);
					iv_star.setImageResource(R.drawable.score_star);
					completeCount++;
				}
				
				// The partial star goes in the first slot after the full ones, when a fraction is
				// left. The rest stay empty from the reset above.
				if(completeCount < mAllStarCount && transferScore > completeCount){
					// The fraction picks the partial star: 3.65 is above 3.5, so it gets a
					// three-quarter star; 3.1 (score 6.2) gets a quarter star; 3.5 (score 7) gets
					// a half star. A score of 10 maps to 5, fills every star and skips this block.
					if(transferScore > (int)transferScore + 0.5){
						ImageView iv_star = (ImageView) holder.layout_score_star.getChildAt(completeCount);
						iv_star.setImageResource(R.drawable.score_star_third_fourth);
					}else if(transferScore < (int)transferScore + 0.5){
						ImageView iv_star = (ImageView) holder.layout_score_star.getChildAt(completeCount);
						iv_star.setImageResource(R.drawable.score_star_one_fourth);
					}else if(transferScore == (int)transferScore + 0.5){
						ImageView iv_star = (ImageView) holder.layout_score_star.getChildAt(completeCount);
						iv_star.setImageResource(R.drawable.score_star_half);
					}
				}
			}
			// The raw double is shown, e.g. "7.3". At 0 or below the text is INVISIBLE, so it
			// still takes up its space.
			holder.tv_score.setText(score+"");
			holder.tv_score.setVisibility(score > 0 ? View.VISIBLE : View.INVISIBLE);
			if(holder.layout_score.getVisibility() != View.VISIBLE){
				holder.layout_score.setVisibility(View.VISIBLE);
			}
		}
		
		/*
		 * set movie update index
		 * */
		if(seriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_CARTOON || seriesInfo.getTopClassifyId() == MediaItem.CHANNEL_ID_EPISODES){
			// The update count is shown only for cartoons or episodes, and only when it is not 0.
			int index = seriesInfo.getUpdateTo();
			if(index != 0){
				holder.tv_update_to.setVisibility(View.VISIBLE);
				holder.tv_update_to.setTextColor(Color.WHITE);
				holder.tv_update_to.setText(mContext.getString(R.string.update_to) + " " + index);
			}
		}
		
		/*
		 * set collect
		 * */
		int id = mDataManager.getItemIdFromFavorite(seriesInfo);
		holder.tb_collected.setChecked(id != -1 ? true : false);
		seriesInfo.setId(id);
		holder.tb_collected.setTag(seriesInfo);
		holder.tb_collected.setOnClickListener(tbCollectedListener);
		
		return convertView;
	}

	// All val used for views.
	class Holder {
		FrameLayout layout_poster   = null;
		ImageView iv_poster         = null;
		ImageView iv_poster_play    = null;
		TextView  tv_title          = null;
		TextView  tv_time           = null;
		TextView  tv_update_to      = null;
		ToggleButton tb_collected   = null;
		FrameLayout layout_load_more= null;
		LinearLayout layout_score_star = null;
		TextView  tv_score          = null;
		LinearLayout layout_collect = null;
		LinearLayout layout_score   = null;
	}
	
	/**
	 * Must be set before rows are bound for the collect-list poster sizing and refresh-on-removal
	 * behaviour to apply.
	 */
	public void setListType(final int listType) {
		mListType = listType;
	}
	
	private View.OnClickListener mPosterPlayListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Reads the position stored on the view in getView.
			int position = (Integer) v.getTag();
			CNSeriesInfo seriesInfo = mList.get(position);
			long seriesId = seriesInfo.getSeriesId();
			int topClassifyId = seriesInfo.getTopClassifyId();
			int index   = 0;
			// Only series with more than one movie resume from the highest index in play history;
			// others start at 0.
			if(seriesInfo.getMovieCnt() > 1){
				index = getHistoryMaxIndex(seriesId);
			}
			Intent intent = new Intent(mContext,PlayerActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("index", index);
			bundle.putInt("decode_mode", MediaPlayerManager.DECODER_MODE_AUTO);
			// Poster play passes a count of -1, while live channels opened by onItemClick pass 1.
			bundle.putInt("count", -1);
			bundle.putLong("series_id", seriesId);
			bundle.putInt("top_classify_id", topClassifyId);
			// All playback parameters travel in a single Bundle under the "net_video_url" extra.
			intent.putExtra("net_video_url",bundle);
			mContext.startActivity(intent);
		}
	};
	
	private View.OnClickListener tbCollectedListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ToggleButton tb = (ToggleButton)v;
			// A ToggleButton switches its checked state before calling this listener, so isChecked
			// is the new state.
			if(tb.isChecked()){
				Toast.makeText(mContext, mContext.getString(R.string.collect_success), Toast.LENGTH_SHORT).show();
				mDataManager.addItemToFavorite((CNSeriesInfo) tb.getTag());
			}else{
				Toast.makeText(mContext, mContext.getString(R.string.collect_canceled), Toast.LENGTH_SHORT).show();
				mDataManager.removeItemFromFavorite((CNSeriesInfo) tb.getTag());
				// In the collect list a removal refreshes the content. If no favorites are left,
				// FollowingPagerContent reloads (when one is set); otherwise the adapter takes a
				// fresh favorites list.
				if(mListType == FollowingPagerContent.LIST_TYPE_COLLECT){
					ArrayList<CNSeriesInfo> favoriteData = mDataManager.getFavoriteList();
					if(favoriteData == null || favoriteData.size() <= 0){
						if(getmFollowingPagerContent() != null){
							getmFollowingPagerContent().updateData();
						}
					}else{
						setList(mDataManager.getFavoriteList(),false);
					}
				}
			}
		}
	};
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Positions at or past the end of the list, for example a footer row, are ignored.
		if(position < mList.size()){
			CNSeriesInfo info = mList.get(position);
			Intent intent = null;
			// Live channels start playback at once with a count of 1. Other items open the detail
			// screen.
			if(info.getTopClassifyId() == MediaItem.CHANNEL_ID_LIVE){
				intent = new Intent(mContext,PlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("index", 0);
				bundle.putInt("decode_mode",MediaPlayerManager.DECODER_MODE_AUTO);
				bundle.putInt("count",1);
				bundle.putLong("series_id", info.getSeriesId());
				bundle.putInt("top_classify_id",info.getTopClassifyId());
				intent.putExtra("net_video_url", bundle);
			}else{
				intent = new Intent(mContext,DetailShowActivity.class);
				intent.putExtra("detail", info);
			}
			mContext.startActivity(intent);
		}
	}

	public void clear(){
		// Empties the list without notifyDataSetChanged, so the view updates only after a later
		// notify.
		mList.clear();
	}
	
	public void setItemType(int type){ 
	};

	public FollowingPagerContent getmFollowingPagerContent() {
		return mFollowingPagerContent;
	}

	public void setmFollowingPagerContent(FollowingPagerContent mFollowingPagerContent) {
		this.mFollowingPagerContent = mFollowingPagerContent;
	}

	@Override
	public void setList(List<CNSeriesInfo> list, boolean isAddContent) {
		if(isAddContent){
			mList.addAll(list);
		}else{
			mList = list;
		}
		notifyDataSetChanged();
	}

	@Override
	public void setList(List<CNSeriesInfo> list) {
		setList(list, false);
	}

	@Override
	public List<CNSeriesInfo> getList() {
		return mList;
	}

	@Override
	public List<CNSeriesInfo> getUnDownloadImgList() {
		// Covers every position from 0 up to the current count.
		return getUnDownloadImgList(0, getCount());
	}

	@Override
	public List<CNSeriesInfo> getUnDownloadImgList(int start, int end) {
		List<CNSeriesInfo> list = new ArrayList<CNSeriesInfo>();
		for(int i = start ; i < end ; i++){
			if(mList != null){
				CNSeriesInfo item = mList.get(i);
				if(item.getImgFilePath() == null){
					list.add(item);
				}
			}
		}
		return list;
	}
	
	@Override
	protected void loadImg() {
		List<CNSeriesInfo> list=null;
		// MODE_ALL_IMG_ONCE fetches missing images for the whole list. Other modes fetch only the
		// mStartIndex..mEndIndex window.
		if(mMode == MODE_ALL_IMG_ONCE){
			// The whole-list fetch ignores mStartIndex and mEndIndex.
			list = getUnDownloadImgList();
		}else{
			list = getUnDownloadImgList(mStartIndex, mEndIndex);
		}
		if(list.size()>0){
			// The items are copied into a DownloadImgInterface array, the element type
			// downloadImages takes.
			DownloadImgInterface[] infoes=new DownloadImgInterface[list.size()];
			list.toArray(infoes);
			mGetImgTask = DataProviderManager.getInstance().downloadImages(infoes,this);
		}
	}
}
