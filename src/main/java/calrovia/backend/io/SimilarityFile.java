package calrovia.backend.io;

import calrovia.backend.BackendException;
import calrovia.backend.InputSequenceSource;
import calrovia.backend.MassAligner;
import calrovia.backend.SequenceFilter;
import calrovia.backend.TaskListener;
import calrovia.backend.aligning.Transformator;
import calrovia.data.AlignmentScore;
import calrovia.data.Alphabet;
import calrovia.data.InputSequence;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

/**
 * Provides read access to a similarity matrix stored in a binary file, so that
 * the matrix can be processed row by row.
 *
 */
public class SimilarityFile {

    private final SimFileReader reader;

    private final File simFile;


    /**
     * Opens the file only to read the header, then closes it. The header stays available, and
     * every reader created later reopens the file.
     */
    public SimilarityFile(File simFile) throws BackendException {
        reader = new SimFileReader(simFile);
        reader.close();
        this.simFile = simFile;
    }


    public SimilarityFileHeader getHeader() {
        return reader.getHeader();
    }


    /**
     * Checks if the simFile can be consumed to create a matrix. Note that this
     * requires parsing the whole file, and returning false does not give an idea
     * which part it caused trouble.
     *
     * @return whether the rows of the file are consistent
     */
    public boolean isInternallyValid() throws BackendException {
        // Only the rows are read, so no input sequences are needed.
        MassAligner readingAligner = getReadingMassAligner(Collections.<InputSequence>emptyList());
        short[] row = readingAligner.getNextSimilaritiesMatrixRow();

        // A valid file has numberOfSequences rows whose lengths fall by one each time, down to an
        // empty last row. For example, n = 3 gives rows of 2, 1 and 0 entries. n = 0 gives no rows
        // and counts as valid.
        int rowNumber = 0;
        int rowLen = row == null ? 0 : row.length;
        boolean expNextNull = (row == null);
        while (row != null) {

            if(expNextNull) {
                return false;
            }

            if(row.length != rowLen) {
                return false;
            }

            for(short s : row) {
                // Every similarity must lie in 0..10000 inclusive.
                if(s < 0 || s > 10000) {
                    return false;
                }
            }

            row = readingAligner.getNextSimilaritiesMatrixRow();
            // After the empty row, the next read must return null.
            expNextNull = (rowLen == 0);
            ++rowNumber;
            --rowLen;
        }

        if(!expNextNull) {
            return false;
        }

        return true;
    }


    public MassAligner getReadingMassAligner(List<InputSequence> inputSeqs) throws BackendException {
        return new ReadingDiskAligner(simFile, inputSeqs);
    }


    /**
     * The file holds a serialized header followed by raw rows of 2-byte values. There are
     * numberOfSequences rows, with lengths n-1 down to 0.
     */
    static class SimFileReader {

        // Streams for reading the file
        private BufferedInputStream in;
        private int nextMainSeq;
        private final String absoluteFilename;
        private SimilarityFileHeader readHeader = null;
        private ObjectInputStream objectIn;

        /**
         * Opens the given similarity file and reads its header.
         *
         * @param simFile the file to open
         */
        SimFileReader(File simFile) throws BackendException {
            assert (simFile != null);
            absoluteFilename = simFile.getAbsolutePath();

            try {

                // Initialize streams
                FileInputStream fileIn = new FileInputStream(simFile);
                in = new BufferedInputStream(fileIn);
                objectIn = openHeaderStream(in);

                // Read the header
                readHeader = (SimilarityFileHeader) objectIn.readObject();

            } catch (ObjectStreamException e) {
                // Closing on failure releases the file handle before the exception propagates.
                close();
                throw new BackendException("The file " + absoluteFilename + " is not a valid similarity file: " + e.toString(), e);
            } catch (Exception e) {
                close();
                throw new BackendException("The file " + absoluteFilename + " could not be opened", e);
            }

            // nextMainSeq is both the index of the next row and its number of values.
            nextMainSeq = readHeader.numberOfSequences - 1;

            assert (readHeader != null);
        }


        SimilarityFileHeader getHeader() {
            return readHeader;
        }


        /**
         * Creates an object stream that only resolves classes of the program
         * itself and of the Java platform, as found in similarity file headers.
         */
        private static ObjectInputStream openHeaderStream(InputStream source) throws IOException {
            return new ObjectInputStream(source) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Array names such as "[[Lcalrovia.X;" are reduced to their element class
                    // before the check. Primitive arrays such as "[S" are resolved directly. Only
                    // calrovia.* and java.* classes are accepted.
                    String name = desc.getName();
                    int dims = 0;
                    while (dims < name.length() && name.charAt(dims) == '[') {
                        dims++;
                    }
                    String element = name.substring(dims);
                    if (dims > 0) {
                        if (element.startsWith("L") && element.endsWith(";")) {
                            element = element.substring(1, element.length() - 1);
                        } else {
                            return super.resolveClass(desc);
                        }
                    }
                    if (!element.startsWith("calrovia.") && !element.startsWith("java.")) {
                        throw new InvalidClassException(name, "unexpected class in similarity file");
                    }
                    return super.resolveClass(desc);
                }
            };
        }


        /**
         * Returns the next row available in the file, or null if all rows have
         * been read. Each row is one entry shorter than the previous one; the
         * last row is empty.
         */
        short[] getNextRow() throws BackendException {
            if (nextMainSeq < 0) {
                close();
                return null;
            }
            try {

                // Two bytes per value; for example, nextMainSeq 4 reads 8 bytes and yields 4
                // shorts.
                int lengthOfNextRow = nextMainSeq * 2; // row length is implicitly given by nextMainSeq value stored

                byte[] bytes = new byte[lengthOfNextRow];
                // A single read call is made. A shorter result is reported as an unexpected end of
                // file.
                int bytesRead = in.read(bytes); // Reads the bytes of the next row

                if (bytesRead != lengthOfNextRow) {
                    throw new BackendException("An error occurred while reading the similarity values from " + absoluteFilename
                            + ": The file ended unexpectedly at row " + nextMainSeq);
                }

                nextMainSeq--;

                return Converter.bytesToShorts(bytes);

            } catch (IOException e) {
                throw new BackendException("An error occurred while reading the similarity values from " + absoluteFilename, e);
            }
        }


        /**
         * Closes and frees all streams used.
         */
        void close() {
            // Setting -1 makes every later getNextRow return null.
            nextMainSeq = -1;

            try {
                if (objectIn != null) {
                    objectIn.close();
                    objectIn = null;
                }

                if (in != null) {
                    in.close();
                    in = null;
                }
            } catch (IOException e) {
                // Errors on close are printed, not thrown.
                e.printStackTrace();
            }
        }


        void skipRows(int rows) {

            // Skipping past the empty last row closes the reader. For example, nextMainSeq 2
            // allows at most 2 rows to be skipped.
            if (nextMainSeq - rows < 0) {
                nextMainSeq = -1;
                close();
            } else {
                try {
                    // Skipped through the buffered stream, which may already hold bytes read ahead
                    long bytesToSkip = 0;
                    // For example, nextMainSeq 5 and rows 2 skip 10 + 8 = 18 bytes, leaving
                    // nextMainSeq at 3.
                    for (int i = 0; i < rows; i++) {
                        bytesToSkip += 2 * nextMainSeq;
                        nextMainSeq--;
                    }
                    while (bytesToSkip > 0) {
                        // skip may skip fewer bytes than asked, so it is repeated until the total
                        // is reached.
                        bytesToSkip -= in.skip(bytesToSkip);
                    }
                } catch (IOException e) {
                    // After a read error the reader is closed, and later rows come back as null.
                    close();
                }
            }

        }
    }


    /**
     * A MassAligner that serves the similarities stored in a file instead of computing them.
     */
    private static final class ReadingDiskAligner implements MassAligner {

        private final File simFile;
        private final SimFileReader rowsReader;
        private List<InputSequence> inputSeqs;
        private List<InputSequence> sequences = null;
        private final int numOfSeqs;
        private boolean endOfFileReached = false;


        private ReadingDiskAligner(File simFile, List<InputSequence> inputSeqs) throws BackendException {
            assert (simFile != null);
            assert (inputSeqs != null);

            this.simFile = simFile;
            this.inputSeqs = inputSeqs;
            // This reader streams the rows. getSimilaritiesMatrix opens a separate one, so it does
            // not move this position.
            rowsReader = new SimFileReader(simFile);
            numOfSeqs = rowsReader.getHeader().numberOfSequences;
        }


        public short[][] getSimilaritiesMatrix() {

            try {
                SimFileReader matrixReader = new SimFileReader(simFile);
                short[][] matrix = new short[numOfSeqs][];

                // The longest row comes first and is stored last. matrix[i] holds i values, so
                // matrix[0] is empty.
                for (int i = numOfSeqs - 1; i >= 0; i--) {
                    matrix[i] = matrixReader.getNextRow();
                }

                matrixReader.close();

                return matrix;

            } catch (BackendException e) {
                // A read failure yields null rather than an exception.
                return null;
            }

        }


        public short[] getNextSimilaritiesMatrixRow() throws BackendException {

            // Once the end is reached, this always returns null, even if the reader were reopened.
            if (endOfFileReached) {
                return null;
            }

            short[] row = rowsReader.getNextRow();

            if (row == null) {
                endOfFileReached = true;
                rowsReader.close();
            }

            return row;
        }


        /**
         * Reading stored rows reports no progress, so listeners are ignored.
         */
        public void addTaskListener(TaskListener listener) {
            // ignore
        }


        public void removeTaskListener(TaskListener listener) {
            // ignore
        }


        /**
         * {@inheritDoc}
         *
         */
        public void skipRows(int rows) {
            rowsReader.skipRows(rows);
        }


        /**
         * Use the original info about the transformator and mass aligner and the
         * current sequences to setup our own mass aligner and to get all stuff
         * that we need.
         *
         * Note that we have to recompute everything, but we use the saved similarity
         * matrix afterwards.
         *
         */
        public List<InputSequence> getSequences() throws BackendException {
            // Computed once on first use and cached.
            if (sequences == null) {
                SimilarityFileHeader header = rowsReader.getHeader();
                assert (header != null);

                SequenceFilter filter      = header.sequenceFilter;
                Alphabet       alph        = filter.getAlphabet();
                AlignmentScore score       = header.alignmentScore;
                // Applies the stored filter, so the result matches the sequences the file was
                // computed for.
                InputSequenceSource reader = new ListReader(inputSeqs, filter);
                Transformator  trans       = header.transformator.createTransformator(alph, reader);
                MassAligner    aligner     = header.massAligner.createAligner(trans, score);

                // Note that this sequence list may be different from our original one
                // because the filter may have pruned some tags away.
                sequences = aligner.getSequences();
            }

            // Callers get a read-only view of the cached list.
            return Collections.unmodifiableList(sequences);
        }
    }
}
