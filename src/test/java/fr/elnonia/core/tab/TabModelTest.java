/*
 * Builds tab rows with TabModel over a lobby of LobbyPlayers, answering each per-player question
 * through a stub Lookup backed by the facts map, then reads the rows back by column. The tests
 * cover placeholder cells for missing data, the three sort orders and the RANKED columns, and how
 * tags, badges and ranks shape the cells and the threat of each row and of the lobby.
 */
package fr.elnonia.core.tab;

import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.nick.NickDetector;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatLevel;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TabModelTest {

    private final TabModel model = new TabModel(new LookoutConfig().scorer(), true);
    /** What the lookup answers, keyed "name.fact" (a result under the uuid). */
    private final Map<String, Object> facts = new HashMap<String, Object>();

    private Object fact(LobbyPlayer p, String what) {
        return facts.get(p.name + "." + what);
    }

    /**
     * Every answer comes from facts, so a test describes a player by putting name.fact keys before
     * calling rows; an absent key means not nicked, not in party, stats shown, zero games, no
     * tags, an empty flagger label and no ranked card.
     */
    private final TabModel.Lookup lookup = new TabModel.Lookup() {
        public PlayerResult result(UUID uuid) { return (PlayerResult) facts.get(uuid.toString()); }
        public NickDetector.Verdict nick(LobbyPlayer p) {
            return fact(p, "nick") != null ? NickDetector.Verdict.NICKED : NickDetector.Verdict.NOT_NICKED;
        }
        public boolean inParty(LobbyPlayer p) { return fact(p, "party") != null; }
        public boolean hideStats(LobbyPlayer p) { return fact(p, "hide") != null; }
        public int gamesToday(LobbyPlayer p) { return fact(p, "met") == null ? 0 : (Integer) fact(p, "met"); }
        public PersonalTags.Tag personalTag(LobbyPlayer p) { return (PersonalTags.Tag) fact(p, "tag"); }
        @SuppressWarnings("unchecked")
        public List<UrchinTag> urchinTags(LobbyPlayer p) {
            return fact(p, "urchin") == null ? Collections.<UrchinTag>emptyList() : (List<UrchinTag>) fact(p, "urchin");
        }
        public String flaggerLabel(LobbyPlayer p) { return (String) facts.getOrDefault(p.name + ".flagger", ""); }
        public String verifiedCheat(LobbyPlayer p) { return (String) fact(p, "verified"); }
        public String badge(LobbyPlayer p) { return (String) fact(p, "badge"); }
        public RbwStats rbw(LobbyPlayer p) { return (RbwStats) fact(p, "rbw"); }
    };

    /**
     * The UUID comes from the name's hash, so two calls with the same name give the same UUID and
     * share any result stored under it.
     */
    private static LobbyPlayer pl(String name, char team, String prefix, boolean self, boolean party, int ping) {
        return new LobbyPlayer(new UUID(7, name.hashCode()), name, team, prefix, ping, self, party, 20);
    }

    /**
     * Also stores an OK result with these star, fkdr and rank values under the player's UUID; the
     * player has ping 50 and is neither self nor in party.
     */
    private LobbyPlayer pl(String name, char team, String prefix, int star, double fkdr, String rank) {
        LobbyPlayer p = pl(name, team, prefix, false, false, 50);
        PlayerResult r = new PlayerResult();
        r.status = PlayerResult.OK;
        r.stats = new BedwarsStats();
        r.stats.star = star;
        r.stats.fkdr = fkdr;
        r.stats.rank = rank;
        facts.put(p.uuid.toString(), r);
        return p;
    }

    /**
     * Strips formatting and the rank prefix from each name cell, leaving bare names in row order.
     */
    private static String names(List<TabRow> rows) {
        StringBuilder b = new StringBuilder();
        for (TabRow r : rows) b.append(ChatText.withoutRank(ChatText.strip(r.cell(Column.NAME)))).append(' ');
        return b.toString().trim();
    }

    @Test
    void missingStatsWaitOrDashAndSpectatorsGoLastWhileTheHiddenPartyGoes() {
        LobbyPlayer lim = pl("Lim", 'c', "§c[R] ", false, false, 1);
        LobbyPlayer nf = pl("Nf", 'c', "§c[R] ", false, false, 50);
        facts.put(lim.uuid.toString(), PlayerResult.unavailable("rate_limited"));
        PlayerResult notFound = new PlayerResult();
        notFound.status = PlayerResult.NOT_FOUND;
        facts.put(nf.uuid.toString(), notFound);
        facts.put("Hid.hide", true);
        facts.put("Nik.nick", true);
        facts.put("Pal.party", true);
        facts.put("Me.party", true);
        // Spec is built with an extra true argument and ends up last, with an empty star cell and
        // a grey name.
        List<LobbyPlayer> lobby = Arrays.asList(
                new LobbyPlayer(new UUID(7, 0), "Spec", 'f', "", 50, false, false, 20, true),
                pl("Me", 'c', "§c[R] ", true, false, 80), pl("Pend", 'c', "§c[R] ", false, false, 50), lim,
                pl("Hid", 'c', "§c[R] ", false, false, 50), nf, pl("Nik", 'c', "§c[R] ", false, false, 50),
                pl("Pal", 'c', "§c[R] ", false, false, 50));
        // With the last argument true, Pal, a party member other than the own player, is left out,
        // while Me stays although its party fact is set.
        List<TabRow> rows = model.rows(lobby, Arrays.asList(Column.STAR, Column.NAME, Column.PING, Column.TAGS),
                TabModel.Sort.TEAM, lookup, true);
        // The nicked player sorts first, the rest of team c follow in name order, and the
        // spectator comes last.
        assertEquals("Nik Hid Lim Me Nf Pend Spec", names(rows));
        List<String> stars = new ArrayList<String>();
        for (TabRow r : rows) stars.add(r.cell(Column.STAR));
        // Placeholders by cause: a nicked player shows a grey ?, hidden stats and NOT_FOUND show
        // MISSING, and a rate-limited result or no result yet shows PENDING.
        assertEquals(Arrays.asList("§7?", TabModel.MISSING, TabModel.PENDING, TabModel.PENDING, TabModel.MISSING,
                TabModel.PENDING, ""), stars);
        // The name follows the prefix in the colour the prefix ends on.
        assertEquals("§c[R] §cMe", rows.get(3).cell(Column.NAME));
        assertEquals("§e80", rows.get(3).cell(Column.PING));
        // Lim's ping of 1 shows as MISSING.
        assertEquals(TabModel.MISSING, rows.get(2).cell(Column.PING));
        assertEquals(TabModel.NICK_TAG, rows.get(0).cell(Column.TAGS));
        assertEquals("§7Spec", rows.get(6).cell(Column.NAME));
    }

    @Test
    void sortsByTeamRankThreatNameOrByThreatOrByStarAndRankedByElo() {
        facts.put("Nik.nick", true);
        List<LobbyPlayer> lobby = Arrays.asList(pl("White", 'f', "", 5, 1, null), pl("Zed", 'c', "", false, false, 50),
                pl("Vip", 'c', "§c[VIP] ", 50, 1, null), pl("Nik", 'a', "", false, false, 50),
                pl("Blue", '9', "", 1000, 5, null), pl("Vipstat", 'c', "§c", 900, 5, "VIP"),
                pl("Aaa", 'c', "", false, false, 50), pl("Mvp", 'c', "§c[MVP++] ", 100, 1, "MVP++"),
                pl("Gry", '7', "", false, false, 50), pl("Yel", 'e', "", false, false, 50));
        List<Column> cols = Collections.singletonList(Column.NAME);
        // TEAM orders teams by colour code c, 9, a, e, 7, f here; inside a team, rank comes first
        // (MVP++ over VIP, from stats or prefix), then threat, as Vipstat before Vip shows, then
        // name.
        assertEquals("Mvp Vipstat Vip Aaa Zed Blue Nik Yel Gry White",
                names(model.rows(lobby, cols, TabModel.Sort.TEAM, lookup)));
        // THREAT places the nicked player between the strong and the weak stats, while STAR puts
        // it after every known star.
        String threat = names(model.rows(lobby, cols, TabModel.Sort.THREAT, lookup));
        assertTrue(threat.startsWith("Blue Vipstat Nik Mvp Vip White"), threat);
        String star = names(model.rows(lobby, cols, TabModel.Sort.STAR, lookup));
        assertTrue(star.startsWith("Blue Vipstat Mvp Vip White Nik"), star);

        RbwStats card = new RbwStats();
        card.elo = 1500;
        card.rank = "Diamond";
        card.wins = 10;
        facts.put("Aaa.rbw", card);
        facts.put("Nik.rbw", card);
        RbwStats high = new RbwStats();
        high.elo = 1800;
        facts.put("Zed.rbw", high);
        // Sorted in RANKED mode, Zed's 1800 elo comes before Aaa's 1500, and Nik sorts last though
        // it has the same card as Aaa.
        List<TabRow> ranked = model.rows(Arrays.asList(lobby.get(6), lobby.get(1), lobby.get(2), lobby.get(3)),
                Arrays.asList(Column.NAME, Column.RBW, Column.RBW_WLR, Column.RBW_POS), TabModel.Sort.STAR, lookup,
                false, GameMode.RANKED);
        assertEquals("Vip Zed Aaa Nik", names(ranked));
        // Aaa's card shows elo 1500, a WLR of 10.00 from 10 wins and no losses, and MISSING for
        // the position it lacks.
        assertEquals(Arrays.asList("§b1500", "§410.00", TabModel.MISSING), Arrays.asList(ranked.get(2).cell(Column.RBW),
                ranked.get(2).cell(Column.RBW_WLR), ranked.get(2).cell(Column.RBW_POS)));
        // The nicked row shows no ranked elo even though the lookup returns a card for it.
        assertEquals(TabModel.MISSING, ranked.get(3).cell(Column.RBW));
    }

    @Test
    void tagsCellCarriesMarksAndTheyRaiseThreatExceptOnTheOwnRowAndForFriends() {
        // Stores 3000 stars at 9.0 fkdr under Me's UUID, which the self row built next shares, so
        // that row's threat is EXTREME.
        pl("Me", 'c', "", 3000, 9, null);
        LobbyPlayer me = pl("Me", 'c', "", true, false, 50);
        facts.put("Me.tag", PersonalTags.Tag.sample(PersonalTags.Kind.SNIPER, "Me", ""));
        facts.put("Me.met", 4);
        facts.put("Fr.tag", PersonalTags.Tag.sample(PersonalTags.Kind.FRIEND, "Fr", ""));
        facts.put("Fr.met", 2);
        facts.put("Snp.tag", PersonalTags.Tag.sample(PersonalTags.Kind.SNIPER, "Snp", ""));
        facts.put("Dev.badge", "DEV");
        facts.put("Dev.flagger", "§c⚑ Reach");
        facts.put("Dev.met", 3);
        facts.put("Dev.urchin", Collections.singletonList(new UrchinTag("sniper", "", 1000L)));
        List<LobbyPlayer> lobby = Arrays.asList(me, pl("Fr", 'c', "", 10, 1, null), pl("Snp", 'c', "", 10, 1, null),
                pl("Dev", 'c', "", 10, 1, null), pl("Rk", 'c', "§7", 10, 1, "MVP+"),
                pl("Vp", 'c', "§a[VIP] ", 10, 1, "VIP"));
        Map<String, TabRow> rows = new HashMap<String, TabRow>();
        List<TabRow> list = model.rows(lobby, Arrays.asList(Column.NAME, Column.TAGS), TabModel.Sort.TEAM, lookup);
        for (TabRow r : list) {
            rows.put(ChatText.withoutRank(ChatText.strip(r.cell(Column.NAME))), r);
        }
        // The own row shows no tags despite its sniper tag and game count.
        assertEquals("", rows.get("Me").cell(Column.TAGS));
        // A FRIEND tag shows with the games-today count, keeps threat LOW and marks the row as a
        // party member though no party fact is set.
        assertEquals("§a§lFRIEND §72×", rows.get("Fr").cell(Column.TAGS));
        assertEquals(ThreatLevel.LOW, rows.get("Fr").threat);
        assertTrue(rows.get("Fr").partyMember);
        assertEquals("§6§lSNIPER", rows.get("Snp").cell(Column.TAGS));
        // A SNIPER tag lifts a 10-star player to HIGH.
        assertEquals(ThreatLevel.HIGH, rows.get("Snp").threat);
        // Marks run badge, flagger label, Urchin label, then the games-today count.
        assertEquals("§6§l✦ DEV§r §c⚑ Reach §8[§dU§8]§r §8Sniper §63×", rows.get("Dev").cell(Column.TAGS));
        assertEquals(ThreatLevel.HIGH, rows.get("Dev").threat);
        // A rank known only from stats is inserted after the grey prefix, while a prefix already
        // carrying [VIP] is kept and the name takes its colour a rather than team c.
        assertEquals("§7§b[MVP+] §7Rk", rows.get("Rk").cell(Column.NAME));
        assertEquals("§a[VIP] §aVp", rows.get("Vp").cell(Column.NAME));
        // The member's own row (EXTREME here) stays out of the lobby line.
        assertEquals("§7" + I18n.t("threat.line", "§6" + I18n.t("threat.HIGH")), TabModel.summary(list));
    }
}
