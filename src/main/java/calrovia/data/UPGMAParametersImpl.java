/*
 * Holds a single short threshold for UPGMA and renders it as a percentage; instances with equal
 * thresholds are equal and share a hash code.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

/**
 * The parameters for the UPGMAResult implementation.
 */
public class UPGMAParametersImpl implements UPGMAParameters {
	private static final long serialVersionUID = 1L;

	private final short threshold;

	public UPGMAParametersImpl(final short threshold) {
		this.threshold = threshold;
	}

	@Override
	public short getThreshold() {
		return threshold;
	}

	@Override
	public String toString() {
		return getView(ToStringMode.ASCII);
	}

	@Override
	public String getShortView(final ToStringMode mode) {
		// Dividing by a double keeps the fraction, so a threshold of 2550 renders as "25.5%" and 5
		// as "0.05%"; the mode is ignored.
		return threshold / (double) 100 + "%";
	}

	@Override
	public String getView(final ToStringMode mode) {
		return threshold / (double) 100 + "%";
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

		final UPGMAParametersImpl that = (UPGMAParametersImpl) o;

		if (threshold != that.threshold) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		// The short value itself serves as hash, consistent with equals comparing only the
		// threshold.
		return threshold;
	}
}
