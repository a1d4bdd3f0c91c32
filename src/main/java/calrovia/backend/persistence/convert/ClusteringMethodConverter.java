/*
 * Serializes a Clusterers value into a BLOB column and deserializes it on read. Null stays null
 * both ways, and any non-matching argument type throws IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import calrovia.backend.Clusterers;

import java.sql.Types;

public class ClusteringMethodConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.BLOB;
    }

    @Override
    public Class getSqlTypeClass() {
        return byte[].class;
    }

    /**
     * Clusterers must be Serializable for the serialize(Serializable) call to compile.
     * Serialization errors reach the caller as IllegalArgumentException.
     */
    @Override
    public Object convertToSqlType(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        if (!(javaObject instanceof Clusterers)) {
            throw new IllegalArgumentException("Expected Clusterer, got " + javaObject.getClass().getCanonicalName());
        }
        return SerializationUtil.serialize((Clusterers) javaObject);
    }

    @Override
    public Class getJavaType() {
        return Clusterers.class;
    }

    /**
     * The object is read back from the bytes as stored, and arrays of length zero or one give
     * null.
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
