/*
 * Implements a unique skill with two stances, kept as the boolean flags Force and Object on the
 * instance tag. Presses in mode 0 or 1 flip one flag, and each press is refused while the other
 * flag is on. Every damage and effect hook reads those flags on each call. Force strips configured
 * effects, strips the target's multilayer barrier on hit, and reflects part of physical hits back.
 * Object cuts incoming damage, may scale it further through the resistance config, and adds what
 * gets through to a damageTaken total that death resets.
 */
package com.github.ixrotro.trnightmare.main.uniques;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.config.ability.skill.ResistanceConfig;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

import org.jetbrains.annotations.Nullable;

public class StripesSkill extends Skill {

    /**
     * Fetches the config section on the first call and keeps it in the static field below. Later
     * calls return that cached object without asking the registry again.
     */
    private static NightmareUniqueSkillConfig.Stripes getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Stripes;
        }
        return cfg;
    }
    private static NightmareUniqueSkillConfig.Stripes cfg;

    /**
     * Read once at class initialisation. onTakenDamage uses its nullification multiplier and HP
     * bypass threshold.
     */
    public static final ResistanceConfig RCONFIG = ConfigRegistry.getConfig(ResistanceConfig.class);

    public StripesSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost(){ return getCfg().mpAcquirement; }


    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {return ResourceLocation.fromNamespaceAndPath("trnightmare","textures/skill/unique/duality.png"); }


    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Any mode other than 0, including an out-of-range one, moves to 0. The reverse flag does
        // nothing with only two modes.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        double cost = 0;
        switch (mode) {
            case 0 ->  cost = getCfg().magiculeCostForce;
            case 1 -> cost = getCfg().magiculeCostObject;
        }
        return cost;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            case 0 -> modeId = "stripes.force";
            case 1 -> modeId = "stripes.object";
            default -> modeId = super.getModeId(instance, mode);
        }
        return modeId;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Acts only while Force is on. A registered effect name found in the immunity list has
        // that effect removed and returns false; every other case returns true.
        if (effect.get() != null && instance.getOrCreateTag().getBoolean("Force")) {
            if (getCfg().effectImmunities.contains(effect.get().getEffect().getRegisteredName())) {
                entity.removeEffect(effect.get().getEffect());
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount){
        if (instance.getOrCreateTag().getBoolean("Force")) {
            AttributeInstance multi = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            // A missing attribute, or a value of zero or below, means there is no barrier to
            // break.
            if (multi == null || multi.getValue() <= 0) {
                return true;
            }
            target.level().playSound(null, target.getX(), target.getY(), target.getZ(), TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1, 1);
            // Drops every modifier on the barrier attribute. The hit itself always continues,
            // since every path returns true.
            multi.removeModifiers();
            return true;
        }
        return true;
    }


    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if(instance.getOrCreateTag().getBoolean("Force")) {
            if (source.getEntity() instanceof LivingEntity attacker) {
                if (TensuraDamageHelper.isPhysicalAttack(source)) {
                    // forceDamage is a percentage: with 25, a 20-point physical hit deals 20 *
                    // 0.25 = 5 back to the attacker. The owner's own damage is left unchanged
                    // here.
                    attacker.hurt(source, (amount * (getCfg().forceDamage / 100.0F)));
                }
            }
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner, DamageSource source, Changeable<Float> amount) {
        boolean object = instance.getOrCreateTag().getBoolean("Object");
        float currentAmount = (float) amount.get();
        if (object) {
            // Reduce damage by the configured block percentage
            float newDamage = currentAmount * (1 - (getCfg().objectBlockPercentage / 100.0F));
            // Example: with objectBlockPercentage 40, a 10-point hit becomes 10 * 0.6 = 6, and 100
            // makes it 0.
            amount.set(newDamage);
            // Needs Physical Attack Resistance toggled on and a Tensura damage source. It is
            // skipped entirely when checkForNull reports a bypass.
            if (SkillUtils.isSkillToggled(owner, ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get()) && source instanceof TensuraDamageSource tSource) {
                if (!checkForNull(tSource)) {
                    // Taken when the multiplier is not negative and the reduced damage is at least
                    // health times it. With health 20, multiplier 0.5 and damage 14, 14 is not
                    // below 10, so the damage becomes 7 and the method returns before damageTaken
                    // is updated.
                    if (!(RCONFIG.nullificationDamageMultiplier < 0) && !(amount.get() < (owner.getHealth() * RCONFIG.nullificationDamageMultiplier))) {
                        float multiplier = (float) RCONFIG.nullificationDamageMultiplier;
                        // A multiplier of exactly 0 ends the hook here with false.
                        if (multiplier <= 0) return false;
                        float trueDamage = amount.get() * multiplier;
                        amount.set(trueDamage);
                        return true;
                    } else if (!(RCONFIG.nullificationDamageMultiplier > 0) &&
                            !(RCONFIG.hpDamageBypassResistance >= 0) &&
                            TensuraDamageHelper.isPhysicalAttack(source)) {
                        // Bypass level 1 also switches Object off. Level 2 and above never get
                        // here, because checkForNull returns true for them.
                        if (tSource.tensura$getResistanceBypassLevel() >= 1) {
                            instance.getOrCreateTag().putBoolean("Object", false);
                            instance.markDirty();
                        }
                        return false;
                    }
                }
            }
        }
        // Only positive damage left after the steps above is added to the running total.
        if (amount.get() > 0) {
            instance.getOrCreateTag().putFloat("damageTaken", (instance.getOrCreateTag().getFloat("damageTaken") + amount.get()));
            instance.markDirty();
        }
        return true;
    }

    /**
     * True for bypass level 2 or more, or for a living attacker with the Anti Skill unique in its
     * active preset. A missing or non-living source entity counts as false.
     */
    private boolean checkForNull(TensuraDamageSource source) {
        if (source.tensura$getResistanceBypassLevel() >= 2) {
            return true;
        }
        boolean result;
        Entity sourceEntity = ((DamageSource) source).getEntity();
        if (sourceEntity instanceof LivingEntity living) {
            result = TensuraStorages.getAbilityFrom(living).isAbilityInActivePreset(UniqueSkills.ANTI_SKILL.get());
        } else {
            result = false;
        }
        return result;
    }


    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        instance.getOrCreateTag().putFloat("damageTaken", 0f);
        instance.getOrCreateTag().putInt("kyoyaKills", 0);
        instance.getOrCreateTag().putInt("shogoKills", 0);
        instance.markDirty();
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // When energy for the chosen mode is lacking, nothing happens, not even a sound.
        if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return;
        }
        if (mode == 0) {
            // Force toggles only while Object is off. Mastery and the mode 0 cooldown apply only
            // when the toggle happens.
            if (!instance.getOrCreateTag().getBoolean("Object")) {
                instance.addMasteryPoint(entity);
                instance.getOrCreateTag().putBoolean("Force", !instance.getOrCreateTag().getBoolean("Force"));
                instance.setCoolDown(getCfg().forceCooldown, 0);
            }

            // Plays even when the toggle was refused, with the sound picked from the current Force
            // state.
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    instance.getOrCreateTag().getBoolean("Force") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                    TensuraSkill.ABILITY_SOUND, 1,1);

        } else if (mode == 1) {
            // Refused silently while Force is on. With the check in mode 0, this keeps key presses
            // from setting both flags.
            if(instance.getOrCreateTag().getBoolean("Force")) return;

            instance.addMasteryPoint(entity);
            instance.getOrCreateTag().putBoolean("Object", !instance.getOrCreateTag().getBoolean("Object"));
            instance.setCoolDown(getCfg().objectCooldown, 1);

            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    instance.getOrCreateTag().getBoolean("Object") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                    TensuraSkill.ABILITY_SOUND, 1,1);
        }
    }
}
