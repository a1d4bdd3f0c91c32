/*
 * Builds interactive JUNG graph views of systematics trees and caches one view per sample run and
 * hit type. getSystematicsTreeViewFor returns the cached view, or else creates one whose tree
 * holds only the root node. It then configures that view's VisualizationViewer with node colours
 * by type, gray straight edges with rotated labels at their midpoints, HTML tooltips, zoom and pan
 * by mouse, and a right-click export menu. Double-clicking any node but the root asks the view to
 * expand or collapse it. The three export listeners share one pattern: a right click stores the
 * clicked node in them, and the chosen menu item forwards that node to every listener registered
 * on the view.
 */
package calrovia.frontend.systematicstree;

import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.DefaultModalGraphMouse;
import edu.uci.ics.jung.visualization.control.GraphMouseListener;
import edu.uci.ics.jung.visualization.control.ModalGraphMouse;
import edu.uci.ics.jung.visualization.decorators.ConstantDirectionalEdgeValueTransformer;
import edu.uci.ics.jung.visualization.decorators.EdgeShape;
import edu.uci.ics.jung.visualization.renderers.EdgeLabelRenderer;

import calrovia.backend.BackendException;
import calrovia.backend.evaluation.SystematicsNode;
import calrovia.backend.evaluation.SystematicsTree;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SimpleSavingSettingsAware;
import calrovia.data.BlastHit;
import calrovia.data.SampleRun;
import calrovia.data.stringize.ToStringMode;
import calrovia.frontend.PermanentTooltipMouseHandler;
import calrovia.frontend.TextUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import org.apache.commons.collections15.Transformer;
import org.apache.commons.collections15.functors.ConstantTransformer;

/**
 * Taxonomic tree "view"
 */
public class FancyGraphBuilder extends SimpleSavingSettingsAware implements SystematicsTreeViewBuilder {
    /**
     * Fill colour for each node type, read by the vertex paint transformer: clusters are light
     * gray, and the other three listed types share one dark blue built in the static block.
     */
    static Map<SystematicsNode.Type, Paint> VERTEX_STYLES = new EnumMap<SystematicsNode.Type, Paint>(SystematicsNode.Type.class);
    static {
        VERTEX_STYLES.put(SystematicsNode.Type.CLUSTER, Color.lightGray);

        // The RGB triple is converted to hue, saturation and brightness and back into a Color; the
        // same object is then used for representative, sequence and taxon nodes.
        float[] colorHSB = new float[3];
        Color.RGBtoHSB(22, 22, 83, colorHSB);
        Color darkBlue = Color.getHSBColor(colorHSB[0], colorHSB[1], colorHSB[2]);
        VERTEX_STYLES.put(SystematicsNode.Type.REPRESENTATIVE, darkBlue);
        VERTEX_STYLES.put(SystematicsNode.Type.SEQUENCE, darkBlue);
        VERTEX_STYLES.put(SystematicsNode.Type.TAXON, darkBlue);
    }
    /**
     * Views already built, first per sample run and then per hit type. Runs are weak keys compared
     * by equals and hashCode, and each inner EnumMap is created on the first request for its run.
     */
    private final WeakHashMap<SampleRun, Map<BlastHit.Type, FancyGraphSystematicsTreeView>> cache =
        new WeakHashMap<SampleRun, Map<BlastHit.Type, FancyGraphSystematicsTreeView>>();

    @Override
    public ExpandableAndCollapsableTreeView getSystematicsTreeViewFor(SampleRun sampleRun, BlastHit.Type type) {
        if (!cache.containsKey(sampleRun)) {
            cache.put(sampleRun, new EnumMap<BlastHit.Type, FancyGraphSystematicsTreeView>(BlastHit.Type.class));
        }
        FancyGraphSystematicsTreeView cached = cache.get(sampleRun).get(type);
        if (cached != null) {
            return cached;
        }
        // The tree handed to the view starts with only the root of the systematics tree; this
        // method adds no other vertices.
        SystematicsTree systematicsTree = SystematicsTree.getSystematicsTreeFor(sampleRun, type);

        DelegateTree<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge> tree =
            new DelegateTree<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge>();

        SystematicsNode root = systematicsTree.getRoot();
        tree.addVertex(root);

        // The setting may be missing and come back null, which is treated as false when passed to
        // the view.
        Boolean showChooser = settings.getBoolean(Key.GUI_GRAPH_LAYOUT_CHOOSER);
        System.out.println("showChooser = " + showChooser);
        FancyGraphSystematicsTreeView result = new FancyGraphSystematicsTreeView(tree, type, showChooser != null && showChooser);

        // All rendering and mouse setup below is applied to the viewer owned by the returned view,
        // so the view draws and reacts with these settings.
        VisualizationViewer<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge> vv = result.getVisualizationViewer();

        // nodes
        vv.getRenderContext().setVertexFillPaintTransformer(new Transformer<SystematicsNode, Paint>() {
            @Override
            public Paint transform(SystematicsNode e) {
                // The fill colour comes only from the static table, looked up by the node's type.
                return VERTEX_STYLES.get(e.getType());
            }
        });

        // Edge labels are the edges' own toString text.
        vv.getRenderContext().setEdgeLabelTransformer(new Transformer<FancyGraphSystematicsTreeView.SystematicEdge, String>() {
            @Override
            public String transform(FancyGraphSystematicsTreeView.SystematicEdge e) {
                return e.toString();
            }
        });
        // Edges are drawn as straight light-gray lines. The raw cast lets the untyped constant
        // transformer, which returns the same colour for every edge, be stored under the viewer's
        // edge type.
        vv.getRenderContext().setEdgeShapeTransformer(new EdgeShape.Line<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge>());
        Transformer<FancyGraphSystematicsTreeView.SystematicEdge, Paint> edgeTransformer =
            (Transformer) ConstantTransformer.getInstance(Color.lightGray);
        vv.getRenderContext().setEdgeDrawPaintTransformer(edgeTransformer);

        // labels
        vv.getRenderContext().setEdgeLabelClosenessTransformer(new ConstantDirectionalEdgeValueTransformer<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge>(0.5, 0.5));
        // The closeness transformer set above puts each label halfway along its edge, whether
        // directed or undirected; rotation lines the label up with the edge.
        EdgeLabelRenderer edgeLabelRenderer = vv.getRenderContext().getEdgeLabelRenderer();
        edgeLabelRenderer.setRotateEdgeLabels(true);

        // Tooltips show the node's HTML view, passed through TextUtil.tooltipify and then wrapped
        // in html tags, which Swing needs to render a tooltip as HTML.
        vv.setVertexToolTipTransformer(new Transformer<SystematicsNode, String>() {
            @Override
            public String transform(SystematicsNode node) {
                return TextUtil.wrapInHtmlTags(TextUtil.tooltipify(node.getView(ToStringMode.HTML)));
            }
        });

        // mouse
        vv.addMouseListener(new PermanentTooltipMouseHandler());
        vv.setCursor(Cursor.getDefaultCursor());
        // The two scale factors are near reciprocals (1.1 × 0.9090909 ≈ 1), so one zoom step each
        // way returns close to the starting scale.
        final DefaultModalGraphMouse mouse = new DefaultModalGraphMouse<SystematicsNode, FancyGraphSystematicsTreeView.SystematicEdge>(0.9090909f, 1.1f);
        // TRANSFORMING mode makes mouse drags move the whole view instead of picking and moving
        // single vertices.
        mouse.setMode(ModalGraphMouse.Mode.TRANSFORMING);
        vv.setGraphMouse(mouse);

        // context menu
        final JPopupMenu contextMenu = new JPopupMenu();

        // Each item's HTML label puts in bold which sequences of the subtree it exports.
        JMenuItem itemExportAll = new JMenuItem("<html>Export <b>all</b> sequences from subtree to FASTA-file</html>");
        JMenuItem itemExportUniques = new JMenuItem("<html>Export <b>unique tags</b> from subtree to FASTA-file</html>");
        JMenuItem itemExportReps = new JMenuItem("<html>Export cluster <b>representatives</b> from subtree to FASTA-file</hmtl>");

        // The listeners are kept in final locals so the graph mouse listener below can hand each
        // of them the clicked node.
        final ContextExportAllListener contextExportAllListener = new ContextExportAllListener(result);
        itemExportAll.addActionListener(contextExportAllListener);

        final ContextExportUniquesListener contextExportUniquesListener = new ContextExportUniquesListener(result);
        itemExportUniques.addActionListener(contextExportUniquesListener);

        final ContextExportRepsListener contextExportRepsListener = new ContextExportRepsListener(result);
        itemExportReps.addActionListener(contextExportRepsListener);

        contextMenu.add(itemExportAll);
        contextMenu.add(itemExportUniques);
        contextMenu.add(itemExportReps);

        vv.addGraphMouseListener(new GraphMouseListener<SystematicsNode>() {
            @Override
            public void graphClicked(SystematicsNode node, MouseEvent event) {
                // Right button: the clicked node is stored in all three export listeners before
                // the menu appears, so whichever item is chosen acts on that node. The stored node
                // stays until the next right click.
                if (event.getButton() == MouseEvent.BUTTON3) {
                    contextExportAllListener.object = node;
                    contextExportUniquesListener.object = node;
                    contextExportRepsListener.object = node;
                    contextMenu.show(event.getComponent(), event.getX(), event.getY());
                } else if (event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 && !node.equals(tree.getRoot())) {
                    result.expandOrCollapse(node);
                }
            }

            @Override
            public void graphPressed(SystematicsNode node, MouseEvent event) {
            }

            @Override
            public void graphReleased(SystematicsNode node, MouseEvent event) {
            }
        });

        // The view is cached only after full setup, so if setup throws nothing is stored and the
        // next call builds again.
        cache.get(sampleRun).put(type, result);
        return result;
    }

    /**
     * Forwards an export-all request for the stored node to every listener registered on the view.
     */
    class ContextExportAllListener implements ActionListener {
        private final FancyGraphSystematicsTreeView target;

        ContextExportAllListener(FancyGraphSystematicsTreeView target) {
            this.target = target;
        }

        /**
         * The right-click handler stores a SystematicsNode here; a DelegateTree is also accepted
         * and stands for its root.
         */
        public Object object = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            // Nothing has been right-clicked yet, so the menu item does nothing.
            if (object == null) {
                return;
            }
            SystematicsNode vertex = null;
            // A tree resolves to its root. Any node (root, inner, cluster or sequence) is used as
            // it is.
            if (object instanceof DelegateTree) {
                vertex = ((DelegateTree<SystematicsNode, ?>) object).getRoot();
            } else if (object instanceof SystematicsNode) {
                vertex = (SystematicsNode) object;
            }
            // Each listener is called in turn inside its own try, so a failed export shows an
            // error dialog and the remaining listeners still run. If object was neither type,
            // vertex is passed on as null.
            for (SystematicsTreeEventListener listener : target.getListeners()) {
                try {
                    listener.exportAllToFasta(vertex);
                } catch (BackendException ex) {
                    JOptionPane.showMessageDialog(target.getPanel(), "Export failed!", "Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow as ContextExportAllListener, but each registered listener's exportUniquesToFasta
     * is called.
     */
    class ContextExportUniquesListener implements ActionListener {
        private final FancyGraphSystematicsTreeView target;

        ContextExportUniquesListener(FancyGraphSystematicsTreeView target) {
            this.target = target;
        }

        public Object object = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (object == null) {
                return;
            }
            SystematicsNode vertex = null;
            if (object instanceof DelegateTree<?, ?>) {
                @SuppressWarnings("unchecked")
                DelegateTree<SystematicsNode, ?> tree = (DelegateTree<SystematicsNode, ?>) object;
                vertex = tree.getRoot();
            } else if (object instanceof SystematicsNode) {
                vertex = (SystematicsNode) object;
            }
            // Failures are reported per listener, as in the export-all case, so later listeners
            // still run.
            for (SystematicsTreeEventListener listener : target.getListeners()) {
                try {
                    listener.exportUniquesToFasta(vertex);
                } catch (BackendException ex) {
                    JOptionPane.showMessageDialog(target.getPanel(), "Export failed!", "Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Same flow again, forwarding the stored node to exportRepsToFasta for cluster
     * representatives.
     */
    class ContextExportRepsListener implements ActionListener {
        private final FancyGraphSystematicsTreeView target;

        ContextExportRepsListener(FancyGraphSystematicsTreeView target) {
            this.target = target;
        }

        public Object object = null;

        @Override
        public void actionPerformed(ActionEvent e) {
            if (object == null) {
                return;
            }
            SystematicsNode vertex = null;
            if (object instanceof DelegateTree<?, ?>) {
                @SuppressWarnings("unchecked")
                DelegateTree<SystematicsNode, ?> tree = (DelegateTree<SystematicsNode, ?>) object;
                vertex = tree.getRoot();
            } else if (object instanceof SystematicsNode) {
                vertex = (SystematicsNode) object;
            }
            // A failing listener gets its own error dialog, and its stack trace goes to standard
            // error before the loop continues.
            for (SystematicsTreeEventListener listener : target.getListeners()) {
                try {
                    listener.exportRepsToFasta(vertex);
                } catch (BackendException ex) {
                    JOptionPane.showMessageDialog(target.getPanel(), "Export failed!", "Error", JOptionPane.ERROR_MESSAGE);
                    ex.printStackTrace();
                }
            }
        }
    }
}
