package com.quarono.lib.internal.obf;

import java.io.IOException;
import java.io.InputStream;

/**
 * Called by QueueFile.forEach once for each entry, front to back.
 */
public interface ElementReader {
    /**
     * Gets a queue entry's stream and its length in bytes; returns false to end the iteration.
     */
    boolean read(InputStream stream, int length) throws IOException;
}
