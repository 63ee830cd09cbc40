/*
 * Supports the WebService part of the API form. `checkWebserviceInfo` rejects an empty namespace,
 * input name or output name, and a namespace not shaped like an http(s) address. `exportWsdl`
 * fetches a WSDL over HTTP with the caller's session and hands it to the view as a download. The
 * two methods are independent, and every failure surfaces as an `OpenApiException` with a
 * localized message.
 */
package kd.bos.openapi.form.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.StringUtil;

/**
 * WebService：校验命名空间及出入参名称，下载WSDL
 */
public class WsdlExportUtil {

	private static final String NAMESPACE_MATCH = "^(http|https)://\\S+$";
	private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";
	/**
	 * 临时文件有效期（秒）
	 */
	private static final int FILE_TIMEOUT = 300;
	/**
	 * Used for both connecting and reading, 30 seconds each.
	 */
	private static final int TIMEOUT_MILLIS = 30000;

	private WsdlExportUtil() {
	}

	/**
	 * 命名空间、入参名称、出参名称不能为空，命名空间须为http(s)地址
	 */
	public static void checkWebserviceInfo(String namespace, String input, String output) {
		if (StringUtil.isEmpty(namespace) || StringUtil.isEmpty(input) || StringUtil.isEmpty(output)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请填写WebService的命名空间、入参名称和出参名称。", "WsdlExportUtil_0", BOS_OPEN_FORMPLUGIN));
		}
		// Reached only when all three values are present, so matches is never called on null.
		if (!namespace.matches(NAMESPACE_MATCH)) {
			throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("命名空间必须是以http://或https://开头的地址。", "WsdlExportUtil_1", BOS_OPEN_FORMPLUGIN));
		}
	}

	/**
	 * 带会话请求WSDL地址，保存为 编码.wsdl 并下载
	 */
	public static void exportWsdl(IFormView view, String url, String sessionId, String number) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT_MILLIS);
			conn.setReadTimeout(TIMEOUT_MILLIS);
			// The session id is sent twice, as a sessionId header and as a sessionId cookie.
			conn.setRequestProperty("sessionId", sessionId);
			conn.setRequestProperty("Cookie", "sessionId=" + sessionId);
			// `getResponseCode` performs the request; on any status other than 200 the code is
			// reported and nothing is downloaded.
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new OpenApiException(ApiErrorCode.ERROR, String.format(ResManager.loadKDString("生成WSDL失败：HTTP状态%s", "WsdlExportUtil_2", BOS_OPEN_FORMPLUGIN), code));
			}
			try (InputStream in = conn.getInputStream()) {
				// Slashes in the number become underscores, so DemoService/order gives
				// DemoService_order.wsdl. The cached file lasts `FILE_TIMEOUT` seconds, and the
				// stream is closed once it has been saved.
				view.download(TempFileCache.saveAsUrl(number.replace('/', '_') + ".wsdl", in, FILE_TIMEOUT));
			}
		} catch (IOException e) {
			// A malformed URL also lands here, since `MalformedURLException` is an `IOException`;
			// the cause and its message are kept.
			throw new OpenApiException(e, ApiErrorCode.ERROR, String.format(ResManager.loadKDString("生成WSDL失败：%s", "WsdlExportUtil_3", BOS_OPEN_FORMPLUGIN), e.getMessage()));
		}
	}
}
