/*
 * Converts the text to ISO-8859-1 bytes and writes four Base64 characters for each group of three
 * bytes, padding a short last group with '='.
 */
package macaddress;

import java.io.UnsupportedEncodingException;

/**
 * Base64 encoding of a string (as in an HTTP Basic authorization header).
 */
public class Encoder {
	private static final char[] ALPHABET =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

	String text;

	public Encoder(String text) {
		this.text = text;
	}

	public String encode() {
		byte[] data;
		try {
			data = text.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e) {
			data = text.getBytes();
		}
		StringBuffer out = new StringBuffer();
		// Bytes missing from the last group count as zero; the single byte "A" (65) gives 65>>2=16
		// 'Q', (65&3)<<4=16 'Q', then two '=', so "QQ==".
		for (int i = 0; i < data.length; i += 3) {
			int b0 = data[i] & 0xff;
			int b1 = (i + 1 < data.length) ? data[i + 1] & 0xff : 0;
			int b2 = (i + 2 < data.length) ? data[i + 2] & 0xff : 0;
			out.append(ALPHABET[b0 >> 2]);
			out.append(ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)]);
			out.append(i + 1 < data.length ? ALPHABET[((b1 & 0x0f) << 2) | (b2 >> 6)] : '=');
			out.append(i + 2 < data.length ? ALPHABET[b2 & 0x3f] : '=');
		}
		return out.toString();
	}
}
