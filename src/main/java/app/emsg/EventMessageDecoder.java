/*
 * Turns an event-message payload held in a metadata buffer into a `Metadata` holding one
 * `EventMessage`. `decodeBuffer` wraps the buffer's backing array up to its limit and passes it to
 * `parseEventMessage`. That method reads, in order, the scheme id, the value, the duration and the
 * id, then takes every remaining byte as the message data. The field order is the one
 * `EventMessageEncoder.encode` writes.
 */
package app.emsg;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import metadata.BaseMetadataDecoder;
import metadata.TimedInputBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableByteArray;

public final class EventMessageDecoder extends BaseMetadataDecoder {

    @Override
    protected Metadata decodeBuffer(TimedInputBuffer timedInputBuffer, ByteBuffer buffer) {
        // Reading starts at index 0 of the backing array and stops at the limit, whatever the
        // buffer's position is.
        ParsableByteArray emsgData = new ParsableByteArray(buffer.array(), buffer.limit());
        return new Metadata(parseEventMessage(emsgData));
    }

    public EventMessage parseEventMessage(ParsableByteArray emsgData) {
        // `readNullTerminatedString` yields null when no bytes are left, and `checkNotNull` turns
        // that into an exception instead of a null field.
        String schemeIdUri = Assertions.checkNotNull(emsgData.readNullTerminatedString());
        String value = Assertions.checkNotNull(emsgData.readNullTerminatedString());
        long durationMs = emsgData.readLong();
        long id = emsgData.readLong();
        // The copy runs from the current read position to the limit, so a payload that ends right
        // after the id gives an empty array.
        byte[] messageData = Arrays.copyOfRange(emsgData.getData(), emsgData.getPosition(), emsgData.limit());
        return new EventMessage(schemeIdUri, value, durationMs, id, messageData);
    }
}
