package fr.elnonia.core.format;

/**
 * Les couleurs des stats : paliers du vert au rouge foncé, et la couleur de l'étoile de
 * prestige (chaque centaine sa couleur, le millier en arc-en-ciel).
 */
public final class StatColors {

    /** Palette des tiers par seuils : vert, jaune, orange, rouge, rouge foncé. */
    private static final char[] TIER = {'a', 'e', '6', 'c', '4'};

    /** Couleur de prestige par centaine d'étoiles, en dessous de 1000. */
    private static final char[] PRESTIGE = {'7', 'f', '6', 'b', '2', '3', '4', 'd', '9', '5'};

    /** Arc-en-ciel à partir de 1000 étoiles, une couleur par caractère. */
    private static final char[] RAINBOW = {'c', '6', 'e', 'a', 'b', 'd', '5'};

    private StatColors() {
    }

    // --- Tiers par seuils ---

    public static char fkdr(double v) {
        // Each bound starts the next tier. An FKDR of 2.5 is yellow, 6 is red, and 10 or more is
        // dark red.
        return tier(v, 1, 3, 6, 10);
    }

    public static char wlr(double v) {
        return tier(v, 0.5, 1.5, 3, 6);
    }

    public static char bblr(double v) {
        return tier(v, 0.5, 1.5, 3, 6);
    }

    public static char winstreak(int v) {
        return tier(v, 3, 10, 25, 50);
    }

    /** Vie restante : vert dès 15, jaune dès 10, orange dès 5, sinon rouge. */
    public static char health(int hp) {
        return hp >= 15 ? 'a' : hp >= 10 ? 'e' : hp >= 5 ? '6' : 'c';
    }

    /** Latence : plus c'est bas, plus c'est vert. */
    public static char ping(int ms) {
        return tier(ms, 80, 150, 250, 400);
    }

    /**
     * Bounds must be ascending, and each is exclusive for its tier. NaN fails every comparison and
     * ends up dark red.
     */
    private static char tier(double v, double a, double b, double c, double d) {
        if (v < a) return TIER[0];
        if (v < b) return TIER[1];
        if (v < c) return TIER[2];
        if (v < d) return TIER[3];
        return TIER[4];
    }

    // --- Rang & prestige ---

    /**
     * Le rang entre crochets, coloré : VIP vert, MVP cyan, MVP++ or, YOUTUBE rouge et blanc,
     * STAFF rouge, le reste gris. Vide si pas de rang.
     */
    public static String rank(String rank) {
        // Matching is case-sensitive, so "mvp" falls through to gray.
        if (rank == null || rank.isEmpty()) return "";
        switch (rank) {
            case "VIP":
            case "VIP+":
                return "§a[" + rank + "]";
            case "MVP":
            case "MVP+":
                return "§b[" + rank + "]";
            case "MVP++":
                return "§6[MVP++]";
            case "YOUTUBE":
                return "§c[§fYOUTUBE§c]";
            case "STAFF":
                return "§c[STAFF]";
            default:
                return "§7[" + rank + "]";
        }
    }

    /**
     * L'étoile de prestige « [niveau✫] », colorée selon sa centaine, en arc-en-ciel dès 1000.
     */
    public static String star(int star) {
        String text = "[" + star + "\u272b]";
        // Clamping negatives to 0 keeps the index within 0..9 for stars below 1000. For example,
        // 456 gives index 4, which is '2'.
        if (star < 1000) return "§" + PRESTIGE[Math.max(0, star) / 100] + text;
        StringBuilder out = new StringBuilder();
        // Colors cycle per character, brackets and ✫ included. "[1234✫]" has 7 characters and uses
        // each rainbow color exactly once.
        for (int i = 0; i < text.length(); i++)
            out.append('§').append(RAINBOW[i % RAINBOW.length]).append(text.charAt(i));
        return out.toString();
    }
}
