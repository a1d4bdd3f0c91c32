/*
 * Maps each mass-aligning strategy to a factory method. Its single constant builds a
 * CommutingAligner over the transformator's list with the given score and one worker thread.
 */
package calrovia.backend;

import calrovia.backend.aligning.CommutingAligner;
import calrovia.backend.aligning.Transformator;
import calrovia.data.AlignmentScore;

/**
 * A list of all available mass aligners.
 */
public enum MassAligners {
	COMMUTING_ALIGNER(){

		@Override
		public MassAligner createAligner(Transformator trans, AlignmentScore score) throws BackendException {
			return new CommutingAligner(trans, score, 1);
		}
	};

	public abstract MassAligner createAligner(Transformator trans, AlignmentScore score) throws BackendException;
}
