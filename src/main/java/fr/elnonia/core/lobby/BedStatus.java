package fr.elnonia.core.lobby;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the team lines of a BedWars mode from plain text lines: a colour name,
 * then a status glyph or an alive count, then an optional "(You)".
 * {@code ✔}, {@code ✓} and {@code ❤} mean the bed stands, {@code ✘} and
 * {@code ✗} mean the team is out, a number is how many of that team are still
 * alive.
 */
public final class BedStatus
{
	/** What the team's bed is. */
	public enum State
	{
		/** Standing. */
		BED,
		/** Broken, with players still alive. */
		NO_BED,
		/** Eliminated. */
		OUT
	}

	/** One team's line, as parsed. */
	public static final class Team
	{
		public final String name;
		/** The colour code for this team, e.g. 'c' for Red. */
		public final char color;
		public final State state;
		/** Players still alive when the line gives a count, else {@code 0}. */
		public final int alive;
		/** This line is marked as the player's own team. */
		public final boolean you;

		Team(final String name, final char color, final State state, final int alive, final boolean you)
		{
			this.name = name;
			this.color = color;
			this.state = state;
			this.alive = alive;
			this.you = you;
		}
	}

	/** A team colour name, then a status glyph or an alive count, then an optional "(you)". */
	private static final Pattern LINE = Pattern.compile(
			"(?i)^.{0,4}?\\b(red|blue|green|yellow|aqua|white|pink|gray|grey)\\b[^A-Za-z0-9]{0,4}?"
					+ "(✔|✓|❤|✘|✗|\\d+)\\s*(\\(?you\\)?)?\\s*$");

	/** The team lines found in {@code plainLines}; fewer than two matches yield an empty list. */
	public static List<Team> read(final List<String> plainLines)
	{
		final List<Team> out = new ArrayList<>();
		for (final String raw : plainLines)
		{
			final Matcher m = LINE.matcher(clean(raw));
			if (!m.matches())
			{
				continue;
			}
			// The name is normalised to capitalised form: "rED" becomes "Red". Grey is folded into
			// Gray so both spellings map to colour '7'.
			String name = m.group(1).substring(0, 1).toUpperCase(Locale.ROOT)
			+ m.group(1).substring(1).toLowerCase(Locale.ROOT);
			if (name.equals("Grey"))
			{
				name = "Gray";
			}
			final String s = m.group(2);
			final int alive;
			final State state;
			if (s.equals("✔") || s.equals("✓") || s.equals("❤"))
			{
				state = State.BED;
				alive = 0;
			}
			else if (s.equals("✘") || s.equals("✗"))
			{
				state = State.OUT;
				alive = 0;
			}
			else
			{
				alive = Integer.parseInt(s);
				// A count of 0 means nobody is left, so it reads as OUT, the same as ✘.
				state = alive > 0 ? State.NO_BED : State.OUT;
			}
			out.add(new Team(name, colorOf(name), state, alive, m.group(3) != null));
		}
		// A lone match is treated as noise rather than a team list.
		return out.size() >= 2 ? out : new ArrayList<>();
	}

	/** Keeps ASCII letters, digits, spaces, colons and parentheses plus the status
	 * glyphs; no-break spaces become spaces and runs of spaces collapse. */
	static String clean(final String raw)
	{
		final StringBuilder b = new StringBuilder(raw.length());
		for (int i = 0; i < raw.length(); i++)
		{
			final char c = raw.charAt(i);
			// For ASCII, Character.isLetterOrDigit only accepts A-Z, a-z and 0-9. Hyphens, dots,
			// brackets and every other non-ASCII character are dropped.
			if (c < 0x80 ? Character.isLetterOrDigit(c) || c == ' ' || c == ':' || c == '(' || c == ')'
					: "✔✓❤✘✗".indexOf(c) >= 0)
			{
				b.append(c);
			}
			else if (c == 0xA0)
			{
				b.append(' ');
			}
		}
		// Collapsing spaces keeps gaps between words within the regex's four-character allowances.
		return b.toString().replaceAll(" {2,}", " ").trim();
	}

	/** The name of the team marked "(You)", or null. */
	public static String yourTeam(final List<String> plainLines)
	{
		for (final Team t : read(plainLines))
		{
			if (t.you)
			{
				return t.name;
			}
		}
		return null;
	}

	/** The team name for a colour code, or null. */
	public static String nameOf(final char code)
	{
		// Each team has a light and a dark code that map to the same name; only White has a single
		// code. Uppercase codes are accepted.
		switch (Character.toLowerCase(code))
		{
			case '4':
			case 'c':
				return "Red";
			case '9':
			case '1':
				return "Blue";
			case 'a':
			case '2':
				return "Green";
			case 'e':
			case '6':
				return "Yellow";
			case 'b':
			case '3':
				return "Aqua";
			case 'f':
				return "White";
			case 'd':
			case '5':
				return "Pink";
			case '7':
			case '8':
				return "Gray";
			default:
				return null;
		}
	}

	/**
	 * The reverse of nameOf gives the light code. Any other name, Gray included, falls to '7'.
	 */
	static char colorOf(final String name)
	{
		switch (name)
		{
			case "Red":
				return 'c';
			case "Blue":
				return '9';
			case "Green":
				return 'a';
			case "Yellow":
				return 'e';
			case "Aqua":
				return 'b';
			case "White":
				return 'f';
			case "Pink":
				return 'd';
			default:
				return '7';
		}
	}

	private BedStatus()
	{
	}
}
