package fr.elnonia.core.tab;

import fr.elnonia.core.threat.ThreatLevel;

/** One player's cells, keyed by column. */
public final class TabRow {
    public final java.util.UUID uuid;
    public final java.util.Map<Column, String> cells;
    public final ThreatLevel threat;
    public final boolean nicked;
    /** Party member or friend: left out of the lobby summary. */
    public final boolean partyMember;
    /** The member themselves: kept out of the lobby summary, never out of the list. */
    public final boolean self;
    /** Known to be in the member's party. */
    public final boolean inParty;
    /** Team colour code. */
    public final char teamColor;
    /** Spectateur : placé en bas du tableau. */
    public final boolean spectator;

    TabRow(java.util.UUID uuid, java.util.Map<Column, String> cells, ThreatLevel threat,
           boolean nicked, boolean partyMember, boolean self, boolean inParty, char teamColor) {
        // Built this way, a row is never a spectator.
        this(uuid, cells, threat, nicked, partyMember, self, inParty, teamColor, false);
    }

    TabRow(java.util.UUID uuid, java.util.Map<Column, String> cells, ThreatLevel threat,
           boolean nicked, boolean partyMember, boolean self, boolean inParty, char teamColor,
           boolean spectator) {
        this.uuid = uuid;
        // A read-only view, not a copy: the caller must stop writing to the map once the row is
        // built.
        this.cells = java.util.Collections.unmodifiableMap(cells);
        this.threat = threat;
        this.nicked = nicked;
        this.partyMember = partyMember;
        this.self = self;
        this.inParty = inParty;
        this.teamColor = teamColor;
        this.spectator = spectator;
    }

    /** "" when the row has no cell for the column. */
    public String cell(Column column) {
        String v = cells.get(column);
        // Never returns null, so callers can format or compare the result directly.
        return v == null ? "" : v;
    }
}
