// Stand-in for the OpenAPI library: reads custom APIs from classes marked with the stand-in annotations, and builds example JSON from parameter rows.
package kd.bos.openapi.base.custom;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.api.plugin.ApiDeserializerPlugin;
import kd.bos.openapi.api.plugin.ApiSerializerPlugin;
import kd.bos.openapi.base.custom.info.CustomApiErrorCode;
import kd.bos.openapi.base.custom.info.CustomApiHeader;
import kd.bos.openapi.base.custom.info.CustomApiInfo;
import kd.bos.openapi.base.custom.info.CustomApiParam;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiHeader;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.DataUtil;

public class CustomApiUtil {
	private static final String[] BODY_KEYS = {"paramname", "paramtype", "example", "is_req_mul_value"};
	private static final String[] RESP_KEYS = {"respparamname", "respparamtype", "respexample", "is_resp_mul_value"};

	/** Whether the class loads and carries @ApiController of this app (or of no app). */
	public static boolean isHasApiControllerAnnotation(String appNumber, String className) {
		Class<?> clazz = load(className);
		return clazz != null && isController(clazz, appNumber);
	}

	/** Names of the class's @ApiMapping methods; throws OpenApiException when the class can't be loaded. */
	public static Set<String> getMethodNames(String appNumber, String className) {
		Set<String> names = new TreeSet<>();
		for (Method method : loadOrThrow(className).getMethods()) {
			if (method.isAnnotationPresent(ApiMapping.class)) {
				names.add(method.getName());
			}
		}
		return names;
	}

	/** http://&lt;app number&gt;.openapi/&lt;SimpleClassName&gt;; throws OpenApiException for a class that cannot be loaded. */
	public static String getNameSpace(String appNumber, String className) {
		Class<?> clazz = loadOrThrow(className);
		return "http://" + appNumber + ".openapi/" + clazz.getSimpleName();
	}

	/** The API of the class's @ApiMapping method methodName, or null when there is none. */
	public static CustomApiInfo getCustomApiInfo(String appNumber, String className, String methodName) {
		Class<?> clazz = load(className);
		if (clazz == null || !isController(clazz, appNumber)) {
			return null;
		}
		for (Method method : clazz.getMethods()) {
			ApiMapping mapping = method.getAnnotation(ApiMapping.class);
			if (mapping == null || !method.getName().equals(methodName)) {
				continue;
			}
			CustomApiInfo info = new CustomApiInfo();
			info.setNumber(mapping.value());
			info.setName(mapping.name().isEmpty() ? method.getName() : mapping.name());
			info.setHttpMethod(HttpMethod.valueOf(mapping.method().toUpperCase(Locale.ROOT)));
			for (Parameter p : method.getParameters()) {
				ApiParam ap = p.getAnnotation(ApiParam.class);
				String name = ap != null && !ap.name().isEmpty() ? ap.name() : p.getName();
				info.getRequest().add(param(name, p.getParameterizedType(), ap, 1, new HashSet<>()));
			}
			Type ret = method.getGenericReturnType();
			if (ret != void.class) {
				CustomApiParam data = param("data", ret, null, 1, new HashSet<>());
				// a bean result lists its fields at the top level
				if (data.getParamType().equals(DataType.STRUCT.type()) && !data.isMulValue()) {
					info.setResponse(param("data", ret, null, 0, new HashSet<>()).getChildList());
				} else {
					info.getResponse().add(data);
				}
			}
			for (ApiHeader h : method.getAnnotationsByType(ApiHeader.class)) {
				CustomApiHeader header = new CustomApiHeader();
				header.setName(h.name());
				header.setDesc(h.desc());
				header.setExample(h.example());
				info.getHeaders().add(header);
			}
			for (kd.bos.openapi.common.custom.annotation.ApiErrorCode e
					: method.getAnnotationsByType(kd.bos.openapi.common.custom.annotation.ApiErrorCode.class)) {
				CustomApiErrorCode code = new CustomApiErrorCode();
				code.setCode(e.code());
				code.setDesc(e.desc());
				info.getErrorCodes().add(code);
			}
			return info;
		}
		return null;
	}

	/**
	 * For each plug-in interface (serializer, deserializer, each operation type's plug-in), whether the class
	 * implements it. Throws OpenApiException when the class can't be loaded.
	 */
	public static Map<Class<?>, Boolean> getApiPluginResult(String appId, String operation, String className) {
		Class<?> clazz = loadOrThrow(className);
		Map<Class<?>, Boolean> result = new LinkedHashMap<>();
		result.put(ApiSerializerPlugin.class, ApiSerializerPlugin.class.isAssignableFrom(clazz));
		result.put(ApiDeserializerPlugin.class, ApiDeserializerPlugin.class.isAssignableFrom(clazz));
		for (ApiOperationType type : ApiOperationType.values()) {
			result.put(type.getPluginClass(), type.getPluginClass().isAssignableFrom(clazz));
		}
		return result;
	}

	/**
	 * The example JSON of request (bodyentryentity) or response (respentryentity) rows: a Map of the top-level
	 * rows (pid 0) by name; Struct rows (or rows with children) hold their children's Map, multi-value rows a
	 * List, other rows their example, parsed when it is JSON.
	 */
	public static Object getCustomParams(String entryKey, DynamicObjectCollection rows) {
		return children(rows, 0L, "respentryentity".equalsIgnoreCase(entryKey) ? RESP_KEYS : BODY_KEYS);
	}

	private static Map<String, Object> children(DynamicObjectCollection rows, long pid, String[] keys) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (DynamicObject row : rows) {
			if (DataUtil.l(row.get("pid")) != pid) {
				continue;
			}
			long id = DataUtil.l(row.get("id"));
			boolean nested = DataType.STRUCT.type().equalsIgnoreCase(row.getString(keys[1]))
					|| rows.stream().anyMatch(r -> id != 0 && DataUtil.l(r.get("pid")) == id);
			Object value = nested ? (id == 0 ? new LinkedHashMap<>() : children(rows, id, keys)) : example(row.getString(keys[2]));
			if (row.getBoolean(keys[3]) && !(value instanceof List)) {
				List<Object> list = new ArrayList<>();
				list.add(value);
				value = list;
			}
			map.put(row.getString(keys[0]), value);
		}
		return map;
	}

	private static Object example(String text) {
		if (text == null || text.isEmpty()) {
			return text;
		}
		try {
			return JSON.parse(text);
		} catch (RuntimeException e) {
			return text;
		}
	}

	/** The parameter of a Java type: its DataType, list flag, annotation data and, for a bean, its fields as children. */
	private static CustomApiParam param(String name, Type type, ApiParam ap, int level, Set<Class<?>> path) {
		CustomApiParam p = new CustomApiParam();
		p.setParamName(name);
		p.setLevel(level);
		if (ap != null) {
			p.setDesc(ap.value());
			p.setRequired(ap.required());
			p.setPathVariable(ap.pathVariable());
		}
		Class<?> clazz = raw(type);
		if (clazz.isArray() || Collection.class.isAssignableFrom(clazz)) {
			p.setMulValue(true);
			type = clazz.isArray() ? clazz.getComponentType() : elementType(type);
			clazz = raw(type);
		}
		DataType dataType = dataType(clazz);
		p.setParamType(dataType.type());
		if (ap != null && !ap.example().isEmpty()) {
			// JSON examples are parsed, except a String's text that would read as a number etc.
			Object example = example(ap.example());
			p.setExample(dataType == DataType.STRING && !(example instanceof String || example instanceof Collection) ? ap.example() : example);
		}
		if (dataType == DataType.STRUCT && !Map.class.isAssignableFrom(clazz) && path.add(clazz)) {
			for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					if (!Modifier.isStatic(f.getModifiers())) {
						p.getChildList().add(param(f.getName(), f.getGenericType(), f.getAnnotation(ApiParam.class), level + 1, path));
					}
				}
			}
			path.remove(clazz);
		}
		return p;
	}

	private static DataType dataType(Class<?> c) {
		if (c == String.class || c == char.class || c == Character.class || c.isEnum()) {
			return DataType.STRING;
		} else if (c == int.class || c == Integer.class || c == short.class || c == Short.class || c == byte.class || c == Byte.class) {
			return DataType.INTEGER;
		} else if (c == long.class || c == Long.class || c == BigInteger.class) {
			return DataType.LONG;
		} else if (c == boolean.class || c == Boolean.class) {
			return DataType.BOOLEAN;
		} else if (c == double.class || c == Double.class || c == float.class || c == Float.class) {
			return DataType.DOUBLE;
		} else if (c == BigDecimal.class) {
			return DataType.BIGDECIMAL;
		} else if (Date.class.isAssignableFrom(c) || c.getName().startsWith("java.time.")) {
			return DataType.DATE;
		} else if (Map.class.isAssignableFrom(c) || !(c.getName().startsWith("java.") || c.isPrimitive())) {
			return DataType.STRUCT;
		}
		return DataType.ANY;
	}

	private static Class<?> raw(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		} else if (type instanceof ParameterizedType) {
			return raw(((ParameterizedType) type).getRawType());
		} else if (type instanceof GenericArrayType) {
			return java.lang.reflect.Array.newInstance(raw(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		return Object.class;
	}

	private static Type elementType(Type collectionType) {
		return collectionType instanceof ParameterizedType ? ((ParameterizedType) collectionType).getActualTypeArguments()[0] : Object.class;
	}

	private static boolean isController(Class<?> clazz, String appNumber) {
		ApiController controller = clazz.getAnnotation(ApiController.class);
		return controller != null && (controller.value().isEmpty() || controller.value().equalsIgnoreCase(appNumber));
	}

	private static Class<?> load(String className) {
		try {
			return className == null ? null : Class.forName(className.trim(), false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	private static Class<?> loadOrThrow(String className) {
		Class<?> clazz = load(className);
		if (clazz == null) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, "找不到类 %s。", className);
		}
		return clazz;
	}
}
