/*
 * Implements the Leviathan ultimate skill. It is acquired from a fully held Envy and grants a
 * Stasis reward to true-hero players. Every tick, onTick checks that reward, refreshes a Jealous
 * aura around the holder and manages a gain penalty. While the skill is toggled, onTick also keeps
 * Luck active and purges configured effects. Five modes are split between press actions (0, 2, 3,
 * 4) and a hold action (1). The damage hooks read the Envious Mirror effect set by mode 3 and the
 * Crushing Jealousy flag toggled by mode 4. That flag is kept in the entity's persistent data
 * under TAG_CRUSHING.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.ego.helper.EgoSkillCostHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.jetbrains.annotations.Nullable;

public class LeviathanSkill extends UltimateSkill {
    @Override
    public int getAcquirementMastery(LivingEntity entity) {
        return 0;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the same Leviathan config section that cfg() reads, typed as the Default view.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Leviathan;
    }

    /**
     * Persistent-data key for the Crushing Jealousy on/off flag. onToggleOn and onToggleOff reset
     * it to false, toggleCrushingJealousy flips it, and isCrushingJealousyActive reads it together
     * with a slot check.
     */
    private static final String TAG_CRUSHING = "leviathan_crushing_on";

    /**
     * One modifier id is used on both the magicule gain and aura gain attributes. Because the id
     * is fixed, applyJealousModifier can find its own modifier on each attribute, add it only once
     * and remove it again.
     */
    private static final ResourceLocation JEALOUS_REGEN_MOD = ResourceLocation.fromNamespaceAndPath("trnightmare", "leviathan_jealous_regen");

    /**
     * The config is fetched from the registry on every call, so the skill never holds a copy of
     * any value.
     */
    private NightmareUltSkillConfig.Leviathan cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Leviathan;
    }

    public LeviathanSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /** Grants Stasis to true-hero players who fully hold Leviathan. */
    public static void ensureEnviousHeroReward(LivingEntity entity) {
        // The checks run in order: non-players, players who are not true heroes, and players
        // without Leviathan fully held all return before anything is learned.
        if (!(entity instanceof Player)) return;
        Player player = (Player) entity;
        IExistence ep = TensuraStorages.getExistenceFrom(player);
        if (!ep.isTrueHero()) return;
        if (!SkillUtils.hasSkillFully(player, UltimateSkills.LEVIATHAN.get())) return;
        // Stopping when Stasis is already fully held keeps the learn call and the chat message
        // from repeating, since onTick runs this method on every tick.
        if (SkillUtils.hasSkillFully(player, UniqueSkills.STASIS.get())) return;
        SkillHelper.learnSkill(player, UniqueSkills.STASIS.get());
        player.sendSystemMessage(
                Component.translatable("trnightmare.leviathan.envious_hero.stasis"));
    }

    /**
     * Re-runs the Stasis reward check when a player logs in and when a player dies, alongside the
     * per-tick and post-evolution calls.
     */
    @EventBusSubscriber(modid = "trnightmare")
    public static class LeviathanHeroHooks {
        @SubscribeEvent
        public static void onJoin(PlayerEvent.PlayerLoggedInEvent event) {
            ensureEnviousHeroReward(event.getEntity());
        }

        @SubscribeEvent
        public static void onDeath(LivingDeathEvent event) {
            // Only players are passed on; ensureEnviousHeroReward would return for any other
            // entity anyway.
            if (event.getEntity() instanceof Player p) {
                ensureEnviousHeroReward(p);
            }
        }
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/leviathan.png");
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity livingEntity) {
        // Toggling is always allowed. The toggle state gates the Luck buff and purge in onTick and
        // the effect blocking in onEffectAdded.
        return true;
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    public List<Integer> getModeLearningList(ManasSkillInstance instance) {
        return List.of();
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Manual learning needs three things: the NIGHTMARE_ULTS gamerule on, ultimate evolution
        // enabled in config, and Envy fully held.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        return SkillUtils.hasSkillFully(entity, io.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution path. It returns true only when completeEvolution succeeds. Every
        // earlier failed check returns false: the gamerule, already having learned this skill,
        // missing Envy, NIGHTMARE_ULTS, the config switch, or a prior evolution recorded by
        // UltimateEvolutionHelper.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) return false;
        if (!SkillUtils.hasSkillFully(entity, io.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.get())) return false;
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (UltimateEvolutionHelper.hasEvolved(entity, UltimateSkills.LEVIATHAN.get())) return false;
        // If the ENVY_TO_LEVIATHAN condition set is null, this branch never runs and the method
        // falls through to false.
        if (EvolutionConditions.ENVY_TO_LEVIATHAN != null
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.ENVY_TO_LEVIATHAN)) {
            boolean evolved = UltimateEvolutionHelper.completeEvolution(entity,
                    (ManasSkill) UltimateSkills.LEVIATHAN.get(),
                    Component.translatable("nightmare.evolution.leviathan"),
                    io.github.manasmods.tensura.registry.skill.UniqueSkills.ENVY.get());
            // After a successful evolution the Stasis reward is checked at once, instead of
            // waiting for the next tick or login.
            if (evolved) ensureEnviousHeroReward(entity);
            return evolved;
        }
        return false;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        // Max mastery comes from the shared ultimate mastery section (masterySinUlt), not from the
        // Leviathan section used elsewhere.
        NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return full.ultMasteryConfig.masterySinUlt;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Both toggle directions clear the Crushing Jealousy flag. After any toggle change it
        // starts off and must be switched on again through mode 4.
        entity.getPersistentData().putBoolean(TAG_CRUSHING, false);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        entity.getPersistentData().putBoolean(TAG_CRUSHING, false);
    }

    /** While toggled, blocks configured purge effects if their magicule cost can be paid. */
    public boolean onEffectAdded(
            ManasSkillInstance instance,
            LivingEntity entity,
            @Nullable Entity source,
            Changeable<MobEffectInstance> effect) {
        // Returning true lets the effect apply and returning false blocks it. An untoggled skill
        // or a non-purge effect always passes through.
        if (!instance.isToggled()) return true;
        MobEffectInstance eff = effect.get();
        if (!isPurgeEffect(eff.getEffect())) return true;
        double cost = cfg().fortunePurgeCost;
        // Each blocked application costs fortunePurgeCost in magicules with no gain to anyone.
        // When the drain fails, the effect is allowed through.
        if (!EnergyHelper.drainEnergy(entity, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
             return true;
        }
        return false;
    }

    /**
     * Matches the effect's registry key as a string (for example "minecraft:poison") against the
     * configured LeviathanEffectPurge list. A holder with no key gives false and is never purged.
     */
    private boolean isPurgeEffect(Holder<MobEffect> effect) {
        return effect.unwrapKey()
                .map(key -> cfg().LeviathanEffectPurge.contains(key.location().toString()))
                .orElse(false);
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity user,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount) {
        // Only hits whose causing entity is the user and that count as physical attacks go
        // further. Every path returns true.
        if (source.getEntity() != user) return true;
        if (!TensuraDamageHelper.isPhysicalAttack(source)) return true;

        // Allies, the user itself and dead or null targets skip the cap, Crushing Jealousy and
        // Serpent's Jealousy alike.
        if (!canAffectLeviathanTarget(user, target)) return true;

        // Under Envious Mirror the user's own outgoing damage is capped, using the same cap
        // onTakenDamage applies to incoming damage. With a cap of 10, a 25 hit becomes 10 and a 6
        // hit stays 6.
        if (user.hasEffect(NightmareMobEffects.ENVIOUS_MIRROR)) {
            double cap = instance.isMastered(user) ? cfg().inferiorDamageCapMastered
                    : cfg().inferiorDamageCap;
            amount.set((float) Math.min(amount.get(), cap));
        }

        // Crushing Jealousy needs both the persistent flag and the slot-4 check. Its boolean
        // result is not used here.
        if (isCrushingJealousyActive(instance, user)) {
            handleCrushingJealousyDamage(instance, user, target);
        }

        // Runs on every qualifying hit whatever the toggle state. It is gated internally by the
        // slot check and a random chance.
        handleSerpentsJealousy(instance, user, target);
        return true;
    }

    /**
     * Caps incoming damage from any source while Envious Mirror is active. The cap is lower or
     * higher depending on mastery, as set in config.
     */
    public boolean onTakenDamage(ManasSkillInstance inst, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        if (!entity.hasEffect(NightmareMobEffects.ENVIOUS_MIRROR)) return true;
        double cap = inst.isMastered(entity) ? cfg().inferiorDamageCapMastered : cfg().inferiorDamageCap;
        float dmg = amount.get();
        if (dmg > cap) {
            amount.set((float) cap);
        }
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycling wraps around. With 5 modes the max is 4, so forward from 4 gives 0 and reverse
        // from 0 gives 4.
        int max = getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // These mode indexes match the cost table in getMagiculeCost, the press handlers in
        // onPressed (0, 2, 3, 4) and the hold handler in onHeld (1).
        return switch (mode) {
            case 0 -> "leviathan.power_siphon";
            case 1 -> "leviathan.festival";
            case 2 -> "leviathan.dragon_festival";
            case 3 -> "leviathan.inferior";
            case 4 -> "leviathan.crushing_jealousy";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double baseCost;
        // Picks a per-mode base cost and then passes it through the Ego cost adjustment. An
        // unknown mode starts from 0.0.
        baseCost = switch (mode) {
            case 0 -> cfg().costPowerSiphon;
            case 1 -> cfg().costFestival;
            case 2 -> cfg().costDragonFestival;
            case 3 -> cfg().costInferior;
            case 4 -> cfg().costCrushingJealousy;
            default -> 0.0;
        };
        return EgoSkillCostHelper.applyEgoUltimateCost(entity, this, baseCost);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is enabled whenever mastery is zero or above.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // These three steps run every tick whether or not the skill is toggled. Only the Luck buff
        // and purge below depend on the toggle.
        ensureEnviousHeroReward(entity);
        updateViolentEnvy(entity);
        applyJealousResourceModifiers(entity);

        if (!instance.isToggled()) return;

        // Luck is refreshed every tick with 400 ticks left, so it never runs out while toggled.
        // The amplifier is the configured level minus one, so level 1 gives amplifier 0. It has no
        // particles and no icon.
        entity.addEffect(new MobEffectInstance(MobEffects.LUCK, 400, cfg().fortuneLuckLevel - 1, false, false, false));
        // Iterates over a copy because removeEffect changes the live effect collection, which
        // would break iteration over it.
        for (MobEffectInstance eff : List.copyOf(entity.getActiveEffects())) {
            if (!isPurgeEffect(eff.getEffect())) continue;
            // A purge effect is removed only if its cost is drained. Unpaid effects remain and are
            // tried again on the next tick.
            if (EnergyHelper.drainEnergy(entity, null, cfg().fortunePurgeCost, false,
                    EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
                entity.removeEffect(eff.getEffect());
            }
        }
    }

    /**
     * The Jealous effect on this entity turns a shared halving modifier on or off for both
     * magicule gain and aura gain.
     */
    private void applyJealousResourceModifiers(LivingEntity entity) {
        boolean jealous = entity.hasEffect(NightmareMobEffects.JEALOUS);
        applyJealousModifier(entity, TensuraAttributes.MAGICULE_GAIN, JEALOUS_REGEN_MOD, jealous);
        applyJealousModifier(entity, TensuraAttributes.AURA_GAIN, JEALOUS_REGEN_MOD, jealous);
    }

    private void applyJealousModifier(
            LivingEntity entity,
            Holder<Attribute> attributeHolder,
            ResourceLocation modifierId,
            boolean active) {
        AttributeInstance attribute = entity.getAttribute(attributeHolder);
        // Entities without the attribute are skipped.
        if (attribute == null) return;

        AttributeModifier existing = attribute.getModifier(modifierId);
        // When Jealous is absent, the modifier is removed. Players get the jealousy_inactive
        // message only on the tick a modifier is actually removed, not on every tick.
        if (!active) {
            if (existing != null) {
                attribute.removeModifier(modifierId);
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.leviathan.jealousy_inactive"), true);
                }
            }
            return;
        }

        // Added only when absent, so it never stacks. ADD_MULTIPLIED_TOTAL with -0.5 multiplies
        // the final value by 0.5, so a gain of 2.0 becomes 1.0.
        if (existing == null) {
            attribute.addPermanentModifier(new AttributeModifier(
                    modifierId,
                    -0.5D,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /**
     * A target is valid only if it is non-null, alive, not the entity itself and not allied. Any
     * RuntimeException from the alliance check makes the target invalid instead of spreading out
     * of the tick or damage hook.
     */
    private boolean canAffectLeviathanTarget(LivingEntity entity, @Nullable LivingEntity target) {
        if (entity == null || target == null || !target.isAlive() || target.is(entity)) return false;
        try {
            return !entity.isAlliedTo(target);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * When isInSlot passes, each valid entity within the bounding box grown by 20 blocks gets
     * Magic Interference and Jealous for 40 ticks. Both are reapplied every tick, so they last
     * while the target is in range and fade about two seconds after it leaves. They show an icon
     * but no particles.
     */
    private void updateViolentEnvy(LivingEntity entity) {
        if (!isInSlot(entity)) return;
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(20),
                candidate -> canAffectLeviathanTarget(entity, candidate));
        for (LivingEntity target : nearby) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE),
                    40,
                    0,
                    false,
                    false,
                    true));
            target.addEffect(new MobEffectInstance(
                    NightmareMobEffects.JEALOUS,
                    40,
                    0,
                    false,
                    false,
                    true));
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only mode 1 (Festival) is a hold action; holding any other mode returns false.
        if (mode == 1) {
            return heldFestival(instance, entity, heldTicks);
        }
        return false;
    }

    private boolean heldFestival(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        // Awards a mastery point on every masteryHoldTick-th held tick, excluding tick 0. With 20,
        // points come at ticks 20, 40 and so on.
        if (heldTicks > 0 && heldTicks % BASE_CONFIG.Mastery.masteryHoldTick == 0) {
            instance.addMasteryPoint(entity);
        }
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.ENERGY_DRAIN.get(), SoundSource.PLAYERS, 0.5f, 0.5f);
        // Aura size follows the SCALE attribute, so scale 1 gives size 4.
        double size = entity.getAttributeValue(Attributes.SCALE) * 4;
        TensuraParticleHelper.addServerAuraParticles(entity,
                TensuraParticleUtils.getBlackAura(0.5f, (float) size, -0.3f), 5, 0.01, 3F);

        // Sound and particles play every held tick, but the effect pulse runs only on ticks that
        // are multiples of 20, tick 0 included. If the energy check for mode 1 fails on a pulse,
        // false is returned.
        if (heldTicks % 20 != 0) return true;
        if (EnergyHelper.isOutOfEnergy(entity, instance, 1)) return false;

        double radius = cfg().festivalRadius;
        List<LivingEntity> list = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                living -> canAffectLeviathanTarget(entity, living));
        if (list.isEmpty()) return true;
        double userMP = TensuraStorages.getExistenceFrom(entity).getMagicule();
        // The resist fraction sets how weak a target must be, relative to the user's magicules, to
        // receive the heavy debuffs.
        double resistPercent = instance.isMastered(entity) ? cfg().festivalResistMastered
                : cfg().festivalResistNormal;
        for (LivingEntity target : list) {
            // Invulnerable players, such as those in creative mode, are skipped entirely,
            // including the drain.
            if (target instanceof Player player && player.getAbilities().invulnerable) continue;
            double targetMP = TensuraStorages.getExistenceFrom(target).getMagicule();
            // Example: with 10000 user magicules and a resist fraction of 0.5, only targets under
            // 5000 get Fragility, Paralysis, Chill, SlowHeal and Fear. Each configured level is
            // lowered by one to become the amplifier.
            if (targetMP < userMP * resistPercent) {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FRAGILITY),
                        cfg().festivalDuration, cfg().festivalFragilityLevel - 1, false, false, true));
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS),
                        cfg().festivalDuration, cfg().festivalParalysisLevel - 1, false, false, true));
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.CHILL),
                        cfg().festivalDuration, cfg().festivalChillLevel - 1, false, false, true));
                target.addEffect(new MobEffectInstance(NightmareMobEffects.SLOWHEAL,
                        cfg().festivalDuration, cfg().festivalSlowHealLevel - 1, false, false, true));
                // Fear gets amplifier 1 only when the user has more than double the target's
                // magicules: 10000 against 4000 gives 1, against 6000 gives 0.
                int fearAmp = userMP > targetMP * 2 ? 1 : 0;
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.FEAR),
                        cfg().festivalDuration, fearAmp, false, false, true));
            }
            // Every valid target, weak or strong, loses 15% of its magicules and aura to the user
            // on each pulse and gets Jealous at amplifier 2.
            drainPercent(target, 0.15, entity);
            target.addEffect(new MobEffectInstance(NightmareMobEffects.JEALOUS,
                    cfg().festivalDuration, 2, false, false, true));
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The animosity check can cancel any press before the mode is dispatched. Mode 1 has no
        // press action because it is handled by onHeld.
        if (EgoSkillCostHelper.failActivationFromAnimosity(entity, this, instance, mode)) return;
        switch (mode) {
            case 0 -> pressPowerSiphon(instance, entity);
            case 2 -> pressDragonFestival(instance, entity);
            case 3 -> pressInferior(instance, entity);
            case 4 -> toggleCrushingJealousy(instance, entity);
            default -> {
            }
        }
    }

    private void pressPowerSiphon(ManasSkillInstance instance, LivingEntity entity) {
        // Mode 0 energy check. Every failure below returns before the cooldown is set.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;
        Level level = entity.level();
        // Picks the entity the user is aiming at within 5 blocks.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 5, false);
        if (target == null || !target.isAlive()) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            return;
        }
        if (!canAffectLeviathanTarget(entity, target)) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            return;
        }
        // Non-player entities tagged NO_EP_PLUNDER cannot be siphoned. Players are never blocked
        // by this tag.
        if (!(target instanceof Player) && target.getType().is(TensuraEntityTags.NO_EP_PLUNDER)) {
            if (entity instanceof Player p) {
                p.displayClientMessage(Component.translatable("tensura.ability.activation_failed")
                        .withStyle(ChatFormatting.RED), true);
            }
            return;
        }
        // Invulnerable players end the press silently, with no message, drain or cooldown.
        if (target instanceof Player player && player.getAbilities().invulnerable) {
            return;
        }

        instance.addMasteryPoint(entity);
        // Drains 2.5% of each pool: a target with 8000 magicules and 2000 aura loses 200 and 50.
        // It also gets Jealous at amplifier 1 for the configured duration.
        drainPercent(target, 0.025, entity);
        target.addEffect(new MobEffectInstance(NightmareMobEffects.JEALOUS,
                cfg().powerSiphonSlowHealDuration, 1, false, false, true));

        // The mode 0 cooldown is set only after a successful siphon, with a separate value when
        // mastered.
        instance.setCoolDown(instance.isMastered(entity) ? cfg().powerSiphonCooldownMastered
                : cfg().powerSiphonCooldown, 0);
        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1, 1);
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ANGRY_VILLAGER, 1);
    }

    /**
     * Both amounts come from the pools read before either drain, with the owner passed and
     * GainType.NORMAL. This differs from the purge cost, which passes no owner and uses
     * GainType.NONE.
     */
    private static void drainPercent(LivingEntity target, double percent, LivingEntity owner) {
        IExistence existence = TensuraStorages.getExistenceFrom(target);
        EnergyHelper.drainEnergy(target, owner, existence.getMagicule() * percent, false,
                EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        EnergyHelper.drainEnergy(target, owner, existence.getAura() * percent, false,
                EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
    }

    /**
     * Mode 2 energy check. Candidates are filtered inline here rather than through
     * canAffectLeviathanTarget.
     */
    private void pressDragonFestival(ManasSkillInstance instance, LivingEntity entity) {
        if (EnergyHelper.isOutOfEnergy(entity, instance, 2)) return;
        Level level = entity.level();
        double radius = cfg().dragonFestivalRadius;
        int maxRes = cfg().dragonFestivalMaxResistance;
        // The configured Unluck level is lowered by one to give the amplifier, with a separate
        // value when mastered.
        int unluckLevel = instance.isMastered(entity)
                ? cfg().dragonFestivalUnluckMastered - 1
                : cfg().dragonFestivalUnluckNormal - 1;

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius),
                living -> !living.is(entity) && living.isAlive() && !living.isAlliedTo(entity));

        // With no candidates, the user gets a fail message and sound, and no cooldown is set.
        if (list.isEmpty()) {
            entity.sendSystemMessage(Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED));
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1, 1);
            return;
        }

        int affected = 0;
        for (LivingEntity target : list) {
            if (target instanceof Player player && player.getAbilities().invulnerable) continue;
            target.addEffect(new MobEffectInstance(MobEffects.UNLUCK,
                    cfg().dragonFestivalDuration, unluckLevel, false, false, true));
            affected++;
        }

        if (affected > 0) {
            // Resistance amplifier is min(affected, maxRes) - 1. With 3 affected and max 4 it is 2
            // (Resistance III); with 6 affected it is 3.
            int resistanceLevel = Math.min(affected, maxRes) - 1;
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE,
                    cfg().dragonFestivalDuration, resistanceLevel, false, false, true));
            entity.swing(InteractionHand.MAIN_HAND, true);
            level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 1, 1);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.HAPPY_VILLAGER, 1);
        }
        // The cooldown is set whenever candidates were found, even if all were invulnerable
        // players and affected stayed 0.
        instance.setCoolDown(instance.isMastered(entity) ? cfg().dragonFestivalCooldownMastered
                : cfg().dragonFestivalCooldown, 2);
    }

    /**
     * Applies Envious Mirror to the user; onDamageEntity and onTakenDamage read it to cap damage
     * dealt and taken. Duration and cooldown each have mastered values.
     */
    private void pressInferior(ManasSkillInstance inst, LivingEntity e) {
        if (EnergyHelper.isOutOfEnergy(e, inst, 3)) return;
        int duration = inst.isMastered(e) ? cfg().inferiorDurationMastered
                : cfg().inferiorDuration;
        e.addEffect(new MobEffectInstance(NightmareMobEffects.ENVIOUS_MIRROR, duration, 0, false, false, true));
        e.swing(InteractionHand.MAIN_HAND, true);
        e.level().playSound(null, e.getX(), e.getY(), e.getZ(), TensuraSoundEvents.BUFF_ACTIVATE.get(),
                SoundSource.PLAYERS, 1, 1);
        TensuraParticleHelper.addServerAuraParticles(e,
                TensuraParticleUtils.getBlackAura(0.5f, e.getBbHeight() * 2f, -0.3f), 10, 0.01);
        inst.setCoolDown(inst.isMastered(e) ? cfg().inferiorCooldownMastered : cfg().inferiorCooldown, 3);
    }

    private boolean handleCrushingJealousyDamage(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        IExistence userEx = TensuraStorages.getExistenceFrom(user);
        IExistence targetEx = TensuraStorages.getExistenceFrom(target);
        double userMP = userEx.getMagicule(), userAP = userEx.getAura();
        double targetMP = targetEx.getMagicule(), targetAP = targetEx.getAura();
        // targetHigher is tested first, so a mixed case counts as envied: target 4000 MP and 3500
        // AP against user 5000 and 3000 applies Envied and a drain. If both pools are equal,
        // neither branch runs and false is returned.
        boolean targetHigher = targetMP > userMP || targetAP > userAP;
        boolean userHigher = userMP > targetMP || userAP > targetAP;
        if (targetHigher) {
            applyEnviedEffect(inst, user, target);
            drainEnvied(inst, user, target);
            return true;
        } else if (userHigher) {
            applyStolenLuckEffect(inst, user, target);
            return true;
        }
        return false;
    }

    private void applyEnviedEffect(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        target.addEffect(new MobEffectInstance(NightmareMobEffects.ENVIED,
                cfg().enviedDuration, 0, false, false, true));
    }

    /**
     * Drains 2% of one pool, chosen by a coin flip: 10000 magicules gives 200.
     */
    private void drainEnvied(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        double pct = 0.02;
        boolean drainMP = user.getRandom().nextBoolean();
        if (drainMP) {
            double amount = ex.getMagicule() * pct;
            EnergyHelper.drainEnergy(target, user, amount, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NORMAL);
        } else {
            double amount = ex.getAura() * pct;
            EnergyHelper.drainEnergy(target, user, amount, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NORMAL);
        }
    }

    private void applyStolenLuckEffect(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        // The configured Stolen Luck level is lowered by one to give the amplifier.
        target.addEffect(new MobEffectInstance(NightmareMobEffects.STOLEN_LUCK,
                cfg().stolenLuckDuration, cfg().stolenLuckLevel - 1, false, false, true));
    }

    private void handleSerpentsJealousy(ManasSkillInstance inst, LivingEntity user, LivingEntity target) {
        if (!isInSlot(user)) return;
        // Continues on about 25% of qualifying hits, when the random float is at most 0.25.
        if (user.getRandom().nextFloat() > 0.25f) return;
        IExistence ex = TensuraStorages.getExistenceFrom(target);
        // The drain fraction is uniform between 0.1% and 2%. A roll of 0.5 gives 0.0105, so 10000
        // aura loses 105.
        double pct = 0.001 + user.getRandom().nextDouble() * 0.019;
        boolean magicules = user.getRandom().nextBoolean();
        double amount = (magicules ? ex.getMagicule() : ex.getAura()) * pct;
        EnergyHelper.drainEnergy(target, user, amount, false,
                magicules ? EnergyHelper.DrainType.MAGICULE : EnergyHelper.DrainType.AURA,
                EnergyHelper.GainType.NORMAL);
        // An independent 25% roll adds Jealous for 200 ticks. The enchant particles show on every
        // drain.
        if (user.getRandom().nextFloat() < 0.25f)
            target.addEffect(new MobEffectInstance(NightmareMobEffects.JEALOUS,
                    200, 0, false, false, true));
        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.ENCHANT, 1);
    }

    private void toggleCrushingJealousy(ManasSkillInstance instance, LivingEntity entity) {
        // The state is read through isCrushingJealousyActive, so when the slot check fails the
        // current state reads as off and the flag is written as true. The message and beacon sound
        // follow the new state.
        boolean active = isCrushingJealousyActive(instance, entity);
        if (entity instanceof Player player) {
            if (!active) {
                player.displayClientMessage(Component.translatable("trnightmare.leviathan.jealousy_active"), true);
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.leviathan.jealousy_inactive"), true);
            }
        }
        entity.getPersistentData().putBoolean(TAG_CRUSHING, !active);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                !active ? SoundEvents.BEACON_ACTIVATE : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 1, 1);
    }

    private boolean isCrushingJealousyActive(ManasSkillInstance instance, LivingEntity entity) {
        // Active only when the flag is set and isInSlot confirms slot 4, so the flag alone does
        // not enable the damage effect.
        return entity.getPersistentData().getBoolean(TAG_CRUSHING) && isInSlot(entity, instance, 4);
    }


}
