/*
 * Shows one centred message beside the processing icon; setText puts the same text into both the
 * panel header and the label.
 */
package calrovia.frontend.forms;

import calrovia.frontend.Icons;

class ProcessingPanel extends ContentPanel {

	private javax.swing.JLabel labelMessage;


	ProcessingPanel() {
		// The header starts empty until setText gives it a message.
		super(Icons.ICON_PROC, "");
		initComponents();
	}

	public void setText(String message) {
		this.setHeader(message);
		this.labelMessage.setText(message);
	}
	
	// GEN-BEGIN:initComponents
    private void initComponents() {
        labelMessage = new javax.swing.JLabel();

        this.setLayout(new java.awt.BorderLayout());

        labelMessage.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        labelMessage.setIcon(Icons.ICON_PROC);
        labelMessage.setText("MESSAGE");
        labelMessage.setIconTextGap(10);
        this.add(labelMessage, java.awt.BorderLayout.CENTER);

    }
	// GEN-END:initComponents

}
