/*
 * Decodes images from content URIs without loading more pixels than a target box needs.
 * getImageSize reads only the bounds. loadImage picks a power-of-two sample size from them and
 * decodes, and resizeImage scales that result to fit the box, then writes it as a JPEG under the
 * app's external pictures folder. Each step opens its own stream, so the URI is read twice or
 * more.
 */
package com.zentetor.mustache.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads, samples and resizes the picked photos, through the ContentResolver.
 */
public class Images {

	/** The image sampled down by a power of two while it still covers the box. */
	public static Bitmap loadImage(Context context, int maxWidth, int maxHeight, Uri uri) throws IOException {
		BitmapFactory.Options size = getImageSize(context, uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// Halving continues only while both sides would stay at or above the box, using integer
		// division. For example, 4000x3000 into a 1000x750 box goes 1, then 2, then 4, where
		// 1000x750 still covers it, and stops before 8.
		while (size.outWidth / (options.inSampleSize * 2) >= maxWidth
				&& size.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** Only outWidth and outHeight are read; no pixels are decoded. */
	public static BitmapFactory.Options getImageSize(Context context, Uri uri) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With this flag, decodeStream returns null and only fills outWidth and outHeight.
		options.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		return options;
	}

	/** Writes a JPEG copy that fits the box, named after the photo plus suffix, in the album folder. */
	public static File resizeImage(Context context, int maxWidth, int maxHeight, int quality, String suffix,
			Uri uri) throws IOException {
		Bitmap bitmap = loadImage(context, maxWidth, maxHeight, uri);
		// The scale is capped at 1, so small images are never enlarged. For example, 1000x750 into
		// a 640x640 box uses min(0.64, 0.853) = 0.64, giving 640x480.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(),
				(float) maxHeight / bitmap.getHeight()));
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
				Math.round(bitmap.getHeight() * scale), true);
		// The same URI and suffix always map to the same file, so a second resize overwrites the
		// first.
		File file = new File(getAlbumDir(context), uri.getLastPathSegment() + suffix);
		OutputStream out = new FileOutputStream(file);
		try {
			resized.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
		return file;
	}

	public static File getAlbumDir(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// mkdirs returns false when the folder already exists; the result is ignored either way.
		dir.mkdirs();
		return dir;
	}
}
