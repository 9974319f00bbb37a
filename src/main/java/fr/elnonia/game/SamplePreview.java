/*
 * Builds overlay rows from six fixed sample players instead of a live lobby. The static block
 * fills two maps, keyed by fixed UUIDs, with made-up stats and ranked stats. players() lists the
 * matching lobby entries, and rows() passes them to the tab model. The model gets an anonymous
 * lookup that answers every per-player question from those maps, a few hard-wired UUIDs and config
 * switches. The maps are written once at class load and only read afterwards.
 */
package fr.elnonia.game;

import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.ModeStats;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tab.Column;
import fr.elnonia.core.tab.TabModel;
import fr.elnonia.core.tab.TabRow;
import fr.elnonia.core.tags.PersonalTags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * Fixed sample data for previewing the overlay outside a Bedwars lobby: the
 * tab list is rendered from these instead of an empty lobby.
 */
final class SamplePreview {

    /**
     * Keys shared by players(), RESULTS and RBW; the nicked sample uses new UUID(1, 5) inline in
     * both places instead of a constant.
     */
    private static final UUID YOU = new UUID(1, 1);
    private static final UUID STEVE = new UUID(1, 2);
    private static final UUID RAVENHOLLOW = new UUID(1, 3);
    private static final UUID MARROWIND = new UUID(1, 4);
    private static final UUID TOLLBRIDGE = new UUID(1, 6);

    /**
     * Read only through the lookup in rows(); a UUID missing here makes the lookup return null.
     */
    private static final Map<UUID, PlayerResult> RESULTS = new HashMap<>();
    private static final Map<UUID, RbwStats> RBW = new HashMap<>();

    static {
        RESULTS.put(YOU, ok(312, 3.2, 1.6, 5, 2.1, "MVP+"));
        RESULTS.put(STEVE, ok(148, 1.4, 0.9, 2, 1.1, "VIP"));
        RESULTS.put(RAVENHOLLOW, ok(1203, 14.8, 6.1, 31, 4.2, "MVP++"));
        RESULTS.put(MARROWIND, ok(412, 4.6, 1.9, null, 2.3, "MVP"));
        // A result with status "not_found" and no stats, which the nick lookup reports as NICKED;
        // this player also gets no RBW entry.
        PlayerResult nick = new PlayerResult();
        nick.status = "not_found";
        RESULTS.put(new UUID(1, 5), nick);
        RESULTS.put(TOLLBRIDGE, ok(256, 2.1, 1.1, 4, 1.4, null));

        RBW.put(YOU, rbw(620, "Ruby", 28, 16, 11, 167));
        RBW.put(STEVE, rbw(240, "Gold", 12, 14, 2, null));
        RBW.put(RAVENHOLLOW, rbw(1420, "Quartz", 210, 61, 88, 3));
        RBW.put(MARROWIND, rbw(905, "Amethyst", 96, 70, 31, 41));
        RBW.put(TOLLBRIDGE, rbw(350, "Diamond", 20, 19, 5, 512));
    }

    private SamplePreview() {
    }

    private static RbwStats rbw(int elo, String rank, int wins, int losses, int mvps, Integer position) {
        RbwStats r = new RbwStats();
        r.elo = elo;
        r.rank = rank;
        r.wins = wins;
        r.losses = losses;
        r.mvps = mvps;
        r.position = position;
        // The streak is derived from wins, for example 28 wins → 0, 12 → 5 and 20 → 6.
        r.streak = wins % 7;
        return r;
    }

    private static String you() {
        Minecraft mc = Minecraft.func_71410_x();
        // Falls back to "You" when there is no client, no local player or an empty name.
        String name = mc != null && mc.field_71439_g != null ? mc.field_71439_g.func_70005_c_() : null;
        return name != null && !name.isEmpty() ? name : "You";
    }

    private static List<LobbyPlayer> players() {
        // Order and UUIDs line up with the RESULTS and RBW entries, so every row finds its stats.
        return Arrays.asList(
                new LobbyPlayer(YOU, you(), 'c', "§c§lR §c", 0, true, false, 20),
                new LobbyPlayer(STEVE, "Steve", 'c', "§c§lR §c", 0, false, true, 14),
                new LobbyPlayer(RAVENHOLLOW, "Ravenhollow", '9', "§9§lB §9", 0, false, false, 20),
                new LobbyPlayer(MARROWIND, "Marrowind_", '9', "§9§lB §9", 0, false, false, 17),
                new LobbyPlayer(new UUID(1, 5), "Nicked", 'a', "§a§lG §a", 0, false, false, 6),
                new LobbyPlayer(TOLLBRIDGE, "Tollbridge", 'a', "§a§lG §a", 0, false, false, 18));
    }

    private static PlayerResult ok(int star, double fkdr, double wlr, Integer ws, double bblr,
            String rank) {
        BedwarsStats s = new BedwarsStats();
        s.star = star;
        s.rank = rank;
        s.fkdr = fkdr;
        s.wlr = wlr;
        s.winstreak = ws;
        s.bblr = bblr;
        // Totals are scaled from the ratios; for fkdr 3.2 and wlr 1.6 this gives 2880 final kills,
        // 1120 wins, 6720 kills, kdr round(144)/100 = 1.44 and network level 40 + 15.6 = 55.6.
        s.finalKills = (int) Math.round(fkdr * 900);
        s.wins = (int) Math.round(wlr * 700);
        s.kills = (int) Math.round(fkdr * 2100);
        s.kdr = Math.round(fkdr * 45) / 100.0;
        s.networkLevel = 40.0 + star / 20.0;
        // Duels wins are round(wlr × 900) against 900 losses, so its W/L comes back near wlr;
        // bridge does the same with 300.
        s.duels = mode(Math.round(wlr * 900), 900, fkdr * 0.8, ws);
        s.bridge = mode(Math.round(wlr * 300), 300, fkdr * 0.6, null);
        s.bridge.goals = (int) Math.round(wlr * 700);
        String[] tiers = {"rookie", "iron", "gold", "diamond", "master", "legend", "grandmaster", "godlike"};
        // The index is fkdr halved and truncated, capped at the last tier: 1.4 → rookie, 3.2 →
        // iron, 14.8 → godlike.
        String tier = tiers[Math.min(tiers.length - 1, (int) (fkdr / 2))];
        // The level stays in 1..5. For example, star 312 → 3.
        s.bridge.title = new fr.elnonia.core.stats.DuelTitle(tier, 1 + star % 5);
        s.duels.titles = new HashMap<>();
        s.duels.titles.put("all_modes", new fr.elnonia.core.stats.DuelTitle(tier, 1 + star % 5));
        // The skywars winstreak is a third of ws by integer division (5 → 1), and stays null when
        // ws is null; the star is star/40 with a floor of 1, so 148 → 3.
        s.skywars = mode(Math.round(wlr * 150), 300, fkdr * 0.5, ws == null ? null : ws / 3);
        s.skywars.star = Math.max(1, star / 40);

        PlayerResult r = new PlayerResult();
        r.status = "ok";
        r.stats = s;
        return r;
    }

    private static ModeStats mode(long wins, int losses, double kdr, Integer winstreak) {
        ModeStats m = new ModeStats();
        m.wins = (int) wins;
        m.losses = losses;
        // W/L is rounded to two decimals, e.g. 1440 × 100 / 900 = 160 → 1.6; callers always pass
        // 300 or 900 losses, never zero.
        m.wlr = Math.round(wins * 100.0 / losses) / 100.0;
        m.kills = (int) Math.round(kdr * 1000);
        // With deaths fixed at 1000, kills of round(kdr × 1000) keep kills/deaths equal to kdr,
        // e.g. 2.56 → 2560.
        m.deaths = 1000;
        m.kdr = Math.round(kdr * 100) / 100.0;
        m.winstreak = winstreak;
        return m;
    }

    /** Builds the overlay rows from the fixed sample data, no lobby involved. */
    static List<TabRow> rows(final LookoutConfig config, TabModel model, List<Column> columns,
            TabModel.Sort sort, boolean hideParty, final GameMode mode) {
        return model.rows(players(), columns, sort, new TabModel.Lookup() {
            public boolean inParty(LobbyPlayer player) {
                // Only Steve counts as party, giving hideParty a row to act on.
                return STEVE.equals(player.uuid);
            }

            public PlayerResult result(UUID uuid) {
                return RESULTS.get(uuid);
            }

            public NickDetector.Verdict nick(LobbyPlayer player) {
                // "Nicked" is shown as not found.
                return RESULTS.get(player.uuid).isNotFound()
                        ? NickDetector.Verdict.NICKED : NickDetector.Verdict.NOT_NICKED;
            }

            public boolean hideStats(LobbyPlayer player) {
                // Stats are hidden only on the player's own row and only in streamer mode.
                return player.self && config.streamerMode;
            }

            public String verifiedCheat(LobbyPlayer player) {
                // Marrowind alone carries a verified-cheat label.
                return MARROWIND.equals(player.uuid) ? "KillAura" : null;
            }

            public List<fr.elnonia.core.tags.UrchinTag> urchinTags(LobbyPlayer player) {
                // Community tags follow the config switch and never show in Ranked.
                return config.urchinEnabled && mode != GameMode.RANKED
                        && RAVENHOLLOW.equals(player.uuid)
                        ? java.util.Collections.singletonList(
                                new fr.elnonia.core.tags.UrchinTag("sniper", "sample",
                                        System.currentTimeMillis()))
                        : java.util.Collections.<fr.elnonia.core.tags.UrchinTag>emptyList();
            }

            public PersonalTags.Tag personalTag(LobbyPlayer player) {
                // Tollbridge alone gets a sample personal tag.
                return TOLLBRIDGE.equals(player.uuid)
                        ? PersonalTags.Tag.sample(PersonalTags.Kind.SNIPER, "Tollbridge", "") : null;
            }

            public RbwStats rbw(LobbyPlayer player) {
                // Null for the nicked sample, which has no ranked stats.
                return RBW.get(player.uuid);
            }

            public int gamesToday(LobbyPlayer player) {
                // A fixed 3 only for Tollbridge with sniper hints on; every other case yields 0.
                return config.sniperHints && TOLLBRIDGE.equals(player.uuid) ? 3 : 0;
            }
        }, hideParty, mode);
    }
}
