/*
 * Loads a native blur library and runs a bitmap blur through it. extractLibrary copies the
 * ABI-specific library from the app assets into the SDK files directory, under a name that carries
 * the ABI and version. loadNativeLibrary loads it once per process, and the blur entry points
 * check the bitmap before calling the native method. When the library cannot be loaded, the blur
 * calls return without touching the bitmap.
 */
package com.quaderia.sdk.internal.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeUtilities
{
	static boolean loaded = false;
	/**
	 * Part of the extracted file name. Raising it changes the expected name, so the existing copy
	 * no longer matches and is replaced on the next extraction.
	 */
	static int version = 2;

	public static synchronized File extractLibrary(Context context) {
		File libFile = new File(StoragePaths.getXplFilesDir(context), "libxplode." + DeviceInfo.getInstance().getCpuAbi() + "." + version + ".so");
		// When no file exists for this ABI and version, every file whose name starts with
		// libxplode is deleted first, which clears copies from other versions. The asset is then
		// copied in 8 KB chunks.
		if (!libFile.exists()) {
			for(File f : StoragePaths.getXplFilesDir(context).listFiles()) {
				if(f.getName().startsWith("libxplode")) {
					f.delete();
				}
			}

			FileOutputStream o = null;
			InputStream is = null;
			try {
				is = StoragePaths.openAsset(context, "xplode/libs/" + DeviceInfo.getInstance().getCpuAbi() + "/libxplode.so");

				o = new FileOutputStream(libFile);
				byte b[] = new byte[8192];
				int bytesRead;
				while ((bytesRead = is.read(b)) > 0) {
					o.write(b, 0, bytesRead);
				}
				o.close();
				is.close();
			} catch (Exception e) {
				// A partly written copy is deleted and null is returned, which sends
				// loadNativeLibrary to the system library path.
				libFile.delete();
				return null;
			} finally {
				if (o != null) {
					try {
						o.close();
					} catch (IOException e) {
					}
				}
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return libFile;
	}

	private static synchronized boolean loadNativeLibrary(Context context) {
		if(loaded) {
			return true;
		}
		File libFile = extractLibrary(context);
		// Only when extraction fails does it fall back to the system library path. A failed load is
		// logged and returns false; a copy that fails to load is deleted, so the next call extracts
		// it again.
		if(libFile == null) {
			try {
				System.loadLibrary("xplode");
			} catch (UnsatisfiedLinkError e) {
				Log.e("Xplode.NativeUtilities", "Xplode native accleration library not available!", e);
				return false;
			}
		} else {
			try {
				System.load(libFile.getAbsolutePath());
			} catch (UnsatisfiedLinkError e) {
				libFile.delete();
				Log.e("Xplode.NativeUtilities", "Xplode native accleration library not available!", e);
				return false;
			}
		}
		loaded = true;
		return true;
	}

	public static void blurBitmap(Context context, Bitmap image, int radius) {
		// Passes the bitmap height as the ending row, while blurBitmapFromTop passes 0.
		blurBitmapRows(context, image, image.getHeight(), radius, false);
	}

	public static void blurBitmapFromTop(Context context, Bitmap image, int radius) {
		blurBitmapRows(context, image, 0, radius, false);
	}

	public static void blurBitmapRows(Context context, Bitmap image, int endY, int radius, boolean keepAlpha) {
		// The library check runs first. When loading fails, even an immutable bitmap returns
		// quietly instead of throwing.
		if (!loadNativeLibrary(context)) {
			return;
		}

		if(!image.isMutable()) {
			throw new IllegalArgumentException("Blurred bitmap must be mutable!");
		}

		if(image.getWidth() <= 1 || image.getHeight() <= 1) {
			return;
		}

		final int startY = 0;
		if(startY >= image.getHeight()) {
			throw new IllegalArgumentException("Starting Y for blurring is out of bounds.");
		}

		// an ending Y of 0 is accepted without range check
		if(endY != 0 && (endY < 0 || endY > image.getHeight())) {
			throw new IllegalArgumentException("Ending Y must be greater than starting Y and not greater than image height.");
		}

		if(radius <= 0) {
			return;
		}

		final int alpha = 0;
		// alpha is fixed at 0. Clamping it to the range -255 to 255 leaves it at 0.
		bip(image, startY, endY, radius, Math.min(255, Math.max(-255, alpha)), keepAlpha);
	}

	private static native void bip(Bitmap bitmap, int yStart, int yEnd, int radius, int alpha, boolean keepAlpha);
}
