/*
 * Lists the columns a battle table can show, each with a fixed header, an alignment flag and a
 * flag that ranked() reads. Display text comes from I18n keys built from the constant name, and
 * five unmodifiable lists give each mode's default order.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.i18n.I18n;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Every value a battle-table column can show.
 *
 * <p>{@link #HP} is the player's remaining health.
 */
public enum Column {
    /**
     * Arguments are header, rightAligned, fromGame in that order; RBW_WS and WS share the header
     * "WS".
     */
    STAR("Star", false, false),
    TITLE("Title", false, false),
    NAME("Name", false, true),
    HP("HP", true, true),
    FKDR("FKDR", true, false), WLR("WLR", true, false),
    WS("WS", true, false), BBLR("BBLR", true, false),
    FINALS("Finals", true, false), WINS("Wins", true, false),
    INDEX("Index", true, false),
    KILLS("Kills", true, false), LEVEL("Level", true, false), KDR("KDR", true, false),
    GOALS("Goals", true, false),
    RBW("ELO", true, true), RBW_RANK("Rank", false, true), RBW_WLR("W/L", true, true),
    RBW_WINS("RWins", true, true), RBW_MVPS("MVPs", true, true), RBW_WS("WS", true, true),
    RBW_POS("#", true, true),
    PING("Ping", true, true),
    TAGS("Tags", false, true),
    /**
     * THREAT has fromGame true but ranked() still returns false for it.
     */
    THREAT("Threat", false, true);

    public final String header;
    public final boolean rightAligned;
    public final boolean fromGame;

    Column(String header, boolean rightAligned, boolean fromGame) {
        this.header = header;
        this.rightAligned = rightAligned;
        this.fromGame = fromGame;
    }

    /** True for game-sourced columns other than {@link #THREAT}. */
    public boolean ranked() { return fromGame && this != THREAT; }

    /** Name as shown in commands and menus. */
    public String title() {
        // The key comes from name(), so renaming a constant changes its key, for example
        // "column.FKDR".
        return I18n.t("column." + name());
    }

    /** Abbreviation printed in the table header, falling back to the title. */
    public String label() {
        String label = I18n.t("column_label." + name());
        // A result that still starts with the key prefix counts as untranslated; for HP, getting
        // "column_label.HP" back makes this return title().
        return label.startsWith("column_label.") ? title() : label;
    }

    /** The default set and order per mode. */
    public static final List<Column> BEDWARS_DEFAULT = Collections.unmodifiableList(
            Arrays.asList(STAR, NAME, HP, FKDR, WLR, WS, BBLR, TAGS));
    public static final List<Column> SKYWARS_DEFAULT = Collections.unmodifiableList(
            Arrays.asList(STAR, NAME, HP, KDR, WLR, WINS, WS, TAGS));
    public static final List<Column> DUELS_DEFAULT = Collections.unmodifiableList(
            Arrays.asList(TITLE, NAME, HP, WLR, WINS, KDR, WS, TAGS));
    /**
     * RANKED_DEFAULT is the only default without STAR or TITLE; every list includes NAME and HP
     * and ends with TAGS.
     */
    public static final List<Column> RANKED_DEFAULT = Collections.unmodifiableList(
            Arrays.asList(NAME, HP, RBW_RANK, RBW, RBW_WLR, RBW_WINS, RBW_MVPS, RBW_WS, RBW_POS, TAGS));
    public static final List<Column> BRIDGE_DEFAULT = Collections.unmodifiableList(
            Arrays.asList(TITLE, NAME, HP, WLR, WINS, GOALS, KDR, TAGS));
}
