package unnamed;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

/**
 * Editor of the tree column: a click is handed on to the tree, so it opens and closes nodes, and
 * the table then follows the tree's rows.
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
			// The tree spans the whole table height, so only x moves into the tree column.
			java.awt.Rectangle cell = table.getCellRect(0, table.columnAtPoint(me.getPoint()), true);
			table.renderer.setBounds(cell.x, 0, cell.width, table.getHeight());
			table.renderer.dispatchEvent(new MouseEvent(table.renderer, me.getID(), me.getWhen(), me.getModifiersEx(),
					me.getX() - cell.x, me.getY(), me.getClickCount(), me.isPopupTrigger()));
			TreeTable.model.fireTableDataChanged();
		}
		return false;
	}
}
