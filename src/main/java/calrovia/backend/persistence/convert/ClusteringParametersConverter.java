/*
 * Converts ClusteringParameters to and from BLOB bytes with Java object serialization. Null is
 * passed through unchanged in both directions, and any other wrong type is refused with
 * IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import calrovia.data.ClusteringParameters;

import java.sql.Types;

public class ClusteringParametersConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.BLOB;
    }

    @Override
    public Class getSqlTypeClass() {
        return byte[].class;
    }

    /**
     * The type is Serializable, as the call to serialize(Serializable) requires. An I/O failure
     * while writing is wrapped in IllegalArgumentException.
     */
    @Override
    public Object convertToSqlType(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        if (!(javaObject instanceof ClusteringParameters)) {
            throw new IllegalArgumentException("Expected ClusteringParameters, got " + javaObject.getClass().getCanonicalName());
        }
        return SerializationUtil.serialize((ClusteringParameters) javaObject);
    }

    @Override
    public Class getJavaType() {
        return ClusteringParameters.class;
    }

    /**
     * Arrays of zero or one byte decode to null. The runtime type of the result comes from the
     * stored data.
     */
    @Override
    public Object convertToJavaType(Object sqlObject) {
        if (sqlObject == null) {
            return null;
        }
        if (!(sqlObject instanceof byte[])) {
            throw new IllegalArgumentException("Expected byte[], got " + sqlObject.getClass().getCanonicalName());
        }
        return SerializationUtil.deserialize((byte[]) sqlObject);
    }
}
