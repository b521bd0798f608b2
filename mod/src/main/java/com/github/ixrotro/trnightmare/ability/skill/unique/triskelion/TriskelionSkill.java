/*
 * Defines the Triskelion unique skill: four modes in a cycle, plus passives that run on every
 * tick. tickEveryTick drives the rebirth staircase once a second and teaches missing Ark magics
 * every five seconds. While the skill is toggled on, it also runs the Goddess's Eye check every
 * ten ticks, and onProjectileHit lets a projectile pass through and pushes the entity sideways,
 * limited by a timestamp in the tag. Benediction goes through onHeld and onRelease, and the other
 * three modes go from onPressed to purification, sanctuary and mercy. Purification and Sanctuary
 * each check the cooldown through ready and then energy, and only after casting do they set a
 * cooldown and add a mastery point. Every number is read fresh from TriskelionConfig on each call.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.triskelion;

import com.github.ixrotro.trnightmare.ability.magic.ark.AbstractArkMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.TriskelionConfig;
import com.github.ixrotro.trnightmare.network.play2client.TriskelionFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.ArkMagics;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Triskelion unique skill. Four modes: Benediction is a held heal, Purification
 * a holy beam, Sanctuary opens at the caster's feet, and Mercy's Hand is a toggle.
 */
public class TriskelionSkill extends Skill implements EveryTickSkill {
    /**
     * Mode indices match the order of MODE_IDS.
     */
    public static final int MODE_BENEDICTION = 0;
    public static final int MODE_PURIFICATION = 1;
    public static final int MODE_SANCTUARY = 2;
    public static final int MODE_MERCY = 3;

    /** Tag key for whether Mercy's Hand is armed. */
    public static final String MERCY_ARMED = "triskelionMercyArmed";

    /** Persistent Goddess's Eye debounce timestamp. */
    private static final String FORESIGHT_AT = "triskelionForesightAt";

    /**
     * Its length sets the number of modes and the wrap-around in nextMode and getModeId.
     */
    private static final String[] MODE_IDS = {"benediction", "purification", "sanctuary", "mercys_hand"};

    public TriskelionSkill() {
        super(SkillType.UNIQUE);
    }

    /**
     * Read on each call, so config changes take effect without rebuilding the skill.
     */
    private static TriskelionConfig cfg() {
        return TriskelionConfig.get();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/triskelion.png");
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        return true;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return MODE_IDS.length;
    }

    @Override
    public int nextMode(LivingEntity living, ManasSkillInstance instance, int currentMode, boolean reverse) {
        // Wraps both ways: reverse from 0 gives (0 + 4 - 1) % 4 = 3, and forward from 3 gives 0.
        return reverse ? (currentMode + MODE_IDS.length - 1) % MODE_IDS.length : (currentMode + 1) % MODE_IDS.length;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // floorMod maps out-of-range modes into the table, for example -1 to mercys_hand.
        return "triskelion." + MODE_IDS[Math.floorMod(mode, MODE_IDS.length)];
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode." + getModeId(instance, mode));
    }

    @Override
    public double getMagiculeCost(LivingEntity livingEntity, ManasSkillInstance instance, int mode) {
        TriskelionConfig c = cfg();
        return switch (mode) {
            case MODE_BENEDICTION -> c.benediction.costPerSecond;
            case MODE_PURIFICATION -> c.purification.cost;
            case MODE_SANCTUARY -> c.sanctuary.cost;
            default -> 0.0;
        };
    }

    /**
     * Usable when the mode is off cooldown or the entity can ignore the cooldown.
     */
    private static boolean ready(ManasSkillInstance instance, LivingEntity living, int mode) {
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(living, mode);
    }

    // ------------------------------------------------------------- passive

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity living) {
        // Server only, and a negative mastery turns off every passive, as onRemove also treats it.
        if (living.level().isClientSide() || instance.getMastery() < 0) return;

        // Once a second, which matches the 20-tick step inside TriskelionRebirth.tick.
        if (living.tickCount % 20 == 0) {
            TriskelionRebirth.tick(instance, living);
        }
        if (living.tickCount % 100 == 0) grantArk(living);

        if (living.tickCount % 10 == 0 && instance.isToggled() && living instanceof ServerPlayer sp) {
            TriskelionCombat.goddessEyes(sp);
        }
    }

    /** Teaches any of the Ark magics the entity does not know yet. */
    private static void grantArk(LivingEntity living) {
        // Checks each of the four Ark magics on its own, so only the missing ones are learned.
        for (ManasSkill skill : List.of(ArkMagics.ARK.get(), ArkMagics.SAINTS_COAT.get(),
                ArkMagics.HOLY_CHEST.get(), ArkMagics.RADIANCE.get())) {
            if (SkillAPI.getSkillsFrom(living).getSkill(skill).isEmpty()) {
                LegacySkillHelper.learnSkill(living, skill);
            }
        }
    }

    @Override
    public void onSkillMastered(ManasSkillInstance instance, LivingEntity living) {
        super.onSkillMastered(instance, living);
        // A rebirth cycle ends in a curse once the skill is mastered again.
        TriskelionRebirth.checkCurse(instance, living);
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult result,
                                Projectile projectile, Changeable<ProjectileDeflection> deflection,
                                Changeable<EntityEvents.ProjectileHitResult> projectileHitResult) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Only while toggled on, and never against projectiles flagged to always hit.
        if (!instance.isToggled() || LegacySkillHelper.isProjectileAlwaysHit(projectile)) return;

        long now = level.getGameTime();
        CompoundTag tag = instance.getOrCreateTag();
        // A timestamp in game time kept in the tag, so the debounce lasts between calls and is
        // kept with the instance.
        if (tag.getLong(FORESIGHT_AT) > now) return;

        TriskelionConfig.GoddessEyesSettings cfg = cfg().goddessEyes;
        // Cooldown in ticks and at least one second: 5 seconds sets it to now plus 100.
        tag.putLong(FORESIGHT_AT, now + Math.max(1, cfg.foresightCooldownSeconds) * 20L);
        instance.markDirty();

        // Let the projectile pass and sidestep out of its path.
        projectileHitResult.set(EntityEvents.ProjectileHitResult.PASS);
        Vec3 at = entity.position();

        Vec3 motion = projectile.getDeltaMovement();
        // Only the horizontal motion counts. A nearly vertical projectile falls back to the
        // entity's flattened look direction.
        Vec3 flat = new Vec3(motion.x, 0.0, motion.z);
        if (flat.lengthSqr() < 1.0E-6) flat = entity.getLookAngle().multiply(1.0, 0.0, 1.0);
        // (-z, x) turns the direction 90 degrees in the horizontal plane, so (1, 0, 0) becomes (0,
        // 0, 1). If there is still no horizontal direction, +x is used.
        Vec3 side = flat.lengthSqr() < 1.0E-6
                ? new Vec3(1.0, 0.0, 0.0)
                : new Vec3(-flat.z, 0.0, flat.x).normalize();
        // Picks the left or right side at random.
        if (entity.getRandom().nextBoolean()) side = side.scale(-1.0);

        // Pushes the entity by sidestep with a small lift. hurtMarked makes the server send the
        // new velocity to the client.
        entity.setDeltaMovement(entity.getDeltaMovement().add(side.scale(cfg.sidestep)).add(0.0, 0.12, 0.0));
        entity.hurtMarked = true;
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.4f, 1.6f);
        TriskelionFxPacket.send(level, entity.getId(), entity.getId(), 5, 16,
                at, at.add(side), entity.getBbHeight(), 1.0f);

        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable("trnightmare.triskelion.foresight")
                    .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        }
    }

    // ------------------------------------------------------------------ input

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity living, int keyNumber, int mode) {
        if (!(living.level() instanceof ServerLevel level)) return;
        switch (mode) {
            case MODE_PURIFICATION -> purification(instance, living, level);
            case MODE_SANCTUARY -> sanctuary(instance, living, level);
            case MODE_MERCY -> mercy(instance, living);
            default -> {
            }
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int mode) {
        // Only Benediction reacts to holding. The client side returns true without doing any work.
        if (mode != MODE_BENEDICTION) return false;
        if (!(living.level() instanceof ServerLevel level)) return true;
        if (!ready(instance, living, mode)) return false;
        // Runs every 5 ticks: the effects play every 5 ticks, and healing and energy use happen
        // every 10.
        if (ticksHeld % 5 != 0) return true;

        TriskelionConfig.BenedictionSettings cfg = cfg().benediction;
        // Rises from 0 to 1 over rampSeconds, with at least 20 ticks: rampSeconds 4 gives 80
        // ticks, so 40 ticks held gives 0.5.
        float ramp = Math.min(1.0f, ticksHeld / (float) Math.max(20, cfg.rampSeconds * 20));
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(living, cfg.range, false);
        // Fall back to the caster when no ally is targeted.
        if (target == null || !TriskelionGrace.ally(living, target)) target = living;

        if (ticksHeld % 10 == 0) {
            // Takes half the per-second cost every 10 ticks, which adds up to costPerSecond each
            // second. Returns false when there is not enough energy.
            if (EnergyHelper.isOutOfEnergy(living, 0, cfg.costPerSecond * 0.5)) return false;
            // healShare 0.1, rampBonus 1, ramp 0.5 and power 1 give 0.1 × 0.5 × 1.5 = 0.075.
            double share = cfg.healShare * 0.5 * (1.0 + Math.max(0.0, cfg.rampBonus) * ramp)
                    * TriskelionGrace.power(instance, living);
            TriskelionGrace.heal(target, share);

            // Cleanses once a second, and the bloom and chime only play when something was
            // removed.
            if (ticksHeld % 20 == 0 && TriskelionGrace.cleanse(target) > 0) {
                TriskelionGrace.bloom(level, target);
                level.playSound(null, target.getX(), target.getY(), target.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.8f, 1.7f);
            }
            if (ticksHeld % 20 == 0) {
                level.playSound(null, living.getX(), living.getY(), living.getZ(),
                        SoundEvents.BEACON_AMBIENT, SoundSource.PLAYERS, 0.6f, 1.6f + ramp * 0.3f);
            }
            // One mastery point per 40 ticks held.
            if (ticksHeld > 0 && ticksHeld % 40 == 0) instance.addMasteryPoint(living);
        }

        TriskelionFxPacket.send(level, living.getId(), living.getId(), 0, 10,
                living.position(), living.position(), living.getBbWidth(), ramp);
        TriskelionFxPacket.send(level, living.getId(), target.getId(), 1, 10,
                living.position(), target.position(), living.getBbHeight(), ramp);
        return true;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity living, int ticksHeld, int keyNumber, int mode) {
        // Holds shorter than 10 ticks set no cooldown.
        if (mode != MODE_BENEDICTION || living.level().isClientSide() || ticksHeld < 10) return;
        instance.setCoolDown(Math.max(0, cfg().benediction.cooldownSeconds), MODE_BENEDICTION);
        instance.markDirty();
    }

    // ---------------------------------------------------------- purification

    private void purification(ManasSkillInstance instance, LivingEntity living, ServerLevel level) {
        TriskelionConfig.PurificationSettings cfg = cfg().purification;
        if (!ready(instance, living, MODE_PURIFICATION)) return;
        if (EnergyHelper.isOutOfEnergy(living, 0, cfg.cost)) return;

        double power = TriskelionGrace.power(instance, living);
        Vec3 start = NapalmBurstMagic.hand(living, 1.0f);
        // Range is at least 1 block.
        Vec3 end = start.add(living.getLookAngle().scale(Math.max(1.0, cfg.range)));
        // Terrain stops the beam.
        BlockHitResult block = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, living));
        // The beam ends at the first block it hits, or at full range on a miss.
        Vec3 to = block.getType() == HitResult.Type.MISS ? end : block.getLocation();

        double radius = Math.max(0.2, cfg.radius);
        DamageSource source = createSource(instance, living, TensuraDamageTypes.HOLY_DAMAGE, MODE_PURIFICATION);
        // A wide box around the beam, grown by radius + 1, finds candidates; each one is then
        // checked against the exact line.
        List<LivingEntity> struck = level.getEntitiesOfClass(LivingEntity.class,
                new AABB(start, to).inflate(radius + 1.0),
                hit -> TriskelionGrace.hostile(living, hit));
        for (LivingEntity hit : struck) {
            AABB line = hit.getBoundingBox().inflate(radius);
            // An entity is hit when its box, grown by radius, contains the start or crosses the
            // segment.
            if (!line.contains(start) && line.clip(start, to).isEmpty()) continue;
            boolean unholy = TriskelionGrace.unholy(hit);
            // Resetting invulnerableTime lets the beam hurt an entity that was damaged just
            // before.
            hit.invulnerableTime = 0;
            // Unholy targets take damage scaled by power, and all others take the flat
            // otherDamage.
            hit.hurt(source, (float) (unholy ? cfg.unholyDamage * power : cfg.otherDamage));
            if (unholy) {
                TriskelionFxPacket.send(level, hit.getId(), hit.getId(), 7, 20,
                        hit.position(), hit.position(), hit.getBbHeight(), 0.0f);
            }
        }

        living.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 1.5f, 1.9f);
        level.playSound(null, living.getX(), living.getY(), living.getZ(),
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.2f, 1.4f);

        TriskelionFxPacket.send(level, living.getId(), living.getId(), 0, 14,
                living.position(), living.position(), living.getBbWidth(), 1.0f);
        TriskelionFxPacket.send(level, living.getId(), living.getId(), 2, 16,
                start, to, (float) radius, (float) power);

        // The cooldown and mastery point come from firing, even when nothing was struck.
        instance.setCoolDown(Math.max(0, cfg.cooldownSeconds), MODE_PURIFICATION);
        instance.addMasteryPoint(living);
    }

    // ------------------------------------------------------------ sanctuary

    private void sanctuary(ManasSkillInstance instance, LivingEntity living, ServerLevel level) {
        TriskelionConfig.SanctuarySettings cfg = cfg().sanctuary;
        if (!ready(instance, living, MODE_SANCTUARY)) return;
        if (EnergyHelper.isOutOfEnergy(living, 0, cfg.cost)) return;

        // Opens at the caster's feet.
        living.swing(InteractionHand.MAIN_HAND, true);
        // Opens at the caster's current position, scaled by grace power.
        TriskelionCombat.openSanctuary(level, living, living.position(),
                TriskelionGrace.power(instance, living));

        instance.setCoolDown(Math.max(0, cfg.cooldownSeconds), MODE_SANCTUARY);
        instance.addMasteryPoint(living);
    }

    // ----------------------------------------------------------------- mercy

    private void mercy(ManasSkillInstance instance, LivingEntity living) {
        CompoundTag tag = instance.getOrCreateTag();
        // Flips the armed state. A missing key reads false, so the first press arms it.
        boolean armed = !tag.getBoolean(MERCY_ARMED);
        tag.putBoolean(MERCY_ARMED, armed);
        instance.markDirty();
        living.level().playSound(null, living.getX(), living.getY(), living.getZ(),
                armed ? SoundEvents.BEACON_POWER_SELECT : SoundEvents.BEACON_DEACTIVATE,
                SoundSource.PLAYERS, 0.8f, 1.6f);

        if (living instanceof Player player) {
            if (!armed) {
                player.displayClientMessage(Component.translatable("trnightmare.triskelion.mercy.lowered")
                        .withStyle(net.minecraft.ChatFormatting.GRAY), true);
            } else if (instance.onCoolDown(MODE_MERCY)) {
                player.displayClientMessage(Component.translatable("trnightmare.triskelion.mercy.armed_recovering",
                                instance.getCoolDown(MODE_MERCY))
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.triskelion.mercy.armed")
                        .withStyle(net.minecraft.ChatFormatting.GOLD), true);
            }
        }
    }
}
