package com.github.ixrotro.trnightmare.entity.chastiefol;

import com.github.ixrotro.trnightmare.config.ability.skill.ChastiefolConfig;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.HigherFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.LesserFairyRace;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.FairyPrince;
import com.github.ixrotro.trnightmare.main.races.nanatsuraces.fairyclan.king.SacredTreeChild;
import com.github.ixrotro.trnightmare.race.nanatsuraces.fairyclan.king.TrueFairyKingRace;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The spear's forms: the base forms with their minimum {@link Rank}, and the true-form
 * variants, which carry their own translation key.
 */
public enum ChastiefolForm {
    PILLOW("pillow", Rank.FAIRY),
    CHASTIEFOL("chastiefol", Rank.FAIRY),
    BUMBLEBEE("bumblebee", Rank.FAIRY),
    GUARDIAN("guardian", Rank.FAIRY),
    FOSSILIZATION("fossilization", Rank.SACRED_TREE),
    SUNFLOWER("sunflower", Rank.SACRED_TREE),
    INCREASE("increase", Rank.FAIRY),
    FIGHT_FIRE("fight_fire", Rank.FAIRY),
    LUMINOSITY("luminosity", Rank.FAIRY),
    POLLEN_GARDEN("pollen_garden", Rank.FAIRY),

    // True forms: id plus the key under "chastiefol_true_form".
    TRUE_CHASTIEFOL("true_chastiefol", "chastiefol"),
    TRUE_BUMBLEBEE("true_bumblebee", "bumblebee"),
    TYRANT_TEMPEST("tyrant_tempest", "tyrant_tempest"),
    SABAKI("sabaki", "sabaki_no_yari"),
    TRUE_GUARDIAN("true_guardian", "guardian"),
    TRUE_SUNFLOWER("true_sunflower", "sunflower"),
    TRUE_INCREASE("true_increase", "increase"),
    YGGDRA_CLOTH("yggdra_cloth", "yggdra_cloth"),
    RELEASE("release", "release");

    /**
     * Cached once for byId. A stored ordinal maps to a form through declaration order, so
     * reordering or inserting constants changes what saved indices resolve to.
     */
    private static final ChastiefolForm[] VALUES = values();
    /** Direct-switch modes, in order. */
    private static final ChastiefolForm[] MODES = {
            PILLOW, CHASTIEFOL, GUARDIAN, FOSSILIZATION, SUNFLOWER, INCREASE, LUMINOSITY, POLLEN_GARDEN
    };

    private final String id;
    private final Rank rank;
    /** Non-null on the true-form variants. */
    @Nullable
    private final String trueKey;

    /**
     * True forms get rank FAIRY, so every rank except NONE allows them.
     */
    ChastiefolForm(String id, String trueKey) {
        this.id = id;
        this.rank = Rank.FAIRY;
        this.trueKey = trueKey;
    }

    ChastiefolForm(String id, Rank rank) {
        this.id = id;
        this.rank = rank;
        this.trueKey = null;
    }

    public boolean trueForm() { return trueKey != null; }
    public String id() { return id; }
    public Rank rank() { return rank; }

    // Localization key in the skill-mode namespace. Base forms are "chastiefol.<id>",
    // true forms are "chastiefol_true_form.<key>".
    public String modeId() {
        return trueKey != null ? "chastiefol_true_form." + trueKey : "chastiefol." + id;
    }

    public Component title() {
        return Component.translatable("trnightmare.skill.mode." + modeId());
    }

    /**
     * Length of the mode cycle (8), not the number of forms (19).
     */
    public static int count() { return MODES.length; }

    /** By ordinal, falling back to PILLOW when out of range. */
    public static ChastiefolForm byId(int i) {
        // Any negative or too-large index, such as corrupt data, yields PILLOW rather than
        // throwing.
        return i >= 0 && i < VALUES.length ? VALUES[i] : PILLOW;
    }

    /** Mode index → form, falling back to PILLOW when out of range. */
    public static ChastiefolForm byMode(int mode) {
        return mode >= 0 && mode < MODES.length ? MODES[mode] : PILLOW;
    }

    /** The mode's form, or its sneak variant when sneaking and the form has one. */
    public static ChastiefolForm resolve(int mode, boolean sneaking) {
        ChastiefolForm base = byMode(mode);
        ChastiefolForm variant = base.sneakForm();
        // Sneaking changes nothing unless the base has a variant. Mode 2 (GUARDIAN) stays
        // GUARDIAN; mode 1 becomes BUMBLEBEE.
        return sneaking && variant != null ? variant : base;
    }

    /** The base form a sneak variant belongs to; other forms return themselves. */
    public ChastiefolForm parent() {
        return switch (this) {
            case BUMBLEBEE -> CHASTIEFOL;
            case FIGHT_FIRE -> INCREASE;
            default -> this;
        };
    }

    /** The variant a crouch-cast diverts to, or null when the form has none. */
    @Nullable
    public ChastiefolForm sneakForm() {
        return switch (this) {
            case CHASTIEFOL -> BUMBLEBEE;
            case INCREASE -> FIGHT_FIRE;
            default -> null;
        };
    }

    /**
     * Only FIGHT_FIRE needs mastery, including among the true forms.
     */
    public boolean requiresMastery() {
        return this == FIGHT_FIRE;
    }

    /** Whether this form is a sneak variant of another form. */
    public boolean variant() {
        return parent() != this;
    }

    /** Index of this form's base in the mode cycle, 0 when it isn't in the cycle. */
    public int mode() {
        ChastiefolForm base = parent();
        for (int i = 0; i < MODES.length; i++) {
            if (MODES[i] == base) return i;
        }
        // True forms and any other form outside the cycle report slot 0, so scrolling from them
        // starts next to PILLOW.
        return 0;
    }

    /** The next rank-allowed mode for scrolling, wrapping; falls back to the base form. */
    public ChastiefolForm next(Rank allowed) {
        return step(allowed, 1);
    }

    /** The previous rank-allowed mode for scrolling, wrapping. */
    public ChastiefolForm previous(Rank allowed) {
        return step(allowed, -1);
    }

    private ChastiefolForm step(Rank allowed, int direction) {
        int from = mode();
        // Starts at 1 and ends at MODES.length, so the last probe is the current slot itself. With
        // direction -1 from slot 0, floorMod(-1, 8) = 7 gives POLLEN_GARDEN.
        for (int i = 1; i <= MODES.length; i++) {
            ChastiefolForm form = MODES[Math.floorMod(from + i * direction, MODES.length)];
            if (allowed.allows(form)) return form;
        }
        // Reached only when no mode is allowed, as with Rank.NONE.
        return parent();
    }

    public double cost(ChastiefolConfig cfg) {
        return switch (this) {
            case PILLOW -> cfg.pillowCost;
            case CHASTIEFOL -> cfg.spearCost;
            case BUMBLEBEE -> cfg.beeCost;
            case GUARDIAN -> cfg.guardianCost;
            case FOSSILIZATION -> cfg.fossilCost;
            case SUNFLOWER -> cfg.sunflowerCost;
            case INCREASE -> cfg.increaseCost;
            case FIGHT_FIRE -> cfg.fightFireCost;
            case LUMINOSITY -> cfg.luminosityCost;
            case POLLEN_GARDEN -> cfg.pollenCost;
            // True forms cost nothing here.
            default -> 0.0;
        };
    }

    public int cooldown(ChastiefolConfig cfg) {
        return switch (this) {
            case PILLOW -> cfg.pillowCooldown;
            case CHASTIEFOL -> cfg.spearCooldown;
            case BUMBLEBEE -> cfg.beeCooldown;
            case GUARDIAN -> cfg.guardianCooldown;
            case FOSSILIZATION -> cfg.fossilCooldown;
            case SUNFLOWER -> cfg.sunflowerCooldown;
            case INCREASE -> cfg.increaseCooldown;
            case FIGHT_FIRE -> cfg.fightFireCooldown;
            case LUMINOSITY -> cfg.luminosityCooldown;
            case POLLEN_GARDEN -> cfg.pollenCooldown;
            // True forms have no cooldown here.
            default -> 0;
        };
    }

    /** Rank under the configured fairies-only gate. */
    public static Rank rankOf(LivingEntity living) {
        return rankOf(living, ChastiefolConfig.get().fairiesOnly);
    }

    /** Rank from an explicit gate value: creative players and an open gate get KING,
     *  otherwise the rank follows the fairy race. */
    public static Rank rankOf(LivingEntity living, boolean fairiesOnly) {
        // Creative mode wins before the gate or race is checked.
        if (living instanceof Player player && player.getAbilities().instabuild) return Rank.KING;
        if (!fairiesOnly) return Rank.KING;
        // An entity with no race gets null and ends at NONE.
        ManasRace race = RaceAPI.getRaceFrom(living).getRace()
                .map(ManasRaceInstance::getRace).orElse(null);
        // Checked from the highest rank down; the first matching race wins.
        if (race instanceof TrueFairyKingRace) return Rank.KING;
        if (race instanceof SacredTreeChild) return Rank.SACRED_TREE;
        if (race instanceof FairyPrince) return Rank.PRINCE;
        if (race instanceof HigherFairyRace) return Rank.HIGHER;
        if (race instanceof LesserFairyRace) return Rank.FAIRY;
        return Rank.NONE;
    }

    public enum Rank {
        /**
         * Order is the rank order: allows and power compare ordinals, so constants must stay
         * lowest first.
         */
        NONE, FAIRY, HIGHER, PRINCE, SACRED_TREE, KING;

        public boolean allows(ChastiefolForm form) {
            // NONE never allows a form. Otherwise the rank must reach the form's minimum, so
            // HIGHER cannot use FOSSILIZATION or SUNFLOWER.
            return this != NONE && ordinal() >= form.rank.ordinal();
        }

        /** Power multiplier: grows by rankPower for each rank above Fairy. */
        public float power(ChastiefolConfig cfg) {
            // NONE and FAIRY both give 1.0. With rankPower 0.25, SACRED_TREE (ordinal 4) gives 1 +
            // 0.25 × 3 = 1.75.
            return 1.0f + (float) cfg.rankPower * Math.max(0, ordinal() - 1);
        }
    }
}
