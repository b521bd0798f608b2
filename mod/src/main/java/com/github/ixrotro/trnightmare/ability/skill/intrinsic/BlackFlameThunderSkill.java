/*
 * Defines an intrinsic skill gated on a gamerule, a Demon Slime or God Slime race, and mastery of
 * both Black Flame and Black Lightning. Acquisition is checked in checkAcquiringRequirement, and
 * onLearnSkill repeats the race and mastery check, forgetting the skill again when it fails. While
 * the skill is toggled, outgoing physical, arrow and elemental hits are scaled by configured
 * multipliers, and hits the holder lands can apply Black Burn for a magicule cost. Toggling also
 * adds or removes a thought-acceleration modifier. Two bypass queries report when a damage source
 * ignores nullification or resistance.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.race.TensuraRaces;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;

import org.jetbrains.annotations.NotNull;

public class BlackFlameThunderSkill extends Skill {

    private static final ResourceLocation ACCELERATION = ResourceLocation.fromNamespaceAndPath("trnightmare", "black_flame_thunder_acceleration");
    /**
     * Holds the UUIDs of players already shown the learn-failed message. The set lives on this
     * skill object, nothing here removes entries, and the concurrent key set tolerates access from
     * several threads.
     */
    private final Set<UUID> messageSentTo = ConcurrentHashMap.newKeySet();
    private static final NightmareIntrinsicSkillConfig.BlackFlameThunder FALLBACK =
            new NightmareIntrinsicSkillConfig.BlackFlameThunder();

    public BlackFlameThunderSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Reads the BlackFlameThunder section on every call, using the shared default when the
     * registry has no config or the section is null.
     */
    private static NightmareIntrinsicSkillConfig.BlackFlameThunder cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.BlackFlameThunder != null ? root.BlackFlameThunder : FALLBACK;
    }

    public @NotNull ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/intrinsic/blackflamethunder.png");
    }

    public double getObtainingEpCost() {
        return cfg().epAcquirement;
    }

    public double learningCost() {
        return cfg().learningCost;
    }

    @Override
    public int getMaxMastery() {
        return cfg().maxMastery;
    }

    /**
     * Always reports zero mastery for acquisition through EP.
     */
    public int getMasteryOnEPAcquirement(@NotNull Player player) {
        return 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double newEP) {
        // With the ULTIMATED_SKILLS gamerule off, the skill can never be acquired this way,
        // whatever the race or skills.
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        // The race is compared in its string form, so only exact Demon Slime or God Slime matches
        // pass.
        String race = String.valueOf(TensuraPlayerCapability.getRace(player));
        if (!TensuraRaces.DEMON_SLIME.equals(race) && !TensuraRaces.GOD_SLIME.equals(race)) {
            return false;
        } else {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            ManasSkill blackFlame = ManasSkillRegistryCompat.get(ExtraSkills.BLACK_FLAME.getId());
            ManasSkill blackLightning = ManasSkillRegistryCompat.get(ExtraSkills.BLACK_LIGHTNING.getId());
            // Both source skills must be present and mastered. A missing skill maps to false
            // through orElse, so the absence of either one blocks acquisition.
            return storage.getSkill(blackFlame)
                    .map((skillInstance) -> skillInstance.isMastered(player))
                    .orElse(false)
                    && storage.getSkill(blackLightning)
                    .map((skillInstance) -> skillInstance.isMastered(player))
                    .orElse(false);
        }
    }

    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity living, SkillEvents.@NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary grants and non-player holders skip every check below and
        // keep the skill unchanged.
        if (!(instance.getMastery() < 0.0) && !instance.isTemporarySkill() && living instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Skill blackFlame = ExtraSkills.BLACK_FLAME.get();
            Skill blackLightning = ExtraSkills.BLACK_LIGHTNING.get();

            // Unlike checkAcquiringRequirement, this re-check uses SkillUtils and does not look at
            // the gamerule.
            boolean hasFlame = SkillUtils.isSkillMastered(player, blackFlame);
            boolean hasLightning = SkillUtils.isSkillMastered(player, blackLightning);

            String race = String.valueOf(TensuraPlayerCapability.getRace(player));
            boolean correctRace = TensuraRaces.DEMON_SLIME.equals(race) || TensuraRaces.GOD_SLIME.equals(race);

            // When all three conditions hold, the evolution message names Black Flame and this
            // skill, and the method returns before any removal.
            if (hasFlame && hasLightning && correctRace) {
                Skill currentSkill = (Skill) instance.getSkill();

                player.displayClientMessage(Component.translatable("trnightmare.skill.thunder_evolution", blackFlame.getName(), currentSkill.getName()).withStyle(ChatFormatting.DARK_PURPLE), false);
                return;
            }

            // Requirements not met: this skill is taken back again, and the source skills are kept
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);
            // After the skill is forgotten, the player capability is synced and EP is
            // recalculated, but only when the capability is present.
            TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });
            // The failure message appears at most once per player.
            if (!messageSentTo.add(player.getUUID())){
                return;
            }
            player.displayClientMessage(Component.translatable("trnightmare.skill.learn_failed").withStyle(ChatFormatting.RED), false);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Nothing here applies unless the skill is both in one of the holder's slots and toggled.
        // The method returns true in every case.
        if (this.isInSlot(living) && instance.isToggled()) {
            if (TensuraDamageHelper.isPhysicalAttack(source) || source.getEntity() instanceof AbstractArrow) {
                // Physical or arrow hits that are not fire are multiplied and set the target
                // burning for igniteTicks, which replaces its remaining fire time.
                if (!TensuraDamageHelper.isFireDamage(source)) {
                    amount.set(amount.get() * cfg().physicalHitMultiplier);
                    target.setRemainingFireTicks(cfg().igniteTicks);
                    TensuraParticleHelper.addServerParticlesAroundSelf(living, (ParticleOptions) TensuraParticleTypes.RED_FIRE.get(), 1.0);
                }
            }

            // This check is separate from the one above, so a hit counted as both physical and
            // lightning or light gets both multipliers. With example multipliers of 1.5 and 2, a
            // 10-point hit becomes 30. Physical fire hits skip the first block and get only this
            // multiplier.
            if (instance.isToggled() && (TensuraDamageHelper.isFireDamage(source) ||
                    TensuraDamageHelper.isLightningDamage(source) ||
                    TensuraDamageHelper.isLightDamage(source))) {
                amount.set(amount.get() * cfg().elementalBoostMultiplier);
            }
        }
        return true;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    public void onToggleOn(ManasSkillInstance instance, LivingEntity living) {
        // Thought acceleration is keyed by ACCELERATION, which onToggleOff passes again to undo
        // it. Each toggle-on also grants a mastery point.
        ThoughtAccelerationSkill.onToggle(instance, living, ACCELERATION, true);
        this.addMasteryPoint(instance, living);
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity living) {
        ThoughtAccelerationSkill.onToggle(instance, living, ACCELERATION, false);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is enabled only while toggled.
        return instance.isToggled();
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The magicule check comes before the physical/arrow test. It therefore runs for every
        // hit the holder lands while toggled, and effects apply only when it returns exactly 0.0.
        if (instance.isToggled() && EnergyHelper.isOutOfMagiculeConsuming(entity, cfg().touchOnHitMagiculeCost) == 0.0) {
            if (TensuraDamageHelper.isPhysicalAttack(source) || source.getEntity() instanceof AbstractArrow) {
                boolean mastered = this.isMastered(instance, entity);
                // Mastered holders use the mastered Black Burn level and others use the normal
                // one; both levels and the duration come from config.
                int level = mastered ? cfg().blackBurnLevelMastered : cfg().blackBurnLevelNormal;
                int dur = cfg().blackBurnDurationTicks;
                if (entity instanceof Player player) {
                    // Player holders apply Black Burn through TensuraMobEffect, with their UUID
                    // passed as the source.
                    TensuraMobEffect.addEffect(target,
                            TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                            dur, level, false, true, true,
                            player.getUUID(), null, 0);
                } else {
                    // Other holders add Black Burn and the extra BLACKPARA effect directly. Both
                    // effects are non-ambient, with particles and icon hidden.
                    target.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                            dur, level, false, false, false));
                    target.addEffect(new MobEffectInstance(
                            NightmareMobEffects.BLACKPARA,
                            dur, level, false, false, false));
                }

                // Passing a null player lets the sound play for everyone nearby at the holder's
                // position, while the particles appear around the target.
                entity.level().playSound((Player) null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.BLAZE_BURN, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get(), 1.0);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.BLACK_LIGHTNING_EFFECT.get(), 1.0);
            }
        }
        return true;
    }

    public boolean isNullificationBypass(DamageSource damageSource) {
        Entity source = damageSource.getEntity();
        if (source instanceof LivingEntity living) {
            // The registered skill is looked up rather than this object, so any living attacker
            // with it in a slot bypasses nullification, whether or not the skill is toggled.
            if (((TensuraSkill)IntrinsicSkills.BLACK_FLAME_THUNDER.get()).isInSlot(living)) {
                return true;
            }
            // Otherwise a Tensura damage source needs a resistance bypass level of at least 2.
            // Sources without a living attacker return false.
            if (damageSource instanceof TensuraDamageSource tSource) {
                return tSource.tensura$getResistanceBypassLevel() >= 2.0F;
            }
        }

        return false;
    }

    public boolean isResistanceBypass(DamageSource damageSource) {
        Entity source = damageSource.getEntity();
        if (source instanceof LivingEntity living) {
            if (damageSource instanceof TensuraDamageSource tSource) {
                // Only a level of exactly 1 counts here; any other level falls through to the
                // helper below.
                if (tSource.tensura$getResistanceBypassLevel() == 1.0F) {
                    return true;
                }
            }

            // For any other living attacker, the result comes from
            // LegacySkillHelper.reducingResistances. A source with no living entity gives false.
            return LegacySkillHelper.reducingResistances(living);
        }

        return false;
    }
}
