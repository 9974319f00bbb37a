package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-match schedule of the who repoll and the alert, each counted from the first game start
 * event.
 */
public final class GamePlan {
    public enum Action { WHO, ALERT }

    /** How long after the game start the who repoll becomes due. */
    static final long WHO_DELAY_MS = 1500;

    static final long ALERT_DELAY_MS = 0;

    private long alertDelayMs = ALERT_DELAY_MS;

    static final long MIN_COMMAND_GAP_MS = 3000;

    /** How long after the game start the alert becomes due, clamped to 0..10 seconds. */
    public void alertDelay(long ms) { this.alertDelayMs = Math.max(0, Math.min(10000, ms)); }

    private long startedAt = -1;
    private boolean whoDone;
    private boolean alertDone;
    /**
     * Far in the past but halfway to the minimum, so now - lastCommandAt does not overflow and the
     * first command is allowed.
     */
    private long lastCommandAt = Long.MIN_VALUE / 2;
    /** What the pre-game tab says the lobby holds: the game start repoll's target. */
    private int expectedPlayers;

    /** The expected player count is only tracked before the game starts. */
    public void playerCount(int count) { if (startedAt < 0) expectedPlayers = count; }
    public void playerQuit() { if (startedAt < 0 && expectedPlayers > 0) expectedPlayers--; }

    /** Once per match: only the first start event counts. */
    public void gameStarted(long now) {
        if (startedAt >= 0) return;
        this.startedAt = now;
        this.alertDone = false;
        this.whoDone = false;
    }

    /** Whether a match has started and not been reset. */
    public boolean started() { return startedAt >= 0; }

    /**
     * lastCommandAt and the alert delay survive a reset, so the command gap holds across matches.
     */
    public void reset() {
        startedAt = -1;
        alertDone = false;
        whoDone = false;
        expectedPlayers = 0;
    }

    /** What is due now and not done yet; each action is emitted exactly once. */
    public List<Action> due(long now, int inTab) {
        if (startedAt < 0) return Collections.emptyList();
        List<Action> out = new ArrayList<>(2);
        if (!whoDone && now - startedAt >= WHO_DELAY_MS) {
            // Marked done even when the repoll is skipped, so it gets only one chance per match.
            whoDone = true;
            // Repoll only while the tab holds fewer players than expected, and not too soon after a command.
            if (expectedPlayers > 0 && inTab < expectedPlayers && now - lastCommandAt >= MIN_COMMAND_GAP_MS) {
                lastCommandAt = now;
                out.add(Action.WHO);
            }
        }
        // With the default delay of 0, the alert is due on the first poll after the start, before
        // the who repoll.
        if (!alertDone && now - startedAt >= alertDelayMs) {
            alertDone = true;
            out.add(Action.ALERT);
        }
        return out;
    }

    /** At most one command per MIN_COMMAND_GAP_MS. */
    public boolean mayCommand(long now) {
        // This shares lastCommandAt with the repoll in due, so each holds back the other.
        if (now - lastCommandAt < MIN_COMMAND_GAP_MS) return false;
        lastCommandAt = now;
        return true;
    }
}
