/*
 * Builds a class dialog with one check box per loaded class, sorted by name, all selected at the
 * start. Each check box change goes through applyState, which sets the class's expanded and
 * protectedByUser flags and the expanded flag of any field or method whose name equals the class's
 * name. An empty map shows the default panel instead, and then classMap stays null.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * selection panel ....
 */
public class ClassSelectionPanel extends ClassKindDialog implements ItemListener
{
	private HashMap classMap;
	
	public ClassSelectionPanel(String title,HashMap classes)
	{
		super(title);
							
		if ( !classes.isEmpty() )
		{
			classMap = classes;
			
			/** sort all classes ... */
			Object[] classNames;
			
			// Keys are class names, so this sorts them as strings.
			Arrays.sort( classNames = classes.keySet().toArray() );
					
			int numberOfClasses = classNames.length;
			
			// Zero columns with n rows puts all check boxes in one column.
			JPanel classesPanel = new JPanel( new GridLayout(numberOfClasses,0));
		
			JScrollPane scrollPane = new JScrollPane(classesPanel);		
			
			for (int i=0;i<numberOfClasses;i++)
			{
				String key = (String)classNames[i];
			
				JCheckBox classCheckBox = new JCheckBox(key);
				classCheckBox.addItemListener(this);
				// The listener is already registered, so this also fires itemStateChanged;
				// classMap was assigned above so that lookup finds the class.
				classCheckBox.setSelected( true );				
				applyState((ClassInfo)classes.get(key),true);		
					
				classesPanel.add( classCheckBox );						
			}
		
			// Assumes about 25 pixels per row: up to 8 classes (200) keep the natural size, 9 or
			// more (225) cap the view at 350 by 200 with scrolling.
			if (numberOfClasses*25 > 200) 
				scrollPane.setPreferredSize(new Dimension(350,200));
		
			add(scrollPane,BorderLayout.CENTER);	
			
		}
		else
		{
			/* no classes have been loaded */
			super.showDefaultPanel();
		}
			
	}

	
	public void itemStateChanged(ItemEvent e)
	{
		ClassInfo classInfo;
		// The check box text is the map key it was created from, so it finds the matching class.
		String className = ((JCheckBox)e.getItem()).getText();
						
		if ( (classInfo = (ClassInfo) classMap.get( className )) != null )
		{
			if ( e.getStateChange() == ItemEvent.SELECTED )
			{
				applyState(classInfo,true);				   		
			}				    
			else 
			{
				applyState(classInfo,false);
			}
		}	
	}
	

	private void applyState(ClassInfo classInfo,boolean state)
	{			
		classInfo.setExpanded(state);
		classInfo.protectedByUser = state;
		
		String className = classInfo.getName();
			
		NamedItem item;																													
		
		Iterator iterator;
		for (iterator= classInfo.getFields().iterator();iterator.hasNext();)										
		{
			item = (NamedItem)iterator.next();
					// Only members named exactly like the class follow the state; others keep
					// their expanded flag.
					if (item.getName().equals(className))
					{
						item.setExpanded(state);
					}
		}
	
		for (iterator= classInfo.getMethods().iterator();iterator.hasNext();)							
		{														
			item = (NamedItem)iterator.next();
					if (item.getName().equals(className))
					{
						item.setExpanded(state);
					}
		}		
	}
		
	
	
}
