/*
 * Builds every part of the mod from files in one config directory, then receives the client's
 * tick, chat, world, render, click and command events and routes each to those parts. onTick
 * drives the per-tick work: stats, ping and tag requests for the players LobbyReader reports, the
 * scheduled /locraw and /who commands, the game-start alert and periodic saves, most of it only
 * while ServerGate accepts the server. Chat lines feed the parser, the party tracker and the
 * panels, and a chat line can be hidden by returning true. Network calls run on a small daemon
 * pool and bring their results back through onClient, so lobby and chat state are touched on the
 * client thread. Per-game state is cleared in onWorldChange, after the players of the game being
 * left have been kept for later reports.
 */
package fr.elnonia.game;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import fr.elnonia.core.alerts.EloGoal;
import fr.elnonia.core.alerts.EloStake;
import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.alerts.GamePlan;
import fr.elnonia.core.alerts.KeyMoments;
import fr.elnonia.core.alerts.PartyJoins;
import fr.elnonia.core.alerts.RushPlanner;
import fr.elnonia.core.api.HttpTransport;
import fr.elnonia.core.api.LookoutApi;
import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.api.UrlTransport;
import fr.elnonia.core.chat.AutoGg;
import fr.elnonia.core.chat.BedwarsChatParser;
import fr.elnonia.core.chat.ChatCleaner;
import fr.elnonia.core.chat.ChatElo;
import fr.elnonia.core.chat.ChatEvent;
import fr.elnonia.core.chat.ChatText;
import fr.elnonia.core.chat.ChatWatch;
import fr.elnonia.core.chat.Locraw;
import fr.elnonia.core.chat.PartyTracker;
import fr.elnonia.core.chat.PlayShortcut;
import fr.elnonia.core.config.Accent;
import fr.elnonia.core.config.Appearance;
import fr.elnonia.core.config.CustomPreset;
import fr.elnonia.core.config.LookoutConfig;
import fr.elnonia.core.flagger.CheatGuide;
import fr.elnonia.core.flagger.Flagger;
import fr.elnonia.core.format.StatsLine;
import fr.elnonia.core.i18n.I18n;
import fr.elnonia.core.keys.ProviderKeys;
import fr.elnonia.core.lobby.BedStatus;
import fr.elnonia.core.lobby.LobbyPlayer;
import fr.elnonia.core.lobby.RbwRepository;
import fr.elnonia.core.lobby.StatsRepository;
import fr.elnonia.core.net.SelfPing;
import fr.elnonia.core.net.SharedPings;
import fr.elnonia.core.net.ServerGate;
import fr.elnonia.core.session.MonthlyStats;
import fr.elnonia.core.session.SessionTracker;
import fr.elnonia.core.stats.BedwarsModes;
import fr.elnonia.core.stats.BedwarsStats;
import fr.elnonia.core.stats.GameMode;
import fr.elnonia.core.stats.PlayerResult;
import fr.elnonia.core.stats.RbwStats;
import fr.elnonia.core.tags.LookoutCommand;
import fr.elnonia.core.tags.PersonalTags;
import fr.elnonia.core.tags.UrchinApi;
import fr.elnonia.core.tags.UrchinRepository;
import fr.elnonia.core.tags.UrchinTag;
import fr.elnonia.core.threat.ThreatInput;
import fr.elnonia.core.threat.ThreatLevel;
import fr.elnonia.core.update.WhatsNew;
import fr.elnonia.game.gui.CleanFont;
import fr.elnonia.game.gui.Draw;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.GuiTextField;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.entity.Entity;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.IChatComponent;
import net.minecraft.util.ResourceLocation;

/**
 * The hub: builds every part from the config directory and routes the game's events and the
 * typed commands to them. Files live in the Forge config directory given by the mod.
 */
public final class LookoutGame {

    /** The version shown to the user and compared with the latest one the API reports. */
    static final String VERSION = "1.0.1";

    /** A /locraw or /who answer arriving this soon after we asked is ours, and hidden. */
    private static final long ANSWER_MS = 5000L;

    /** At most this many earlier games are offered for a report. */
    private static final int PAST_GAMES = 5;

    /** Periodic saves of the caches, in ticks (one minute). */
    private static final int SAVE_EVERY = 1200;

    /**
     * Name of the loader this runs under, as given to the constructor; it is logged at start,
     * added to bug diagnostics through platformName, and compared with "forge" by isLunarForge.
     */
    private final String backend;
    /**
     * Each of these files lies in the config directory handed to the constructor; the constructor
     * reads them once and the matching save methods write them back.
     */
    private final File configFile;
    private final File tagsFile;
    private final File appearanceFile;
    private final File keysFile;
    private final File monthlyFile;
    private final File statsFile;

    /**
     * Loaded once and handed by reference to nearly every part built below, so a setting changed
     * here reaches the overlay, panels and HUDs at once; saveConfig writes it to configFile.
     */
    private final LookoutConfig config;

    /** Daemon threads, so pending calls never keep the client from exiting. */
    private final ExecutorService network = Executors.newFixedThreadPool(4, r -> {
        // Four threads, all with the same name, share every background call: the repositories'
        // fetches, pings, reports, bug sends and the stats cache write.
        Thread t = new Thread(r, "Lookout-Net");
        t.setDaemon(true);
        return t;
    });

    private final LookoutApi api;
    /**
     * The three fetching repositories share the network pool and take the clock as a supplier.
     */
    private final StatsRepository stats;
    private final RbwRepository rbw;
    private final UrchinRepository urchin;
    private final ProviderKeys keys;
    private final PersonalTags personal;
    private final SessionTracker session;
    private final MonthlyStats monthly;

    /**
     * One party tracker serves the lobby reader, the tab overlay and the party checks below;
     * onChat feeds it every line, so all of them see the same members.
     */
    private final PartyTracker party = new PartyTracker();
    private final LobbyReader lobby = new LobbyReader(party);
    /**
     * RemoteFlags answers what the backend allows, the latest version, badges, shared heights and
     * verified cheats; onTick refreshes it on each accepted tick.
     */
    private final RemoteFlags flags;
    private final LookoutUsers users;

    /**
     * The parts drawn or ticked from here; all are built in the constructor, and several get
     * suppliers that read this object's fields each time they are called.
     */
    private final TabOverlay tab;
    private final GameFlagger flagger;
    private final GamePanels panels;
    private final SessionHud sessionHud;
    private final PingHud pingHud;
    private final PartyHud partyHud;
    private final TimersHud timers;
    private final HealthDiff healthDiff;
    private final LevelHead levelHead;
    private final NoShopDelay noShopDelay;
    private final PinnedCard pinnedCard;

    /**
     * Per-world helpers: gamePlan schedules /who and the alert and spaces our own commands,
     * keyMoments collects the recap, partyJoins groups join lines. onWorldChange resets these
     * three, while the gate instead sees the new address there.
     */
    private final BedwarsChatParser parser = new BedwarsChatParser();
    private final GamePlan gamePlan = new GamePlan();
    private final KeyMoments keyMoments = new KeyMoments();
    private final PartyJoins partyJoins = new PartyJoins();
    private final ServerGate gate = new ServerGate();

    /** Games against a player today: lowercased name -> count, for {@link #today}. */
    private final Map<String, Integer> encounters = new HashMap<String, Integer>();
    /**
     * The day, as yyyy-MM-dd, that the encounter counts belong to; it starts empty, so the first
     * countEncounters call clears the map and sets it.
     */
    private String today = "";
    /** Number tags before teammates' names (ROLE), by lowercased name. */
    private final Map<String, Integer> roles = new LinkedHashMap<String, Integer>();
    /** Earlier games of this session, newest first. */
    private final List<PastGame> pastGames = new ArrayList<PastGame>();
    /** Replay names already looked up, lowercased. */
    private final Set<String> replayAsked = ConcurrentHashMap.newKeySet();
    /** Names from the last /who answer of this world. */
    private List<String> whoNames = Collections.emptyList();
    /** The leaderboards of the last fetch, for GOAL; null before one. */
    private volatile Map<String, List<LookoutApi.LbRow>> lastBoards;
    /** Set once the backend said this account is linked. */
    private volatile boolean linked;

    /**
     * A screen waiting for the next onTick; display sets it, and a second call in the same tick
     * replaces the first.
     */
    private GuiScreen pendingScreen;
    /**
     * Client ticks since this object was built; locrawDue, the 100-tick figures and SAVE_EVERY all
     * count against it.
     */
    private int ticks;
    /**
     * Never cleared, so the wizard or link step is offered at most once per run, at the first tick
     * that has a world and a player.
     */
    private boolean firstWorldSeen;
    /**
     * Set the first time the latest version is known with notices on, so the update line appears
     * at most once per run.
     */
    private boolean updateSaid;
    /**
     * Tick at which /locraw is due, or -1 when none is pending; onWorldChange sets it 20 ticks
     * ahead.
     */
    private int locrawDue = -1;
    /**
     * When /locraw was sent; zeroed after any answer, so a later answer the player asked for falls
     * outside ANSWER_MS and stays visible.
     */
    private long locrawAskedAt;
    /**
     * When /who was sent, handled by event the same way as locrawAskedAt.
     */
    private long whoAskedAt;
    /** When a winrate began waiting for the ELO it asked for; 0 when none waits. */
    private long winrateAskedAt;
    /**
     * Time of the first GameStarted of this world, 0 before it; key moments are stamped with
     * seconds since it.
     */
    private long gameStartAt;
    /**
     * Limits the automatic message to once per world.
     */
    private boolean autoSent;
    /**
     * Limits the recap to once per world, since both GameWon and GameEnded call it.
     */
    private boolean recapDone;
    /**
     * Star count of the first fresh own stats of the session; -1 until then and again after RESET.
     */
    private int starsAtStart = -1;
    private int starsGained;
    /**
     * Previous state of the player-list key, so a press flips tabToggled once.
     */
    private boolean tabKeyWas;
    private boolean tabToggled;

    public LookoutGame(File configDir, String backend) {
        this.backend = backend;
        // Created first, so the files below can be written even on a first run.
        configDir.mkdirs();
        configFile = new File(configDir, "lookout.json");
        tagsFile = new File(configDir, "tags.json");
        appearanceFile = new File(configDir, "appearance.json");
        keysFile = new File(configDir, "keys.json");
        monthlyFile = new File(configDir, "monthly.json");
        statsFile = new File(configDir, "stats-cache.json");

        // Loaded before anything else: the notifier and the font get it at once, and every later
        // part reads it.
        config = LookoutConfig.load(configFile);
        Notifier.use(config);
        CleanFont.config = config;
        CleanFont.enabled = config.cleanFont;
        // The appearance file is the machine's own look and wins over lookout.json.
        Appearance look = Appearance.load(appearanceFile);
        // A missing appearance file gives null and leaves the values from lookout.json; a null
        // tabScale keeps the config's own scale.
        if (look != null) {
            config.accent = look.accent;
            Accent.useCustom(Accent.parseHex(look.custom));
            if (look.tabScale != null) config.tabScale = look.tabScale;
        }
        // Done after the appearance merge, so the accent drawn is the one the appearance file
        // chose.
        Draw.useAccent(Accent.named(config.accent));

        // One transport serves the backend API, the name lookups behind skins and stats, and the
        // urchin API.
        HttpTransport http = new UrlTransport();
        api = new LookoutApi(http);
        MojangNames mojang = new MojangNames(http);
        Skins.use(mojang);
        Skins.useDisk(new File(configDir, "skins.json"));

        // The stats repository is refilled from stats-cache.json before any request; readStats
        // gives null when the file is missing or unreadable.
        stats = new StatsRepository(api, mojang, network, System::currentTimeMillis);
        stats.restore(readStats());
        rbw = new RbwRepository(api, network, System::currentTimeMillis);
        keys = ProviderKeys.load(keysFile);
        urchin = new UrchinRepository(new UrchinApi(http), network, System::currentTimeMillis);
        // The urchin key stored in keys.json is applied before the first request.
        urchin.useKey(keys.get(ProviderKeys.Provider.URCHIN));
        personal = PersonalTags.load(tagsFile);
        session = new SessionTracker(System::currentTimeMillis);
        monthly = MonthlyStats.load(monthlyFile);

        flags = new RemoteFlags(api, network);
        users = new LookoutUsers(api, network);
        // The flagger reads the same lobby and remote flags as the tab and is given the config
        // directory.
        flagger = new GameFlagger(config, lobby, flags, configDir);
        timers = new TimersHud(config, lobby);

        // The tab overlay is wired with suppliers rather than values: stars gained, the Tab state,
        // the in-game state and encounter counts are read each time it asks.
        tab = new TabOverlay(config, lobby, stats, flags, party);
        tab.useUrchin(urchin);
        tab.useFlagger(flagger);
        tab.useUsers(users);
        tab.useRbw(rbw);
        tab.usePersonalTags(personal);
        tab.useTimers(timers);
        tab.useStarsGained(() -> starsGained);
        tab.useTabHeld(this::tabHeld);
        tab.useInGame(this::inGameNow);
        // With sniper hints off every player reports 0 encounters to the tab, while the counts are
        // still kept for alerts.
        tab.useEncounters(p -> config.sniperHints ? encounters(p) : 0);
        tab.watchLunar(isLunarClient());
        // Animation is on by default only when VanillaHudLink reports it is available.
        tab.animateByDefault(VanillaHudLink.available());

        panels = new GamePanels(config, lobby, this::inGameNow);
        panels.useSave(this::saveConfig);
        // Shared heights come from the remote flags; a height set here is posted on the network
        // pool, and not at all while selfKey has no player to give.
        panels.useShared(flags::heights, (map, y) -> {
            String me = selfKey();
            if (me != null) network.execute(() -> api.shareHeight(me, map, y));
        });
        // Role numbers are looked up by lowercased name, as role() stores them; a name without one
        // shows 0.
        panels.useRoles(n -> {
            Integer r = roles.get(n.toLowerCase(Locale.ROOT));
            return r == null ? 0 : r;
        });
        // The HUD gets the session through a supplier and tells ranked games apart by the lobby's
        // mode at draw time.
        sessionHud = new SessionHud(config, lobby, () -> session,
                () -> lobby.mode() == GameMode.RANKED, flags);
        sessionHud.useStarsGained(() -> starsGained);
        sessionHud.useMonthly(monthly);
        sessionHud.useModeLabel(this::modeName);
        pingHud = new PingHud(config);
        partyHud = new PartyHud(config, lobby, stats);
        healthDiff = new HealthDiff(config, this);
        levelHead = new LevelHead(config, this);
        noShopDelay = new NoShopDelay(config, lobby, flags);
        pinnedCard = new PinnedCard(this);
        // Must follow the tab's creation, since applyLanguage invalidates the tab.
        applyLanguage();
        GameLog.line("Lookout " + VERSION + " (" + backend + ")");
    }

    public String backend() {
        return backend;
    }

    // ---- Events -------------------------------------------------------------------------------

    /** Once per client tick. */
    public void onTick() {
        // Order matters below: the pending screen and the Tab toggle run on every tick, even
        // without a world, while the rest waits for a world, a player and the gate.
        Minecraft mc = Minecraft.func_71410_x();
        ticks++;
        // Cleared before the screen opens, so a display call made while opening it leaves its
        // screen for the next tick.
        if (pendingScreen != null) {
            // Opened here, a tick after the command, once the chat screen has closed.
            GuiScreen s = pendingScreen;
            pendingScreen = null;
            mc.func_147108_a(s);
        }
        if (DevCapture.ENABLED) DevCapture.tick(this, ticks);
        // Edge detection: the toggle flips only on the tick the key goes from up to down, so
        // holding it for 40 ticks flips it once.
        boolean down = mc.field_71474_y.field_74321_H.func_151470_d();
        if (down && !tabKeyWas) tabToggled = !tabToggled;
        tabKeyWas = down;

        // Refreshed before the world check, so the lobby reader also runs on the ticks when the
        // world is gone.
        lobby.refresh();
        // Without a world or player the gate forgets what it saw and the own ping stops being
        // tracked; nothing else runs.
        if (mc.field_71441_e == null || mc.field_71439_g == null) {
            gate.reset();
            SelfPing.track(null);
            return;
        }
        // Placed after the world check, so the first screens wait for a loaded world.
        firstScreens();
        ServerData server = mc.func_147104_D();
        String address = server == null ? null : server.field_78845_b;
        gate.seeAddress(address);
        gate.seeLines(lobby.sidebar());
        // A server the gate has not accepted gets no requests, commands or saves from this tick.
        if (!gate.ok()) return;

        long now = System.currentTimeMillis();
        List<LobbyPlayer> players = lobby.players();
        flags.refresh();
        // Whether the own badge is DEV or TESTER is passed to GameFlagger on each tick.
        GameFlagger.team(isTeamBadge(flags.badge(mc.field_71439_g.func_110124_au())));
        // Each fetching part receives the full player list on every tick; the users list only when
        // user marks are on.
        stats.request(players);
        tab.requestRbw();
        if (config.userMarks) users.request(players);
        askPings(players, now);
        users.self(mc.field_71439_g.func_110124_au(), config.userMarks);
        // urchin takes uuids as strings and is asked only when enabled.
        if (config.urchinEnabled) {
            List<String> ids = new ArrayList<String>();
            for (LobbyPlayer p : players) ids.add(p.uuid.toString());
            urchin.request(ids);
        }
        // The key's verdict is stored as soon as Urchin's answer decides it.
        ProviderKeys.Status verdict = urchin.keyRefused() ? ProviderKeys.Status.REFUSED
                : urchin.worked() ? ProviderKeys.Status.OK : null;
        // keys.json is written only when setStatus returns true.
        if (verdict != null && keys.setStatus(ProviderKeys.Provider.URCHIN, verdict)) saveKeys();
        // Replay rows are resolved only while watching a replay.
        if (lobby.inReplay()) resolveReplay(players);
        flagger.tick();
        panels.tick();
        healthDiff.tick();
        SelfPing.track(address);

        // If gamePlan refuses a command now, locrawDue stays set and the check repeats next tick.
        if (locrawDue >= 0 && ticks >= locrawDue && gamePlan.mayCommand(now)) {
            // Cleared before sending, so /locraw goes out once per world change.
            locrawDue = -1;
            locrawAskedAt = now;
            sendChat("/locraw");
        }
        // The actions due now for this player count: a WHO stamps whoAskedAt so its answer is
        // recognised and hidden, and any other action is the lobby alert.
        for (GamePlan.Action a : gamePlan.due(now, players.size())) {
            if (a == GamePlan.Action.WHO) {
                whoAskedAt = now;
                sendChat("/who");
            } else {
                alert();
            }
        }
        // Names whose joins partyJoins grouped together, handed over once they are due.
        List<String> together = partyJoins.poll(now);
        if (!together.isEmpty()) partyJoined(together);

        // A winrate that is still waiting for ELO data is re-run on each tick until winrate clears
        // winrateAskedAt.
        if (winrateAskedAt != 0) winrate();
        // Every 100 ticks for the own figures; with SAVE_EVERY at 1200 the caches are saved every
        // 1200 ticks.
        if (ticks % 100 == 0) selfFigures();
        if (ticks % SAVE_EVERY == 0) saveCaches();
        // Checked each tick until flags learns the latest version; updateSaid then stops it
        // whether or not that version is newer.
        if (!updateSaid && config.updateNotice && flags.latest() != null) {
            updateSaid = true;
            if (newer(flags.latest(), VERSION)) {
                Notifier.chatLine(I18n.t("cmd.update_available", flags.latest(), VERSION), true,
                        "/lookout update", null);
            }
        }
    }

    /**
     * Replay rows carry a stand-in uuid until the name is looked up: a found account gives the
     * real one, a name without an account is a nick. Each name is asked once, unless the lookup
     * could not answer.
     */
    private void resolveReplay(List<LobbyPlayer> players) {
        // A row is skipped when its uuid is no longer the one LobbyReader.placeholder makes from
        // the name, when the lobby already resolved it, or when replayAsked already holds the
        // name, as add returns false for a name already asked.
        for (LobbyPlayer p : players) {
            String key = p.name.toLowerCase(Locale.ROOT);
            if (!p.uuid.equals(LobbyReader.placeholder(p.name)) || lobby.isResolved(p.name)
                    || !replayAsked.add(key)) continue;
            // The last argument is false only when Mojang knows no such account.
            stats.lookupName(p.name, (name, uuid, r, exists) -> onClient(() -> {
                // Runs on the client thread through onClient: a uuid resolves the row, no account
                // marks a nick, and a failed lookup (no uuid but exists true) removes the name so
                // the next tick asks again.
                if (uuid != null) lobby.resolve(name, uuid);
                else if (!exists) lobby.replayNick(name);
                else replayAsked.remove(key);
            }));
        }
    }

    /** The first-run wizard, or the link step it left out, once per start. */
    private void firstScreens() {
        if (firstWorldSeen) return;
        firstWorldSeen = true;
        if (!config.wizardDone) display(new WizardScreen(this));
        else if (!config.linkStepSeen) display(WizardScreen.linkStep(this));
    }

    /** Every chat line but the action bar; true hides it. */
    public boolean onChat(IChatComponent message) {
        // Both forms are kept: raw, with its formatting codes, for the parser, the party tracker
        // and the upgrade panel; plain for the gate, locraw and the watch checks.
        String raw = message.func_150254_d();
        String plain = ChatText.strip(raw);
        // The gate sees every chat line before deciding, the same way onTick hands it the sidebar.
        gate.seeLines(Collections.singletonList(plain));
        if (!gate.ok()) return false;
        long now = System.currentTimeMillis();

        // A line that changed the party invalidates the tab so the party marks are redrawn.
        if (party.accept(raw)) tab.invalidate();
        panels.upgrades.accept(raw);
        // A /locraw answer is consumed here and goes no further: it is neither parsed as a game
        // event nor checked for mentions.
        Locraw where = Locraw.parse(plain);
        if (where != null) {
            lobby.useLocraw(where);
            tab.invalidate();
            GameLog.line("locraw " + where);
            // Hidden only when it came within 5000 ms of our own request; an answer the player
            // asked for by hand later stays visible.
            boolean ours = now - locrawAskedAt < ANSWER_MS;
            locrawAskedAt = 0;
            return ours;
        }
        // The remaining lines go to the lobby reader and the panels before the game-event parser.
        lobby.pregameTeamLine(plain);
        panels.serverLine(plain);
        panels.chat(plain);

        boolean hide = false;
        ChatEvent e = parser.parse(raw);
        // Only an own /who answer sets hide; other events are shown.
        if (e != null) hide = event(e, now);

        String self = lobby.selfName();
        String inviter = ChatWatch.inviter(plain);
        if (inviter != null && config.inviteAlert) Sounds.play(GameAlert.Sound.PARTY, config);
        // A who list names players without saying anything to them.
        if (config.mentionAlert && !(e instanceof ChatEvent.WhoList)
                && ChatWatch.mentionedBy(plain, self) != null) {
            Sounds.play(GameAlert.Sound.PARTY, config);
        }
        // Player chat never starts the automatic message.
        if (!autoSent && !config.autoMessage.isEmpty() && plain.indexOf(": ") < 0
                && AutoGg.startingSoon(plain)) {
            // Marked before sending, so a second "starting soon" line in this world sends nothing,
            // even when the cleaned message came out empty.
            autoSent = true;
            String text = AutoGg.clean(config.autoMessage);
            if (!text.isEmpty()) sendChat(text);
        }
        // Noise of a kind set to be cleaned is hidden before the ELO rewrite is tried.
        if (cleaned(ChatCleaner.kindOf(plain))) return true;
        // chatElo runs first and on every line that gets here, so a line may be replaced even when
        // hide is already true.
        return chatElo(message, plain) || hide;
    }

    /** One parsed game event; true when the line is our own /who answer. */
    private boolean event(ChatEvent e, long now) {
        // session sees every event before the cases below, together with the own team read from
        // the sidebar.
        String self = lobby.selfName();
        List<String> sidebar = lobby.sidebar();
        session.accept(e, self, BedStatus.yourTeam(sidebar));
        // Seconds since the game began, 0 before GameStarted; a bed broken 95,400 ms after the
        // start is stamped 95.
        int seconds = gameStartAt == 0 ? 0 : (int) ((now - gameStartAt) / 1000);
        if (e instanceof ChatEvent.GameStarted) {
            // The delay setting is in seconds, so 10 becomes 10000 ms before the start is
            // recorded.
            gamePlan.alertDelay(config.alertDelay * 1000L);
            gamePlan.gameStarted(now);
            // Only the first start of a world sets the clock; onWorldChange sets it back to 0.
            if (gameStartAt == 0) gameStartAt = now;
            GameLog.line("game started " + lobby.mode() + " " + lobby.modeKey());
        } else if (e instanceof ChatEvent.PlayerJoined) {
            ChatEvent.PlayerJoined j = (ChatEvent.PlayerJoined) e;
            gamePlan.playerCount(j.count);
            // Each join is timed so partyJoins can group players who arrive together.
            partyJoins.joined(j.name, now);
        } else if (e instanceof ChatEvent.PlayerQuit) {
            gamePlan.playerQuit();
        } else if (e instanceof ChatEvent.BedDestroyed) {
            ChatEvent.BedDestroyed b = (ChatEvent.BedDestroyed) e;
            flagger.bedBroken(b.breaker);
            keyMoments.add(seconds, KeyMoments.Kind.BED, b.team, b.breaker);
        } else if (e instanceof ChatEvent.TeamEliminated) {
            keyMoments.add(seconds, KeyMoments.Kind.TEAM_OUT, ((ChatEvent.TeamEliminated) e).team, null);
        } else if (e instanceof ChatEvent.Kill) {
            ChatEvent.Kill k = (ChatEvent.Kill) e;
            // Own deaths are kept whether final or not; another player's death only when it is a
            // final kill of a teammate.
            if (k.victim.equalsIgnoreCase(self)) {
                keyMoments.add(seconds, k.finalKill ? KeyMoments.Kind.FINAL_DEATH : KeyMoments.Kind.DEATH,
                        k.victim, k.killer);
            } else if (k.finalKill && teammate(findInLobby(k.victim))) {
                keyMoments.add(seconds, KeyMoments.Kind.MATE_FINAL, k.victim, k.killer);
            }
        } else if (e instanceof ChatEvent.GameWon || e instanceof ChatEvent.GameEnded) {
            recap();
        } else if (e instanceof ChatEvent.WhoList) {
            whoNames = ((ChatEvent.WhoList) e).names;
            // The same window as for /locraw; the stamp is zeroed after any who list.
            boolean ours = now - whoAskedAt < ANSWER_MS;
            whoAskedAt = 0;
            return ours;
        }
        return false;
    }

    /** Whether a kind of noise is set to be hidden. */
    private boolean cleaned(ChatCleaner.Kind kind) {
        // A line of no known kind stays; any kind not named in the cases falls to the quest
        // setting.
        if (kind == null) return false;
        switch (kind) {
            case LOBBY_JOINS: return config.cleanLobbyJoins;
            case REWARDS: return config.cleanRewards;
            case PURCHASES: return config.cleanPurchases;
            case ANNOUNCEMENTS: return config.cleanAnnouncements;
            default: return config.cleanQuests;
        }
    }

    /**
     * A ranked chat line shown again with the sender's ELO in place of the rank tag; true when
     * the original is to be hidden. A sender whose ELO is not in yet keeps the line as it is.
     */
    private boolean chatElo(IChatComponent message, String plain) {
        // Nothing happens unless the setting is on and the backend allows the rbw feature.
        if (!config.chatElo || !flags.allowed("rbw")) return false;
        String sender = ChatElo.sender(plain);
        if (sender == null) return false;
        RbwStats r = rbw.get(sender);
        // Not loaded yet: a fetch is asked for and this line is shown unchanged, so only later
        // lines from the sender get the ELO.
        if (r == null) {
            rbw.request(Collections.singletonList(sender));
            return false;
        }
        // The line is split into its components so the swap can follow text that crosses component
        // borders while each part keeps its own style.
        List<IChatComponent> parts = new ArrayList<IChatComponent>();
        flatten(message, parts);
        List<String> texts = new ArrayList<String>();
        for (IChatComponent c : parts) texts.add(c.func_150261_e());
        List<String> swapped = ChatElo.replaceAcross(texts, r.elo);
        // A null from replaceAcross means no rank tag was swapped, and the original line stays.
        if (swapped == null) return false;
        ChatComponentText line = new ChatComponentText("");
        // Rebuilt piece by piece; each new piece takes the style of the component at the same
        // index, so swapped must have as many entries as parts.
        for (int i = 0; i < swapped.size(); i++) {
            ChatComponentText piece = new ChatComponentText(swapped.get(i));
            piece.func_150255_a(parts.get(i).func_150256_b().func_150232_l());
            line.func_150257_a(piece);
        }
        // The rebuilt line goes straight to the player's own chat, and returning true hides the
        // original.
        Minecraft.func_71410_x().field_71439_g.func_145747_a(line);
        return true;
    }

    /** The component and its siblings, depth first, in reading order. */
    private static void flatten(IChatComponent c, List<IChatComponent> out) {
        // Parent first, then each sibling's subtree, so the list follows the text order.
        out.add(c);
        for (IChatComponent s : c.func_150253_a()) flatten(s, out);
    }

    /** On the client's WorldEvent.Load. */
    public void onWorldChange() {
        // Order matters: the leaving game's players are kept before the lobby reader forgets them,
        // and gamePlan is reset only after rememberGame has checked whether a game started.
        Minecraft mc = Minecraft.func_71410_x();
        rememberGame();
        lobby.worldChanged();
        flagger.onWorldChange();
        panels.onWorldChange();
        session.leftGame();
        gamePlan.reset();
        partyJoins.reset();
        keyMoments.clear();
        tab.invalidate();
        whoNames = Collections.emptyList();
        gameStartAt = 0;
        autoSent = false;
        recapDone = false;
        // Asked a second after the join, when the server is ready to answer.
        locrawDue = ticks + 20;
        ServerData server = mc.func_147104_D();
        // The gate sees the new address at once instead of waiting for the next tick.
        gate.seeAddress(server == null ? null : server.field_78845_b);
        GameLog.line("world change " + (server == null ? "-" : server.field_78845_b));
    }

    /** Keeps the players of the game that is being left, for REPORT_WHO. */
    private void rememberGame() {
        // Worlds where no game started add nothing.
        if (!gamePlan.started()) return;
        // The lobby's other players, then /who names not already listed and not our own, compared
        // without case.
        List<String> names = playersAround();
        for (String n : whoNames) {
            if (!containsIgnoreCase(names, n) && !n.equalsIgnoreCase(selfName())) names.add(n);
        }
        if (names.isEmpty()) return;
        String mode = playingModeName();
        // A game in a known mode left at 21:07 is labelled with the mode name, then §7 and 21:07;
        // an unknown mode uses the reportwho.game text.
        String label = (mode == null ? I18n.t("reportwho.game") : mode) + " \u00a77"
                + new SimpleDateFormat("HH:mm").format(new Date());
        // Newest first, cut back to PAST_GAMES by dropping the oldest.
        pastGames.add(0, new PastGame(label, names));
        while (pastGames.size() > PAST_GAMES) pastGames.remove(pastGames.size() - 1);
    }

    public void renderWorld(float partialTicks) {
        // Nothing is drawn in the world on a server the gate has not accepted.
        if (!gate.ok()) return;
        panels.renderWorld();
        levelHead.worldDone(partialTicks);
    }

    /** The player-list element is about to draw; true when our own list replaced it. */
    public boolean renderTab() {
        // False lets the game draw its own list: the gate is shut, or the overlay does not replace
        // the list now.
        if (!gate.ok() || !tab.shouldReplace()) return false;
        tab.frame(new ScaledResolution(Minecraft.func_71410_x()));
        return true;
    }

    public void renderHud() {
        Minecraft mc = Minecraft.func_71410_x();
        ScaledResolution res = new ScaledResolution(mc);
        int w = res.func_78326_a();
        int h = res.func_78328_b();
        // Frame counters are reset on every frame, even when nothing of ours is drawn, so each
        // frame starts from zero.
        Draw.newPanelFrame();
        levelHead.newFrame();
        // Our HUD parts draw only with the gate open and a player; notifications below draw
        // regardless.
        if (gate.ok() && mc.field_71439_g != null) {
            sessionHud.draw();
            pingHud.draw(w, h);
            partyHud.draw(w, h);
            timers.draw(w, h);
            panels.drawAll(w, h);
            healthDiff.draw(w, h);
            pinnedCard.draw(w, h);
            // Forge posts the player list only while Tab is down: a toggled list and the close
            // animation are drawn from here.
            if (!mc.field_71474_y.field_74321_H.func_151470_d()) tab.frame(res);
        }
        Notifier.draw(w, h);
    }

    public boolean windowClick(int windowId, int slot, int button, int mode) {
        // The gate is checked first, so on other servers the click is left to the game.
        return gate.ok() && noShopDelay.windowClick(windowId, slot, button, mode);
    }

    public void afterName(Entity e, double x, double y, double z) {
        if (gate.ok()) levelHead.afterName(e, x, y, z);
    }

    /** Draws the words a Tab press would complete above a "/lookout" line. */
    public void chatScreenDrawn(GuiChat gui) {
        // No input field, or a line that is not a /lookout command, gives no options and draws
        // nothing.
        GuiTextField input = input(gui);
        List<String> options = input == null ? Collections.<String>emptyList()
                : completions(input.func_146179_b());
        if (options.isEmpty()) return;
        FontRenderer font = Minecraft.func_71410_x().field_71466_p;
        // The joined options are trimmed to the screen width less 8 pixels, and a dark box fitted
        // to that text is drawn 26 pixels above the bottom.
        String line = font.func_78269_a("\u00a77" + String.join("  ", options), gui.field_146294_l - 8);
        int y = gui.field_146295_m - 26;
        Gui.func_73734_a(2, y - 2, 6 + font.func_78256_a(line), y + 10, 0xC0000000);
        font.func_175063_a(line, 4, y, 0xFFFFFFFF);
    }

    /** Tab in the chat screen: completes a "/lookout" verb or name; true when it did. */
    public boolean chatTab(GuiChat gui) {
        // Tab is claimed only when there are options; otherwise the game's own completion runs.
        GuiTextField input = input(gui);
        if (input == null) return false;
        String text = input.func_146179_b();
        List<String> options = completions(text);
        if (options.isEmpty()) return false;
        // The word being typed is what follows the last space; for "/lookout ta" it is "ta".
        String word = text.substring(text.lastIndexOf(' ') + 1);
        // The shortest common start of all options, compared without case: for "tag" and "tags" it
        // is "tag".
        String common = options.get(0);
        for (String o : options) {
            int n = 0;
            while (n < common.length() && n < o.length()
                    && Character.toLowerCase(common.charAt(n)) == Character.toLowerCase(o.charAt(n))) n++;
            common = common.substring(0, n);
        }
        // A single option gets a space after it, so the next word can be typed at once.
        if (options.size() == 1) common += " ";
        // With several options the text changes only if the common start is longer than the typed
        // word: "ta" becomes "tag", but "tag" with options tag and tags stays, and Tab is still
        // consumed.
        if (common.length() > word.length() || options.size() == 1) {
            input.func_146180_a(text.substring(0, text.length() - word.length()) + common);
        }
        return true;
    }

    /** The verbs offered after "/lookout ". */
    private static final String[] VERBS = {"tag", "untag", "tags", "sc", "report", "reportwho",
        "finder", "lb", "layout", "flagger", "cheats", "profile", "bookmarks", "rush", "share", "role",
        "call", "winrate", "goal", "testers", "new", "tour", "update", "discord", "link", "reset",
        "debug", "bug", "commands"};

    /** What the last word of a "/lookout" line can become, sorted; empty for other lines. */
    private List<String> completions(String text) {
        // Only lines starting with "/lookout " in any case are completed.
        if (text == null || !text.toLowerCase(Locale.ROOT).startsWith("/lookout ")) {
            return Collections.emptyList();
        }
        // The 9 characters of "/lookout " are cut off, and -1 keeps a trailing empty word, so
        // "/lookout tag " gives tag and "" and lists every name.
        String[] words = text.substring(9).split(" ", -1);
        String word = words[words.length - 1].toLowerCase(Locale.ROOT);
        // Sorted without case, which also merges entries that differ only in case.
        Set<String> pool = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        // One word completes a verb, two words the verb's argument, three words after tag the tag
        // kind.
        if (words.length == 1) {
            Collections.addAll(pool, VERBS);
        } else if (words.length == 2) {
            String verb = words[0].toLowerCase(Locale.ROOT);
            if (verb.equals("cheats") || verb.equals("cheat")) {
                for (CheatGuide c : CheatGuide.values()) pool.add(c.id);
            } else if (verb.equals("flagger")) {
                Collections.addAll(pool, "on", "off", "test");
            } else if (verb.equals("tag") || verb.equals("untag") || verb.equals("sc")
                    || verb.equals("stats") || verb.equals("report")) {
                pool.addAll(playersAround());
                pool.addAll(config.pinned);
            }
        } else if (words.length == 3 && words[0].equalsIgnoreCase("tag")) {
            Collections.addAll(pool, "sniper", "friend");
        }
        // Options equal to the typed word are left out, since nothing would be added, and at most
        // 12 are returned.
        List<String> out = new ArrayList<String>();
        for (String o : pool) {
            if (o.toLowerCase(Locale.ROOT).startsWith(word) && !o.equalsIgnoreCase(word)) out.add(o);
            if (out.size() >= 12) break;
        }
        return out;
    }

    /** The chat screen's input field (it is protected), looked up once; null when it cannot be reached. */
    private static final Field INPUT = inputField();

    /**
     * Looked up once when the class loads; any failure leaves INPUT null, which turns completion
     * off instead of throwing.
     */
    private static Field inputField() {
        try {
            Field f = GuiChat.class.getDeclaredField("field_146415_a");
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    /** The chat screen's input field, read by reflection. */
    private static GuiTextField input(GuiChat gui) {
        if (INPUT == null) return null;
        try {
            return (GuiTextField) INPUT.get(gui);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    // ---- Commands -----------------------------------------------------------------------------

    /** A typed "/lookout …" line, or one of the mode shortcuts. */
    public void onCommand(String line) {
        // Lines the command class does not own may be mode shortcuts; those are sent as their
        // replacement command, and other lines are left alone here.
        if (!LookoutCommand.owns(line)) {
            String play = PlayShortcut.replacement(line);
            if (play != null) sendChat(play);
            return;
        }
        // The parsed action picks the branch; actions without a case fall to the help text.
        LookoutCommand c = LookoutCommand.parse(line);
        GameLog.line("command " + c.action);
        switch (c.action) {
            case TAG: tag(c); break;
            case UNTAG: untag(c.name); break;
            case NO_CHEATER_TAG:
                Notifier.chatLine(I18n.t("cmd.no_cheater_tag", c.name), true,
                        "/lookout report " + c.name, null);
                break;
            case LIST: listTags(); break;
            case STATS: statsOf(c.name); break;
            case NEW: whatsNew(); break;
            // The settings screen is opened with its tutorial already started, on the next tick
            // like every screen here.
            case TOUR: {
                SettingsScreen s = new SettingsScreen(this);
                s.startTutorial();
                display(s);
                break;
            }
            case UPDATE: update(); break;
            case DISCORD: Links.open(Links.DISCORD); break;
            case LINK: display(WizardScreen.linkStep(this)); break;
            case FINDER: display(new CheaterFinderScreen(this)); break;
            case LAYOUT: display(new EditLayoutScreen(this, null)); break;
            case LEADERBOARD: display(new LeaderboardScreen(this)); break;
            case REPORT:
                // Report screens pass through reportGate, so an account not known to be linked
                // sees the link step first; an empty note is passed as null.
                display(reportGate(new ReportScreen(this, c.name, c.note.isEmpty() ? null : c.note, c.cheat)));
                break;
            case REPORT_WHO:
                display(reportGate(new ReportWhoScreen(this, c.note.isEmpty() ? null : c.note)));
                break;
            case FLAGGER: flaggerCommand(c.note); break;
            case CHEATS: cheats(c.note); break;
            case PROFILE: profile(c.note); break;
            // Clears the session and the star baseline; the next fresh own stats start a new
            // count.
            case RESET:
                session.reset();
                starsAtStart = -1;
                starsGained = 0;
                reply(I18n.t("cmd.session_reset"));
                break;
            case DEBUG: debug(); break;
            case BUG: bug(c.note); break;
            case BOOKMARKS: bookmarks(); break;
            case RUSH: rush(); break;
            case SHARE: share(c.note); break;
            case ROLE: role(c.note); break;
            case CALL: call(c.note); break;
            case TESTERS: testers(); break;
            case WINRATE: winrate(); break;
            case GOAL: goal(c.note); break;
            case COMMANDS: commands(); break;
            default:
                reply(I18n.t("cmd.help"));
                Notifier.chatLine("\u00a77" + I18n.t("cmd.help_more"), false, "/lookout commands", null);
                break;
        }
    }

    private void tag(LookoutCommand c) {
        LobbyPlayer p = findInLobby(c.name);
        // A player in the lobby is keyed as the tab keys them, anyone else by name, so a tag set
        // here matches what the tab shows.
        String key = p != null ? tab.personalKey(p) : PersonalTags.nameKey(c.name);
        // set returns false when the tag list is full, and nothing is saved then.
        if (!personal.set(key, c.name, c.kind, c.note)) {
            reply(I18n.t("cmd.tag_full"));
            return;
        }
        saveTags();
        reply(I18n.t("cmd.tagged", c.name, "\u00a7" + c.kind.colorCode + I18n.t("tag." + c.kind.name())));
    }

    private void untag(String name) {
        LobbyPlayer p = findInLobby(name);
        String key = p != null ? tab.personalKey(p) : PersonalTags.nameKey(name);
        if (!personal.remove(key, name)) {
            reply(I18n.t("cmd.untag_none", name));
            return;
        }
        saveTags();
        reply(I18n.t("cmd.untagged", name));
    }

    /**
     * The tags are handed to the tab again after each save, even when the write failed, so the
     * overlay shows the change either way.
     */
    private void saveTags() {
        try {
            personal.save(tagsFile);
        } catch (IOException e) {
            GameLog.line("tags not saved: " + e);
        }
        tab.usePersonalTags(personal);
    }

    private void listTags() {
        Map<String, PersonalTags.Tag> all = personal.all();
        List<PersonalTags.Tag> shown = new ArrayList<PersonalTags.Tag>();
        // Cheater tags are left out of this list.
        for (PersonalTags.Tag t : all.values()) if (t.kind != PersonalTags.Kind.CHEATER) shown.add(t);
        if (shown.isEmpty()) {
            reply(I18n.t("cmd.tags_none"));
            return;
        }
        reply(I18n.t("cmd.tags_title", shown.size()));
        for (PersonalTags.Tag t : shown) {
            Notifier.chatLine("  \u00a7" + t.kind.colorCode + I18n.t("tag." + t.kind.name()) + " \u00a7f" + t.name
                    + (t.note == null || t.note.isEmpty() ? "" : " \u00a77" + t.note), false,
                    "/lookout sc " + t.name, null);
        }
    }

    /** The profile card, or a stats line in chat when the card is turned off. */
    private void statsOf(String name) {
        // With the card on, the card screen takes the name and the checks below are skipped.
        if (config.profileCard) {
            display(new ProfileCardScreen(this, name));
            return;
        }
        // In streamer mode the own name is not looked up here.
        if (streamerHides(name)) {
            reply(I18n.t("card.hidden"));
            return;
        }
        LobbyPlayer inLobby = findInLobby(name);
        // A nicked lobby player is not looked up, since the name would not lead to their account.
        if (inLobby != null && isNicked(inLobby)) {
            reply("\u00a77" + I18n.t("cmd.sc_nicked", inLobby.name));
            return;
        }
        reply("\u00a77" + I18n.t("cmd.sc_looking", name));
        // The answer is read on the client thread: loaded stats give the stats line (with the name
        // as the stats spell it), no account at all gives unknown, an account without a record
        // gives never, and anything else, such as a failed fetch, gives failed.
        stats.lookupName(name, (n, uuid, r, exists) -> onClient(() -> {
            if (r != null && r.isOk()) reply(StatsLine.of(r.stats.name != null ? r.stats.name : n, r.stats));
            else if (!exists && uuid == null && r == null) reply("\u00a77" + I18n.t("cmd.sc_unknown", n));
            else if (r != null && r.isNotFound()) reply("\u00a77" + I18n.t("cmd.sc_never", n));
            else reply("\u00a77" + I18n.t("cmd.sc_failed"));
        }));
    }

    private void whatsNew() {
        reply(I18n.t("cmd.new_title", VERSION));
        for (WhatsNew.Item item : WhatsNew.forVersion(VERSION)) {
            Notifier.chatLine("  \u00a78\u2022 \u00a7f" + I18n.t(item.text), false, null, null);
        }
    }

    /** Answered from the latest version known, else once the backend has told it. */
    private void update() {
        // A version already known answers at once; otherwise the backend is asked on the network
        // pool and the answer is shown on the client thread.
        if (flags.latest() != null) {
            update(flags.latest());
            return;
        }
        network.execute(() -> {
            String latest = api.remote().latest;
            onClient(() -> update(latest));
        });
    }

    private void update(String latest) {
        // A null answer counts as no update.
        if (latest != null && newer(latest, VERSION)) {
            reply(I18n.t("cmd.update_available", latest, VERSION));
            Links.open(Links.WEBSITE);
        } else {
            reply(I18n.t("cmd.update_none", VERSION));
        }
    }

    /** Whether dotted version a is above b; parts that are not numbers count as 0. */
    static boolean newer(String a, String b) {
        // Compares part by part with missing parts as 0: "1.0.10" against "1.0.9" finds 10 > 9 and
        // gives true; "1.1" against "1.1.0" compares 0 with 0, ends equal and gives false.
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? number(x[i]) : 0;
            int q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p > q;
        }
        return false;
    }

    /**
     * Non-digits are removed before parsing: "2b" reads 2, while "beta" leaves an empty string
     * that fails to parse and counts as 0.
     */
    private static int number(String s) {
        try {
            return Integer.parseInt(s.replaceAll("[^0-9]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void flaggerCommand(String arg) {
        // on or off is saved and then reported; test toggles test mode for team members only; any
        // other word just reports the current state.
        if (arg.equals("on") || arg.equals("off")) {
            config.flagger = arg.equals("on");
            saveConfig();
        } else if (arg.equals("test")) {
            if (!GameFlagger.testAllowed()) {
                reply(I18n.t("cmd.flagger_test_denied"));
                return;
            }
            config.flaggerTest = !config.flaggerTest;
            saveConfig();
            reply(I18n.t(config.flaggerTest ? "cmd.flagger_test_on" : "cmd.flagger_test_off"));
            return;
        }
        reply(I18n.t(config.flagger ? "cmd.flagger_on" : "cmd.flagger_off"));
    }

    private void cheats(String word) {
        // An empty word lists each category with the titles of its guides and a hover note; any
        // other word looks up one guide.
        if (word.isEmpty()) {
            reply(I18n.t("cmd.cheats_title"));
            for (Flagger.Category cat : Flagger.Category.values()) {
                List<String> ids = new ArrayList<String>();
                for (CheatGuide g : CheatGuide.of(cat)) ids.add(g.title);
                Notifier.chatLine("  \u00a7" + cat.color + "\u00a7l" + I18n.t("flagger.cat." + cat.name())
                        + "\u00a7r \u00a77" + String.join(", ", ids), false, null,
                        I18n.t("flagger.cat_note." + cat.name()));
            }
            return;
        }
        CheatGuide g = CheatGuide.find(word);
        if (g == null) {
            reply(I18n.t("cmd.cheat_unknown", word));
            return;
        }
        reply("\u00a7" + g.category.color + "\u00a7l" + g.title + "\u00a7r \u00a77" + I18n.t(g.whatKey()));
        Notifier.chatLine("  \u00a7e" + I18n.t("cheats.spot") + " \u00a77" + I18n.t(g.spotKey()), false, null, null);
    }

    /** "save:name", "load:name", "delete:name" or a list. */
    private void profile(String note) {
        // The note arrives as sub-command and name joined by a colon, such as "save:Main"; the
        // name is cleaned the same way savePreset cleans it.
        int colon = note.indexOf(':');
        String sub = note.substring(0, colon);
        String name = CustomPreset.cleanName(note.substring(colon + 1));
        CustomPreset found = null;
        // Matched without case; with duplicates the last match is used.
        for (CustomPreset p : config.presets) if (p.name.equalsIgnoreCase(name)) found = p;
        if (sub.equals("save")) {
            if (name.isEmpty()) {
                reply(I18n.t("cmd.preset_usage"));
                return;
            }
            if (!savePreset(name)) {
                reply(I18n.t("cmd.preset_full", CustomPreset.MAX_PRESETS));
                return;
            }
            saveConfig();
            reply(I18n.t("cmd.preset_saved", name));
        } else if (sub.equals("load") || sub.equals("apply")) {
            if (found == null) {
                reply(I18n.t("cmd.preset_unknown", name));
                return;
            }
            found.apply(config);
            saveConfig();
            tabChanged();
            reply(I18n.t("cmd.preset_loaded", found.name));
        } else if (sub.equals("delete") || sub.equals("remove")) {
            if (found == null) {
                reply(I18n.t("cmd.preset_unknown", name));
                return;
            }
            config.presets.remove(found);
            saveConfig();
            reply(I18n.t("cmd.preset_deleted", found.name));
        } else if (config.presets.isEmpty()) {
            reply(I18n.t("cmd.preset_none"));
            Notifier.chatLine("\u00a77" + I18n.t("cmd.preset_usage"), false, null, null);
        } else {
            reply(I18n.t("cmd.preset_list"));
            for (CustomPreset p : config.presets) {
                Notifier.chatLine("  " + (p.matches(config) ? "\u00a7a\u2714 " : "\u00a78- ") + "\u00a7f" + p.name,
                        false, "/lookout profile load " + p.name, null);
            }
        }
    }

    /**
     * Saves the design under the name (cleaned), replacing a preset of that name; false, and
     * nothing saved, when the name is empty or the list is full.
     */
    boolean savePreset(String typedName) {
        // With the list at MAX_PRESETS and a "Main" preset present, saving "main" still works
        // because it replaces that preset, while a new name is refused.
        String name = CustomPreset.cleanName(typedName);
        CustomPreset same = null;
        for (CustomPreset p : config.presets) if (p.name.equalsIgnoreCase(name)) same = p;
        if (name.isEmpty() || same == null && config.presets.size() >= CustomPreset.MAX_PRESETS) return false;
        // Removing null, when no preset had the name, leaves the list as it was; the new capture
        // goes to the end.
        config.presets.remove(same);
        config.presets.add(CustomPreset.capture(name, config));
        return true;
    }

    private void debug() {
        Minecraft mc = Minecraft.func_71410_x();
        ServerData server = mc.func_147104_D();
        // Quick state goes to chat; the longer sidebar, tab and entity dumps go to the game log
        // below.
        reply("\u00a77server: \u00a7f" + (server == null ? "-" : server.field_78845_b) + " \u00a77gate: \u00a7f" + gate.ok()
                + " \u00a77locraw: \u00a7f" + lobby.locraw() + " \u00a77mode: \u00a7f" + lobby.mode()
                + " \u00a77key: \u00a7f" + lobby.modeKey() + " \u00a77replay: \u00a7f" + lobby.inReplay());
        Notifier.chatLine("\u00a77players: \u00a7f" + lobby.players().size() + " \u00a77in game: \u00a7f" + inGameNow()
                + " \u00a77ping: \u00a7f" + SelfPing.ms() + " \u00a77lunar: \u00a7f" + LunarIcons.status()
                + " \u00a77vanillahud: \u00a7f" + VanillaHudLink.available()
                + " \u00a77npcs hidden: \u00a7f" + LobbyReader.hideNpcs, false, null, null);
        Notifier.chatLine(panels.debugLine(), false, null, null);
        for (String l : timers.debugLines()) Notifier.chatLine(l, false, null, null);
        Notifier.chatLine("\u00a77name tags: \u00a7f" + levelHead.seenLabel + "/" + levelHead.seenName + "/"
                + levelHead.seenRider + " \u00a77no stats: \u00a7f" + levelHead.noStats + " \u00a77drawn: \u00a7f"
                + levelHead.drawn, false, null, null);
        if (TabOverlay.captureResult != null) {
            Notifier.chatLine("\u00a77tab capture: \u00a7f" + TabOverlay.captureResult, false, null, null);
        }
        GameLog.line("debug: sidebar " + LobbyReader.sidebarNow());
        GameLog.line("debug: tab text " + TabOverlay.tabTextNow());
        for (String l : lobby.rawTabDump()) GameLog.line("debug: tab " + l);
        GameLog.line("debug: entities " + lobby.replayDebug());
        // Asks the overlay to capture the next opening of the list, and starts name-tag tracing.
        TabOverlay.captureNextOpen = true;
        levelHead.startTrace();
        levelHead.dumpNearby();
        reply(I18n.t("cmd.debug_saved"));
    }

    private void bug(String text) {
        String me = selfKey();
        // Needs text and a player; selfKey is null without one.
        if (text.isEmpty() || me == null) {
            reply(I18n.t("cmd.bug_usage"));
            return;
        }
        String name = selfName();
        // Built on the client thread before the network call, so the background thread only sends
        // finished text: version and platform, locraw, mode, sidebar, entities, the raw tab and
        // the last 80 log lines.
        StringBuilder d = new StringBuilder();
        d.append("version ").append(VERSION).append(' ').append(platformName())
                .append("\nlocraw ").append(lobby.locraw()).append("\nmode ").append(lobby.mode())
                .append("\nsidebar ").append(lobby.sidebar()).append("\nentities ").append(lobby.replayDebug());
        for (String l : lobby.rawTabDump()) d.append("\ntab ").append(l);
        d.append("\nlog\n").append(GameLog.tail(80));
        String diagnostics = d.toString();
        reply(I18n.t("cmd.bug_sending"));
        network.execute(() -> {
            String status = api.bug(me, name, text, diagnostics);
            // Any status other than "ok" is reported as failed.
            onClient(() -> reply(I18n.t("ok".equals(status) ? "cmd.bug_sent" : "cmd.bug_failed")));
        });
    }

    private void bookmarks() {
        if (config.pinned.isEmpty()) {
            reply(I18n.t("cmd.pins_none"));
            return;
        }
        reply(I18n.t("cmd.pins_title", config.pinned.size()));
        for (String n : config.pinned) {
            Notifier.chatLine("  \u00a7" + (findInLobby(n) != null ? "f" : "7") + n, false, "/lookout sc " + n, null);
        }
    }

    /** The enemy teams in the order to rush them. */
    private void rush() {
        List<RushPlanner.Team> plan = rushPlan();
        if (plan.isEmpty()) {
            reply(I18n.t("cmd.rush_none"));
            return;
        }
        reply(I18n.t("cmd.rush_title"));
        for (RushPlanner.Team t : plan) {
            // Each team line shows colour, name (? when unknown), bed mark and player count, then
            // average FKDR and distance in metres, each left out when negative.
            String team = BedStatus.nameOf(t.color);
            Notifier.chatLine("  \u00a7" + t.color + (team == null ? "?" : team) + " "
                    + (t.bed ? "\u00a7a\u2714" : "\u00a7c\u2718") + " \u00a77" + t.players + "p"
                    + (t.averageFkdr < 0 ? "" : String.format(Locale.ROOT, " \u00a77FKDR \u00a7f%.2f", t.averageFkdr))
                    + (t.distance < 0 ? "" : String.format(Locale.ROOT, " \u00a77%.0fm", t.distance)),
                    false, null, null);
        }
    }

    private List<RushPlanner.Team> rushPlan() {
        Minecraft mc = Minecraft.func_71410_x();
        LobbyPlayer me = self();
        // Needs the own row, a world and a running match; otherwise the plan is empty.
        if (me == null || mc.field_71441_e == null || !inGameNow()) return Collections.emptyList();
        List<RushPlanner.Player> players = new ArrayList<RushPlanner.Player>();
        for (LobbyPlayer p : lobby.players()) {
            // Spectators are left out of the plan.
            if (p.spectator) continue;
            PlayerResult r = stats.result(p.uuid);
            EntityPlayer e = mc.field_71441_e.func_72924_a(p.name);
            // Colours are matched by family, as the tab does ('8' in the tab, '7' on the sidebar).
            char team = LobbyReader.teamKey(p) == null ? '\0' : TabOverlay.family(p.teamColor);
            // FKDR only from loaded stats; the position is the x and z of the player's entity, or
            // null when no entity by that name is in the world.
            players.add(new RushPlanner.Player(team, r != null && r.isOk() ? r.stats.fkdr : null,
                    e == null ? null : new double[] {e.field_70165_t, e.field_70161_v}));
        }
        // Any sidebar team whose state is not BED counts as bed down, by colour family.
        Set<Character> bedsDown = new HashSet<Character>();
        for (BedStatus.Team t : BedStatus.read(lobby.sidebar())) {
            if (t.state != BedStatus.State.BED) bedsDown.add(TabOverlay.family(t.color));
        }
        // The plan is built around our own team family and our x and z position.
        return RushPlanner.plan(players, TabOverlay.family(me.teamColor), bedsDown,
                new double[] {mc.field_71439_g.field_70165_t, mc.field_71439_g.field_70161_v});
    }

    /** Own stats ("you") or the lobby overview, in party chat. */
    private void share(String what) {
        if (!party.inParty()) {
            reply(I18n.t("cmd.share_no_party"));
            return;
        }
        String line;
        if (what.equals("you")) {
            LobbyPlayer me = self();
            PlayerResult r = me == null ? null : stats.result(me.uuid);
            // Own stats are shared only when loaded; the stats line is stripped of formatting and
            // prefixed for party chat.
            line = r != null && r.isOk() ? GameAlert.PARTY_PREFIX + ChatText.strip(StatsLine.of(me.name, r.stats)) : null;
        } else if (what.equals("lobby")) {
            // The lobby share uses a fixed set of alert parts, not the chat-alert settings.
            line = GameAlert.party(alertPlayers(), new GameAlert.Include(true, true, true, false, true, true),
                    alertStyle());
        } else {
            reply(I18n.t("cmd.share_usage"));
            return;
        }
        if (line == null) {
            reply(I18n.t("cmd.share_nothing"));
            return;
        }
        sendChat("/pc " + line);
    }

    /** "name n" sets a number, a list of names numbers them in order, "clear" or nothing clears. */
    private void role(String args) {
        // "Bob 3" sets Bob to 3 and keeps the others, "Bob 0" removes Bob, "Bob Alice Carl" clears
        // and numbers them 1 to 3, and "clear" or no words empties the list.
        String[] words = args.isEmpty() ? new String[0] : args.split("\\s+");
        if (words.length == 0 || words[0].equalsIgnoreCase("clear")) {
            roles.clear();
            reply(I18n.t("cmd.roles_cleared"));
            return;
        }
        // A one- or two-digit number after one valid name sets that name; "Bob Alice" fails the
        // digit test and numbers both instead.
        if (words.length == 2 && words[1].matches("\\d{1,2}") && ChatText.isPlayerName(words[0])) {
            int n = Integer.parseInt(words[1]);
            if (n == 0) roles.remove(words[0].toLowerCase(Locale.ROOT));
            else roles.put(words[0].toLowerCase(Locale.ROOT), n);
        } else {
            // Every word is checked before any change, so one bad name leaves the numbers as they
            // were.
            for (String w : words) {
                if (!ChatText.isPlayerName(w)) {
                    reply(I18n.t("cmd.role_usage"));
                    return;
                }
            }
            roles.clear();
            for (int i = 0; i < words.length; i++) roles.put(words[i].toLowerCase(Locale.ROOT), i + 1);
        }
        // The LinkedHashMap keeps insertion order, so the reply lists names in the order their
        // numbers were set.
        List<String> shown = new ArrayList<String>();
        for (Map.Entry<String, Integer> e : roles.entrySet()) shown.add(e.getValue() + " " + e.getKey());
        reply(I18n.t("cmd.roles_set", String.join(", ", shown)));
    }

    /** A call-out to the party: rush (the first team of the rush plan), defend, help or gens. */
    private void call(String what) {
        if (!party.inParty()) {
            reply(I18n.t("cmd.share_no_party"));
            return;
        }
        String text;
        // A rush call names the first team of the current plan; with no plan there is nothing to
        // call.
        if (what.equals("rush")) {
            List<RushPlanner.Team> plan = rushPlan();
            String team = plan.isEmpty() ? null : BedStatus.nameOf(plan.get(0).color);
            text = team == null ? null : I18n.t("call.rush", team);
        } else if (what.equals("defend") || what.equals("help") || what.equals("gens")) {
            text = I18n.t("call." + what);
        } else {
            reply(I18n.t("cmd.call_usage"));
            return;
        }
        if (text == null) {
            reply(I18n.t("cmd.rush_none"));
            return;
        }
        // Checked after the text is known; the same spacing as the scheduled /locraw and /who
        // applies.
        if (!gamePlan.mayCommand(System.currentTimeMillis())) {
            reply(I18n.t("cmd.call_wait"));
            return;
        }
        sendChat("/pc " + GameAlert.PARTY_PREFIX + text);
    }

    /** Players here who carry a team badge. */
    private void testers() {
        List<String> names = new ArrayList<String>();
        for (LobbyPlayer p : lobby.players()) {
            // Uses the same DEV or TESTER test as the own team status.
            if (isTeamBadge(flags.badge(p.uuid))) names.add(p.name);
        }
        reply(names.isEmpty() ? I18n.t("cmd.testers_none") : I18n.t("cmd.testers", String.join(", ", names)));
    }

    /** The ELO at stake against the enemies of this lobby, once the ELO asked for is in (or ANSWER_MS later). */
    private void winrate() {
        // Called both by the command and by onTick while winrateAskedAt is set; each call also
        // asks for missing ranked data through rbwOf.
        RbwStats mine = rbwOf(selfName());
        boolean waiting = mine == null && rbw.state(selfName()) == RbwRepository.State.LOADING;
        LobbyPlayer me = self();
        int sum = 0;
        int n = 0;
        for (LobbyPlayer p : lobby.players()) {
            // Enemies are the other non-spectating players with a team colour other than ours;
            // without an own row, every other player counts.
            if (p.self || p.spectator || (me != null && p.teamColor == me.teamColor)) continue;
            RbwStats r = rbwOf(p.name);
            // Still waiting while the own data or any enemy's data is LOADING.
            waiting |= r == null && rbw.state(p.name) == RbwRepository.State.LOADING;
            if (r == null) continue;
            sum += r.elo;
            n++;
        }
        long now = System.currentTimeMillis();
        // The first waiting call stamps the time and returns, and later calls return until 5000 ms
        // have passed: asked at t=0 with one enemy still loading, the tick at t=5000 answers with
        // the enemies loaded so far.
        if (waiting && (winrateAskedAt == 0 || now - winrateAskedAt < ANSWER_MS)) {
            if (winrateAskedAt == 0) winrateAskedAt = now;
            return;
        }
        // Cleared before any answer, so onTick stops calling.
        winrateAskedAt = 0;
        if (mine == null) {
            reply(I18n.t("cmd.no_ranked"));
            return;
        }
        if (n == 0) {
            reply(I18n.t("cmd.winrate_no_enemies"));
            return;
        }
        // With enemies at 1200 and 1350 their mean 1275.0 is weighed against the own ELO, and the
        // recent ELO changes feed the stake.
        EloStake stake = EloStake.of(mine.elo, (double) sum / n, recentDiffs(mine));
        reply(I18n.t("cmd.winrate", stake.chance, stake.win, stake.loss, Math.round((double) sum / n)));
    }

    /** The next rank (or the ELO typed) and the wins it takes at the usual gain. */
    private void goal(String arg) {
        RbwStats mine = rbwOf(selfName());
        if (mine == null) {
            reply(I18n.t("cmd.no_ranked"));
            return;
        }
        // A number of up to five digits is the target; any other argument, or none, aims at the
        // next rank, and a negative target means there is no rank above.
        int target = arg.matches("\\d{1,5}") ? Integer.parseInt(arg) : EloGoal.nextRankAt(mine.elo);
        if (target < 0) {
            reply(I18n.t("cmd.goal_top"));
            return;
        }
        int perWin = EloGoal.averageWin(recentDiffs(mine));
        // The shortfall shown is clamped to 0: target 1500 at 1420 shows 80, and at 1550 shows 0.
        int missing = target - mine.elo;
        reply(I18n.t("cmd.goal", target, RbwStats.rankOf(target), Math.max(0, missing),
                EloGoal.winsFor(missing, perWin), perWin));
        // The board position is added only when an earlier leaderboards fetch left an elo board;
        // this command fetches none.
        Map<String, List<LookoutApi.LbRow>> boards = lastBoards;
        if (boards != null && boards.get("elo") != null) {
            List<Integer> elos = new ArrayList<Integer>();
            for (LookoutApi.LbRow r : boards.get("elo")) elos.add(r.elo);
            int at = EloGoal.position(elos, target, elos.size());
            if (at > 0) Notifier.chatLine("\u00a77" + I18n.t("cmd.goal_position", at), false, null, null);
        }
    }

    /**
     * ELO changes of the recent games in their list order; empty when there are none.
     */
    private static List<Integer> recentDiffs(RbwStats r) {
        List<Integer> out = new ArrayList<Integer>();
        if (r.recentGames != null) for (RbwStats.Game g : r.recentGames) out.add(g.eloDiff);
        return out;
    }

    private void commands() {
        reply(I18n.t("cmd.commands_title"));
        // One usage line for each verb in VERBS, from the cmd.usage texts.
        for (String verb : VERBS) {
            Notifier.chatLine("  \u00a7f/lookout " + I18n.t("cmd.usage." + verb), false, null, null);
        }
    }

    /** A prefixed answer in chat, whatever the notification routes say. */
    private static void reply(String text) {
        Notifier.chatLine(text, true, null, null);
    }

    // ---- Alerts -------------------------------------------------------------------------------

    /** The lobby alert at game start: chat lines, the party line and a sound. */
    private void alert() {
        // Encounters are counted before the setting checks, so the counts grow even with chat
        // alerts off.
        countEncounters();
        if (!config.chatAlerts || !flags.allowed("local_alerts")) return;
        List<GameAlert.Player> players = alertPlayers();
        GameAlert.Include include = new GameAlert.Include(config.chatThreats, config.chatNicks,
                config.chatRepeats, config.alertTeammates, config.chatFlags, config.alertSummary);
        GameAlert.Style style = alertStyle();
        String prefix = Accent.prefix();
        for (String line : GameAlert.local(players, include, style)) {
            // The notifier puts its own prefix in front, in the style chosen.
            Notifier.say(Notifier.Kind.ALERT, line.startsWith(prefix) ? line.substring(prefix.length()) : line);
        }
        // The party line goes out only in a party with the setting on, and only when GameAlert
        // built one.
        if (config.partyAlert && party.inParty()) {
            String line = GameAlert.party(players, include, style);
            if (line != null) sendChat("/pc " + line);
        }
        // The sound follows the same players and included parts as the lines.
        Sounds.play(GameAlert.sound(players, include), config);
        GameLog.line("alert for " + players.size() + " players");
    }

    private GameAlert.Style alertStyle() {
        // Colour, rank, star, FKDR, WLR and winstreak switches, the parsed order and the stacked
        // layout.
        return new GameAlert.Style(config.alertNameColor, config.alertRank, config.alertStar, config.alertFkdr,
                config.alertWlr, config.alertWs, alertOrder(config)).stacked(config.alertStacked);
    }

    /** The alert's field order as the setting lists it, the fields it leaves out appended. */
    static List<GameAlert.Part> alertOrder(LookoutConfig config) {
        List<GameAlert.Part> order = new ArrayList<GameAlert.Part>();
        // Each comma-separated word is trimmed and matched to a part name without case; a word
        // matching no part is dropped, and a repeated word is added again before cleanOrder runs.
        for (String s : config.alertOrder.split(",")) {
            for (GameAlert.Part p : GameAlert.Part.values()) if (p.name().equalsIgnoreCase(s.trim())) order.add(p);
        }
        return GameAlert.Style.cleanOrder(order);
    }

    /** Every other player of the lobby as the alert sees them. */
    private List<GameAlert.Player> alertPlayers() {
        List<GameAlert.Player> out = new ArrayList<GameAlert.Player>();
        for (LobbyPlayer p : lobby.players()) {
            // Self and spectators are left out.
            if (p.self || p.spectator) continue;
            PlayerResult r = stats.result(p.uuid);
            BedwarsStats s = r != null && r.isOk() ? r.stats : null;
            // A player without loaded stats gets star -1 and FKDR 0; party members count as
            // teammates here.
            GameAlert.Player a = new GameAlert.Player(p.name, s == null ? -1 : s.star, s == null ? 0 : s.fkdr,
                    threatOf(s, p), isNicked(p), encounters(p), teammate(p) || p.partyMember);
            a.details(p.teamColor, s == null ? null : s.rank, s == null ? 0 : s.wlr, s == null ? null : s.winstreak);
            // ELO only when the backend allows rbw and the ranked data is in.
            RbwStats ranked = flags.allowed("rbw") ? rbw.get(p.name) : null;
            if (ranked != null) a.elo(ranked.elo);
            String cheat = flags.verifiedCheat(p.name);
            // The flagger's label carries its own \u2691, and the alert adds one.
            String label = flagger.label(p.uuid, p.name);
            // A verified cheat wins over the flagger's label, and each is shown with its own
            // colour code.
            if (cheat != null) a.flagged(I18n.t("verified.tag"), '4', I18n.t("verified.reason", cheat));
            else if (!label.isEmpty()) a.flagged(label.replace("\u2691", ""), '6', "");
            out.add(a);
        }
        return out;
    }

    /** Counts this game against every stranger in it. */
    private void countEncounters() {
        // A new day clears the counts, so the encounters are per day.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (!day.equals(today)) {
            today = day;
            encounters.clear();
        }
        for (LobbyPlayer p : lobby.players()) {
            // Self, party members and spectators are not counted; each other name gets one more
            // game.
            if (p.self || p.partyMember || p.spectator) continue;
            String k = p.name.toLowerCase(Locale.ROOT);
            Integer n = encounters.get(k);
            encounters.put(k, n == null ? 1 : n + 1);
        }
    }

    private int encounters(LobbyPlayer p) {
        Integer n = encounters.get(p.name.toLowerCase(Locale.ROOT));
        return n == null ? 0 : n;
    }

    /** Two or more players who joined together, in a mode played in teams. */
    private void partyJoined(List<String> names) {
        // Only with the setting on and in a team mode.
        if (!config.partyJoinAlert || !PartyJoins.teamMode(lobby.sidebar(), lobby.modeKey())) return;
        for (String n : names) {
            // Our own party joining together is no news.
            if (!party.contains(n) && !n.equalsIgnoreCase(selfName())) {
                // One alert lists every name of the group and then stops; it goes out as soon as
                // one name is a stranger.
                Notifier.say(Notifier.Kind.ALERT, I18n.t("alert.party_join", String.join(", ", names)));
                Sounds.play(GameAlert.Sound.PARTY, config);
                return;
            }
        }
    }

    /** The deciding moments of the game that just ended, once. */
    private void recap() {
        // Needs the setting on; the deciding moments come from keyMoments, and none means no
        // recap.
        if (recapDone || !config.keyMoments) return;
        recapDone = true;
        List<KeyMoments.Moment> moments = keyMoments.deciding();
        if (moments.isEmpty()) return;
        Notifier.say(Notifier.Kind.INFO, I18n.t("moments.title"));
        for (KeyMoments.Moment m : moments) {
            Notifier.say(Notifier.Kind.INFO, GameAlert.INDENT + "\u00a77" + m.clock() + " \u00a7f"
                    + I18n.t("moments." + m.kind.name(), m.who) + (m.by == null ? "" : " \u00a77(" + m.by + ")"));
        }
    }

    /** Stars gained this session and the month's figures, from the own stats. */
    private void selfFigures() {
        LobbyPlayer me = self();
        PlayerResult r = me == null ? null : stats.result(me.uuid);
        // Stale, failed or missing own results are skipped.
        if (r == null || !r.isOk() || r.stale) return;
        // The first fresh star count becomes the baseline and the gain shown is never below 0: 312
        // at start and 314 now gives 2.
        if (starsAtStart < 0) starsAtStart = r.stats.star;
        starsGained = Math.max(0, r.stats.star - starsAtStart);
        // monthly.update gets the stats and the month as yyyy-MM; the file is written only when it
        // returns true.
        if (monthly.update(r.stats, new SimpleDateFormat("yyyy-MM").format(new Date()))) {
            try {
                monthly.save(monthlyFile);
            } catch (IOException e) {
                GameLog.line("monthly stats not saved: " + e);
            }
        }
    }

    // ---- Persistence --------------------------------------------------------------------------

    private static final Gson GSON = new Gson();

    private Map<String, StatsRepository.StoredResult> readStats() {
        // A missing or unreadable file gives null, which is what stats.restore receives then.
        if (!statsFile.isFile()) return null;
        try (Reader in = new InputStreamReader(new FileInputStream(statsFile), StandardCharsets.UTF_8)) {
            return GSON.fromJson(in, new TypeToken<Map<String, StatsRepository.StoredResult>>() { }.getType());
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** The stats cache and the skin list, when they changed. */
    private void saveCaches() {
        // Only a dirty cache is written; the snapshot is taken on this thread and written on the
        // network pool.
        if (stats.dirty()) {
            Map<String, StatsRepository.StoredResult> snapshot = stats.snapshot();
            network.execute(() -> {
                // Written to a .tmp file first; a failed write returns before the old cache is
                // touched, so it stays as it was.
                File tmp = new File(statsFile.getPath() + ".tmp");
                try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
                    GSON.toJson(snapshot, out);
                } catch (IOException | RuntimeException e) {
                    return;
                }
                statsFile.delete();
                tmp.renameTo(statsFile);
            });
        }
        Skins.saveDisk();
    }

    private void saveKeys() {
        try {
            keys.save(keysFile);
        } catch (IOException e) {
            GameLog.line("keys not saved: " + e);
        }
    }

    // ---- Screens and panels -------------------------------------------------------------------

    LookoutConfig config() {
        return config;
    }

    /**
     * A failed save is only logged, and the settings in memory stay in use.
     */
    void saveConfig() {
        try {
            config.save(configFile);
        } catch (IOException e) {
            GameLog.line("config not saved: " + e);
        }
    }

    /** The language setting applied, and the texts drawn from it redone. */
    void applyLanguage() {
        // The language setting is resolved together with the game's own language value, then the
        // tab is redrawn with the new texts.
        I18n.use(I18n.resolve(config.language, Minecraft.func_71410_x().field_71474_y.field_74363_ab));
        tab.invalidate();
    }

    void setAccent(Accent a) {
        // The accent name goes into the config, and the appearance file gets its own copy, which
        // wins at the next start.
        config.accent = a.name();
        Draw.useAccent(a);
        try {
            Appearance.save(appearanceFile, a);
        } catch (IOException e) {
            GameLog.line("appearance not saved: " + e);
        }
        tab.invalidate();
    }

    void setCustomAccent(int rgb) {
        // The custom colour is set before setAccent so the CUSTOM accent draws with it.
        Accent.useCustom(rgb);
        setAccent(Accent.CUSTOM);
    }

    void tabChanged() {
        tab.invalidate();
    }

    void previewMode(GameMode m) {
        tab.setPreviewMode(m);
    }

    int[] previewTab(ScaledResolution res) {
        return tab.drawPreview(res);
    }

    SessionHud sessionHud() {
        return sessionHud;
    }

    TimersHud timers() {
        return timers;
    }

    PingHud pingHud() {
        return pingHud;
    }

    PartyHud partyHud() {
        return partyHud;
    }

    GamePanels panels() {
        return panels;
    }

    PinnedCard pinnedCard() {
        return pinnedCard;
    }

    ProviderKeys providerKeys() {
        return keys;
    }

    /** Stores the Urchin key (an ill-shaped one is refused) and starts using it. */
    void useUrchinKey(String key) {
        // set returns false for a key it refuses; that key is then neither saved nor used.
        if (!keys.set(ProviderKeys.Provider.URCHIN, key)) return;
        saveKeys();
        urchin.useKey(keys.get(ProviderKeys.Provider.URCHIN));
        tab.invalidate();
    }

    /** Opens a screen on the next tick, so the chat screen a command came from is gone by then. */
    void display(GuiScreen s) {
        pendingScreen = s;
    }

    boolean isPinned(String name) {
        return containsIgnoreCase(config.pinned, name);
    }

    void pin(String name) {
        // Compared without case, so a name is bookmarked once.
        if (isPinned(name)) return;
        config.pinned.add(name);
        saveConfig();
    }

    void unpin(String name) {
        // Walks backwards so removing an entry does not skip the next one; every case variant of
        // the name is removed.
        for (int i = config.pinned.size() - 1; i >= 0; i--) {
            if (config.pinned.get(i).equalsIgnoreCase(name)) config.pinned.remove(i);
        }
        saveConfig();
    }

    // ---- Lobby, players and stats -------------------------------------------------------------

    String selfName() {
        return lobby.selfName();
    }

    private LobbyPlayer self() {
        // The row marked self, or null when the lobby has none.
        for (LobbyPlayer p : lobby.players()) if (p.self) return p;
        return null;
    }

    /** The own uuid as 32 hex digits, or null without a player. */
    private static String selfKey() {
        EntityPlayer me = Minecraft.func_71410_x().field_71439_g;
        return me == null ? null : LookoutUsers.key(me.func_110124_au());
    }

    /** Shares the own ping and asks for the lobby's pings not asked in the last 5 minutes. */
    private void askPings(List<LobbyPlayer> players, long now) {
        // Each player is marked asked before the call is made, so a failed call is not retried
        // until the 5-minute window passes.
        Map<String, UUID> due = new HashMap<String, UUID>();
        for (LobbyPlayer p : players) {
            if (p.self || SharedPings.askedRecently(p.uuid, now)) continue;
            SharedPings.asked(p.uuid, now);
            // Keys are the 32-digit forms; the map turns the answers back into uuids.
            due.put(LookoutUsers.key(p.uuid), p.uuid);
        }
        if (due.isEmpty()) return;
        String me = selfKey();
        int own = SelfPing.ms();
        network.execute(() -> {
            // The own ping rides along with the question, and each answered ping is stored with
            // the time it arrived.
            for (Map.Entry<String, Integer> e : api.pings(me, own, new ArrayList<String>(due.keySet())).entrySet()) {
                SharedPings.put(due.get(e.getKey()), e.getValue().intValue(), System.currentTimeMillis());
            }
        });
    }

    GameMode playingMode() {
        return lobby.mode();
    }

    /** The mode as a name, e.g. "Bed Wars Doubles", or null. */
    String playingModeName() {
        return BedwarsModes.name(lobby.modeKey());
    }

    /** The team size as a short name ("Solo", "Doubles", ...), or null when unknown. */
    String modeName() {
        // "Bed Wars Doubles" gives "Doubles"; with no known mode, a sidebar line "Mode: Solo"
        // gives "Solo".
        String name = playingModeName();
        if (name != null) return name.startsWith("Bed Wars ") ? name.substring("Bed Wars ".length()) : name;
        for (String line : lobby.sidebar()) {
            if (line.startsWith("Mode: ")) return line.substring("Mode: ".length()).trim();
        }
        return null;
    }

    /** In a running match, not a lobby: a known mode with the teams on the sidebar. */
    boolean inGameNow() {
        // Needs both a known mode and the teams on the sidebar.
        return lobby.mode() != null && GameMode.teamsOnSidebar(lobby.sidebar());
    }

    boolean inReplay() {
        return lobby.inReplay();
    }

    LobbyPlayer findInLobby(String name) {
        if (name == null) return null;
        for (LobbyPlayer p : lobby.players()) if (p.name.equalsIgnoreCase(name)) return p;
        return null;
    }

    /** On our team: the same team colour as ours. */
    private boolean teammate(LobbyPlayer p) {
        LobbyPlayer me = self();
        // Team colour 'f' on our own row counts as no team, so no one is a teammate then.
        return p != null && me != null && !p.self && me.teamColor != 'f' && p.teamColor == me.teamColor;
    }

    /** The other players of this game. */
    List<String> playersAround() {
        List<String> out = new ArrayList<String>();
        for (LobbyPlayer p : lobby.players()) if (!p.self) out.add(p.name);
        return out;
    }

    List<PastGame> pastGames() {
        return pastGames;
    }

    List<RbwStats.Game> myRankedGames() {
        String me = selfName();
        // An empty own name gives no games without asking for ranked data.
        RbwStats r = me.isEmpty() ? null : rbwOf(me);
        return r == null || r.recentGames == null ? Collections.<RbwStats.Game>emptyList() : r.recentGames;
    }

    Collection<RbwStats.Game> rankedGamesWith(String name) {
        List<RbwStats.Game> out = new ArrayList<RbwStats.Game>();
        // The games from the own recent list that include the name.
        for (RbwStats.Game g : myRankedGames()) if (g.has(name)) out.add(g);
        return out;
    }

    PlayerResult knownResult(LobbyPlayer p) {
        return stats.result(p.uuid);
    }

    void lookupName(String name, StatsRepository.NameCallback cb) {
        stats.lookupName(name, cb);
    }

    boolean isNicked(LobbyPlayer p) {
        // Uses the tab's nick verdict, so screens and tab agree on who is nicked.
        return tab.nickVerdict(p) == fr.elnonia.core.nick.NickDetector.Verdict.NICKED;
    }

    boolean streamerHides(String name) {
        // Only the own name is hidden, and only in streamer mode.
        return config.streamerMode && name.equalsIgnoreCase(selfName());
    }

    /** The ranked card, asked for when missing or stale. */
    RbwStats rbwOf(String name) {
        // With rbw not allowed this gives null without a request; otherwise a request goes out on
        // each call and the cached card, or null, is returned.
        if (!flags.allowed("rbw")) return null;
        rbw.request(Collections.singletonList(name));
        return rbw.get(name);
    }

    RbwRepository.State rbwStateOf(String name) {
        return rbw.state(name);
    }

    boolean rankedSoon() {
        // Ranked features count as coming soon while the backend does not allow ranked_live.
        return !flags.allowed("ranked_live");
    }

    /** The threat as the tab scores it: stats, nick, cheater marks and report tags. */
    ThreatLevel threatOf(BedwarsStats s, LobbyPlayer p) {
        // The name comes from the lobby row, else from the stats.
        String name = p != null ? p.name : s != null ? s.name : null;
        UrchinTag.Level urchinLevel = p == null ? null : UrchinTag.strongest(tab.urchinTags(p));
        PersonalTags.Tag own = name == null ? null : personalTagOf(name, p);
        // Confirmed means a CONFIRMED urchin level or a verified cheat.
        boolean confirmed = urchinLevel == UrchinTag.Level.CONFIRMED || flags.verifiedCheat(name) != null;
        // Reported means any own tag but FRIEND, or an urchin cheater report or sniper level.
        boolean reported = (own != null && own.kind != PersonalTags.Kind.FRIEND)
                || urchinLevel == UrchinTag.Level.CHEATER_REPORT || urchinLevel == UrchinTag.Level.SNIPER;
        // The scorer chosen in the config turns stats, nick, confirmed and reported into the
        // level.
        return config.scorer().score(ThreatInput.of(s, p != null && isNicked(p), confirmed, reported));
    }

    String verifiedCheat(String name) {
        return flags.verifiedCheat(name);
    }

    List<UrchinTag> urchinTags(LobbyPlayer p) {
        return tab.urchinTags(p);
    }

    String badgeOf(LobbyPlayer p) {
        return flags.badge(p.uuid);
    }

    PersonalTags.Tag personalTagOf(String name, LobbyPlayer p) {
        return personal.get(p != null ? tab.personalKey(p) : PersonalTags.nameKey(name), name);
    }

    /** The tab entry's skin when loaded, else one fetched by name. */
    ResourceLocation skinOf(LobbyPlayer p) {
        // A tab entry with a loaded skin wins; otherwise Skins looks up by name, given the uuid
        // only when it is a version 4 (random) uuid, and the nick verdict.
        NetworkPlayerInfo info = lobby.info(p.uuid);
        if (info != null && info.func_178856_e()) return info.func_178837_g();
        return Skins.of(p.name, p.uuid.version() == 4 ? p.uuid : null, isNicked(p));
    }

    ResourceLocation skinOfName(String name) {
        LobbyPlayer p = findInLobby(name);
        // Names outside the lobby are looked up by name alone, without uuid or nick.
        return p != null ? skinOf(p) : Skins.of(name, null, false);
    }

    boolean isLookoutUser(UUID uuid) {
        // Needs the user-marks setting as well as the users list.
        return config.userMarks && users.isUser(uuid);
    }

    boolean isLookoutDev(UUID uuid) {
        return "DEV".equals(flags.badge(uuid));
    }

    /** A badge that opens the team's tools (flagger test mode, the cheater finder). */
    private static boolean isTeamBadge(String badge) {
        return "DEV".equals(badge) || "TESTER".equals(badge);
    }

    private static Boolean lunar;

    /** Running inside Lunar Client: its launcher names itself in the command line or class path. */
    boolean isLunarClient() {
        // Computed once per run and kept in a static field; the launcher command and class path
        // are searched for "lunar" without case.
        if (lunar == null) {
            String cmd = System.getProperty("sun.java.command", "") + " " + System.getProperty("java.class.path", "");
            lunar = cmd.toLowerCase(Locale.ROOT).contains("lunar");
        }
        return lunar;
    }

    /** Lunar running this Forge mod: Lunar's Forge mode. */
    boolean isLunarForge() {
        return isLunarClient() && "forge".equals(backend);
    }

    /** Lunar draws its own name tags. */
    boolean lunarNameTags() {
        return isLunarClient();
    }

    String platformName() {
        return backend + (isLunarClient() ? "+lunar" : "");
    }

    boolean isTeam() {
        return GameFlagger.isTeamMember();
    }

    List<String[]> flaggedPlayers() {
        return flagger.flaggedPlayers();
    }

    List<String> flaggedChecks(String name) {
        return flagger.flaggedChecks(name);
    }

    String flagEvidence(String name) {
        return flagger.evidenceOf(name);
    }

    /** The replay watched now or last (its sidebar's game id), attached to reports as their proof. */
    String lastReplayShare() {
        return lobby.lastReplay();
    }

    // ---- Reports, links and boards ------------------------------------------------------------

    /** The server's own report command for this player (Hypixel's), or null elsewhere. */
    String serverReportCommand(String name) {
        ServerData server = Minecraft.func_71410_x().func_147104_D();
        // A missing server or address gives an empty string, which matches nothing.
        String ip = server == null || server.field_78845_b == null ? "" : server.field_78845_b.toLowerCase(Locale.ROOT);
        // Ranked games get no server report command.
        return ip.contains("hypixel") && lobby.mode() != GameMode.RANKED ? "/wdr " + name : null;
    }

    /** Puts the command in the chat input for the player to send. */
    void openServerReport(String command) {
        // A chat screen prefilled with the command, opened on the next tick; the player still has
        // to send it.
        display(new GuiChat(command));
    }

    void sendReport(String name, List<String> cheats, String proof, String gameId, String video, String note,
            String evidence, Consumer<String> status) {
        String me = selfKey();
        String reporter = selfName();
        // Without a player the status is "failed" and no request is made; status is called on the
        // network thread, not the client thread.
        network.execute(() -> status.accept(me == null ? "failed"
                : api.report(me, reporter, name, cheats, proof, gameId, video, note, evidence)));
    }

    void reportAnswer(String name, String status) {
        // Known statuses get their own texts; any other status is shown inside the failure text.
        if ("ok".equals(status)) Notifier.say(Notifier.Kind.REPORT, "\u00a7a" + I18n.t("report.sent", name));
        else if ("not_linked".equals(status)) Notifier.say(Notifier.Kind.REPORT, "\u00a7c" + I18n.t("report.not_linked", selfName()));
        else if ("bad_note".equals(status)) Notifier.say(Notifier.Kind.REPORT, "\u00a7c" + I18n.t("report.bad_note"));
        else Notifier.say(Notifier.Kind.REPORT, "\u00a7c" + I18n.t("report.failed", status));
    }

    /** The next screen when the account is known to be linked, else the link step first. */
    GuiScreen reportGate(GuiScreen next) {
        // linked only becomes true through checkLinked and is never cleared during the run.
        return linked ? next : new LinkFirstScreen(this, next);
    }

    /** Asks the backend whether this account is linked; answered on the client thread. */
    void checkLinked(Consumer<Boolean> answer) {
        String me = selfKey();
        String name = selfName();
        // Without a player the answer is null, given at once on the caller's thread.
        if (me == null) {
            answer.accept(null);
            return;
        }
        network.execute(() -> {
            Boolean yes = api.linked(me, name);
            // Only a true answer is remembered; false or null leave linked as it was.
            if (Boolean.TRUE.equals(yes)) linked = true;
            onClient(() -> answer.accept(yes));
        });
    }

    void leaderboards(Consumer<Map<String, List<LookoutApi.LbRow>>> cb) {
        network.execute(() -> {
            Map<String, List<LookoutApi.LbRow>> boards = api.leaderboards();
            // A failed fetch (null) keeps the earlier boards for GOAL, while the callback still
            // gets the null.
            if (boards != null) lastBoards = boards;
            onClient(() -> cb.accept(boards));
        });
    }

    /** Starts the replay of a ranked game. */
    void watchReplay(String gameId) {
        sendChat("/replay " + gameId);
    }

    // ---- Helpers ------------------------------------------------------------------------------

    private static void sendChat(String message) {
        EntityPlayerSP me = Minecraft.func_71410_x().field_71439_g;
        // Does nothing while there is no player.
        if (me != null) me.func_71165_d(message);
    }

    private static void onClient(Runnable r) {
        // Hands the work to the client to run on its own thread, so network results reach game
        // state from there.
        Minecraft.func_71410_x().func_152344_a(r);
    }

    /** Whether the list is drawn: Tab held, or toggled on in the toggle mode. */
    private boolean tabHeld() {
        // In toggle mode the list follows the flips made in onTick; otherwise it shows while the
        // key is down.
        return "TOGGLE".equals(config.tabKeyMode) ? tabToggled
                : Minecraft.func_71410_x().field_71474_y.field_74321_H.func_151470_d();
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String x : list) if (x.equalsIgnoreCase(s)) return true;
        return false;
    }

    /** An earlier game of this session, offered by REPORT_WHO. */
    static final class PastGame {
        /** Row label; may hold §7. */
        final String label;
        /** The players offered for a report. */
        final List<String> players;

        PastGame(String label, List<String> players) {
            this.label = label;
            this.players = players;
        }
    }
}
