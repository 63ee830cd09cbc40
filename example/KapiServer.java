// Stand-in of the host platform's web server: answers GET <context>kapi<urlformat>?wsdl for the APIs in the store.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

/** A plain HTTP server on localhost (port and context path from the client.url setting). */
public class KapiServer {
    /**
     * Shared by start and stop; null means no server is running, so start creates at most one
     * until stop clears the field.
     */
    private static HttpServer server;

    /** Starts the server once; returns its kapi base url. */
    public static String start() throws IOException {
        // The client.url system property sets port and path; with the default, the context is
        // /ierp/kapi on port 8880.
        URL url = new URL(System.getProperty("client.url", "http://localhost:8880/ierp/"));
        String base = url.getPath() + "kapi";
        if (server == null) {
            // A url without an explicit port gives getPort() -1, so port 80 is used; the server
            // binds to localhost whatever host the url names, and backlog 0 means the system
            // default.
            server = HttpServer.create(new InetSocketAddress("localhost", url.getPort() < 0 ? 80 : url.getPort()), 0);
            // Every request under the context goes to answer, which needs base to cut the prefix
            // off the request path.
            server.createContext(base, ex -> answer(ex, base));
            server.start();
        }
        // Returned on every call, also when the server was already running.
        return url + "kapi";
    }

    public static void stop() {
        if (server != null) {
            // stop(0) closes without waiting for exchanges in progress; clearing the field lets a
            // later start create a new server.
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange ex, String base) throws IOException {
        // Cuts the context prefix: /ierp/kapi/demo/orders with base /ierp/kapi gives /demo/orders.
        String path = ex.getRequestURI().getPath().substring(base.length());
        // Only a query of exactly "wsdl" looks up an API; any other query, or none, ends in a 404.
        DynamicObject api = "wsdl".equals(ex.getRequestURI().getQuery()) ? find(path) : null;
        // The soap address is rebuilt from the request's Host header, so it names the host and
        // port the client used.
        byte[] body = (api == null ? "not found: " + path : wsdl(api, "http://" + ex.getRequestHeaders().getFirst("Host") + base + path))
                .getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", api == null ? "text/plain; charset=utf-8" : "text/xml; charset=utf-8");
        // The length given is the exact byte count of the UTF-8 body.
        ex.sendResponseHeaders(api == null ? 404 : 200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The stored API (custom and script APIs share one table) whose url format (or path-variable url format) matches the path. */
    private static DynamicObject find(String path) {
        // The first matching row in table order wins; for each row the exact url format is tried
        // before the path-variable pattern.
        for (DynamicObject api : MemoryStore.rows("openapi_customapi")) {
            String pv = api.getString("pvurlformat");
            if (path.equals(api.getString("urlformat"))
                    || pv != null && !pv.isEmpty() && path.matches(pv.replaceAll("\\{[^}/]+}", "[^/]+"))) {
                return api;
            }
        }
        return null;
    }

    /**
     * Builds a one-operation document-literal WSDL: messages are named by the wsinputparam and
     * wsoutputparam fields, port type, binding and service by the API number, and the soapAction
     * is namespace/number.
     */
    private static String wsdl(DynamicObject api, String location) {
        String number = api.getString("number"), ns = api.getString("namespace");
        String in = api.getString("wsinputparam"), out = api.getString("wsoutputparam");
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
                + " xmlns:tns=\"" + ns + "\" targetNamespace=\"" + ns + "\" name=\"" + number + "\">\n"
                + "  <message name=\"" + in + "\"><part name=\"parameters\" element=\"tns:" + in + "\"/></message>\n"
                + "  <message name=\"" + out + "\"><part name=\"parameters\" element=\"tns:" + out + "\"/></message>\n"
                + "  <portType name=\"" + number + "PortType\"><operation name=\"" + number + "\">"
                + "<input message=\"tns:" + in + "\"/><output message=\"tns:" + out + "\"/></operation></portType>\n"
                + "  <binding name=\"" + number + "Binding\" type=\"tns:" + number + "PortType\">"
                + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
                + "<operation name=\"" + number + "\"><soap:operation soapAction=\"" + ns + "/" + number + "\"/>"
                + "<input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation></binding>\n"
                + "  <service name=\"" + number + "Service\"><port name=\"" + number + "Port\" binding=\"tns:" + number + "Binding\">"
                + "<soap:address location=\"" + location + "\"/></port></service>\n"
                + "</definitions>\n";
    }
}
