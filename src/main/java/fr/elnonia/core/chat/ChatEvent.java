package fr.elnonia.core.chat;

import java.util.Collections;
import java.util.List;

/**
 * One Bed Wars chat line, as it means something to us. Classes rather than an enum so the fields
 * travel with the event; switch by type.
 */
public abstract class ChatEvent {

    /**
     * The private constructor means only the nested classes here can extend ChatEvent, so the set
     * of event types is closed.
     */
    private ChatEvent() {}

    public static final class PlayerJoined extends ChatEvent {
        public final String name;
        /**
         * count and max come from the "(count/max)" part of the join line.
         */
        public final int count;
        public final int max;
        /**
         * Package-private constructors, so only this package builds events.
         */
        PlayerJoined(String name, int count, int max) {
            this.name = name; this.count = count; this.max = max;
        }
    }

    public static final class PlayerQuit extends ChatEvent {
        public final String name;
        PlayerQuit(String name) { this.name = name; }
    }

    public static final class GameStarted extends ChatEvent {
        /**
         * The constructor is public, so other instances can exist; compare by type, not by
         * identity with INSTANCE.
         */
        public GameStarted() {}
        public static final GameStarted INSTANCE = new GameStarted();
    }

    public static final class BedDestroyed extends ChatEvent {
        /** A team word, or "Your" for the player's own bed. */
        public final String team;
        public final String breaker;
        public final boolean ownBed;
        BedDestroyed(String team, String breaker) {
            // ownBed is set only for the exact, case-sensitive word "Your".
            this.team = team; this.breaker = breaker; this.ownBed = "Your".equals(team);
        }
    }

    public static final class Kill extends ChatEvent {
        public final String victim;
        /** Null when the line names no killer. */
        public final String killer;
        public final boolean finalKill;
        Kill(String victim, String killer, boolean finalKill) {
            this.victim = victim; this.killer = killer; this.finalKill = finalKill;
        }
    }

    public static final class TeamEliminated extends ChatEvent {
        public final String team;
        TeamEliminated(String team) { this.team = team; }
    }

    public static final class WhoList extends ChatEvent {
        public final List<String> names;
        /**
         * The view wraps the given list rather than copying it, so changes to that list would show
         * through.
         */
        WhoList(List<String> names) { this.names = Collections.unmodifiableList(names); }
    }

    public static final class GameWon extends ChatEvent {
        public GameWon() {}
        /**
         * Unlike GameStarted.INSTANCE, this instance is visible only inside the package.
         */
        static final GameWon INSTANCE = new GameWon();
    }

    /** The end-of-game summary, or the defeat banner. */
    public static final class GameEnded extends ChatEvent {
        public GameEnded() {}
        static final GameEnded INSTANCE = new GameEnded();
    }
}
