/*
 * Factory contract giving an expandable tree view for one sample run and BLAST hit type.
 */
package calrovia.frontend.systematicstree;

import calrovia.data.BlastHit;
import calrovia.data.SampleRun;

public interface SystematicsTreeViewBuilder {
    ExpandableAndCollapsableTreeView getSystematicsTreeViewFor(SampleRun run, BlastHit.Type type);
}
