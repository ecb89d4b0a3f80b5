// Replacement for the maker's library class com.zenvira.library.utils.ImageUtils, written from its callers.
package com.zenvira.library.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import com.zenvira.library.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers. Safe from any thread.
 */
public final class ImageUtils {

	private static final String TAG = "ImageUtils";
	private static final int JPEG_QUALITY = 90;

	private ImageUtils() {
	}

	/**
	 * Reads a JPEG and, when its EXIF orientation asks for it, returns the image turned upright
	 * and re-encoded as JPEG. Returns null when no change is needed or on any error (the caller
	 * keeps the original bytes). The stream is read to its end but not closed.
	 */
	public static byte[] rotateBitmapIfNeeded(Context context, InputStream jpeg) {
		if(jpeg == null) {
			return null;
		}
		try {
			byte[] bytes = readAll(jpeg);
			ExifInterface exif = new ExifInterface(new ByteArrayInputStream(bytes));
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			Matrix matrix = new Matrix();
			switch(orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.postRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.postRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.postRotate(270);
					break;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.postScale(1, -1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.postRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.postRotate(270);
					matrix.postScale(-1, 1);
					break;
				default:
					return null;
			}
			Bitmap source = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if(source == null) {
				return null;
			}
			Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			boolean ok = rotated.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			if(rotated != source) {
				rotated.recycle();
			}
			source.recycle();
			return ok ? out.toByteArray() : null;
		}
		catch(IOException | RuntimeException | OutOfMemoryError e) {
			Log.w(TAG, "Failed to rotate image: " + e);
			return null;
		}
	}

	/**
	 * Writes the bitmap to path in the given format (parent directories are made).
	 */
	public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
		if(bitmap == null || path == null || path.length() == 0) {
			return false;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if(parent != null && !parent.exists() && !parent.mkdirs()) {
			Log.e(TAG, "Failed to create directory: " + parent);
			return false;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			boolean ok = bitmap.compress(format != null ? format : Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
			out.flush();
			return ok;
		}
		catch(IOException | RuntimeException e) {
			Log.e(TAG, "Failed to save bitmap to " + path + ": " + e.getMessage());
			return false;
		}
		finally {
			Utils.tryCloseHandle(out);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16 * 1024];
		int n;
		while((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
