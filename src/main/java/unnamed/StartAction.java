package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * This Action starts the worker thread and disables the controls
 * while it runs.
 */
class StartAction extends AbstractAction {
	private JoGa target;
	private final JoGa app;
	
	public StartAction(JoGa app, JoGa target) {
		super("Start");
		this.app = app;
		this.target = target;
	}
	
	/**
	 * Class reordering, the buttons, the type menu and the table are disabled around the worker
	 * start, so settings can't change while it runs.
	 */
	public void actionPerformed(ActionEvent evt) {
		app.setAllowReorderClasses(false);
		app.transformButton.setEnabled(false);
		app.cancelButton.setEnabled(false);
		app.typeMenu.setEnabled(false);
		app.jgWorker = new OptimizeThread(app, target);
		app.jgWorker.start();
		JoGa.jgTreeTable.setEnabled(false);
	}
}
