/*
 * Checks RangeDecoder against a small adaptive arithmetic encoder written here. Encoded binary
 * data and encoded UTF-8 text must decode back to the same bytes and string. An input whose first
 * bits select the end symbol must decode to nothing, and an empty input must throw. encode keeps
 * the decoder's model, so its output is a stream the decoder can read.
 */
package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

public class RangeDecoderTest {
    /**
     * The half and quarter points of the 23-bit range 0 to 8388607: 2^22, 2^21 and 3 * 2^21.
     */
    private static final int HALF = 4194304, Q1 = 2097152, Q3 = 6291456;

    /** Encoder following the decoder's rules: 23-bit range, counts from 1 updated after each symbol, 256 ends. */
    private static byte[] encode(byte[] data) {
        int[] counts = new int[257];
        Arrays.fill(counts, 1);
        // Each of the 257 symbols starts with count 1, so total begins at 257; low and high span
        // the whole 23-bit range.
        int total = 257, low = 0, high = 8388607, pending = 0;
        StringBuilder bits = new StringBuilder();
        for (int n = 0; n <= data.length; n++) {
            int c = n < data.length ? data[n] & 0xff : 256;
            int i = 0;
            for (int s = 0; s < c; s++) {
                i += counts[s];
            }
            // Narrows the range in proportion to the counts. Symbol c gets the slice from the sum
            // of the counts below it up to that sum plus its own count.
            int step = (high - low + 1) / total;
            high = low + step * (i + counts[c]) - 1;
            low += step * i;
            // While the range lies wholly in one half, the leading bit is settled: it is written,
            // followed by any pending bits of the opposite value, and the range is doubled.
            while (high < HALF || low >= HALF) {
                int bit = low >= HALF ? 1 : 0;
                bits.append(bit);
                for (; pending > 0; pending--) {
                    bits.append(1 - bit);
                }
                low = (low - bit * HALF) * 2;
                high = (high - bit * HALF) * 2 + 1;
            }
            // A range lying inside the middle two quarters cannot settle a bit yet, so it is
            // widened and the undecided bit is counted as pending.
            while (Q1 <= low && high < Q3) {
                pending++;
                low = (low - Q1) * 2;
                high = (high - Q1) * 2 + 1;
            }
            // The count is raised only after the symbol is coded, so the model matches the
            // decoder's, which learns a symbol only after decoding it.
            counts[c]++;
            total++;
        }
        // a point inside the last range: 01.. or 10..; the reader supplies the zeros after the data
        int bit = low < Q1 ? 0 : 1;
        bits.append(bit);
        for (pending++; pending > 0; pending--) {
            bits.append(1 - bit);
        }
        // Packs the bits most significant first; the unused low bits of the last byte stay 0.
        byte[] out = new byte[(bits.length() + 7) / 8];
        for (int k = 0; k < bits.length(); k++) {
            out[k / 8] |= (bits.charAt(k) - '0') << (7 - k % 8);
        }
        return out;
    }

    @Test
    public void endSymbolFirstGivesNoBytes() {
        // first 23 bits 0x7F8000 = 256 * (8388608 / 257): offset 256, the end symbol
        assertArrayEquals(new byte[0], RangeDecoder.decodeBytes(new byte[] {(byte) 0xFF}));
    }

    @Test
    public void decodesEncodedBytesAndText() {
        byte[] bytes = {0, 'A', (byte) 255, 'A', 'A', 0};
        assertArrayEquals(bytes, RangeDecoder.decodeBytes(encode(bytes)));
        String text = "Grüße aus Wien, Grüße aus Graz";
        assertEquals(text, RangeDecoder.decodeString(encode(text.getBytes(StandardCharsets.UTF_8))));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void emptyInputIsRefused() {
        // With no bytes to read, the decoder indexes past the array.
        RangeDecoder.decodeBytes(new byte[0]);
    }
}
