package calrovia.backend.evaluation;

import calrovia.backend.BackendException;
import calrovia.backend.Task;
import calrovia.backend.TaskListener;
import calrovia.backend.io.ChecksumUtil;
import calrovia.backend.settings.Key;
import calrovia.backend.settings.SimpleSavingSettingsAware;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Formatter for translating .gbk files (GenBank with annotation) to .fna
 * files (FASTA-style) and preparing them as BLAST databases.
 * 
 * This class does mainly two things:
 * 1. Convert files in the GenBank (annotation) format to pure FASTA.
 * 2. Start formatdb in a process as to format the databases for blast.
 */
public class BlastDbFormatter extends SimpleSavingSettingsAware implements Task {

	/**
	 * Copy-on-write lets listeners be added or removed while progress is being reported.
	 */
	List<TaskListener> listeners = new CopyOnWriteArrayList<TaskListener>();

	/**
	 * Create a simple .fna from gbk
	 */
	public void createDb(List<File> seqFiles, File fnaOutput) throws BackendException {	
		// Progress counts characters per line plus one for the line break, which approximates the
		// byte totals taken from File.length.
		long bytesread = 0;
		long totalBytes = 0;
		for (File seqFile : seqFiles) {
			// Every input is checked before fnaOutput is opened, so an unreadable file fails
			// before the output is truncated.
			if (!seqFile.canRead()) {
				throw new BackendException("Cannot read file " + seqFile.getAbsolutePath());
			}
			totalBytes += seqFile.length();
		}
		
		String checksum = ChecksumUtil.checksum(seqFiles);
		
		BufferedWriter out = null;
		BufferedReader in = null;
		try {
			out = new BufferedWriter(new FileWriter(fnaOutput));
			// No newline follows, so the first record's FASTA comment ends up on this checksum
			// header line.
			out.write("> checksum="); out.write(checksum); out.write("   ");
			
			for (File seqFile : seqFiles) {
				// The states run per record: 0 waits for DEFINITION, 10 definition, 20 until
				// SOURCE, 25 until ORGANISM, 30 organism lines, 40 until ORIGIN, 50 sequence until
				// "//". Then the state returns to 0 for the next record in the same file.
				int state = 0;
				StringBuilder definition = null;
				StringBuilder organism = null;
				Map<String, String> properties = new HashMap<String, String>(7);
				
				// Simple state machine for parsing the gbk format
				in = new BufferedReader(new FileReader(seqFile));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					bytesread += line.length() + 1;
					switch (state) {
					case 0: // n/a
						if (line.startsWith("DEFINITION")) {
							state = 10;
							// parse definition
							definition = new StringBuilder(300);
							definition.append(
									line.substring(11, Math.min(267, line.length())).trim());
						}
						break;

					case 10: // definition
						// definition ends at ACCESSION
						if (line.startsWith("ACCESSION")) {
							state = 20;
							properties.put("GenebankDefinition", definition.toString());
							properties.put("GenebankAccessionNumber", 
									line.substring(12, Math.min(267, line.length())).trim());
						} else {
							// continue definition
							definition.append(" ").append(line.trim());
						}
						break;
		
					case 20: // between accession and SOURCE
						if (line.startsWith("SOURCE")) {
							properties.put("GenebankSource", line.substring(12).trim());
							state = 25;
						}
						break;

					case 25: // between source and organism
						// ORGANISM is indented two columns under SOURCE.
						if (line.startsWith("ORGANISM", 2)) {
							organism = new StringBuilder(500);
							state = 30;
						}
						break;

					case 30: // organism
						// organism ends at the first line whose first 12 characters are not blank
						if ("".equals(line.substring(0, 12).trim())) {
							// continue organism
							organism.append(' ').append(line.trim());
						} else {
							organism.deleteCharAt(organism.length() - 1); // removes the last character
							properties.put("GenebankOrganism", organism.toString());
							// The record's FASTA comment is written only once the organism block
							// has ended.
							out.write(KeyValuePairUtil.writeAsFastaComment(properties));
							out.newLine();
							state = 40;
						}
						break;

					case 40: // nothing interesting; waiting for ORIGIN
						if (line.startsWith("ORIGIN")) {
							state = 50;

							for (TaskListener l : listeners) {
								// Progress is reported once per record, when its sequence starts.
								l.reportProgress(bytesread, totalBytes);
							}
						}
						break;

					case 50: // sequence
						if (line.startsWith("//")) {
							// Each finished record is flushed.
							out.flush();
							state = 0;
						} else {
							// The first 10 columns hold the base position, and whitespace splits
							// the bases into groups. For example, "        1 acgtacgtac gtacg"
							// becomes "acgtacgtacgtacg".
							out.write(line.substring(10, Math.min(265, line.length())).replaceAll("\\s", ""));
							out.newLine();
						}
						break;
					}
				}	
				in.close();
			}
		} catch (IOException e) {
			throw new BackendException("An input/output error occured while creating the FASTA file", e);
		} finally {
			// Close errors are swallowed so the original exception is the one that propagates.
			if (in != null) {
				try {in.close();} catch (IOException e) {}
			}
			if (out != null) {
				try {
					out.flush();
					out.close();
				} catch (IOException e) {}
			}
		}

		for (TaskListener l : listeners) {
			// This final report sets progress to the full total.
			l.reportProgress(totalBytes, totalBytes);
			l.reportEvent("Conversion ofseq files to FASTA complete");
		}
	}

	public void callFormatDb(File fnaFile) throws BackendException {
		String formatDbName = settings.getString(Key.BLAST_FORMATDB_EXECUTABLE);
		if (formatDbName == null || "".equals(formatDbName)) {
			throw new BackendException("Cannot find the BLAST tool formatdb. Please specify the path to the executable in the configuration.");		
		}
		
		File directory = fnaFile.getAbsoluteFile().getParentFile();
		String file = fnaFile.getAbsoluteFile().getName();
		
		try {
			// formatdb runs in the database's own directory with the bare file name. "-p F" marks
			// the input as nucleotide.
			final Process formatDb = Runtime.getRuntime().exec(
			        new String[]{formatDbName, "-p", "F", "-i", file}, null, directory);			
			
			for (TaskListener l : listeners) {
				l.reportEvent("BLAST formatdb was started ...");
			}

			// Redirect output and error stream to NIRVANA
			// as to prevent deadlock, as soon as one stream is filled with output
			(new Thread() {
				public void run() {
					try {
						while (formatDb.getInputStream().read() >= 0);
					} catch (IOException ex) {}                    
				}
			}).start();
			(new Thread() {
				public void run() {
					try {
						while (formatDb.getErrorStream().read() >= 0);
					} catch (IOException ex) {}
				}
			}).start();

			// Wait for the process to complete.
			int exitValue = 0;
			boolean interrupted = false;
			// An interrupted waitFor is retried, so the method returns only after the process has
			// ended.
			do {
				try {
					formatDb.waitFor();
					exitValue = formatDb.exitValue();
					interrupted = false;
				} catch (InterruptedException ex) {
					interrupted = true;
				}
			} while (interrupted);

			// Listeners get success only on exit code 0. Any other code throws.
			if (exitValue == 0) {
				for (TaskListener l : listeners) {
					l.reportEvent("formatdb successfully completed");
					l.reportSuccess(new Hashtable<>());
				}
			} else {
				throw new BackendException("BLAST formatdb exited abnormally. Error Code: " + exitValue);
			}

		} catch (IOException e) {
			throw new BackendException("Calling formatdb failed. Please check the path to the executable in the configuration.", e);
		}
	}

	@Override
	public void addTaskListener(TaskListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeTaskListener(TaskListener listener) {
		listeners.remove(listener);
	}
	
}
