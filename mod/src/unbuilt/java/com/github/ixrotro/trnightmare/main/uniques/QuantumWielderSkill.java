/*
 * Defines a unique skill with two behaviours. While it is toggled on, it adds spatial damage to
 * the holder's physical or arrow hits and multiplies damage events of five elemental kinds by
 * four. While it is held, it casts one of two area attacks chosen by the mode: mode 1 is a 5-block
 * heat storm, and mode 2 pulls everything in a 10-block box toward the caster, damages it and
 * spawns a mist. Both casts check magicules every so many ticks and add mastery at fixed
 * intervals. Two static helpers scale learning and mastery gains for entities that hold the
 * QUANTUM unique skill.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.UniqueSkills;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.config.TensuraConfig;
import com.github.manasmods.tensura.entity.magic.breath.BreathEntity;
import com.github.manasmods.tensura.network.TensuraNetwork;
import com.github.manasmods.tensura.network.play2client.RequestFxSpawningPacket;
import com.github.manasmods.tensura.registry.entity.TensuraEntityTypes;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.network.PacketDistributor;

/**
 * The framework calls these override hooks; the toggle state gates onTouchEntity and
 * onDamageEntity, and the mode picks the cast in onHeld.
 */
public class QuantumWielderSkill extends Skill {

    /**
     * A plain field on the skill object, set by onToggleOn and cleared by onToggleOff; it is not
     * stored in the ManasSkillInstance.
     */
    private boolean isHorizonEventActive = false;

    public QuantumWielderSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/quantum_wielder.png");
    }

    @Override
    public double learningCost() {
        return 2500;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public double getObtainingEpCost() {
        return 30_000_000;
    }

    @Override
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (!instance.isToggled()) return;

        // No bonus hit when the attacker cannot cover 5 magicules.
        if (SkillHelper.outOfMagicule(attacker, 5.0))
            return;

        // Only physical attacks or hits whose direct source is an arrow trigger the extra spatial
        // damage.
        if (!(DamageSourceHelper.isPhysicalAttack(event.getSource())
                || event.getSource().m_7640_() instanceof AbstractArrow))
            return;

        LivingEntity target = event.getEntity();

        // Only 0 or 1, used purely as a multiplier for the bonus damage below.
        int level = instance.isMastered(attacker) ? 1 : 0;
        // The 5.0 passed here equals the 5-magicule check above; the source is built for every
        // qualifying hit.
        DamageSource spatialSource = TensuraDamageSources.elementalAttack("tensura.space_attack", attacker, 5.0, instance, true);

        // 8 damage, or 10 once mastered.
        target.m_6469_(spatialSource, 8.0F + (level * 2));
        attacker.m_9236_().m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(),
                SoundEvents.f_11890_, SoundSource.PLAYERS, 1.0F, 1.0F);
        // This cast assumes the server side; on a client level it throws ClassCastException.
        ServerLevel level2 = (ServerLevel) attacker.f_19853_;
        level2.m_8767_(ParticleTypes.f_123789_,
                target.m_20185_(), target.m_20186_() + target.m_20206_() / 2.0D, target.m_20189_(),
                10, 0.1, 0.1, 0.1, 0.2);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity living) {
        this.isHorizonEventActive = true;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity living) {
        this.isHorizonEventActive = false;
    }

    public static int getEarningLearnPoint(ManasSkillInstance instance, LivingEntity entity, boolean isMode, int originalPoint) {
        // The random call gets bounds (1, 1) when isMode is true and (1, 4) otherwise, added to
        // the configured bonus; for example, a bonus of 2 and a roll of 1 give 3.
        int point = TensuraConfig.INSTANCE.skillsConfig.bonusLearningGain.get() + entity.m_217043_().m_216339_(1, (isMode ? 1 : 4));
        // Checks the entity, not the passed instance; without QUANTUM the bonus plus roll is
        // returned unchanged and originalPoint is ignored.
        if (SkillUtils.hasSkill(entity, UniqueSkills.QUANTUM.get())) {
            // The multiplier is (50 + originalPoint). With point 3 and originalPoint 2 the result
            // is 156.
            point *= 50 + originalPoint;
        }

        return point;
    }

    public static int getBonusMasteryPoint(ManasSkillInstance instance, LivingEntity entity, int originalPoint) {
        // Starts from the configured mastery bonus alone, with no random term.
        int point = TensuraConfig.INSTANCE.skillsConfig.bonusMasteryGain.get();
        if (SkillUtils.hasSkill(entity, UniqueSkills.QUANTUM.get())) {
            // Same grouping: a bonus of 1 with originalPoint 10 becomes 60.
            point *= 50 + originalPoint;
        }
        return point;
    }

    @Override
    public int modes() {
        // Matches the two cases handled by nextMode, getModeName and onHeld.
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean isReverse) {
        // Only modes 1 and 2 exist, so isReverse makes no difference. Any other value restarts at
        // 1.
        return instance.getMode() == 1 ? 2 : 1;
    }

    @Override
    public Component getModeName(int mode) {
        MutableComponent component = switch (mode){
            case 1 -> Component.m_237115_("trnightmare.skill.mode.qw.cosmic");
            case 2 -> Component.m_237115_("trnightmare.skill.mode.qw.singularity");
            // Unknown modes show an empty name.
            default -> Component.m_237119_();
        };

        return component;
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int tick) {
        // Read once here, so the cast routed below uses the mode as it was at the start of this
        // tick.
        int mode = instance.getMode();

        // Always returns false, whether or not a cast ran.
        if (!SkillHelper.outOfMagicule(entity, instance)) {
            // A mode other than 1 or 2 matches no case, so nothing is cast.
            switch (mode) {
                case 1:
                    castCosmicStorm(instance, entity, tick);
                    break;
                case 2:
                    castSingularPoint(instance, entity, tick);
                    break;
            }
        }

        return false;
    }

    public boolean castCosmicStorm(ManasSkillInstance instance, LivingEntity entity, int tick) {
        // Returns false outside mode 1, so a direct call in another mode does nothing.
        if (instance.getMode() != 1)
            return false;

        // Magicules are checked every 15 ticks, including tick 0.
        if (tick % 15 == 0 && SkillHelper.outOfMagicule(entity, instance))
            return false;

        // Tick 0 is excluded, so the first mastery point comes at tick 100.
        if (tick % 100 == 0 && tick > 0) {
            addMasteryPoint(instance, entity);
        }

        // Used both to grow the search box and as the distance limit, so changing it changes both.
        float radius = 5f;

        // The box is inflated by the radius. The distance filter then drops its corners, leaving a
        // 5-block reach.
        entity.f_19853_.m_45976_(LivingEntity.class, entity.m_20191_().m_82400_(radius))
                .stream()
                .filter(target -> !target.m_7306_(entity)
                        && !target.m_5825_()
                        && target.m_20270_(entity) <= radius)
                .forEach(target -> {
                    // Applied on every held tick, not only on the 15-tick checks.
                    target.m_6469_(
                            sourceWithMP(TensuraDamageSources.heatWave(entity), entity, instance),
                            75f
                    );
                    target.m_20254_(10);
                });

        // Played on every held tick that gets past the magicule check.
        entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(),
                SoundEvents.f_11850_, SoundSource.PLAYERS, 1F, 1F);

        // Sent to the players tracking the caster and to the caster itself, with an offset of (0,
        // 1, 0) from the caster's entity id.
        TensuraNetwork.INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                new RequestFxSpawningPacket(new ResourceLocation("tensura:heat_storm"), entity.m_19879_(), 0.0D, 1.0D, 0.0D, true));
        // True means the storm ran this tick; onHeld ignores the value.
        return true;
    }

    public void castSingularPoint(ManasSkillInstance instance, LivingEntity living, int tick) {
        // Same pattern as the storm, with a 20-tick magicule check and mastery every 60 ticks
        // after tick 0.
        if (tick % 20 == 0 && SkillHelper.outOfMagicule(living, instance))
            return;

        // For example, mastery is added at ticks 60, 120 and 180, but not at tick 0.
        if (tick % 60 == 0 && tick > 0)
            addMasteryPoint(instance, living);

        // Cast to ServerLevel below for particles, with the same server-side assumption as
        // onTouchEntity.
        Level level = living.m_9236_();

        level.m_6263_(null, living.m_20185_(), living.m_20186_(), living.m_20189_(),
                SoundEvents.f_12418_, SoundSource.PLAYERS, 1, 1);

        // Two particle sets around the caster, both with the argument 1D, follow each held tick.
        TensuraParticleHelper.addServerParticlesAroundSelf(living, ParticleTypes.f_123810_, 1D);
        TensuraParticleHelper.addServerParticlesAroundSelf(living, ParticleTypes.f_123765_, 1D);

        ((ServerLevel) level).m_8767_(
                ParticleTypes.f_123789_,
                living.m_20185_(), living.m_20186_() + living.m_20206_() / 2.0D, living.m_20189_(),
                10,
                0.08, 0.08, 0.08,
                0.15
        );

        // No distance filter here, so the full 10-block box counts, corners included.
        List<LivingEntity> targets = level.m_6443_(LivingEntity.class,
                living.m_20191_().m_82400_(10.0),
                entity -> !entity.m_7306_(living) && entity.m_6084_() && !entity.m_7307_(living)
        );

        // When nothing is in range, no damage source is built, and the cost from magiculeCost is
        // never used for it.
        if (!targets.isEmpty()) {
            // Built once per tick and only when there are targets; its cost follows magiculeCost.
            DamageSource damageSource = TensuraDamageSources.elementalAttack("tensura.space_attack", living, magiculeCost(living, instance), instance, true);
            // Pull every target towards the caster
            for (LivingEntity entity : targets) {
                // Normalised then scaled, so every target moves at speed 3 toward the caster
                // whatever its distance.
                Vec3 direction = living.m_20182_().m_82546_(entity.m_20182_()).m_82541_().m_82490_(3.0D);
                entity.m_20256_(direction);
                entity.f_19864_ = true;
                // Lasts 100 ticks at amplifier 0; the three false flags make it non-ambient, with
                // no particles and no icon.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 100, 0, false, false, false));
                // Every target takes 50 from the same source each held tick, after it has been
                // moved.
                entity.m_6469_(damageSource, 50.0F);
            }
        }

        // Spawned on every held tick, whether or not there were targets; the 50.0, 7.0F and 1 are
        // passed through as they are.
        BreathEntity.spawnPredationMist(TensuraEntityTypes.GLUTTONY_MIST.get(), living, instance, 50.0, 7.0F, 1, true);
        // Played at the caster's block position, unlike the earlier sound, which uses exact
        // coordinates.
        level.m_5594_(null, living.m_20183_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingHurtEvent e) {
        // When the skill is untoggled, the event amount is left as it is.
        if (instance.isToggled()) {
            // The five checks are joined by OR, so a source matching several kinds is still
            // multiplied only once; for example, 12 becomes 48.
            if (DamageSourceHelper.isSpatialDamage(e.getSource())
                    || DamageSourceHelper.isLightDamage(e.getSource())
                    || DamageSourceHelper.isCorrosion(e.getSource())
                    || DamageSourceHelper.isCold(e.getSource())
                    || DamageSourceHelper.isHeat(e.getSource()))
                e.setAmount(e.getAmount() * 4);
        }
    }

}
