package unnamed;

import javax.swing.tree.DefaultTreeSelectionModel;

final class TreeSelectionModel extends DefaultTreeSelectionModel
{

	/** shares this model's list selection model with the table */
	TreeSelectionModel(TreeTable treeTable)
	{
		// After this, the table's row selection and this tree selection model read one shared list
		// selection model.
		treeTable.setSelectionModel( listSelectionModel );
	}
}
