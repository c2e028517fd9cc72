/*
 * Wraps an iterator as an Iterable whose every iterator() call returns that same iterator.
 */
package unnamed;

import java.util.Iterator;

public final class IteratorUtils {
  private IteratorUtils() {}

  /** An Iterable over the iterator; it can be walked once. */
  public static <T> Iterable<T> asSequence(Iterator<T> iterator) {
    return () -> iterator;
  }
}
