package calrovia.backend;

import calrovia.backend.io.ListReader;
import calrovia.data.InputSequence;
import calrovia.data.SampleRun;

import java.util.ArrayList;
import java.util.List;

public class Util {

	/**
	 * Reads the sequences from the given sampleRun, and filters them.
	 */
	public static List< InputSequence > getFilteredSequencesFromSampleRun( SampleRun sampleRun ) {
		List< InputSequence > sequences = sampleRun.getSample().getSequences();
		return applyFilterOnSequences( sequences, sampleRun.getFilter() );
	}

	/**
	 * Applies a given filter on a list of sequences.<br />
	 * Specifically filters the sequences where a filter matched and sequences
	 * that don't match any filter pattern are returned unchanged.<br />
	 * All sequences that could not be filtered are discarded.
	 *
	 * @param sequences
	 * 		a lists of sequences.
	 * @param filter
	 * 		a filter
	 * @return
	 * 		filtered sequence List.
	 */
	public static List< InputSequence > applyFilterOnSequences( List< InputSequence > sequences, SequenceFilter filter ) {
		// ListReader applies the filter as it reads, and returns null once the list is used up.
		ListReader listReader = new ListReader( sequences, filter );
		// Sized to the input because filtering only drops sequences and never adds any, so the
		// list never needs to grow.
		List< InputSequence > filteredSequences = new ArrayList<InputSequence>( sequences.size() );

		InputSequence sequence = listReader.nextSequence();
		while ( sequence != null ) {
			filteredSequences.add( sequence );
			sequence = listReader.nextSequence();
		}

		return filteredSequences;
	}
}
