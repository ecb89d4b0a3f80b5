/*
 * Static helpers that take one metadata entry: getBinaryData and getFormat return null for any
 * entry, and populateBuilder adds nothing to the builder.
 */
package metadata;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.metadata.Metadata;

public final class MetadataUtil {

    public static byte[] getBinaryData(Metadata.Entry metadataEntry) {
        return null;
    }

    public static Format getFormat(Metadata.Entry metadataEntry) {
        return null;
    }

    public static void populateBuilder(Metadata.Entry entry, MediaMetadata.Builder builder) {
    }
}
