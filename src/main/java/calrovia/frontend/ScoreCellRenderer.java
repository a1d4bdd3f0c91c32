/*
 * Renders the cells of the alignment score matrix table, drawing Character values as bold header
 * cells and other values as normal cells, all centered. Two private renderers hold the header and
 * body styles. Each call sets the one in use to a background based on the table's alternate row
 * color.
 */
package calrovia.frontend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.plaf.UIResource;
import javax.swing.table.DefaultTableCellRenderer;

public class ScoreCellRenderer extends DefaultTableCellRenderer {

	private DefaultTableCellRenderer header = new DefaultTableCellRenderer();
	private DefaultTableCellRenderer normal = new DefaultTableCellRenderer();

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {

		JLabel res;

		// ScoreTableModel returns characters for the header row and column, including the blank
		// corner, so the value's type alone marks headers.
		if (value instanceof Character) {
			res = (JLabel) header.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
			setHeaderBG(table, row, column);
            res.setFont(res.getFont().deriveFont(Font.BOLD));
		} else {
			setNormalBG(table, row, column);
			res = (JLabel) normal.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, column);
		}

		res.setHorizontalAlignment(JLabel.CENTER);
        res.setHorizontalTextPosition(JLabel.CENTER);
		res.setPreferredSize(new Dimension(20, 10));
		res.revalidate();

		return res;
	}

	private void setHeaderBG(JTable table, int row, int col) {

		Color background = table.getBackground();
		if (background == null || background instanceof javax.swing.plaf.UIResource) {
			Color alternateColor = UIManager.getLookAndFeel()
					.getDefaults().getColor("Table.alternateRowColor");
            // Only headers at even positions get the alternate color, for example row 2 of column
            // 0. The chosen color is then darkened.
            if (alternateColor != null &&
                    ((col == 0 && row % 2 == 0) || (row == 0 && col % 2 == 0)))
				background = alternateColor;
		}
		header.setBackground(background.darker());
	}

	private void setNormalBG(JTable table, int row, int col) {

		Color background = table.getBackground();
		if (background == null || background instanceof javax.swing.plaf.UIResource) {
			Color alternateColor = UIManager.getLookAndFeel()
					.getDefaults().getColor("Table.alternateRowColor");
			// Body cells get the alternate color when the row or the column is even, for example
			// row 1, column 2. Cells where both are odd, for example row 1, column 1, keep the
			// table background.
			if (row % 2 == 0 && col % 2 == 0) {
				background = alternateColor != null ? alternateColor
						: background;
			} else if (alternateColor != null && (row % 2 == 0 || col % 2 == 0)) {
				background = alternateColor;
			}

		}
		normal.setBackground(background);
	}

}
