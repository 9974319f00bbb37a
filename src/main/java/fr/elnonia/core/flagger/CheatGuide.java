/*
 * Catalogues known cheats, each with a lowercase id, a display title, a Flagger category and a
 * boolean flag, and derives the two i18n text keys from the id. find normalises a free-form word
 * and resolves it first against every constant's id or title, then against a fixed alias list.
 * of(Check) routes a flagger check through find by its name, and of(Category) filters the
 * constants by category.
 */
package fr.elnonia.core.flagger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Le guide des cheats. Chacun a une clé de texte "ce que ça fait" et une clé de texte
 * "comment le repérer", rangé dans une catégorie du {@link Flagger}.
 *
 * @see Flagger
 */
public enum CheatGuide {

    /**
     * Declaration order matters: find returns the first constant whose id or title matches, and
     * of(Category) lists constants in this order. Each id must stay lowercase letters only,
     * because find strips the input down to a-z before comparing it to the id.
     */
    KILLAURA    ("killaura",     "KillAura",       Flagger.Category.BLATANT,  false),
    OMNISPRINT  ("omnisprint",   "OmniSprint",     Flagger.Category.BLATANT,  false),
    SPEED       ("speed",        "Speed",          Flagger.Category.BLATANT, false),
    FLY         ("fly",          "Fly",            Flagger.Category.BLATANT, false),
    GLIDE       ("glide",        "Glide",          Flagger.Category.BLATANT, false),
    AIRJUMP     ("airjump",      "AirJump",        Flagger.Category.BLATANT, false),
    LONGJUMP    ("longjump",     "LongJump",       Flagger.Category.BLATANT, false),
    HIGHJUMP    ("highjump",     "HighJump",       Flagger.Category.BLATANT, false),
    STEP        ("step",         "Step",           Flagger.Category.BLATANT, false),
    SPIDER      ("spider",       "Spider",         Flagger.Category.BLATANT, false),
    FASTLADDER  ("fastladder",   "FastLadder",     Flagger.Category.BLATANT, false),
    JESUS       ("jesus",        "Jesus",          Flagger.Category.BLATANT, false),
    NOWEB       ("noweb",        "NoWeb",          Flagger.Category.BLATANT, false),
    PHASE       ("phase",        "Phase",          Flagger.Category.BLATANT, false),
    SCAFFOLD    ("scaffold",     "Scaffold",       Flagger.Category.BLATANT, true),
    TOWER       ("tower",        "Tower",          Flagger.Category.BLATANT, true),
    AUTOBLOCK   ("autoblock",    "AutoBlock",      Flagger.Category.BLATANT, false),
    NOSLOW      ("noslow",       "NoSlow",         Flagger.Category.BLATANT, true),
    BEDNUKER    ("bednuker",     "Bed Nuker",      Flagger.Category.BLATANT, false),
    NUKER       ("nuker",        "Nuker",          Flagger.Category.BLATANT, false),
    FASTPLACE   ("fastplace",    "FastPlace",      Flagger.Category.BLATANT, false),
    SPEEDMINE   ("speedmine",    "SpeedMine",      Flagger.Category.BLATANT, false),
    NOFALL      ("nofall",       "NoFall",         Flagger.Category.BLATANT, false),
    ANTIVOID    ("antivoid",     "Anti-Void",      Flagger.Category.BLATANT, false),
    BLINK       ("blink",        "Blink",          Flagger.Category.CLOSET, false),
    TIMER       ("timer",        "Timer",          Flagger.Category.BLATANT, false),
    CHESTSTEALER("cheststealer", "ChestStealer",   Flagger.Category.BLATANT, false),
    INVMANAGER  ("invmanager",   "Inventory Manager", Flagger.Category.BLATANT, false),
    AUTOCLUTCH  ("autoclutch",   "AutoClutch",     Flagger.Category.BLATANT, false),
    ANTIFIREBALL("antifireball", "Anti-Fireball",  Flagger.Category.BLATANT, false),
    REACH       ("reach",        "Reach",          Flagger.Category.CLOSET, false),
    VELOCITY    ("velocity",     "Anti-KB",        Flagger.Category.CLOSET, false),
    AUTOCLICKER ("autoclicker",  "AutoClicker",    Flagger.Category.CLOSET, false),
    AIMASSIST   ("aimassist",    "Aim Assist",     Flagger.Category.CLOSET, false),
    TRIGGERBOT  ("triggerbot",   "TriggerBot",     Flagger.Category.CLOSET, false),
    HITBOXES    ("hitboxes",     "Hitboxes",       Flagger.Category.CLOSET, false),
    CRITICALS   ("criticals",    "Criticals",      Flagger.Category.CLOSET, false),
    BACKTRACK   ("backtrack",    "BackTrack",      Flagger.Category.CLOSET, false),
    LAGRANGE    ("lagrange",     "LagRange",       Flagger.Category.CLOSET, false),
    EAGLE       ("eagle",        "Eagle",          Flagger.Category.CLOSET, true),
    ESP         ("esp",          "ESP",            Flagger.Category.CLOSET, false),
    TRACERS     ("tracers",      "Tracers",        Flagger.Category.CLOSET, false),
    XRAY        ("xray",         "X-Ray",          Flagger.Category.CLOSET, false),
    FREECAM     ("freecam",      "Freecam",        Flagger.Category.CLOSET, false);

    /** L'identifiant (minuscules), base des clés de texte. */
    public final String id;

    /** Le nom affiché. */
    public final String title;

    /**
     * Every constant here is either BLATANT or CLOSET; of(Category) selects on this field by
     * identity.
     */
    public final Flagger.Category category;

    /**
     * Set to true only for SCAFFOLD, TOWER, NOSLOW and EAGLE.
     */
    public final boolean flagged;

    CheatGuide(String id, String title, Flagger.Category category, boolean flagged) {
        this.id = id;
        this.title = title;
        this.category = category;
        this.flagged = flagged;
    }

    /** Clé i18n du texte "ce que ça fait". */
    public String whatKey() {
        // For example, SPEED gives "cheat.speed.what", and spotKey gives "cheat.speed.spot".
        return "cheat." + id + ".what";
    }

    /** Clé i18n du texte "comment le repérer". */
    public String spotKey() {
        return "cheat." + id + ".spot";
    }

    /**
     * Retrouve un cheat à partir d'un mot : son identifiant ou son nom (casse, espaces et
     * tirets n'y changent rien), ou un surnom courant. Null si rien ne correspond.
     */
    public static CheatGuide find(String word) {
        if (word == null) return null;
        // Lowercases with Locale.ROOT so the result does not depend on the default locale, then
        // drops every character outside a-z, digits included. For example, "Anti-KB" becomes
        // "antikb" and "Bed Nuker" becomes "bednuker".
        String w = word.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "");
        for (CheatGuide c : values()) {
            // Titles get the same normalisation as the input, so "Inventory Manager" matches
            // INVMANAGER through "inventorymanager".
            if (c.id.equals(w) || c.title.toLowerCase(Locale.ROOT).replaceAll("[^a-z]", "").equals(w))
                return c;
        }
        // Aliases are tried only after no id or title matched, so an alias can never override a
        // real constant.
        if (w.equals("antikb") || w.equals("antiknockback") || w.equals("kb")) return VELOCITY;
        if (w.equals("legitscaffold")) return EAGLE;
        if (w.equals("aura") || w.equals("ka")) return KILLAURA;
        // "lag" resolves to BLINK, while "fakelag" resolves to LAGRANGE.
        if (w.equals("lag") || w.equals("fakelag")) return w.equals("lag") ? BLINK : LAGRANGE;
        if (w.equals("velocity")) return VELOCITY;
        if (w.equals("bedbreaker") || w.equals("fucker") || w.equals("breaker")) return BEDNUKER;
        if (w.equals("autoarmor") || w.equals("invmanager") || w.equals("inventorymanager")) return INVMANAGER;
        if (w.equals("jumpcrit") || w.equals("crits")) return CRITICALS;
        if (w.equals("hitbox")) return HITBOXES;
        if (w.equals("waterwalk")) return JESUS;
        if (w.equals("fastbreak")) return SPEEDMINE;
        // A word that normalises to nothing known, such as "123" which becomes empty, ends here.
        return null;
    }

    /** Le cheat d'un check du flagger, KillAura si son nom n'est pas reconnu. */
    public static CheatGuide of(Flagger.Check check) {
        // The check's name goes through the same normalisation and aliases as any other word.
        CheatGuide c = find(check.name());
        // Falls back to KILLAURA for unrecognised names, so callers never receive null.
        return c != null ? c : KILLAURA;
    }

    /** Les cheats d'une catégorie, dans l'ordre de déclaration. */
    public static List<CheatGuide> of(Flagger.Category category) {
        // Builds a new list on each call; it is empty when no constant has the given category,
        // including for a null category.
        List<CheatGuide> out = new ArrayList<>();
        for (CheatGuide c : values()) {
            if (c.category == category) out.add(c);
        }
        return out;
    }
}
