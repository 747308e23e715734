/*
 * Shows downloaded offline content as pages in a ViewPager, switched by toggle buttons in an
 * action-bar fragment, along with a storage bar that splits external storage into other data, this
 * app's data and free space. onCreate looks up the storage views, fills the static tab names,
 * installs the action-bar fragment and sets the pager adapter. The adapter caches page fragments
 * in the static mCurContentFragment array, which onResume walks to refresh each page already
 * created. CalcStorageTask computes the storage figures off the main thread; it is started from
 * onCreate and again from every onResume. mTbStr must be filled before the action-bar fragment
 * builds its buttons, because that fragment reads it.
 */
package com.rensato.player;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.rensato.player.PlayAndDL.PlayAndDownload;
import com.rensato.player.common.Utils;
import com.rensato.player.stream.OfflineItem;

import java.io.File;
import java.util.List;

/**
 * Offline内容显示Activity，以页的形式显示各个分组。
 * 
 */
public class OfflineActivity extends ActivityBase {
    /**
     * offline页索引ID
     */
    private final static int         ID_OFFLINE = 0;

    /**
     * offline页面索引ID数组，添加Tab和Page通过该变量获得index依次增加。
     */
    private static int[]             mTbId      = { ID_OFFLINE };
    /**
     * offline页面在ActionBar中的名称数组，添加Tab和Page通过该变量显示名字。
     */
    private static String[]          mTbStr     = null;

    /**
     * 存储当前活动的Page
     */
    private static Fragment[]        mCurContentFragment = null;

    /**
     * LinearLayout控件，包含显示本地存储状态的部件
     */
    private LinearLayout             mLayoutStorageState = null;
    
    /**
     * ProgressBar控件，显示总的内存容量
     */
    private ProgressBar              mPgbAllSize         = null;
    /**
     * TextView控件，显示总的内存大小
     */
    private TextView                 mTvAllSize          = null;
    /**
     * TextView控件，显示其他空间大小
     */
    private TextView                 mTvOtherSize        = null;
    /**
     * TextView控件，显示自己数据的空间大小
     */
    private TextView                 mTvMineSize         = null;
    /**
     * TextView控件，显示剩余空间大小
     */
    private TextView                 mTvRemainSize       = null;    
    
    /**
     * 计算本地存储任务
     */
    private CalcStorageTask          mTask           = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_page);

        operateStorageLayout();

        // mTbStr is sized from mTbId so index i of both arrays describes the same tab; the
        // action-bar fragment reads both arrays by button index.
        mTbStr = new String[mTbId.length];
        mTbStr[0] = getString(R.string.actionbar_offline);

        // 创建ViewPager及PagerAdapter
        mPager = (ViewPager) findViewById(R.id.pager);
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        // The fragment receives the page count and the pager's view id, and looks the pager up in
        // the activity when it builds its own view.
        ft.replace(R.id.fragment_actionbar, OfflineActionbarFragment
                .newInstence(mTbId.length, R.id.pager));
        ft.commit();

        // Slots stay null until the adapter's getItem first asks for that position.
        mCurContentFragment = new Fragment[mTbId.length];
        mPagerAdapter = new OfflinePagerAdapter(getSupportFragmentManager(),
                mTbId.length);
        mPager.setAdapter(mPagerAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every return to the screen, so the storage bar reflects downloads added or
        // removed while the screen was away.
        updateStorageLayout();

        // Only pages the adapter has already created are refreshed; null slots are skipped.
        for (int i = 0; i < mCurContentFragment.length; ++i) {
            OfflinePagerContent content = (OfflinePagerContent) mCurContentFragment[i];
            if ( content != null ) {
                content.updateData();
            }
        }
    }
    
    private void operateStorageLayout() {
        mLayoutStorageState = (LinearLayout) findViewById(R.id.layout_storage_state);
        mPgbAllSize = (ProgressBar) findViewById(R.id.pgb_size);
        mTvAllSize = (TextView) findViewById(R.id.tv_all_size);
        mTvOtherSize = (TextView) findViewById(R.id.tv_other_size);
        mTvMineSize = (TextView) findViewById(R.id.tv_mine_size);
        mTvRemainSize = (TextView) findViewById(R.id.tv_remain_size);
        // The views must be looked up before the task's onPostExecute writes to them.
        updateStorageLayout();
    }

    private void updateStorageLayout() {
        // Each call replaces mTask, so onDestroy can cancel only the most recently started task.
        mTask = new CalcStorageTask();
        mTask.execute(0);
    }
    
    @Override
    protected void onDestroy() {
        if (mTask != null) {
            // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the result is
            // not written to views of a destroyed activity.
            mTask.cancel(true);
        }

        super.onDestroy();
    }
    
    /**
     * The size fields are written in doInBackground and read in onPostExecute, which AsyncTask
     * runs after the background step finishes.
     */
    private class CalcStorageTask extends AsyncTask<Integer, Integer, Boolean> {
        private long     mTotalSize     = 0;
        private long     mAvailableSize = 0;
        private long     mConsumeSize   = 0;

        @Override
        protected Boolean doInBackground(Integer... index) {
            mTotalSize = Utils.getTotalExternalMemorySize();
            mAvailableSize = Utils.getAvailableExternalMemorySize();
            File file = new File(DataProviderManager.getInstance().getExternalFilesDir());
            // The app's own usage starts as the size of its external files directory.
            mConsumeSize = Utils.getConsumePathMemorySize(file);
            
            DownloadManager dlManager = DownloadManager.getInstance();
            List<OfflineItem> offlines = dlManager.getDownloadList();
            
            // Downloads saved outside that directory are added separately; those inside it are
            // already counted, and items with a null save path are skipped.
            for (OfflineItem item : offlines) {
                if ((item.getSavePath() != null) 
                        && 
                        !item.getSavePath().startsWith(DataProviderManager.getInstance().getExternalFilesDir())) {
                    long fileSize = PlayAndDownload.getOccupySpace(item.getSavePath());
                    mConsumeSize += fileSize;
                }
            }
            
            // The result is always true and is not read; onPostExecute decides only by
            // mConsumeSize.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // When the app uses no space, the whole storage bar is hidden.
            if ( mConsumeSize != 0 ) {
                mLayoutStorageState.setVisibility(View.VISIBLE);

                // Example: total 32000, available 12000 and mine 4000 give other 16000, progress
                // 16000*10000/32000 = 5000 and secondary (4000+16000)*10000/32000 = 6250.
                // Multiplying before dividing keeps the hundredths of a percent.
                long otherSize = mTotalSize - mAvailableSize - mConsumeSize;
                long progressSize = otherSize * 10000 / mTotalSize;
                long secondProgressSize =(mConsumeSize+otherSize)*10000/mTotalSize;
                
                mTvAllSize.setText(Utils.getFileSizeString(mTotalSize));
                mTvOtherSize.setText(Utils.getFileSizeString(otherSize));
                mTvMineSize.setText(Utils.getFileSizeString(mConsumeSize));
                mTvRemainSize.setText(Utils.getFileSizeString(mAvailableSize));
                
                // The 10000 maximum matches the scale above; primary progress covers other data,
                // secondary extends through this app's data, so the gap between them is the app's
                // share.
                mPgbAllSize.setMax( 10000 );
                mPgbAllSize.setProgress((int)progressSize);
                mPgbAllSize.setSecondaryProgress((int)secondProgressSize);
            } else {
                mLayoutStorageState.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * OfflineActivity的ActionBar Fragment类型。
     * 
     */
    public static class OfflineActionbarFragment extends FragmentBase {
        /** 记录mPager中显示的分组个数 */
        private int mPagerNum    = 0;

        /** 记录与当前mPager绑定的ViewPager ID */
        private int mPagerId = 0;

        /**
         * The values travel in the arguments Bundle so the FragmentManager can recreate the
         * fragment with them; the keys must match those read in onCreate.
         */
        public static Fragment newInstence(int pagerNum, int pagerViewerId) {
            Fragment fg = new OfflineActionbarFragment();

            Bundle extras = new Bundle();
            extras.putInt("pagerNum", pagerNum);
            extras.putInt("pagerViewId", pagerViewerId);
            fg.setArguments(extras);

            return fg;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mPagerNum = getArguments().getInt("pagerNum");
            mPagerId = getArguments().getInt("pagerViewId");
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View view = inflater
                    .inflate(R.layout.fragment_offline_actionbar, container,
                            false);
            LinearLayout layout = (LinearLayout) view
                    .findViewById(R.id.layout_tb_group);

            // One button is created per page. Its id comes from mTbId so onClick can map it to a
            // page, and its on and off texts are the same so the label never changes.
            mBtns = new ToggleButton[mPagerNum];
            for (int i = 0; i < mPagerNum; ++i) {
                mBtns[i] = (ToggleButton) inflater.inflate(
                        R.layout.actionbar_toggle_button_view_offline, null);
                mBtns[i].setId(mTbId[i]);
                mBtns[i].setTextOn(mTbStr[i]);
                mBtns[i].setTextOff(mTbStr[i]);
                mBtns[i].setChecked(false);
                mBtns[i].setOnClickListener(this);

                // 添加到Layout中
                layout.addView(mBtns[i]);
            }
            // 给第一个设定按钮为点击状态
            mCurBtn = mBtns[0];
            // The first button starts checked to match the pager opening on page 0.
            mCurBtn.setChecked(true);

            // 设定ViewPager添加OnPageChangeListener
            mPager = (ViewPager) getActivity().findViewById(mPagerId);
            // This fragment listens for page swipes; the pager must already be in the activity
            // layout, which onCreate sets before committing this fragment.
            mPager.setOnPageChangeListener(this);

            return view;
        }

        @Override
        public void onClick(View v) {
            int btnId = v.getId();

            // Clicking the current button has already toggled it off, so it is re-checked to stay
            // selected.
            if (btnId == mCurBtn.getId()) {
                mCurBtn.setChecked(true);
                return;
            } else {
                mCurBtn.setChecked(false);
                // The clicked button was checked by its own toggle and becomes the current one.
                mCurBtn = (ToggleButton) v;

                switch (btnId) {
                    // ID_OFFLINE is 0, which maps to page 0; any other id changes nothing.
                    case ID_OFFLINE:
                        mPager.setCurrentItem(0);
                        break;

                    default:
                        break;
                }
            }
        }
    }
    
    public class OfflinePagerAdapter extends PagerAdapterBase {
        public OfflinePagerAdapter(FragmentManager fm, int pageNum) {
            super(fm);
            // Stores the page count in the inherited mPagerNum.
            mPagerNum = pageNum;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment is created on first request and cached, so onResume reaches the
            // same instance; position must be below the array length.
            if (mCurContentFragment[position] == null) {
                mCurContentFragment[position] = OfflinePagerContent.newInstence(
                        position);
            }
            return mCurContentFragment[position];
        }
    }
}
