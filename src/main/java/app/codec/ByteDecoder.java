/*
 * Decodes Base64 text back into bytes, one 4-character group per processBlock call. VALUES is
 * built once from TextEncoder.ALPHABET, so both classes share a single alphabet. processBlock
 * skips any CR or LF before a group, reads the group's other three characters, works out from '='
 * padding how many bytes it holds, and writes one to three bytes. Running out of input before a
 * group starts ends decoding; running out partway through is an error.
 */
package app.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 decoder on the BlockCodec template, the reverse of TextEncoder: each block of 4
 * characters gives up to 3 bytes. Line breaks between blocks are skipped; the input ends when a
 * block finds no more characters.
 */
public class ByteDecoder extends BlockCodec {
    /**
     * Maps each unsigned byte value to its 6-bit digit, or to -1 when the character is outside the
     * alphabet. For example, 'A' gives 0 and '/' gives 63.
     */
    static final byte[] VALUES = new byte[256];

    static {
        for (int i = 0; i < VALUES.length; i++) {
            VALUES[i] = -1;
        }
        for (int i = 0; i < TextEncoder.ALPHABET.length; i++) {
            VALUES[TextEncoder.ALPHABET[i]] = (byte) i;
        }
    }

    byte block[] = new byte[4];

    int getBlockSize() {
        return 4;
    }

    int getBlockLength() {
        return 72;
    }

    private int valueOf(byte ch) throws IOException {
        // Masking with 0xff turns negative bytes (characters 128 to 255) into valid indexes, so
        // they hit -1 instead of throwing an index error.
        int v = VALUES[ch & 0xff];
        if (v == -1) {
            throw new CodecException("Invalid character: " + (char) (ch & 0xff));
        }
        return v;
    }

    void processBlock(InputStream in, OutputStream out, int blocksize) throws IOException {
        int ch;
        do {
            ch = in.read();
            if (ch == -1) {
                throw new EndOfBlockException();
            }
        } while (ch == '\n' || ch == '\r');
        block[0] = (byte) ch;

        if (readBytes(in, block, 1, blocksize - 1) != blocksize - 1) {
            throw new CodecException("Incomplete block");
        }
        // Padding sets how many characters carry data: "QQ==" leaves rem at 2 and gives one byte,
        // "QUI=" gives 3 and two bytes.
        int rem = blocksize;
        if (rem > 3 && block[3] == '=') {
            rem = 3;
        }
        if (rem > 2 && block[2] == '=') {
            rem = 2;
        }
        if (rem < 2) {
            throw new CodecException("Incomplete block");
        }

        int a = valueOf(block[0]);
        int b = valueOf(block[1]);
        // For "QQ", a = b = 16: (64 & 0xfc) | (1 & 0x03) = 65, the byte 'A'.
        out.write(((a << 2) & 0xfc) | ((b >>> 4) & 0x03));
        if (rem > 2) {
            int c = valueOf(block[2]);
            out.write(((b << 4) & 0xf0) | ((c >>> 2) & 0x0f));
            if (rem > 3) {
                int d = valueOf(block[3]);
                out.write(((c << 6) & 0xc0) | (d & 0x3f));
            }
        }
    }

    /**
     * Returns the bytes of the given Base64 text.
     */
    public byte[] decode(String text) throws IOException {
        return transformString(text);
    }
}
