/*
 * Reads a kit string of comma-separated "id" or "id:buys" entries into lines priced from a fixed
 * shop table, and totals the iron and gold the whole kit costs. SHOP is filled once by the static
 * block. parse looks each id up there, and the private constructor adds up the cost over the kept
 * lines. Blank entries are dropped silently, as are unknown ids, non-numeric counts and counts
 * outside 1..64.
 */
package fr.elnonia.core.alerts;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BuyPlan {
    public static final class Item {
        public final String id;
        public final int perBuy;
        public final int iron;
        public final int gold;

        Item(String id, int perBuy, int iron, int gold) {
            this.id = id;
            this.perBuy = perBuy;
            this.iron = iron;
            this.gold = gold;
        }
    }

    /**
     * Keyed by id, in the order add is called.
     */
    public static final Map<String, Item> SHOP = new LinkedHashMap<>();

    static {
        // Each entry gives perBuy units per buy for the listed iron and gold; wool gives 16 blocks
        // for 4 iron.
        add("wool", 16, 4, 0);
        add("stone_sword", 1, 10, 0);
        add("iron_sword", 1, 0, 7);
        add("chain_armor", 1, 24, 0);
        add("iron_armor", 1, 0, 12);
        add("shears", 1, 20, 0);
        add("pickaxe", 1, 10, 0);
        add("pick_t2", 1, 20, 0);
        add("pick_t3", 1, 20, 3);
        add("axe", 1, 10, 0);
        add("wood", 16, 0, 4);
        add("endstone", 12, 24, 0);
        add("ladder", 8, 4, 0);
        add("glass", 4, 12, 0);
        add("fireball", 1, 40, 0);
        add("tnt", 1, 0, 8);
        add("gapple", 1, 0, 3);
    }

    private static void add(String id, int perBuy, int iron, int gold) { SHOP.put(id, new Item(id, perBuy, iron, gold)); }

    public static final class Line {
        public final Item item;
        public final int buys;

        Line(Item item, int buys) {
            this.item = item;
            this.buys = buys;
        }

        /**
         * Units received for the line, e.g. wool:3 gives 16 * 3 = 48.
         */
        public int amount() { return item.perBuy * buys; }
    }

    public final List<Line> lines;
    public final int iron;
    public final int gold;

    private BuyPlan(List<Line> lines) {
        this.lines = lines;
        int i = 0;
        int g = 0;
        // Cost scales per buy, so "wool:3,iron_sword" totals 4 * 3 = 12 iron and 7 gold.
        for (Line l : lines) {
            i += l.item.iron * l.buys;
            g += l.item.gold * l.buys;
        }
        this.iron = i;
        this.gold = g;
    }

    public static BuyPlan parse(String kit) {
        List<Line> out = new ArrayList<>();
        // A null kit gives an empty plan instead of failing.
        if (kit == null) return new BuyPlan(out);
        for (String part : kit.split(",")) {
            // Locale.ROOT lowercasing lets "Wool" match "wool" whatever the default locale is.
            String p = part.trim().toLowerCase(Locale.ROOT);
            if (p.isEmpty()) continue;
            int colon = p.indexOf(':');
            // Both halves are trimmed, so "wool : 2" reads as id "wool" with 2 buys; without a
            // colon the count stays 1.
            String id = colon < 0 ? p : p.substring(0, colon).trim();
            int buys = 1;
            if (colon >= 0) {
                // A count that is not a number skips the entry rather than falling back to one
                // buy.
                try { buys = Integer.parseInt(p.substring(colon + 1).trim()); }
                catch (NumberFormatException e) { continue; }
            }
            Item item = SHOP.get(id);
            if (item == null || buys <= 0 || buys > 64) continue;
            out.add(new Line(item, buys));
        }
        return new BuyPlan(out);
    }

    public boolean isEmpty() { return lines.isEmpty(); }

    /** Preset kits, in the "id:buys,id" format that parse() reads. */
    public static final String[] DEFAULT_KITS = {
        "wool:9",
        "iron_armor,fireball:2,stone_sword,ladder,wool:3,pick_t3",
        "iron_armor,wool:6,pickaxe,shears,fireball,ladder",
        "endstone,glass:4,wool"
    };
}
