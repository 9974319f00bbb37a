package fr.elnonia.game;

import java.lang.reflect.Method;

/**
 * A read-only link to VanillaHUD's tab animation, by reflection.
 *
 * Resolved lazily and once: without VanillaHUD, or when any piece is missing, the link is
 * disabled for the rest of the session.
 */
final class VanillaHudLink {

    private static boolean looked;
    private static Object huds;
    private static Method getTabList;
    private static Method getAnimation;
    private static Method clipFraction;

    private VanillaHudLink() {
    }

    /**
     * Synchronized so that only one thread resolves the link.
     */
    private static synchronized void look() {
        if (looked) return;
        // This is set before trying, so a failed lookup is never repeated.
        looked = true;
        try {
            final ClassLoader loader = VanillaHudLink.class.getClassLoader();
            // The class is loaded without running its static initializers.
            final Class<?> hudsClass = Class.forName("org.polyfrost.vanillahud.hud.Huds", false, loader);
            huds = hudsClass.getField("INSTANCE").get(null);
            getTabList = hudsClass.getMethod("getTabList");
            final Class<?> tab = getTabList.getReturnType();
            getAnimation = tab.getMethod("getAnimation");
            clipFraction = tab.getMethod("clipFraction");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Any missing piece disables the link.
            huds = null;
        }
    }

    /** Whether VanillaHUD is present and its tab readable. */
    static boolean available() {
        look();
        return huds != null;
    }

    /**
     * The tab's clip fraction: 0 hidden … 1 fully down. A tab that is not animating at all
     * reads as 1. Negative = the link is gone.
     */
    static float fraction() {
        look();
        if (huds == null) return -1f;
        try {
            final Object tab = getTabList.invoke(huds);
            if (tab == null) return -1f;
            final boolean animating = Boolean.TRUE.equals(getAnimation.invoke(tab));
            // A tab that is not animating is treated as fully shown.
            if (!animating) return 1f;
            final Object f = clipFraction.invoke(tab);
            // The value is clamped to 0..1, and a result that is not a Float reads as 1.
            return f instanceof Float ? Math.max(0f, Math.min(1f, (Float) f)) : 1f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // One failed call disables the link for the rest of the session. Since looked stays
            // true, it is never resolved again.
            huds = null;
            return -1f;
        }
    }
}
