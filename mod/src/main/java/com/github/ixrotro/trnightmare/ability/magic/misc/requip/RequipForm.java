package com.github.ixrotro.trnightmare.ability.magic.misc.requip;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareRequipMagicConfig;

import java.util.function.Function;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** The twelve Requip forms, each with its id, colour and config entry. */
public enum RequipForm {

    /**
     * Declaration order fixes the ordinals that of() maps back, so reordering changes which form
     * an ordinal names. Colours are 0xRRGGBB.
     */
    HEAVENS_WHEEL("heavens_wheel", 0xE6C36F, c -> c.FormHeavensWheel),
    FLIGHT("flight", 0x9BE0C8, c -> c.FormFlight),
    ADAMANTINE("adamantine", 0xB9C4D6, c -> c.FormAdamantine),
    FLAME_EMPRESS("flame_empress", 0xFF7A2E, c -> c.FormFlameEmpress),
    LIGHTNING_EMPRESS("lightning_empress", 0xFFE14D, c -> c.FormLightningEmpress),
    BLACK_WING("black_wing", 0x9A3CD6, c -> c.FormBlackWing),
    PURGATORY("purgatory", 0xC8324A, c -> c.FormPurgatory),
    CLEAR_HEART("clear_heart", 0xE8405A, c -> c.FormClearHeart),
    NAKAGAMI("nakagami", 0xDCE8FF, c -> c.FormNakagami),
    FAIRY_FAREWELL("fairy_farewell", 0xF4E3A1, c -> c.FormFairyFarewell),
    ATARAXIA("ataraxia", 0xD8B24A, c -> c.FormAtaraxia),
    GIANT("giant", 0xF2D21E, c -> c.FormGiant);

    /**
     * Cached once so that of() and count() do not copy values() on every call.
     */
    private static final RequipForm[] ALL = values();

    RequipForm(String id, int color, Function<NightmareRequipMagicConfig, NightmareRequipMagicConfig.Form> config) {
        this.id = id;
        this.color = color;
        this.config = config;
    }

    public static int count() {
        return ALL.length;
    }

    /**
     * Returns null for any ordinal outside 0 to 11.
     */
    public static @Nullable RequipForm of(int ordinal) {
        return ordinal >= 0 && ordinal < ALL.length ? ALL[ordinal] : null;
    }

    /** The form's id, also the last part of its title's translation key {@code trnightmare.magic.the_knight.form.<id>}. */
    public String id() {
        return id;
    }

    /** The form's colour. */
    public int color() {
        return color;
    }

    /** The form's config entry, read from the current config on every call. */
    public NightmareRequipMagicConfig.Form cfg() {
        // Not cached, so a reloaded config takes effect on the next call.
        return config.apply(NightmareRequipMagicConfig.get());
    }

    /** The form's translatable title. */
    public Component title() {
        return Component.translatable("trnightmare.magic.the_knight.form." + this.id);
    }

    private final String id;
    private final int color;
    private final Function<NightmareRequipMagicConfig, NightmareRequipMagicConfig.Form> config;
}
