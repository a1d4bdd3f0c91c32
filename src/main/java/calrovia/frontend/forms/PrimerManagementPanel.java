/*
 * Keeps a list of primers loaded from a PrimerDao beside a form for creating, editing and deleting
 * them. The edited field decides what Save does: null inserts a new primer, otherwise a copy
 * carrying that primer's id is passed to editPrimer. Selecting a row enables Edit and Delete, and
 * Edit or a double-click on the selected row loads it into the form. Most widget updates are
 * queued with SwingUtilities.invokeLater, and the DAO delete runs on its own thread. Both setters
 * must run before onDisplay, which loads through the DAO and reports failures to the status
 * display.
 */
package calrovia.frontend.forms;

import calrovia.backend.persistence.PrimerDao;
import calrovia.data.MutablePrimer;
import calrovia.data.Primer;
import calrovia.data.PrimerImpl;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.HelpLabel;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;

import org.springframework.beans.factory.annotation.Required;

class PrimerManagementPanel extends ContentPanel {

	/**
	 * The primer shown in the form for editing, taken straight from the list model, or null while
	 * the form describes a new primer. Reset restores the fields from it and Cancel sets it back
	 * to null.
	 */
	private MutablePrimer edited;
	/**
	 * Source of the list contents and target of insert, edit and delete; each DAO failure caught
	 * in this class goes to statusDisplay.reportError.
	 */
	private PrimerDao primerDao;
	private StatusDisplay statusDisplay;
	private javax.swing.JButton buttonCancel;
	private javax.swing.JButton buttonDelete;
	private javax.swing.JButton buttonEdit;
	private javax.swing.JButton buttonReset;
	private javax.swing.JButton buttonSave;
	private javax.swing.JLabel labelDate;
	private javax.swing.JLabel labelHelpFile;
	private javax.swing.JLabel labelName;
	private javax.swing.JList listPrimer;
	private javax.swing.JPanel panelButtons;
	private javax.swing.JPanel panelData;
	private javax.swing.JPanel panelForm;
	private javax.swing.JPanel panelLeft;
	private javax.swing.JPanel panelLeftButtons;
	private javax.swing.JScrollPane scrollList;
	private javax.swing.JTextField textName;
	private javax.swing.JTextField textPattern;


	PrimerManagementPanel() {
		super(Icons.ICON_PRIMER, "Primer Management");
		initComponents();
		// Each row renders the primer's short HTML view, with the full HTML view as a wrapped
		// tooltip. The casts require every list element to be a Primer, which holds because
		// refreshPrimerList is the only place that fills the model.
		this.listPrimer.setCellRenderer(new DefaultListCellRenderer() {
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Component res = super.getListCellRendererComponent(list, ((Primer) value).getShortView(ToStringMode.HTML), index, isSelected, cellHasFocus);
				// The default renderer returns itself, a JLabel, so this check passes; it only
				// guards the tooltip call.
				if (res instanceof JComponent)
					((JComponent) res).setToolTipText(TextUtil.wrapInHtmlTags(TextUtil.tooltipify(((Primer) value).getView(ToStringMode.HTML))));
				return res;
			}
		});
	}

	@Override
	public void onDisplay() {
		this.refreshPrimerList();
		this.edited = null;
		this.textName.requestFocusInWindow();
	}

	@Required
	public void setPrimerDao(PrimerDao primerDao) {
		this.primerDao = primerDao;
	}

	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay) {
		this.statusDisplay = statusDisplay;
	}

	// Utils
	private void refreshPrimerList() {
		// A new model replaces the old one rather than being emptied, and setModel also clears the
		// selection, which through listPrimerValueChanged disables Edit and Delete. If getPrimers
		// throws, the error is reported and the old model stays shown.
		try {
			DefaultListModel model = new DefaultListModel();
			// Elements are MutablePrimer, which is the type buttonEditActionPerformed casts the
			// selected value to.
			List<? extends MutablePrimer> primer = this.primerDao.getPrimers();
			for (MutablePrimer p: primer)
				model.addElement(p);
			this.listPrimer.setModel(model);
		} catch (Exception e) {
			this.statusDisplay.reportError("Could not load Primers from database", e);
		}
	}

        // GEN-BEGIN:initComponents
    private void initComponents() {
        panelForm = new javax.swing.JPanel();
        panelButtons = new javax.swing.JPanel();
        buttonSave = new javax.swing.JButton();
        buttonReset = new javax.swing.JButton();
        buttonCancel = new javax.swing.JButton();
        panelData = new javax.swing.JPanel();
        textPattern = new javax.swing.JTextField();
        labelName = new javax.swing.JLabel();
        labelDate = new javax.swing.JLabel();
        textName = new javax.swing.JTextField();
        labelHelpFile = new HelpLabel();
        panelLeft = new javax.swing.JPanel();
        scrollList = new javax.swing.JScrollPane();
        listPrimer = new javax.swing.JList();
        panelLeftButtons = new javax.swing.JPanel();
        buttonEdit = new javax.swing.JButton();
        buttonDelete = new javax.swing.JButton();

        panelForm.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        panelButtons.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.RIGHT));

        buttonSave.setIcon(Icons.ICON_ADD);
        buttonSave.setText("Save as New");
        buttonSave.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });

        panelButtons.add(buttonSave);

        buttonReset.setText("Reset");
        buttonReset.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonResetActionPerformed(evt);
            }
        });

        panelButtons.add(buttonReset);

        buttonCancel.setText("Cancel");
        buttonCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });

        panelButtons.add(buttonCancel);

        panelData.setLayout(new java.awt.GridBagLayout());

        // Focus cannot leave the pattern field until its text compiles as a Java regex and is not
        // blank: AC[GU] passes, AC[GU fails to compile, and a lone space compiles but fails the
        // trim test.
        textPattern.setInputVerifier(new javax.swing.InputVerifier() {
            public boolean verify(javax.swing.JComponent component) {
                try {
                    Pattern.compile(((javax.swing.JTextField) component).getText());
                    return ((javax.swing.JTextField) component).getText().trim().length() > 0;
                } catch (PatternSyntaxException ex) {
                    return false;
                }
            }
        });
        // Row 0 holds the name label and field, row 1 the sequence label, the pattern field and
        // the help icon in column 2; weightx 1.0 lets both text fields take up extra width.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 0, 0);
        panelData.add(textPattern, gridBagConstraints);

        labelName.setText("Primer Name:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        panelData.add(labelName, gridBagConstraints);

        labelDate.setText("Primer Sequence:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 0, 0, 2);
        panelData.add(labelDate, gridBagConstraints);

        // The name field only has to be non-blank; unlike the pattern it has no syntax check.
        textName.setInputVerifier(new javax.swing.InputVerifier() {
            public boolean verify(javax.swing.JComponent component) {
                return ((javax.swing.JTextField) component).getText().trim().length() > 0;
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 2, 0);
        panelData.add(textName, gridBagConstraints);

        // Hovering the help icon shows this HTML explanation of the regex syntax accepted in the
        // sequence field.
        labelHelpFile.setToolTipText("<html>\n<h4>Primer Sequence</h4>\nAs primer matching sequence,<br/>\nCalroVia accepts Java regular expressions.<br/>\nFor example, the pattern\n<dir>AC[GU]</dir>\nwould match the sites ACG and ACU.<br/>\nNote that several alternatives multiply,<br/>\ni.e. A[CG]C[GU] matches ACCG, ACCU,<br/>\nAGCG, AGCU. You can put arbitrarily many<br/>\nsymbols between brackets.\n</html>");
        labelHelpFile.setIconTextGap(0);
        labelHelpFile.setPreferredSize(new java.awt.Dimension(28, 28));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 2, 0);
        panelData.add(labelHelpFile, gridBagConstraints);

        // The form stacks the data fields over the button row with an 18 pixel gap; the trailing
        // container gap, at least 140 pixels and able to grow, takes spare height so the fields
        // stay at the top.
        GroupLayout panelFormLayout = new GroupLayout(panelForm);
        panelForm.setLayout(panelFormLayout);
        panelFormLayout.setHorizontalGroup(
            panelFormLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelFormLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelButtons, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE)
                    .addComponent(panelData, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 514, Short.MAX_VALUE))
                .addContainerGap())
        );
        panelFormLayout.setVerticalGroup(
            panelFormLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelFormLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelData, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(panelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(140, Short.MAX_VALUE))
        );
        panelLeft.setBorder(javax.swing.BorderFactory.createEtchedBorder());
        // Single selection keeps getSelectedIndex and getSelectedValue pointing at the one primer
        // that Edit and Delete act on.
        listPrimer.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        listPrimer.setDragEnabled(true);
        listPrimer.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                listPrimerMouseClicked(evt);
            }
        });
        listPrimer.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
            public void valueChanged(javax.swing.event.ListSelectionEvent evt) {
                listPrimerValueChanged(evt);
            }
        });

        scrollList.setViewportView(listPrimer);

        buttonEdit.setIcon(Icons.ICON_EDIT);
        buttonEdit.setText("Edit");
        // Edit and Delete start disabled and are toggled by listPrimerValueChanged as the
        // selection changes.
        buttonEdit.setEnabled(false);
        buttonEdit.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonEditActionPerformed(evt);
            }
        });

        panelLeftButtons.add(buttonEdit);

        buttonDelete.setIcon(Icons.ICON_DELETE);
        buttonDelete.setText("Delete");
        buttonDelete.setEnabled(false);
        buttonDelete.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonDeleteActionPerformed(evt);
            }
        });

        panelLeftButtons.add(buttonDelete);

        GroupLayout panelLeftLayout = new GroupLayout(panelLeft);
        panelLeft.setLayout(panelLeftLayout);
        panelLeftLayout.setHorizontalGroup(
            panelLeftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(panelLeftLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelLeftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(scrollList, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                    .addComponent(panelLeftButtons, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                .addContainerGap())
        );

        panelLeftLayout.setVerticalGroup(
            panelLeftLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, panelLeftLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollList, GroupLayout.DEFAULT_SIZE, 205, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(panelLeftButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // The list panel keeps its preferred width at the left and the form panel takes the
        // remaining width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(panelLeft, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(panelForm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(panelForm, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(panelLeft, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
    }//GEN-END:initComponents

    /**
     * Validates the name, then the pattern, focusing the first failing field and returning without
     * a DAO call, so the half-filled copy is discarded. On success the list is reloaded and the
     * form cleared; on a DAO failure the error is reported and both the form and edited keep their
     * values so the user can retry.
     */
    private void buttonSaveActionPerformed(ActionEvent evt) {
        // When editing, saved is a copy of the list's object, so a save that fails leaves the
        // listed primer as it was.
        MutablePrimer saved = (this.edited == null) ? new PrimerImpl() : new PrimerImpl(this.edited.getPrimerId(), this.edited.getName(), this.edited.getPattern());
        if (this.textName.getText().trim().length() == 0) {
            this.textName.requestFocusInWindow();
            return;
        }
        // The name is stored as typed; trimming is only used for the blank test above, and the
        // pattern is handled the same way.
        saved.setName(this.textName.getText());
        if (this.textPattern.getText().trim().length() == 0) {
            this.textPattern.requestFocusInWindow();
            return;
        }
        // If setPattern throws PatternSyntaxException for text that is not a valid regex, focus
        // returns to the field instead of saving.
        try {
            saved.setPattern(this.textPattern.getText());
        } catch (PatternSyntaxException ex) {
            this.textPattern.requestFocusInWindow();
            return;
        }
        try {
            // The copy made above keeps the old primer id and carries the new name and pattern
            // into editPrimer; a fresh PrimerImpl goes to insertPrimer.
            if (this.edited == null)
                this.primerDao.insertPrimer(saved);
            else
                this.primerDao.editPrimer(saved);
            
            // Reload first so the saved primer appears, then clear the form and the edit state
            // exactly as Cancel does.
            this.refreshPrimerList();
            this.buttonCancelActionPerformed(evt);
        } catch (Exception ex) {
            this.statusDisplay.reportError("Could not save primer.", ex);
        }
    }

    /**
     * While editing, Reset discards typed changes by reloading both fields from edited; with
     * nothing being edited it behaves exactly like Cancel. The runnable reads edited when it runs,
     * not when Reset is pressed.
     */
    private void buttonResetActionPerformed(ActionEvent evt) {
        if (this.edited != null) {
            final PrimerManagementPanel pp = this;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
            	public void run() {
                    pp.textName.setText(pp.edited.getName());
                    pp.textPattern.setText(pp.edited.getPattern());
                }
            });
        } else {
            this.buttonCancelActionPerformed(evt);
        }
    }

    /**
     * Also called after Save and after a delete. The edit state is cleared at once, but
     * all widget changes are queued onto the Swing event thread.
     */
    private void buttonCancelActionPerformed(ActionEvent evt) {
        // Cleared right away rather than in the queued runnable, so a Save handled before the
        // runnable runs already treats the form as new.
        this.edited = null;
        final PrimerManagementPanel pp = this;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
        	public void run() {
                // If a row is still selected, clearing it fires listPrimerValueChanged, which
                // disables Edit and Delete.
                pp.listPrimer.clearSelection();
                pp.buttonSave.setText("Save as New");
                pp.buttonSave.setIcon(Icons.ICON_ADD);
                pp.textName.setText("");
                pp.textPattern.setText("");
            }
        });
    }

    private void listPrimerMouseClicked(MouseEvent evt) {
        // A double-click edits only if it lands inside the selected row: with row 2 selected, a
        // double-click on empty space below the last row gives a point outside row 2's bounds and
        // is ignored.
        if (evt.getClickCount() > 1) {
            Rectangle box = this.listPrimer.getCellBounds(this.listPrimer.getSelectedIndex(), this.listPrimer.getSelectedIndex());
            // no cell bounds when nothing is selected
            if (box != null && box.contains(evt.getPoint()))
                this.buttonEditActionPerformed(new ActionEvent(PrimerManagementPanel.this, 0, ""));
        }
    }

    /**
     * Keeps Edit and Delete enabled exactly while some row is selected, index -1 meaning none; the
     * check runs in the queued runnable, so it sees the selection as it is at that moment.
     */
    private void listPrimerValueChanged(ListSelectionEvent evt) {
        final PrimerManagementPanel pp = this;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
        	public void run() {
                pp.buttonEdit.setEnabled(pp.listPrimer.getSelectedIndex() != -1);
                pp.buttonDelete.setEnabled(pp.listPrimer.getSelectedIndex() != -1);
            }
        });
    }

    /**
     * Makes the selected list object itself the edited primer, switches Save from Save as New to
     * Save and fills both fields from it. The double-click path calls this with a synthetic event,
     * which is not read.
     */
    private void buttonEditActionPerformed(ActionEvent evt) {
        this.edited = (MutablePrimer) this.listPrimer.getSelectedValue();
        final PrimerManagementPanel pp = this;
        SwingUtilities.invokeLater(new Runnable() {
            @Override
        	public void run() {
                pp.buttonSave.setText("Save");
                pp.buttonSave.setIcon(Icons.ICON_SAVE);
                pp.textName.setText(pp.edited.getName());
                pp.textPattern.setText(pp.edited.getPattern());
            }
        });
    }

    /**
     * The confirmation runs on the event thread, while the DAO delete runs on a new thread so the
     * dialog's caller is not blocked; the reload is queued back onto the event thread. The primer
     * is captured before the thread starts, so later selection changes cannot alter which one is
     * deleted.
     */
    private void buttonDeleteActionPerformed(ActionEvent evt) {
        // Without a selection there is nothing to delete and the click is ignored.
        if (this.listPrimer.getSelectedIndex() >= 0) {
            final Primer primer = (Primer) this.listPrimer.getSelectedValue();
            int dec = JOptionPane.showConfirmDialog(this, "Do you really want to delete primer " + primer.getName() + "?", "CalroVia - Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only Yes proceeds; No or closing the dialog leaves the list and form unchanged.
            if (dec == JOptionPane.YES_OPTION) {
                new Thread() {
                    public void run() {
                        try {
                            PrimerManagementPanel.this.primerDao.deletePrimer(primer);
                            // The list reload and form clearing touch Swing components, so they
                            // are queued back onto the event thread once deletePrimer has
                            // returned.
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    PrimerManagementPanel.this.refreshPrimerList();
                                    // Inside the runnable, this is the Runnable, not the panel;
                                    // buttonCancelActionPerformed does not read its event
                                    // argument.
                                    PrimerManagementPanel.this.buttonCancelActionPerformed(new ActionEvent(this, 0, ""));
                                }
                            });
                        } catch (Exception ex) {
                            // reportError is called from the worker thread, and after a failed
                            // delete the list is not reloaded.
                            PrimerManagementPanel.this.statusDisplay.reportError("Could not delete primer.", ex);
                        }
                    }
                }.start();
            }
        }
    }

}
