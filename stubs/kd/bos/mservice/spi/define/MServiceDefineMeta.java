// Stand-in for the host platform: microservice registry; the classes named in setting `mservice.classes`, read by reflection.
package kd.bos.mservice.spi.define;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MServiceDefineMeta {
	private final Class<?> cls;

	private MServiceDefineMeta(Class<?> cls) {
		this.cls = cls;
	}

	/** The registry entry of a class, null when it isn't registered or can't be loaded. */
	public static MServiceDefineMeta get(String className) {
		if (!Arrays.asList(System.getProperty("mservice.classes", "").split("\\s*,\\s*")).contains(className)) {
			return null;
		}
		try {
			return new MServiceDefineMeta(Class.forName(className));
		} catch (ClassNotFoundException | LinkageError e) {
			return null;
		}
	}

	/** The public methods declared by the class, by name. */
	public List<MethodDefine> getMethodDefines() {
		List<MethodDefine> list = new ArrayList<>();
		Method[] methods = cls.getDeclaredMethods();
		Arrays.sort(methods, Comparator.comparing(Method::getName));
		for (Method m : methods) {
			if (!Modifier.isPublic(m.getModifiers()) || m.isSynthetic()) {
				continue;
			}
			MethodDefine d = new MethodDefine();
			d.name = m.getName();
			d.path = "/" + cls.getSimpleName() + "/" + m.getName();
			for (Parameter p : m.getParameters()) {
				d.params.add(define(p.getName(), p.getParameterizedType(), 0, new HashSet<>()));
			}
			if (m.getReturnType() != void.class) {
				d.returnDefine = define("return", m.getGenericReturnType(), 0, new HashSet<>());
			}
			list.add(d);
		}
		return list;
	}

	/** String, Integer, Long, Boolean, ... by the boxed simple name; Object and Map "Object"; List/array the element type with array set; other classes "Struct" with their fields as children. */
	private static ParamDefine define(String name, Type type, int level, Set<Class<?>> path) {
		ParamDefine p = new ParamDefine();
		p.name = name;
		p.describe = name;
		p.level = level;
		Class<?> c = raw(type);
		p.required = c.isPrimitive();
		if (c.isArray()) {
			p.array = true;
			type = c.getComponentType();
		} else if (Collection.class.isAssignableFrom(c)) {
			p.array = true;
			type = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
		}
		c = raw(type);
		if (c.isPrimitive() || c.getName().startsWith("java.lang.") && c != Object.class
				|| c.getName().startsWith("java.math.") || c == java.util.Date.class) {
			p.simpleTypeStr = boxed(c).getSimpleName();
		} else if (c == Object.class || Map.class.isAssignableFrom(c) || c.getName().startsWith("java.") || path.contains(c)) {
			p.simpleTypeStr = "Object";
		} else {
			p.simpleTypeStr = "Struct";
			p.childParamDefines = new ArrayList<>();
			path.add(c);
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
					p.childParamDefines.add(define(f.getName(), f.getGenericType(), level + 1, path));
				}
			}
			path.remove(c);
		}
		return p;
	}

	private static Class<?> raw(Type t) {
		return t instanceof Class ? (Class<?>) t : t instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) t).getRawType() : Object.class;
	}

	private static Class<?> boxed(Class<?> c) {
		if (!c.isPrimitive()) {
			return c;
		}
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == boolean.class ? Boolean.class
				: c == double.class ? Double.class : c == float.class ? Float.class : c == char.class ? String.class
				: c == short.class ? Short.class : Byte.class;
	}

	public static class MethodDefine {
		private String name;
		private String path;
		private final List<ParamDefine> params = new ArrayList<>();
		private ParamDefine returnDefine;

		public String getServiceMethodName() {
			return name;
		}

		/** "/<SimpleClassName>/<methodName>" */
		public String getServiceMethodPath() {
			return path;
		}

		public List<ParamDefine> getServiceMethodParams() {
			return params;
		}

		/** null for a void method. */
		public ParamDefine getServiceMethodReturnParamDefine() {
			return returnDefine;
		}
	}

	public static class ParamDefine {
		private String name;
		private String simpleTypeStr;
		private List<ParamDefine> childParamDefines;
		private int level;
		private String describe;
		private boolean array;
		private boolean required;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getSimpleTypeStr() {
			return simpleTypeStr;
		}

		public void setSimpleTypeStr(String simpleTypeStr) {
			this.simpleTypeStr = simpleTypeStr;
		}

		public List<ParamDefine> getChildParamDefines() {
			return childParamDefines;
		}

		public void setChildParamDefines(List<ParamDefine> childParamDefines) {
			this.childParamDefines = childParamDefines;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getDescribe() {
			return describe;
		}

		public void setDescribe(String describe) {
			this.describe = describe;
		}

		public boolean isMulValue() {
			return array;
		}

		public void setArray(Boolean array) {
			this.array = array;
		}

		public boolean isRequired() {
			return required;
		}

		/** A plain Java method declares no example. */
		public Object getExample() {
			return null;
		}
	}
}
