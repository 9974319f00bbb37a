package fr.elnonia.core.stats;

/** Bedwars stats object of a player lookup. */
public final class BedwarsStats {
    public String uuid, name, rank;
    public double networkLevel;
    public int star;
    public int finalKills, finalDeaths;
    public double fkdr;
    public int wins, losses;
    public double wlr;
    public int bedsBroken, bedsLost;
    public double bblr;
    public int kills, deaths;
    public double kdr;
    public int gamesPlayed;
    public Integer winstreak;

    /** Sibling modes; null when absent. */
    public ModeStats duels, bridge, skywars;

    /** Index of a bedwars stat line: star x fkdr^2. */
    public double index() {
        // Quadratic in fkdr: star 100 at fkdr 2 gives 400, at fkdr 4 gives 1600.
        return star * fkdr * fkdr;
    }
}
