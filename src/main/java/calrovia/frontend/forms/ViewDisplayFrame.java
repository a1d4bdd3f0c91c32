/*
 * Shows a Viewable in a read-only HTML window and keeps one window per target in a static weak
 * cache. Callers go through showFor. On the first request it builds the frame, shows it and caches
 * it, then brings it to the front; a later request for an equal target only raises the cached
 * frame. The frame keeps its target so the HTML and formatted-text copy buttons can ask it again
 * for those renderings, while the plain-text copy reads what the editor pane holds. Closing the
 * window, by button or title bar, ends in the overridden dispose, which drops the cache entry.
 */
package calrovia.frontend.forms;

import calrovia.backend.Viewable;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.Icons;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.WeakHashMap;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * Window that can be opened to display any kind of information
 */
public class ViewDisplayFrame extends javax.swing.JFrame implements ClipboardOwner {
    /**
     * The object whose views fill the window; it is set once and is never null, because the
     * constructor rejects null before any component exists.
     */
    private final Viewable target;
    private static final Logger logger = Logger.getLogger(ViewDisplayFrame.class);

    /** Creates a new detail window for the given target. */
    private ViewDisplayFrame(Viewable target) {
        super();
        // A null target fails here, so showFor never stores anything for null.
        if (target == null) {
            throw new IllegalArgumentException("viewable target may not be null");
        }
        this.target = target;
        // initComponents must run first because it creates viewPane and sets a default title and
        // sample markup; the next two lines then replace both with the target's short ASCII view
        // and full HTML view.
        initComponents();
        setTitle(target.getShortView(ToStringMode.ASCII));
        viewPane.setText(target.getView(ToStringMode.HTML));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Every component is created before any is configured or laid out, because the listeners
        // and layout groups below refer to all of them.
        scrollPane = new javax.swing.JScrollPane();
        viewPane = new javax.swing.JEditorPane();
        buttonPanel = new javax.swing.JPanel();
        buttonClose = new javax.swing.JButton();
        buttonCopyHTML = new javax.swing.JButton();
        buttonCopyASCII = new javax.swing.JButton();
        buttonCopyText = new javax.swing.JButton();

        // Closing from the title bar disposes the frame, which runs the dispose override and so
        // removes it from the cache.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Detail View");
        setName("detail view"); // NOI18N

        // The HTML content type makes the pane render the markup that getView(HTML) returns; with
        // editing off the user can select and read the text but not change it.
        viewPane.setContentType("text/html");
        viewPane.setEditable(false);
        // The constructor replaces this text with the target's HTML view right after
        // initComponents returns, before showFor makes the frame visible.
        viewPane.setText("<h1> HEADING</h1>\n\nThis is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. \n\nThis is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. \n\nThis is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. This is <em>emphasized</em> text. \n"); // NOI18N
        scrollPane.setViewportView(viewPane);

        buttonClose.setIcon(Icons.ICON_DELETE);
        buttonClose.setText("Close");
        // Each button forwards to a private handler method below, so the behaviour lives in the
        // handlers rather than in these anonymous listeners.
        buttonClose.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCloseActionPerformed(evt);
            }
        });

        buttonCopyHTML.setText("Copy HTML");
        buttonCopyHTML.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCopyHTMLActionPerformed(evt);
            }
        });

        buttonCopyASCII.setText("Copy formatted text");
        buttonCopyASCII.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCopyASCIIActionPerformed(evt);
            }
        });

        buttonCopyText.setText("Copy text");
        buttonCopyText.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCopyTextActionPerformed(evt);
            }
        });

        // The buttons sit in one row: the three copy buttons at their preferred widths, then a gap
        // that starts at 32 pixels and stretches to push Close, fixed at 125 pixels wide, to the
        // right edge.
        javax.swing.GroupLayout buttonPanelLayout = new javax.swing.GroupLayout(buttonPanel);
        buttonPanel.setLayout(buttonPanelLayout);
        buttonPanelLayout.setHorizontalGroup(
            buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(buttonPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(buttonCopyText)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonCopyHTML)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonCopyASCII)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 32, Short.MAX_VALUE)
                .addComponent(buttonClose, javax.swing.GroupLayout.PREFERRED_SIZE, 125, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        // Vertically the copy buttons share a baseline and Close is aligned with their bottom; the
        // leading gap absorbs any extra height so the row keeps to the bottom of the panel.
        buttonPanelLayout.setVerticalGroup(
            buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, buttonPanelLayout.createSequentialGroup()
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                    .addComponent(buttonClose)
                    .addGroup(buttonPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                        .addComponent(buttonCopyText)
                        .addComponent(buttonCopyHTML)
                        .addComponent(buttonCopyASCII)))
                .addContainerGap())
        );

        // The scroll pane prefers 501 by 305 pixels with 6-pixel gaps at the sides and grows both
        // ways when the window is resized, while the button panel keeps its preferred height below
        // it.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(buttonPanel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGap(6, 6, 6)
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 501, Short.MAX_VALUE)
                .addGap(6, 6, 6))
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(scrollPane, javax.swing.GroupLayout.DEFAULT_SIZE, 305, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonPanel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        );

        // pack sizes the frame from the preferred sizes above, so the window opens at roughly the
        // scroll pane's 501 by 305 pixels plus the button row.
        pack();
    }

    private void buttonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        // Goes through the overridden dispose, so the cache entry is cleared as well.
        this.dispose();
    }

    /**
     * Asks the target again instead of reading the pane, so the clipboard gets the ASCII rendering
     * even though the pane shows HTML.
     */
    private void buttonCopyASCIIActionPerformed(java.awt.event.ActionEvent evt) {
        copyToClipboard(target.getView(ToStringMode.ASCII));
    }

    /**
     * Copies the HTML source as the target renders it, tags included, not the text the pane
     * displays.
     */
    private void buttonCopyHTMLActionPerformed(java.awt.event.ActionEvent evt) {
        copyToClipboard(target.getView(ToStringMode.HTML));
    }

    /**
     * The pane's document holds the parsed HTML, so reading it over its full length yields only
     * the character content the user sees, without markup.
     */
    private void buttonCopyTextActionPerformed(java.awt.event.ActionEvent evt) {
        Document doc = viewPane.getDocument();
        String rawText;
        try {
            rawText = doc.getText(0, doc.getLength());
        } catch (BadLocationException e) {
            logger.warn("<buttonCopyTextActionPerformed>\t", e);
            return;
        }
        copyToClipboard(rawText);
    }

    /**
     * Puts the text on the system clipboard as a plain string and registers this frame as owner,
     * so lostOwnership is called when another program replaces it.
     */
    private void copyToClipboard(String text) {
        StringSelection stringSelection = new StringSelection(text);
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(stringSelection, this);
    }

    @Override
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
        // nothing to do when another owner takes the clipboard
    }

    /**
     * One frame per target, compared by the target's equals and hashCode. The key is weak, but
     * each cached frame holds its target in a field, so an entry stays until dispose removes it.
     */
    private static final WeakHashMap<Viewable, ViewDisplayFrame> cached = new WeakHashMap<Viewable, ViewDisplayFrame>();

    /**
     * Filled in by initComponents and null until it runs, which is why the constructor calls it
     * before touching viewPane.
     */
    private javax.swing.JButton buttonClose;
    private javax.swing.JButton buttonCopyASCII;
    private javax.swing.JButton buttonCopyHTML;
    private javax.swing.JButton buttonCopyText;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JEditorPane viewPane;
    private javax.swing.JScrollPane scrollPane;

    /**
     * Opens the window for the target or, if one is already cached, only raises it. Example: the
     * first call for a target builds, shows and caches a frame and then calls toFront; a second
     * call finds the key and goes straight to toFront.
     */
    public static void showFor(Viewable target) {
        if (!cached.containsKey(target)) {
            ViewDisplayFrame view = new ViewDisplayFrame(target);
            // The frame is shown before it is cached; if the constructor throws, nothing is stored
            // and a later call tries again.
            view.setVisible(true);
            cached.put(target, view);
        }
        cached.get(target).toFront();
    }

    @Override
    public void dispose() {
        // Removes the entry only if it still maps to this frame. If an old frame is disposed a
        // second time after a new one was opened for an equal target, the new frame stays cached.
        if (cached.get(target) == this) {
            cached.remove(target);
        }
        super.dispose();
    }

}
