/*
 * Implements an ultimate skill that a player can only get after mastering the MERCILESS and
 * MATHEMATICIAN unique skills, and only while the ULTIMATED_SKILLS game rule is on. When the skill
 * is learned, onLearnSkill reads the world's RacialUniqueClaims record. Either the learner takes
 * the skill, gives up both prerequisites and becomes the owner, or another player already owns it
 * and the learner gets magicule instead. In use, the instance mode (1 to 4, cycled by nextMode)
 * picks the action. onPressed sends modes 1 to 3 to mindRequiem, magicEye and firebolt after a
 * magicule check, and mode 4 acts only through onHeld.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.race.progression.RacialUniqueClaims;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.SkillAPI;
import com.github.manasmods.manascore.api.skills.capability.SkillStorage;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.capability.skill.ITensuraSkillCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.projectile.FireBallProjectile;
import com.github.manasmods.tensura.entity.magic.projectile.FireBoltProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.UniqueSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Ultimate skill with four modes. Its one owner is claimed in the world's saved data when a player
 * completes the obtain path in onLearnSkill, and released when that player loses the skill.
 */
public class SolomonSkill extends Skill {

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/anos.png");
    }

    public SolomonSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Returns false unless the ULTIMATED_SKILLS game rule is on and the player has both MERCILESS
     * and MATHEMATICIAN mastered; the newEP argument is not read.
     */
    public boolean meetEPRequirement(Player entity, double newEP) {
        if (!entity.m_9236_().m_46469_().m_46207_(TRNightmareGamerules.ULTIMATED_SKILLS)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(entity);

        ManasSkill survivorSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.MERCILESS.getId());
        ManasSkill berserkerSkill = SkillAPI.getSkillRegistry().getValue(UniqueSkills.MATHEMATICIAN.getId());

        // A missing prerequisite gives an empty Optional, so orElse(false) makes the whole check
        // false instead of throwing.
        return storage.getSkill(survivorSkill).map(instance -> instance.isMastered(entity)).orElse(false)
                && storage.getSkill(berserkerSkill).map(instance -> instance.isMastered(entity)).orElse(false);
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Negative mastery, temporary grants and non-player entities leave the learn event with no
        // claim, no removal and no message.
        if (instance.getMastery() < 0 || instance.isTemporarySkill() || !(entity instanceof Player player)) {
            return;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Skill forbiddenSkill1 = UniqueSkills.MERCILESS.get();
        Skill forbiddenSkill2 = UniqueSkills.MATHEMATICIAN.get();

        // The recorded owner learning the skill again skips this branch. Any other player loses
        // both prerequisite skills and this skill, and gets base magicule in their place.
        if (player.m_20194_() != null && RacialUniqueClaims.get(player.m_20194_()).heldByOther(instance.getSkillId(), player.m_20148_())) {
            // If another player already owns this skill, remove the prerequisite skills and grant extra magicule instead
            storage.getSkill(forbiddenSkill1).ifPresent(storage::forgetSkill);
            // Each prerequisite is removed only if present, so a player who holds just one of them
            // still reaches the skill removal below.
            storage.getSkill(forbiddenSkill2).ifPresent(storage::forgetSkill);
            storage.forgetSkill(instance);

            // The base magicule is raised first, then synced to the client, then EP is
            // recalculated, so the new EP is built from the updated base value.
            TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
                // Adds a flat 66,666,666 to the current base magicule, with no cap; for example,
                // 1,000,000 becomes 67,666,666.
                cap.setBaseMagicule(cap.getBaseMagicule() + 66666666, player);
                TensuraPlayerCapability.sync(player);
                TensuraEPCapability.updateEP(player);
            });

            player.m_5661_(Component.m_237115_("trnightmare.skill.learn_failed").m_130940_(ChatFormatting.RED), false);
            return;
        }

        // If either skill is not mastered, nothing happens and no owner is claimed.
        if (SkillUtils.isSkillMastered(player, UniqueSkills.MERCILESS.get()) && SkillUtils.isSkillMastered(player, UniqueSkills.MATHEMATICIAN.get())) {

            // Reached only when both prerequisites are mastered; these same two skills are then
            // consumed in exchange for this one.
            Skill previousSkill = UniqueSkills.MERCILESS.get();
            Skill previousSkill2 = UniqueSkills.MATHEMATICIAN.get();

            Skill currentSkill = (Skill) instance.getSkill();


            // The prerequisites are forgotten before the claim is recorded, so the message and the
            // claim only follow a completed exchange.
            storage.getSkill(previousSkill).ifPresent(storage::forgetSkill);
            storage.getSkill(previousSkill2).ifPresent(storage::forgetSkill);


            player.m_5661_(Component.m_237110_("trnightmare.skill.solomon.obtainment",
                    previousSkill.getName(), currentSkill.getName())
                    .m_130940_(ChatFormatting.DARK_PURPLE), false);

            // The ownership claim is written only for a ServerPlayer, keyed by this skill's id;
            // heldByOther above compares against it on later learns.
            if (player instanceof ServerPlayer serverPlayer) RacialUniqueClaims.get(serverPlayer.m_20194_()).claim(instance.getSkillId(), serverPlayer);
            TensuraAdvancementsHelper.grant((ServerPlayer) player, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
        }
    }



    @Override
    public double getObtainingEpCost() {
        // EP cost to obtain the skill: 66,600,000.
        return 66600000;
    }

// --------------------------------------------------------------------------------------- Mode ------------------------------------------------------------------------------------

    public int modes() {
        // Four modes, numbered 1 to 4; mode 0 or anything above 4 has no name and no action.
        return 4;
    }

    /**
     * Wraps at both ends: forward from 4 gives 1, reverse from 1 gives 4, and forward from 2 gives
     * 3.
     */
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        if (reverse) {
            return instance.getMode() == 1 ? 4 : instance.getMode() - 1;
        }
        return instance.getMode() == 4 ? 1 : instance.getMode() + 1;
    }

    public Component getModeName(int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 4 -> modesName = Component.m_237115_("trnightmare.skill.mode.solomon.harvest");
            case 3 -> modesName = Component.m_237115_("trnightmare.skill.mode.solomon.fire");
            case 2 -> modesName = Component.m_237115_("trnightmare.skill.mode.solomon.eye");
            case 1 -> modesName = Component.m_237115_("trnightmare.skill.mode.solomon.heart");
            // Any mode outside 1 to 4 shows an empty name rather than failing.
            default -> modesName = Component.m_237119_();
        }

        return modesName;
    }

    // --------------------------------------------------------------------------------------- Ability ------------------------------------------------------------------------------------
    /// -------------------------------- Passive immunities ---------------------------------

    @NotNull
    public List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<MobEffect> list = new ArrayList<>();
        // While the skill is toggled off it grants no immunities; the caller gets a new, empty
        // list.
        if (!instance.isToggled()) return list;

        // Starts from the shared abnormal-condition list, then adds 18 more effects; the list is
        // not deduplicated if any of them already appear there.
        list.addAll(AbnormalConditionNullification.getAbnormalEffects());

        list.add(TensuraMobEffects.CHILL.get());
        list.add(TensuraMobEffects.BLACK_BURN.get());
        list.add(TensuraMobEffects.MAGIC_INTERFERENCE.get());
        list.add(TensuraMobEffects.SPATIAL_BLOCKADE.get());
        list.add(TensuraMobEffects.TRUE_BLINDNESS.get());
        list.add(TensuraMobEffects.ANTI_SKILL.get());
        list.add(TensuraMobEffects.MAGICULE_POISON.get());
        list.add(TensuraMobEffects.DISINTEGRATING.get());
        list.add(TensuraMobEffects.SOUL_DRAIN.get());
        list.add(TensuraMobEffects.FEAR.get());
        list.add(TensuraMobEffects.INFINITE_IMPRISONMENT.get());
        list.add(TensuraMobEffects.INFECTION.get());
        list.add(TensuraMobEffects.ENERGY_BLOCKADE.get());
        list.add(TensuraMobEffects.SILENCE.get());
        list.add(TensuraMobEffects.REST.get());
        list.add(TensuraMobEffects.SLEEP_MODE.get());
        list.add(TensuraMobEffects.DROWSINESS.get());
        list.add(TensuraMobEffects.CURSE.get());
        return list;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // The magicule check runs before any mode action, so running out of magicule blocks modes
        // 1 to 3 alike.
        if (SkillHelper.outOfMagicule(entity, instance)) {
            return;
        }

        Level level = entity.m_9236_();
        // Creates the instance's tag now if it does not exist yet, before any mode handler runs.
        instance.getOrCreateTag();

        // Mode 4 has no case here, so a press in that mode does nothing; its effect comes from
        // onHeld.
        switch (instance.getMode()) {
            case 1 -> mindRequiem(instance, entity, level);
            case 2 -> magicEye(instance, entity, level);
            case 3 -> firebolt(instance, entity, level);
        }
    }

    public void mindRequiem(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 1) {
        }

        addMasteryPoint(instance, entity);
        // A one-unit cooldown is set on every cast, right after mastery is added.
        instance.setCoolDown(1);

        // The end point is 15 blocks along the look vector from the feet, while the start is 1.6
        // above the feet; the beam therefore runs from about eye height toward that point.
        Vec3 target = entity.m_20182_().m_82549_(entity.m_20154_().m_82490_(15));
        Vec3 source = entity.m_20182_().m_82520_(0, 1.6F, 0);
        Vec3 offSetToTarget = target.m_82546_(source);
        Vec3 normalizes = offSetToTarget.m_82541_();
        entity.m_9236_().m_6263_((Player) null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_215762_, SoundSource.PLAYERS, 5.0F, 1.0F);

        // Steps one block at a time and stops before the floored length. Looking level gives a
        // length of about sqrt(225 + 2.56) = 15.08, floored to 15, so particles and hits fall at
        // distances 1 to 14.
        for (int particleIndex = 1; particleIndex < Mth.m_14107_(offSetToTarget.m_82553_()); ++particleIndex) {
            Vec3 particlePos = source.m_82549_(normalizes.m_82490_((double) particleIndex));
            ((ServerLevel) level).m_8767_((SimpleParticleType) TensuraParticles.SOUND_REQUIEM.get(), particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            // Each step checks the block at that point grown by 5 on every side, an 11-block cube.
            // Neighbouring cubes overlap, so one entity near the beam can be listed, and hurt, at
            // several steps.
            AABB aabb = (new AABB(new BlockPos(particlePos.f_82479_, particlePos.f_82480_, particlePos.f_82481_))).m_82400_(5.0);
            // The caster is excluded, but allies and players are not filtered out.
            List<LivingEntity> livingEntityList = level.m_6443_(LivingEntity.class, aabb, (entityData) -> !entityData.m_7306_(entity));
            if (!livingEntityList.isEmpty()) {
                for (LivingEntity living : livingEntityList) {
                    DamageSource damagesource = TensuraDamageSources.mindRequiem(entity);
                    // The 35,000 spiritual damage follows only if the 3,500 physical hit was
                    // accepted; a rejected hit skips both.
                    if (living.m_6469_(sourceWithMP(damagesource, entity, instance), 3500.0F)) {
                        DamageSourceHelper.directSpiritualHurt(living, entity, 35000.0F);
                    }
                }
            }
        }
    }

    public void magicEye(ManasSkillInstance instance, LivingEntity entity, Level world) {
        if (instance.getMode() != 2) {
        }

        // Only players carry the analysis capability, so other entities get no effect in this
        // mode.
        if (entity instanceof Player player) {
            TensuraSkillCapability.getFrom(player).ifPresent(cap -> {
                // Sneaking cycles the analysis target: entities (1) to blocks (2), blocks to both
                // (0), and any other value back to entities.
                if (player.m_6047_()) {
                    int mode = cap.getAnalysisMode();
                    switch (mode) {
                        case 1: // Entities
                            cap.setAnalysisMode(2); // Blocks
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.block")
                                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLACK)), true);
                            break;
                        case 2: // Blocks
                            cap.setAnalysisMode(0); // Both
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.both")
                                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLACK)), true);
                            break;
                        default: // Both
                            cap.setAnalysisMode(1); // Entities
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.entity")
                                    .m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLACK)), true);
                            break;
                    }

                    player.m_6330_(SoundEvents.f_11887_, SoundSource.PLAYERS, 1, 1);
                    TensuraSkillCapability.sync(player);
                }

                else {
                    // Without sneaking, the key toggles analysis. An unmastered user at level 0
                    // gets level 50 and distance 10, and pressing again at 50 sets level 0. A user
                    // who has just mastered the skill while at 50 sees 100 differ, so analysis is
                    // upgraded instead of turned off.
                    int level = instance.isMastered(entity) ? 100 : 50;
                    if (cap.getAnalysisLevel() != level) {
                        cap.setAnalysisLevel(level);
                        cap.setAnalysisDistance(instance.isMastered(entity) ? 20 : 10);
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else {
                        // Turning analysis off leaves the stored distance as it was; only the
                        // level goes back to 0.
                        cap.setAnalysisLevel(0);
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }

                    TensuraSkillCapability.sync(player);
                }

            });
        }
    }

    public void firebolt(ManasSkillInstance instance, LivingEntity entity, Level level) {
        if (instance.getMode() != 3) {
            return;
        }

        // Mastery and a one-unit cooldown are applied before the projectile is spawned.
        addMasteryPoint(instance, entity);
        instance.setCoolDown(1);
        FireBoltProjectile projectile = new FireBallProjectile(level, entity);
        projectile.setDamage(1750.0F);
        projectile.setSpeed(1.5f);
        projectile.setSkill(instance);
        // The projectile carries the skill instance and its magicule cost, computed from the
        // caster and instance at cast time.
        projectile.setMpCost(magiculeCost(entity, instance));
        // The projectile is placed and aimed from the caster before being added to the level on
        // the next line.
        projectile.setPosAndShoot(entity);
        level.m_7967_(projectile);
        level.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11896_, SoundSource.PLAYERS, 1, 1);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks) {
        // Only mode 4 reacts to holding; in any other mode this returns false at once.
        if (instance.getMode() != 4) {
            return false;
        }

        // Magicule is checked every 20 ticks, including tick 0, so a caster without enough
        // magicule stops at the first tick.
        if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(living, instance)) {
            return false;
        }

        // Mastery is added every 60 ticks held (60, 120, ...); the heldTicks > 0 test keeps tick 0
        // from counting.
        if (heldTicks % 60 == 0 && heldTicks > 0) {
            addMasteryPoint(instance, living);
        }

        living.m_9236_().m_6263_((Player) null, living.m_20185_(), living.m_20186_(), living.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1, 1);
        TensuraParticleHelper.addServerParticlesAroundSelf(living, TensuraParticles.SOUL.get(), 1.0F);

        // Scans the caster's bounding box grown by 35 blocks, keeping only live, non-allied
        // entities other than the caster.
        List<LivingEntity> list = living.m_9236_().m_6443_(LivingEntity.class, living.m_20191_().m_82400_(35), entity -> !entity.m_7306_(living) && entity.m_6084_() && !entity.m_7307_(living));
        if (!list.isEmpty()) {
            double ownerEP = TensuraEPCapability.getEP(living);

            for (LivingEntity target : list) {
                // Players whose abilities have that flag set are left untouched.
                if (target instanceof Player player && player.m_150110_().f_35934_) {
                    continue;
                }

                MobEffectInstance fear = target.m_21124_(TensuraMobEffects.FEAR.get());
                MobEffectInstance insanity = target.m_21124_(TensuraMobEffects.INSANITY.get());

                // Any one condition is enough. Health under 30% of max, such as 25 of 100. EP
                // under half the caster's, such as 400,000 against 1,000,000. Fear or insanity at
                // amplifier 2 or higher.
                boolean shouldConsume = target.m_21223_() < target.m_21233_() * 0.3
                        || TensuraEPCapability.getEP(target) < ownerEP * 0.5 || (fear != null && fear.m_19564_() >= 2)
                        || (insanity != null && insanity.m_19564_() >= 2);


                if (shouldConsume) {
                    // The hit is ten times the target's max health, so a 100-health target takes a
                    // 1,000 hit, always well above its health.
                    target.m_6469_(sourceWithMP(TensuraDamageSources.soulConsume(living), living, instance), target.m_21233_() * 10.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticles.SOUL.get(), 1.0F);
                }
            }
        }

        // Returns true on every mode-4 tick that gets past the magicule check, whether or not any
        // target was found.
        return true;
    }


}
