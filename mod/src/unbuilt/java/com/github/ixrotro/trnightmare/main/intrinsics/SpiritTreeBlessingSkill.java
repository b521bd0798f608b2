/*
 * Defines an intrinsic skill whose acquisition is gated by a gamerule and an optional single owner
 * UUID. The damage boost, thought acceleration and pressed healing apply only to a True Fairy
 * King. The per-tick magicule refill checks only that the skill is toggled. Pressing it in its one
 * mode heals either a targeted entity or the owner, paying magicule per point restored; once the
 * skill is mastered, a press also restores spiritual health.
 */
package com.github.ixrotro.trnightmare.main.intrinsics;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.effects.TensuraEffectsCapability;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.race.TensuraRaces;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class SpiritTreeBlessingSkill extends Skill {

    /**
     * Fixed modifier UUID shared by onToggleOn and onToggleOff, so turning off addresses the same
     * modifier that turning on added.
     */
    private static final UUID ACCELERATION = UUID.fromString("fd70326b-d9da-4453-b78e-394e109e9f4c");
    /**
     * Owner UUID that meetEPRequirement compares against and serializeNBT writes. While it is
     * null, any player may obtain the skill if the gamerule allows.
     */
    private UUID skillOwner = null;
    /**
     * Makes the failure message in meetEPRequirement go out at most once for this object.
     */
    private boolean messageSent = false;

    public SpiritTreeBlessingSkill() {
        super(SkillType.INTRINSIC);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/spirit_tree_blessing.png");
    }

    /**
     * Obtaining and learning both cost 500, and mastery tops out at 5000.
     */
    @Override
    public double getObtainingEpCost() {
        return 500;
    }

    @Override
    public double learningCost() {
        return 500;
    }

    @Override
    public int getMaxMastery() {
        return 5000;
    }

    /**
     * Gaining the skill through EP gives no starting mastery.
     */
    @Override
    public int getMasteryOnEPAcquirement(@NotNull Player entity) {
        return 0;
    }



    /**
     * requiredEP is not consulted. The result depends only on the ONE_TRUE_KING gamerule being on
     * and, when an owner is recorded, on the player's UUID matching it.
     */
    @Override
    public boolean meetEPRequirement(Player player, double requiredEP) {
        if (!player.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ONE_TRUE_KING)) {
            return false;
        }

        if (skillOwner != null && !skillOwner.equals(player.m_20148_())) {
            if (!messageSent) {
                player.m_5661_(Component.m_237115_("trnightmare.skill.ultimate_obtainment_failed").m_6270_(
                        Style.f_131099_.m_131140_(ChatFormatting.RED)
                ), false);
                messageSent = true;
            }
            return false;
        }

        return true;
    }

    /**
     * Writes SkillOwner only when an owner is set, so an unowned skill yields an empty tag.
     */
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        if (skillOwner != null) {
            tag.m_128362_("SkillOwner", skillOwner);
        }
        return tag;
    }



    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity livingEntity, LivingHurtEvent event) {
        // While a True Fairy King has it toggled, poison, wind, water, cold and corrosion damage
        // is multiplied by 6, e.g. 5 becomes 30.
        Race ownerRace = TensuraPlayerCapability.getRace(livingEntity);
        if (instance.isToggled() && ownerRace != null && ownerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING))) {
            if (DamageSourceHelper.isPoison(event.getSource()) || (DamageSourceHelper.isWindDamage(event.getSource()) ||
                    DamageSourceHelper.isWaterDamage(event.getSource()) || DamageSourceHelper.isCold(event.getSource())) ||
                    DamageSourceHelper.isCorrosion(event.getSource())) {
                event.setAmount(event.getAmount() * 6.0F);
            }
        }
    }

    /**
     * A single mode, so getModeName names only mode 1.
     */
    @Override
    public int modes() {
        return 1;
    }

    @Override
    public Component getModeName(int mode) {
        return switch (mode) {
            case 1 -> Component.m_237115_("trnightmare.skill.mode.spirit_tree_blessing.pollen_garden");
            default -> Component.m_237119_();
        };
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Race playerRace = TensuraPlayerCapability.getRace(entity);
        // Only a True Fairy King gains acceleration; onDamageEntity checks the race itself for
        // the damage boost.
        if (playerRace != null && playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING))) {
            ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        // Runs for every race, so turning off always clears the modifier.
        ThoughtAccelerationSkill.onToggle(instance, entity, ACCELERATION, false);
    }

    /**
     * Ticks run only while the skill is toggled; onTick repeats the check before acting.
     */
    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.isToggled() && entity instanceof Player player) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // regenAmount is 2800 times the maximum, so for any non-negative current magicule
                // the min clamp sets it straight to the maximum; for example, a maximum of 1000
                // refills to 1000 each tick. A maximum of 0 or less skips the refill.
                double maxMP = player.m_21133_(TensuraAttributeRegistry.MAX_MAGICULE.get());
                if (maxMP > 0) {
                    double regenAmount = maxMP * 2800f;
                    cap.setMagicule(Math.min(cap.getMagicule() + regenAmount, maxMP));
                }
            });
            // Sync runs every tick for a toggled player, even when no refill happened.
            TensuraPlayerCapability.sync(player);
        }
    }

    /**
     * Only a True Fairy King in mode 1 gets any effect. Other races pressing the skill get
     * nothing, and no cooldown is set.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        Race playerRace = TensuraPlayerCapability.getRace(entity);
        if (playerRace != null && playerRace.equals(TensuraRaces.RACE_REGISTRY.get().getValue(NightmareRaces.TRUE_FAIRY_KING))) {
            Level level = entity.f_19853_;
            if (instance.getMode() == 1) {
                // The target is looked up within 5 blocks. The swing and the cooldown (3 when
                // mastered, 5 otherwise) apply to both branches below.
                LivingEntity target = SkillHelper.getTargetingEntity(entity, 5.0, false);
                entity.m_21011_(InteractionHand.MAIN_HAND, true);
                instance.setCoolDown(instance.isMastered(entity) ? 3 : 5);

                // Healing another entity needs both a target and entity.m_6144_() being true.
                // Otherwise the press falls through to self-healing, even with a target in range.
                // Only this branch adds mastery.
                if (target != null && entity.m_6144_()) {
                    this.addMasteryPoint(instance, entity);

                    // Heals the target's missing health at 60 magicule per point, or 20 once
                    // mastered. The returned value is treated as the shortfall and converted back
                    // to health. For example, 10 missing at cost 60 asks for 600, and a shortfall
                    // of 150 removes 150 / 60 = 2.5, so 7.5 is healed. The request is cast to int,
                    // so 7.5 missing asks for 450.
                    int cost = instance.isMastered(entity) ? 20 : 60;
                    float healHP = target.m_21233_() - target.m_21223_();
                    double lackingMana = SkillHelper.outOfMagiculeStillConsume(entity, (int) (healHP * cost));

                    if (lackingMana > 0) {
                        healHP -= lackingMana / cost;
                    }

                    target.m_5634_(healHP);

                    // Once the skill is mastered, this also restores the target's missing
                    // spiritual health at 30 magicule per point, reduced the same way. For
                    // example, 20 missing asks for 600, and a shortfall of 300 leaves 20 - 10 = 10
                    // restored.
                    if (this.isMastered(instance, entity)) {
                        TensuraEPCapability.getFrom(target).ifPresent(cap -> {
                            double currentSHP = cap.getSpiritualHealth();
                            double maxSHP = target.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
                            double lackingSHP = maxSHP - currentSHP;
                            double shpCost = lackingSHP * 30.0;
                            double lackingMP = SkillHelper.outOfMagiculeStillConsume(entity, (int) shpCost);
                            if (lackingMP > 0) {
                                lackingSHP -= lackingMP / 30.0;
                            }
                            cap.setSpiritualHealth(currentSHP + lackingSHP);
                            TensuraEPCapability.sync(target);
                        });
                    }

                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_123750_, 1.0);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);

                } else {
                    // The self branch first removes four effects from the caster.
                    entity.m_21195_(TensuraMobEffects.INFECTION.get());
                    entity.m_21195_(TensuraMobEffects.INSANITY.get());
                    entity.m_21195_(TensuraMobEffects.BURDEN.get());
                    entity.m_21195_(TensuraMobEffects.BLACK_BURN.get());

                    // Separately sets severance to 0 on whatever entity is found within 3 blocks,
                    // which may differ from the 5-block target above.
                    LivingEntity living = SkillHelper.getTargetingEntity(entity, 3.0, false);
                    if (living != null) {
                        TensuraEffectsCapability.getFrom(living).ifPresent(cap -> cap.setSeveranceAmount(0.0));
                    }

                    // Self-healing costs 80 magicule per missing health point, or 40 when
                    // mastered, with the same shortfall reduction. For example, 5 missing at 80
                    // asks for 400, and a 200 shortfall heals 5 - 2.5 = 2.5.
                    int cost = instance.isMastered(entity) ? 40 : 80;
                    float healHP = entity.m_21233_() - entity.m_21223_();
                    double lackingMana = SkillHelper.outOfMagiculeStillConsume(entity, (int) (healHP * cost));

                    if (lackingMana > 0) {
                        healHP -= lackingMana / cost;
                    }

                    entity.m_5634_(healHP);

                    // Mastered self-healing restores spiritual health at 10 magicule per point,
                    // cheaper than the 30 charged when healing a target.
                    if (this.isMastered(instance, entity)) {
                        TensuraEPCapability.getFrom(entity).ifPresent(cap -> {
                            double currentSHP = cap.getSpiritualHealth();
                            double maxSHP = entity.m_21133_(TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
                            double lackingSHP = maxSHP - currentSHP;
                            double shpCost = lackingSHP * 10.0;
                            double lackingMP = SkillHelper.outOfMagiculeStillConsume(entity, (int) shpCost);
                            if (lackingMP > 0) {
                                lackingSHP -= lackingMP / 10.0;
                            }
                            cap.setSpiritualHealth(currentSHP + lackingSHP);
                            TensuraEPCapability.sync(entity);
                        });
                    }

                    TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123750_, 1.0);
                    level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }
            }
        }
    }
}
