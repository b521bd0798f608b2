/*
 * Defines an ultimate skill that a player can obtain only while a gamerule is on and three
 * specific unique skills are mastered; learning it then removes those three skills. Five modes are
 * cycled by nextMode and dispatched by onPressed. Mode 1 toggles a buff effect and doubles health,
 * magicule and aura. Modes 2 to 4 apply mind control, rampage or heavy holy damage to nearby or
 * targeted entities, and mode 5 acts only through onHeld as a charge. While toggled, onTick grants
 * mastery, buffs subordinates and enrages other non-allied entities within 20 blocks. In mode 1
 * onTick also runs breederReactor, the magicule gain it shares with the mode-5 charge, which syncs
 * the player capability afterwards.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacyTensuraDamageSources;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.skill.impl.TickingSkill;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.intrinsic.CharmSkill;
import io.github.manasmods.tensura.effect.template.ITransformation;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public class EyaluthSkill extends Skill implements ITransformation {
    public EyaluthSkill() {
        super(SkillType.ULTIMATE);
        // ADD_VALUE adds a flat 200 to the attack damage before any multiplying modifiers apply,
        // under the id trnightmare:eyaluth_attack_damage.
        addHeldAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "eyaluth_attack_damage"),
                200.0D,
                AttributeModifier.Operation.ADD_VALUE
        );
    }

    public double getObtainingEpCost() {
        return 2_000_000.0D;
    }

    public boolean meetEPRequirement(Player entity, double newEP) {
        // Requires the ultimate skills gamerule; Royal Beast, Chosen One & Wrath must be mastered

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        // newEP is not consulted, so the gate depends only on the gamerule and on mastery of all
        // three prerequisites.
        return  SkillUtils.isSkillMastered(entity, UniqueSkills.ROYAL_BEAST.get()) &&
                SkillUtils.isSkillMastered(entity, UniqueSkills.CHOSEN_ONE.get()) &&
                SkillUtils.isSkillMastered(entity, UniqueSkills.WRATH.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Non-player entities return here, so they keep their prerequisite skills and get no
        // message.
        if (!(entity instanceof Player)) return;

        Player player = (Player) entity;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        List<Skill> previousSkills = List.of(
                UniqueSkills.ROYAL_BEAST.get(),
                UniqueSkills.CHOSEN_ONE.get(),
                UniqueSkills.WRATH.get()
        );

        for (Skill prev : previousSkills) {
            // ifPresent skips any prerequisite the player no longer holds, so a partial set is
            // removed without error.
            storage.getSkill(prev).ifPresent(storage::forgetSkill);
        }

        // The false argument sends the message to chat rather than the action bar; the three
        // prerequisite names are passed as a literal string.
        player.displayClientMessage(
                Component.translatable("trnightmare.skill.upgrade_success", "Royal Beast, Chosen One, Wrath", this.getName())
                        .withStyle(ChatFormatting.GOLD),
                false
        );
    }

    // MODES
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The mode argument is ignored; cycling starts from the instance's active mode and wraps
        // within 1..5, for example 5 forward gives 1, 1 in reverse gives 5, and 3 forward gives 4.
        int active = SkillInstanceCompat.getActiveMode(entity, instance);
        return reverse
                ? (active == 1 ? 5 : active - 1)
                : (active == 5 ? 1 : active + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        switch (mode) {
            case 1:
                component = Component.translatable("trnightmare.skill.mode.eyaluth.ascendant");
                break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.eyaluth.command");
                break;
            case 3:
                component = Component.translatable("trnightmare.skill.mode.eyaluth.rampage");
                break;
            case 4:
                component = Component.translatable("trnightmare.skill.mode.eyaluth.judgement");
                break;
            case 5:
                component = Component.translatable("trnightmare.skill.mode.eyaluth.power");
                break;
            // Any mode outside 1 to 5 gets an empty name.
            default:
                component = Component.empty();
                break;
        }
        return component;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling requires mastery, and canTick below requires the toggle, so onTick's aura and
        // reactor work is tied to a mastered instance.
        return instance.isMastered(entity);
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        switch (mode) {
            case 1:
                activateAscendantForm(instance, entity);
                break;
            case 2:
                commandSubordinates(instance, entity);
                break;
            case 3:
                unleashRampage(instance, entity);
                break;
            case 4:
                deliverJudgement(instance, entity);
                break;
            // Pressing in mode 5 does nothing; its charge runs from onHeld while the key is held.
            case 5:
            default:
                break;
        }
    }

    // Standard Modes
    private void activateAscendantForm(ManasSkillInstance instance, LivingEntity entity) {
        // This check runs before the branch, so it can block both switching the form on and
        // switching it off.
        if (failedToActivate(entity, NightmareMobEffects.BEASTGOD)) return;

        // The form acts as a toggle keyed on the BEASTGOD effect: absent means activate, present
        // means remove it.
        if (!entity.hasEffect(NightmareMobEffects.BEASTGOD)) {
            // The magicule check gates only activation; mastery and the 1200 cooldown are applied
            // only after it passes.
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 1200);

            // LivingEntity.setHealth clamps to max health, so at 40 of 40 health nothing changes,
            // while at 15 of 40 health the result is 30.
            entity.setHealth(entity.getHealth() * 2);

            // Double current magicule & aura if player
            if (entity instanceof Player) {
                Player player = (Player) entity;
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    // The doubled values are written straight back, for example 50,000 magicule
                    // becomes 100,000, then synced to the client.
                    cap.setMagicule(cap.getMagicule() * 2);
                    cap.setAura(cap.getAura() * 2);
                    TensuraPlayerCapability.sync(player);
                });
            }

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1.0F, 1.0F);
            // Duration is 7200 ticks when mastered and 3600 otherwise, at amplifier 0 with the
            // ambient, particle and icon flags all false.
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.BEASTGOD, isMastered(instance, entity) ? 7200 : 3600, 0, false, false, false));

            // Particles
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.WHITE_ASH, 3D);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.GLOW, 3D);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOLAR_FLASH.get(), 2D);
            TensuraParticleHelper.spawnServerParticles(entity.level(), TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);
        } else {
            // Switching off applies no cost and no cooldown.
            entity.removeEffect(NightmareMobEffects.BEASTGOD);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    private void commandSubordinates(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Scans a box grown by 20 blocks on every side, skipping the user, its allies and entities
        // that are already its subordinates.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(20),
                e -> e != entity && !e.isAlliedTo(entity) && !LegacySkillHelper.isSubordinate(e, entity)
        );

        for (LivingEntity target : targets) {
            // Only targets that CharmSkill accepts for mind control receive the 2400-tick effect;
            // the rest are left alone.
            if (CharmSkill.canMindControl(target, entity.level())) {
                LegacySkillHelper.checkThenAddEffectSource(
                        target,
                        entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                        2400,
                        1,
                        false,
                        false,
                        false,
                        true
                );
            }
        }
        // The cooldown of 1 is set even when the scan found no one.
        SkillInstanceCompat.setCooldownForInstance(instance, 1);
    }

    private void unleashRampage(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Uses a 15-block radius with the same self, subordinate and ally exclusions as the
        // command mode.
        List<LivingEntity> enemies = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(15),
                e -> e != entity && !LegacySkillHelper.isSubordinate(e, entity) && !e.isAlliedTo(entity)
        );

        for (LivingEntity target : enemies) {
            // Unlike the aura in onTick, every match gets rampage at level 2 for 400 ticks through
            // addEffectWithSource, without a CharmSkill-style filter.
            LegacySkillHelper.addEffectWithSource(
                    target,
                    entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                    400,
                    2,
                    false,
                    false,
                    false,
                    true
            );
        }
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    private void deliverJudgement(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Picks the entity the user is aiming at within 25 blocks; a miss or a dead target returns
        // here without setting a cooldown.
        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 25, false);
        if (target == null || !target.isAlive()) return;

        DamageSource source = LegacyTensuraDamageSources.holyDamage(entity);

        // Apply the damage
        target.hurt(source, 10000.0F);

        // Black burn at level 3 for 600 ticks is added whatever hurt returned, whether or not the
        // target survived the hit.
        LegacySkillHelper.addEffectWithSource(
                target,
                entity,
                TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                600,
                3,
                false,
                false,
                false,
                true
        );
        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Every 10 ticks: gain mastery
        if (entity.tickCount % 10 == 0) {
            // The tick check runs on entity.tickCount, so mastery rises once per 10 ticks of the
            // entity's lifetime while the skill ticks.
            addMasteryPoint(instance, entity);
        }

        // If active in Ascendant Form (mode 1), gain Magicule & possibly rampage (wrath) every 100
        // ticks, with the heartbeat every 10, at the pace of mode 5's held charge
        if (SkillInstanceCompat.getActiveMode(entity, instance) == 1 && entity instanceof Player) {
            Player player = (Player) entity;
            if (entity.tickCount % 100 == 0) {
                // Fires on ticks 100, 200 and so on while mode 1 is the active mode.
                breederReactor(player);
            }
            if (entity.tickCount % 10 == 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.35F, 1.0F);
            }
        }

        // Apply aura effects to nearby entities
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(
                LivingEntity.class,
                entity.getBoundingBox().inflate(20),
                e -> e != entity && e.isAlive()
        );

        // Subordinates get ally boost at level 3 and other non-allied entities get rampage at
        // level 1, each for 200 ticks; allied non-subordinates get nothing.
        for (LivingEntity target : nearby) {
            if (LegacySkillHelper.isSubordinate(target, entity)) {
                // Boost subordinates
                LegacySkillHelper.checkThenAddEffectSource(
                        target,
                        entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST),
                        200,
                        3,
                        false,
                        false,
                        false,
                        true
                );
            } else if (!target.isAlliedTo(entity)) {
                // Enrage enemies caught in aura
                LegacySkillHelper.checkThenAddEffectSource(
                        target,
                        entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                        200,
                        1,
                        false,
                        false,
                        false,
                        true
                );
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Returning false in any other mode leaves onPressed as the only handler for those modes.
        if (mode != 5) return false; // Only allow reactor charging in mode 5

        // Prevent charging while the skill is toggled on and mastered
        if (instance.isToggled() && instance.isMastered(entity)) return false;

        if (entity instanceof Player) {
            Player player = (Player) entity;

            // Whenever heldTicks reaches a multiple of 100, magicule is charged and one mastery
            // point is added; the mode-1 path in onTick charges without adding this point.
            if (heldTicks % 100 == 0) {
                breederReactor(player);
                addMasteryPoint(instance, entity);
            }

            if (heldTicks % 10 == 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.35F, 1.0F);
            }

            // Unlike the world heartbeat above, this notify sound plays on every held tick and is
            // heard only by the player.
            player.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.5F, 1.0F);
            return true;
        }

        return false;
    }

    private void breederReactor(Player player) {
        // The whole reactor is skipped while the player's Wrath skill is ticking, so no magicule
        // is added and no rampage roll happens.
        if (!TickingSkill.isTickingSkill(player, UniqueSkills.WRATH.get())) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                // Add 7% of max Magicule per call
                double mpGain = maxMP * 0.07D;
                cap.setMagicule(cap.getMagicule() + mpGain);

                // If overcharged, chance to trigger Rampage
                boolean overCharged = cap.getMagicule() > maxMP;
                double chance = overCharged ? 0.3D : 0.15D;

                if (player.getRandom().nextDouble() < chance) {
                    int rampage = Optional.ofNullable(player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE)))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);
                    int luck = Optional.ofNullable(player.getEffect(MobEffects.LUCK))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);
                    int strengthen = Optional.ofNullable(player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);

                    // Missing effects count as -1, so with none active the level is 0; with
                    // rampage amplifier 2 and luck 0 it is 3.
                    int level = Math.max(rampage, Math.max(luck, strengthen)) + 1;

                    LegacySkillHelper.addEffectWithSource(
                            player,
                            player,
                            TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                            1200,
                            level,
                            false,
                            false,
                            false,
                            true
                    );
                }
                // Sync runs after every charge, whether or not the rampage roll succeeded.
                TensuraPlayerCapability.sync(player);
            });
        }
    }
}
