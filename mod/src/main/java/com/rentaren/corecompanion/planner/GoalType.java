/*
 * Lists every planner goal kind with an id and a display name, and parse maps free-form text to a
 * kind. parse normalises the input, tries an exact id or constant-name match, then a fixed set of
 * aliases, and returns empty when nothing matches.
 */
package com.rentaren.corecompanion.planner;

import java.util.Locale;
import java.util.Optional;

public enum GoalType {
    /**
     * The id is what the executor logs for a goal; in every constant it equals the lower-cased
     * constant name.
     */
    GET_WOOD("get_wood", "get wood"),
    GET_FOOD("get_food", "get food"),
    GET_TORCHES("get_torches", "get torches"),
    FARM_CYCLE("farm_cycle", "tend farm"),
    TEND_REMEMBERED_FARM("tend_remembered_farm", "tend remembered farm"),
    FARM_CYCLE_DEPOSIT("farm_cycle_deposit", "tend farm and deposit"),
    PREPARE_MINING_TRIP("prepare_mining_trip", "prepare mining trip"),
    PREPARE_TOOLKIT("prepare_toolkit", "prepare toolkit"),
    BUILD_SHELTER("build_shelter", "build shelter"),
    PATROL_BASE("patrol_base", "patrol base"),
    LIGHT_AREA("light_area", "light area"),
    MAINTAIN_BASE("maintain_base", "maintain base"),
    RESTOCK_BASE("restock_base", "restock base"),
    WOOD_RUN("wood_run", "wood run"),
    MINING_EXPEDITION("mining_expedition", "mining expedition"),
    RETURN_AND_DEPOSIT("return_and_deposit", "return and deposit"),
    TORCH_PATH("torch_path", "torch path"),
    RECOVER_DEATH_DROPS("recover_death_drops", "recover dropped items"),
    SMELT_ORES("smelt_ores", "smelt ores"),
    TEND_LIVESTOCK("tend_livestock", "tend livestock"),
    FISH("fish", "go fishing"),
    MAKE_CAMP("make_camp", "make camp");

    private final String id;
    private final String displayName;

    GoalType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public static Optional<GoalType> parse(String raw) {
        // Null or blank input gives an empty result instead of throwing.
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        // Trims the input, lower-cases it with the root locale so the result does not depend on
        // the system language, and turns each hyphen or space into an underscore, so " Get-Wood "
        // becomes get_wood. Runs of inner spaces become runs of underscores and then match
        // nothing, and inner tabs are left as they are.
        var normalized = raw.trim()
                .toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_');

        // Exact matches on id or constant name are tried before any alias.
        for (var type : values()) {
            if (type.id.equals(normalized) || type.name().toLowerCase(Locale.ROOT).equals(normalized)) {
                return Optional.of(type);
            }
        }

        // Aliases are plain equality checks on the normalised text, with no prefix or fuzzy
        // matching; for example, wood, logs and get_log all give GET_WOOD.
        if (normalized.equals("wood") || normalized.equals("logs") || normalized.equals("get_logs") || normalized.equals("get_log")) {
            return Optional.of(GET_WOOD);
        }

        if (normalized.equals("food") || normalized.equals("get_food") || normalized.equals("gather_food")) {
            return Optional.of(GET_FOOD);
        }

        // torch and torches give GET_TORCHES, while light and torch_area give LIGHT_AREA, and
        // place_torches gives TORCH_PATH.
        if (normalized.equals("torch") || normalized.equals("torches") || normalized.equals("get_torch")) {
            return Optional.of(GET_TORCHES);
        }

        if (normalized.equals("farm") || normalized.equals("tend_farm") || normalized.equals("farm_crops")) {
            return Optional.of(FARM_CYCLE);
        }

        // Several farm-memory spellings, such as farm_home, reach TEND_REMEMBERED_FARM, while
        // plain farm stays FARM_CYCLE.
        if (normalized.equals("remembered_farm")
                || normalized.equals("tend_remembered_farm")
                || normalized.equals("farm_home")
                || normalized.equals("farm_memory")
                || normalized.equals("tend_farm_memory")) {
            return Optional.of(TEND_REMEMBERED_FARM);
        }

        if (normalized.equals("farm_deposit") || normalized.equals("farm_cycle_deposit") || normalized.equals("tend_farm_deposit") || normalized.equals("harvest_deposit")) {
            return Optional.of(FARM_CYCLE_DEPOSIT);
        }

        if (normalized.equals("mining_trip") || normalized.equals("prep_mining") || normalized.equals("prepare_mining")) {
            return Optional.of(PREPARE_MINING_TRIP);
        }

        if (normalized.equals("toolkit") || normalized.equals("tools") || normalized.equals("prepare_tools") || normalized.equals("prep_tools")) {
            return Optional.of(PREPARE_TOOLKIT);
        }

        if (normalized.equals("shelter") || normalized.equals("house") || normalized.equals("build_house") || normalized.equals("tiny_house")) {
            return Optional.of(BUILD_SHELTER);
        }

        if (normalized.equals("base") || normalized.equals("chores") || normalized.equals("base_chores") || normalized.equals("maintain_home") || normalized.equals("base_maintenance")) {
            return Optional.of(MAINTAIN_BASE);
        }

        if (normalized.equals("restock") || normalized.equals("deposit_base") || normalized.equals("stash_base") || normalized.equals("stock_base")) {
            return Optional.of(RESTOCK_BASE);
        }

        if (normalized.equals("patrol") || normalized.equals("base_patrol") || normalized.equals("patrol_home") || normalized.equals("guard_base")) {
            return Optional.of(PATROL_BASE);
        }

        if (normalized.equals("light_nearby") || normalized.equals("area_lighting") || normalized.equals("light") || normalized.equals("lighting") || normalized.equals("torch_area")) {
            return Optional.of(LIGHT_AREA);
        }

        // Lumber Run normalises to lumber_run and lands here as WOOD_RUN.
        if (normalized.equals("wood_run") || normalized.equals("log_run") || normalized.equals("lumber_run")) {
            return Optional.of(WOOD_RUN);
        }

        if (normalized.equals("expedition") || normalized.equals("mining_run") || normalized.equals("ore_run") || normalized.equals("mine_run")) {
            return Optional.of(MINING_EXPEDITION);
        }

        if (normalized.equals("deposit_run") || normalized.equals("return_home_and_deposit") || normalized.equals("stash_run")) {
            return Optional.of(RETURN_AND_DEPOSIT);
        }

        if (normalized.equals("torch_path") || normalized.equals("light_path") || normalized.equals("place_torches") || normalized.equals("light_trail")) {
            return Optional.of(TORCH_PATH);
        }

        // Kinds without an alias, such as FISH, SMELT_ORES or MAKE_CAMP, parse only from their id
        // or constant name.
        return Optional.empty();
    }
}
