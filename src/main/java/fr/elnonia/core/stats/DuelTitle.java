package fr.elnonia.core.stats;

import java.util.Locale;

/** A duel prestige title (IRON IV, LEGEND I, ...), with the tier kept as a string. */
public final class DuelTitle {

    /**
     * Declaration order is the ladder: rank() uses ordinal(), so reordering changes every
     * comparison.
     */
    public enum Tier {
        //colour code, and whether the title is drawn bold
        ROOKIE('8', false), IRON('f', false), GOLD('6', false), DIAMOND('3', false),
        MASTER('2', false), LEGEND('4', true), GRANDMASTER('e', true), GODLIKE('5', true),
        CELESTIAL('b', true), DIVINE('d', true), ASCENDED('c', true);

        /** The § colour of this tier. */
        public final char color;
        /** §l next to the colour: the top tiers are rendered bold. */
        public final boolean bold;

        Tier(char color, boolean bold) {
            this.color = color;
            this.bold = bold;
        }

        public String display() {
            String n = name().toLowerCase(Locale.ROOT);
            // Example: GRANDMASTER becomes "Grandmaster".
            return Character.toUpperCase(n.charAt(0)) + n.substring(1);
        }
    }

    /** The key of the global pick across all modes. */
    public static final String ALL_MODES = "all_modes";

    /** The tier key (see Tier). */
    public String tier;
    /** The level within the tier. */
    public int level;

    public DuelTitle() {}

    public DuelTitle(String tier, int level) {
        this.tier = tier;
        this.level = level;
    }

    public Tier tierOrNull() {
        if (tier == null) return null;
        try {
            // Case-insensitive; an unknown tier gives null instead of throwing.
            return Tier.valueOf(tier.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Display name of a duel class key ("skywars" -> "SkyWars", "no_debuff" -> "NoDebuff"). */
    public static String modeName(String key) {
        // The default branch needs a non-empty key, since it reads the first character.
        if (key == null || key.isEmpty() || ALL_MODES.equals(key)) return "";
        switch (key) {
            case "no_debuff": return "NoDebuff";
            case "mega_walls": return "MegaWalls";
            case "skywars": return "SkyWars";
            case "op": return "OP";
            case "uhc": return "UHC";
            case "tnt_games": return "Bow Spleef";
            // Example: "big_team" becomes "Big team".
            default:
                //first letter capitalised, underscores become spaces
                return Character.toUpperCase(key.charAt(0)) + key.substring(1).replace('_', ' ');
        }
    }

    /**
     * The display form of the title: tier-coloured, bold for the top tiers, the mode name in
     * front when known, then tier and level in roman numerals. Empty without a known tier and a
     * positive level.
     */
    public String format(String modeKey) {
        Tier t = tierOrNull();
        if (t == null || level <= 0) return "";
        String mode = modeName(modeKey);
        // Example: LEGEND, level 3, mode "sumo" gives §4§lSumo Legend III.
        return "\u00a7" + t.color + (t.bold ? "\u00a7l" : "")
                + (mode.isEmpty() ? "" : mode + " ") + t.display() + " " + roman(level);
    }

    /** Progress through the ladder: tier major, level minor; -1 without a known tier. */
    public int rank() {
        Tier t = tierOrNull();
        // Example: IRON IV gives 1 * 100 + 4 = 104. Tiers stay apart only while level is below
        // 100.
        return t == null ? -1 : t.ordinal() * 100 + level;
    }

    /** Roman numerals, with the input clamped to 1..50. */
    static String roman(int n) {
        int[] values = {50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {"L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder out = new StringBuilder();
        // The table stops at 50, so larger input would need more symbols; 0 or less gives "I".
        // Example: 49 gives XLIX.
        int rest = Math.max(1, Math.min(50, n));
        for (int i = 0; i < values.length; i++) {
            while (rest >= values[i]) {
                out.append(symbols[i]);
                rest -= values[i];
            }
        }
        return out.toString();
    }
}
