/*
 * Shows a systematics tree as a JUNG balloon graph whose nodes can be expanded and collapsed, with
 * animated panning and zooming to a chosen node. The displayed DelegateTree holds only the opened
 * part of the model: expand copies a node's model children into it, collapse removes them, and the
 * level-wise loops repeat these until a pass changes nothing. zoomTo reads positions from the
 * current layout and moves the viewer's layout-layer transform through a Swing Timer, so vv and
 * layout must exist before any zoom. The constructor opens everything, builds the viewer and an
 * optional layout chooser, then collapses back to the root's children.
 */
package calrovia.frontend.systematicstree;

import edu.uci.ics.jung.algorithms.layout.BalloonLayout;
import edu.uci.ics.jung.algorithms.layout.Layout;
import edu.uci.ics.jung.graph.DelegateTree;
import edu.uci.ics.jung.graph.Forest;
import edu.uci.ics.jung.visualization.GraphZoomScrollPane;
import edu.uci.ics.jung.visualization.Layer;
import edu.uci.ics.jung.visualization.VisualizationViewer;
import edu.uci.ics.jung.visualization.control.CrossoverScalingControl;
import edu.uci.ics.jung.visualization.control.ScalingControl;

import calrovia.backend.evaluation.SystematicsNode;
import calrovia.data.BlastHit;
import calrovia.data.Systematic;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.geom.Point2D;
import java.lang.reflect.Constructor;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.Timer;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * Systematics tree drawn as a JUNG graph.
 */
final class FancyGraphSystematicsTreeView implements ExpandableAndCollapsableTreeView {

    private final JPanel panel;
    private final DelegateTree<SystematicsNode, SystematicEdge> tree;
    private final BlastHit.Type type;
    /**
     * Scans JUNG's layout package on the classpath for classes assignable to Layout and loads each
     * by name; a class that cannot be loaded is skipped, so the list may be empty.
     */
    private static List<Class> getAllLayouts() {
        ClassPathScanningCandidateComponentProvider provider = new ClassPathScanningCandidateComponentProvider(true);
        provider.addIncludeFilter(new AssignableTypeFilter(Layout.class));
        Set<BeanDefinition> components = provider.findCandidateComponents("edu/uci/ics/jung/algorithms/layout");
        List<Class> result = new LinkedList<>();
        for (BeanDefinition component : components) {
            try {
                Class<?> clazz = Class.forName(component.getBeanClassName());
                //noinspection unchecked
                result.add(clazz);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return result;
    }

    @Override
    public JTree getJTree() {
        return null;
    }

    /**
     * Edge into a child node, labelled with the child's taxon name for TAXON children and with an
     * empty string for cluster, representative and sequence children; any other type throws
     * AssertionError.
     */
    public static class SystematicEdge {
        private final String label;

        private SystematicEdge(SystematicsNode child) {
            switch(child.getType()) {
                case TAXON:
                    Systematic systematic = child.getSystematic();
                    label = systematic.getName();
                    break;
                case CLUSTER:
                case REPRESENTATIVE:
                case SEQUENCE:
                    label = "";
                    break;
                default:
                    throw new AssertionError();
            }
        }

        @Override
        public String toString() {
            return label;
        }
    }
    /**
     * Copy-on-write, so iterating it never throws ConcurrentModificationException when listeners
     * are added or removed meanwhile; null listeners are never added.
     */
    private List<SystematicsTreeEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean animated = true;
    private VisualizationViewer<SystematicsNode, SystematicEdge> vv;
    /**
     * zoomTo reads vertex positions and balloon radii from this, so switchToLayout keeps it in
     * step with the viewer.
     */
    private Layout<SystematicsNode, SystematicEdge> layout;
    /** The running zoom; a newer zoom stops it. */
    private Timer zoomTimer;

    @SuppressWarnings("unchecked")
    FancyGraphSystematicsTreeView(DelegateTree<SystematicsNode, SystematicEdge> tree, BlastHit.Type type, boolean showLayoutChooser) {
        this.tree = tree;
        this.type = type;
        // Runs while vv is still null; expand and collapse skip repainting in that case.
        expandAll();
        this.layout = new BalloonLayout<>(tree);
        this.layout.setSize(new Dimension(1000, 1000));
        vv = new VisualizationViewer<>(layout);
        panel = new JPanel(new BorderLayout());
        JPanel graphPanel = new GraphZoomScrollPane(vv);
        // On each resize the viewer takes the panel's size and re-centres on the root at absolute
        // scale 1, dropping any zoom the user had.
        graphPanel.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(ComponentEvent e) {
                if(e != null && e.getComponent() != null) {
                    vv.setSize(e.getComponent().getSize());
                    vv.repaint();
                    zoomTo(tree.getRoot(), 1);
                }
            }
            @Override
            public void componentMoved(ComponentEvent e) {}
            @Override
            public void componentShown(ComponentEvent e) {}
            @Override
            public void componentHidden(ComponentEvent e) {}

        });
        panel.add(graphPanel, BorderLayout.CENTER);
        if(showLayoutChooser) {

            List<Layout> availableLayouts = new LinkedList<>();
            for(Class layoutClass : getAllLayouts()) {
                try {
                    // Only layouts with a public constructor taking a Forest are offered; a class
                    // without one, or whose construction fails, is dropped by the catch below.
                    Constructor<Layout> con = layoutClass.getConstructor(Forest.class);
                    Layout layout = con.newInstance(tree);
                    if(layout instanceof BalloonLayout) {
                        layout.setSize(new Dimension(1000,1000));
                    }
                    availableLayouts.add(layout);
                } catch (Exception ignored) {
                }
            }
            final JComboBox layoutChooser = new JComboBox(availableLayouts.toArray());
            layoutChooser.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    switchToLayout((Layout<SystematicsNode, SystematicEdge>) layoutChooser.getSelectedItem());
                }
            });

            // Lists each layout by its class name rather than its toString.
            layoutChooser.setRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    return super.getListCellRendererComponent(list, value.getClass().getName(), index, isSelected, cellHasFocus);
                }
            });
            panel.add(layoutChooser, BorderLayout.NORTH);
        }
        // vv exists by now, so collapseAll can repaint and its jumpToRoot can zoom.
        collapseAll();
    }

    @Override
    public JPanel getPanel() {
        return panel;
    }

    @Override
    public void collapseAll() {
        int modified;
        do {
            modified = collapseOneLevelInternal();
        } while(modified > 0);
        jumpToRoot();
    }

    @Override
    public void collapseOneLevel() {
        collapseOneLevelInternal();
    }

    /**
     * Walks the displayed tree depth-first from the root's children. A non-leaf is added when
     * popped and removed again when one of its children turns out to be a non-leaf, and children
     * are always popped after their parent, so only the lowest inner nodes remain and their leaves
     * are removed. The root is never collapsed. Example: a chain root, A, B, C collapses B, then
     * A, then nothing, so collapseAll stops after three passes.
     */
    public int collapseOneLevelInternal() {
        Deque<SystematicsNode> stack = new ArrayDeque<>(tree.getVertexCount()/2);
        List<SystematicsNode> toCollapse = new ArrayList<>(tree.getVertexCount()/2);
        for(SystematicsNode child : tree.getChildren(tree.getRoot())) {
            stack.push(child);
        }
        while(!stack.isEmpty()) {
            SystematicsNode node = stack.pop();
            if(!tree.isLeaf(node)) {
                toCollapse.add(node);
                toCollapse.remove(tree.getParent(node));
                for(SystematicsNode child : tree.getChildren(node)) {
                    stack.push(child);
                }
            }
        }
        for(SystematicsNode node : toCollapse) {
            collapse(node);
        }
        return toCollapse.size();
    }

    @Override
    public void expandAll() {
        int modified = 0;
        do {
            modified = expandOneLevelInternal();
        } while(modified > 0);
    }

    @Override
    public void expandOneLevel() {
        expandOneLevelInternal();
    }

    /**
     * Expands each node that is a leaf in the displayed tree but has model children, and returns
     * how many. Candidates are gathered before any expand, so children added in this pass wait for
     * the next call.
     */
    public int expandOneLevelInternal() {
        Deque<SystematicsNode> stack = new ArrayDeque<>(tree.getVertices().size()/2);
        Set<SystematicsNode> toExpand = new HashSet<>(tree.getVertices().size()/2);
        for(SystematicsNode node: tree.getVertices()) {
            if(tree.isLeaf(node) && !node.getChildren().isEmpty()) {
                toExpand.add(node);
            }
        }
        for(SystematicsNode node : toExpand) {
            expand(node);
        }
        return toExpand.size();
    }

    public void jumpToRoot() {
        zoomTo(tree.getRoot(), 1);
    }

    /**
     * Resets the layout-layer transform so the old pan and zoom don't carry over, and updates
     * layout because zoomTo reads positions from it.
     */
    public void switchToLayout(Layout<SystematicsNode, SystematicEdge> newLayout) {
        vv.setGraphLayout(newLayout);
        vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).setToIdentity();
        layout = newLayout;
        jumpToRoot();
    }

    /**
     * Equal displayed and model child counts mean the node is fully open, so it collapses;
     * otherwise it expands and zooms to fit the node.
     */
    public void expandOrCollapse(SystematicsNode node) {
        int childCount = node.getChildren().size();
        if(childCount == 0) {
            return;
        }
        if(tree.getChildCount(node) == childCount) {
            collapse(node);
        } else {
            expand(node);
            zoomTo(node);
        }
    }

    /**
     * DelegateTree.removeChild also removes the child's whole subtree.
     */
    private void collapse(SystematicsNode node) {
        for(SystematicsNode child : tree.getChildren(node)) {
            tree.removeChild(child);
        }
        if(vv != null) {
            vv.repaint();
        }
    }

    private void expand(SystematicsNode node) {
        for(SystematicsNode child : node.getChildren()) {
            tree.addChild(new SystematicEdge(child), node, child);
        }
        if(vv != null) {
            vv.repaint();
        }
    }

    public void zoomTo(SystematicsNode node) {
        zoomTo(node, -1);
    }

    /**
     * Pans so the node's layout position reaches the viewer centre and scales by a relative factor
     * ds. absoluteScale -1 means fit: with a BalloonLayout the balloon's diameter is fitted to the
     * smaller viewer side, e.g. an 800 by 600 viewer and radius 150 give 600/300 = 2, and at
     * current scale 0.5 ds is 4. Any other value is a target scale, so 1 from 0.5 gives ds 2. A
     * fit without a radius, or on another layout, only pans.
     */
    public void zoomTo(SystematicsNode node, float absoluteScale) {
        Point2D currentCenter = vv.getRenderContext().getMultiLayerTransformer().inverseTransform(vv.getCenter());
        Point2D newCenter = layout.transform(node);

        double dx = currentCenter.getX() - newCenter.getX();
        double dy = currentCenter.getY() - newCenter.getY();
        double newScale = 1;
        ScalingControl scaler = new CrossoverScalingControl();
        if(layout instanceof BalloonLayout && node != null && absoluteScale == -1) {
            BalloonLayout<SystematicsNode, SystematicEdge> balloonLayout = (BalloonLayout<SystematicsNode, SystematicEdge>) layout;
            Double radius = balloonLayout.getRadii().get(node);

            Double currentScale = vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).getScale();
            if(radius != null && currentScale != null) {
                Dimension dim = vv.getSize();
                double scale = Math.min(dim.getWidth(), dim.getHeight()) / (2*radius);
                newScale = scale / currentScale;
            }
        } else if (absoluteScale != -1){
            newScale = absoluteScale / vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).getScale();
        }
        final double ds = newScale;
        // 40 steps of at least 10 ms each take roughly 0.4 s. Without animation the whole
        // move happens in one step. The steps run on the event thread.
        final int iterations = isAnimated() ? 40 : 1;
        // Otherwise two timers would apply their steps on top of each other and overshoot the
        // target.
        if (zoomTimer != null) {
            zoomTimer.stop();
        }
        // Each tick pans by a 1/iterations share and scales by the iterations-th root of ds, so
        // the pans sum to dx, dy and the factors multiply to ds; with ds 4 and 40 steps each tick
        // scales by about 1.035.
        zoomTimer = new Timer(10, new ActionListener() {
            private int i = 0;

            @Override
            public void actionPerformed(ActionEvent e) {
                vv.getRenderContext().getMultiLayerTransformer().getTransformer(Layer.LAYOUT).translate(dx / iterations, dy / iterations);
                scaler.scale(vv, (float) Math.pow(ds, 1.f / iterations), vv.getCenter());
                if (++i == iterations) {
                    ((Timer) e.getSource()).stop();
                }
            }
        });
        // The first step fires at once instead of after the 10 ms period.
        zoomTimer.setInitialDelay(0);
        zoomTimer.start();

    }

    private boolean isAnimated() {
        return animated;
    }

    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    @Override
    public void addSystematicsTreeEventListener(SystematicsTreeEventListener listener) {
        if(listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeSystematicsTreeEventListener(SystematicsTreeEventListener listener) {
        if(listener != null) {
            listeners.remove(listener);
        }
    }

    public List<SystematicsTreeEventListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    public VisualizationViewer<SystematicsNode, SystematicEdge> getVisualizationViewer() {
        return vv;
    }
}
