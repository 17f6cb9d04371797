package unnamed;

import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;

/**
 * Table model whose rows are the tree's currently visible rows. Column 0 returns the tree itself
 * so the tree renderer can draw it; columns 1 to 5 are check boxes.
 */
class NodeTableModel extends AbstractTableModel {
	
	private JTree tree;
	private final TreeTable treeTable;
	
	public NodeTableModel(TreeTable treeTable, JTree tree) {
		this.treeTable = treeTable;
		
		this.tree = tree;
	}
	
	public int getColumnCount() {
		return treeTable.columnNames.length;
	}
	
	public int getRowCount() {
		// With no classes loaded the table shows zero rows, whatever the tree still holds.
		if(treeTable.classes == null)
			return 0;
		
		return tree.getRowCount();
	}
	
	public void setValueAt(Object value, int row, int column) {
		// Only Boolean edits to columns 1 to 5 are applied; any other edit is ignored.
		if(column <= 0 || !(value instanceof Boolean))
			return;
		
		boolean booleanValue = ((Boolean)value).booleanValue();
		ClassTreeNode lastPathComponent = (ClassTreeNode) tree.getPathForRow(row).getLastPathComponent();
		NamedItem item = lastPathComponent.data;
		switch (column) {
			case 1:
				if (item != null && (item instanceof ClassInfo)) {
					if (booleanValue) {
						// Only one class is the main class at a time. The previous one, looked up
						// by name in classes, is cleared before the new one is set.
						if (JoGa.mainclass != null) {
							((ClassInfo)treeTable.classes.get(JoGa.mainclass)).isMainClass = false;
				
							((ClassInfo) item).isMainClass = true;
				
							JoGa.mainclass = item.getName();
						} else {
							((ClassInfo) item).isMainClass = true;
			
							JoGa.mainclass = item.getName();
						}
					} else {
						JoGa.mainclass = null;
						((ClassInfo) item).isMainClass = false;
					}
				}
			break;

			// Protected column: an item that is not a class gets expanded and hidden set together.
			// Classes and nodes without an item are marked across their whole subtree.
			case 3:
				if (item != null && !(item instanceof ClassInfo)) {
					item.setExpanded(booleanValue);
					item.setHidden(booleanValue);
				} else {
					TreeTable.setNodeSelectedStatic(treeTable, lastPathComponent, booleanValue, false);
				}
			break;
			case 4:
				// API column: a class gets the flag directly. Other nodes pass it to every class
				// in their subtree.
				if (item != null && (item instanceof ClassInfo)) {
					((ClassInfo) item).api = booleanValue;
				} else {
					TreeTable.setNodeSelectedStatic(treeTable, lastPathComponent, booleanValue, true);
				}
			break;
        }
		
		fireTableDataChanged();
	}
	
	public Object getValueAt(int row, int column) {
        if (column == 0)
            return tree;
		
        ClassTreeNode lastPathComponent = (ClassTreeNode) tree.getPathForRow(row).getLastPathComponent();
        NamedItem item = lastPathComponent.data;
        if (item != null) {
            switch (column) {
				case 1:
				if (item instanceof ClassInfo && ((ClassInfo) item).isMainClass) {
					return Boolean.TRUE;
				}
				return Boolean.FALSE;

				case 2:
                if (item.isActive()) {
					return Boolean.TRUE;
                }
                return Boolean.FALSE;

				case 3:
                // A row counts as protected if either flag is set.
                if (item.isExpanded() || item.isHidden()) {
					return Boolean.TRUE;
                }
                return Boolean.FALSE;

				case 4:
                if (item instanceof ClassInfo && ((ClassInfo) item).api) {
					return Boolean.TRUE;
                }
                return Boolean.FALSE;

				case 5:
                if (item.isExternal()) {
					return Boolean.TRUE;
                }
                return Boolean.FALSE;
            }
        } else {
            // A node without an item shows the value found by childValue. Column 1 has no case
            // here, so it reads false.
            switch (column) {
				case 2:
                return childValue(lastPathComponent, 2);

				case 3:
                return childValue(lastPathComponent, 3);

				case 4:
                return childValue(lastPathComponent, 4);

				case 5:
                return childValue(lastPathComponent, 5);
            }
        }
        return Boolean.FALSE;
	}
	
	// Looks at the node itself, then follows only the first child downwards
	private Object childValue(ClassTreeNode node, int column) {
        NamedItem item = node.data;
        if (item != null) {
            switch (column) {
				case 2:
                if (item.isActive()) {
					return Boolean.TRUE;
                }
                break;

				case 3:
                // Unlike getValueAt, only the class's protectedByUser field counts here, not isHidden.
                if (item instanceof ClassInfo && ((ClassInfo) item).protectedByUser) {
					return Boolean.TRUE;
                }
                break;

				case 4:
                if (item instanceof ClassInfo && ((ClassInfo) item).api) {
					return Boolean.TRUE;
                }
                break;

				case 5:
                if (item.isExternal()) {
					return Boolean.TRUE;
                }
                break;
            }
        }
        int childCount = node.getChildCount();
		if(childCount <= 0) {
			return Boolean.FALSE;
		}
		
        return childValue((ClassTreeNode) node.getChildAt(0), column);
	}
	
	public String getColumnName(int column) {
		return treeTable.columnNames[column];
	}
	
	public Class getColumnClass(int column) {
		if(column == 0) {
			return tree.getClass();
		} else {
			// Every column after 0 yields a Boolean, so JTable renders these columns as check
			// boxes.
			return getValueAt(0, column).getClass();
		}
	}
	
	public boolean isCellEditable(int row, int column) {
		// The active and external columns are read-only. Column 0 stays editable so the tree
		// editor receives clicks.
		if(column == 2 || column == 5) {
			return false;
		}
		
		return true;
	}
}
