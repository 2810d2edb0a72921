// Stand-in for Minecraft's Language (intermediary class_2477): the English text of each translation key, read
// from every mod's assets/<mod id>/lang/en_us.json on the class path. The game's own language files aren't here,
// so a key without a text shows as the key, as in the game.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class class_2477 {
    private static Map<String, String> texts;

    private class_2477() {
    }

    /** Stand-in link: the text of the key, or null when no language file has it. */
    public static synchronized String text(String key) {
        if (texts == null) {
            texts = new HashMap<>();
            ClassLoader loader = class_2477.class.getClassLoader();
            try {
                for (URL modJson : Collections.list(loader.getResources("fabric.mod.json"))) {
                    String id = read(modJson).get("id").getAsString();
                    for (URL lang : Collections.list(loader.getResources("assets/" + id + "/lang/en_us.json"))) {
                        read(lang).entrySet().forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString()));
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return texts.get(key);
    }

    private static JsonObject read(URL url) throws IOException {
        try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
