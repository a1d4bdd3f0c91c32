package calrovia.data;

/**
 * A (short) DNA sequence representing a number of similar sequences (a cluster
 * of sequences). An instance holds a reference to its prototype and a reference
 * to its cluster (on traversal of the sequence-tree, the process of merging
 * clusters is performed).
 * 
 * IDs are assigned to this class' instances implicitly. When dumping all
 * clusters stored in a data store (e.g. a file), one implements a tuple
 * one-to-many ClusterId-Sequence Ids, to be stored in the warehouse table
 * cluster_consists_of_sequences.
 * 
 * 
 */
public interface MutableCluster extends MutableBlastHitCluster
{

    /**
     * Adds the specified sequence to this cluster. This method is intended for
     * building up a cluster. Therefore, no consistency checks for the priority
     * are performed as it will lead to a <strong>stack overflow</strong> to add
     * a dominated sequence to this cluster representing the dominant.
     * 
     * @param sequence
     */
    void addSequence(InputSequence sequence);
    
    
    /**
     * Overrides the implicitly assigned id, e.g. when clusters are read back from a data store.
     */
    void setClusterId(int clusterId);
    
    
    /**
     * Takes the mutable run type that getSampleRun returns.
     */
    void setSampleRun(MutableBlastParamsSampleRun sampleRun);

}
