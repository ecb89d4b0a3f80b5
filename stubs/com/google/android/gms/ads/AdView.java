// Stand-in for the Google Mobile Ads SDK's AdView: a banner view; its loads never fill (see BaseAdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class AdView extends BaseAdView {

	public AdView(@NonNull Context context) {
		super(context);
	}

	public AdView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public AdView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
