package com.quarono.lib.queue;

import com.quarono.lib.internal.obf.ElementReader;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

/**
 * A FIFO queue of byte arrays in one file, used as a ring buffer. The file starts with a header of
 * four ints: the file length, the entry count, and the positions of the first and the last entry.
 * Each entry is a 4-byte length followed by its payload; both may wrap from the file's end to just
 * behind the header. The file doubles in length when an entry does not fit. Not thread safe.
 */
public final class QueueFile implements Closeable {
  /**
   * Four 4-byte ints: length, count, first position, last position.
   */
  static final int HEADER_LENGTH = 16;
  static final int INITIAL_LENGTH = 4096;

  public final RandomAccessFile raf;
  private int fileLength;
  private int elementCount;
  private QueueElement first;
  private QueueElement last;

  public QueueFile(File file) throws IOException {
    raf = new RandomAccessFile(file, "rw");
    try {
      if (raf.length() == 0) {
        raf.setLength(INITIAL_LENGTH);
        writeHeader(INITIAL_LENGTH, 0, 0, 0);
      }
      raf.seek(0);
      fileLength = raf.readInt();
      elementCount = raf.readInt();
      int firstPosition = raf.readInt();
      int lastPosition = raf.readInt();
      // The stored length must equal the real file length, and with entries present both positions
      // must lie inside the ring. Anything else is rejected before an entry is read.
      if (fileLength != raf.length() || fileLength <= HEADER_LENGTH || elementCount < 0
          || (elementCount > 0 && (outside(firstPosition) || outside(lastPosition)))) {
        throw new IOException("Not a queue file: " + file);
      }
      first = readElement(firstPosition);
      last = readElement(lastPosition);
    } catch (IOException e) {
      // On failure the caller never gets the object, so the file is closed here.
      raf.close();
      throw e;
    }
  }

  private boolean outside(int position) {
    return position < HEADER_LENGTH || position >= fileLength;
  }

  private QueueElement readElement(int position) throws IOException {
    if (elementCount == 0) return QueueElement.EMPTY;
    int length = readInt(position);
    // An entry can never be longer than the ring minus its own 4-byte length prefix.
    if (length < 0 || length > fileLength - HEADER_LENGTH - Integer.BYTES) {
      throw new IOException("Bad entry length " + length + " at " + position);
    }
    return new QueueElement(position, length);
  }

  private int readInt(int position) {
    byte[] bytes = new byte[Integer.BYTES];
    ringRead(position, bytes, 0, bytes.length);
    return ByteBuffer.wrap(bytes).getInt();
  }

  private void writeHeader(int length, int count, int firstPosition, int lastPosition)
      throws IOException {
    raf.seek(0);
    raf.write(ByteBuffer.allocate(HEADER_LENGTH)
        .putInt(length).putInt(count).putInt(firstPosition).putInt(lastPosition).array());
  }

  /** Maps a position past the file's end to its place behind the header. */
  public int wrapPosition(int position) {
    // This holds only for positions below twice the file length less the header. With fileLength
    // 4096, position 4100 maps to 20.
    return position < fileLength ? position : HEADER_LENGTH + position - fileLength;
  }

  /** Reads count bytes from the ring at position, wrapping at the file's end. */
  public void ringRead(int position, byte[] buffer, int offset, int count) {
    try {
      position = wrapPosition(position);
      // With fileLength 4096, position 4094 and count 4, two bytes come from the end and two from
      // offset 16.
      int beforeEnd = Math.min(count, fileLength - position);
      raf.seek(position);
      raf.readFully(buffer, offset, beforeEnd);
      if (beforeEnd < count) {
        raf.seek(HEADER_LENGTH);
        raf.readFully(buffer, offset + beforeEnd, count - beforeEnd);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private void ringWrite(int position, byte[] buffer, int offset, int count) throws IOException {
    position = wrapPosition(position);
    int beforeEnd = Math.min(count, fileLength - position);
    raf.seek(position);
    raf.write(buffer, offset, beforeEnd);
    if (beforeEnd < count) {
      raf.seek(HEADER_LENGTH);
      raf.write(buffer, offset + beforeEnd, count - beforeEnd);
    }
  }

  /** The position just past an entry. */
  private int end(QueueElement element) {
    return wrapPosition(element.position + Integer.BYTES + element.length);
  }

  private int usedBytes() {
    if (elementCount == 0) return HEADER_LENGTH;
    // end is not wrapped and may pass fileLength. In the unwrapped case the used bytes are the
    // header plus first to end. In the wrapped case they run from the header to end, plus first to
    // the file's end. Example: first 2024, last 418 of length 400, length 4096 gives 822 + 4096 -
    // 2024 = 2894.
    int end = last.position + Integer.BYTES + last.length;
    return last.position >= first.position
        ? HEADER_LENGTH + end - first.position
        : end + fileLength - first.position;
  }

  /**
   * Grows the file until needed more bytes fit. Entries that had wrapped behind the header are
   * moved to the old end of the file, so that the ring reads on in order into the new space.
   */
  private void expandIfNecessary(int needed) throws IOException {
    int remaining = fileLength - usedBytes();
    if (remaining >= needed) return;
    int newLength = fileLength;
    // Each doubling adds the old length to the free space. With 1202 free and 1504 needed, one
    // doubling takes 4096 to 8192, with 5298 free.
    while (remaining < needed) {
      remaining += newLength;
      newLength <<= 1;
    }
    raf.setLength(newLength);
    int end = end(last);
    // An end at or before first means the tail wrapped behind the header. Those bytes are copied
    // to the old end, where the ring now continues.
    if (elementCount > 0 && end <= first.position) {
      byte[] wrapped = new byte[end - HEADER_LENGTH];
      raf.seek(HEADER_LENGTH);
      raf.readFully(wrapped);
      raf.seek(fileLength);
      raf.write(wrapped);
      // Only an entry that starts behind the header moves. One that straddled the old end keeps
      // its position, since its wrapped bytes now follow it directly. Example: 418 becomes 4096 +
      // 418 - 16 = 4498.
      if (last.position < first.position) {
        last = new QueueElement(fileLength + last.position - HEADER_LENGTH, last.length);
      }
    }
    // The header gets the new length only after the copy. Until then, reopening the file fails the
    // length check.
    writeHeader(newLength, elementCount, first.position, last.position);
    fileLength = newLength;
  }

  public int size() {
    return elementCount;
  }

  /** Appends an entry at the end of the queue. */
  public void add(byte[] data) throws IOException {
    expandIfNecessary(Integer.BYTES + data.length);
    // An empty queue starts over just behind the header.
    int position = elementCount == 0 ? HEADER_LENGTH : end(last);
    ringWrite(position, ByteBuffer.allocate(Integer.BYTES).putInt(data.length).array(), 0,
        Integer.BYTES);
    // The payload may start past the file's end; ringWrite wraps it.
    ringWrite(position + Integer.BYTES, data, 0, data.length);
    QueueElement added = new QueueElement(position, data.length);
    QueueElement newFirst = elementCount == 0 ? added : first;
    // The header is written after the bytes, so an entry counts only once fully stored. The fields
    // change only after that write succeeds.
    writeHeader(fileLength, elementCount + 1, newFirst.position, position);
    first = newFirst;
    last = added;
    elementCount++;
  }

  /** Removes the first n entries. */
  public void remove(int n) throws IOException {
    if (n > elementCount) {
      throw new ArrayIndexOutOfBoundsException("Cannot remove " + n + " of " + elementCount);
    }
    // Removing every entry resets both positions, so the next add starts behind the header.
    if (n == elementCount) {
      writeHeader(fileLength, 0, 0, 0);
      elementCount = 0;
      first = last = QueueElement.EMPTY;
      return;
    }
    QueueElement newFirst = first;
    for (int i = 0; i < n; i++) {
      // Removed bytes are not cleared; only the header's first position moves.
      newFirst = readElement(end(newFirst));
    }
    writeHeader(fileLength, elementCount - n, newFirst.position, last.position);
    elementCount -= n;
    first = newFirst;
  }

  /** Hands each entry, front to back, to the reader until it returns false. */
  public void forEach(ElementReader reader) throws IOException {
    try {
      QueueElement element = first;
      for (int i = 0; i < elementCount; i++) {
        if (i > 0) element = readElement(end(element));
        if (!reader.read(new ElementInputStream(this, element), element.length)) return;
      }
    } catch (UncheckedIOException e) {
      // ringRead throws IOException wrapped as unchecked; unwrapping it here gives callers the
      // declared IOException.
      throw e.getCause();
    }
  }

  @Override public void close() throws IOException {
    raf.close();
  }
}
