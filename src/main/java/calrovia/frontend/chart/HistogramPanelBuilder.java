/*
 * Turns a list of x/y series into a vertical bar histogram with bars one unit wide, styled either
 * in flat grays or in gradient shades of one base color. rebuildPanel builds the dataset, installs
 * a global chart theme without shadows, and creates the chart and panel. getPanel changes that
 * stored chart and returns the same panel each time, so a style stays until the next getPanel call
 * overwrites it.
 */
package calrovia.frontend.chart;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.List;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.StandardChartTheme;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.GradientXYBarPainter;
import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;

/**
 * This class builds a ChartPanel displaying a Histogram.
 * Usage:
 * Instantiate this class. Use rebuildPanel to rebuild the panel object and getPanel to get the styled panel.
 * 
 */
class HistogramPanelBuilder {

    /**
     * Recreated by every rebuildPanel call; a caller still holding an older panel keeps the older
     * chart.
     */
    private ChartPanel panel;

    /**
     * Only series 0 to 2 receive explicit paints; later series keep the renderer's defaults.
     */
    protected ChartPanel getPanel(boolean colored) {
        JFreeChart chart = panel.getChart();
        XYPlot plot = (XYPlot) chart.getPlot();
        XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
        if (colored == false) {
            // The plain style uses flat bars and the colored style uses gradient bars. Each call
            // sets the painter again, so switching works in both directions.
            renderer.setBarPainter(new StandardXYBarPainter());
            plot.setDomainGridlinesVisible(false);
            plot.setRangeGridlinesVisible(false);
            chart.setBackgroundPaint(Color.WHITE);
            plot.setBackgroundPaint(Color.WHITE);
            renderer.setSeriesPaint(0, Color.BLACK);
            renderer.setSeriesPaint(1, Color.DARK_GRAY);
            renderer.setSeriesPaint(2, Color.GRAY);
        } else {
            renderer.setBarPainter(new GradientXYBarPainter());
            plot.setDomainGridlinesVisible(true);
            plot.setDomainGridlinePaint(Color.BLACK);
            plot.setRangeGridlinesVisible(true);
            plot.setRangeGridlinePaint(Color.BLACK);
            plot.setBackgroundPaint(null);
            chart.setBackgroundPaint(null);
            float[] colorRGB=new float[3];
            java.awt.Color.RGBtoHSB(22, 22, 83, colorRGB);
            renderer.setSeriesPaint(0, Color.getHSBColor(colorRGB[0], colorRGB[1], colorRGB[2]));
            // Series 1 and 2 lower the base saturation, 61/83 ≈ 0.735 for RGB (22, 22, 83), by 0.4
            // and 0.8 while keeping hue and brightness. For series 1 this gives about 0.335.
            renderer.setSeriesPaint(1, Color.getHSBColor(colorRGB[0], (float) (colorRGB[1]-0.4), colorRGB[2]));
            renderer.setSeriesPaint(2, Color.getHSBColor(colorRGB[0], (float) (colorRGB[1]-0.8), colorRGB[2]));
        }
        return panel;
    }

    protected void rebuildPanel(List<double[][]> args, String xAxisLabel, String yAxisLabel, String panelID) {
        DefaultXYDataset def = new DefaultXYDataset();
        int count = 0;
        for (double[][] arg : args) {
            // Keys run panelID0, panelID1 and so on. Each array must be a double[2][n] with x
            // values in row 0 and y values in row 1.
            def.addSeries(panelID + count, arg);
            count++;
        }
        // Bars are one x unit wide and centered on their x value, so x = 10 spans 9.5 to 10.5.
        IntervalXYDataset XYSet = new XYBarDataset(def, 1);

        // The theme is set globally on ChartFactory, so it also governs any chart ChartFactory
        // creates afterwards.
        ChartFactory.setChartTheme(new StandardChartTheme("Muadib"));
        ((StandardChartTheme) ChartFactory.getChartTheme()).setShadowVisible(false);

        final JFreeChart chart = ChartFactory.createHistogram(
                "",
                xAxisLabel,
                yAxisLabel,
                XYSet,
                PlotOrientation.VERTICAL,
                false,
                false,
                false);

        // The subclass stores one tooltip text and returns it for every mouse position.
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

    protected HistogramPanelBuilder(List<double[][]> args, String xAxisLabel, String yAxisLabel, String panelID){
        rebuildPanel(args, xAxisLabel, yAxisLabel, panelID);
    }
}
