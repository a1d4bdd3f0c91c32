/*
 * Writes chart data as semicolon-separated text files. Each public export method picks a header
 * line and an integer-conversion mode, then passes the data to writeCsv, which writes only the
 * first series of the list as "x ; y" rows. The sequence-histogram export first reorders that
 * series by x in place, so the caller's arrays stay sorted afterwards. An IOException while
 * opening or writing the file is rethrown as BackendException.
 */
package calrovia.frontend.chart;

import calrovia.backend.BackendException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartToCSVExporter {

    /**
     * Expects data.get(0) to be a double[2][n] with x values in row 0 and counts in row 1. An
     * empty list throws IndexOutOfBoundsException before any file is opened.
     */
    public static void exportSequenceHistogram(List<double[][]> data, File file) throws BackendException {
        double[][] series = data.get(0);
        //sort x
        class Pair implements Comparable<Pair> {
            double fst, scd;
            Pair(double fst, double scd) {
                this.fst = fst;
                this.scd = scd;
            }
            @Override
            public int compareTo(Pair o) {
                return Double.compare(fst, o.fst);
            }
        }
        // Each pair keeps an x value with its y value, so sorting by x does not separate them.
        // Collections.sort is stable, so equal x values keep their original order.
        ArrayList<Pair> pairs = new ArrayList<>(series[0].length);
        for(int i=0; i<series[0].length; i++) {
            pairs.add(new Pair(series[0][i], series[1][i]));
        }
        Collections.sort(pairs);
        // Writes the sorted values back into the same arrays. For example, x {5, 2} with y {1, 7}
        // becomes x {2, 5} with y {7, 1}.
        for(int j=0; j<pairs.size(); j++) {
            series[0][j] = pairs.get(j).fst;
            series[1][j] = pairs.get(j).scd;
        }
        //write csv with sorted x
        writeCsv(Collections.singletonList(series), file, "Length ; Number of Sequences", ConvertToIntMode.BOTH);
    }
    
    public static void exportSampleSaturation(List<double[][]> args, File file) throws BackendException {
        writeCsv(args, file, "X ; Y", ConvertToIntMode.BOTH);
    }
    
    public static void exportRankAbundance(List<double[][]> args, boolean log, File file) throws BackendException {
        // With log set, only the first column is truncated to int, so second-column values keep
        // their fractions; for example, 2.3 is written as "2.3".
        if(log)
            writeCsv(args, file, "Clusternumber ; Clustersize", ConvertToIntMode.ONLY_FIRST_COMPONENT);
        else
            writeCsv(args, file, "Clusternumber ; Clustersize", ConvertToIntMode.BOTH);
    }
    
    private static enum ConvertToIntMode {
        NONE(false, false), ONLY_FIRST_COMPONENT(true, false), ONLY_SECOND_COMPONENT(false, true), BOTH(true, true);
        
        boolean convertFirst, convertSecond;
        
        ConvertToIntMode(boolean convertFirst, boolean convertSecond) {
            this.convertFirst = convertFirst;
            this.convertSecond = convertSecond;
        }
    }
    
    private static void writeCsv(List<double[][]> args, File file, String firstLine, ConvertToIntMode mode) throws BackendException {
        // Creates the file or truncates an existing one, and encodes text in the platform default
        // charset.
        try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)))) {
            writer.flush();
            writer.write(firstLine);
            writer.newLine();
            //only the first set is written; it has two components of equal length
            double[][] series = args.get(0);
            // Each row begins with a line break, so one empty line follows the header and the file
            // ends without a trailing newline.
            for (int i = 0; i < series[0].length; i++) {
                writer.newLine();
                // The int cast truncates toward zero, so 3.7 becomes "3" and -2.5 becomes "-2".
                // Without conversion, Double's text form, such as "3.7", is written.
                String firstValue = mode.convertFirst ? String.valueOf((int) series[0][i]) : String.valueOf(series[0][i]);
                writer.write(firstValue);
                writer.write(" ; ");
                String secondValue = mode.convertSecond ? String.valueOf((int) series[1][i]) : String.valueOf(series[1][i]);
                writer.write(secondValue);
            }
            writer.flush();
        } catch (IOException ex) {
            // Only IOException is wrapped. An empty args list throws IndexOutOfBoundsException
            // after the file was opened, and closing the writer then leaves just the header in it.
            throw new BackendException("IOException: " + ex.getMessage(), ex);
        }
    }
}
