package calrovia.backend.clustering.upgma;

import calrovia.backend.BackendException;
import calrovia.backend.MassAligner;
import calrovia.backend.io.Converter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

/** Used to chop a similarities matrix into smaller fragments so
 * that they can be loaded into memory at a time.
 * MatrixFragments loaded into memory can be changed. They operate
 * on a byte array which has enough space for 4 fragments.
 * MatrixFragments have memory slots (0 - 3) and a specific slot
 * determines the position in memory they can be assigned to. When
 * loading a MatrixFragment into a slot via
 * {@link MatrixFragment#loadInto(int)}, {@link MatrixChopper} will
 * make sure that the Fragment currently located in that slot will
 * be properly displaced and that so loading the new MatrixFragment
 * will succeed.
 * Only the current state of the byte array will be saved, so changed
 * MatrixFragments are definitely displaced before new ones can be
 * loaded in their position.
 * Use {@link MatrixFragment#fragmentCoordsForMatrixCoords(int, int)} to find to
 * which fragment a point of the similaritiesmatrix belongs.
 *
 * @see MatrixFragment
 */


public class MatrixChopper {
	

	/** Creates MatrixFragments and writes them to files in the specified folder.
	 * The written files have the following structure:
	 * <assignedFolder>/<randomGeneratedPrefix>rowIndex_columnIndex.frag
	 * <br> <br>
	 * For <code>numPartitions</code> being 3, the fragments of the lower
	 * triangle of the matrix are created: <br><br>
	 * 0,0<br>
	 * 1,0 | 1,1<br>
	 * 2,0 | 2,1 | 2,2<br>
	 * @param aligner Provides the rows of the similarities matrix.
	 * @param numPartitions Number of partitions per row and column.
	 * @param folder Folder the fragment files are written to.
	 * @return The created fragments, indexed by fragment row and fragment column.
	 * @throws BackendException Thrown, when the fragment files could not be written.
	 */
	public static MatrixFragment[][] chopMatrixIntoFragments(MassAligner aligner, int numPartitions, String folder) throws BackendException {
		
		// Assertions only run with -ea; the folder check below always runs.
		assert aligner != null;
		assert numPartitions > 0;
		assert folder != null;
		
		if(!new File(folder).isDirectory()) {
			throw new IllegalArgumentException("Parameter must be a valid folder");
		}
		// File names are built by plain string concatenation, so the folder needs a trailing
		// separator.
		if(!folder.endsWith("/")) {
			folder += "/";
		}
		// The random prefix (0 to 9999) separates the fragments of different choppers in one
		// folder. deleteFiles removes every .frag file that has this prefix.
		String filePrefix = "MatrixFragment" + new Random().nextInt(10000) + "_";


		// these variables are for clearer reading
		int numNormalPartitions;
		int normalLength;
		int smallerLength;
		int numLines = aligner.getSequences().size();

		// determine the parameter used to create the matrix fragments
		if (numLines % numPartitions == 0) {
			// Even split: every partition has normal length, smallerLength stays 0, and the first
			// write loop below runs zero times.
			numNormalPartitions = numPartitions;
			normalLength = numLines / numPartitions;
			smallerLength = 0;
		}

		else {
			// Uneven split: the first numLines % numPartitions partitions get one extra line. For
			// example, 10 lines in 3 partitions give lengths 4, 3, 3 and one normal partition.
			smallerLength = numLines / numPartitions;
			normalLength = smallerLength + 1;
			numNormalPartitions = numLines % numPartitions;
		}

		assert numNormalPartitions*normalLength + (numPartitions - numNormalPartitions)*smallerLength == numLines;
		
		MatrixChopper manager = new MatrixChopper(filePrefix, folder, normalLength, smallerLength, numNormalPartitions, numPartitions);


		File[][] files;
		// Rows are consumed from the last matrix row upward. The slices below assume each row
		// holds one entry fewer than the previous one, starting with numLines - 1 (strict lower
		// triangle). So fragment rows are filled bottom-up: rowFromBottom 0 is fragment row
		// numPartitions - 1. Each file stores its lines bottom-up, with values as 2-byte shorts.
		try {
			// first create all files
			files = new File[numPartitions][];
			// first the rows of partitions with the smaller length
			for (int rowFromBottom = 0; rowFromBottom < numPartitions - numNormalPartitions; rowFromBottom++) {
				// there will be (numPartitions - rowFromBottom) fragments for this row
				files[rowFromBottom] = new File[numPartitions - rowFromBottom];
				FileOutputStream[] streams = new FileOutputStream[numPartitions - rowFromBottom];
				for (int column = 0; column < numPartitions - rowFromBottom; column++) {
					// find out the file for this fragment
					files[rowFromBottom][column] = new File(folder + filePrefix + (numPartitions - rowFromBottom - 1) + "_" + column + ".frag");
					// The file name carries the fragment row counted from the top. A file that
					// already has this name is truncated by the stream.
					if(!files[rowFromBottom][column].exists()) {
						files[rowFromBottom][column].createNewFile();
					}
					streams[column] = new FileOutputStream(files[rowFromBottom][column]);
				}
				

				// write all to the files
				int offset;
				// With 10 lines in 3 partitions and rowFromBottom 0 (matrix rows 9, 8, 7), row 9
				// has 9 entries: 4 go to fragment (2,0), 3 to (2,1) and 2 to the triangle (2,2).
				for (int rowFromLastBorder = 0; rowFromLastBorder < smallerLength; rowFromLastBorder++) {
					byte[] bytes = Converter.shortsToBytes(aligner.getNextSimilaritiesMatrixRow());

					// write the start
					for(int j = 0; j < numNormalPartitions; j++) {
						streams[j].write(bytes,j*2*normalLength,2*normalLength);
					}

					
					// write the rectangles
					offset = numNormalPartitions*2*normalLength;
					// Number of smaller-width fragments left of the diagonal in this fragment row.
					for(int j = 0; j < numPartitions - numNormalPartitions - 1 - rowFromBottom; j++) {
						streams[numNormalPartitions + j].write(bytes, offset + j*2*smallerLength, 2*smallerLength);
					}

					// write the end
					offset += (numPartitions - numNormalPartitions - 1 - rowFromBottom)*smallerLength*2;
					// The triangle part shrinks by one entry per line, so the top line of the
					// triangle contributes zero bytes.
					streams[numPartitions - rowFromBottom - 1].write(bytes,offset,(smallerLength - rowFromLastBorder - 1)*2);
				}

				assert numPartitions - rowFromBottom == streams.length;
				for (int j = 0; j < streams.length; j++) {
					streams[j].close();
				}
			}

			// then the rows of partitions with the normal length
			for (int fromBottomRow = numPartitions - numNormalPartitions; fromBottomRow < numPartitions; fromBottomRow++) {
				// there will be (numPartitions - fromBottomRow) fragments for this row of partitions
				files[fromBottomRow] = new File[numPartitions - fromBottomRow];
				FileOutputStream[] streams = new FileOutputStream[numPartitions - fromBottomRow];
				for (int column = 0; column < numPartitions - fromBottomRow; column++) {
					// find out the file for this fragment
					files[fromBottomRow][column] = new File(folder + filePrefix + (numPartitions - fromBottomRow - 1) + "_" + column + ".frag");
					
					if(!files[fromBottomRow][column].exists()) {
						files[fromBottomRow][column].createNewFile();
					}
					streams[column] = new FileOutputStream(files[fromBottomRow][column]);
				}
				
				// write all to the files
				int offset;
				// Rows of normal height only meet normal-width columns left of their diagonal,
				// because the normal partitions come first.
				for (int i = 0; i < normalLength; i++) {
					byte[] bytes = Converter.shortsToBytes(aligner.getNextSimilaritiesMatrixRow());
					// maybe the rectangles are first
					for (int j = 0; j < numPartitions - fromBottomRow - 1; j++) {
						streams[j].write(bytes,j*2*normalLength,2*normalLength);
					}

					// write last part (if existing)
					offset = (numPartitions - fromBottomRow - 1)*2*normalLength;
					// For i = normalLength - 1 (the top line of the triangle) this writes zero
					// bytes.
					streams[numPartitions - fromBottomRow - 1].write(bytes, offset, (normalLength - i - 1) * 2);
				}

				assert numPartitions - fromBottomRow == streams.length;
				for (int j = 0; j < streams.length; j++) {
					streams[j].close();
				}

			}

		}
		catch(IOException e) {
			throw new BackendException("Failed to write matrix fragments ",e);
		}

		// has to used to create MatrixFragments for each file
		AbstractMatrixFragment[][] fragments = new AbstractMatrixFragment[numPartitions][];
		// first handle all normal Partitions
		for (int i = 0; i < numNormalPartitions; i++) {
			// fragments is indexed from the top and files from the bottom, hence
			// files[numPartitions - i - 1].
			fragments[i] = new AbstractMatrixFragment[i+1];
			for (int j = 0; j < i; j++) {
				fragments[i][j] = new RectangularFragment(manager, files[numPartitions - i - 1][j],normalLength, normalLength,i,j);
			}
			fragments[i][i] = new TriangularFragment(manager, files[numPartitions - i - 1][i],normalLength,i,i);
		}
		// then the rows of partitions with the smaller length
		for (int i = numNormalPartitions; i < numPartitions; i++) {
			fragments[i] = new AbstractMatrixFragment[i+1];
			for (int j = 0; j < numNormalPartitions; j++) {
				// Width comes first: these columns have normal width, and the rows are
				// smallerLength high.
				fragments[i][j] = new RectangularFragment(manager, files[numPartitions - i - 1][j],normalLength, smallerLength,i,j);
			}

			for (int j = numNormalPartitions; j < i; j++) {
				fragments[i][j] = new RectangularFragment(manager, files[numPartitions - i - 1][j],smallerLength, smallerLength,i,j);
			}

			fragments[i][i] = new TriangularFragment(manager, files[numPartitions - i - 1][i],smallerLength,i,i);
		}
		
		
		

		return fragments;
	}

	private final String filePrefix;
	private final String folder;
	private final int normalLength;
	private final int smallerLength;
	private final int numNormalPartitions;

	private final byte[] memory;

	/**
	 * Each slot holds normalLength*(normalLength+1) bytes. A triangle of side h needs h*(h-1)
	 * bytes and fits in one slot. A rectangle needs up to 2*normalLength^2 bytes and so spans two
	 * slots. For example, with normalLength 4: slots are 20 bytes, a triangle needs 12 and a
	 * rectangle 32.
	 */
	private int offset(int slot) {
		return normalLength*(normalLength + 1)*slot;
	}


	/**
	 * loaded[s] is the fragment that starts in slot s. A rectangle starting in slot 0 or 2 also
	 * covers slot 1 or 3.
	 */
	private final AbstractMatrixFragment[] loaded = new AbstractMatrixFragment[4];

	private MatrixChopper(String filePrefix, String folder, int normalLength, int smallerLength, int numNormalPartitions, int numPartitions) {
		this.filePrefix = filePrefix;
		this.folder = folder;
		this.normalLength = normalLength;
		this.smallerLength = smallerLength;
		this.numNormalPartitions = numNormalPartitions;

		System.out.println("Trying to allocate " + 4*normalLength*(normalLength+1) + " bytes of memory.");
		// Four slots, each of offset(1) bytes.
		memory = new byte[4*normalLength*(normalLength+1)];

	}

	/** Finds out which fragment of which
	 * block contains the point.
	 */
	Point fragmentCoordsForMatrixCoords(int row, int column) {
		// Returns the fragment row (from the top) and fragment column. With 10 lines in 3
		// partitions, row 9 gives 1 + (9 - 4) / 3 = 2. In an even split every valid index lies
		// below numNormalPartitions*normalLength, so the zero smallerLength is never used as a
		// divisor.
		int posX;
		if (row < numNormalPartitions*normalLength) {
			posX = row / normalLength;
		}
		else {
			posX = numNormalPartitions + (row - numNormalPartitions*normalLength)/smallerLength;
		}
		int posY;
		if (column < numNormalPartitions*normalLength) {
			posY = column/normalLength;
		}
		else {
			posY = numNormalPartitions + (column - numNormalPartitions*normalLength)/smallerLength;
		}
		return new Point(posX,posY);
	}



	/** Fragments are displaced accordingly.
	 * This method has to be called every time <code>toBeLoaded</code> gets
	 * loaded.
	 * @param toBeLoaded The MatrixFragment to be loaded.
	 * @param memorySlot The memory slot <code>toBeLoaded</code> will be in
	 * afterwards.
	 * @throws BackendException Thrown, when an error occurs, as a fragment is
	 * displaced from memory to the hard disc.
	 */
	void displaceFragments(AbstractMatrixFragment toBeLoaded,int memorySlot) throws BackendException {
		// displace the fragment, which would be in that memoryslot asap otherwise
		if (loaded[memorySlot] != null) {
			// Changed fragments are written to their files before the new fragment's bytes
			// overwrite this range. The entry itself is replaced at the end.
			loaded[memorySlot].displace();
		}
		// a rectangular fragment occupies twice the space of a triangular one,
		// therefore the fragment in the next slot has to be displaced as well.
		if (!toBeLoaded.isTriangular() && loaded[memorySlot + 1] != null) {
			loaded[memorySlot + 1].displace();
			loaded[memorySlot + 1] = null;
		}
		// a rectangular fragment in the previous slot also occupies this slot
		if (memorySlot > 0 && loaded[memorySlot - 1] != null && !loaded[memorySlot - 1].isTriangular()) {
			loaded[memorySlot - 1].displace();
			loaded[memorySlot - 1] = null;
		}
		loaded[memorySlot] = toBeLoaded;
	}

	
	

	void deleteFiles() {
		
		// Deletion goes by prefix, so the files of every fragment of this chopper are removed,
		// whichever fragment calls it.
		File folderFile = new File(folder);
		File[] filesInFolder = folderFile.listFiles();
		// listFiles returns null when the folder is missing or unreadable; nothing is deleted
		// then.
		if (filesInFolder == null) {
			return;
		}
		for(File f : filesInFolder) {
			if(f.getName().startsWith(filePrefix) && f.getName().endsWith(".frag")) {
				f.delete();
			}
		}
	}



	@Override
	protected void finalize() {
		// Runs only once the chopper is unreachable. Every fragment references it, so the files
		// stay while any fragment is reachable.
		deleteFiles();
	}

	



	private static abstract class AbstractMatrixFragment implements MatrixFragment {
		protected final File file;
		protected final int rowIndex;
		protected final int colIndex;
		protected final int width;
		protected final int height;
		protected final Point leftUpperCorner;
		protected int memorySlot;
		protected final MatrixChopper manager;

		protected AbstractMatrixFragment(MatrixChopper manager, File file, int width, int height,int rowIndex,int colIndex) {
			this.manager = manager;
			this.file = file;
			this.rowIndex = rowIndex;
			this.colIndex = colIndex;
			this.width = width;
			this.height = height;
			// Absolute top-left corner: partitions before this index count normalLength while they
			// are normal, and smallerLength after that. With 10 lines in 3 partitions, index 2
			// gives 1*4 + 1*3 = 7.
			int row = (Math.min(manager.numNormalPartitions,rowIndex)*manager.normalLength + Math.max(0,rowIndex - manager.numNormalPartitions)*manager.smallerLength);
			int column = (Math.min(manager.numNormalPartitions,colIndex)*manager.normalLength + Math.max(0,colIndex - manager.numNormalPartitions)*manager.smallerLength);
			this.leftUpperCorner = new Point(row,column);
		}

		protected boolean isLoaded = false;
		protected boolean hasBeenChanged = false;

		@Override
		public final void loadInto(int memorySlot) throws BackendException {
			// check, if it is already loaded at this position
			if (this.isLoaded && this.memorySlot == memorySlot) {
				// Reloading into the same slot keeps unsaved changes in memory.
				return;
			}

			// Moving to another slot first writes changes back from the old slot, so they carry
			// over through the file.
			if (this.isLoaded()) {
				this.displace();
				manager.loaded[this.memorySlot] = null;
			}
			// This must precede loadIntoHelper, so that fragments sharing these bytes are saved
			// before the read overwrites them.
			manager.displaceFragments(this,memorySlot);

			this.loadIntoHelper(memorySlot);
		}

		abstract void loadIntoHelper(int memorySlot) throws BackendException;
		abstract void displace() throws BackendException;

		@Override
		public final int getMemorySlot() {
			if (isLoaded()) {
				return memorySlot;
			}
			else {
				return -1;
			}
		}

		@Override
		public int numRows() {
			return height;
		}

		@Override
		public int numColumns() {
			return width;
		}

		@Override
		public int fragmentRowIndex() {
			return rowIndex;
		}

		@Override
		public int fragmentColumnIndex() {
			return colIndex;
		}

		@Override
		public boolean isLoaded() {
			return this.isLoaded;
		}


		@Override
		public final short getValueRelative(int row, int column) {
			return getValueRelativeHelper(row,column);
		}

		@Override
		public final void setValueRelative(short value,int row, int column) {
			setValueRelativeHelper(row,column,value);
		}

		@Override
		public final short getValueAbsolute(int row, int column) {
			// Absolute coordinates are matrix indices. The corner is subtracted, then the relative
			// bounds checks apply.
			return getValueRelativeHelper(row - this.leftUpperCorner.row, column - this.leftUpperCorner.column);
		}

		@Override
		public final void setValueAbsolute(short value,int row, int column) {
			setValueRelativeHelper(row - this.leftUpperCorner.row, column - this.leftUpperCorner.column, value);
		}


		protected abstract void setValueRelativeHelper(int row, int column, short value);

		protected abstract short getValueRelativeHelper(int row, int column);

		@Override
		public int lowestRowIndex() {
			return leftUpperCorner.row;
		}

		@Override
		public int highestRowIndex() {
			return leftUpperCorner.row + height - 1;
		}

		@Override
		public int lowestColumnIndex() {
			return leftUpperCorner.column;
		}

		@Override
		public int highestColumnIndex() {
			return leftUpperCorner.column + width - 1;
		}

		@Override
		public Point fragmentCoordsForMatrixCoords(int absoluteRow, int absoluteColumn) {
			return manager.fragmentCoordsForMatrixCoords(absoluteRow, absoluteColumn);
		}

		@Override
		public void deleteFiles() {
			manager.deleteFiles();
		}
	}




	private final static class TriangularFragment extends AbstractMatrixFragment {
		private TriangularFragment(MatrixChopper manager, File file, int size,int rowIndex,int colIndex) {
			super(manager,file,size,size,rowIndex,colIndex);
		}

		@Override
		void loadIntoHelper(int memorySlot) throws BackendException {
			this.memorySlot = memorySlot;
			try {
				try (FileInputStream in = new FileInputStream(file)) {
					// A triangle of side h stores h*(h-1)/2 shorts, that is h*(h-1) bytes. Local row
					// 0 holds no entries.
					in.read(this.manager.memory,manager.offset(memorySlot),height*(height - 1));
				}
				isLoaded = true;
				hasBeenChanged = false;
			}
			catch(IOException e) {
				throw new BackendException("Could load matrixfragment [" + rowIndex + "," + colIndex + "]",e);
			}
		}

		@Override
		void displace() throws BackendException {
			// Unchanged fragments are just dropped, since their file already matches.
			isLoaded = false;
			if (hasBeenChanged) {
				try {
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(manager.memory,manager.offset(memorySlot), height*(height - 1));
					}
				}
				catch(IOException e) {
					throw new BackendException("Could not write back matrixfragment [" + rowIndex + "," + colIndex + "]",e);
				}
			}
			hasBeenChanged = false;
		}

		@Override
		public short getValueRelativeHelper(int row, int column) {
			if (!isLoaded) {
				throw new IllegalAccessError("trying to access values without being assigned a memory slot");
			}
			if (row >= 0 && row < height) {
				if (column >= 0 && column < width) {
					if (column < row) {
						// Rows are stored bottom-up, and row r holds r entries. The rows below r
						// take (h-1)*h - (r+1)*r bytes. For h = 4, row 3 starts at byte 0, row 2
						// at 6 and row 1 at 10.
						return Converter.getShort(manager.memory, manager.offset(memorySlot) + (height - 1)*height - (row + 1)*row + 2*column);
					}
					else {
						throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only in triangular fragments, only indices are" +
								"allowed, where row > column");
					}
				}
			}
			throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only " +
					"rows between [0," + (height - 1) + "] and columns " +
					"between [0," + (width - 1) + "] is contained in this" +
					"fragment");
		}

		@Override
		public void setValueRelativeHelper(int row, int column, short value) {
			if (!isLoaded) {
				throw new IllegalAccessError("trying to access values without being assigned a memory slot");
			}
			if (row >= 0 && row < height) {
				if (column >= 0 && column < width) {
					if (column < row) {
						// Marking the fragment changed makes displace write it back.
						Converter.putShort(manager.memory, manager.offset(memorySlot) + (height - 1)*height - (row + 1)*row + 2*column,value);
						this.hasBeenChanged = true;
						return;
					}
					else {
						throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only in triangular fragments, only indices are" +
								"allowed, where row > column");
					}
				}
			}

			throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only " +
					"rows between [0," + (height - 1) + "] and columns " +
					"between [0," + (width - 1) + "] is contained in this" +
					"fragment");

		}

		@Override
		public boolean isTriangular() {
			return true;
		}
	}



	private final static class RectangularFragment extends AbstractMatrixFragment {
		private RectangularFragment(MatrixChopper manager, File file,int width, int height, int rowIndex,int colIndex) {
			super(manager, file,width, height,rowIndex,colIndex);
		}

		@Override
		void loadIntoHelper(int memorySlot) throws BackendException {
			// A rectangle spans two slots, so it must start at slot 0 or 2 to stay within the
			// four-slot buffer.
			if (memorySlot == 1 || memorySlot == 3) {
				throw new IllegalArgumentException("A rectangle matrix fragment cannot be assigned to slot 1 or 3.");
			}
			this.memorySlot = memorySlot;
			try {
				try (FileInputStream in = new FileInputStream(file)) {
					in.read(this.manager.memory,manager.offset(memorySlot),2*numRows()*numColumns());
				}
				isLoaded = true;
				hasBeenChanged = false;
			}
			catch(IOException e) {
				throw new BackendException("Could load matrixfragment [" + rowIndex + "," + colIndex + "]",e);
			}
		}

		@Override
		void displace() throws BackendException {
			isLoaded = false;
			if (hasBeenChanged) {
				try {
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(manager.memory,manager.offset(memorySlot),2*numRows()*numColumns());
					}
				}
				catch(IOException e) {
					throw new BackendException("Could not write back matrixfragment [" + rowIndex + "," + colIndex + "]",e);
				}
			}
			hasBeenChanged = false;
		}

		@Override
		public short getValueRelativeHelper(int row, int column) {
			if (!isLoaded) {
				throw new IllegalAccessError("trying to access values without being assigned a memory slot");
			}
			if (row >= 0 && row < height) {
				if (column >= 0 && column < width) {
					// Rows are stored bottom-up: row height-1 starts at byte 0 and row 0 at byte
					// 2*width*(height-1).
					return Converter.getShort(manager.memory, manager.offset(memorySlot) + 2*width*height - 2*(width*(row + 1) - column));
				}
			}
			throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only " +
					"rows between [0," + (height - 1) + "] and columns " +
					"between [0," + (width - 1) + "] is contained in this" +
					"fragment");
		}

		@Override
		public void setValueRelativeHelper(int row, int column, short value) {
			if (!isLoaded) {
				throw new IllegalAccessError("trying to access values without being assigned a memory slot");
			}
			if (row >= 0 && row < height) {
				if (column >= 0 && column < width) {
					Converter.putShort(manager.memory, manager.offset(memorySlot) + 2*width*height - 2*(width*(row + 1) - column),value);
					this.hasBeenChanged = true;
					return;
				}
			}

			throw new IndexOutOfBoundsException("Tried to access entry with local coordinates ["+row + "," + column + "], but only " +
					"rows between [0," + (height - 1) + "] and columns " +
					"between [0," + (width - 1) + "] is contained in this" +
					"fragment");

		}

		@Override
		public boolean isTriangular() {
			return false;
		}
	}

	

}
