/*
 * Serializes an `EventMessage` into the byte layout that `EventMessageDecoder` reads. That layout
 * is the scheme id and the value, each followed by a zero byte, then the duration and the id as
 * 8-byte big-endian longs, then the raw message data. One internal buffer is reused across calls.
 */
package app.emsg;

import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EventMessageEncoder {
    private final ByteArrayOutputStream byteStream;
    private final DataOutputStream dataStream;

    public EventMessageEncoder() {
        byteStream = new ByteArrayOutputStream(512);
        dataStream = new DataOutputStream(byteStream);
    }

    public byte[] encode(EventMessage eventMessage) {
        // The reused stream is cleared first so the returned array holds only this message and not
        // bytes from an earlier call.
        byteStream.reset();

        try {
            writeNullTerminated(dataStream, eventMessage.schemeIdUri);
            String value = eventMessage.value;
            // A null value is written as an empty string so the decoder still finds a terminator
            // and its `checkNotNull` succeeds.
            if(value == null) {
                value = "";
            }

            writeNullTerminated(dataStream, value);
            dataStream.writeLong(eventMessage.durationMs);
            dataStream.writeLong(eventMessage.id);
            dataStream.write(eventMessage.messageData);
            dataStream.flush();
            return byteStream.toByteArray();
        }catch(IOException ex) {
            // `ByteArrayOutputStream` does not throw on write, so this wrapper only turns the
            // checked exception into an unchecked one.
            throw new RuntimeException(ex);
        }
    }

    private static void writeNullTerminated(DataOutputStream out, String value) throws IOException {
        // `writeBytes` keeps only the low byte of each char, so only single-byte characters
        // survive unchanged.
        out.writeBytes(value);
        out.writeByte(0); // null terminator
    }
}
