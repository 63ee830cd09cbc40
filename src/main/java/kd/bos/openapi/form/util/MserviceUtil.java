/*
 * Queries the microservice registry by class name: a class counts as registered when
 * MServiceDefineMeta.get returns metadata for it, and its method names and definitions come from
 * that metadata.
 */
package kd.bos.openapi.form.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.mservice.spi.define.MServiceDefineMeta;

/**
 * 微服务注册信息查询
 */
public class MserviceUtil {

	private MserviceUtil() {
	}

	/**
	 * 类是否已注册为微服务
	 */
	public static boolean isHadRegistMservice(String className) {
		return MServiceDefineMeta.get(className) != null;
	}

	/**
	 * 微服务的方法名称
	 */
	public static Set<String> getMethodNamesByClassName(String className) {
		// A LinkedHashSet keeps definition order and lists a name shared by several definitions
		// only once.
		Set<String> names = new LinkedHashSet<>();
		for (MServiceDefineMeta.MethodDefine define : getMethodInfosByClassName(className)) {
			names.add(define.getServiceMethodName());
		}
		return names;
	}

	/**
	 * 微服务的方法定义，未注册时为空列表
	 */
	public static List<MServiceDefineMeta.MethodDefine> getMethodInfosByClassName(String className) {
		MServiceDefineMeta meta = MServiceDefineMeta.get(className);
		// An unregistered class yields an empty immutable list, so callers can loop without a null
		// check.
		return meta == null ? Collections.emptyList() : meta.getMethodDefines();
	}
}
