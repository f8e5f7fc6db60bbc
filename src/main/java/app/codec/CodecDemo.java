/*
 * Encodes the bytes of two short ASCII strings, one with a trailing '?', and prints each encoded
 * string followed by the decoded bytes as text.
 */
package app.codec;

public class CodecDemo {
    public static void main(String[] args) {
        CodecDemo Demo = new CodecDemo();
        TextEncoder src = new TextEncoder();
        ByteDecoder rev = new ByteDecoder();
        String re = src.encode("getAllTable?".getBytes());
        System.out.println(re);
        // A decode failure only prints its stack trace, so the second case still runs.
        try {
            System.out.println(new String(rev.decode(re)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        re = src.encode("getAllTable".getBytes());
        System.out.println(re);
        try {
            System.out.println(new String(rev.decode(re)));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
