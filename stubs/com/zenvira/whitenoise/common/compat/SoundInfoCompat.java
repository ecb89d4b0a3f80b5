// Replacement for the maker's library class com.zenvira.whitenoise.common.compat.SoundInfoCompat, written from its callers.
package com.zenvira.whitenoise.common.compat;

import com.dd.plist.NSDictionary;
import com.zenvira.whitenoise.common.DictionaryObject;

/**
 * One sound of a scene: an entry of the scene's "sounds" array ("label", and "lat"/"long" when
 * geotagged), read through {@link DictionaryObject}.
 */
public class SoundInfoCompat extends DictionaryObject {

	public SoundInfoCompat(NSDictionary dictionary) {
		super(dictionary);
	}
}
