/*
 * Shows loaded classes as a tree of package nodes, class nodes and member nodes, built from a map
 * whose values are ClassInfo objects. initData rebuilds the whole model from the map each time and
 * is called again by setClasses. Three icons are loaded once at construction and handed to the
 * cell renderer through getIcons. When a TreeTable is attached, row height and selection colours
 * follow the table, so tree rows line up with table rows.
 */
package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

public class JoGaTree extends JTree
{
	private HashMap classes;
	private TreeTable table;
	private MemberInfo lastField;
	private MemberRef lastMethod;

	private DefaultTreeModel treeModel;

	/**
	 * Slot 0 is for fields, 1 for methods, 2 for classes; images, imageNames and icons share this
	 * order.
	 */
	private final Image[] images=new Image[3];
	private final String[] imageNames=new String[] { "gifs/Field2.gif","gifs/Method2.gif","gifs/javaClass.gif" };
	private final ImageIcon[] icons=new ImageIcon[3];

	public JoGaTree(HashMap classes)
	{
		this.classes = classes;

		final MediaTracker imageTracker=new MediaTracker(this);

		for (int i=0;i<3;i++)
		{
			URL url=JoGaTree.class.getResource(imageNames[i]);

			images[i]=Toolkit.getDefaultToolkit().getImage(url);

			imageTracker.addImage(images[i],0);

			try
			{
				// Blocks until every image added so far has loaded; on failure only a message is
				// printed and the icon is still built.
				imageTracker.waitForAll();
			}
			catch(Exception e)
			{
				System.out.println("JoGa couldn't load image: "+imageNames[i]);
			}

			icons[i] = new ImageIcon(images[i]);
		}

		this.setEditable( true );
		this.setRootVisible( false );
		setCellRenderer(new ClippedTreeCellRenderer(this));

		initData();
	}

	public void setClasses(HashMap cls)
	{
		classes=cls;
		initData();
		revalidate();
	}

	public void initData()
	{
		ClassTreeNode root = new ClassTreeNode("root");

		// A null map gives a model holding only the hidden root.
		if ( classes != null )
		{
			HashMap nodes = new HashMap();
	
			/** make a sorted array containing all Classes ... */
			Object[] c;
			// Sorted by the values' natural ordering before any nodes are built.
			Arrays.sort( c = classes.values().toArray() );
	
			for( int i = 0; i < c.length; i++ )
			{
				String className;
	
				ClassInfo classInfo = (ClassInfo)c[i];
	
				String packageName;
	
				className = classInfo.getName();
	
				// For example "a.b.C" gives package "a.b" and node name "C"; a name without a dot
				// goes straight under the root.
				int last = className.lastIndexOf('.');
	
				packageName=null;
	
				if (last!=-1)
				{
					packageName = className.substring(0,last);
					className = className.substring(last+1);
				}
	
				DefaultMutableTreeNode parent = root;
	
				if (packageName!=null)
				{
					// Package nodes are cached by their dotted path so far ("a", then "a.b"), so a
					// segment name that repeats under different parents still gets separate nodes.
					StringTokenizer st=new StringTokenizer(packageName,".");
	
					DefaultMutableTreeNode node;
					String prefix;
					prefix="";
					while(st.hasMoreTokens())
					{
						String name= st.nextToken();
						String key = prefix + name;
	
						if (!nodes.containsKey(key))
						{
							node = new ClassTreeNode(name);
							// Inserting at index 0 puts each new node before its earlier siblings,
							// so siblings appear in reverse of the order they were created.
							parent.insert(node,0);
							nodes.put(key,node);
						}
						else
							node = (ClassTreeNode)nodes.get(key);
	
						parent = node;
	
						prefix = key+".";
					}
				}
	
				ClassTreeNode ctn = new ClassTreeNode(className);
				ctn.data = classInfo;
							
				parent.insert(ctn,0);
	
				parent = ctn;
	
				for (Iterator it = classInfo.getMethods().iterator(); it.hasNext();)
				{
					// After the build, lastMethod and lastField hold the last member
					// visited.
					lastMethod = (MemberRef)it.next();
			
					ClassTreeNode trNode = new ClassTreeNode(lastMethod.simpleName);
					trNode.data = lastMethod;
	
					// Members are appended, so they keep iteration order, with all methods before
					// all fields.
					parent.add(trNode);
										
				}
	
				for (Iterator it = classInfo.getFields().iterator(); it.hasNext();)
				{
					lastField = (MemberInfo)it.next();
			
					ClassTreeNode trNode = new ClassTreeNode(lastField.getNameAndDescriptor());
					trNode.data = lastField;
	
					parent.add(trNode);
								
				}						
			}
	
			nodes.clear();
		}
		
		// A new model replaces the old one on every rebuild; removeNode works on this current
		// model.
		treeModel = new DefaultTreeModel( root );		

		setModel( treeModel );
	}

	/**
	 * Replaces current cell renderer with new instance of ClippedTreeCellRenderer.
	 */
	public void updateUI()
	{
		super.updateUI();
		final DefaultTreeCellRenderer renderer=new ClippedTreeCellRenderer(this);
		setCellRenderer(renderer);

		// Selection colours are copied from the table look only once a table is attached.
		if(table!=null)
		{
			renderer.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
			renderer.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
		}
	}

	/**
	 * Sets row hight of the tree and updates the table's row height accordingly.
	 */
	public void setRowHeight(int hight)
	{
		// Zero or negative heights are ignored.
		if (hight>0)
		{
			super.setRowHeight(hight);

			if (table!=null && table.getRowHeight()!=hight)
			{
				// Gives the table the same row height so each tree row matches one table row.
				table.setRowHeight(getRowHeight());
			}
		}
	}

	/**
	 * Sets the table in which this tree is used. Table with this tree is needed
	 * for mutual synchronization of theirs UI.
	 */
	public void setTable(TreeTable treeTable)
	{
		table=treeTable;
	}

	public void removeNode(ClassTreeNode node)
	{
		// The node must have a parent in the current model; DefaultTreeModel throws
		// IllegalArgumentException for a node without one.
		treeModel.removeNodeFromParent(node);
	}

	/** gives the cell renderer access to the node icons */
	static ImageIcon[] getIcons(JoGaTree tree)
	{
		return tree.icons;
	}
}
