/*
 * Enum-based factory for Transformator instances; its only constant builds a HoppsListGenerator
 * from the given alphabet and sequence source.
 */
package calrovia.backend.aligning.transforming;

import calrovia.backend.InputSequenceSource;
import calrovia.backend.aligning.Transformator;
import calrovia.data.Alphabet;

public enum Transformators {
    HOPPS_LIST_GENERATOR {
        public Transformator createTransformator(Alphabet alphabet, InputSequenceSource reader) {
            return new HoppsListGenerator(alphabet, reader);
        }
    };

    public abstract Transformator createTransformator(Alphabet alphabet, InputSequenceSource reader);
}
