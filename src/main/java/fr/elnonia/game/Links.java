package fr.elnonia.game;

import fr.elnonia.core.config.Accent;
import fr.elnonia.core.i18n.I18n;

import java.awt.Desktop;
import java.net.URI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.event.ClickEvent;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ChatStyle;

/** Where a link click goes. */
final class Links {

    /** The community Discord invite. */
    static final String DISCORD = "https://discord.gg/EXAMPLE01";
    /** The website. */
    static final String WEBSITE = "https://mod.example";
    /** The Discord invite opened for linking, where the /link command is posted. */
    static final String DISCORD_LINK = "https://discord.gg/EXAMPLE02";

    private Links() {
    }

    /**
     * Linking is a chat command in Discord: it cannot be done from a page.
     * So the page is the channel, and the command is in the clipboard.
     */
    static void openLinkPage() {
        Minecraft mc = Minecraft.func_71410_x();
        // With no player there is no name to build the command from, but the page still opens.
        if (mc.field_71439_g != null) {
            GuiScreen.func_146275_d("/link player: "
                    + mc.field_71439_g.func_70005_c_());
            mc.field_71439_g.func_145747_a(new ChatComponentText(
                Accent.prefix() + I18n.t("link.copied",
                    mc.field_71439_g.func_70005_c_())));
        }
        open(DISCORD_LINK);
    }

    /**
     * Opens a web page by the system handler. When there is no desktop
     * browser to open, the address goes to chat as a clickable line.
     */
    static void open(String url) {
        // Only https addresses are opened, whether in the browser or as a chat link.
        if (!url.startsWith("https://")) {
            return;
        }
        try {
            // If the desktop is unsupported or browsing throws, the address goes to chat instead.
            // With no player, nothing happens.
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().browse(new URI(url));
                return;
            }
        } catch (Exception ignored) {
            // The chat line below is the fallback.
        }
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g != null) {
            // Underlined, and clicking it opens the same address.
            ChatComponentText line = new ChatComponentText(
                Accent.prefix() + "\u00A7n" + url);
            line.func_150255_a(new ChatStyle().func_150241_a(
                new ClickEvent(ClickEvent.Action.OPEN_URL, url)));
            mc.field_71439_g.func_145747_a(line);
        }
    }
}
