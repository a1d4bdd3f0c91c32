/*
 * Adds setters for the name, pattern and id to Primer, plus an unmodifiable view.
 */
package calrovia.data;

public interface MutablePrimer extends Primer, UnmodifiablyViewable<Primer>{
    public void setName(final String name);

    public void setPattern(final String pattern);

    void setPrimerId(final int id);
}
