/*
 * Supplies one thumbnail bitmap to an ImageView. The bitmap is either a thumb requested from
 * ThumbCache with this object as listener, or a bundled test ad picked by tablet and orientation.
 * showImage shows whatever is ready, and thumbAvailable fills in a thumb that arrives later.
 */
package com.obnomex.baseapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbCache;
import com.obnomex.util.thumbs.ThumbListener;

import de.berlinerzeitung.areader.R;

import java.lang.ref.WeakReference;

/**
 * Proxy class to load image thumbs in a tag if need be.
 */
public class ThumbImageLoader implements ThumbListener {

	private String url;

	private Bitmap bitmap;

	private Thumb request;

	/**
	 * Weak, so this loader does not keep a detached view alive.
	 */
	private WeakReference<ImageView> imageView;

	public ThumbImageLoader(String url, String key, String urlResultSelector, int cols) {

		this.url = url;
		request = ThumbCache.getInstance().getThumb(key, urlResultSelector, this);
		bitmap = request.getBitmap();
	}

	public ThumbImageLoader() {
		if(MMApp.get().isTablet()) {
			bitmap = BitmapFactory.decodeResource(MMApp.get().getResources(),
					MMApp.get().isPortrait()?R.drawable.test_ad_tablet_pm: R.drawable.test_ad_tablet_ls);
		}else {
			bitmap = BitmapFactory.decodeResource(MMApp.get().getResources(),R.drawable.test_ad_smartphone);
		}
		url = "http://google.de";
	}

	public String getUrl() {
		return url;
	}

	public void showImage(ImageView imageVie) {
		imageVie.setTag(this);
		// Only an empty view starts transparent, so a view already showing an image does not flash
		// before the fade-in.
		if (imageVie.getDrawable() == null) {
			imageVie.setAlpha(0f);
		}
		imageView = new WeakReference<ImageView>(imageVie);
		if (bitmap != null) {
			imageVie.setImageBitmap(bitmap);
			imageVie.animate().alpha(1f);
		}
	}

	@Override
	public boolean thumbAvailable(Thumb thumb) {
		boolean ret = false;
		// Only the thumb this loader requested counts; any other returns false. The view is
		// updated through post so the change runs on its UI thread.
		if (request == thumb) {
			bitmap = thumb.getBitmap();
			final ImageView imageVie = imageView == null ? null : imageView.get();
			if (imageVie != null) {
				imageVie.post(new Runnable() {

					@Override
					public void run() {
						imageVie.setImageBitmap(bitmap);
						imageVie.animate().alpha(1);
					}
				});
			}

			ret = true;
		}
		return ret;
	}
}
