package calrovia.backend;

import calrovia.backend.io.SequenceProperty;
import calrovia.data.InputSequence;

import java.io.File;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The overloads without a properties map are expected to write every available property, the same
 * as passing null or an empty map.
 */
public interface SequenceExporter {

	/**
	 * Exports the given sequences to a file.
	 * 
	 * @param sequences The sequences to export.
	 * @param file The given file.
	 * @throws BackendException 
	 */
	public void exportToFile( List<? extends InputSequence> sequences, File file ) throws BackendException;
	
	/**
	 * Exports the given sequences to a stream.
	 * 
	 * @param sequences The sequences to export.
	 * @param os The stream.
	 */
	public void exportToStream( List<? extends InputSequence> sequences, OutputStream os ) throws BackendException;
	
	/**
	 * Exports the given sequences to a file.
	 * 
	 * @param sequences The sequences to export.
	 * @param file The given file.
	 * @param properties The properties to save. If null or empty, all available properties will be written. If not null or empty, only the given properties will be written.
	 * @throws BackendException 
	 */
	public void exportToFile( List<? extends InputSequence> sequences, File file, Map< InputSequence, EnumMap< SequenceProperty, String > > properties ) throws BackendException;
	
	/**
	 * Exports the given sequences to a stream.
	 * 
	 * @param sequences The sequences to export.
	 * @param os The stream.
	 * @param properties The properties to save. If null or empty, all available properties will be written. If not null or empty, only the given properties will be written.
	 */
	public void exportToStream( List<? extends InputSequence> sequences, OutputStream os, Map< InputSequence, EnumMap< SequenceProperty, String > > properties ) throws BackendException;
}
