package fr.elnonia.core.nick;

import java.util.UUID;

/**
 * Decides whether a tab-list entry is a nicked player or a normal one, from a Hypixel lookup and
 * a Mojang username lookup. Uses no Minecraft types.
 */
public final class NickDetector {

    /** What the Mojang lookup says about one username, before comparing it to the tab entry. */
    public static final class MojangCheck {
        /** Whether the username is currently registered by some account. */
        public final boolean exists;
        /** That account's uuid. */
        public final UUID uuid;

        public MojangCheck(boolean exists, UUID uuid) {
            this.exists = exists;
            this.uuid = uuid;
        }
    }

    /** The detector's conclusion for one username. */
    public enum Verdict {
        /** Not enough data: show nothing rather than guess. */
        UNKNOWN,
        NOT_NICKED,
        NICKED
    }

    /**
     * The decision table. Hypixel's answer wins whenever there is one; otherwise the name counts
     * as not nicked only when Mojang knows it under the same uuid as the tab entry.
     *
     * @param hypixelNotFound true / false, or null when Hypixel gave no answer
     * @param mojang the Mojang lookup, or null if it failed
     */
    public Verdict verdict(UUID tabUuid, Boolean hypixelNotFound, MojangCheck mojang) {
        // Any Hypixel answer, true or false, settles the verdict; Mojang is consulted only when
        // this is null.
        if (hypixelNotFound != null) {
            return hypixelNotFound ? Verdict.NICKED : Verdict.NOT_NICKED;
        }
        if (mojang == null) {
            return Verdict.UNKNOWN;
        }
        // A name with no account, or one owned by another uuid than the tab entry, means the entry
        // is not using its own name. tabUuid must be non-null to reach this line.
        boolean notOwnName = !mojang.exists || !tabUuid.equals(mojang.uuid);
        return notOwnName ? Verdict.NICKED : Verdict.NOT_NICKED;
    }

    /** NPCs show up in the tab list with a version 2 uuid. */
    public static boolean isNpc(UUID tabUuid) {
        // Only the uuid's version field is checked; any version 2 uuid counts as an NPC.
        return tabUuid.version() == 2;
    }
}
