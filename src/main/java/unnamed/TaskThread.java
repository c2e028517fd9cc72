/*
 * Runs the given Runnable once when start() is called.
 */
package unnamed;

/** A thread that runs one task. */
public final class TaskThread extends Thread {
  public TaskThread(Runnable task) {
    super(task);
  }
}
