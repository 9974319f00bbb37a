package fr.elnonia.core.format;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.stats.BedwarsStats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Le contenu de la carte profil : le pseudo lu dans un texte de chat, et les rangées de stats
 * affichées pour ce joueur.
 *
 * @see StatsLine
 */
public final class ProfileCard {

    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    /** Message d'annonce ou de mort : le pseudo en début de ligne, suivi de l'événement. */
    private static final Pattern LEADING = Pattern.compile(
            "^([A-Za-z0-9_]{3,16}) (has joined|has quit|was |fell |died|disconnected|reconnected)");

    /** Message de mort : le pseudo après "by" en fin de ligne. */
    private static final Pattern BY_NAME = Pattern.compile(" by ([A-Za-z0-9_]{3,16})[.!]?$");

    /** Une rangée de la carte, valeur déjà préfixée de sa couleur. */
    public static final class Row {
        public final String label;
        public final String value;

        Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    private ProfileCard() {
    }

    /**
     * Le pseudo d'un texte de chat : le texte entier s'il est un pseudo, sinon le dernier pseudo
     * avant les deux-points, sinon celui d'un message d'annonce ou de mort. Null si aucun.
     */
    public static String nameIn(String text) {
        if (text == null) return null;
        // Bracketed tags are removed before non-ASCII characters, so "[MVP+] Steve: hi" becomes
        // "Steve: hi".
        String t = ChatText.strip(text)
                .replaceAll("\\[[^\\]]*\\]", " ")  // tags entre crochets (rangs…)
                .replaceAll("[^\\x20-\\x7E]", " ") // tout caractère hors ASCII imprimable
                .replaceAll("\\s+", " ").trim();
        // Text over 200 characters is rejected before any regex scan of its words.
        if (t.isEmpty() || t.length() > 200) return null;
        if (NAME.matcher(t).matches()) return t; // texte réduit à un pseudo
        // ligne « ... NOM: texte » : le dernier mot valide avant les deux-points
        int colon = t.indexOf(':');
        // When a colon is present, the announcement and death patterns are never tried. "Red
        // Steve: gg" gives "Steve". A colon at position 0 is handled as if there were no colon.
        if (colon > 0) {
            String[] words = t.substring(0, colon).trim().split(" ");
            for (int i = words.length - 1; i >= 0; i--)
                if (NAME.matcher(words[i]).matches()) return words[i];
            return null; // rien qui ressemble à un pseudo avant les deux-points
        }
        // messages d'annonce ou de mort : le pseudo en début ou en fin de ligne
        Matcher m = LEADING.matcher(t);
        // The leading name is tried first, so "Steve was slain by Alex" gives "Steve", not "Alex".
        if (m.find()) return m.group(1);
        // This handles death lines where the player appears only after "by", for example "... by
        // Alex." gives "Alex".
        m = BY_NAME.matcher(t);
        if (m.find()) return m.group(1);
        return null;
    }

    /** Les rangées d'un joueur : étoile, FKDR, WLR, winstreak, finals, wins, BBLR, index, niveau. */
    public static List<Row> rows(BedwarsStats s) {
        List<Row> out = new ArrayList<>();
        out.add(new Row(I18n.t("column_label.STAR"), StatColors.star(s.star)));
        out.add(new Row(I18n.t("column.FKDR"), "\u00a7" + StatColors.fkdr(s.fkdr) + fmt(s.fkdr)));
        out.add(new Row(I18n.t("column.WLR"), "\u00a7" + StatColors.wlr(s.wlr) + fmt(s.wlr)));
        // An unknown winstreak shows as a gray "?" instead of a tiered color.
        out.add(new Row(I18n.t("column_label.WS"), s.winstreak == null ? "\u00a77?" : "\u00a7"
                + StatColors.winstreak(s.winstreak) + s.winstreak));
        out.add(new Row(I18n.t("column_label.FINALS"), "\u00a7f" + s.finalKills));
        out.add(new Row(I18n.t("column_label.WINS"), "\u00a7f" + s.wins));
        out.add(new Row(I18n.t("column.BBLR"), "\u00a7" + StatColors.bblr(s.bblr) + fmt(s.bblr)));
        out.add(new Row(I18n.t("column.INDEX"), "\u00a7f" + Math.round(s.index())));
        // The cast truncates toward zero, so a level of 154.9 shows as 154.
        out.add(new Row(I18n.t("column_label.LEVEL"), "\u00a7f" + (int) s.networkLevel));
        return out;
    }

    private static String fmt(double v) {
        // From 100 up the decimals are dropped: 123.456 gives "123" and 3.456 gives "3.46".
        // Locale.ROOT always uses '.' as the separator.
        return String.format(Locale.ROOT, v >= 100 ? "%.0f" : "%.2f", v);
    }
}
