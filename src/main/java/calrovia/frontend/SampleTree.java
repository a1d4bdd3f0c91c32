/*
 * Wraps samples, sample runs, clusters and sequences into a tree of nodes, each holding its domain
 * object and a Type tag. The constructor builds the whole subtree eagerly and recursively, so a
 * new root snapshot must be made after the data changes. SampleTreeModel exposes these nodes to a
 * JTree and treats a null child list as a leaf.
 */
package calrovia.frontend;

import calrovia.data.Cluster;
import calrovia.data.InputSequence;
import calrovia.data.MutableBlastHitCluster;
import calrovia.data.Sample;
import calrovia.data.SampleRun;
import calrovia.data.Sequence;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class SampleTree
{
	private Type type;
	private Object content;

	private List<SampleTree> children;

	/**
	 * Children depend on the type: the root lists samples; a sample lists its runs, or its
	 * sequences when it has no runs; a run lists clusters; a cluster lists sequences. SEQ and
	 * IDSEQ nodes keep null children.
	 */
	SampleTree(Object content, Type type)
	{
		this.content = content;
		this.children = null;
		this.type = type;

		switch (type)
		{
			case ROOT:
				if (content != null)
				{
					assert content instanceof List;
					List<? extends Sample> l = (List) content;

					children = new Vector<SampleTree>(l.size());
					for (Sample s : l)
					{
						children.add(new SampleTree(s, Type.SAMPLE));
					}
				}
				break;
			case SAMPLE:
				Sample s;
				{
					assert content instanceof Sample;
					s = (Sample) content;

					if (s.getSampleRuns().size() > 0)
					{
						children = new Vector<SampleTree>(s.getSampleRuns().size());
						for (SampleRun r : s.getSampleRuns())
						{
							children.add(new SampleTree(r, Type.SAMPLE_RUN));
						}
						// This break leaves the switch, so samples with runs skip the sequence
						// listing below.
						break;
					}
				}

				children = new Vector<SampleTree>(s.getSequences().size());
				for (Iterator i = s.getSequences().iterator(); i.hasNext();)
				{
					Sequence seq = (InputSequence) i.next();
					children.add(new SampleTree(seq, Type.SEQ));
				}
				break;
			case SAMPLE_RUN:
				SampleRun r;
				{
					assert content instanceof SampleRun;
					r = (SampleRun) content;
				}
				{
					children = new Vector<SampleTree>(r.getClusters().size());
					for (Iterator i = r.getClusters().iterator(); i.hasNext();)
					{
						// Cluster elements must be MutableBlastHitCluster and sequence elements
						// InputSequence, or these casts throw ClassCastException.
						Cluster c = (MutableBlastHitCluster) i.next();
						children.add(new SampleTree(c, Type.CLUSTER));
					}
					break;
				}

			case CLUSTER:
				Cluster c;
				{
					assert content instanceof Cluster;
					c = (Cluster) content;
				}
				children = new Vector<SampleTree>(c.getNumberOfUniqueSequences());
				for (Iterator i = c.getSortedSequences().iterator(); i.hasNext();)
				{
					Sequence seq = (InputSequence) i.next();
					// The cluster's representative sequence is tagged IDSEQ and the others SEQ.
					children.add(new SampleTree(seq, c.getRepresentative().equals(seq) ? Type.IDSEQ : Type.SEQ));
				}
				break;

			case IDSEQ:
			case SEQ:

				assert content instanceof InputSequence;
				break;
		}

	}

	public List<SampleTree> getChildren()
	{
		return children;
	}

	public Object getContent()
	{
		return content;
	}

	public Type getType()
	{
		return type;
	}

	public String toString()
	{
		return content.toString();
	}


	public static enum Type
	{
		ROOT,
		SAMPLE,
		SAMPLE_RUN,
		CLUSTER,
		IDSEQ,
		SEQ
	}
}
