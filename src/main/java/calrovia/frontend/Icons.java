/*
 * Loads every frontend icon once, as shared static constants, from image resources on the
 * classpath. Each path starts with a slash, so Main.class.getResource resolves it from the
 * classpath root rather than relative to Main's package. Renderers and labels read these fields
 * directly; for example, SampleTreeCellRenderer maps tree node types to ICON_SAMPLE,
 * ICON_SAMPLERUN, ICON_CLUSTER, ICON_SEQ and ICON_IDSEQ. The constants are built in declaration
 * order when the class is first used. A missing image file makes getResource return null, and
 * ImageIcon cannot be built from that.
 */
package calrovia.frontend;

import calrovia.frontend.forms.Main;

import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {

    /**
     * All constants are typed as Icon, so code that needs the underlying Image must cast back to
     * ImageIcon, as CALROVIA_MAIN_ICON does.
     */
    public final static Icon ICON_CONFIG = new ImageIcon(Main.class.getResource("/calrovia/frontend/config.png"));
    public final static Icon ICON_SAMPLES = new ImageIcon(Main.class.getResource("/calrovia/frontend/samples.png"));
    public final static Icon ICON_PRIMER = new ImageIcon(Main.class.getResource("/calrovia/frontend/primer.png"));
    public final static Icon ICON_INFO = new ImageIcon(Main.class.getResource("/calrovia/frontend/info.png"));
    public final static Icon ICON_ADD = new ImageIcon(Main.class.getResource("/calrovia/frontend/add.png"));
    public final static Icon ICON_EDIT = new ImageIcon(Main.class.getResource("/calrovia/frontend/wrench.png"));
    public final static Icon ICON_DELETE = new ImageIcon(Main.class.getResource("/calrovia/frontend/delete.png"));
    public final static Icon ICON_OPEN = new ImageIcon(Main.class.getResource("/calrovia/frontend/document-open.png"));
    public final static Icon ICON_NEW = new ImageIcon(Main.class.getResource("/calrovia/frontend/document-new.png"));
    public final static Icon ICON_SAVE = new ImageIcon(Main.class.getResource("/calrovia/frontend/document-save.png"));
    public final static Icon ICON_HELP = new ImageIcon(Main.class.getResource("/calrovia/frontend/help.png"));
    public final static Icon ICON_OK = new ImageIcon(Main.class.getResource("/calrovia/frontend/tick.png"));
    public final static Icon ICON_NOK = new ImageIcon(Main.class.getResource("/calrovia/frontend/cross.png"));
    public final static Icon ICON_PROC = new ImageIcon(Main.class.getResource("/calrovia/frontend/processing.gif"));
    public final static Icon ICON_CON = new ImageIcon(Main.class.getResource("/calrovia/frontend/connected.png"));
    public final static Icon ICON_DISC = new ImageIcon(Main.class.getResource("/calrovia/frontend/disconnected.png"));
    public final static Icon ICON_REFRESH = new ImageIcon(Main.class.getResource("/calrovia/frontend/refresh.png"));
    public final static Icon ICON_PRINTER = new ImageIcon(Main.class.getResource("/calrovia/frontend/printer.png"));
    public final static Icon ICON_CHARTSCALE = new ImageIcon(Main.class.getResource("/calrovia/frontend/chartscale.png"));
    public final static Icon ICON_BESTFIT = new ImageIcon(Main.class.getResource("/calrovia/frontend/best_fit.png"));
    public final static Icon ICON_UNSPECIFIED = new ImageIcon(Main.class.getResource("/calrovia/frontend/unspecified.png"));
    public final static Icon ICON_RESET = new ImageIcon(Main.class.getResource("/calrovia/frontend/reset.png"));
    public final static Icon ICON_EXPAND = new ImageIcon(Main.class.getResource("/calrovia/frontend/expand.png"));
    public final static Icon ICON_COLLAPSE = new ImageIcon(Main.class.getResource("/calrovia/frontend/collapse.png"));
    public final static Icon ICON_ANIMATION = new ImageIcon(Main.class.getResource("/calrovia/frontend/animation.png"));
    public final static Icon ICON_TREE = new ImageIcon(Main.class.getResource("/calrovia/frontend/tree.png"));

    /**
     * Tree node icons; the tree cell renderer picks one for each SampleTree.Type.
     */
    public final static Icon ICON_SAMPLE = new ImageIcon(Main.class.getResource("/calrovia/frontend/sample.png"));
    public final static Icon ICON_SAMPLERUN = new ImageIcon(Main.class.getResource("/calrovia/frontend/sample_run.png"));
    public final static Icon ICON_CLUSTER = new ImageIcon(Main.class.getResource("/calrovia/frontend/cluster.png"));
    public final static Icon ICON_CLUSTERRUN = new ImageIcon(Main.class.getResource("/calrovia/frontend/cluster_run.png"));
    public final static Icon ICON_SEQ = new ImageIcon(Main.class.getResource("/calrovia/frontend/seq.png"));
    public final static Icon ICON_IDSEQ = new ImageIcon(Main.class.getResource("/calrovia/frontend/id_seq.png"));
    /**
     * ICON_SEQUENCE and ICON_IDSEQUENCE load the same files as ICON_SEQ and ICON_IDSEQ, but as
     * separate Icon objects.
     */
    public final static Icon ICON_SEQUENCE = new ImageIcon(Main.class.getResource("/calrovia/frontend/seq.png"));
    public final static Icon ICON_IDSEQUENCE = new ImageIcon(Main.class.getResource("/calrovia/frontend/id_seq.png"));

    /**
     * Reuses the best-fit image as the main application icon below. It must stay declared above
     * CALROVIA_MAIN_ICON, because static fields initialize in textual order and casting a
     * still-null field would fail.
     */
    public final static Icon ICON_CRITTER = new ImageIcon(Main.class.getResource("/calrovia/frontend/best_fit.png"));

    /**
     * The main application icon image.
     */
    public final static Image CALROVIA_MAIN_ICON = ((ImageIcon) ICON_CRITTER).getImage();

}
