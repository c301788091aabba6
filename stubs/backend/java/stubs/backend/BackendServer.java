/*
 * Stand-in for the app's backend and the Branch API: one HTTPS server on 127.0.0.1:443 for
 * api2.branch.io (link lookup, the Branch SDK's install/open/close), cdn.branch.io (skip list),
 * files.example (region config), the looks API hosts and uploads.example (signed upload URLs).
 * It works from stubs/backend/looks.json, changes the looks as the calls mean, and keeps what the
 * app sent: received(), target/backend/received.log, uploaded files under target/backend/uploads/.
 * Its key is target/backend/server.p12, made by certs.sh.
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    /** One request as it came in; path holds the query too; for an upload, body is the stored file. */
    public static class Recorded {
        public final String method, host, path, body;

        Recorded(String method, String host, String path, String body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.body = body;
        }
    }

    // R.string.branch_prod_url and branch_stag_url: a link is one of them plus the code
    private static final String[] LINKS = {"https://look.app.link/", "https://look.test-app.link/"};
    private static final Path DIR = Paths.get("target/backend");
    private static final Pattern LOOK = Pattern.compile("/looks/([^/]+)(.*)");
    private static BackendServer instance;

    private final List<Recorded> received = new ArrayList<>();
    private final Set<String> signedUrls = new HashSet<>();
    private final Random random = new Random();
    private JsonObject data;

    public static synchronized BackendServer start() throws Exception {
        if (instance != null) return instance;
        BackendServer server = new BackendServer();
        server.reset();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(DIR.resolve("server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        // Robolectric installs Conscrypt first, and the JDK's own TLS then fails in that JVM
        SSLContext tls = Security.getProvider("Conscrypt") != null
                ? SSLContext.getInstance("TLS", "Conscrypt") : SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", server::handle);
        https.start();
        return instance = server;
    }

    /** Serves until the process is stopped (the server's thread keeps it alive). */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Backend stand-in serving on https://127.0.0.1:443");
    }

    /** Back to the data file's looks, with nothing received. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/looks.json"))).getAsJsonObject();
        received.clear();
        signedUrls.clear();
    }

    public synchronized List<Recorded> received(String pathPrefix) {
        List<Recorded> found = new ArrayList<>();
        for (Recorded r : received) if (r.path.startsWith(pathPrefix)) found.add(r);
        return found;
    }

    /** The look as it stands now, or null. */
    public synchronized JsonObject look(String id) {
        return data.getAsJsonObject("looks").getAsJsonObject(id);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        byte[] bytes = ex.getRequestBody().readAllBytes();
        String body = new String(bytes, StandardCharsets.UTF_8);
        int status = 200;
        String answer = "{}";
        Matcher m = LOOK.matcher(path);

        if (host.equals("uploads.example")) {
            // Only a URL this server signed takes the file
            if (method.equals("PUT") && signedUrls.contains("https://" + host + path + "?" + query)) {
                Path file = DIR.resolve("uploads" + path);
                Files.createDirectories(file.getParent());
                Files.write(file, bytes);
                body = file.toString();
            } else {
                status = 403;
            }
        } else if (path.equals("/v1/url")) {
            // The query's branch_key is not checked here, while Branch's link read API requires
            // one; only the url pair is read.
            JsonObject code = null;
            for (String pair : query.split("&")) {
                if (pair.startsWith("url=")) code = codeOf(URLDecoder.decode(pair.substring(4), StandardCharsets.UTF_8));
            }
            if (code == null) {
                status = 404;
            } else {
                JsonObject found = new JsonObject();
                found.addProperty("$look_id", code.get("lookId").getAsString());
                found.addProperty("$token", code.get("token").getAsString());
                found.addProperty("region", code.get("region").getAsString());
                JsonObject result = new JsonObject();
                result.add("data", found);
                answer = result.toString();
            }
        } else if (path.equals("/v1/install") || path.equals("/v1/open")) {
            answer = branchSession(JsonParser.parseString(body).getAsJsonObject()).toString();
        } else if (m.matches()) {
            status = lookCall(ex, method, m.group(1), m.group(2), body);
            if (status == 200 && method.equals("GET")) answer = look(m.group(1)).toString();
            if (status == 200 && method.equals("POST")) answer = uploadUrl(m.group(1), body).toString();
        } else if (path.equals("/config/app/config.json")) {
            JsonObject config = new JsonObject();
            config.add("regions", data.get("regions"));
            answer = config.toString();
        } else if (!path.equals("/v1/close") && !path.equals("/sdk/uriskiplist_v1.json")) {
            status = 404;
        }

        Recorded r = new Recorded(method, host, ex.getRequestURI().toString(), body);
        received.add(r);
        Files.createDirectories(DIR);
        Files.writeString(DIR.resolve("received.log"), new Gson().toJson(r) + "\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (status != 200) answer = "{\"error\":" + status + "}";
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The codes entry a Branch link leads to, or null. */
    private JsonObject codeOf(String link) {
        for (String prefix : LINKS) {
            if (link.startsWith(prefix)) return data.getAsJsonObject("codes").getAsJsonObject(link.substring(prefix.length()));
        }
        return null;
    }

    /** Install/open answer; its "data" string becomes the app's referringParams. */
    private JsonObject branchSession(JsonObject request) {
        JsonElement uri = request.has("external_intent_uri") ? request.get("external_intent_uri") : request.get("android_app_link_url");
        String link = uri == null ? "" : uri.getAsString();
        JsonObject code = codeOf(link);
        JsonObject params = new JsonObject();
        // The data here holds only +clicked_branch_link and, for a known code, the link's values;
        // Branch's own session data also carries +is_first_session, which is never set here.
        params.addProperty("+clicked_branch_link", code != null);
        if (code != null) {
            params.addProperty("$look_id", code.get("lookId").getAsString());
            params.addProperty("$token", code.get("token").getAsString());
            params.addProperty("region", code.get("region").getAsString());
            params.addProperty("+non_branch_link", link);
        }
        String identity = String.valueOf(random.nextInt(Integer.MAX_VALUE));
        JsonObject answer = new JsonObject();
        answer.addProperty("session_id", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        answer.addProperty("identity_id", identity);
        answer.addProperty("device_fingerprint_id", String.valueOf(random.nextInt(Integer.MAX_VALUE)));
        answer.addProperty("link", LINKS[0] + "?%24identity_id=" + identity);
        answer.addProperty("data", params.toString());
        return answer;
    }

    /** Checks the bearer token, then does what the call means; gives the status. */
    private int lookCall(HttpExchange ex, String method, String id, String call, String body) {
        JsonObject look = look(id);
        if (look == null) return 404;
        boolean known = false;
        for (var code : data.getAsJsonObject("codes").entrySet()) {
            JsonObject c = code.getValue().getAsJsonObject();
            known |= c.get("lookId").getAsString().equals(id)
                    && ("Bearer " + c.get("token").getAsString()).equals(ex.getRequestHeaders().getFirst("Authorization"));
        }
        if (!known) return 401;
        switch (method + " " + call) {
            case "GET ":
            case "POST /forms/selfService/uploads":
                return 200;
            case "PUT /forms/selfService":
                look.getAsJsonObject("forms").add("selfService", JsonParser.parseString(body));
                look.addProperty("status", "Submitted");
                return 200;
            case "PUT /selfService/confirmation":
            case "PUT /selfService/requestHelp":
                setClientValues(look, JsonParser.parseString(body).getAsJsonObject());
                return 200;
            case "PUT /selfService/conversion":
                look.addProperty("status", "Converted");
                return 200;
            default:
                return 404;
        }
    }

    /** Stores values sent by field id where the look keeps them: forms.client[group name][field name]. */
    private void setClientValues(JsonObject look, JsonObject values) {
        JsonObject client = look.getAsJsonObject("forms").getAsJsonObject("client");
        for (JsonElement g : look.getAsJsonObject("schema").getAsJsonArray("fields")) {
            String group = g.getAsJsonObject().get("name").getAsString();
            for (JsonElement f : g.getAsJsonObject().getAsJsonArray("fields")) {
                JsonObject field = f.getAsJsonObject();
                if (!values.has(field.get("id").getAsString())) continue;
                if (!client.has(group)) client.add(group, new JsonObject());
                client.getAsJsonObject(group).add(field.get("name").getAsString(), values.get(field.get("id").getAsString()));
            }
        }
    }

    /** A signed URL for the file's name: the PUT target, and the file's address once stored. */
    private JsonObject uploadUrl(String id, String body) {
        String name = Paths.get(JsonParser.parseString(body).getAsJsonObject().get("fileName").getAsString()).getFileName().toString();
        String url = "https://uploads.example/" + id + "/" + UUID.randomUUID() + "-" + name;
        String signed = url + "?signature=" + UUID.randomUUID();
        signedUrls.add(signed);
        JsonObject answer = new JsonObject();
        answer.addProperty("signedUrl", signed);
        answer.addProperty("baseUrl", url);
        return answer;
    }
}
