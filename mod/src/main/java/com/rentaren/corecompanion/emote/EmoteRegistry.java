/*
 * Keeps emote definitions in a static map keyed by id, iterated in the order in which each id was
 * first registered.
 */
package com.rentaren.corecompanion.emote;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class EmoteRegistry {
   private static final Map<String, EmoteDefinition> REGISTRY = new LinkedHashMap<>();

   private EmoteRegistry() {
   }

   public static void register(EmoteDefinition def) {
      // Registering an id again replaces its definition but keeps its original position in
      // iteration order.
      REGISTRY.put(def.id(), def);
   }

   public static void clear() {
      REGISTRY.clear();
   }

   public static Optional<EmoteDefinition> get(String id) {
      return Optional.ofNullable(REGISTRY.get(id));
   }

   public static Collection<EmoteDefinition> all() {
      // Returns a read-only live view, so later register or clear calls show through it.
      return Collections.unmodifiableCollection(REGISTRY.values());
   }

   /**
    * Adds six built-in emotes. Calling it again after clear restores them; without clear it just
    * overwrites the same entries.
    */
   public static void registerBuiltins() {
      register(new EmoteDefinition("wave", 40, false, false));
      register(new EmoteDefinition("high_five", 35, true, false));
      register(new EmoteDefinition("sit", 120, true, false));
      register(new EmoteDefinition("lean", 100, true, false));
      register(new EmoteDefinition("hug", 80, true, true));
      register(new EmoteDefinition("kiss", 70, true, true));
   }
}
