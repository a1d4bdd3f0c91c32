/*
 * Checks input sequences for length, allowed symbols and primer matches, optionally retrying on
 * the reversed string, and produces a copy with the barcode extracted, primer sites cut and the
 * length truncated. The Builder gathers optional settings, requires an alphabet and maps unset
 * numbers to sentinel values; the constructor then turns off flags whose primers are missing.
 * applyTo runs doIsValid on the forward string and, if allowed, on its reversal. It then either
 * returns the input unchanged when nothing would alter it, or builds a new sequence that carries
 * the barcode and a reversed flag. The compiled symbol pattern is transient and is rebuilt in
 * readObject.
 */
package calrovia.backend.io;

import calrovia.backend.SequenceFilter;
import calrovia.data.Alphabet;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.Primer;
import calrovia.data.stringize.ToStringMode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.regex.Pattern;

public final class DefaultSequenceFilter implements SequenceFilter {

    static final long    serialVersionUID = 2365L;
    private final Alphabet alphabet;
    /**
     * Matches a string only if every character is one of the alphabet's symbols; the empty string
     * also matches.
     */
    private transient Pattern alphabetPattern;
    private final Primer primerA;
    private final Primer primerB;
    private final boolean tryReversed;
    /**
     * A value of -1 means no bound; the minimum check needs no special case because every length
     * is at least -1.
     */
    private final int minimumLength;
    private final int maximumLength;
    /**
     * -1 disables truncation; any other value is the number of characters kept.
     */
    private final int truncateAfterLength;
    private final boolean requireBothPrimers;
    private final  boolean removePrimerSites;
    /**
     * 0 means no barcode; the constructor turns any value below 1 into 0.
     */
    private final int barcodeLength;
    private final boolean barcodeBeforeStartPrimer;

    /**
     * Builder for default sequence filters.
     */
    public final static class Builder {
        /**
         * Every setting starts unset or false; build() converts unset numbers into the filter's
         * sentinels.
         */
        private Alphabet alphabet = null;
        private Integer truncateAfterLength = null;
        private Integer minimumLength = null;
        private Integer maximumLength = null;
        private Primer primerA = null;
        private Primer primerB = null;
        private boolean requireBothPrimers = false;
        private boolean removePrimerSites = false;
        private Integer barcodeLength = null;
        private boolean barcodeBeforeStartPrimer = false;
        private boolean tryReversed = false;

        public Builder withTruncateAfterLength(Integer truncateAfterLength) {
            this.truncateAfterLength = truncateAfterLength;
            return this;
        }

        public Builder withMinimumLength(Integer minimumLength) {
            this.minimumLength = minimumLength;
            return this;
        }

        public Builder withMaximumLength(Integer maximumLength) {
            this.maximumLength = maximumLength;
            return this;
        }

        public Builder withAlphabet(Alphabet alphabet) {
            this.alphabet = alphabet;
            return this;
        }

        public Builder withPrimerA(Primer primerA) {
            this.primerA = primerA;
            return this;
        }

        public Builder withPrimerB(Primer primerB) {
            this.primerB = primerB;
            return this;
        }

        public Builder withRemovePrimerSites(boolean removePrimerSites) {
            this.removePrimerSites = removePrimerSites;
            return this;
        }

        public Builder withBarcodeOfLength(Integer barcodeLength) {
            this.barcodeLength = barcodeLength;
            return this;
        }

        public Builder withBarcodeBeforeStartPrimer(boolean b) {
            this.barcodeBeforeStartPrimer = b;
            return this;
        }

        public Builder withRequireBothPrimers(boolean requireBothPrimers) {
            this.requireBothPrimers = requireBothPrimers;
            return this;
        }

        public Builder withTryReversed(boolean tryReversed) {
            this.tryReversed = tryReversed;
            return this;
        }

        public Integer getMaximumLength() {
            return maximumLength;
        }

        public Integer getMinimumLength() {
            return minimumLength;
        }

        public Integer getTruncateAfterLength() {
            return truncateAfterLength;
        }

        public Alphabet getAlphabet() {
            return alphabet;
        }

        public Primer getPrimerA() {
            return primerA;
        }

        public Primer getPrimerB() {
            return primerB;
        }

        public boolean isTryReversed() {
            return tryReversed;
        }

        public boolean isRemovePrimerSites() {
            return removePrimerSites;
        }

        public Integer getBarcodeLength() {
            return barcodeLength;
        }

        public boolean isBarcodeBeforeStartPrimer() {
            return barcodeBeforeStartPrimer;
        }

        public boolean isRequireBothPrimers() {
            return requireBothPrimers;
        }

        /**
         * @return fully initialized DefaultSequenceFilter
         * @throws IllegalStateException if alphabet is null
         */
        public DefaultSequenceFilter build() {
            // Unset maximum, minimum and truncation lengths become -1 and an unset barcode length
            // becomes 0. The constructor takes maximumLength before minimumLength.
            if (alphabet == null) {
                throw new IllegalStateException("Alphabet is required");
            }
            return new DefaultSequenceFilter(
                                                    alphabet,
                                                    maximumLength == null ? -1 : maximumLength,
                                                    minimumLength == null ? -1 : minimumLength,
                                                    primerA,
                                                    primerB,
                                                    removePrimerSites,
                                                    barcodeLength == null ? 0 : barcodeLength,
                                                    barcodeBeforeStartPrimer,
                                                    requireBothPrimers,
                                                    truncateAfterLength == null ? -1 : truncateAfterLength,
                                                    tryReversed
            );
        }
    }

    /**
     *
     * @param alphabet alphabet allowed for sequences.
     * @param maximumLength maximum length of the full sequence, -1 if unbounded
     * @param minimumLength minimun length of the full sequence, -1 if unbounded
     * @param primerA the start primer.
     * If null is given, no primer matching for the start of a sequence is performed.
     * @param primerB the end primer.
     * If null is given, no primer is expected at the sequence end.
     * @param removePrimerSites if primerA and/or primerB is not null and this variable is true, the parts of the sequence
     * matching primerA and/or primerB with respect to matching direction (see parameters of Primer#matches) is cut off
     * from the filtered sequence.
     * @param barcodeLength if positive, the number of barcode bases expected at the sequence start, or after the
     * start primer if one is given and the barcode is not expected before it
     * @param barcodeBeforeStartPrimer if true, the barcode is expected in front of the start primer
     * @param requireBothPrimers if true, both primers are required to match, otherwise matching one is enough.
     * @param truncateAfterLength if non-negative, the maximum length of the sequence after matching and primer removal.
     * Longer sequences are cut on right end.
     * @param tryReversed if true, the reversed sequence is tried when the forward sequence does not match
     */
    public DefaultSequenceFilter(final Alphabet alphabet, int maximumLength, int minimumLength, final Primer primerA, final Primer primerB, boolean removePrimerSites, int barcodeLength, boolean barcodeBeforeStartPrimer, boolean requireBothPrimers, int truncateAfterLength, boolean tryReversed) {
        this.alphabet = alphabet;
        // The symbols go verbatim into a regex character class with a possessive star, so they
        // must be characters that are literal inside brackets.
        this.alphabetPattern = Pattern.compile("[" + new String(this.alphabet.getAlphabet()) + "]*+");
        this.maximumLength = maximumLength;
        this.minimumLength = minimumLength;
        this.primerA = primerA;
        this.primerB = primerB;
        // Primer removal and the both-primers requirement are switched off when the primers they
        // need are absent, so the later code can test these flags alone.
        this.removePrimerSites = removePrimerSites && ((primerA != null) || (primerB != null));
        // Example: -5 or 0 both become 0, which disables all barcode handling in applyTo.
        this.barcodeLength = barcodeLength < 1 ? 0 : barcodeLength;
        this.barcodeBeforeStartPrimer = barcodeBeforeStartPrimer;
        this.requireBothPrimers = requireBothPrimers && (primerA != null) && (primerB != null);
        this.truncateAfterLength = truncateAfterLength;
        this.tryReversed = tryReversed;

    }


    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // The pattern is not serialized, so it is recompiled once the default fields are restored;
        // otherwise doIsValid would meet a null pattern.
        alphabetPattern = Pattern.compile("[" + new String(alphabet.getAlphabet()) + "]*+");
    }

    private boolean doIsValid(String s) {
        // Checks run in order: length range, alphabet, then primers. With minimumLength 50, a
        // 40-character string fails whatever its primers.
        boolean result = s.length() >= minimumLength;
        if (maximumLength != -1) {
            result = result && s.length() <= maximumLength;
        }
        result = result && alphabetPattern.matcher(s).matches();
        // A barcode placed before the start primer is skipped before primer A is matched; primer B
        // is always matched against the full string. A string shorter than barcodeLength leaves
        // an empty site here and is rejected by applyTo.
        String primerASite = barcodeBeforeStartPrimer && barcodeLength > 0 ? s.substring(Math.min(barcodeLength, s.length())) : s;
        // When both are required, primer A must match in the forward direction and primer B in the
        // other; otherwise one match is enough. With no primers at all, the primer check passes.
        if (requireBothPrimers) {
            assert primerA != null && primerB != null;
            result = result && primerA.matches(primerASite, true);
            result = result && primerB.matches(s, false);
        } else {
            result = result && ((primerA == null && primerB == null) || (primerA != null && primerA.matches(primerASite, true)) || (primerB != null && primerB.matches(s, false)));
        }
        return result;
    }

    /**
     * Checks whether the given sequence matches. If reverse matching is
     * enabled, also checks the reverse sequence.
     */
    public boolean isValid(InputSequence s) {
        // Validity runs the full transformation, so a string passing doIsValid can still be
        // rejected here when its barcode does not fit.
        return applyTo(s) != null;
    }

    @Override
    public InputSequence applyTo(InputSequence s) {
        boolean valid = doIsValid(s.getString());
        String reversedSeq = null;
        if (!valid) {
            if (!tryReversed) {
                return null;
            }
            // The retry uses a plain character reversal of the string, not a complement.
            reversedSeq = new StringBuilder(s.getString()).reverse().toString();
            boolean revValid = doIsValid(reversedSeq);
            if (!revValid) {
                return null;
            }
        }
        // the sequence is valid
        boolean reversed = !valid;
        // Compares the original length, measured before any barcode or primer removal.
        boolean noTruncation = truncateAfterLength == -1 || s.getLength() <= truncateAfterLength;
        boolean barcode = barcodeLength > 0;
        // When no setting would change the sequence, the same instance is returned.
        if (!removePrimerSites&&!reversed&&noTruncation&&!barcode) {
            return s;
        }
        String seq = reversed ? reversedSeq : s.getString();
        String barcodeSeq = null;
        if (barcode) {
            // Here primer A is cut only to find where the barcode starts. With l = 30 and m = 25
            // the primer spans 5 characters, so the barcode is characters 5 up to 5 +
            // barcodeLength. It is deleted from the full string, which leaves the primer in place
            // for the removal step below.
            if (primerA != null&&!barcodeBeforeStartPrimer) {
                StringBuilder seqBuilder = new StringBuilder(seq);
                String seqWithoutAPrimer = primerA.cutOffMatchFrom(seq, true);
                int l = seq.length();
                int m = seqWithoutAPrimer.length();
                if (barcodeLength > m) {
                    return null;
                }
                barcodeSeq = seqWithoutAPrimer.substring(0, barcodeLength);
                seq = seqBuilder.delete(l - m, l - m + barcodeLength).toString();
            } else {
                // With no start primer, or with the barcode before it, the barcode is the leading
                // barcodeLength characters; a shorter string yields null.
                if (barcodeLength > seq.length()) {
                    return null;
                }
                barcodeSeq = seq.substring(0, barcodeLength);
                seq = seq.substring(barcodeLength);
            }
        }       
        // Primer cuts run after barcode removal, so a leading barcode is already gone when primer
        // A is matched again here.
        if (removePrimerSites) {
            if (primerA != null) {
                seq = primerA.cutOffMatchFrom(seq, true);
            }
            if (primerB != null) {
                seq = primerB.cutOffMatchFrom(seq, false);
            }
        }
        // Truncation applies to the final trimmed string and keeps its left end; with a limit of
        // 100 and 130 characters left, the first 100 remain.
        if (truncateAfterLength != -1 && seq.length() > truncateAfterLength) {
            seq = seq.substring(0, truncateAfterLength);
        }
        // The copy keeps the input's sample, ids and count, and it adds the reversed flag and the
        // barcode, which is null when there is none.
        return new InputSequenceImpl(s.getSample(), s.getInternalId(), s.getSeqId(), seq, s.getCount(), reversed, barcodeSeq);
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    @Override
    public String getShortView(ToStringMode mode) {
        return "length range, symbols, primers";
    }

    public String getView(ToStringMode mode) {
        // Null entries are left out of the list by mode.unorderedList.
        String minLen = minimumLength != -1 ? "Minimum length " + minimumLength : null;
        String maxLen = maximumLength != -1 ? "Maximum length " +maximumLength : null;
        String primerA = this.primerA != null ? "Start primer " + mode.emph(this.primerA.getName()) + " (" + this.primerA.getPattern()+")" : null;
        String primerB = this.primerB != null ?  "End primer " + mode.emph(this.primerB.getName())+" (" + this.primerB.getPattern()+")" : null;
        String both = this.primerA != null && this.primerB != null ? "Required "+ (requireBothPrimers ? "both primers" : "one primer")+" to match" : null;
        String truncLen = truncateAfterLength != -1 ? "Sequences truncated at base " +truncateAfterLength+"." : null;
        String removed = this.primerA == null && this.primerB == null ? null : removePrimerSites ? "Primer matching sites " + mode.strong("removed")+"." : "Primer matching sites " + mode.strong("not") + " removed.";
        String reverse = tryReversed ? "Also tried reverse sequences if forward did not match." : null;
        // The same wording is used whether the barcode sits before or after the start primer.
        String barcode = barcodeLength > 0 ? "The first " + barcodeLength + " bases were cut off as barcode sequence" : null;
        // Barcode placement is reported only when at least one primer is set.
        String barcodePosition = barcodeLength > 0 && (this.primerA != null || this.primerB != null) ? "Barcodes are expected "+(barcodeBeforeStartPrimer ? "before" : "after")+" the start primer." : null;
        return "Sequence filter settings:"+mode.unorderedList("Allowed symbols " + alphabet.getView(mode), minLen, maxLen, primerA, primerB, both,truncLen, removed, barcode, barcodePosition,  reverse);
    }

    public String toString() {
        return getView(ToStringMode.ASCII);
    }

    @Override
    public Alphabet getAlphabet() {
        return alphabet;
    }

    public Primer getStartPrimer() {
        return primerA;
    }

    public Primer getEndPrimer() {
        return primerB;
    }

    public boolean isRemovingPrimerSites() {
        return removePrimerSites;
    }

    public boolean isRequireBothPrimers() {
        return requireBothPrimers;
    }

    public int getMaximumLength() {
        return maximumLength;
    }


    public int getTruncateAfterLength() {
        return truncateAfterLength;
    }

    public int getBarcodeLength() {
        return barcodeLength;
    }

    public boolean isBarcodeBeforeStartPrimer() {
        return barcodeBeforeStartPrimer;
    }

    public boolean doesTryReversed() {
        return tryReversed;
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSequenceFilter that = (DefaultSequenceFilter) o;

        if (barcodeLength != that.barcodeLength) return false;
        if (barcodeBeforeStartPrimer != that.barcodeBeforeStartPrimer) return false;
        if (maximumLength != that.maximumLength) return false;
        if (minimumLength != that.minimumLength) return false;
        if (removePrimerSites != that.removePrimerSites) return false;
        if (requireBothPrimers != that.requireBothPrimers) return false;
        if (truncateAfterLength != that.truncateAfterLength) return false;
        if (tryReversed != that.tryReversed) return false;
        // alphabet is never null here, because the constructor already dereferences it to compile
        // the pattern.
        if (!alphabet.equals(that.alphabet)) return false;
        if (primerA != null ? !primerA.equals(that.primerA) : that.primerA != null) return false;
        if (primerB != null ? !primerB.equals(that.primerB) : that.primerB != null) return false;

        return true;
    }

    public int hashCode() {
        // Combines exactly the fields equals compares, so equal filters get equal hashes.
        int result = alphabet.hashCode();
        result = 31 * result + (primerA != null ? primerA.hashCode() : 0);
        result = 31 * result + (primerB != null ? primerB.hashCode() : 0);
        result = 31 * result + (tryReversed ? 1 : 0);
        result = 31 * result + minimumLength;
        result = 31 * result + maximumLength;
        result = 31 * result + truncateAfterLength;
        result = 31 * result + (requireBothPrimers ? 1 : 0);
        result = 31 * result + (removePrimerSites ? 1 : 0);
        result = 31 * result + barcodeLength;
        result = 31 * result + (barcodeBeforeStartPrimer ? 1 : 0);
        return result;
    }

}
