/*
 * Stand-in fuer einen Immich-Server: liefert die Fotos und Videos eines Ordners ueber die Teile der Immich-API,
 * die die App und ihre Seite rufen. Jeder Unterordner ist eine Person. Nur JDK (httpserver, ImageIO).
 * Start: java stubs/ImmichServer.java <port> <api-key> <ordner>   (lauscht auf 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ImmichServer {

    static Path root; static String key;
    static final String JSON = "application/json";
    static final List<String> IMG = List.of("jpg", "jpeg", "png", "gif", "bmp"), VID = List.of("mp4", "m4v", "mov", "webm", "mkv");

    public static void main(String[] a) throws Exception {
        key = a[1]; root = Path.of(a[2]).toAbsolutePath().normalize();
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> {
            try { route(x); } catch (Exception e) { send(x, 500, JSON, msg(String.valueOf(e))); } finally { x.close(); }
        });
        s.setExecutor(Executors.newFixedThreadPool(4));
        s.start();
        System.out.println("Immich stand-in: http://127.0.0.1:" + a[0] + " -> " + root);
    }

    static void route(HttpExchange x) throws Exception {
        String p = x.getRequestURI().getPath(), m = x.getRequestMethod(); String[] s = p.split("/");
        if (!p.startsWith("/api/")) { send(x, 404, JSON, msg("Not found")); return; }
        if (!key.equals(x.getRequestHeaders().getFirst("x-api-key"))) { send(x, 401, JSON, msg("Invalid API key")); return; }
        if (p.equals("/api/users/me")) {
            String u = System.getProperty("user.name");
            // Immich answers /api/users/me with many more user fields; this stub sends only id,
            // name and email, built from the local user name.
            send(x, 200, JSON, "{\"id\":" + q(id("user/" + u)) + ",\"name\":" + q(u) + ",\"email\":" + q(u + "@localhost") + "}");
        } else if (p.equals("/api/people") && m.equals("GET")) {
            send(x, 200, JSON, "{\"people\":[" + people().stream().map(d -> "{\"id\":" + q(person(d)) + ",\"name\":" + q(d.getFileName().toString()) + "}")
                    .collect(Collectors.joining(",")) + "]}");
        } else if (p.equals("/api/search/metadata") && m.equals("POST")) {
            search(x, new String(x.getRequestBody().readAllBytes(), UTF_8));
        } else if (s.length == 5 && s[2].equals("assets") && s[4].equals("thumbnail")) {
            Path f = asset(s[3]);
            // Videos get 404 here, while Immich also makes thumbnails for videos.
            thumb(x, f == null || VID.contains(ext(f)) ? null : f, "preview".equals(query(x, "size")) ? 1440 : 250);
        } else if (s.length == 5 && s[2].equals("people") && s[4].equals("thumbnail")) {
            Path d = people().stream().filter(f -> person(f).equals(s[3])).findFirst().orElse(null);
            // A person's thumbnail is the first image in that folder, not a face crop as Immich
            // makes.
            thumb(x, d == null ? null : assets(d).stream().filter(f -> IMG.contains(ext(f))).findFirst().orElse(null), 250);
        } else if (s.length == 5 && s[2].equals("assets") && s[4].equals("original")
                || s.length == 6 && s[2].equals("assets") && s[4].equals("video") && s[5].equals("playback")) {
            // video/playback sends the original file unchanged, whereas Immich can serve a
            // transcoded copy instead.
            Path f = asset(s[3]);
            if (f == null) send(x, 404, JSON, msg("Asset not found")); else file(x, f);
        } else send(x, 404, JSON, msg("Not found"));
    }

    /** {page, size, personIds} -> neueste zuerst, seitenweise. */
    static void search(HttpExchange x, String body) throws IOException {
        // Only page, size and personIds are read; the other search filters Immich accepts are
        // ignored, and the reply lacks Immich's total and count fields.
        int page = num(body, "page", 1), size = num(body, "size", 250);
        List<String> ids = new ArrayList<>();
        Matcher pm = Pattern.compile("\"personIds\"\\s*:\\s*\\[([^\\]]*)]").matcher(body);
        if (pm.find()) { Matcher im = Pattern.compile("\"([^\"]+)\"").matcher(pm.group(1)); while (im.find()) ids.add(im.group(1)); }
        List<Path> all = assets(root).stream().filter(f -> ids.stream().allMatch(i -> i.equals(personOf(f)))).collect(Collectors.toList());
        int from = Math.min(all.size(), (page - 1) * size), to = Math.min(all.size(), page * size);
        String items = all.subList(from, to).stream().map(f -> "{\"id\":" + q(id(rel(f))) + ",\"type\":" + q(VID.contains(ext(f)) ? "VIDEO" : "IMAGE")
                + ",\"originalFileName\":" + q(f.getFileName().toString()) + "}").collect(Collectors.joining(","));
        send(x, 200, JSON, "{\"assets\":{\"items\":[" + items + "],\"nextPage\":" + (to < all.size() ? q(String.valueOf(page + 1)) : "null") + "}}");
    }

    /** Bild auf max Pixel verkleinert als JPEG. */
    static void thumb(HttpExchange x, Path f, int max) throws IOException {
        BufferedImage src = f == null ? null : ImageIO.read(f.toFile());
        if (src == null) { send(x, 404, JSON, msg("No thumbnail")); return; }
        double k = Math.min(1, (double) max / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, (int) Math.round(src.getWidth() * k)), h = Math.max(1, (int) Math.round(src.getHeight() * k));
        BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null); g.dispose();
        ByteArrayOutputStream o = new ByteArrayOutputStream(); ImageIO.write(dst, "jpg", o);
        send(x, 200, "image/jpeg", o.toByteArray());
    }

    /** Datei mit Range (bytes=a-b, a-, -n). */
    static void file(HttpExchange x, Path f) throws IOException {
        long len = Files.size(f), a = 0, b = len - 1; int st = 200;
        String r = x.getRequestHeaders().getFirst("Range");
        Matcher rm = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(r == null ? "" : r);
        x.getResponseHeaders().set("Accept-Ranges", "bytes");
        x.getResponseHeaders().set("Content-Type", type(f));
        if (rm.matches() && !(rm.group(1) + rm.group(2)).isEmpty()) {
            if (rm.group(1).isEmpty()) a = Math.max(0, len - Long.parseLong(rm.group(2)));
            else { a = Long.parseLong(rm.group(1)); if (!rm.group(2).isEmpty()) b = Math.min(b, Long.parseLong(rm.group(2))); }
            if (a > b) { x.getResponseHeaders().set("Content-Range", "bytes */" + len); x.sendResponseHeaders(416, -1); return; }
            x.getResponseHeaders().set("Content-Range", "bytes " + a + "-" + b + "/" + len); st = 206;
        }
        x.sendResponseHeaders(st, b - a + 1);
        try (RandomAccessFile in = new RandomAccessFile(f.toFile(), "r"); OutputStream o = x.getResponseBody()) {
            in.seek(a); byte[] buf = new byte[65536];
            for (long left = b - a + 1; left > 0; ) { int n = in.read(buf, 0, (int) Math.min(buf.length, left)); if (n < 0) break; o.write(buf, 0, n); left -= n; }
        }
    }

    // ---------- Ordner ----------

    static List<Path> assets(Path dir) throws IOException {
        try (Stream<Path> w = Files.walk(dir)) {
            return w.filter(f -> Files.isRegularFile(f) && (IMG.contains(ext(f)) || VID.contains(ext(f))))
                    .sorted(Comparator.comparingLong((Path f) -> f.toFile().lastModified()).reversed().thenComparing(Path::toString))
                    .collect(Collectors.toList());
        }
    }
    static List<Path> people() throws IOException {
        try (Stream<Path> l = Files.list(root)) { return l.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
    }
    static Path asset(String id) throws IOException { return assets(root).stream().filter(f -> id(rel(f)).equals(id)).findFirst().orElse(null); }
    static String personOf(Path f) { Path r = root.relativize(f); return r.getNameCount() > 1 ? person(root.resolve(r.getName(0))) : null; }
    static String person(Path dir) { return id("person/" + dir.getFileName()); }
    static String rel(Path f) { return root.relativize(f).toString().replace('\\', '/'); }
    static String id(String name) { return UUID.nameUUIDFromBytes(name.getBytes(UTF_8)).toString(); }
    static String ext(Path f) { String n = f.getFileName().toString().toLowerCase(); return n.substring(n.lastIndexOf('.') + 1); }
    static String type(Path f) {
        String e = ext(f);
        return e.equals("jpg") ? "image/jpeg" : IMG.contains(e) ? "image/" + e : e.equals("mov") ? "video/quicktime"
                : e.equals("mkv") ? "video/x-matroska" : e.equals("m4v") ? "video/mp4" : "video/" + e;
    }

    // ---------- HTTP/JSON ----------

    static int num(String json, String name, int def) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(\\d+)").matcher(json);
        return m.find() ? Integer.parseInt(m.group(1)) : def;
    }
    static String query(HttpExchange x, String name) {
        String qs = x.getRequestURI().getQuery();
        if (qs != null) for (String kv : qs.split("&")) if (kv.startsWith(name + "=")) return kv.substring(name.length() + 1);
        return null;
    }
    static String q(String s) { return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""; }
    static String msg(String m) { return "{\"message\":" + q(m) + "}"; }
    static void send(HttpExchange x, int st, String type, String body) throws IOException { send(x, st, type, body.getBytes(UTF_8)); }
    static void send(HttpExchange x, int st, String type, byte[] body) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(st, body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(body); }
    }
}
