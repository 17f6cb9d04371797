/*
 * Disables the Continue button, the classes menu and the tree table, then calls notify on the
 * worker's monitor, waking one thread waiting there, if a worker exists.
 */
package unnamed;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ContinueAction extends AbstractAction
{
	private final JoGa owner;
	
	public ContinueAction(JoGa owner,JoGa joGa)
	{
		super("Continue");
		this.owner = owner;
	}
	
	public void actionPerformed(ActionEvent e)
	{			
		JoGa.getContinueButton(owner).setEnabled(false);
		JoGa.getClassesMenu(owner).setEnabled(false);
		JoGa.jgTreeTable.setEnabled( false );
	
		if( owner.jgWorker != null )
			synchronized( owner.jgWorker )
			{
				owner.jgWorker.notify();
			}

	}
}// ContinueAction
