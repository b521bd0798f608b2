/*
 * Implements the Imaginary Blade's piercing hit as three calls a caller chains. rollPierce decides
 * with the configured chance. stripDefenses removes the target's barrier modifiers, two
 * fault-field Space Boost modifiers, hurt cooldown and Anti-Skill effect. hurtPiercing then deals
 * IMAGINARY_PIERCE damage reduced by void resistance. Configuration is fetched fresh on each roll.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.azathoth;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

/**
 * Imaginary Blade piercing path: chance to bypass multilayer barrier, Space Boost / fault field,
 * hurt cooldown, and Anti-Skill, then apply {@link NightmareDamageTypes#IMAGINARY_PIERCE}.
 */
public final class ImaginaryBladePierceHelper {
    /**
     * The id of the fault-field modifier on Space Boost, removed together with this mod's own
     * azathoth_fault_field modifier.
     */
    private static final ResourceLocation TENSURA_FAULT =
            ResourceLocation.fromNamespaceAndPath("tensura", "fault_field");

    private ImaginaryBladePierceHelper() {
    }

    private static NightmareUltSkillConfig.Azathoth cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Azathoth;
    }

    public static boolean rollPierce(LivingEntity attacker) {
        // nextFloat is in [0, 1), so the chance is a fraction. A value of 0.25 pierces 25% of the
        // time, 0 never pierces and 1 or more always pierces.
        return attacker.getRandom().nextFloat() < cfg().imaginaryBladePierceChance;
    }

    /**
     * Removes the target's barrier, fault field modifiers, hurt cooldown and Anti-Skill before piercing damage;
     * invulnerable players are left untouched.
     */
    public static void stripDefenses(LivingEntity target, LivingEntity attacker) {
        // Invulnerable players keep every defense; nothing below runs for them.
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return;
        }

        AttributeInstance barrier = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
        // Every barrier modifier is removed, whatever its source. The break sound plays only when
        // at least one modifier existed.
        if (barrier != null && !barrier.getModifiers().isEmpty()) {
            barrier.removeModifiers();
            target.level().playSound(null, target.blockPosition(),
                    TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.AMBIENT, 1.0F, 1.0F);
        }

        AttributeInstance spaceBoost = target.getAttribute(TensuraAttributes.SPACE_BOOST);
        if (spaceBoost != null) {
            spaceBoost.removeModifier(TENSURA_FAULT);
            spaceBoost.removeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "azathoth_fault_field"));
        }

        // Zeroing the hurt cooldown lets the following hurt land even if the target was hit
        // moments before.
        if (target.invulnerableTime > 0) {
            target.invulnerableTime = 0;
        }

        MobEffectInstance anti = target.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        if (anti != null) {
            target.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        }

        TensuraDamageHelper.markHurt(target, attacker);
    }

    /**
     * Applies pierce damage after defenses are stripped, reduced by void resistance; nothing is dealt
     * if the reduced damage is zero or less.
     *
     * @return true if the damage landed
     */
    public static boolean hurtPiercing(LivingEntity target, LivingEntity attacker, float damage) {
        // Void resistance can bring the damage to zero or below. In that case false is returned
        // and hurt is never called.
        float finalDamage = VoidDamageHelper.applyVoidResistance(target, damage);
        if (finalDamage <= 0) {
            return false;
        }
        DamageSource source = TensuraDamageHelper.getAbilityDamageSource(
                NightmareDamageTypes.IMAGINARY_PIERCE, attacker, null);
        // The result is whatever hurt reports, so damage the target rejects also yields false.
        return target.hurt(source, finalDamage);
    }
}
