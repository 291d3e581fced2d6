// Local replacement of the Drive API v3 files routes the app calls (list with a query, create with multipart or resumable upload, get, get media, update, delete), kept in a folder.
package cloudserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

final class DriveApi {
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    private final File root;

    DriveApi(File root) {
        this.root = root;
        root.mkdirs();
    }

    void handle(HttpExchange exchange) throws IOException {
        String token = LocalCloudServer.bearer(exchange);
        try {
            if (token == null || !token.startsWith("local.")) {
                throw new LocalCloudServer.HttpError(401, error(401, "Invalid Credentials"));
            }
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            String method = override != null ? override : exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] body = LocalCloudServer.body(exchange);
            synchronized (this) {
                route(exchange, method, path, query, body);
            }
        } catch (LocalCloudServer.HttpError e) {
            LocalCloudServer.sendJson(exchange, e.status, e.body);
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query, byte[] body)
            throws IOException, LocalCloudServer.HttpError {
        boolean upload = path.startsWith("/upload/");
        String rest = path.substring(upload ? "/upload/drive/v3/files".length() : "/drive/v3/files".length());
        String id = rest.startsWith("/") ? rest.substring(1) : null;
        if (id == null && method.equals("GET")) {
            list(exchange, query.getOrDefault("q", ""));
        } else if (id == null && method.equals("POST") && !upload) {
            ok(exchange, create(LocalCloudServer.json(body), null, null));
        } else if (id == null && method.equals("POST") && "multipart".equals(query.get("uploadType"))) {
            byte[][] parts = multipart(exchange, body);
            ok(exchange, create(LocalCloudServer.json(parts[0]), parts[1], new String(parts[2], StandardCharsets.ISO_8859_1)));
        } else if (id == null && method.equals("POST") && "media".equals(query.get("uploadType"))) {
            ok(exchange, create(new JsonObject(), body, exchange.getRequestHeaders().getFirst("Content-Type")));
        } else if (id == null && method.equals("POST") && "resumable".equals(query.get("uploadType"))) {
            String session = UUID.randomUUID().toString();
            JsonObject fields = LocalCloudServer.json(body);
            String mediaType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            if (!fields.has("mimeType") && mediaType != null) fields.addProperty("mimeType", mediaType);
            Files.write(new File(root, session + ".session.json").toPath(), fields.toString().getBytes(StandardCharsets.UTF_8));
            Files.write(new File(root, session + ".session").toPath(), new byte[0]);
            String host = exchange.getRequestHeaders().getFirst("Host");
            exchange.getResponseHeaders().set("Location",
                    "http://" + host + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + session);
            LocalCloudServer.send(exchange, 200, "application/json", new byte[0]);
        } else if (id == null && method.equals("PUT") && query.containsKey("upload_id")) {
            resume(exchange, query.get("upload_id"), body);
        } else if (id != null && method.equals("GET")) {
            Properties meta = meta(id);
            if ("media".equals(query.get("alt"))) {
                LocalCloudServer.send(exchange, 200, meta.getProperty("mimeType"),
                        Files.readAllBytes(new File(root, id).toPath()));
            } else {
                ok(exchange, resource(id, meta));
            }
        } else if (id != null && method.equals("PATCH")) {
            Properties meta = meta(id);
            JsonObject changes = LocalCloudServer.json(body);
            if (changes.has("name")) meta.setProperty("name", changes.get("name").getAsString());
            if (changes.has("mimeType")) meta.setProperty("mimeType", changes.get("mimeType").getAsString());
            if (changes.has("trashed")) meta.setProperty("trashed", changes.get("trashed").getAsString());
            save(id, meta);
            ok(exchange, resource(id, meta));
        } else if (id != null && method.equals("DELETE")) {
            meta(id);
            new File(root, id).delete();
            new File(root, id + ".properties").delete();
            LocalCloudServer.send(exchange, 204, "application/json", new byte[0]);
        } else {
            throw new LocalCloudServer.HttpError(404, error(404, "Not Found: " + method + " " + path));
        }
    }

    /** Answers a chunk of a resumable upload ("Content-Range: bytes first-last/total"). */
    private void resume(HttpExchange exchange, String session, byte[] body) throws IOException, LocalCloudServer.HttpError {
        File part = new File(root, session + ".session");
        File metadata = new File(root, session + ".session.json");
        if (!part.isFile()) {
            throw new LocalCloudServer.HttpError(404, error(404, "No upload session " + session));
        }
        String range = exchange.getRequestHeaders().getFirst("Content-Range");
        String[] spec = range == null ? new String[]{"*", "*"} : range.replace("bytes ", "").split("/");
        if (!spec[0].equals("*")) {
            long first = Long.parseLong(spec[0].split("-")[0]);
            if (first != part.length()) {
                throw new LocalCloudServer.HttpError(400, error(400, "Chunk starts at " + first + ", expected " + part.length()));
            }
            try (OutputStream out = new FileOutputStream(part, true)) {
                out.write(body);
            }
        }
        if (spec[1].equals("*") || part.length() < Long.parseLong(spec[1])) {
            if (part.length() > 0) exchange.getResponseHeaders().set("Range", "bytes=0-" + (part.length() - 1));
            LocalCloudServer.send(exchange, 308, "text/plain", new byte[0]);
            return;
        }
        Map<String, Object> created = create(LocalCloudServer.json(Files.readAllBytes(metadata.toPath())),
                Files.readAllBytes(part.toPath()), null);
        part.delete();
        metadata.delete();
        ok(exchange, created);
    }

    /** A new file (or folder); without a mimeType field the media's own type is kept. */
    private Map<String, Object> create(JsonObject fields, byte[] content, String mediaType) throws IOException {
        String id = UUID.randomUUID().toString().replace("-", "");
        Properties meta = new Properties();
        meta.setProperty("name", fields.has("name") ? fields.get("name").getAsString() : "Untitled");
        meta.setProperty("mimeType", fields.has("mimeType") ? fields.get("mimeType").getAsString()
                : mediaType != null ? mediaType.split(";")[0].trim() : "application/octet-stream");
        List<String> parents = new ArrayList<>();
        if (fields.has("parents")) {
            for (JsonElement parent : fields.getAsJsonArray("parents")) parents.add(parent.getAsString());
        }
        meta.setProperty("parents", String.join(",", parents));
        meta.setProperty("trashed", "false");
        if (!meta.getProperty("mimeType").equals(FOLDER_MIME)) {
            Files.write(new File(root, id).toPath(), content == null ? new byte[0] : content);
        }
        save(id, meta);
        return resource(id, meta);
    }

    private void list(HttpExchange exchange, String q) throws IOException, LocalCloudServer.HttpError {
        List<String[]> clauses = parse(q);
        List<Object> files = new ArrayList<>();
        File[] entries = root.listFiles((dir, name) -> name.endsWith(".properties"));
        if (entries != null) {
            Arrays.sort(entries);
            for (File entry : entries) {
                String id = entry.getName().substring(0, entry.getName().length() - ".properties".length());
                Properties meta = meta(id);
                if (matches(meta, clauses)) files.add(resource(id, meta));
            }
        }
        ok(exchange, DropboxApi.map("kind", "drive#fileList", "incompleteSearch", false, "files", files));
    }

    private static boolean matches(Properties meta, List<String[]> clauses) {
        for (String[] clause : clauses) {
            boolean result;
            if (clause[1].equals("in")) {
                result = Arrays.asList(meta.getProperty("parents").split(",")).contains(clause[0]);
            } else {
                String value = meta.getProperty(clause[0]);
                result = clause[1].equals("contains") ? value.toLowerCase(Locale.ROOT).contains(clause[2].toLowerCase(Locale.ROOT))
                        : value.equals(clause[2]) == clause[1].equals("=");
            }
            if (!result) return false;
        }
        return true;
    }

    /**
     * The query's clauses joined by "and": {field, operator, value} for name/mimeType/trashed with = != contains,
     * and {id, "in", "parents"} for 'id' in parents.
     */
    private static List<String[]> parse(String q) throws LocalCloudServer.HttpError {
        List<String> tokens = new ArrayList<>();
        StringBuilder token = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < q.length(); i++) {
            char c = q.charAt(i);
            if (quoted && c == '\\' && i + 1 < q.length()) {
                token.append(q.charAt(++i));
            } else if (c == '\'') {
                if (quoted) {
                    tokens.add("'" + token);
                    token.setLength(0);
                }
                quoted = !quoted;
            } else if (!quoted && (Character.isWhitespace(c) || c == '=' || c == '!')) {
                if (token.length() > 0) tokens.add(token.toString());
                token.setLength(0);
                if (c == '!' && i + 1 < q.length() && q.charAt(i + 1) == '=') {
                    tokens.add("!=");
                    i++;
                } else if (c == '=') {
                    tokens.add("=");
                }
            } else {
                token.append(c);
            }
        }
        if (token.length() > 0) tokens.add(token.toString());
        List<String[]> clauses = new ArrayList<>();
        for (int i = 0; i < tokens.size(); i += 4) {
            if (i + 2 >= tokens.size() || (i + 3 < tokens.size() && !tokens.get(i + 3).equalsIgnoreCase("and"))) {
                throw new LocalCloudServer.HttpError(400, error(400, "Invalid Value: q=" + q));
            }
            String left = tokens.get(i), op = tokens.get(i + 1), right = tokens.get(i + 2);
            if (op.equals("in") && left.startsWith("'") && right.equals("parents")) {
                clauses.add(new String[]{left.substring(1), "in", "parents"});
            } else if ((left.equals("name") || left.equals("mimeType")) && right.startsWith("'")
                    && (op.equals("=") || op.equals("!=") || op.equals("contains"))) {
                clauses.add(new String[]{left, op, right.substring(1)});
            } else if (left.equals("trashed") && (op.equals("=") || op.equals("!="))) {
                clauses.add(new String[]{left, op, right});
            } else {
                throw new LocalCloudServer.HttpError(400, error(400, "Invalid Value: q=" + q));
            }
        }
        return clauses;
    }

    /** The metadata part, the media part and the media part's Content-Type of a multipart/related body. */
    private static byte[][] multipart(HttpExchange exchange, byte[] body) throws LocalCloudServer.HttpError {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) throw new LocalCloudServer.HttpError(400, error(400, "Missing multipart boundary"));
        byte[] delimiter = ("--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim())
                .getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        String mediaType = null;
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') break;
            int contentStart = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart) + 4;
            int next = indexOf(body, delimiter, contentStart);
            if (contentStart < 4 || next < 0) break;
            parts.add(Arrays.copyOfRange(body, contentStart, next - 2));
            for (String header : new String(body, headersStart, contentStart - headersStart, StandardCharsets.ISO_8859_1).split("\r\n")) {
                if (header.toLowerCase(Locale.ROOT).startsWith("content-type:")) mediaType = header.substring(13).trim();
            }
            start = next;
        }
        if (parts.size() != 2) throw new LocalCloudServer.HttpError(400, error(400, "Expected two parts, got " + parts.size()));
        return new byte[][]{parts.get(0), parts.get(1), (mediaType == null ? "application/octet-stream" : mediaType).getBytes(StandardCharsets.ISO_8859_1)};
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    private Properties meta(String id) throws IOException, LocalCloudServer.HttpError {
        File file = new File(root, id + ".properties");
        if (id.contains("/") || !file.isFile()) {
            throw new LocalCloudServer.HttpError(404, error(404, "File not found: " + id + "."));
        }
        Properties meta = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            meta.load(in);
        }
        return meta;
    }

    private void save(String id, Properties meta) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(root, id + ".properties"))) {
            meta.store(out, null);
        }
    }

    private Map<String, Object> resource(String id, Properties meta) {
        Map<String, Object> map = DropboxApi.map("kind", "drive#file", "id", id, "name", meta.getProperty("name"),
                "mimeType", meta.getProperty("mimeType"), "trashed", Boolean.parseBoolean(meta.getProperty("trashed")));
        JsonArray parents = new JsonArray();
        for (String parent : meta.getProperty("parents").split(",")) {
            if (!parent.isEmpty()) parents.add(parent);
        }
        map.put("parents", parents);
        File content = new File(root, id);
        if (content.isFile()) map.put("size", String.valueOf(content.length()));
        return map;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void ok(HttpExchange exchange, Object value) throws IOException {
        LocalCloudServer.sendJson(exchange, 200, value);
    }

    private static String error(int code, String message) {
        return LocalCloudServer.GSON.toJson(DropboxApi.map("error", DropboxApi.map("code", code, "message", message,
                "errors", List.of(DropboxApi.map("domain", "global", "reason", code == 404 ? "notFound" : "invalid",
                        "message", message)))));
    }
}
