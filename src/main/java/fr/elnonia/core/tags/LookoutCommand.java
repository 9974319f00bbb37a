package fr.elnonia.core.tags;

import fr.elnonia.core.chat.ChatText;

/**
 * Parses a raw "/lookout" chat line into an action and its arguments. A malformed command parses
 * to {@link Action#HELP}.
 */
public final class LookoutCommand {

  /** The command verbs. */
  public enum Action {
    TAG, UNTAG, LIST, STATS, NEW, TOUR, UPDATE, DISCORD, DEBUG, HELP, NO_CHEATER_TAG, REPORT, REPORT_WHO,
    FLAGGER, LINK, FINDER, LAYOUT, COMMANDS, LEADERBOARD, RESET, CHEATS, PROFILE, BOOKMARKS,
    RUSH, SHARE, ROLE, CALL, BUG, TESTERS, WINRATE, GOAL
  }

  public final Action action;
  /** The target player name, or null when the action has none. */
  public final String name;
  /** The sniper/friend kind, or null when there is no kind. */
  public final PersonalTags.Kind kind;
  /** The action's argument (tag note, game id, subcommand...), may be empty or null. */
  public final String note;
  /** The cheat category for a REPORT, or null when none was given. */
  public final String cheat;

  /**
   * Every action except REPORT uses this form, leaving cheat null.
   */
  private LookoutCommand(Action action, String name, PersonalTags.Kind kind, String note) {
  this(action, name, kind, note, null);
  }

  private LookoutCommand(Action action, String name, PersonalTags.Kind kind, String note, String cheat) {
    this.action = action;
    this.name = name;
    this.kind = kind;
    this.note = note;
    this.cheat = cheat;
  }

  /** True when the trimmed line is a /lookout command (the bare root or a subcommand). */
  public static boolean owns(String message) {
    // message must not be null. A space is required after the root, so "/lookoutx" is not owned.
    String m = message.trim().toLowerCase(java.util.Locale.ROOT);
    return m.equals("/lookout") || m.startsWith("/lookout ");
  }

  /** Parses a /lookout line. An unrecognised verb or malformed shape yields a HELP command. */
  public static LookoutCommand parse(String message) {
    // The prefix is not required: a line without "/lookout" is parsed as it stands.
    String m = message.trim();
    if (m.toLowerCase(java.util.Locale.ROOT).startsWith("/lookout")) {
      m = m.substring("/lookout".length()).trim();
    }
    // The limit of 4 leaves the fourth element as the unsplit rest of the line with its spacing
    // kept; "tag Bob friend met at spawn" gives ["tag", "Bob", "friend", "met at spawn"].
    String[] words = m.isEmpty() ? new String[0] : m.split("\\s+", 4);
    if (words.length == 0) {
      return help(); // a bare "/lookout" has no subcommand
    }
    // Only the verb is compared case-insensitively; arguments keep their case unless lowercased
    // below.
    String verb = words[0].toLowerCase(java.util.Locale.ROOT);
    if (verb.equals("new") || verb.equals("news") || verb.equals("changelog")
        || verb.equals("nouveautes")) {
      return new LookoutCommand(Action.NEW, null, null, null); // any args ignored
    }
    if (verb.equals("tour") || verb.equals("tutorial") || verb.equals("visite")) {
      return new LookoutCommand(Action.TOUR, null, null, null);
    }
    if (verb.equals("tags") || verb.equals("list")) {
      return new LookoutCommand(Action.LIST, null, null, null);
    }
    if (verb.equals("update") || verb.equals("maj")) {
      return new LookoutCommand(Action.UPDATE, null, null, null);
    }
    if (verb.equals("discord")) {
      return new LookoutCommand(Action.DISCORD, null, null, null);
    }
    if (verb.equals("link")) {
      return new LookoutCommand(Action.LINK, null, null, null);
    }
    if (verb.equals("finder") || verb.equals("cf")) {
      return new LookoutCommand(Action.FINDER, null, null, null);
    }
    if (verb.equals("layout") || verb.equals("edit")) {
      return new LookoutCommand(Action.LAYOUT, null, null, null);
    }
    if (verb.equals("commands") || verb.equals("cmds")) {
      return new LookoutCommand(Action.COMMANDS, null, null, null);
    }
    if (verb.equals("lb") || verb.equals("leaderboard") || verb.equals("top")) {
      return new LookoutCommand(Action.LEADERBOARD, null, null, null);
    }
    if (verb.equals("bookmarks") || verb.equals("marks")) {
      return new LookoutCommand(Action.BOOKMARKS, null, null, null);
    }
    if (verb.equals("rush")) {
      return new LookoutCommand(Action.RUSH, null, null, null);
    }
    if (verb.equals("call") || verb.equals("calls") || verb.equals("c")) {
      // The optional first argument, lowercased.
      return new LookoutCommand(Action.CALL, null, null,
          words.length >= 2 ? words[1].toLowerCase(java.util.Locale.ROOT) : "");
    }
    if (verb.equals("bug")) {
      // m starts with the three-character verb, so substring(3) drops it: "bug chat freezes" gives
      // "chat freezes", and a bare "bug" gives "".
      return new LookoutCommand(Action.BUG, null, null, m.length() > 3 ? m.substring(3).trim() : ""); // the text after the verb
    }
    if (verb.equals("testers")) {
      return new LookoutCommand(Action.TESTERS, null, null, null);
    }
    if (verb.equals("winrate") || verb.equals("wr")) {
      return new LookoutCommand(Action.WINRATE, null, null, null);
    }
    if (verb.equals("goal")) {
      // The optional first argument, lowercased.
      return new LookoutCommand(Action.GOAL, null, null,
          words.length >= 2 ? words[1].toLowerCase(java.util.Locale.ROOT) : "");
    }
    if (verb.equals("role") || verb.equals("r")) {
      // Everything after the verb is the argument (it can be several words).
      StringBuilder arg = new StringBuilder();
      // words[3] may itself hold several words, kept as typed; the first words are rejoined with
      // single spaces.
      for (int i = 1; i < words.length; i++) {
        arg.append(i == 1 ? "" : " ").append(words[i]);
      }
      return new LookoutCommand(Action.ROLE, null, null, arg.toString().trim());
    }
    if (verb.equals("share")) {
      // Optional mode, "you" by default.
      return new LookoutCommand(Action.SHARE, null, null,
          words.length >= 2 ? words[1].toLowerCase(java.util.Locale.ROOT) : "you");
    }
    // "profile save My Setup" gives "save:My Setup"; a bare "profile" gives ":". The colon is
    // always present, the sub is lowercased and the argument keeps its case.
    if (verb.equals("profile") || verb.equals("preset")) {
      // "<sub>:<arg>"; the whole tail is kept as the argument (it may hold spaces).
      String sub = words.length >= 2 ? words[1].toLowerCase(java.util.Locale.ROOT) : "";
      String arg = words.length >= 3 ? words[2] : "";
      for (int i = 3; i < words.length; i++) {
        arg += " " + words[i];
      }
      return new LookoutCommand(Action.PROFILE, null, null, sub + ":" + arg.trim());
    }
    if (verb.equals("cheats") || verb.equals("triches") || verb.equals("cheat")) {
      return new LookoutCommand(Action.CHEATS, null, null,
          words.length >= 2 ? words[1] : "");
    }
    if (verb.equals("debug")) {
      return new LookoutCommand(Action.DEBUG, null, null, null);
    }
    if (verb.equals("reset") || verb.equals("session")) {
      return new LookoutCommand(Action.RESET, null, null, null);
    }
    if (verb.equals("flagger") || verb.equals("flag")) {
      // Only "on", "off" and "test" are kept; anything else (or no arg) becomes empty.
      String arg = words.length >= 2 ? words[1].toLowerCase(java.util.Locale.ROOT) : "";
      return new LookoutCommand(Action.FLAGGER, null, null,
          (arg.equals("on") || arg.equals("off") || arg.equals("test")) ? arg : "");
    }
    // A report without a valid name matches no other branch and becomes HELP. Example: "report Bob
    // bw-8251253 flag:Reach" gives name "Bob", note "bw-8251253" and cheat "reach".
    if (verb.equals("report") && words.length >= 2 && ChatText.isPlayerName(words[1])) {
      // "/lookout report <name> [<game id>] [flag:<cheat>]": an unrecognised token is ignored.
      String game = ""; String cheat = null;
      for (int i = 2; i < words.length; i++) {
        // The last element can hold several tokens, so it is split again; when a game id or flag
        // repeats, the last one wins.
        for (String w : words[i].split("\\s+")) {
          if (isGameId(w)) game = w;
          else if (w.toLowerCase(java.util.Locale.ROOT).matches("flag:[a-z]{3,12}")) cheat = w.substring(5).toLowerCase(java.util.Locale.ROOT);
        }
      }
      return new LookoutCommand(Action.REPORT, words[1], null, game, cheat);
    }
    if (verb.equals("reportwho") || verb.equals("whocheated")) {
      // Optional game id; anything else becomes empty.
      return new LookoutCommand(Action.REPORT_WHO, null, null,
          (words.length >= 2 && isGameId(words[1])) ? words[1] : "");
    }
    if ((verb.equals("sc") || verb.equals("stats")) && words.length >= 2
        && (ChatText.isPlayerName(words[1]))) {
      // "/lookout sc <name>" (or "stats"); an invalid name falls through to HELP.
      return new LookoutCommand(Action.STATS, words[1], null, null);
    }
    if (verb.equals("untag") && words.length >= 2 && ChatText.isPlayerName(words[1])) {
      return new LookoutCommand(Action.UNTAG, words[1], null, null);
    }
    if (verb.equals("tag") && words.length >= 3 && ChatText.isPlayerName(words[1])) {
      // Checked before kind(), so "cheater", "tricheur" and "cheat" never reach it.
      if (isCheaterWord(words[2])) {
        // A cheater tag is refused with its own action instead of HELP.
        return new LookoutCommand(Action.NO_CHEATER_TAG, words[1], null, null);
      }
      PersonalTags.Kind kind = kind(words[2]);
      if (kind != null) {
        // The note is the unsplit rest of the line, or "" when only a name and kind were given.
        return new LookoutCommand(Action.TAG, words[1], kind, words.length == 4 ? words[3] : "");
      }
    }
    return help();
  }

  /**
   * True for a game/lobby identifier: 2-6 letters, a dash, then 1-8 digits (e.g. sky-123456, bw-8251253).
   */
  public static boolean isGameId(String word) {
    // Null gives false; the letters may be in any case.
    return word != null && word.matches("[A-Za-z]{2,6}-[0-9]{1,8}");
  }

  /** True for a cheater category word, recognized only to refuse it. */
  private static boolean isCheaterWord(String word) {
    String w = word.toLowerCase(java.util.Locale.ROOT);
    return w.equals("cheater") || w.equals("tricheur") || w.equals("cheat");
  }

  private static PersonalTags.Kind kind(String word) {
    String w = word.toLowerCase(java.util.Locale.ROOT);
    if (w.equals("sniper")) {
      return PersonalTags.Kind.SNIPER;
    }
    if (w.equals("friend") || w.equals("ami")) {
      return PersonalTags.Kind.FRIEND;
    }
    // No kind: the line is not a valid tag command.
    return null;
  }

  private static LookoutCommand help() {
    return new LookoutCommand(Action.HELP, null, null, null);
  }
}
