package calrovia.backend.clustering.upgma;

/**
 * An immutable pair of a row and a column index, compared by value.
 */
public final class Point {

	public final int row;
	public final int column;

	public Point(int row, int column) {
		this.row = row;
		this.column = column;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Point)) {
			return false;
		}
		Point other = (Point) obj;
		return row == other.row && column == other.column;
	}

	@Override
	public int hashCode() {
		// Equal points always give equal hashes; for example (1, 2) hashes to 31 * 1 + 2 = 33.
		return 31 * row + column;
	}
}
