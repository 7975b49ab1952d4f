package com.quarono.lib.queue;

/** A position and length in a {@linkplain QueueFile}. */
public final class QueueElement {

  /** An empty element. */
  public static final QueueElement EMPTY = new QueueElement(0, 0);

  /** Position in file. */
  public final int position;

  /** The length of the element. */
  public final int length;

  /**
   * Constructs a new element.
   *
   * @param position within file
   * @param length of element
   */
  public QueueElement(int position, int length) {
    // Position marks the 4-byte length header. The payload starts Integer.BYTES later, and length
    // counts payload bytes only.
    this.position = position;
    this.length = length;
  }

  @Override public final String toString() {
    return QueueElement.class.getSimpleName()
        + "[position = "
        + position
        + ", length = "
        + length
        + "]";
  }
}
