package unnamed;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel with a title on top; the content goes to the centre.
 */
public class ClassKindDialog extends JPanel {

	public ClassKindDialog(String title) {
		super(new BorderLayout());
		add(new JLabel(title), BorderLayout.NORTH);
	}

	/** shows that no classes are loaded */
	public void showDefaultPanel() {
		add(new JLabel("no classes have been loaded"), BorderLayout.CENTER);
	}
}
