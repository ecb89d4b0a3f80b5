package app.resources;

/**
 * Resource IDs for images.
 */
public final class ImageResources {

	/**
	 * A literal ID that must stay in step with the resources the app is built with.
	 */
	public static final int placeholderImage;

	static
	{
		placeholderImage = 2131165347;
	}
}
