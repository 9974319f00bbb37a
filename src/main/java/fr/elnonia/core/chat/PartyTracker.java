package fr.elnonia.core.chat;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Who is in your party, read from the lines the server prints about it.
 *
 * <p>It has to be fed every chat line; membership is guessed from joins, leaves, listings,
 * leadership changes, invites and party chat.
 */
public final class PartyTracker {

    // An optional rank block, then the name.
    private static final String NAME = "(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16})";

    private static final Pattern YOU_JOINED = Pattern.compile("^You have joined "
        + "(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16})'s? party!$");
    /**
     * matches() anchors the whole line, so the missing ^ does not let text appear before the name.
     */
    private static final Pattern JOINED = Pattern.compile(NAME + " joined the party\\.$");
    private static final Pattern LEFT = Pattern.compile(NAME + " (?:has left the party|has been "
        + "removed from the party|was removed from (?:your|the) party because they disconnected)\\.?$");
    private static final Pattern KICKED_OFFLINE = Pattern.compile("^Kicked " + NAME + " because they were offline\\.$");

    private static final Pattern LIST = Pattern.compile("Party (?:Leader|Moderators|Members): (.+)$");
    private static final Pattern LIST_START = Pattern.compile("Party Members \\(\\d+\\)$");
    private static final Pattern PARTYING_WITH = Pattern.compile("You'll be partying with: (.+)$");

    // Leadership changes name members without anyone joining.
    private static final Pattern TRANSFERRED = Pattern.compile("The party was transferred to "
        + "(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) by (?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16})$");
    private static final Pattern PROMOTED = Pattern.compile("(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) "
        + "has promoted (?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) to Party (?:Moderator|Leader)$");

    // Whoever sends an invite is in the party.
    private static final Pattern INVITED = Pattern.compile("(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) "
        + "invited (?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) to the party! They have 60 seconds to accept\\.$");

    // Lines that mean you are no longer in a party.
    private static final Pattern CLEARED = Pattern.compile("(?:You left the party\\."
        + "|You are not currently in a party\\.|You are not in a party(?: right now)?\\."
        + "|The party was disbanded.*|(?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}) has disbanded the party!"
        + "|You have been kicked from the party by .+)$");

    private static final Pattern LIST_NAME = Pattern.compile(NAME);
    private static final Pattern PARTY_CHAT = Pattern.compile(
        "^Party > (?:\\[[^\\]]+\\] )?([A-Za-z0-9_]{1,16}): .*$");

    /**
     * Keys are lowercase and kept in first-seen order.
     */
    private final Set<String> members = new LinkedHashSet<>();

    /**
     * Feed one chat line. Returns true when the membership changed, so a caller can refresh its
     * display only when there is something new to show.
     */
    public boolean accept(String raw) {
        // Nothing read here is that long, and these are matched against every line of play, so a
        // long line is not worth stripping or matching.
        if (raw.length() > 800) return false;
        // Every pattern below is matched against the stripped text.
        String line = ChatText.strip(raw);

        // Checked first because it replaces the whole membership rather than adding to it.
        Matcher m = YOU_JOINED.matcher(line);
        if (m.matches()) {
            // Joining a party sheds the old one first; the leader is the only name this line carries.
            members.clear();
            // The pattern allows both "Bob's party" and "James' party".
            members.add(key(m.group(1)));
            return true;
        }

        m = JOINED.matcher(line);
        // add returns false for a name already known, so a repeated join reports no change.
        if (m.matches()) return members.add(key(m.group(1)));

        m = LEFT.matcher(line);
        // remove returns true only when the name was present.
        if (m.matches()) return members.remove(key(m.group(1)));

        m = KICKED_OFFLINE.matcher(line);
        if (m.matches()) return members.remove(key(m.group(1)));

        // The disbander's name is captured but not used; every form of this line empties the
        // party.
        if (CLEARED.matcher(line).matches()) {
            boolean had = !members.isEmpty();
            members.clear();
            return had;
        }

        // "Party Members (2)" opens a fresh listing: start from only who it names.
        if (LIST_START.matcher(line).matches()) {
            boolean had = !members.isEmpty();
            members.clear();
            return had;
        }

        // Entries here are comma-separated, unlike the party listing.
        m = PARTYING_WITH.matcher(line);
        if (m.matches()) {
            boolean changed = false;
            for (String part : m.group(1).split(",")) {
                Matcher name = LIST_NAME.matcher(part.trim());
                if (name.matches()) changed |= members.add(key(name.group(1)));
            }
            return changed;
        }

        m = TRANSFERRED.matcher(line);
        if (m.matches()) {
            // The non-short-circuit | makes sure both names are always added; || would skip the
            // second add once the first reported a change.
            return members.add(key(m.group(1))) | members.add(key(m.group(2)));
        }

        m = PROMOTED.matcher(line);
        if (m.matches()) {
            return members.add(key(m.group(1))) | members.add(key(m.group(2)));
        }

        m = INVITED.matcher(line);
        // Only the inviter is added; the invitee has not accepted yet.
        if (m.matches()) return members.add(key(m.group(1)));

        m = LIST.matcher(line);
        if (m.matches()) {
            // Entries in the listing are separated by a black circle (U+25CF).
            boolean changed = false;
            // Each part may carry a rank block; parts that are not a bare name after it are
            // skipped.
            for (String part : m.group(1).split("\\u25CF")) {
                Matcher name = LIST_NAME.matcher(part.trim());
                if (name.matches()) changed |= members.add(key(name.group(1)));
            }
            return changed;
        }

        m = PARTY_CHAT.matcher(line);
        if (m.matches()) return members.add(key(m.group(1))); // anyone speaking in party chat is a member

        return false;
    }

    public boolean inParty() {
        return !members.isEmpty();
    }

    public boolean contains(String name) {
        return members.contains(key(name));
    }

    public Set<String> members() {
        // A read-only live view that holds lowercased names, not the spelling seen in chat.
        return Collections.unmodifiableSet(members);
    }

    public void reset() {
        members.clear();
    }

    /**
     * Lowercasing makes membership case-insensitive: contains("BOB") finds "bob".
     */
    private static String key(String name) {
        return name.toLowerCase(Locale.ROOT);
    }
}
