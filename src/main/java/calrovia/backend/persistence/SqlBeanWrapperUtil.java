package calrovia.backend.persistence;

import calrovia.backend.persistence.convert.TypeConverter;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.jdbc.core.namedparam.BeanPropertySqlParameterSource;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;

/**
 * Offers the properties of a bean as named SQL parameters. Values of a type
 * that one of the registered converters handles are converted to their SQL
 * form; columns of such a type are read back through the same converter.
 */
public class SqlBeanWrapperUtil {

    private List<TypeConverter> converters = new ArrayList<TypeConverter>();

    @Required
    public void setConverters(List<TypeConverter> converters) {
        // The list is copied, and its order matters because the first matching converter wins.
        this.converters = new ArrayList<TypeConverter>(converters);
    }

    /**
     * @param bean the bean whose properties are the parameters
     * @return the parameter source, with converted values where a converter applies
     */
    public SqlParameterSource getSourceFor(Object bean) {
        final BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(bean);
        return new BeanPropertySqlParameterSource(bean) {

            @Override
            public Object getValue(String paramName) {
                Object value = super.getValue(paramName);
                // The converter is chosen by the property's declared type, not by the value, so it
                // is found even for a null value.
                TypeConverter converter = converterFor(getReadableType(paramName));
                return converter == null ? value : converter.convertToSqlType(value);
            }

            @Override
            public int getSqlType(String paramName) {
                TypeConverter converter = converterFor(getReadableType(paramName));
                // Parameters with a converter take the SQL type that the converter declares.
                return converter == null ? super.getSqlType(paramName) : converter.getSqlType();
            }

            private Class<?> getReadableType(String paramName) {
                // Parameters that are no readable property get no converter; the check guards
                // getPropertyType.
                return wrapper.isReadableProperty(paramName) ? wrapper.getPropertyType(paramName) : null;
            }
        };
    }

    /**
     * Reads a column whose value was stored through the converter of the given type.
     */
    public <T> T getColumn(ResultSet rs, String column, Class<T> javaType) throws SQLException {
        TypeConverter converter = converterFor(javaType);
        // Precondition: a converter must be registered for javaType. The column is fetched as the
        // converter's SQL class before conversion.
        return javaType.cast(converter.convertToJavaType(rs.getObject(column, converter.getSqlTypeClass())));
    }

    private TypeConverter converterFor(Class<?> type) {
        if (type != null) {
            for (TypeConverter converter : converters) {
                // Matches the type itself or any subtype of the converter's Java type, so specific
                // converters belong before general ones.
                if (converter.getJavaType().isAssignableFrom(type)) {
                    return converter;
                }
            }
        }
        return null;
    }
}
