package buffers;

/**
 * Bytes passed from the reader thread to the writer thread.
 */
public interface AudioBuffer {

    /** Copies length bytes in; waits while the buffer is full. Returns false if interrupted. */
    boolean write(byte[] data, int offset, int length);

    /** Copies up to max bytes out, waiting at most timeoutMs for data. Returns the count, 0 if none came. */
    int read(byte[] target, int max, long timeoutMs);
}
