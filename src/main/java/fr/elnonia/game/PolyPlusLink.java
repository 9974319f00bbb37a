package fr.elnonia.game;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.client.network.NetworkPlayerInfo;

/**
 * An optional link to the PolyPlus (OneClient) badge, by reflection.
 *
 * Resolved lazily and once: without the mod, or when any piece is missing, the link is
 * off for the rest of the session and no row is badged.
 */
final class PolyPlusLink {

    /** The badge's entry point looked for; the code names no other piece of that mod. */
    private static final String BADGES = "org.polyfrost.polyplus.client.Badges";

    /** Width a badge takes in a tab row, gap included, as the Lunar icon's slot. */
    private static final int ADVANCE = 11;

    private static boolean looked;
    private static Method hasBadge;
    private static Method drawBadge;

    private PolyPlusLink() {
    }

    private static synchronized void look() {
        if (looked) return;
        // Set before trying, so a failed lookup is never repeated.
        looked = true;
        try {
            final Class<?> badges = Class.forName(BADGES, false, PolyPlusLink.class.getClassLoader());
            hasBadge = badges.getMethod("hasBadge", UUID.class);
            drawBadge = badges.getMethod("drawBadge", int.class, int.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            hasBadge = null;
        }
    }

    /** Whether this tab entry carries the badge; false without an entry (replays) or without the mod. */
    static boolean badged(NetworkPlayerInfo info) {
        look();
        if (hasBadge == null || info == null || info.func_178845_a() == null) return false;
        try {
            return Boolean.TRUE.equals(hasBadge.invoke(null, info.func_178845_a().getId()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            // One failed call turns the link off for the rest of the session.
            hasBadge = null;
            return false;
        }
    }

    static int advance() {
        return ADVANCE;
    }

    /** Draws the badge at a tab row's icon slot. */
    static void draw(int x, int y) {
        if (hasBadge == null) return;
        try {
            drawBadge.invoke(null, x, y);
        } catch (ReflectiveOperationException | RuntimeException e) {
            hasBadge = null;
        }
    }
}
