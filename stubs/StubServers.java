// Stand-ins for the app's servers, which can't be had here, on this machine (stubs/hosts points
// their names at 127.0.0.1):
// - guide server, http port 80: the guide list and a guide's files as a zip, from stubs/guides/
// - phrase server, https port 443 with the key in stubs/reg.example.p12: a phrase's sound, from
//   stubs/phrases/<lang>/<uid>.amr
// - registration server, same listener: a licence server, so it refuses every code.
// Run by hand from the project's root: java stubs/StubServers.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {
    static final String PASSWORD = "changeit";

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("guide server on 127.0.0.1:80, phrase and registration servers on 127.0.0.1:443");
    }

    /** Binds once per JVM: Robolectric may load this class again in each sandbox. */
    public static synchronized void start() throws Exception {
        if (System.getProperty("stubs.started") != null) return;
        File dir = new File(System.getProperty("stubs.dir", "stubs"));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/amr/getallguides.php", ex -> reply(ex, guideList(new File(dir, "guides"))));
        http.createContext("/amr/android/getguide.php", ex -> reply(ex, guide(new File(dir, "guides"), form(ex).get("guidename"))));
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "reg.example.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/amr/android/reg.php", ex -> {
            form(ex);
            reply(ex, ascii("VTREG|2|"));
        });
        https.createContext("/amr/android/getphrase.php", ex -> {
            Map<String, String> f = form(ex);
            reply(ex, phrase(new File(dir, "phrases/" + f.get("lang") + "/" + f.get("uid") + ".amr")));
        });
        https.start();

        System.setProperty("stubs.started", "true");
    }

    /** The fields of a url-encoded form body. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static File[] sorted(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    /** VTGETGUIDELIST|0|name;name;... : one name for each guide folder. */
    static byte[] guideList(File guides) {
        StringBuilder s = new StringBuilder("VTGETGUIDELIST|0|");
        for (File g : sorted(guides)) {
            if (g.isDirectory()) s.append(g.getName()).append(';');
        }
        return ascii(s.toString());
    }

    /**
     * VTGETGUIDE|0|size|zip of the guide folder's files, or VTGETGUIDE|1| for an unknown name. The
     * entries are stored, so that each local header carries the sizes the app reads.
     */
    static byte[] guide(File guides, String name) throws IOException {
        File dir = new File(guides, String.valueOf(name));
        if (name == null || name.isEmpty() || !dir.isDirectory()) {
            return ascii("VTGETGUIDE|1|");
        }
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (File f : sorted(dir)) {
                byte[] data = Files.readAllBytes(f.toPath());
                ZipEntry e = new ZipEntry(f.getName());
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCompressedSize(data.length);
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setCrc(crc.getValue());
                out.putNextEntry(e);
                out.write(data);
                out.closeEntry();
            }
        }
        return concat(ascii("VTGETGUIDE|0|" + zip.size() + "|"), zip.toByteArray());
    }

    /**
     * VTGETPHRASE|0|n|the n bytes after the file's 6-byte AMR header, each xor-ed with the next
     * (the last as it is), or VTGETPHRASE|1| when there is no such file.
     */
    static byte[] phrase(File amr) throws IOException {
        if (!amr.isFile()) return ascii("VTGETPHRASE|1|");
        byte[] b = Files.readAllBytes(amr.toPath());
        byte[] e = Arrays.copyOfRange(b, 6, b.length);
        for (int i = 0; i < e.length - 1; i++) e[i] = (byte) (b[6 + i] ^ b[7 + i]);
        return concat(ascii("VTGETPHRASE|0|" + e.length + "|"), e);
    }
}
