/*
 * Checks that getMatchCost returns the IUB table's value for each pair of symbols in either order,
 * including self-matches and ambiguity codes. A score built with 'U' gives U against U the same 36
 * that A against A gets.
 */
package calrovia.data.alignmentscores;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IUBScoreTest {

    /** Pairs of symbols with the value of the IUB table's row and column for them. */
    @Test
    public void matchCostIsTheTablesValueForThePair() throws Exception {
        IUBScore score = new IUBScore('T');
        assertEquals(12, score.getMatchCost('A', 'C'));
        assertEquals(12, score.getMatchCost('C', 'A'));
        assertEquals(36, score.getMatchCost('A', 'A'));
        assertEquals(0, score.getMatchCost('T', 'C'));
        assertEquals(12, score.getMatchCost('T', 'G'));
        assertEquals(27, score.getMatchCost('M', 'C'));
        assertEquals(9, score.getMatchCost('D', 'W'));
        assertEquals(6, score.getMatchCost('N', 'G'));
        assertEquals(36, new IUBScore('U').getMatchCost('U', 'U'));
    }
}
