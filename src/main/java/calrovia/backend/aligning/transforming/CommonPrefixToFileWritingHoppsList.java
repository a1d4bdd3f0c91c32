/*
 * Wraps another HoppsList and, once at construction, writes three text files describing it: each
 * sequence's length, each sequence's common prefix length with its successor, and each sequence
 * string, one value per line in forward iteration order. Afterwards every list query is passed
 * straight to the wrapped list, so the wrapper adds nothing beyond the file dump.
 */
package calrovia.backend.aligning.transforming;

import calrovia.backend.aligning.HoppsList;
import calrovia.data.InputSequence;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class CommonPrefixToFileWritingHoppsList implements HoppsList {
	
	private final Logger logger = Logger.getLogger(this.getClass());
	
	private final HoppsList target;
	
	public CommonPrefixToFileWritingHoppsList(HoppsList target) {
		this.target = target;
		// The paths are relative, so the files land in the working directory, and FileWriter
		// without append overwrites any earlier contents.
		File seqsFile = new File("sequences");
		File prefixFile = new File("prefixes");
		File lengthFile = new File("lengths");
		
		if(logger.isInfoEnabled()) logger.info("<CommonPrefixToFileWritingHoppsList>\tWriting HoppsList info to files "
				+ Arrays.asList(new File[] {seqsFile, prefixFile, lengthFile}));
		
		try (BufferedWriter lengthOut = new BufferedWriter(new FileWriter(lengthFile));
				BufferedWriter prefixOut = new BufferedWriter(new FileWriter(prefixFile));
				BufferedWriter seqsOut = new BufferedWriter(new FileWriter(seqsFile))) {
			
			Iterator iter = target.getIterator(false);
			
			while(iter.hasNext()) {
				HoppsList.Entry e = iter.next();
				InputSequence seq = e.sequence();
				int distToNext = e.nextDistance();
				// The common prefix is the length minus the letters dropped before hopping to the
				// next entry, e.g. length 10 with next distance 3 gives 7.
				int commonPrefixWithNext = seq.getLength() - distToNext;
				
				lengthOut.write(seq.getLength() + "\n");
				// An entry with next distance -1 gets no line here, so the prefixes file can have
				// fewer lines than the other two.
				if(distToNext != -1)
					prefixOut.write(commonPrefixWithNext + "\n");
				seqsOut.write(seq.getString() + "\n");
			}
		} catch(IOException e) {
			// Write failures are only logged; the constructor still returns and delegation still
			// works, but the files may be partial.
			logger.warn("<CommonPrefixToFileWritingHoppsList>\tWriting distances to file failed: ", e);
		}
	}
	
	@Override
	public Iterator getIterator(int start, int end, boolean startAtEnd) {
		return target.getIterator(start, end, startAtEnd);
	}
	
	@Override
	public Iterator getIterator(boolean startAtEnd) {
		return target.getIterator(startAtEnd);
	}

	@Override
	public List<Iterator> getEquallyDistributedIterators(int number, boolean startAtEnd) {
		return target.getEquallyDistributedIterators(number, startAtEnd);
	}

	@Override
	public List<Iterator> getEquallyDistributedIterators(int number, int start, int end, boolean startAtEnd) {
		return target.getEquallyDistributedIterators(number, start, end, startAtEnd);
	}

	@Override
	public int size() {
		return target.size();
	}

	@Override
	public InputSequence getNthSequence(int n) throws IndexOutOfBoundsException {
		return target.getNthSequence(n);
	}

	@Override
	public int getMaximumSequenceLength() {
		return target.getMaximumSequenceLength();
	}

	@Override
	public java.util.Iterator<Entry> iterator() {
		return target.iterator();
	}
}
