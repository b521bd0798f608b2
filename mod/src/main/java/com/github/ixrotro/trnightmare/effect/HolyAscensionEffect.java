/*
 * While active, once a second the holder glows and emits particles. Players pay magicule, and the
 * holder heals health and spiritual health; a player who cannot pay loses the effect. Two static
 * handlers on the game event bus act on damage. One cuts incoming damage to a holder, and the
 * other teleports a holder who deals damage onto its target. The glow tag is set on each tick and
 * cleared in onEffectRemoved.
 */
package com.github.ixrotro.trnightmare.effect;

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
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/** Glowing holy ascension: self-heal + MP cost, SHP regen, resistances, hits teleport the attacker */
@EventBusSubscriber(modid = "trnightmare")
public class HolyAscensionEffect extends TensuraMobEffect {
    private static final ResourceLocation ATTACK_DAMAGE_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "holy_ascension_attack");

    public HolyAscensionEffect() {
        super(MobEffectCategory.BENEFICIAL, 0xFFD700); // golden
        this.addAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ATTACK_DAMAGE_ID,
                50.0D,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    @Override
    public boolean applyEffectTick(LivingEntity entity, int amp) {
        // Set again on every tick, so the glow comes back within a second if something else clears
        // it.
        entity.setGlowingTag(true);

        // glow + small ambient particles
        if (!entity.level().isClientSide && entity.level() instanceof ServerLevel sl) {
            // Particle count grows with level, 4 at amplifier 0 and 6 at amplifier 2. They are
            // spread 0.3/0.6/0.3 around a point one block above the feet.
            sl.sendParticles(
                    ParticleTypes.GLOW,
                    entity.getX(), entity.getY() + 1.0D, entity.getZ(),
                    4 + amp,
                    0.3D, 0.6D, 0.3D,
                    0.01D
            );
        }

        // Cost follows the heal at 20 magicule per point: amplifier 0 heals 1 for 20, amplifier 2
        // heals 3 for 60.
        float healThisTick = 1.0F + amp;

        float mpCostPerHeal = 20.0F;

        if (entity instanceof Player player) {
            // A positive shortfall removes the effect, shows a red toggled-off message and returns
            // false before any healing; non-players skip the cost and heal anyway.
            double lack = LegacySkillHelper.outOfMagiculeStillConsume(player, healThisTick*mpCostPerHeal);
            if (lack > 0) {
                player.removeEffect(NightmareMobEffects.HOLY_ASCENSION);
                player.displayClientMessage(
                        Component.translatable("tensura.skill.lack_magicule.toggled_off")
                                .setStyle(Style.EMPTY.withColor(ChatFormatting.RED)),
                        false
                );
                return false;
            }
        }

        entity.heal(healThisTick);

        // Spiritual health rises by amplifier + 1, capped at the max attribute, e.g. 98 of 100 at
        // amplifier 2 becomes 100. The sync runs only when a raise happened.
        double shp = TensuraEPCapability.getSpiritualHealth(entity);
        double maxShp = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
        if (shp < maxShp) {
            TensuraEPCapability.setSpiritualHealth(entity, Math.min(maxShp, shp + (1 + amp)));
            TensuraEPCapability.sync(entity);
        }

        return true;
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amp) {
        return duration % 20 == 0; // 1 tick/sec
    }

    @Override
    public void removeAttributeModifiers(AttributeMap map) {
        super.removeAttributeModifiers(map);
    }

    public void onEffectRemoved(LivingEntity entity, MobEffectInstance inst) {
        entity.setGlowingTag(false);
    }

    /**
     * Any damage reaching a holder is halved, and spiritual damage is then scaled by 0.7. So 10
     * spiritual damage becomes 3.5, while 10 other damage becomes 5.
     */
    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent event) {
        LivingEntity entity = event.getEntity();
        if (!entity.hasEffect(NightmareMobEffects.HOLY_ASCENSION)) return;

        float amount = event.getAmount();

        amount *= 0.5f;

        if (TensuraDamageHelper.isSpiritual(event.getSource())) {
            amount *= 0.7f;
        }

        event.setAmount(amount);
    }

    /**
     * Acts only when the damage source's entity is a living holder of the effect and both share a
     * level. The attacker then moves to the target's exact coordinates, and the teleport sound
     * plays only on the server.
     */
    @SubscribeEvent
    public static void onTeleportOnHit(LivingDamageEvent.Pre event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        if (!attacker.hasEffect(NightmareMobEffects.HOLY_ASCENSION)) return;


        LivingEntity target = event.getEntity();
        if (attacker.level() != target.level()) return;

        attacker.teleportTo(target.getX(), target.getY(), target.getZ());

        if (!attacker.level().isClientSide) {
            attacker.level().playSound(null, attacker.blockPosition(),
                    SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }
}
