/*
 * Implements an ultimate skill with five modes. It can only be gained when two gamerules allow it
 * and the Royal Beast, Chosen One and Wrath skills are all mastered, and learning it makes a
 * player forget those three. Modes 1 to 4 act on a key press: mode 1 toggles the BEASTGOD effect,
 * mode 2 applies mind control, mode 3 applies rampage to an area, and mode 4 strikes one target.
 * Mode 5 acts only while the key is held. Once mastered, the skill can be toggled on, and onTick
 * then runs every tick to buff subordinates and enrage other nearby entities. breederReactor is
 * the magicule-gain routine shared by the mode 1 tick path and the mode 5 hold path.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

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

    /**
     * Registers a flat addition of 200 to attack damage through the skill's held attribute
     * modifier.
     */
    public EyaluthSkill() {
        super(SkillType.ULTIMATE);
        addHeldAttributeModifier(
                Attributes.ATTACK_DAMAGE,
                ResourceLocation.fromNamespaceAndPath("trnightmare", "eyaluth_attack_damage"),
                200D, AttributeModifier.Operation.ADD_VALUE);
    }

    /**
     * Returns a fixed cost of two million EP.
     */
    public double getObtainingEpCost() {
        return 2_000_000.0D;
    }

    /**
     * The three checks before the mastery test each reject early: automatic evolution turned off,
     * the skill already learned, or ultimated skills turned off. Only after all three pass must
     * every one of the three unique skills be mastered.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;

        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this)) return false;

        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        return SkillUtils.isSkillMastered(entity, UniqueSkills.ROYAL_BEAST.get())
                && SkillUtils.isSkillMastered(entity, UniqueSkills.CHOSEN_ONE.get())
                && SkillUtils.isSkillMastered(entity, UniqueSkills.WRATH.get());
    }

    /**
     * Only a player learner loses the prerequisite skills and sees the message. Any other living
     * entity keeps its skills. Each skill is forgotten only if present, so a missing one is
     * skipped. The message uses fixed English names for the three prerequisites.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            List<Skill> previousSkills = List.of(
                    UniqueSkills.ROYAL_BEAST.get(),
                    UniqueSkills.CHOSEN_ONE.get(),
                    UniqueSkills.WRATH.get()
            );
            for (Skill prev : previousSkills) {
                storage.getSkill(prev).ifPresent(storage::forgetSkill);
            }
            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.upgrade_success",
                            "Royal Beast, Chosen One, Wrath", getName()
                    ).withStyle(ChatFormatting.GOLD),
                    false
            );
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * Ignores the mode argument and steps from the mode that SkillInstanceCompat reports as
     * active, wrapping within 1 to 5. For example, forward from 5 gives 1, and reverse from 1
     * gives 5.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int active = SkillInstanceCompat.getActiveMode(entity, instance);
        return reverse
                ? (active == 1 ? 5 : active - 1)
                : (active == 5 ? 1 : active + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 1 -> Component.translatable("trnightmare.skill.mode.eyaluth.ascendant");
            case 2 -> Component.translatable("trnightmare.skill.mode.eyaluth.command");
            case 3 -> Component.translatable("trnightmare.skill.mode.eyaluth.rampage");
            case 4 -> Component.translatable("trnightmare.skill.mode.eyaluth.judgement");
            case 5 -> Component.translatable("trnightmare.skill.mode.eyaluth.power");
            // Any index outside 1..5 gets an empty name.
            default -> Component.empty();
        };
    }

    /**
     * Toggling is only allowed once the skill is mastered, so the onTick path below is unreachable
     * before mastery.
     */
    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isMastered(entity);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.isToggled();
    }

    /**
     * Mode 5 has no press action, because its effect comes from holding the key in onHeld. Any
     * other mode value does nothing.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        switch (mode) {
            case 1 -> activateAscendantForm(instance, entity);
            case 2 -> commandSubordinates(instance, entity);
            case 3 -> unleashRampage(instance, entity);
            case 4 -> deliverJudgement(instance, entity);
        }
    }

    /**
     * Press once to activate and again to cancel. Only activation runs the magicule check, adds
     * mastery and sets the 1200-tick cooldown. Cancelling just removes the effect and plays a
     * sound.
     */
    private void activateAscendantForm(ManasSkillInstance instance, LivingEntity entity) {
        // failedToActivate is consulted before either branch, so when it reports failure, neither
        // activation nor cancellation happens.
        if (failedToActivate(entity, NightmareMobEffects.BEASTGOD)) return;

        if (!entity.hasEffect(NightmareMobEffects.BEASTGOD)) {
            if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

            addMasteryPoint(instance, entity);
            SkillInstanceCompat.setCooldownForInstance(instance, 1200);
            // LivingEntity.setHealth clamps to max health. For example, 30 of 40 health doubles to
            // 60 and is stored as 40.
            entity.setHealth(entity.getHealth() * 2f);

            if (entity instanceof Player player) {
                // Doubles current magicule and aura rather than their maximums, then syncs so the
                // client sees the new values.
                TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                    cap.setMagicule(cap.getMagicule() * 2.0);
                    cap.setAura(cap.getAura() * 2.0);
                    TensuraPlayerCapability.sync(player);
                });
            }

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.RAVAGER_ROAR, SoundSource.PLAYERS, 1f, 1f);
            // A mastered skill gives 7200 ticks instead of 3600. The amplifier is 0, and the
            // ambient, particle and icon flags are all false.
            entity.addEffect(new MobEffectInstance(
                    NightmareMobEffects.BEASTGOD,
                    isMastered(instance, entity) ? 7200 : 3600,
                    0, false, false, false));

            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.WHITE_ASH, 3);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.GLOW, 3);
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, TensuraParticleTypes.SOLAR_FLASH.get(), 2);
            TensuraParticleHelper.spawnServerParticles(entity.level(),
                    TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                    entity.getX(), entity.getY(), entity.getZ(),
                    55, 0.08, 0.08, 0.08, 0.5, true);
        } else {
            entity.removeEffect(NightmareMobEffects.BEASTGOD);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1f, 1f);
        }
    }

    /**
     * The cooldown is only one tick, so this can be pressed again almost at once.
     */
    private void commandSubordinates(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Targets within 20 blocks but the user that are neither allied nor subordinates. Only those
        // passing canMindControl get mind control, at amplifier 1 for 2400 ticks.
        List<LivingEntity> targets = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(20),
                e -> e != entity && !e.isAlliedTo(entity) && !LegacySkillHelper.isSubordinate(entity, e));

        for (LivingEntity target : targets) {
            if (CharmSkill.canMindControl(target, entity.level())) {
                LegacySkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL),
                        2400, 1, false, false, false, true);
            }
        }

        SkillInstanceCompat.setCooldownForInstance(instance, 1);
    }

    /**
     * A 10-tick cooldown is set after every use, even when no entity is in range.
     */
    private void unleashRampage(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Within 15 blocks, every non-subordinate, non-allied entity but the user gets rampage at
        // amplifier 2 for 400 ticks.
        List<LivingEntity> enemies = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(15),
                e -> e != entity && !LegacySkillHelper.isSubordinate(entity, e) && !e.isAlliedTo(entity));

        for (LivingEntity enemy : enemies) {
            LegacySkillHelper.addEffectWithSource(enemy, entity,
                    TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                    400, 2, false, false, false, true);
        }

        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * The magicule check runs before a target is looked up. A press that finds no living target
     * within 25 blocks returns without damage or cooldown.
     */
    private void deliverJudgement(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        LivingEntity target = LegacySkillHelper.getTargetingEntity(entity, 25, false);
        if (target == null || !target.isAlive()) return;

        DamageSource source = LegacyTensuraDamageSources.holyDamage(entity);
        // 10000 holy damage is applied, and black burn at amplifier 3 for 600 ticks follows
        // whatever hurt returns, so the effect is added even if the hit is blocked.
        target.hurt(source, 10000f);
        LegacySkillHelper.addEffectWithSource(target, entity,
                TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN),
                600, 3, false, false, false, true);

        SkillInstanceCompat.setCooldownForInstance(instance, 10);
    }

    /**
     * Runs every tick while toggled, as canTick requires. In mode 1, breederReactor runs every 100
     * ticks and the heartbeat plays every 10, at the pace of mode 5's held charge.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery grows on every tick the skill is toggled, whatever the mode.
        addMasteryPoint(instance, entity);

        if (SkillInstanceCompat.getActiveMode(entity, instance) == 1 && entity instanceof Player player) {
            // Uses the entity's own tickCount, so in mode 1 the reactor fires every 100 ticks of
            // the entity's life, not 100 ticks after toggling.
            if (entity.tickCount % 100 == 0) breederReactor(player);
            if (entity.tickCount % 10 == 0) {
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.35f, 1f);
            }
        }

        // The area is re-queried every tick within 20 blocks, and the 200-tick effects are
        // reapplied through checkThenAddEffectSource for as long as entities stay near.
        List<LivingEntity> nearby = entity.level().getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(20),
                e -> e != entity && e.isAlive());

        for (LivingEntity target : nearby) {
            // The subordinate test comes first, so a subordinate that is also allied gets the
            // amplifier 3 ally boost. An allied entity that is not a subordinate gets nothing.
            if (LegacySkillHelper.isSubordinate(entity, target)) {
                LegacySkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST),
                        200, 3, false, false, false, true);
            } else if (!target.isAlliedTo(entity)) {
                // Any living entity that is neither a subordinate nor allied gets rampage at
                // amplifier 1, so passive mobs are included too.
                LegacySkillHelper.checkThenAddEffectSource(target, entity,
                        TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                        200, 1, false, false, false, true);
            }
        }
    }

    /**
     * Holding mode 5 works only when the skill is not both toggled and mastered. Once toggled and
     * mastered, holding returns false and mode 1's tick path is the source of breederReactor
     * instead. Non-players also get false.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode == 5) {
            if (!instance.isToggled() || !instance.isMastered(entity)) {
                if (entity instanceof Player player) {
                    // Every 100 held ticks runs the reactor and adds one mastery point. The world
                    // heartbeat plays every 10 held ticks.
                    if (heldTicks % 100 == 0) {
                        breederReactor(player);
                        addMasteryPoint(instance, entity);
                    }
                    if (heldTicks % 10 == 0) {
                        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                                SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.35f, 1f);
                    }
                    // This notify sound is sent to the holding player on every held tick, separate
                    // from the world sound heard by others.
                    player.playNotifySound(SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 0.5f, 1f);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing while Wrath is a ticking skill on the player, so the two do not stack.
     */
    private void breederReactor(Player player) {
        if (!TickingSkill.isTickingSkill(player, UniqueSkills.WRATH.get())) {
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                double maxMP = player.getAttributeValue(TensuraAttributes.MAX_MAGICULE);
                // Gain is 7% of the maximum-magicule attribute and is not capped. For example,
                // with a maximum of 100000 and a current value of 98000, the result is 105000,
                // which is above the maximum.
                double mpGain = maxMP * 0.07;
                cap.setMagicule(cap.getMagicule() + mpGain);

                // Going over the maximum doubles the rampage roll from 15% to 30%. The comparison
                // uses the value just raised, so the overflow in the example above already counts.
                double rampageChance = cap.getMagicule() > maxMP ? 0.30 : 0.15;
                if (player.getRandom().nextDouble() < rampageChance) {
                    int rampageAmp = Optional.ofNullable(player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE)))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);
                    int luckAmp = Optional.ofNullable(player.getEffect(MobEffects.LUCK))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);
                    int strengthenAmp = Optional.ofNullable(player.getEffect(TensuraMobEffects.getReference(TensuraMobEffects.STRENGTHEN)))
                            .map(MobEffectInstance::getAmplifier).orElse(-1);
                    // An absent effect counts as -1, so a player with none of the three gets level
                    // 0. A player with luck at amplifier 2 and no other effect gets level 3.
                    int level = Math.max(rampageAmp, Math.max(luckAmp, strengthenAmp)) + 1;
                    LegacySkillHelper.addEffectWithSource(player, player,
                            TensuraMobEffects.getReference(TensuraMobEffects.RAMPAGE),
                            1200, level, false, false, false, true);
                }
                // Sync runs after every gain, whether or not the rampage roll succeeded.
                TensuraPlayerCapability.sync(player);
            });
        }
    }
}
