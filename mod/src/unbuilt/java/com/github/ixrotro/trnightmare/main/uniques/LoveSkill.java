/*
 * Runs a two-mode unique skill that boosts spiritual-magic damage, counters attacks and magic
 * projectiles, burns targets on physical hits and drains nearby souls while held. Mode 1 is the
 * counter: onBeingDamaged and onProjectileHit each gate on an overload of hasFullCounter, cancel
 * the incoming event, strike back and set a short cooldown that the next check reads. Mode 2 works
 * in onHeld, which scans the surroundings on every call and deals soul damage to targets that are
 * weak, low in EP, or deep in Fear or Insanity. onDamageEntity and onTouchEntity do not check the
 * mode.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillHelper;
import com.github.manasmods.tensura.ability.TensuraSkillInstance;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.ability.skill.extra.ThoughtAccelerationSkill;
import com.github.manasmods.tensura.capability.ep.TensuraEPCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.entity.magic.TensuraProjectile;
import com.github.manasmods.tensura.registry.effects.TensuraMobEffects;
import com.github.manasmods.tensura.registry.particle.TensuraParticles;
import com.github.manasmods.tensura.util.damage.DamageSourceHelper;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;
import com.github.manasmods.tensura.util.damage.TensuraDamageSources;

import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownPotion;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class LoveSkill extends Skill {
    private boolean isLoveActive = false;

    private static final ThreadLocal<Boolean> isProcessing = ThreadLocal.withInitial(() -> false);

    public LoveSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare","textures/skill/love.png");
    }

    @Override
    public double getObtainingEpCost() {
        // The float literal 1e9 is exactly representable, so widening it gives exactly
        // 1,000,000,000.
        return (double)1e9F;
    }

    public boolean canBeToggled(ManasSkillInstance skill, LivingEntity livingEntity) {
        return skill.getMastery() >= 0;
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // On and off pass the same acceleration value with true and false, so the pair must stay
        // symmetric for the bonus to be removed.
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, true);
        isLoveActive = true;
    }

    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        ThoughtAccelerationSkill.onToggle(instance, entity, HeavenlyKingSkill.ACCELERATION, false);
        isLoveActive = false;
    }

    public int modes(){ return 2;}

    public int nextMode(LivingEntity entity, TensuraSkillInstance instance, boolean sneaking) {
        // Both branches just flip between 1 and 2, so sneaking matters only for other modes, which
        // go to 1 when sneaking and 2 otherwise.
        return sneaking ? (instance.getMode() == 1 ? 2 : 1) : (instance.getMode() == 2 ? 1 : 2);
    }

    public Component getModeName(int modeNum) {
        MutableComponent component;
        switch (modeNum) {
            case 1 -> component = Component.m_237115_("trnightmare.skill.mode.love.counter");
            case 2 -> component = Component.m_237115_("trnightmare.skill.mode.love.soul");
            default -> component = Component.m_237119_();
        }

        return component;
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        // Needs the skill in a slot and a player damager, and boosts only a Tensura source whose
        // skill is spiritual magic; a failed check returns without change.
        if(isInSlot(entity) && entity instanceof Player player) {
            float damage = event.getAmount();
            // The stored value is scaled by 4, so a stored 2.5 becomes 10.
            float soulPercent = instance.getOrCreateTag().m_128457_("soulPercent") * 4;

            DamageSource damageSource = event.getSource();
            if (damageSource instanceof TensuraDamageSource source) {
                if (source.getSkill() != null) {
                    if ((source.getSkill().getSkill()) instanceof SpiritualMagic) {
                        // With soulPercent 10 and a 20-damage hit, the amount becomes 20 + 20 × 20
                        // / 100 = 24.
                        event.setAmount(damage + damage * (soulPercent + 10.0F) / 100.0F);
                        TensuraPlayerCapability.getFrom(player).ifPresent(given -> {
                            int soulPoints = given.getSoulPoints();
                            // The cost truncates toward zero: 1000 soul points at soulPercent 10
                            // lose 100, leaving 900. Mastery is awarded only when the capability
                            // is present.
                            int reduceBy = (int) (soulPoints * (soulPercent / 100.0F));
                            given.setSoulPoints(soulPoints - reduceBy);
                            this.addMasteryPoint(instance, entity);
                        });
                    }
                }

            }
        }
    }

    /**
     * The outer check covers toggle and mode; hasFullCounter adds the cooldown and living-source
     * tests.
     */
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        LivingEntity entity = event.getEntity();
        DamageSource source = event.getSource();
        int mode = instance.getMode();
        if (instance.isToggled() && mode == 1) {
            if (!hasFullCounter(instance, entity, source)) return;

            Entity trueSource = source.m_7639_();
            if (!(trueSource instanceof LivingEntity)) return;
            LivingEntity attacker = (LivingEntity) trueSource;
            // Without this, a self-inflicted hit would be cancelled and reflected back onto the
            // user.
            if (attacker == entity) return;  // Don't counter self

            event.setCanceled(true);  // Cancel the incoming attack

            // Each debuff rolls on its own, four at 50% and anti-skill at 5%, so all of the first
            // four miss with probability 1/16.
            RandomSource random = entity.m_217043_();

            // Randomly apply debuffs to the attacker
            if (random.m_188501_() < 0.5F) applyStackingEffect(attacker, (MobEffect) TensuraMobEffects.INSANITY.get());
            if (random.m_188501_() < 0.5F) applyStackingEffect(attacker, (MobEffect) TensuraMobEffects.FEAR.get());
            if (random.m_188501_() < 0.5F) applyStackingEffect(attacker, (MobEffect) TensuraMobEffects.FRAGILITY.get());
            if (random.m_188501_() < 0.5F) applyStackingEffect(attacker, (MobEffect) TensuraMobEffects.PARALYSIS.get());
            if (random.m_188501_() < 0.05F) applyStackingEffect(attacker, (MobEffect) TensuraMobEffects.ANTI_SKILL.get());

            // Play counter sound effect
            entity.f_19853_.m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
            entity.m_21011_(InteractionHand.MAIN_HAND, true);

            // Spawn particles
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticles.YELLOW_LIGHTNING_SPARK.get());

            // Apply reflective damage
            float reflectedDamage = event.getAmount() * (instance.isMastered(entity) ? 1.5F : 1.0F);
            // Returns the original amount, raised by half when mastered: a 12-damage hit comes
            // back as 12, or 18. The cooldown of 10 set next makes hasFullCounter refuse counters
            // until it ends.
            attacker.m_6469_(DamageSourceHelper.turnTensura(source, entity), reflectedDamage);

            // Set cooldown
            instance.setCoolDown(10);
        }
    }

    /**
     * Direct-attack overload: requires no cooldown, the toggle, a living true source and mode 1.
     */
    public static boolean hasFullCounter(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        if (!instance.onCoolDown() && instance.isToggled()) {
            if (!(source.m_7639_() instanceof LivingEntity)) {
                return false;
            } else {
                return instance.getMode() == 1;
            }
        } else {
            return false;
        }
    }

    /**
     * When m_21124_ returns null the amplifier starts at 0, otherwise it is the current one plus
     * 1, and the duration resets to 120; three counters while active give amplifier 2.
     */
    private void applyStackingEffect(LivingEntity target, MobEffect effect) {
        MobEffectInstance current = target.m_21124_(effect);
        int amplifier = current != null ? current.m_19564_() + 1 : 0;
        target.m_7292_(new MobEffectInstance(effect, 120, amplifier));  // 6 seconds duration, stacking amplifier
    }

    /**
     * Projectile overload with no source test: magic means the lowercased type string contains
     * "magic", the m_19880_ collection contains "magic", or a thrown potion.
     */
    public static boolean hasFullCounter(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        if (instance.onCoolDown()) return false;
        Projectile projectile = event.getProjectile();
        boolean isMagic = projectile.m_6095_().toString().toLowerCase().contains("magic")
                || projectile.m_19880_().contains("magic")
                || projectile instanceof ThrownPotion;
        return isMagic && instance.getMode() == 1 && instance.isToggled();
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent e) {
        if (hasFullCounter(instance, entity, e)) {
            Projectile projectile = e.getProjectile();
            Vec3 location = e.getRayTraceResult().m_82450_();
            projectile.m_146884_(location);  // Set projectile position to hit location

            // A velocity of (0.5, 0, -1) becomes (-2, 0, 4).
            Vec3 reverse = projectile.m_20184_().m_82548_().m_82490_(4.0D);  // Reverse the velocity and scale it by 4
            projectile.m_20256_(reverse);
            projectile.m_5602_(entity);  // Set the shooter of the projectile to 'entity'

            // Increase projectile damage if it's a TensuraProjectile
            if (projectile instanceof TensuraProjectile) {
                TensuraProjectile tensuraProjectile = (TensuraProjectile) projectile;
                // A damage of 8 becomes 16, or 32 once mastered.
                float multiplier = instance.isMastered(entity) ? 4.0F : 2.0F;
                tensuraProjectile.setDamage(tensuraProjectile.getDamage() * multiplier);  // Apply the damage multiplier
            }

            // Cancel the projectile event
            e.setCanceled(true);

            // Set cooldown and remove attribute modifiers
            instance.setCoolDown(5);
            // The cooldown of 5 set just before makes hasFullCounter refuse the next projectile
            // until it ends.
            this.removeHeldAttributeModifiers(instance, entity);

            // Particle effects
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticles.YELLOW_LIGHTNING_SPARK.get());
            TensuraParticleHelper.spawnServerParticles(entity.f_19853_, (ParticleOptions) TensuraParticles.YELLOW_LIGHTNING_SPARK.get(),
                    entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), 55, 0.08D, 0.08D, 0.08D, 0.5D, true);

            // Swing arm and play sound
            entity.m_21011_(InteractionHand.MAIN_HAND, true);
            entity.m_9236_().m_6263_(null, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), SoundEvents.f_11862_, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /**
     * The magicule check runs when heldTicks is a multiple of 20, including 0, and ends the hold
     * on failure; mastery comes at multiples of 60 above zero, e.g. 60 and 120.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks) {
        int mode = instance.getMode();

        // Check for magicule usage every 20 ticks
        if (heldTicks % 20 == 0 && SkillHelper.outOfMagicule(living, (ManasSkillInstance)instance)) {
            return false;
        }

        // Award mastery points every 60 ticks
        if (heldTicks % 60 == 0 && heldTicks > 0) {
            this.addMasteryPoint(instance, living);
        }

        // Play sound effect for holding the skill
        living.m_9236_().m_6263_(null, living.m_20185_(), living.m_20186_(), living.m_20189_(), SoundEvents.f_12404_, SoundSource.PLAYERS, 1.0F, 1.0F);
        TensuraParticleHelper.addServerParticlesAroundSelf(living, (ParticleOptions)TensuraParticles.SOUL.get(), (double)1.0F);

        // Fetch nearby entities within a 15-block radius
        List<LivingEntity> targets = living.m_9236_().m_6443_(LivingEntity.class, living.m_20191_().m_82400_(15.0), (e) -> e.m_6084_() && !e.m_7307_(living) && e != living);
        double ownerEP = TensuraEPCapability.getEP(living);

        // Iterate through nearby entities
        for(LivingEntity target : targets) {
            // If targeting an invulnerable player, skip logic for that entity
            if (target instanceof Player) {
                Player p = (Player)target;
                // Such players are skipped before the mode and cooldown checks, so they never end
                // the hold.
                if (p.m_150110_().f_35934_) {
                    continue;
                }
            }

            // Mode 1: Counter mode, stop holding
            if (mode == 1) {
                return false;
            }

            // If skill is on cooldown, stop holding
            if (instance.onCoolDown()) {
                return false;
            }

            // If the user is a player, stop their flight and keep holding
            if (living instanceof Player) {
                Player player = (Player)living;
                // After the first target the flag is already false, so m_6885_ runs at most once
                // per call.
                if (player.m_150110_().f_35935_) {
                    player.m_150110_().f_35935_ = false;
                    player.m_6885_();
                }
            }

            // Mode 2: will consume target's soul if certain conditions are met
            if (mode == 2) {
                // Check the status effects of the target (Fear, Insanity)
                MobEffectInstance fear = target.m_21124_((MobEffect)TensuraMobEffects.FEAR.get());
                MobEffectInstance insanity = target.m_21124_((MobEffect)TensuraMobEffects.INSANITY.get());

                // Condition for soul consumption: less than 10% health, less than 10% of the owner's EP, or Fear/Insanity at level 2 or higher
                boolean shouldConsume = target.m_21223_() < target.m_21233_() * 0.1 ||
                        TensuraEPCapability.getEP(target) < ownerEP * 0.1 ||
                        fear != null && fear.m_19564_() >= 2 ||
                        insanity != null && insanity.m_19564_() >= 2;

                // If conditions are met, apply damage and soul effects
                if (shouldConsume) {
                    // Deals ten times the maximum health, e.g. 2000 to a 200-max target, and
                    // repeats on each later call while the target still qualifies.
                    target.m_6469_(this.sourceWithMP(TensuraDamageSources.soulConsume(living), living, instance), target.m_21233_() * 10.0F);
                    TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticles.SOUL.get(), (double)1.0F);
                }
            }
        }

        return true;
    }

    /**
     * Runs in both modes; only physical hits or hits whose direct source is an AbstractArrow get
     * through.
     */
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (!instance.isToggled()) return;

        // Check if the attacker has enough magicule to perform the attack
        if (SkillHelper.outOfMagicule(attacker, (double)5.0F)) return;

        // Check if the damage source is from a physical attack
        if (!DamageSourceHelper.isPhysicalAttack(event.getSource()) &&
                !(event.getSource().m_7640_() instanceof AbstractArrow))
            return;

        LivingEntity target = event.getEntity();
        // Black Burn gets duration 200 and amplifier 1 when mastered, else 0; players apply it
        // through addEffectWithSource, other attackers directly.
        int level = instance.isMastered(attacker) ? 1 : 0;  // Set level based on mastery

        if (attacker instanceof Player) {
            Player player = (Player) attacker;
            SkillHelper.addEffectWithSource(
                    target, player, (MobEffect) TensuraMobEffects.BLACK_BURN.get(), 200, level
            );
        } else {
            target.m_7292_(
                    new MobEffectInstance((MobEffect) TensuraMobEffects.BLACK_BURN.get(), 200, level, false, false, false)
            );
        }

        // Play sound at the attacker and spawn particles on the target
        attacker.f_19853_.m_6263_(null, attacker.m_20185_(), attacker.m_20186_(), attacker.m_20189_(), SoundEvents.f_11705_, SoundSource.PLAYERS, 1.0F, 1.0F);

        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticles.PLASMA_FIRE.get(), 1.0);
    }
}
