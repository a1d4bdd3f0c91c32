package calrovia.backend.io;

import calrovia.backend.BackendException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.List;

/**
 * Computes content checksums of files: the MD5 digest as a lower case hex
 * string.
 */
public class ChecksumUtil {

	public static String checksum(File file) throws BackendException {
		return checksum(Collections.singletonList(file));
	}

	/**
	 * One checksum over the contents of all given files, in their order.
	 */
	public static String checksum(List<File> files) throws BackendException {
		MessageDigest digest;
		try {
			// Every Java platform must provide MD5, so the catch is not expected to run.
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new BackendException("No MD5 implementation available", e);
		}
		byte[] buffer = new byte[65536];
		// All files feed one digest, so the order of the list changes the result; an empty list
		// gives the digest of no bytes.
		for (File file : files) {
			try (InputStream in = new FileInputStream(file)) {
				for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
					digest.update(buffer, 0, read);
				}
			} catch (IOException e) {
				throw new BackendException("Cannot read file " + file.getAbsolutePath(), e);
			}
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest()) {
			// Two hex digits per byte keep leading zeros, so the result always has 32 characters.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
