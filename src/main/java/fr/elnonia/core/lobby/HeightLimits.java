package fr.elnonia.core.lobby;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Remembers, per map, the highest y where blocks may be placed. The limit is
 * inferred from refused placements, told by the server, or taken from a shared
 * or bundled list; a block kept above a known limit invalidates it.
 */
public final class HeightLimits
{
	/**
	 * Refusals at the same y closer than this on both x and z count as one.
	 */
	static final int MIN_APART = 4;

	/**
	 * Upper bound on remembered maps; learn drops the oldest entries past it. The constructor does
	 * not apply the cap.
	 */
	private static final int MAX_SAVED = 2000;

	/** Saved limits, map key → highest allowed y. Insertion order is the LRU. */
	private final Map<String, Integer> known = new LinkedHashMap<>();

	/** Block placements refused this visit, keyed on y; the first x/z is kept so nearby repeats do not count twice. */
	private final Map<Integer, int[]> refused = new HashMap<>();

	/**
	 * Null while no map key is known, in which case limits live in unnamed.
	 */
	private String map;

	/** Highest y kept since entering the current map. */
	private int highestKept = Integer.MIN_VALUE;

	/**
	 * The limit while no map key is known; reset when the map changes.
	 */
	private Integer unnamed;

	/**
	 * The limit the server itself stated, keyed by server.
	 */
	private final Map<String, Integer> toldOnServer = new HashMap<>();
	/**
	 * The downloaded list; entries proved wrong by a kept block are removed.
	 */
	private Map<String, Integer> shared = new HashMap<>();
	/** The list that ships inside the mod. */
	private Map<String, Integer> bundled = new HashMap<>();

	/** Replaces the bundled list. */
	public void useBundled(final Map<String, Integer> limits)
	{
		if (limits != null)
		{
			this.bundled = new HashMap<String, Integer>(limits);
		}
	}

	/** Parses {@code key=limit} lines; blank lines, {@code #} comments and limits outside 1..255 are skipped. */
	public static Map<String, Integer> parseList(final String text)
	{
		final Map<String, Integer> out = new HashMap<String, Integer>();
		if (text == null)
		{
			return out;
		}
		for (String line : text.split("\\r?\\n"))
		{
			line = line.trim();
			// The last '=' splits the line, and lines with nothing before it are skipped. Example:
			// "srv:castle = 90" stores "srv:castle" as 90.
			final int eq = line.lastIndexOf('=');
			if (line.isEmpty() || line.startsWith("#") || eq <= 0)
			{
				continue;
			}
			try
			{
				final int y = Integer.parseInt(line.substring(eq + 1).trim());
				// Only 1..255 is kept; 0, negatives and 256 are skipped.
				if (y > 0 && y < 256)
				{
					out.put(line.substring(0, eq).trim(), y);
				}
			}
			catch (final NumberFormatException ignored)
			{
			}
		}
		return out;
	}


	/** Replaces the shared list. */
	public void useShared(final Map<String, Integer> limits)
	{
		if (limits != null)
		{
			this.shared = new HashMap<String, Integer>(limits);
		}
	}

	public String map()
	{
		return this.map;
	}


	/**
	 * The map key for a server and map name, or null when the name is blank.
	 * {@code ;} and {@code =} are removed so the key survives {@link #save}.
	 */
	public static String key(final String server, final String mapName)
	{
		if (mapName == null || mapName.trim().isEmpty())
		{
			return null;
		}
		// Example: key("Srv", " Castle;=1 ") gives "srv:castle1"; a null server gives ":castle1".
		return (server == null ? "" : server.toLowerCase(Locale.ROOT)) + ":"
				+ mapName.trim().toLowerCase(Locale.ROOT).replaceAll("[;=]", "");
	}

	/**
	 * Switches to another map, clearing this visit's evidence.
	 */
	public void enterMap(final String mapKey)
	{
		// Re-entering the same key, or staying without one, keeps this visit's evidence.
		if (mapKey == null ? this.map == null : mapKey.equals(this.map))
		{
			return;
		}
		this.map = mapKey;
		this.refused.clear();
		this.highestKept = Integer.MIN_VALUE;
		this.unnamed = null;
	}

	/**
	 * The limit for the current map: own memory, else the shared list, else the
	 * bundled one, else what the server stated. Without a map key, the unnamed limit.
	 */
	public Integer limit()
	{
		if (this.map == null)
		{
			return this.unnamed;
		}
		Integer own = this.known.get(this.map);
		if (own != null)
		{
			return own;
		}
		own = this.shared.get(this.map);
		if (own != null)
		{
			return own;
		}
		own = this.bundled.get(this.map);
		// Priority order: own memory, shared, bundled, then whatever the map's server stated.
		return own != null ? own : this.toldOnServer.get(serverOf(this.map));
	}

	/**
	 * The limit this client learned itself for the current map, or null when the map is unknown
	 * or nothing was learned on it.
	 */
	public Integer learnedHere()
	{
		return this.map == null ? null : this.known.get(this.map);
	}

	/** The server part of a map key, which is "server:map" by construction. */
	private static String serverOf(final String mapKey)
	{
		final int i = mapKey.indexOf(':');
		return i < 0 ? "" : mapKey.substring(0, i);
	}

	/**
	 * The server stated its limit exactly.
	 *
	 * @return whether the stored limit may have changed, for the overlay to repaint
	 */
	public boolean toldExact(final String server, final int limit)
	{
		// Non-positive limits are ignored and do not touch the stored value.
		if (limit <= 0)
		{
			return false;
		}
		this.toldOnServer.put(server == null ? "" : server, Integer.valueOf(limit));
		if (this.map == null)
		{
			final boolean changed = this.unnamed == null || this.unnamed.intValue() != limit;
			this.unnamed = Integer.valueOf(limit);
			return changed;
		}
		learn(limit);
		return true;
	}

	/**
	 * A block stood at {@code y}. A kept block above the current limit proves it
	 * wrong, so it is forgotten along with the shared and bundled entries.
	 *
	 * @return {@code true} when an old limit was just proved wrong
	 */
	public boolean kept(final int y)
	{
		// Recorded before the check so later refusals and learned limits at or below this height
		// are rejected.
		this.highestKept = Math.max(this.highestKept, y);
		final Integer l = limit();
		if (l != null && y > l.intValue())
		{
			// Dropping the shared and bundled entries as well, and the server's statement when it is
			// the value disproved, stops limit() from falling back to the same wrong value.
			forget();
			if (this.map != null) {
				this.shared.remove(this.map);
				this.bundled.remove(this.map);				
				this.toldOnServer.remove(serverOf(this.map), l);
			}
			return true;
		}
		return false;
	}

	/**
	 * A block was refused at {@code (x,y,z)}. A second refusal at the same height,
	 * far enough from the first, sets the limit to {@code y - 1}.
	 *
	 * @return {@code true} when the evidence completed a new limit
	 */
	public boolean refused(final int x, final int y, final int z)
	{
		// A block already stood at or above this height, so a refusal here is not the roof.
		if (y <= this.highestKept)
		{
			return false;
		}
		final int[] first = this.refused.get(Integer.valueOf(y));
		if (first == null)
		{
			this.refused.put(Integer.valueOf(y), new int[] { x, z });
			return false;
		}
		// Both axes must be under 4 apart to count as the same spot. Example: a first refusal at
		// (0, 0) ignores (3, 2) but counts (4, 0).
		if (Math.abs(first[0] - x) < MIN_APART && Math.abs(first[1] - z) < MIN_APART)
		{
			return false; // the same spot, heard twice
		}
		return learn(y - 1);
	}

	/**
	 * The server said this height is beyond its limit, which means the limit is
	 * y - 1, unless a block was already kept higher.
	 *
	 * @return {@code true} when the limit changed
	 */
	public boolean told(final int y)
	{
		return learn(y - 1);
	}

	/**
	 * Stores a limit for the current map (or the unnamed one) unless a kept block
	 * already stands above it. The entry moves to the end of the LRU order and the
	 * oldest entries beyond {@link #MAX_SAVED} are dropped.
	 */
	private boolean learn(final int limit)
	{
		// A limit equal to highestKept is accepted, since a block may stand exactly at the limit.
		if (limit <= 0 || limit < this.highestKept)
		{
			return false; // a kept block already stands higher; the roof is not here
		}
		final Integer old = this.map == null ? this.unnamed : this.known.get(this.map);
		// An unchanged value reports no change and does not move the entry in LRU order.
		if (old != null && old.intValue() == limit)
		{
			return false;
		}
		if (this.map == null)
		{
			this.unnamed = Integer.valueOf(limit);
		}
		else
		{
			// Remove then put moves the entry to the end, marking it as most recent.
			this.known.remove(this.map);
			this.known.put(this.map, Integer.valueOf(limit));
			while (this.known.size() > MAX_SAVED)
			{
				// The head of the insertion order is the oldest entry.
				this.known.remove(this.known.keySet().iterator().next());
			}
		}
		return true;
	}

	/** Drops the limit learned for the current map. */
	private void forget()
	{
		if (this.map == null)
		{
			this.unnamed = null;
		}
		else
		{
			this.known.remove(this.map);
		}
	}


	/** The memory as the config stores it, oldest first. */
	public String save()
	{
		// Format "key=y;key=y". key() strips ';' and '=', so this splits back cleanly in the
		// constructor.
		final StringBuilder sb = new StringBuilder();
		for (final Map.Entry<String, Integer> e : this.known.entrySet())
		{
			if (sb.length() > 0)
			{
				sb.append(';');
			}
			sb.append(e.getKey()).append('=').append(e.getValue());
		}
		return sb.toString();
	}

	/** @param saved the stored memory, or {@code null} for a first run */
	public HeightLimits(final String saved)
	{
		if (saved == null)
		{
			return;
		}
		// File order becomes the LRU order; parts with no key, no number or y outside 1..255 are
		// skipped.
		for (final String part : saved.split(";"))
		{
			final int eq = part.lastIndexOf('=');
			if (eq <= 0)
			{
				continue;
			}
			try
			{
				final int y = Integer.parseInt(part.substring(eq + 1).trim());
				if (y > 0 && y < 256)
				{
					this.known.put(part.substring(0, eq).trim(), Integer.valueOf(y));
				}
			}
			catch (final NumberFormatException ignored)
			{
			}
		}
	}
}
