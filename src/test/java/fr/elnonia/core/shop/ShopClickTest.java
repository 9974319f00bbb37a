/*
 * Checks ShopClick.isShop and ShopClick.handles as pure functions of their arguments.
 */
package fr.elnonia.core.shop;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShopClickTest {

    @Test
    void onlyAPickupClickOnAFilledShopSlotWithAnEmptyCursorIsHandled() {
        // The title is trimmed but its case still matters, and both flags must be true.
        assertTrue(ShopClick.isShop(true, true, " Upgrades & Traps "));
        assertFalse(ShopClick.isShop(true, true, "blocks"));
        assertFalse(ShopClick.isShop(false, true, "Blocks"));
        assertFalse(ShopClick.isShop(true, false, "Blocks"));

        // Handled only when the first argument is 0, the second is 0 or 1, the slot lies in 0 to
        // size-1 and both flags are true.
        assertTrue(ShopClick.handles(0, 1, 53, 54, true, true));
        assertTrue(ShopClick.handles(0, 0, 0, 54, true, true));
        assertFalse(ShopClick.handles(0, 0, 54, 54, true, true));
        assertFalse(ShopClick.handles(0, 0, -1, 54, true, true));
        assertFalse(ShopClick.handles(0, 2, 10, 54, true, true));
        assertFalse(ShopClick.handles(1, 0, 10, 54, true, true));
        assertFalse(ShopClick.handles(0, 0, 10, 54, false, true));
        assertFalse(ShopClick.handles(0, 0, 10, 54, true, false));
    }
}
