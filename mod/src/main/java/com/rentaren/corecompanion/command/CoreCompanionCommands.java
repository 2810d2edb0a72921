/*
 * Registers the /corecompanion command tree with Brigadier and turns each matched command into a
 * call on the companion services. register builds the whole tree inside a
 * CommandRegistrationCallback listener. Requirement predicates such as isPlayerSource, debugOnly
 * and canReload decide which nodes a source can see and run. Most action handlers fold their
 * arguments and defaults into one text command such as "follow 4", pass it to
 * CompanionActionService.execute, and relay the returned Result through sendActionResult. Handlers
 * that work on the companion itself look it up with CompanionManager.getFor and report "No active
 * companion found" when it is absent. Every handler returns 1 on success and 0 on failure.
 */
package com.rentaren.corecompanion.command;

import com.rentaren.corecompanion.CoreCompanionMod;
import com.rentaren.corecompanion.action.CompanionActionCatalog;
import com.rentaren.corecompanion.action.CompanionActionRegistry;
import com.rentaren.corecompanion.action.CompanionActionService;
import com.rentaren.corecompanion.action.CompanionStructureTemplates;
import com.rentaren.corecompanion.companion.CompanionCharacterSetupService;
import com.rentaren.corecompanion.companion.CompanionLostTeleportService;
import com.rentaren.corecompanion.companion.CompanionManager;
import com.rentaren.corecompanion.companion.CompanionStartMode;
import com.rentaren.corecompanion.config.CoreCompanionConfig;
import com.rentaren.corecompanion.debug.CompanionDebugService;
import com.rentaren.corecompanion.entity.CompanionEntity;
import com.rentaren.corecompanion.entity.CompanionExpression;
import com.rentaren.corecompanion.entity.HandholdRuntimeState;
import com.rentaren.corecompanion.entity.HoldBreakReason;
import com.rentaren.corecompanion.interaction.CompanionInitiatedRequestService;
import com.rentaren.corecompanion.interaction.pack.InteractionPackLoader;
import com.rentaren.corecompanion.memory.CompanionPersistentMemory;
import com.rentaren.corecompanion.ollama.CoreCompanionResponder;
import com.rentaren.corecompanion.ollama.OllamaModelPullService;
import com.rentaren.corecompanion.ollama.PromptDebugDumper;
import com.rentaren.corecompanion.planner.CompanionGoalProposalService;
import com.rentaren.corecompanion.planner.GoalType;
import com.rentaren.corecompanion.reaction.EscapeAttemptTracker;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_11560;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Static holder for the command tree and its handlers; the private constructor below keeps it from
 * being instantiated.
 */
public final class CoreCompanionCommands {

    private CoreCompanionCommands() {
    }

    /**
     * Adds a listener to CommandRegistrationCallback.EVENT and builds the tree inside that
     * listener, so the tree is built again each time the event fires. Calling register twice would
     * add two listeners that both register the same "corecompanion" root.
     */
    public static void register() {
        // Brigadier runs the executes callback of the deepest node the input matched, so a node
        // with both executes and an argument gives a default form: "action follow" runs
        // actionFollowDefault, while "action follow 8" runs actionFollowWithDistance. A requires
        // predicate hides its node and its whole subtree, so the player check on "action" covers
        // every action subcommand, and debugOnly branches add the debug gate on top. Integer
        // arguments carry ranges, such as 1 to 24 for follow distance, and out-of-range input is
        // rejected before any handler runs. Nodes without requires, such as ask, recall, setup,
        // start and request, can reach their handlers with a null player.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(class_2170.method_9247("corecompanion")
                .then(class_2170.method_9247("ask")
                        .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                        .executes(CoreCompanionCommands::ask))
                )
                .then(class_2170.method_9247("spawn")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .executes(CoreCompanionCommands::spawn)
                )
                .then(class_2170.method_9247("remove")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .executes(CoreCompanionCommands::remove)
                )
                .then(class_2170.method_9247("recall")
                        .executes(CoreCompanionCommands::recall)
                )
                .then(class_2170.method_9247("where")
                        .executes(CoreCompanionCommands::where)
                )
                .then(class_2170.method_9247("help")
                        .executes(CoreCompanionCommands::help)
                )
                .then(rememberCommandTree())
                .then(class_2170.method_9247("setup")
                        .then(class_2170.method_9247("female")
                        .executes(CoreCompanionCommands::setupFemale))
                        .then(class_2170.method_9247("femal")
                        .executes(CoreCompanionCommands::setupFemale))
                        .then(class_2170.method_9247("male")
                        .executes(CoreCompanionCommands::setupMale))
                )
                .then(class_2170.method_9247("model")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .then(class_2170.method_9247("low")
                                .executes(ctx -> setModel(ctx, "dolphin-phi")))
                        .then(class_2170.method_9247("med")
                                .executes(ctx -> setModel(ctx, "dolphin3")))
                        .then(class_2170.method_9247("high")
                                .executes(ctx -> setModel(ctx, "dolphin-mixtral")))
                )
                .then(class_2170.method_9247("start")
                        .then(class_2170.method_9247("bonded")
                        .executes(CoreCompanionCommands::startBonded))
                        .then(class_2170.method_9247("village")
                        .executes(CoreCompanionCommands::startVillage))
                )
                .then(class_2170.method_9247("carry")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .executes(CoreCompanionCommands::carry)
                )
                .then(class_2170.method_9247("request")
                        .then(class_2170.method_9247("yes").executes(CoreCompanionCommands::requestYes))
                        .then(class_2170.method_9247("no").executes(CoreCompanionCommands::requestNo))
                )
                .then(class_2170.method_9247("proposal")
                        .then(class_2170.method_9247("yes").executes(CoreCompanionCommands::proposalYes))
                        .then(class_2170.method_9247("no").executes(CoreCompanionCommands::proposalNo))
                )
                .then(class_2170.method_9247("dismount")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .executes(CoreCompanionCommands::dismount)
                )
                .then(debugOnly(class_2170.method_9247("handhold")
                        .executes(CoreCompanionCommands::handholdStatus)
                        .then(class_2170.method_9247("status")
                                .executes(CoreCompanionCommands::handholdStatus))
                        .then(class_2170.method_9247("start")
                                .executes(CoreCompanionCommands::handholdStartAuto)
                                .then(class_2170.method_9247("left")
                                        .executes(CoreCompanionCommands::handholdStartLeft))
                                .then(class_2170.method_9247("right")
                                        .executes(CoreCompanionCommands::handholdStartRight)))
                        .then(class_2170.method_9247("stop")
                                .executes(CoreCompanionCommands::handholdStop))
                        .then(handholdDebugCommand("debug"))
                ))
                .then(class_2170.method_9247("playerlead")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .executes(CoreCompanionCommands::playerLeadStatus)
                        .then(class_2170.method_9247("status")
                                .executes(CoreCompanionCommands::playerLeadStatus))
                        .then(class_2170.method_9247("attach")
                                .executes(CoreCompanionCommands::playerLeadAttach))
                        .then(class_2170.method_9247("release")
                                .executes(CoreCompanionCommands::playerLeadRelease))
                )
                .then(debugOnly(class_2170.method_9247("expression")
                        .then(class_2170.method_9244("state", StringArgumentType.word())
                                .executes(CoreCompanionCommands::expression))
                ))
                .then(debugOnly(class_2170.method_9247("debug")
                        .executes(CoreCompanionCommands::debugStatus)
                        .then(class_2170.method_9247("prompts")
                        .executes(CoreCompanionCommands::debugPrompts))
                        .then(class_2170.method_9247("baritone")
                        .executes(CoreCompanionCommands::baritoneDebug)
                        .then(class_2170.method_9247("failures")
                        .executes(CoreCompanionCommands::baritoneFailures))
                        .then(class_2170.method_9247("test")
                                .then(class_2170.method_9247("goto")
                                        .executes(CoreCompanionCommands::baritoneTestGoto))
                                .then(class_2170.method_9247("mine")
                                        .executes(CoreCompanionCommands::baritoneTestMine))
                                .then(class_2170.method_9247("build")
                                        .executes(CoreCompanionCommands::baritoneTestBuild))))
                        .then(class_2170.method_9247("assist")
                                .then(class_2170.method_9247("climbUp")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "climbUp"))))
                                .then(class_2170.method_9247("climbDown")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "climbDown"))))
                                .then(class_2170.method_9247("stepUp")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "stepUp"))))
                                .then(class_2170.method_9247("gapJump")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "gapJump"))))
                                .then(class_2170.method_9247("bridgeSneak")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "bridgeSneak"))))
                                .then(class_2170.method_9247("aim")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "aim"))))
                                .then(class_2170.method_9247("stepTypes")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "stepTypes"))))
                                .then(class_2170.method_9247("bridgeYaw")
                                        .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                        .executes(ctx -> setAssist(ctx, "bridgeYaw")))))
                        .then(class_2170.method_9247("smoothlook")
                                .then(class_2170.method_9244("value", BoolArgumentType.bool())
                                .executes(CoreCompanionCommands::setSmoothLook)))
                        .then(handholdDebugCommand("handhold"))
                ))
                .then(class_2170.method_9247("action")
                        .requires(CoreCompanionCommands::isPlayerSource)
                        .then(debugOnly(class_2170.method_9247("commands")
                        .executes(CoreCompanionCommands::actionCommands)))
                        .then(class_2170.method_9247("status")
                                .executes(CoreCompanionCommands::actionStatus))
                        .then(class_2170.method_9247("queue")
                                .executes(CoreCompanionCommands::actionQueueStatus)
                                .then(class_2170.method_9247("status")
                                        .executes(CoreCompanionCommands::actionQueueStatus))
                                .then(class_2170.method_9247("clear")
                                        .executes(CoreCompanionCommands::actionQueueClear))
                                .then(class_2170.method_9244("command", StringArgumentType.greedyString())
                                        .executes(CoreCompanionCommands::actionQueueCommand)))
                        .then(class_2170.method_9247("inventory_intent")
                                .executes(CoreCompanionCommands::actionInventoryIntentStatus)
                                .then(class_2170.method_9247("status")
                                        .executes(CoreCompanionCommands::actionInventoryIntentStatus))
                                .then(class_2170.method_9247("clear")
                                        .executes(CoreCompanionCommands::actionInventoryIntentClear))
                                .then(class_2170.method_9247("protect")
                                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionInventoryIntentProtect)))
                                .then(class_2170.method_9247("unprotect")
                                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionInventoryIntentUnprotect)))
                                .then(class_2170.method_9247("throwaway")
                                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionInventoryIntentThrowaway))))
                        .then(class_2170.method_9247("combat_mode")
                                .executes(CoreCompanionCommands::actionCombatModeStatus)
                                .then(class_2170.method_9247("passive")
                                        .executes(CoreCompanionCommands::actionCombatModePassive))
                                .then(class_2170.method_9247("defend")
                                        .executes(CoreCompanionCommands::actionCombatModeDefend))
                                .then(class_2170.method_9247("assist")
                                        .executes(CoreCompanionCommands::actionCombatModeAssist)))
                        .then(class_2170.method_9247("care_mode")
                                .executes(CoreCompanionCommands::actionCareModeStatus)
                                .then(class_2170.method_9247("passive")
                                        .executes(CoreCompanionCommands::actionCareModePassive))
                                .then(class_2170.method_9247("balanced")
                                        .executes(CoreCompanionCommands::actionCareModeBalanced))
                                .then(class_2170.method_9247("guard")
                                        .executes(CoreCompanionCommands::actionCareModeGuard))
                                .then(class_2170.method_9247("retreat")
                                        .executes(CoreCompanionCommands::actionCareModeRetreat))
                                .then(class_2170.method_9247("full")
                                        .executes(CoreCompanionCommands::actionCareModeFull)))
                        .then(class_2170.method_9247("locations")
                                .executes(CoreCompanionCommands::actionLocationsAll)
                                .then(class_2170.method_9247("base")
                                        .executes(CoreCompanionCommands::actionLocationsBase))
                                .then(class_2170.method_9247("farm")
                                        .executes(CoreCompanionCommands::actionLocationsFarm))
                                .then(class_2170.method_9247("coordinate")
                                        .executes(CoreCompanionCommands::actionLocationsCoordinate)))
                        .then(class_2170.method_9247("locate_village")
                                .executes(CoreCompanionCommands::actionLocateVillage))
                        .then(class_2170.method_9247("remember_location")
                                .then(class_2170.method_9247("base")
                                        .executes(CoreCompanionCommands::actionRememberBaseDefault)
                                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionRememberBaseNamed)))
                                .then(class_2170.method_9247("farm")
                                        .executes(CoreCompanionCommands::actionRememberFarmDefault)
                                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionRememberFarmNamed)))
                                .then(class_2170.method_9247("coordinate")
                                        .executes(CoreCompanionCommands::actionRememberCoordinateDefault)
                                        .then(class_2170.method_9244("name", StringArgumentType.word())
                                                .executes(CoreCompanionCommands::actionRememberCoordinateNamed))))
                        .then(debugOnly(class_2170.method_9247("backend")
                        .executes(CoreCompanionCommands::actionBackend)))
                        .then(class_2170.method_9247("stay")
                                .executes(CoreCompanionCommands::actionStay))
                        .then(class_2170.method_9247("follow")
                                .executes(CoreCompanionCommands::actionFollowDefault)
                                .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 24))
                                        .executes(CoreCompanionCommands::actionFollowWithDistance)))
                        .then(class_2170.method_9247("surface")
                                .executes(CoreCompanionCommands::actionSurface))
                        .then(class_2170.method_9247("sleep_routine")
                                .executes(CoreCompanionCommands::actionSleepRoutine))
                        .then(class_2170.method_9247("sort_inventory")
                                .executes(CoreCompanionCommands::actionSortInventory))
                        .then(class_2170.method_9247("deposit_items")
                                .executes(CoreCompanionCommands::actionDepositItemsDefault)
                                .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionDepositItemsNamed)
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 24))
                                                .executes(CoreCompanionCommands::actionDepositItemsNamedRadius))))
                        .then(debugOnly(class_2170.method_9247("explore")
                                .executes(CoreCompanionCommands::actionExploreDefault)
                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(4, 64))
                                        .executes(CoreCompanionCommands::actionExploreWithRadius)
                                        .then(class_2170.method_9244("stops", IntegerArgumentType.integer(1, 12))
                                                .executes(CoreCompanionCommands::actionExploreWithRadiusAndStops)))))
                        .then(debugOnly(class_2170.method_9247("collect_items")
                                .executes(CoreCompanionCommands::actionCollectItemsDefault)
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                                        .executes(CoreCompanionCommands::actionCollectItemsWithAmount)
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(CoreCompanionCommands::actionCollectItemsWithAmountAndRadius)))))
                        .then(debugOnly(class_2170.method_9247("eat")
                                .executes(CoreCompanionCommands::actionEatDefault)
                                .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionEatItem))))
                        .then(debugOnly(class_2170.method_9247("give_item")
                                .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionGiveItemDefault)
                                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                                                .executes(CoreCompanionCommands::actionGiveItemWithAmount)))))
                        .then(debugOnly(class_2170.method_9247("drop_item")
                                .then(class_2170.method_9244("item_id", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionDropItemDefault)
                                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                                                .executes(CoreCompanionCommands::actionDropItemWithAmount)))))
                        .then(class_2170.method_9247("stop")
                                .executes(CoreCompanionCommands::actionStop))
                        .then(debugOnly(class_2170.method_9247("goto")
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                .executes(CoreCompanionCommands::actionGoto)))))
                        )
                        .then(class_2170.method_9247("go_home")
                                .executes(CoreCompanionCommands::actionGoHome))
                        .then(class_2170.method_9247("go_farm")
                                .executes(CoreCompanionCommands::actionGoFarmDefault)
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionGoFarmNamed)))
                        .then(class_2170.method_9247("goto_memory")
                                .executes(CoreCompanionCommands::actionGotoMemoryDefault)
                                .then(class_2170.method_9244("name", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionGotoMemoryNamed)))
                        .then(debugOnly(class_2170.method_9247("mine")
                                .then(class_2170.method_9244("block_id", StringArgumentType.word())
                                        .executes(CoreCompanionCommands::actionMineDefault)
                                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 8))
                                                .executes(CoreCompanionCommands::actionMineWithAmount)
                                                .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 96))
                                                        .executes(CoreCompanionCommands::actionMineWithAmountAndRadius))))))
                        .then(debugOnly(class_2170.method_9247("defend")
                        .executes(CoreCompanionCommands::actionDefendDefault)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                .executes(CoreCompanionCommands::actionDefendWithRadius))))
                        .then(debugOnly(class_2170.method_9247("attack_hostiles")
                                .executes(CoreCompanionCommands::actionAttackHostilesDefault)
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 6))
                                        .executes(CoreCompanionCommands::actionAttackHostilesWithAmount)
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(CoreCompanionCommands::actionAttackHostilesWithAmountAndRadius)))))
                        .then(debugOnly(class_2170.method_9247("harvest")
                                .executes(CoreCompanionCommands::actionHarvestDefault)
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 32))
                                        .executes(CoreCompanionCommands::actionHarvestWithAmount)
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(CoreCompanionCommands::actionHarvestWithAmountAndRadius)))))
                        .then(debugOnly(class_2170.method_9247("replant")
                                .executes(CoreCompanionCommands::actionReplantDefault)
                                .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 32))
                                        .executes(CoreCompanionCommands::actionReplantWithAmount)
                                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                                                .executes(CoreCompanionCommands::actionReplantWithAmountAndRadius)))))
                        .then(debugOnly(class_2170.method_9247("place")
                                .then(class_2170.method_9244("block_id", StringArgumentType.word())
                                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                        .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                                .executes(CoreCompanionCommands::actionPlace)))))))
                        .then(debugOnly(class_2170.method_9247("preview_template")
                                .then(class_2170.method_9244("template", StringArgumentType.word())
                                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                        .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                                .executes(CoreCompanionCommands::actionPreviewTemplateDefault)
                                                                .then(class_2170.method_9244("direction", StringArgumentType.word())
                                                                        .executes(CoreCompanionCommands::actionPreviewTemplateWithDirection))))))))
                        .then(debugOnly(class_2170.method_9247("build_line")
                                .then(class_2170.method_9244("block_id", StringArgumentType.word())
                                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                        .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                                .then(class_2170.method_9244("direction", StringArgumentType.word())
                                                                        .then(class_2170.method_9244("length", IntegerArgumentType.integer(1, 16))
                                                                                .executes(CoreCompanionCommands::actionBuildLine)))))))))
                        .then(debugOnly(class_2170.method_9247("structures")
                        .executes(CoreCompanionCommands::actionStructures)))
                        .then(debugOnly(class_2170.method_9247("build_template")
                        .then(class_2170.method_9244("template", StringArgumentType.word())
                                .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                                        .executes(CoreCompanionCommands::actionBuildTemplateDefault)
                                                        .then(class_2170.method_9244("direction", StringArgumentType.word())
                                                                .executes(CoreCompanionCommands::actionBuildTemplateWithDirection))))))))
                )
                .then(class_2170.method_9247("reload")
                        .requires(CoreCompanionCommands::canReload)
                        .executes(CoreCompanionCommands::reload)
                        .then(class_2170.method_9247("packs")
                        .executes(CoreCompanionCommands::reloadPacks))
                        .then(class_2170.method_9247("templates")
                        .executes(CoreCompanionCommands::reloadTemplates)))
        ));
    }

    // Debug commands need a player source, a debug option turned on in the config, and operator rights (or the singleplayer host).
    private static LiteralArgumentBuilder<class_2168> debugOnly(
            LiteralArgumentBuilder<class_2168> command
    ) {
        // The conditions are joined with && and short-circuit from left to right, so a source
        // without a player never reaches the config or permission checks. The predicate reads the
        // live config each time it is tested rather than a value captured when the tree was built,
        // so changing the debug options changes who passes without registering the tree again.
        return command.requires(source -> isPlayerSource(source)
                && debugCommandsEnabled(source)
                && canUseDebugCommands(source));
    }

    /**
     * The singleplayer host passes even without the operator check from field_31839.method_75022.
     * Any other source depends on that check alone. canEditGlobalConfig applies the same two-way
     * test.
     */
    private static boolean canUseDebugCommands(class_2168 source) {
        return isSingleplayerHost(source)
                || class_2170.field_31839.method_75022(source.method_75037());
    }

    /**
     * All three conditions must hold: method_3724 on the server, a player on the source, and
     * method_19466 accepting a class_11560 built from that player's method_7334. The null check
     * comes before the last call, so that call is never made with a null player.
     */
    private static boolean isSingleplayerHost(class_2168 source) {
        class_3222 player = source.method_44023();
        return source.method_9211().method_3724()
                && player != null
                && source.method_9211().method_19466(new class_11560(player.method_7334()));
    }

    /**
     * A source counts as a player only when method_44023 returns one. The spawn, remove, model,
     * carry, dismount, playerlead, remember and action branches require this, and so does every
     * debugOnly branch.
     */
    private static boolean isPlayerSource(class_2168 source) {
        return source.method_44023() != null;
    }

    /**
     * Either config option being on is enough to open the debug branches to sources that also pass
     * the player and permission checks. Both options are read from the current config on every
     * check, so no cached copy can go stale.
     */
    private static boolean debugCommandsEnabled(class_2168 source) {
        return CoreCompanionMod.config().promptDebugDumpsEnabled()
                || CoreCompanionMod.config().baritonePathDebugEnabled();
    }

    /**
     * Unlike canEditGlobalConfig, this check has no singleplayer-host alternative, so reload and
     * its packs and templates subcommands depend only on the operator check.
     */
    private static boolean canReload(class_2168 source) {
        return class_2170.field_31839.method_75022(source.method_75037());
    }

    /**
     * Guards two changes that affect every player: re-running the character preset once setup is
     * complete, and switching the model tier.
     */
    private static boolean canEditGlobalConfig(class_2168 source) {
        return isSingleplayerHost(source)
                || class_2170.field_31839.method_75022(source.method_75037());
    }

    /**
     * Called once per literal, so the same watch, record and stop subtree appears both under the
     * handhold branch and under the debug branch. The bare literal prints a one-off snapshot
     * through handholdDebug. Watch and record default to 10 seconds, and an explicit seconds
     * argument is limited to 1 through 60.
     */
    private static LiteralArgumentBuilder<class_2168> handholdDebugCommand(String literal) {
        return class_2170.method_9247(literal)
                .executes(CoreCompanionCommands::handholdDebug)
                .then(class_2170.method_9247("watch")
                        .executes(CoreCompanionCommands::handholdDebugWatchDefault)
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 60))
                                .executes(CoreCompanionCommands::handholdDebugWatchSeconds)))
                .then(class_2170.method_9247("record")
                        .executes(CoreCompanionCommands::handholdDebugRecordDefault)
                        .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 60))
                                .executes(CoreCompanionCommands::handholdDebugRecordSeconds)))
                .then(class_2170.method_9247("stop")
                        .executes(CoreCompanionCommands::handholdDebugStop));
    }

    /**
     * Maps several spoken aliases onto three memory kinds. home becomes kind base with the default
     * name home; coords, waypoint and place all become coordinate; base, farm and coordinate keep
     * their own kind with an empty default name. The plan literal has no bare form and needs free
     * text after it. The whole subtree requires a player source, so rememberCommand always gets a
     * player.
     */
    private static LiteralArgumentBuilder<class_2168> rememberCommandTree() {
        return class_2170.method_9247("remember")
                .requires(CoreCompanionCommands::isPlayerSource)
                .then(rememberLocationCommand("base", "base", ""))
                .then(rememberLocationCommand("home", "base", "home"))
                .then(rememberLocationCommand("farm", "farm", ""))
                .then(rememberLocationCommand("coordinate", "coordinate", ""))
                .then(rememberLocationCommand("coords", "coordinate", ""))
                .then(rememberLocationCommand("waypoint", "coordinate", ""))
                .then(rememberLocationCommand("place", "coordinate", ""))
                .then(class_2170.method_9247("plan")
                        .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                                .executes(context -> rememberCommand(context, "plan", StringArgumentType.getString(context, "text")))));
    }

    /**
     * Produces two forms for one alias. The bare literal stores under defaultName. The greedy name
     * argument takes the rest of the line, spaces included, as the name. For example, "remember
     * farm north field" calls rememberCommand with kind farm and body "north field".
     */
    private static LiteralArgumentBuilder<class_2168> rememberLocationCommand(
            String literal,
            String kind,
            String defaultName
    ) {
        return class_2170.method_9247(literal)
                .executes(context -> rememberCommand(context, kind, defaultName))
                .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                        .executes(context -> rememberCommand(context, kind, StringArgumentType.getString(context, "name"))));
    }

    /**
     * Builds one text command from kind and body and passes it, with the caller's player, to
     * CompanionPersistentMemory.rememberIntentional. A blank or null body adds nothing. So
     * "remember base" yields "base", "remember home" yields "base home", and "remember plan dig a
     * moat" yields "plan dig a moat".
     */
    private static int rememberCommand(CommandContext<class_2168> context, String kind, String body) {
        String command = kind;
        // The body is trimmed, so stray spaces at either end of a typed name do not reach the
        // memory store. A name made only of spaces counts as blank and falls back to the bare
        // kind.
        if (body != null && !body.isBlank()) {
            command += " " + body.trim();
        }
        CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberIntentional(
                context.getSource().method_44023(),
                command
        );
        // saveIfDirty runs before the result is examined, so persistence is attempted whether or
        // not the remember call succeeded.
        CompanionPersistentMemory.saveIfDirty();
        // On failure, the service's message is wrapped as "Could not remember: <message>." and 0
        // is returned so the command counts as failed. On success, the message is shown as
        // "Memory: <message>.".
        if (!result.success()) {
            context.getSource().method_9213(class_2561.method_43470("Could not remember: " + result.message() + "."));
            return 0;
        }
        context.getSource().method_9226(() -> class_2561.method_43470("Memory: " + result.message() + "."), false);
        return 1;
    }

    /**
     * The ask node has no player requirement, so a console or other non-player source can reach
     * this method. Such a source is turned away here with a message rather than hidden by the
     * tree.
     */
    private static int ask(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // The greedy argument keeps the whole rest of the line. Trimming it catches input made
        // only of whitespace, which is then refused as empty.
        String message = StringArgumentType.getString(context, "message").trim();
        if (message.isEmpty()) {
            source.method_9213(class_2561.method_43470("Say something after /corecompanion ask."));
            return 0;
        }
        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("Only a player can talk to a companion."));
            return 0;
        }
        // CompanionLostTeleportService.handleChat gets the message first. When it returns true,
        // the message counts as handled, the responder is never called, and the command still
        // succeeds.
        if (CompanionLostTeleportService.handleChat(source.method_44023(), message)) {
            return 1;
        }
        // Otherwise the message goes to CoreCompanionResponder.ask. The command returns 1 as soon
        // as the call returns, whatever the responder later does with it.
        CoreCompanionResponder.ask(source.method_44023(), message, true);
        return 1;
    }

    /**
     * Any exception from CompanionManager.spawnFor is logged with its stack trace, reported to the
     * caller with its message, and turned into a 0 result. The success text uses the configured
     * companion name, not the name of the entity that was spawned.
     */
    private static int spawn(CommandContext<class_2168> context) {
        try {
            CompanionManager.spawnFor(context.getSource().method_44023());
            context.getSource().method_9226(() -> class_2561.method_43470("Spawned " + CoreCompanionMod.config().companionName() + "."), false);
            return 1;
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.error("Could not spawn companion.", error);
            context.getSource().method_9213(class_2561.method_43470("Could not spawn companion: " + error.getMessage()));
            return 0;
        }
    }

    /**
     * A missing companion is not an error here. When removeFor returns false, the caller still
     * gets a notice and 1 is returned. Only a thrown exception returns 0, after it has been
     * logged.
     */
    private static int remove(CommandContext<class_2168> context) {
        try {
            boolean removed = CompanionManager.removeFor(context.getSource().method_44023());
            String message = removed ? "Removed companion." : "No active companion found.";
            context.getSource().method_9226(() -> class_2561.method_43470(message), false);
            return 1;
        } catch (Exception error) {
            CoreCompanionMod.LOGGER.error("Could not remove companion.", error);
            context.getSource().method_9213(class_2561.method_43470("Could not remove companion: " + error.getMessage()));
            return 0;
        }
    }

    /**
     * The recall and where nodes have no player requirement, so the source's player may be null
     * when it is passed to CompanionActionService. Both the reply and the return value come from
     * sendActionResult.
     */
    private static int recall(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.recall(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int where(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.where(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * Works for any source. Without a player, or when the player has no companion, the text uses
     * the configured companion name.
     */
    private static int help(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        String name = CoreCompanionMod.config().companionName();
        if (player != null) {
            // When the player has an active companion, its name text from method_5476 replaces the
            // configured name, so a companion named differently from the config is named correctly
            // in the help.
            name = CompanionManager.getFor(player).map(c -> c.method_5476().getString()).orElse(name);
        }
        // The plan list and the counts in the last line are computed from GoalType and
        // CompanionActionRegistry each time help runs, so they follow any change to those sets.
        // With three goal types, for example, their display names are joined as "A, B, C" and the
        // last line says 3 plans.
        String plans = Arrays.stream(GoalType.values())
                .map(GoalType::displayName)
                .collect(Collectors.joining(", "));
        String text = "=== CoreCompanion ===\n"
                + "Talk to " + name + " in chat with plain language \u2014 she understands natural requests.\n\n"
                + "Multi-step plans you can ask for:\n  " + plans + "\n"
                + "Examples: \"get me 8 logs\", \"bring food\", \"make 16 torches\", \"build a shelter\".\n\n"
                + "Guide & follow:\n"
                + "  \"take me to base\" / \"lead me to the farm\"  (needs a saved spot)\n"
                + "  \"follow me\", \"stay here\", \"go home\"\n\n"
                + "Handy commands:\n"
                + "  /corecompanion spawn | recall | where\n"
                + "  /corecompanion action follow | stay | go_home | go_farm [name] | stop | status\n"
                + "  /corecompanion remember base|farm|coords [name]   (save where you stand)\n"
                + "  /corecompanion action locations                   (list saved spots)\n\n"
                + "She knows " + CompanionActionRegistry.entries().size()
                + " world actions and " + GoalType.values().length + " plans.";
        // The whole help is sent as a single multi-line message. The false flag is the same one
        // every feedback call in this class passes.
        context.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    private static int setupFemale(CommandContext<class_2168> context) {
        return setupCharacter(context, CoreCompanionConfig.CharacterPreset.FEMALE);
    }

    private static int setupMale(CommandContext<class_2168> context) {
        return setupCharacter(context, CoreCompanionConfig.CharacterPreset.MALE);
    }

    /**
     * Before setup is complete, any source may choose a preset. Afterwards, only sources passing
     * canEditGlobalConfig may change it. The player may be null because the setup branch has no
     * player requirement. The boolean from applyPreset becomes the 1 or 0 result, and this method
     * sends no message of its own on that path.
     */
    private static int setupCharacter(CommandContext<class_2168> context, CoreCompanionConfig.CharacterPreset preset) {
        if (CoreCompanionMod.config().characterSetupComplete() && !canEditGlobalConfig(context.getSource())) {
            context.getSource().method_9213(class_2561.method_43470("The companion preset is already configured; only operators can change it on this server."));
            return 0;
        }
        return CompanionCharacterSetupService.applyPreset(
                context.getSource().method_44023(),
                preset)
                ? 1
                : 0;
    }

    /**
     * The low, med and high literals pass the model names dolphin-phi, dolphin3 and
     * dolphin-mixtral. The permission check comes first, so a refused source changes nothing and
     * nothing is saved.
     */
    private static int setModel(CommandContext<class_2168> context, String model) {
        if (!canEditGlobalConfig(context.getSource())) {
            context.getSource().method_9213(class_2561.method_43470("Only operators can change the companion model on this server."));
            return 0;
        }
        // withInGameOptions receives every other in-game option copied from the current config, so
        // only the model name differs in the updated config.
        CoreCompanionConfig cfg = CoreCompanionMod.config();
        CoreCompanionConfig updated = cfg.withInGameOptions(
                model,
                cfg.companionName(),
                cfg.personality(),
                cfg.chatLength(),
                cfg.thinkingLevelValue(),
                cfg.temperature(),
                cfg.tokenLength()
        );
        // The new config is saved and then applied, so the stored file and the running config
        // agree before the pull for the new model is started.
        updated.save();
        CoreCompanionMod.applyConfig(updated);
        context.getSource().method_9226(() -> class_2561.method_43470(
                "Companion model set to " + model + " - it will download if needed (watch the server log)."), false);
        // The player is present here because the model branch requires a player source.
        // OllamaModelPullService.pullOnJoin is started for that player after the confirmation has
        // been sent.
        class_3222 player = context.getSource().method_44023();
        if (player != null) {
            OllamaModelPullService.pullOnJoin(player);
        }
        return 1;
    }

    /**
     * Start mode choices go straight to CompanionCharacterSetupService.applyStartMode, and its
     * boolean becomes the result. The start branch has no player requirement, and this method adds
     * no permission check of its own.
     */
    private static int startBonded(CommandContext<class_2168> context) {
        return CompanionCharacterSetupService.applyStartMode(
                context.getSource().method_44023(), CompanionStartMode.Mode.BONDED) ? 1 : 0;
    }

    private static int startVillage(CommandContext<class_2168> context) {
        return CompanionCharacterSetupService.applyStartMode(
                context.getSource().method_44023(), CompanionStartMode.Mode.VILLAGE) ? 1 : 0;
    }

    /**
     * Answers to companion-initiated requests need a player, but the request nodes do not require
     * one. A missing player returns 0 without a message because of the short-circuit before
     * accept. Otherwise the service's boolean decides the result.
     */
    private static int requestYes(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionInitiatedRequestService.accept(player) ? 1 : 0;
    }

    private static int requestNo(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionInitiatedRequestService.decline(player) ? 1 : 0;
    }

    /**
     * Same pattern as the request answers, routed to CompanionGoalProposalService instead.
     * Declining a proposal uses the matching decline call.
     */
    private static int proposalYes(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionGoalProposalService.accept(player) ? 1 : 0;
    }

    private static int proposalNo(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionGoalProposalService.decline(player) ? 1 : 0;
    }

    /**
     * Toggles the carry. If the companion is already shoulder-carried, the call stops it;
     * otherwise it asks to start. The boolean from whichever call ran becomes the result. No
     * message is sent here when it is false, so any explanation must come from the companion.
     */
    private static int carry(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    boolean success;
                    if (companion.isShoulderCarried()) {
                        success = companion.stopShoulderCarry(context.getSource().method_44023(), true);
                    } else {
                        success = companion.requestShoulderCarry(context.getSource().method_44023());
                    }
                    return success ? 1 : 0;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Only ever stops a carry. A false return from stopShoulderCarry is read as the companion not
     * being on the player's shoulders and reported that way, with a 0 result.
     */
    private static int dismount(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    if (!companion.stopShoulderCarry(context.getSource().method_44023(), true)) {
                        context.getSource().method_9213(class_2561.method_43470(companion.method_5476().getString() + " is not on your shoulders."));
                        return 0;
                    }
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * While CompanionEntity.isHandHoldingDisabledForNow is true, the status query still returns 1
     * because it only reports. startHandhold returns 0 for the same condition. The disabled check
     * also comes before the companion lookup, so no companion is needed to see that notice.
     */
    private static int handholdStatus(CommandContext<class_2168> context) {
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            context.getSource().method_9226(() -> class_2561.method_43470("Hand holding is disabled for now while it gets reworked."), false);
            return 1;
        }
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    // The phase name is lower-cased with Locale.ROOT so the output does not change
                    // with the server's locale. The contact mode goes through handholdModeName,
                    // giving for example "holding hands, phase walking, mode drag" when the phase
                    // is named WALKING.
                    String state = companion.isHoldingHands()
                            ? "holding hands, phase "
                                    + companion.getHandholdPhase().name().toLowerCase(Locale.ROOT)
                                    + ", mode "
                                    + handholdModeName(companion.getHandholdContactMode())
                            : "not holding hands";
                    context.getSource().method_9226(() -> class_2561.method_43470(companion.method_5476().getString() + " is " + state + "."), false);
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Only the left literal asks for the left hand. The bare start and the right literal both pass
     * false as preferLeftHand.
     */
    private static int handholdStartAuto(CommandContext<class_2168> context) {
        return handholdStart(context, false);
    }

    private static int handholdStartLeft(CommandContext<class_2168> context) {
        return handholdStart(context, true);
    }

    private static int handholdStartRight(CommandContext<class_2168> context) {
        return handholdStart(context, false);
    }

    /**
     * Shared by the three start variants. It finds the companion and hands it to startHandhold,
     * which does the disabled check and the start itself. Without a companion, the caller gets the
     * spawn hint and 0.
     */
    private static int handholdStart(CommandContext<class_2168> context, boolean preferLeftHand) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> startHandhold(context, companion, preferLeftHand))
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    private static int startHandhold(
            CommandContext<class_2168> context,
            CompanionEntity companion,
            boolean preferLeftHand
    ) {
        // This disabled check runs after the companion lookup, so a player with no companion sees
        // the spawn hint rather than the disabled notice.
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            context.getSource().method_9213(class_2561.method_43470("Hand holding is disabled for now while it gets reworked."));
            return 0;
        }
        // A false return from startPhysicalHandHolding is reported with the advice to stand close
        // on safe ground, and the command returns 0. On success, nothing is printed here.
        if (!companion.startPhysicalHandHolding(context.getSource().method_44023(), preferLeftHand)) {
            context.getSource().method_9213(class_2561.method_43470("Could not start hand holding. Stand close to " + companion.method_5476().getString() + " on safe ground."));
            return 0;
        }
        return 1;
    }

    /**
     * Releases with HoldBreakReason.USER. When releaseHandHolding returns false, nothing was held;
     * the caller gets an error and 0. Otherwise a confirmation names the companion whose hand was
     * released.
     */
    private static int handholdStop(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    if (!companion.releaseHandHolding(
                            context.getSource().method_44023(),
                            HoldBreakReason.USER,
                            true
                    )) {
                        context.getSource().method_9213(class_2561.method_43470(companion.method_5476().getString() + " is not holding your hand."));
                        return 0;
                    }
                    context.getSource().method_9226(() -> class_2561.method_43470("Released " + companion.method_5476().getString() + "'s hand."), false);
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * The status text comes entirely from the companion's playerLeadStatus for this player. It is
     * sent as feedback and always returns 1 once a companion is found.
     */
    private static int playerLeadStatus(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    context.getSource().method_9226(() -> class_2561.method_43470(companion.playerLeadStatus(context.getSource().method_44023())), false);
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * The boolean from requestPlayerLead becomes the result, and no message is sent from here on
     * either outcome.
     */
    private static int playerLeadAttach(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> companion.requestPlayerLead(context.getSource().method_44023()) ? 1 : 0)
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    private static int playerLeadRelease(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    // The player is read once and reused for the attachment check, the release and
                    // the escape record.
                    class_3222 player = context.getSource().method_44023();
                    // The attachment is read before releasing, so the escape record below reflects
                    // whether this player was on the lead at the moment the command ran.
                    boolean wasLeashed = companion.isPlayerLeadAttachedTo(player);
                    if (!companion.releasePlayerLead(player, true)) {
                        context.getSource().method_9213(class_2561.method_43470(companion.method_5476().getString() + " does not have a lead on you."));
                        return 0;
                    }
                    // A successful release of a lead that was attached to this player counts as a
                    // REMOVAL escape attempt. A release that returned true without a prior
                    // attachment records nothing.
                    if (wasLeashed && player != null) {
                        companion.recordEscapeAttempt(EscapeAttemptTracker.Kind.REMOVAL, player);
                    }
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Checks run in order. The state word must parse to a CompanionExpression, the cat features
     * option must be on, and then the caller needs a companion. Each failing step returns 0 with
     * its own message, so a bad word is reported even when cat features are off.
     */
    private static int expression(CommandContext<class_2168> context) {
        String rawExpression = StringArgumentType.getString(context, "state");
        CompanionExpression expression = CompanionExpression.parse(rawExpression).orElse(null);
        if (expression == null) {
            context.getSource().method_9213(class_2561.method_43470("Use neutral, happy, sad, or alert."));
            return 0;
        }
        if (!CoreCompanionMod.config().catFeaturesEnabled()) {
            context.getSource().method_9213(class_2561.method_43470("Cat ears and tail are disabled. Turn on Cat Ears & Tail in Dev Options first."));
            return 0;
        }
        return CompanionManager.getFor(context.getSource().method_44023())
                .map(companion -> {
                    companion.setCatExpression(expression);
                    context.getSource().method_9226(() -> class_2561.method_43470("Set " + companion.method_5476().getString() + "'s ears and tail to " + expression.serializedName() + "."), false);
                    return 1;
                })
                .orElseGet(() -> {
                    context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Reads the directory from PromptDebugDumper, makes it absolute, and names the two files to
     * look at. The method only reports; it sends two feedback messages and returns 1.
     */
    private static int debugPrompts(CommandContext<class_2168> context) {
        String path = PromptDebugDumper.debugDirectory().toAbsolutePath().toString();
        context.getSource().method_9226(() -> class_2561.method_43470("CoreCompanion prompt dumps are written to: " + path), false);
        context.getSource().method_9226(() -> class_2561.method_43470("Check latest_prompt.txt and latest_ollama_request.json for the most recent model call."), false);
        return 1;
    }

    /**
     * Prints the list of debug subcommands and then the same snapshot as "debug handhold",
     * returning that snapshot's result. Without a companion, the command returns 0 after the list
     * has already been shown.
     */
    private static int debugStatus(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470(
                "Debug commands: /corecompanion debug prompts, /corecompanion debug baritone, /corecompanion debug baritone failures, /corecompanion debug baritone test goto|mine|build, /corecompanion debug handhold"
        ), false);
        return handholdDebug(context);
    }

    /**
     * Reads the debug lines from the companion's path backend. An empty list is reported with the
     * backend's name instead. Otherwise each line is sent as its own chat message under a heading,
     * so two lines give three messages.
     */
    private static int baritoneDebug(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    List<String> lines = companion.getActionController().pathBackend().debugLines(companion);
                    if (lines.isEmpty()) {
                        source.method_9226(() -> class_2561.method_43470(
                                "No active Baritone debug state. Backend: "
                                        + companion.getActionController().pathBackend().name()
                                        + "."
                        ), false);
                    } else {
                        source.method_9226(() -> class_2561.method_43470("Baritone actor debug:"), false);
                        for (String line : lines) {
                            source.method_9226(() -> class_2561.method_43470(line), false);
                        }
                    }
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Same layout as baritoneDebug, but over recentFailures. The companion lookup is the only way
     * to fail, so an empty failure list still returns 1.
     */
    private static int baritoneFailures(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    List<String> failures = companion.getActionController().pathBackend().recentFailures(companion);
                    if (failures.isEmpty()) {
                        source.method_9226(() -> class_2561.method_43470(
                                "No recent Baritone actor failures recorded."
                        ), false);
                    } else {
                        source.method_9226(() -> class_2561.method_43470("Recent Baritone actor failures:"), false);
                        for (String failure : failures) {
                            source.method_9226(() -> class_2561.method_43470(failure), false);
                        }
                    }
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470(
                            "No active companion found. Use /corecompanion spawn first."
                    ));
                    return 0;
                });
    }

    /**
     * The bool argument is applied to the companion at once through setSmoothLookEnabled. The
     * reply echoes the value, for example "Smooth look = true".
     */
    private static int setSmoothLook(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        boolean value = BoolArgumentType.getBool(context, "value");
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    companion.setSmoothLookEnabled(value);
                    source.method_9226(() -> class_2561.method_43470(
                            "Smooth look = " + value + " (live; visual-only head/body/pitch panning)."
                    ), false);
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * The channel string comes from the eight literal names in register, which match the switch
     * cases one for one. A string outside them would change nothing and still be reported as set.
     */
    private static int setAssist(CommandContext<class_2168> context, String channel) {
        class_2168 source = context.getSource();
        boolean value = BoolArgumentType.getBool(context, "value");
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    switch (channel) {
                        case "climbUp" -> companion.setAssistClimbUp(value);
                        case "climbDown" -> companion.setAssistClimbDown(value);
                        case "stepUp" -> companion.setAssistStepUp(value);
                        case "gapJump" -> companion.setAssistGapJump(value);
                        case "bridgeSneak" -> companion.setAssistBridgeSneak(value);
                        case "aim" -> companion.setAssistAim(value);
                        case "stepTypes" -> companion.setAssistStepTypes(value);
                        case "bridgeYaw" -> companion.setAssistBridgeYaw(value);
                        default -> {
                        }
                    }
                    // The reply separates two kinds of setting: bridgeSneak is live, while the
                    // other channels are latched and read on the next goto or follow run.
                    source.method_9226(() -> class_2561.method_43470(
                            "Assist " + channel + " = " + value
                                    + " (bridgeSneak is live; the latched channels apply on the next goto/follow run)."
                    ), false);
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * The player is present because the test commands sit under the debugOnly debug branch, which
     * requires a player source. The target is the player's block position offset six blocks along
     * the direction from method_5735. Standing at (0, 64, 0) with that direction along positive z
     * gives (0, 64, 6). The goto then runs through the same gotoTarget call as the action goto
     * command.
     */
    private static int baritoneTestGoto(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        class_2350 facing = player.method_5735();
        class_2338 target = player.method_24515().method_10079(facing, 6);
        CompanionActionService.Result result = CompanionActionService.gotoTarget(player, target);
        return sendActionResult(context, result);
    }

    private static int baritoneTestMine(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        // Casts a ray of length 6.0 from the player. A hit counts only if it is a class_3965 and
        // its type is field_1332; any other result is rejected with a hint and 0.
        class_239 hit = player.method_5745(6.0, 0.0F, false);
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            context.getSource().method_9213(class_2561.method_43470("Look at a nearby block to run the mine parity test."));
            return 0;
        }
        class_2680 state = player.method_51469().method_8320(blockHit.method_17777());
        // An air block is refused even after a block hit, since there is nothing to mine.
        if (state.method_26215()) {
            context.getSource().method_9213(class_2561.method_43470("Look at a non-air block to run the mine parity test."));
            return 0;
        }
        // The block's registry id is looked up and put into a fixed "mine <id> 1 8" command: one
        // block within radius 8. It runs through the same execute path as the action mine command,
        // so looking at stone sends "mine minecraft:stone 1 8".
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        CompanionActionService.Result result = CompanionActionService.execute(player, "mine " + blockId + " 1 8");
        return sendActionResult(context, result);
    }

    /**
     * Starts two blocks ahead of the player along the method_5735 direction and builds a
     * three-block dirt line in that same direction, using method_15434 for the direction word.
     * Standing on (10, 64, 20) with the direction along positive x, the start is (12, 64, 20) and
     * the command is "build_line minecraft:dirt 12 64 20 <direction name> 3".
     */
    private static int baritoneTestBuild(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        class_2350 facing = player.method_5735();
        class_2338 start = player.method_24515().method_10079(facing, 2);
        String command = "build_line minecraft:dirt "
                + start.method_10263() + " "
                + start.method_10264() + " "
                + start.method_10260() + " "
                + facing.method_15434() + " 3";
        CompanionActionService.Result result = CompanionActionService.execute(player, command);
        return sendActionResult(context, result);
    }

    /**
     * Sends three lines: state flags, motion metrics with the target and the companion's position,
     * and the coarse anchor. All numbers are formatted with Locale.ROOT so decimal points stay
     * dots. Metrics use three decimals and coordinates two, so 1.23456 prints as 1.235 or as 1.23.
     */
    private static int handholdDebug(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    HandholdRuntimeState handhold = companion.getHandholdRuntimeState();
                    String mode = handholdModeName(handhold.contactMode());
                    // target and anchor are fetched for the issuing player before any message is
                    // built. Their components are printed in field_1352, field_1351, field_1350
                    // order, matching the three slots in each format.
                    class_243 target = companion.getHandHoldingTarget(source.method_44023());
                    class_243 anchor = companion.getHandHoldingCoarseAnchor(source.method_44023());
                    // The render-override flag printed on the last line is the runtime state's
                    // active flag under another label.
                    boolean ownerRenderOverrideExpected = handhold.active();
                    source.method_9226(() -> class_2561.method_43470(String.format(
                            Locale.ROOT,
                            "%s handhold: active=%s phase=%s mode=%s leftHand=%s sprint=%s recovering=%s",
                            companion.method_5476().getString(),
                            handhold.active(),
                            handhold.phase().name().toLowerCase(Locale.ROOT),
                            mode,
                            handhold.leftHanded(),
                            handhold.sprinting(),
                            handhold.recovering()
                    )), false);
                    source.method_9226(() -> class_2561.method_43470(String.format(
                            Locale.ROOT,
                            "handhold metrics: error=%.3f smoothTension=%.3f stride=%.3f target=(%.2f %.2f %.2f) pos=(%.2f %.2f %.2f)",
                            handhold.contactError(),
                            handhold.smoothedTension(),
                            handhold.strideSpeed(),
                            target.field_1352,
                            target.field_1351,
                            target.field_1350,
                            companion.method_23317(),
                            companion.method_23318(),
                            companion.method_23321()
                    )), false);
                    source.method_9226(() -> class_2561.method_43470(String.format(
                            Locale.ROOT,
                            "handhold anchor=(%.2f %.2f %.2f); owner render override expected=%s",
                            anchor.field_1352,
                            anchor.field_1351,
                            anchor.field_1350,
                            ownerRenderOverrideExpected
                    )), false);
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Without a seconds argument, both watch and record run for 10 seconds. The explicit forms
     * read a value from 1 to 60.
     */
    private static int handholdDebugWatchDefault(CommandContext<class_2168> context) {
        return startHandholdDebug(context, CompanionDebugService.HandholdDebugMode.WATCH, 10);
    }

    private static int handholdDebugWatchSeconds(CommandContext<class_2168> context) {
        return startHandholdDebug(
                context,
                CompanionDebugService.HandholdDebugMode.WATCH,
                IntegerArgumentType.getInteger(context, "seconds")
        );
    }

    private static int handholdDebugRecordDefault(CommandContext<class_2168> context) {
        return startHandholdDebug(context, CompanionDebugService.HandholdDebugMode.RECORD, 10);
    }

    private static int handholdDebugRecordSeconds(CommandContext<class_2168> context) {
        return startHandholdDebug(
                context,
                CompanionDebugService.HandholdDebugMode.RECORD,
                IntegerArgumentType.getInteger(context, "seconds")
        );
    }

    /**
     * Finds the caller's companion and passes player, companion, mode and duration to
     * CompanionDebugService.startHandhold. Success returns 1 without a message from here. Without
     * a companion, the usual spawn hint is shown.
     */
    private static int startHandholdDebug(
            CommandContext<class_2168> context,
            CompanionDebugService.HandholdDebugMode mode,
            int seconds
    ) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
                .map(companion -> {
                    CompanionDebugService.startHandhold(
                            source.method_44023(),
                            companion,
                            mode,
                            seconds
                    );
                    return 1;
                })
                .orElseGet(() -> {
                    source.method_9213(class_2561.method_43470("No active companion found. Use /corecompanion spawn first."));
                    return 0;
                });
    }

    /**
     * Stopping needs no companion. CompanionDebugService.stopHandhold is called with the player
     * alone, and a false return means no watch or record session was running.
     */
    private static int handholdDebugStop(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (CompanionDebugService.stopHandhold(source.method_44023())) {
            return 1;
        }
        source.method_9213(class_2561.method_43470("No handhold debug watch or record is running."));
        return 0;
    }

    // Maps the numeric hand-hold contact mode to a display name; unknown values count as contact.
    private static String handholdModeName(int mode) {
        // For example, CONTACT_MODE_DRAG prints drag and CONTACT_MODE_REACQUIRE prints reacquire.
        // The same names appear in both the status line and the debug snapshot.
        return switch (mode) {
            case CompanionEntity.CONTACT_MODE_DRAG -> "drag";
            case CompanionEntity.CONTACT_MODE_REACQUIRE -> "reacquire";
            default -> "contact";
        };
    }

    private static int actionCommands(CommandContext<class_2168> context) {
        // Prints the text from CompanionActionCatalog.playerHelp as a single message and always
        // returns 1.
        context.getSource().method_9226(() -> class_2561.method_43470(CompanionActionCatalog.playerHelp()), false);
        return 1;
    }

    private static int actionStatus(CommandContext<class_2168> context) {
        // status, queueStatus, clearQueue, enqueue, backendStatus, stop, recall, where and
        // gotoTarget have their own entry points on CompanionActionService. The other action
        // handlers go through the text command path of execute.
        CompanionActionService.Result result = CompanionActionService.status(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionQueueStatus(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.queueStatus(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionQueueClear(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.clearQueue(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * The whole rest of the line after "queue" is passed to enqueue, so "action queue mine
     * minecraft:stone 2" queues "mine minecraft:stone 2". Input that is exactly status or clear
     * matches those literals instead, because Brigadier prefers a matching literal over an
     * argument.
     */
    private static int actionQueueCommand(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.enqueue(
                context.getSource().method_44023(),
                StringArgumentType.getString(context, "command")
        );
        return sendActionResult(context, result);
    }

    private static int actionInventoryIntentStatus(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "status", "");
    }

    private static int actionInventoryIntentClear(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "clear", "");
    }

    private static int actionInventoryIntentProtect(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "protect", StringArgumentType.getString(context, "item_id"));
    }

    private static int actionInventoryIntentUnprotect(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "unprotect", StringArgumentType.getString(context, "item_id"));
    }

    private static int actionInventoryIntentThrowaway(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "throwaway", StringArgumentType.getString(context, "item_id"));
    }

    /**
     * Builds "inventory_intent <mode>" and adds the item only when one is given, so status and
     * clear send no trailing space. protect with minecraft:torch sends "inventory_intent protect
     * minecraft:torch".
     */
    private static int actionInventoryIntent(CommandContext<class_2168> context, String mode, String itemId) {
        String command = "inventory_intent " + mode;
        if (itemId != null && !itemId.isBlank()) {
            command += " " + itemId;
        }
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                command
        );
        return sendActionResult(context, result);
    }

    private static int actionCombatModeStatus(CommandContext<class_2168> context) {
        return actionCombatMode(context, "status");
    }

    private static int actionCombatModePassive(CommandContext<class_2168> context) {
        return actionCombatMode(context, "passive");
    }

    private static int actionCombatModeDefend(CommandContext<class_2168> context) {
        return actionCombatMode(context, "defend");
    }

    private static int actionCombatModeAssist(CommandContext<class_2168> context) {
        return actionCombatMode(context, "assist");
    }

    /**
     * The mode word comes straight from the literal that matched, and status is used for the bare
     * form. "action combat_mode defend" sends "combat_mode defend".
     */
    private static int actionCombatMode(CommandContext<class_2168> context, String mode) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "combat_mode " + mode
        );
        return sendActionResult(context, result);
    }

    private static int actionCareModeStatus(CommandContext<class_2168> context) {
        return actionCareMode(context, "status");
    }

    private static int actionCareModePassive(CommandContext<class_2168> context) {
        return actionCareMode(context, "passive");
    }

    private static int actionCareModeBalanced(CommandContext<class_2168> context) {
        return actionCareMode(context, "balanced");
    }

    private static int actionCareModeGuard(CommandContext<class_2168> context) {
        return actionCareMode(context, "guard");
    }

    private static int actionCareModeRetreat(CommandContext<class_2168> context) {
        return actionCareMode(context, "retreat");
    }

    private static int actionCareModeFull(CommandContext<class_2168> context) {
        return actionCareMode(context, "full");
    }

    /**
     * Mirrors actionCombatMode with the care_mode command word. register offers status, passive,
     * balanced, guard, retreat and full here.
     */
    private static int actionCareMode(CommandContext<class_2168> context, String mode) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "care_mode " + mode
        );
        return sendActionResult(context, result);
    }

    private static int actionLocationsAll(CommandContext<class_2168> context) {
        return actionLocations(context, "all");
    }

    private static int actionLocationsBase(CommandContext<class_2168> context) {
        return actionLocations(context, "base");
    }

    private static int actionLocationsFarm(CommandContext<class_2168> context) {
        return actionLocations(context, "farm");
    }

    private static int actionLocationsCoordinate(CommandContext<class_2168> context) {
        return actionLocations(context, "coordinate");
    }

    /**
     * The bare locations literal asks for kind all; the three literals below narrow it to base,
     * farm or coordinate.
     */
    private static int actionLocations(CommandContext<class_2168> context, String kind) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "locations " + kind
        );
        return sendActionResult(context, result);
    }

    /**
     * locate_village takes no arguments and is sent as the bare command word.
     */
    private static int actionLocateVillage(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "locate_village"
        );
        return sendActionResult(context, result);
    }

    /**
     * Default forms use the kind as the name, so "action remember_location farm" sends
     * "remember_location farm farm". Named forms take a single word, unlike the remember branch,
     * where a name may contain spaces.
     */
    private static int actionRememberBaseDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "base", "base");
    }

    private static int actionRememberBaseNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "base", StringArgumentType.getString(context, "name"));
    }

    private static int actionRememberFarmDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "farm", "farm");
    }

    private static int actionRememberFarmNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "farm", StringArgumentType.getString(context, "name"));
    }

    private static int actionRememberCoordinateDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "coordinate", "coordinate");
    }

    private static int actionRememberCoordinateNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "coordinate", StringArgumentType.getString(context, "name"));
    }

    /**
     * Goes through CompanionActionService.execute rather than
     * CompanionPersistentMemory.rememberIntentional as rememberCommand does. The result is
     * reported through sendActionResult, and nothing here calls saveIfDirty.
     */
    private static int actionRememberLocation(CommandContext<class_2168> context, String kind, String name) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "remember_location " + kind + " " + name
        );
        return sendActionResult(context, result);
    }

    private static int actionBackend(CommandContext<class_2168> context) {
        // backendStatus is reached only through the debugOnly backend node, so the player is
        // always present here.
        CompanionActionService.Result result = CompanionActionService.backendStatus(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionStay(CommandContext<class_2168> context) {
        // stay, surface, sleep_routine, sort_inventory and structures each send their command word
        // with no arguments.
        CompanionActionService.Result result = CompanionActionService.execute(context.getSource().method_44023(), "stay");
        return sendActionResult(context, result);
    }

    /**
     * The default follow distance is 4; the argument form accepts 1 to 24.
     */
    private static int actionFollowDefault(CommandContext<class_2168> context) {
        return actionFollow(context, 4);
    }

    private static int actionFollowWithDistance(CommandContext<class_2168> context) {
        return actionFollow(context, IntegerArgumentType.getInteger(context, "distance"));
    }

    /**
     * "action follow 8" sends "follow 8". The distance is already range-checked by the argument
     * type before it reaches this method.
     */
    private static int actionFollow(CommandContext<class_2168> context, int distance) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "follow " + distance
        );
        return sendActionResult(context, result);
    }

    private static int actionSurface(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(context.getSource().method_44023(), "surface");
        return sendActionResult(context, result);
    }

    private static int actionSleepRoutine(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(context.getSource().method_44023(), "sleep_routine");
        return sendActionResult(context, result);
    }

    private static int actionSortInventory(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(context.getSource().method_44023(), "sort_inventory");
        return sendActionResult(context, result);
    }

    /**
     * The default deposits "all" within radius 8. A named item keeps radius 8 unless a radius from
     * 1 to 24 is given.
     */
    private static int actionDepositItemsDefault(CommandContext<class_2168> context) {
        return actionDepositItems(context, "all", 8);
    }

    private static int actionDepositItemsNamed(CommandContext<class_2168> context) {
        return actionDepositItems(context, StringArgumentType.getString(context, "item_id"), 8);
    }

    private static int actionDepositItemsNamedRadius(CommandContext<class_2168> context) {
        return actionDepositItems(
                context,
                StringArgumentType.getString(context, "item_id"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    /**
     * Assembles "deposit_items <item> <radius>", for example "deposit_items minecraft:cobblestone
     * 12". The item word is passed through as typed.
     */
    private static int actionDepositItems(CommandContext<class_2168> context, String itemId, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "deposit_items " + itemId + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * The default explore uses radius 24 and 3 stops. The argument types limit radius to 4 to 64
     * and stops to 1 to 12.
     */
    private static int actionExploreDefault(CommandContext<class_2168> context) {
        return actionExplore(context, 24, 3);
    }

    private static int actionExploreWithRadius(CommandContext<class_2168> context) {
        return actionExplore(context, IntegerArgumentType.getInteger(context, "radius"), 3);
    }

    private static int actionExploreWithRadiusAndStops(CommandContext<class_2168> context) {
        return actionExplore(
                context,
                IntegerArgumentType.getInteger(context, "radius"),
                IntegerArgumentType.getInteger(context, "stops")
        );
    }

    /**
     * Produces "explore <radius> <stops>"; the bare form therefore sends "explore 24 3".
     */
    private static int actionExplore(CommandContext<class_2168> context, int radius, int stops) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "explore " + radius + " " + stops
        );
        return sendActionResult(context, result);
    }

    /**
     * The default collection asks for 16 items within radius 16. amount may be 1 to 64 and radius
     * 1 to 32.
     */
    private static int actionCollectItemsDefault(CommandContext<class_2168> context) {
        return actionCollectItems(context, 16, 16);
    }

    private static int actionCollectItemsWithAmount(CommandContext<class_2168> context) {
        return actionCollectItems(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionCollectItemsWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionCollectItems(
                context,
                IntegerArgumentType.getInteger(context, "amount"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionCollectItems(CommandContext<class_2168> context, int amount, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "collect_items " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Without an item id, the command is just "eat", and any choice of what to eat is left to the
     * action service.
     */
    private static int actionEatDefault(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "eat"
        );
        return sendActionResult(context, result);
    }

    private static int actionEatItem(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "eat " + StringArgumentType.getString(context, "item_id")
        );
        return sendActionResult(context, result);
    }

    /**
     * Give and drop default to one item; amount is limited to 1 to 64.
     */
    private static int actionGiveItemDefault(CommandContext<class_2168> context) {
        return actionGiveItem(context, 1);
    }

    private static int actionGiveItemWithAmount(CommandContext<class_2168> context) {
        return actionGiveItem(context, IntegerArgumentType.getInteger(context, "amount"));
    }

    /**
     * Reads item_id from the context directly, which only works from nodes below the item_id
     * argument; both give_item forms are. "give_item minecraft:bread" becomes "give_item
     * minecraft:bread 1".
     */
    private static int actionGiveItem(CommandContext<class_2168> context, int amount) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "give_item " + StringArgumentType.getString(context, "item_id") + " " + amount
        );
        return sendActionResult(context, result);
    }

    private static int actionDropItemDefault(CommandContext<class_2168> context) {
        return actionDropItem(context, 1);
    }

    private static int actionDropItemWithAmount(CommandContext<class_2168> context) {
        return actionDropItem(context, IntegerArgumentType.getInteger(context, "amount"));
    }

    /**
     * Same assembly as actionGiveItem with the drop_item command word, so the default drops one of
     * the named item.
     */
    private static int actionDropItem(CommandContext<class_2168> context, int amount) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "drop_item " + StringArgumentType.getString(context, "item_id") + " " + amount
        );
        return sendActionResult(context, result);
    }

    private static int actionStop(CommandContext<class_2168> context) {
        // Stopping uses CompanionActionService.stop directly instead of a text command.
        CompanionActionService.Result result = CompanionActionService.stop(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionGoto(CommandContext<class_2168> context) {
        // Coordinates are absolute integers with no range limit. They go to gotoTarget as a block
        // position rather than as text, so no parsing happens on the service side.
        class_2338 target = new class_2338(
                IntegerArgumentType.getInteger(context, "x"),
                IntegerArgumentType.getInteger(context, "y"),
                IntegerArgumentType.getInteger(context, "z")
        );
        CompanionActionService.Result result = CompanionActionService.gotoTarget(
                context.getSource().method_44023(),
                target
        );
        return sendActionResult(context, result);
    }

    /**
     * go_home and the bare goto_memory both target the memory named base; go_farm without a name
     * targets farm. A name given to go_farm is passed on unchanged, so "go_farm orchard" sends the
     * same "goto_memory orchard" as "goto_memory orchard".
     */
    private static int actionGoHome(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "base");
    }

    private static int actionGoFarmDefault(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "farm");
    }

    private static int actionGoFarmNamed(CommandContext<class_2168> context) {
        return actionGotoMemory(context, StringArgumentType.getString(context, "name"));
    }

    private static int actionGotoMemoryDefault(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "base");
    }

    private static int actionGotoMemoryNamed(CommandContext<class_2168> context) {
        return actionGotoMemory(context, StringArgumentType.getString(context, "name"));
    }

    private static int actionGotoMemory(CommandContext<class_2168> context, String name) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "goto_memory " + name
        );
        return sendActionResult(context, result);
    }

    /**
     * Mining defaults to 1 block within radius 24. The argument types allow 1 to 8 blocks and a
     * radius of 1 to 96.
     */
    private static int actionMineDefault(CommandContext<class_2168> context) {
        return actionMine(context, 1, 24);
    }

    private static int actionMineWithAmount(CommandContext<class_2168> context) {
        return actionMine(context, IntegerArgumentType.getInteger(context, "amount"), 24);
    }

    private static int actionMineWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionMine(
                context,
                IntegerArgumentType.getInteger(context, "amount"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionMine(CommandContext<class_2168> context, int amount, int radius) {
        // The block id is forwarded as typed, with no registry lookup here, unlike the mine test,
        // which takes its id from the registry.
        String rawBlockId = StringArgumentType.getString(context, "block_id");
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "mine " + rawBlockId + " " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Defending defaults to radius 16; an explicit radius may be 1 to 32. The command sent is
     * "defend <radius>".
     */
    private static int actionDefendDefault(CommandContext<class_2168> context) {
        return actionDefend(context, 16);
    }

    private static int actionDefendWithRadius(CommandContext<class_2168> context) {
        return actionDefend(context, IntegerArgumentType.getInteger(context, "radius"));
    }

    private static int actionDefend(CommandContext<class_2168> context, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "defend " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * attack_hostiles defaults to amount 1 within radius 16; amount may be 1 to 6 and radius 1 to
     * 32, giving for example "attack_hostiles 3 20".
     */
    private static int actionAttackHostilesDefault(CommandContext<class_2168> context) {
        return actionAttackHostiles(context, 1, 16);
    }

    private static int actionAttackHostilesWithAmount(CommandContext<class_2168> context) {
        return actionAttackHostiles(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionAttackHostilesWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionAttackHostiles(
                context,
                IntegerArgumentType.getInteger(context, "amount"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionAttackHostiles(CommandContext<class_2168> context, int amount, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "attack_hostiles " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Harvest and replant share the defaults 8 and 16 and the range 1 to 32 for both values; the
     * bare harvest form sends "harvest 8 16".
     */
    private static int actionHarvestDefault(CommandContext<class_2168> context) {
        return actionHarvest(context, 8, 16);
    }

    private static int actionHarvestWithAmount(CommandContext<class_2168> context) {
        return actionHarvest(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionHarvestWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionHarvest(
                context,
                IntegerArgumentType.getInteger(context, "amount"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionHarvest(CommandContext<class_2168> context, int amount, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "harvest " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * The replant defaults and ranges match harvest, so the bare form sends "replant 8 16".
     */
    private static int actionReplantDefault(CommandContext<class_2168> context) {
        return actionReplant(context, 8, 16);
    }

    private static int actionReplantWithAmount(CommandContext<class_2168> context) {
        return actionReplant(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionReplantWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionReplant(
                context,
                IntegerArgumentType.getInteger(context, "amount"),
                IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionReplant(CommandContext<class_2168> context, int amount, int radius) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "replant " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    private static int actionPlace(CommandContext<class_2168> context) {
        // Builds "place <block> <x> <y> <z>" from four arguments, for example "place
        // minecraft:torch 5 70 -3".
        String command = "place "
                + StringArgumentType.getString(context, "block_id") + " "
                + IntegerArgumentType.getInteger(context, "x") + " "
                + IntegerArgumentType.getInteger(context, "y") + " "
                + IntegerArgumentType.getInteger(context, "z");
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                command
        );
        return sendActionResult(context, result);
    }

    private static int actionBuildLine(CommandContext<class_2168> context) {
        // Joins six arguments in order. length is limited to 1 to 16, and the direction word is
        // passed through unchecked, so its reading is left to the action service.
        String command = "build_line "
                + StringArgumentType.getString(context, "block_id") + " "
                + IntegerArgumentType.getInteger(context, "x") + " "
                + IntegerArgumentType.getInteger(context, "y") + " "
                + IntegerArgumentType.getInteger(context, "z") + " "
                + StringArgumentType.getString(context, "direction") + " "
                + IntegerArgumentType.getInteger(context, "length");
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                command
        );
        return sendActionResult(context, result);
    }

    private static int actionPreviewTemplateDefault(CommandContext<class_2168> context) {
        return actionPreviewTemplate(context, "");
    }

    private static int actionPreviewTemplateWithDirection(CommandContext<class_2168> context) {
        return actionPreviewTemplate(context, StringArgumentType.getString(context, "direction"));
    }

    /**
     * The direction is optional. The default form passes "", and the blank check leaves the
     * command at four parts, for example "preview_template hut 0 64 0". Adding north gives
     * "preview_template hut 0 64 0 north".
     */
    private static int actionPreviewTemplate(CommandContext<class_2168> context, String direction) {
        String command = "preview_template "
                + StringArgumentType.getString(context, "template") + " "
                + IntegerArgumentType.getInteger(context, "x") + " "
                + IntegerArgumentType.getInteger(context, "y") + " "
                + IntegerArgumentType.getInteger(context, "z");
        if (direction != null && !direction.isBlank()) {
            command += " " + direction;
        }
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                command
        );
        return sendActionResult(context, result);
    }

    private static int actionStructures(CommandContext<class_2168> context) {
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                "structures"
        );
        return sendActionResult(context, result);
    }

    private static int actionBuildTemplateDefault(CommandContext<class_2168> context) {
        return actionBuildTemplate(context, "");
    }

    private static int actionBuildTemplateWithDirection(CommandContext<class_2168> context) {
        return actionBuildTemplate(context, StringArgumentType.getString(context, "direction"));
    }

    /**
     * Same assembly as actionPreviewTemplate but with the build_template command word, with the
     * direction appended only when it is not blank.
     */
    private static int actionBuildTemplate(CommandContext<class_2168> context, String direction) {
        String command = "build_template "
                + StringArgumentType.getString(context, "template") + " "
                + IntegerArgumentType.getInteger(context, "x") + " "
                + IntegerArgumentType.getInteger(context, "y") + " "
                + IntegerArgumentType.getInteger(context, "z");
        if (direction != null && !direction.isBlank()) {
            command += " " + direction;
        }
        CompanionActionService.Result result = CompanionActionService.execute(
                context.getSource().method_44023(),
                command
        );
        return sendActionResult(context, result);
    }

    /**
     * Turns a Result into chat output and a command result. Success sends the message, or "Action
     * accepted." when it is blank, and returns 1. Failure sends the message as an error and
     * returns 0, without substituting any text for a blank message.
     */
    private static int sendActionResult(CommandContext<class_2168> context, CompanionActionService.Result result) {
        if (result.success()) {
            String message = result.message().isBlank() ? "Action accepted." : result.message();
            context.getSource().method_9226(() -> class_2561.method_43470(message), false);
            return 1;
        }
        context.getSource().method_9213(class_2561.method_43470(result.message()));
        return 0;
    }

    private static int reload(CommandContext<class_2168> context) {
        // The config is reloaded before names are refreshed, so refreshConfiguredNames, given the
        // server from method_9211, runs after the new config is loaded.
        CoreCompanionMod.reloadConfig();
        CompanionManager.refreshConfiguredNames(context.getSource().method_9211());
        context.getSource().method_9226(() -> class_2561.method_43470("Reloaded CoreCompanion config."), false);
        return 1;
    }

    private static int reloadPacks(CommandContext<class_2168> context) {
        // Reloads every pack and then reads lastReport, so the summary shown comes from the report
        // read right after this reload.
        InteractionPackLoader.reloadAll();
        context.getSource().method_9226(() -> class_2561.method_43470("Reloaded companion interaction packs: "
                + InteractionPackLoader.lastReport().summary()), false);
        return 1;
    }

    private static int reloadTemplates(CommandContext<class_2168> context) {
        // Shows the text from CompanionStructureTemplates.validationReport after a heading and a
        // line break. The command returns 1 whatever the report says.
        String report = CompanionStructureTemplates.validationReport();
        context.getSource().method_9226(() -> class_2561.method_43470("Validated companion structure templates:\n" + report), false);
        return 1;
    }
}
