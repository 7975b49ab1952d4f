package com.quarono.lib.internal.obf;

import java.io.IOException;
import java.io.InputStream;

public interface StreamChecker {
    /**
     * Returns whether the stream is accepted for the given cert value.
     */
    boolean accepts(InputStream stream, int cert) throws IOException;
}
