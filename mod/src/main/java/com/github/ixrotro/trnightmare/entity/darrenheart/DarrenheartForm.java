/*
 * Lists the six Darrenheart forms, each with a string id used in translation keys and a minimum
 * ChastiefolForm rank. The ordinal doubles as the numeric mode, and byMode maps a mode back with a
 * fallback to SPEAR. next and previous cycle through the forms and skip any the current rank does
 * not allow. cost, cooldown and power read their numbers from a DarrenheartConfig.
 */
package com.github.ixrotro.trnightmare.entity.darrenheart;

import com.github.ixrotro.trnightmare.config.ability.skill.DarrenheartConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public enum DarrenheartForm {
    SPEAR("spear", ChastiefolForm.Rank.FAIRY),
    GUARDIAN("guardian", ChastiefolForm.Rank.FAIRY),
    SUNFLOWER("sunflower", ChastiefolForm.Rank.SACRED_TREE),
    INCREASE("increase", ChastiefolForm.Rank.FAIRY),
    YGGDRA_PLATE("yggdra_plate", ChastiefolForm.Rank.PRINCE),
    KILLER_FAIRY("killer_fairy", ChastiefolForm.Rank.PRINCE);

    /**
     * Cached once because values() builds a new array on each call; its declaration order drives
     * mode numbers and cycling.
     */
    private static final DarrenheartForm[] VALUES = values();

    private final String id;
    private final ChastiefolForm.Rank rank;

    DarrenheartForm(String id, ChastiefolForm.Rank rank) {
        this.id = id;
        this.rank = rank;
    }

    public String id() { return id; }

    public String modeId() { return "darrenheart." + id; }

    public Component title() { return Component.translatable("trnightmare.skill.mode." + modeId()); }

    /**
     * Mode numbers follow declaration order, so reordering the constants renumbers every form.
     */
    public int mode() { return ordinal(); }

    public static int count() { return VALUES.length; }

    public static DarrenheartForm byMode(int mode) {
        // Out-of-range modes such as -1 or 6 fall back to SPEAR.
        return mode >= 0 && mode < VALUES.length ? VALUES[mode] : SPEAR;
    }

    // A form is selectable from its threshold rank upward.
    public boolean allowedBy(ChastiefolForm.Rank allowed) {
        // NONE allows no form at all; any other rank allows each form whose threshold rank has an
        // ordinal at or below its own.
        return allowed != ChastiefolForm.Rank.NONE && allowed.ordinal() >= rank.ordinal();
    }

    public DarrenheartForm next(ChastiefolForm.Rank allowed) { return step(allowed, 1); }

    public DarrenheartForm previous(ChastiefolForm.Rank allowed) { return step(allowed, -1); }

    private DarrenheartForm step(ChastiefolForm.Rank allowed, int direction) {
        for (int i = 1; i <= VALUES.length; i++) {
            // Tries up to a full lap, one step at a time in the given direction. floorMod wraps
            // negative indices, so previous from SPEAR (0) checks KILLER_FAIRY (5) first. The
            // final step, i equal to the length, lands back on this form.
            DarrenheartForm form = VALUES[Math.floorMod(ordinal() + i * direction, VALUES.length)];
            if (form.allowedBy(allowed)) {
                return form;
            }
        }
        // Reached only when no form is allowed, this one included, as with rank NONE.
        return this;
    }

    public double cost(DarrenheartConfig cfg) {
        return switch (this) {
            case SPEAR -> cfg.spearCost;
            case GUARDIAN -> cfg.guardianCost;
            case SUNFLOWER -> cfg.sunflowerCost;
            case INCREASE -> cfg.increaseCost;
            case YGGDRA_PLATE -> cfg.plateCost;
            case KILLER_FAIRY -> cfg.killerFairyCost;
        };
    }

    public int cooldown(DarrenheartConfig cfg) {
        return switch (this) {
            case SPEAR -> cfg.spearCooldown;
            case GUARDIAN -> cfg.guardianCooldown;
            case SUNFLOWER -> cfg.sunflowerCooldown;
            case INCREASE -> cfg.increaseCooldown;
            case YGGDRA_PLATE -> cfg.plateCooldown;
            case KILLER_FAIRY -> cfg.killerFairyCooldown;
        };
    }

    public static ChastiefolForm.Rank rankOf(LivingEntity entity) {
        return ChastiefolForm.rankOf(entity, DarrenheartConfig.get().fairiesOnly);
    }

    // Power multiplier for a form used at the given rank.
    public static float power(ChastiefolForm.Rank rank, DarrenheartConfig cfg) {
        // Rank ordinals 0 and 1 both give 1.0, and each higher ordinal adds rankPower: with
        // rankPower 0.25, ordinal 3 gives 1.5.
        return 1.0F + (float) cfg.rankPower * Math.max(0, rank.ordinal() - 1);
    }
}
