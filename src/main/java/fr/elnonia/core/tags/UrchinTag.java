package fr.elnonia.core.tags;

import fr.elnonia.core.i18n.I18n;

import java.util.List;
import java.util.Locale;

/**
 * One tag from Urchin's public database, as it appears in the nametag. This
 * is a database of reports, not of certainties: an old tag is dimmed.
 *
 * The model follows the v3 schema of api.urchin.gg: the category comes from
 * the tag_type Urchin assigned.
 */
public final class UrchinTag {
    /** Strength of a tag for a nametag line, strongest first. */
    public enum Level {
        /**
         * Declaration order is the rank: a lower ordinal is stronger. Reordering changes
         * strongest() and strongestTag().
         */
        CONFIRMED('5'),
        CHEATER_REPORT('c'),
        SNIPER('6'),
        NOTE('e');

        public final char colorCode;

        Level(char colorCode) {
            this.colorCode = colorCode;
        }

        public static Level of(String tagType) {
            String t = tagType == null ? "" : tagType.toLowerCase(Locale.ROOT);
            if (t.equals("confirmed_cheater")) {
                return CONFIRMED;
            }
            // "confirmed_cheater" also ends with "_cheater", so it must be tested first. Blatant
            // and closet reports both land here.
            if (t.endsWith("_cheater") || t.equals("cheater")) {
                return CHEATER_REPORT;
            }
            // "possible_sniper" ranks as SNIPER here, while Kind keeps the two apart.
            if (t.contains("sniper")) {
                return SNIPER;
            }
            // A note, a caution: worth showing, never worth alarming.
            return NOTE;
        }
    }

    /** The display category derived from Urchin's tag_type. */
    public enum Kind {
        /** A confirmed cheater. */
        CONFIRMED('5'),
        /** A blatant cheater report. */
        BLATANT('c'),
        /** A closet cheater report. */
        CLOSET('6'),
        /** A sniper. */
        SNIPER('4'),
        /** A possible sniper. */
        POSSIBLE_SNIPER('4'),
        /** A tag about replays. */
        REPLAYS('7'),
        /** Any other tag. */
        CAUTION('e');

        public final char colorCode;

        Kind(char colorCode) {
            this.colorCode = colorCode;
        }

        public static Kind of(String tagType) {
            String t = tagType == null ? "" : tagType.toLowerCase(Locale.ROOT);
            if (t.equals("confirmed_cheater")) {
                return CONFIRMED;
            }
            if (t.equals("blatant_cheater") || t.equals("cheater")) {
                return BLATANT;
            }
            if (t.equals("closet_cheater")) {
                return CLOSET;
            }
            // This test must come before the contains("sniper") test, which would otherwise take
            // it.
            if (t.equals("possible_sniper")) {
                return POSSIBLE_SNIPER;
            }
            if (t.contains("sniper")) {
                return SNIPER;
            }
            if (t.contains("replay")) {
                return REPLAYS;
            }
            return CAUTION;
        }

        /** The localised label of the kind. */
        public String label() {
            // The key uses the constant's name, e.g. "urchin.kind.BLATANT", so renaming a constant
            // changes its key.
            return I18n.t("urchin.kind." + name());
        }
    }

    /** A year: past it, a tag counts as old and is shown in grey. */
    public static final long OLD_AFTER_MS = 365L * 24L * 60L * 60L * 1_000L;

    /** The raw category, verbatim. */
    public final String type;
    /** The display category derived from the type. */
    public final Kind kind;
    /** Only to rank tags from one another: a note never outranks a report. */
    public final Level level;

    /** Free text Urchin keeps next to the tag, usually empty. */
    public final String reason;
    /** Unix millis, 0 when unknown — a tag of unknown age is not "old". */
    public final long addedOn;

    public UrchinTag(String type, String reason, long addedOn) {
        this.type = type == null ? "" : type;
        // Both lookups take the raw type and handle null themselves.
        this.level = Level.of(type);
        this.kind = Kind.of(type);
        this.reason = reason == null ? "" : reason;
        this.addedOn = addedOn;
    }

    /** Whether the tag is old enough to be shown in grey. */
    public boolean old(long now) {
        // A stamp of 0 is never old. A future stamp gives a negative age and is not old either.
        return addedOn > 0L && now - addedOn > OLD_AFTER_MS;
    }

    /** Strongest level over several tags. */
    public static Level strongest(List<UrchinTag> tags) {
        Level best = null;
        for (UrchinTag t : tags) {
            // An empty list gives null. The strict comparison keeps the first tag met at the
            // strongest level.
            if (best == null || t.level.ordinal() < best.ordinal()) {
                best = t.level;
            }
        }
        return best;
    }

    /** The tag a label is built from: strongest, most recent on a tie. */
    public static UrchinTag strongestTag(List<UrchinTag> tags) {
        UrchinTag best = null;
        for (UrchinTag t : tags) {
            if (best == null
                    || t.level.ordinal() < best.level.ordinal()
                    || (t.level == best.level && t.addedOn > best.addedOn)) {
                best = t;
            }
        }
        return best;
    }

    /**
     * The coloured label for a set of tags, or an empty string — short, with
     * the kind's label, in grey when every tag of the top level is old.
     */
    public static String label(List<UrchinTag> tags, long now) {
        UrchinTag top = strongestTag(tags);
        if (top == null) {
            return "";
        }
        boolean allOld = true;
        for (UrchinTag t : tags) {
            // Only tags at the top level count: an old weaker tag does not grey a recent strong
            // one.
            if (t.level == top.level && !t.old(now)) {
                allOld = false;
            }
        }
        // Rank comes from Level, but colour comes from Kind: a possible sniper shows in '4', not
        // '6'. §8 is grey, and CONFIRMED adds bold (§l).
        String color = allOld ? "§8" : "§" + top.kind.colorCode;
        return "§8[§dU§8]§r " + color + (top.kind == Kind.CONFIRMED ? "§l" : "")
                + top.kind.label();
    }
}
