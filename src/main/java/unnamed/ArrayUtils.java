/*
 * Wraps an array as a fixed-size list backed by it, so writes go through to the array.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

public final class ArrayUtils {
  private ArrayUtils() {}

  /** A list of the array's items. */
  public static <T> List<T> listOf(T[] array) {
    return Arrays.asList(array);
  }
}
