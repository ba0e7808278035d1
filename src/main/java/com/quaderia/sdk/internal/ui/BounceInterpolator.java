/*
 * Maps animation progress onto a bounce curve made of four parabolas with rising floors, ending at
 * about 1.
 */
package com.quaderia.sdk.internal.ui;

import android.view.animation.Interpolator;

public final class BounceInterpolator implements Interpolator {
	
	@Override
	public final float getInterpolation(float f) {
		// Scaling the input makes f = 1 land in the last parabola: (1.1226 - 1.0435)^2 * 8 + 0.95
		// ≈ 1.0.
		f *= 1.1226F;
		// Example: f = 0.3 scales to 0.337, which is under 0.3535, giving 0.337 × 0.337 × 8 ≈
		// 0.91.
		if (f < 0.3535F) {
			return f * f * 8.0F;
		}
		if (f < 0.7408F) {
			return (f - 0.54719F) * (f - 0.54719F) * 8.0F + 0.7F;
		}
		if (f < 0.9644F) {
			return (f - 0.8526F) * (f - 0.8526F) * 8.0F + 0.9F;
		}
		return (f - 1.0435F) * (f - 1.0435F) * 8.0F + 0.95F;
	}
}
