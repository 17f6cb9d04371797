/*
 * Starts a new session: marks everything checked, disables both start controls, clears the tree
 * table's classes and then resets the frame.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class NewAction extends AbstractAction
{

	private final JoGa owner;
	
	public NewAction(JoGa owner,JoGa joGa)
	{
		super("New");
		this.owner = owner;	
	}
	
	public void actionPerformed(ActionEvent e)
	{				
		JoGa.setAllChecked(owner,true);
		JoGa.getStartButton(owner).setEnabled(false);
		JoGa.getStartMenu(owner).setEnabled(false);
		JoGa.jgTreeTable.setClasses(null);		
		JoGa.resetFrame(owner);	
	}
	
}// NewAction
