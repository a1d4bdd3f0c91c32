/*
 * Saves a SequenceFilter as serialized bytes in a BLOB column and rebuilds it on read. Null maps
 * to null both ways, and wrong argument types raise IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import calrovia.backend.SequenceFilter;

import java.sql.Types;

public class SequenceFilterConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.BLOB;
    }

    @Override
    public Class getSqlTypeClass() {
        return byte[].class;
    }

    /**
     * SequenceFilter has to be Serializable for the serialize(Serializable) call. A failed write
     * surfaces as IllegalArgumentException.
     */
    @Override
    public Object convertToSqlType(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        if (!(javaObject instanceof SequenceFilter)) {
            throw new IllegalArgumentException("Expected SequenceFilter, got " + javaObject.getClass().getCanonicalName());
        }
        return SerializationUtil.serialize((SequenceFilter) javaObject);
    }

    @Override
    public Class getJavaType() {
        return SequenceFilter.class;
    }

    /**
     * A byte array of zero or one byte is treated as no value and yields null.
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
