/*
 * Copies an iterable into a new ArrayList in iteration order; later adds or removes on the list
 * leave the source untouched.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {
  private ListUtils() {}

  /** A new list of the iterable's items. */
  public static <T> List<T> toList(Iterable<? extends T> items) {
    List<T> list = new ArrayList<>();
    for (T item : items) {
      list.add(item);
    }
    return list;
  }
}
