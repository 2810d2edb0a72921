/*
 * Supplies the structure templates a companion can build and the resource checks around them.
 * Templates come from three built-in layouts, from JSON files bundled in the mod container and
 * from JSON files under the config directory. All three sources are re-read and concatenated on
 * every lookup, so edits on disk take effect without a restart. A template holds block offsets,
 * and resolve turns them into positions for a given anchor and facing. The resource methods count
 * those placements against the blocks held in the companion's equipment and backpack inventories.
 */
package com.rentaren.corecompanion.action;

import com.google.gson.Gson;
import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.entity.CompanionEntity;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1747;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_7923;

public final class CompanionStructureTemplates {
    /**
     * resolve uses this in place of field_11036 and field_11033, and rotate leaves offsets
     * unchanged for it.
     */
    public static final class_2350 DEFAULT_FACING = class_2350.field_11035;
    private static final Gson GSON = new Gson();
    private static final String TEMPLATE_CONFIG_DIR = "core_companion/structure_templates";
    private static final String TEMPLATE_RESOURCE_DIR = "data/core_companion/structure_templates";
    /**
     * Built once at class load. Because they come first in allTemplates, these win over any loaded
     * template that reuses one of their names or aliases.
     */
    private static final List<Template> BUILTIN_TEMPLATES = List.of(tinyHouse(), observatory(), camp());

    private CompanionStructureTemplates() {
    }

    /**
     * Compares the normalised input with each template's name and aliases, and the first hit in
     * allTemplates order wins. For example, " Tiny-House" becomes "tiny_house" and finds the
     * built-in. Null or blank input returns empty before any file is read.
     */
    public static Optional<Template> find(String rawName) {
        String normalized = normalize(rawName);
        if (normalized.isBlank()) {
            return Optional.empty();
        }

        for (Template template : allTemplates()) {
            if (template.name().equals(normalized) || template.aliases().contains(normalized)) {
                return Optional.of(template);
            }
        }
        return Optional.empty();
    }

    /**
     * Block counts do not depend on position, so resolving at a fixed anchor with DEFAULT_FACING
     * is enough to list each template's resources.
     */
    public static String help() {
        return allTemplates().stream()
                .map(template -> template.name()
                        + " - "
                        + template.description()
                        + " ("
                        + template.placements().size()
                        + " blocks; resources: "
                        + requiredResources(resolve(template, class_2338.field_10980, DEFAULT_FACING))
                        + ")")
                .collect(Collectors.joining("\n"));
    }

    public static String validationReport() {
        List<Template> templates = allTemplates();
        if (templates.isEmpty()) {
            return "No companion structure templates are available.";
        }

        // Builds the same listing as help, but with a count header and dash bullets. The count
        // covers the built-ins plus every JSON template that loaded successfully on this call.
        return "Available companion structure templates (" + templates.size() + "):\n"
                + templates.stream()
                .map(template -> "- " + template.name()
                        + " - "
                        + template.description()
                        + " ("
                        + template.placements().size()
                        + " blocks, resources: "
                        + requiredResources(resolve(template, class_2338.field_10980, DEFAULT_FACING))
                        + ")")
                .collect(Collectors.joining("\n"));
    }

    public static List<String> templateSummaries(CompanionEntity companion) {
        List<String> summaries = new ArrayList<>();
        for (Template template : allTemplates()) {
            // A null companion skips the inventory check, so every template then reads as ready.
            String missing = companion == null ? "" : missingResourcesForTemplate(companion, template);
            String ready = missing.isBlank() ? "ready" : "missing " + missing;
            summaries.add("build_template " + template.name()
                    + " - "
                    + template.description()
                    + " ("
                    + template.placements().size()
                    + " blocks; resources: "
                    + requiredResources(resolve(template, class_2338.field_10980, DEFAULT_FACING))
                    + "; "
                    + ready
                    + ")");
        }
        return summaries;
    }

    public static String missingResourcesForTemplate(CompanionEntity companion, Template template) {
        if (companion == null || template == null) {
            return "";
        }

        // Every offset is replaced by the same fixed position because only block counts matter
        // here. With no world passed on, nothing counts as already placed, so the whole template
        // is required.
        List<ResolvedPlacement> placements = template.placements().stream()
                .map(placement -> new ResolvedPlacement(placement.block(), class_2338.field_10980))
                .toList();
        return missingResources(companion, placements);
    }

    private static List<Template> allTemplates() {
        // Builds a fresh mutable list on each call. Its order (built-ins, then bundled, then
        // config) decides which template find returns when names clash.
        List<Template> templates = new ArrayList<>(BUILTIN_TEMPLATES);
        templates.addAll(loadResourceTemplates());
        templates.addAll(loadConfigTemplates());
        return templates;
    }

    private static List<Template> loadResourceTemplates() {
        // A missing core_companion container or a missing directory inside it yields an empty
        // list.
        Optional<Path> dir = FabricLoader.getInstance()
                .getModContainer("core_companion")
                .flatMap(container -> container.findPath(TEMPLATE_RESOURCE_DIR));
        if (dir.isEmpty() || Files.notExists(dir.get())) {
            return List.of();
        }

        List<Template> templates = new ArrayList<>();
        // Depth 1 reads only files directly in the directory, not subfolders. A file that fails to
        // parse is skipped inside loadTemplate, while an IOException here is logged and whatever
        // was collected so far is returned.
        try (Stream<Path> walk = Files.walk(dir.get(), 1)) {
            walk.filter(path -> path.toString().endsWith(".json"))
                    .forEach(path -> loadTemplate(path).ifPresent(templates::add));
        } catch (IOException error) {
            CoreCompanionMod.LOGGER.warn("Error reading bundled companion structure templates.", error);
        }
        return templates;
    }

    private static List<Template> loadConfigTemplates() {
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(TEMPLATE_CONFIG_DIR);
        // A missing config directory is not an error; it simply contributes no templates.
        if (Files.notExists(dir)) {
            return List.of();
        }

        List<Template> templates = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(dir, 1)) {
            walk.filter(path -> path.toString().endsWith(".json"))
                    .forEach(path -> loadTemplate(path).ifPresent(templates::add));
        } catch (IOException error) {
            CoreCompanionMod.LOGGER.warn("Error reading companion structure templates.", error);
        }
        return templates;
    }

    private static Optional<Template> loadTemplate(Path path) {
        // Any exception, including malformed JSON, is logged with only its message and becomes an
        // empty result, so one bad file does not stop the others from loading.
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            TemplateJson json = GSON.fromJson(reader, TemplateJson.class);
            Template template = fromJson(json, path.getFileName().toString());
            return template == null ? Optional.empty() : Optional.of(template);
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.warn("Could not load structure template '{}': {}", path.getFileName(), error.getMessage());
            return Optional.empty();
        }
    }

    private static Template fromJson(TemplateJson json, String sourceName) {
        // A template needs a non-blank name. A null json, which Gson returns for an empty file, is
        // rejected here as well.
        if (json == null || json.name == null || json.name.isBlank()) {
            return null;
        }

        // The "placements" list wins, and "blocks" is used only when placements is missing or
        // empty.
        List<PlacementJson> rawPlacements = json.placements == null || json.placements.isEmpty()
                ? json.blocks
                : json.placements;
        if (rawPlacements == null || rawPlacements.isEmpty()) {
            CoreCompanionMod.LOGGER.warn("Structure template '{}' has no placements.", sourceName);
            return null;
        }

        List<Placement> placements = new ArrayList<>();
        // Bad entries are dropped one at a time, so a template survives as long as at least one
        // placement is valid.
        for (PlacementJson raw : rawPlacements) {
            Placement placement = placementFromJson(raw, sourceName);
            if (placement != null) {
                placements.add(placement);
            }
        }
        if (placements.isEmpty()) {
            return null;
        }

        // Aliases are normalised exactly like lookup input, so "Big-Hut" and "big_hut" collapse
        // into one entry, and aliases that end up blank are dropped.
        Set<String> aliases = new LinkedHashSet<>();
        if (json.aliases != null) {
            for (String alias : json.aliases) {
                String normalizedAlias = normalize(alias);
                if (!normalizedAlias.isBlank()) {
                    aliases.add(normalizedAlias);
                }
            }
        }

        String name = normalize(json.name);
        String description = json.description == null || json.description.isBlank()
                ? "custom structure template"
                : json.description.trim();
        // The source file name only appears in log messages and is never used as the template's
        // name.
        return new Template(name, Set.copyOf(aliases), description, List.copyOf(placements));
    }

    private static Placement placementFromJson(PlacementJson raw, String sourceName) {
        if (raw == null || raw.block == null || raw.block.isBlank()) {
            return null;
        }

        // Bare ids get the minecraft namespace, so "stone" is read as "minecraft:stone". An id
        // that fails to parse comes back null and is rejected together with ids missing from the
        // registry.
        class_2960 id = class_2960.method_12829(raw.block.contains(":") ? raw.block : "minecraft:" + raw.block);
        if (id == null || !class_7923.field_41175.method_10250(id)) {
            CoreCompanionMod.LOGGER.warn("Structure template '{}' references unknown block '{}'.", sourceName, raw.block);
            return null;
        }

        class_2248 block = class_7923.field_41175.method_63535(id);
        // These three blocks are dropped without a warning, so they never appear in a loaded
        // template.
        if (block == class_2246.field_10124 || block == class_2246.field_10543 || block == class_2246.field_10243) {
            return null;
        }

        // A pos array is used only when it has exactly three entries; otherwise x, y and z apply,
        // each defaulting to 0. For example, pos [1, 2] falls back to the separate fields.
        class_2338 offset = raw.pos != null && raw.pos.length == 3
                ? new class_2338(raw.pos[0], raw.pos[1], raw.pos[2])
                : new class_2338(raw.x, raw.y, raw.z);
        return new Placement(block, offset);
    }

    public static List<ResolvedPlacement> resolve(Template template, class_2338 anchor, class_2350 facing) {
        // field_11036 and field_11033 are swapped for DEFAULT_FACING before rotation, and any
        // other facing is used as given.
        class_2350 horizontalFacing = facing == class_2350.field_11036 || facing == class_2350.field_11033
                ? DEFAULT_FACING
                : facing;
        List<ResolvedPlacement> resolved = new ArrayList<>();
        // The output keeps the template's placement order; each offset is rotated first and then
        // added to the anchor.
        for (Placement placement : template.placements()) {
            resolved.add(new ResolvedPlacement(
                    placement.block(),
                    anchor.method_10081(rotate(placement.offset(), horizontalFacing))
            ));
        }
        return resolved;
    }

    public static String missingResources(CompanionEntity companion, List<ResolvedPlacement> placements) {
        // Without a world, no placement counts as already placed, so every block in the list is
        // required.
        return missingResources(companion, null, placements);
    }

    public static String missingResources(CompanionEntity companion, class_3218 world, List<ResolvedPlacement> placements) {
        // Per-block counts keep first-seen order, and that order becomes the order of the returned
        // list.
        Map<class_2248, Integer> required = new LinkedHashMap<>();
        for (ResolvedPlacement placement : placements) {
            if (isAlreadyPlaced(world, placement)) {
                continue;
            }
            required.merge(placement.block(), 1, Integer::sum);
        }

        Map<class_2248, Integer> carried = new LinkedHashMap<>();
        // Both inventories are pooled into one count. companion must be non-null, because its
        // inventories are read directly.
        collectBlockInventory(companion.getEquipmentInventory(), carried);
        collectBlockInventory(companion.getBackpackInventory(), carried);

        List<String> missing = new ArrayList<>();
        for (Map.Entry<class_2248, Integer> entry : required.entrySet()) {
            int held = carried.getOrDefault(entry.getKey(), 0);
            // For example, 5 of a block still required and 3 carried give needed 2 and the entry
            // "<block id> x2". An empty string means nothing is missing.
            int needed = entry.getValue() - held;
            if (needed > 0) {
                missing.add(class_7923.field_41175.method_10221(entry.getKey()) + " x" + needed);
            }
        }
        return String.join(", ", missing);
    }

    private static boolean isAlreadyPlaced(class_3218 world, ResolvedPlacement placement) {
        if (world == null || placement == null) {
            return false;
        }

        class_2338 pos = placement.pos();
        // Because && stops at the first false, the state at pos is read only after both earlier
        // checks pass. It must then be the exact block this placement wants.
        return world.method_24794(pos)
                && world.method_37116(class_1923.method_37232(pos))
                && world.method_8320(pos).method_27852(placement.block());
    }

    /**
     * Counts every placement regardless of position or world state, so this is the full bill of
     * materials. An empty list gives "none".
     */
    public static String requiredResources(List<ResolvedPlacement> placements) {
        Map<class_2248, Integer> required = new LinkedHashMap<>();
        for (ResolvedPlacement placement : placements) {
            required.merge(placement.block(), 1, Integer::sum);
        }
        return formatBlockResources(required);
    }

    public static String carriedBlockResources(CompanionEntity companion) {
        // A null companion gives "none", the same text as empty inventories.
        if (companion == null) {
            return "none";
        }
        Map<class_2248, Integer> carried = new LinkedHashMap<>();
        collectBlockInventory(companion.getEquipmentInventory(), carried);
        collectBlockInventory(companion.getBackpackInventory(), carried);
        return formatBlockResources(carried);
    }

    private static String formatBlockResources(Map<class_2248, Integer> resources) {
        if (resources.isEmpty()) {
            return "none";
        }
        return resources.entrySet().stream()
                .map(entry -> class_7923.field_41175.method_10221(entry.getKey()) + " x" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    private static void collectBlockInventory(class_1263 inventory, Map<class_2248, Integer> carried) {
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            // Only stacks whose item is a class_1747 count, credited to the block that item maps
            // to. Counts from several slots add up, so two stacks of 64 give 128.
            if (!stack.method_7960() && stack.method_7909() instanceof class_1747 blockItem) {
                carried.merge(blockItem.method_7711(), stack.method_7947(), Integer::sum);
            }
        }
    }

    private static class_2338 rotate(class_2338 offset, class_2350 facing) {
        int x = offset.method_10263();
        int y = offset.method_10264();
        int z = offset.method_10260();
        // Rotates an offset about the y axis and keeps y. field_11043 negates x and z, field_11034
        // maps (x, z) to (z, -x), and field_11039 maps it to (-z, x). For example, (4, 0, 1) under
        // field_11034 becomes (1, 0, -4). Any other facing, including DEFAULT_FACING, leaves the
        // offset as it is.
        return switch (facing) {
            case field_11043 -> new class_2338(-x, y, -z);
            case field_11034 -> new class_2338(z, y, -x);
            case field_11039 -> new class_2338(-z, y, x);
            default -> new class_2338(x, y, z);
        };
    }

    private static Template tinyHouse() {
        // A later put at an existing position replaces the block but keeps that position's
        // original order. That is why the window puts at the end overwrite wall blocks without
        // adding placements, for 80 placements in total.
        Map<class_2338, class_2248> blocks = new LinkedHashMap<>();
        // Floor and roof.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                put(blocks, x, 0, z, class_2246.field_10161);
                put(blocks, x, 3, z, class_2246.field_10161);
            }
        }

        for (int y = 1; y <= 2; y++) {
            put(blocks, 0, y, 0, class_2246.field_10431);
            put(blocks, 4, y, 0, class_2246.field_10431);
            put(blocks, 0, y, 4, class_2246.field_10431);
            put(blocks, 4, y, 4, class_2246.field_10431);
            for (int x = 1; x <= 3; x++) {
                put(blocks, x, y, 0, class_2246.field_10161);
            }
            for (int z = 1; z <= 3; z++) {
                put(blocks, 0, y, z, class_2246.field_10161);
                put(blocks, 4, y, z, class_2246.field_10161);
            }
            put(blocks, 0, y, 4, class_2246.field_10431);
            // x = 2 on the z = 4 wall is never set for y 1 and 2, which leaves a two-high opening
            // there.
            put(blocks, 1, y, 4, class_2246.field_10161);
            put(blocks, 3, y, 4, class_2246.field_10161);
            put(blocks, 4, y, 4, class_2246.field_10431);
        }

        put(blocks, 2, 2, 0, class_2246.field_10033);
        put(blocks, 0, 2, 2, class_2246.field_10033);
        put(blocks, 4, 2, 2, class_2246.field_10033);
        return new Template(
                "tiny_house",
                Set.of("house", "hut", "small_house"),
                "small oak plank shelter with a doorway and glass windows",
                asPlacements(blocks)
        );
    }

    private static Template camp() {
        // Six placements are set directly, with two of them at y = 1 above the first two ground
        // blocks.
        Map<class_2338, class_2248> blocks = new LinkedHashMap<>();
        put(blocks, 0, 0, 0, class_2246.field_9980);
        put(blocks, 1, 0, 0, class_2246.field_10181);
        put(blocks, 2, 0, 0, class_2246.field_10034);
        put(blocks, 0, 1, 0, class_2246.field_10336);
        put(blocks, 1, 1, 0, class_2246.field_10336);
        put(blocks, 0, 0, 2, class_2246.field_10069);
        return new Template(
                "camp",
                Set.of("base", "starter_camp", "campsite", "make_camp", "basecamp"),
                "starter camp: crafting table, furnace, chest, two torches, and a bed",
                asPlacements(blocks)
        );
    }

    private static Template observatory() {
        // The layers are a 5 by 5 base, corner pillars up to y = 3, two infill layers with a gap
        // at x = 2 on the z = 4 side, a ring at y = 3 and a plus-shaped roof spanning the width at
        // y = 4. The total is 80 placements, because the ring's corners reuse the pillar
        // positions.
        Map<class_2338, class_2248> blocks = new LinkedHashMap<>();
        // Base.
        for (int x = 0; x <= 4; x++) {
            for (int z = 0; z <= 4; z++) {
                put(blocks, x, 0, z, class_2246.field_10056);
            }
        }

        for (int y = 1; y <= 3; y++) {
            put(blocks, 0, y, 0, class_2246.field_10056);
            put(blocks, 4, y, 0, class_2246.field_10056);
            put(blocks, 0, y, 4, class_2246.field_10056);
            put(blocks, 4, y, 4, class_2246.field_10056);
        }

        for (int y = 1; y <= 2; y++) {
            for (int x = 1; x <= 3; x++) {
                put(blocks, x, y, 0, class_2246.field_10033);
            }
            for (int z = 1; z <= 3; z++) {
                put(blocks, 0, y, z, class_2246.field_10033);
                put(blocks, 4, y, z, class_2246.field_10033);
            }
            put(blocks, 1, y, 4, class_2246.field_10033);
            put(blocks, 3, y, 4, class_2246.field_10033);
        }

        for (int x = 0; x <= 4; x++) {
            put(blocks, x, 3, 0, class_2246.field_10056);
            put(blocks, x, 3, 4, class_2246.field_10056);
        }
        for (int z = 1; z <= 3; z++) {
            put(blocks, 0, 3, z, class_2246.field_10056);
            put(blocks, 4, 3, z, class_2246.field_10056);
        }

        // Roof.
        put(blocks, 2, 4, 2, class_2246.field_10033);
        put(blocks, 1, 4, 2, class_2246.field_10033);
        put(blocks, 3, 4, 2, class_2246.field_10033);
        put(blocks, 2, 4, 1, class_2246.field_10033);
        put(blocks, 2, 4, 3, class_2246.field_10033);
        put(blocks, 0, 4, 2, class_2246.field_10033);
        put(blocks, 4, 4, 2, class_2246.field_10033);
        put(blocks, 2, 4, 0, class_2246.field_10033);
        put(blocks, 2, 4, 4, class_2246.field_10033);

        return new Template(
                "observatory",
                Set.of("small_observatory", "glass_observatory"),
                "small stone brick and glass lookout room",
                asPlacements(blocks)
        );
    }

    private static void put(Map<class_2338, class_2248> blocks, int x, int y, int z, class_2248 block) {
        blocks.put(new class_2338(x, y, z), block);
    }

    /**
     * The map's insertion order becomes the placement order, and resolve keeps it.
     */
    private static List<Placement> asPlacements(Map<class_2338, class_2248> blocks) {
        List<Placement> placements = new ArrayList<>();
        blocks.forEach((pos, block) -> placements.add(new Placement(block, pos)));
        return List.copyOf(placements);
    }

    /**
     * Null becomes the empty string. Otherwise the value is trimmed, lower-cased with Locale.ROOT
     * so the result does not vary with the system locale, and hyphens become underscores, turning
     * " Small-House" into "small_house".
     */
    private static String normalize(String value) {
        if (value == null) {
            return "";
        }
        return value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    /**
     * aliases and placements are immutable in every template built here. placements hold offsets
     * from the anchor, not final positions.
     */
    public record Template(String name, Set<String> aliases, String description, List<Placement> placements) {
    }

    /**
     * offset is relative to the anchor and not yet rotated.
     */
    public record Placement(class_2248 block, class_2338 offset) {
    }

    /**
     * pos is the final position after rotation and adding the anchor.
     */
    public record ResolvedPlacement(class_2248 block, class_2338 pos) {
    }

    /**
     * Gson fills these fields from the file. Keys the file leaves out keep these defaults, but an
     * explicit null still yields null, which is why fromJson null-checks each field.
     */
    private static final class TemplateJson {
        private String name = "";
        private String description = "";
        private List<String> aliases = List.of();
        private List<PlacementJson> blocks = List.of();
        private List<PlacementJson> placements = List.of();
    }

    /**
     * When pos has exactly three numbers it overrides x, y and z.
     */
    private static final class PlacementJson {
        private String block = "";
        private int x;
        private int y;
        private int z;
        private int[] pos;
    }
}
