package fr.elnonia.core.net;

import fr.elnonia.core.chat.ChatText;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Le mod ne s'active que sur les réseaux connus (Hypixel, CompMC, Ranked BW).
 *
 * seeAddress juge l'adresse saisie pour rejoindre ; seeLines juge des lignes de texte
 * reçues du serveur, à la recherche d'un des domaines connus.
 */
public final class ServerGate {

    /**
     * Read only by knownAddress. BRAND spells out its own list of domains.
     */
    static final String[] DOMAINS = {"hypixel.net", "hypixel.io", "compmc.net", "rankedbw.net"};

    /** Un domaine connu (ou un de ses sous-domaines) isolé dans la ligne. */
    private static final Pattern BRAND =
        Pattern.compile("(?:^|[^a-z0-9.-])(?:[a-z0-9-]+\\.)*"
            + "(?:hypixel\\.net|compmc\\.net|rankedbw\\.net)(?![a-z0-9.-]*[a-z0-9])");

    /**
     * Stays true until reset(), whichever check set it.
     */
    private boolean ok;

    public void reset() {
        ok = false;
    }

    public boolean ok() {
        return ok;
    }

    /** L'hôte saisi pour rejoindre — aucune opération réseau. */
    public void seeAddress(String address) {
        if (knownAddress(address)) ok = true;
    }

    /** Lignes reçues du serveur : une seule mentionnant un domaine connu suffit. */
    public void seeLines(Iterable<String> lines) {
        if (ok || lines == null) return;
        for (String line : lines)
            if (brandLine(line)) {
                ok = true;
                return;
            }
    }

    public static boolean knownAddress(String address) {
        if (address == null) return false;
        String host = address.trim().toLowerCase(Locale.ROOT);
        int colon = host.lastIndexOf(':');
        // A single colon marks a port, which is dropped. With several colons the text stays whole
        // and matches no domain.
        if (colon >= 0 && host.indexOf(':') == colon) host = host.substring(0, colon);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        // The leading "." accepts play.hypixel.net but not myhypixel.net.
        for (String d : DOMAINS) if (host.equals(d) || host.endsWith("." + d)) return true;
        return false;
    }

    public static boolean brandLine(String line) {
        if (line == null) return false;
        // Formatting codes are stripped first. The lookahead accepts "hypixel.net." ending a
        // sentence but rejects "hypixel.net.example".
        return BRAND.matcher(ChatText.strip(line).toLowerCase(Locale.ROOT)).find();
    }
}
