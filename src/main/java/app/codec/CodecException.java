/*
 * An IOException that carries only a caller-supplied message.
 */
package app.codec;

import java.io.IOException;

public class CodecException extends IOException {
    public CodecException(String message) {
        super(message);
    }
}
