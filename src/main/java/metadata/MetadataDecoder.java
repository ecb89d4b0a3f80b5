/*
 * Turns one timed input buffer into a Metadata result.
 */
package metadata;

import com.google.android.exoplayer2.metadata.Metadata;

public interface MetadataDecoder {

  Metadata decode(TimedInputBuffer inputBuffer);
}
