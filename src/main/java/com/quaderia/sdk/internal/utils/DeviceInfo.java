/*
 * Collects device facts. A shared singleton carries fields such as identifiers and a rooted flag,
 * while static helpers report the display size in pixels and the CPU ABI. getDisplaySize picks the
 * platform call available at the running API level.
 */
package com.quaderia.sdk.internal.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.DONUT)
public final class DeviceInfo
{

	static DeviceInfo instance = new DeviceInfo();

	static DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);

	/**
	 * Formats with at most one decimal and a dot separator on any locale. For example 1.5 gives
	 * "1.5" and 2.0 gives "2".
	 */
	static DecimalFormat densityFormat = new DecimalFormat("0.#", symbols);

	String deviceDescription = null;

	public String macAddress = null;

	public String androidId = null;

	/**
	 * A Boolean rather than a boolean, so null can be told apart from true and false.
	 */
	public Boolean rooted = null;

	public static DeviceInfo getInstance() {
		return instance;
	}

	protected DeviceInfo() {
	}

	@SuppressWarnings("deprecation")
	public static DisplaySize getDisplaySize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// Below HONEYCOMB_MR2 the size comes from DisplayMetrics, and below JELLY_BEAN_MR1 from
		// getRectSize. From JELLY_BEAN_MR1 on it comes from getRealSize, which reports the full
		// display including system decoration areas.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			final DisplaySize out = new DisplaySize();
			final DisplayMetrics screen = new DisplayMetrics();
			display.getMetrics(screen);
			out.width = screen.widthPixels;
			out.height = screen.heightPixels;
			return out;
		} else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			final DisplaySize out = new DisplaySize();
			final Rect rect = new Rect();
			display.getRectSize(rect);
			out.width = rect.width();
			out.height = rect.height();
			return out;

		} else {
			final DisplaySize out = new DisplaySize();
			final Point point = new Point();
			display.getRealSize(point);
			out.width = point.x;
			out.height = point.y;
			return out;
		}
	}

	public static String getCpuAbi() {
		// The device's primary ABI string, which NativeUtilities uses to pick the asset and to
		// name the extracted library file.
		return Build.CPU_ABI;
	}

	static final class DisplaySize
	{
		int width;
		int height;

		private DisplaySize() {
		}
	}
}
