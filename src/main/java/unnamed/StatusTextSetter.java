package unnamed;

/**
 * Helper class to run in the AWT GUI thread and set the status text.
 */
final class StatusTextSetter implements Runnable {
  
  private final JoGa optimizer;
  private final String text;
  
  /**
   * Keeps one text that replaces the status label's current text when run.
   */
  StatusTextSetter(JoGa optimizer, String text) {
    this.optimizer = optimizer;
    this.text = text;
  }

  public void run() {
    optimizer.statusLabel.setText(text);
  }
  
}
