package unnamed;

import java.awt.Dimension;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;

/**
 * Shows the classes in a jtree with properties.
 */
public class TreeTable extends JTable {
	/**
	 * The order here must match the column numbers in NodeTableModel: 1 mainclass, 2 active, 3
	 * protected, 4 API, 5 external.
	 */
	public final String[] columnNames =  {"Name", "mainclass", "active", "protected", "API", "external"};
	public HashMap classes;
	private HashMap members;
	private HashMap fields;
	
	public JoGaTreeTable$JoGaTreeTableCellRenderer renderer;
	/**
	 * Static, so it holds the model of the most recently constructed table.
	 */
	public static NodeTableModel model;
	
	/**
	 * Constructor
	 * @param classes HashMap of Classfiles
	 * @param members HashMap of members
	 * @param fields HashMap of fields
	 */
	public TreeTable(HashMap classes, HashMap members, HashMap fields) {
		this.classes = classes;
		this.members = members;
		this.fields = fields;

		this.setShowGrid(false);

		// initTable creates the renderer, so it must run before renderer.setTable.
		initTable();
		
		renderer.setTable(this);
		
		setCellSelectionEnabled(false);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(true);
		setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	}
	
	/**
	 * sets classes directly
	 * @param classes HashMap of Classes
	 */
	public void setClasses(HashMap classes) {
		this.classes = classes;
		renderer.setClasses(this.classes);
		revalidate();
	}
	
    public int getEditingRow() {
        // Reports -1 when the column being edited is the tree column.
        return (getColumnClass(editingColumn) == JoGaTreeTable$JoGaTreeTableCellRenderer.class
				? -1 : editingRow);
	}
	
    /**
	 * update TreeTable UI
	 */
	public void updateUI() {
        super.updateUI();
        // The JTable constructor calls updateUI and setRowHeight before initTable has created the
        // renderer, hence the null checks.
        if ((renderer != null))
            renderer.updateUI();
        LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground",
				"Tree.font");
	}
	
    /**
	 * @param rowHeight Height of a single row
	 */
	public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if ((renderer != null))
            renderer.setRowHeight(rowHeight);
	}
	
    private void initTable() {
        renderer = new JoGaTreeTable$JoGaTreeTableCellRenderer(this, classes);
        renderer.setSelectionModel(new TreeSelectionModel(this));
        // The renderer is the JTree whose visible rows the model uses as table rows.
        model = new NodeTableModel(this, renderer);
        setModel(model);
        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);
        setIntercellSpacing(new Dimension(0, 0));
        getColumnModel().getColumn(0).setPreferredWidth(100);
        getColumnModel().getColumn(1).setPreferredWidth(20);
        getColumnModel().getColumn(2).setPreferredWidth(20);
        getColumnModel().getColumn(3).setPreferredWidth(20);
        getColumnModel().getColumn(4).setPreferredWidth(20);
        getColumnModel().getColumn(5).setPreferredWidth(20);
        setDefaultRenderer(JoGaTreeTable$JoGaTreeTableCellRenderer.class,
				renderer);
        setDefaultEditor(JoGaTreeTable$JoGaTreeTableCellRenderer.class,
				new TreeTableCellEditor(this));
        // Keeps tree rows the same height as table rows so they stay aligned.
        renderer.setRowHeight(getRowHeight());
	}
	
    /**
     * With api true, only the API flag of classes is set. Otherwise the node is marked and its
     * item's expanded and hidden flags are set. Either way every child is visited.
     */
    private void setNodeSelected(ClassTreeNode node, boolean selected, boolean api) {
        NamedItem item = node.data;
        if (api) {
			if (item != null && (item instanceof ClassInfo)) {
                ((ClassInfo) item).api = selected;
			}
		} else {

			node.marked = selected;
			
			if (item != null) {

				if(item instanceof ClassInfo) {
					((ClassInfo)item).protectedByUser = ((ClassTreeNode) node.getParent()).marked;
				}

                item.setExpanded(selected);
                item.setHidden(selected);
            }
        }
        int childCount = node.getChildCount();
		if(childCount == 0) {
			return;
		}
		
        for (int i=0; i<childCount; i++) {
			setNodeSelected((ClassTreeNode) node.getChildAt(i), selected, api);
        }
	}
	
    /**
	 * removes rows from the tree
	 * @param rows indices of the rows
	 */
	public void removeRows(int[] rows) {
        // All nodes are resolved before any is removed, because each removal shifts the rows of
        // later indices.
        ClassTreeNode[] nodes = new ClassTreeNode[rows.length];
		
        for (int a=0; a < rows.length; a++) {
			nodes[a] = (ClassTreeNode) renderer.getPathForRow(rows[a]).getLastPathComponent();
        }
		
        for (int a=0; a < rows.length; a++) {
			removeNode(nodes[a]);
        }
		
        revalidate();
	}
	
    private void removeNode(ClassTreeNode node) {
        NamedItem item = node.data;
        if (item != null) {
            if (item instanceof ClassInfo) {
				renderer.removeNode(node);
				
				ClassInfo c = (ClassInfo) item;
				
				// The class and each of its members and fields are removed from the maps by their
				// full names.
				classes.remove(c.getName());
				
				Iterator i = c.getMembers().iterator();
				
				while (i.hasNext()) {
					MemberInfo m = (MemberInfo) i.next();
					members.remove(m.getFullName());
				}
				
				Iterator j = c.getFields().iterator();
				
				while (j.hasNext()) {
					MemberRef f = (MemberRef) j.next();
					fields.remove(f.getFullName());
				}
            }
        } else {
            int childCount = node.getChildCount();
			
            if (childCount != 0) {
				// Children are copied out first, since removing one changes the indices of the
				// rest.
				ClassTreeNode[] nodes = new ClassTreeNode[childCount];
				
				for (int a=0; a < childCount; a++) {
                    nodes[a] = (ClassTreeNode) node.getChildAt(a);
				}
				
				for (int a=0; a < childCount; a++) {
                    removeNode(nodes[a]);
				}
            }
			
            renderer.removeNode(node);
        }
	}
	
	static void setNodeSelectedStatic(TreeTable table, ClassTreeNode node, boolean selected, boolean api) {
		table.setNodeSelected(node, selected, api);
	}

}
