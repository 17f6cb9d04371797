/*
 * Swing action labelled "About..." that, when performed, shows a fixed information message in a
 * dialog owned by the window given at construction.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * User action to show an about box.
 */
class AboutAction extends AbstractAction {
  
  private JoGa owner;
  
  public AboutAction(JoGa frame, JoGa owner) {
    super("About...");
    this.owner = owner;
  }
      
  public void actionPerformed(ActionEvent e) {
    // The dialog is modal, so this call returns only once the user closes it.
    JOptionPane.showMessageDialog(owner,
        "JoGa - (J)ava Class File (O)ptimizer With (G)lobal (A)nalysis\n"
      +	"Version: 0.1(alpha)\n"
      + "Date: 11/05/02\n"
      + "author: Jamie Doe\n"
      + "byte code optimization by Sam Carter",
        "About", JOptionPane.INFORMATION_MESSAGE);
  }
}
