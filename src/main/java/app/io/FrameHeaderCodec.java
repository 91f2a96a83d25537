package app.io;

/**
 * Builds the header int of an outgoing frame; Connection.readMessage decodes it the other way.
 */
public final class FrameHeaderCodec {
    private FrameHeaderCodec() {
    }

    public static int encode(int type, boolean finalFlag, boolean streamFlag, boolean tracked) {
        // Only the low 24 bits of type survive; the three top bits carry the flags. For example,
        // type 7 with final and stream set gives 0xC0000007.
        int header = type & 0xFFFFFF;
        if (finalFlag) header |= 0x80000000;
        if (streamFlag) header |= 0x40000000;
        if (tracked) header |= 0x20000000;
        return header;
    }
}
