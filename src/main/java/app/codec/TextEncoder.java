package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 encoder on the BlockCodec template: each line takes up to 57 input bytes, encoded in
 * 3-byte blocks of 4 characters each ('=' pads a short last block). A full line is followed by a
 * line break; the text ends after the first short line.
 */
public class TextEncoder extends BlockCodec {
    /**
     * The index is the 6-bit value; ByteDecoder builds its reverse table from this array, so both
     * depend on its order.
     */
    static final char[] ALPHABET = {
        'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M',
        'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
        'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm',
        'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w', 'x', 'y', 'z',
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '/'
    };

    /**
     * 57 bytes give 76 characters per line, as 19 blocks of 4.
     */
    byte line[] = new byte[57];
    int lineLength;
    int pos;

    int getBlockSize() {
        return 3;
    }

    int getBlockLength() {
        return 57;
    }

    /**
     * -1 means no byte was left at a line start; an input of exactly 57 bytes ends here, after its
     * line break.
     */
    int readBlockLength(InputStream in, OutputStream out) throws IOException {
        lineLength = readBytes(in, line, 0, getBlockLength());
        if (lineLength == -1) {
            throw new EndOfBlockException();
        }
        pos = 0;
        return lineLength;
    }

    /**
     * pos moves on by the block size; the last block of a line may hold 1 or 2 bytes, padded with
     * '='.
     */
    void processBlock(InputStream in, OutputStream out, int blocksize) throws IOException {
        int a = line[pos] & 0xff;
        int b = (blocksize > 1) ? (line[pos + 1] & 0xff) : 0;
        int c = (blocksize > 2) ? (line[pos + 2] & 0xff) : 0;

        out.write(ALPHABET[a >>> 2]);
        // Example: bytes 0x4d, 0x61 give 'T', 'W', 'E' and then '='.
        out.write(ALPHABET[((a << 4) & 0x30) | (b >>> 4)]);
        out.write((blocksize > 1) ? ALPHABET[((b << 2) & 0x3c) | (c >>> 6)] : '=');
        out.write((blocksize > 2) ? ALPHABET[c & 0x3f] : '=');
        pos += blocksize;
    }

    void endBlock(InputStream in, OutputStream out) throws IOException {
        // a short line is the last one
        if (lineLength < getBlockLength()) {
            throw new EndOfBlockException();
        }
        // The text ends with a line break only when the input length is a multiple of 57.
        out.write('\n');
    }

    /**
     * Returns the Base64 text of the given bytes.
     */
    public String encode(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            transform(new ByteArrayInputStream(data), out);
        } catch (IOException e) {
            // byte array streams do not fail
        }
        // Uses the platform charset, which is harmless here because the output holds only ASCII
        // characters.
        return out.toString();
    }
}
