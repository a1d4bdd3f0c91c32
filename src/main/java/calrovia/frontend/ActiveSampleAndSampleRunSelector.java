package calrovia.frontend;

import calrovia.backend.SequenceFilter;
import calrovia.backend.io.SimilarityFile;
import calrovia.data.MutableSample;
import calrovia.data.Sample;
import calrovia.data.SampleRun;

/**
 * Intended to be used as an event dispatcher, this interface contains all the actions that
 * globally depend on or affect the currently selected sample or sample run. Furthermore it
 * also contains actions concerning the tree structure in whose context these actions are performed.
 */
public interface ActiveSampleAndSampleRunSelector {

    /**
     * Changes the active sample.
     *
     * @param s the new active sample
     */
    public void selectSample(Sample s);
    /**
     * Registers a sample created by the user so that it can become part of the tree and be
     * selected.
     */
    public void initNewSample(MutableSample s);
    public void deleteSample(MutableSample s);

    /**
     * Changes the active sample run.
     *
     * @param r the new active sample run
     */
    public void selectSampleRun(SampleRun r);
    /**
     * Creates a new run of the given sample from the contents of a similarity file.
     */
    public void initNewSampleRunFromSimFile(Sample s, SimilarityFile simFile);
    /**
     * Creates a new run of the given sample that keeps the sequences passed by the given filter.
     */
    public void initNewSampleRunWithFilter(Sample s, SequenceFilter filter);

    /**
     * Refreshes the sample tree.
     * 
     * @param forceRefresh whether the refresh is forced
     */
    public void refreshSampleTree(boolean forceRefresh);
}
