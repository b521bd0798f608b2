/*
 * Gives the holder dodging, damage reduction, future vision and analysis powers. Direct attacks
 * and projectiles are dodged on a random roll while toggled, and are dodged every time while the
 * future vision effect is active. Direct hits that are not dodged are scaled down by a configured
 * multiplier while toggled. Two specific races also get a critical chance bonus for as long as the
 * skill is toggled on. A key press either cycles the analysis mode, when crouching, or toggles
 * future vision and the analysis attributes together. Ticking runs only while the player has
 * future vision or enough analysis, and grants mastery at a configured interval while the player
 * is looking at an entity or a non-air block.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.attribute.api.ManasCoreAttributes;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.attribute.TensuraGlobalAttributeIds;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.util.AttributeHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;

public class MagicalEyeSkill extends Skill {
    public MagicalEyeSkill() {
        super(SkillType.INTRINSIC);
    }

    /**
     * Id of the critical chance modifier; it is used both to add the bonus and to find it again
     * for removal.
     */
    private static final ResourceLocation SEER_ID =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "magical_eye_seer");

    /**
     * Returns the MagicalEye config section, or the default instance when the config or section is
     * missing.
     */
    private static NightmareIntrinsicSkillConfig.MagicalEye cfg() {
        NightmareIntrinsicSkillConfig root =
                ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.MagicalEye != null) return root.MagicalEye;
        return FALLBACK;
    }

    private static final NightmareIntrinsicSkillConfig.MagicalEye FALLBACK =
            new NightmareIntrinsicSkillConfig.MagicalEye();

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare",
                "textures/ability/skill/intrinsic/magicaleye.png");
    }

    /**
     * Reads a different config field than learningCost, so the two costs can differ.
     */
    public double getObtainingEpCost() { return cfg().epAcquirement; }

    public double learningCost() { return cfg().learningCost; }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    /**
     * Future vision makes every roll succeed, even when the skill is toggled off. Otherwise the
     * skill must be toggled, and nextFloat() in [0,1) must be <= the chance. With a chance of
     * 0.25, about one roll in four succeeds; a chance of 1.0 always succeeds.
     */
    private boolean rollDodge(ManasSkillInstance instance, LivingEntity entity) {
        boolean futureVision = entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION));
        if (!instance.isToggled() && !futureVision) return false;
        return futureVision || entity.getRandom().nextFloat() <= (instance.isMastered(entity) ? cfg().dodgeChanceMastered : cfg().dodgeChanceNormal);
    }

    /**
     * True only when a real entity dealt the hit itself: the direct entity must exist and be the
     * same as the causing entity. A projectile hit has the projectile as its direct entity, so it
     * fails this test, and invulnerability-bypassing damage is excluded too.
     */
    private static boolean isDirectAttack(DamageSource source) {
        return !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                && source.getDirectEntity() != null
                && source.getDirectEntity() == source.getEntity();
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity,
                                  DamageSource source, float amount) {
        // A successful dodge plays a weak-attack sound and returns false; every other case returns
        // true.
        if (isDirectAttack(source) && this.rollDodge(instance, entity)) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2.0F, 1.0F);
            return false;
        }
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> result) {
        // Projectiles flagged as always-hit are never rolled against, so only other projectiles
        // can be dodged here.
        if (!LegacySkillHelper.isProjectileAlwaysHit(projectile) && this.rollDodge(instance, entity)) {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2.0F, 1.0F);
            // The hit result becomes PASS; the deflection value is left unchanged.
            result.set(EntityEvents.ProjectileHitResult.PASS);
            return;
        }
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity,
                                 DamageSource source, Changeable<Float> amount) {
        // This reduction needs the toggle; unlike dodging, future vision alone does not enable it.
        // With a multiplier of 0.5, a 10-damage direct hit becomes 5. Both branches return true.
        if (instance.isToggled() && isDirectAttack(source)) {
            float multiplier = instance.isMastered(entity) ? cfg().takenDamageMultiplierMastered : cfg().takenDamageMultiplierNormal;
            amount.set(amount.get() * multiplier);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.SHIELD_BLOCK, SoundSource.PLAYERS, 2.0F, 1.0F);
            return true;
        }
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // Only the GOD_OF_EARTH and ONE_EYED_GOD races receive the critical chance bonus; every
        // other race gets no modifier.
        if (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH))
                || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)))) {
            AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (chance != null) {
                // The amount is read when the modifier is first added. Because an existing SEER_ID
                // modifier is never replaced, mastering the skill changes the bonus only after the
                // modifier has been removed and toggled on again.
                int amount = instance.isMastered(entity) ? cfg().criticalChanceBonusMastered : cfg().criticalChanceBonusNormal;
                AttributeModifier modifier =
                        new AttributeModifier(SEER_ID, amount, AttributeModifier.Operation.ADD_VALUE);
                if (!chance.hasModifier(SEER_ID)) {
                    chance.addPermanentModifier(modifier);
                }
            }
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // Removal uses the same race check as onToggleOn, so the modifier is only taken off while
        // the holder still has one of those two races.
        if (playerRace != null && (playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.GOD_OF_EARTH))
                || playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.ONE_EYED_GOD)))) {
            AttributeInstance chance = entity.getAttribute(ManasCoreAttributes.CRITICAL_ATTACK_CHANCE);
            if (chance != null) {
                chance.removeModifier(SEER_ID);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server-side players react to presses.
        if (entity instanceof Player player && player instanceof ServerPlayer serverPlayer) {
            if (player.isCrouching()) {
                ITensuraPlayer data = TensuraStorages.getPlayerDataFrom(player);
                // Cycles the analysis mode 1 to 2 to 0 to 1. Any value other than 1 or 2,
                // including 0, falls to the default case and moves to 1.
                switch (data.getAnalysisMode()) {
                    case 1 -> {
                        data.setAnalysisMode(2);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.block").withStyle(ChatFormatting.DARK_AQUA), true);
                    }
                    case 2 -> {
                        data.setAnalysisMode(0);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.both").withStyle(ChatFormatting.DARK_AQUA), true);
                    }
                    default -> {
                        data.setAnalysisMode(1);
                        player.displayClientMessage(Component.translatable("tensura.skill.analytical.analyzing_mode.entity").withStyle(ChatFormatting.DARK_AQUA), true);
                    }
                }

                data.markDirty();
                player.playNotifySound(SoundEvents.ENCHANTMENT_TABLE_USE,
                        SoundSource.PLAYERS, 1.0F, 1.0F);
            } else {
                // Pressing while future vision is active cancels it; otherwise the press starts it
                // for a duration that depends on mastery.
                if (player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION))) {
                    player.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION));
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                } else {
                    int duration = instance.isMastered(player)
                            ? cfg().futureVisionDurationMastered
                            : cfg().futureVisionDurationNormal;
                    // The effect is added with amplifier 0 and with its ambient,
                    // particle-visibility and icon flags all false.
                    player.addEffect(new MobEffectInstance(
                            TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION),
                            duration, 0, false, false, false));
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
                }

                // The analysis toggle below is decided on its own and does not look at the future
                // vision state, so the two can end up out of step.
                int wantLevel = instance.isMastered(player) ? cfg().analysisLevelMastered : cfg().analysisLevelNormal;
                int wantDist = instance.isMastered(player) ? cfg().analysisDistanceMastered : cfg().analysisDistanceNormal;

                AttributeInstance levelAttr = player.getAttribute(TensuraAttributes.ANALYSIS_LEVEL);
                boolean hasAnalysis = levelAttr != null && levelAttr.hasModifier(TensuraGlobalAttributeIds.ANALYSIS);
                double curLevel = player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL);
                // Analysis counts as already on only when the ANALYSIS modifier exists and the
                // whole attribute value, truncated to an int, equals the wanted level; in that
                // case the press just removes analysis. In every other case the old attributes are
                // cleared and the wanted level and distance are added. For example, with a normal
                // level of 3 and a mastered level of 5, a press after mastering while at level 3
                // upgrades to 5 instead of turning analysis off.
                if (hasAnalysis && (int) curLevel == wantLevel) {
                    AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                } else {
                    AttributeHelper.removeAnalysisAttributes(serverPlayer, true, true, false);
                    AttributeHelper.addAnalysisAttributes(serverPlayer, wantLevel, wantDist);
                }

                TensuraPlayerCapability.sync(player);
            }
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // A player ticks while under future vision, or while analysis level is at least 1 and
            // analysis distance reaches the configured minimum. Non-players never tick through
            // this check.
            return player.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION))
                    || (player.getAttributeValue(TensuraAttributes.ANALYSIS_LEVEL) >= 1.0
                    && player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE) >= cfg().canTickMinAnalysisDistance);
        } else {
            return false;
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        CompoundTag tag = instance.getOrCreateTag();
        int time = tag.getInt("activatedTimes");
        if (entity instanceof Player player) {
            double distance = player.getAttributeValue(TensuraAttributes.ANALYSIS_DISTANCE);
            // Succeeds when an entity is targeted within the analysis distance, or when the block
            // hit by the player's view ray over that distance is not air. Fluids are ignored and
            // block outlines are used for the ray.
            boolean success =
                    ObjectSelectionHelper.getTargetingEntity(entity, distance, false, true) != null
                            || !entity.level().getBlockState(
                                    ObjectSelectionHelper.getPlayerPOVHitResult(
                                            player.level(), player,
                                            ClipContext.Fluid.NONE,
                                            ClipContext.Block.OUTLINE,
                                            distance
                                    ).getBlockPos()
                            ).isAir();

            int iv = cfg().masteryTickInterval;
            // Checking iv > 0 before the modulo avoids division by zero and lets a non-positive
            // interval turn off mastery gain. With an interval of 20, points can land only on
            // counter values 0, 20, 40 and so on, and only if the look test succeeds on that same
            // tick.
            if (success && iv > 0 && time % iv == 0) {
                this.addMasteryPoint(instance, entity);
            }
        } else {
            int iv = cfg().masteryTickInterval;
            // For non-player entities, mastery depends only on having future vision at the
            // interval tick.
            if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.FUTURE_VISION))
                    && iv > 0 && time % iv == 0) {
                this.addMasteryPoint(instance, entity);
            }
        }

        // The counter advances on every tick, whether or not a point was granted, so missed
        // interval ticks are not retried.
        tag.putInt("activatedTimes", time + 1);
    }
}
