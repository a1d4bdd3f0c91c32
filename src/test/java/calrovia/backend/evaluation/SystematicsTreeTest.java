/*
 * Builds a MAX_HIT systematics tree in which one cluster's taxon path is Bacteria/Bacteria and
 * another's is just Bacteria. It checks that the second cluster becomes a cluster node beside the
 * nested Bacteria taxon and that the cluster node's text shows its hit once.
 */
package calrovia.backend.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import calrovia.data.BlastHit;
import calrovia.data.BlastHitImpl;
import calrovia.data.MutableCluster;
import calrovia.data.SampleImpl;
import calrovia.data.SampleRunImpl;
import calrovia.data.SystematicImpl;
import calrovia.data.stringize.ToStringMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Test;

public class SystematicsTreeTest {

    @Test
    public void clusterBesideATaxonOfTheSameNameIsKept() {
        SampleRunImpl run = new SampleRunImpl();
        run.setSample(new SampleImpl());
        run.setDate(new DateTime());
        // Clusters built with BlastTest's helper, ids 0 and 1.
        List<MutableCluster> clusters = Arrays.asList(BlastTest.cluster(run, 0, "ACGT"), BlastTest.cluster(run, 1, "ACGTT"));
        // Two levels with the same name, so the outer Bacteria node has a child taxon also called
        // Bacteria.
        clusters.get(0).storeBlastHit(new BlastHitImpl((short) 9000, BlastHit.Type.MAX_HIT,
                SystematicImpl.fromNames("Bacteria", "Bacteria"), Collections.<String, String>emptyMap()));
        clusters.get(1).storeBlastHit(new BlastHitImpl((short) 9000, BlastHit.Type.MAX_HIT,
                SystematicImpl.fromNames("Bacteria"), Collections.<String, String>emptyMap()));
        run.setClusters(clusters);

        SystematicsNode bacteria = SystematicsTree.getSystematicsTreeFor(run, BlastHit.Type.MAX_HIT).getRoot().getChildren().first();
        assertEquals(2, bacteria.getNumberOfAllClusters());
        // The nested taxon sorts first and the cluster node last; the cluster node holds one
        // child.
        assertEquals(2, bacteria.getChildren().size());
        assertEquals(SystematicsNode.Type.TAXON, bacteria.getChildren().first().getType());
        assertEquals(SystematicsNode.Type.CLUSTER, bacteria.getChildren().last().getType());
        assertEquals(1, bacteria.getChildren().last().getChildren().size());

        // the detail view and tooltip of a cluster show its hit once
        String view = bacteria.getChildren().last().getView(ToStringMode.ASCII);
        String hit = clusters.get(1).getBlastHit(BlastHit.Type.MAX_HIT).getView(ToStringMode.ASCII);
        // The hit text must appear, and its first and last positions must be equal, so it appears
        // exactly once.
        assertTrue(view, view.indexOf(hit) >= 0 && view.indexOf(hit) == view.lastIndexOf(hit));
    }
}
