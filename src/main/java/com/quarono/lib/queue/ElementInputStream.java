package com.quarono.lib.queue;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream for a single queue element. Instances are not thread safe.
 */
public final class ElementInputStream extends InputStream {
  public final QueueFile queueFile;
  /** The current read position within the element. */
  public int position;
  /** The number of bytes remaining in the element. */
  public int remaining;

  public ElementInputStream(QueueFile file, QueueElement element) {
    this.queueFile = file;
    // Skips the 4-byte length header. The position is wrapped because the header may end at the
    // ring's end.
    position = file.wrapPosition(element.position + Integer.BYTES);
    remaining = element.length;
  }

  @Override public final int read(byte[] buffer, int offset, int length) {
    // Make sure we're not out of bounds.
    if (((offset | length) < 0) || (length > buffer.length - offset)) {
      throw new ArrayIndexOutOfBoundsException();
    } else if (remaining == 0) {
      return -1;
    }

    // Clamping keeps reads inside the element, so a buffer of element length fills in one call.
    if (length > remaining) length = remaining;
    queueFile.ringRead(position, buffer, offset, length);
    position = queueFile.wrapPosition(position + length);
    remaining -= length;
    return length;
  }

  @Override public final int read() throws IOException {
    if (remaining == 0) return -1;
    // Reads one byte straight from the file at the already-wrapped position.
    queueFile.raf.seek(position);
    int b = queueFile.raf.read();
    position = queueFile.wrapPosition(position + 1);
    remaining--;
    return b;
  }
}
