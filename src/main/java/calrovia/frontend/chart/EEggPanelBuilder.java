/*
 * Builds a bar-histogram ChartPanel from a list of x/y series and restyles it on request, cycling
 * series colors through a fixed RGB table. The constructor delegates to rebuildPanel, which
 * creates a new chart and panel. getPanel then changes that chart's title, bar painter, gridlines
 * and series colors, and returns the stored panel, so every caller shares one panel object.
 * rebuildPanel sets seriesCount, which limits how many series getPanel colors.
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
import org.jfree.chart.renderer.xy.XYBarRenderer;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYBarDataset;

public class EEggPanelBuilder {

    /**
     * Replaced on each rebuildPanel call; getPanel returns this same instance, not a copy.
     */
    private ChartPanel panel;
    private int seriesCount;

    EEggPanelBuilder(List<double[][]> args, String xAxisLabel, String yAxisLabel, String panelID) {
        rebuildPanel(args, xAxisLabel, yAxisLabel, panelID);
    }

    @SuppressWarnings("deprecation")
	protected ChartPanel getPanel(int offset) {
        JFreeChart chart = panel.getChart();
        chart.setTitle("Congrats, you found the Easter Egg!");
        XYPlot plot = (XYPlot) chart.getPlot();
        XYBarRenderer renderer = (XYBarRenderer) plot.getRenderer();
        renderer.setBarPainter(new GradientXYBarPainter());
        plot.setDomainGridlinesVisible(true);
        plot.setDomainGridlinePaint(Color.BLACK);
        plot.setRangeGridlinesVisible(true);
        plot.setRangeGridlinePaint(Color.BLACK);
        plot.setBackgroundPaint(null);
        // Series i gets table entry (i + offset) modulo the table size. With 26 entries and offset
        // 3, series 0 gets entry 3 and series 23 wraps to entry 0.
        for (int count = 0; count < seriesCount; count++) {
            renderer.setSeriesPaint(count, getColor(count+offset));
        }
        chart.setBackgroundPaint(Color.WHITE);
        return panel;
    }

    /**
     * Each array must hold x values in row 0 and y values in row 1, both of equal length. Series
     * keys are panelID followed by 0, 1, 2 and so on.
     */
    protected void rebuildPanel(List<double[][]> args, String xAxisLabel, String yAxisLabel, String panelID) {
        seriesCount = args.size();
        DefaultXYDataset def = new DefaultXYDataset();
        int count = 0;
        for (double[][] arg : args) {
            def.addSeries(panelID + count, arg);
            count++;
        }
        // Each bar spans one x unit centered on its x value; for example, x = 4 covers 3.5 to 4.5.
        IntervalXYDataset XYSet = new XYBarDataset(def, 1);

        // The theme is set on ChartFactory globally, so it also applies to any chart created
        // through ChartFactory afterwards.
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

        // The overrides store one tooltip text and return it for every mouse position instead of a
        // tooltip per item.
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
     * Converting to HSB and back gives the table's color, up to float rounding. Position 26 wraps
     * to entry 0.
     */
    private Color getColor(int position) {
        int listSize = colorList.length;
        int pos = position % listSize;
        float[] colorRGB = new float[3];
        //build the color via its HSB representation
        Color.RGBtoHSB(colorList[pos][0], colorList[pos][1], colorList[pos][2], colorRGB);
        return Color.getHSBColor(colorRGB[0], colorRGB[1], colorRGB[2]);
    }
    public static short[][] colorList = {
        {213, 22, 22},
        {213, 22, 67},
        {213, 22, 116},
        {213, 22, 143},
        {213, 22, 213},
        {184, 22, 213},
        {139, 22, 213},
        {98, 22, 213},
        {26, 22, 213},
        {22, 76, 213},
        {22, 134, 213},
        {22, 179, 213},
        {22, 213, 211},
        {22, 213, 188},
        {22, 213, 143},
        {22, 213, 89},
        {22, 213, 59},
        {31, 213, 22},
        {62, 213, 22},
        {107, 213, 22},
        {143, 213, 22},
        {179, 213, 22},
        {213, 202, 22},
        {213, 178, 22},
        {213, 116, 22},
        {213, 58, 22}
    };
}
