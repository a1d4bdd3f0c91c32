package calrovia.frontend.forms;

import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * A panel that the main window shows in its content area, with the panel's
 * icon and header above it. Subclasses lay out their own components.
 */
public class ContentPanel extends JPanel {

	/**
	 * The name of the bound property that changes with {@link #setHeader(String)}.
	 */
	public static final String HEADER_PROPERTY = "header";

	private final Icon icon;
	private String header;

	public ContentPanel(Icon icon, String header) {
		this.icon = icon;
		// The constructor fires no property change.
		this.header = header;
	}

	public Icon getIcon() {
		return icon;
	}

	public String getHeader() {
		return header;
	}

	/**
	 * @param header the new header, plain text or HTML
	 */
	public void setHeader(String header) {
		String old = this.header;
		this.header = header;
		// Fires only when old and new differ, since equal values are dropped; Main's header label
		// follows this property.
		firePropertyChange(HEADER_PROPERTY, old, header);
	}

	/**
	 * Called each time the main window shows this panel.
	 */
	public void onDisplay() {
	}
}
