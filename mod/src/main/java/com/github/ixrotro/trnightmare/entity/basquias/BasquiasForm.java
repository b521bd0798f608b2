/*
 * Defines the eight Basquias modes, each with a translation id and the minimum Chastiefol rank
 * that unlocks it. A mode number is the ordinal, and byMode maps a number back to a form. next and
 * previous cycle to the nearest form the given rank allows. cost and cooldown pick the matching
 * per-form field from BasquiasConfig, and power scales with rank ordinal.
 */
package com.github.ixrotro.trnightmare.entity.basquias;

import com.github.ixrotro.trnightmare.config.ability.skill.BasquiasConfig;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolForm.Rank;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public enum BasquiasForm {
    /**
     * Declaration order sets each mode number through mode() and byMode, so reordering these
     * constants changes which form a stored or transmitted number means.
     */
    SPEAR("spear", ChastiefolForm.Rank.FAIRY),
    GUARDIAN("guardian", ChastiefolForm.Rank.FAIRY),
    NECROSIS("necrosis", ChastiefolForm.Rank.FAIRY),
    YGGDRA_ARMOR("yggdra_armor", ChastiefolForm.Rank.PRINCE),
    MOON_ROSE("moon_rose", ChastiefolForm.Rank.HIGHER),
    INOCHI_NO_SHIZUKU("inochi_no_shizuku", ChastiefolForm.Rank.HIGHER),
    DEATH_THORN("death_thorn", ChastiefolForm.Rank.SACRED_TREE),
    EMERALD_OCTO("emerald_octo", ChastiefolForm.Rank.FAIRY);

    private static final BasquiasForm[] VALUES = values();

    private final String id;
    private final Rank rank;

    BasquiasForm(String id, Rank rank) {
        this.id = id;
        this.rank = rank;
    }

    public String id() {
        return this.id;
    }

    public String modeId() {
        return "basquias." + this.id;
    }

    public Component title() {
        return Component.translatable("trnightmare.skill.mode." + this.modeId());
    }

    public int mode() {
        return this.ordinal();
    }

    public static int count() {
        return VALUES.length;
    }

    public static BasquiasForm byMode(int mode) {
        // Numbers outside 0..7, such as -1 or 8, fall back to SPEAR instead of throwing.
        return mode >= 0 && mode < VALUES.length ? VALUES[mode] : SPEAR;
    }

    @Nullable
    public BasquiasForm requires() {
        // Only NECROSIS and INOCHI_NO_SHIZUKU name a prerequisite form; every other form returns
        // null.
        return switch (this) {
            case NECROSIS -> GUARDIAN;
            case INOCHI_NO_SHIZUKU -> MOON_ROSE;
            default -> null;
        };
    }

    public boolean allowedBy(Rank rank) {
        // NONE never unlocks anything. Otherwise a rank allows this form when its ordinal is at
        // least that of the form's required rank, so the result depends on Rank's declaration
        // order.
        return rank != Rank.NONE && rank.ordinal() >= this.rank.ordinal();
    }

    public BasquiasForm next(Rank allowed) {
        return this.step(allowed, 1);
    }

    public BasquiasForm previous(Rank allowed) {
        return this.step(allowed, -1);
    }

    private BasquiasForm step(Rank allowed, int direction) {
        // The offsets run 1 to VALUES.length, so the last candidate is this form itself, and
        // floorMod wraps the index. For example, previous from SPEAR tries EMERALD_OCTO first. If
        // no form is allowed, as with NONE, the current form is returned.
        for (int i = 1; i <= VALUES.length; ++i) {
            BasquiasForm form = VALUES[Math.floorMod(this.ordinal() + i * direction, VALUES.length)];
            if (form.allowedBy(allowed)) return form;
        }
        return this;
    }

    public double cost(BasquiasConfig cfg) {
        return switch (this) {
            case SPEAR -> cfg.spearCost;
            case GUARDIAN -> cfg.guardianCost;
            case NECROSIS -> cfg.necrosisCost;
            case YGGDRA_ARMOR -> cfg.armorCost;
            case MOON_ROSE -> cfg.roseCost;
            case INOCHI_NO_SHIZUKU -> cfg.dropCost;
            case DEATH_THORN -> cfg.thornCost;
            case EMERALD_OCTO -> cfg.octoCost;
        };
    }

    public int cooldown(BasquiasConfig cfg) {
        return switch (this) {
            case SPEAR -> cfg.spearCooldown;
            case GUARDIAN -> cfg.guardianCooldown;
            case NECROSIS -> cfg.necrosisCooldown;
            case YGGDRA_ARMOR -> cfg.armorCooldown;
            case MOON_ROSE -> cfg.roseCooldown;
            case INOCHI_NO_SHIZUKU -> cfg.dropCooldown;
            case DEATH_THORN -> cfg.thornCooldown;
            case EMERALD_OCTO -> cfg.octoCooldown;
        };
    }

    public static Rank rankOf(LivingEntity entity) {
        // The fairiesOnly config flag is passed through to the Chastiefol rank lookup.
        return ChastiefolForm.rankOf(entity, BasquiasConfig.get().fairiesOnly);
    }

    public static float power(Rank rank, BasquiasConfig cfg) {
        // The multiplier is 1 plus rankPower times max(0, ordinal - 1), so ordinals 0 and 1 both
        // give 1.0. With rankPower 0.5, ordinal 3 gives 2.0.
        return 1.0F + (float) cfg.rankPower * Math.max(0, rank.ordinal() - 1);
    }
}
