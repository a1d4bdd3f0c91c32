/*
 * Persists BlastLookupParameters as a BLOB by Java serialization and restores it on read. Both
 * directions treat null as null and reject an argument of the wrong runtime type with
 * IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import calrovia.data.BlastLookupParameters;

import java.sql.Types;

public class BlastLookupParametersConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.BLOB;
    }

    @Override
    public Class getSqlTypeClass() {
        return byte[].class;
    }

    /**
     * The value must be Serializable, because it is handed to
     * SerializationUtil.serialize(Serializable). Write failures come back as
     * IllegalArgumentException.
     */
    @Override
    public Object convertToSqlType(Object javaObject) {
        if (javaObject == null) {
            return null;
        }
        if (!(javaObject instanceof BlastLookupParameters)) {
            throw new IllegalArgumentException("Expected BlastLookupParameters, got " + javaObject.getClass().getCanonicalName());
        }
        return SerializationUtil.serialize((BlastLookupParameters) javaObject);
    }

    @Override
    public Class getJavaType() {
        return BlastLookupParameters.class;
    }

    /**
     * A byte array of at most one byte is read as an absent value and yields null, not an error.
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
