/*
 * Defines an ultimate wind skill with a toggle and four pressed attacks. While toggled, onTick
 * grants speed, resistance and the mod's COSTLESS effect whenever the holder is airborne,
 * getImmuneEffects returns the effects to block, and onDamageEntity scales up the holder's hits by
 * damage type. Pressing the skill dispatches on the instance's active mode to a single wind blade,
 * a three-blade spread, a targeted sickle strike, or an area sickle storm. The two sickle attacks
 * share calculateDamage and build their damage sources the same way.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraResistCompat;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.projectile.magic.WindBladeProjectile;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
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

import org.jetbrains.annotations.NotNull;

public class TornadoSkill extends Skill {

    public TornadoSkill() {
        super(SkillType.ULTIMATE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/tornado.png");
    }

    /**
     * Set to true by onToggleOn and false by onToggleOff; it lives on the skill object, not on the
     * ManasSkillInstance or the entity.
     */
    private boolean isTornadoBoosted = false;

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity shooter) {
        // Toggling is allowed once mastery is zero or above; a negative mastery value blocks it.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // onTick runs only while toggled, and onTick repeats the same toggle check before doing
        // anything.
        return instance.isToggled();
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!instance.isToggled()) {
            return; // Only apply effects if the skill is active
        }

        Level level = entity.level();
        BlockPos pos = entity.blockPosition();

        // Any state off the ground counts, including jumping and falling, so the effects apply in
        // the air generally and not only during elytra flight.
        boolean isFlying = !entity.onGround();
        boolean isGliding = entity.isFallFlying();

        if (isFlying || isGliding) {
            int duration = 180; // 9 seconds
            // Amplifier 1 (level II) once mastered, else 0 (level I). The effects are ambient with
            // particles hidden, and they are re-added on every airborne tick with a full 180-tick
            // duration, so they stay topped up while flying and run out about 180 ticks after
            // landing.
            int amplifier = instance.isMastered(entity) ? 1 : 0;
            entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, duration, amplifier, true, false));
            entity.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, duration, amplifier, true, false));
            entity.addEffect(new MobEffectInstance(NightmareMobEffects.COSTLESS, duration, amplifier, true, false));
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        Level level = entity.level();
        isTornadoBoosted = true;
        // A null player argument makes the sound play for all nearby players, the user included.
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.BAMBOO_FALL, SoundSource.PLAYERS, 1.5f, 0.75f);
    }


    /**
     * Damage for both sickle attacks is 50 times the attack damage attribute plus 350, with the
     * 350 doubled once mastered. For attack damage 10: unmastered gives 50×10 + 1×350 = 850,
     * mastered gives 500 + 2×350 = 1200. getAttributeValue returns the value with its modifiers,
     * so weapon and effect bonuses feed into the result.
     */
    public float calculateDamage(LivingEntity entity, ManasSkillInstance instance) {
        double base_damage = 350.0;

        double multiplier = 50;
        double attack_damage = entity.getAttributeValue(Attributes.ATTACK_DAMAGE);

        int mastered_multiplier;

        mastered_multiplier = instance.isMastered(entity) ? 2 : 1;

        float damage = (float)(multiplier*attack_damage + mastered_multiplier*base_damage);

        return damage;
    }


    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        isTornadoBoosted = false;
        Level level = entity.level();
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.FIREWORK_ROCKET_TWINKLE_FAR, SoundSource.PLAYERS, 1.0f, 1.2f);
    }


    @Override
    public int getModes(ManasSkillInstance instance) {
        // Four modes, numbered 0 to 3 to match getModeName and onPressed.
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Wraps in both directions: with 4 modes, reverse from 0 gives 3 and forward from 3 gives
        // 0. The bound comes from the instance's mode count.
        if (reverse) {
            return mode == 0 ? instance.getModes() - 1 : mode - 1;
        } else {
            return mode == instance.getModes() - 1 ? 0 : mode + 1;
        }
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        MutableComponent modesName;
        switch (mode) {
            case 0 -> modesName = Component.translatable("trnightmare.skill.mode.tornado.blade");
            case 1 -> modesName = Component.translatable("trnightmare.skill.mode.tornado.triple");
            case 2 -> modesName = Component.translatable("trnightmare.skill.mode.tornado.sickle");
            case 3 -> modesName = Component.translatable("trnightmare.skill.mode.tornado.storm");
            // Any mode outside 0 to 3 gets an empty name instead of throwing.
            default -> modesName = Component.empty();
        }
        return modesName;
    }

    @NotNull
    public List<Holder<MobEffect>> getImmuneEffects(ManasSkillInstance instance, LivingEntity entity) {
        List<Holder<MobEffect>> list = new ArrayList<>();

        // When the skill is off the list is empty, so the immunity is tied to the toggle; a new
        // list is built on each call.
        if (!instance.isToggled()) {
            return list;
        }
        // Starts from the shared abnormal-condition set from the compat layer and then adds
        // sixteen specific effects; the ArrayList keeps any entry that also appears in the shared
        // set.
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
        Level world = entity.level();
        CompoundTag nbt = instance.getOrCreateTag();
        // Dispatch reads the instance's active mode through the compat helper, not the mode
        // argument, and keyNumber is not consulted; a mode outside 0 to 3 matches no case and does
        // nothing.
        switch (SkillInstanceCompat.getActiveMode(null, instance)) {
            case 0 -> WindBladeAttack(instance, entity);
            case 1 -> WindBladeTripleShot(instance, entity);
            case 2 -> WindSickleStrike(instance, entity);
            case 3 -> WindSickleStorm(instance, entity);
        }
    }

    public void WindBladeAttack(ManasSkillInstance instance, LivingEntity entity) {

        // Returns before any swing, mastery or projectile if the magicule check fails.
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);

        addMasteryPoint(instance, entity);

        WindBladeProjectile windBlade = new WindBladeProjectile(entity.level(), entity);
        windBlade.setSize(5.0f);
        windBlade.setDamage(750);
        windBlade.setKnockForce(3.0f);
        windBlade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
        windBlade.setSkill(instance);
        windBlade.setNoGravity(true);

        // setPosAndShoot places and launches the blade from the entity before addFreshEntity, so
        // the blade enters the world with its position and motion already set.
        windBlade.setPosAndShoot(entity);

        entity.level().addFreshEntity(windBlade);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Only mastered use touches the cooldown here: if any cooldown is already running it is
        // set to 0, otherwise to 2. Unmastered use leaves the cooldown unchanged.
        if (instance.isMastered(entity)) {
            if (SkillInstanceCompat.onCooldownAny(instance)) {
                SkillInstanceCompat.setCooldownForInstance(instance, 0);
            } else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
            }
        }
    }

    public void WindBladeTripleShot(ManasSkillInstance instance, LivingEntity entity) {
        if (LegacySkillHelper.outOfMagicule(entity, instance)) return;

        entity.swing(InteractionHand.MAIN_HAND, true);

        addMasteryPoint(instance, entity);

        // Shoot three blades with different trajectories
        float[] angleOffsets = {-5.0F, 0.0F, 5.0F};
        // Each blade is a separate projectile with its own magicule cost and 3750 damage, five
        // times the single blade's 750.
        for (float angleOffset : angleOffsets) {
            WindBladeProjectile windBlade = new WindBladeProjectile(entity.level(), entity);
            windBlade.setSize(5.0f);
            windBlade.setDamage(3750);
            windBlade.setKnockForce(3.0f);
            windBlade.setMpCost(LegacySkillHelper.magiculeCost(this, entity, instance));
            windBlade.setSkill(instance);
            windBlade.setNoGravity(true);

            // Position and shoot
            windBlade.setPos(entity.getX(), entity.getEyeY() - 0.1F, entity.getZ());
            Vec3 lookDirection = entity.getLookAngle();

            // Apply horizontal direction change
            Vec3 rotatedDirection = lookDirection.yRot((float) Math.toRadians(angleOffset));
            // yRot turns the look vector about the vertical axis, so offsets of -5, 0 and 5
            // degrees fan the blades across 10 degrees horizontally while keeping the pitch. The
            // final 0 inaccuracy keeps each path exact.
            windBlade.shoot(rotatedDirection.x, rotatedDirection.y, rotatedDirection.z, windBlade.getSpeed(), 0.0F);

            entity.level().addFreshEntity(windBlade);
        }

        // Play sound
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ARROW_SHOOT, SoundSource.PLAYERS, 1.0F, 1.0F);

        // Same mastered-only cooldown rule as the single blade.
        if (instance.isMastered(entity)) {
            if (SkillInstanceCompat.onCooldownAny(instance)) {
                SkillInstanceCompat.setCooldownForInstance(instance, 0);
            } else {
                SkillInstanceCompat.setCooldownForInstance(instance, 2);
            }
        }
    }

    public void WindSickleStrike(ManasSkillInstance instance, LivingEntity entity) {

        // The cost is computed once and used both for the magicule check and for the damage
        // source.
        double magiculeCost = LegacySkillHelper.magiculeCost(this, entity, instance);

        if (LegacySkillHelper.outOfMagicule(entity, magiculeCost)) return;

        double range = 35.0;

        // Picks the entity the user is aimed at within 35 blocks; with no target the method
        // returns before mastery or cooldown are applied.
        LivingEntity targetEntity = LegacySkillHelper.getTargetingEntity(entity, range, false);
        if (targetEntity == null) return;

        // Players get a player-attack source and other entities a mob-attack source.
        DamageSource source = entity instanceof Player player ? player.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
        LegacySkillHelper.asSpatial(source);
        // The cast relies on the DamageSource also implementing TensuraDamageSource; otherwise
        // this line throws ClassCastException.
        TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
        // The barrier bypass level of 50 and the magicule cost are stored on this one source
        // before hurt receives it.
        tensuraSource.tensura$setBarrierBypassLevel(50F);
        tensuraSource.tensura$setMagiculeCost(magiculeCost);
        targetEntity.hurt((DamageSource) tensuraSource, this.calculateDamage(entity, instance));

        this.addMasteryPoint(instance, entity);

        // Cooldown is 3 once mastered, else 5, and is set only after a hit has been dealt.
        int cooldown = instance.isMastered(entity) ? 3 : 5;
        SkillInstanceCompat.setCooldownForInstance(instance, cooldown);

    }


    public void WindSickleStorm(ManasSkillInstance instance, LivingEntity entity) {

        double magiculeCost = LegacySkillHelper.magiculeCost(this, entity, instance);
        Level level = entity.level();

        if (LegacySkillHelper.outOfMagicule(entity, magiculeCost)) return;

        float range = 30.0F;

        // inflate grows the box by 30 on every side, so targets lie in a cube around the entity,
        // not a sphere; its corners reach farther than 30 blocks.
        AABB AABB = entity.getBoundingBox().inflate(range);

        // Excludes the user, dead entities and anything isAlliedTo reports as an ally.
        List<LivingEntity> targets = level.getEntitiesOfClass(LivingEntity.class, AABB,
                e -> e != entity && e.isAlive() && !e.isAlliedTo(entity));

        // With no targets the method returns before mastery, cooldown or swing.
        if (targets.isEmpty()) {
            return;
        }

        // A second check scales the cost by target count: with 4 targets it needs 4 ×
        // magiculeCost, while the first check covered only one target's worth. Each source below
        // still carries the single-target cost.
        if (LegacySkillHelper.outOfMagicule(entity, magiculeCost * targets.size())) return;

        this.addMasteryPoint(instance, entity);

        int cooldown = instance.isMastered(entity) ? 5 : 10;
        SkillInstanceCompat.setCooldownForInstance(instance, cooldown);

        entity.swing(InteractionHand.MAIN_HAND, true);

        for (LivingEntity target : targets) {
            // A new source is built for each target and set up exactly as in WindSickleStrike.
            DamageSource source = entity instanceof Player player ? player.damageSources().playerAttack(player) : entity.damageSources().mobAttack(entity);
            LegacySkillHelper.asSpatial(source);
            TensuraDamageSource tensuraSource = (TensuraDamageSource) source;
            tensuraSource.tensura$setBarrierBypassLevel(50F);
            tensuraSource.tensura$setMagiculeCost(magiculeCost);
            target.hurt((DamageSource) tensuraSource, this.calculateDamage(entity, instance));
        }

    }


    /**
     * Only while toggled. It rescales the hit's damage amount by the type of source.
     */
    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity living, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        if (!instance.isToggled()) return true;

        // The first branch wins, so a source that counts as both spatial and wind is multiplied by
        // 10, not 20. Example: a 100-point wind hit becomes 2000, a lightning hit becomes 1000,
        // and any other type stays at 100.
        if (TensuraDamageHelper.isSpatialDamage(source) ||
                TensuraDamageHelper.isLightningDamage(source) ||
                TensuraDamageHelper.isSoundDamage(source) ||
                TensuraDamageHelper.isHoly(source)) {
            amount.set(amount.get() * 10f);
        } else if (TensuraDamageHelper.isWindDamage(source)) {
            amount.set(amount.get() * 20f);
        }
        return true;
    }


}
