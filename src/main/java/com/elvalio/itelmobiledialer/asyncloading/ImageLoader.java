package com.elvalio.itelmobiledialer.asyncloading;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;

import com.elvalio.itelmobiledialer.ims.ProfilePicHelper;

/**
 * Loads a number's profile picture (ProfilePicHelper) into an ImageView in the background, scaled
 * to one size and kept in an ImageCache.
 */
public class ImageLoader {

	private Context context;
	private int imageSize;
	private ImageCache imageCache;
	private Bitmap loadingBitmap;
	private boolean fadeInBitmap = true;
	private boolean exitTasksEarly = false;
	private boolean pauseWork = false;
	private final Object pauseWorkLock = new Object();

	public ImageLoader(Context context, int imageSize) {
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	public void setLoadingImage(Bitmap bitmap) {
		loadingBitmap = bitmap;
	}

	/**
	 * The cache lives as long as this loader: callers flush it when paused and close it when
	 * destroyed, so it is not kept in the fragment manager.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.CacheParams cacheParams) {
		imageCache = new ImageCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		fadeInBitmap = fadeIn;
	}

	/**
	 * While paused (a list being flung), loads wait before reading their picture.
	 */
	public void setPauseWork(boolean pause) {
		synchronized (pauseWorkLock) {
			pauseWork = pause;
			if (!pauseWork) {
				pauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * Set while the screen is paused: loads still queued then end without reading or showing
	 * their picture.
	 */
	public void setExitTasksEarly(boolean exitEarly) {
		exitTasksEarly = exitEarly;
	}

	/**
	 * Drops the cached thumbnails while the screen is away; the next bind reads the pictures again,
	 * so one that changed meanwhile is shown.
	 */
	public void flushCache() {
		if (imageCache != null) {
			imageCache.clearCache();
		}
	}

	public void closeCache() {
		if (imageCache != null) {
			imageCache.clearCache();
			imageCache = null;
		}
	}

	/**
	 * A cached thumbnail is shown at once unless forceRefresh asks for the picture to be read
	 * again; otherwise the loading image shows until the background load ends. The number is kept
	 * as the view's tag, so a recycled row only takes the picture of its latest number.
	 */
	public void loadImage(String number, ImageView imageView, boolean forceRefresh) {
		Bitmap bitmap = null;
		if (imageCache != null && !forceRefresh) {
			bitmap = imageCache.getBitmapFromMemCache(number);
		}
		imageView.setTag(number);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
		else {
			imageView.setImageBitmap(loadingBitmap);
			new BitmapLoadTask(number, imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String number;
		private ImageView imageView;

		BitmapLoadTask(String number, ImageView imageView) {
			this.number = number;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			synchronized (pauseWorkLock) {
				while (pauseWork && !isCancelled()) {
					try {
						pauseWorkLock.wait();
					} catch (InterruptedException e) {}
				}
			}

			Bitmap bitmap = null;
			if (!exitTasksEarly) {
				bitmap = ProfilePicHelper.loadProfileBitmap(context, number, imageSize, imageSize);
			}
			// read once: closeCache may clear the field meanwhile
			ImageCache cache = imageCache;
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(number, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (exitTasksEarly || bitmap == null || !number.equals(imageView.getTag())) {
				return;
			}
			if (fadeInBitmap) {
				TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(context.getResources(), bitmap)
				});
				imageView.setImageDrawable(transition);
				transition.startTransition(200);
			}
			else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
