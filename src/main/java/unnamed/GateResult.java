/*
 * Holds two untyped values that readers must cast, so a wrong type fails only at the cast.
 */
package unnamed;

/** A pair: (button id, gate key) for the widget's buttons, (success flag, message) for a request. */
public final class GateResult {
  public final Object first;
  public final Object second;

  public GateResult(Object first, Object second) {
    this.first = first;
    this.second = second;
  }
}
