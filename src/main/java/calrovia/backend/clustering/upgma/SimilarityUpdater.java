/*
 * Holds three rules for the similarity between a new merged cluster and another cluster, built
 * from that cluster's similarities to each of the two merged parts. The clusterers' update step
 * calls it once for each other matrix index after it picks the most similar pair. Similarities run
 * from 0 to 10000, and -1 marks an entry that has been removed.
 */
package calrovia.backend.clustering.upgma;

public enum SimilarityUpdater {    
    AVERAGE {    
            @Override
            public short computeMergedSimilarity(
            		short simCluster1, int sizeCluster1,
            		short simCluster2, int sizeCluster2)
            {
            	assert (-1 <= simCluster1 && simCluster1 <= 10000);
            	assert (sizeCluster1 >= 0);
            	assert (-1 <= simCluster2 && simCluster2 <= 10000);
            	assert (sizeCluster2 >= 0);
            	// Inputs must be both -1 or both non-negative, so a removed entry stays -1 under
            	// every rule; for example, AVERAGE gives (-s1 - s2) / (s1 + s2) = -1.
            	assert(   (simCluster1 == -1 && simCluster2 == -1)
            		   || (simCluster1 >= 0  && simCluster2 >= 0));
            	
            	// This is a size-weighted mean with truncating integer division; for example, 8000
            	// with size 3 and 2000 with size 1 gives 26000 / 4 = 6500. If both sizes are 0,
            	// the division throws ArithmeticException.
            	short result = (short) (
            	  ((simCluster1 * sizeCluster1 + simCluster2 * sizeCluster2))
            		 / (sizeCluster1 + sizeCluster2));
            	
            	// The result always lies between the two inputs, so the cast to short cannot leave
            	// [-1, 10000].
            	assert(Math.min(simCluster1, simCluster2) <= result
              		  && Math.max(simCluster1, simCluster2) >= result);
            	
				return result;
            }
    },

    MAXIMUM {
            @Override
            public short computeMergedSimilarity(
            		short simCluster1, int sizeCluster1, 
            		short simCluster2, int sizeCluster2)
            {
            	assert (-1 <= simCluster1 && simCluster1 <= 10000);
            	assert (sizeCluster1 >= 0);
            	assert (-1 <= simCluster2 && simCluster2 <= 10000);
            	assert (sizeCluster2 >= 0);
            	assert(   (simCluster1 == -1 && simCluster2 == -1)
            		   || (simCluster1 >= 0  && simCluster2 >= 0));
            	
            	// This is single linkage: the merged cluster keeps the closer of the two
            	// similarities, and the sizes are ignored.
            	short result = (short) Math.max(simCluster1, simCluster2);
            	
            	assert(Math.min(simCluster1, simCluster2) <= result
            		  && Math.max(simCluster1, simCluster2) >= result);
            	
                return result;
            }
            
    },
    
    MINIMUM { 
            @Override
            public short computeMergedSimilarity(
            		short simCluster1, int sizeCluster1, 
            		short simCluster2, int sizeCluster2)
            {
            	
            	assert (-1 <= simCluster1 && simCluster1 <= 10000);
            	assert (sizeCluster1 >= 0);
            	assert (-1 <= simCluster2 && simCluster2 <= 10000);
            	assert (sizeCluster2 >= 0);
            	assert(   (simCluster1 == -1 && simCluster2 == -1)
                       || (simCluster1 >= 0  && simCluster2 >= 0));
            	
            	// This is complete linkage: the merged cluster keeps the lower similarity, and the
            	// sizes are ignored.
            	short result = (short) Math.min(simCluster1, simCluster2);
            	
                assert(Math.min(simCluster1, simCluster2) <= result
                		  && Math.max(simCluster1, simCluster2) >= result);
                
                return result;
                
            }
    };
   
    /**
     * Computes a new "similarity" for the merged cluster which is a merge of cluster1 and cluster2.
     * @param simCluster1 The similarity value in [-1, 10000]
     * @param sizeCluster1 The size >= 0 for cluster 1
     * @param simCluster2 The similarity value in [-1, 10000]
     * @param sizeCluster2 The size >= 0 for cluster 2
     * @return The new similarity value in [-1, 10000] for the merged cluster.
     */
    abstract public short computeMergedSimilarity(
    		short simCluster1, int sizeCluster1, 
    		short simCluster2, int sizeCluster2);
    	
}
