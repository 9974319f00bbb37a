package fr.elnonia.core.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The team's Bed Wars upgrades, bought by anyone in the team, announced in chat
 * as "[TEAM] Name purchased Tier". There is at most one of each non-trap upgrade
 * at a time, so buying a tier II replaces tier I. Traps are the exception and
 * pile up (up to three); one is consumed when it is set off.
 */
public final class TeamUpgrades {

    // An optional bracketed prefix, the buyer's name, then the item bought.
    private static final Pattern PURCHASED = Pattern.compile(
            "^(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) purchased (.+?)$");
    // "... was set off!" activation for a trap.
    private static final Pattern SET_OFF = Pattern.compile("^(?:Your )?(.+?) (?:was|has been) set off!?$");
    private static final Pattern TIER = Pattern.compile("^(.+?) (I|II|III|IV|V)$");

    // The known non-trap upgrade families.
    private static final String[] UPGRADES = {"Sharpened Swords", "Reinforced Armor", "Maniac Miner",
            "Forge", "Heal Pool", "Dragon Buff", "Cushioned Boots"};
    public static final int MAX_TRAPS = 3;

    // Keyed by family, in first purchase order (traps excluded).
    private final Map<String, String> upgrades = new LinkedHashMap<>();
    // Active traps, oldest first; setting one off consumes it.
    private final List<String> traps = new ArrayList<>();

    /** Records an upgrade purchase or a trap setting off; returns whether anything changed. */
    public boolean accept(String raw) {
        // Lines over 300 characters are dropped before any stripping or regex work.
        if (raw.length() > 300) {
            return false;
        }
        // Formatting is stripped and the line trimmed first because both patterns are anchored at
        // the start and the end.
        String line = ChatText.strip(raw).trim();
        Matcher m = PURCHASED.matcher(line);
        if (m.matches()) {
            String item = m.group(2).trim();
            if (isTrap(item)) {
                // A fourth trap is ignored. The list stays as it was and the call reports no
                // change.
                if (traps.size() >= MAX_TRAPS) {
                    return false;
                }
                traps.add(item);
                return true;
            }
            String family = family(item);
            if (family == null) {
                return false;
            }
            // This replaces any earlier tier of the same family. The LinkedHashMap keeps that
            // family in its first purchase position.
            upgrades.put(family, item);
            return true;
        }
        m = SET_OFF.matcher(line);
        // Removes the oldest active trap of that name, or else the oldest trap.
        if (m.matches() && isTrap(m.group(1)) && !traps.isEmpty()) {
            // The trap name is compared case-insensitively with the queued names.
            String which = m.group(1).trim();
            for (int i = 0; i < traps.size(); i++) {
                if (traps.get(i).equalsIgnoreCase(which)) {
                    traps.remove(i);
                    return true;
                }
            }
            // The name matched no queued trap, so the oldest one is consumed instead.
            traps.remove(0);
            return true;
        }
        return false;
    }

    /** Traps announce themselves as "... Trap" or "It's A Trap!". */
    static boolean isTrap(String item) {
        String l = item.toLowerCase(Locale.ROOT);
        // Compared in lower case, so "It's A Trap!" and "it's a trap" both count.
        return l.endsWith("trap") || l.startsWith("it's a trap");
    }

    /** Family key for an upgrade line, or null if the line isn't a known upgrade. */
    static String family(String item) {
        Matcher t = TIER.matcher(item);
        // The forge test is case-sensitive ("iron forge" is not a forge). The table lookup below
        // ignores case.
        String base = t.matches() ? t.group(1) : item;
        // All forges (Iron/Golden/Emerald/Molten) are one upgrade.
        if (base.endsWith("Forge")) {
            return "Forge";
        }
        for (String u : UPGRADES) {
            if (u.equalsIgnoreCase(base)) {
                return u;
            }
        }
        return null;
    }

    /** The label with its roman tier as a number: "Sharpened Swords 2". */
    public static String shown(String item) {
        Matcher t = TIER.matcher(item);
        // "Sharpened Swords II" becomes "Sharpened Swords 2". Text without a roman suffix comes
        // back unchanged.
        return t.matches() ? t.group(1) + " " + tierOf(t.group(2)) : item;
    }

    private static int tierOf(String roman) {
        switch (roman) {
            case "I": return 1;
            case "II": return 2;
            case "III": return 3;
            case "IV": return 4;
            default: return 5;
        }
    }

    private static final String[] FORGES = {"Iron Forge", "Golden Forge", "Emerald Forge", "Molten Forge"};

    /** Tier of an upgrade line (1-based); the four forge names count as ranks 1-4. */
    public static int tier(String item) {
        String family = family(item);
        Matcher t = TIER.matcher(item);
        if ("Forge".equals(family)) {
            String base = t.matches() ? t.group(1) : item;
            for (int i = 0; i < FORGES.length; i++) {
                // "Gold Forge" is accepted as rank 2 along with "Golden Forge". Any other forge
                // name counts as rank 1.
                if (FORGES[i].equalsIgnoreCase(base) || (i == 1 && base.equalsIgnoreCase("Gold Forge"))) {
                    return i + 1;
                }
            }
            return 1;
        }
        // An upgrade with no roman suffix counts as tier 1.
        return t.matches() ? tierOf(t.group(2)) : 1;
    }

    /** The highest team buyable tier of that upgrade family. */
    public static int maxTier(String item) {
        String family = family(item);
        if (family == null) {
            return 1;
        }
        switch (family) {
            case "Reinforced Armor":
                return 4;
            case "Maniac Miner":
            case "Cushioned Boots":
                return 2;
            case "Forge":
                return 4;
            default:
                return 1;
        }
    }

    /** The upgrade name without its tier ("Sharpened Swords II" to "Sharpened Swords"). */
    public static String baseName(String item) {
        Matcher t = TIER.matcher(item);
        return t.matches() ? t.group(1) : item;
    }

    /** The upgrade family ("Sharpened Swords", "Forge", ...), or null. */
    public static String familyOf(String item) {
        return family(item);
    }

    /** The next tier's cost; -1 if unknown or maxed. */
    public static int nextCost(String item, boolean bigTeams) {
        String family = family(item);
        if (family == null) {
            return -1;
        }
        Matcher t = TIER.matcher(item);
        // The tier is 1-based, so costs[tier] is the price of the following tier. For example,
        // small-team "Reinforced Armor II" gives costs[2] = 8.
        int tier = t.matches() ? tierOf(t.group(2)) : 1;
        int[] costs;
        switch (family) {
            case "Reinforced Armor":
                costs = bigTeams ? new int[]{5, 10, 20, 30} : new int[]{2, 4, 8, 16};
                break;
            case "Maniac Miner":
                costs = bigTeams ? new int[]{4, 6} : new int[]{2, 4};
                break;
            case "Cushioned Boots":
                costs = bigTeams ? new int[]{2, 4} : new int[]{1, 2};
                break;
            case "Forge":
                costs = bigTeams ? new int[]{4, 8, 12, 16} : new int[]{2, 4, 6, 8};
                String base = t.matches() ? t.group(1) : item;
                // Forges are ranked by name, not by suffix. The names are distinct, so at most one
                // entry sets the rank.
                tier = 1;
                for (int i = 0; i < FORGES.length; i++) {
                    if (FORGES[i].equalsIgnoreCase(base) || (i == 1 && base.equalsIgnoreCase("Gold Forge"))) {
                        tier = i + 1;
                    }
                }
                break;
            default:
                return -1;
        }
        // Small-team "Iron Forge" gives costs[1] = 4. "Molten Forge" and "Reinforced Armor IV" run
        // past the end of the table and give -1.
        return tier < costs.length ? costs[tier] : -1;
    }

    public List<String> upgrades() {
        // A snapshot copy in family first-purchase order. Later purchases do not change it.
        return Collections.unmodifiableList(new ArrayList<>(upgrades.values()));
    }

    /** Active traps, oldest first. */
    public List<String> traps() {
        // A read-only view of the live list, so it reflects later purchases and activations.
        return Collections.unmodifiableList(traps);
    }

    public void reset() {
        upgrades.clear();
        traps.clear();
    }
}
