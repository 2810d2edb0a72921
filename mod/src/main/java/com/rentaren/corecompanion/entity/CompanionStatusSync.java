/*
 * Throttles HUD status pushes for one companion. A countdown makes tick rebuild the payload once
 * every 20 calls. The payload is sent when it differs from the last one sent, or when a keepalive
 * counter runs out. An unchanged status is therefore resent every fifth rebuild, which is once per
 * 100 calls. The first call sends at once because both counters start at 0 and lastSentStatus
 * starts null.
 */
package com.rentaren.corecompanion.entity;

import com.rentaren.corecompanion.action.CompanionActionController;
import com.rentaren.corecompanion.action.CompanionCareModeService;
import com.rentaren.corecompanion.network.CompanionStatusPayload;
import com.rentaren.corecompanion.network.CoreCompanionNetworking;
import com.rentaren.corecompanion.planner.GoalTaskExecutor;

final class CompanionStatusSync {
    private final CompanionEntity companion;
    private int statusSyncTicks;
    private CompanionStatusPayload lastSentStatus;
    private int statusKeepaliveSyncs;

    CompanionStatusSync(CompanionEntity companion) {
        this.companion = companion;
    }

    void tick() {
        // With the counter at 0, pre-decrement gives -1, so the first call builds immediately.
        // After a reset to 20, the next 19 calls return early.
        if (--this.statusSyncTicks > 0) {
            return;
        }
        this.statusSyncTicks = 20;

        GoalTaskExecutor goalTaskExecutor = this.companion.getGoalTaskExecutor();
        CompanionActionController actionController = this.companion.getActionController();
        String plannerStatus = goalTaskExecutor.hudStatusLine();
        // The planner's line wins when it is not blank. Otherwise the action controller's line is
        // used.
        String job = plannerStatus.isBlank() ? actionController.hudStatusLine() : plannerStatus;
        // The queue comes from the planner only while it is running.
        String queue = goalTaskExecutor.isRunning() ? goalTaskExecutor.hudQueueLine() : actionController.hudQueueLine();
        // Only an exact "Idle" gets the care-mode label appended.
        if (job.equals("Idle")) {
            job = "Idle (" + CompanionCareModeService.hudLabel(this.companion) + ")";
        }
        CompanionStatusPayload payload = new CompanionStatusPayload(
            this.companion.method_5628(),
            job,
            queue,
            actionController.hudLastOutcomeLine(),
            this.companion.recentCompanionEventForPrompt()
        );

        // A change sends right away and resets the keepalive. Unchanged payloads count down 4, 3,
        // 2, 1 and are sent on the fifth rebuild.
        boolean changed = !payload.equals(this.lastSentStatus);
        if (!changed && --this.statusKeepaliveSyncs > 0) {
            return;
        }
        this.statusKeepaliveSyncs = 5;
        this.lastSentStatus = payload;
        CoreCompanionNetworking.sendCompanionStatus(this.companion, payload);
    }
}
