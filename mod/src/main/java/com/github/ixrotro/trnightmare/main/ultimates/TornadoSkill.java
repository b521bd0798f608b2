/*
 * Defines an ultimate wind skill with a toggled passive side and four attacks fired on key press.
 * While the skill is toggled, onTick reapplies speed, resistance and Costless on every tick the
 * holder is off the ground, getImmuneEffects reports a fixed set of blocked effects, and
 * onDamageEntity scales incoming spatial, lightning, sound, holy and wind damage. A key press goes
 * through onPressed to one of four attacks chosen by the instance's active mode: one wind blade,
 * three fanned blades, a single-target strike or an area storm. The strike and the storm both
 * price themselves with magiculeCost and deal calculateDamage through a spatial-marked Tensura
 * damage source with barrier bypass 50.
 */
package com.github.ixrotro.trnightmare.main.ultimates;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.jetbrains.annotations.NotNull;

/**
 * Tornado — ULTIMATE.
 * <ul>
 *   <li>Passive (when toggled): immune to abnormal conditions; spatial/lightning/sound/holy damage ×10,
 *       other wind damage ×20.</li>
 *   <li>While <b>airborne or gliding</b>: Movement Speed, Damage Resistance, and Costless for 9 s
 *       (level II once mastered, {@link NightmareMobEffects#COSTLESS}).</li>
 *   <li>Mode 0 — Wind Blade ×1 · Mode 1 — ×3 · Mode 2 — Wind Sickle Strike · Mode 3 — Storm.</li>
 * </ul>
 */
public class TornadoSkill extends Skill {

    public TornadoSkill() {
        super(SkillType.ULTIMATE);
    }

    /** One texture for every Tornado mode (wind blade / gale triple / sickle / storm). */
    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/skill/tornado.png");
    }

    /**
     * Tracks the toggle: true after onToggleOn, false after onToggleOff.
     */
    private boolean isTornadoBoosted = false;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Any non-negative mastery passes, so toggling is allowed whenever getMastery returns 0 or
        // more.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
         // Untoggled instances get no movement buffs, even in flight.
         if (!instance.isToggled()) return;

         // Any tick off the ground counts, so jumping or falling also triggers the buffs, not only
         // flight.
         boolean isFlying = !entity.onGround();
         boolean isGliding = entity.isFallFlying();

        if (isFlying || isGliding) {
             // 180 ticks is 9 seconds at the standard 20 ticks per second. Because this runs on
             // every airborne tick, the timer keeps being refreshed and lapses about 9 s after
             // landing.
             int duration = 180;
             // Amplifier 0 is level I. A mastered instance gets 1, which is level II, for all
             // three effects.
             int amplifier = instance.isMastered(entity) ? 1 : 0;

             // The trailing flags mark each effect as ambient and hide its particles.
             entity.addEffect(new MobEffectInstance(
                     MobEffects.MOVEMENT_SPEED, duration, amplifier, true, false));
             entity.addEffect(new MobEffectInstance(
                     MobEffects.DAMAGE_RESISTANCE, duration, amplifier, true, false));
             entity.addEffect(new MobEffectInstance(
                     NightmareMobEffects.COSTLESS, duration, amplifier, true, false));
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        isTornadoBoosted = true;

        // A null player plays the sound for every nearby listener at the caster's position, the
        // caster included.
        level.playSound(
                null,
                entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BAMBOO_FALL,
                SoundSource.PLAYERS,
                1.5f, 0.75f
        );
    }

    /** Wind sickle damage: (50 × attack damage) + ((1 + mastered) × 350). */
    public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
        // Example: with attack damage 10, an unmastered caster deals 50 × 10 + 1 × 350 = 850, and
        // a mastered one deals 500 + 2 × 350 = 1200.
        double baseDamage = 350.0;
        double multiplier = 50.0;
        double attackDamage = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Mastery doubles only the flat 350 part, not the part that scales with attack damage.
        int masteryMultiplier = instance.isMastered(entity) ? 2 : 1;
        float totalDamage = (float) (multiplier * attackDamage + (masteryMultiplier * baseDamage));
        return totalDamage;
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isTornadoBoosted = false;
        Level level = entity.level();
        level.playSound(
                null,
                entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR,
                SoundSource.PLAYERS,
                1.0f, 1.2f
        );
    }

    /**
     * The mode names and the onPressed switch both cover exactly modes 0 to 3.
     */
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        if (reverse) {
            // Wraps in both directions using instance.getModes(). With 4 modes, reverse from 0
            // gives 3 and forward from 3 gives 0.
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 0:
                modesName = Component.translatable("trnightmare.skill.mode.tornado.blade");
                break;
            case 1:
                modesName = Component.translatable("trnightmare.skill.mode.tornado.triple");
                break;
            case 2:
                modesName = Component.translatable("trnightmare.skill.mode.tornado.sickle");
                break;
            case 3:
                modesName = Component.translatable("trnightmare.skill.mode.tornado.storm");
                break;
            default:
                // Mode numbers outside 0 to 3 get an empty name rather than an error.
                modesName = Component.empty();
                break;
        }
        return modesName;
    }

    /**
     * Abnormal-condition effect immunity while Tornado is toggled.
     * Includes Chill.
     */
    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        // A fresh list is built on each call.
        List<Holder<MobEffect>> list = new ArrayList<>();
        // An untoggled instance returns the empty list and so grants no immunity.
        if (!instance.isToggled()) return list;
        // The compat helper's abnormal-condition set is combined with the Tensura effects listed
        // explicitly below.
        list.addAll(TensuraResistCompat.abnormalConditionImmuneHolders());
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CHILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.BLACK_BURN));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGIC_INTERFERENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.TRUE_BLINDNESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.MAGICULE_POISON));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DISINTEGRATING));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.FEAR));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.INFINITE_IMPRISONMENT));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.ENERGY_BLOCKADE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SILENCE));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.REST));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.SLEEP));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.DROWSINESS));
        list.add(TensuraMobEffects.getReference(TensuraMobEffects.CURSE));
        return list;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Called only for its effect on the instance; the returned tag is not used.
        instance.getOrCreateTag();

        // The mode comes from SkillInstanceCompat.getActiveMode, not from the mode parameter. Any
        // value outside 0 to 3 does nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0:
                WindBladeAttack(instance, entity);
                break;
            case 1:
                WindBladeTripleShot(instance, entity);
                break;
            case 2:
                WindSickleStrike (instance, entity);
                break;
            case 3:
                WindSickleStorm(instance, entity);
                break;
        }
    }

    public void WindBladeAttack(ManasSkillInstance instance, LivingEntity entity) {

        // Everything in this method, including the swing, mastery and cooldown, happens only when
        // outOfMagicule reports false.
        if (!com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, instance)) {
            entity.swing(InteractionHand.MAIN_HAND, true);
            addMasteryPoint(instance, entity);

            // The blade is tuned here: size 5, damage 750, knock force 3, and no gravity so it
            // flies straight. Its MP cost is the skill's magiculeCost.
            WindBladeProjectile blade = new WindBladeProjectile(entity.level(), entity);
            blade.setSize(5.0f);
            blade.setDamage(750f);
            blade.setKnockForce(3f);
            blade.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, instance));
            blade.setSkill(instance);
            blade.setNoGravity(true);

            // setPosAndShoot places and aims the blade from the caster before it is added to the
            // world.
            blade.setPosAndShoot(entity);
            entity.level().addFreshEntity(blade);

            entity.level().playSound(
                    null,
                    entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ARROW_SHOOT,
                    SoundSource.PLAYERS,
                    1.0f, 1.0f
            );


            // Only mastered casters change the cooldown here: an existing cooldown is cleared to
            // 0, otherwise it is set to 2. Unmastered casts leave the cooldown alone.
            if (instance.isMastered(entity)) {
                if (SkillInstanceCompat.onCooldownAny(instance)) {
                    SkillInstanceCompat.setCooldownForInstance(instance, 0);
                } else {
                    SkillInstanceCompat.setCooldownForInstance(instance, 2);
                }
            }
        }
    }

    public void WindBladeTripleShot(ManasSkillInstance instance, LivingEntity entity) {
        // A single outOfMagicule check covers all three blades, although each blade carries its
        // own magiculeCost.
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        addMasteryPoint(instance, entity);

        // Yaw offsets in degrees: one blade straight ahead and one 5° to each side.
        float[] angleOffsets = {-5f, 0f, 5f};

        for (float angleOffset : angleOffsets) {
            WindBladeProjectile blade = new WindBladeProjectile(entity.level(), entity);
            blade.setSize(5.0f);
            // Each blade in the triple shot deals 3750, five times the 750 of a single Wind Blade.
            blade.setDamage(3750f);
            blade.setKnockForce(3f);
            blade.setMpCost(com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, instance));
            blade.setSkill(instance);
            blade.setNoGravity(true);

            // The blade is placed just below eye height by hand instead of through setPosAndShoot,
            // so each one can be given its own rotated heading.
            blade.setPos(entity.getX(), entity.getEyeY() - 0.1f, entity.getZ());

            // Apply horizontal rotation to the look angle
            Vec3 look = entity.getLookAngle()
                    .yRot((float) Math.toRadians(angleOffset)); // Rotate around Y axis

            // Zero inaccuracy keeps the fan at exactly ±5°. Each blade flies at its own speed.
            blade.shoot(look.x, look.y, look.z, blade.getSpeed(), 0.0F);
            entity.level().addFreshEntity(blade);
        }

        entity.level().playSound(
                null,
                entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT,
                SoundSource.PLAYERS,
                1.0f, 1.0f
        );

        // Same mastered cooldown rule as WindBladeAttack: clear an existing cooldown, otherwise
        // set it to 2.
        if (instance.isMastered(entity)) {
            if (SkillInstanceCompat.onCooldownAny(instance)) {
                SkillInstanceCompat.setCooldownForInstance(instance, 0);
            } else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
            }
        }
    }

    public void WindSickleStrike(ManasSkillInstance instance, LivingEntity entity) {
        // The cost is computed once and reused for the magicule check and as the damage source's
        // magicule cost.
        double magiculeCost = com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, instance);
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, magiculeCost)) return;

        double reach = 35.0;

        // A miss within 35 blocks costs nothing: no damage, no mastery and no cooldown.
        LivingEntity target = com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.getTargetingEntity(entity, reach, false);
        if (target != null) {
            // Players get a player-attack source and other mobs get a mob-attack source.
            DamageSource raw = entity instanceof Player player ? player.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
            // Marks the attack source as spatial before the cast exposes the Tensura
            // setters on that same object.
            com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.asSpatial(raw);
            // The cast relies on the DamageSource also implementing TensuraDamageSource, which is
            // where the tensura$ setters come from.
            TensuraDamageSource source = (TensuraDamageSource) raw;
            // Barrier bypass level 50 and the magicule cost are stored on the source before hurt
            // reads it.
            source.tensura$setBarrierBypassLevel(50.0f);
            source.tensura$setMagiculeCost(magiculeCost);
            target.hurt((DamageSource) source, calculateDamage(entity, instance));
            addMasteryPoint(instance, entity);
            // Cooldown is 5 normally and 3 once mastered.
            SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 3 : 5);
        }
    }

    public void WindSickleStorm(ManasSkillInstance instance, LivingEntity entity) {
        double magiculeCost = com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.magiculeCost(this, entity, instance);
        Level level = entity.level();
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, magiculeCost)) return;

        // inflate grows the box by 30 blocks on every side, so the area is a cube around the
        // caster, not a sphere.
        float radius = 30f;

        AABB area = entity.getBoundingBox().inflate(radius);
        // Skips the caster, dead entities and anything isAlliedTo the caster.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, area, target -> target != entity && target.isAlive() && !target.isAlliedTo(entity));

        // With no targets the cast ends before any mastery or cooldown is applied.
        if (targets.isEmpty()) return;

        // The second check scales the cost by the number of targets. For example, a cost of 100
        // with 4 targets needs 400, and failing this check cancels the whole storm.
        if (com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.outOfMagicule(entity, magiculeCost * targets.size())) return;
        addMasteryPoint(instance, entity);
        // Cooldown is 10 normally and 5 once mastered.
        SkillInstanceCompat.setCooldownForInstance(instance, instance.isMastered(entity) ? 5 : 10);
        entity.swing(InteractionHand.MAIN_HAND, true);
        for (LivingEntity target : targets) {
            // A new source is built for each target, so every hurt call gets its own spatial,
            // barrier and cost settings.
            DamageSource raw = entity instanceof Player player ? player.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
            com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper.asSpatial(raw);
            TensuraDamageSource source = (TensuraDamageSource) raw;
            source.tensura$setBarrierBypassLevel(50.0f);
            source.tensura$setMagiculeCost(magiculeCost);
            // Every target takes the same calculateDamage value, with no falloff over distance.
            target.hurt((DamageSource) source, calculateDamage(entity, instance));
        }
    }

    public void onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingIncomingDamageEvent e) {
        // Damage is scaled only while the skill is toggled.
        if (instance.isToggled()) {
            // This branch is checked first, so a source that is both wind and one of these types
            // is multiplied by 10, not 20.
            if (TensuraDamageHelper.isSpatialDamage(e.getSource()) ||
                    TensuraDamageHelper.isLightningDamage(e.getSource()) ||
                    TensuraDamageHelper.isSoundDamage((e.getSource())) ||
                    TensuraDamageHelper.isHoly((e.getSource()))) {
                // For example, 5 lightning damage becomes 50.
                e.setAmount(e.getAmount() * 10.0f);
            } else if (TensuraDamageHelper.isWindDamage(e.getSource())) {
                // Any other wind damage gets twice the first group's multiplier, so 5 becomes 100.
                e.setAmount(e.getAmount() * 20.0f);
            }
        }
    }
}
