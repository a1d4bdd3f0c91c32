/*
 * Builds an XY line-chart panel from a list of x/y series and applies one of two styles to it.
 * rebuildPanel builds the dataset, chart and panel, then sets the title. getPanel restyles that
 * stored chart, either in grays on white or with gridlines and colors, and returns the shared
 * panel. The constructor only runs rebuildPanel, so getPanel can be called right after
 * construction.
 */
package calrovia.frontend.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;

class GraphPanelBuilder {

    private ChartPanel panel;

    /**
     * Only series 0 to 2 get explicit paints; later series keep the renderer's defaults. Both
     * styles draw series 0 with a stroke of width 2.
     */
    protected ChartPanel getPanel(boolean colored) {
        JFreeChart chart = panel.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) plot.getRenderer();
        if (colored == false) {
            plot.setDomainGridlinesVisible(false);
            plot.setRangeGridlinesVisible(false);
            chart.setBackgroundPaint(Color.WHITE);
            plot.setBackgroundPaint(Color.WHITE);
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesPaint(1, Color.DARK_GRAY);
            renderer.setSeriesPaint(2, Color.LIGHT_GRAY);
            renderer.setSeriesStroke(0, new BasicStroke(2));
        } else {
            plot.setDomainGridlinesVisible(true);
            plot.setDomainGridlinePaint(Color.BLACK);
            plot.setRangeGridlinesVisible(true);
            plot.setRangeGridlinePaint(Color.BLACK);
            plot.setBackgroundPaint(null);
            chart.setBackgroundPaint(null);
            float[] colorRGB=new float[3];
            // Series 0 uses the HSB form of RGB (22, 22, 83), the same base color
            // HistogramPanelBuilder uses.
            java.awt.Color.RGBtoHSB(22, 22, 83, colorRGB);
            renderer.setSeriesPaint(0, Color.getHSBColor(colorRGB[0], colorRGB[1], colorRGB[2]));
            renderer.setSeriesStroke(0, new BasicStroke(2));
            renderer.setSeriesPaint(1, Color.BLUE);
            renderer.setSeriesPaint(2, Color.GREEN);
        }
        return panel;
    }

    protected void rebuildPanel(List<double[][]> args, String title, String xAxisLabel, String yAxisLabel, String panelID) {
        DefaultXYDataset def = new DefaultXYDataset();
        int count = 0;
        // Unlike in the histogram builders, the counter is incremented before use, so keys start
        // at panelID1.
        for (double[][] arg : args) {
            count++;
            String ID = panelID + count;
            def.addSeries(ID, arg);
        }
        // No chart theme is set here, so createXYLineChart uses whatever theme ChartFactory
        // currently holds, including one installed by the histogram builders.
        IntervalXYDataset XYSet = new XYBarDataset(def, 10);
        JFreeChart chart = ChartFactory.createXYLineChart(
                "",
                xAxisLabel,
                yAxisLabel,
                XYSet,
                PlotOrientation.VERTICAL,
                false,
                false,
                false);

        // As in the other builders, one stored tooltip text is returned for every mouse position.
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
        // The factory is given an empty title, and the real title is set afterwards on the panel's
        // chart.
        panel.getChart().setTitle(title);
    }

    protected GraphPanelBuilder(List<double[][]> args, String title, String xAxisLabel, String yAxisLabel, String panelID){
        rebuildPanel(args, title, xAxisLabel, yAxisLabel, panelID);
    }
}
