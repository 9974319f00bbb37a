package fr.elnonia.core.flagger;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Mémoire des flags par pseudo, gardés sept jours.
 *
 * <p>Format texte : une ligne <code>pseudo CHECK epochMs</code>, produite par {@link #lines}
 * et relue par {@link #parse}.</p>
 *
 * @see Flagger
 */
public final class FlagMemory {

    /** Durée de conservation d'un flag : sept jours. */
    public static final long KEEP_MS = 7L * 24 * 3600 * 1000;

    /** Un même check sur un même pseudo à moins de 20 minutes d'écart compte comme un seul flag. */
    static final long SAME_GAME_MS = 20L * 60 * 1000;

    private static final class Entry {
        final String check;
        final long at;
        Entry(String check, long at) { this.check = check; this.at = at; }
    }

    /** Clé : pseudo en minuscules. */
    private final Map<String, List<Entry>> byName = new LinkedHashMap<>();

    /**
     * Enregistre un flag. Faux si un argument est null, ou si le même (pseudo, check) a déjà
     * été enregistré il y a moins de {@link #SAME_GAME_MS}.
     */
    public boolean record(String name, String check, long now) {
        if (name == null || check == null) return false;
        // Names are keyed in lower case, so "Steve" and "steve" share one list. The check string
        // is compared exactly, case included.
        String key = name.toLowerCase(Locale.ROOT);
        List<Entry> list = byName.get(key);
        if (list == null) {
            list = new ArrayList<>();
            byName.put(key, list);
        }
        // Only the same check within 20 minutes counts as a repeat. Flags at 10:00 and 10:15 keep
        // one entry, while 10:00 and 10:25 keep two. A negative gap, when now is earlier than a
        // stored flag, is also treated as a repeat.
        for (Entry e : list) {
            if (e.check.equals(check) && now - e.at < SAME_GAME_MS)
                return false;
        }
        list.add(new Entry(check, now));
        return true;
    }

    /** Nombre de flags non expirés d'un pseudo. */
    public int count(String name, long now) {
        List<Entry> list = name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
        if (list == null) return 0;
        int n = 0;
        // The bound is inclusive: a flag exactly KEEP_MS old still counts.
        for (Entry e : list) if (now - e.at <= KEEP_MS) n++;
        return n;
    }

    /** Les checks distincts non expirés d'un pseudo, les récents d'abord. */
    public List<String> checks(String name, long now) {
        List<Entry> list = name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
        Set<String> out = new LinkedHashSet<>();
        if (list != null) {
            // record appends in call order, so walking backwards lists the most recent flags
            // first. The LinkedHashSet keeps only the first, most recent, occurrence of each
            // check.
            for (int i = list.size() - 1; i >= 0; i--)
                if (now - list.get(i).at <= KEEP_MS) out.add(list.get(i).check);
        }
        return new ArrayList<>(out);
    }

    /** Le contenu de la mémoire, une ligne par entrée non expirée. */
    public List<String> lines(long now) {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, List<Entry>> e : byName.entrySet())
            for (Entry f : e.getValue())
                if (now - f.at <= KEEP_MS) out.add(e.getKey() + " " + f.check + " " + f.at);
        return out;
    }

    /** Relit des lignes, en jetant les mal formées, les expirées et celles datées du futur. */
    public static FlagMemory parse(List<String> lines, long now) {
        FlagMemory m = new FlagMemory();
        if (lines == null) return m;
        for (String line : lines) {
            // The line is split on single spaces, so a double space yields an empty field and the
            // line is dropped.
            String[] p = line.trim().split(" ");
            // Names must already be lower case, as lines() writes them. Checks must be 2 to 20
            // upper-case letters or underscores.
            if (p.length != 3 || !p[0].matches("[a-z0-9_]{1,16}") || !p[1].matches("[A-Z_]{2,20}")) continue;
            long at;
            try { at = Long.parseLong(p[2]); } catch (NumberFormatException e) { continue; }
            // There is one minute of tolerance for clock skew. The expiry test is the same
            // inclusive bound as in count().
            if (now - at > KEEP_MS || at > now + 60_000) continue; // expiré ou daté du futur
            List<Entry> list = m.byName.get(p[0]);
            if (list == null) {
                list = new ArrayList<>();
                m.byName.put(p[0], list);
            }
            // The 20-minute rule is not applied when reading, so every valid line becomes its own
            // entry.
            list.add(new Entry(p[1], at));
        }
        return m;
    }
}
