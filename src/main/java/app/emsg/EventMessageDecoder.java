package app.emsg;

import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;

import metadata.BaseMetadataDecoder;
import metadata.TimedInputBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;

import z2.B_2;
import z2.a_2;

public final class EventMessageDecoder extends BaseMetadataDecoder {

    @Override
    protected Metadata decodeBuffer(TimedInputBuffer timedInputBuffer, ByteBuffer buffer) {
        // Only bytes up to buffer.limit() are wrapped. buffer.array() throws for a buffer without
        // an accessible backing array.
        B_2 emsgData = new B_2(buffer.array(), buffer.limit());
        return new Metadata(parseEventMessage(emsgData));
    }

    public EventMessage parseEventMessage(B_2 emsgData) {
        String schemeIdUri = a_2.e(emsgData.A());
        String value = a_2.e(emsgData.A());
        long timescale = emsgData.z();
        long presentationTimeUs = emsgData.z();
        // copyOfRange returns a fresh array, so the message shares no storage with the decoded
        // buffer.
        byte[] messageData = Arrays.copyOfRange(emsgData.e(), emsgData.f(), emsgData.g());
        return new EventMessage(schemeIdUri, value, timescale, presentationTimeUs, messageData);
    }
}
