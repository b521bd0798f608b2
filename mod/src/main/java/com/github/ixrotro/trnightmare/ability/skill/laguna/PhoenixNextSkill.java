/*
 * Revives the holder from a non-spiritual death while the Laguna passive is active, and counts
 * revivals in the skill instance's own tag. The learning cost and the EP cost of obtaining it are
 * read from the Nightmare unique-skill config on every call, so config changes apply without
 * re-registering the skill. onDeath is the only hook with behaviour: it tests for spiritual
 * damage, increments the counter, restores the entity, and then plays sound and particles.
 */
package com.github.ixrotro.trnightmare.ability.skill.laguna;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class PhoenixNextSkill extends LagunaSkill {
    private static final String PHOENIX_NEXT_REVIVES_TAG = "phoenixNextRevives";

    public PhoenixNextSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/ultimate/phoenix_next.png");
    }

    /**
     * Read fresh from the Laguna section of the config each time, with no caching.
     */
    public double learningCost() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Laguna.phoenixNextLearningCost;
    }

    public double getObtainingEpCost() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).Laguna.phoenixNextEpAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        // Without the active passive, death proceeds untouched and the counter is not advanced.
        if (!isLagunaPassiveActive(instance, entity)) return true;
        // A spiritual source is never revived: the Phoenix death types are cleared and true lets
        // the death go through. A null source skips this test and is revived.
        if (source != null && TensuraDamageHelper.isSpiritual(source)) {
            PhoenixSkill.clearDeathTypes(instance, entity);
            return true;
        }
        CompoundTag tag = instance.getOrCreateTag();
        // A missing tag reads as 0, so the first revival stores 1; the counter has no upper limit.
        int revives = tag.getInt(PHOENIX_NEXT_REVIVES_TAG);
        tag.putInt(PHOENIX_NEXT_REVIVES_TAG, revives + 1);
        entity.setHealth(entity.getMaxHealth());
        // Grants at least 60 ticks of invulnerability but keeps any longer window already running.
        entity.invulnerableTime = Math.max(60, entity.invulnerableTime);
        LegacySkillHelper.removePredicateEffect(entity, effect -> effect.getCategory() == MobEffectCategory.HARMFUL);
        TensuraEffectsCompat.resetEverything(entity, false, false);
        if (entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // Magicule and aura are set to half of their maxima, not added to, so a revived
                // player always starts at 50%; sync pushes the new values to the client.
                cap.setMagicule(player.getAttributeValue(TensuraAttributes.MAX_MAGICULE) * 0.5D);
                cap.setAura(player.getAttributeValue(TensuraAttributes.MAX_AURA) * 0.5D);
                TensuraPlayerCapability.sync(player);
            });
            StringBuilder nextSuffix = new StringBuilder();
            // The loop appends revives + 1 copies, matching the count just stored: the first
            // revival (revives 0) gives " Next", and the third gives " Next Next Next".
            for (int i = 0; i <= revives; i++) nextSuffix.append(" Next");
            player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.phoenix_next_message", nextSuffix.toString()));
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 1.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.END_ROD, 2.0D);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.SOUL, 1.0D);
        // Returning false, unlike the true returned on the non-reviving paths, is what keeps the
        // entity alive after the health reset above.
        return false;
    }
}
