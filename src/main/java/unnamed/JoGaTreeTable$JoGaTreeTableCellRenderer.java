package unnamed;

import java.awt.Component;
import java.awt.Graphics;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * This tree will be rendered as a table cell.
 * Rendering process will be prepared by translating graphics for row painting;
 * it will be actualized by setting background color of the cell due to selection
 * marking.
 */
class JoGaTreeTable$JoGaTreeTableCellRenderer extends JoGaTree implements TableCellRenderer
{
	/**
	 * The row last passed to getTableCellRendererComponent; paint draws that row.
	 */
	private int row;
	private final TreeTable treeTable;
	
	public JoGaTreeTable$JoGaTreeTableCellRenderer(TreeTable treeTable,HashMap classes)
	{
		super(classes);
		this.treeTable = treeTable;
	}

	/**
	 * Must be overriden cause default bound method sets coordinates to initial position inside the table.
	 * The y coordinate is therefore a constant and the tree spans the whole table height;
	 * the row to draw is selected by translating the graphics in paint().
	 *
	 * @param x new x coordinate
	 * @param y new y coordinate (ignored)
	 * @param width new width
	 * @param height new hight (ignored)
	 */
	public void setBounds(int x,int y,int width,int height)
	{
		// The tree always sits at y 0 and spans the full table height.
		super.setBounds(x,0,width,treeTable.getHeight());
	}

	/**
	 * Must be overriden for correct painting of the nodes inside the table.
	 * Updated coordinates are used for shifting current graphics internally.
	 *
	 * @param g renderer graphics to use
	 */
	public void paint (Graphics g)
	{
		// E.g. row 3 at row height 16 shifts up 48 px, so that row lands at the top of the cell.
		g.translate(0,-row * (this.getRowHeight()));
		super.paint(g);
	}

	/**
	 * Simlated rendering process with acquiring renderer component
	 * and preparing it for nodes displaying.
	 *
	 * @param table the <code>JTable</code> that is asking the renderer to draw.
	 * @param value the value of the cell to be rendered (not used).
	 * @param isSelected whether the cell is selected
	 * @param hasFocus whether the cell has the focus (not used)
	 * @param row the row of the cell to render
	 * @param column the column of the cell to render (not used)
	 * 			
	 * @see JTable
	 */
	public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int column)
	{
		// The background follows the table's selection colours.
		if (isSelected)
			this.setBackground(table.getSelectionBackground());
		else
			this.setBackground(table.getBackground());

		this.row = row;

		// One tree instance serves every row; only row changes between cells.
		return this;
	}	
	
} 	// ENDE KLASSE
