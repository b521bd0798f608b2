/*
 * Defines a unique skill that, while toggled on, cancels certain incoming attacks and projectile
 * impacts, grants immunity to a fixed list of effects, and strips a target's barrier attribute on
 * hit. Pressing the skill runs one of four actions chosen by the instance's mode number: a
 * two-step mark-then-strike eye attack, an analysis toggle, a single beam, or a ring of twelve
 * beams. The analysis level and distance that the focus mode stores decide through canTick whether
 * onTick runs. onTick and onBeingDamaged share the "activatedTimes" counter in the instance tag,
 * which paces mastery gain. Two static helpers scale learning and mastery bonuses for entities
 * that hold this skill.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.main.entity.beam.GasterRayProjectile;
import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.skills.ManasSkill;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.manascore.api.skills.event.UnlockSkillEvent;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.resist.AbnormalConditionNullification;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.skill.ITensuraSkillCapability;
import com.github.manasmods.tensura.capability.skill.TensuraSkillCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.registry.skill.ExtraSkills;
import com.github.manasmods.tensura.util.TensuraAdvancementsHelper;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import io.github.Memoires.trmysticism.registry.effects.MysticismMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jetbrains.annotations.NotNull;

public class KarmaSkill extends Skill {
    public KarmaSkill() {
        // Registers as a UNIQUE skill type; the learning cost, mastery cap and obtaining EP cost
        // below are fixed numbers that do not depend on the instance or entity.
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    @NotNull
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/karma.png");
    }

    @Override
    public double learningCost() {
        return (double)1000.0F;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public double getObtainingEpCost() {
        return (double)85000.0F;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling is allowed for every instance and entity, and most passive effects here check
        // isToggled, so the toggle state switches them on and off.
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The sound is played before the server-side check, so it runs on whichever side the
        // toggle happens.
        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // Particles are spawned only on a ServerLevel; on any other level only the sound above
        // runs.
        if (entity.f_19853_ instanceof ServerLevel serverLevel) {
            double eyeY = entity.m_20188_();
            Vec3 lookVec = entity.m_20154_().m_82541_();
            Vec3 leftEyeOffset = lookVec.m_82537_(new Vec3((double)0.0F, (double)1.0F, (double)0.0F)).m_82541_().m_82490_((double)0.25F);
            Vec3 rightEyeOffset = leftEyeOffset.m_82490_((double)-1.0F);
            // The particle point sits at eye height, offset from the entity's horizontal position
            // by rightEyeOffset, which is the 0.25-length offset computed above scaled by -1.
            Vec3 rightEyePos = (new Vec3(entity.m_20185_(), eyeY, entity.m_20189_())).m_82549_(rightEyeOffset);
            double particleSpeed = 0.01;
            int particleCount = 5;
            double spread = 0.02;
            // Emits five particles at that point with 0.02 spread on every axis and speed 0.01.
            serverLevel.m_8767_(ParticleTypes.f_123809_, rightEyePos.f_82479_, rightEyePos.f_82480_, rightEyePos.f_82481_, particleCount, spread, spread, spread, particleSpeed);
        }

    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        // Does nothing if another handler has already cancelled the attack, or while the skill is
        // off.
        if (!event.isCanceled() && instance.isToggled()) {
            DamageSource damageSource = event.getSource();
            // Identity comparison against one shared DamageSource constant; that source is
            // cancelled outright, with no particles, sound or mastery.
            if(damageSource == DamageSource.f_19317_)
            {
                event.setCanceled(true);
                return;
            }
            // The dodge applies only when the source's m_19378_ check is false and its m_7640_ and
            // m_7639_ entities are the same non-null entity; every other source passes through
            // untouched.
            if (!damageSource.m_19378_() && damageSource.m_7640_() != null && damageSource.m_7640_() == damageSource.m_7639_()) {
                LivingEntity entity = event.getEntity();
                float chargeTime = 1.0F;
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticles.GUST.get(), chargeTime);
                entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                // Cancels first so the particles and sound always accompany the dodge, then
                // reopens the event if SkillUtils says this source can negate dodges; in that case
                // the counter is not advanced.
                event.setCanceled(true);
                if (SkillUtils.canNegateDodge(entity, damageSource)) {
                    event.setCanceled(false);
                } else {
                    CompoundTag tag = instance.getOrCreateTag();
                    int time = tag.m_128451_("activatedTimes");
                    // Mastery is added on counts 0, 6, 12 and so on, so the first dodge earns a
                    // point and then every sixth one after it; onTick advances the same counter,
                    // so both paths share one cadence.
                    if (time % 6 == 0) {
                        this.addMasteryPoint(instance, entity);
                    }

                    tag.m_128405_("activatedTimes", time + 1);
                }
            }
        }

    }

    @Override
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        // While toggled, every projectile impact on the user is cancelled except for projectiles
        // that SkillUtils marks as always hitting.
        if (instance.isToggled() && !SkillUtils.isProjectileAlwaysHit(event.getProjectile())) {
            float chargeTime = 1.0F;
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions)TensuraParticles.GUST.get(), chargeTime);
            entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
            event.setCanceled(true);
        }

    }

    @Override
    public void onLearnSkill(@NotNull ManasSkillInstance instance, @NotNull LivingEntity entity, @NotNull UnlockSkillEvent event) {
        // Only non-temporary instances with non-negative mastery grant anything; five extra skills
        // are learned in order, and server players also receive the advancement.
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            SkillUtils.learnSkill(entity, ((ManasSkill)ExtraSkills.GRAVITY_MANIPULATION.get()));
            SkillUtils.learnSkill(entity, ((ManasSkill)ExtraSkills.SPATIAL_MANIPULATION.get()));
            SkillUtils.learnSkill(entity, ((ManasSkill)ExtraSkills.WIND_MANIPULATION.get()));
            SkillUtils.learnSkill(entity, ((ManasSkill)ExtraSkills.FLAME_MANIPULATION.get()));
            SkillUtils.learnSkill(entity, ((ManasSkill)ExtraSkills.SOUND_MANIPULATION.get()));
            if (entity instanceof ServerPlayer) {
                ServerPlayer player = (ServerPlayer)entity;
                TensuraAdvancementsHelper.grant(player, TensuraAdvancementsHelper.Advancements.MASTER_SMITH);
            }
        }

    }

    @Override
    public @NotNull List<MobEffect> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A new list is built on each call; when the skill is off it stays empty, so no immunity
        // applies.
        List<MobEffect> list = new ArrayList<>();
        if (!instance.isToggled()) {
            return list;
        } else {
            // Starts from the abnormal-condition set that AbnormalConditionNullification exposes
            // and adds eleven named effects from two registries.
            list.addAll(AbnormalConditionNullification.getAbnormalEffects());
            list.add((MobEffect)TensuraMobEffects.INFINITE_IMPRISONMENT.get());
            list.add((MobEffect)TensuraMobEffects.BLACK_BURN.get());
            list.add((MobEffect)TensuraMobEffects.MAGIC_INTERFERENCE.get());
            list.add((MobEffect)TensuraMobEffects.MAGICULE_POISON.get());
            list.add((MobEffect)TensuraMobEffects.ANTI_SKILL.get());
            list.add((MobEffect)TensuraMobEffects.SPATIAL_BLOCKADE.get());
            list.add((MobEffect)TensuraMobEffects.ENERGY_BLOCKADE.get());
            list.add((MobEffect)TensuraMobEffects.SEVERANCE_BLADE.get());
            list.add((MobEffect)MysticismMobEffects.TIMESTOP.get());
            list.add((MobEffect)MysticismMobEffects.TIMESTOP_CORE.get());
            list.add((MobEffect)MysticismMobEffects.MARKED_FOR_DEATH.get());
            return list;
        }
    }

    /**
     * Bonus learning points are the configured bonus plus a random value from the entity's random
     * source, drawn with bounds 1 and 1 when isMode is true and 1 and 4 otherwise. Holders of this
     * skill multiply that sum by 50 times originalPoint. For example, bonus 2, roll 2 and
     * originalPoint 3 give 4 * 150 = 600. An originalPoint of 0 gives holders 0.
     */
    public static int getEarningLearnPoint(ManasSkillInstance instance, LivingEntity entity, boolean isMode, int originalPoint) {
        int point = (Integer)TensuraConfig.INSTANCE.skillsConfig.bonusLearningGain.get() + entity.m_217043_().m_216339_(1, isMode ? 1 : 4);
        if (SkillUtils.hasSkill(entity, (ManasSkill)UniqueSkills.KARMA.get())) {
            point *= 50 * originalPoint;
        }

        return point;
    }

    /**
     * Applies the same scaling as getEarningLearnPoint without the random part: a configured bonus
     * of 1 and originalPoint 2 give a holder 1 * 100 = 100, while other entities get the plain
     * configured value.
     */
    public static int getBonusMasteryPoint(ManasSkillInstance instance, LivingEntity entity, int originalPoint) {
        int point = (Integer)TensuraConfig.INSTANCE.skillsConfig.bonusMasteryGain.get();
        if (SkillUtils.hasSkill(entity, (ManasSkill)UniqueSkills.KARMA.get())) {
            point *= 50 * originalPoint;
        }

        return point;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent e) {
        if (instance.isToggled()) {
            LivingEntity target = e.getEntity();
            // Both EP values come from the capability. With user EP 10 the cutoff is 1,000,000, so
            // a target at exactly 1,000,000 loses its barrier and one at 1,000,001 keeps it. A
            // user with EP 0 affects only targets whose EP is 0 or less.
            double targetEP = (Double)TensuraEPCapability.getEP(target);
            double entityEP = (Double)TensuraEPCapability.getEP(entity);
            // Strip the target's barrier unless its EP vastly exceeds the user's
            if (!(targetEP > entityEP * (double)100000.0F)) {
                AttributeInstance attribute = target.m_21051_((Attribute)TensuraAttributeRegistry.BARRIER.get());
                if (attribute != null) {
                    attribute.m_22132_();
                }

                // The sound plays whenever the EP test passes, even when the target has no barrier
                // attribute.
                entity.m_9236_().m_5594_((Player)null, entity.m_20183_(), SoundEvents.f_11983_, SoundSource.AMBIENT, 1.0F, 1.0F);
            }
        }
    }

    @Override
    public int modes() {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean reverse) {
        int mode = instance.getMode();
        // Cycles through 1 to 4 and wraps, so forward from 4 gives 1 and reverse from 1 gives 4; a
        // stored mode outside 1 to 4 just moves by one, for example 0 becomes 1 forward and -1 in
        // reverse.
        return reverse ? (mode == 1 ? 4 : mode - 1) : (mode == 4 ? 1 : mode + 1);
    }

    @NotNull
    public Component getModeName(int mode) {
        MutableComponent component;
        switch (mode) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.karma.eye");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.karma.focus");
            case 3 -> component = Component.m_237115_("trnightmare.skill.mode.karma.gaster");
            case 4 -> component = Component.m_237115_("trnightmare.skill.mode.karma.gasters");
            // Any mode number outside 1 to 4 gets the default component from m_237119_ instead of
            // a translation key.
            default -> component = Component.m_237119_();
        }

        return (Component)component;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity) {
        // One magicule check gates every mode before dispatch; the eye mode then makes its own
        // cost checks on top of it.
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            Level level = entity.m_9236_();
            int mode = instance.getMode();
            int heldTicks = 1;
            switch (mode) {
                case 1:
                    this.useBlueEye(instance, entity);
                    break;
                case 2:
                    this.useTotalFocus(instance, entity);
                    break;
                case 3:
                    // heldTicks is fixed at 1 for this call.
                    this.useGasterBlaster(instance, entity, heldTicks);
                    break;
                case 4:
                    // Mode 4 fires only while the skill is toggled, which useGasterBlasters checks
                    // itself; any other mode value does nothing.
                    this.useGasterBlasters(instance, entity);
            }

        }
    }

    @Override
    public void onHeld(ManasSkillInstance instance, LivingEntity entity) {
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            int mode = instance.getMode();
            CompoundTag tag = instance.getOrCreateTag();
            int heldTicks = tag.m_128451_("heldTicks");
        }
    }

    public void useBlueEye(ManasSkillInstance instance, LivingEntity entity) {
        // Re-checks for mode 1, so a call made while the instance is in another mode does nothing.
        if (instance.getMode() == 1) {
            // Looks for a living entity the user is targeting within 20 blocks; nothing happens
            // without one.
            LivingEntity target = (LivingEntity)SkillHelper.getTargetingEntity(LivingEntity.class, entity, (double)20.0F, (double)0.0F, false);
            if (target != null) {
                if (target instanceof Player) {
                    Player player = (Player)target;
                    // Players whose abilities flag f_35934_ is set are left alone.
                    if (player.m_150110_().f_35934_) {
                        return;
                    }
                }

                // This is a two-step attack: a target not yet under OPPRESSION is marked first,
                // and a marked target is struck on the next press.
                if (target.m_21023_((MobEffect)TensuraMobEffects.OPPRESSION.get())) {
                    // The 700 check runs before mastery, cooldown and damage, so a failed check
                    // leaves everything unchanged.
                    if (SkillHelper.outOfMagicule(entity, (double)700.0F)) {
                        return;
                    }

                    instance.addMasteryPoint(entity);
                    instance.setCoolDown(instance.isMastered(entity) ? 1 : 5);
                    entity.m_21011_(InteractionHand.MAIN_HAND, true);
                    // Deals 250 damage when mastered and 125 otherwise, through an oppression
                    // damage source wrapped by sourceWithMP, after the cooldown of 1 or 5 set
                    // above.
                    target.m_6469_((DamageSource)sourceWithMP(TensuraDamageSources.oppression(entity), entity, instance), instance.isMastered(entity) ? 250.0F : 125.0F);
                    entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.f_175830_, (double)1.0F);
                } else {
                    if (SkillHelper.outOfMagicule(entity, (double)300.0F)) {
                        return;
                    }

                    instance.addMasteryPoint(entity);
                    entity.m_21011_(InteractionHand.MAIN_HAND, true);
                    DamageSourceHelper.markHurt(target, entity);
                    // After the 300 check, marks the target with OPPRESSION for 600 ticks at
                    // amplifier 0, which arms the strike branch for the next press.
                    SkillHelper.checkThenAddEffectSource(target, entity, (MobEffect)TensuraMobEffects.OPPRESSION.get(), 600, 0, false, false, false, true);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.YELLOW_LIGHTNING_SPARK.get(), (double)1.0F);
                    entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_12049_, SoundSource.PLAYERS, 1.0F, 1.0F);
                }

            }
        }
    }

    public void useTotalFocus(ManasSkillInstance instance, LivingEntity entity) {
        // Only players have the skill capability used here, so other entities get nothing.
        if (entity instanceof Player) {
            Player player = (Player)entity;
            TensuraSkillCapability.getFrom(player).ifPresent((capability) -> {
                ITensuraSkillCapability cap = capability;
                // When m_6047_ is true, the press cycles the analysis mode from 1 to 2 to 0 and
                // back to 1, and any other stored value also goes to 1. An action-bar message
                // names the new mode.
                if (player.m_6047_()) {
                    int mode = cap.getAnalysisMode();
                    switch (mode) {
                        case 1:
                            cap.setAnalysisMode(2);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.block").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLUE)), true);
                            break;
                        case 2:
                            cap.setAnalysisMode(0);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.both").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLUE)), true);
                            break;
                        default:
                            cap.setAnalysisMode(1);
                            player.m_5661_(Component.m_237115_("tensura.skill.analytical.analyzing_mode.entity").m_6270_(Style.f_131099_.m_131140_(ChatFormatting.BLUE)), true);
                    }

                    player.m_6330_(SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    // Each branch syncs the capability after changing it.
                    TensuraSkillCapability.sync(player);
                } else {
                    // The desired level is 99999 when mastered and 9999 otherwise. Pressing while
                    // already at that level drops it to 0, which switches the analysis off.
                    int level = instance.isMastered(entity) ? 99999 : 9999;
                    if (cap.getAnalysisLevel() != level) {
                        cap.setAnalysisLevel(level);
                        // The distance is 60 when mastered and 40 otherwise, and it is set only
                        // when analysis is turned on; turning it off leaves the distance as it
                        // was.
                        cap.setAnalysisDistance(instance.isMastered(entity) ? 60 : 40);
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    } else {
                        cap.setAnalysisLevel(0);
                        entity.m_9236_().m_6263_((Player)null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.0F, 1.0F);
                    }

                    TensuraSkillCapability.sync(player);
                }
            });
        }
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            Player player = (Player)entity;
            // Ticking needs a level of at least 9999 and a distance of at least 40, the lowest
            // values useTotalFocus sets, so setting the level to 0 stops onTick. Non-players never
            // tick.
            return TensuraSkillCapability.getAnalysisLevel(player) >= 9999 && TensuraSkillCapability.getAnalysisDistance(player) >= 40;
        } else {
            return false;
        }
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player) {
            Player player = (Player)entity;
            double distance = (double) TensuraSkillCapability.getAnalysisDistance(player);
            // The tick counts as a success when some entity is targeted within the analysis
            // distance.
            boolean success = SkillHelper.getTargetingEntity(entity, distance, false, true) != null;
            // Otherwise it succeeds when the block state at the player's view-ray hit position,
            // traced up to the same distance, fails the m_60795_ check.
            success = success || !entity.m_9236_().m_8055_(SkillHelper.getPlayerPOVHitResult(player.f_19853_, player, ClipContext.Fluid.NONE, ClipContext.Block.OUTLINE, distance).m_82425_()).m_60795_();
            if (success) {
                CompoundTag tag = instance.getOrCreateTag();
                int time = tag.m_128451_("activatedTimes");
                // Shares "activatedTimes" with onBeingDamaged, so counts 0, 6, 12 and so on earn
                // mastery.
                if (time % 6 == 0) {
                    this.addMasteryPoint(instance, entity);
                }

                tag.m_128405_("activatedTimes", time + 1);
            }
        }
    }

    /**
     * Spawns one beam at the eye position aimed at the point 10 blocks along the normalized look
     * direction. The beam does not follow its owner, lives 20 ticks with range 10 and size 0.75,
     * deals 150 damage, and carries auraCost as its MP cost.
     */
    public void useGasterBlaster(ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        Level level = entity.f_19853_;
        double required = (double)this.magiculeCost(entity, instance);
        float duration = (float)(instance.isMastered(entity) ? 100 : 50);
        Vec3 look = entity.m_20154_().m_82541_();
        Vec3 eyePos = entity.m_20299_(1.0F);
        Vec3 targetPos = eyePos.m_82549_(look.m_82490_((double)10.0F));
        GasterRayProjectile beam = new GasterRayProjectile(level, entity);
        beam.setFollowingOwner(false);
        beam.setLife(20);
        beam.setSize(0.75F);
        beam.setRange(10.0F);
        beam.setSkill(instance);
        beam.m_146884_(eyePos);
        beam.setTargetPos(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        beam.setDamage(150.0F);
        beam.setMpCost((double)this.auraCost(entity, instance));
        level.m_7967_(beam);
        TensuraParticleHelper.addServerParticlesAroundSelf(beam, ParticleTypes.f_175830_, (double)1.0F);
    }

    public void useGasterBlasters(ManasSkillInstance instance, LivingEntity entity) {
        // Does nothing while the skill is toggled off.
        if (!instance.isToggled()) return;

        double required = (double) this.magiculeCost(entity, instance) * 2;
        Vec3 eyePos = entity.m_20299_(1.0F);
        Vec3 lookDir = entity.m_20154_().m_82541_();
        // The ring's center is 10 blocks along the normalized look direction from the eye.
        Vec3 targetCenter = eyePos.m_82549_(lookDir.m_82490_(10.0));

        int totalBeams = 12;
        double radius = 4.0;

        // Beams spawn on a horizontal ring around the target point and all aim at its center
        for (int i = 0; i < totalBeams; i++) {
            // Angles step by 2π/12, which is 30 degrees: i = 0 spawns at center + (4, 0, 0), i = 3
            // at about (0, 0, 4), and i = 6 at about (-4, 0, 0), so all twelve beams converge on
            // the center.
            double angle = 2 * Math.PI / totalBeams * i;
            double offsetX = Math.cos(angle) * radius;
            double offsetZ = Math.sin(angle) * radius;

            Vec3 spawnPos = targetCenter.m_82520_(offsetX, 0, offsetZ);

            spawnGasterBeam(instance, entity, spawnPos, targetCenter, 150.0);
        }
    }

    /**
     * Builds a beam with the same life, size, range, skill and MP cost as useGasterBlaster's, but
     * with the given origin and target and damage set to 225; each call adds one entity to the
     * level.
     */
    private void spawnGasterBeam(ManasSkillInstance instance, LivingEntity entity, Vec3 origin, Vec3 targetPos, double damage) {
        Level level = entity.f_19853_;
        GasterRayProjectile beam = new GasterRayProjectile(level, entity);

        beam.setFollowingOwner(false);
        beam.setLife(20);
        beam.setSize(0.75F);
        beam.setRange(10.0F);
        beam.setSkill(instance);
        beam.m_146884_(origin);
        beam.setTargetPos(targetPos.f_82479_, targetPos.f_82480_, targetPos.f_82481_);
        beam.setDamage(225.0F);
        beam.setMpCost((double) this.auraCost(entity, instance));

        level.m_7967_(beam);
        TensuraParticleHelper.addServerParticlesAroundSelf(beam, ParticleTypes.f_175830_, (double)1.0F);
    }
}
