/*
 * Implements a three-mode unique skill: holding Counter (mode 0) freezes nearby foreign
 * projectiles and releasing it throws them back along the look direction, Prominence (mode 1) adds
 * darkness damage to hits, and Slayer (mode 2) charges for up to ten seconds before a single
 * darkness-or-fire strike. The NBT tag TAG_HELD_MODE stores the held mode plus one: onHeld writes
 * it, onRelease reads and clears it, and hasFullCounter and the nested SpellCounter treat the
 * value 1 as "Counter is active". Frozen projectiles keep their original no-gravity flag in their
 * persistent data under TAG_FROZEN until restoreFrozen puts it back. The skill also cancels the
 * owner's death once per cooldown and sets Hellblazed on physical or arrow hits while it is
 * toggled.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellContext;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellCounters;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftProjectile;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.registry.particle.TensuraParticleTypes;
import io.github.manasmods.tensura.registry.skill.ExtraSkills;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForgeMod;

import org.jetbrains.annotations.Nullable;

public class CoffinOfDarknessSkill extends Skill {
    protected final DecimalFormat roundDouble = new DecimalFormat("#.#");
    /**
     * Read from the config registry once, when the class is initialised, and shared by every
     * instance of the skill.
     */
    public static NightmareUniqueSkillConfig.CoffinOfDarkness CONFIG = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).CoffinOfDarkness;
    /**
     * Assigned in the static block at the bottom of the file. It is the id of every held
     * Counter-mode attribute modifier, and hasFullCounter looks it up to tell whether those
     * modifiers are currently applied.
     */
    protected static final ResourceLocation COUNTER;
    /**
     * Holds mode + 1 rather than the mode itself, because a missing int tag reads as 0. With the
     * offset, 0 means "nothing held", 1 means Counter and 3 means Slayer.
     */
    private static final String TAG_HELD_MODE = "trnightmareHeldMode";
    /**
     * The boolean stored under this key is the projectile's own no-gravity flag from before it was
     * frozen, not a marker value.
     */
    private static final String TAG_FROZEN = "trnightmare.coffin_frozen";

    private final DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public CoffinOfDarknessSkill() {
        super(SkillType.UNIQUE);
        // The SpellCounter registered here uses this instance to find the skill on an entity.
        // ADD_MULTIPLIED_TOTAL with -1.0 multiplies the final attribute value by (1 - 1) = 0, so
        // while Counter is held the user cannot move, attack, jump, reach or swim.
        SpellCounters.register(new CoffinOfDarknessSkill.SpellCounter());
        //Counter mode
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ATTACK_DAMAGE, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ATTACK_SPEED, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.JUMP_STRENGTH, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.ENTITY_INTERACTION_RANGE, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(Attributes.BLOCK_INTERACTION_RANGE, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        this.addHeldAttributeModifier(NeoForgeMod.SWIM_SPEED, COUNTER, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    @Nullable
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/coffin_d.png");
    }

    @Override
    public double getAcquiringMagiculeCost(ManasSkillInstance instance) {
        return CONFIG.mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Cycles through 0, 1 and 2 only. For example, mode 2 forward gives 0, and mode 0 in
        // reverse gives 2.
        return reverse ? (mode == 0 ? 2 : mode - 1) : (mode == 2 ? 0 : mode + 1);
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Prominence has no cost of its own here and falls back to the parent's value.
        return switch (mode) {
            case 0 -> CONFIG.magiculeCostCounter;
            case 2 -> CONFIG.magiculeCostSlayer;
            default -> super.getMagiculeCost(entity, instance, mode);
        };
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case 0 -> "coffinofdarkness.counter";
            case 1 -> "coffinofdarkness.prominence";
            case 2 -> "coffinofdarkness.slayer";
            default -> super.getModeId(instance, mode);
        };
    }

    //Give player Black Flame when mastered
    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity entity) {
        var sin = ExtraSkills.BLACK_FLAME.get();
        if (entity instanceof Player) {
            TensuraSkillInstance ins = new TensuraSkillInstance(sin);
            ins.getOrCreateTag().putBoolean("NoMagiculeCost", true);
            ins.markDirty();
            SkillHelper.learnSkill(entity, ins);
        }
    }

    //Non-darkness hits deal an extra 10% (20% if mastered) as darkness damage;
    //darkness hits from other abilities are boosted by the same share
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Example: an unmastered 30-damage fire hit divides by 10 and adds a separate 3-point
        // darkness hit. A 30-damage darkness hit from another ability becomes 33 instead.
        if (this.isInSlot(owner, instance, 1)) {
            int mult = instance.isMastered(owner) ? 5 : 10;
            if (source instanceof TensuraDamageSource tSource) {
                if (!source.is(TensuraDamageTypes.DARKNESS_ELEMENTAL)) {
                    // Resetting the invulnerability timer keeps the extra hit from being absorbed
                    // by the frames granted by the hit that is being processed.
                    target.invulnerableTime = 0;
                    // The extra hit is itself darkness, so it can never spawn another extra hit in
                    // this branch.
                    target.hurt(createSource(instance, owner, TensuraDamageTypes.DARKNESS_ELEMENTAL, 1), amount.get()/mult);
                }
                else if (tSource.tensura$getAbilityInstance() != instance) amount.set(amount.get() + (amount.get()/mult));
            }
        }
        // Always returns true, so the original damage is never cancelled here, only scaled.
        return true;
    }

    //Activate Assault Mode on a killing blow (prevent death while it lasts)
    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity owner, DamageSource source) {
        // Cooldown slot 3 is used only for this death save. The modes use slots 0 and 2, so their
        // timers never interfere with it.
        if (this.isInSlot(owner) && !instance.onCoolDown(3)) {
            owner.setHealth(1.0F);
            // The config duration is multiplied by 20, which converts seconds to game ticks.
            owner.addEffect(new MobEffectInstance(NightmareMobEffects.ASSAULT_MODE, CONFIG.assaultDuration * 20));
            // The cooldown includes the effect's duration, so it ends assaultCooldown after
            // Assault Mode expires. For example, a duration of 10 and a cooldown of 60 set 70.
            instance.setCoolDown(CONFIG.assaultCooldown + CONFIG.assaultDuration, 3);
            // Returning false, after leaving the owner on 1 health, is how this path cancels the
            // death.
            return false;
        }
        return true;
    }

    //Physical or arrow hits inflict Hellblazed while toggled
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity attacker, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (instance.isToggled() && !attacker.level().isClientSide()) {
            // Only melee-type damage, or damage whose direct entity is an arrow, goes past this
            // check. Spells and other projectiles end here.
            if (!TensuraDamageHelper.isPhysicalAttack(source) && !(source.getDirectEntity() instanceof AbstractArrow)) {
                return true;
            } else if (EnergyHelper.isOutOfEnergy(attacker, 0.0, 5.0)) {
                return true;
            } else {
                // The amplifier is 0 unmastered and 1 mastered, and the effect lasts 200 ticks (10
                // seconds) on both branches.
                int level = instance.isMastered(attacker) ? 1 : 0;
                if (attacker instanceof Player player) {
                    LegacySkillHelper.addEffectWithSource(target, player, NightmareMobEffects.HELLBLAZED, 200, level);
                } else {
                    // The three false flags make the effect not ambient, with no particles and no
                    // icon.
                    target.addEffect(new MobEffectInstance(NightmareMobEffects.HELLBLAZED, 200, level, false, false, false));
                }

                attacker.level().playSound(null, attacker.getX(), attacker.getY(), attacker.getZ(), SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);
                TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions) TensuraParticleTypes.PLASMA_FIRE.get(), 1.0);
            }
        }
        return true;
    }

    /**
     * Used by both reflection paths: the spell-counter multiplier and the damage scaling of
     * reflected projectiles.
     */
    private float reflectMultiplier(ManasSkillInstance instance, LivingEntity entity) {
        return (float) (instance.isMastered(entity) ? CONFIG.reflectMultiplierMastered : CONFIG.reflectMultiplierUnmastered);
    }

    // ===== Spell Counter integration =====================================

    private final class SpellCounter implements SpellCounters.Counter {
        @Nullable
        private ManasSkillInstance counter(LivingEntity entity) {
            // Looks the skill up on the entity passed in, not on this instance's owner, so it
            // works for any entity that has learned the skill.
            ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity).getSkill(CoffinOfDarknessSkill.this).orElse(null);
            return (instance != null
                    && instance.getOrCreateTag().getInt(TAG_HELD_MODE) == 1
                    && hasFullCounter(instance, entity))
                    ? instance : null;
        }

        @Override
        public boolean countering(LivingEntity entity) {
            return counter(entity) != null;
        }

        @Override
        public float multiplier(LivingEntity entity) {
            ManasSkillInstance instance = counter(entity);
            // 1.0 leaves the countered spell unchanged when Counter is not fully active.
            return instance == null ? 1.0F : reflectMultiplier(instance, entity);
        }

        @Override
        public void onCountered(LivingEntity entity, SpellContext spellContext) {
            ManasSkillInstance instance = counter(entity);
            // Mastery is granted only while Counter is active. The particles and sound below play
            // on every call.
            if (instance != null) {
                instance.addMasteryPoint(entity);
            }
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticleTypes.BLACK_FIRE.get());
            TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), entity.getX(), entity.getY() + 1.0, entity.getZ(), 30, 0.08, 0.08, 0.08, 0.5, true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 0.8F);
        }
    }

    /**
     * Counter counts as active only when slot 0 is not on cooldown, Counter is the held mode, and
     * the COUNTER modifier is present on movement speed. The last check ties activation to the
     * held modifiers really being applied.
     */
    private boolean hasFullCounter(ManasSkillInstance instance, LivingEntity entity) {
        return !instance.onCoolDown(0)
                && instance.getOrCreateTag().getInt(TAG_HELD_MODE) == 1
                && entity.getAttribute(Attributes.MOVEMENT_SPEED) != null
                && entity.getAttribute(Attributes.MOVEMENT_SPEED).getModifier(COUNTER) != null;
    }

    @Override
    public double getAttributeModifierAmplifier(ManasSkillInstance instance, LivingEntity entity, Holder<Attribute> attribute, ManasSkill.AttributeTemplate template, int mode) {
        // Only mode 0 receives the parent's amplifier. Every other mode reports 0.0, which is why
        // the held modifiers are tied to Counter.
        return mode == 0 ? super.getAttributeModifierAmplifier(instance, entity, attribute, template, mode) : 0.0;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery at or above zero allows toggling.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // Removes the mode-0 held modifiers and clears the held tag, so hasFullCounter cannot stay
        // true after the skill is forgotten.
        this.removeAttributeModifiers(instance, entity, 0);
        instance.getOrCreateTag().remove(TAG_HELD_MODE);
        // Passing null restores gravity on every nearby frozen projectile, because none are
        // exempt.
        restoreFrozen(entity, null);
    }

    // ===== Projectile deflection: Counter mode =====

    private static boolean isOwnProjectile(Projectile projectile, LivingEntity entity) {
        return projectile.getOwner() == entity;
    }

    /** Play counter effects when a projectile hits while countering. */
    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity,
                                EntityHitResult hitResult, Projectile projectile,
                                Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> result) {
        // Only sparks and a sound are produced here. The deflection and result values passed in
        // are left untouched.
        if (hasFullCounter(instance, entity)) {
            hitResult.getLocation();
            TensuraParticleHelper.addServerParticlesAroundSelf(entity, (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get());
            TensuraParticleHelper.spawnServerParticles(entity.level(), (ParticleOptions) TensuraParticleTypes.YELLOW_LIGHTNING_SPARK.get(), entity.getX(), entity.getY(), entity.getZ(), 55, 0.08, 0.08, 0.08, 0.5, true);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS, 1.0F, 1.0F);
        }
    }

    /** Block all projectile damage while in counter mode. */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Returns false only when Counter is fully active and the damage comes directly from a
        // projectile. Every other hit passes.
        return !this.hasFullCounter(instance, entity) || !(source.getDirectEntity() instanceof Projectile) ? true : false;
    }

    // ===== Mode logic =====

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Counter and Slayer are gated by the cooldown slot matching their mode number. Prominence
        // always gets past this check and then returns false.
        if ((mode != 0 && mode != 2) || !instance.onCoolDown(mode)) {
            if (mode == 0 || mode == 2) {
                // Rewritten on every held tick. onRelease accepts the release only if this value
                // still matches mode + 1.
                instance.getOrCreateTag().putInt(TAG_HELD_MODE, mode + 1);
            }

            // Runs on every held tick, so freeze is called each tick on projectiles within 2
            // blocks that the user does not own, keeping them stopped.
            if (mode == 0) {
                //Freeze nearby projectiles
                List<Projectile> deflections = entity.level().getEntitiesOfClass(Projectile.class, entity.getBoundingBox().inflate(2.0), (projectile) -> !isOwnProjectile(projectile, entity));
                for (Projectile projectile : deflections) {
                    freeze(projectile);
                }
                return true;
            } else {
                if (mode == 2) {
                    if (entity instanceof Player player) {
                        // Example: 130 held ticks show "6.5". From 200 ticks onward the display
                        // stays at 10.
                        double sec = heldTicks / 20.0;
                        if (sec >= 10.0) {
                            sec = 10.0;
                        }

                        // The true argument sends the text to the action bar rather than to chat.
                        player.displayClientMessage(Component.translatable("tensura.skill.power_scale", this.roundDouble.format(sec)).setStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)), true);
                    }
                    return true;
                }
                // Prominence reports false, which ends the hold.
                return false;
            }
        }
        // Reached only when Counter or Slayer is on cooldown. The tag is dropped so a later
        // release does nothing, and Counter lets go of anything it froze.
        instance.getOrCreateTag().remove(TAG_HELD_MODE);
        if (mode == 0) {
            restoreFrozen(entity, null);
        }
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // Compares against the current mode, so a release in a different mode from the one held is
        // ignored.
        boolean wasHeld = instance.getOrCreateTag().getInt(TAG_HELD_MODE) == mode + 1;
        // Cleared before any branch runs, so a second release can never fire the effect again.
        instance.getOrCreateTag().remove(TAG_HELD_MODE);
        if (!wasHeld) {
            return;
        } else {
            // Rounds to whole seconds, capped at 10. For example, 130 ticks is 6.5 seconds, and
            // Math.round gives 7.
            int sec = Math.min(10, Math.round((float) (heldTicks / 20.0)));
            // In Slayer this count is added to the seconds. Unmastered, 7 seconds gives a
            // multiplier of 8; mastered, it gives 12.
            int buff = instance.isMastered(entity) ? 5 : 1;
            if (mode == 0) {
                if (entity.level().isClientSide()) {
                    return;
                }

                //Reflect
                List<Projectile> targets = entity.level().getEntitiesOfClass(Projectile.class, entity.getBoundingBox().inflate(3.0), (projectile) -> projectile.isAlive() && !isOwnProjectile(projectile, entity));
                // The 3-block search is wider than the 2-block freeze radius, so nearby
                // projectiles that were not frozen can be reflected too.
                if (targets.isEmpty() || instance.onCoolDown(0)) {
                    restoreFrozen(entity, null);
                    return;
                }
                // Running out of energy still starts the Counter cooldown, unlike the empty or
                // on-cooldown case above.
                if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                    restoreFrozen(entity, null);
                    instance.setCoolDown(CONFIG.counterCooldown, 0);
                    return;
                }

                List<Projectile> reflected = new ArrayList<>();
                // The 2.0F argument is the partial tick, not a length, so this is the unit look
                // direction.
                Vec3 vector = entity.getViewVector(2.0F);
                // Non-spell projectiles restart from 1.5 blocks in front of the user's eyes, so
                // they do not hit the user on launch.
                Vec3 launch = entity.getEyePosition().add(entity.getViewVector(1.0F).scale(1.5));
                for (Projectile projectile : targets) {
                    if (projectile instanceof SpellcraftProjectile spell) {
                        // A spell is counted only when its own reflect call succeeds. Those that
                        // fail keep their frozen state and get their gravity restored below.
                        if (spell.reflect(entity, reflectMultiplier(instance, entity), null, vector)) {
                            reflected.add(projectile);
                            instance.addMasteryPoint(entity);
                        }
                    } else {
                        projectile.setPos(launch.x, launch.y, launch.z);
                        projectile.shoot(vector.x(), vector.y(), vector.z(), 2.0F, 0.0F);
                        // Taking ownership makes isOwnProjectile true for the reflected
                        // projectile, so later freezes and reflects skip it.
                        projectile.setOwner(entity);
                        if ((Object) projectile instanceof TensuraProjectile tProj) {
                            // Only projectiles that carry Tensura damage are scaled. Vanilla
                            // projectiles keep their damage.
                            tProj.setDamage(tProj.getDamage() * (float) (instance.isMastered(entity)
                                    ? CONFIG.reflectMultiplierMastered : CONFIG.reflectMultiplierUnmastered));
                        }
                        reflected.add(projectile);
                        instance.addMasteryPoint(entity);
                    }
                }
                //Restore gravity on every frozen projectile except those reflected.
                restoreFrozen(entity, reflected);
                // The cooldown starts only after a reflect attempt on at least one target.
                instance.setCoolDown(CONFIG.counterCooldown, 0);
            } else if (mode == 2) {
                // Without a target within 10 blocks, no energy, mastery or cooldown is used, and
                // the charge is simply lost.
                LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 10.0, false);
                if (target != null) {
                    // An energy shortfall returns without a cooldown, so Slayer can be tried again
                    // at once.
                    if (EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
                        return;
                    }

                    // The number of particle bursts equals the damage multiplier. For example, 7
                    // seconds unmastered gives 8 bursts.
                    for(int i = 0; i < sec+buff; ++i) {
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, (ParticleOptions)TensuraParticleTypes.BLACK_FIRE.get());
                        TensuraParticleHelper.addServerParticlesAroundSelf(target, ParticleTypes.SWEEP_ATTACK);
                    }
                    instance.addMasteryPoint(entity);
                    DamageSource source = createSource(instance, entity, TensuraDamageTypes.DARKNESS_ELEMENTAL, 2);
                    DamageSource fireSource = createSource(instance, entity, TensuraDamageTypes.FIRE_ELEMENTAL, 2);

                    if (entity.getRandom().nextBoolean()) {
                        // Each release picks darkness or fire with equal odds, and the main-weapon
                        // damage is scaled by the same sec + buff multiplier in both branches.
                        target.hurt(source, TensuraDamageHelper.getMainWeaponDamage(entity, target, source) * ((float) sec+buff));
                    } else {
                        target.hurt(fireSource, TensuraDamageHelper.getMainWeaponDamage(entity, target, fireSource) * ((float) sec+buff));
                    }

                    // Slot 2 matches the mode number that onHeld checks for Slayer.
                    instance.setCoolDown(CONFIG.slayerCooldown, 2);
                }
            }
        }
    }

    private static void freeze(Projectile projectile) {
        // The original flag is saved only on the first freeze. Later calls on following held ticks
        // would otherwise overwrite it with the true set below.
        if (!projectile.getPersistentData().contains(TAG_FROZEN)) {
            projectile.getPersistentData().putBoolean(TAG_FROZEN, projectile.isNoGravity());
        }
        // Zero velocity plus no gravity holds the projectile in place. Both are set again on every
        // held tick.
        projectile.setDeltaMovement(0.0, 0.0, 0.0);
        projectile.setNoGravity(true);
        projectile.setTicksFrozen(2);
    }

    private static void restoreFrozen(LivingEntity entity, @Nullable List<Projectile> reflected) {
        // The 4-block radius is wider than the freeze and reflect radii, so nearby frozen
        // projectiles are found.
        for (Projectile projectile : entity.level().getEntitiesOfClass(Projectile.class,
                entity.getBoundingBox().inflate(4.0),
                p -> p.getPersistentData().contains(TAG_FROZEN))) {
            boolean wasNoGravity = projectile.getPersistentData().getBoolean(TAG_FROZEN);
            projectile.getPersistentData().remove(TAG_FROZEN);
            // The tag is removed before this check, so exempt projectiles are also unmarked but
            // keep their current no-gravity setting.
            if (reflected != null && reflected.contains(projectile)) {
                continue;
            }
            projectile.setNoGravity(wasNoGravity);
        }
    }

    static {
        // The namespace matches the one used for the skill icon.
        COUNTER = ResourceLocation.fromNamespaceAndPath("trnightmare", "coffin_of_darkness_counter");
    }
}
