package com.drarania.android.utils.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.InputStream;

/**
 * Shows decoded bitmaps in image views, recycling the bitmap a view held before.
 */
public class BitmapHelper {

	public static void setImage(ImageView view, Resources res, int drawableId) {
		Bitmap bitmap = BitmapFactory.decodeResource(res, drawableId);
		clearBitmap(view);
		view.setImageBitmap(bitmap);
	}

	public static void clearBitmap(ImageView view) {
		Drawable drawable = view.getDrawable();
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap old = ((BitmapDrawable) drawable).getBitmap();
			if (old != null && !old.isRecycled()) {
				old.recycle();
			}
		}
	}

	/**
	 * The decoded image, or null for a null stream or data that is no image.
	 */
	public static Bitmap getImageFromStream(ImageView view, InputStream input) {
		if (input == null) {
			return null;
		}
		return BitmapFactory.decodeStream(input);
	}
}
