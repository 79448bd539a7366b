// Replacement server for the app's tests: HTTP API (plus HTTPS for the fixed hosts) over in-memory state.
package marketstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.function.BiConsumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    /** Each area registers its routes here; add new areas to this list. */
    private static final List<BiConsumer<Router, State>> AREAS = List.of(
            AuthApi::register,
            UserApi::register,
            ProductApi::register,
            ContentApi::register,
            SearchApi::register,
            PictureApi::register,
            CartApi::register,
            OrderApi::register,
            MessagingApi::register,
            AddressApi::register,
            ShippingApi::register,
            StatsApi::register,
            EventApi::register,
            HelpdeskApi::register);

    private final State state = new State();
    private final Router router = new Router();
    private HttpServer http;
    private HttpsServer https;
    private boolean log = Boolean.getBoolean("app.log");

    private StubServer() {
        for (BiConsumer<Router, State> area : AREAS) {
            area.accept(router, state);
        }
    }

    /** Starts the HTTP API on 127.0.0.1:port (0 = any free port). */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (Exception e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        s.http.createContext("/", s::handle);
        s.http.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        s.http.start();
        s.state.setBaseUrl("http://127.0.0.1:" + s.port());
        return s;
    }

    /** Also serves the same routes over HTTPS on 127.0.0.1:port, with the key in the keystore (PKCS12 or JKS). */
    public StubServer startHttps(int port, String keystorePath, String password) {
        try (InputStream in = new FileInputStream(keystorePath)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", this::handle);
            https.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(2));
            https.start();
            return this;
        } catch (Exception e) {
            throw new IllegalStateException("cannot start HTTPS on port " + port, e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int httpsPort() {
        return https == null ? -1 : https.getAddress().getPort();
    }

    public State state() {
        return state;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
        if (https != null) {
            https.stop(0);
            ((java.util.concurrent.ExecutorService) https.getExecutor()).shutdownNow();
        }
    }

    private void handle(HttpExchange ex) {
        Res res;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            synchronized (state) {
                Req req = new Req(ex.getRequestMethod().toUpperCase(), ex.getRequestURI().getRawPath(),
                        ex.getRequestURI().getRawQuery(), ex.getRequestHeaders(), body, state);
                Object out = router.find(req).handle(req);
                res = out instanceof Res ? (Res) out : Res.json(200, out == null ? Res.obj() : out);
            }
        } catch (Res.Fail f) {
            res = Res.json(f.status, f.body());
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.json(500, new Res.Fail(500, Res.INTERNAL_API_ERROR, String.valueOf(e), null).body());
        }
        if (log) {
            System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + res.status);
        }
        try {
            byte[] data = res.raw != null ? res.raw : state.mapper.writeValueAsBytes(res.body);
            ex.getResponseHeaders().set("Content-Type", res.contentType);
            if (res.location != null) {
                ex.getResponseHeaders().set("Location", res.location);
            }
            ex.sendResponseHeaders(res.status, data.length == 0 ? -1 : data.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** Args: [port [httpsPort keystore password]]. */
    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        s.log = true;
        System.out.println("Replacement API server on http://127.0.0.1:" + s.port());
        if (args.length > 3) {
            s.startHttps(Integer.parseInt(args[1]), args[2], args[3]);
            System.out.println("HTTPS for the fixed hosts on https://127.0.0.1:" + s.httpsPort());
        }
    }
}
