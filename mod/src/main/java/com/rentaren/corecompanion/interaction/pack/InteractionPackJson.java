package com.rentaren.corecompanion.interaction.pack;

import java.util.List;

/**
 * Raw JSON schema for interaction pack files.
 *
 * Bundled packs (data/core_companion/interaction_packs/*.json) and user packs
 * (config/core_companion/interaction_packs/*.json) share the form:
 *   { "packId": "...", "interactions": [...] }
 */
public final class InteractionPackJson {
    public String packId;
    public List<EntryJson> interactions;

    @SuppressWarnings("unused")
    public static final class EntryJson {
        public String id;
        public String displayName;
        public String category;
        /**
         * Field defaults apply when a key is absent from the JSON, since Gson leaves
         * pre-initialised fields alone for missing keys.
         */
        public double range = 4.0D;
        public int cooldownTicks = 60;
        /** One of STRANGER, ACQUAINTANCE, FRIEND, CLOSE, DATING, BONDED (case-insensitive) */
        public String minRelationship = "friend";
        /** Simple one-liner emote ID; use this or the full "emote" object */
        public String emoteId;
        /** Full inline emote definition */
        public EmoteJson emote;
        /** Whether the player must consent before this interaction runs */
        public boolean requiresConsent = false;
        /** Optional config key for this interaction */
        public String configToggle;
        /** Optional action command for this interaction */
        public String actionCommand;
    }

    @SuppressWarnings("unused")
    public static final class EmoteJson {
        public String id;
        /**
         * Only used when the inline emote has an id; otherwise the whole object is ignored.
         */
        public int durationTicks = 60;
        public boolean lockMovement = true;
        public boolean playerMirror = false;
    }
}
