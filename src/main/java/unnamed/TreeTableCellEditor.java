package unnamed;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;
import javax.swing.tree.TreePath;

/**
 * Editor of the tree column: clicks open and close the tree's nodes, and the table then follows
 * the tree's rows.
 */
class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
	private final TreeTable table;

	TreeTableCellEditor(TreeTable table) {
		this.table = table;
	}

	public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column) {
		return table.renderer;
	}

	public Object getCellEditorValue() {
		return null;
	}

	public boolean isCellEditable(EventObject e) {
		if (e instanceof MouseEvent) {
			MouseEvent me = (MouseEvent) e;
			int row = table.rowAtPoint(me.getPoint());
			TreePath path = table.renderer.getPathForRow(row);
			// A double click, or a click left of the node's label where the tree draws its
			// handle, opens or closes the node.
			int x = me.getX() - table.getCellRect(row, table.columnAtPoint(me.getPoint()), true).x;
			if (path != null && (me.getClickCount() == 2 || x < table.renderer.getRowBounds(row).x)) {
				if (table.renderer.isExpanded(path))
					table.renderer.collapsePath(path);
				else
					table.renderer.expandPath(path);
				TreeTable.model.fireTableDataChanged();
			}
		}
		return false;
	}
}
