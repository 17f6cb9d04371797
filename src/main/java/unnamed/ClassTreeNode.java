package unnamed;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * this calss extends <i>DefaultMutableTreeNode</i> because
 * it must have a data object for example to base information like
 * NodeName, expanded, enabled.
 * 
 * @see NamedItem
 */
public class ClassTreeNode extends DefaultMutableTreeNode
{
	/**
	 * Null on the root and package nodes; JoGaTree sets it only on class and member nodes.
	 */
	public NamedItem data=null;
	public boolean marked;
	
	public ClassTreeNode(String str)
	{
		super(str);
	}

	
}
