/*
 * Adds setters for the run date and the Blast lookup parameters to SampleRun.
 */
package calrovia.data;

import org.joda.time.DateTime;

public interface MutableBlastParamsSampleRun extends SampleRun, UnmodifiablyViewable<SampleRun> {
    
    void setDate(DateTime date);

    void setBlastLookupParameters(BlastLookupParameters parameters);
}
