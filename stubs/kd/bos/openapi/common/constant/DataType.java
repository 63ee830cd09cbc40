// Stand-in for the OpenAPI library: data types of API parameters, their default examples and example checks.
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public enum DataType {
	STRING("String"),
	INTEGER("Integer"),
	LONG("Long"),
	BOOLEAN("Boolean"),
	DOUBLE("Double"),
	BIGDECIMAL("BigDecimal"),
	DATE("Date"),
	STRUCT("Struct"),
	ANY("Any");

	private final String type;

	DataType(String type) {
		this.type = type;
	}

	public String type() {
		return type;
	}

	/** The example a new parameter of this type gets. */
	public Object defaultValue() {
		switch (this) {
			case STRING: return "";
			case INTEGER: return 0;
			case LONG: return 0L;
			case BOOLEAN: return false;
			case DOUBLE: return 0.0d;
			case BIGDECIMAL: return BigDecimal.ZERO;
			case DATE:
				Calendar c = Calendar.getInstance();
				c.clear();
				c.set(2000, Calendar.JANUARY, 1);
				return c.getTime();
			default: return new LinkedHashMap<String, Object>();
		}
	}

	/**
	 * Checks a parsed JSON example; throws IllegalArgumentException when it doesn't fit this type.
	 * null fits every type, a list fits when each element does; Struct and Any take "-".
	 */
	public void validator(Object value) {
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				validator(item);
			}
		} else if (value != null && !fits(value)) {
			throw new IllegalArgumentException(value + " is not a valid " + type);
		}
	}

	private boolean fits(Object v) {
		switch (this) {
			case STRING: return v instanceof String;
			case INTEGER: return v instanceof Integer || (isIntegral(v) && ((Number) v).longValue() == ((Number) v).intValue());
			case LONG: return isIntegral(v) && new BigInteger(v.toString()).bitLength() < 64;
			case BOOLEAN: return v instanceof Boolean;
			case DOUBLE:
			case BIGDECIMAL: return v instanceof Number;
			case DATE: return v instanceof Number || (v instanceof String && isDate((String) v));
			case STRUCT:
				// a Struct example may arrive as JSON text (possibly quoted again): unwrap it
				while (v instanceof String && !"-".equals(v)) {
					v = JSON.parse((String) v);
				}
				return v == null || "-".equals(v) || v instanceof Map;
			default: return true;
		}
	}

	private static boolean isIntegral(Object v) {
		return v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte || v instanceof BigInteger;
	}

	private static boolean isDate(String s) {
		for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			format.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			if (format.parse(s, pos) != null && pos.getIndex() == s.length()) {
				return true;
			}
		}
		return false;
	}

	/** The type named t (any case), or null. */
	public static DataType getByType(String t) {
		for (DataType dataType : values()) {
			if (dataType.type.equalsIgnoreCase(t)) {
				return dataType;
			}
		}
		return null;
	}

	/** The default example of the type named t, or null for an unknown type. */
	public static Object getDefaultValue(String t) {
		DataType dataType = getByType(t);
		return dataType == null ? null : dataType.defaultValue();
	}

	/** Types offered for script API parameters. */
	public static EnumSet<DataType> getScriptDataType() {
		return EnumSet.of(STRING, INTEGER, LONG, BOOLEAN, DOUBLE, DATE, STRUCT, ANY);
	}

	/** Types offered for custom (Java service) API parameters. */
	public static EnumSet<DataType> getServiceDataType() {
		return EnumSet.allOf(DataType.class);
	}
}
