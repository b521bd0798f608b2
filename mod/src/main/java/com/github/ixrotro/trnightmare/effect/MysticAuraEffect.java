/*
 * Beneficial effect that, while on a player, adds a second mystic-typed hit on top of each of
 * their attacks. onPlayerAttack reads the attacker's aura instance and builds an ability damage
 * source tied to the skill recorded on that instance, then marks the source mystic. The hit deals
 * the attacker's attack damage, adjusted by offhand enchantments on the server, times the
 * configured aura multiplier.
 */
package com.github.ixrotro.trnightmare.effect;

import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageSource;
import com.github.ixrotro.trnightmare.util.damage.NightmareDamageTypes;

import io.github.manasmods.manascore.attribute.api.ManasCoreAttributeUtils;
import io.github.manasmods.tensura.ability.skill.extra.MagicAuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;

import java.awt.Color;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public class MysticAuraEffect extends TensuraMobEffect implements DamageAction {
    public MysticAuraEffect() {
        super(MobEffectCategory.BENEFICIAL, new Color(0, 0, 0).getRGB());
    }

    // Deals an extra mystic hit scaled by the aura multiplier on each player attack
    public boolean onPlayerAttack(Player attacker, Entity entity) {
        // With no aura there is no extra hit, but true is still returned so the normal attack
        // proceeds.
        MobEffectInstance aura = attacker.getEffect(NightmareMobEffects.MYSTIC_AURA);
        if (aura == null) return true;
        // Only Tensura-backed instances carry a source ability; a plain instance gets no extra
        // hit.
        if (aura instanceof TensuraMobEffectInstance auraI) {
            DamageSource source = TensuraDamageHelper.getAbilityDamageSource(NightmareDamageTypes.GENERIC_MYSTIC, attacker, auraI.tensura$getSourceAbility());
            DamageSource modifiedSource = ((NightmareDamageSource)source).nightmare$setMystic();
            float amount = ManasCoreAttributeUtils.getAttackDamage(attacker);
            if (attacker.level() instanceof ServerLevel level) {
                // Enchantment adjustment needs a ServerLevel, so on the client the raw attack
                // damage is used. It reads the offhand item, not the main hand.
                amount = EnchantmentHelper.modifyDamage(level, attacker.getOffhandItem(), entity, modifiedSource, amount);
            }
            // Clearing the hurt cooldown lets this hit land right after the normal attack that
            // triggered it; without this the target's invulnerability frames would absorb it.
            entity.invulnerableTime = 0;
            // For example, 10 attack damage with an auraMultiplier of 0.5 deals 5 extra mystic
            // damage.
            entity.hurt(modifiedSource, amount * MagicAuraSkill.CONFIG.auraMultiplier);
        }
        return true;
    }
}
