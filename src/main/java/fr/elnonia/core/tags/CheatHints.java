package fr.elnonia.core.tags;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Local heuristic that suggests cheat categories from keywords in a chat line. The suggestions are
 * only hints.
 */
public final class CheatHints {

  // One pattern per category, built from a list of word/short-phrase alternatives and matched against
  // lowercased, accent-stripped text. hint() APPENDS alternatives to an existing pattern, so a category can
  // be declared in several parts and still match as one alternation.
  private static final Map<String, Pattern> HINTS = new LinkedHashMap<>();

  static {
        // killaura accepts French, Spanish, German and Portuguese terms too.
        hint("killaura", "kill ?aura", "multi ?aura", "using aura", "aura (?:hack|cheat|module)",
                // Plainer phrasings than "aura".
                "forcefield", "force field", "trigger ?bot", "hit ?aura",
                "hit (?:me |us )?through (?:walls?|blocks?)",
                // Hitting several players at once, or from behind.
                "hit(?:s|ting)? (?:every(?:one|body)|multiple|2|two|several|all of us)",
                "attack(?:s|ing|ed)? (?:every(?:one|body)|multiple|behind)",
                "hit(?:s|ting)? (?:me )?behind (?:him|her|them|his back)",
                "spin(?:ning|bot|s)?", "spinning around",
                "head ?snap(?:s|ping)?", "snap(?:s|ping|ped)? (?:to|onto|on) (?:me|us|people)",
                // Locking onto targets and automated attacks.
                "locked? ?on", "lock(?:s|ing|ed)? (?:on|onto)",
                "auto ?attack", "perfect (?:hits|aim|combo)",
                "(?:frapp|tap)(?:e|ait|ent) (?:tout le monde|a travers)",
                "frappe derriere", "golpea a todos", "schlaegt alle", "bate em todos");
        // The boundary groups make a digit run count as one token, so "13 blocks" does not match
        // while "3.5 blocks", "4,2bl" and "6 block" do.
        hint("reach", "reach", "long ?reach", "long arm", "far ?hit",
                "hit(?:s|ting)? (?:me )?from (?:so |very |really )?far", "(?:from )?far away",
                "[3-9](?:[.,][0-9]+)? ?(?:blocks?|bl)", "out of range", "too far",
                "comb(?:o|os|oed|oing) (?:me )?from far",
                "portee", "de loin", "alcance", "de lejos", "reichweite", "von weitem",
                "de longe", "alcance");
        // Hyphens are spaces by now, so "anti-kb" arrives as "anti kb" and matches through the
        // optional space, and "didn't" arrives as "didn t", which "did ?n ?t" covers.
        hint("velocity", "anti ?-?kb", "anti ?-?knock ?back", "no ?kb", "0 ?kb", "zero ?kb", "low ?kb",
                "less ?kb", "velocity", "no knock ?back", "no knock",
                // Denials of taking knockback; the filler word ("any"/"no") is optional.
                "(?:did ?n ?t|does ?n ?t|dont|don ?t|didnt|never) (?:take|get|took) (?:any |no )?(?:kb|knock ?back)",
                // Not moving when hit.
                "(?:not|never|didnt|did not) (?:moving|move|budge|flying back)",
                "stays? in place", "like a wall", "immovable",
                // French, Spanish, German and Portuguese terms.
                "recul", "sans recul", "pas de recul", "anti ?recul", "sin (?:kb|retroceso)",
                "kein (?:kb|rueckstoss)", "sem (?:kb|repulsao)");
        hint("scaffold", "scaffold", "scaf",
                "tower(?:ing|ed|s)?", "fast ?tower",
                "bridg(?:e|ed|es|ing) (?:so |super |too |really )?fast", "fast ?bridg(?:e|ing)",
                "(?:god|breezily|telly|ninja|speed|moon|jitter) ?bridg(?:e|ing)?", "breezily", "telly",
                "bridg(?:e|ing|ed) (?:backwards|without looking|looking forward|while running|sprinting)",
                "blocks? (?:under|beneath) (?:him|her|them) (?:by themselves|automatically)",
                "(?:auto|magic) ?bridge",
                "pont(?:s)? (?:trop )?rapide", "puente rapido", "schnell bauen", "ponte rapida");
        // After runs are collapsed the text holds at most two identical letters in a row, so
        // "speeeed hack" reaches this pattern as "speed hack".
        hint("speed", "speed", "spe+d hack", "speed ?hack", "fly(?:ing|s)?", "flew", "flight",
                "fly ?hack", "hover(?:ing|ed)?", "float(?:ing|ed)?", "glid(?:e|ing|ed)",
                "bhop", "b ?hop", "bunny ?hop(?:ping)?", "longjump", "long ?jump", "high ?jump",
                "(?:too|super|really|way|insanely|crazy) fast",
                "faster than (?:me|us|everyone|normal)", "zoom(?:ed|ing|s)?", "teleport(?:s|ed|ing)?",
                "vole", "volait", "vitesse", "trop vite",
                "volaba", "volar", "velocidad", "fliegt", "fliegen", "voa", "voava", "velocidade");
        hint("autoblock", "auto ?block(?:ing|s)?", "block ?hit(?:s|ting)?",
                "blocking (?:while|and) (?:hitting|attacking|swinging)",
                "always blocking", "sword (?:always )?(?:up|blocking)", "hit(?:s|ting)? while blocking");
        hint("noslow", "no ?slow(?:down)?", "noslowdown",
                "(?:running|sprinting|moving|ran) (?:while|and) (?:eating|drinking|blocking|using (?:a )?bow|shooting)",
                "(?:eating|drinking|blocking) (?:while|and) (?:running|sprinting|moving)",
                // Shorter forms.
                "eats? (?:while|and) runs?", "(?:full|normal) speed (?:while|when) (?:eating|blocking)",
                "bow while running", "court en mangeant");
        // "[2-9][0-9] ?cps" covers 20 to 99 cps; the bare "cps" alternative matches any mention of
        // the word on its own.
        hint("autoclicker", "auto ?click(?:er|ing)?", "macro",
                "(?:high|crazy|insane|20|25|30|[2-9][0-9]) ?cps", "cps",
                "click(?:s|ing)? (?:so |too |really )?fast",
                "jitter ?click(?:ing)?", "butterfly", "drag ?click(?:ing)?", "perfect cps",
                "consistent cps", "autoclic", "clics? (?:trop )?rapides?");
        hint("aimassist", "aim ?assist", "aim ?bot", "aimbot", "aim ?lock", "aimlock",
                "auto ?aim", "perfect aim", "aim (?:is )?(?:too )?(?:perfect|smooth|sticky)",
                "track(?:s|ing|ed) (?:me|us) perfectly", "never miss(?:es|ed)?",
                "always (?:hits?|tracking)", "sticky aim",
                // French terms.
                "aide a la visee", "visee auto");
        hint("blink", "blink", "lag ?switch(?:ing)?", "lag ?hack", "fake ?lag",
                "laggy (?:on purpose|cheat)", "rubber ?band(?:ing|s)?",
                "freez(?:e|es|ing) (?:then|and) (?:teleport|appear)",
                "disappear(?:s|ed|ing)? (?:and|then) (?:reappear|appear)",
                "ping ?spoof", "backtrack", "timer", "time ?r ?hack", "lagged? ?out on purpose",
                "tp(?:s|ed)? back");
        hint("nofall", "no ?fall", "nofall", "(?:no|never take|didn ?t take|did not take|zero) fall damage",
                "fall damage", "fell (?:and|but) (?:didn ?t|did not) (?:die|take)");
        hint("fastplace", "fast ?place", "place(?:s|d)? blocks? (?:so |too |super )?fast",
                "instant (?:place|blocks?)", "build(?:s|ing)? (?:so |too )?fast");
        hint("bednuker", "nuker", "bed ?nuk(?:e|er|ed|ing)", "bed ?break(?:er)?", "bed ?aura",
                "broke (?:our|my|the) bed through",
                "bed (?:through|from under|behind) (?:the )?(?:wall|blocks?|defen[cs]e|obsidian|obby)",
                "(?:mined|broke) (?:the |our )?bed (?:instantly|so fast|through)",
                "instant(?:ly)? (?:break|broke|mine)", "fast ?break", "speed ?mine",
                "lit (?:a travers|casse)");
        hint("esp", "esp", "tracers?", "wall ?hack", "x ?-?ray", "xray",
                // Phrasings that imply seeing through walls without the words.
                "(?:knew|knows|saw|sees) (?:where|exactly where) (?:i|we) (?:was|were|am|are)",
                "(?:saw|sees|see|found) (?:me|us) through (?:walls?|blocks?)",
                "always (?:knew|knows) where",
                "follow(?:s|ed|ing)? (?:me|us) (?:everywhere|without seeing)",
                "chams", "name ?tags? (?:through walls)?", "radar",
                // French and Spanish terms.
                "voit a travers", "ve a traves");
        hint("antivoid", "anti ?void", "antivoid",
                "(?:didn ?t|did not|never|cant|can ?t|couldn ?t) (?:fall|die) (?:in|into|to) (?:the )?void",
                "teleport(?:ed|s)? (?:back )?(?:out of|from) (?:the )?void", "came back from (?:the )?void",
                "saved (?:himself|herself|themselves) from (?:the )?void");

    // --- Proximity patterns ---
    // Each catches a claim where the cheat term and a qualifying word are separated by up to five words.
    final String WORD_GAP = "(?:\\W+\\w+){0,5}\\W+";
        // Apostrophes are spaces by now, so contractions are written "didn t" and "wasn t".
        // WORD_GAP supplies its own separators: "not moving at all when we hit" matches with the
        // four words "at all when we" in the gap.
        hint("velocity", "(?:not|never|didn t|did not|wasn t|was not) (?:moving|move|budging)" + WORD_GAP + "(?:hit|hitting|getting hit)");
        hint("speed", "(?:way|much|so|really|super)? ?faster than (?:us|me|everyone|anyone)");
        hint("esp", "(?:see|saw|seen|sees|seeing)" + WORD_GAP + "(?:through|behind) (?:the |a |our )?(?:walls?|blocks?)");
        hint("blink", "lag(?:ging|ged|s)?" + WORD_GAP + "(?:only )?when (?:he |she |they )?(?:needed|wanted|needs|wants)");
        // The sword anchor keeps this from matching a plain "blocking" mention.
        hint("autoblock", "(?:sword|swords)" + WORD_GAP + "(?:block|blocked|blocking|blocks) (?:by itself|automatically|on its own)", "block(?:ed|ing|s)? automatically");
        hint("fastplace", "plac(?:e|ed|es|ing) blocks?" + WORD_GAP + "(?:extremely|super|so|really|very|insanely|crazy|way too) fast");
        // Placing blocks in front of or under oneself.
        hint("scaffold", "plac(?:e|ed|es|ing) blocks?" + WORD_GAP + "(?:in front of|under|beneath|below) (?:him|her|them|himself|herself)");
        hint("autoclicker", "hit(?:s|ting)?" + WORD_GAP + "(?:extremely|super|so|really|very|insanely|crazy|way too) fast", "clicking (?:so|super|really|extremely) fast");
        hint("antivoid", "(?:couldn t|could not|can t|cannot|didn t|did not|never) (?:fall|die)" + WORD_GAP + "(?:the )?void");
  }

  /**
   * Phrases are regex fragments joined unescaped with "|", so any metacharacter in them keeps its
   * regex meaning; the same id may be passed more than once.
   */
  private static void hint(String id, String... phrases) {
    StringBuilder alt = new StringBuilder();
    for (String p : phrases) {
      alt.append(alt.length() == 0 ? "" : "|").append(p);
    }
    // Reuse the body compiled in an earlier call, so the category stays one alternation.
    Pattern old = HINTS.get(id);
    // The substring bounds assume every stored pattern carries exactly the wrapper added below, so
    // the two must be changed together. Example: hint("x", "a") then hint("x", "b") leaves the
    // body "a|b". Putting an existing key back keeps its LinkedHashMap position, so a category
    // keeps the order of its first declaration.
    String body = (old == null ? alt.toString()
        : old.pattern().substring("(?:^|[^a-z0-9])(?:".length(),
                                  old.pattern().length() - ")(?:$|[^a-z0-9])".length())
        + "|" + alt);
    // Each phrase must be bounded by the text's ends or a non-alphanumeric character.
    HINTS.put(id, Pattern.compile("(?:^|[^a-z0-9])(?:" + body + ")(?:$|[^a-z0-9])"));
  }

  /**
   * Static helpers only; never instantiated.
   */
  private CheatHints() {}

  /**
   * Returns the categories hinted by a line, in declaration order. The line is lowercased and stripped
   * of accents here, not by the caller.
   */
  public static List<String> suggest(String text) {
    List<String> out = new ArrayList<>();
    // A null or blank line yields an empty list rather than null.
    if (text == null || text.trim().isEmpty()) {
      return out;
    }
    // The ROOT locale keeps lowercasing independent of the default locale, such as Turkish dotted
    // and dotless i. NFD splits accented letters and removing \p{M} drops the marks, so "portée"
    // becomes "portee", as the patterns expect.
    String t = Normalizer.normalize(text.toLowerCase(java.util.Locale.ROOT),
                                    Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    // Apostrophes and hyphens become spaces, and runs of 3+ identical characters collapse to 2
    // ("slowwww" -> "sloww") before any pattern sees the text.
    t = t.replace('\'', ' ').replace('\u2019', ' ').replace('-', ' ')
         .replaceAll("(.)\\1{2,}", "$1$1");
    // Fold the word "kbb" to "kb".
    t = t.replaceAll("\\bkbb\\b", "kb");
    // Each category is added at most once, in declaration order, however many of its phrases
    // match.
    for (Map.Entry<String, Pattern> e : HINTS.entrySet()) {
      // find() lets a phrase sit anywhere in the line; the boundary groups consume the
      // neighbouring character, or match at the text's ends.
      if (e.getValue().matcher(t).find()) {
        out.add(e.getKey());
      }
    }
    return out;
  }
}
