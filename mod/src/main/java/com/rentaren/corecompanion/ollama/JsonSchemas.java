/*
 * Builds a JSON Schema for one flat object. Each typed method makes a property node and passes it
 * to add, which stores the node under properties and appends the name to required. After chaining
 * the typed methods, build attaches properties, required and additionalProperties to the root
 * object and returns it.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Collection;

/**
 * Fluent builder for Gson structured-output schemas.
 *
 * <p>Every field added through the typed helper methods is listed in the {@code required} array,
 * and the built schema sets {@code "additionalProperties": false}.
 */
final class JsonSchemas {
    private JsonSchemas() {
    }

    static Builder object() {
        return new Builder();
    }

    static final class Builder {
        private final JsonObject schema = new JsonObject();
        private final JsonObject properties = new JsonObject();
        private final JsonArray required = new JsonArray();

        private Builder() {
            schema.addProperty("type", "object");
        }

        Builder string(String name) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", "string");
            return add(name, prop);
        }

        Builder nullableString(String name) {
            JsonObject prop = new JsonObject();
            JsonArray types = new JsonArray();
            types.add("string");
            types.add("null");
            prop.add("type", types);
            return add(name, prop);
        }

        Builder bool(String name) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", "boolean");
            return add(name, prop);
        }

        /**
         * Writes ["object","null"] into the caller's objectSchema, replacing any type it already
         * had. That same object then becomes part of the output.
         */
        Builder nullableObject(String name, JsonObject objectSchema) {
            JsonArray types = new JsonArray();
            types.add("object");
            types.add("null");
            objectSchema.add("type", types);
            return add(name, objectSchema);
        }

        /**
         * The enum values keep the collection's iteration order.
         */
        Builder stringEnum(String name, Collection<String> values) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", "string");
            JsonArray enumValues = new JsonArray();
            for (String value : values) {
                enumValues.add(value);
            }
            prop.add("enum", enumValues);
            return add(name, prop);
        }

        /**
         * In JSON Schema, minimum and maximum are inclusive bounds.
         */
        Builder integer(String name, int min, int max) {
            JsonObject prop = new JsonObject();
            prop.addProperty("type", "integer");
            prop.addProperty("minimum", min);
            prop.addProperty("maximum", max);
            return add(name, prop);
        }

        /**
         * Reusing a name replaces that property's node, but the name is appended to required
         * again, so required then holds it twice.
         */
        private Builder add(String name, JsonObject prop) {
            properties.add(name, prop);
            required.add(name);
            return this;
        }

        /**
         * The root object is reused, not copied: calling build again returns the same instance,
         * including any fields added since.
         */
        JsonObject build() {
            schema.add("properties", properties);
            schema.add("required", required);
            schema.addProperty("additionalProperties", false);
            return schema;
        }
    }
}
