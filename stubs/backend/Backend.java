/*
 * Stand-in for the conversion backend that com.galtario.comm.HttpClient talks to, for running and
 * testing the app on this machine (the real conversion server is not available here).
 * Run: java stubs/backend/Backend.java <port>   (Java 17 single-file launch, JDK only; binds 127.0.0.1)
 * Endpoints, as SaveActivity uses them (base URL http://127.0.0.1:<port>/):
 *   POST /UploadManager?caller=mobile&fileName=NAME, multipart part "file"
 *        -> <response fileName="SERVERNAME" requestId="ID"/>
 *   POST /AudioProcessor, form body: action=convert (fileName, key, toFormat mp3|aac|wav, effects)
 *        -> status="inqueue"; no action (fileName, key) -> "inqueue" | "success" fileName=OUTNAME |
 *        "failed"; action=complete (key) -> "success"; unknown key or file -> "error"
 *   GET  /converted/OUTNAME -> the converted file
 * Conversion runs /usr/bin/ffmpeg in the background; files live in a temp directory removed on exit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import static java.nio.charset.StandardCharsets.*;

public class Backend {
    static final class Req {
        final String id, serverName;
        final Path upload;
        volatile String state = "uploaded", outName; // state: uploaded, inqueue, success, failed
        Process proc; boolean gone; // guarded by this; gone is set by action=complete
        Req(String id, String serverName, Path upload) { this.id = id; this.serverName = serverName; this.upload = upload; }
    }

    static final String ERROR = "<response status=\"error\"/>", INQUEUE = "<response status=\"inqueue\"/>";
    static final Map<String, Req> reqs = new ConcurrentHashMap<>();
    static final ExecutorService converters = Executors.newFixedThreadPool(2);
    static final Pattern FILE_PART = Pattern.compile("(?i)content-disposition:[^\r\n]*;\\s*name=\"?file\"?\\s*(;|\r|\n|$)");
    static Path dir;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) { System.err.println("usage: java stubs/backend/Backend.java <port>"); System.exit(2); }
        dir = Files.createTempDirectory("audition-backend");
        Files.createDirectories(dir.resolve("uploads")); Files.createDirectories(dir.resolve("converted"));
        Runtime.getRuntime().addShutdownHook(new Thread(Backend::cleanUp));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend listening on 127.0.0.1:" + server.getAddress().getPort() + " (files in " + dir + ")");
    }

    static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
            if (path.equals("/UploadManager") && method.equals("POST")) upload(ex);
            else if (path.equals("/AudioProcessor") && method.equals("POST"))
                xml(ex, 200, process(parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8))));
            else if (path.startsWith("/converted/") && method.equals("GET")) download(ex, path.substring(11));
            else xml(ex, 404, ERROR);
        } catch (Exception e) { // a malformed effect value is a NumberFormatException: status="error"
            if (!(e instanceof NumberFormatException)) e.printStackTrace();
            try { xml(ex, e instanceof NumberFormatException ? 200 : 500, ERROR); } catch (IOException ignored) { }
        } finally { ex.close(); }
    }

    static void upload(HttpExchange ex) throws IOException {
        String name = parseForm(ex.getRequestURI().getRawQuery()).getOrDefault("fileName", "");
        byte[] data = filePart(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
        if (data == null) { xml(ex, 400, ERROR); return; }
        String ext = name.substring(name.lastIndexOf('.') + 1), id = UUID.randomUUID().toString();
        String serverName = id + (name.contains(".") && ext.matches("[A-Za-z0-9]{1,10}") ? "." + ext : "");
        Path file = Files.write(dir.resolve("uploads").resolve(serverName), data);
        reqs.put(id, new Req(id, serverName, file));
        System.out.println("upload " + name + " (" + data.length + " bytes) -> " + serverName);
        xml(ex, 200, "<response fileName=\"" + esc(serverName) + "\" requestId=\"" + esc(id) + "\"/>");
    }

    /** The bytes of the multipart part named "file", or null. */
    static byte[] filePart(String contentType, byte[] body) {
        String boundary = null;
        for (String p : (contentType == null ? "" : contentType).split(";")) {
            p = p.trim();
            if (p.regionMatches(true, 0, "boundary=", 0, 9)) boundary = p.substring(9).replaceAll("^\"|\"$", "");
        }
        if (boundary == null || boundary.isEmpty()) return null;
        byte[] delim = ("\r\n--" + boundary).getBytes(ISO_8859_1), crlf2 = "\r\n\r\n".getBytes(ISO_8859_1);
        // The first delimiter normally starts the body, without the leading CRLF.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0) - 2;
        while (pos >= -2) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            int headerEnd = indexOf(body, crlf2, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, ISO_8859_1);
            if (FILE_PART.matcher(headers).find()) return Arrays.copyOfRange(body, headerEnd + 4, next);
            pos = next;
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer: for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static String process(Map<String, String> f) {
        String action = f.getOrDefault("action", "");
        Req r = reqs.get(f.getOrDefault("key", ""));
        if (action.equals("complete")) {
            if (r == null || reqs.remove(r.id) == null) return ERROR;
            synchronized (r) { r.gone = true; if (r.proc != null) r.proc.destroy(); }
            deleteFiles(r);
            System.out.println("complete " + r.id);
            return "<response status=\"success\"/>";
        }
        if (r == null || !r.serverName.equals(f.get("fileName"))) return ERROR;
        if (action.equals("convert")) {
            synchronized (r) {
                if (r.state.equals("inqueue")) return INQUEUE;
                List<String> cmd = ffmpegCommand(r, f);
                if (cmd == null) return ERROR;
                r.state = "inqueue";
                converters.submit(() -> convert(r, cmd));
                return INQUEUE;
            }
        }
        switch (r.state) {
            case "inqueue": return INQUEUE;
            case "success": return "<response status=\"success\" fileName=\"" + esc(r.outName) + "\"/>";
            case "failed": return "<response status=\"failed\"/>";
            default: return ERROR; // uploaded but never converted
        }
    }

    static List<String> ffmpegCommand(Req r, Map<String, String> f) {
        String fmt = f.getOrDefault("toFormat", ""), ext = Map.of("mp3", "mp3", "aac", "mp4", "wav", "wav").get(fmt);
        if (ext == null) return null;
        List<String> filters = new ArrayList<>();
        double noiseStart = num(f, "noiseStartPoint", 0), noiseEnd = num(f, "noiseEndPoint", 0);
        if (noiseEnd > noiseStart) // learn the noise profile and floor from [noiseStart, noiseEnd] of the input, before trimming
            filters.add("asendcmd=c='" + str(noiseStart) + "-" + str(noiseEnd)
                    + " [enter] afftdn sn start\\, [leave] afftdn sn stop',afftdn=nf="
                    + str(noiseFloor(r.upload, noiseStart, noiseEnd)));
        double start = num(f, "startPoint", 0), end = num(f, "endPoint", 0);
        if (start > 0 || end > 0)
            filters.add("atrim=start=" + str(start) + (end > 0 ? ":end=" + str(end) : "") + ",asetpts=PTS-STARTPTS");
        int echo = (int) num(f, "echo", 0);
        if (echo != 0) filters.add("aecho=0.6:0.5:" + echo + ":0.2");
        double bass = num(f, "bass", 0), treble = num(f, "treble", 0), volume = num(f, "volume", 1), tempo = num(f, "tempo", 1);
        if (bass != 0) filters.add("bass=g=" + str(bass));
        if (treble != 0) filters.add("treble=g=" + str(treble));
        if (volume != 1) filters.add("volume=" + str(volume));
        if (tempo != 1 && tempo > 0) filters.add("atempo=" + str(tempo)); // 0 would mean "unset"
        int pitch = (int) num(f, "pitch", 0), rate = pitch == 0 ? 0 : sampleRate(r.upload);
        if (pitch != 0) filters.add("asetrate=r=" + (rate + pitch * 10) + ",aresample=" + rate);
        if ("true".equals(f.get("karaokeEnabled"))) filters.add("pan=stereo|c0=c0|c1=-1*c1");
        r.outName = r.id + "." + ext;
        List<String> cmd = new ArrayList<>(List.of("/usr/bin/ffmpeg", "-y", "-nostdin", "-v", "error", "-i", r.upload.toString()));
        if (!filters.isEmpty()) cmd.addAll(List.of("-af", String.join(",", filters)));
        String codec = Map.of("mp3", "libmp3lame", "aac", "aac", "wav", "pcm_s16le").get(fmt);
        cmd.addAll(List.of("-vn", "-c:a", codec, dir.resolve("converted").resolve(r.outName).toString()));
        return cmd;
    }

    static void convert(Req r, List<String> cmd) {
        boolean ok = false;
        try {
            Process p;
            synchronized (r) {
                if (r.gone) return;
                System.out.println("convert " + r.id + ": " + String.join(" ", cmd));
                p = r.proc = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            }
            ok = p.waitFor() == 0;
        } catch (Exception e) { e.printStackTrace(); }
        synchronized (r) { r.proc = null; if (r.gone) { deleteFiles(r); return; } }
        r.state = ok ? "success" : "failed";
        System.out.println("convert " + r.id + " -> " + r.state);
    }

    /** The mean level in dB of [start, end] of the file, within the -80..-20 that afftdn's nf takes. */
    static double noiseFloor(Path file, double start, double end) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffmpeg", "-nostdin", "-hide_banner", "-nostats", "-ss", str(start), "-to",
                    str(end), "-i", file.toString(), "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("mean_volume: (-?[0-9.]+) dB").matcher(out);
            return m.find() ? Math.max(-80, Math.min(-20, Double.parseDouble(m.group(1)))) : -50;
        } catch (Exception e) { return -50; }
    }

    static int sampleRate(Path file) {
        try {
            Process p = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-select_streams", "a:0", "-show_entries",
                    "stream=sample_rate", "-of", "default=nw=1:nk=1", file.toString()).start();
            return Integer.parseInt(new String(p.getInputStream().readAllBytes(), UTF_8).trim());
        } catch (Exception e) { return 44100; }
    }

    static void download(HttpExchange ex, String name) throws IOException {
        boolean known = false;
        if (!name.isEmpty() && !name.contains("/") && !name.contains(".."))
            for (Req r : reqs.values()) known |= name.equals(r.outName) && r.state.equals("success");
        Path file = dir.resolve("converted").resolve(name);
        if (!known || !Files.isRegularFile(file)) { xml(ex, 404, ERROR); return; }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "audio/mp4" : "audio/wav");
        ex.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = ex.getResponseBody()) { Files.copy(file, out); }
    }

    static void xml(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> m = new HashMap<>();
        for (String pair : (s == null ? "" : s).split("&")) {
            int eq = pair.indexOf('=');
            m.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    URLDecoder.decode(eq < 0 ? "" : pair.substring(eq + 1), UTF_8));
        }
        return m;
    }

    static double num(Map<String, String> f, String key, double dflt) {
        String v = f.get(key);
        double d = v == null || v.isBlank() ? dflt : Double.parseDouble(v.trim());
        if (!Double.isFinite(d)) throw new NumberFormatException(key);
        return d;
    }

    static String str(double d) { return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString(); }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static void deleteFiles(Req r) {
        try {
            Files.deleteIfExists(r.upload);
            if (r.outName != null) Files.deleteIfExists(dir.resolve("converted").resolve(r.outName));
        } catch (IOException e) { e.printStackTrace(); }
    }

    static void cleanUp() {
        for (Req r : reqs.values()) synchronized (r) { r.gone = true; if (r.proc != null) r.proc.destroy(); }
        try (Stream<Path> s = Files.walk(dir)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
        catch (IOException ignored) { }
    }
}
