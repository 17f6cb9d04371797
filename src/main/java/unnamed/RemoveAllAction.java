package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Removes all loaded Classes/ClassFiles
 */
class RemoveAllAction extends AbstractAction {
	private final JoGa app;
	
	public RemoveAllAction(JoGa app, JoGa frame) {
		super("remove all classes");
		this.app = app;
	}
	
	/**
	 * Clears the tree, the loaded entries, both directory lists, the main class and the size
	 * counters.
	 */
	public void actionPerformed(ActionEvent evt) {
		JoGa.jgTreeTable.setClasses(null);
		app.classEntries.clear();
		app.addedPaths.clear();
		app.classPathRoots.clear();
		JoGa.mainclass = null;
		JoGa.classCount = 0;
		JoGa.filesSize = 0l;
	}
}
