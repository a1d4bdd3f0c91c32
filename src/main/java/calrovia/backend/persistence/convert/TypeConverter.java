/*
 * Contract for mapping one Java type to a JDBC SQL type code and converting values in both
 * directions.
 */
package calrovia.backend.persistence.convert;

public interface TypeConverter {

	int getSqlType();

	Class getSqlTypeClass();

	Object convertToSqlType(Object javaObject);

	Class getJavaType();

	Object convertToJavaType(Object sqlObject);
}
