/*
 * Checks the alert layer by comparing exact outputs: GameAlert's chat lines, party line and sound
 * choice, GamePlan's timing of ALERT and WHO, PartyJoins batching and team-mode reading,
 * KeyMoments' choice of deciding moments, RushPlanner's target order, and the EloGoal and EloStake
 * sums. Expected strings are built from Accent.prefix(), I18n lookups and colour codes, so any
 * change to a format or translation key shows up here. Each test builds its own objects, so no
 * state is shared between them.
 */
package fr.elnonia.core.alerts;

import fr.elnonia.core.alerts.GameAlert.Include;
import fr.elnonia.core.alerts.GameAlert.Player;
import fr.elnonia.core.alerts.GameAlert.Sound;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.threat.ThreatLevel;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import static fr.elnonia.core.alerts.GamePlan.Action.ALERT;
import static fr.elnonia.core.alerts.GamePlan.Action.WHO;
import static fr.elnonia.core.threat.ThreatLevel.EXTREME;
import static fr.elnonia.core.threat.ThreatLevel.HIGH;
import static fr.elnonia.core.threat.ThreatLevel.LOW;
import static fr.elnonia.core.threat.ThreatLevel.UNKNOWN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AlertsTest {

    /**
     * Builds a plain opponent: the false fifth argument is the nick marker (Nik, built with true,
     * gets the NICK line), and the 0 sixth argument is the meeting count that alert.met shows for
     * Rep.
     */
    private static Player p(String name, int star, double fkdr, ThreatLevel t) {
        return new Player(name, star, fkdr, t, false, 0);
    }

    @Test
    void localAlertNamesTheTwoBiggestThreatsAndGivesFlagsAndNicksTheirOwnLines() {
        // details gives Bee the team colour '9', which only the TEAM style below uses.
        Player bee = p("Bee", 500, 8.0, EXTREME).details('9', "MVP+", 2.0, 4);
        Player mate = new Player("Mate", 2000, 20, EXTREME, false, 0, true);
        // Nik is EXTREME but is a nick, so it gets its own NICK line instead of a place among the
        // named threats.
        List<Player> lobby = Arrays.asList(p("Ace", 300, 6.0, HIGH), bee, p("Cee", 900, 3.0, HIGH), mate,
                new Player("Nik", -1, 0, EXTREME, true, 0), new Player("Rep", 10, 0.5, LOW, false, 3),
                p("Flg", 50, 1.0, LOW).flagged("§cReach", 'c', "hit from\n5 blocks"));
        String pre = Accent.prefix();
        // Only Bee and Cee are named. Cee wins the second place over Ace, which shares HIGH with
        // fewer stars but a higher FKDR. The flag keeps its own colour code, and its reason's
        // newline prints as a space. The lines come in this order: threats, then the flag line,
        // then the nick line.
        assertEquals(Arrays.asList(
                pre + "§cBee §3[500✫] §7FKDR §f8.0 §8| §r§6Cee §5[900✫] §7FKDR §f3.0 §8| §r§6"
                        + I18n.t("alert.met", "§6Rep§7", 3),
                pre + "§c⚑ §lReach §r§fFlg §7[50✫] §7FKDR §f1.0 §7- hit from 5 blocks",
                pre + "§c⚠ §lNICK §r§fNik"),
                GameAlert.local(lobby, new Include(true, true, true, false, true)));

        // Teammates count once included; TEAM names take the team colour, else the threat colour.
        GameAlert.Style team = new GameAlert.Style("TEAM", false, false, false, false, false).stacked(true);
        // With stacked(true) the second name moves to a new line led by INDENT. Mate has no team
        // colour, so it prints in §c.
        assertEquals(Arrays.asList(pre + "§cMate §a" + I18n.t("alert.team"), GameAlert.INDENT + "§9Bee"),
                GameAlert.local(lobby, new Include(true, false, false, true), team));
    }

    /**
     * The party line is a single plain string with no colour codes. Nicks are counted but not
     * named, and a part that cannot fit is dropped whole rather than cut short.
     */
    @Test
    void partyLineCountsNicksWithoutNamingThemAndDropsWholePartsToFit() {
        Player bee = p("Bee", 500, 8.0, EXTREME);
        Player nik = new Player("Nik", 100, 2, LOW, true, 0);
        Player tom = new Player("Tom", 100, 2, LOW, true, 0, true);
        // alert.nicks counts both Nik and Tom. party.nicks_team counts only Tom, the one built as
        // a teammate.
        assertEquals(GameAlert.PARTY_PREFIX + "Bee ✫500 FKDR 8.0 | " + I18n.t("alert.nicks", 2) + " "
                        + I18n.t("party.nicks_team", 1),
                GameAlert.party(Arrays.asList(bee, nik, tom), new Include(true, true, false, true)));

        // This reason is too long for the party line to hold whole.
        String why = "seen hitting three players at once from far away near mid";
        List<Player> flagged = Arrays.asList(p("Alpha", 10, 1, LOW).flagged("Killaura", 'c', why),
                p("Bravo", 10, 1, LOW).flagged("Killaura", 'c', why));
        // Alpha's reason is cut at a word break and ends with an ellipsis. Bravo's identical entry
        // is left out entirely, not shortened.
        assertEquals(GameAlert.PARTY_PREFIX + "Alpha Killaura (seen hitting three players at…)",
                GameAlert.party(flagged, new Include(false, false, false, false, true)));

        // The summary leaves teammates out; one rated opponent switches it to the ELO average.
        Player a = p("A", 100, 2.0, LOW);
        List<Player> lobby = Arrays.asList(a, p("B", 250, 3.5, LOW),
                new Player("Mate", 900, 9, LOW, false, 0, true).elo(3000));
        Include summary = new Include(false, false, false, false, false, true);
        // 175 is the mean of A's 100 and B's 250 stars; Mate's 900 does not count.
        assertEquals(GameAlert.PARTY_PREFIX + I18n.t("party.summary", 175, "5.5"), GameAlert.party(lobby, summary));
        // elo returns the same player it is called on, so this changes A inside lobby. With A as
        // the only rated opponent the average becomes 1500, and Mate's 3000 is still left out.
        a.elo(1500);
        assertEquals(GameAlert.PARTY_PREFIX + I18n.t("party.summary_elo", 1500), GameAlert.party(lobby, summary));
    }

    /**
     * One lobby is built up step by step, and each added player is checked against Includes with
     * flags off and on.
     */
    @Test
    void soundPrefersRepeatThenThreatThenFlagThenNick() {
        Include flags = new Include(false, false, false, false, true);
        Include noFlags = new Include(false, false, false, false, false);
        List<Player> lobby = new ArrayList<Player>();
        // An empty lobby gives null, meaning no sound.
        assertNull(GameAlert.sound(lobby, flags));
        lobby.add(new Player("Nik", -1, 0, UNKNOWN, true, 0));
        assertEquals(Sound.NICK, GameAlert.sound(lobby, flags));
        lobby.add(p("Flg", 10, 1, LOW).flagged("Reach", 'c', ""));
        // The flag only counts when the Include allows flags, and it yields THREAT rather than a
        // sound of its own.
        assertEquals(Sound.NICK, GameAlert.sound(lobby, noFlags));
        assertEquals(Sound.THREAT, GameAlert.sound(lobby, flags));
        lobby.add(new Player("Mate", 10, 1, LOW, false, 3, true));
        assertEquals(Sound.THREAT, GameAlert.sound(lobby, flags));
        // Mate's three meetings only raise REPEAT once the fourth Include switch lets teammates
        // in.
        assertEquals(Sound.REPEAT, GameAlert.sound(lobby, new Include(false, false, false, true, true)));
        lobby.add(p("Big", 500, 9, HIGH));
        // A HIGH opponent gives THREAT even with flags off.
        assertEquals(Sound.THREAT, GameAlert.sound(lobby, noFlags));
        lobby.add(new Player("Rep", 10, 1, LOW, false, 3));
        // An opponent who is not a teammate and has been met before outranks the HIGH threat.
        assertEquals(Sound.REPEAT, GameAlert.sound(lobby, noFlags));
    }

    /**
     * playerCount(8) followed by playerQuit leaves 7 expected players. Nothing is due before
     * gameStarted, and ALERT falls due at the start time itself.
     */
    @Test
    void gamePlanAlertsOnceAndRepollsWhoOnlyForAShortTabOutsideTheCommandGap() {
        GamePlan plan = new GamePlan();
        plan.playerCount(8);
        plan.playerQuit();
        assertTrue(plan.due(0, 0).isEmpty());
        plan.gameStarted(1000);
        assertEquals(Collections.singletonList(ALERT), plan.due(1000, 0));
        // The tab already holds the 7 expected players; the repoll gets one chance only.
        assertTrue(plan.due(2500, 7).isEmpty());
        // Once that single repoll chance has passed, an empty tab later brings no WHO.
        assertTrue(plan.due(2600, 0).isEmpty());

        plan.reset();
        plan.playerCount(8);
        plan.gameStarted(10_000);
        plan.gameStarted(10_400);
        // The second gameStarted call does not restart the timing. WHO comes at 11_500, 1500 ms
        // after the first start, just as 2500 followed 1000 above, because only 3 of the 7 players
        // are in the tab.
        assertEquals(Collections.singletonList(ALERT), plan.due(11_499, 3));
        assertEquals(Collections.singletonList(WHO), plan.due(11_500, 3));
        // mayCommand turns true exactly at 14_500 and not a millisecond earlier.
        assertFalse(plan.mayCommand(14_499));
        assertTrue(plan.mayCommand(14_500));

        // The gap and the (clamped) alert delay survive a reset.
        plan.reset();
        // The 60_000 request puts ALERT at 25_000, only 10_000 ms after the 15_000 start, and
        // nothing is due before then.
        plan.alertDelay(60_000);
        plan.playerCount(8);
        plan.gameStarted(15_000);
        assertTrue(plan.due(16_500, 3).isEmpty());
        assertTrue(plan.due(24_999, 3).isEmpty());
        assertEquals(Collections.singletonList(ALERT), plan.due(25_000, 3));
    }

    /**
     * A joined alone and is never returned. B and C joined 250 ms apart and come out together at
     * 1501, not at 1500. The later poll returns nothing, so each batch is handed out once.
     */
    @Test
    void partyJoinsGroupBackToBackLinesAndTeamModeReadsKeyThenSidebar() {
        PartyJoins joins = new PartyJoins();
        joins.joined("A", 0);
        assertTrue(joins.poll(1000).isEmpty());
        joins.joined("B", 1000);
        joins.joined("C", 1250);
        assertTrue(joins.poll(1500).isEmpty());
        assertEquals(Arrays.asList("B", "C"), joins.poll(1501));
        assertTrue(joins.poll(5000).isEmpty());

        // A mode key decides whatever its case: EIGHT_ONE overrules the sidebar's Doubles. CASTLE
        // leaves the choice to the sidebar, where only a "Mode:" line counts and a bare "Doubles"
        // does not.
        List<String> doubles = Arrays.asList("Map: Lighthouse", "Mode: Doubles");
        assertTrue(PartyJoins.teamMode(doubles.subList(0, 1), "duels_bridge_doubles"));
        assertFalse(PartyJoins.teamMode(doubles, "BEDWARS_EIGHT_ONE"));
        assertTrue(PartyJoins.teamMode(doubles, "BEDWARS_CASTLE"));
        assertFalse(PartyJoins.teamMode(Arrays.asList("Doubles", "Mode: Solo"), null));
    }

    /**
     * The chosen moments are the first BED (20, not 30), the last FINAL_DEATH (60, by z, not 40)
     * and the first TEAM_OUT (3725, not 3800).
     */
    @Test
    void decidingMomentsAreFirstBedLastDeathAndFirstTeamOutInTimeOrder() {
        KeyMoments k = new KeyMoments();
        k.add(10, KeyMoments.Kind.DEATH, "me", "x");
        k.add(20, KeyMoments.Kind.BED, "Red", "me");
        k.add(30, KeyMoments.Kind.BED, "Blue", "me");
        k.add(40, KeyMoments.Kind.FINAL_DEATH, "me", "x");
        k.add(50, KeyMoments.Kind.MATE_FINAL, "mate", "y");
        k.add(60, KeyMoments.Kind.FINAL_DEATH, "me", "z");
        k.add(3725, KeyMoments.Kind.TEAM_OUT, "Green", null);
        k.add(3800, KeyMoments.Kind.TEAM_OUT, "Pink", null);
        List<KeyMoments.Moment> d = k.deciding();
        // 3725 s is 62 min 5 s, so clock keeps counting minutes past 60 instead of showing hours.
        assertEquals(Arrays.asList(20, 60, 3725), Arrays.asList(d.get(0).seconds, d.get(1).seconds, d.get(2).seconds));
        assertEquals("z", d.get(1).by);
        assertEquals("62:05", d.get(2).clock());

        // Without final deaths or teams out: last death, last mate final, then mate finals fill in.
        k.clear();
        k.add(-5, KeyMoments.Kind.DEATH, "me", "a");
        k.add(30, KeyMoments.Kind.DEATH, "me", "b");
        k.add(20, KeyMoments.Kind.MATE_FINAL, "m1", "c");
        k.add(25, KeyMoments.Kind.MATE_FINAL, "m2", "d");
        k.add(27, KeyMoments.Kind.MATE_FINAL, "m3", "e");
        d = k.deciding();
        // Three are chosen: the last death b at 30, the last mate final e at 27, and c rather than
        // d for the third place. They come back ordered by time: c, e, b.
        assertEquals(Arrays.asList("c", "e", "b"), Arrays.asList(d.get(0).by, d.get(1).by, d.get(2).by));
        // The -5 s death prints as 0:00, so clock never goes below zero.
        assertEquals("0:00", k.all().get(0).clock());
    }

    @Test
    void rushOrderIsBedThenClearlyNearerThenWeakerFkdr() {
        double[] here = {5, 12};
        // Our own team 'b' and the '\0' entry do not appear in the plan. 'e' is built with only a
        // null and reports an averageFkdr of -1.
        List<RushPlanner.Player> players = Arrays.asList(new RushPlanner.Player('c', 1.0, new double[] {0, 0}),
                new RushPlanner.Player('c', 3.0, new double[] {10, 0}),
                new RushPlanner.Player('9', 0.5, new double[] {5, 30}),
                new RushPlanner.Player('a', 0.1, here), new RushPlanner.Player('e', null),
                new RushPlanner.Player('b', 0.0, here), new RushPlanner.Player('\0', 0.0, here));
        HashSet<Character> bedsDown = new HashSet<Character>(Collections.singletonList('a'));
        // Red is 12 away, Blue 18: less than 12 apart, so Blue's lower FKDR wins.
        List<RushPlanner.Team> plan = RushPlanner.plan(players, 'b', bedsDown, here);
        // Blue '9' beats Red 'c' on FKDR, 0.5 against Red's average of 2.0 from 1.0 and 3.0. 'e'
        // comes after Red, and 'a', whose bed is down, comes last.
        assertEquals("9cea", colors(plan));
        // -1 marks a team whose FKDR is not known.
        assertEquals(-1, plan.get(2).averageFkdr, 0);
        // Without our position, an unknown FKDR sorts as 1.0.
        assertEquals("9eca", colors(RushPlanner.plan(players, 'b', bedsDown)));
    }

    private static String colors(List<RushPlanner.Team> plan) {
        StringBuilder b = new StringBuilder();
        for (RushPlanner.Team t : plan) b.append(t.color);
        return b.toString();
    }

    @Test
    void eloGoalAndStakeSums() {
        // 19 matches the mean of the gains 15 and 22 (18.5) rounded up; the loss and the null are
        // skipped.
        assertEquals(19, EloGoal.averageWin(Arrays.asList(15, 22, -18, null)));
        // Three wins of 20 cover the 45 needed; two would fall short.
        assertEquals(3, EloGoal.winsFor(45, 20));
        assertEquals(1500, EloGoal.nextRankAt(1450));
        // -1 means there is no rank above 2000.
        assertEquals(-1, EloGoal.nextRankAt(2000));
        // 1500 sits second among 1400, 1500 and 1600.
        assertEquals(2, EloGoal.position(Arrays.asList(1400, 1500, 1600), 1500, 3));

        EloStake history = EloStake.of(1500, 1500, Arrays.asList(20, -30, 0));
        assertEquals(Arrays.asList(25, 25), Arrays.asList(history.win, history.loss));
        EloStake lopsided = EloStake.of(2000, 1000, Collections.singletonList(1));
        assertEquals(Arrays.asList(1, 10, 100), Arrays.asList(lopsided.win, lopsided.loss, lopsided.chance));
    }
}
