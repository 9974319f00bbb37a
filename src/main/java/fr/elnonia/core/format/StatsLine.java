package fr.elnonia.core.format;

import fr.elnonia.core.stats.BedwarsStats;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * La ligne de stats d'un joueur : étoile de prestige colorée, puis les stats clés colorées par
 * paliers ({@link StatColors}).
 *
 * @see StatColors
 */
public final class StatsLine {

    /**
     * Locale.ROOT symbols keep '.' as the separator. The "0.00" pattern always keeps two decimals,
     * even from 100 up, so 123.456 gives "123.46".
     */
    private static final DecimalFormat TWO_DECIMALS =
            new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));

    private StatsLine() {
    }

    /**
     * La ligne complète : étoile, pseudo, FKDR, WLR, BBLR, finals, wins, et le winstreak
     * seulement s'il est connu.
     */
    public static String of(String name, BedwarsStats s) {
        // The name is appended as given, with no color code of its own beyond "§f".
        StringBuilder b = new StringBuilder();
        b.append(StatColors.star(s.star))
                .append(" §f").append(name)
                .append(" §7FKDR §").append(StatColors.fkdr(s.fkdr)).append(TWO_DECIMALS.format(s.fkdr))
                .append(" §7WLR §").append(StatColors.wlr(s.wlr)).append(TWO_DECIMALS.format(s.wlr))
                .append(" §7BBLR §").append(StatColors.bblr(s.bblr)).append(TWO_DECIMALS.format(s.bblr))
                .append(" §7Finals §f").append(s.finalKills)
                .append(" §7Wins §f").append(s.wins);
        // Without a known winstreak the whole WS part is left out, with no placeholder.
        if (s.winstreak != null)
            b.append(" §7WS §").append(StatColors.winstreak(s.winstreak)).append(s.winstreak);
        return b.toString();
    }
}
