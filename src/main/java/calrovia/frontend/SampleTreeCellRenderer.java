/*
 * Renders SampleTree nodes in a JTree with a per-type icon, a short HTML label and a longer HTML
 * tooltip. Both texts come from the node content, which must implement Viewable for every node
 * except the root. Selection is shown by light-gray text, with no selection background or border.
 */
package calrovia.frontend;

import calrovia.backend.Viewable;
import calrovia.data.stringize.ToStringMode;

import java.awt.Color;
import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class SampleTreeCellRenderer extends DefaultTreeCellRenderer
{	
    /**
     * ROOT has no entry, so its lookup yields null and the renderer falls back to the default
     * icons.
     */
    static Map<SampleTree.Type, Icon> ICONS = new EnumMap<SampleTree.Type, Icon>(SampleTree.Type.class);

    static {
        ICONS.put(SampleTree.Type.IDSEQ, Icons.ICON_IDSEQ);
        ICONS.put(SampleTree.Type.SEQ, Icons.ICON_SEQ);
        ICONS.put(SampleTree.Type.CLUSTER, Icons.ICON_CLUSTER);
        ICONS.put(SampleTree.Type.SAMPLE_RUN, Icons.ICON_SAMPLERUN);
        ICONS.put(SampleTree.Type.SAMPLE, Icons.ICON_SAMPLE);

    }
	public SampleTreeCellRenderer()
	{
		super.setBackgroundNonSelectionColor(Color.WHITE);
		super.setBackgroundSelectionColor(null);
		super.setBackground(null);
		super.setBorderSelectionColor(null);
		super.setTextSelectionColor(Color.LIGHT_GRAY);
	}

	public java.awt.Component getTreeCellRendererComponent(
			JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus)
	{
		SampleTree t = (SampleTree)value;
        Icon i = ICONS.get(t.getType());
        
        // The tooltip uses the full view; the label below uses the short view.
        String tt = (t.getType() == SampleTree.Type.ROOT ?
                        "Root node never shown"
                        : ((Viewable)t.getContent()).getView(ToStringMode.HTML));
		
		tt += "<p/><p/><small><em>You can drag me to a text editor!</em></small>";

        // All three icon slots get the same icon before the superclass call, which chooses among
        // them by the expanded and leaf flags. A node therefore shows its type icon in every
        // state.
        super.setOpenIcon(i == null ? super.getDefaultOpenIcon() : i);
        super.setClosedIcon(i == null ? super.getDefaultClosedIcon() : i);
        super.setLeafIcon(i == null ? super.getDefaultLeafIcon() : i);

        String s = (t.getType() == SampleTree.Type.ROOT ?
                "Root node never shown"
                : ((Viewable)t.getContent()).getShortView(ToStringMode.HTML));

        Component res = super.getTreeCellRendererComponent(tree,
                TextUtil.wrapInHtmlTags(s), 
                sel,
                expanded,
                leaf,
                row,
                hasFocus);
        if (res instanceof JComponent) {
            ((JComponent) res).setToolTipText(TextUtil.wrapInHtmlTags(
                        TextUtil.tooltipify(tt)));
        }
        return res;

	}




}
