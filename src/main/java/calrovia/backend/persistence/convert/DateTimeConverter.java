/*
 * Maps Joda DateTime values to JDBC TIMESTAMP columns and back through epoch milliseconds. Unlike
 * the BLOB converters here, neither direction accepts null: a null argument fails the instanceof
 * test and throws IllegalArgumentException.
 */
package calrovia.backend.persistence.convert;

import java.sql.Timestamp;
import java.sql.Types;

import org.joda.time.DateTime;

public class DateTimeConverter implements TypeConverter {

    @Override
    public int getSqlType() {
        return Types.TIMESTAMP;
    }

    @Override
    public Class getSqlTypeClass() {
        return Timestamp.class;
    }

    @Override
    public Object convertToSqlType(Object javaObject) {
        if (!(javaObject instanceof DateTime)) {
            throw new IllegalArgumentException("Expected a joda DateTime!");
        }
        // Only the instant is kept. Zone and chronology are dropped, so the value read back is a
        // DateTime in the JVM default zone.
        return new Timestamp(((DateTime) javaObject).getMillis());
    }

    @Override
    public Class getJavaType() {
        return DateTime.class;
    }

    @Override
    public Object convertToJavaType(Object sqlObject) {
        if (!(sqlObject instanceof Timestamp)) {
            throw new IllegalArgumentException("Expected a joda DateTime!");
        }
        return new DateTime(((Timestamp) sqlObject).getTime());
    }

}
