package fr.elnonia.core.session;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import fr.elnonia.core.stats.BedwarsStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Stats since the first update of the current calendar month; restarts when the month changes. */
public final class MonthlyStats {

    private static final Gson GSON = new Gson();

    /**
     * Empty means no period yet, so the first update always differs from it and sets the reference
     * point.
     */
    String month = "";
    int finals, finalDeaths, wins, losses;     //reference point for the period
    int nowFinals, nowFinalDeaths, nowWins, nowLosses;  //latest seen cumulative values

    public static MonthlyStats load(File file) {
        if (file.isFile()) {
            try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                MonthlyStats stats = GSON.fromJson(reader, MonthlyStats.class);
                // A document that parses to null, or an explicit null month, would make later
                // month comparisons throw, so both fall back to a fresh period.
                if (stats != null && stats.month != null) return stats;
            } catch (IOException | JsonParseException ignored) {
                //unreadable file: start the period over
            }
        }
        return new MonthlyStats();
    }

    /**
     * Refresh with new cumulative stats. (Re)starts the period at the first call of a calendar
     * month. Returns whether something changed.
     */
    public boolean update(BedwarsStats stats, String nowMonth) {
        if (stats == null) return false;
        boolean changed = false;
        // nowMonth must be non-null. Any change of month, not only a later one, restarts the
        // period.
        if (!nowMonth.equals(month)) {
            month = nowMonth;
            finals = stats.finalKills; finalDeaths = stats.finalDeaths;
            wins = stats.wins; losses = stats.losses;
            changed = true;
        }
        // Also report a change when the cumulative values moved, so callers can skip saving when
        // nothing differs.
        if (stats.finalKills != nowFinals || stats.finalDeaths != nowFinalDeaths
                || stats.wins != nowWins || stats.losses != nowLosses) {
            changed = true;
        }
        // Written after the restart, so on a new month every delta starts at zero.
        nowFinals = stats.finalKills; nowFinalDeaths = stats.finalDeaths;
        nowWins = stats.wins; nowLosses = stats.losses;
        return changed;
    }

    public void save(File file) throws IOException {
        File dir = file.getParentFile();
        // A bare file name has no parent; it is written to the working directory.
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        }
    }

    /** True once at least one game was seen since the period started. */
    public boolean hasGames() {
        return !month.isEmpty() && (nowWins - wins) + (nowLosses - losses) > 0;
    }

    /**
     * Clamped so cumulative values below the reference show 0, never a negative count.
     */
    public int finalsThisMonth() { return Math.max(0, nowFinals - finals); }
    public int finalDeathsThisMonth() { return Math.max(0, nowFinalDeaths - finalDeaths); }
    public int winsThisMonth() { return Math.max(0, nowWins - wins); }
    public int lossesThisMonth() { return Math.max(0, nowLosses - losses); }

    /** With no final deaths the ratio is the number of finals. */
    public double fkdr() {
        int dFinals = nowFinals - finals;
        int dDeaths = nowFinalDeaths - finalDeaths;
        // Example: 12 finals over 4 deaths gives 3.0; 5 finals with no deaths gives 5.0. Not
        // rounded, and the deltas are not clamped here.
        return dDeaths <= 0 ? dFinals : (double) dFinals / dDeaths;
    }

    /** With no losses the ratio is the number of wins. */
    public double wlr() {
        int dWins = nowWins - wins;
        int dLosses = nowLosses - losses;
        return dLosses <= 0 ? dWins : (double) dWins / dLosses;
    }
}
