/*
 * Defines a unique skill that only characters of the listed demon races can toggle, built from the
 * player's soul points and hit timing. Toggling on reads the current soul count once, adds four
 * flat attribute modifiers under one shared UUID and grants a timed effect, while toggling off
 * removes both. While toggled, incoming attacks and projectiles can be cancelled by a random
 * dodge. Repeated player hits build an in-memory damage bonus per player, and spiritual-magic
 * damage is multiplied at the cost of stored souls. Mastery rises through dodges and
 * spiritual-magic hits.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.manasmods.manascore.api.skills.ManasSkillInstance;
import com.github.manasmods.tensura.ability.SkillUtils;
import com.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import com.github.manasmods.tensura.ability.skill.Skill;
import com.github.manasmods.tensura.capability.race.ITensuraPlayerCapability;
import com.github.manasmods.tensura.capability.race.TensuraPlayerCapability;
import com.github.manasmods.tensura.client.particle.TensuraParticleHelper;
import com.github.manasmods.tensura.race.Race;
import com.github.manasmods.tensura.registry.attribute.TensuraAttributeRegistry;
import com.github.manasmods.tensura.util.damage.TensuraDamageSource;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

public class PuritySkill extends Skill {
    /**
     * One UUID is shared by all four faith modifiers, so each attribute can hold at most one of
     * them, and removal finds it by this UUID alone.
     */
    private static final UUID FAITHSOULS = UUID.fromString("2c915a90-bb0e-11ee-a56c-0242ac120002");
    private static final Set<ResourceLocation> ALLOWED_DEMON_RACES = Set.of(
            NightmareRaces.LOWER_CLASS_DEMON,
            NightmareRaces.MID_CLASS_DEMON,
            NightmareRaces.HIGH_CLASS_DEMON,
            NightmareRaces.ROYAL_DEMON,
            NightmareRaces.DEMON_PRINCE,
            NightmareRaces.DEMON_KNIGHT,
            NightmareRaces.KNIGHT_BLACK,
            NightmareRaces.TEN_COMMANDMENT,
            NightmareRaces.DEMON_KING
    );

    /**
     * Keyed by player UUID and held only in this skill object's memory; entries are never removed,
     * only reset on a later hit.
     */
    private final Map<UUID, BonusTracker> bonusMap = new HashMap<>();

    public PuritySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return new ResourceLocation("trnightmare", "textures/skill/purity.png");
    }

    @Override
    public double learningCost() {
        return 1000;
    }

    @Override
    public int getMaxMastery() {
        return 1000;
    }

    @Override
    public double getObtainingEpCost() {
        return 1_000_000_000;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        Race race = TensuraPlayerCapability.getRace(entity);
        return race != null && ALLOWED_DEMON_RACES.contains(race.getRegistryName());
    }

    /**
     * Requires instance.getSkill() to be a PuritySkill, or the cast throws. The off branch passes
     * the same effect constant that applyOrRefreshResistance grants.
     */
    public static void onToggleOn(ManasSkillInstance instance, LivingEntity entity, boolean toggleOn) {
        PuritySkill skill = (PuritySkill) instance.getSkill();
        if (toggleOn) {
            skill.applyFaithModifiers(entity);
            applyOrRefreshResistance(instance, entity);
        } else {
            skill.removeFaithModifiers(entity);
            entity.m_21195_(MobEffects.f_19606_);
        }
    }

    public static void applyOrRefreshResistance(ManasSkillInstance instance, LivingEntity entity) {
        // Amplifier 1 needs mastery of at least 1000, which equals getMaxMastery, so only fully
        // mastered skills get the stronger level.
        int amplifier = instance.getMastery() >= 1000 ? 1 : 0;
        // Duration is 80 ticks, about four seconds, so callers must reapply it to keep the effect
        // running.
        entity.m_7292_(new MobEffectInstance(MobEffects.f_19606_, 80, amplifier, false, false, true));
    }

    @Override
    public void onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingHurtEvent event) {
        if (attacker instanceof Player player) {
            UUID uuid = player.m_20148_();
            long now = System.currentTimeMillis();

            // The stacking bonus resets after 30 seconds without a hit
            BonusTracker tracker = bonusMap.getOrDefault(uuid, new BonusTracker(0.0f, now));
            if (now - tracker.lastHitTime > 30000L) {
                tracker.bonusAmount = 0.0f;
            }

            // The bonus grows linearly: hits within 30 seconds of each other add 5.5, 11 and then
            // 16.5 to successive hits' damage.
            tracker.bonusAmount += 5.5f;
            tracker.lastHitTime = now;
            bonusMap.put(uuid, tracker);

            event.setAmount(event.getAmount() + tracker.bonusAmount);
            player.m_6330_(SoundEvents.f_12316_, SoundSource.PLAYERS, 1.0F, 1.0F);
            return;
        }
    }

    @Override
    public void onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingHurtEvent event) {
        if (isInSlot(entity)) {
            if (entity instanceof Player player) {
                DamageSource source = event.getSource();
                float damage = event.getAmount();
                // The stored value is scaled by ten, so a stored 0.5 becomes 5 and is then used as
                // a percentage.
                float soulPercent = instance.getOrCreateTag().m_128457_("soulPercent") * 10.0F;

                if (source instanceof TensuraDamageSource tensuraDamageSource && tensuraDamageSource.getSkill() != null && tensuraDamageSource.getSkill().getSkill() instanceof SpiritualMagic) {
                    // The boost is damage times (soulPercent + 1500) percent; with damage 10 and
                    // soulPercent 5 it is 10 × 1505 / 100 = 150.5, giving 160.5 in total.
                    float boost = (damage * (soulPercent + 1500.0F)) / 100.0F;
                    event.setAmount(damage + boost);
                    // Spiritual magic boosts consume part of the player's souls
                    TensuraPlayerCapability.getFrom(player).ifPresent(capability -> {
                        ITensuraPlayerCapability cap = capability;
                        int soul = cap.getSoulPoints();
                        // Removes soulPercent percent of current souls, truncated: 20000 souls at
                        // 5 percent lose 1000. At soulPercent 0 nothing is taken, yet mastery is
                        // still added.
                        int reduction = (int) (soul * (soulPercent / 100.0F));
                        cap.setSoulPoints(soul - reduction);
                        addMasteryPoint(instance, entity);
                    });

                }
            }
        }
    }

    @Override
    public void onBeingDamaged(ManasSkillInstance instance, LivingAttackEvent event) {
        if (instance.isToggled() && !event.isCanceled()) {
            DamageSource source = event.getSource();
            LivingEntity entity = event.getEntity();
            // Both source flags must be false and a random roll with bound 5 must equal 1 before
            // the attack is dodged.
            if (!source.m_19378_() && !source.m_19387_() && entity.m_217043_().m_188503_(5) == 1) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123766_, 1.0D);
                entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                // The attack is cancelled whether or not the dodge can be negated; that check only
                // gates mastery below.
                event.setCanceled(true);
                if (!SkillUtils.canNegateDodge(entity, source)) {
                    CompoundTag skillTag = instance.getOrCreateTag();
                    int times = skillTag.m_128451_("activatedTimes");
                    // Mastery is granted on counts 0, 6, 12 and so on, so the first counted dodge
                    // and every sixth one after it give a point.
                    if (times % 6 == 0) {
                        addMasteryPoint(instance, entity);
                    }

                    skillTag.m_128405_("activatedTimes", times + 1);
                }
            }
        }
    }

    @Override
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, ProjectileImpactEvent event) {
        // Projectile dodges use the same roll as melee dodges but never add mastery or touch
        // activatedTimes.
        if (instance.isToggled() && !SkillUtils.isProjectileAlwaysHit(event.getProjectile())) {
            if (entity.m_217043_().m_188503_(5) == 1) {
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.f_123766_, 1.0D);
                entity.f_19853_.m_5594_(null, entity.m_20183_(), SoundEvents.f_12318_, SoundSource.PLAYERS, 2.0F, 1.0F);
                event.setCanceled(true);
            }
        }
    }

    /**
     * Returns whole thousands of soul points through integer division, so 2,500,000 points yield
     * 2500. Non-players and players without the capability yield 0.
     */
    public int getSouls(LivingEntity entity) {
        if (entity instanceof Player player) {
            return TensuraPlayerCapability.getFrom(player)
                    .map(capability -> {
                        ITensuraPlayerCapability cap = capability;
                        return cap.getSoulPoints() / 1000;
                    })
                    .orElse(0);
        }
        return 0;
    }

    /**
     * Values are fixed at the soul count read here, because addModifier skips attributes that
     * already carry the UUID instead of updating them.
     */
    public void applyFaithModifiers(LivingEntity entity) {
        double souls = getSouls(entity);
        addModifier(entity, Attributes.f_22281_, "FAITHAttack", getAttack(souls));
        addModifier(entity, Attributes.f_22284_, "FAITHArmor", getArmor(souls));
        addModifier(entity, Attributes.f_22280_, "FAITHSpeed", getSpeed(souls));
        addModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get(), "FAITHShp", getShp(souls));
    }

    public void removeFaithModifiers(LivingEntity entity) {
        removeModifier(entity, Attributes.f_22281_);
        removeModifier(entity, Attributes.f_22284_);
        removeModifier(entity, Attributes.f_22280_);
        removeModifier(entity, TensuraAttributeRegistry.MAX_SPIRITUAL_HEALTH.get());
    }

    private void addModifier(LivingEntity entity, Attribute attr, String name, double value) {
        AttributeInstance inst = entity.m_21051_(attr);
        // A missing attribute instance or an existing FAITHSOULS modifier both make this a no-op,
        // so repeated toggles do not stack.
        if (inst != null && inst.m_22111_(FAITHSOULS) == null) {
            inst.m_22125_(new AttributeModifier(FAITHSOULS, name, value, AttributeModifier.Operation.ADDITION));
        }
    }

    private void removeModifier(LivingEntity entity, Attribute attr) {
        AttributeInstance inst = entity.m_21051_(attr);
        if (inst != null && inst.m_22111_(FAITHSOULS) != null) {
            inst.m_22127_(FAITHSOULS);
        }
    }

    public static double getAttack(double souls) {
        // Below 5000 souls the bonus is souls / 250, so 4999 gives about 20, and at 5000 it
        // becomes a flat 200.
        return souls >= 5000 ? 200 : (souls / 250.0D);
    }

    public static double getArmor(double souls) {
        // Division is done in double because souls is a double: 499 souls give 2.495, and 500 or
        // more give 250.
        return souls >= 500 ? 250 : (souls / 200);
    }

    public static double getSpeed(double souls) {
        // The chosen value is divided by 20: 50 or more souls give 0.5, while 40 souls give 40 /
        // 500 / 20 = 0.004.
        return (souls >= 50 ? 10 : (souls / 500.0D)) / 20.0D;
    }

    public static double getShp(double souls) {
        // Grants half the soul count as maximum spiritual health, so 49999 gives 24999.5, and
        // 50000 or more give 25000.
        return souls >= 50000 ? 25000 : (souls / 2);
    }

    /**
     * This is a mutable holder: onTouchEntity changes its fields in place and then stores it back
     * into bonusMap.
     */
    private static class BonusTracker {
        float bonusAmount;
        long lastHitTime;

        BonusTracker(float bonus, long time) {
            this.bonusAmount = bonus;
            this.lastHitTime = time;
        }
    }
}
