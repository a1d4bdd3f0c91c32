package calrovia.frontend;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ToolTipManager;

/**
 * Keeps tooltips on screen as long as the pointer stays inside the component
 * it is registered on.
 */
public class PermanentTooltipMouseHandler extends MouseAdapter {

	/**
	 * Taken when the handler is created; on exit this value replaces any delay set in between.
	 */
	private final int defaultDismissDelay = ToolTipManager.sharedInstance().getDismissDelay();

	@Override
	public void mouseEntered(MouseEvent e) {
		// The shared manager governs every tooltip, so the maximal delay holds for all components
		// until the pointer leaves.
		ToolTipManager.sharedInstance().setDismissDelay(Integer.MAX_VALUE);
	}

	@Override
	public void mouseExited(MouseEvent e) {
		ToolTipManager.sharedInstance().setDismissDelay(defaultDismissDelay);
	}
}
