// Replacement for the maker's native ad template view, written from its callers: a FrameLayout that shows a NativeAd's assets in a set style.
package com.zenvira.admob.nativetemplates;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;


/**
 * A native ad laid out as: icon, headline (primary text) and advertiser or store (tertiary text)
 * on one row, the body (secondary text) below, and the call to action button at the bottom.
 * Nothing is shown until an ad is bound; an asset the ad lacks hides its view.
 */
public class TemplateView extends FrameLayout {

	private LinearLayout content;
	private ImageView iconView;
	private TextView primaryView;
	private TextView secondaryView;
	private TextView tertiaryView;
	private Button callToActionView;
	private NativeTemplateStyle styles;
	private NativeAd nativeAd;

	public TemplateView(@NonNull Context context) {
		super(context);
		initView(context);
	}

	public TemplateView(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public TemplateView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context);
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
	}

	private void initView(Context context) {
		content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setPadding(dp(8), dp(8), dp(8), dp(8));
		content.setVisibility(View.GONE);

		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.HORIZONTAL);
		header.setGravity(Gravity.CENTER_VERTICAL);

		iconView = new ImageView(context);
		iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
		iconParams.rightMargin = dp(8);
		header.addView(iconView, iconParams);

		LinearLayout titles = new LinearLayout(context);
		titles.setOrientation(LinearLayout.VERTICAL);
		primaryView = new TextView(context);
		primaryView.setTypeface(Typeface.DEFAULT_BOLD);
		primaryView.setMaxLines(1);
		titles.addView(primaryView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		tertiaryView = new TextView(context);
		tertiaryView.setMaxLines(1);
		titles.addView(tertiaryView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		header.addView(titles, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

		content.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		secondaryView = new TextView(context);
		secondaryView.setMaxLines(3);
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		bodyParams.topMargin = dp(4);
		content.addView(secondaryView, bodyParams);

		callToActionView = new Button(context);
		LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		ctaParams.topMargin = dp(4);
		content.addView(callToActionView, ctaParams);

		addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Applies the style now and keeps it; a value the style leaves unset keeps the view's default.
	 */
	public void setStyles(NativeTemplateStyle styles) {
		this.styles = styles;
		applyStyles();
	}

	private void applyStyles() {
		if (styles == null) {
			return;
		}
		if (styles.getMainBackgroundColor() != null) {
			content.setBackground(copy(styles.getMainBackgroundColor()));
		}
		applyTextStyle(primaryView, styles.getPrimaryTextSize(), styles.getPrimaryTextTypefaceColor(), styles.getPrimaryTextBackgroundColor());
		applyTextStyle(secondaryView, styles.getSecondaryTextSize(), styles.getSecondaryTextTypefaceColor(), styles.getSecondaryTextBackgroundColor());
		applyTextStyle(tertiaryView, styles.getTertiaryTextSize(), styles.getTertiaryTextTypefaceColor(), styles.getTertiaryTextBackgroundColor());
		applyTextStyle(callToActionView, styles.getCallToActionTextSize(), styles.getCallToActionTypefaceColor(), styles.getCallToActionBackgroundColor());
	}

	/**
	 * A drawable of its own for each view, so views do not share bounds or state.
	 */
	private static Drawable copy(Drawable drawable) {
		Drawable.ConstantState state = drawable.getConstantState();
		return state != null ? state.newDrawable().mutate() : drawable;
	}

	private static void applyTextStyle(TextView view, float size, Integer color, Drawable background) {
		if (size > 0) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		}
		if (color != null) {
			view.setTextColor(color);
		}
		if (background != null) {
			view.setBackground(copy(background));
		}
	}

	/**
	 * Shows the ad's headline, advertiser (or store), body, icon and call to action.
	 */
	public void setNativeAd(NativeAd nativeAd) {
		this.nativeAd = nativeAd;
		if (nativeAd == null) {
			content.setVisibility(View.GONE);
			return;
		}

		setText(primaryView, nativeAd.getHeadline());
		String tertiary = nativeAd.getAdvertiser();
		if (tertiary == null || tertiary.length() == 0) {
			tertiary = nativeAd.getStore();
		}
		setText(tertiaryView, tertiary);
		setText(secondaryView, nativeAd.getBody());
		setText(callToActionView, nativeAd.getCallToAction());

		NativeAd.Image icon = nativeAd.getIcon();
		Drawable iconDrawable = icon != null ? icon.getDrawable() : null;
		if (iconDrawable != null) {
			iconView.setImageDrawable(iconDrawable);
			iconView.setVisibility(View.VISIBLE);
		} else {
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.GONE);
		}

		content.setVisibility(View.VISIBLE);
	}

	private static void setText(TextView view, String text) {
		if (text != null && text.length() > 0) {
			view.setText(text);
			view.setVisibility(View.VISIBLE);
		} else {
			view.setText(null);
			view.setVisibility(View.GONE);
		}
	}
}
