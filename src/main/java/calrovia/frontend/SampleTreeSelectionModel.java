package calrovia.frontend;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/*
 * Selection model that keeps at most one selected path:
 * of several paths only the last one is selected.
 */
public class SampleTreeSelectionModel extends DefaultTreeSelectionModel
{
	/**
	 * Keeps at most one selected path: adding a path replaces the current selection instead of
	 * extending it.
	 */
	public SampleTreeSelectionModel()
	{

	}

	@Override
	public void addSelectionPath(TreePath path)
	{
		super.setSelectionPath(path);
	}

	@Override
	public void addSelectionPaths(TreePath[] pPaths)
	{
		setSelectionPaths(pPaths);
	}

	@Override
	public void setSelectionPaths(TreePath[] pPaths)
	{
		TreePath[] array;
		// Of several paths, only the last one is kept; an empty array clears the selection.
		if (pPaths.length > 0)
			array = new TreePath[] {pPaths[pPaths.length-1]};
		else
			array = new TreePath[0];

		super.setSelectionPaths(array);
	}
}
