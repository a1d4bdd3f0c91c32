/*
 * Builds shared taxon nodes, each a name plus a parent, from a root-to-leaf list of names, and
 * renders a node's full path. fromNames consumes names from the end recursively, so the parent
 * chain exists before the leaf. It then looks the leaf up in a static cache keyed by trimmed name
 * and then by parent, so repeated paths yield the same instance. The Systematic placeholder
 * constants are created through this same cache. Full names and name lists are rebuilt by walking
 * parents up to the root.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 *
 * This locally stored copy of taxon objects has two advantages:
 * <ol>
 * <li>The hierarchical relationship in the UI can be obtained at low cost.</li>
 * <li>The size of stored objects is small.
 * </ol>
 */
public final class SystematicImpl implements Systematic {

    public static Systematic fromNames(final String... names){
        return SystematicImpl.fromNames(Arrays.asList(names));
    }

    public static Systematic fromNames(final List<String> names){
        // Copies into a deque because the recursive overload removes elements; the caller's list
        // is left intact.
        return SystematicImpl.fromNames(new ArrayDeque<>(names));
    }

    public static Systematic fromNames(final Deque<String> names) {
        // An empty input yields null, which serves as the parent of a root taxon and as a key in
        // the inner map.
        if (names.size() == 0) {
            return null;
        } else {
            // Example: ["A", "B"] removes "B" and recurses on ["A"], which removes "A" and
            // recurses on [] to get null. So A is built with a null parent, then B with parent A.
            final String lastName = names.removeLast().trim();
            final Systematic parent = fromNames(names);
            if(cachedTaxons.get(lastName) == null){
                cachedTaxons.put(lastName, new HashMap<Systematic, Systematic>(3));
            }
            final Systematic cached = cachedTaxons.get(lastName).get(parent);
            final Systematic result = cached != null ? cached : new SystematicImpl(lastName, parent);
            // Runs even on a cache hit, putting back the same instance.
            cachedTaxons.get(lastName).put(parent, result);
            return result;
        }
    }

    /**
     * The outer key is the taxon name, and the inner key is the parent node (null for roots). So
     * the same name under different parents gives distinct nodes.
     */
    private static final Map<String, Map<Systematic, Systematic>> cachedTaxons = new HashMap<>(117);
    private final String name;
    private final Systematic parent;

    private SystematicImpl(String name, Systematic parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullName() {
    	return getFullName(DEFAULT_SEPARATOR);
    }
    
    @Override
    public String getFullName(String separator) {
        // Recurses up to the root; e.g. B under root A with separator "/" gives "A/B".
        return parent == null ? name : parent.getFullName(separator) + separator + name;
    }

    @Override
    public Systematic getParent() {
        return parent;
    }

    @Override
    public List<String> getFullNameAsList(){
        // The root starts a fresh LinkedList and each level appends its own name, so names come
        // out root first and each call returns a new list.
        final List<String> result = parent == null ? new LinkedList<String>() : parent.getFullNameAsList();
        result.add(name);
        return result;
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return getName();
    }

    @Override
    public String getView(ToStringMode mode) {
        return this.getFullName(mode.rightarrow);
    }

    @Override
    public String toString() {
    	return getView(ToStringMode.ASCII);
    }

    @Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		SystematicImpl taxon = (SystematicImpl) o;

		if (name != null ? !name.equals(taxon.name) : taxon.name != null) return false;
		// Parent comparison recurses to the root, so two nodes are equal only if their full paths
		// match name by name.
		if (parent != null ? !parent.equals(taxon.parent) : taxon.parent != null) return false;

		return true;
	}

    @Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (parent != null ? parent.hashCode() : 0);
		return result;
	}
}
