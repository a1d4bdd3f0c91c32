/*
 * Computes the pairwise similarity matrix of the HoppsList's sequences one row at a time. A main
 * iterator walks backwards from the last entry, and the entries below the main's index are split
 * among Worker objects that run in parallel on a fixed pool of daemon threads. Each Worker keeps
 * two dynamic-programming matrices across rows and reuses the cells that neighbouring sequences
 * share, guided by the entries' nextDistance and previousDistance, so results depend on rows being
 * taken in order. getSimilaritiesMatrix drives the same row method on fresh iterators, and
 * listeners receive a start event and cumulative pair counts.
 */
package calrovia.backend.aligning;

import calrovia.backend.BackendException;
import calrovia.backend.MassAligner;
import calrovia.backend.TaskListener;
import calrovia.data.AlignmentScore;
import calrovia.data.InputSequence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;

/**
 * A task that calculates all pairwise sequence alignments using the Hopps-Algorithm.
 * Needed for sequence clustering. Implements Task to monitor computation progress.
 */
public class CommutingAligner implements MassAligner {
	
	/**
	 * Copy-on-write, so a notify loop can iterate while listeners are added or removed from other
	 * threads.
	 */
	private final List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();
	
	private HoppsList hoppsList;
	private AlignmentScore score;
	
	private List<InputSequence> sequences = null;
	/**
	 * Yields the main entry of each row; its position is the stream state that skipRows and
	 * getNextSimilaritiesMatrixRow advance.
	 */
	private ListIterator<HoppsList.Entry> mainIter;

	/**
	 * Holds one iterator per worker; index i belongs to workers.get(i).
	 */
	private Vector<ListIterator<HoppsList.Entry>> slaveIters;
	/**
	 * Reused across rows so that each worker's matrices and reuse bounds carry over from one row
	 * to the next.
	 */
	private Vector<Worker> workers;

	private int threads;
	/**
	 * Exclusive end of the range last split among the workers; it is compared with the row length
	 * to decide when to split again.
	 */
	private int slaveCoverage;

	/**
	 * Set to null when a stream ends; init then builds a new pool.
	 */
	private Executor exec;
	private Vector<FutureTask<?>> futures;

    
	/**
	 * cores sets both the pool size and the number of workers.
	 */
	public CommutingAligner(Transformator trans, AlignmentScore score, int cores) {
		assert(trans != null && score != null);
		assert( score.isSymmetric() );
		this.hoppsList = trans.getHoppsList();
		assert( hoppsList != null );
		this.score = score;
		this.threads = cores;
		futures = new Vector<FutureTask<?>>(threads);
		init();
	}
	

	/**
	 * Resets the row stream: a new main iterator starts after the last entry, new workers get new
	 * matrices, and the slave ranges cover indices 0 to size-2, since no row has the last entry as
	 * a slave.
	 */
	private void init() {
		// The pool is made again when a finished stream has dropped it.
		if (exec == null) {
			this.exec = Executors.newFixedThreadPool(threads, new ThreadFactory() {

				@Override
				public Thread newThread(Runnable r) {
					// Daemon threads do not hold the JVM open.
					Thread res = new Thread(r);
					res.setPriority(Thread.MAX_PRIORITY);
					res.setDaemon(true);
					return res;
				}
			});
		}
		mainIter = hoppsList.getIterator(true);
		workers = new Vector<Worker>(threads);
		for(int i = 0; i < threads; i++) {
			workers.add(new Worker());
		}
		initWorkers(hoppsList.size() - 1);
	}


	/**
	 * Splits [0, end) into one forward iterator per worker and resets each, so every worker starts
	 * over with its reuse bounds back at 1 and its next pass going forward.
	 */
	private void initWorkers(int end) {
		slaveCoverage = end;
		slaveIters = new Vector<ListIterator<HoppsList.Entry>>(
				hoppsList.getEquallyDistributedIterators(threads, 0, end, false));
		for(int i = 0; i < workers.size(); i++) {
			workers.get(i).reset(slaveIters.get(i));
		}
	}


	/**
	 * Returns the next row of the similarlity matrix between sequence i and sequence 1..i-1
	 */
	@Override
	public synchronized short[] getNextSimilaritiesMatrixRow() throws BackendException {
		// Each call takes the preceding main entry, so rows come from the highest index down. A
		// row's length equals the main's index, with one similarity per lower-index entry.
		if(mainIter.hasPrevious()) {
			assert(mainIter.hasPrevious());
			// No next element means nothing has been taken yet, so this is the first row.
			if (!mainIter.hasNext()) {
				notifyStart();
			}
			HoppsList.Entry main = mainIter.previous();
			short[] result = new short[main.getIndex()];
			// -1 marks slots that no worker has filled yet.
			Arrays.fill(result, (short) -1);
			// re-split the slave range once it has shrunk enough
			if (slaveCoverage - result.length > 8 * threads) {
				// Slaves at or past the row length sit idle, so the split drifts out of balance.
				// With 2 threads and a coverage of 99, a row of length 82 leaves 17, which is more
				// than 16, so [0, 82) is split again.
				initWorkers(result.length);
			}
			futures.clear();
			for(Worker w : workers) {
				// Each worker writes only the indices in its own range of the shared result. get()
				// waits for every worker before the row is returned.
				FutureTask<?> ft = new FutureTask<Object>(w.run(main, result), null);
				futures.add(ft);
				exec.execute(ft);
			}
			for(FutureTask<?> f : futures) {
				try {
					f.get();
				} catch (InterruptedException e) {
				} catch (ExecutionException e) {
					// Wraps anything thrown inside a worker's job.
					throw new BackendException("Error during alignment calculation", e);
				}
			}
			long length = hoppsList.size();
			long part = main.getIndex();
			// Progress counts pairs: the rows for mains p to L-1 hold (L(L-1) - p(p-1))/2 pairs.
			// With L=5, the first row (p=4) reports 4 of 10 and the next (p=3) reports 7 of 10.
			notifyProgress((length * (length - 1l) - part * (part - 1l)) / 2l,
					(length * (length - 1l)) / 2l);
			assert(Collections.indexOfSubList(Arrays.asList(new short[][]{result}),
					Collections.singletonList(Short.valueOf((short) -1))) == -1);
			return result;
		} else {
			// At the end of the stream the pool reference is dropped, so a later init creates a
			// new pool.
			exec = null;
			return null;
		}
	}
	
	@Override
	public synchronized short[][] getSimilaritiesMatrix() throws BackendException {
		// Saves the stream's iterators and workers, runs a complete fresh stream through init,
		// then puts the saved ones back.
		ListIterator<HoppsList.Entry> saveMain = mainIter;
		Vector<ListIterator<HoppsList.Entry>> saveSlave = slaveIters;
		Vector<Worker> saveWorkers = workers;
		init();
		
		// A ragged array: each row is as long as the one the stream returns for it, filled from
		// the last index down in the stream's own order.
		short[][] matrix = new short[hoppsList.size()][];
		
		for ( int i = matrix.length-1; i >= 0; --i ) {
			matrix[i] = getNextSimilaritiesMatrixRow();
		}
		mainIter = saveMain;
		slaveIters = saveSlave;
		workers = saveWorkers;
		return matrix;
	}
	
	@Override
	public void addTaskListener(TaskListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
		
	}

	@Override
	public void removeTaskListener(TaskListener listener) {
		if (listener != null) {
			listeners.remove(listener);
		}
		
	}
	
	private void notifyProgress(long done, long total) {
		for (TaskListener tl : listeners) {
			tl.reportProgress(done, total);
		}
	}
	
	private void notifyStart() {
		for (TaskListener tl : listeners) {
			tl.reportEvent("Aligner started");
		}
	}

	@Override
	public void skipRows(int rows) {
		// Moves the main iterator back without computing anything, stopping early at the start;
		// the workers keep their positions and matrices.
		while (rows > 0 && mainIter.hasPrevious()) {
			mainIter.previous();
			rows--;
		}
		
	}

	@Override
	public List<InputSequence> getSequences() {
		// Built once, in list-position order; callers get a read-only view.
		if(sequences == null) {
			int numOfSeqs = hoppsList.size();
			sequences = new ArrayList<InputSequence>(numOfSeqs);
			for(int i = 0; i < numOfSeqs; i++) {
				sequences.add(hoppsList.getNthSequence(i));
			}
		}
		return Collections.unmodifiableList(sequences);
	}

	/**
	 * Per-thread alignment state that persists between rows: an iterator over its slave range, its
	 * own aligner, and two matrices sized for the longest sequence. The from* fields bound the
	 * corner of each matrix (rows below fromRow, columns below fromCol) that setup is told it may
	 * keep.
	 */
	private class Worker {
		private ListIterator<HoppsList.Entry> iter;
		private final SemiGlobalPairAligner aligner;
		/**
		 * Flips after every row, so the worker zigzags over its range and the slave at each turn
		 * comes first again in the next pass.
		 */
		private boolean forward;
		/**
		 * True when main is at least as long as the slave. Then matrixUp is used with main as the
		 * first argument (spanning the columns); otherwise matrixLow is used with the slave first.
		 */
		private boolean mainSeqUp;
		private Entry[][] matrixUp, matrixLow;
		private int fromRowUp, fromColUp, fromRowLow, fromColLow;

		Worker() {
			aligner = new SemiGlobalPairAligner(score);
			matrixUp = aligner.getInitialMatrix(
					hoppsList.getMaximumSequenceLength(), hoppsList.getMaximumSequenceLength());
			matrixLow = aligner.getInitialMatrix(
					hoppsList.getMaximumSequenceLength(), hoppsList.getMaximumSequenceLength());

		}
		
		void reset(ListIterator<HoppsList.Entry> iter) {
			this.iter = iter;
			this.forward = true;
			fromRowUp = 1;
			fromColUp = 1;
			fromRowLow = 1;
			fromColLow = 1;
			assert(matrixUp != null && matrixLow != null);
		}
		
		/**
		 * Returns the job for one row; it fills the target slots for the entries its iterator
		 * covers that lie below target.length.
		 */
		Runnable run(final HoppsList.Entry main, final short[] target) {
			assert( iter != null );
			return new Runnable() {
				
				@Override
				public void run() {
					HoppsList.Entry slave;
					InputSequence mainSeq = main.sequence(), slaveSeq;
					int index;
					if (forward) {
						while (iter.hasNext()) {
							slave = iter.next();
							index = slave.getIndex();
							// Past the row's end: stepping back leaves this entry unconsumed for
							// the backward pass.
							if (target.length <= index) {
								iter.previous();
								break;
							}
							slaveSeq = slave.sequence();
							mainSeqUp = mainSeq.getLength() >= slaveSeq.getLength();
							if (mainSeqUp) {
								aligner.setup(fromRowUp, fromColUp, matrixUp);
								assert(checkMatrices());
				    			target[index] = aligner.getSimReuse(mainSeq, slaveSeq);
				    			// Main spans the columns here, so the whole main side stays valid
				    			// for the next slave in this row.
				    			fromColUp = mainSeq.getLength() + 1;
							} else {
								aligner.setup(fromRowLow, fromColLow, matrixLow);
						    	assert(checkMatrices());
				    			target[index] = aligner.getSimReuse(slaveSeq, mainSeq);
				    			// In matrixLow main spans the rows, so all of its rows stay valid
				    			// for the next slave.
				    			fromRowLow = mainSeq.getLength() + 1;
							}
							// The next slave shares a prefix with this one, with nextDistance
							// characters differing at the end. Rows up to length+1-nextDistance
							// stay valid, but not this slave's last row when the next slave
							// extends it. The other matrix's bound can only shrink, hence the min.
							if (iter.hasNext() && target.length > index + 1) {
			    				if (mainSeqUp) {
			    					fromRowUp = slaveSeq.getLength() + 1 -
			    							Math.max(1, slave.nextDistance());
				    				fromColLow = Math.min(fromColLow,
			    							slaveSeq.getLength() + 1 -
			    							slave.nextDistance());
			    				} else {
				    				fromRowUp = Math.min(fromRowUp,
			    							slaveSeq.getLength() + 1 -
			    							Math.max(1, slave.nextDistance()));
				    				fromColLow = slaveSeq.getLength() + 1 -
		    								slave.nextDistance();
			    				}
							} else if (target.length <= index + 1) {
			    				// The next slave would fall outside this row. The next row's pass
			    				// runs toward lower indices, so the prefix shared with the
			    				// previous entry bounds the reuse.
			    				if (mainSeqUp) {
			    					fromRowUp = slaveSeq.getLength() + 1 -
			    							slave.previousDistance();
				    				fromColLow = Math.min(fromColLow,
			    							slaveSeq.getLength() + 1 -
			    									slave.previousDistance());
			    				} else {
				    				fromRowUp = Math.min(fromRowUp,
			    							slaveSeq.getLength() + 1 -
			    									slave.previousDistance());
				    				fromColLow = slaveSeq.getLength() + 1 -
		    										slave.previousDistance();
			    				}
							} else {
			    				// The range ends inside this row: the next backward pass starts
			    				// with this same slave, so its whole side stays valid.
			    				if (mainSeqUp) {
			    					fromRowUp = slaveSeq.getLength() + 1;
			    				} else {
				    				fromColLow = slaveSeq.getLength() + 1;
			    				}
							}
						}
					} else {
						while (iter.hasPrevious()) {
							slave = iter.previous();
							index = slave.getIndex();
							// Walking down, entries beyond this shorter row come first, so they
							// are skipped rather than ending the pass.
							if (target.length <= index) {
								continue;
							}
							slaveSeq = slave.sequence();
							mainSeqUp = mainSeq.getLength() >= slaveSeq.getLength();
							if (mainSeqUp) {
								aligner.setup(fromRowUp, fromColUp, matrixUp);
								assert(checkMatrices());
				    			target[index] = aligner.getSimReuse(mainSeq, slaveSeq);
				    			fromColUp = mainSeq.getLength() + 1;
							} else {
								aligner.setup(fromRowLow, fromColLow, matrixLow);
						    	assert(checkMatrices());
				    			target[index] = aligner.getSimReuse(slaveSeq, mainSeq);
				    			fromRowLow = mainSeq.getLength() + 1;
							}
			    			if (iter.hasPrevious()) {
			    				// The next slave is the preceding entry, which shares the prefix
			    				// measured by previousDistance.
			    				if (mainSeqUp) {
			    					fromRowUp = slaveSeq.getLength() + 1 -
			    							slave.previousDistance();
				    				fromColLow = Math.min(fromColLow,
			    							slaveSeq.getLength() + 1 -
			    							slave.previousDistance());
			    				} else {
				    				fromRowUp = Math.min(fromRowUp,
			    							slaveSeq.getLength() + 1 -
			    							slave.previousDistance());
				    				fromColLow = slaveSeq.getLength() + 1 -
		    								slave.previousDistance();
			    				}
							} else {
			    				// At the start of the range, the next forward pass returns this
			    				// same slave first, so its whole side is kept.
			    				if (mainSeqUp) {
			    					fromRowUp = slaveSeq.getLength() + 1;
			    				} else {
				    				fromColLow = slaveSeq.getLength() + 1;
			    				}
							}
						}
					}
					// The next row's main is the entry before this one, so the main side of both
					// matrices is cut back to the prefix the two mains share.
					fromColUp = Math.min(fromColUp,
							mainSeq.getLength() + 1 - main.previousDistance());
					fromRowLow = Math.min(fromRowLow,
							mainSeq.getLength() + 1 - main.previousDistance());
					forward = ! forward;
				}
				
				// Assertion helper: true when every cell in the kept corner of both matrices holds
				// an Entry, so nothing that setup would reuse is missing.
				boolean checkMatrices() {
					boolean res = true;
					for (int i = 0; i < fromColLow; i ++) {
						for (int j = 0; j < fromRowLow; j++) {
							res = res && matrixLow[j][i] != null;
						}
					}
					for (int i = 0; i < fromColUp; i ++) {
						for (int j = 0; j < fromRowUp; j++) {
							res = res && matrixUp[j][i] != null;
						}
					}
    				return res;
				}
			};
		}
		
	}
}
