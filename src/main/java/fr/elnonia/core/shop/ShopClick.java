package fr.elnonia.core.shop;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Click rules for the bedwars item shop pages. */
public final class ShopClick {

    private ShopClick() {}

    //chest titles of the shop pages, matched exactly after trimming
    static final Set<String> TITLES = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(
                    "Quick Buy", "Blocks", "Melee", "Armor", "Tools",
                    "Ranged", "Potions", "Utility",
                    "Rotating Items", "Upgrades & Traps", "Queue a trap")));

    /** The pickup click mode. */
    static final int MODE_PICKUP = 0;

    /** Whether this screen is a shop page: in bedwars, a chest, a known title. */
    public static boolean isShop(boolean inBedwars, boolean screenIsChest, String title) {
        if (!inBedwars || !screenIsChest || title == null) return false;
        // Matching is exact and case-sensitive after trimming; any other decoration in the title
        // makes this false.
        return TITLES.contains(title.trim());
    }

    /**
     * Whether this click is handled: a left or right pickup click on an occupied chest slot with
     * an empty cursor.
     *
     * @param slot the slot index (0-based; below chestSlots = the chest part)
     * @param cursorEmpty whether the cursor carries nothing
     */
    public static boolean handles(int clickMode, int button, int slot, int chestSlots,
                           boolean slotHasItem, boolean cursorEmpty) {
        // Button 0 or 1 in pickup mode only. Slots at or past chestSlots are the player's
        // inventory and are excluded, as are empty slots and clicks with a held stack.
        return clickMode == MODE_PICKUP
                && (button == 0 || button == 1)
                && slot >= 0 && slot < chestSlots
                && slotHasItem
                && cursorEmpty;
    }
}
