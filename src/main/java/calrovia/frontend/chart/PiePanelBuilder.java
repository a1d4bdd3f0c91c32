package calrovia.frontend.chart;

import java.awt.Color;
import java.awt.event.MouseEvent;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

class PiePanelBuilder {

    private ChartPanel panel;

    /**
     * Returns the diagram panel that was build. If colored is true a diagram with colors will be generated.
     */
    protected ChartPanel getPanel(boolean colored) {
        // The chart built in rebuildPanel has a PiePlot, which has no renderer or gridlines.
        JFreeChart chart = panel.getChart();
        PiePlot plot = (PiePlot) chart.getPlot();
        if (!colored) {
            plot.setBackgroundPaint(Color.WHITE);
        } else {
            chart.setBackgroundPaint(null);
        }
        return panel;
    }

    /**
     * Builds a generic chartpanel with some settings depending on the passed arguments
     *
     * @param arg     2d-array containing the development of some count-data(like: number of sequences).
     *                Structure of arg: {{x_0,..,x_n},{y_0,...,y_n}.
     * @param panelID an id to identify the panel
     */
    protected void rebuildPanel(double[][] arg, String panelID) {
        DefaultPieDataset XYSet = new DefaultPieDataset();
        // When arg has fewer than two rows, the dataset stays empty. arg[1] must be at least as
        // long as arg[0].
        for (int i = 0; arg.length > 1 && i < arg[0].length; i++) {
            // Keys are the x values as text, for example 3.0 becomes "3.0". Duplicate x values
            // share a key, so the later slice replaces the earlier one.
            XYSet.insertValue(i, Double.toString(arg[0][i]), arg[1][i]);
        }
        JFreeChart chart = ChartFactory.createPieChart("", XYSet, false, false, false); // no title, legend, tooltips or URLs
        // The overrides store the tooltip text instead of registering it with the tooltip manager.
        // Every mouse position then shows the same last-set text.
        panel = new ChartPanel(chart) {
            private String tooltip;

            @Override
            public void setToolTipText(String tooltip) {
                this.tooltip = tooltip;
            }

            @Override
            public String getToolTipText(MouseEvent e) {
                return tooltip;
            }
        };
    }

    /**
     * Contructor initializes the ChartPanel
     *
     * @param arg     2d-array containing the development of some count-data(like: number of sequences).
     *                Structure of arg: {{x_0,..,x_n},{y_0,...,y_n}.
     * @param panelID an id to identify the panel
     */
    protected PiePanelBuilder(double[][] arg, String panelID) {
        // panelID is accepted but not used by rebuildPanel.
        rebuildPanel(arg, panelID);
    }
}
