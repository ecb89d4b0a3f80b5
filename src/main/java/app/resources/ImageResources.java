package app.resources;

import com.zenvira.whitenoise.market.R;

/**
 * Resource IDs for images.
 */
public final class ImageResources {

	/**
	 * The placeholder image's drawable id.
	 */
	public static final int placeholderImage;

	static
	{
		placeholderImage = R.drawable.image_placeholder;
	}
}
