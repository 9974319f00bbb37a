package fr.elnonia.core.config;

import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Ready-made overlay styles. */
public enum OverlayPreset {

    /** The default tab and chat settings. */
    CLASSIC,

    /** Just the table: no threat score, heads, row stripes or session panel, and fewer chat notes. */
    MINIMAL,

    /** Star, name, health, FKDR, WLR, WS, BBLR, index, tags and threat, sorted by threat. */
    COMPETITIVE,

    /** The card layout. */
    CARDS,

    /** Every column but goals and title. */
    EVERYTHING;

    /** Applies this overlay on top of the supplied config. */
    public void apply(LookoutConfig c) {
        // A fresh config used only as the source of default values.
        LookoutConfig d = new LookoutConfig();
        // The tab, columns, chat notes and session panel are all reset first, so switching styles
        // never keeps changes made by the previous style.
        c.resetTab();
        c.columns = new ArrayList<Column>(Column.BEDWARS_DEFAULT);
        c.chatAlerts = d.chatAlerts;
        c.chatThreats = d.chatThreats;
        c.chatNicks = d.chatNicks;
        c.chatRepeats = d.chatRepeats;
        c.chatFlags = d.chatFlags;
        c.sessionHud = d.sessionHud;

        // CLASSIC takes the default branch and keeps the reset values.
        switch (this) {
            case MINIMAL:
                c.columns = list(Column.STAR, Column.NAME, Column.FKDR, Column.TAGS);
                c.showThreat = false;
                c.showHeads = false;
                c.rowStripes = false;
                c.chatThreats = false;
                c.chatRepeats = false;
                c.sessionHud = false;
                break;
            case COMPETITIVE:
                c.columns = list(
                        Column.STAR, Column.NAME, Column.HP,
                        Column.FKDR, Column.WLR, Column.WS, Column.BBLR,
                        Column.INDEX, Column.TAGS, Column.THREAT);
                c.sort = TabModel.Sort.THREAT;
                c.showThreat = true;
                break;
            case CARDS:
                c.tabLayout = "CARDS";
                break;
            case EVERYTHING:
                // The columns follow the Column declaration order, leaving out GOALS and TITLE.
                c.columns = new ArrayList<Column>();
                for (Column col : Column.values()) {
                    if (col != Column.GOALS && col != Column.TITLE) {
                        c.columns.add(col);
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Whether the supplied config currently matches this overlay. */
    public boolean matches(LookoutConfig c) {
        // apply is run on a scratch config and the results are compared. Only columns, layout,
        // sort, threat, heads and the session panel are compared. Chat notes and row stripes are
        // not.
        LookoutConfig probe = new LookoutConfig();
        probe.columns = new ArrayList<Column>(c.columnsFor(GameMode.BEDWARS));
        apply(probe);
        return probe.columns.equals(c.columnsFor(GameMode.BEDWARS))
                && probe.tabLayout.equals(c.tabLayout)
                && probe.sort == c.sort
                && probe.showThreat == c.showThreat
                && probe.showHeads == c.showHeads
                && probe.sessionHud == c.sessionHud;
    }

    private static List<Column> list(Column... columns) {
        return new ArrayList<Column>(Arrays.asList(columns));
    }
}
