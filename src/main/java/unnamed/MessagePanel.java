package unnamed;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Panel showing a header, a scrollable list of lines and a hint
 */
public class MessagePanel extends JPanel {
	
	private JPanel listPanel = new JPanel();
	private JScrollPane scrollPane = new JScrollPane(listPanel);
	private int count;
	
	public MessagePanel(Object[] list, String header, String hint) {
		this.setLayout(new BorderLayout());

		this.add(new JLabel(header), BorderLayout.NORTH);
		this.add(new JLabel(hint), BorderLayout.SOUTH);
		
		count = list.length;
		// Each line is counted as 25 pixels. More than 8 lines, i.e. over 200, fixes the scroll
		// pane at 400x300; shorter lists keep their natural size.
		if(count * 25 > 200) {
			scrollPane.setPreferredSize(new Dimension(400, 300));
		}
		// One label per grid row. The list must not be empty, since Swing rejects GridLayout(0,
		// 0), and every element must be a String.
		listPanel.setLayout(new GridLayout(count, 0));
		
		for(int i = 0; i < count; i++) {
			listPanel.add(new JLabel((String) list[i]));
		}
		this.add(scrollPane, BorderLayout.CENTER);
	}
}
