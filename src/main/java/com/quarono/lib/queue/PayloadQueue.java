package com.quarono.lib.queue;

import com.quarono.lib.internal.obf.ElementReader;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Internal storage interface for {@link EventQueue}.
 */
abstract class PayloadQueue implements Closeable {

    public PayloadQueue() {}

    public abstract int size();

    /**
     * Remove the first {@code n} entries from the queue.
     */
    public abstract void remove(int n) throws IOException;

    /**
     * Append raw bytes to the end of the queue.
     */
    public abstract void add(byte[] data) throws IOException;

    /**
     * Iterate all entries from front to back.
     *
     * @param reader Called for each entry with an input stream bounded to the
     *               entry length and the byte count. Return {@code false} to stop iteration.
     */
    public abstract void forEach(ElementReader reader) throws IOException;

    // ── In-memory implementation ──────────────────────────────────────────────

    public static class MemoryQueue extends PayloadQueue {
        /**
         * Not synchronized itself; all state is lost when the process ends.
         */
        final LinkedList<byte[]> queue = new LinkedList<>();

        @Override
        public int size() {
            return queue.size();
        }

        @Override
        public void remove(int n) {
            // With n larger than size, LinkedList.remove() throws NoSuchElementException after
            // removing every entry.
            for (int i = 0; i < n; i++) queue.remove();  // head = FIFO (oldest first)
        }

        @Override
        public void add(byte[] data) {
            queue.add(data);  // appended to tail = maintains FIFO order
        }

        /**
         * Iterate all entries from front to back.
         *
         * @param reader Called for each entry with an input stream and the byte count.
         *               Return {@code false} to stop iteration.
         */
        public void forEach(ElementReader reader) throws IOException {
            // LinkedList.get(i) walks the list, so a full pass is quadratic. EventQueue stops
            // after at most 100 entries.
            for (int i = 0; i < queue.size(); i++) {
                byte[] data = queue.get(i);
                // The stream reads the stored array itself, and its length is the entry's byte
                // count.
                if (!reader.read(new ByteArrayInputStream(data), data.length)) break;
            }
        }

        /**
         * No-op — MemoryQueue holds data in a LinkedList that needs no cleanup.
         */
        public void close() {}
    }

    // ── Persistent-file implementation ───────────────────────────────────────

    public static class PersistentQueue extends PayloadQueue {
        final QueueFile queueFile;

        public PersistentQueue(QueueFile queueFile) {
            this.queueFile = queueFile;
        }

        public int size() {
            return queueFile.size();
        }

        public void remove(int n) throws IOException {
            try {
                // An ArrayIndexOutOfBoundsException is rethrown as IOException, so callers that
                // catch only IOException still handle it.
                queueFile.remove(n);
            } catch (ArrayIndexOutOfBoundsException e) {
                throw new IOException(e);
            }
        }

        public void add(byte[] data) throws IOException {
            queueFile.add(data);
        }

        public void forEach(ElementReader reader) throws IOException {
            queueFile.forEach(reader);
        }

        public void close() throws IOException {
            queueFile.close();
        }
    }
}
