/*
 * Intrinsic skill whose active effects are mostly limited to the True Fairy King race. Learning it
 * is gated by a gamerule and an optional single-owner UUID check. While toggled on, it multiplies
 * several elemental damage types, grants thought acceleration, and refills magicule each tick.
 * Pressing it in active mode 1 either heals a targeted entity while sneaking or cleanses and heals
 * the user. Magicule is paid per point restored, and the heal shrinks when magicule falls short.
 * All numbers come from the SpiritTreeBlessing config section, with a default instance as
 * fallback.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.compat.manascore.ManasRaceRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraEffectsCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class SpiritTreeBlessingSkill extends Skill {
    /**
     * The same id is passed when thought acceleration is added on toggle-on and removed on
     * toggle-off, which pairs the two calls.
     */
    private static final ResourceLocation SPIRIT_TREE_THOUGHT_ACCEL = ResourceLocation.fromNamespaceAndPath("trnightmare","spirit_tree_thought_accel");
    /**
     * When this is non-null, only the player with this UUID passes meetEPRequirement; null places
     * no owner restriction. The value is also what serializeNBT writes out.
     */
    private UUID skillOwner = null;
    /**
     * Once this is set true, nothing in this class clears it, so the refusal message is shown at
     * most once for this skill object.
     */
    private boolean messageSent = false;

    private static final NightmareIntrinsicSkillConfig.SpiritTreeBlessing FALLBACK_SPIRIT_TREE_BLESSING = new NightmareIntrinsicSkillConfig.SpiritTreeBlessing();

    /**
     * Follows the same pattern as the other intrinsic skills: the live config section is read on
     * each call, and the shared default is used when the config or section is null.
     */
    private static NightmareIntrinsicSkillConfig.SpiritTreeBlessing spiritTreeBlessing() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        if (root != null && root.SpiritTreeBlessing != null)
            return root.SpiritTreeBlessing;
        return FALLBACK_SPIRIT_TREE_BLESSING;
    }

    public SpiritTreeBlessingSkill() {
        super(Skill.SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/spirit_tree_blessing.png");
    }

    /*
        LEARNING REQUIREMENTS
     */
    public double getObtainingEpCost() {
        return spiritTreeBlessing().epAcquirement;
    }

    public double learningCost() {
        return spiritTreeBlessing().learningCost;
    }

    @Override
    public int getMaxMastery(){
        return spiritTreeBlessing().maxMastery;
    }

    /**
     * Always 0, so obtaining the skill through EP grants no starting mastery.
     */
    public int getMasteryOnEPAcquirement(@NotNull Player entity) {
        return 0;
    }

    /**
     * The checks run in order. With the ONE_TRUE_KING gamerule off, the method returns false
     * before the owner check and shows no message. The newEP argument is never read.
     */
    public boolean meetEPRequirement(Player player, double newEP){
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.ONE_TRUE_KING)) {
            return false;
        }

        if (skillOwner != null && !skillOwner.equals(player.getUUID())) {
            if (!messageSent) {
                // Passing false shows the message in chat rather than on the action bar.
                player.displayClientMessage(Component.translatable("trnightmare.skill.ultimate_obtainment_failed").setStyle(Style.EMPTY.withColor(ChatFormatting.RED)), false);
                messageSent = true;
            }
            return false;
        }
        return true;
    }

    /**
     * With no owner set, the result is an empty tag; otherwise the UUID is stored under
     * SkillOwner.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        if (skillOwner != null) {
            tag.putUUID("SkillOwner", skillOwner);
        }
        return tag;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        ManasRace ownerRace = TensuraPlayerCapability.getRace(owner);
        // Always returns true. For any race other than True Fairy King, the amount is left
        // unchanged.
        if(instance.isToggled() && ownerRace != null && ownerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING))){
            // Poison, wind, water, cold and corrosion damage are multiplied, only while a True
            // Fairy King has the skill toggled on.
            if(TensuraDamageHelper.isPoison(source) || TensuraDamageHelper.isWindDamage(source) || TensuraDamageHelper.isWaterDamage(source) || TensuraDamageHelper.isCold(source) || TensuraDamageHelper.isCorrosion(source)){
                amount.set(amount.get() * spiritTreeBlessing().fairyElementDamageMultiplier);
            }
        }
        return true;
    }

    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch(mode) {
            case 0 : {
                component = Component.translatable("trnightmare.skill.mode.spirit_tree_blessing.pollen_garden");
                break;
            }
            default: {
                component = Component.empty();
                break;
            }
        }

        return component;
    }

    /**
     * Any race may toggle the skill, so race gating happens inside each hook. A non-fairy race can
     * still toggle it on and receive magicule regen, but not thought acceleration.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // For any other race the toggle-on grants no thought acceleration.
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null && playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING))){
            ThoughtAccelerationSkill.onToggle(instance, entity, SPIRIT_TREE_THOUGHT_ACCEL,true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // There is no race check here, so this removal runs on every toggle-off.
        ThoughtAccelerationSkill.onToggle(instance, entity, SPIRIT_TREE_THOUGHT_ACCEL,false);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity){
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity){
        // Non-player entities get nothing from the tick, even while toggled.
        if(instance.isToggled()) {
            if (entity instanceof Player player) {
                TensuraPlayerCapability.getFrom(player).ifPresent((cap) -> {
                    double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                    // A max magicule of 0 or less skips the regen. For example, a max of 1000 with
                    // a factor of 0.01 adds 10 per tick, and the sum is capped at 1000.
                    if (maxMP > 0) {
                        double regen = maxMP * spiritTreeBlessing().toggleMagiculeRegenFactor;
                        cap.setMagicule((float) Math.min(cap.getMagicule() + regen, maxMP));
                    }
                });
                // sync runs every tick for a toggled player, whether or not the magicule value
                // changed.
                TensuraPlayerCapability.sync(player);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        ManasRace playerRace = TensuraPlayerCapability.getRace(entity);
        // Presses from any other race do nothing: no heal, no mastery and no cooldown.
        if (playerRace != null && playerRace.equals(ManasRaceRegistryCompat.get(NightmareRaces.TRUE_FAIRY_KING))) {
            Level level = entity.level();
            // Only active mode 1 has an effect; any other mode value falls through and does
            // nothing.
            switch(SkillInstanceCompat.getActiveMode(null, instance)) {
                case 1 : {
                    LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, spiritTreeBlessing().shiftHealRange, false);
                    // The swing and the cooldown happen before the branch, so a press without a
                    // valid target or without sneaking still starts the cooldown.
                    entity.swing(InteractionHand.MAIN_HAND,true);
                    SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? spiritTreeBlessing().pollenCooldownMastered :
                            spiritTreeBlessing().pollenCooldownNormal);
                    // The targeted heal needs both a target and sneaking; in every other case the
                    // self-cleanse branch runs instead. Only the targeted branch adds a mastery
                    // point.
                    if(target != null && entity.isShiftKeyDown()) {
                        addMasteryPoint(instance, entity);
                        int cost = instance.isMastered(entity) ? spiritTreeBlessing().healCostPerHpShiftMastered : spiritTreeBlessing().healCostPerHpShiftNormal;
                        float healHP = target.getMaxHealth() - target.getHealth();
                        // The cost is the missing HP times the per-HP cost, truncated to an int.
                        // For example, 20 missing HP at cost 5 requests 100 MP. If 40 is reported
                        // lacking, the heal shrinks to 20 − 40/5 = 12.
                        double lackingMana = LegacySkillHelper.outOfMagiculeStillConsume(entity, (int)(healHP * cost));
                        if (lackingMana > 0) {
                            healHP = (float)(healHP - lackingMana / cost);
                        }
                        target.heal(healHP);

                        // Spiritual health is restored only when mastered, and it is paid for with
                        // a second magicule charge after the HP charge.
                        if(this.isMastered(instance,entity)) {
                            TensuraEPCapability.getFrom(target).ifPresent((cap) -> {
                                double currentSHP = cap.getSpiritualHealth();
                                double maxSHP = target.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                                double lackingSHP = maxSHP - currentSHP;
                                // For example, 50 missing spiritual health with a factor of 2
                                // requests 100 MP. If 30 is reported lacking, 50 − 30/2 = 35 is
                                // restored.
                                double shpCost = lackingSHP * spiritTreeBlessing().shpHealCostDivisorShift;
                                double lackingMP = LegacySkillHelper.outOfMagiculeStillConsume(entity, (int)(shpCost));
                                if (lackingMP > 0) {
                                    lackingSHP -= lackingMP / spiritTreeBlessing().shpHealCostDivisorShift;
                                }
                                cap.setSpiritualHealth(currentSHP + lackingSHP);
                                TensuraEPCapability.sync(target);
                            });
                        }

                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.HEART, 1.0D);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);   // award sound
                    } else {
                        // The cleanse removes four effects from the user before any healing.
                        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INFECTION));
                        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.INSANITY));
                        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BURDEN));
                        entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
                        // The severance reset applies to whatever entity the user targets within
                        // selfCleanseTargetRange, not to the user, and is skipped when nothing is
                        // targeted.
                        LivingEntity living = LegacySkillHelper.getTargetingEntity(entity, spiritTreeBlessing().selfCleanseTargetRange, false);
                        if (living != null) {
                            TensuraEffectsCompat.getFrom(living).ifPresent((cap) -> {
                                cap.setSeveranceAmount(0.0F);
                            });
                        }
                        // The self heal uses the same cost-and-shortfall arithmetic as the
                        // targeted heal, but with the self cost values and no mastery point.
                        int cost = instance.isMastered(entity) ? spiritTreeBlessing().healCostPerHpSelfMastered : spiritTreeBlessing().healCostPerHpSelfNormal;
                        float healHP = entity.getMaxHealth() - entity.getHealth();
                        double lackingMana = LegacySkillHelper.outOfMagiculeStillConsume(entity, (int)(healHP * cost));
                        if (lackingMana > 0) {
                            healHP = (float)(healHP - lackingMana / cost);
                        }
                        entity.heal(healHP);

                        // For mastered users, the user's spiritual health is restored the same
                        // way, priced with shpHealCostDivisorSelf.
                        if(this.isMastered(instance,entity)) {
                            TensuraEPCapability.getFrom(entity).ifPresent((cap) -> {
                                double currentSHP = cap.getSpiritualHealth();
                                double maxSHP = entity.getAttributeValue(TensuraAttributes.MAX_SPIRITUAL_HEALTH);
                                double lackingSHP = maxSHP - currentSHP;
                                double shpCost = lackingSHP * spiritTreeBlessing().shpHealCostDivisorSelf;
                                double lackingMP = LegacySkillHelper.outOfMagiculeStillConsume(entity, (int)(shpCost));
                                if (lackingMP > 0) {
                                    lackingSHP -= lackingMP / spiritTreeBlessing().shpHealCostDivisorSelf;
                                }
                                cap.setSpiritualHealth(currentSHP + lackingSHP);
                                TensuraEPCapability.sync(entity);
                            });
                        }

                        // Heart particles appear around the user here, whereas the targeted branch
                        // shows them around the target.
                        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.HEART, 1.0D);
                        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);   // award sound
                    }
                }
            }
        }
    }
}
