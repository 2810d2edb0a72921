/*
 * Draws a lead for each living companion within 64 blocks of the camera that reports a player
 * holder: a chain from the companion's hand to a point in front of that player's neck, plus a
 * choker and ring model around the neck. Each frame, render finds the companions and
 * renderCompanionPlayerLead computes interpolated targets. A per-companion LeadRenderState then
 * eases those targets toward the drawn positions before the choker and chain are drawn. The state
 * map is shared across frames and pruned after each pass, so smoothing survives only while a
 * companion keeps drawing a lead.
 */
package com.rentaren.corecompanion.client.render;

import com.rentaren.corecompanion.entity.CompanionEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_12249;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_630;
import net.minecraft.class_638;
import net.minecraft.class_765;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

/**
 * Draws owner-specific player leads in world space so the lead starts at the companion's hand
 * and ends at a collar ring on the holding player's neck.
 */
public final class PlayerLeadWorldRenderer {
	private static final class_2960 CHOKER_TEXTURE = class_2960.method_60655("minecraft", "textures/block/black_concrete.png");
	private static final class_2960 CHAIN_TEXTURE = class_2960.method_60655("minecraft", "textures/block/iron_block.png");
	/**
	 * Vertex pairs per pass are CHAIN_SEGMENTS + 1, so 49 points along the lead.
	 */
	private static final int CHAIN_SEGMENTS = 48;
	/**
	 * Full chain width; the perpendicular offset uses half of it, 0.0525.
	 */
	private static final float CHAIN_WIDTH = 0.105F;
	private static final double PLAYER_CHOKER_NECK_HEIGHT_FACTOR = 0.79D;
	private static final double FIRST_PERSON_CHAIN_ANCHOR_HEIGHT_FACTOR = 0.66D;
	private static final double COLLAR_RING_FORWARD_OFFSET = 0.17D;
	private static final double ANCHOR_SMOOTH_ALPHA = 0.42D;
	private static final float YAW_SMOOTH_ALPHA = 0.34F;
	/**
	 * Squared, so a jump of more than 4 blocks in either anchor skips smoothing and snaps.
	 */
	private static final double ANCHOR_RESET_DISTANCE_SQUARED = 16.0D;

	private final class_630 playerChoker;
	private final class_630 collarRing;
	/**
	 * Keyed by the companion's entity id, not the player's, so one state exists per lead.
	 */
	private final Map<Integer, LeadRenderState> leadRenderStates = new HashMap<>();

	private PlayerLeadWorldRenderer() {
		this.playerChoker = createPlayerChoker();
		this.collarRing = createCollarRing();
	}

	public static void register() {
		PlayerLeadWorldRenderer renderer = new PlayerLeadWorldRenderer();
		WorldRenderEvents.AFTER_ENTITIES.register(renderer::render);
	}

	private void render(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		class_638 world = client.field_1687;
		class_4587 matrices = context.matrices();
		class_4597 vertexConsumers = context.consumers();
		if (world == null || matrices == null || vertexConsumers == null) {
			return;
		}

		float tickDelta = client.method_61966().method_60637(true);
		class_243 cameraPos = context.worldState().field_63082.field_63078;
		// The box reaches 64 blocks each way from the camera, a 128-block cube.
		class_238 renderBox = new class_238(cameraPos, cameraPos).method_1014(64.0D);
		List<CompanionEntity> companions = world.<CompanionEntity>method_8390(
			CompanionEntity.class,
			renderBox,
			class_1309::method_5805
		);
		// With no companions nearby, every cached state is dropped, so leads seen again later
		// start from their true positions instead of easing in from stale ones.
		if (companions.isEmpty()) {
			if (!this.leadRenderStates.isEmpty()) {
				this.leadRenderStates.clear();
			}
			return;
		}

		Set<Integer> activeLeadIds = new HashSet<>();
		matrices.method_22903();
		// Shifting by the negative camera position lets every later step place geometry in plain
		// world coordinates.
		matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
		for (CompanionEntity companion : companions) {
			if (renderCompanionPlayerLead(client, world, matrices, vertexConsumers, tickDelta, companion)) {
				activeLeadIds.add(companion.method_5628());
			}
		}
		matrices.method_22909();

		// States whose companion drew nothing this frame are discarded, which keeps the map
		// bounded to active leads.
		this.leadRenderStates.keySet().removeIf(id -> !activeLeadIds.contains(id));
	}

	private boolean renderCompanionPlayerLead(
		class_310 client,
		class_638 world,
		class_4587 matrices,
		class_4597 vertexConsumers,
		float tickDelta,
		CompanionEntity companion
	) {
		int playerId = companion.getPlayerLeadOwnerId();
		// A negative owner id means no player holds this companion's lead.
		if (playerId < 0) {
			return false;
		}

		class_1297 entity = world.method_8469(playerId);
		if (!(entity instanceof class_1657 player) || !player.method_5805() || !companion.method_5805()) {
			return false;
		}

		boolean firstPersonLocalPlayer = player == client.field_1724 && client.field_1690.method_31044().method_31034();
		// The companion hand target uses the interpolated body yaw so the chain start turns
		// smoothly between ticks.
		class_243 targetCompanionHand = companion.method_30950(tickDelta)
			.method_1019(CompanionEntity.handOffset(
				lerpYaw(tickDelta, companion.field_6220, companion.method_73188()),
				companion.method_17682(),
				false,
				0.34D,
				0.04D,
				0.50D
			));
		// For a height of 1.8 the chain ends at 1.8 * 0.79 = 1.422 above the feet for others, or
		// 1.8 * 0.66 = 1.188 for the local player in first person.
		double playerAnchorHeight = player.method_17682() * (
			firstPersonLocalPlayer
				? FIRST_PERSON_CHAIN_ANCHOR_HEIGHT_FACTOR
				: PLAYER_CHOKER_NECK_HEIGHT_FACTOR
		);
		class_243 targetPlayerCenter = player.method_30950(tickDelta)
			.method_1031(0.0D, playerAnchorHeight, 0.0D);
		float targetChokerYaw = lerpYaw(tickDelta, player.field_6259, player.method_5791());
		// The ring yaw points from the neck toward the companion's hand, falling back to the
		// player's body yaw when the two are almost stacked vertically.
		float targetRingYaw = yawToward(
			targetPlayerCenter,
			targetCompanionHand,
			lerpYaw(tickDelta, player.field_6220, player.method_73188())
		);
		LeadRenderState leadState = this.leadRenderStates.computeIfAbsent(companion.method_5628(), ignored -> new LeadRenderState());
		leadState.update(playerId, targetCompanionHand, targetPlayerCenter, targetChokerYaw, targetRingYaw);

		// The chain ends at the ring, found by offsetting the smoothed neck point along the
		// smoothed ring yaw.
		class_243 playerAnchor = leadState.playerCenter.method_1019(collarRingOffset(leadState.playerRingYaw));
		int light = lightAt(world, leadState.playerCenter);
		// The choker and ring are not drawn for the local player in first person, where only the
		// chain is drawn.
		if (!firstPersonLocalPlayer) {
			renderPlayerChokerAt(matrices, vertexConsumers, light, leadState.playerCenter, leadState.playerChokerYaw, leadState.playerRingYaw);
		}
		renderChainBetween(matrices, vertexConsumers, leadState.companionHand, playerAnchor, light);
		return true;
	}

	private void renderPlayerChokerAt(class_4587 matrices, class_4597 vertexConsumers, int light, class_243 offset, float chokerYaw, float ringYaw) {
		matrices.method_22903();
		matrices.method_22904(offset.field_1352, offset.field_1351, offset.field_1350);
		// The outer push places the origin at the neck; each inner push keeps one rotation from
		// leaking into the other model.
		class_4588 vertices = vertexConsumers.method_73477(class_12249.method_75994(CHOKER_TEXTURE));

		matrices.method_22903();
		// Choker and ring rotate independently: the choker follows head yaw, the ring faces the
		// companion.
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - chokerYaw));
		this.playerChoker.method_22698(matrices, vertices, light, class_4608.field_21444);
		matrices.method_22909();

		class_4588 ringVertices = vertexConsumers.method_73477(class_12249.method_75994(CHAIN_TEXTURE));
		matrices.method_22903();
		matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - ringYaw));
		this.collarRing.method_22698(matrices, ringVertices, light, class_4608.field_21444);
		matrices.method_22909();
		matrices.method_22909();
	}

	private static class_630 createPlayerChoker() {
		class_5609 modelData = new class_5609();
		// Four thin bars form a square loop around the neck: front and back bars 9.70 long at z
		// -2.95 and 2.43, side bars 4.86 long at x -5.15 and 4.63.
		modelData.method_32111().method_32117(
			"player_choker",
			class_5606.method_32108()
				.method_32101(0, 0).method_32097(-4.85F, -0.20F, -2.95F, 9.70F, 0.46F, 0.52F)
				.method_32101(0, 2).method_32097(-4.85F, -0.20F, 2.43F, 9.70F, 0.46F, 0.52F)
				.method_32101(0, 4).method_32097(-5.15F, -0.20F, -2.43F, 0.52F, 0.46F, 4.86F)
				.method_32101(6, 4).method_32097(4.63F, -0.20F, -2.43F, 0.52F, 0.46F, 4.86F),
			class_5603.field_27701
		);
		return class_5607.method_32110(modelData, 16, 16).method_32109().method_32086("player_choker");
	}

	private static class_630 createCollarRing() {
		class_5609 modelData = new class_5609();
		// Two small boxes sit just inside the choker's bar at z -2.95, so after rotation by the
		// ring yaw they hang on the side facing the companion.
		modelData.method_32111().method_32117(
			"collar_ring",
			class_5606.method_32108()
				.method_32101(0, 0).method_32097(-0.72F, -0.36F, -2.72F, 1.44F, 1.08F, 0.34F)
				.method_32101(4, 0).method_32097(-0.30F, -0.72F, -2.90F, 0.60F, 0.72F, 0.28F),
			class_5603.field_27701
		);
		return class_5607.method_32110(modelData, 16, 16).method_32109().method_32086("collar_ring");
	}

	private static void renderChainBetween(class_4587 matrices, class_4597 vertexConsumers, class_243 start, class_243 end, int light) {
		float x = (float) (end.field_1352 - start.field_1352);
		float y = (float) (end.field_1351 - start.field_1351);
		float z = (float) (end.field_1350 - start.field_1350);
		float horizontalLengthSquared = x * x + z * z;
		float offsetX;
		float offsetZ;
		// When the ends are within 0.01 horizontally, the direction is undefined, so the width is
		// laid along x instead.
		if (horizontalLengthSquared < 1.0E-4F) {
			offsetX = CHAIN_WIDTH * 0.5F;
			offsetZ = 0.0F;
		} else {
			// Scales the inverse horizontal length by the half-width, so (offsetX, offsetZ) is
			// perpendicular to the lead; for x = 3, z = 4 the length is 5, giving 0.042 and
			// 0.0315.
			float inverseHorizontalLength = class_3532.method_48119(horizontalLengthSquared) * CHAIN_WIDTH * 0.5F;
			offsetX = z * inverseHorizontalLength;
			offsetZ = x * inverseHorizontalLength;
		}

		matrices.method_22903();
		matrices.method_22904(start.field_1352, start.field_1351, start.field_1350);
		class_4588 vertices = vertexConsumers.method_73477(class_12249.method_75981());
		Matrix4f matrix = matrices.method_23760().method_23761();

		// The second pass walks back from end to start with the side sign flipped and darker
		// shading, giving the lead a second face.
		for (int segment = 0; segment <= CHAIN_SEGMENTS; segment++) {
			renderChainSegment(vertices, matrix, x, y, z, offsetX, offsetZ, segment, false, light);
		}
		for (int segment = CHAIN_SEGMENTS; segment >= 0; segment--) {
			renderChainSegment(vertices, matrix, x, y, z, offsetX, offsetZ, segment, true, light);
		}

		matrices.method_22909();
	}

	private static void renderChainSegment(
		class_4588 vertices,
		Matrix4f matrix,
		float x,
		float y,
		float z,
		float offsetX,
		float offsetZ,
		int segment,
		boolean alternateSide,
		int light
	) {
		float progress = segment / (float) CHAIN_SEGMENTS;
		float linkX = x * progress;
		float linkY = chainY(y, progress);
		float linkZ = z * progress;
		// Links span two segments and alternate face every link; every fourth segment is a narrow,
		// dark gap: segment 4 gives width 0.45 and colour 0.16, segment 2 gives width 1.08 and
		// colour 0.52.
		int linkIndex = segment / 2;
		boolean linkFace = linkIndex % 2 == 0;
		boolean linkGap = segment % 4 == 0;
		float side = alternateSide ? -1.0F : 1.0F;
		float twist = (linkFace ? 1.0F : -1.0F) * side;
		float widthScale = linkGap ? 0.45F : 1.08F;
		// The y offset has the opposite sign on the two vertices of a pair, so the pair tilts and
		// faces twist link to link.
		float yOffset = twist * (linkGap ? 0.014F : 0.044F);
		float shade = alternateSide ? 0.78F : 1.04F;
		float red = (linkGap ? 0.16F : linkFace ? 0.86F : 0.52F) * shade;
		float green = (linkGap ? 0.16F : linkFace ? 0.86F : 0.52F) * shade;
		float blue = (linkGap ? 0.17F : linkFace ? 0.84F : 0.55F) * shade;

		vertices.method_22918(matrix, linkX - offsetX * widthScale, linkY + yOffset, linkZ + offsetZ * widthScale)
			.method_22915(red, green, blue, 1.0F)
			.method_60803(light);
		vertices.method_22918(matrix, linkX + offsetX * widthScale, linkY - yOffset, linkZ - offsetZ * widthScale)
			.method_22915(red * 0.70F, green * 0.70F, blue * 0.74F, 1.0F)
			.method_60803(light);
	}

	/**
	 * Both branches give 0 at progress 0 and y at progress 1, with the curve bending toward the
	 * lower end; for y = -2 at progress 0.5 it returns -2 + 2 * 0.25 = -1.5, and for y = 2 it
	 * returns 0.5.
	 */
	private static float chainY(float y, float progress) {
		if (y > 0.0F) {
			return y * progress * progress;
		}
		float inverse = 1.0F - progress;
		return y - y * inverse * inverse;
	}

	private static float lerpYaw(float tickDelta, float previousYaw, float yaw) {
		// The difference is wrapped before scaling, so 170 to -170 moves through 180 (20 degrees)
		// rather than 340 degrees back.
		return previousYaw + class_3532.method_15393(yaw - previousYaw) * tickDelta;
	}

	private static float yawToward(class_243 from, class_243 to, float fallbackYaw) {
		class_243 direction = to.method_1020(from);
		double horizontalLengthSquared = direction.field_1352 * direction.field_1352 + direction.field_1350 * direction.field_1350;
		if (horizontalLengthSquared < 1.0E-4D) {
			return fallbackYaw;
		}
		// A direction along +z gives 0 degrees and one along +x gives -90.
		return (float) Math.toDegrees(Math.atan2(-direction.field_1352, direction.field_1350));
	}

	private static class_243 collarRingOffset(float bodyYaw) {
		// The ring offset passes COLLAR_RING_FORWARD_OFFSET as the only nonzero distance, with
		// zero height.
		return CompanionEntity.handOffset(bodyYaw, 0.0D, false, 0.0D, COLLAR_RING_FORWARD_OFFSET, 0.0D);
	}

	private static int lightAt(class_638 world, class_243 pos) {
		class_2338 blockPos = class_2338.method_49638(pos);
		int blockLight = world.method_8314(class_1944.field_9282, blockPos);
		int skyLight = world.method_8314(class_1944.field_9284, blockPos);
		// Block and sky light at the block containing pos are packed into the single light value
		// the model and vertex calls take.
		return class_765.method_23687(blockLight, skyLight);
	}

	private static final class LeadRenderState {
		private int playerId = -1;
		private class_243 companionHand;
		private class_243 playerCenter;
		private float playerChokerYaw;
		private float playerRingYaw;

		private void update(
			int targetPlayerId,
			class_243 targetCompanionHand,
			class_243 targetPlayerCenter,
			float targetChokerYaw,
			float targetRingYaw
		) {
			// A new holder, a first use, or a jump beyond 4 blocks snaps every field straight to
			// the targets.
			if (this.playerId != targetPlayerId
				|| this.companionHand == null
				|| this.playerCenter == null
				|| this.companionHand.method_1025(targetCompanionHand) > ANCHOR_RESET_DISTANCE_SQUARED
				|| this.playerCenter.method_1025(targetPlayerCenter) > ANCHOR_RESET_DISTANCE_SQUARED
			) {
				this.playerId = targetPlayerId;
				this.companionHand = targetCompanionHand;
				this.playerCenter = targetPlayerCenter;
				this.playerChokerYaw = targetChokerYaw;
				this.playerRingYaw = targetRingYaw;
				return;
			}

			// Each frame closes 42% of the remaining gap: a 1-block gap becomes 0.58, then about
			// 0.34.
			this.companionHand = this.companionHand.method_35590(targetCompanionHand, ANCHOR_SMOOTH_ALPHA);
			this.playerCenter = this.playerCenter.method_35590(targetPlayerCenter, ANCHOR_SMOOTH_ALPHA);
			// Yaw errors are wrapped first, so current 170 with target -170 becomes +20 * 0.34,
			// giving 176.8.
			this.playerChokerYaw += class_3532.method_15393(targetChokerYaw - this.playerChokerYaw) * YAW_SMOOTH_ALPHA;
			this.playerRingYaw += class_3532.method_15393(targetRingYaw - this.playerRingYaw) * YAW_SMOOTH_ALPHA;
		}
	}
}
