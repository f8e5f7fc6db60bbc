/*
 * Thrown without a message to end BlockCodec.transform's block loop.
 */
package app.codec;

import java.io.IOException;

public class EndOfBlockException extends IOException {

}
