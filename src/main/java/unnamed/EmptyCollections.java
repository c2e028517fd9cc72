/*
 * Holds one shared immutable empty list; adding to it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.List;

public final class EmptyCollections {
  private EmptyCollections() {}

  public static final List<Object> EMPTY = Collections.emptyList();
}
