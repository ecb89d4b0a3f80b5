package metadata;

import com.google.android.exoplayer2.metadata.Metadata;

import java.nio.ByteBuffer;

import util.Assertions;

public abstract class BaseMetadataDecoder implements MetadataDecoder {

  @Override
  public final Metadata decode(TimedInputBuffer inputBuffer) {
    // Fails at once when no data buffer was allocated.
    ByteBuffer buffer = Assertions.checkNotNull(inputBuffer.data);
    // The buffer must be backed by an array that starts at offset zero.
    Assertions.checkArgument(
        buffer.position() == 0
            && buffer.hasArray()
            && buffer.arrayOffset() == 0);
    // Decode-only samples give null without calling decodeBuffer, so subclasses only ever receive
    // samples that must be decoded.
    return inputBuffer.isDecodeOnly() ? null : decodeBuffer(inputBuffer, buffer);
  }

  /**
   * Called when the metadata decoder is provided a sample to decode.
   *
   * @param inputBuffer The input buffer to decode.
   * @param buffer The buffer from {@code inputBuffer}.
   * @return The result of decoding the {@code inputBuffer}.
   */
  protected abstract Metadata decodeBuffer(TimedInputBuffer inputBuffer, ByteBuffer buffer);
}
