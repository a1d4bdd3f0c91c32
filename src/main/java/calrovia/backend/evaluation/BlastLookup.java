/*
 * Identifies clusters by sending each cluster's representative sequence to an external blast
 * program and reading back its XML report. lookup splits the clusters into batches. For each
 * batch, lookupSubList creates a temporary output file, doBLASTQuery starts blast and writes the
 * representatives to its standard input under their batch positions, and a SAX handler then reads
 * the file back. The handler stores, per query, the best-scoring hit overall and the best-scoring
 * hit not marked uncultured or environmental. The output file lives in a field shared by these
 * steps and is deleted after each batch, while testBlastSetup runs one lookup on the database's
 * first sequence and reports to a callback.
 */
package calrovia.backend.evaluation;

import calrovia.backend.BackendException;
import calrovia.backend.SequenceExporter;
import calrovia.backend.SequenceIdentificator;
import calrovia.backend.TaskListener;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SimpleSavingSettingsAware;
import calrovia.data.BlastHit;
import calrovia.data.BlastHitImpl;
import calrovia.data.BlastLookupParameters;
import calrovia.data.BlastLookupParametersImpl;
import calrovia.data.Cluster;
import calrovia.data.ClusterImpl;
import calrovia.data.InputSequence;
import calrovia.data.InputSequenceImpl;
import calrovia.data.MutableBlastHitCluster;
import calrovia.data.MutableBlastParamsSampleRun;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Required;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * BlastLookup is able to analyze sequences, using external software (blast).
 *
 */
public class BlastLookup extends SimpleSavingSettingsAware implements SequenceIdentificator
{

    private static final Logger logger = Logger.getLogger(BlastLookup.class);
    /**
     * Copy-on-write so the report methods can iterate while listeners are added or removed; add
     * and remove ignore null.
     */
    private List<TaskListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Replaced by a new temporary file for every batch. doBLASTQuery passes its path to blast,
     * getBlastsOutput reads it and deleteTemporaryFiles removes it, so those steps depend on
     * lookupSubList having created it first.
     */
    private File blastOutputFile; // the output of call to blast. first xml parsed, then deleted. 
    /**
     * lookup advances its batch index by this amount, so it is expected to be positive; with 600
     * clusters the calls cover 250, 250 and 100 clusters.
     */
    private int maxClustersPerCall = 250; // how many clusters we look up in a single call to blast
    /**
     * Set to the cluster count at the start of each lookup and used as both the batch loop bound
     * and the progress total.
     */
    private int total = Integer.MAX_VALUE; // how many clusters there are in total
    /**
     * Checked only before each batch starts, so clearing it lets the current blast call and its
     * parsing finish; lookup sets it back to true when it starts.
     */
    private volatile boolean run = true; // the method lookup will look this value. you can set it to false to stop the lookup
    private SequenceExporter fastaExporter;
    /**
     * Configured once here; lookupSubList asks it for a fresh parser for every batch.
     */
    private final SAXParserFactory saxParserFactory;

    public BlastLookup()
    {
        super();
        saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(false);
        saxParserFactory.setValidating(false);
        // If one setFeature call throws, the calls after it are not attempted; the warning is
        // logged and the factory is used anyway.
        try
        {
            // blast output needs no external entities
            saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxParserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (Exception ex)
        {
            logger.warn("<BlastLookup>\tCould not disable external XML entities", ex);
        }
    }

    /**
     * lookup depends on this exporter, since exportRepresentatives writes the FASTA input to blast
     * through it.
     */
    @Required
    public void setFastaExporter(SequenceExporter fastaExporter)
    {
        this.fastaExporter = fastaExporter;
    }

    public void setMaxClustersPerCall(int maxClustersPerCall)
    {
        this.maxClustersPerCall = maxClustersPerCall;
    }

    /**
     * Looks up the representing sequence of the given clusters and writes the
     * result (a best fit, if found, and the max blast value, if found) to the
     * clusters.
     *
     * @param clusters the clusters
     * @throws BackendException if blast could not be found or unexpectedly
     * behaved
     */
    @Override
    public void lookup(List<? extends MutableBlastHitCluster> clusters) throws BackendException
    {
        logger.info("<lookup>\t" + clusters.size() + " clusters");
        total = clusters.size();
        reportProgress(0, total);
        run = true;
        // Each batch is the half-open range [i, to) viewed through subList, so hits stored by
        // lookupSubList land on the caller's own cluster objects.
        for (int i = 0; i < total && run; i += maxClustersPerCall)
        {
            int to = Math.min(i + maxClustersPerCall, total);
            lookupSubList(clusters.subList(i, to));
            logger.info("<lookup>\tdone for first " + i + " clusters");
        }

        // The timestamp goes only on the sample run of the first cluster, once every batch has
        // finished or the run was stopped.
        if(!clusters.isEmpty())
        {
            MutableBlastParamsSampleRun sampleRun = clusters.get(0).getSampleRun();
            if(sampleRun != null)
            {
                sampleRun.setDate(new DateTime());
                logger.info("<lookup>\tupdated date");
            }
        }
    }

    /**
     * Clears the flag that lookup's batch loop checks before each new batch.
     */
    private void abort()
    {
        run = false;
    }

    /**
     * A class that represents an XML-tag to parse, including a description used
     * in the parser class.
     */
    private static enum BlastXmlElement
    {

        /**
         * Tag names from the blast XML report that the handler reacts to; forName maps every other
         * tag to NO_INTERESTING_ELEMENT so the switches get a constant instead of null.
         */
        HIT_DEF("Hit_def"), HSP_IDENTITY("Hsp_identity"), HSP_ALIGN_LEN("Hsp_align-len"), HSP_BIT_SCORE("Hsp_bit-score"), ITERATION_QUERY_DEF(
            "Iteration_query-def"), ITERATION("Iteration"), HIT("Hit"),
        /**
         * Returned for elements that are not of interest; more practical than null.
         */
        NO_INTERESTING_ELEMENT("");

        private final String elementName;

        private static final Map<String, BlastXmlElement> byName;

        static
        {
            // The map also holds NO_INTERESTING_ELEMENT under the empty name, so forName("") and
            // any unknown name give the same constant.
            byName = new HashMap<>(7);
            for (BlastXmlElement element : BlastXmlElement.values())
            {
                byName.put(element.elementName, element);
            }
        }

        private BlastXmlElement(String name)
        {
            this.elementName = name;
        }

        public static BlastXmlElement forName(String name)
        {
            BlastXmlElement found = byName.get(name);
            return found == null ? NO_INTERESTING_ELEMENT : found;
        }
    }

    /**
     * Performs a BLAST-lookup on the provide Sublist. The values of the clusters
     * will be written.
     *
     * @param clusters the clusters to evaluate
     * @throws BackendException if blast could not be found or unexpectedly
     * behaved
     */
    private void lookupSubList(List<? extends MutableBlastHitCluster> clusters) throws BackendException
    {
        assert clusters != null;

        // Example: a setting of 97 gives 9700, the same hundredths-of-a-percent scale as the fit
        // value computed per hit.
        final int specifiedThreshold = 100 * settings.getInteger(Key.CRITTER_SPECIFIED_THRESHOLD); // multiplied by 100 to fit blast-integers

        try
        {
            // Created in the configured temporary folder; a failure ends the batch before blast is
            // started.
            blastOutputFile = File.createTempFile("blast_output", null, new File(settings.getString(Key.TEMPFOLDER)));
        }
        catch (IOException ex)
        {
            throw new BackendException("IOException: " + ex.getLocalizedMessage(), ex);
        }

        String blastDb = settings.getString(Key.BLAST_DATABASE_FILE);

        String blastDbChecksum;
        try
        {
            // A missing or unreadable database file yields a null checksum instead of an error;
            // the problem only surfaces when blast runs.
            blastDbChecksum = readChecksum(new File(blastDb));
        }
        catch (IOException e)
        {
            blastDbChecksum = null;
        }

        // This record is later attached to each cluster's sample run, so stored hits can be
        // matched to the settings that produced them.
        final BlastLookupParameters blastLookupParameters =
            new BlastLookupParametersImpl(blastDb, blastDbChecksum,
                settings.getInteger(Key.BLAST_MATCH_REWARD),
                settings.getInteger(Key.BLAST_DISMATCH_PENALTY),
                settings.getInteger(Key.BLAST_GAP_OPEN_COST),
                settings.getInteger(Key.BLAST_GAP_EXTENSION_COST),
                settings.getInteger(Key.BLAST_HITS_TO_EVALUATE),
                specifiedThreshold);

        logger.info("<lookupSubList>\tCalling blast");
        int code = doBLASTQuery(clusters, blastLookupParameters);

        // A nonzero exit code discards the output file without parsing it.
        if (code != 0)
        {
            deleteTemporaryFiles();
            throw new BackendException("Abnormal program termination of BLAST execution (exit code " + code + ")");
        }
        logger.info("<lookupSubList>\tBlast terminated successfully.");

        InputStream stream;
        try
        {
            reportEvent("Reading BLAST-output");

            stream = getBlastsOutput();
        }
        catch (IOException ex)
        {
            throw new BackendException("IOException: " + ex.getMessage(), ex);
        }

        try
        {
            SAXParser saxParser = saxParserFactory.newSAXParser();

            reportEvent("Starting XML-Parsing");

            // The handler's fields carry state across SAX callbacks: the values of the current
            // hit, and the best and max candidates of the current Iteration, which holds the
            // results for one query sequence.
            saxParser.parse(stream, new DefaultHandler()
            {

                StringBuilder currentSubject = new StringBuilder();
                int currentIdentity = 0;
                int currentLength = 0;
                float currentBitScore = 0;
                short bestFitValue = 0; // data about the best hit that is not environmental or uncultured
                String bestFitProperties = "";
                float bestFitBitScore = 0;
                short maxHitValue = 0; // data about the best hit, no matter attached to what
                String maxHitProperties = "";
                float maxHitBitScore = 0;
                // Index into this batch's list, because exportRepresentatives names each query by
                // its position in the batch.
                int seqIndex = 0; // starts at 0      
                // Decides which field characters() writes into; endElement resets it so text
                // between elements is ignored.
                BlastXmlElement lastStartedElement;

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
                {
                    lastStartedElement = BlastXmlElement.forName(qName);

                    switch (lastStartedElement)
                    {
                        case ITERATION:
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("<startElement>\tStarted new Iteration");
                            }
                            // Candidate scores restart for each query, so one sequence's hits
                            // never compete with the previous one's. The property strings are not
                            // reset, but they are only read when the matching value was set again
                            // in this iteration.
                            bestFitValue = 0;
                            maxHitValue = 0;
                            bestFitBitScore = 0;
                            maxHitBitScore = 0;
                            break;
                        }
                        case HIT_DEF:
                        {
                            // Fresh buffer per hit; the name text may arrive over several
                            // characters calls and is appended each time.
                            currentSubject = new StringBuilder(500);

                            break;
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException
                {
                    switch (lastStartedElement)
                    {
                        case HIT_DEF:
                        {
                            currentSubject.append(ch, start, length);
                            break;
                        }
                        case HSP_IDENTITY:
                        {
                            try
                            {
                                // An unparseable identity gives 0, which makes the hit's fit 0.
                                currentIdentity = Integer.parseInt(String.valueOf(ch, start, length));
                            }
                            catch (NumberFormatException ex)
                            {
                                currentIdentity = 0;
                            }
                            break;
                        }
                        case HSP_ALIGN_LEN:
                        {
                            try
                            {
                                currentLength = Integer.parseInt(String.valueOf(ch, start, length));
                            }
                            catch (NumberFormatException ex)
                            {
                                currentLength = Integer.MAX_VALUE; // keeps the resulting fit value near zero
                            }
                            break;
                        }
                        case HSP_BIT_SCORE:
                        {
                            try
                            {
                                currentBitScore = Float.parseFloat(String.valueOf(ch, start, length));
                            }
                            catch (NumberFormatException ex)
                            {
                                currentBitScore = 0;
                            }
                            break;
                        }
                        case ITERATION_QUERY_DEF:
                        {
                            try
                            {
                                // The first space-separated token of the query definition is the
                                // number exportRepresentatives gave the sequence, e.g. "3 ..."
                                // gives 3. A non-number aborts parsing, and lookupSubList turns
                                // that into a BackendException.
                                seqIndex = Integer.parseInt(String.valueOf(ch, start, length).split(" ")[0]);
                            }
                            catch (NumberFormatException ex)
                            {
                                throw new SAXException("NumberFormatException: " + ex.getMessage(), ex);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException
                {
                    // text after an end tag is whitespace between elements, not a value
                    lastStartedElement = BlastXmlElement.NO_INTERESTING_ELEMENT;
                    BlastXmlElement element = BlastXmlElement.forName(qName);
                    switch (element)
                    {
                        case HIT:
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("<endElement>\tFound some hit");
                            }
                            // Identity share in hundredths of a percent: 450 identical positions
                            // over 500 aligned gives 10000*450/500 = 9000, i.e. 90.00%. The values
                            // are those left by the last Hsp read inside this Hit.
                            final short fit = (short) (10000 * currentIdentity / currentLength);

                            // is it the best fit that is not an environmental sequence?
                            if (currentBitScore > bestFitBitScore && currentSubject.indexOf("Uncultured") == -1 && 
                                currentSubject.indexOf("environmental samples") == -1) 
                            {
                                // Reached only for a higher bit score than every earlier hit of
                                // this query whose name contains neither case-sensitive marker; a
                                // tie keeps the earlier hit.
                                bestFitBitScore = currentBitScore;
                                bestFitValue = fit;
                                bestFitProperties = currentSubject.toString();
                            }

                            // is it the best fit in general?
                            if (currentBitScore > maxHitBitScore)
                            {
                                // Same strict comparison without the name filter, so the max hit
                                // may be the same hit as the best fit.
                                maxHitBitScore = currentBitScore;
                                maxHitValue = fit;
                                maxHitProperties = currentSubject.toString();
                            }

                            break;
                        }
                        case ITERATION:
                        {
                            if (logger.isDebugEnabled())
                            {
                                logger.debug("<endElement>\tIteration finished");
                                logger.debug("<endElement>\tbestFitProperties = " + bestFitProperties);

                            }

                            // Only a positive fit is stored, so a query with no hits, or whose
                            // winning hit has fit 0, gets no BEST_FIT. The last argument flags a
                            // fit below the threshold, e.g. 9000 < 9700 gives true.
                            if (bestFitValue > 0)
                            {
                                final BlastHit bestFit = BlastHitImpl.fromBlastDbCommentLine(BlastHit.Type.BEST_FIT, bestFitValue, bestFitProperties, bestFitValue < specifiedThreshold);
                                clusters.get(seqIndex).storeBlastHit(bestFit);
                            }

                            // Same rule for MAX_HIT, which ignores the uncultured and
                            // environmental filter.
                            if (maxHitValue > 0)
                            {
                                final BlastHit maxHit = BlastHitImpl.fromBlastDbCommentLine(BlastHit.Type.MAX_HIT, maxHitValue, maxHitProperties, maxHitValue < specifiedThreshold);
                                clusters.get(seqIndex).storeBlastHit(maxHit);
                            }

                            if (logger.isDebugEnabled())
                            {
                                logger.debug("<endElement>\tBlast Hits updated.");
                            }
                            break;
                        }
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Any parser or handler failure deletes the output file before wrapping the error; the
            // finally block still closes the stream.
            deleteTemporaryFiles();
            throw new BackendException("Error parsing XML output from blast", e);
        }
        finally
        {
            // close all the streams/readers, whether or not parsing succeeded
            try
            {
                stream.close();
            }
            catch (Exception ex)
            {
                logger.warn("<lookupSubList>\tError closing Blast XML output", ex);
            }
        }

        logger.info("<lookupSubList>\tDone with XML parsing");
        logger.info("<lookupSubList>\tReaders closed");

        // Every cluster in the batch with a sample run receives the parameters, including clusters
        // that got no hit.
        for (MutableBlastHitCluster cluster : clusters)
        {
            if (cluster.getSampleRun() != null)
            {
                cluster.getSampleRun().setBlastLookupParameters(blastLookupParameters);
            }
        }

        // On success the output file is deleted as well, so each batch leaves nothing in the
        // temporary folder unless deletion fails.
        deleteTemporaryFiles();
    }

    /**
     * Extracts the sequences of the clusters and writes them in Fasta-format
     * into the given OutputStream. The names of the sequences will be
     * enumerated.
     *
     * @return the number of sequences exported
     * @throws BackendException if the Exporter encountered an error
     * @param clusters the clusters to use
     * @param stream where to write to
     */
    private int exportRepresentatives(List<? extends Cluster> clusters, OutputStream stream) throws BackendException
    {
        List<InputSequence> sequences = new ArrayList<>(clusters.size());
        for (int i = 0; i < clusters.size(); i++)
        {
            InputSequence sequence = clusters.get(i).getRepresentative();
            // Each representative is copied under its list position as its name ("0", "1", ...),
            // keeping its sample and sequence text; the parser maps that number back through
            // clusters.get(seqIndex).
            InputSequence exSequence = new InputSequenceImpl(sequence.getSample(), "" + i, sequence.getString());
            sequences.add(exSequence);
        }
        fastaExporter.exportToStream(sequences, stream);

        return sequences.size();
    }

    /**
     * Deletes all temporary files created during blast calls.
     */
    private void deleteTemporaryFiles()
    {
        // A failed delete is only logged, leaving the file in the temporary folder.
        if (!blastOutputFile.delete())
        {
            logger.warn("<deleteTemporaryFiles>\tCould not delete temporary file " + blastOutputFile);
        }
    }

    /**
     * Performs a blast calls given the sequences stored in the <code>Cluster</code>
     * objects. The Sequence stored in the representing member is used for each
     * search. You have to parse the blast-output afterwards.
     *
     * @param clusters clusters to evaluate
     * @param params the blast parameters to use
     * @return exit code of blast
     * @throws BackendException if blast could not be found
     */
    private int doBLASTQuery(List<? extends Cluster> clusters, BlastLookupParameters params) throws BackendException
    {
        int cpuCores = settings.getInteger(Key.CPU_CORES);
        String BLASTExecutable = settings.getString(Key.BLAST_EXECUTABLE);
        // Blast runs with the database's folder as its working directory and receives only the
        // file name, so the name resolves relative to that folder.
        File directory = new File(params.getFilenameOfBlastDb()).getAbsoluteFile().getParentFile();
        String database = new File(params.getFilenameOfBlastDb()).getAbsoluteFile().getName();

        // Input comes from standard input and results go to the temporary output file; the numeric
        // options come from params, so they match the record later stored on the sample runs.
        final String[] args
            = {
                BLASTExecutable,
                "-a", "" + cpuCores,
                "-d", database,
                "-m", "7",
                "-r", "" + params.getMatchReward(),
                "-q", "" + params.getDismatchPenalty(),
                "-G", "" + params.getGapOpenCost(),
                "-E", "" + params.getGapExtensionCost(),
                "-b", "" + params.getHitsToEvaluate(),
                "-i", "stdin",
                "-o", blastOutputFile.getAbsolutePath()
            };

        try
        {
            final Process process = Runtime.getRuntime().exec(args, null, directory);

            // prepare and send sequences to blast
            try
            {
                // All sequences are written before the draining threads start; if export fails,
                // the process is destroyed before the exception is rethrown.
                exportRepresentatives(clusters, process.getOutputStream());
            }
            catch (BackendException ex)
            {
                process.destroy();
                throw ex;
            }

            logger.info("<doBLASTQuery>\tSent seqs to blast");

            // drain stdout and stderr so blast cannot block on full buffers
            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        while (process.getInputStream().read() >= 0)
                        {
                        }
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }.start();

            new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        while (process.getErrorStream().read() >= 0)
                        {
                        }
                    }
                    catch (IOException ex)
                    {
                    }
                }
            }.start();

            // waitFor is retried after every interruption, so the method returns only once blast
            // has exited, and the interrupt is not passed on.
            while (true)
            {
                try
                {
                    process.waitFor();
                    break;
                }
                catch (InterruptedException ex)
                {
                }
            }
            return process.exitValue();
        }
        catch (IOException ex)
        {
            // Also reached when the blast executable cannot be started.
            throw new BackendException("IOException during Blast Call: " + ex.getMessage());
        }
    }

    private InputStream getBlastsOutput() throws IOException
    {
        // Opens the current output file; lookupSubList closes the stream after parsing.
        return new BufferedInputStream(new FileInputStream(blastOutputFile));
    }
    /**
     * Captures the run of non-whitespace after "checksum=", e.g. a header ">x checksum=ab12 y"
     * gives "ab12".
     */
    private static final Pattern checksumPattern = Pattern.compile("checksum=(\\S+)\\s*?");

    /**
     * Tries to read the checksum of the given FASTA-file.
     *
     * @param blastDb the FASTA-file
     * @return the checksum
     * @throws IOException if the file cannot be read from
     */
    private String readChecksum(File blastDb) throws IOException
    {
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(blastDb));
            String header = reader.readLine();

            // skip non-headers
            while (header != null && !header.startsWith(">"))
            {
                header = reader.readLine();
            }

            // Only the first line starting with '>' is searched for the checksum. A missing
            // checksum or header gives null.
            Matcher matcher = checksumPattern.matcher(header == null ? "" : header);
            if (matcher.find())
            {
                return matcher.group(1);
            }
            return null;
        }
        finally
        {
            // The reader is closed even when reading throws; the IOException then reaches
            // lookupSubList, which treats it as no checksum.
            if (reader != null)
            {
                reader.close();
            }
        }
    }

    /**
     * Performs a Blast-test.
     *
     * @param callback an implementation of BlastTestCallback that is
     * implemented by the caller and will report back if blast was
     * fired correctly, and what the Errors were
     */
    @Override
    public void testBlastSetup(BlastTestCallback callback)
    {
        // FileNotFoundException is caught before IOException, because as its subclass it would
        // otherwise be reported as an unreadable file.
        try (BufferedReader reader = new BufferedReader(new FileReader(settings.getString(Key.BLAST_DATABASE_FILE))))
        {

            //file is empty?
            String header = reader.readLine();
            // A blank first line is reported the same way as an empty file.
            if (header == null || header.length() == 0)
            {
                throw new BackendException("The database-file is empty.");
            }

            // skip to first sequence
            while (header != null && !header.startsWith(">"))
            {
                header = reader.readLine();
            }

            if (header == null)
            {
                throw new BackendException("The file contains no sequences in FASTA-format.");
            }

            // Only the first header is checked for this marker text.
            if (!header.contains("GenebankAccessionNumber"))
            {
                throw new BackendException("The sequence-headers are in an invalid format.");
            }

            StringBuilder content = new StringBuilder();

            String line = reader.readLine();
            // Collects the first record's sequence lines up to the next header, skipping blank
            // lines and lines that start with ';'.
            while (line != null && (line.length() == 0 || line.charAt(0) != '>'))
            {
                if (line.length() > 0 && line.charAt(0) != ';')
                {
                    content.append(line);
                }
                line = reader.readLine();
            }

            final String randomSequence = content.toString().toUpperCase();
            final InputSequenceImpl sampleSequence = new InputSequenceImpl(null, 0, "", randomSequence);
            List<MutableBlastHitCluster> testClusters = new LinkedList<>();
            testClusters.add(new ClusterImpl(null, sampleSequence));

            // A full lookup on a single cluster exercises the exporter, the temporary folder and
            // the blast call; a BackendException from any of them ends up as the callback's
            // failure message.
            lookup(testClusters);

            //if everything goes well, the test call is finished successfully
            callback.reportBlastOk();
        }
        catch (FileNotFoundException ex)
        {
            callback.reportBlastFail("The given database-file doesn't exist.");
        }
        catch (IOException ex)
        {
            callback.reportBlastFail("Can't read from the given database-file.");
        }
        catch (BackendException ex)
        {
            callback.reportBlastFail(ex.getMessage());
        }
    }

    @Override
    public void addTaskListener(TaskListener listener)
    {
        if (listener != null)
        {
            listeners.add(listener);
        }
    }

    @Override
    public void removeTaskListener(TaskListener listener)
    {
        if (listener != null)
        {
            listeners.remove(listener);
        }
    }

    private void reportSuccess(Hashtable<String, Object> results)
    {
        for (TaskListener l : listeners)
        {
            l.reportSuccess(results);
        }
    }

    /**
     * Called from lookup once, with 0 done, before the first batch.
     */
    private void reportProgress(int done, int total)
    {
        for (TaskListener l : listeners)
        {
            l.reportProgress(done, total);
        }
    }

    private void reportEvent(String message)
    {
        // Each event is logged as well as sent to every listener.
        logger.info("<reportEvent>\t" + message);
        for (TaskListener l : listeners)
        {
            l.reportEvent(message);
        }
    }
}
