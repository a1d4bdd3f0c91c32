/*
 * Turns Serializable objects into byte arrays and back with the standard Java object streams,
 * wrapping each failure in IllegalArgumentException. The BLOB converters in this package call
 * serialize when writing and the byte[] form of deserialize when reading.
 */
package calrovia.backend.persistence.convert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.sql.Blob;

public class SerializationUtil {

    /**
     * A non-serializable field inside the object surfaces as an IOException and is rethrown as
     * IllegalArgumentException.
     */
    public static byte[] serialize(Serializable object) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        try {
            new ObjectOutputStream(byteStream).writeObject(object);
            return byteStream.toByteArray();
        } catch (IOException ex) {
            throw new IllegalArgumentException("Error while serializing", ex);
        }
    }

    public static Object deserialize(Blob blob) {
        try {
            // Null or at most one byte counts as an absent value and yields null. A real stream is
            // longer, since its header alone takes four bytes.
            if (blob == null || blob.length() <= 1) {
                return null;
            }
            try (ObjectInputStream in = new ObjectInputStream(blob.getBinaryStream())) {
                return in.readObject();
            }
        } catch (Exception ex) {
            // Catching Exception also folds ClassNotFoundException and the Blob's SQLException
            // into the same IllegalArgumentException.
            throw new IllegalArgumentException("Error while deserializing", ex);
        }
    }

    public static Object deserialize(byte[] bytes) {
        try {
            if (bytes == null || bytes.length <= 1) {
                return null;
            }
            return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
        } catch (Exception ex) {
            throw new IllegalArgumentException("Error while deserializing", ex);
        }
    }
}
