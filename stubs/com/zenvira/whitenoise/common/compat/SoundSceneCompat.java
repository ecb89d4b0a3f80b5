// Replacement for the maker's library class com.zenvira.whitenoise.common.compat.SoundSceneCompat, written from its callers.
package com.zenvira.whitenoise.common.compat;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.zenvira.whitenoise.common.DictionaryObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A sound scene as the companion app writes it: a dictionary with "version", "label",
 * "description", "uuid", "modifyDate", "contentType" (0 = a single sound, 1 = a mix) and "sounds"
 * (an array of sound dictionaries).
 */
public class SoundSceneCompat extends DictionaryObject {

	private static final int CONTENT_TYPE_SOUND = 0;
	private static final int CONTENT_TYPE_MIX = 1;

	public SoundSceneCompat(NSDictionary dictionary) {
		super(dictionary);
	}

	/** The scene format version as text ("" when missing). */
	public String getVersion() {
		return stringForKey("version", "");
	}

	public String getLabel() {
		return stringForKey("label", "");
	}

	public String getDescription() {
		return stringForKey("description", "");
	}

	public String getUUID() {
		return stringForKey("uuid", "");
	}

	/** The last change date as written by the companion app ("" when missing). */
	public String getModifyDate() {
		return stringForKey("modifyDate", "");
	}

	/**
	 * 0 for a single sound, 1 for a mix. Without the key, a scene of several sounds is a mix.
	 */
	public int getContentType() {
		if (!dictionary.containsKey("contentType")) {
			return getAllSounds().size() > 1 ? CONTENT_TYPE_MIX : CONTENT_TYPE_SOUND;
		}
		return intForKey("contentType", -1);
	}

	public boolean isSound() {
		return getContentType() == CONTENT_TYPE_SOUND;
	}

	public boolean isMix() {
		return getContentType() == CONTENT_TYPE_MIX;
	}

	/** The sound at an index of "sounds", or null when there is none. */
	public SoundInfoCompat getSound(int index) {
		List<SoundInfoCompat> sounds = getAllSounds();
		if (index < 0 || index >= sounds.size()) {
			return null;
		}
		return sounds.get(index);
	}

	/** Every dictionary entry of "sounds" (empty when missing). */
	public List<SoundInfoCompat> getAllSounds() {
		List<SoundInfoCompat> result = new ArrayList<>();
		NSObject value = dictionary.objectForKey("sounds");
		if (value instanceof NSArray) {
			for (NSObject item : ((NSArray) value).getArray()) {
				if (item instanceof NSDictionary) {
					result.add(new SoundInfoCompat((NSDictionary) item));
				}
			}
		}
		return result;
	}
}
