package fr.elnonia.game;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftProfileTexture;

import fr.elnonia.core.api.MojangNames;
import fr.elnonia.core.nick.NickDetector;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.AbstractClientPlayer;
import net.minecraft.client.network.NetworkPlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.entity.player.EntityPlayer;
import net.minecraft.util.ResourceLocation;

/**
 * Player heads for the overlay.
 *
 * <p>A skin already loaded for the world entity or the tab entry is used
 * first; otherwise the texture is fetched from the player's Mojang account.
 * Fetched texture URLs are kept on disk so a returning player's head applies
 * at once. Until a head is in hand, the default skin for the player's UUID
 * (or {@link LobbyReader#placeholder} derived from the name) stands in.</p>
 */
final class Skins {

    /**
     * Daemon threads, so pending fetches or disk writes never keep the client from exiting.
     */
    private static final ExecutorService WORKERS = Executors.newFixedThreadPool(6, r -> {
        Thread t = new Thread(r, "Lookout-Skins");
        t.setDaemon(true);
        return t;
    });

    /** name-key → {texture url, fetchedAt millis} — the on-disk sidecar. */
    private static final Map<String, String[]> DISK = new ConcurrentHashMap<>();
    
    private static volatile java.io.File diskFile;

    /** Re-fetch a disk-cached skin older than this so a player who changed it
     *  doesn't stay stale forever. */
    private static final long DISK_FRESH_MS = 3L * 24 * 3600 * 1000;
    
    private static volatile boolean diskDirty;
    
    /** key → applied skin texture. */
    private static final Map<String, ResourceLocation> LOADED = new ConcurrentHashMap<>();
    
    /** keys already checked (disk-apply or fetch attempted) — the cold path runs once. */
    private static final Map<String, Boolean> ASKED = new ConcurrentHashMap<>();
    
    private static volatile MojangNames mojang;

    private Skins() {
    }

    /** The name → account lookup, used when no real UUID is known. */
    static void use(MojangNames names) {
        mojang = names;
    }
    
    /** Where the fetched texture URLs are persisted; loads any existing entries. */
    static void useDisk(java.io.File file) {
        diskFile = file;
        try {
            // A missing file leaves DISK empty. A read or parse failure is swallowed too.
            if (!file.isFile()) return;
            String json = new String(java.nio.file.Files.readAllBytes(file.toPath()),
                    java.nio.charset.StandardCharsets.UTF_8);
            Map<String, String[]> read = new com.google.gson.Gson().fromJson(json,
                    new com.google.gson.reflect.TypeToken<Map<String, String[]>>() {}.getType());
            // keep only well-formed entries pointing at Mojang's texture host
            if (read != null) for (Map.Entry<String, String[]> e : read.entrySet())
                if (e.getValue() != null && e.getValue().length == 2
                        && e.getValue()[0] != null
                        && e.getValue()[0].startsWith(
                                "http://textures.minecraft.net/"))
                    DISK.put(e.getKey(), e.getValue());
        } catch (Exception ignored) {}
    }

    /** Flushes the disk map off-thread when it changed. */
    static void saveDisk() {
        java.io.File file = diskFile;
        if (!diskDirty || file == null) return;
        // The flag is cleared before copying. A fetch landing afterwards sets it again and is
        // written on the next call.
        diskDirty = false;
        // One writer at a time, and each snapshot is taken under the lock, so a later write never
        // holds less than an earlier one.
        WORKERS.execute(() -> {
            synchronized (DISK) {
                final Map<String, String[]> copy = new HashMap<String, String[]>(DISK);
                try {
                    java.nio.file.Files.write(file.toPath(),
                            new com.google.gson.Gson().toJson(copy)
                                    .getBytes(java.nio.charset.StandardCharsets.UTF_8));
                } catch (Exception ignored) {}
            }
        });
    }

    /** The head to show for this player: the real skin once it is in hand, the
     *  default skin while it loads. The fetch runs off the render thread, and
     *  the swap happens on it. */
    static ResourceLocation of(String name, UUID uuid, boolean nicked) {
        // A null name always gets the default skin and touches no cache.
        if (name == null) return DefaultPlayerSkin.func_177335_a();
        Minecraft mc = Minecraft.func_71410_x();
        // Lowercased so that names differing only in case share one cache entry.
        String key = name.toLowerCase(Locale.ROOT);

        // A skin already loaded for the entity or the tab entry wins.
        if (mc.field_71441_e != null) {
            for (EntityPlayer e : mc.field_71441_e.field_73010_i) {
                if (e instanceof AbstractClientPlayer
                        && name.equalsIgnoreCase(e.func_70005_c_())
                        && ((AbstractClientPlayer) e).func_152123_o()) {
                    return ((AbstractClientPlayer) e).func_110306_p();
                }
            }
        }
        if (mc.func_147114_u() != null) {
            for (NetworkPlayerInfo info : mc.func_147114_u().func_175106_d()) {
                if (name.equalsIgnoreCase(info.func_178845_a().getName())
                        && info.func_178856_e()) {
                    return info.func_178837_g();
                }
            }
        }
        // Checked only after the live sources, so a skin loaded by the game replaces a cached or
        // fetched one.
        ResourceLocation loaded = LOADED.get(key);
        if (loaded != null) return loaded;

        boolean self = mc.field_71439_g != null
                && name.equalsIgnoreCase(mc.field_71439_g.func_70005_c_());
        // Nicked players and yourself never get an ASKED or LOADED entry, so each call repeats the
        // live lookups.
        if (nicked || self) {
            // Nothing to fetch: default skin, deterministic per player.
            return DefaultPlayerSkin.func_177334_a(uuid != null
                    ? uuid : LobbyReader.placeholder(name));
        }

        // A cached entry applies synchronously and still re-checks the account
        // if it's older than the freshness window…
        String[] known = DISK.get(key);
        // putIfAbsent makes the disk apply happen once per key. Later calls find it in LOADED.
        if (known != null && ASKED.putIfAbsent(key, Boolean.TRUE) == null) {
            ResourceLocation at = mc.func_152342_ad().func_152792_a(
                    new MinecraftProfileTexture(known[0], null),
                    MinecraftProfileTexture.Type.SKIN);
            LOADED.put(key, at);
            long when;
            // An unparseable timestamp counts as 0, which is always stale and triggers a re-fetch.
            try { when = Long.parseLong(known[1]); } catch (NumberFormatException e) { when = 0L; }
            if (System.currentTimeMillis() - when > DISK_FRESH_MS) fetch(name, key, uuid);
            return at; // this skin until the fresh texture lands
        }
        // …and the first sighting asks off the render thread, default skin until then.
        if (ASKED.putIfAbsent(key, Boolean.TRUE) == null)
            fetch(name, key, uuid);
        return DefaultPlayerSkin.func_177334_a(
                uuid != null ? uuid : LobbyReader.placeholder(name));
    }

    private static void fetch(String name, String key, UUID knownUuid) {
        WORKERS.execute(() -> {
            try {
                UUID uuid = knownUuid;
                // Only version 4 UUIDs are used directly. Null and other versions go through the
                // name lookup.
                if (uuid == null || uuid.version() != 4) {
                    // Not a real account UUID: resolve the name through Mojang.
                    MojangNames names = mojang;
                    NickDetector.MojangCheck check =
                            names == null ? null : names.check(name);
                    // An unresolved name gives up with ASKED still set, so it is not retried for
                    // that key.
                    if (check == null || !check.exists || check.uuid == null) {
                        return;
                    }
                    uuid = check.uuid;
                }

                Minecraft mc = Minecraft.func_71410_x();
                GameProfile profile = new GameProfile(uuid, name);
                mc.func_152347_ac().fillProfileProperties(profile, false);
                Map<MinecraftProfileTexture.Type, MinecraftProfileTexture> textures =
                        mc.func_152347_ac().getTextures(profile, false);
                MinecraftProfileTexture skin =
                        textures.get(MinecraftProfileTexture.Type.SKIN);
                // Without a skin nothing is persisted, and the default head stays.
                if (skin == null) return;
                // Persist the URL so the next join applies this head instantly.
                DISK.put(key, new String[]{skin.getUrl(),
                        Long.toString(System.currentTimeMillis())});
                diskDirty = true;

                // The swap has to land on the main thread.
                mc.func_152344_a(() -> {
                    ResourceLocation at = mc.func_152342_ad()
                            .func_152792_a(skin, MinecraftProfileTexture.Type.SKIN);
                    LOADED.put(key, at);
                });
            } catch (RuntimeException ignored) {
                // Leave whatever we already have rather than blanking the head.
            }
        });
    }
}
