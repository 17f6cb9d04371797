package unnamed;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.JFileChooser;

class AddClassesAction extends AbstractAction
{
	private JoGa frame;
	
	private final JoGa joGa;
	
	public AddClassesAction(JoGa joGa,JoGa frame)
	{
		super("add classes");
		this.joGa = joGa;
		this.frame = frame;	
	}
	
	public void actionPerformed(ActionEvent e)
	{
		
		File initDirectory;
		
		// The chooser starts in the install directory, or in the working directory if there is
		// none.
		if ( JoGa.installDir() == null )
			initDirectory = new File(".");
		else
			initDirectory = new File(JoGa.installDir());
			
		JFileChooser fc = new JFileChooser(initDirectory);
	
	    fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    fc.setMultiSelectionEnabled(false);
	    fc.addChoosableFileFilter(new ClassFileFilter(joGa));
	    fc.setFileFilter(new ClassFileFilter(joGa));

	    int returnVal = fc.showDialog(frame,"Add");

	    File file;
	
	    // Both a selected file and approval are required.
	    if((file=fc.getSelectedFile())!=null && returnVal==JFileChooser.APPROVE_OPTION)
	    {
			JoGa.setClassesLoaded(joGa,false);
			JoGa.setInputFileName(file.getName());
			
			// The input directory is the chosen directory itself or the parent of the chosen file.
			if (file.isDirectory())
				JoGa.setInputDirName(file.getPath());
			else
				JoGa.setInputDirName(file.getParent());

			/* set reference for current class file loader thread to the new created loader object,
			   unless a run waits at its pause: Continue and Cancel reach the run through it */
			Thread loader = new ClassFileLoader(joGa,frame,file.getPath());
			if (!JoGa.runAlive(joGa))
				joGa.jgWorker = loader;
			loader.start();

			// The table stays disabled while the loader runs.
			JoGa.jgTreeTable.setEnabled(false);
		}
		    
	}

}// AddClassesAction
