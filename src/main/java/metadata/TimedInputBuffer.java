package metadata;

import com.google.android.exoplayer2.decoder.DecoderInputBuffer;

/**
 * Holds input for a {@link MetadataDecoder}.
 */
public final class TimedInputBuffer extends DecoderInputBuffer {

  public long timeUs;

  public TimedInputBuffer() {
    // Mode 1 is the normal replacement mode, which gives heap buffers backed by arrays, as
    // BaseMetadataDecoder requires.
    super(1);
  }
}
