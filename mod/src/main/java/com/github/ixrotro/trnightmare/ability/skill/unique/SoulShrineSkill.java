/*
 * Implements a unique skill with two modes: "divergent fist" (mode 0) and "simple domain" (mode
 * 1). Every tick it gives the holder a transient +20% multiplier on eleven combat attributes, and
 * onForgetSkill strips that modifier from the same list. When toggled, it blocks configured
 * effects and can trigger a "flash" on direct physical hits, which applies the ZONE effect and
 * multiplies the damage. While the skill sits in a slot, physical hits also deal a separate extra
 * hit gated by cooldown slot 0. Pressing in mode 1 turns the SIMPLE effect on or off; while SIMPLE
 * is active, onBeingDamaged and onTakenDamage give dodges and magic resistance.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.registry.NeoNightmareAttributes;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class SoulShrineSkill extends Skill {

    /**
     * Filled the first time getCfg runs and reused from then on, so every getter returns the same
     * config object.
     */
    private static NightmareUniqueSkillConfig.SoulShrine cfg;
    private static NightmareUniqueSkillConfig.SoulShrine getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.SoulShrine;
        }
        return cfg;
    }

    public SoulShrineSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // The magicule cost of acquiring this skill comes straight from the config.
        return getCfg().mpAcquirement;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/ability/skill/unique/soul_shrine.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // With only two modes, both directions simply flip between 0 and 1, and the reverse flag
        // is ignored.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Any mode other than 0 or 1 costs 0.
        double magiculeCost = 0;

        switch (mode) {
            case 0 ->
                magiculeCost = getCfg().magiculeCostFist;
            case 1 ->
                magiculeCost = getCfg().magiculeCostSimple;
        }
        return magiculeCost;
    }

    /**
     * When the skill is toggled and the incoming effect's registered name is in effectImmunities,
     * the effect is removed and false is returned. For ZONE, the effect's attribute modifiers are
     * applied immediately at its amplifier, and the method then falls through to return true. All
     * other effects return true unchanged.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {

        if (effect.get() != null) {
            if (instance.isToggled() && getCfg().effectImmunities.contains(effect.get().getEffect().getRegisteredName())) {
                entity.removeEffect(effect.get().getEffect());
                return false;
            } else if (effect.get().getEffect() == NightmareMobEffects.ZONE){
                effect.get().getEffect().value().addAttributeModifiers(
                        entity.getAttributes(),
                        effect.get().getAmplifier());
            }
            else {
                return true;
            }
        }

        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "soul_shrine.divergent_fist";
            case 1 -> "soul_shrine.simple_domain";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Applies only under SIMPLE, and only when the direct entity is the attacker itself, such
        // as a melee hit rather than a projectile. nextFloat lies in [0, 1), so about half the
        // hits return true and go through. The rest play a weak-attack sound and return false,
        // unless a Tensura source reports a dodge bypass.
        if (entity.hasEffect(NightmareMobEffects.SIMPLE)) {
            if (source.getDirectEntity() != null && (source.getDirectEntity() == source.getEntity())) {
                if (entity.getRandom().nextFloat() > 0.5f) {
                    return true;
                }
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS,2.0f,1.0f);
                if (source instanceof TensuraDamageSource tSource){
                    return tSource.tensura$isDodgeBypass();
                }

                return false;
            }
        }
        return true;
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return  instance.getMastery() >= 0;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        if (owner.hasEffect(NightmareMobEffects.SIMPLE)) {
            if (TensuraDamageHelper.isTensuraMagic(source) || TensuraDamageHelper.isSpiritual(source)) {
                // simpleResistance is the percentage of damage kept: with 40, a 10 damage magic or
                // spiritual hit becomes 4.
                float newAmount = (float) (amount.get() * (getCfg().simpleResistance / 100.0));
                amount.set(newAmount);
            }
        }

        return true;
    }

    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        super.onTick(instance, living);
        // Entities without an attribute yield null, and the loop skips them. The modifier is added
        // only if it is absent, so it never stacks. ADD_MULTIPLIED_TOTAL 0.2 means ×1.2, for
        // example 20 max health becomes 24.
        List<AttributeInstance> list = new ArrayList<>();
        AttributeInstance att1 = living.getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance att2 = living.getAttribute(Attributes.ARMOR);
        AttributeInstance att3 = living.getAttribute(Attributes.ARMOR_TOUGHNESS);
        AttributeInstance att4 = living.getAttribute(Attributes.ATTACK_DAMAGE);
        AttributeInstance att5 = living.getAttribute(Attributes.ATTACK_SPEED);
        AttributeInstance att6 = living.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        AttributeInstance att7 = living.getAttribute(Attributes.STEP_HEIGHT);
        AttributeInstance att8 = living.getAttribute(TensuraAttributes.DODGE_STRENGTH);
        AttributeInstance att9 = living.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        AttributeInstance att10 = living.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE);
        AttributeInstance att11 = living.getAttribute(NeoNightmareAttributes.PHYSICAL_RESISTANCE);

        list.add(att1);
        list.add(att2);
        list.add(att3);
        list.add(att4);
        list.add(att5);
        list.add(att6);
        list.add(att7);
        list.add(att8);
        list.add(att9);
        list.add(att10);
        list.add(att11);

        for (AttributeInstance instas : list) {
            if (instas != null && instas.getModifier(YUUJI_PHYSICAL) == null) {
                instas.addTransientModifier(new AttributeModifier(
                        YUUJI_PHYSICAL, 0.2,
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }

    }
    /**
     * This single id is what onTick adds and onForgetSkill removes, so both must use the same
     * attribute list.
     */
    private static final ResourceLocation YUUJI_PHYSICAL = ResourceLocation.fromNamespaceAndPath("trnightmare", "yuuji_physical");

    /**
     * This list mirrors the eleven attributes in onTick; an attribute missing here would keep its
     * +20% after the skill is forgotten.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);

// Holders directly
        for (Holder<Attribute> holder : List.of(
                Attributes.MAX_HEALTH,
                Attributes.ARMOR,
                Attributes.ARMOR_TOUGHNESS,
                Attributes.ATTACK_DAMAGE,
                Attributes.ATTACK_SPEED,
                Attributes.BLOCK_BREAK_SPEED,
                Attributes.STEP_HEIGHT,
                TensuraAttributes.DODGE_STRENGTH,
                TensuraAttributes.AUTO_MELEE_DODGE_CHANCE,
                TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE,
                NeoNightmareAttributes.PHYSICAL_RESISTANCE
        )) {
            AttributeInstance attr = entity.getAttribute(holder);
            if (attr != null) attr.removeModifier(YUUJI_PHYSICAL);
        }
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Flash needs the toggle, the owner as the direct entity, and a physical attack. The ZONE
        // amplifier is 2 when mastered, otherwise 1, plus 1 if ZONE is already active; mastered
        // and already in the zone gives 3. ZONE lasts 1000 ticks, and the hit is scaled by
        // flashMultiplier.
        int chance;
        if (instance.isToggled()) {
            if (source.getDirectEntity() == owner) {
                if (TensuraDamageHelper.isPhysicalAttack(source)) {
                    chance = instance.isMastered(owner) ? 100 - getCfg().flashChanceMastered : 100 - getCfg().flashChance;
                    int multiplier = instance.isMastered(owner) ? 2 : 1;
                    int zone = owner.hasEffect(NightmareMobEffects.ZONE) ? 1 : 0;
                    int zone2 = owner.hasEffect(NightmareMobEffects.ZONE) ? getCfg().flashZoneChance : 0;
                    // The roll is 1..100 and succeeds above the threshold. With flashChance 10
                    // the threshold is 90, so 10 of 100 rolls pass. Being in the zone lowers
                    // the threshold by flashZoneChance.
                    if (owner.getRandom().nextInt(100) + 1 > chance - zone2){
                        owner.addEffect(new MobEffectInstance(
                                NightmareMobEffects.ZONE, 1000,
                                multiplier + zone, false, false, false));
                        amount.set((float) (amount.get() * getCfg().flashMultiplier));
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH);
                    }
                }
            }
        }
        // This bonus applies whenever the skill is slotted, whether or not it is toggled. The
        // amount it reads already includes any flash multiplier from above. Unmastered: an extra
        // MAGIC_GENERIC hit of amount × (divergentDamage - 1), so 10 damage with divergentDamage
        // 1.5 adds 5. Both the mastery point and the cooldown are applied even if that hit fails.
        // Mastered: the same with CURSE and reinforcementDamage, but the point and cooldown apply
        // only if the hit lands. invulnerableTime is reset so the original hit's invulnerability
        // window does not swallow the second hit.
        if (isInSlot(owner)) {
            if (!instance.isMastered(owner) && !instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source)) {
                double newAmount = amount.get() * (getCfg().divergentDamage - 1);
                DamageSource newSource = createSource(instance, owner, TensuraDamageTypes.MAGIC_GENERIC, 0);
                target.invulnerableTime = 0;
                sepaDam((float) newAmount, newSource, target);
                addMasteryPoint(instance, owner);
                instance.setCoolDown(getCfg().divergentCooldown, 0);
            } else if (!instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source)){
                double newAmount = amount.get() * (getCfg().reinforcementDamage - 1);
                DamageSource newSource = createSource(instance, owner, TensuraDamageTypes.CURSE, 0);
                target.invulnerableTime = 0;
                if (sepaDam((float) newAmount, newSource, target)) {
                    addMasteryPoint(instance, owner);
                    instance.setCoolDown(getCfg().reinforcementCooldown, 0);
                }
            }
        }
        return true;
    }

    /**
     * Returns the result of hurt, which the reinforcement branch uses to decide whether to charge
     * its cooldown.
     */
    private static boolean sepaDam(float newAmount, DamageSource newSource, LivingEntity target){
        if (target.hurt(newSource, newAmount)) {
            return true;
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Without SIMPLE, a press first returns early if isOutOfEnergy reports mode 1
        // unaffordable. Otherwise it sets cooldown slot 1, fully heals, and applies SIMPLE at
        // amplifier 1 for the configured seconds × 20; 30 seconds becomes 600 ticks. With SIMPLE
        // already active, a press removes it early instead.
        if (mode == 1){
            if (!entity.hasEffect(NightmareMobEffects.SIMPLE)) {

                if (EnergyHelper.isOutOfEnergy(entity, instance, 1)) return;
                instance.setCoolDown(getCfg().simpleCooldown, 1);
                entity.setHealth(entity.getMaxHealth());
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 1,1);
                entity.addEffect(new MobEffectInstance(
                        NightmareMobEffects.SIMPLE, isMastered(instance, entity) ?
                        getCfg().simpleDurationMastered * 20
                        : getCfg().simpleDuration * 20,
                        1, false, false, false));
                if (entity instanceof Player player) {
                    IExistence existence = TensuraStorages.getExistenceFrom(player);
                    double maxMagicule = EnergyHelper.getMaxMagicule(player);
                    // Math.max refills magicule and aura up to max but keeps any amount already
                    // above max.
                    if (existence.getMagicule() != maxMagicule) {
                        existence.setMagicule(Math.max(maxMagicule, existence.getMagicule()));
                    }
                    double maxAura = EnergyHelper.getMaxAura(player);
                    if (existence.getAura() != maxAura) {
                        existence.setAura(Math.max(maxAura, existence.getAura()));
                    }
                }
                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER);
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.LIGHTNING_SPARK.get(),
                        entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(),
                        entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);

            } else {
                entity.removeEffect(NightmareMobEffects.SIMPLE);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS,1.0f,1.0f);
            }
        }
    }
}
