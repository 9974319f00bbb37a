package fr.elnonia.core.session;

import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.stats.Ratios;

/**
 * Session tracker fed by chat events. No Minecraft dependencies; time is injected through
 * {@link Clock}.
 *
 * State machine:
 * <ul>
 *   <li>GameStarted -> in game; the first one starts the session clock.</li>
 *   <li>Kills and beds count only while in game.</li>
 *   <li>TeamEliminated of your own team -> loss.</li>
 *   <li>GameEnded leaves the result open until GameWon (win), the next GameStarted or
 *       leaving the game (loss).</li>
 * </ul>
 */
public final class SessionTracker {

    /** Time source, injectable for tests. */
    public interface Clock {
        long nowMillis();
    }

    /** Immutable view for the renderer. */
    public static final class Snapshot {
        public final long playedMillis;
        public final int finalKills, finalDeaths, kills, deaths, bedsBroken;
        public final int wins, losses, winstreak, bestStreak;

        Snapshot(long playedMillis, int finalKills, int finalDeaths, int kills, int deaths,
                 int bedsBroken, int wins, int losses, int winstreak, int bestStreak) {
            this.playedMillis = playedMillis;
            this.finalKills = finalKills;
            this.finalDeaths = finalDeaths;
            this.kills = kills;
            this.deaths = deaths;
            this.bedsBroken = bedsBroken;
            this.wins = wins;
            this.losses = losses;
            this.winstreak = winstreak;
            this.bestStreak = bestStreak;
        }

        public double fkdr() { return Ratios.ratio(finalKills, finalDeaths); }
    }

    private final Clock clock;

    private long startedAt;
    private int finalKills, finalDeaths, kills, deaths, bedsBroken;
    private int wins, losses, winstreak, bestStreak;

    private boolean inGame;
    private boolean eliminated;        //own final death in the current game
    //the game ended without a known result: settled by GameWon, the next GameStarted or leftGame
    private boolean awaitingResult;
    //far in the past, yet safe to subtract from the current time without overflow
    private long selfFinalAt = Long.MIN_VALUE / 2;
    //the session clock waits for the first GameStarted
    private boolean started;
    //paused -> no event is accepted at all
    private boolean paused;
    //last game activity; 0 = none yet
    private long lastGameAt;

    /** While paused, nothing is counted. */
    public boolean paused() { return paused; }
    public void setPaused(boolean on) { paused = on; }

    /** Epoch ms of the session start. */
    public long startedAt() { return startedAt; }

    /** True once the session clock is running (first GameStarted seen). */
    public boolean started() { return started; }

    /** Millis since the last game activity, 0 when nothing happened yet this session. */
    public long idleSince() {
        // 0 is the "nothing yet" marker, so a real timestamp of 0 would read as idle 0.
        return lastGameAt == 0 ? 0 : clock.nowMillis() - lastGameAt;
    }

    public SessionTracker(Clock clock) {
        this.clock = clock;
        // reset() reads the clock, so it must run after the clock is assigned.
        reset();
    }

    /** New session: all counters back to zero, clock restarts. */
    public void reset() {
        // Provisional: snapshot reports 0 played until the first GameStarted sets startedAt again.
        startedAt = clock.nowMillis();
        finalKills = finalDeaths = kills = deaths = bedsBroken = 0;
        wins = losses = winstreak = bestStreak = 0;
        inGame = eliminated = awaitingResult = false;
        lastGameAt = 0;
        // paused and selfFinalAt survive a reset; selfFinalAt is only read while eliminated is
        // true.
        started = false;
    }

    /** Feed one parsed chat event; selfName is the in-game name of the player. */
    public void accept(ChatEvent event, String selfName) {
        accept(event, selfName, null);
    }

    /**
     * Feed one parsed chat event. When ownTeam is known, only that team's elimination is a loss;
     * otherwise an elimination within 3 seconds of your own final death counts as yours.
     */
    public void accept(ChatEvent event, String selfName, String ownTeam) {
        // Null becomes empty so the later equals calls never throw.
        if (selfName == null) selfName = "";
        // Checked before the GameStarted handling, so a paused tracker never starts the session
        // clock.
        if (paused) return;
        // Lobby time before the first game is not counted as played time.
        if (event instanceof ChatEvent.GameStarted && !started) {
            started = true;
            startedAt = clock.nowMillis();
        }
        //game activity: a started or won game
        if (event instanceof ChatEvent.GameStarted || event instanceof ChatEvent.GameWon) {
            lastGameAt = clock.nowMillis();
        }
        if (event instanceof ChatEvent.GameStarted) {
            // inGame and awaitingResult are never both true, so at most one loss is added by this
            // line and the next.
            if (inGame && eliminated) lose();       //missed result of the previous game: you died, you lost
            settleAsLoss();
            inGame = true;
            eliminated = false;
        } else if (event instanceof ChatEvent.TeamEliminated) {
            String team = ((ChatEvent.TeamEliminated) event).team;
            // The team match ignores case. Without a team, an elimination more than 3000 ms after
            // your own final death is someone else's.
            boolean yours = ownTeam != null
                    ? team.equalsIgnoreCase(ownTeam)
                    : eliminated && clock.nowMillis() - selfFinalAt <= 3000L;
            // lose() clears inGame and eliminated, so a repeated elimination message adds no
            // second loss.
            if (inGame && yours) lose();
        } else if (event instanceof ChatEvent.Kill) {
            onKill((ChatEvent.Kill) event, selfName);
        } else if (event instanceof ChatEvent.BedDestroyed) {
            // Only an exact name match counts as your bed break.
            if (inGame && selfName.equals(((ChatEvent.BedDestroyed) event).breaker)) {
                bedsBroken++;
            }
        } else if (event instanceof ChatEvent.GameEnded) {
            //the result stays open until GameWon or a later settlement as a loss
            if (inGame) {
                inGame = false;
                // Set only from in-game, so a stray GameEnded outside a game leaves nothing open.
                awaitingResult = true;
            }
        } else if (event instanceof ChatEvent.GameWon) {
            //only settle games the tracker was part of
            if (inGame || awaitingResult) {
                awaitingResult = false;
                inGame = false;
                wins++;
                winstreak++;
                // bestStreak only grows; reset() is the only place it goes back to 0.
                bestStreak = Math.max(bestStreak, winstreak);
            }
        }
    }

    /**
     * The player left the game: an open result or an own final death counts as a loss; otherwise
     * the game is simply dropped.
     */
    public void leftGame() {
        if (awaitingResult) settleAsLoss();
        else if (inGame && eliminated) {
            // eliminated stays set here; the next GameStarted clears it while inGame is false.
            losses++;
            winstreak = 0;
        }
        inGame = false;
    }

    private void lose() {
        inGame = false;
        eliminated = false;
        losses++;
        winstreak = 0;
    }

    /** Close an open result as a loss. */
    private void settleAsLoss() {
        if (!awaitingResult) return;
        awaitingResult = false;
        losses++;
        winstreak = 0;
    }

    private void onKill(ChatEvent.Kill k, String self) {
        if (!inGame) return;
        // Checked independently, so an event naming the player as both killer and victim counts a
        // kill and a death.
        boolean asKiller = self.equals(k.killer);
        boolean asVictim = self.equals(k.victim);
        if (asKiller) {
            if (k.finalKill) finalKills++; else kills++;
        }
        if (asVictim) {
            if (k.finalKill) {
                finalDeaths++;
                eliminated = true;
                // Start of the 3-second window used when the own team is unknown.
                selfFinalAt = clock.nowMillis();
            } else {
                deaths++;
            }
        }
    }

    public Snapshot snapshot() {
        return new Snapshot(
                started ? clock.nowMillis() - startedAt : 0,
                finalKills, finalDeaths, kills, deaths, bedsBroken,
                wins, losses, winstreak, bestStreak);
    }
}
