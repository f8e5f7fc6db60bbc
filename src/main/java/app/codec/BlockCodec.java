/*
 * Drives a block-by-block transform from an input stream to an output stream, with subclasses
 * supplying the sizes and the per-block work. transform calls beginStream once. It then repeats
 * three steps: readBlockLength, enough processBlock calls to cover that length in chunks of
 * getBlockSize, and endBlock. The loop stops when any of these throws EndOfBlockException, and
 * finishStream then runs. transformString and transformStream wrap transform with in-memory
 * buffers and return the bytes written.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class BlockCodec {
    abstract int getBlockSize();

    abstract int getBlockLength();

    void beginStream(InputStream in, OutputStream out) throws IOException {
    }

    void finishStream(InputStream in, OutputStream out) throws IOException {
    }

    int readBlockLength(InputStream in, OutputStream out) throws IOException {
        return this.getBlockLength();// 默认块长
    }

    void endBlock(InputStream in, OutputStream out) throws IOException {
    }

    void processBlock(InputStream in, OutputStream out, int blocksize) throws IOException {
        // The default ends transform's loop at once, so without an override no block is ever
        // processed.
        throw new EndOfBlockException();
    }

    /**
     * Reads one byte at a time into out, starting at off. Returns length when filled, the partial
     * count if the stream ends early, or -1 if it ends before any byte; e.g. length 4 with 2 bytes
     * left returns 2.
     */
    protected int readBytes(InputStream in, byte[] out, int off, int length) throws IOException {
        int read;
        int pos = 0;
        while (pos < length) {
            read = in.read();
            if (read == -1) {
                if (pos == 0)
                    return -1;
                return pos;
            }
            out[off + pos++] = (byte) read;
        }

        return length;
    }

    // 开始的读取块长度，读取块，结束块。
    // 注意紧接着读取的时候 blocksize 和 blocklen 的关系
    public void transform(InputStream in, OutputStream out) throws IOException {
        int blockLength, blockSize; // 块长度 和 块大小
        int transformed;// 已经转换过的解码器字节

        transformed = 0;
        beginStream(in, out);

        for (;;) {

            try {
                blockLength = readBlockLength(in, out);// 读取一个块的块长，决定了读取的次数

                blockSize = 0; // 当前块的块大小

                // Full chunks are processed while one more would still fall short. With chunk size
                // 3, block length 8 gives 3 and 3, then the else branch sends 2; length 6 gives 3,
                // then the exact-fit branch sends 3.
                while (blockSize + this.getBlockSize() < blockLength) {

                    this.processBlock(in, out, this.getBlockSize());// 在子类中处理块的数据，传入相应的 参数

                    blockSize += this.getBlockSize();// 已处理块增加。
                    transformed += this.getBlockSize();
                }
                if (blockSize + this.getBlockSize() == blockLength) {

                    this.processBlock(in, out, this.getBlockSize());

                    transformed += this.getBlockSize();
                } else {

                    this.processBlock(in, out, blockLength - blockSize);

                    transformed += blockLength - blockSize;
                }
                endBlock(in, out);
            } catch (EndOfBlockException _ex) {
                // 为什么是结束，因为抛出了异常，处理的中止和退出
                break;
            }

        }
        finishStream(in, out);// 收尾。
    }

    public byte[] transformString(String source) throws IOException {
        // 按字符数分配的缓冲区（未使用）
        byte indata[] = new byte[source.length()];
        // 默认编码
        byte indata_[] = source.getBytes();

        ByteArrayInputStream in = new ByteArrayInputStream(indata_);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        this.transform(in, out);
        return out.toByteArray();
    }

    // 输入的流数据转换成字节数组
    public byte[] transformStream(InputStream in) throws IOException {

        ByteArrayOutputStream out = new ByteArrayOutputStream();

        this.transform(in, out);// 用子类实例化的对象进行转换
        return out.toByteArray();

    }
}
