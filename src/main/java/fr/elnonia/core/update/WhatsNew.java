package fr.elnonia.core.update;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * What is new in a build. An item may point at a menu page; entries with a {@code label}
 * are reported as new labels.
 */
public final class WhatsNew {

    public static final class Item {
        public final String text;   // lang key for the release-notes line
        public final String page;   // menu page to open, or null
        public final String label;  // NEW label id, or null

        // Package-private: entries are declared here only; callers read the fields.
        Item(String text, String page, String label) {
            this.text = text;
            this.page = page;
            this.label = label;
        }
    }

    /**
     * Both forVersion and newLabels hand out or walk this shared list directly, so it is wrapped
     * unmodifiable. A null page opens no menu, and a null label adds no NEW label.
     */
    private static final List<Item> V1_0_0 =
            Collections.unmodifiableList(Arrays.asList(
            new Item("whatsnew.chat_page", "CHAT", "cleaner.lobby_joins"),
            new Item("whatsnew.ranks", "TAB", "tab.ranks"),
            new Item("whatsnew.monthly", "SESSION", "session.month_toggle"),
            new Item("whatsnew.summary", "PARTY_ALERT", "alerts.summary"),
            new Item("whatsnew.menu_size", null, null),
            new Item("whatsnew.my_presets", "PRESETS", "presets.new"),
            new Item("whatsnew.card", "GENERAL", "general.profile_card"),
            new Item("whatsnew.tab_toggle", "TAB", "tab.key_mode"),
            new Item("whatsnew.update_game", "GENERAL", "general.update"),
            new Item("whatsnew.languages", "GENERAL", "general.language"),
            new Item("whatsnew.discord_link", "GENERAL", "general.discord"),
            new Item("whatsnew.tab_fix", null, null),
            new Item("whatsnew.streamer", "GENERAL", "general.streamer"),
            new Item("whatsnew.party_join", "ALERTS", "alerts.party_join"),
            new Item("whatsnew.alert_now", "ALERTS", "alerts.delay"),
            new Item("whatsnew.party_highlight", "HIGHLIGHT", "tab.highlight_party"),
            new Item("whatsnew.order", "ALERTS", "alerts.style"),
            new Item("whatsnew.rank_sort", null, null),
            new Item("whatsnew.demo", null, null),
            new Item("whatsnew.badge", null, null)));

    /**
     * Holds static data only and is never instantiated.
     */
    private WhatsNew() {}

    /**
     * The entries for a released version, or an empty list.
     */
    public static List<Item> forVersion(String version) {
        // Any 1.0.x version, e.g. "1.0.1", maps to this list. "1.0" with no trailing dot, null,
        // and every other version get an empty list.
        if (version != null && version.startsWith("1.0.")) {
            return V1_0_0;
        }
        return Collections.emptyList();
    }

    /** NEW label ids to register from the current whats-new list. */
    public static List<String> newLabels(String version) {
        // A fresh list is built on each call and keeps list order. Labels are not de-duplicated,
        // so a repeated id would appear twice.
        List<String> out = new ArrayList<>();
        for (Item i : forVersion(version)) {
            if (i.label != null) {
                out.add(i.label);
            }
        }
        return out;
    }
}
