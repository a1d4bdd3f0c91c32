/*
 * Serializable alphabet that validates its symbols and keeps its own sorted copy. Serialization
 * writes only the symbol array, and reading rebuilds the lookup table from it.
 */
package calrovia.data;

import calrovia.backend.BackendException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class AlphabetImpl extends AbstractAlphabet implements Serializable {

	static final long serialVersionUID = 42L;

	public AlphabetImpl(char[] symbols) throws BackendException {
		if (symbols.length < 1)
			throw new BackendException("Empty alphabet not allowed");

		for(char c: symbols) {
			if (c == Alphabet.END_MARKER || c == GAP_SYMBOL)
				throw new BackendException("'" + Alphabet.END_MARKER + "' and '" + GAP_SYMBOL + "' are no valid symbols");
		}

		// This sorts the caller's array in place, and the clone then decouples the stored array
		// from it.
		Arrays.sort(symbols);
		super.initArrays(symbols.clone());
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(getAlphabet());
	}

	/**
	 * If the stream does not yield a char array, the alphabet stays empty from the superclass's
	 * no-argument constructor.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object o = in.readObject();
		if (o instanceof char[]) {
			super.initArrays((char[])o);
		}
	}

}
