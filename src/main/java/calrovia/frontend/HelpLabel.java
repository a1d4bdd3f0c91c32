/*
 * Square 28-pixel label showing the help icon, with a PermanentTooltipMouseHandler attached to its
 * mouse events.
 */
package calrovia.frontend;

import java.awt.Dimension;

import javax.swing.JLabel;

public class HelpLabel extends JLabel {
	
	public HelpLabel() {
		addMouseListener(new PermanentTooltipMouseHandler());
		setIcon(Icons.ICON_HELP);
		setIconTextGap(0);
		setPreferredSize(new Dimension(28, 28));
	}


}
