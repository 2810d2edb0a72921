/*
 * Routes one player chat message to a companion and produces either a fixed in-game response or a
 * language-model reply. `ask` runs on the server thread and tries a fixed chain of deterministic
 * handlers first: planner goals, vague prep requests, companion location, nearest village,
 * looked-at block, guiding, hunger, eating and sleeping. If none claims the message, it snapshots
 * every context string and sends the prompt to the model on a shared executor. It can regenerate
 * the draft once with a repair prompt, then hops back to the server to show speech, apply hidden
 * state and run at most one social action, plan or command batch. Per-player maps enforce one
 * in-flight model request plus separate cooldowns for model chats and for scripted in-character
 * lines.
 */
package com.rentaren.corecompanion.ollama;

import com.google.gson.JsonObject;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionCatalog;
import com.rentaren.corecompanion.action.CompanionActionParser;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompanion.interaction.CompanionPersonaSeeds;
import com.rentaren.corecompanion.interaction.InteractionHandler;
import com.rentaren.corecompanion.interaction.InteractionRegistry;
import com.rentaren.corecompanion.interaction.RelationshipLevel;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.memory.VisionContextStore;
import com.rentaren.corecompanion.memory.WorldAwareness;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.planner.GoalPlanner;
import com.rentaren.corecompanion.planner.GoalRequest;
import com.rentaren.corecompanion.planner.GoalType;
import com.rentaren.corecompanion.reaction.PassiveReactionService;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7045;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

public final class CoreCompanionResponder {
    /**
     * Matches one flat JSON object, with no nested braces, whose "action" is a lead-attach synonym
     * and whose "target" is player, owner or me. The two lookaheads let the keys appear in either
     * order, so {"target":"me","action":"clip_lead"} matches. It is only scanned in raw model text
     * when no extracted social action was usable.
     */
    private static final Pattern GENERIC_PLAYER_LEAD_JSON = Pattern
        .compile("(?is)\\{(?=[^{}]*\"action\"\\s*:\\s*\"(?:apply_lead|attach_lead|use_lead|clip_lead|put_lead|tie_lead|player_lead)\")(?=[^{}]*\"target\"\\s*:\\s*\"(?:player|owner|me)\")[^{}]*\\}");
    /**
     * Release counterpart of the attach pattern above. It is tested before the attach pattern, so
     * a reply that somehow contains both objects resolves to a release.
     */
    private static final Pattern GENERIC_RELEASE_PLAYER_LEAD_JSON = Pattern
        .compile("(?is)\\{(?=[^{}]*\"action\"\\s*:\\s*\"(?:release_lead|remove_lead|detach_lead|unclip_lead|untie_lead|release_player_lead)\")(?=[^{}]*\"target\"\\s*:\\s*\"(?:player|owner|me)\")[^{}]*\\}");
    /**
     * Any "success": false or "accepted": false anywhere in the reply cancels every lead and emote
     * inference from that reply. This stops a model's report of a refused action from being
     * replayed as a new request.
     */
    private static final Pattern GENERIC_FAILED_ACTION_JSON = Pattern
        .compile("(?is)\"(?:success|accepted)\"\\s*:\\s*false");
    /**
     * Recognises eating as a request in three ways: an imperative at the very start ("please
     * eat"), a modal or urging phrase ("you should eat", "go snack"), or "have some food" /
     * "recover with food". Callers only honour it when EAT_NON_REQUEST does not also match.
     */
    private static final Pattern EAT_REQUEST = Pattern
        .compile("(?i)^\\s*(?:please\\s+)?(?:eat|consume|snack|feed\\s+yourself)\\b|\\b(?:please|go|start|try\\s+to|you\\s+(?:can|may|should|need\\s+to|gotta|have\\s+to))\\s+(?:eat|consume|snack)\\b|\\b(?:have|take|get)\\s+(?:some\\s+)?(?:food|a\\s+snack|something\\s+to\\s+eat)\\b|\\brecover\\s+(?:with|using)\\s+food\\b");
    /**
     * Negations and questions about eating take priority over EAT_REQUEST. For example, "can you
     * eat bread?" and "don't eat that" both yield no eat command even though "eat" appears.
     */
    private static final Pattern EAT_NON_REQUEST = Pattern
        .compile("(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit)\\s+(?:eat|eating)\\b|\\b(?:can|could|would|will|do|did|are)\\s+you\\s+(?:eat|eating)\\b|\\bwhat\\s+(?:can|do|will)\\s+you\\s+eat\\b");
    /**
     * Also matches "your food", so a remark about the companion's food is answered as a
     * hunger-state question. This is checked before any eat handler in `ask`.
     */
    private static final Pattern HUNGER_STATE_QUESTION = Pattern
        .compile("(?i)\\b(?:are|r)\\s+(?:you|u)\\s+hungry\\b|\\b(?:you|u)\\s+hungry\\b|\\bhow\\s+hungry\\s+(?:are|r)\\s+(?:you|u)\\b|\\b(?:your|ur)\\s+(?:hunger|food)\\b");
    private static final Pattern VILLAGE_LOCATION_TOPIC = Pattern.compile("(?i)\\b(?:village|villages|villager|villagers)\\b");
    private static final Pattern VILLAGE_LOCATION_CUE = Pattern
        .compile("(?i)\\b(?:where|nearest|nearby|around|find|locate|search|look(?:ing)?\\s+for|looking|need|head(?:ing)?|go(?:ing)?|take|lead)\\b");
    // "Take me / walk me / bring me / guide me" requests toward a remembered
    // place: the player is asking the companion to move, not just chat about the place.
    private static final Pattern GUIDE_TO_LOCATION_REQUEST = Pattern
        .compile("(?i)\\b(?:(?:take|lead|walk|bring|guide|escort)\\s+me|show\\s+me\\s+the\\s+way|lead\\s+the\\s+way|let'?s\\s+(?:go|head)|can\\s+we\\s+(?:go|head)|wanna\\s+(?:go|head))\\b");
    /**
     * Captures one token of 2–32 characters after to/toward, skipping at most one article or
     * possessive. For example, "take me to the lake" gives "lake". It runs on lowercased text, so
     * the class has no upper-case letters.
     */
    private static final Pattern GUIDE_DESTINATION = Pattern
        .compile("(?i)\\b(?:to|towards|toward)\\s+(?:the\\s+|my\\s+|our\\s+|a\\s+)?([a-z0-9_]{2,32})\\b");
    /**
     * Namespaced ids such as "minecraft:bread". There is no case flag because it is only applied
     * to the lowercased message. '.' is allowed in the path, so a trailing full stop is captured
     * and later stripped by the caller.
     */
    private static final Pattern ITEM_ID_IN_MESSAGE = Pattern
        .compile("\\b([a-z0-9_.-]+:[a-z0-9_./-]+)\\b");
    /**
     * Player-side trigger for the body-topic repair. The same pattern is also run over the model's
     * reply to decide whether the remark was acknowledged.
     */
    private static final Pattern MILD_BODY_TOPIC = Pattern
        .compile("(?i)\\b(?:boobs?|breasts?|bust|cup\\s*size|[a-h]\\s*cup)\\b|\\b(?:your|her)\\s+chest\\b");
    /**
     * Filler topics detected in the model's visible reply. They are forgiven only when
     * OVERUSED_TOPIC_REQUEST finds that the player asked about such a topic.
     */
    private static final Pattern OVERUSED_FALLBACK_TOPIC = Pattern
        .compile("(?i)\\b(?:explor(?:e|es|ed|ing|ation)|adventures?|best\\s+ores?|snacks?|forag(?:e|es|ed|ing)|cool\\s+new\\s+spot|whatever\\s+adventure|what\\s+sounds\\s+fun|what\\s+kind\\s+of\\s+stuff|lots\\s+of\\s+things|all\\s+sorts\\s+of\\s+things)\\b");
    private static final Pattern OVERUSED_TOPIC_REQUEST = Pattern
        .compile("(?i)\\b(?:explor(?:e|es|ed|ing|ation)|adventures?|travel|journey|trip|biome|cave|min(?:e|es|ed|ing)|ores?|snacks?|food|eat|hungry|forag(?:e|es|ed|ing))\\b");
    /**
     * Anchored at both ends, so only a message that is nothing but a greeting qualifies. "hi!"
     * matches; "hi, mine that" does not.
     */
    private static final Pattern OPENING_GREETING_MESSAGE = Pattern
        .compile("(?i)^\\s*(?:hi|hey|hello|yo|hiya|heya|sup|good\\s+(?:morning|afternoon|evening)|you\\s+there|say\\s+hello|greet\\s+me)\\b[\\s!.?]*$");
    private static final Pattern VISIBLE_GREETING_REPLY = Pattern
        .compile("(?i)\\b(?:hi|hey|hello|hiya|heya|welcome\\s+back|good\\s+to\\s+see\\s+you|nice\\s+to\\s+see\\s+you|there\\s+you\\s+are|morning|afternoon|evening)\\b");
    private static final Pattern GENERIC_READY_REPLY = Pattern
        .compile("(?i)\\b(?:ready\\s+for\\s+whatever|ready\\s+to\\s+(?:help|go|start|assist)|ready\\s+when\\s+you\\s+are|whatever\\s+you\\s+(?:need|have\\s+planned)|whatever\\s+adventure|adventure\\s+you\\s+have\\s+planned|what\\s+(?:can|may)\\s+i\\s+do\\s+for\\s+you|how\\s+(?:can|may)\\s+i\\s+help)\\b");
    /**
     * Detects the marker text that unbondedVillagePromptContext writes into the prompt. The repair
     * step can then tell the companion is unbonded from the prompt string alone.
     */
    private static final Pattern UNBONDED_VILLAGE_CONTEXT = Pattern
        .compile("(?i)\\bunbonded\\s+village\\s+companion\\b");
    private static final Pattern UNBONDED_HELPER_REPLY = Pattern
        .compile("(?i)\\b(?:ready\\s+to\\s+help|ready\\s+when\\s+you\\s+are|whatever\\s+you\\s+need|what'?s\\s+on\\s+your\\s+mind\\s+today|what\\s+(?:can|may)\\s+i\\s+do\\s+for\\s+you|how\\s+(?:can|may)\\s+i\\s+help|what\\s+are\\s+you\\s+(?:hoping\\s+to\\s+achieve|up\\s+to)\\s+today|how\\s+are\\s+you\\s+doing\\s+today|i'?m\\s+(?:doing\\s+well|fine)\\s*,?\\s+thank(?:s|\\s+you)\\s+for\\s+asking|help\\s+with\\s+anything|i'?ll\\s+(?:help|follow|mine|build|guard|work)|i\\s+can\\s+help)\\b");
    /**
     * "you/your" followed within 80 characters of the same sentence by an appearance word, or an
     * explicit crush/flirt phrase. It drives the flirt-pacing repair and the heavier relationship
     * weight.
     */
    private static final Pattern MILD_FLIRT_OR_COMPLIMENT = Pattern
        .compile("(?i)\\b(?:you(?:'re|\\s+are|r)?|ur|your)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|gorgeous|handsome|charming|hot)\\b|\\b(?:i\\s+(?:like|fancy)\\s+you|i\\s+have\\s+a\\s+crush\\s+on\\s+you|flirt(?:ing)?\\s+with\\s+you)\\b");
    private static final Pattern FLIRT_PACING_PROBLEM_REPLY = Pattern
        .compile("(?i)\\b(?:as\\s+an\\s+(?:ai|assistant|chatbot)|i(?:'m|\\s+am)\\s+(?:just\\s+)?(?:an\\s+)?(?:ai|assistant|chatbot)|i\\s+(?:accept|reject)\\s+(?:your\\s+)?(?:flirtation|romance|romantic\\s+advance|compliment)|i\\s+cannot\\s+(?:reciprocate|engage|feel)|i\\s+do\\s+not\\s+(?:reciprocate|feel\\s+that\\s+way)|i\\s+love\\s+you|let'?s\\s+(?:date|be\\s+together)|i'?ll\\s+be\\s+your\\s+(?:girlfriend|boyfriend|partner)|you'?re\\s+my\\s+(?:boyfriend|girlfriend|partner)|this\\s+is\\s+inappropriate|not\\s+appropriate|professional\\s+boundar(?:y|ies)|i\\s+appreciate\\s+(?:your\\s+)?compliment|thank\\s+you\\s+for\\s+(?:the\\s+)?compliment|that\\s+is\\s+(?:a\\s+)?(?:nice|kind)\\s+compliment)\\b");
    /**
     * No case flag: it is only matched against the message after it has been lowercased.
     */
    private static final Pattern PLAYER_LEAD_TERM = Pattern.compile("\\b(?:lead|leash|choker)\\b");
    /**
     * Each gap stays inside one sentence because it excludes . ! ? and newlines. For example,
     * "clip the leash on me" matches, but "clip it. The leash is on me" does not.
     */
    private static final Pattern PLAYER_LEAD_ATTACH_REQUEST = Pattern
        .compile("(?i)\\b(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b[^.!?\\n]{0,96}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b|\\b(?:put|clip|attach|hook|tie)\\b[^.!?\\n]{0,96}\\b(?:me|my\\s+(?:neck|body))\\b[^.!?\\n]{0,96}\\b(?:with|to|on|onto|around)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b|\\bput\\s+me\\s+(?:on|in)\\s+a\\s+(?:lead|leash|choker)\\b|\\b(?:leash|choker)\\s+me\\b");
    /**
     * This pronoun form ("put it on me") only counts when the same message also contains a lead
     * term. Otherwise "it" could refer to anything.
     */
    private static final Pattern PLAYER_LEAD_PRONOUN_ATTACH_REQUEST = Pattern
        .compile("(?i)\\b(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b");
    /**
     * Unlike the plain pronoun form, this one is checked without requiring a lead word in the
     * message. "please put it on me" alone therefore yields a lead request.
     */
    private static final Pattern PLAYER_LEAD_CONTEXTUAL_PRONOUN_ATTACH_REQUEST = Pattern
        .compile("(?i)\\b(?:no\\s+)?you\\s+(?:use|put|clip|attach|hook|tie)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:on|onto|to|around)\\s+(?:me|my\\s+(?:neck|body))\\b|\\b(?:please\\s+)?put\\s+(?:it|that)\\s+(?:on|onto|around)\\s+(?:me|my\\s+(?:neck|body))\\b");
    /**
     * The trailing "from me/my neck" group is optional, so "remove the leash" already counts as a
     * release.
     */
    private static final Pattern PLAYER_LEAD_RELEASE_REQUEST = Pattern
        .compile("(?i)\\b(?:release|unleash|unclip|detach|untie|remove)\\b[^.!?\\n]{0,96}\\b(?:lead|leash|choker)\\b[^.!?\\n]{0,96}(?:\\b(?:from|off)\\s+(?:me|my\\s+neck)\\b)?|\\btake\\s+(?:the\\s+)?(?:lead|leash|choker)\\s+off\\s+(?:me|my\\s+neck)\\b|\\bunleash\\s+me\\b");
    private static final Pattern PLAYER_LEAD_PRONOUN_RELEASE_REQUEST = Pattern
        .compile("(?i)\\b(?:release|unclip|detach|untie|remove|take)\\b[^.!?\\n]{0,80}\\b(?:it|that)\\b[^.!?\\n]{0,80}\\b(?:from|off)\\s+(?:me|my\\s+neck)\\b");
    /**
     * Only honoured when hasActivePlayerLeadContext is true. "can you take it off" then means the
     * lead, and only while a lead is actually in play.
     */
    private static final Pattern PLAYER_LEAD_CONTEXTUAL_PRONOUN_RELEASE_REQUEST = Pattern
        .compile("(?i)\\b(?:can|could|would|will)\\s+you\\s+(?:please\\s+)?(?:take|get|pull|remove|unclip|detach|release)\\s+(?:it|that)\\s+off\\b|\\b(?:please\\s+)?(?:take|get|pull|remove|unclip|detach|release)\\s+(?:it|that)\\s+off\\b");
    /**
     * A negation up to 48 characters before any emote verb suppresses every emote inference for
     * the text. For example, "don't hug me, just wave" yields no wave, because the negation
     * already matched.
     */
    private static final Pattern SOCIAL_EMOTE_NEGATION = Pattern
        .compile("(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit|no)\\b[^.!?\\n]{0,48}\\b(?:hug|kiss|wave|lean)\\b");
    // Each pattern requires the hug/kiss/wave/lean to be addressed to the player
    // themselves, not merely mentioned.
    private static final Pattern HUG_REQUEST = Pattern
        .compile("(?i)\\b(?:hug\\s+me|give\\s+me\\s+a\\s+hug|can\\s+i\\s+have\\s+a\\s+hug|come\\s+hug\\s+me|you\\s+(?:can|may|should)\\s+hug\\s+me)\\b");
    private static final Pattern KISS_REQUEST = Pattern
        .compile("(?i)\\b(?:kiss\\s+me|give\\s+me\\s+a\\s+kiss|can\\s+i\\s+have\\s+a\\s+kiss|come\\s+kiss\\s+me|you\\s+(?:can|may|should)\\s+kiss\\s+me)\\b");
    private static final Pattern WAVE_REQUEST = Pattern
        .compile("(?i)\\b(?:wave\\s+(?:at\\s+)?me|give\\s+me\\s+a\\s+wave|can\\s+you\\s+wave|you\\s+(?:can|may|should)\\s+wave)\\b");
    private static final Pattern LEAN_REQUEST = Pattern
        .compile("(?i)\\b(?:lean\\s+(?:on|against)\\s+me|come\\s+lean\\s+(?:on|against)\\s+me|you\\s+(?:can|may|should)\\s+lean\\s+(?:on|against)\\s+me)\\b");
    private static final Pattern MODEL_HUG_OFFER = Pattern
        .compile("(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b[^.!?\\n]{0,80}\\b(?:hug\\s+you|give\\s+you\\s+a\\s+hug)\\b");
    private static final Pattern MODEL_KISS_OFFER = Pattern
        .compile("(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b[^.!?\\n]{0,80}\\b(?:kiss\\s+you|give\\s+you\\s+a\\s+kiss)\\b");
    private static final Pattern MODEL_WAVE_OFFER = Pattern
        .compile("(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b[^.!?\\n]{0,80}\\bwave\\b");
    private static final Pattern MODEL_LEAN_OFFER = Pattern
        .compile("(?i)\\b(?:i(?:'ll|\\s+will|\\s+want\\s+to|\\s+wanna|\\s+am\\s+going\\s+to)|let\\s+me)\\b[^.!?\\n]{0,80}\\blean\\s+(?:on|against|into)\\s+you\\b");
    /**
     * Accepts either a JSON "action":"name" pair or a payload that is a single bare word.
     * socialActionName takes whichever group matched.
     */
    private static final Pattern SOCIAL_ACTION_NAME = Pattern
        .compile("(?is)\"action\"\\s*:\\s*\"([a-z_]+)\"|^\\s*\"?([a-z_]+)\"?\\s*$");
    /**
     * Only these emote names are gated by relationship level. Other social actions, such as
     * handhold or player_lead, pass socialActionAllowedForRelationship unchecked.
     */
    private static final java.util.Set<String> SOCIAL_EMOTE_ACTIONS = java.util.Set.of("hug", "kiss", "wave", "lean");
    /**
     * "where are you" counts only at the end of a clause or when followed by at/located/now, so
     * "where are you going" is left to normal chat. The coords/position phrasings need "your" or
     * "ur".
     */
    private static final Pattern COMPANION_LOCATION_QUESTION = Pattern.compile(
        "(?i)\\b(?:where\\s+(?:are|r)\\s+(?:you|u)(?:(?=\\s*(?:[?.!]|$))|\\s+(?:at|located|now|right\\s+now)\\b)|what(?:'s|\\s+is|\\s+are)?\\s+(?:your|ur)\\s+(?:cords?|coords?|coordinates?|pos(?:ition)?|location)|(?:tell|give|show)\\s+me\\s+(?:your|ur)\\s+(?:cords?|coords?|coordinates?|pos(?:ition)?|location))\\b");
    // Block-targeting commands ("what's that block", "mine that", "go there")
    // refer to whatever the player is looking at in the world, so these are
    // handled deterministically.
    private static final Pattern LOOK_TARGET_QUESTION = Pattern
        .compile("(?i)\\b(?:what(?:'s|\\s+is)?\\s+(?:that|this)\\s+(?:block|thing)|what\\s+(?:block|thing)\\s+(?:is\\s+)?(?:that|this)|what\\s+am\\s+i\\s+looking\\s+at)\\b");
    private static final Pattern LOOK_MINE_REQUEST = Pattern
        .compile("(?i)\\b(?:mine|break|dig)\\s+(?:that|this)(?:\\s+block)?\\b");
    private static final Pattern LOOK_GOTO_REQUEST = Pattern
        .compile("(?i)\\b(?:go|move|walk|head|stand)\\s+(?:there|to\\s+that|to\\s+this|over\\s+there)\\b");
    /**
     * A guard request becomes "defend 16" in fallbackCompanionActionForPlayerMessage, but only
     * when GUARD_NEGATION finds no "don't/stop ... guard" in the same text.
     */
    private static final Pattern GUARD_REQUEST = Pattern
        .compile("(?i)\\b(?:guard|protect|defend)\\b[^.!?\\n]{0,64}\\b(?:me|us)\\b|\\bwatch\\s+my\\s+back\\b|\\bcover\\s+me\\b");
    private static final Pattern GUARD_NEGATION = Pattern
        .compile("(?i)\\b(?:do\\s+not|don'?t|dont|stop|quit|no)\\b[^.!?\\n]{0,48}\\b(?:guard|protect|defend|watch|cover)\\b");
    /**
     * A broader compliment test that adds nice, cool and tail/ears remarks. It is used only for
     * relationship weighting, while the narrower MILD_FLIRT_OR_COMPLIMENT also decides repairs.
     */
    private static final Pattern COMPANION_COMPLIMENT = Pattern
        .compile("(?i)\\b(?:your|ur)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|nice|cool)\\b|\\b(?:you(?:'re|\\s+are|r)?)\\b[^.!?\\n]{0,80}\\b(?:cute|pretty|beautiful|adorable|lovely|sweet|nice|cool)\\b|\\b(?:tail|ears?)\\b[^.!?\\n]{0,60}\\b(?:cute|pretty|beautiful|adorable|lovely|nice)\\b");
    /**
     * Every model call in this class (chat, repairs, login, relationship and food lines) runs on
     * this executor. Only the resulting reply is handed back to the server.
     */
    private static final java.util.concurrent.ExecutorService OLLAMA_EXECUTOR = CompanionLlmExecutor.get();
    private static final long MODEL_REQUEST_COOLDOWN_MILLIS = 1500L;
    /**
     * At most one model chat per player UUID at a time. It is added in tryAcquireModelRequest and
     * removed in the whenComplete finally block or by clearForPlayer.
     */
    private static final java.util.Set<java.util.UUID> MODEL_REQUESTS_IN_FLIGHT = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /**
     * Earliest time, in epoch millis, at which a player may start another model chat. It is
     * stamped when a request starts, not when it finishes.
     */
    private static final java.util.Map<java.util.UUID, Long> NEXT_MODEL_REQUEST_AT = new java.util.concurrent.ConcurrentHashMap<>();
    private static final long DETERMINISTIC_LINE_COOLDOWN_MILLIS = 1500L;
    /**
     * A separate gate for scripted in-character lines in speakSituationInCharacter. A model chat
     * and a scripted line therefore never block each other.
     */
    private static final java.util.Map<java.util.UUID, Long> NEXT_DETERMINISTIC_LINE_AT = new java.util.concurrent.ConcurrentHashMap<>();

    private CoreCompanionResponder() {
    }

    /**
     * Built once at class load and reused for every structured call.
     */
    private static final com.google.gson.JsonObject CHAT_SCHEMA = buildChatSchema();
    /**
     * This system prompt is only sent on the structured path. The plain generate call receives the
     * user prompt alone, so any guidance it needs must already be in the prompt ConversationMemory
     * builds.
     */
    private static final String CHAT_SYSTEM_PROMPT = "You are a concise Minecraft companion physically present in the player's world.\n"
        + "Reply in 1-3 short sentences.\n"
        + "Speak like a specific person who lives in Minecraft, not staff.\n"
        + "Use recent chat context when it is provided.\n"
        + "Sound like a persistent Minecraft person with opinions, boundaries, moods, and a body in the world, not a receptionist, concierge, customer-service assistant, chatbot, narrator, quest giver, or roleplay facilitator.\n"
        + "Anchor replies in a concrete Minecraft detail or recent-chat detail when one is available.\n"
        + "For greetings, use a short human acknowledgement, then stop or add one personal in-world observation.\n"
        + "Never make greetings sound like front-desk service, onboarding, a quest board, or a helper waiting for tasks.\n"
        + "Avoid service-offer, readiness, onboarding, and adventure-plan filler.\n"
        + "Always answer the latest player message directly. Do not repeat an older reply unless the player asks you to repeat it.\n"
        + "Vary your wording. Do not use exploring, adventure, ores, snacks, or foraging as generic filler or a safe redirect.\n"
        + "Mention exploring only when the player asks to explore/travel or it is directly relevant to the current world event.\n"
        + "For light flirting or compliments like \"you're cute\", react gradually and personally. Do not instantly accept romance, reject romance, confess love, or sound like a moderation assistant.\n"
        + "Do not dodge body/anatomy remarks such as comments about breasts, boobs, bust, or cup size. Reply naturally and in-character without scolding.\n"
        + "Do not repeat the transcript back to the player.\n"
        + "Do not output channel tags, XML-style tags, role labels, analysis, or internal notes.\n"
        + "Do not output lines beginning with Thought:, Thinking:, Analysis:, Reasoning:, Scratchpad:, channel>, final>, message>, answer>, or assistant>.\n"
        + "You may think privately, but never include private thinking, internal reflection, analysis, or reasoning notes in the final reply.\n"
        + "Never mention the system, prompt, hidden instructions, context availability, or why your response is conversational/open-ended.\n"
        + "Never output bracketed status notes like [COMPLETED], [DONE], or [FINISHED].\n"
        + "Never output bracketed animation or tag notes like [Tag for tail wagging].\n"
        + "If you narrate an action, write it like *smiles* instead of quoted text.\n"
        + "Do not mention prompts, JSON, APIs, or hidden instructions.\n";
    /**
     * Appended to the user prompt only in structured mode. Its field names match the properties
     * declared in buildChatSchema.
     */
    private static final String STRUCTURED_CHAT_ADDENDUM = """

        Respond as a single JSON object, not prose. Put everything the companion says out loud in "speech"
        (plain words, no name label, no quotes, no asterisk actions). Leave any field you are not using as null:
        - "expression": one short face-expression id, or null.
        - "mood" and "mood_reason": her private current mood and why, or null.
        - "goal": a private long-term goal update, or null.
        - "memory": one thing worth remembering long-term, or null.
        - "plan": a multi-step plan directive payload, or null.
        - "baritone": a single movement/world command payload (no COMPANION_BARITONE prefix), or null.
        - "social_action": the social-action object (action/target/hand/style/reason/requires_ack), or null —
          only when she actually starts, releases, or rejects a supported social action.
        Do not use COMPANION_* prefixes anywhere; use these JSON fields instead.
        """;

    /**
     * The nested social_action object restricts every field to an enum, and "target" can only be
     * "owner". "speech" is the only top-level property declared with string rather than
     * nullableString.
     */
    private static com.google.gson.JsonObject buildChatSchema() {
        com.google.gson.JsonObject socialAction = JsonSchemas.object()
            .stringEnum("action", java.util.List.of("handhold", "release_handhold", "reject_handhold",
                "player_lead", "release_player_lead", "reject_player_lead", "hug", "kiss", "wave", "lean"))
            .stringEnum("target", java.util.List.of("owner"))
            .stringEnum("hand", java.util.List.of("auto", "left", "right"))
            .stringEnum("style", java.util.List.of("gentle", "steady", "playful", "protective"))
            .stringEnum("reason", java.util.List.of("player_requested", "companion_offered", "comfort", "safety",
                "release_requested", "unsafe_context", "companion_choice"))
            .bool("requires_ack").build();
        return JsonSchemas.object()
            .string("speech")
            .nullableString("expression").nullableString("mood").nullableString("mood_reason")
            .nullableString("goal").nullableString("memory").nullableString("plan").nullableString("baritone")
            .nullableObject("social_action", socialAction).build();
    }

    /**
     * A null LLM config means plain-text mode, both for building calls and for parsing replies.
     */
    private static boolean structuredChat() {
        return com.rentaren.corecompanion.CoreCompanionMod.llmConfig() != null
            && com.rentaren.corecompanion.CoreCompanionMod.llmConfig().structuredChatEnabled();
    }

    /**
     * Single entry point for model text, so the first draft and every repair prompt use the same
     * structured or plain mode.
     */
    private static String generateChatCall(String prompt) {
        if (structuredChat()) {
            return com.rentaren.corecompanion.CoreCompanionMod.llm().generateStructured(
                CHAT_SYSTEM_PROMPT,
                prompt + STRUCTURED_CHAT_ADDENDUM, CHAT_SCHEMA, "companion_chat");
        }
        return com.rentaren.corecompanion.CoreCompanionMod.llm().generate(prompt);
    }

    /**
     * The structured parser is used only when structured mode is on and the reply actually begins
     * with "{". A model that answers in prose despite the schema falls back to sanitising plus
     * extraction of embedded commands.
     */
    private static CompanionActionParser.ExtractedReply parseModelReply(String rawReply) {
        if (structuredChat() && rawReply != null && rawReply.trim().startsWith("{")) {
            return CompanionActionParser.extractStructured(rawReply);
        }
        return CompanionActionParser.extract(CompanionReplySanitizer.cleanModelReply(rawReply));
    }

    public static void ask(class_3222 player, String message, boolean showThinking) {
        ask(player, (CompanionEntity) null, message, showThinking);
    }

    /**
     * Must run on the server thread, because the handlers read live world, entity and memory
     * state. Each deterministic handler either claims the message and returns, or declines, and
     * their order sets priority. The model is only asked when none claims it.
     */
    public static void ask(class_3222 player, CompanionEntity targetCompanion, String message,
                           boolean showThinking) {
        if (message == null || message.isBlank()) {
            return;
        }
        CoreCompanionConfig config = CoreCompanionMod.config();
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        UUID playerId = player.method_5667();
        // Snapshot of the player's memory-clear counter. Results are written into conversation
        // memory only if the counter is unchanged when the reply arrives, so a wipe during
        // generation is not undone by a late exchange.
        int memoryEpochAtRequest = CompanionPersistentMemory.clearEpoch(playerId);
        String trimmedMessage = message.trim();
        String playerName = player.method_5477().getString();
        Optional<CompanionEntity> ownedCompanion = CompanionManager.getFor(player);
        Optional<CompanionEntity> forcedCompanion = validForcedCompanion(player, targetCompanion);
        // Chat partner priority: an explicitly targeted companion that passes
        // validForcedCompanion, then the player's own companion, then the nearest village
        // candidate within 12 blocks.
        Optional<CompanionEntity> chatCompanion = forcedCompanion
            .or(() -> ownedCompanion)
            .or(() -> CompanionManager.findNearestVillageCandidate(player, 12.0D));
        // With an explicit target, actions are allowed only if that target is owned by this
        // player. Talking to an unbonded villager disables actions even when the player owns
        // another companion elsewhere.
        Optional<CompanionEntity> actionCompanion = forcedCompanion.isPresent()
            ? forcedCompanion.filter(companion -> companion.isOwnedBy(playerId))
            : ownedCompanion;
        boolean allowOwnedCompanionActions = actionCompanion.isPresent();
        String companionName = chatCompanion
            .map(companion -> companion.method_5476().getString())
            .orElse(config.companionName());

        CompanionPersistentMemory.rememberPlayer(player);

        Optional<GoalRequest> deterministicGoal = GoalPlanner.detectPlayerRequest(trimmedMessage);
        // Without an owned action companion, a goal-like message skips the planner and continues
        // down the chain, usually reaching the model as plain chat.
        if (deterministicGoal.isPresent() && allowOwnedCompanionActions) {
            replyAndStartPlannerGoal(player, playerId, config, companionName, trimmedMessage, deterministicGoal.get());
            return;
        }

        if (allowOwnedCompanionActions
            && actionCompanion.isPresent()
            && GoalPlanner.detectVaguePrepRequest(trimmedMessage)) {
            // A vague preparation request doesn't resolve to one concrete goal,
            // so the goal reasoner decomposes it into a plan. This path skips
            // the per-player chat request cooldown.
            CompanionGoalReasoner.decomposeRequest(
                player, actionCompanion.get(), trimmedMessage);
            return;
        }

        // Needs no ownership: any tracked chat companion, including an unbonded villager, can
        // report its position.
        if (isCompanionLocationQuestion(trimmedMessage)) {
            replyWithCompanionLocation(player, playerId, config, companionName, trimmedMessage, chatCompanion);
            return;
        }

        if (replyWithNearestVillage(player, playerId, config, companionName, trimmedMessage)) {
            return;
        }

        if (replyWithLookTargetRequest(player, playerId, config, companionName, trimmedMessage, allowOwnedCompanionActions)) {
            return;
        }

        if (replyAndRunGuideToLocationRequest(player, playerId, config, companionName, trimmedMessage, allowOwnedCompanionActions)) {
            return;
        }

        // Runs before the eat handlers, so "are you hungry?" is answered with the hunger value
        // rather than triggering eating.
        if (replyWithCompanionHungerState(player, playerId, config, companionName, trimmedMessage, chatCompanion)) {
            return;
        }

        // The full-state check comes before replyAndRunDirectEatRequest, so a companion that does
        // not need food declines instead of executing an eat command.
        if (replyWithFullStateForEatRequest(player, trimmedMessage, allowOwnedCompanionActions)) {
            return;
        }

        if (replyAndRunDirectEatRequest(player, playerId, config, companionName, trimmedMessage, allowOwnedCompanionActions)) {
            return;
        }

        if (replyAndRunDirectSleepRoutineRequest(player, playerId, config, companionName, trimmedMessage, allowOwnedCompanionActions)) {
            return;
        }

        // Every context string is gathered here on the server thread. The async supplier uses only
        // these captured strings plus ConversationMemory.
        String persistentContext = CompanionPersistentMemory.describeForPrompt(player, trimmedMessage);
        String worldContext = WorldAwareness.describe(player);
        String companionEventContext = chatCompanion
            .map(companion -> companion.describePhysicalState(player)
                + "\n"
                + InteractionHandler.relationshipPromptContext(player, companion)
                + unbondedVillagePromptContext(companion))
            .orElse("No spawned companion is currently tracked.");
        // For an unbonded chat partner, the action context tells the model not to emit world
        // commands, because no action companion exists to run them.
        String actionContext = actionCompanion
            .map(companion -> companion.getActionController().describePromptContext()
                + "\n"
                + companion.getGoalTaskExecutor().status())
            .orElseGet(() -> chatCompanion
                .map(companion -> "Nearby village companion is unbonded. Chat normally in Minecraft as a cautious village resident getting to know the player. Do not sound like an owned helper, and do not say you are ready to help with whatever they need. Do not output COMPANION_BARITONE, COMPANION_PLAN, inventory, build, mine, follow, or world-action commands until she is bonded to the player.")
                .orElse("Currently: idle (no companion spawned)."));
        String inventoryContext = CompanionInventoryContext.describe(player);
        String visionContext = config.visionEnabled() ? VisionContextStore.describe(player) : "";
        String personaContext = chatCompanion.map(CoreCompanionResponder::describePersona).orElse("");

        // Evaluated before the request is sent. It both hides the "thinking" notice on a first
        // exchange and enables the opening-greeting repair.
        boolean firstVisibleChat = !ConversationMemory.hasRecentChat(playerId);
        // A refused request, whether one is already in flight or started under 1500 ms ago, is
        // dropped rather than queued. The player only gets the "still thinking" note.
        if (!tryAcquireModelRequest(playerId)) {
            player.method_7353(class_2561.method_43470(companionName + " is still thinking."), true);
            return;
        }
        if (showThinking && !firstVisibleChat) {
            player.method_7353(class_2561.method_43470(companionName + " is thinking..."), false);
        }
        CompletableFuture
            .supplyAsync(
                () -> {
                    // Runs on the executor. It builds the prompt, dumps it for debugging and
                    // returns the possibly repaired model text. A thrown exception here becomes
                    // the failure argument below.
                    String prompt = ConversationMemory.buildPrompt(
                        playerId,
                        playerName,
                        companionName,
                        config,
                        trimmedMessage,
                        persistentContext,
                        companionEventContext,
                        worldContext,
                        inventoryContext,
                        visionContext,
                        actionContext,
                        personaContext
                    );
            PromptDebugDumper.writePrompt("last_chat_prompt", prompt);
                    return generateChatReply(prompt, trimmedMessage, companionName, firstVisibleChat);
                },
                OLLAMA_EXECUTOR
            )
            .whenComplete((reply, failure) -> {
                // The finally releases the in-flight slot even if handing the task to the server
                // throws. The cooldown stamp stays in place.
                try {
                server.execute(() -> {
                    // The player is looked up again by UUID instead of reusing the captured
                    // object. Nothing is done if no player with that UUID is found or the
                    // method_14239 check holds.
                    class_3222 livePlayer = server.method_3760().method_14602(playerId);
                    if (livePlayer == null || livePlayer.method_14239()) {
                        return;
                    }

                    if (failure != null) {
                        String readableFailure = readableFailure(failure);
                        // An empty or timed-out model response is not shown as an error. For an
                        // owner, the message is retried through the regex-based social and command
                        // fallbacks, and only if neither fires does the short "didn't respond"
                        // note appear.
                        if (isBlankOrSlowModelFailure(readableFailure)) {
                            if (allowOwnedCompanionActions && runDeterministicFallbackAfterModelFailure(livePlayer, trimmedMessage)) {
                                return;
                            }
                            livePlayer.method_7353(class_2561.method_43470("(" + companionName + " didn't respond)"), true);
                            return;
                        }
                        // Other failures first go to the setup notice. Only when that does not
                        // handle them is a raw error line shown, naming whichever backend the
                        // config selects.
                        if (!OllamaSetupNotice.notifyIfUnreachable(livePlayer, failure)) {
                            String backend = CoreCompanionMod.llmConfig() != null
                                && CoreCompanionMod.llmConfig().usesOpenAiLlm()
                                ? "the OpenAI-compatible endpoint" : "Ollama";
                            livePlayer.method_7353(class_2561.method_43470("CoreCompanion error from " + backend + ": "
                                + readableFailure), false);
                        }
                        return;
                    }

                    CompanionActionParser.ExtractedReply extractedReply = parseModelReply(reply);
                    Optional<CompanionEntity> liveCompanion = liveChatCompanion(livePlayer, chatCompanion);
                    extractedReply.expression().ifPresent(expression -> liveCompanion.ifPresent(companion -> companion.setCatExpression(expression)));
                    applyHiddenStateUpdates(livePlayer, extractedReply);
                    String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extractedReply.visibleReply(), companionName);
                    List<String> commands = extractedReply.commands();
                    // A social action resolved from the structured field, the raw reply or the
                    // player's wording suppresses the deterministic command entirely, because the
                    // command is only computed when socialAction is blank.
                    String socialAction = socialActionForReplyOrMessage(livePlayer, reply, extractedReply, trimmedMessage);
                    String deterministicCommand = socialAction.isBlank()
                        ? fallbackCompanionActionForPlayerMessage(trimmedMessage)
                        : "";
                    boolean preferDeterministicCommand = shouldPreferDeterministicCompanionCommand(deterministicCommand);
                    if (!visibleReply.isBlank()) {
                        // The reply is still shown when memory was cleared meanwhile; only the
                        // writes to memory are skipped.
                        if (CompanionPersistentMemory.clearEpoch(playerId) == memoryEpochAtRequest) {
                            ConversationMemory.remember(playerId, trimmedMessage, visibleReply, config.chatLength());
                            CompanionPersistentMemory.rememberInteraction(livePlayer, trimmedMessage, visibleReply);
                        }
                        livePlayer.method_7353(class_2561.method_43470(companionName + ": " + visibleReply), false);
                        CoreCompanionNetworking.sendCompanionSpeech(livePlayer, visibleReply);
                    }
                    // Every completed reply adds weight 1 for the live chat companion.
                    // recordNearbyVillageConversation may add a separate 2 or 4 for an unbonded
                    // villager.
                    liveCompanion.ifPresent(companion -> InteractionHandler.recordConversation(livePlayer, companion, "talked with you", 1));
                    recordNearbyVillageConversation(livePlayer, trimmedMessage, targetCompanion);
                    // Both gates are needed: ownership as judged when the message arrived, and an
                    // owned companion that still exists now.
                    if (!allowOwnedCompanionActions || CompanionManager.getFor(livePlayer).isEmpty()) {
                        return;
                    }
                    // Exactly one branch runs, in priority order: social action, model plan,
                    // preferred deterministic command (hunt/defend/sleep), model commands, then
                    // the deterministic command if the model issued none. For example, with
                    // commands [A, B, C], A runs now while B and C are queued.
                    if (!socialAction.isBlank()) {
                        runSocialAction(livePlayer, socialAction);
                    } else if (extractedReply.planCommand().isPresent()) {
                        runCompanionPlan(livePlayer, extractedReply.planCommand().get());
                    } else if (preferDeterministicCommand) {
                        runCompanionAction(livePlayer, deterministicCommand);
                    } else if (commands.isEmpty()) {
                        if (!deterministicCommand.isBlank()) {
                            runCompanionAction(livePlayer, deterministicCommand);
                        }
                    } else {
                        runCompanionAction(livePlayer, commands.get(0));
                        for (int index = 1; index < commands.size(); index++) {
                            queueCompanionAction(livePlayer, commands.get(index));
                        }
                    }
                });
                } finally {
                    releaseModelRequest(playerId);
                }
            });
    }

    /**
     * Accepts a companion only if it is non-null, passes method_5805, and its method_73183 is the
     * same world object as the player's method_51469. Anything else yields empty.
     */
    private static Optional<CompanionEntity> validForcedCompanion(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null || !companion.method_5805()) {
            return Optional.empty();
        }
        if (companion.method_73183() != player.method_51469()) {
            return Optional.empty();
        }
        return Optional.of(companion);
    }

    /**
     * Re-checks the earlier choice against the current state. If it is no longer valid, it looks
     * again for the owned companion or the nearest village candidate within 12 blocks.
     */
    private static Optional<CompanionEntity> liveChatCompanion(class_3222 player, Optional<CompanionEntity> preferredCompanion) {
        if (preferredCompanion != null) {
            Optional<CompanionEntity> livePreferred = preferredCompanion.flatMap(companion -> validForcedCompanion(player, companion));
            if (livePreferred.isPresent()) {
                return livePreferred;
            }
        }
        return CompanionManager.getForOrNearestVillageCandidate(player, 12.0D);
    }

    /**
     * The cooldown is checked first, then the in-flight set. The stamp is written only after the
     * add succeeds. For example, a start at 10 000 ms stamps 11 500, so a message at 10 800 is
     * refused even if the first reply already arrived.
     */
    private static boolean tryAcquireModelRequest(UUID playerId) {
        long now = System.currentTimeMillis();
        Long nextRequestAt = NEXT_MODEL_REQUEST_AT.get(playerId);
        if (nextRequestAt != null && nextRequestAt > now) {
            return false;
        }
        if (!MODEL_REQUESTS_IN_FLIGHT.add(playerId)) {
            return false;
        }
        NEXT_MODEL_REQUEST_AT.put(playerId, now + MODEL_REQUEST_COOLDOWN_MILLIS);
        return true;
    }

    private static void releaseModelRequest(UUID playerId) {
        MODEL_REQUESTS_IN_FLIGHT.remove(playerId);
    }

    public static boolean isChatRequestInFlight(UUID playerId) {
        return playerId != null && MODEL_REQUESTS_IN_FLIGHT.contains(playerId);
    }

    /**
     * Drops all three per-player entries. A reply still running later removes the in-flight entry
     * again, which has no further effect.
     */
    public static void clearForPlayer(UUID playerId) {
        if (playerId == null) {
            return;
        }

        MODEL_REQUESTS_IN_FLIGHT.remove(playerId);
        NEXT_MODEL_REQUEST_AT.remove(playerId);
        NEXT_DETERMINISTIC_LINE_AT.remove(playerId);
    }

    /**
     * Empty for any companion with an owner. The returned text contains the marker that
     * UNBONDED_VILLAGE_CONTEXT looks for, which ties the prompt to needsUnbondedVillageRepair.
     */
    private static String unbondedVillagePromptContext(CompanionEntity companion) {
        if (companion.getOwnerUuid() != null) {
            return "";
        }
        String gender = CoreCompanionMod.config().genderInstruction();
        String genderPrefix = gender.isBlank() ? "" : " " + gender;
        return "\nRelationship state: unbonded village companion." + genderPrefix + " She lives in this Minecraft village, is not the player's follower yet, and is only getting to know the player. She should sound cautious, local, personal, and observant, not like an owned helper or customer-service assistant. For greetings, reply like a stranger/acquaintance in the village who remembers the last exchange and has boundaries. If the player lightly flirts or compliments her, she may be curious, shy, or teasing, but should not instantly accept dating, reject them, or promise romance. Mention something concrete from Minecraft, recent chat, or the immediate situation when available. Do not use service-desk readiness/check-in language or imply she will follow, work, mine, build, manage inventory, use Baritone, teleport, guard, or do jobs until bonded through food and kind interaction.";
    }

    /**
     * Builds throwaway item stacks only to read display names for the favourite food and gift. The
     * quirks line is seeded from the companion's method_5667 value rather than random per call.
     */
    private static String describePersona(CompanionEntity companion) {
        String favouriteFood = new class_1799(CompanionFoodPreferences.favorite(companion))
            .method_7964().getString();
        String favouriteGift = new class_1799(CompanionFoodPreferences.favoriteGift(companion))
            .method_7964().getString();
        String tastes = CompanionPersonaSeeds.tastesLine(favouriteFood, favouriteGift);
        String quirks = CompanionPersonaSeeds.quirksLine(
            CompanionPersonaSeeds.seed(companion.method_5667()));
        return tastes + "\n" + quirks;
    }

    private static void recordNearbyVillageConversation(class_3222 player, String playerMessage) {
        recordNearbyVillageConversation(player, playerMessage, null);
    }

    /**
     * An explicitly targeted unowned village candidate always gets the credit. Otherwise nothing
     * is recorded if the player owns a companion, and with no owner the nearest unowned candidate
     * within 12 blocks is credited.
     */
    private static void recordNearbyVillageConversation(class_3222 player, String playerMessage, CompanionEntity targetCompanion) {
        Optional<CompanionEntity> forcedCompanion = validForcedCompanion(player, targetCompanion);
        if (forcedCompanion.filter(CompanionEntity::isUnownedVillageCandidate).isPresent()) {
            CompanionEntity companion = forcedCompanion.get();
            InteractionHandler.recordConversation(
                player,
                companion,
                isMildFlirtOrCompliment(playerMessage) ? "Kind compliment" : "Conversation",
                conversationRelationshipWeight(playerMessage)
            );
            return;
        }
        if (CompanionManager.getFor(player).isPresent()) {
            return;
        }
        forcedCompanion.or(() -> CompanionManager.findNearestVillageCandidate(player, 12.0D))
            .filter(CompanionEntity::isUnownedVillageCandidate)
            .ifPresent(companion -> InteractionHandler.recordConversation(
                player,
                companion,
                isMildFlirtOrCompliment(playerMessage) ? "Kind compliment" : "Conversation",
                conversationRelationshipWeight(playerMessage)
            ));
    }

    /**
     * A compliment or light flirt is worth 4 relationship points, any other exchange 2.
     */
    private static int conversationRelationshipWeight(String playerMessage) {
        if (isMildFlirtOrCompliment(playerMessage)) {
            return 4;
        }
        return 2;
    }

    private static boolean isMildFlirtOrCompliment(String playerMessage) {
        return playerMessage != null
            && (COMPANION_COMPLIMENT.matcher(playerMessage).find() || MILD_FLIRT_OR_COMPLIMENT.matcher(playerMessage).find());
    }

    /**
     * Used only after an empty or timed-out model reply. A social action from the player's wording
     * wins over a companion command, and false means there was nothing to run.
     */
    private static boolean runDeterministicFallbackAfterModelFailure(class_3222 player, String trimmedMessage) {
        String socialAction = fallbackSocialActionForPlayerMessage(player, trimmedMessage);
        if (!socialAction.isBlank()) {
            runSocialAction(player, socialAction);
            return true;
        }

        String companionCommand = fallbackCompanionActionForPlayerMessage(trimmedMessage);
        if (!companionCommand.isBlank()) {
            runCompanionAction(player, companionCommand);
            return true;
        }
        return false;
    }

    /**
     * Claims the message as soon as an eat request is recognised and actions are enabled. The eat
     * command runs before any line is spoken, and the message never reaches the model, whether the
     * eat succeeded or not.
     */
    private static boolean replyAndRunDirectEatRequest(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, boolean allowOwnedCompanionActions) {
        if (!allowOwnedCompanionActions || !CoreCompanionMod.config().companionAiActionsEnabled()) {
            return false;
        }

        Optional<CompanionActionCatalog.EatRequest> eatRequest = eatRequestForPlayerMessage(playerMessage);
        if (eatRequest.isEmpty()) {
            return false;
        }

        String command = eatCommand(eatRequest.get());
        var result = CompanionActionService.execute(player, command);
        // The outcome is logged as a meaningful event with weight 65 on success and 80 on failure,
        // the same split runCompanionAction uses.
        CompanionPersistentMemory.rememberMeaningfulEvent(
            player,
            "companion action",
            command + " -> " + result.message(),
            result.success() ? 65 : 80
        );
        if (!result.success()) {
            sendSystemFeedback(player, result.message() == null || result.message().isBlank() ? companionName + " can't eat that right now." : result.message());
            return true;
        }

        // A null item id means the eat command picks from carried food, so the situation text
        // names no specific item.
        String what = eatRequest.get().itemId() == null ? "something from what you're carrying"
            : eatRequest.get().itemId().toString();
        String situation = "The player asked you to eat. You're about to eat " + what + ". Acknowledge it briefly, in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
            speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation));
        return true;
    }

    /**
     * Detection reuses fallbackCompanionActionForPlayerMessage and claims the message only when it
     * yields exactly "sleep_routine". runCompanionAction then applies the config gate itself.
     */
    private static boolean replyAndRunDirectSleepRoutineRequest(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, boolean allowOwnedCompanionActions) {
        if (!allowOwnedCompanionActions) {
            return false;
        }

        String command = fallbackCompanionActionForPlayerMessage(playerMessage);
        if (!"sleep_routine".equals(command)) {
            return false;
        }

        runCompanionAction(player, command);
        String shareNote = sleepShareRequested(playerMessage)
            ? " They mentioned sharing one bed, so reassure them you'll settle on one side." : "";
        String situation = "The player asked you to head to bed and sleep for the night. You're starting your sleep routine now."
            + shareNote + " Acknowledge it briefly, in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
            speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation));
        return true;
    }

    /**
     * Plain substring checks on the lowercased message, so "shared" or "share the view" also
     * trigger the one-bed note. Only the wording of the acknowledgement changes.
     */
    private static boolean sleepShareRequested(String playerMessage) {
        String lower = playerMessage == null ? "" : playerMessage.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("share") || lower.contains("one bed") || lower.contains("only one bed")
            || lower.contains("same bed") || lower.contains("enough for one");
    }

    /**
     * Runs on the executor. After one draft, the repairs are tried in fixed order and only the
     * first whose check fires is applied. Its output is returned unchecked, so a chat costs at
     * most two model calls.
     */
    private static String generateChatReply(String prompt, String playerMessage, String companionName, boolean firstVisibleChat) {
        String reply = generateChatCall(prompt);
        List<ChatRepair> repairs = List.of(
            new ChatRepair(
                () -> needsOpeningGreetingRepair(firstVisibleChat, playerMessage, companionName, reply),
                () -> repairOpeningGreetingReply(prompt)
            ),
            new ChatRepair(
                () -> needsBodyTopicRepair(playerMessage, companionName, reply),
                () -> repairBodyTopicReply(prompt)
            ),
            new ChatRepair(
                () -> needsFlirtPacingRepair(playerMessage, companionName, reply),
                () -> repairFlirtPacingReply(prompt)
            ),
            new ChatRepair(
                () -> needsOverusedFallbackRepair(playerMessage, companionName, reply),
                () -> repairOverusedFallbackReply(prompt)
            ),
            new ChatRepair(
                () -> needsUnbondedVillageRepair(prompt, companionName, reply),
                () -> repairUnbondedVillageReply(prompt)
            )
        );

        for (ChatRepair candidate : repairs) {
            if (candidate.needed().getAsBoolean()) {
                return candidate.repair().get();
            }
        }
        return reply;
    }

    private record ChatRepair(java.util.function.BooleanSupplier needed, java.util.function.Supplier<String> repair) {
    }

    /**
     * Applies only to the first visible chat. A blank or generic "ready to help" draft always
     * triggers it, and a greeting-only message also triggers it when the draft contains no
     * greeting word.
     */
    private static boolean needsOpeningGreetingRepair(boolean firstVisibleChat, String playerMessage, String companionName, String rawReply) {
        if (!firstVisibleChat) {
            return false;
        }
        boolean playerOpenedWithGreeting = OPENING_GREETING_MESSAGE.matcher(playerMessage == null ? "" : playerMessage).find();
        CompanionActionParser.ExtractedReply extracted = parseModelReply(rawReply);
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        boolean genericReady = isGenericReadyReply(visibleReply);
        return genericReady || (playerOpenedWithGreeting && !hasVisibleGreeting(visibleReply));
    }

    private static String repairOpeningGreetingReply(String prompt) {
        String repairPrompt = prompt + "\n"
            + "The previous draft sounded like a receptionist, helper, quest giver, or generic task assistant.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "It is the first visible chat exchange, so start with a natural in-world greeting.\n"
            + "Keep it as 1 short first-person sentence.\n"
            + "Do not offer help, do not say ready, do not mention adventure plans, and do not ask what the player needs.\n";
        PromptDebugDumper.writePrompt("last_opening_greeting_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    /**
     * Blank counts as generic, so an empty first draft is always regenerated on opening or login.
     * Overused filler topics count too.
     */
    private static boolean isGenericReadyReply(String visibleReply) {
        if (visibleReply == null || visibleReply.isBlank()) {
            return true;
        }
        return GENERIC_READY_REPLY.matcher(visibleReply).find() || OVERUSED_FALLBACK_TOPIC.matcher(visibleReply).find();
    }

    private static boolean hasVisibleGreeting(String visibleReply) {
        return visibleReply != null && VISIBLE_GREETING_REPLY.matcher(visibleReply).find();
    }

    private static String repairBodyTopicReply(String prompt) {
        String repairPrompt = prompt + "\n"
            + "The previous draft ignored or generically redirected the current mild body/anatomy remark.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "Answer the final current player line directly, in-character, non-graphically, and in 1 short sentence.\n"
            + "Do not scold. Do not repeat earlier replies. Do not redirect to adventures, ores, snacks, or foraging unless you first acknowledge the body comment.\n";
        PromptDebugDumper.writePrompt("last_body_topic_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    private static String repairFlirtPacingReply(String prompt) {
        String repairPrompt = prompt + "\n"
            + "The previous draft handled a mild flirt or compliment like an assistant, a rejection, a formal acceptance, or an instant romance jump.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "Treat the final current player line as light flirting, not a proposal.\n"
            + "Keep it as 1 short first-person sentence from inside Minecraft.\n"
            + "React with gradual interest: a shy smile, light teasing, curiosity, or wanting to know the player better is good.\n"
            + "Do not say as an AI, assistant, accept, reject, reciprocate, appropriate, inappropriate, love, girlfriend, boyfriend, partner, or professional boundaries.\n";
        PromptDebugDumper.writePrompt("last_flirt_pacing_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    private static String repairOverusedFallbackReply(String prompt) {
        String repairPrompt = prompt + "\n"
            + "The previous draft leaned on overused exploring/adventure/ore/snack/foraging filler.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "Answer the final current player line directly, in-character, and in 1 short sentence.\n"
            + "Do not use explore, exploring, adventure, ore, snack, or forage language unless the final player line specifically asks about that topic.\n"
            + "Do not repeat an earlier reply or ask a generic \"what sounds fun\" question.\n";
        PromptDebugDumper.writePrompt("last_overused_fallback_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    private static String repairUnbondedVillageReply(String prompt) {
        String repairPrompt = prompt + "\n"
            + "The previous draft sounded like an already-owned helper.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "She is an unbonded Minecraft village companion who is still getting to know the player.\n"
            + "Keep it as 1 short first-person sentence.\n"
            + "Sound like a cautious person in the Minecraft village, not a support assistant.\n"
            + "Use recent chat, relationship state, or the immediate Minecraft situation as the anchor.\n"
            + "Do not use service-desk readiness/check-in language or promise work/following/jobs.\n";
        PromptDebugDumper.writePrompt("last_unbonded_village_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    /**
     * Because unbonded status is read from the prompt text, this check only works while
     * unbondedVillagePromptContext keeps its marker phrase.
     */
    private static boolean needsUnbondedVillageRepair(String prompt, String companionName, String rawReply) {
        if (prompt == null || rawReply == null || !UNBONDED_VILLAGE_CONTEXT.matcher(prompt).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = parseModelReply(rawReply);
        String visible = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        return UNBONDED_HELPER_REPLY.matcher(visible).find();
    }

    /**
     * Fires only for a flirt or compliment message. A blank draft, or one that sounds like an AI
     * disclaimer, moderation, formal acceptance or rejection, or instant romance, then triggers
     * the rewrite.
     */
    private static boolean needsFlirtPacingRepair(String playerMessage, String companionName, String rawReply) {
        if (playerMessage == null || rawReply == null || !MILD_FLIRT_OR_COMPLIMENT.matcher(playerMessage).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = parseModelReply(rawReply);
        String visible = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        return visible.isBlank() || FLIRT_PACING_PROBLEM_REPLY.matcher(visible).find();
    }

    /**
     * A null or blank draft always triggers this repair, for any message. Because it is fourth in
     * order, a blank reply to a body remark still gets the body repair first.
     */
    private static boolean needsOverusedFallbackRepair(String playerMessage, String companionName, String rawReply) {
        if (rawReply == null) {
            return true;
        }
        CompanionActionParser.ExtractedReply extracted = parseModelReply(rawReply);
        String visible = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        if (visible.isBlank()) {
            return true;
        }
        if (!OVERUSED_FALLBACK_TOPIC.matcher(visible).find()) {
            return false;
        }
        return playerMessage == null || !OVERUSED_TOPIC_REQUEST.matcher(playerMessage).find();
    }

    /**
     * The draft counts as an acknowledgement if it mentions the body term or words like body,
     * compliment, flatter or respect. Only known deflection phrases trigger the rewrite: for
     * example, "boobs?" answered with "let's find the best ores" contains "best ores".
     */
    private static boolean needsBodyTopicRepair(String playerMessage, String companionName, String rawReply) {
        if (playerMessage == null || rawReply == null || !MILD_BODY_TOPIC.matcher(playerMessage).find()) {
            return false;
        }
        CompanionActionParser.ExtractedReply extracted = parseModelReply(rawReply);
        String visible = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName)
            .toLowerCase(java.util.Locale.ROOT);
        if (visible.isBlank()) {
            return true;
        }
        if (MILD_BODY_TOPIC.matcher(visible).find()
            || visible.contains("body")
            || visible.contains("compliment")
            || visible.contains("flatter")
            || visible.contains("respect")) {
            return false;
        }
        return visible.contains("what sounds fun")
            || visible.contains("what kind of stuff")
            || visible.contains("what do you like")
            || visible.contains("lots of things")
            || visible.contains("all sorts of things")
            || visible.contains("adventures")
            || visible.contains("best ores")
            || visible.contains("snacks")
            || visible.contains("forage")
            || visible.contains("keep things light");
    }

    /**
     * A failed start echoes the planner's own message as the companion's speech and stores it
     * without an epoch check. A successful start asks the line generator for an acknowledgement,
     * which bypasses the scripted-line cooldown.
     */
    private static void replyAndStartPlannerGoal(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, GoalRequest request) {
        var result = GoalPlanner.start(player, request);
        if (!result.success()) {
            // The player asked, so tell them why nothing was started.
            String visibleReply = result.message();
            ConversationMemory.remember(playerId, playerMessage, visibleReply, config.chatLength());
            CompanionPersistentMemory.rememberInteraction(player, playerMessage, visibleReply);
            player.method_7353(class_2561.method_43470(companionName + ": " + visibleReply), false);
            CoreCompanionNetworking.sendCompanionSpeech(player, visibleReply);
            return;
        }

        String detail = "";
        // Only these two sub-cases add detail to the situation: logs for wood and melon for food.
        // Other goals are described by display name alone.
        if (request.type() == GoalType.GET_WOOD
            && request.woodOutput() == GoalRequest.WoodOutput.LOGS) {
            detail = "get them logs specifically";
        } else if (request.type() == GoalType.GET_FOOD
            && request.foodTarget() == GoalRequest.FoodTarget.MELON) {
            detail = "get them melon specifically";
        }

        String situation = "The player just asked you to \"" + request.type().displayName() + "\""
            + (detail.isBlank() ? "" : " (" + detail + ")")
            + " and you've set off to do it."
            + " Acknowledge it briefly and warmly, in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
            CompanionLineGenerator.generate(player, companion, situation,
                line -> {
                    ConversationMemory.remember(playerId, playerMessage, line, config.chatLength());
                    CompanionPersistentMemory.rememberInteraction(player, playerMessage, line);
                    player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
                    CoreCompanionNetworking.sendCompanionSpeech(player, line);
                }));
    }

    /**
     * If a line for this player started less than 1500 ms ago, the new line is dropped silently,
     * although the caller's action has already run. The name is captured now, while the memory
     * write is still guarded by the epoch check at callback time.
     */
    private static void speakSituationInCharacter(class_3222 player, CompanionEntity companion, UUID playerId, CoreCompanionConfig config, String playerMessage, String situation) {
        if (companion == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long nextAllowed = NEXT_DETERMINISTIC_LINE_AT.get(playerId);
        if (nextAllowed != null && now < nextAllowed) {
            return;
        }
        NEXT_DETERMINISTIC_LINE_AT.put(playerId, now + DETERMINISTIC_LINE_COOLDOWN_MILLIS);
        String companionName = companion.method_5476().getString();
        int memoryEpochAtRequest = CompanionPersistentMemory.clearEpoch(playerId);
        CompanionLineGenerator.generate(player, companion, situation, line -> {
            if (CompanionPersistentMemory.clearEpoch(playerId) == memoryEpochAtRequest) {
                ConversationMemory.remember(playerId, playerMessage, line, config.chatLength());
                CompanionPersistentMemory.rememberInteraction(player, playerMessage, line);
            }
            player.method_7353(class_2561.method_43470(companionName + ": " + line), false);
            CoreCompanionNetworking.sendCompanionSpeech(player, line);
        });
    }

    private static void sendSystemFeedback(class_3222 player, String message) {
        player.method_7353(class_2561.method_43470(message), false);
    }

    private static boolean isCompanionLocationQuestion(String message) {
        return message != null && COMPANION_LOCATION_QUESTION.matcher(message).find();
    }

    /**
     * Thresholds use the raw hunger value, not its ratio to the maximum: 6 or less is quite
     * hungry, 7–12 a little hungry, above 12 fine. For example, 10 of any maximum is "a little
     * hungry".
     */
    private static boolean replyWithCompanionHungerState(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, Optional<CompanionEntity> chatCompanion) {
        if (playerMessage == null || !HUNGER_STATE_QUESTION.matcher(playerMessage).find()) {
            return false;
        }
        Optional<CompanionEntity> hungerCompanion = liveChatCompanion(player, chatCompanion);
        if (hungerCompanion.isEmpty()) {
            sendSystemFeedback(player, companionName + " has no loaded body right now, so her hunger can't be checked.");
            return true;
        }
        CompanionEntity companion = hungerCompanion.get();
        int hunger = companion.getCompanionHunger();
        int maxHunger = companion.getMaxCompanionHunger();
        String level = hunger <= 6 ? "quite hungry and could use food soon"
            : hunger <= 12 ? "a little hungry"
            : "doing fine on food";
        String situation = "The player asked how hungry you are. Your hunger is " + hunger + " out of " + maxHunger + ", so you are " + level + ". Tell them in your own words and in character, keeping the numbers accurate.";
        speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation);
        return true;
    }

    /**
     * The block distance comes from the rounded square root of method_5858 and is computed only
     * when both share the same world object. Otherwise the situation says "a different dimension"
     * and still gives the companion's coordinates and world key.
     */
    private static void replyWithCompanionLocation(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, Optional<CompanionEntity> chatCompanion) {
        Optional<CompanionEntity> locatedCompanion = liveChatCompanion(player, chatCompanion);
        if (locatedCompanion.isEmpty()) {
            sendSystemFeedback(player, companionName + " has no loaded body to locate right now.");
            return;
        }

        CompanionEntity companion = locatedCompanion.get();
        class_2338 pos = companion.method_24515();
        boolean sameWorld = companion.method_73183() == player.method_51469();
        String dimension = companion.method_73183().method_27983().method_29177().toString();
        String where = sameWorld
            ? "about " + Math.round(Math.sqrt(companion.method_5858(player))) + " blocks from the player"
            : "in a different dimension from the player";
        String situation = "The player asked where you are. You are at coordinates " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260()
            + " in " + dimension + ", " + where + ". Tell them where you are in your own words and in character, keeping the coordinates accurate.";
        speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation);
    }

    /**
     * Claims every village-location message, including when no village is found or no companion is
     * near, so such questions never reach the model. The search runs from the player's block
     * position.
     */
    private static boolean replyWithNearestVillage(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage) {
        if (!isVillageLocationRequest(playerMessage)) {
            return false;
        }
        if (!(player.method_51469() instanceof class_3218 world)) {
            sendSystemFeedback(player, "Villages can only be located from a server world.");
            return true;
        }

        class_2338 origin = player.method_24515();
        class_2338 village = world.method_8487(class_7045.field_37045, origin, 100, false);
        if (village == null) {
            sendSystemFeedback(player, "No village could be located within about 1600 blocks from here.");
            return true;
        }

        // Distance ignores height. For example, dx = 300 and dz = -400 gives 500 blocks
        // "north-east".
        int dx = village.method_10263() - origin.method_10263();
        int dz = village.method_10260() - origin.method_10260();
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        String direction = horizontalDirection(dx, dz);
        String coords = village.method_10263() + " " + village.method_10264() + " " + village.method_10260();
        // Recorded with weight 60 before the companion check, so the location is remembered even
        // when the answer comes as plain system text.
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "located village", "nearest village about " + distance + " blocks " + direction + " at " + coords, 60);

        Optional<CompanionEntity> companion = CompanionManager.getForOrNearestVillageCandidate(player, 12.0D);
        if (companion.isEmpty()) {
            sendSystemFeedback(player, "Nearest village: about " + distance + " blocks " + direction + " at " + coords + ".");
            return true;
        }

        String situation = "The player asked where the nearest village is. You located one about " + distance + " blocks " + direction
            + ", at coordinates " + coords + ". Tell them in your own words and in character, keeping the distance and coordinates accurate.";
        speakSituationInCharacter(player, companion.get(), playerId, config, playerMessage, situation);
        return true;
    }

    /**
     * Declines, and lets later handlers try, when the phrase is missing, actions are unavailable
     * or no target name can be read. Once a target name exists, the message is always claimed:
     * with a hint if nothing is saved, an error if goto_memory fails, or a spoken acknowledgement.
     */
    private static boolean replyAndRunGuideToLocationRequest(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, boolean allowOwnedCompanionActions) {
        if (playerMessage == null || !GUIDE_TO_LOCATION_REQUEST.matcher(playerMessage).find()) {
            return false;
        }
        if (!allowOwnedCompanionActions || !CoreCompanionMod.config().companionAiActionsEnabled()) {
            return false;
        }

        String target = guideLocationTargetName(playerMessage);
        if (target == null) {
            return false;
        }

        Optional<CompanionPersistentMemory.RememberedLocationView> location =
            CompanionPersistentMemory.findRememberedLocation(player, target);
        if (location.isEmpty()) {
            sendSystemFeedback(player, "No " + guideTargetLabel(target) + " is saved yet. Stand where you want it and ask "
                + companionName + " to remember this spot.");
            return true;
        }

        CompanionPersistentMemory.RememberedLocationView view = location.get();
        var result = CompanionActionService.execute(player, "goto_memory " + view.name());
        if (!result.success()) {
            sendSystemFeedback(player, result.message().isBlank() ? "That location can't be reached right now." : result.message());
            return true;
        }

        String situation = "The player asked you to take them to " + describeGuideTarget(view)
            + ", and you've set off to lead them there. Acknowledge it briefly and tell them to stay close, in your own words and in character.";
        CompanionManager.getFor(player).ifPresent(companion ->
            speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation));
        return true;
    }

    /**
     * Checked in order: home/base/house map to "base", any "farm" substring maps to "farm",
     * otherwise the GUIDE_DESTINATION token unless it is me/you/here. For example, "walk me to my
     * house" gives "base", and "take me there" gives null.
     */
    private static String guideLocationTargetName(String message) {
        String normalized = message.toLowerCase(java.util.Locale.ROOT);
        if (normalized.matches(".*\\b(?:home|base|house)\\b.*")) {
            return "base";
        }
        if (normalized.contains("farm")) {
            return "farm";
        }

        java.util.regex.Matcher matcher = GUIDE_DESTINATION.matcher(normalized);
        if (matcher.find()) {
            String token = matcher.group(1);
            if (token != null && !token.isBlank() && !token.equals("me") && !token.equals("you") && !token.equals("here")) {
                return token;
            }
        }
        return null;
    }

    private static String guideTargetLabel(String target) {
        return switch (target) {
            case "base" -> "a base";
            case "farm" -> "a farm";
            default -> "a place called '" + target + "'";
        };
    }

    /**
     * A location whose name equals its kind reads as "your base". Otherwise it reads as "the farm
     * 'north'", quoting the saved name.
     */
    private static String describeGuideTarget(CompanionPersistentMemory.RememberedLocationView view) {
        if (view.name().equalsIgnoreCase(view.kind())) {
            return "your " + view.kind();
        }
        return "the " + view.kind() + " '" + view.name() + "'";
    }

    /**
     * Raycasts 64 blocks from the player and declines unless it hits a block of type field_1332
     * whose state fails method_26215. If a message matches several phrasings, question beats mine
     * and mine beats goto.
     */
    private static boolean replyWithLookTargetRequest(class_3222 player, UUID playerId, CoreCompanionConfig config, String companionName, String playerMessage, boolean allowOwnedCompanionActions) {
        if (playerMessage == null || playerMessage.isBlank()) {
            return false;
        }
        boolean wantsQuestion = LOOK_TARGET_QUESTION.matcher(playerMessage).find();
        boolean wantsMine = LOOK_MINE_REQUEST.matcher(playerMessage).find();
        boolean wantsGoto = LOOK_GOTO_REQUEST.matcher(playerMessage).find();
        if (!wantsQuestion && !wantsMine && !wantsGoto) {
            return false;
        }
        // Asking what a block is needs no ownership. Mining or moving there requires an owned
        // action companion, so a non-owner's "mine that" falls through to later handlers.
        if (!wantsQuestion && !allowOwnedCompanionActions) {
            return false;
        }

        class_239 hit = player.method_5745(64.0D, 1.0F, false);
        if (!(hit instanceof class_3965 blockHit)
            || hit.method_17783() != class_239.class_240.field_1332) {
            return false;
        }

        class_2338 pos = blockHit.method_17777();
        class_2680 state = player.method_51469().method_8320(pos);
        if (state.method_26215()) {
            return false;
        }

        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        String coords = pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260();

        String command = "";
        String situation;
        if (wantsQuestion) {
            situation = "The player asked what they're looking at. They're looking at " + blockId + " at "
                + coords + ". Tell them what it is in your own words and in character, keeping the block name and coordinates accurate.";
        } else if (wantsMine) {
            situation = "The player asked you to mine the block they're looking at, which is " + blockId
                + ". Acknowledge that you're going to mine it, in your own words and in character.";
            // The command is "mine", the block id, then 1 and 16, built from the looked-at block
            // rather than the player's words.
            command = "mine " + blockId + " 1 16";
        } else {
            // The target is the neighbouring block on the face that was hit. If that one does not
            // pass method_26215, method_10084 of the hit block is used instead.
            class_2338 target = pos.method_10093(blockHit.method_17780());
            if (!player.method_51469().method_8320(target).method_26215()) {
                target = pos.method_10084();
            }
            situation = "The player asked you to go to the spot they're looking at. You're heading there now."
                + " Acknowledge it briefly, in your own words and in character.";
            command = "goto " + target.method_10263() + " " + target.method_10264() + " " + target.method_10260();
        }

        // The command runs even when no companion line is spoken. Without a companion, only the
        // question case gets a plain text answer.
        Optional<CompanionEntity> companion = liveChatCompanion(player, CompanionManager.getFor(player));
        if (companion.isPresent()) {
            speakSituationInCharacter(player, companion.get(), playerId, config, playerMessage, situation);
        } else if (wantsQuestion) {
            sendSystemFeedback(player, "Looking at " + blockId + " at " + coords + ".");
        }

        if (!command.isBlank()) {
            runCompanionAction(player, command);
        }
        return true;
    }

    private static boolean isVillageLocationRequest(String message) {
        if (message == null || message.isBlank()) {
            return false;
        }
        return VILLAGE_LOCATION_TOPIC.matcher(message).find()
            && VILLAGE_LOCATION_CUE.matcher(message).find();
    }

    /**
     * Each axis has an 8-block dead zone, with negative z as north and positive x as east. For
     * example, (3, -20) is "north", (10, 10) is "south-east" and (5, 5) is "from here".
     */
    private static String horizontalDirection(int dx, int dz) {
        if (Math.abs(dx) < 8 && Math.abs(dz) < 8) {
            return "from here";
        }
        String northSouth = dz <= -8 ? "north" : dz >= 8 ? "south" : "";
        String eastWest = dx >= 8 ? "east" : dx <= -8 ? "west" : "";
        if (!northSouth.isBlank() && !eastWest.isBlank()) {
            return northSouth + "-" + eastWest;
        }
        return !northSouth.isBlank() ? northSouth : eastWest;
    }

    /**
     * Claims an eat request only when the owned companion does not need food. It first asks the
     * passive reaction service for a reaction and uses a scripted line only if none was queued,
     * and the eat itself never runs.
     */
    private static boolean replyWithFullStateForEatRequest(class_3222 player, String playerMessage, boolean allowOwnedCompanionActions) {
        if (!allowOwnedCompanionActions) {
            return false;
        }

        Optional<CompanionActionCatalog.EatRequest> eatRequest = eatRequestForPlayerMessage(playerMessage);
        if (eatRequest.isEmpty()) {
            return false;
        }

        Optional<CompanionEntity> maybeCompanion = CompanionManager.getFor(player);
        if (maybeCompanion.isEmpty()) {
            return false;
        }

        CompanionEntity companion = maybeCompanion.get();
        if (!companion.doesNotNeedFood()) {
            return false;
        }

        boolean reactionQueued = PassiveReactionService.companionFullEatRequest(
            companion,
            companion.carriedFoodPreview(eatRequest.get().itemId()),
            companion.getCompanionHunger(),
            companion.getMaxCompanionHunger()
        );
        if (!reactionQueued) {
            replyWithFullEatFallback(player, companion, playerMessage);
        }
        return true;
    }

    private static void replyWithFullEatFallback(class_3222 player, CompanionEntity companion, String playerMessage) {
        CoreCompanionConfig config = CoreCompanionMod.config();
        UUID playerId = player.method_5667();
        String situation = "The player asked you to eat, but you're already full and don't need food right now. Let them know you're full, in your own words and in character.";
        speakSituationInCharacter(player, companion, playerId, config, playerMessage, situation);
    }

    /**
     * Tries the action catalog on the raw wording first. If that fails, the regex fallback is
     * tried, but only a fallback command starting with "eat" is re-parsed through the catalog to
     * get a proper EatRequest.
     */
    private static Optional<CompanionActionCatalog.EatRequest> eatRequestForPlayerMessage(String playerMessage) {
        CompanionActionCatalog.ParseResult parsed = CompanionActionCatalog.parse(playerMessage);
        if (parsed.valid() && parsed.request() instanceof CompanionActionCatalog.EatRequest eatRequest) {
            return Optional.of(eatRequest);
        }

        String fallbackCommand = fallbackCompanionActionForPlayerMessage(playerMessage);
        if (!fallbackCommand.startsWith("eat")) {
            return Optional.empty();
        }
        CompanionActionCatalog.ParseResult fallbackParsed = CompanionActionCatalog.parse(fallbackCommand);
        if (fallbackParsed.valid() && fallbackParsed.request() instanceof CompanionActionCatalog.EatRequest eatRequest) {
            return Optional.of(eatRequest);
        }
        return Optional.empty();
    }

    private static String eatCommand(CompanionActionCatalog.EatRequest request) {
        return request.itemId() == null ? "eat" : "eat " + request.itemId();
    }

    /**
     * Hunt, defend and sleep_routine from the player's own wording override any model commands.
     * They still lose to a social action or a model plan.
     */
    private static boolean shouldPreferDeterministicCompanionCommand(String command) {
        return command != null && (command.startsWith("hunt ") || command.startsWith("defend") || command.equals("sleep_routine"));
    }

    /**
     * Disabled entirely unless passive reactions are on. The prompt is built on the server thread,
     * and any model failure is dropped without a message to the player.
     */
    public static void playerLoggedIn(class_3222 player, CompanionPersistentMemory.LoginMemory loginMemory) {
        if (!CoreCompanionMod.config().passiveReactionsEnabled()) {
            return;
        }

        CoreCompanionConfig config = CoreCompanionMod.config();
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }

        String companionName = CompanionManager.getFor(player)
            .map(companion -> companion.method_5476().getString())
            .orElse(config.companionName());
        String prompt = CompanionChatPrompts.buildLoginPrompt(player, companionName, config, loginMemory);
        PromptDebugDumper.writePrompt("last_login_prompt", prompt);

        CompletableFuture
            .supplyAsync(() -> generateLoginReply(prompt, companionName, loginMemory), OLLAMA_EXECUTOR)
            .whenComplete((reply, failure) -> server.execute(() -> {
                if (failure != null || player.method_14239()) {
                    return;
                }

                CompanionActionParser.ExtractedReply extractedReply = parseModelReply(reply);
                extractedReply.expression().ifPresent(expression -> CompanionManager.getFor(player).ifPresent(companion -> companion.setCatExpression(expression)));
                applyHiddenStateUpdates(player, extractedReply);
                String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extractedReply.visibleReply(), companionName);
                if (visibleReply.isBlank()) {
                    return;
                }
                // Stored under a bracketed login note instead of a player line, so later prompts
                // see the greeting in recent chat.
                ConversationMemory.remember(player.method_5667(), "[logged in after " + loginMemory.awayText() + "]", visibleReply, config.chatLength());
                player.method_7353(class_2561.method_43470(companionName + ": " + visibleReply), false);
                CoreCompanionNetworking.sendCompanionSpeech(player, visibleReply);
            }));
    }

    /**
     * Same repair idea as the opening greeting: a generic reply is always regenerated, and on a
     * first known login a reply with no greeting word is regenerated too. At most one retry is
     * made.
     */
    private static String generateLoginReply(String prompt, String companionName, CompanionPersistentMemory.LoginMemory loginMemory) {
        String reply = generateChatCall(prompt);
        CompanionActionParser.ExtractedReply extracted = parseModelReply(reply);
        String visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
        boolean firstKnownLogin = loginMemory != null && loginMemory.firstKnownLogin();
        boolean needsRepair = isGenericReadyReply(visibleReply)
            || (firstKnownLogin && !hasVisibleGreeting(visibleReply));
        if (!needsRepair) {
            return reply;
        }

        String repairPrompt = prompt + "\n"
            + "The previous draft sounded like a receptionist, helper, quest giver, or generic task assistant.\n"
            + "Rewrite only the companion's next visible reply.\n"
            + "Keep it as 1 short first-person sentence from inside Minecraft.\n"
            + "If this is the first remembered login, make it a natural greeting/introduction.\n"
            + "If this is a return login, make it a natural return greeting.\n"
            + "Do not offer help, do not say ready, do not mention adventure plans, and do not ask what the player needs.\n";
        PromptDebugDumper.writePrompt("last_login_greeting_repair_prompt", repairPrompt);
        return generateChatCall(repairPrompt);
    }

    /**
     * On a model failure, visibleReply stays empty and speakGeneratedCompanionLine drops it, so no
     * error reaches the player. Both the player and the companion are re-checked on the server
     * before speaking.
     */
    public static void speakRelationshipShift(class_3222 player, CompanionEntity companion, RelationshipLevel newLevel) {
        if (player == null || companion == null || newLevel == null || !companion.method_5805()) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        CoreCompanionConfig config = CoreCompanionMod.config();
        String companionName = companion.method_5476().getString();
        if (!config.passiveReactionsEnabled()) {
            return;
        }

        String prompt = CompanionChatPrompts.buildRelationshipShiftPrompt(player, companion, companionName, config, newLevel);
        PromptDebugDumper.writePrompt("last_relationship_shift_prompt", prompt);
        CompletableFuture
            .supplyAsync(() -> generateChatCall(prompt), OLLAMA_EXECUTOR)
            .whenComplete((reply, failure) -> server.execute(() -> {
                if (player.method_14239() || !companion.method_5805()) {
                    return;
                }
                String visibleReply = "";
                if (failure == null) {
                    CompanionActionParser.ExtractedReply extracted = parseModelReply(reply);
                    extracted.expression().ifPresent(companion::setCatExpression);
                    visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                }
                speakGeneratedCompanionLine(player, companion, companionName, visibleReply, config, "[grew closer to " + CompanionChatPrompts.cleanInline(player.method_5477().getString()) + "]");
            }));
    }

    /**
     * Works like speakRelationshipShift, except the memory note records the cleaned food name. The
     * sentiment only shapes the prompt.
     */
    public static void speakFoodReaction(class_3222 player, CompanionEntity companion, String foodName, CompanionFoodPreferences.Sentiment sentiment) {
        if (player == null || companion == null || foodName == null || sentiment == null || !companion.method_5805()) {
            return;
        }
        MinecraftServer server = player.method_51469().method_8503();
        if (server == null) {
            return;
        }
        CoreCompanionConfig config = CoreCompanionMod.config();
        String companionName = companion.method_5476().getString();
        String memoryNote = "[shared a meal: " + CompanionChatPrompts.cleanInline(foodName) + "]";
        if (!config.passiveReactionsEnabled()) {
            return;
        }

        String prompt = CompanionChatPrompts.buildFoodReactionPrompt(player, companion, companionName, config, foodName, sentiment);
        PromptDebugDumper.writePrompt("last_food_reaction_prompt", prompt);
        CompletableFuture
            .supplyAsync(() -> generateChatCall(prompt), OLLAMA_EXECUTOR)
            .whenComplete((reply, failure) -> server.execute(() -> {
                if (player.method_14239() || !companion.method_5805()) {
                    return;
                }
                String visibleReply = "";
                if (failure == null) {
                    CompanionActionParser.ExtractedReply extracted = parseModelReply(reply);
                    extracted.expression().ifPresent(companion::setCatExpression);
                    visibleReply = CompanionReplySanitizer.cleanVisibleReply(extracted.visibleReply(), companionName);
                }
                speakGeneratedCompanionLine(player, companion, companionName, visibleReply, config, memoryNote);
            }));
    }

    /**
     * No epoch check or cooldown applies here, unlike speakSituationInCharacter. A blank line
     * records nothing.
     */
    private static void speakGeneratedCompanionLine(class_3222 player, CompanionEntity companion, String companionName, String line, CoreCompanionConfig config, String memoryNote) {
        if (line == null || line.isBlank()) {
            return;
        }
        ConversationMemory.remember(player.method_5667(), memoryNote, line, config.chatLength());
        player.method_7353(class_2561.method_43470(companionName + ": " + line), false);
        CoreCompanionNetworking.sendCompanionSpeech(player, line);
    }

    /**
     * Applied before the visible reply is shown. Goal, then mood, then an intentional memory
     * command, each only when the parsed reply carries it.
     */
    private static void applyHiddenStateUpdates(class_3222 player, CompanionActionParser.ExtractedReply extractedReply) {
        extractedReply.goalUpdate().ifPresent(goal -> CompanionPersistentMemory.setCurrentGoal(player, goal));
        extractedReply.moodUpdate().ifPresent(mood -> CompanionPersistentMemory.setCurrentMood(player, mood.mood(), mood.reason()));
        extractedReply.memoryCommand().ifPresent(command -> runMemoryCommand(player, command));
    }

    /**
     * Memory is saved right after the intentional write. A refusal is reported to the player,
     * while a success stays silent.
     */
    private static void runMemoryCommand(class_3222 player, String command) {
        CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberIntentional(player, command);
        CompanionPersistentMemory.saveIfDirty();
        if (!result.success()) {
            player.method_7353(class_2561.method_43470("Companion memory skipped: " + result.message()), false);
        }
    }

    private static void runSocialAction(class_3222 player, String payload) {
        CompanionSocialActionService.Result result = CompanionSocialActionService.execute(player, payload);
        if (!result.success()) {
            player.method_7353(class_2561.method_43470("Companion social action skipped: " + result.message()), false);
        }
    }

    /**
     * Unlike queueCompanionAction, a disabled config is reported to the player. Results with a
     * blank message are logged but produce no chat line.
     */
    private static void runCompanionAction(class_3222 player, String command) {
        if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
            player.method_7353(class_2561.method_43470("CoreCompanion wanted to use a companion action, but companionAiActions is disabled in config."), false);
            return;
        }

        var result = CompanionActionService.execute(player, command);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion action", command + " -> " + result.message(), result.success() ? 65 : 80);
        if (result.message().isBlank()) {
            return;
        }

        if (result.success()) {
            player.method_7353(class_2561.method_43470("Companion action: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion action error: " + result.message()), false);
        }
    }

    /**
     * Plans go through the goal planner, not the action service. A payload the planner cannot
     * parse is skipped with a notice and never logged as an event.
     */
    private static void runCompanionPlan(class_3222 player, String payload) {
        Optional<GoalRequest> request = GoalPlanner.parseDirective(payload);
        if (request.isEmpty()) {
            player.method_7353(class_2561.method_43470("Companion plan skipped: unsupported plan directive."), false);
            return;
        }

        var result = GoalPlanner.start(player, request.get());
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion planner", payload + " -> " + result.message(), result.success() ? 65 : 80);
        if (result.success()) {
            player.method_7353(class_2561.method_43470("Companion plan: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion plan error: " + result.message()), false);
        }
    }

    /**
     * Silent when actions are disabled, so the first command's disabled notice is not repeated for
     * each follow-up.
     */
    private static void queueCompanionAction(class_3222 player, String command) {
        if (!CoreCompanionMod.config().companionAiActionsEnabled()) {
            return;
        }

        var result = CompanionActionService.enqueue(player, command);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "companion action queued", command + " -> " + result.message(), result.success() ? 60 : 75);
        if (result.success()) {
            player.method_7353(class_2561.method_43470("Queued: " + result.message()), false);
        } else {
            player.method_7353(class_2561.method_43470("Companion queue error: " + result.message()), false);
        }
    }

    /**
     * Emotes are checked first, then release, then attach. A message matching both release and
     * attach therefore yields a release payload.
     */
    private static String fallbackSocialActionForPlayerMessage(class_3222 player, String message) {
        if (message == null || message.isBlank()) {
            return "";
        }

        String lower = message.toLowerCase(java.util.Locale.ROOT);
        String socialEmote = fallbackSocialEmoteForPlayerMessage(player, lower);
        if (!socialEmote.isBlank()) {
            return socialEmote;
        }
        boolean mentionsLead = PLAYER_LEAD_TERM.matcher(lower).find();
        if (PLAYER_LEAD_RELEASE_REQUEST.matcher(lower).find()
            || (mentionsLead && PLAYER_LEAD_PRONOUN_RELEASE_REQUEST.matcher(lower).find())
            || (hasActivePlayerLeadContext(player) && PLAYER_LEAD_CONTEXTUAL_PRONOUN_RELEASE_REQUEST.matcher(lower).find())) {
            return CompanionSocialActionService.releasePlayerLeadRequestPayload();
        }
        if (PLAYER_LEAD_ATTACH_REQUEST.matcher(lower).find()
            || (mentionsLead && PLAYER_LEAD_PRONOUN_ATTACH_REQUEST.matcher(lower).find())
            || PLAYER_LEAD_CONTEXTUAL_PRONOUN_ATTACH_REQUEST.matcher(lower).find()) {
            return CompanionSocialActionService.playerLeadRequestPayload();
        }
        return "";
    }

    /**
     * Relationship gating happens here, so an eligible but too-early wave returns "" and lets the
     * lead checks run. Wave is tried before lean.
     */
    private static String fallbackSocialEmoteForPlayerMessage(class_3222 player, String lowerMessage) {
        if (lowerMessage == null || lowerMessage.isBlank() || SOCIAL_EMOTE_NEGATION.matcher(lowerMessage).find()) {
            return "";
        }
        if (WAVE_REQUEST.matcher(lowerMessage).find() && canStartSocialEmote(player, "wave")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("wave");
        }
        if (LEAN_REQUEST.matcher(lowerMessage).find() && canStartSocialEmote(player, "lean")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("lean");
        }
        // Hugs and kisses are not triggered from the player's wording here;
        // only waves and leans are.
        return "";
    }

    /**
     * Preference order: the parsed social action if the relationship allows it, then inference
     * from the raw reply text, then from the player's wording. An emote the model requested too
     * early falls through to the inference steps.
     */
    private static String socialActionForReplyOrMessage(class_3222 player, String rawReply, CompanionActionParser.ExtractedReply extractedReply, String playerMessage) {
        String extractedSocialAction = extractedReply.socialAction().orElse("");
        if (!extractedSocialAction.isBlank() && socialActionAllowedForRelationship(player, extractedSocialAction)) {
            return extractedSocialAction;
        }

        String replySocialAction = fallbackSocialActionForModelReply(player, rawReply);
        if (!replySocialAction.isBlank()) {
            return replySocialAction;
        }

        return fallbackSocialActionForPlayerMessage(player, playerMessage);
    }

    private static boolean hasActivePlayerLeadContext(class_3222 player) {
        if (player == null) {
            return false;
        }
        return CompanionManager.getFor(player)
            .map(companion -> companion.isPlayerLeadAttachedTo(player) || companion.isLeadingPlayer())
            .orElse(false);
    }

    /**
     * The reply is unescaped and carriage returns become newlines before matching. Lead JSON is
     * honoured only when no failure flag is present, and model-offered emotes are tagged
     * companion_choice.
     */
    private static String fallbackSocialActionForModelReply(class_3222 player, String reply) {
        if (reply == null || reply.isBlank()) {
            return "";
        }

        String cleaned = CompanionReplySanitizer.unescapeVisibleEscapes(reply).replace('\r', '\n');
        if (GENERIC_FAILED_ACTION_JSON.matcher(cleaned).find()) {
            return "";
        }
        if (GENERIC_RELEASE_PLAYER_LEAD_JSON.matcher(cleaned).find()) {
            return CompanionSocialActionService.releasePlayerLeadRequestPayload();
        }
        if (GENERIC_PLAYER_LEAD_JSON.matcher(cleaned).find()) {
            return CompanionSocialActionService.playerLeadRequestPayload();
        }
        String modelSocialEmote = fallbackSocialEmoteForModelReply(player, cleaned);
        if (!modelSocialEmote.isBlank()) {
            return modelSocialEmote;
        }
        return "";
    }

    private static String fallbackSocialEmoteForModelReply(class_3222 player, String reply) {
        if (reply == null || reply.isBlank() || SOCIAL_EMOTE_NEGATION.matcher(reply).find()) {
            return "";
        }
        if (MODEL_WAVE_OFFER.matcher(reply).find() && canStartSocialEmote(player, "wave")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("wave", "companion_choice");
        }
        if (MODEL_LEAN_OFFER.matcher(reply).find() && canStartSocialEmote(player, "lean")) {
            return CompanionSocialActionService.socialEmoteRequestPayload("lean", "companion_choice");
        }
        // Hugs and kisses are never inferred from model reply prose.
        return "";
    }

    /**
     * Returns true for anything that is not one of the four emotes, including payloads whose
     * action name cannot be read.
     */
    private static boolean socialActionAllowedForRelationship(class_3222 player, String payload) {
        Optional<String> action = socialActionName(payload);
        if (action.isEmpty() || !SOCIAL_EMOTE_ACTIONS.contains(action.get())) {
            return true;
        }
        return canStartSocialEmote(player, action.get());
    }

    /**
     * False unless the player owns a companion, the action has a registry entry with a non-null
     * emote id, and the relationship reaches that entry's minimum level.
     */
    private static boolean canStartSocialEmote(class_3222 player, String action) {
        if (player == null || action == null || action.isBlank()) {
            return false;
        }
        return CompanionManager.getFor(player)
            .flatMap(companion -> InteractionRegistry.get(action)
                .filter(def -> def.emoteId() != null)
                .map(def -> InteractionHandler
                    .relationshipLevelFor(companion, player)
                    .isAtLeast(def.minRelationship())))
            .orElse(false);
    }

    /**
     * The pattern is case-insensitive and the result is lowercased. For example, {"action":"Wave"}
     * gives "wave", and a bare "lean" payload is read through the second group.
     */
    private static Optional<String> socialActionName(String payload) {
        if (payload == null || payload.isBlank()) {
            return Optional.empty();
        }
        java.util.regex.Matcher matcher = SOCIAL_ACTION_NAME.matcher(payload.trim());
        if (!matcher.find()) {
            return Optional.empty();
        }
        String action = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
        return action == null || action.isBlank()
            ? Optional.empty()
            : Optional.of(action.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Catalog results are mapped to commands first: eat, hunt with entity, amount and radius,
     * sleep_routine, the original wording for mine, and goto_memory. Other valid request kinds
     * fall through to the guard and eat regexes. For example, "please eat minecraft:bread." gives
     * "eat minecraft:bread" if the catalog does not claim it.
     */
    private static String fallbackCompanionActionForPlayerMessage(String message) {
        if (message == null || message.isBlank()) {
            return "";
        }

        CompanionActionCatalog.ParseResult naturalAction = CompanionActionCatalog.parse(message);
        if (naturalAction.valid()) {
            if (naturalAction.request() instanceof CompanionActionCatalog.EatRequest eat) {
                return eatCommand(eat);
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.HuntEntityRequest hunt) {
                return "hunt " + hunt.entityId() + " " + hunt.amount() + " " + hunt.radius();
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.SleepRoutineRequest) {
                return "sleep_routine";
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.MineRequest) {
                // Forward the original player wording rather than a normalized command.
                return message;
            }
            if (naturalAction.request() instanceof CompanionActionCatalog.GotoMemoryRequest gotoMemory) {
                return "goto_memory " + gotoMemory.name();
            }
        }

        String lower = message.toLowerCase(java.util.Locale.ROOT);
        if (!GUARD_NEGATION.matcher(lower).find() && GUARD_REQUEST.matcher(lower).find()) {
            return "defend 16";
        }
        if (!EAT_NON_REQUEST.matcher(lower).find() && EAT_REQUEST.matcher(lower).find()) {
            java.util.regex.Matcher itemMatcher = ITEM_ID_IN_MESSAGE.matcher(lower);
            if (itemMatcher.find()) {
                // The id pattern lets '.' into the path, so trailing punctuation is stripped here
                // before the id becomes a command argument.
                return "eat " + itemMatcher.group(1).replaceFirst("[.!?,;]+$", "");
            }
            return "eat";
        }
        return "";
    }

    /**
     * Walks to the deepest cause, so wrapped async exceptions report their root message. If that
     * message is blank, the exception's simple class name is used.
     */
    public static String readableFailure(Throwable failure) {
        Throwable current = failure;
        while (current.getCause() != null) {
            current = current.getCause();
        }

        String message = current.getMessage();
        if (message == null || message.isBlank()) {
            return current.getClass().getSimpleName();
        }
        return message;
    }

    /**
     * Only these two substrings in the root message count as a slow or empty model. Any other
     * failure text is shown as an error.
     */
    private static boolean isBlankOrSlowModelFailure(String message) {
        if (message == null) {
            return false;
        }

        String lower = message.toLowerCase(java.util.Locale.ROOT);
        return lower.contains("empty response") || lower.contains("timed out");
    }
}
