/*
 * Builds a two-page following screen: a pager whose pages are FollowingPagerContent fragments, and
 * an action-bar fragment with one toggle button per page plus an add button. onCreate fills the
 * static label array before it commits the action-bar fragment, and that fragment's view later
 * reads those labels and the static ids to build its toggles. Toggle clicks move the pager, and
 * pager moves update the toggles and the add button's visibility. Each page change asks the
 * now-current page to reload its data. The add button opens a dialog that stores a network-stream
 * item in the custom list and refreshes the visible page.
 */
package com.rensato.player;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.rensato.player.stream.MediaItem;

import java.util.ArrayList;

public class FollowingActivity extends ActivityBase {
    /**
     * Page ids double as toggle-button view ids, and onClick maps them back to pager positions 0
     * and 1.
     */
    private static final int ID_COLLECTION = 0;
    private static final int ID_CUSTOM_NETSTREAM = 1;
    private static int[] mTbId = { 
        ID_COLLECTION,
        ID_CUSTOM_NETSTREAM,        
    };
    /**
     * Static so the static nested action-bar fragment can read the labels; it is filled in
     * onCreate and indexed in step with mTbId.
     */
    private static String[] mTbStr = null;
    private LinearLayout mLayoutStorageState = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.public_page);
        mLayoutStorageState = (LinearLayout)findViewById(R.id.layout_storage_state);
        // The storage-state bar of the shared page layout is hidden on this screen.
        if (mLayoutStorageState.getVisibility() == View.VISIBLE) {
            mLayoutStorageState.setVisibility(LinearLayout.GONE);
        }
        // Labels must be set here, before the fragment transaction below runs and the fragment's
        // onCreateView reads mTbStr.
        mTbStr = new String[mTbId.length];
        mTbStr[0] = getString(R.string.actionbar_following_collection);
        mTbStr[1] = getString(R.string.actionbar_following_netstream);
        
        mPager = (ViewPager)findViewById(R.id.pager);
        
        FragmentManager fmgr = getSupportFragmentManager();
        FragmentTransaction ft = fmgr.beginTransaction();
        // Passes the page count and the pager's view id; the fragment finds the pager through its
        // activity with that id.
        ft.replace(R.id.fragment_actionbar, FollowingActionbarFragment.newInstance(mTbId.length, R.id.pager));
        ft.commit();

        mPagerAdapter = new FollowingPagerAdapter(getSupportFragmentManager(), mTbId.length);
        mPager.setAdapter(mPagerAdapter);
    }
    
    /**
     * get current Fragment
     */
    private static FollowingPagerContent getCurrentFragment(ViewPager p) {
        // Asks the adapter to instantiate the item at the pager's current position and casts it,
        // so every page the adapter serves has to be a FollowingPagerContent.
        FollowingPagerAdapter adapter = (FollowingPagerAdapter) p.getAdapter();
        return (FollowingPagerContent)adapter.instantiateItem(p, p.getCurrentItem());
    }
    
    public static class FollowingActionbarFragment extends FragmentBase {       
        private int mPagerNum = 0;
        private int mPagerId = 0;
        /**
         * Kept in a field so the positive-button listener can read the name and URL the user
         * entered.
         */
        private AddStreamUrlDialog mAddUrlDlg = null;
        private ImageButton mIbAdd = null;
        public static FollowingActionbarFragment newInstance(int pagerNum, int pagerId) {
            FollowingActionbarFragment f = new FollowingActionbarFragment();

            Bundle args = new Bundle();
            args.putInt("pagerNum", pagerNum);
            args.putInt("pagerViewId", pagerId);
            f.setArguments(args);

            return f;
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
            View v = inflater.inflate(R.layout.fragment_following_actionbar, container, false);
            mIbAdd =  (ImageButton) v.findViewById(R.id.ib_add);
            // Hidden at start because page 0 is shown first; onPageSelected shows it only on page
            // 1.
            mIbAdd.setVisibility(View.GONE);
            mIbAdd.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    String strNewName = getActivity().getString(R.string.stream_name_default);
                    mAddUrlDlg = new AddStreamUrlDialog(getActivity(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the positive button stores anything: the item is typed as a
                            // network stream and added through the data manager, and the visible
                            // page reloads so the new item appears.
                            if (which == DialogInterface.BUTTON_POSITIVE ) {
                                Toast.makeText(getActivity(), getActivity().getString(R.string.custom_tips_add_success) + mAddUrlDlg.getName(), Toast.LENGTH_SHORT).show();                               
                                String strName = mAddUrlDlg.getName();
                                String strUrl = mAddUrlDlg.getUrl();
                                MediaItem item = new MediaItem();
                                item.setMovieName(strName);
                                item.setPath(strUrl);
                                item.setMediaFileType(MediaItem.TYPE_NET_STREAM);
                                mDataManager.addItemToCustomList(item);
                                getCurrentFragment(mPager).updateData();
                            }
                        }

                    }, R.string.add_stream_url_title, strNewName, null);
                    mAddUrlDlg.show();
                    Button okButton = mAddUrlDlg.getButton(DialogInterface.BUTTON_POSITIVE);
                    okButton.setEnabled(false);
                }
            });
            
            LinearLayout buttonGroup = (LinearLayout)v.findViewById(R.id.layout_tb_group);
            mBtns = new ToggleButton[mPagerNum];
            for(int i = 0; i < mPagerNum; i++){
                // The first toggle uses the collection layout and every later one the custom
                // layout; each gets its page id as view id and the same label for on and off.
                if(i == 0) {
                    mBtns[i] = (ToggleButton)inflater.inflate(R.layout.actionbar_toggle_button_view_collect, null);
                } else {
                    mBtns[i] = (ToggleButton)inflater.inflate(R.layout.actionbar_toggle_button_view_custom, null);
                }
                mBtns[i].setId(mTbId[i]);
                mBtns[i].setTextOff(mTbStr[i]);
                mBtns[i].setTextOn(mTbStr[i]);
                mBtns[i].setTextColor(Color.BLACK);
                mBtns[i].setOnClickListener(this);
                mBtns[i].setChecked(false);
                // Checked toggles get white text and unchecked ones black, matching the black set
                // just above.
                mBtns[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked) {
                            buttonView.setTextColor(Color.WHITE);
                        } else {
                            buttonView.setTextColor(Color.BLACK);
                        }
                    }
                });
                buttonGroup.addView(mBtns[i]);
            }
            // mark the select button
            mCurBtn = mBtns[0];
            // Page 0 is the page selected at start, so its toggle starts checked.
            mCurBtn.setChecked(true);
            mPager = (ViewPager) getActivity().findViewById(mPagerId);
            // Registers this fragment for page changes, which drive onPageSelected here and
            // onPageScrollStateChanged in FragmentBase.
            mPager.setOnPageChangeListener(this);
            return v;
        }
        
        @Override
        public void onClick (View v) {
            int id = v.getId();
            // A ToggleButton unchecks itself when tapped while checked, so tapping the current
            // button re-checks it and leaves the page as it is.
            if(id == mCurBtn.getId()) {
                mCurBtn.setChecked(true);
                return;
            }
            mCurBtn.setChecked(false);
            mCurBtn = (ToggleButton)v;
            switch(id) {
                case ID_COLLECTION:
                    mPager.setCurrentItem(0);
                    break;
                case ID_CUSTOM_NETSTREAM:
                    mPager.setCurrentItem(1);
                    break;
            }
        }

        @Override
        public void onPageSelected(int pos) {
            super.onPageSelected(pos);
            // Page 1 is the custom net-stream page, the only one where streams can be added.
            if(pos == 1) {
                mIbAdd.setVisibility(View.VISIBLE);
            } else {
                mIbAdd.setVisibility(View.GONE);
            }
            // Each newly selected page reloads its data, so a page refreshes whenever it comes
            // into view.
            getCurrentFragment(mPager).updateData();
        }
    }

    /**
     * Inner, non-static adapter; the page count is stored in mPagerNum, inherited from
     * PagerAdapterBase.
     */
    public class FollowingPagerAdapter extends PagerAdapterBase {
        ArrayList<Fragment> mItems = new ArrayList<Fragment>();

        public FollowingPagerAdapter(FragmentManager fm, int pagerNum) {
            super(fm);
            mPagerNum = pagerNum;
        }

        @Override
        public Fragment getItem(int pos) {
            // Creates a new content fragment for each position it is asked for.
            return FollowingPagerContent.newInstence(pos);
        }
    }
}
