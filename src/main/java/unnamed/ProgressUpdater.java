package unnamed;

/**
 * Sets the progress bar to one fixed value when run. One instance is built per value.
 */
final class ProgressUpdater implements Runnable {
	private final JoGa app;
	private final int value;

	ProgressUpdater(JoGa app, int value) {
		this.app = app;
		this.value = value;
	}

	public void run() {
		this.app.progressBar.setValue(value);
	}
}
