/*
 * Unique skill with two stances stored as booleans in the instance tag: pressing mode 0 flips
 * "Force" and mode 1 flips "Object", and each press is refused while the other stance is on, so
 * presses never switch both on. While Force is set, the holder rejects listed effects, strips the
 * multilayer barrier modifiers of whatever it hits, and reflects a share of physical damage back
 * at the attacker. While Object is set, incoming damage is cut by a percentage and may then be
 * nullified or scaled under the physical attack resistance rules. Damage that gets through is
 * summed into "damageTaken", which death resets along with two kill counters.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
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
     * Filled on the first getCfg call and never reloaded afterwards, so config changes made after
     * that point don't reach this skill.
     */
    private static NightmareUniqueSkillConfig.Stripes cfg;
    private static NightmareUniqueSkillConfig.Stripes getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig fullConfig = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = fullConfig.Stripes;
        }
        return cfg;
    }
    /**
     * Resistance settings read once when the class loads; onTakenDamage uses its nullification
     * multiplier and HP bypass value.
     */
    public static final ResistanceConfig RCONFIG = (ResistanceConfig) (Object) ConfigRegistry.getConfig(ResistanceConfig.class);

    public StripesSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return getCfg().mpAcquirement;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/duality.png");
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int current, boolean manual) {
        return current == 0 ? 1 : 0;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Mode 0 charges the Force cost and mode 1 the Object cost; any other mode falls through
        // and costs nothing.
        double magiculeCost = 0.0;
        switch (mode) {
            case 0:
                magiculeCost = getCfg().magiculeCostForce;
                break;
            case 1:
                magiculeCost = getCfg().magiculeCostObject;
        }
        return magiculeCost;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        String modeId;
        switch (mode) {
            case 0:
                modeId = "stripes.force";
                break;
            case 1:
                modeId = "stripes.object";
                break;
            default:
                modeId = super.getModeId(instance, mode);
                break;
        }

        return modeId;
    }

    /**
     * With Force on, an incoming effect whose registered name is in effectImmunities is removed
     * from the entity and rejected by returning false; every other effect passes.
     */
    public boolean onEffectAdded(ManasSkillInstance skill, LivingEntity living, @Nullable Entity source, Changeable<MobEffectInstance> changeable) {
        if (changeable.get() != null) {
            if (skill.getOrCreateTag().getBoolean("Force")) {
                if (getCfg().effectImmunities.contains(changeable.get().getEffect().getRegisteredName())) {
                    living.removeEffect(changeable.get().getEffect());
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance skill, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> damage) {
        // Force hits break the target's multilayer barrier: when that attribute's value is above
        // zero, all its modifiers are dropped and a break sound plays at the target. The damage
        // itself is never changed.
        if (skill.getOrCreateTag().getBoolean("Force")) {
            AttributeInstance multiLayer = target.getAttribute(TensuraAttributes.MULTILAYER_BARRIER);
            if (multiLayer != null && !((multiLayer).getValue() <= 0)) {
                target.level().playSound(null, target.getX(), target.getY(), target.getZ(),
                        TensuraSoundEvents.BARRIER_BREAK.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                multiLayer.removeModifiers();
                return true;
            }
            return true;
        }
        return true;
    }

    /**
     * Re-entrancy guard for Force retaliation: the reflected hit damages the
     * attacker with a thorns source, which re-enters {@code onBeingDamaged}
     * (also on an attacker that holds Stripes in Force).
     */
    private static boolean reflecting;

    @Override
    public boolean onBeingDamaged(ManasSkillInstance skill, LivingEntity entity, DamageSource source, float amount) {
        // retaliate against physical hits while in Force, but never against a reflected hit
        if (!reflecting && skill.getOrCreateTag().getBoolean("Force")) {
            Entity attacker = source.getEntity();
            if (attacker instanceof LivingEntity attackerCause) {
                if (attackerCause != entity && TensuraDamageHelper.isPhysicalAttack(source)) {
                    reflecting = true;
                    try {
                        // Reflects a percentage of the incoming amount back at the attacker:
                        // forceDamage 50 and a 10-point hit give 5 thorns damage. The finally
                        // block clears the guard even if hurt throws.
                        attackerCause.hurt(entity.damageSources().thorns(entity),
                                amount * (getCfg().forceDamage / 100f));
                    } finally {
                        reflecting = false;
                    }
                }
            }
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance skill, LivingEntity living, DamageSource source, Changeable<Float> damage) {
        boolean blocking = skill.getOrCreateTag().getBoolean("Object");
        float amount = damage.get();
        if (blocking) {
            // Object keeps (100 - objectBlockPercentage) percent of the hit: with 30 and a
            // 10-point hit, 7 remains.
            float blocked = amount * (1 - (getCfg().objectBlockPercentage / 100f));
            damage.set(blocked);

            // The extra handling below applies only while physical attack resistance is toggled,
            // the source is a Tensura source and checkForNull finds no bypass.
            if (SkillUtils.isSkillToggled(living, (ManasSkill) ResistanceSkills.PHYSICAL_ATTACK_RESISTANCE.get())) {
                if (source instanceof TensuraDamageSource tensuraSource) {
                    if (!checkForNull(tensuraSource)) {
                        // Nullification case: the multiplier is not negative and the reduced
                        // damage is at least health times it. Example: multiplier 0.5, health 20,
                        // damage 7 is below 10 and falls through, while damage 12 would be halved
                        // to 6. A zero multiplier always matches and cancels the hit by returning
                        // false.
                        if (!(RCONFIG.nullificationDamageMultiplier < 0.0) && !((double) damage.get() < (double) living.getHealth() * RCONFIG.nullificationDamageMultiplier)) {
                            float multiplier = (float) RCONFIG.nullificationDamageMultiplier;
                            if (multiplier <= 0.0f) {
                                return false;
                            }

                            // Returning here skips the damageTaken tally below.
                            damage.set(damage.get() * multiplier);
                            return true;
                        } else if (!(RCONFIG.nullificationDamageMultiplier > 0.0) && !(RCONFIG.hpDamageBypassResistance >= 0.0)) {
                            if (TensuraDamageHelper.isPhysicalAttack(source)) {
                                if (tensuraSource.tensura$getResistanceBypassLevel() >= 1.0F) {
                                    skill.getOrCreateTag().putBoolean("Object", false);
                                    skill.markDirty();
                                }

                                return false;
                            }
                        }
                    }
                }
            }
        }

        // Only damage that still gets through is added to the running damageTaken total.
        if (damage.get() > 0.0f) {
            skill.getOrCreateTag().putFloat("damageTaken", skill.getOrCreateTag().getFloat("damageTaken") + damage.get());
            skill.markDirty();
        }

        return true;
    }

    /**
     * True means nullification is skipped: the source has a bypass level of 2 or more, or its
     * attacker has Anti Skill in its active preset.
     */
    private boolean checkForNull(TensuraDamageSource source) {
        if (source.tensura$getResistanceBypassLevel() >= 2.0F) {
            return true;
        } else {
            Entity entity = source.getEntity();
            if (entity instanceof LivingEntity) {
                LivingEntity living = (LivingEntity)entity;
                if (TensuraStorages.getAbilityFrom(living).isAbilityInActivePreset((ManasSkill) UniqueSkills.ANTI_SKILL.get())) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Death clears the damage tally and both kill counters but leaves the Force and Object flags
     * as they were.
     */
    @Override
    public boolean onDeath(ManasSkillInstance skill, LivingEntity dead, DamageSource source) {
        skill.getOrCreateTag().putFloat("damageTaken", 0.0f);
        skill.getOrCreateTag().putInt("kyoyaKills", 0);
        skill.getOrCreateTag().putInt("shogoKills", 0);
        skill.markDirty();

        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance skill, LivingEntity living, int keycode, int mode) {
        // When isOutOfEnergy reports true for this mode, nothing happens, not even the sound.
        if (!EnergyHelper.isOutOfEnergy(living, skill, mode)) {
            if (mode == 0) {
                // Force only toggles while Object is off; the sound below still plays and follows
                // the current Force state even when the toggle was refused.
                if (!skill.getOrCreateTag().getBoolean("Object")) {
                    skill.addMasteryPoint(living);
                    skill.getOrCreateTag().putBoolean("Force", !skill.getOrCreateTag().getBoolean("Force"));
                    skill.setCoolDown(getCfg().forceCooldown, 0);
                }

                living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                        skill.getOrCreateTag().getBoolean("Force") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                        TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            } else if (mode == 1) {
                // Object can't be toggled while Force is on, and in that case no sound plays.
                if (skill.getOrCreateTag().getBoolean("Force")) {
                    return;
                }

                skill.addMasteryPoint(living);
                skill.getOrCreateTag().putBoolean("Object", !skill.getOrCreateTag().getBoolean("Object"));
                // Each stance has its own cooldown, keyed to its mode index, so toggling one
                // doesn't block the other.
                skill.setCoolDown(getCfg().objectCooldown, 1);

                living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                        skill.getOrCreateTag().getBoolean("Object") ? TensuraSoundEvents.BUFF_ACTIVATE.get() : TensuraSoundEvents.BUFF_DEACTIVATE.get(),
                        TensuraSkill.ABILITY_SOUND, 1.0F, 1.0F);
            }
        }

    }
}
