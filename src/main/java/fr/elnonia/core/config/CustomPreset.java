package fr.elnonia.core.config;

import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved preset: a captured snapshot of the design half of the settings,
 * kept on this machine: the tab columns (per mode), sort, layout, decorations,
 * transparency and corner rounding, the party tab shape, the highlights, and
 * the HUD and chat toggles. Applying one overwrites all of these together.
 *
 * There are up to {@value #MAX_PRESETS} presets, named by the player. Each column list
 * is nullable so captures that leave a mode out still work.
 */
public final class CustomPreset {

    /** The longest name a preset keeps. */
    public static final int MAX_NAME = 20;

    /** How many presets can be kept. */
    public static final int MAX_PRESETS = 10;

    /** The preset's name, up to {@value #MAX_NAME} readable characters. */
    public String name = "";

    /**
     * A null list means the stored preset left that mode out, and apply then keeps the live list.
     */
    List<Column> columns;
    List<Column> skywarsColumns;
    List<Column> duelsColumns;
    List<Column> bridgeColumns;
    TabModel.Sort sort;
    String tabLayout;
    boolean showThreat;
    boolean showHeads;
    boolean rowStripes;
    String partyRows;
    int tabOpacity;
    int cornerRadius;
    boolean highlightSelf;
    boolean highlightTeam;
    boolean highlightParty;
    boolean sessionHud;
    boolean chatAlerts;
    boolean chatThreats;
    boolean chatNicks;
    boolean chatRepeats;
    boolean chatFlags;

    /**
     * Package-private. Outside this package presets are made through capture.
     */
    CustomPreset() {}

    /** Captures the current design, under {@code name}. */
    public static CustomPreset capture(String name, LookoutConfig c) {
        CustomPreset p = new CustomPreset();
        p.name = cleanName(name);
        // The lists are copied so later edits to the config do not change the captured preset.
        p.columns = new ArrayList<Column>(c.columns);
        p.skywarsColumns = new ArrayList<Column>(c.skywarsColumns);
        p.duelsColumns = new ArrayList<Column>(c.duelsColumns);
        p.bridgeColumns = new ArrayList<Column>(c.bridgeColumns);
        p.sort = c.sort;
        p.tabLayout = c.tabLayout;
        p.showThreat = c.showThreat;
        p.showHeads = c.showHeads;
        p.rowStripes = c.rowStripes;
        p.partyRows = c.partyRows;
        p.tabOpacity = c.tabOpacity;
        p.cornerRadius = c.cornerRadius;
        p.highlightSelf = c.highlightSelf;
        p.highlightTeam = c.highlightTeam;
        p.highlightParty = c.highlightParty;
        p.sessionHud = c.sessionHud;
        p.chatAlerts = c.chatAlerts;
        p.chatThreats = c.chatThreats;
        p.chatNicks = c.chatNicks;
        p.chatRepeats = c.chatRepeats;
        p.chatFlags = c.chatFlags;
        return p;
    }

    /** Overwrites the live config with this preset's design, clamped to valid ranges. */
    public void apply(LookoutConfig c) {
        // The lists are copied again so that editing the live config never changes the preset.
        if (columns != null) c.columns = new ArrayList<Column>(columns);
        if (skywarsColumns != null) c.skywarsColumns = new ArrayList<Column>(skywarsColumns);
        if (duelsColumns != null) c.duelsColumns = new ArrayList<Column>(duelsColumns);
        if (bridgeColumns != null) c.bridgeColumns = new ArrayList<Column>(bridgeColumns);
        if (sort != null) c.sort = sort;
        if (tabLayout != null) c.tabLayout = tabLayout;
        // Booleans and ints have no absent state, so they always overwrite. A field missing from a
        // stored preset reads as false or 0.
        c.showThreat = showThreat;
        c.showHeads = showHeads;
        c.rowStripes = rowStripes;
        if (partyRows != null) c.partyRows = partyRows;
        // Opacity and radius are clamped here, but the preset keeps its raw values.
        c.tabOpacity = LookoutConfig.OPACITY.clamp(tabOpacity);
        c.cornerRadius = LookoutConfig.CORNER_RADIUS.clamp(cornerRadius);
        c.highlightSelf = highlightSelf;
        c.highlightTeam = highlightTeam;
        c.highlightParty = highlightParty;
        c.sessionHud = sessionHud;
        c.chatAlerts = chatAlerts;
        c.chatThreats = chatThreats;
        c.chatNicks = chatNicks;
        c.chatRepeats = chatRepeats;
        c.chatFlags = chatFlags;
        // Called last, once every field has been written.
        c.sanitized();
    }

    /** Whether the live config currently matches this preset's design. */
    public boolean matches(LookoutConfig c) {
        // The design is captured again and every field the preset holds is compared. Opacity and
        // radius are compared as stored, so an out-of-range stored value does not equal its
        // clamped live value.
        CustomPreset now = capture(name, c);
        return eq(columns, now.columns)
                && eq(skywarsColumns, now.skywarsColumns)
                && eq(duelsColumns, now.duelsColumns)
                && eq(bridgeColumns, now.bridgeColumns)
                && (sort == null || sort == now.sort)
                && eq(tabLayout, now.tabLayout)
                && showThreat == now.showThreat
                && showHeads == now.showHeads
                && rowStripes == now.rowStripes
                && eq(partyRows, now.partyRows)
                && tabOpacity == now.tabOpacity
                && cornerRadius == now.cornerRadius
                && highlightSelf == now.highlightSelf
                && highlightTeam == now.highlightTeam
                && highlightParty == now.highlightParty
                && sessionHud == now.sessionHud
                && chatAlerts == now.chatAlerts
                && chatThreats == now.chatThreats
                && chatNicks == now.chatNicks
                && chatRepeats == now.chatRepeats
                && chatFlags == now.chatFlags;
    }

    private static boolean eq(Object a, Object b) {
        // a is the stored value: null means the preset left it out, and apply keeps the live one.
        return a == null || a.equals(b);
    }

    /**
     * Keeps only readable characters and at most {@value #MAX_NAME} of them. Section signs and
     * control characters are the ones that matter (a {@code '§'} can restyle the screen), so a
     * renamed preset can never tint the menu itself.
     */
    public static String cleanName(String name) {
        // "§.?" removes the sign and the character after it, so "§cRed" becomes "Red". A null name
        // becomes "".
        String n = name == null ? "" : name.replaceAll("§.?", "").replaceAll("\\p{Cntrl}", "").trim();
        // Trimmed again after the cut, because the 20th character may be a space.
        return n.length() > MAX_NAME ? n.substring(0, MAX_NAME).trim() : n;
    }
}
