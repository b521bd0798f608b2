package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.ability.magic.slayer.SlayerArts;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareSlayerArtsMagicConfig;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Slayer Arts' burns: starburn or radiation. Once a second deals damage from a flat base plus a
 * share of the subject's max health, scaled by the effect level ({@code amplifier + 1}).
 * Instantiable so the two damage flavors (starburn / radiation) can share the behavior.
 */
public class SlayerBurnEffect extends MobEffect {

    /**
     * The hit is built from this key, so that damage type decides how it is treated.
     */
    private final ResourceKey<DamageType> damageType;
    private final boolean radiation; // picks the radiation damage block instead of starburn

    public SlayerBurnEffect(int color, ResourceKey<DamageType> damageType, boolean radiation) {
        super(MobEffectCategory.HARMFUL, color);
        this.damageType = damageType;
        this.radiation = radiation;
    }

    public boolean radiation() { return radiation; }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0; // one hit a second
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Damage only on the server. The client returns true so the effect stays.
        if (entity.level().isClientSide()) return true;

        NightmareSlayerArtsMagicConfig.Hazards hazards = SlayerArts.cfg().Hazards;
        int level = amplifier + 1; // damage scales with the effect level
        double base = radiation ? hazards.radiationDamage : hazards.starburnDamage;
        double share = radiation ? hazards.radiationHealthShare : hazards.starburnHealthShare;
        // Example: base 2, share 0.01, max health 100, amplifier 1 gives (2 + 1) × 2 = 6.
        float damage = (float) ((base + entity.getMaxHealth() * share) * level);
        // Zero or negative damage, e.g. from config set to 0, skips the hit but keeps the effect.
        if (damage <= 0) return true;

        // Attribute the hit to the player who applied the effect, if any, and reset
        // invulnerableTime so the hit always lands.
        Player source = TensuraEffectsCompat.getEffectSource(entity, this);
        // Without an applying player, the hit carries no attacker.
        DamageSource src = source != null
                ? entity.damageSources().source(damageType, source)
                : entity.damageSources().source(damageType);
        entity.invulnerableTime = 0;
        entity.hurt(src, damage);
        return true;
    }
}
