/*
 * A three-mode ultimate skill whose numbers all come from the SoulShrine section of the
 * unique-skill config, cached on first use. Each tick it applies a 20% total-value bonus to a set
 * of physical and dodge attributes. When the owner lands a direct physical hit while the skill is
 * toggled, a random Flash can grant the Zone effect and multiply the damage. While the skill is
 * slotted, physical hits also deal a separate magic or curse follow-up on cooldown slot 0.
 * Pressing in mode 1 toggles the Simple effect; under it, melee hits may be dodged and magic or
 * spiritual damage is scaled down.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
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

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class IzanagiSkill extends UltimateSkill {
    /**
     * Shared by all instances; getCfg fills it once and never reads the config again after that.
     */
    private static NightmareUniqueSkillConfig.SoulShrine cfg;

    public IzanagiSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    public NightmareUltSkillConfig.Default DefaultConfig() {
        return null;
    }

    /**
     * Lazily reads the full unique-skill config on first call and keeps only the SoulShrine
     * section.
     */
    private static NightmareUniqueSkillConfig.SoulShrine getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.SoulShrine;
        }

        return cfg;
    }

    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/izanagi.png");
    }

    /**
     * Modes are numbered 0, 1 and 2.
     */
    public int getModes(ManasSkillInstance instance) {
        return 3;
    }

    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps around in both directions; for example, forward from 2 gives 0 and reverse from 0
        // gives 2, while forward from 1 gives 2.
        return reverse ? (mode == 0 ? 2 : mode-1) : (mode == 2 ? 0 : mode+1);
    }

    /**
     * No magicule cost is reported for any mode; mode 1's press still checks energy on its own.
     */
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return 0;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        if (effect.get() != null) {
            // While toggled, an incoming effect whose registered name is in effectImmunities is
            // removed, and returning false rejects it.
            if (instance.isToggled() && getCfg().effectImmunities.contains(effect.get().getEffect().getRegisteredName())) {
                entity.removeEffect(effect.get().getEffect());
                return false;
            }

            // The Zone effect's attribute modifiers are applied here directly at the effect's
            // amplifier as it is added.
            if (effect.get().getEffect() == NightmareMobEffects.ZONE) effect.get().getEffect().value().addAttributeModifiers(entity.getAttributes(), effect.get().getAmplifier());
        }
        return true;
    }

    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            case 0 -> modeId = "soul_shrine.divergent_fist";
            case 1 -> modeId = "soul_shrine.simple_domain";
            // Mode 2 has no id of its own and uses the parent's.
            default -> modeId = super.getModeId(instance, mode);
        }
        return modeId;
    }

    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount){
        // Applies only under Simple, and only when the direct entity is also the source entity, as
        // in a melee hit rather than a projectile.
        if (entity.hasEffect(NightmareMobEffects.SIMPLE) && source.getDirectEntity() != null && source.getDirectEntity() == source.getEntity()) {
            // The hit goes through when the roll is above 0.5, so roughly half of qualifying hits
            // reach the dodge.
            if (entity.getRandom().nextFloat() > 0.5f) return true;
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 2f, 1f);
            // A dodge-bypass source still lands after the dodge sound has played.
            if (source instanceof TensuraDamageSource tSource && tSource.tensura$isDodgeBypass()) return true;
            return false;
        }
        return true;
    }

    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        // Read as: under Simple, and the damage is magic or spiritual; anything else leaves the
        // amount unchanged.
        if (!owner.hasEffect(NightmareMobEffects.SIMPLE) || !TensuraDamageHelper.isTensuraMagic(source) && !TensuraDamageHelper.isSpiritual(source)) return true;
        // simpleResistance is the percentage of damage kept; for example, 40 turns 10 damage into
        // 4.
        float newAmount = (float) (amount.get() * (getCfg().simpleResistance/100.0));
        amount.set(newAmount);
        return true;
    }

    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        super.onTick(instance, living);
        // The list is rebuilt and the bonus reapplied on every tick.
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

        //Yuuji's physical bonus
        for (AttributeInstance attribute : list) {
            // An entity may lack some of these attributes, so missing ones are skipped.
            if (attribute != null) {
                // A fixed id with addOrReplace keeps one modifier per attribute instead of
                // stacking; ADD_MULTIPLIED_TOTAL 0.2 scales the final value by 1.2, so 20 max
                // health becomes 24.
                attribute.addOrReplacePermanentModifier(new AttributeModifier(ResourceLocation.fromNamespaceAndPath("trnightmare", "yuuji_physical"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            }
        }
    }

    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Flash needs the skill toggled and a physical attack made directly by the owner.
        if (instance.isToggled() && source.getDirectEntity() == owner && TensuraDamageHelper.isPhysicalAttack(source)) {
            //Flash passive
            int chance = instance.isMastered(owner) ? 100-getCfg().flashChanceMastered : 100-getCfg().flashChance;
            // The Zone amplifier is 1 unmastered or 2 mastered, plus 1 more when Zone is already
            // active.
            int multiplier = instance.isMastered(owner) ? 2 : 1;
            int zone = (owner.hasEffect(NightmareMobEffects.ZONE)) ? 1 : 0;
            // Being in Zone lowers the threshold; with flashZoneChance 5 the threshold drops from
            // 90 to 85, so rolls of 86 to 100 succeed.
            int zone2 = (owner.hasEffect(NightmareMobEffects.ZONE)) ? getCfg().flashZoneChance : 0;
            if ((owner.getRandom().nextInt(100) + 1) > (chance - zone2)) {
                // Zone lasts 1000 ticks, and each time Flash triggers it is replaced with the
                // newly computed amplifier.
                owner.addEffect(new MobEffectInstance(NightmareMobEffects.ZONE, 1000, multiplier + zone, false, false, false));
                amount.set((float) (amount.get() * getCfg().flashMultiplier));
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.DARK_RED_LIGHTNING_SPARK.get());
                TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.FLASH);
            }
        }

        // Flash above works even when the skill is not slotted; the follow-up hits below need a
        // slot.
        if (!isInSlot(owner)) return true;
        // The unmastered branch uses cooldown slot 0; the factor is divergentDamage minus 1
        // because the original hit already deals the base amount, so 1.5 on a 10-damage hit adds 5
        // magic damage.
        if (!instance.isMastered(owner) && !instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source)) {
            double newAmount = amount.get() * (getCfg().divergentDamage-1.0);
            DamageSource newSource = createSource(instance, owner, TensuraDamageTypes.MAGIC_GENERIC, 0);
            // Clears the hurt-immunity window left by the original hit so the follow-up is not
            // absorbed by it.
            target.invulnerableTime = 0;
            sepaDam((float) newAmount, newSource, target);
            // Here mastery and cooldown apply whether or not the follow-up landed.
            addMasteryPoint(instance, owner);
            instance.setCoolDown(getCfg().divergentCooldown, 0);
        } else if (!instance.onCoolDown(0) && TensuraDamageHelper.isPhysicalAttack(source)) {
            double newAmount = amount.get() * (getCfg().reinforcementDamage-1.0);
            DamageSource newSource = createSource(instance, owner, TensuraDamageTypes.CURSE, 0);
            target.invulnerableTime = 0;
            // Mastery and cooldown apply only when hurt reports that the damage landed.
            if (sepaDam((float) newAmount, newSource, target)) {
                addMasteryPoint(instance, owner);
                instance.setCoolDown(getCfg().reinforcementCooldown, 0);
            }
        }

        return true;
    }

    /**
     * Returns whether target.hurt accepted the damage.
     */
    private static boolean sepaDam(float newAmount, DamageSource newSource, LivingEntity target) {
        if (target.hurt(newSource, newAmount)) {return true;}
        else return false;
    }

    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only mode 1 reacts to a press; the other modes do nothing here.
        if (mode == 1) {
            if (!entity.hasEffect(NightmareMobEffects.SIMPLE)) {
                // If energy is short, it returns before any cooldown or effect is applied.
                if (EnergyHelper.isOutOfEnergy(entity, instance, 1)) return;
                // Simple's cooldown sits in slot 1, separate from the follow-up hits on slot 0.
                instance.setCoolDown(getCfg().simpleCooldown, 1);
                entity.setHealth(entity.getMaxHealth());
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_ROAR, SoundSource.PLAYERS, 1f, 1f);
                // Config durations are in seconds and are multiplied by 20 to give ticks.
                entity.addEffect(new MobEffectInstance(NightmareMobEffects.SIMPLE, isMastered(instance, entity) ? getCfg().simpleDurationMastered*20 : getCfg().simpleDuration*20, 1, false, false, false));

                if (entity instanceof Player player) {
                    IExistence existence = TensuraStorages.getExistenceFrom(player);
                    double maxMagicule = EnergyHelper.getMaxMagicule(player);
                    // Math.max raises magicule and aura to their maximum but never lowers a value
                    // already above it.
                    if (existence.getMagicule() != maxMagicule) existence.setMagicule(Math.max(maxMagicule, existence.getMagicule()));
                    double maxAura = EnergyHelper.getMaxAura(player);
                    if (existence.getAura() != maxAura) existence.setAura(Math.max(maxAura, existence.getAura()));
                }

                TensuraParticleHelper.addServerParticlesAroundSelf(entity, ParticleTypes.EXPLOSION_EMITTER);
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
                TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
            } else {
                // Pressing again while Simple is active ends it early, and the cooldown is left
                // unchanged.
                entity.removeEffect(NightmareMobEffects.SIMPLE);
                entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.PLAYER_ATTACK_WEAK, SoundSource.PLAYERS, 1f, 1f);
            }
        }
    }
}
