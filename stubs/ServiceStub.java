// Stand-in for the HTTP side of the platform services (3DSpace, 3DSwym...) and of 3DPassport, not the real thing.

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prints every request and keeps it in RECEIVED; answers registerUserUpdateTrigger with SOAP, else OK. */
public class ServiceStub {
    public static final List<String> RECEIVED = Collections.synchronizedList(new ArrayList<>());

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // Every path and method gets status 200 with no login or session check, unlike the real
        // platform services, which require an authenticated session.
        server.createContext("/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String got = ex.getRequestMethod() + " " + ex.getRequestURI() + "\n" + body;
            System.out.println(got);
            RECEIVED.add(got);
            String answer = "OK", type = "text/plain";
            if (body.contains("registerUserUpdateTrigger")) {
                Matcher m = Pattern.compile("<url>\\s*(.*?)</url>", Pattern.DOTALL).matcher(body);
                boolean ok = m.find() && m.group(1).startsWith("http");
                type = "text/xml";
                answer = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                        + "<registerUserUpdateTriggerResponse><return>" + ok + "</return>"
                        + "</registerUserUpdateTriggerResponse></soapenv:Body></soapenv:Envelope>";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(out);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println(start(Integer.parseInt(args[0])).getAddress().getPort());
    }
}
