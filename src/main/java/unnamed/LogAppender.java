package unnamed;

/**
 * Helper class to run in the AWT GUI thread and append to the log panel.
 */
final class LogAppender implements Runnable {
  
  private final JoGa optimizer;
  private final String text;
  
  /**
   * Keeps one text to append to the owner's log panel.
   */
  LogAppender(JoGa optimizer, String text) {
    this.optimizer = optimizer;
    this.text = text;
  }
  
  public void run() {
    // The text is appended as given; callers add their own newlines.
    optimizer.logPanel.append(text);
  }
}
