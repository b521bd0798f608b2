/*
 * Buffs its holder with flat attack damage, glowing, and periodic healing of both health and
 * spiritual health. A player pays for the healing from magicule, and running short ends the
 * effect. Two static event handlers act while the effect is present: one cuts the holder's
 * incoming damage, and the other teleports the holder onto whatever it damages. Both handlers test
 * the effect directly on the entity, so the only other state involved is the glowing tag, which
 * removal clears.
 */
package com.github.ixrotro.trnightmare.main.mob_effect;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public class HolyAscensionEffect extends TensuraMobEffect {
    private static final ResourceLocation ATTACK_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_ascension_attack");

    public HolyAscensionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700);

        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ATTACK_DAMAGE_ID,
                50.0,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amplifier) {
        // Glowing is set on every effect tick and before the magicule check, so it is set even on
        // the tick that ends the effect.
        entity.setGlowingTag(true);

        if (!entity.level().isClientSide && entity.level() instanceof ServerLevel serverLevel) {
            // Particles are spawned only on the server, and their count grows with level:
            // amplifier 1 sends 5.
            serverLevel.sendParticles(ParticleTypes.GLOW, entity.getX(), entity.getY() + 1.0, entity.getZ(),
                    4 + amplifier, 0.3, 0.6, 0.3, 0.01);
        }

        float healAmount = 1f + amplifier;
        // This is the magicule cost per point healed. The total charged is healAmount * cost, so
        // amplifier 2 heals 3 and costs 60.
        float cost = 20f;

        if (entity instanceof Player player) {
            // A positive result is read as a shortfall, meaning the player could not cover the
            // full cost.
            double lackedMagicule = LegacySkillHelper.outOfMagiculeStillConsume(player, healAmount * cost);
            if (lackedMagicule > 0) {
                // the player lacks magicule. Turn skill off
                player.removeEffect(NightmareMobEffects.HOLY_ASCENSION);
                player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule.toggled_off").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                // Returning false also tells the effect system to drop the effect, so this tick
                // does no healing.
                return false;
            }
        }

        // Non-players reach this line without any cost check, so they always heal.
        entity.heal(healAmount);
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (shp < maxShp) {
            // Spiritual health rises by the same 1 + amplifier, capped at the maximum. For
            // example, 98 of 100 with amplifier 2 ends at 100, not 101. The sync runs only when a
            // change was made.
            TensuraEPCapability.setSpiritualHealth(entity, Math.min(maxShp, shp + (1 + amplifier)));
            TensuraEPCapability.sync(entity);
        }
        return true;
    }

    @Override
    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return duration % 20 == 0;
    }

    @Override
    public void removeAttributeModifiers(AttributeMap attributeMap) {
        super.removeAttributeModifiers(attributeMap);
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance instance) {
        // Turns off the glowing tag that the tick kept setting.
        entity.setGlowingTag(false);
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        // Only victims that hold the effect get the reduction; other damage passes unchanged.
        if (!entity.hasEffect(NightmareMobEffects.HOLY_ASCENSION)) return;

        float amount = event.getAmount();
        // Every hit is halved, and spiritual hits take a further 0.7, for an overall factor of
        // 0.35. For example, 20 damage becomes 10, or 7 when spiritual.
        amount = amount * 0.5f;

        if (TensuraDamageHelper.isSpiritual(event.getSource()))
            amount = amount * 0.7f;
        
        event.setAmount(amount);
    }

    @SubscribeEvent
    public static void onTeleportOnHit(LivingDamageEvent.Pre event) {
        // getEntity is the entity credited with the damage, so the shooter of a projectile counts
        // as the attacker. The handler stops when there is no such entity or it is not living.
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;

        // teleports the attacker to its target
        if (attacker.hasEffect(NightmareMobEffects.HOLY_ASCENSION)) {
            LivingEntity target = event.getEntity();

            // check that the attacker is in the same level
            if (attacker.level() != target.level()) return;

            // teleport the attacker
            attacker.teleportTo(target.getX(), target.getY(), target.getZ());

            // play sound
            if (!attacker.level().isClientSide) {
                // The sound plays after the teleport, at the attacker's new position. The null
                // player argument means every nearby player hears it.
                attacker.level().playSound(null, attacker.blockPosition(),
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS,
                        1.0f, 1.0f);
            }
        }
    }
}
