package fr.elnonia.core.stats;

import java.util.Locale;

/** Human names for bedwars mode keys. */
public final class BedwarsModes {

    private BedwarsModes() {}

    /** The display name of a bedwars mode key, or null if it is not bedwars at all. */
    public static String name(String key) {
        if (key == null || key.isEmpty()) return null;
        String k = key.toUpperCase(Locale.ROOT);
        // Duel keys do not start with BEDWARS, so they are tested before the prefix check.
        if (k.startsWith("DUELS_BEDWARS")) {
            return k.contains("RUSH") ? "Bed Rush Duel" : "Bed Wars Duel";
        }
        if (!k.startsWith("BEDWARS")) return null;
        // Castle wins over any size or variant in the key.
        if (k.contains("CASTLE")) return "Castle";
        //the team layout is somewhere in the key, the dream variant is the suffix
        String size = k.contains("EIGHT_ONE") ? "Solo"
                : k.contains("EIGHT_TWO") ? "Doubles"
                : k.contains("FOUR_THREE") ? "Threes"
                : k.contains("FOUR_FOUR") ? "Fours"
                : k.contains("TWO_FOUR") ? "4v4"
                : k.contains("TWO_ONE") ? "1v1"
                : null;
        // Example: BEDWARS_FOUR_FOUR_ULTIMATE gives "Ultimate Fours"; BEDWARS_EIGHT_TWO gives "Bed
        // Wars Doubles". The key is uppercased first, so case does not matter.
        String dream = k.endsWith("_RUSH") ? "Rush"
                : k.endsWith("_ULTIMATE") ? "Ultimate"
                : k.endsWith("_LUCKY") ? "Lucky Blocks"
                : k.endsWith("_ARMED") ? "Armed"
                : k.endsWith("_VOIDLESS") ? "Voidless"
                : k.endsWith("_SWAP") ? "Swappage"
                : k.endsWith("_UNDERWORLD") ? "Underworld"
                : k.endsWith("_TOURNEY") ? "Tournament" : null;
        // Without a known size only the variant, or plain "Bed Wars", is shown.
        if (size == null) return dream == null ? "Bed Wars" : dream;
        if (dream != null) return dream + " " + size;
        return "Bed Wars " + size;
    }
}
