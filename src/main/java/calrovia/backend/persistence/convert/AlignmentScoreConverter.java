/*
 * Stores AlignmentScore values in a BLOB column as Java-serialized bytes through
 * SerializationUtil, and reads them back the same way. Null passes through unchanged in both
 * directions, and any other wrong type raises IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import calrovia.data.AlignmentScore;

import java.sql.Types;

public class AlignmentScoreConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.BLOB;
    }

    @Override
    public Class getSqlTypeClass() {
        return byte[].class;
    }

    /**
     * The cast compiles against serialize(Serializable), so AlignmentScore is Serializable.
     */
    @Override
    public Object convertToSqlType(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        if (!(javaObject instanceof AlignmentScore)) {
            throw new IllegalArgumentException("Expected AlignmentScore, got " + javaObject.getClass().getCanonicalName());
        }
        return SerializationUtil.serialize((AlignmentScore) javaObject);
    }

    @Override
    public Class getJavaType() {
        return AlignmentScore.class;
    }

    /**
     * Byte arrays of length zero or one come back as null. Otherwise the object returned is
     * whatever the stored bytes hold, with no cast to AlignmentScore here.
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
