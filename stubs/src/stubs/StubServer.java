/*
 * Stand-in for the app's outside servers, none of which is reachable here: the Icecast live stream
 * and the station's track feeds, the site schedule and its iCalendar feed, the blog page, the
 * archive API with its media and covers, and the metrics API. One HTTP server on 127.0.0.1 whose
 * answers are all computed from the files in the data folder (setting stubs.data, default
 * stubs/data) and the clock. install() also routes the app's hosts to it for the whole JVM, with a
 * URLStreamHandlerFactory, so the app's URLs stay as written.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves computed answers for the app's outside hosts from one loopback HTTP server, where
 * install() rewrites each listed host's URL to "/<host><path>" on that server and handle() splits
 * the first path segment back off to choose the answer. Before any computed answer, handle() takes
 * the next entry from that host's queue in answers, which can force a status, a Retry-After header
 * or a broken connection. The feeds, the ICY titles and the endless sine-tone WAV stream all
 * derive the track on air from playlist.txt looped against the clock, and the schedule JSON and
 * iCalendar both place schedule.txt rows relative to the current minute. Archive details report
 * each part's size and SHA-256 from the same media() bytes that the media URL later serves, and
 * metrics POSTs that pass their field checks are appended to accepted. The data files are read
 * again on every request, so a test can change them or data between calls, but install() must run
 * before the app opens its URLs.
 */
public final class StubServer {
    public static final List<String> HOSTS = List.of("a7.radioheart.ru", "station-site.example", "calendar.google.com",
        "music-station.example", "api-host.example", "archive-api.example");
    /** The data folder; a test may point it at a folder of its own. */
    public static volatile Path data = Paths.get(System.getProperty("stubs.data", "stubs/data"));
    /** What the metrics API accepted, in order: {"endpoint": "listening" or "downloads", "body": {...}}. */
    public static final List<JSONObject> accepted = new CopyOnWriteArrayList<>();
    /**
     * Per host, answers for its next requests instead of the computed ones: {status, Retry-After or
     * null}; status 0 breaks the connection off without an answer.
     */
    public static final Map<String, Queue<String[]>> answers = new ConcurrentHashMap<>();
    static final int RATE = 8000, BYTES_PER_SECOND = RATE * 2, META_INT = 8000, BURST_SECONDS = 35;
    private static int port = -1;

    private StubServer() {}

    /** Starts the server once per JVM and routes the app's hosts to it; returns its port. */
    public static synchronized int install() throws IOException {
        if (port > 0) return port;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 50);
        server.createContext("/", StubServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        port = server.getAddress().getPort();
        // URLs made before the factory keep the JDK's own handlers, and lend them to new URL(context, spec).
        URL http = new URL("http://127.0.0.1/"), https = new URL("https://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (HOSTS.contains(url.getHost())) {
                    return new URL(http, "http://127.0.0.1:" + port + "/" + url.getHost() + url.getFile()).openConnection();
                }
                return new URL(protocol.equals("http") ? http : https, url.toExternalForm()).openConnection();
            }
        });
        return port;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String[] parts = exchange.getRequestURI().getRawPath().split("/", 3);
            String host = parts.length > 1 ? parts[1] : "", path = "/" + (parts.length > 2 ? parts[2] : "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String[] forced = answers.computeIfAbsent(host, key -> new ConcurrentLinkedQueue<>()).poll();
            if (forced != null) {
                exchange.getRequestBody().readAllBytes();
                // The server closes the connection of a handler that throws.
                if (forced[0].equals("0")) throw new UncheckedIOException(new IOException("connection broken off"));
                if (forced[1] != null) exchange.getResponseHeaders().set("Retry-After", forced[1]);
                send(exchange, Integer.parseInt(forced[0]), "application/json", "{\"accepted\":false}");
                return;
            }
            switch (host) {
                case "a7.radioheart.ru":
                    if (path.equals("/RH4465")) live(exchange); else send(exchange, 200, "application/json", feed(query));
                    break;
                case "station-site.example": send(exchange, 200, "application/json", siteSchedule()); break;
                case "calendar.google.com": send(exchange, 200, "text/calendar", calendar()); break;
                case "music-station.example":
                    if (path.startsWith("/covers/")) send(exchange, 200, "image/png", cover(path)); else send(exchange, 200, "text/html", blog());
                    break;
                case "api-host.example": archive(exchange, path, query); break;
                case "archive-api.example": metrics(exchange, path); break;
                default: send(exchange, 404, "text/plain", "unknown host");
            }
        } catch (UncheckedIOException dropped) {
            throw dropped;
        } catch (IOException closed) {
            // The client went away, as the player does when it stops.
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static List<String[]> lines(String file) throws Exception {
        List<String[]> result = new ArrayList<>();
        Path path = data.resolve(file);
        if (!Files.exists(path)) return result;
        for (String line : Files.readAllLines(path)) if (!line.isBlank() && !line.startsWith("#")) result.add(line.split("\\|", -1));
        return result;
    }

    private static void send(HttpExchange exchange, int status, String type, Object body) throws Exception {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
    }

    // ---- live stream and track feeds: playlist.txt holds "artist|title|seconds", played in a loop ----

    /** The playlist entry on air at the given second: {index, start epoch second}. */
    private static long[] onAir(List<String[]> playlist, long epochSecond) {
        long total = 0;
        for (String[] track : playlist) total += Long.parseLong(track[2]);
        long offset = Math.floorMod(epochSecond, total), start = epochSecond - offset;
        for (int i = 0; ; i++) {
            long length = Long.parseLong(playlist.get(i)[2]);
            if (offset < length) return new long[] {i, start};
            offset -= length;
            start += length;
        }
    }

    private static JSONObject track(List<String[]> playlist, int index, long start) throws Exception {
        String[] entry = playlist.get(Math.floorMod(index, playlist.size()));
        String time = Instant.ofEpochSecond(start).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("HH:mm"));
        return new JSONObject().put("artist", entry[0]).put("title", entry[1]).put("time", time);
    }

    private static String feed(Map<String, String> query) throws Exception {
        List<String[]> playlist = lines("playlist.txt");
        long[] now = onAir(playlist, Instant.now().getEpochSecond());
        int index = (int) now[0];
        if ("lasttrack".equals(query.get("api"))) {
            // Newest first, the track on air included.
            JSONArray tracks = new JSONArray();
            long start = now[1];
            for (int i = 0; i < Integer.parseInt(query.getOrDefault("count", "10")); i++) {
                tracks.put(track(playlist, index - i, start));
                start -= Long.parseLong(playlist.get(Math.floorMod(index - i - 1, playlist.size()))[2]);
            }
            return tracks.toString();
        }
        if ("nexttrack".equals(query.get("api"))) {
            JSONArray tracks = new JSONArray();
            long start = now[1] + Long.parseLong(playlist.get(index)[2]);
            for (int i = 1; i <= 7; i++) {
                tracks.put(track(playlist, index + i, start));
                start += Long.parseLong(playlist.get(Math.floorMod(index + i, playlist.size()))[2]);
            }
            return tracks.toString();
        }
        return new JSONObject().put("songsOnAir", track(playlist, index, now[1])).toString();
    }

    /** An endless 16-bit mono PCM WAV; with Icy-MetaData: 1, the track on air every META_INT bytes. */
    private static void live(HttpExchange exchange) throws Exception {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(META_INT));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        byte[] header = wavHeader(0x7FFFFF00);
        long sent = 0, started = System.nanoTime(), sample = 0;
        int untilMeta = META_INT;
        byte[] audio = new byte[BYTES_PER_SECOND / 10];
        boolean first = true;
        while (true) {
            byte[] chunk;
            if (first) {
                chunk = header;
                first = false;
            } else {
                for (int i = 0; i < audio.length; i += 2, sample++) {
                    short value = (short) (2000 * Math.sin(2 * Math.PI * 440 * sample / RATE));
                    audio[i] = (byte) value;
                    audio[i + 1] = (byte) (value >> 8);
                }
                chunk = audio;
            }
            for (int offset = 0; offset < chunk.length; ) {
                int count = icy ? Math.min(untilMeta, chunk.length - offset) : chunk.length - offset;
                out.write(chunk, offset, count);
                offset += count;
                untilMeta -= count;
                if (icy && untilMeta == 0) {
                    out.write(icyBlock());
                    untilMeta = META_INT;
                }
            }
            out.flush();
            sent += chunk.length;
            // A burst first, as Icecast sends, then about the real rate.
            long due = started + (sent - (long) BURST_SECONDS * BYTES_PER_SECOND) * 1_000_000_000L / BYTES_PER_SECOND;
            long wait = due - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L);
        }
    }

    private static byte[] icyBlock() throws Exception {
        List<String[]> playlist = lines("playlist.txt");
        String[] track = playlist.get((int) onAir(playlist, Instant.now().getEpochSecond())[0]);
        byte[] text = ("StreamTitle='" + track[0] + " - " + track[1] + "';").getBytes(StandardCharsets.UTF_8);
        int units = (text.length + 15) / 16;
        byte[] block = new byte[1 + units * 16];
        block[0] = (byte) units;
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }

    static byte[] wavHeader(int dataBytes) {
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes + 36).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
            .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(BYTES_PER_SECOND).putShort((short) 2).putShort((short) 16)
            .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataBytes).array();
    }

    // ---- schedule: schedule.txt holds "title|start minutes from now|length minutes|all day (0 or 1)" ----

    private static List<Instant[]> events(List<String[]> rows) throws Exception {
        List<Instant[]> result = new ArrayList<>();
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        for (String[] row : rows) {
            Instant start = now.plus(Long.parseLong(row[1]), ChronoUnit.MINUTES);
            result.add(new Instant[] {start, start.plus(Long.parseLong(row[2]), ChronoUnit.MINUTES)});
        }
        return result;
    }

    private static String siteSchedule() throws Exception {
        List<String[]> rows = lines("schedule.txt");
        List<Instant[]> times = events(rows);
        JSONArray events = new JSONArray();
        for (int i = 0; i < rows.size(); i++) {
            events.put(new JSONObject().put("title", rows.get(i)[0]).put("start", times.get(i)[0].toString())
                .put("end", times.get(i)[1].toString()).put("all_day", "1".equals(rows.get(i)[3])));
        }
        return new JSONObject().put("events", events).toString();
    }

    private static String calendar() throws Exception {
        List<String[]> rows = lines("schedule.txt");
        List<Instant[]> times = events(rows);
        DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC);
        DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE.withZone(ZoneId.systemDefault());
        StringBuilder ics = new StringBuilder("BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stub//schedule//RU\r\n");
        for (int i = 0; i < rows.size(); i++) {
            boolean allDay = "1".equals(rows.get(i)[3]);
            ics.append("BEGIN:VEVENT\r\nUID:event-").append(i).append("@stub\r\n");
            ics.append(fold("SUMMARY:" + rows.get(i)[0]));
            ics.append(allDay ? "DTSTART;VALUE=DATE:" + day.format(times.get(i)[0]) : "DTSTART:" + utc.format(times.get(i)[0])).append("\r\n");
            ics.append(allDay ? "DTEND;VALUE=DATE:" + day.format(times.get(i)[1]) : "DTEND:" + utc.format(times.get(i)[1])).append("\r\n");
            ics.append("END:VEVENT\r\n");
        }
        return ics.append("END:VCALENDAR\r\n").toString();
    }

    /** iCalendar folds long lines; each continuation starts with a space. */
    private static String fold(String line) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < line.length(); i += 40) out.append(i == 0 ? "" : " ").append(line, i, Math.min(line.length(), i + 40)).append("\r\n");
        return out.toString();
    }

    // ---- blog: posts.txt holds "slug|title|published (ISO with offset)|excerpt|cover (0 or 1)" ----

    private static String blog() throws Exception {
        StringBuilder html = new StringBuilder("<!doctype html><html><head><base href=\"https://music-station.example/blog\"></head><body><main>");
        for (String[] post : lines("posts.txt")) {
            html.append("<article class=\"blog-card\">");
            if ("1".equals(post[4])) html.append("<div class=\"blog-card-image\"><img src=\"/covers/").append(post[0]).append(".png\"></div>");
            // A post without a slug gets a card without a link.
            html.append("<div class=\"blog-card-copy\"><h3>")
                .append(post[0].isEmpty() ? post[1] : "<a href=\"/blog/" + post[0] + "\">" + post[1] + "</a>").append("</h3>")
                .append("<time datetime=\"").append(post[2]).append("\">").append(post[2], 0, 10).append("</time>")
                .append("<p>").append(post[3]).append("</p></div></article>");
        }
        return html.append("</main></body></html>").toString();
    }

    private static byte[] cover(String path) throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        var graphics = image.createGraphics();
        graphics.setColor(new Color(Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- archive API: archive.json holds series, kinds and episodes, each with its versions' part lengths ----

    private static void archive(HttpExchange exchange, String path, Map<String, String> query) throws Exception {
        JSONObject root = new JSONObject(Files.readString(data.resolve("archive.json")));
        if (path.startsWith("/media/")) {
            send(exchange, 200, "audio/wav", media(Integer.parseInt(path.replaceAll("\\D", ""))));
        } else if (path.startsWith("/covers/")) {
            send(exchange, 200, "image/png", cover(path));
        } else if (path.equals("/api/archive/filters")) {
            send(exchange, 200, "application/json", new JSONObject().put("series", root.getJSONArray("series")).put("kinds", root.getJSONArray("kinds")));
        } else if (path.equals("/api/archive")) {
            send(exchange, 200, "application/json", catalog(root, query));
        } else {
            int id = Integer.parseInt(path.substring("/api/archive/".length()));
            JSONObject episode = null;
            for (JSONObject item : objects(root.getJSONArray("episodes"))) if (item.getInt("id") == id) episode = item;
            if (episode == null) send(exchange, 404, "application/json", new JSONObject().put("message", "Not found"));
            else send(exchange, 200, "application/json", new JSONObject().put("data", detail(root, episode, query.get("version"))));
        }
    }

    private static String catalog(JSONObject root, Map<String, String> query) throws Exception {
        String text = query.getOrDefault("q", "").toLowerCase();
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject episode : objects(root.getJSONArray("episodes"))) {
            if (!episode.getString("title").toLowerCase().contains(text)) continue;
            if (query.containsKey("series_id") && !contains(episode.getJSONArray("series"), Integer.parseInt(query.get("series_id")))) continue;
            if (query.containsKey("kind_id") && episode.optInt("kind", 0) != Integer.parseInt(query.get("kind_id"))) continue;
            found.add(episode);
        }
        int perPage = Integer.parseInt(query.getOrDefault("per_page", "24")), page = Integer.parseInt(query.getOrDefault("page", "1"));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * perPage; i < Math.min(found.size(), page * perPage); i++) items.put(summary(root, found.get(i), versions(found.get(i)).get(0)));
        JSONObject meta = new JSONObject().put("current_page", page).put("last_page", Math.max(1, (found.size() + perPage - 1) / perPage)).put("total", found.size());
        return new JSONObject().put("data", items).put("meta", meta).toString();
    }

    /** An episode's versions; one without "versions" has a single unnamed version of its "parts". */
    private static List<JSONObject> versions(JSONObject episode) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        JSONArray given = episode.optJSONArray("versions");
        if (given == null) given = new JSONArray().put(new JSONObject().put("id", episode.getInt("id") * 10 + 1).put("parts", episode.getJSONArray("parts")));
        for (int i = 0; i < given.length(); i++) result.add(given.getJSONObject(i).put("number", i + 1));
        return result;
    }

    private static JSONObject summary(JSONObject root, JSONObject episode, JSONObject version) throws Exception {
        JSONArray series = new JSONArray();
        for (JSONObject item : objects(root.getJSONArray("series"))) if (contains(episode.getJSONArray("series"), item.getInt("id"))) series.put(item);
        long duration = 0;
        for (int i = 0; i < version.getJSONArray("parts").length(); i++) duration += version.getJSONArray("parts").getLong(i) * 1000;
        return new JSONObject().put("id", episode.getInt("id")).put("title", episode.getString("title"))
            .put("first_aired_on", episode.opt("date")).put("cover_url", "https://api-host.example/covers/" + episode.getInt("id") + ".png")
            .put("duration_ms", duration).put("parts_count", version.getJSONArray("parts").length()).put("series", series);
    }

    private static JSONObject detail(JSONObject root, JSONObject episode, String versionId) throws Exception {
        List<JSONObject> versions = versions(episode);
        JSONObject selected = versions.get(0);
        for (JSONObject version : versions) if (String.valueOf(version.getInt("id")).equals(versionId)) selected = version;
        JSONArray audio = new JSONArray();
        JSONArray parts = selected.getJSONArray("parts");
        for (int part = 1; part <= parts.length(); part++) {
            int id = selected.getInt("id") * 10 + part;
            byte[] bytes = media(id);
            String url = "https://api-host.example/media/" + id + ".wav";
            audio.put(new JSONObject().put("id", id).put("part", part).put("filename", "part-" + part + ".mp3")
                .put("duration_ms", parts.getLong(part - 1) * 1000).put("size_bytes", bytes.length).put("stream_url", url)
                .put("download_url", episode.optBoolean("download", true) ? url + "?download=1" : JSONObject.NULL)
                .put("sha256", sha256(bytes)).put("updated_at", "2026-01-01T00:00:00Z"));
        }
        JSONArray versionList = new JSONArray();
        for (JSONObject version : versions) versionList.put(new JSONObject().put("id", version.getInt("id")).put("number", version.getInt("number")).put("label", version.opt("label")));
        return summary(root, episode, selected).put("description", episode.opt("description")).put("selected_version_id", selected.getInt("id"))
            .put("versions", versionList).put("audio", audio);
    }

    /** Part audio: a WAV tone whose pitch and length come from the audio id and its data entry. */
    static byte[] media(int audioId) throws Exception {
        JSONObject root = new JSONObject(Files.readString(data.resolve("archive.json")));
        long seconds = 1;
        for (JSONObject item : objects(root.getJSONArray("episodes"))) {
            for (JSONObject version : versions(item)) {
                JSONArray parts = version.getJSONArray("parts");
                int part = audioId - version.getInt("id") * 10;
                if (part >= 1 && part <= parts.length()) seconds = parts.getLong(part - 1);
            }
        }
        int samples = (int) (seconds * RATE);
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN).put(wavHeader(samples * 2));
        for (int i = 0; i < samples; i++) buffer.putShort((short) (2000 * Math.sin(2 * Math.PI * (200 + audioId % 10 * 40) * i / RATE)));
        return buffer.array();
    }

    private static List<JSONObject> objects(JSONArray array) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    private static boolean contains(JSONArray array, int value) throws Exception {
        for (int i = 0; i < array.length(); i++) if (array.getInt(i) == value) return true;
        return false;
    }

    public static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    // ---- metrics API ----

    private static void metrics(HttpExchange exchange, String path) throws Exception {
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        List<String> required = endpoint.equals("listening")
            ? List.of("session_id", "episode_id", "audio_id", "started_at", "listened_ms", "source")
            : List.of("download_id", "episode_id", "started_at", "source", "phase");
        JSONObject record;
        try {
            record = new JSONObject(body);
        } catch (Exception malformed) {
            send(exchange, 400, "application/json", new JSONObject().put("message", "malformed JSON"));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod()) || !List.of("listening", "downloads").contains(endpoint)) {
            send(exchange, 404, "application/json", new JSONObject().put("message", "Not found"));
            return;
        }
        for (String key : required) {
            if (!record.has(key)) {
                send(exchange, 422, "application/json", new JSONObject().put("message", "missing " + key));
                return;
            }
        }
        accepted.add(new JSONObject().put("endpoint", endpoint).put("body", record));
        send(exchange, 200, "application/json", new JSONObject().put("accepted", true));
    }
}
