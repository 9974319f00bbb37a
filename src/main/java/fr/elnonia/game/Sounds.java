package fr.elnonia.game;

import fr.elnonia.core.alerts.GameAlert;
import fr.elnonia.core.config.LookoutConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.audio.ISound;
import net.minecraft.client.audio.PositionedSound;
import net.minecraft.util.ResourceLocation;

/**
 * The in-game sound library: which sound each alert kind plays, as configured.
 */
final class Sounds {

    /**
     * A Minecraft sound id plus the pitch it is played at.
     */
    enum Choice {
        /**
         * The constant name, not the sound id, identifies a choice. Two choices may share one
         * sound and differ only by pitch.
         */
        PLING_LOW("note.pling", 0.8f),
        PLING_HIGH("note.pling", 1.6f),
        ORB("random.orb", 0.6f),
        HARP("note.harp", 1.3f),
        BASS("note.bass", 1.0f),
        LEVEL_UP("random.levelup", 1.2f),
        HIT("random.successful_hit", 1.0f),
        CLICK("random.click", 1.0f),
        HAT("note.hat", 1.0f),
        FIREWORK("fireworks.blast", 1.0f);

        final String sound;
        final float pitch;

        Choice(final String sound, final float pitch) {
            this.sound = sound;
            this.pitch = pitch;
        }

        /** The choice named {@code id}, or {@code fallback} when the id is absent or unknown. */
        static Choice named(final String id, final Choice fallback) {
            if (id != null) {
                for (final Choice c : values()) {
                    // Matching is exact and case-sensitive on the constant name, which is what the
                    // config stores. Renaming a constant makes saved ids unknown, so they fall
                    // back to the default.
                    if (c.name().equals(id)) {
                        return c;
                    }
                }
            }
            return fallback;
        }
    }

    /** The sound an alert kind plays when no sound has been picked for it. */
    static Choice defaultFor(final GameAlert.Sound sound) {
        // Every kind not listed, the repeat alert included, shares the last default.
        switch (sound) {
            case THREAT: return Choice.PLING_LOW;
            case NICK:   return Choice.ORB;
            case PARTY:  return Choice.PLING_HIGH;
            default:     return Choice.HARP;
        }
    }

    /** The sound an alert kind is configured to play. */
    static Choice choiceFor(final GameAlert.Sound sound, final LookoutConfig config) {
        final String id;
        switch (sound) {
            case THREAT: id = config.soundThreatId;  break;
            case NICK:   id = config.soundNickId;    break;
            case PARTY:  id = config.soundPartyId;   break;
            default:     id = config.soundRepeatId;  break;
        }
        // A null or stale id still plays something: the kind's default.
        return Choice.named(id, defaultFor(sound));
    }

    /**
     * Play the sound an alert kind is configured to play, when sounds and that kind are
     * turned on.
     */
    static void play(final GameAlert.Sound sound, final LookoutConfig config) {
        // The null check must come before the switches below, because switching on a null enum
        // throws.
        if (sound == null || !config.sounds) return;
        if (!enabled(sound, config)) return;
        playNow(choiceFor(sound, config), config.soundVolume);
    }

    /**
     * Play a choice at a volume in percent. Zero or less plays nothing. The sound is not
     * placed in the world, so it sounds the same wherever the player is.
     */
    static void playNow(final Choice choice, final int volumePercent) {
        // The percent maps straight to the sound's volume: 50 gives 0.5f, and 150 passes through
        // as 1.5f, since nothing caps it above.
        if (volumePercent <= 0) return;
        Minecraft.func_71410_x().func_147118_V().func_147682_a(
                new UiSound(new ResourceLocation(choice.sound), volumePercent / 100f, choice.pitch));
    }

    /** A sound that plays at a set volume and pitch wherever the player is. */
    private static final class UiSound extends PositionedSound {

        UiSound(final ResourceLocation location, final float volume, final float pitch) {
            super(location);
            this.field_147662_b = volume;
            this.field_147663_c = pitch;
            this.field_147666_i = ISound.AttenuationType.NONE;
        }
    }

    private static boolean enabled(final GameAlert.Sound sound, final LookoutConfig config) {
        switch (sound) {
            case THREAT: return config.soundThreat;
            case NICK:   return config.soundNick;
            case PARTY:  return config.soundParty;
            default:     return config.soundRepeat;
        }
    }

    private Sounds() {
    }
}
