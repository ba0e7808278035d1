/*
 * Provides the SDK's private subdirectories named xpl under the app's files and cache directories,
 * and opens files from the app assets.
 */
package com.quaderia.sdk.internal.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class StoragePaths
{

	static StoragePathsHolder	holder	= new StoragePathsHolder();

	public static File getXplFilesDir(Context context) {
		File out = new File(context.getFilesDir(), "xpl");
		// mkdirs runs on every call and its result is ignored, so the returned directory may not
		// exist if creation fails.
		out.mkdirs();
		return out;
	}

	public static File getXplCacheDir(Context context) {
		File out = new File(context.getCacheDir(), "xpl");
		out.mkdirs();
		return out;
	}

	public static InputStream openAsset(Context context, String assetPath) throws IOException {
		return context.getAssets().open(assetPath);
	}

	static final class StoragePathsHolder
	{
	}
}
