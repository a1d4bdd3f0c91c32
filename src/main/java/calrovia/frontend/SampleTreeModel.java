/*
 * Backs a JTree with a SampleTree snapshot of a list of samples loaded through SampleDao. setData
 * stores the list; refreshData then reloads every sample with its dependencies and rebuilds the
 * root, while refreshView rebuilds from the stored list without touching the database. Both
 * replace the root on the calling thread and then notify listeners on the Swing event thread with
 * a structure change at the root. The path helpers search the current root by sample or run id.
 */
package calrovia.frontend;

import calrovia.backend.persistence.SampleDao;
import calrovia.data.MutableSample;
import calrovia.data.Sample;
import calrovia.data.SampleRun;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import org.springframework.beans.factory.annotation.Required;

/**
 *
 * A tree model that represents the contents of a collection of samples.
 * 
 */
public class SampleTreeModel implements TreeModel {

	private SampleDao sampleDao;
	private StatusDisplay statusDisplay;
	
	private SampleTree root;
	private List<Sample> samples = new Vector<Sample>();
	private CopyOnWriteArrayList<TreeModelListener> listeners = new CopyOnWriteArrayList<TreeModelListener>();

	@Required
	public void setSampleDao(SampleDao dao)
	{
		this.sampleDao = dao;
	}
	
	@Required
	public void setStatusDisplay(StatusDisplay statusDisplay)
	{
		this.statusDisplay = statusDisplay;
	}

	


	/**
	 * Not thread safe.
	 */
	public void setData(List<? extends Sample> samples)
	{
		// A null list is ignored, and an empty one skips the database and just rebuilds an empty
		// root.
		if (samples == null)
			return;
		
		this.samples = new Vector<Sample>(samples);
		if (!this.samples.isEmpty())
			refreshData();
		else
			refreshView();
	}

	public void refreshData()
	{	
		statusDisplay.setWorking(true);

		// refresh data
		Vector<Sample> newS = new Vector<Sample>(samples.size());
		// Samples the DAO no longer returns are dropped. The first exception reports an error and
		// returns before samples or root are replaced.
		for (Sample s : samples)
		{
			try
			{
				MutableSample updatedS = sampleDao.getSampleIncludingDependencies(s.getSampleId());
				if (updatedS != null)
					newS.add(updatedS);
			}
			catch (Exception ex) {
				statusDisplay.reportError("Error retrieving sample data", ex);
				statusDisplay.setWorking(false);
				return;
			}
		}
		samples = newS;
		
		final Vector<SampleTree> changed;
                {
                    
                root = new SampleTree(newS, SampleTree.Type.ROOT);
                changed = new Vector<SampleTree>();
                changed.add(root);
                }

		// Listeners run later on the event thread. The event path holds only the new root, which
		// tells the tree to reload everything.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                for (TreeModelListener tl : listeners)
                    tl.treeStructureChanged(new TreeModelEvent(this, changed.toArray()));
			}
		});
		statusDisplay.setWorking(false);
	}

	/**
	 * like above, but does not hit the DB
	 */
	public void refreshView() {
		root = new SampleTree(samples, SampleTree.Type.ROOT);

		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
                for (TreeModelListener tl : listeners)
                    tl.treeStructureChanged(new TreeModelEvent(this, new Object[] { SampleTreeModel.this.root }));
			}
		});
	}
	
	public List<Sample> getShownSamples()
	{
		return samples;
	}
	
	public TreePath getPathToSample(Sample s)
	{
		SampleTree sNode = null;
		for (SampleTree n : root.getChildren())
		{
			assert n.getType() == SampleTree.Type.SAMPLE;
			// Matches by sample id; a hit yields the two-element path root, sample.
			if (((Sample)n.getContent()).getSampleId() == s.getSampleId())
			{
				sNode = n;
				break;
			}
		}
		
		return sNode != null ?
			new TreePath(new Object[] {root, sNode}) :
			new TreePath(new Object[0]);

	}

	public TreePath getPathToSampleRun(SampleRun r)
	{
		for (SampleTree sample : root.getChildren())
		{
			for (SampleTree run : sample.getChildren())
			{
				// samples without runs list their sequences instead
				if (run.getType() != SampleTree.Type.SAMPLE_RUN)
					continue;
				// Runs match by id, and a hit yields the three-element path root, sample, run.
				if (((SampleRun)run.getContent()).getSampleRunId() == r.getSampleRunId())
				{
					return new TreePath(new Object[] { root, sample, run });
				}
			}
		}

		return new TreePath(new Object[0]);
	}
	
	// TreeModel interface implementation
	
	@Override
	public Object getRoot() {
		return root;
	}

	@Override
	public Object getChild(Object parent, int index) {
		return ((SampleTree) parent).getChildren().get(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return ((SampleTree) parent).getChildren().size();
	}

	@Override
	public boolean isLeaf(Object node) {
		// Only nodes with null children are leaves. A sample with no runs and no sequences has an
		// empty list, so it counts as an expandable node with zero children.
		return ((SampleTree) node).getChildren() == null;
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return ((SampleTree) parent).getChildren().indexOf(child);
	}

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		// The copy-on-write list lets the event-thread loops iterate while listeners are added or
		// removed elsewhere; addIfAbsent keeps one registration per listener.
		listeners.addIfAbsent(l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		listeners.remove(l);		
	}

}
