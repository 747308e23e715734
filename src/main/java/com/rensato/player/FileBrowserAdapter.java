/*
 * A list adapter that shows one directory at a time and lets the user navigate it. It also acts as
 * the click listener, the key listener and the filename filter for that list. setDirectory
 * rebuilds the rows from the filtered listing and writes the path into the hosting activity's
 * layout, and every tap, back press or refresh goes through it. The picked path goes back to the
 * hosting activity as a RESULT_OK intent extra named "path". The mode decides both which files are
 * listed and whether tapping a file selects it.
 */
package com.rensato.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.player.common.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

public class FileBrowserAdapter extends ArrayAdapter<FileBrowserItem> implements AdapterView.OnItemClickListener,
		View.OnKeyListener, FilenameFilter {
	private Context mContext;
	private Bitmap mBitmapFolder;
	private Bitmap mBitmapFile;
	private Bitmap mBitmapUpLevelFolder;
	private String mCurrentPath;
	private File mCurrentRoot;
	private int mFileCount = 0;
	private int mCurrentType = FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT;
	/**
	 * Matched case-insensitively in accept and used only in subtitle mode, so "Movie.SRT" is
	 * listed.
	 */
	private String[] mSubFileExtension = { "srt", "cdg", "idx", "sub", "utf", "ass", "ssa", "aqt", "jss", "psb", "rt",
			"smi", "txt" };
	private String mXmlFileExtension = "xml";

	public FileBrowserAdapter(Context context, String path, int type) {
		super(context, R.layout.list_item_file_browser);
		mContext = context;
		loadBitmaps();
		mCurrentType = type;
		setDirectory(path);
	}

	/**
	 * Video folder mode lists without the filter, so dot-files and files of every type appear
	 * there. All other modes go through accept.
	 */
	private void setDirectory(String path) {
		mCurrentRoot = new File(path);
		if (mCurrentRoot != null) {
			File[] list = null;
			if (mCurrentType != FileBrowserActivity.TYPE_VIDEO_FOLDER_SELECT)
				list = mCurrentRoot.listFiles(this);
			else
				list = mCurrentRoot.listFiles();
			clear();
			mFileCount = 0;
			if (mCurrentRoot.getParentFile() != null) {
				// Each row's ID is getCount() at insertion, that is its position before sorting.
				// getItemId therefore does not follow the sorted order.
				add(new FileBrowserItem("..", mCurrentRoot.getParentFile().getAbsolutePath(), mBitmapUpLevelFolder,
						false, getCount(), 0));
			}
			if (list != null && list.length > 0) {
				for (File f : list) {
					if (f.isDirectory()) {
						add(new FileBrowserItem(f.getName(), f.getAbsolutePath(), mBitmapFolder, false, getCount(), 0));
					}
					if (f.isFile()) {
						add(new FileBrowserItem(f.getName(), f.getAbsolutePath(), mBitmapFile, true, getCount(), f
								.length()));
						++mFileCount;
					}
				} // end of for

				// sort
				Comparator<FileBrowserItem> comparator = new Comparator<FileBrowserItem>() {
					// Directories, including "..", come before files, and each group is ordered by
					// name ignoring case. ".." usually heads the list because '.' sorts before
					// letters and digits.
					public int compare(FileBrowserItem n1, FileBrowserItem n2) {
						if (!n1.isFile() && n2.isFile())
							return -1; // directory first
						if (n1.isFile() && !n2.isFile())
							return 1; // directory first
						return n1.getName().compareToIgnoreCase(n2.getName());
					}
				};
				sort(comparator);
			}
			mCurrentPath = mCurrentRoot.getAbsolutePath();

			notifyDataSetChanged();

			// The adapter assumes its context is an Activity whose layout contains
			// file_browser_current_path; any other context fails at this cast or lookup.
			TextView tv = (TextView) ((Activity) mContext).findViewById(R.id.file_browser_current_path);
			tv.setText(mCurrentPath);
		}
	}

	public int getCount() {
		return super.getCount();
	}

	public FileBrowserItem getItem(int position) {
		return super.getItem(position);
	}

	public long getItemId(int position) {
		return getItem(position).getID();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view;

		// Recycled rows are reused, so every field below is set again on each call to clear out
		// old contents.
		if (convertView == null) {
			// inflate the layout
			LayoutInflater inflater = LayoutInflater.from(mContext);
			view = inflater.inflate(R.layout.list_item_file_browser, parent, false);
		} else {
			view = convertView;
		}

		// set the text for the directory
		FileBrowserItem item = getItem(position);
		ImageView ivItemImage = (ImageView) view.findViewById(R.id.file_directory_icon);
		TextView tvFileName = (TextView) view.findViewById(R.id.file_directory_name);

		ivItemImage.setImageBitmap(item.getThumbnail());
		tvFileName.setText(item.getName());

		TextView tvFilePath = (TextView) view.findViewById(R.id.file_directory_path);
		tvFilePath.setText(item.getPath());

		TextView tvFileSize = (TextView) view.findViewById(R.id.file_size);
		// Size is shown only for files; directory rows hide it so a recycled file row does not
		// keep a stale size.
		if (item.isFile()) {
			tvFileSize.setVisibility(View.VISIBLE);
			tvFileSize.setText(Utils.getFileSizeString(item.getSize()));
		} else
			tvFileSize.setVisibility(View.GONE);

		return view;
	}

	/**
	 * Tapping a directory or ".." navigates into it. Tapping a file selects and finishes only in
	 * subtitle or XML file mode; in the directory modes file taps do nothing.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileBrowserItem item = getItem(position);
		if (item.isFile()) {
			if ((mCurrentType == FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT)
					|| (mCurrentType == FileBrowserActivity.TYPE_XML_FILE_SELECT)) {
				setResultPath(getItem(position).getPath());
				((Activity) mContext).finish();
			}
		} else {
			setDirectory(item.getPath());
		}
	}

	/**
	 * A null path means the directory currently shown. This only sets the result, and the caller
	 * decides when to finish.
	 */
	public void setResultPath(String path) {
		String resultPath = (path == null) ? mCurrentPath : path;

		Intent resultIntent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("path", resultPath);
		resultIntent.putExtras(bundle);
		((Activity) mContext).setResult(Activity.RESULT_OK, resultIntent);
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// go up one folder
		if (keyCode == KeyEvent.KEYCODE_BACK) { // back key
			// Returns false at "/", which lets the activity's default back handling close the
			// screen.
			if (!mCurrentPath.equals("/")) {
				setDirectory(mCurrentRoot.getParentFile().getAbsolutePath());
				isHandled = true;
			}
		}
		return isHandled;
	}

	/**
	 * Rejects names starting with '.' and hidden files, and accepts every directory. A file needs
	 * a non-empty extension after its last dot: "notes." and "README" are rejected. In the
	 * directory modes no extension list applies, so only directories appear.
	 */
	public boolean accept(File dir, String filename) {
		if (filename.startsWith("."))
			return false;
		String path = String.format("%s/%s", dir.getAbsolutePath(), filename);
		File f = new File(path);
		if (f.isHidden())
			return false;

		if (f.isDirectory()) {
			return true;
		}

		int dotPosition = filename.lastIndexOf('.');
		if (dotPosition < 0)
			return false;
		if (dotPosition == filename.length() - 1)
			return false;
		String ext = filename.substring(dotPosition + 1);
		if (mCurrentType == FileBrowserActivity.TYPE_SUBTITLE_FILE_SELECT) {
			for (String e : mSubFileExtension) {
				if (e.compareToIgnoreCase(ext) == 0)
					return true;
			}
		} else if (mCurrentType == FileBrowserActivity.TYPE_XML_FILE_SELECT) {
			if (mXmlFileExtension.compareToIgnoreCase(ext) == 0)
				return true;
		}
		return false;
	}

	private void loadBitmaps() {
		Resources res = mContext.getResources();

		mBitmapFolder = BitmapFactory.decodeResource(res, R.drawable.ic_list_folder);
		mBitmapFile = BitmapFactory.decodeResource(res, R.drawable.ic_list_file);
		mBitmapUpLevelFolder = BitmapFactory.decodeResource(res, R.drawable.ic_folder_up);
	}

	/**
	 * Re-reads the current directory so files added or removed since the last listing show up.
	 */
	public void refresh() {
		setDirectory(mCurrentPath);
	}

}
