/*
 * Moves bytes from a producer thread to a consumer thread through one fixed array. Every method is
 * synchronized on the buffer, and wait and notifyAll hand control back and forth between the two
 * sides. head indexes the oldest unread byte and size counts the stored bytes, so free space
 * begins at (head + size) modulo the capacity.
 */
package buffers;

/**
 * A fixed-size circular byte buffer shared by one reader and one writer thread.
 */
public class RingBuffer implements AudioBuffer {

    private final byte[] data;
    private int head;
    private int size;

    public RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    @Override
    public synchronized boolean write(byte[] source, int offset, int length) {
        int written = 0;
        while (written < length) {
            while (size == data.length) {
                try {
                    // The 100 ms wait rechecks fullness even when no notify arrives. An interrupt
                    // returns false, and bytes copied in earlier passes stay in the buffer.
                    wait(100);
                } catch (InterruptedException e) {
                    return false;
                }
            }
            int tail = (head + size) % data.length;
            // Each pass copies at most the free space and stops at the array's end, so a wrap
            // takes two passes. For example, with capacity 8, head 6 and size 0, writing 4 bytes
            // copies 2 at index 6 and then 2 at index 0.
            int chunk = Math.min(length - written, Math.min(data.length - size, data.length - tail));
            System.arraycopy(source, offset + written, data, tail, chunk);
            size += chunk;
            written += chunk;
            notifyAll();
        }
        return true;
    }

    @Override
    public synchronized int read(byte[] target, int max, long timeoutMs) {
        // read waits only once, so it can return fewer than max bytes, or 0 after the timeout. A
        // timeout of 0 or less never waits, which also avoids wait(0) blocking with no limit.
        if (size == 0 && timeoutMs > 0) {
            try {
                wait(timeoutMs);
            } catch (InterruptedException e) {
                return 0;
            }
        }
        int count = Math.min(max, size);
        for (int copied = 0; copied < count; ) {
            int chunk = Math.min(count - copied, data.length - head);
            System.arraycopy(data, head, target, copied, chunk);
            head = (head + chunk) % data.length;
            copied += chunk;
        }
        size -= count;
        // Wakes a writer that is waiting for free space.
        notifyAll();
        return count;
    }
}
