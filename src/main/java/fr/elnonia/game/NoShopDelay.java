package fr.elnonia.game;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.shop.ShopClick;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.IInventory;
import net.minecraft.inventory.Slot;
import net.minecraft.network.play.client.C0EPacketClickWindow;

/**
 * Sends clicks in a shop window straight to the server as click packets:
 * id, slot, button, mode, the slot's stack and a fresh action id.
 */
final class NoShopDelay {

    private final LookoutConfig config;
    private final LobbyReader lobby;
    private final RemoteFlags flags;

    NoShopDelay(LookoutConfig config, LobbyReader lobby, RemoteFlags flags) {
        this.config = config;
        this.lobby = lobby;
        this.flags = flags;
    }

    /**
     * Sends a click on the open shop window as a click packet. Clicks that
     * {@link ShopClick#handles} does not accept are declined.
     *
     * @return whether the click was sent
     */
    boolean windowClick(int windowId, int slotId, int button, int mode) {
        // Both the local setting and the remote flag are needed. Otherwise nothing is sent.
        if (!config.noShopDelay || !flags.allowed("no_shop_delay")) {
            return false;
        }
        Minecraft mc = Minecraft.func_71410_x();
        EntityPlayerSP player = mc.field_71439_g;
        if (player == null || mc.func_147114_u() == null) {
            return false;
        }
        Container container = player.field_71070_bA;
        // Only a chest container whose id matches the clicked window is considered.
        if (!(container instanceof ContainerChest) || container.field_75152_c != windowId) {
            return false;
        }
        IInventory chest = ((ContainerChest) container).func_85151_d();
        // ShopClick.isShop judges the title with formatting stripped, or null when there is none.
        String title = chest.func_145748_c_() == null
            ? null : ChatText.strip(chest.func_145748_c_().func_150260_c());
        if (!ShopClick.isShop(lobby.inBedwars(), true, title)) {
            return false;
        }
        // Negative and past-the-end slot ids are declined before func_75139_a is called.
        if (slotId < 0 || slotId >= container.field_75151_b.size()) {
            return false;
        }
        Slot slot = container.func_75139_a(slotId);
        boolean cursorEmpty = player.field_71071_by.func_70445_o() == null;
        if (!ShopClick.handles(mode, button, slotId, chest.func_70302_i_(),
                slot.func_75216_d(), cursorEmpty)) {
            return false;
        }
        // Nothing here applies the click to the local container; only the packet goes out.
        short action = container.func_75136_a(player.field_71071_by);
        mc.func_147114_u().func_147297_a(new C0EPacketClickWindow(windowId, slotId,
            button, mode, slot.func_75211_c().func_77946_l(), action));
        return true;
    }
}
