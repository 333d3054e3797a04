package com.pelderix.android.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

/**
 * Class helps manage images.
 * 
 */
public class ImageHelper {
	/**
	 * Gets a {@link BitmapFactory.Options} that reflects the width and height of the decoded bitmap. Works only for the
	 * images in a file.
	 * 
	 * @param imageFile
	 *            Image file
	 * @return Bitmap options
	 * @see #getImageBounds(File)
	 */
	public static BitmapFactory.Options getImageBounds(final String imageFile) {
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds the decoder only fills outWidth and outHeight and allocates no
		// pixels. On a missing or undecodable file they stay -1, and the sample size then comes
		// out as 1.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile, bounds);

		return bounds;
	}

	/**
	 * Gets a {@link BitmapFactory.Options} that reflects the width and height of the decoded bitmap. Works only for the
	 * images in a file.
	 * 
	 * @param imageFile
	 *            Image file
	 * @return Bitmap options
	 * @see #getImageBounds(String)
	 */
	public static BitmapFactory.Options getImageBounds(final File imageFile) {
		return getImageBounds(imageFile.getPath());
	}

	/**
	 * Returns bitmap optimized scale factor.
	 * 
	 * @param imageFile
	 *            Image file
	 * @param maxWidth
	 *            Max width
	 * @param maxHeight
	 *            Max height
	 * @return Optimized scale
	 */
	public static int getOptimizedScale(final File imageFile, final int maxWidth, final int maxHeight) {
		BitmapFactory.Options bounds = getImageBounds(imageFile);
		return calculateInSampleSize(bounds, maxWidth, maxHeight);
	}

	/**
	 * Calculate an optimized inSampleSize for use in a subsequent call to {@link BitmapFactory#decodeFile(String, BitmapFactory.Options)} or
	 * {@link BitmapFactory#decodeStream(java.io.InputStream, android.graphics.Rect, BitmapFactory.Options)}.
	 * 
	 * @param options
	 *            the options you plan to pass to {@link BitmapFactory#decodeStream(java.io.InputStream, android.graphics.Rect, BitmapFactory.Options)}
	 * @param maxWidth
	 *            The requested width of the resulting bitmap
	 * @param maxHeight
	 *            The requested height of the resulting bitmap
	 * @return Optimized inSampleSize value should be >= 1
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int maxWidth, final int maxHeight) {
		return calculateInSampleSize(options.outWidth, options.outHeight, maxWidth, maxHeight);
	}

	/**
	 * Calculate an optimized inSampleSize for use in a subsequent call to {@link BitmapFactory#decodeFile(String, BitmapFactory.Options)} or
	 * {@link BitmapFactory#decodeStream(java.io.InputStream, android.graphics.Rect, BitmapFactory.Options)}.
	 * 
	 * @param imageWidth
	 *            Image width we are about to decode.
	 * @param imageHeight
	 *            Image height we are about to decode.
	 * @param maxWidth
	 *            The requested width of the resulting bitmap
	 * @param maxHeight
	 *            The requested height of the resulting bitmap
	 * @return Optimized inSampleSize value should be >= 1
	 */
	public static int calculateInSampleSize(final int imageWidth, final int imageHeight, final int maxWidth, final int maxHeight) {
		// Example: a 4000x3000 image with a 1000x1000 limit gives ratios 4 and 3. The smaller one,
		// 3, is chosen, for about 1333x1000. BitmapFactory may round a sample size down to a power
		// of two.
		int inSampleSize = 1;
		// A limit of 0 or less means no limit on that side. When only one limit is positive, only
		// that dimension is compared.
		if (maxHeight > 0 && maxWidth > 0) {
			if (imageHeight > maxHeight || imageWidth > maxWidth) {
				// Calculate ratios of height and width to requested height and width
				final int heightRatio = Math.round((float) imageHeight / (float) maxHeight);
				final int widthRatio = Math.round((float) imageWidth / (float) maxWidth);

				// Choose the smallest ratio as inSampleSize value, this will guarantee a final image
				// with both dimensions larger than or equal to the requested height and width.
				inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
		} else if (maxHeight > 0 && imageHeight > maxHeight) {
			inSampleSize = Math.round((float) imageHeight / (float) maxHeight);
		} else if (maxWidth > 0 && imageWidth > maxWidth) {
			inSampleSize = Math.round((float) imageWidth / (float) maxWidth);
		}

		// The result is never below 1, the smallest sample size the decoder treats as full size.
		return Math.max(1, inSampleSize);
	}

	/**
	 * Returns resized drawable with optimized width and height (if required bitmap size > than BitmapFactory.decodeFile
	 * method can decode).
	 * 
	 * @param imageFile
	 *            Image file
	 * @param maxWidth
	 *            Max width (or {@code 0} if not limits)
	 * @param maxHeight
	 *            Max height (or {@code 0} if not limits)
	 * @return Optimized bitmap drawable or {@code null} if build bitmap failed
	 */
	public static Drawable decodeImageFromFile(final File imageFile, final int maxWidth, final int maxHeight) {
		Drawable drawable = null;
		FileInputStream stream = null;
		try {
			// Bounds are read into their own Options so that the decode options keep the default
			// settings plus the sample size.
			final BitmapFactory.Options bounds = getImageBounds(imageFile);
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = calculateInSampleSize(bounds, maxWidth, maxHeight);
			// A missing file reaches the catch below and returns null. An undecodable file does
			// not throw here; its null bitmap gives null.
			stream = new FileInputStream(imageFile);
			Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
			drawable = bitmap != null ? new BitmapDrawable(bitmap) : null;
		} catch (FileNotFoundException exception) {
			return null; // file not found
		} finally {
			IOUtils.closeQuietly(stream);
		}
		return drawable;
	}

	/**
	 * Decodes file to fit into specified parameters.
	 * 
	 * @param imageFile
	 *            Image file
	 * @param maxWidth
	 *            Max image width
	 * @param maxHeight
	 *            Max image height
	 * @return Decoded bitmap
	 */
	public static Bitmap decodeBitmapFromFile(final String imageFile, final int maxWidth, final int maxHeight) {
		Bitmap bitmap = null;

		// Decode image size only
		final BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		// First pass reads only the dimensions. The second pass decodes pixels at the computed
		// sample size. decodeFile returns null rather than throwing on a missing or undecodable
		// file.
		BitmapFactory.decodeFile(imageFile, bounds);

		// find the correct scale value
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = calculateInSampleSize(bounds, maxWidth, maxHeight);
		bitmap = BitmapFactory.decodeFile(imageFile, options);

		return bitmap;
	}

	/**
	 * Decodes file with specified scale.
	 * 
	 * @param imageFile
	 *            Image file
	 * @param inScale
	 *            Decoded scale
	 * @return Decoded bitmap
	 */
	public static Bitmap decodeScaledBitmapFromFile(final String imageFile, final int inScale) {
		Bitmap bitmap = null;
		FileInputStream stream = null;

		// Decode with inSampleSize
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Values of 1 or less decode at full size.
		options.inSampleSize = inScale;
		try {
			stream = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (FileNotFoundException exception) {
			return null; // file not found
		} finally {
			IOUtils.closeQuietly(stream);
		}

		return bitmap;
	}

	/**
	 * Decodes file with specified scale.
	 * 
	 * @param imageFile
	 *            Image file
	 * @param inScale
	 *            Decoded scale
	 * @return Decoded bitmap
	 */
	public static Bitmap decodeScaledBitmapFromFile(final File imageFile, final int inScale) {
		Bitmap bitmap = null;
		FileInputStream stream = null;

		// Decode with inSampleSize
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inScale;
		try {
			stream = new FileInputStream(imageFile);
			bitmap = BitmapFactory.decodeStream(stream, null, options);
		} catch (FileNotFoundException exception) {
			return null; // file not found
		} finally {
			IOUtils.closeQuietly(stream);
		}

		return bitmap;
	}
}
