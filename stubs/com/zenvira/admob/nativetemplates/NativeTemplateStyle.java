// Replacement for the maker's native-template style (com.zenvira.admob.nativetemplates.NativeTemplateStyle), written from its callers: colours and text sizes for a TemplateView.
package com.zenvira.admob.nativetemplates;

import android.graphics.drawable.ColorDrawable;

/**
 * Style of a native ad template. Unset values are null (sizes: 0), and the template keeps its own
 * default for them.
 */
public class NativeTemplateStyle {

	private ColorDrawable mainBackgroundColor;

	private float callToActionTextSize;
	private ColorDrawable callToActionBackgroundColor;
	private int callToActionTypefaceColor;
	private boolean hasCallToActionTypefaceColor;

	private float primaryTextSize;
	private ColorDrawable primaryTextBackgroundColor;
	private int primaryTextTypefaceColor;
	private boolean hasPrimaryTextTypefaceColor;

	private float secondaryTextSize;
	private ColorDrawable secondaryTextBackgroundColor;
	private int secondaryTextTypefaceColor;
	private boolean hasSecondaryTextTypefaceColor;

	private float tertiaryTextSize;
	private ColorDrawable tertiaryTextBackgroundColor;
	private int tertiaryTextTypefaceColor;
	private boolean hasTertiaryTextTypefaceColor;

	public ColorDrawable getMainBackgroundColor() {
		return mainBackgroundColor;
	}

	public float getCallToActionTextSize() {
		return callToActionTextSize;
	}

	public ColorDrawable getCallToActionBackgroundColor() {
		return callToActionBackgroundColor;
	}

	/**
	 * The colour, or null when unset.
	 */
	public Integer getCallToActionTypefaceColor() {
		return hasCallToActionTypefaceColor ? callToActionTypefaceColor : null;
	}

	public float getPrimaryTextSize() {
		return primaryTextSize;
	}

	public ColorDrawable getPrimaryTextBackgroundColor() {
		return primaryTextBackgroundColor;
	}

	public Integer getPrimaryTextTypefaceColor() {
		return hasPrimaryTextTypefaceColor ? primaryTextTypefaceColor : null;
	}

	public float getSecondaryTextSize() {
		return secondaryTextSize;
	}

	public ColorDrawable getSecondaryTextBackgroundColor() {
		return secondaryTextBackgroundColor;
	}

	public Integer getSecondaryTextTypefaceColor() {
		return hasSecondaryTextTypefaceColor ? secondaryTextTypefaceColor : null;
	}

	public float getTertiaryTextSize() {
		return tertiaryTextSize;
	}

	public ColorDrawable getTertiaryTextBackgroundColor() {
		return tertiaryTextBackgroundColor;
	}

	public Integer getTertiaryTextTypefaceColor() {
		return hasTertiaryTextTypefaceColor ? tertiaryTextTypefaceColor : null;
	}

	public static class Builder {

		private final NativeTemplateStyle style = new NativeTemplateStyle();

		public Builder withMainBackgroundColor(ColorDrawable color) {
			style.mainBackgroundColor = color;
			return this;
		}

		public Builder withCallToActionTextSize(float size) {
			style.callToActionTextSize = size;
			return this;
		}

		public Builder withCallToActionBackgroundColor(ColorDrawable color) {
			style.callToActionBackgroundColor = color;
			return this;
		}

		public Builder withCallToActionTypefaceColor(int color) {
			style.callToActionTypefaceColor = color;
			style.hasCallToActionTypefaceColor = true;
			return this;
		}

		public Builder withPrimaryTextSize(float size) {
			style.primaryTextSize = size;
			return this;
		}

		public Builder withPrimaryTextBackgroundColor(ColorDrawable color) {
			style.primaryTextBackgroundColor = color;
			return this;
		}

		public Builder withPrimaryTextTypefaceColor(int color) {
			style.primaryTextTypefaceColor = color;
			style.hasPrimaryTextTypefaceColor = true;
			return this;
		}

		public Builder withSecondaryTextSize(float size) {
			style.secondaryTextSize = size;
			return this;
		}

		public Builder withSecondaryTextBackgroundColor(ColorDrawable color) {
			style.secondaryTextBackgroundColor = color;
			return this;
		}

		public Builder withSecondaryTextTypefaceColor(int color) {
			style.secondaryTextTypefaceColor = color;
			style.hasSecondaryTextTypefaceColor = true;
			return this;
		}

		public Builder withTertiaryTextSize(float size) {
			style.tertiaryTextSize = size;
			return this;
		}

		public Builder withTertiaryTextBackgroundColor(ColorDrawable color) {
			style.tertiaryTextBackgroundColor = color;
			return this;
		}

		public Builder withTertiaryTextTypefaceColor(int color) {
			style.tertiaryTextTypefaceColor = color;
			style.hasTertiaryTextTypefaceColor = true;
			return this;
		}

		public NativeTemplateStyle build() {
			return style;
		}
	}
}
