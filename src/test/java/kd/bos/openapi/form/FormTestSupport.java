package kd.bos.openapi.form;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormView;
import kd.bos.orm.MemoryStore;

/**
 * Shared set-up of the form tests: an empty store before each test, settings restored after it, and a form
 * view joined to its plug-in as the host joins them.
 */
public abstract class FormTestSupport {

    private final Map<String, String> savedProps = new HashMap<>();

    @Before
    public void clearStore() {
        MemoryStore.clear();
    }

    @After
    public void restoreProps() {
        savedProps.forEach((k, v) -> {
            if (v == null) {
                System.clearProperty(k);
            } else {
                System.setProperty(k, v);
            }
        });
    }

    /** Sets a setting for this test only. */
    protected void prop(String key, String value) {
        savedProps.putIfAbsent(key, System.getProperty(key));
        System.setProperty(key, value);
    }

    /** A web server at client.url answering "<wsdl/>"; asked gets the request's uri and Cookie header. Stop it after use. */
    protected HttpServer wsdlServer(String[] asked) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", ex -> {
            asked[0] = ex.getRequestURI().toString();
            asked[1] = ex.getRequestHeaders().getFirst("Cookie");
            ex.sendResponseHeaders(200, 7);
            ex.getResponseBody().write("<wsdl/>".getBytes(StandardCharsets.UTF_8));
            ex.close();
        });
        server.start();
        prop("client.url", "http://localhost:" + server.getAddress().getPort() + "/ierp/");
        return server;
    }

    /** Stores a record given as a JSON object. */
    protected static DynamicObject data(String entity, String json) {
        return MemoryStore.insert(entity, JSON.parseObject(json));
    }

    /** A view of formId with the plug-in and the page parameters (key, value, key, value ...), not opened yet. */
    protected static FormView form(String formId, Object plugin, Object... params) {
        BaseShowParameter param = new BaseShowParameter();
        param.setFormId(formId);
        for (int i = 0; i + 1 < params.length; i += 2) {
            param.setCustomParam((String) params[i], params[i + 1]);
        }
        FormView view = new FormView(param);
        view.addPlugin(plugin);
        return view;
    }
}
