// Stand-in for the app's hosting (api.example and updates.example), not the real one: a small HTTPS
// server on 127.0.0.1:443 that answers from a data folder, read anew at each request:
//   <folder>/estado                     the state    -> /api/estado.php   {"estado": "..."}
//   <folder>/docs/<categoria>/<nombre>  a document   -> listed by /api/documentos.php, served at its url
//   <folder>/apk/version                the version  -> /apk/version.json {"version": n, "sha256": of the APK}
//   <folder>/apk/app-release.apk        the update   -> /apk/app-release.apk
// What is missing answers 404. Its key is target/stub.p12 (password changeit), made by the build.
// Start: java stubs/HostingStub.java <data folder>   (stubs/hosts points the app's host names here)

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.HexFormat;
import java.util.stream.*;
import javax.net.ssl.*;

public class HostingStub {

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of("target/stub.p12"))) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try (exchange) {
                byte[] body = answer(dir, exchange.getRequestURI().getPath());
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) exchange.getResponseBody().write(body);
            } catch (GeneralSecurityException e) { throw new IOException(e); }
        });
        server.start();
        System.out.println("Hosting stand-in on https://127.0.0.1:443 from " + dir.toAbsolutePath());
    }

    /** The body for a path, or null when the data folder has nothing for it. */
    static byte[] answer(Path dir, String path) throws IOException, GeneralSecurityException {
        Path estado = dir.resolve("estado"), docs = dir.resolve("docs"), version = dir.resolve("apk/version"),
            apk = dir.resolve("apk/app-release.apk"), file = dir.resolve(path.substring(1));
        switch (path) {
            case "/api/estado.php":
                return Files.isRegularFile(estado) ? utf8("{\"estado\": " + quote(Files.readString(estado).trim()) + "}") : null;
            case "/api/documentos.php":
                if (!Files.isDirectory(docs)) return null;
                try (Stream<Path> files = Files.walk(docs, 2)) {
                    return utf8("{\"documentos\": [" + files.filter(f -> docs.relativize(f).getNameCount() == 2).sorted().map(f -> {
                        String cat = f.getParent().getFileName().toString(), nombre = f.getFileName().toString();
                        return "{\"categoria\": " + quote(cat) + ", \"nombre\": " + quote(nombre) + ", \"url\": "
                            + quote("https://api.example/docs/" + encode(cat) + "/" + encode(nombre)) + "}";
                    }).collect(Collectors.joining(", ")) + "]}");
                }
            case "/apk/version.json":
                if (!Files.isRegularFile(version) || !Files.isRegularFile(apk)) return null;
                String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)));
                return utf8("{\"version\": " + Files.readString(version).trim() + ", \"sha256\": \"" + sha + "\"}");
            default:
                boolean served = path.startsWith("/docs/") || path.equals("/apk/app-release.apk");
                return served && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
    }

    static String quote(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }

    static String encode(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"); }

    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }
}
