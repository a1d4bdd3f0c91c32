package calrovia.data;

import calrovia.backend.Viewable;

/**
 * A (unique) DNA sequence without any reference to a parent session/sample or
 * reference to other data. Artificial prototypes are Sequences.
 * 
 */
public interface Sequence extends Viewable{
    
    /**
     * InputSequenceImpl returns the length of getString().
     */
    int getLength();
    
    String getString();

}
