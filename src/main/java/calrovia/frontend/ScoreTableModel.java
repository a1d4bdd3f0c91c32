/*
 * Exposes an alphabet-by-alphabet penalty matrix, taken from an AlignmentScore, as an editable
 * Swing table with an extra header row and column of alphabet characters. setScore copies the
 * costs into a short matrix. Cell edits change only that matrix and set a changed flag, so callers
 * read edits through getPenalties while getScore still returns the score as given.
 */
package calrovia.frontend;

import calrovia.data.AlignmentScore;
import calrovia.data.Alphabet;

import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

public class ScoreTableModel implements TableModel {

	private AlignmentScore score;
	private Alphabet alphabet;
	private boolean editable;
	private boolean dirty;

	private char[] chars;
	private short[][] penalties;
	private final CopyOnWriteArrayList<TableModelListener> listeners = new CopyOnWriteArrayList<TableModelListener>();

	public ScoreTableModel(Alphabet alphabet, AlignmentScore score)
			throws IllegalArgumentException {
		
		this.editable = true;

		this.alphabet = alphabet;
		// The alphabet must be in place before setScore, which sizes the matrix from chars.
		this.chars = this.alphabet.getAlphabet();

		setScore(score);
	}

	/**
	 * Throws IllegalArgumentException for a score incompatible with the alphabet, leaving the
	 * previous score and matrix untouched.
	 */
	public void setScore(AlignmentScore score) throws IllegalArgumentException {
		if (score.isCompatible(alphabet)) {
			this.score = score;
			this.dirty = false;
			penalties = new short[chars.length][chars.length];
			for (int i = 0; i < chars.length; i++) {
				for (int j = 0; j < chars.length; j++) {
					penalties[i][j] = this.score.getMatchCost(chars[i],
							chars[j]);
				}
			}
			fireUpdated();
		} else {
			throw new IllegalArgumentException(
					"Score not compatible to alphabet");
		}
	}
	
	public boolean hasChanged() {
		return dirty;
	}

	public AlignmentScore getScore() {
		return score;
	}
	
	public short[][] getPenalties() {
		return penalties;
	}
	
	private void fireUpdated(int fromRow, int toRow, int column) {
		for (TableModelListener tl : listeners) {
			tl.tableChanged(new TableModelEvent(this, fromRow, toRow, column,
					TableModelEvent.UPDATE));
		}
	}
	
	private void fireUpdated() {
        // Covers rows 0 through chars.length, which is every row including the header row.
        fireUpdated(0, penalties.length, TableModelEvent.ALL_COLUMNS);
	}
	
	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	// TableModel implementation

	@Override
	public int getRowCount() {
		return chars.length + 1;
	}

	@Override
	public int getColumnCount() {
		return chars.length + 1;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnIndex == 0 ? "" : ("" + chars[columnIndex - 1]);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return columnIndex == 0 ? String.class : Short.class;
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return editable && rowIndex != 0 && columnIndex != 0;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {

		if (rowIndex == 0 && columnIndex == 0) {
            return " ".charAt(0);
		} else if (rowIndex != 0 && columnIndex != 0) {
			return penalties[rowIndex - 1][columnIndex - 1];
		} else {
			// Header cells map to chars by their nonzero index: cell (0,3) gives chars[2] and cell
			// (2,0) gives chars[1].
			return chars[rowIndex + columnIndex - 1];
		}
	}

	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {

		// Header cells and non-numeric values are ignored; numbers are narrowed to short.
		if ((rowIndex == 0 || columnIndex == 0) || !(aValue instanceof Number))
			return;

		// Once set, the flag stays true even if the cell is edited back; only setScore clears it.
		dirty = dirty
				|| penalties[rowIndex - 1][columnIndex - 1] != ((Number) aValue)
						.shortValue();

		penalties[rowIndex - 1][columnIndex - 1] = ((Number) aValue)
				.shortValue();

		fireUpdated(rowIndex, rowIndex, columnIndex);
	}

	@Override
	public void addTableModelListener(TableModelListener l) {
		listeners.addIfAbsent(l);
	}

	@Override
	public void removeTableModelListener(TableModelListener l) {
		listeners.remove(l);
	}

}
