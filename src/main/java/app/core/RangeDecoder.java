package app.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Decodes data packed with an adaptive range coder working on a 23-bit range.
 * Symbol 256 marks the end of the data.
 */

public class RangeDecoder {

    /**
     * Symbols 0 to 255 are bytes and symbol 256 ends the data. Each count starts at 1 and grows
     * after every decoded byte. Without the end symbol, decoding does not end.
     */
    public static final byte[] decodeBytes(byte datain[]) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        int total = 257;
        int[] counts = new int[257];
        // every symbol starts with a count of one
        for (int i = 0; i < 257; i++) {
            counts[i] = 1;
        }

        // The range is 23 bits, 0 to 2^23-1. 4194304 is the half point (2^22), and 2097152 and
        // 6291456 are the quarter marks.
        int high = 8388607;

        // reads the input most significant bit first, yields zeros once the data is used up
        class BitReader {
            byte data[];
            int index = 0;
            int bit = 0;
            byte datum = 0;

            BitReader(byte d[]) {
                data = d;
                // Throws on an empty input array, since data[0] is read immediately.
                datum = data[index];
            }

            int nextBit() {
                int v = (datum >> 7) & 1;
                datum = (byte) (datum << 1);
                bit++;
                if (bit == 8) {
                    index++;

                    // bit is not reset here, so after the end every later call returns 0.
                    if (index > data.length - 1) {
                        datum = 0;
                    } else {
                        datum = data[index];
                        bit = 0;
                    }
                }
                return v;
            }
        }
        BitReader reader = new BitReader(datain);
        int x = 0;
        for (int i = 0; i < 23; i++) {
            x = (x << 1) | reader.nextBit();
        }

        int low = 0;

        while (true) {
            // Example: the first step is 8388608/257 = 32640. total is never capped, so step
            // shrinks as more symbols are decoded.
            int step = (high - low + 1) / total;
            int offset = (x - low) / step;
            int c = 0;
            int i;

            // find the symbol whose cumulative count range holds the offset
            for (i = 0; c < 256 && counts[c] + i <= offset; i += counts[c], c++) {}
            if (c == 256) {
                return result.toByteArray();
            }
            result.write(c);

            // Narrows the range to the symbol's slice [i, i+counts[c]) within the current range.
            high = (counts[c] + i) * step + low - 1;
            low += step * i;

            // When the whole range lies in one half, the top bit is settled. The range is doubled
            // and one more input bit is shifted into x.
            while (high < 4194304 || low >= 4194304) {
                if (high < 4194304) {
                    low = low * 2;
                    high = high * 2 + 1;
                    x = x * 2;
                } else if (low >= 4194304) {
                    low = (low - 4194304) * 2;
                    high = (high - 4194304) * 2 + 1;
                    x = x - 4194304;
                    x = x * 2;
                }
                x = x + reader.nextBit();
            }
            // range straddles the middle: widen it around the centre
            while (2097152 <= low && high < 6291456) {
                low = (low - 2097152) * 2;
                high = (high - 2097152) * 2 + 1;
                x = (x - 2097152) * 2 + reader.nextBit();
            }
            // Updated only after decoding, so each symbol's own count never affects the decoding
            // of that symbol. The encoder must update its counts in the same order.
            counts[c]++;
            total++;
        }
    }

    /**
     * Returns null only if UTF-8 is unsupported, which cannot happen on Java platforms.
     */
    public static final String decodeString(byte datain[]) {
        try {
            return new String(decodeBytes(datain), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    
}
