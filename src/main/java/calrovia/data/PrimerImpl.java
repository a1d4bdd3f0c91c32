/*
 * Represents a named primer whose pattern is a regular expression, and tests for or strips that
 * pattern at the start or end of a sequence. setPattern stores the expression and compiles two
 * anchored variants, one at the input start and one at the input end. matches and cutOffMatchFrom
 * pick one of them by their front flag. The compiled patterns are transient, so readObject
 * rebuilds them from the stored expression after deserialization. Equality and hashing use only
 * the id.
 */
package calrovia.data;

import calrovia.data.stringize.ToStringMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PrimerImpl implements MutablePrimer {

    private static final long serialVersionUID = 23256L;
    /**
     * Stays VOID_ID until setPrimerId assigns an id.
     */
    private int id = Primer.VOID_ID;
    private String name;
    private String regexp;
    /**
     * Derived from regexp by setPattern; both this and the end pattern are rebuilt rather than
     * serialized.
     */
    private transient Pattern front;
    private transient Pattern end;


    public PrimerImpl() {
        // The pattern ".*" matches any sequence, including the empty one, at either end.
        this(Primer.VOID_ID, "", ".*");
    }
    
    public PrimerImpl(int id, String name, String regexp){
        setPrimerId(id);
        setName(name);
        setPattern(regexp);
    }

    @Override
    public int getPrimerId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPattern() {
        return regexp;
    }

    
    @Override
    public void setName(final String name) {
        this.name = name;
    }

    @Override
    public void setPattern(final String regexp) {
        this.regexp = regexp;
        // The non-capturing group keeps alternation inside the anchor: for the pattern A|C,
        // \A(?:A|C) anchors both choices, while \AA|C would anchor only A.
        front = Pattern.compile("\\A(?:" + regexp + ")"); // searching for sequences starting with this pattern means finding matches starting at position 0
        end = Pattern.compile("(?:" + regexp + ")\\z"); // additionally ensure the occurrence of pattern stops at end of sequence
    }

    
    @Override
    public void setPrimerId(int id) {
        this.id = id;
    }

    @Override
    public boolean matches(String s, boolean front) {
        assert this.front != null;
        assert end != null;
    	Matcher match;
        if(front){
            match = this.front.matcher(s);
        } else{
            match = end.matcher(s);
        }
    	// find is used rather than matches because the anchor fixes only one end, and the sequence
    	// may continue past the primer site.
    	return match.find();
    }


    @Override
    public String cutOffMatchFrom(String s, boolean front) {
        if(front){
            final Matcher matcher = this.front.matcher(s);
            if(matcher.find()){
                assert matcher.start() == 0;
                // The match starts at 0, so its end index equals the site length; e.g. pattern
                // "AC" on "ACGT" ends at 2, leaving "GT".
                final int primerSiteLength= matcher.end();
                return s.substring(primerSiteLength);
            } else{
                return s;
            }
        } else{
            final Matcher matcher = end.matcher(s);
            if(matcher.find()){
                // find scans from the left, so the leftmost start that still reaches the end wins,
                // and the longest matching suffix is removed; e.g. "GT" on "ACGT" spans 2 to 4, so
                // 2 characters go and "AC" remains.
                final int primerSiteLength= matcher.end()-matcher.start();
                return s.substring(0, s.length()-primerSiteLength);
            } else{
                return s;
            }
        }
    }

    @Override
    public String toString() {
        return getView(ToStringMode.ASCII);
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return name;
    }

    @Override
    public String getView(ToStringMode mode) {
        return mode.heading("Primer " + name + " (ID: " + id + ")")
                + mode.emph("Pattern: ") + regexp + mode.endl ;
    }
    @Override
    public Primer unmodifiableView() {
        return UnmodifiableViewCreator.createProxy(Primer.class, this);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        // Compares the exact class, so a subclass instance never equals a PrimerImpl even when the
        // ids match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PrimerImpl other = (PrimerImpl) obj;
        if (this.id != other.id) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 53 * hash + this.id;
        return hash;
    }
    
    /**
     * Recompiles the transient patterns after default deserialization; a stream without a regexp
     * is rejected instead of leaving the patterns null.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
        in.defaultReadObject();
        if(regexp == null){
            throw new IllegalArgumentException("regexp in serialized Primer was null");
        }
        setPattern(regexp);
    }
    
}
