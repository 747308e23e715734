/*
 * Loads bitmaps from file paths into ImageViews off the UI thread and keeps them in one shared
 * in-memory LRU cache sized from the device's memory class. loadBitmap shows the default image
 * when the path is null and uses the cache when it can. On a cache miss it shows the default image
 * inside an AsyncDrawable that weakly points to a new BitmapWorkerTask, then starts that task. The
 * drawable set on a view records which task owns it. cancelPotentialWork reads it to cancel a task
 * for a different path, and onPostExecute reads it to apply a result only while its own task is
 * still attached.
 */
package com.rensato.player.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.rensato.player.DataProviderManager;

import java.lang.ref.WeakReference;

public final class AsyncDrawableTask {

	/**
	 * Shared by every call and by the worker tasks, created lazily by getBitmapCache and keyed by
	 * file path.
	 */
	private static LruCache<String, Bitmap> mBitmapCache;
	
	private static LruCache<String, Bitmap> getBitmapCache() {
		if (mBitmapCache == null) {
			ActivityManager mgr = (ActivityManager) DataProviderManager.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
			final int memoryClass = mgr.getMemoryClass();
			// The budget is one eighth of the per-app memory class in bytes: a memoryClass of 64
			// gives 1024*1024*64/8 = 8,388,608 bytes.
			final int cacheSize = 1024 * 1024 * memoryClass / 8;
			
			mBitmapCache = new LruCache<String, Bitmap>(cacheSize) {
		        // Entries are weighed by pixel bytes, so a bitmap 100 rows high with 400 row bytes
		        // counts as 40,000 toward the budget.
		        @Override
		        protected int sizeOf(String key, Bitmap bitmap) {
		            // The cache size will be measured in bytes rather than number
		            // of items.
		            return bitmap.getRowBytes() * bitmap.getHeight();
		        }
		    };
		}
		return mBitmapCache;
	}
	//If filePath is null, the default image is shown.
    public static void loadBitmap(String filePath, ImageView imageView, int defaultImageResId) {
    	Context appContext = DataProviderManager.getAppContext();
        // If the view already has a task for this same path, nothing is done and that task keeps
        // running; otherwise any older task has just been cancelled.
        if (cancelPotentialWork(filePath, imageView)) {
        	if (filePath != null) {
        		final LruCache<String, Bitmap> cache = getBitmapCache();

        		final Bitmap bitmap = cache.get(filePath);
	        	
        		if (bitmap != null) {

		            imageView.setImageBitmap(bitmap);
        		} else {
        	        // The default image appears at once, and the drawable's link to the task is
        	        // how cancelPotentialWork and onPostExecute later find which task owns the
        	        // view.
        	        final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
        	        final AsyncDrawable asyncDrawable =
        	                new AsyncDrawable(appContext.getResources(), BitmapFactory.decodeResource(appContext.getResources(), defaultImageResId), task);
        	        imageView.setImageDrawable(asyncDrawable);
        	        // getBitmapCache has already run above, so mBitmapCache is non-null by the
        	        // time doInBackground stores into it.
        	        task.execute(filePath);
        		}
	        } else {
	            imageView.setImageResource(defaultImageResId);
	        }
        }
    }

    public static boolean cancelPotentialWork(String filePath, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        
        if (bitmapWorkerTask != null) {
            if (bitmapWorkerTask.path != filePath) {
                // Cancel previous task
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was
        // cancelled
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or when the task
     * has been garbage collected.
     */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }

        return null;
    }
    
    static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            bitmapWorkerTaskReference =
                new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }
    
    static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> mImageViewReference;
        String path = null;

        public BitmapWorkerTask(ImageView imageView) {
            // Use a WeakReference to ensure the ImageView can be garbage collected
            mImageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.
        @Override
        protected Bitmap doInBackground(String... params) {
            // path is only set once the task starts running, so until then cancelPotentialWork
            // compares against null.
            path = params[0];
            Bitmap bm =  Utils.getFitBmp(params[0]);
            if (bm != null) {
                // Stored from the background thread, so later loadBitmap calls for this path hit
                // the cache even if this result is never shown.
                mBitmapCache.put(params[0], bm);
            }
            return bm;
        }
        
        @Override
        protected void onPostExecute(Bitmap bitmap) {
          if (isCancelled()) {
              return;
          }

          if (mImageViewReference != null && bitmap != null) {
              final ImageView imageView = mImageViewReference.get();
              final BitmapWorkerTask bitmapWorkerTask =
                      getBitmapWorkerTask(imageView);
              // If the view was given another path or image after this task started, its drawable
              // no longer points to this task and the result is dropped.
              if (this == bitmapWorkerTask && imageView != null) {
                  imageView.setImageBitmap(bitmap);
              }
          }
      }
    }
}
