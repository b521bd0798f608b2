/*
 * Ultimate skill that evolves from a mastered Gourmand. meetEPRequirement gates obtaining it on a
 * gamerule and a mastered Gourmand. onLearnSkill then either refunds a learner whose skill is
 * claimed by another player, or, once enough Soul Essence has been used, runs the evolution, drops
 * Gourmand and records the claim. While slotted, the holder's hits may drain magicule from the
 * target. Key presses are routed by the instance's stored active mode, which nextMode cycles
 * through 0 to 2, to the Starving beam volley or the HungerMode effect toggle.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.NightmareUltimateConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.registry.NightmareMobDrops;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.entity.projectile.magic.ChaosEaterProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate skill that replaces a mastered Gourmand; modes 0 to 2 are Life Drain, Starving and
 * Hunger.
 */
public class PretaSkill extends Skill {
    /**
     * Returned unchanged by getObtainingEpCost as the EP price of obtaining the skill.
     */
    private static final double BASE_EP_COST = 1_300_000;
    private static final float ABSORB_THRESHOLD_RATIO = 0.15f;

    /**
     * Drain probabilities used by onTouchEntity, picked by whether the instance is mastered.
     */
    private static final float MASTERY_CHANCE = 0.85f;
    private static final float NORMAL_CHANCE = 0.65f;

    public PretaSkill() {
        super(SkillType.ULTIMATE);
    }

    /**
     * A fixed price that does not depend on the player, mastery or config.
     */
    public double getObtainingEpCost() {
        return BASE_EP_COST;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/preta.png");
    }

    /**
     * Both the ULTIMATED_SKILLS gamerule and a mastered Gourmand are required; a missing Gourmand
     * gives false.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        // The gamerule is checked first, so skill storage is never read while the rule is off.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.ULTIMATED_SKILLS)) return false;

        // Must have Gourmand mastered
        SkillStorage storage = SkillAPI.getSkillsFrom(entity);
        ManasSkill envySkill = ManasSkillRegistryCompat.get(UniqueSkills.GOURMAND.getId());
        return storage.getSkill(envySkill)
                .map(instance -> instance.isMastered(entity))
                .orElse(false);
    }



    /**
     * Steps run in order: the claim check, then Gourmand mastery, then the Soul Essence stat, then
     * the evolution, and only then Gourmand removal and the claim. Any step that fails returns
     * early and leaves later steps undone.
     */
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull SkillEvents.UnlockSkillEvent event) {
        // Negative mastery and temporary grants never evolve or claim ownership.
        if (instance.getMastery() < 0 || instance.isTemporarySkill()) return;

        // Non-player entities are ignored, since storage, stats and claims are read per player.
        if (!(entity instanceof Player player)) return;

        // The one storage is used for every forgetSkill call below.
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill gourmandSkill = UniqueSkills.GOURMAND.get();

        // Another player already owns this skill: the learner loses Gourmand and gets 1,500,000
        // base magicule instead.
        if (player.getServer() != null && RacialUniqueClaims.get(player.getServer()).heldByOther(instance.getSkillId(), player.getUUID())) {
            // Gourmand is removed first and then the newly learned instance, so the rejected
            // learner keeps neither.
            storage.getSkill(gourmandSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(instance.getSkill()).ifPresent(storage::forgetSkill);

            // The refund, sync and EP update all run inside ifPresent, so none of them happens
            // when the player has no capability.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                cap.setBaseMagicule(cap.getBaseMagicule() + 1_500_000.0, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.displayClientMessage(
                    Component.translatable("trnightmare.skill.learn_failed")
                            .withStyle(ChatFormatting.RED),
                    false);
            // The return keeps a rejected learner out of the evolution path below.
            return;
        }

        // Without a mastered Gourmand the learned instance stays in storage, but nothing is
        // evolved, consumed or claimed.
        if (!SkillUtils.isSkillMastered(player, gourmandSkill)) return;

        // Soul Essence is counted from the item-used stat, read on whichever side this runs.
        int soulEssence = 0;
        // Any other Player subclass leaves soulEssence at 0, which only passes the check when the
        // configured cost is 0 or less.
        if (player instanceof ServerPlayer serverPlayer) {
            soulEssence = serverPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
        } else if (player instanceof LocalPlayer localPlayer) {
            soulEssence = localPlayer.getStats().getValue(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()));
        }

        // The cost is read from config on every learn, so config changes apply to the next
        // attempt.
        int soulCost = NightmareUltimateConfig.INSTANCE.PretaSoulCost.get();
        boolean hasEnoughSoul = soulEssence >= soulCost;
        boolean evolvedSuccessfully = false;

        // Too little Soul Essence sends no message and changes nothing; the learned instance
        // stays.
        if (hasEnoughSoul) {
            List<TensuraSkill> requiredSkills = List.of(gourmandSkill);
            if (TRNHelper.ultimateEvolution(player, requiredSkills)) {
                evolvedSuccessfully = true;
                // With 12 used and a cost of 10, the stat is lowered by max(-12, -10) = -10,
                // leaving 2; because this branch needs at least the cost, it always subtracts
                // exactly the cost.
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_success")
                        .withStyle(ChatFormatting.GOLD), false);
                // The stat is only lowered on the server; a client run shows the message only.
                if (player instanceof ServerPlayer awardingPlayer) {
                    // Consume the spent Soul Essence from the usage stat
                    awardingPlayer.awardStat(Stats.ITEM_USED.get(NightmareMobDrops.SOUL_ESSENCE.get()),
                            Math.max(-soulEssence, -soulCost));
                }
            } else {
                // A failed evolution keeps the Soul Essence stat and Gourmand, and makes no claim.
                player.displayClientMessage(Component.translatable("trnightmare.skill.evolution_failed")
                        .withStyle(ChatFormatting.RED), false);
            }
        }

        // True only when there was enough Soul Essence and ultimateEvolution returned true.
        if (evolvedSuccessfully) {
            // The cast gives access to getName for the obtainment message, which shows Gourmand's
            // name and then this skill's.
            Skill currentSkill = (Skill) instance.getSkill();
            // Only Gourmand is forgotten here; the learned instance stays.
            storage.getSkill(gourmandSkill).ifPresent(storage::forgetSkill);

            player.displayClientMessage(Component.translatable("trnightmare.skill.preta.obtainment",
                    gourmandSkill.getName(),
                    currentSkill.getName()
            ).withStyle(ChatFormatting.DARK_PURPLE), false);

            // Ownership is claimed only after a successful evolution, so failed attempts leave the
            // skill open to other players.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.getServer()).claim(instance.getSkillId(), serverPlayer);
        }
    }


    /**
     * Every path returns true, and the damage amount is never changed here.
     */
    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The drain only runs while the skill sits in a slot of the attacker.
        if (!isInSlot(attacker)) return true;

        float chance = instance.isMastered(attacker) ? MASTERY_CHANCE : NORMAL_CHANCE;

        // Drains with probability equal to chance: 85% when mastered, 65% otherwise.
        if (attacker.level().random.nextFloat() > chance) return true;

        // The pickup sound plays only when drainMP returns true and the attacker is a player, so a
        // drain by a non-player is silent.
        if (LegacySkillHelper.drainMP(target, attacker, 0.02, true)) {
            if (attacker instanceof Player player) {
                player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
            }
        }
        return true;
    }


    public int getModes(ManasSkillInstance instance) {
        // Keep in step with the 0..2 wrap in nextMode and the cases in getModeName and onPressed.
        return 3; // Life Drain | Starving | Hunger
    }

    /**
     * The bounds 0 and 2 are written in directly rather than read from getModes. A stored value of
     * 5 steps forward to 0 but back to 4.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The step starts from the instance's stored mode, not the mode argument.
        int current = SkillInstanceCompat.getActiveMode(null, instance);
        // Wraps both ways, e.g. reverse from 0 gives 2 and forward from 2 gives 0.
        return reverse ? (current <= 0 ? 2 : current - 1) : (current >= 2 ? 0 : current + 1);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent component;
        // Any mode outside 0 to 2 shows an empty name.
        switch (mode) {
            case 0:
                component = Component.translatable("trnightmare.skill.mode.preta.drain");
                break;
            case 1:
                component = Component.translatable("trnightmare.skill.mode.preta.starving");
                break;
            case 2:
                component = Component.translatable("trnightmare.skill.mode.preta.hunger");
                break;
            default:
                component = Component.empty();
                break;
        }
        return component;
    }

    /**
     * keyNumber and the mode argument are ignored; the handler is chosen from the instance's
     * stored active mode.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The magicule check runs before any mode, including the no-op mode 0.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // With no default case, an active mode outside 0 to 2 does nothing after the magicule
        // check.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                LifeDrain(instance, entity);
                break;
            case 1:
                Starving(instance, entity);
                break;
            case 2:
                HungerMode(instance, entity);
                break;
        }
    }

    public void LifeDrain(ManasSkillInstance instance, LivingEntity user) {}

    /**
     * Beams are only spawned on the server; a client call returns at once.
     */
    public void Starving(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity.level() instanceof ServerLevel serverLevel)) return;

        // 12 beams give 30 degrees each, 8 give 45.
        int beamCount = instance.isMastered(entity) ? 12 : 8;
        float beamRadius = 4.0f;
        float epAbsorbRatio = 0.35f;
        int rot = 360 / beamCount;

        for (int i = 0; i < beamCount; i++) {
            // A 4-block up vector is turned to its slot angle, then rotated by the entity's pitch
            // and yaw in radians. With 12 beams, beam 0 sits at 30 times 0 minus 15, which is -15
            // degrees, and beam 1 at 15.
            Vec3 offset = new Vec3(0, beamRadius, 0)
                    .yRot((float) Math.toRadians(rot * i - rot / 2f))
                    .xRot(-entity.getXRot() * Mth.DEG_TO_RAD)
                    .zRot(-entity.getYRot() * Mth.DEG_TO_RAD);

            Vec3 spawnPos = entity.position().add(offset);

            ChaosEaterProjectile beam = new ChaosEaterProjectile(entity.level(), entity);
            beam.setPos(spawnPos);
            // The beam receives the count, its index and the radius, along with the spawn position
            // set just above.
            beam.setUpStartPos(beamCount, i, beamRadius);
            // Each beam picks its own random target among living, non-subordinate entities within
            // 12 blocks, so beams may share or split targets; none found leaves the target null.
            List<LivingEntity> targets = entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(12),
                    candidate -> candidate != entity &&
                            !LegacySkillHelper.isSubordinate(entity, candidate) &&
                            candidate.isAlive()
            );
            // A random index into the candidate list picks the target, so repeat casts can pick
            // different targets.
            LivingEntity target = targets.isEmpty() ? null : targets.get(entity.getRandom().nextInt(targets.size()));
            beam.setTarget(target);
            // Every beam is fired along the entity's look direction at velocity 1.2 with no
            // inaccuracy, whatever its spawn offset.
            beam.shootFromRotation(entity, entity.getXRot(), entity.getYRot(), 0.0F, 1.2F, 0.0F);
            beam.setLife(300);
            // Damage is the caster's current attack-damage attribute, read anew for each beam.
            beam.setDamage((float) entity.getAttributeValue(Attributes.ATTACK_DAMAGE));
            // Corrosion lasts 200 ticks at amplifier 3, with the ambient, visible and icon flags
            // all false.
            beam.setMobEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.CORROSION), 200, 3, false, false, false));
            beam.setEffectRange(1.5f);
            // Each beam carries an MP cost of 200, so a mastered cast sets 2400 across its 12
            // beams.
            beam.setMpCost(200);
            entity.level().addFreshEntity(beam);
        }
        entity.level().playSound(null, entity.blockPosition(), SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION, 1.5d);

        // The cooldown is set once, after all beams are spawned.
        SkillInstanceCompat.setCooldownForInstance(instance, 15);
        // Every cast adds mastery, whether or not any target was found.
        instance.addMasteryPoint(entity);
    }

    public void HungerMode(ManasSkillInstance instance, LivingEntity entity) {
        // Precondition: the level must be a ServerLevel, or this cast throws.
        ServerLevel world = (ServerLevel) entity.level();

        // Pressing again while the effect is active turns it off and sets a 600 cooldown, without
        // the magicule check below.
        if (entity.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_BERSERKER))) {
            entity.removeEffect(TensuraMobEffects.getReference(TensuraMobEffects.OGRE_BERSERKER));
            world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.SHIELD_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
            SkillInstanceCompat.setCooldownForInstance(instance, 600);
            return;
        }

        // This check applies to activation only; the cancel path above returns before it.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        // Mastery is read through the skill's isMastered(instance, entity) rather than through the
        // instance itself.
        boolean mastered = isMastered(instance, entity);
        // At 20 ticks per second, 7200 ticks is 6 minutes and 3600 is 3.
        int duration = mastered ? 7200 : 3600;
        // A mastered activation gets the longer cooldown, 960 against 780.
        int cooldown = mastered ? 960 : 780;

        // The effect is added at amplifier 0 with every flag false; its presence is what the check
        // above reads to turn it off.
        entity.addEffect(new MobEffectInstance(
                TensuraMobEffects.getReference(TensuraMobEffects.OGRE_BERSERKER),
                duration, 0, false, false, false));
        // The activation cooldown is set right away, before the sound and particles.
        SkillInstanceCompat.setCooldownForInstance(instance, cooldown);

        world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CRIT, 3.0d);
        TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.CRIT, 2.0d);
        // Along with the two CRIT bursts above, this spawns 55 SOUL particles at the entity's
        // position.
        TensuraParticleHelper.spawnServerParticles(world, TensuraParticleTypes.SOUL.get(),
                entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
    }

}
