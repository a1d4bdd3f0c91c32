/*
 * Shows a list of samples loaded from a SampleDao beside a form that either creates a new sample
 * or edits the selected one; the edited field is the shared mode flag, null meaning "Save as New"
 * and non-null meaning the list entry being edited. Edit and double-click copy the selected sample
 * into the form, and Save builds a fresh SampleImpl from the form, inserts or updates it, then
 * reloads the list. Delete asks for confirmation and then removes the sample through the DAO and
 * the active-sample selector. The three injected collaborators must be set before onDisplay or any
 * button handler runs, because every path uses them without null checks.
 */
package calrovia.frontend.forms;

import com.toedter.calendar.JDateChooser;

import calrovia.backend.BackendException;
import calrovia.backend.persistence.SampleDao;
import calrovia.data.MutableSample;
import calrovia.data.Sample;
import calrovia.data.SampleImpl;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.ActiveSampleAndSampleRunSelector;
import calrovia.frontend.Icons;
import calrovia.frontend.StatusDisplay;
import calrovia.frontend.TextUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;

class SampleManagementPanel extends ContentPanel {
    /**
     * Sample whose values the form is editing, or null while the form creates a new sample; Save,
     * Reset and Cancel all branch on it.
     */
    private MutableSample edited;

    /**
     * Injected collaborators: status reporting, the shared active-sample selector that also owns a
     * sample tree, and persistence.
     */
    private StatusDisplay statusDisplay;
    private ActiveSampleAndSampleRunSelector activeSelector;
    private SampleDao sampleDao;

    // Variables declaration - do not modify
    private JButton buttonCancel;
    private JButton buttonDelete;
    private JButton buttonEdit;
    private JButton buttonReset;
    private JButton buttonSave;
    private JDateChooser dateChooser;
    private JLabel labelDate;
    private JLabel labelDescription;
    private JLabel labelName;
    private JList listSample;
    private JPanel panelButtons;
    private JPanel panelData;
    private JPanel panelForm;
    private JPanel panelLeft;
    private JPanel panelLeftButtons;
    private JScrollPane scrollDescription;
    private JScrollPane scrollList;
    private JTextArea textDescription;
    private JTextField textName;

    // End of variables declaration

    @Required
    public void setStatusDisplay(StatusDisplay statusDisplay) {
        // Injected by Spring; no default exists, so a missing call shows up only later as a
        // NullPointerException in a handler.
        this.statusDisplay = statusDisplay;
    }

    @Required
    public void setActiveSelector(ActiveSampleAndSampleRunSelector activeSelector) {
        this.activeSelector = activeSelector;
    }

    @Required
    public void setSampleDao(SampleDao sampleDao) {
        this.sampleDao = sampleDao;
    }

    /**
     * Runs each time the panel is shown and reloads the list from the DAO without refreshing the
     * selector's tree.
     */
    @Override
    public void onDisplay() {
        try {
            refreshSampleList(false);
        } catch (BackendException e) {
            statusDisplay.reportError("Error loading samples from DB.", e);
        }
    }

    /**
     * Creates new form SampleManagementPanel
     *
     * @throws BackendException
     */
    SampleManagementPanel() throws BackendException {
        // Passes the panel's icon and title to the ContentPanel base.
        super(Icons.ICON_SAMPLES, "Sample Management");

        // Must run before the renderer and date setup below, because listSample and dateChooser
        // are only created inside initComponents.
        initComponents();

        // The renderer casts every list value to Sample, so the model may only hold samples. It
        // passes an HTML short view to the default renderer in place of the object, so the label
        // shows formatted text rather than toString.
        listSample.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value,
                                                          int index, boolean isSelected, boolean cellHasFocus) {
                Component res = super.getListCellRendererComponent(list,
                        TextUtil.wrapInHtmlTags(((Sample) value).getShortView(ToStringMode.HTML)), index,
                        isSelected, cellHasFocus);
                // The default renderer returns a JLabel, so this branch normally runs and attaches
                // the full HTML view as the tooltip.
                if (res instanceof JComponent) {
                    ((JComponent) res).setToolTipText(TextUtil.wrapInHtmlTags
                            (TextUtil.tooltipify(((Sample) value)
                            .getView(ToStringMode.HTML))));
                }
                return res;
            }
        });

        // Starts in "Save as New" mode with today's date preset, matching the state that Cancel
        // restores later.
        dateChooser.setDate(new Date());
        edited = null;
    }

    /**
     * Loads all samples and swaps in a new list model. If refreshTree is true it also asks the
     * selector to rebuild its sample tree. Failures are reported through statusDisplay and not
     * rethrown, so the list keeps its previous model when the DAO fails.
     */
    private void refreshSampleList(boolean refreshTree) throws BackendException {
        try {
            // A new model is built each time rather than changing the old one, so the list never
            // shows a half-filled model.
            DefaultListModel model = new DefaultListModel();
            List<? extends MutableSample> samples = sampleDao.getSamples();
            for (MutableSample s : samples) {
                model.addElement(s);
            }
            // JList.setModel clears the selection, which fires listSampleValueChanged and disables
            // Edit and Delete until the user selects again.
            listSample.setModel(model);

            // Only edit and delete pass true; the plain reload in onDisplay leaves the tree
            // untouched.
            if (refreshTree) {
                activeSelector.refreshSampleTree(true);
            }
        } catch (Exception e) {
            statusDisplay.reportError("Could not load Samples list.", e);
        }
    }

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        // GUI-builder layout: a left panel with the sample list above the Edit and Delete buttons,
        // and a right form with name, date and description above the Save, Reset and Cancel
        // buttons.
        panelForm = new JPanel();
        panelButtons = new JPanel();
        buttonSave = new JButton();
        buttonReset = new JButton();
        buttonCancel = new JButton();
        panelData = new JPanel();
        textName = new JTextField();
        labelName = new JLabel();
        labelDate = new JLabel();
        dateChooser = new JDateChooser();
        scrollDescription = new JScrollPane();
        textDescription = new JTextArea();
        labelDescription = new JLabel();
        panelLeft = new JPanel();
        scrollList = new JScrollPane();
        listSample = new JList();
        panelLeftButtons = new JPanel();
        buttonEdit = new JButton();
        buttonDelete = new JButton();

        panelForm.setBorder(BorderFactory.createEtchedBorder());
        panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));

        // The Save button's label and icon are switched between "Save as New" and "Save" by the
        // Edit and Cancel handlers.
        buttonSave.setIcon(Icons.ICON_ADD); // NOI18N
        buttonSave.setText("Save as New");
        buttonSave.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonSaveActionPerformed(evt);
            }
        });
        panelButtons.add(buttonSave);

        buttonReset.setText("Reset");
        buttonReset.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonResetActionPerformed(evt);
            }
        });
        panelButtons.add(buttonReset);

        buttonCancel.setText("Cancel");
        buttonCancel.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });
        panelButtons.add(buttonCancel);

        panelData.setLayout(new GridBagLayout());

        // With this verifier, focus stays in the name field while it is blank or whitespace only,
        // because Swing does not yield focus when verify returns false.
        textName.setInputVerifier(new InputVerifier() {
            public boolean verify(JComponent c) {
                return ((JTextField) c).getText().trim().length() > 0;
            }
        });

        // Only inputMethodTextChanged is forwarded; it clears the orange warning colour that Save
        // sets.
        textName.addInputMethodListener(new InputMethodListener() {
            public void caretPositionChanged(InputMethodEvent evt) {
            }

            public void inputMethodTextChanged(InputMethodEvent evt) {
                textNameInputMethodTextChanged(evt);
            }
        });
        // The name field sits in column 1 of row 0, spans the rest of the row and takes all extra
        // width through weightx 1.0.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 2, 0);
        panelData.add(textName, gridBagConstraints);

        labelName.setLabelFor(textName);
        labelName.setText("Sample Name:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        panelData.add(labelName, gridBagConstraints);

        labelDate.setLabelFor(dateChooser);
        labelDate.setText("Sample Date:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        panelData.add(labelDate, gridBagConstraints);

        // The chooser displays and parses dates as day, month and four-digit year separated by
        // dots.
        dateChooser.setDateFormatString("dd.MM.yyyy");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(4, 2, 2, 0);
        panelData.add(dateChooser, gridBagConstraints);

        textDescription.setColumns(20);
        textDescription.setLineWrap(true);
        textDescription.setRows(5);
        scrollDescription.setViewportView(textDescription);

        // The description spans the remaining columns and rows with weighty 1.0, so it is the only
        // form field that grows vertically.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.ipadx = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 2, 0, 0);
        panelData.add(scrollDescription, gridBagConstraints);

        labelDescription.setLabelFor(textDescription);
        labelDescription.setText("Description:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(4, 0, 0, 2);
        panelData.add(labelDescription, gridBagConstraints);

        GroupLayout panelFormLayout = new GroupLayout(panelForm);
        panelForm.setLayout(panelFormLayout);
        // In GroupLayout, addComponent(c, min, pref, max) takes sizes in that order, so 563 is the
        // preferred width of the data and button panels, and Short.MAX_VALUE lets both stretch.
        panelFormLayout.setHorizontalGroup(
                panelFormLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, panelFormLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelFormLayout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(panelData, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE)
                                        .addComponent(panelButtons, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 563, Short.MAX_VALUE))
                                .addContainerGap())
        );
        // The data panel takes any extra height; the button row stays at its preferred height at
        // the bottom.
        panelFormLayout.setVerticalGroup(
                panelFormLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, panelFormLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(panelData, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(panelButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        panelLeft.setBorder(BorderFactory.createEtchedBorder());
        // Single selection keeps getSelectedValue and getSelectedIndex referring to exactly one
        // sample in the edit, delete and double-click handlers.
        listSample.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listSample.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent evt) {
                listSampleMouseClicked(evt);
            }
        });
        listSample.addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent evt) {
                listSampleValueChanged(evt);
            }
        });
        scrollList.setViewportView(listSample);

        buttonEdit.setIcon(Icons.ICON_EDIT); // NOI18N
        buttonEdit.setText("Edit");
        // Edit and Delete start disabled and are only enabled by listSampleValueChanged once a row
        // is selected.
        buttonEdit.setEnabled(false);
        buttonEdit.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonEditActionPerformed(evt);
            }
        });
        panelLeftButtons.add(buttonEdit);

        buttonDelete.setIcon(Icons.ICON_DELETE); // NOI18N
        buttonDelete.setText("Delete");
        buttonDelete.setEnabled(false);
        buttonDelete.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                buttonDeleteActionPerformed(evt);
            }
        });
        panelLeftButtons.add(buttonDelete);

        GroupLayout panelLeftLayout = new GroupLayout(panelLeft);
        panelLeft.setLayout(panelLeftLayout);
        // The list column has a preferred width of 166 and a preferred height of 366, with the
        // buttons at their preferred height below.
        panelLeftLayout.setHorizontalGroup(
                panelLeftLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(panelLeftLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(panelLeftLayout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(scrollList, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE)
                                        .addComponent(panelLeftButtons, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 166, Short.MAX_VALUE))
                                .addContainerGap())
        );
        panelLeftLayout.setVerticalGroup(
                panelLeftLayout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, panelLeftLayout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollList, GroupLayout.DEFAULT_SIZE, 366, Short.MAX_VALUE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addComponent(panelLeftButtons, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addContainerGap())
        );

        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        // The left panel stays at its preferred width and the form takes all remaining horizontal
        // space.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(panelLeft, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(panelForm, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                .addContainerGap())
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(panelForm, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(panelLeft, Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                .addContainerGap())
        );
    }//GEN-END:initComponents

private void listSampleMouseClicked(MouseEvent evt) {//GEN-FIRST:event_listSampleMouseClicked
    // A double click starts editing, but only when the click lands inside the selected cell's
    // bounds. This check stops a double click on the empty area below the last row from editing
    // the sample that is still selected.
    if (evt.getClickCount() > 1) {
        Rectangle box = listSample.getCellBounds(listSample.getSelectedIndex(), listSample.getSelectedIndex());
        // getCellBounds can return null, for example when nothing is selected and the index is -1,
        // so the null check comes before contains.
        if (box != null && box.contains(evt.getPoint()))
            buttonEditActionPerformed(new ActionEvent(this, 0, ""));
    }
}//GEN-LAST:event_listSampleMouseClicked

private void buttonEditActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonEditActionPerformed
    // The selected value is the DAO's MutableSample shown in the list; Save fills a copy of it.
    edited = (MutableSample) listSample.getSelectedValue();

    // Captured so the deferred Runnable can reach the panel's private fields.
    final SampleManagementPanel sp = this;
    // The form update is queued on the event thread after this handler returns; edited is already
    // set by then, so the Runnable reads the new value.
    SwingUtilities.invokeLater(new Runnable() {

        public void run() {
            sp.buttonSave.setText("Save");
            sp.buttonSave.setIcon(Icons.ICON_SAVE); // NOI18N
            sp.textName.setText(edited.getName());
            sp.dateChooser.setDate(edited.getCreated().toDate());
            sp.textDescription.setText(edited.getDescription());
        }
    });
}//GEN-LAST:event_buttonEditActionPerformed

private void buttonDeleteActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonDeleteActionPerformed
    // Guards against an empty selection; the button is normally disabled then, but the handler
    // does not rely on it.
    if (listSample.getSelectedIndex() >= 0) {
        final MutableSample sample = (MutableSample) listSample.getSelectedValue();
        int really = JOptionPane.showConfirmDialog(this, "Do you really want to delete sample " + sample.getName() + "?",
                "CalroVia - Delete Confirmation", JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE);
        // Closing the dialog or choosing No deletes nothing.
        if (really == JOptionPane.YES_OPTION) {
            // The delete work runs inside the status dialog so the user sees progress while the
            // DAO call runs.
            statusDisplay.showDialogWhile("Deleting sample...", false, new Runnable() {

                public void run() {
                    try {
                        statusDisplay.setWorking(true);
                        // The DAO delete comes first, so if it throws, the selector and list are
                        // left untouched and only the error is reported.
                        sampleDao.deleteSample(sample.getSampleId());
                        activeSelector.deleteSample(sample);
                        refreshSampleList(true);
                        // buttonCancelActionPerformed never reads its event, so the event's source
                        // is irrelevant here; the call returns the form to new mode.
                        buttonCancelActionPerformed(new ActionEvent(this, 0, ""));
                    } catch (Exception ex) {
                        statusDisplay.reportError("Could not delete sample.", ex);
                    }
                }
            });
        }
    }
}//GEN-LAST:event_buttonDeleteActionPerformed

private void listSampleValueChanged(ListSelectionEvent evt) {//GEN-FIRST:event_listSampleValueChanged
    final SampleManagementPanel sp = this;
    SwingUtilities.invokeLater(new Runnable() {

        public void run() {
            // Both buttons follow the selection: for example, index 2 enables both, and -1 after
            // clearSelection or a model swap disables both.
            sp.buttonEdit.setEnabled(sp.listSample.getSelectedIndex() != -1);
            sp.buttonDelete.setEnabled(sp.listSample.getSelectedIndex() != -1);
        }
    });
}//GEN-LAST:event_listSampleValueChanged

/**
 * Null edited means the form is in "Save as New" mode; otherwise a copy of the selected sample is
 * filled and written back with editSample, so a failed save leaves the listed sample as it was.
 * newSample is taken before the DAO call so the branches below agree on the mode.
 */
private void buttonSaveActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonSaveActionPerformed
    final boolean newSample = edited == null;
    // A fresh SampleImpl is filled in every mode; in edit mode only the ID and checksum are copied
    // from the listed sample, so the DAO can find the row it updates.
    final MutableSample saved = new SampleImpl();
    if (!newSample) {
        saved.setSampleId(edited.getSampleId());
        saved.setChecksum(edited.getChecksum());
    }

    // A name of "   " trims to length 0, so the field turns orange, takes focus and nothing is
    // saved.
    if (textName.getText().trim().length() == 0) {
        textName.setBackground(Color.ORANGE);
        textName.requestFocusInWindow();
        return;
    } else {
        // Only the check trims; a name typed as " A " is stored with its spaces.
        saved.setName(textName.getText());
    }

    // An empty or unparsable date leaves the chooser returning null, so Save stops and moves focus
    // to the chooser without any message.
    if (dateChooser.getDate() == null) {
        dateChooser.requestFocusInWindow();
        return;
    }

    // The java.util.Date from the chooser is wrapped in a Joda DateTime, which is the type the
    // sample stores.
    saved.setCreated(new DateTime(dateChooser.getDate()));
    // The description may be empty; it is stored as typed.
    saved.setDescription(textDescription.getText());

    try {
        if (edited == null) {
            sampleDao.insertSample(saved);
        } else {
            sampleDao.editSample(saved);
        }

        // Passes true only after an edit, so the selector's tree is rebuilt only for edits; new
        // samples go to the selector through initNewSample below.
        refreshSampleList(edited != null);

        // After an insert, the form keeps its values and edited stays null, so a second Save
        // inserts another sample.
        if (newSample) {
            activeSelector.initNewSample(saved);
        } else {
            // After an update, the form is cleared and returned to "Save as New" mode.
            buttonCancelActionPerformed(evt);
        }
    } catch (Exception ex) {
        // On failure, edited and the form fields are kept, so the user can correct the input and
        // save again.
        statusDisplay.reportError("Could not save sample.", ex);
    }
}//GEN-LAST:event_buttonSaveActionPerformed

private void buttonResetActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonResetActionPerformed
    // In edit mode the fields are reloaded from the listed sample, which Save never changes, so
    // typed changes are discarded while edit mode is kept.
    if (edited != null) {
        final SampleManagementPanel sp = this;
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                sp.textName.setText(edited.getName());
                sp.dateChooser.setDate(edited.getCreated().toDate());
                sp.textDescription.setText(edited.getDescription());
            }
        });
    } else {
        // In new mode there are no stored values to restore, so Reset clears the form the same way
        // Cancel does.
        buttonCancelActionPerformed(evt);
    }
}//GEN-LAST:event_buttonResetActionPerformed

private void buttonCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonCancelActionPerformed
    // edited is cleared at once rather than in the Runnable, so a Save that follows immediately
    // already runs in new mode.
    edited = null;

    final SampleManagementPanel sp = this;
    SwingUtilities.invokeLater(new Runnable() {

        public void run() {
            // Clearing the selection fires listSampleValueChanged, which disables Edit and Delete.
            sp.listSample.clearSelection();
            sp.buttonSave.setIcon(Icons.ICON_ADD); // NOI18N
            sp.buttonSave.setText("Save as New");
            sp.textName.setText("");
            // Resets the date to the current moment, as the constructor does.
            sp.dateChooser.setDate(new Date(System.currentTimeMillis()));
            sp.textDescription.setText("");
        }
    });
}//GEN-LAST:event_buttonCancelActionPerformed

private void textNameInputMethodTextChanged(InputMethodEvent evt) {//GEN-FIRST:event_textNameInputMethodTextChanged
                    // Undoes the orange marking that Save applies to a blank name.
                    textName.setBackground(Color.WHITE);
}//GEN-LAST:event_textNameInputMethodTextChanged
}
