// Stand-in for the LLM server (a local Ollama, or an OpenAI-compatible endpoint): no model runs here.
// Each reply is built from the request: text from the last user message, and for a structured request
// a JSON value that fits the JSON schema sent with it; where the prompt (system message or user message) asks
// for one JSON object and shows its template, an object of that shape; where it offers line forms, the first form.
package standin.llm;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/**
 * Answers on 127.0.0.1: Ollama's POST /api/chat, /api/generate, /api/pull (streamed progress lines)
 * and GET /api/tags; OpenAI-compatible POST .../chat/completions.
 * Start it with {@code java -cp <stubs jar>:<gson jar> standin.llm.LlmStandInServer [port]} (default 11434),
 * or from code with {@link #start(int)} (port 0 picks a free port).
 */
public final class LlmStandInServer implements AutoCloseable {
    // Nulls are written, so a nullable required field is present as null.
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    // "Label: text" lines; a label naming a message, request or detail (e.g. "Player's latest message: hi",
    // "Event detail: ...") marks the line the prompt is about.
    private static final Pattern LABELED_LINE = Pattern.compile("^([A-Za-z0-9 _'()/-]{1,40}):\\s*(.+)$");
    /** A line that shows or asks for the JSON reply: never the subject. */
    private static final Pattern REPLY_SHAPE = Pattern.compile("^\\{|(?i)\\bjson\\b");
    /** An allowed id a prompt lists, e.g. {@code - get_wood} or {@code - kiss: a kiss}. */
    private static final Pattern LISTED_ID = Pattern.compile("^\\s*-\\s*([a-z][a-z0-9_]*)\\s*(?::.*)?$");
    /** A template placeholder for an id, e.g. {@code <goal_id>}. */
    private static final Pattern ID_PLACEHOLDER = Pattern.compile("^<.*(?<![A-Za-z])id(?![A-Za-z]).*>$");
    /** A reply form a prompt offers, e.g. {@code WORD: <what to write>}. */
    private static final Pattern REPLY_FORM = Pattern.compile("^([A-Z][A-Z_]*):\\s*<.*>$");

    private final HttpServer server;
    private final Set<String> pulledModels = ConcurrentHashMap.newKeySet();

    private LlmStandInServer(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        LlmStandInServer stand = start(args.length > 0 ? Integer.parseInt(args[0]) : 11434);
        System.out.println("LLM stand-in listening on " + stand.url());
    }

    public static LlmStandInServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LlmStandInServer stand = new LlmStandInServer(server);
        server.createContext("/", stand::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "llm-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return stand;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL for ollamaUrl; OpenAI-compatible clients use {@code url() + "/v1"}. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            JsonObject request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String model = request.has("model") ? request.get("model").getAsString() : "";
            if (path.equals("/api/tags")) {
                JsonArray models = new JsonArray();
                // Only models pulled from this server since it started are listed, unlike Ollama,
                // which lists every model it has stored.
                pulledModels.forEach(name -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", name);
                    entry.addProperty("model", name);
                    models.add(entry);
                });
                JsonObject reply = new JsonObject();
                reply.add("models", models);
                send(exchange, 200, reply);
            } else if (path.equals("/api/pull")) {
                pull(exchange, model, !request.has("stream") || request.get("stream").getAsBoolean());
            } else if (path.equals("/api/chat")) {
                // One JSON object is sent whatever "stream" asks. Ollama streams by default and
                // also sends created_at, done_reason and timing counts.
                JsonObject reply = new JsonObject();
                reply.addProperty("model", model);
                reply.add("message", assistant(content(request.getAsJsonArray("messages"), request.get("format"))));
                reply.addProperty("done", true);
                send(exchange, 200, reply);
            } else if (path.equals("/api/generate")) {
                String prompt = request.has("prompt") ? request.get("prompt").getAsString() : "";
                JsonObject reply = new JsonObject();
                reply.addProperty("model", model);
                // An empty prompt only loads the model, as Ollama does.
                reply.addProperty("response", prompt.isBlank() ? "" : answer(prompt, "", request.get("format"), null));
                reply.addProperty("done", true);
                send(exchange, 200, reply);
            } else if (path.endsWith("/chat/completions")) {
                // Only a json_schema response_format shapes the reply. A "json_object" type is
                // ignored here, where OpenAI would return JSON.
                JsonElement format = request.has("response_format") && request.getAsJsonObject("response_format").has("json_schema")
                        ? request.getAsJsonObject("response_format").getAsJsonObject("json_schema").get("schema") : null;
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", assistant(content(request.getAsJsonArray("messages"), format)));
                choice.addProperty("finish_reason", "stop");
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject reply = new JsonObject();
                // No id, created or usage fields are sent, unlike OpenAI's chat completion object.
                reply.addProperty("object", "chat.completion");
                reply.addProperty("model", model);
                reply.add("choices", choices);
                send(exchange, 200, reply);
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("error", "not found: " + path);
                send(exchange, 404, error);
            }
        }
    }

    /** Streams Ollama-style progress for the named model: manifest, download percentages, then success. */
    private void pull(HttpExchange exchange, String model, boolean stream) throws IOException {
        if (model.isBlank()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "model is required");
            send(exchange, 400, error);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-ndjson");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        // The digest comes from the name's hash, not from any file; Ollama reports each layer's
        // real digest.
        String digest = "sha256:" + String.format(Locale.ROOT, "%08x", model.hashCode()).repeat(8);
        long total = 1024L * 1024L * (model.length() + 1);
        if (stream) {
            line(out, status("pulling manifest"));
            for (int step = 0; step <= 4; step++) {
                JsonObject progress = status("pulling " + digest.substring(7, 19));
                progress.addProperty("digest", digest);
                progress.addProperty("total", total);
                progress.addProperty("completed", total * step / 4);
                line(out, progress);
            }
            line(out, status("verifying sha256 digest"));
            line(out, status("writing manifest"));
        }
        // Any model name succeeds here, while Ollama answers an unknown model with an error.
        pulledModels.add(model);
        line(out, status("success"));
    }

    private static JsonObject status(String status) {
        JsonObject line = new JsonObject();
        line.addProperty("status", status);
        return line;
    }

    private static void line(OutputStream out, JsonObject json) throws IOException {
        out.write((GSON.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static JsonObject assistant(String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", content);
        return message;
    }

    /** The reply to the last user message (its text parts, and any image sent with it), read with the system messages. */
    private static String content(JsonArray messages, JsonElement format) {
        StringBuilder text = new StringBuilder();
        StringBuilder system = new StringBuilder();
        String image = null;
        for (JsonElement element : messages == null ? new JsonArray() : messages) {
            JsonObject message = element.getAsJsonObject();
            if ("system".equals(message.get("role").getAsString()) && message.get("content").isJsonPrimitive()) {
                system.append(message.get("content").getAsString()).append('\n');
            }
            if (!"user".equals(message.get("role").getAsString())) {
                continue;
            }
            text.setLength(0);
            image = null;
            if (message.has("images") && !message.getAsJsonArray("images").isEmpty()) {
                image = message.getAsJsonArray("images").get(0).getAsString();
            }
            JsonElement content = message.get("content");
            if (content.isJsonPrimitive()) {
                text.append(content.getAsString());
            } else {
                // OpenAI-style parts: text parts and data-URL images.
                for (JsonElement part : content.getAsJsonArray()) {
                    JsonObject object = part.getAsJsonObject();
                    if (object.has("text")) {
                        text.append(object.get("text").getAsString()).append('\n');
                    } else if (object.has("image_url")) {
                        String url = object.getAsJsonObject("image_url").get("url").getAsString();
                        image = url.substring(url.indexOf(',') + 1);
                    }
                }
            }
        }
        return answer(text.toString(), system.toString(), format, image);
    }

    private static String answer(String userText, String systemText, JsonElement format, String imageBase64) {
        String subject = subject(userText);
        String text = imageBase64 != null ? describe(imageBase64)
                : "You said " + subject.replaceAll("[.!?]+$", "") + ".";
        // Only a schema object constrains the reply. Ollama's plain "json" format falls through to
        // the template or plain text here, whereas Ollama always returns JSON for it.
        if (format != null && format.isJsonObject()) {
            return GSON.toJson(valueFor(format.getAsJsonObject(), text, userText, false));
        }
        String prompt = systemText + "\n" + userText;
        String template = template(prompt);
        if (template != null) {
            List<String> ids = prompt.lines().map(LISTED_ID::matcher).filter(Matcher::matches).map(id -> id.group(1)).toList();
            return GSON.toJson(TemplateFiller.fill(template, ids, text, userText));
        }
        String form = replyForm(userText);
        return form == null ? text : form + ": " + text;
    }

    /** When the prompt asks for a reply in one of the line forms listed after "...forms:", the first form's word. */
    static String replyForm(String userText) {
        String[] lines = userText.split("\\R");
        for (int i = 0; i + 1 < lines.length; i++) {
            if (lines[i].strip().endsWith("forms:")) {
                Matcher matcher = REPLY_FORM.matcher(lines[i + 1].strip());
                return matcher.matches() ? matcher.group(1) : null;
            }
        }
        return null;
    }

    /** When the prompt asks for one JSON object, the first line that shows one ({@code {...}}); else null. */
    static String template(String prompt) {
        if (!Pattern.compile("(?i)\\bjson object\\b").matcher(prompt).find()) {
            return null;
        }
        return prompt.lines().map(String::strip).filter(line -> line.startsWith("{") && line.endsWith("}")).findFirst().orElse(null);
    }

    /**
     * The player's words in a prompt: the last line labeled as a message, request or detail, else the last line
     * that has letters and is not a bare "Label:" cue nor a line showing or asking for the JSON reply (where that
     * is a listed option, the first option), without its label.
     */
    static String subject(String userText) {
        String[] lines = userText.strip().split("\\R");
        for (int i = lines.length - 1; i >= 0; i--) {
            Matcher matcher = LABELED_LINE.matcher(lines[i].strip());
            String label = matcher.matches() ? matcher.group(1).toLowerCase(Locale.ROOT) : "";
            if (label.contains("message") || label.contains("request") || label.contains("detail")) {
                return unquote(matcher.group(2));
            }
        }
        for (int i = lines.length - 1; i >= 0; i--) {
            String line = lines[i].strip();
            if (line.matches(".*\\p{L}.*") && !line.endsWith(":") && !REPLY_SHAPE.matcher(line).find()) {
                // One of the options the prompt lists: the reply picks the first value the text names, and each listed
                // id is named by its own line, so the subject is the first option of that list.
                int first = i;
                while (LISTED_ID.matcher(line).matches() && first > 0 && LISTED_ID.matcher(lines[first - 1]).matches()) {
                    first--;
                }
                line = lines[first].strip();
                Matcher matcher = LABELED_LINE.matcher(line);
                return unquote(matcher.matches() ? matcher.group(2) : line);
            }
        }
        return "nothing";
    }

    private static String unquote(String text) {
        String trimmed = text.strip();
        return trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")
                ? trimmed.substring(1, trimmed.length() - 1) : trimmed;
    }

    private static String describe(String imageBase64) {
        byte[] bytes = Base64.getMimeDecoder().decode(imageBase64);
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                return "A " + image.getWidth() + "x" + image.getHeight() + " view of the game screen.";
            }
        } catch (IOException ignored) {
            // Falls through to the size-only description.
        }
        return "An image of " + bytes.length + " bytes.";
    }

    /**
     * A value that fits {@code schema}: every property filled, enums from their allowed values (the
     * one the user text names, else the first), numbers at their minimum, strings with the reply text.
     * A nullable value is null, except nullable strings of an object that has no plain string to
     * carry the text; so a reply never starts something (a plan, a social action) unasked.
     */
    static JsonElement valueFor(JsonObject schema, String text, String userText, boolean fillNullable) {
        if (schema.has("enum")) {
            JsonArray allowed = schema.getAsJsonArray("enum");
            for (JsonElement value : allowed) {
                if (value.isJsonPrimitive() && names(userText, value.getAsString())) {
                    return value;
                }
            }
            return allowed.isEmpty() ? JsonNull.INSTANCE : allowed.get(0);
        }
        String type = "object";
        if (schema.has("type") && schema.get("type").isJsonArray()) {
            JsonArray types = schema.getAsJsonArray("type");
            boolean nullable = types.contains(new JsonPrimitive("null"));
            if (nullable && !(fillNullable && types.contains(new JsonPrimitive("string")))) {
                return JsonNull.INSTANCE;
            }
            type = nullable ? "string" : types.get(0).getAsString();
        } else if (schema.has("type")) {
            type = schema.get("type").getAsString();
        }
        switch (type) {
            case "string":
                return new JsonPrimitive(text);
            case "integer":
            case "number":
                double number = schema.has("minimum") ? schema.get("minimum").getAsDouble() : 0;
                if (schema.has("maximum")) {
                    number = Math.min(number, schema.get("maximum").getAsDouble());
                }
                return type.equals("integer") ? new JsonPrimitive((long) number) : new JsonPrimitive(number);
            case "boolean":
                return new JsonPrimitive(false);
            case "array":
                JsonArray array = new JsonArray();
                int items = schema.has("minItems") ? schema.get("minItems").getAsInt() : 0;
                for (int i = 0; i < items; i++) {
                    array.add(valueFor(schema.has("items") ? schema.getAsJsonObject("items") : new JsonObject(), text, userText, true));
                }
                return array;
            case "null":
                return JsonNull.INSTANCE;
            default:
                JsonObject object = new JsonObject();
                JsonObject properties = schema.has("properties") ? schema.getAsJsonObject("properties") : new JsonObject();
                boolean plainString = properties.entrySet().stream()
                        .anyMatch(property -> new JsonPrimitive("string").equals(property.getValue().getAsJsonObject().get("type")));
                for (Map.Entry<String, JsonElement> property : properties.entrySet()) {
                    object.add(property.getKey(), valueFor(property.getValue().getAsJsonObject(), text, userText, !plainString));
                }
                return object;
        }
    }

    /** Whether the text names a value: the value itself, or the last word of an id such as get_torches. */
    static boolean names(String text, String value) {
        String word = value.substring(value.lastIndexOf('_') + 1);
        return Pattern.compile("(?i)\\b(" + Pattern.quote(value) + "|" + Pattern.quote(word) + ")\\b").matcher(text).find();
    }

    /**
     * Fills a JSON template the way {@link #valueFor} fills a schema: an id placeholder ({@code "<goal_id>"})
     * or {@code "a|b"} alternatives take the allowed value the user text names, else the first; an array of
     * items with an id holds one item per named id; {@code true|false} is true only when the reply carries
     * a named value; a number ({@code <int>}, {@code 0-2}) is its smallest allowed, 1 where none is given;
     * other text is the reply text.
     */
    private static final class TemplateFiller {
        private final String template;
        private final List<String> ids;
        private final String text;
        private final String userText;
        private boolean act;
        private boolean carried;
        private boolean usesId;
        private String itemId;
        private int pos;

        private TemplateFiller(String template, List<String> ids, String text, String userText) {
            this.template = template;
            this.ids = ids;
            this.text = text;
            this.userText = userText;
        }

        /** Fills twice: the first pass finds whether the reply carries a named value, which sets the booleans. */
        static JsonElement fill(String template, List<String> ids, String text, String userText) {
            TemplateFiller first = new TemplateFiller(template, ids, text, userText);
            first.value();
            TemplateFiller filler = new TemplateFiller(template, ids, text, userText);
            filler.act = first.carried;
            return filler.value();
        }

        private JsonElement value() {
            char c = next();
            if (c == '{') {
                pos++;
                JsonObject object = new JsonObject();
                while (next() == '"') {
                    String key = quoted();
                    next();
                    pos++;
                    object.add(key, value());
                    if (next() == ',') {
                        pos++;
                    }
                }
                pos++;
                return object;
            }
            if (c == '[') {
                pos++;
                JsonArray array = new JsonArray();
                if (next() != ']') {
                    int start = pos;
                    boolean outer = usesId;
                    usesId = false;
                    value();
                    for (String id : usesId ? ids : List.<String>of()) {
                        if (names(userText, id)) {
                            pos = start;
                            itemId = id;
                            carried = true;
                            array.add(value());
                        }
                    }
                    itemId = null;
                    usesId = outer;
                    skipToClose();
                }
                pos++;
                return array;
            }
            if (c == '"') {
                return new JsonPrimitive(string(quoted()));
            }
            int start = pos;
            while (pos < template.length() && ",}]".indexOf(template.charAt(pos)) < 0) {
                pos++;
            }
            String token = template.substring(start, pos).strip();
            if (token.contains("true") || token.contains("false")) {
                return new JsonPrimitive(token.contains("|") ? act : token.equals("true"));
            }
            Matcher number = Pattern.compile("-?\\d+").matcher(token);
            return token.equals("null") ? JsonNull.INSTANCE : new JsonPrimitive(number.find() ? Long.parseLong(number.group()) : 1);
        }

        private String string(String content) {
            if (ID_PLACEHOLDER.matcher(content).matches()) {
                usesId = true;
                return itemId != null ? itemId : ids.isEmpty() ? text : choose(ids);
            }
            return content.isEmpty() || content.startsWith("<") ? text : choose(List.of(content.split("\\|")));
        }

        private String choose(List<String> allowed) {
            for (String value : allowed) {
                if (names(userText, value)) {
                    carried = true;
                    return value;
                }
            }
            return allowed.getFirst();
        }

        /** Past the rest of an array's items (more items, {@code ...}) to its closing bracket. */
        private void skipToClose() {
            int depth = 0;
            boolean quoted = false;
            for (; pos < template.length(); pos++) {
                char c = template.charAt(pos);
                if (c == '"') {
                    quoted = !quoted;
                } else if (!quoted && (c == '[' || c == '{')) {
                    depth++;
                } else if (!quoted && (c == ']' || c == '}') && depth-- == 0) {
                    return;
                }
            }
        }

        private String quoted() {
            int end = template.indexOf('"', pos + 1);
            String content = template.substring(pos + 1, end);
            pos = end + 1;
            return content;
        }

        /** The next character that is not a space (a closing brace past the end). */
        private char next() {
            while (pos < template.length() && Character.isWhitespace(template.charAt(pos))) {
                pos++;
            }
            return pos < template.length() ? template.charAt(pos) : '}';
        }
    }

    private static JsonObject parse(String body) {
        try {
            JsonObject json = GSON.fromJson(body, JsonObject.class);
            return json == null ? new JsonObject() : json;
        } catch (RuntimeException malformed) {
            return new JsonObject();
        }
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
