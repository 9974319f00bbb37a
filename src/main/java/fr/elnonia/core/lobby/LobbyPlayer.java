package fr.elnonia.core.lobby;

import java.util.UUID;

/**
 * One player row of the BedWars lobby.
 */
public final class LobbyPlayer
{
	/** Health value meaning "not known". */
	public static final int UNKNOWN_HEALTH = -1;

	/** The player's UUID. */
	public final UUID uuid;

	/** Health, or {@link #UNKNOWN_HEALTH}. */
	public final int health;

	/** Watching the match rather than playing in it. */
	public final boolean spectator;


	/** Ping in milliseconds. */
	public final int pingMs;

	public final boolean self;
	public final boolean partyMember;

	public LobbyPlayer(final UUID uuid, final String name, final char teamColor, final String prefix,
			final int pingMs, final boolean self, final boolean partyMember)
	{
		// Health defaults to UNKNOWN_HEALTH and spectator to false.
		this(uuid, name, teamColor, prefix, pingMs, self, partyMember, UNKNOWN_HEALTH);
	}


	public LobbyPlayer(final UUID uuid, final String name, final char teamColor, final String prefix,
			final int pingMs, final boolean self, final boolean partyMember, final int health)
	{
		this(uuid, name, teamColor, prefix, pingMs, self, partyMember, health, false);
	}

	/**
	 * Values are stored as given, with no checks.
	 */
	public LobbyPlayer(final UUID uuid, final String name, final char teamColor, final String prefix,
			final int pingMs, final boolean self, final boolean partyMember, final int health,
			final boolean spectator)
	{
		this.uuid = uuid;
		this.name = name;
		this.teamColor = teamColor;
		this.prefix = prefix;
		this.pingMs = pingMs;
		this.self = self;
		this.partyMember = partyMember;
		this.health = health;
		this.spectator = spectator;
	}

	/** The player's name. */
	public final String name;
	/** 'a', 'c', etc. — the team's color code. */
	public final char teamColor;

	/** "" / "[MVP+]" etc., from the tab list. */
	public final String prefix;
}
