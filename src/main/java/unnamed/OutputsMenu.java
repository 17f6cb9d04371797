/*
 * Builds the Outputs menu. Three check box items write JoGa's static genZipFile, log and results
 * flags straight from their item events. Four plain items open a chooser or an input dialog for
 * the output directory and the zip, log and result file names. The same object listens to all
 * seven items and tells them apart by identity.
 */
package unnamed;

import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

class OutputsMenu extends JMenu implements ItemListener,ActionListener
{
	private JMenuItem outputDirItem;
	private JMenuItem zipFileItem;
	private JMenuItem logFileItem;
	private JMenuItem resultFileItem;
		
 	private JCheckBoxMenuItem genZipItem;
 	private JCheckBoxMenuItem genLogItem;
 	private JCheckBoxMenuItem genResultItem;
 	
 	private JoGa owner;

 	private final JoGa joGa;

	public OutputsMenu(JoGa joGa,JoGa owner)
	{
		super("Outputs");
		this.joGa = joGa;
	 	outputDirItem = new JMenuItem("specify ouput directory");
	 	zipFileItem = new JMenuItem("specify zip file (if selected)");
	 	logFileItem = new JMenuItem("specify log file");
	 	resultFileItem = new JMenuItem("specify result file");
	 	
	 	genZipItem = new JCheckBoxMenuItem("generate zip file");
	 	genLogItem = new JCheckBoxMenuItem("generate log file");
	 	genResultItem = new JCheckBoxMenuItem("generate result file");

	 		
	 	setMnemonic('U');
	 	
	 	this.owner = owner;
	 	
	 	outputDirItem.addActionListener(this);
	 	zipFileItem.addActionListener(this);
	 	logFileItem.addActionListener(this);
	 	resultFileItem.addActionListener(this);
	 			 	
	 	genZipItem.addItemListener(this);
	 	genLogItem.addItemListener(this);
	 	genResultItem.addItemListener(this);
	 	
	 	// Listeners are already attached, so selecting an item here fires itemStateChanged, which
	 	// writes the same value back to its flag.
	 	genZipItem.setSelected(JoGa.genZipFile);
	 	genLogItem.setSelected(JoGa.log);
	 	genResultItem.setSelected(JoGa.results);
	 		 				
	 	add(genZipItem);
	 	add(genLogItem);
	 	add(genResultItem);
	 				
	 	addSeparator();
	
	 	add(outputDirItem);
	 	add(zipFileItem);
	 				
		addSeparator();
	
		add(logFileItem);
		add(resultFileItem);
	 			
	}

	public void actionPerformed(ActionEvent e)
	{

		JMenuItem o;
		String name=null;
		
		o=(JMenuItem)e.getSource();		

		if (o==outputDirItem)
		{
			String str;

			// With no output directory set yet, the chooser starts in a JoGaDIR folder below the
			// install directory.
			if ((str = JoGa.outputDir())==null)
				str=JoGa.installDir()+"/JoGaDIR";

			File initDir=new File(str);
			JFileChooser fc = new JFileChooser(initDir);
	
	    	fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    	fc.setMultiSelectionEnabled(false);
	 		// Preselects the start directory so that Ok with no other choice returns it.
	 		fc.setSelectedFile(initDir);
	 		fc.setFileFilter(new DirectoryFilter());
	    	       		    	
			if(fc.showDialog(owner,"Ok")==JFileChooser.APPROVE_OPTION)
			{
	        	File fp = fc.getSelectedFile();
	
	        	if(fp==null)
	        	{
			       	JOptionPane.showMessageDialog(owner,"Couldn't access selected directory !!","ERROR",JOptionPane.ERROR_MESSAGE);
			       	return ;
	       		}
	       		
	       		// The directory is stored before the existence check, so it is kept even if the
	       		// user declines to create it.
	       		JoGa.setOutputDir(fp.getPath());

	        	if (!fp.exists())
	        	{
	            	int ret=JOptionPane.showConfirmDialog(owner,"Directory "+JoGa.outputDir()+" does not exist !\n"+
	            	                                      "Should JoGa create it ?","",JOptionPane.YES_NO_OPTION);
	            	
	            	if (ret==JOptionPane.YES_OPTION)
	            	{
	               		// mkdirs also creates any missing parent directories.
	               		new File(JoGa.outputDir()).mkdirs();
	            	          
				    	return ;
	            	}
				}    
	        	
			}
		}	
		else if (o==zipFileItem)
		{	        		
			if ((name = JOptionPane.showInputDialog(owner,"Please enter file name","new zip file",JOptionPane.QUESTION_MESSAGE))!=null)
			{
				// A name with no dot gets ".zip", for example "out" becomes "out.zip"; a name
				// ending in neither ".zip" nor ".jar" (any case) has its last extension swapped,
				// so "out.txt" becomes "out.zip" and "a.b.c" becomes "a.b.zip". Cancelling returns
				// null and keeps the old name.
				if (name.indexOf(".")==-1)
				{	
					name+=".zip";
				}
				else if (!name.toLowerCase().endsWith(".zip") && !name.toLowerCase().endsWith(".jar"))
				{
					name=name.substring(0,name.lastIndexOf("."))+".zip";
				}
	
				JoGa.setZipFileName(name);
        	}
        	// The reminder appears whether or not a name was entered.
        	if (!JoGa.genZipFile)
        		JOptionPane.showMessageDialog(owner,"You didn't choose \"generate zip file\" !!","ATTENTION",JOptionPane.INFORMATION_MESSAGE);  	
		
		}
		else if (o==logFileItem)
		{	        		
			// Cancelling the dialog passes null on as the name.
			name = JOptionPane.showInputDialog(owner,"Please enter file name","new log file",JOptionPane.QUESTION_MESSAGE);

			JoGa.setLogFileName(joGa,name);
						
		}
		else if (o==resultFileItem)
		{
			name = JOptionPane.showInputDialog(owner,"Please enter file name","new result file",JOptionPane.QUESTION_MESSAGE);

			JoGa.setResultsFileName(joGa,name);
		}	
	}
	
	public void itemStateChanged(ItemEvent e)
	{
		ItemSelectable is=e.getItemSelectable();
		
		// Any state change other than DESELECTED counts as selected.
		boolean selected=true;
		
		if (e.getStateChange()==ItemEvent.DESELECTED)
			selected=false;
		else if (e.getStateChange()==ItemEvent.SELECTED)
			selected=true;
				
		// Compared by identity against the three check box items; events from any other source
		// change nothing.
		if (is==genZipItem)
		{						
			JoGa.genZipFile = selected;			
		}
		else if (is==genLogItem)
		{
			JoGa.log = selected;
		}			
		else if (is==genResultItem)
			JoGa.results = selected;		
	}
	
	
}
