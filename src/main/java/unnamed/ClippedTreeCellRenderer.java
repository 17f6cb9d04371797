package unnamed;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Picks icons by the node's content and shortens labels to the visible width.
 */
class ClippedTreeCellRenderer extends DefaultTreeCellRenderer {
    
    private final JoGaTree tree;
  
  ClippedTreeCellRenderer(JoGaTree tree) { this.tree = tree; }
  
  /**
   * ClassInfo content gets images[2] in every state. Leaves get images[0] for MemberRef and
   * images[1] for MemberInfo; MemberRef is tested first. Other values get the default icons.
   */
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
    
    NamedItem item = null;
    if(value instanceof ClassTreeNode) {
      item = ((ClassTreeNode) value).data;
    }
    
    // set tree background color
    setBackgroundNonSelectionColor(JoGa.bgColor);
    
    if(item != null) {
        if(item instanceof ClassInfo) {
            setOpenIcon(JoGaTree.getIcons(this.tree)[2]);
            setClosedIcon(JoGaTree.getIcons(this.tree)[2]);
            setLeafIcon(JoGaTree.getIcons(this.tree)[2]);
        } else if(leaf) {
            if(item instanceof MemberRef) {
                setLeafIcon(JoGaTree.getIcons(this.tree)[0]);
            } else if(item instanceof MemberInfo) {
                setLeafIcon(JoGaTree.getIcons(this.tree)[1]);
            }
        }
    } else {
        setOpenIcon(getDefaultOpenIcon());
        setClosedIcon(getDefaultClosedIcon());
        setLeafIcon(getDefaultOpenIcon());
    }
    
    return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
  }
  
  public void paint(Graphics g) {
    Rectangle rectangle = g.getClipBounds();
    String old = getText();
    FontMetrics fontMetrics = g.getFontMetrics();
    fontMetrics.stringWidth(old);
    // An icon must be set; its width, the gap to the text and one more pixel are reserved
    // before the text.
    int offset = getIconTextGap() + getIcon().getIconWidth() + 1;
    // Only a paint whose clip starts at the origin shortens the text.
    if(rectangle.x == 0 && rectangle.y == 0) {
      rectangle.width -= offset;
      String text = layoutText(this, g.getFontMetrics(), old, rectangle);
      // The shortened text stays in the label until the next renderer call sets the full text
      // again.
      setText(text);
    }
    super.paint(g);
  }
  
  private String layoutText(JLabel label, FontMetrics fontMetrics, String text, Rectangle viewRect) {
    Rectangle iconRect = new Rectangle();
    Rectangle textRect = new Rectangle();
    return SwingUtilities.layoutCompoundLabel(fontMetrics, text, null, 4, RIGHT, 4, RIGHT, viewRect, iconRect, textRect, 0);
  }
}
