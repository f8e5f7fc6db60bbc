/*
 * One unit of input processing: BlockingConnectionTask calls step in a loop, and
 * MulticastConnection calls it once per reassembled message.
 */
package net.melroro;

import java.io.IOException;

/**
 * 连接读取器（管道）。
 */
public interface Pump {
    public void step() throws IOException;
}
