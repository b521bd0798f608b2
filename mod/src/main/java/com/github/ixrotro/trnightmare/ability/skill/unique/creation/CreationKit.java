/*
 * Implements the server-side behaviour of four skill modes and the passive bonuses for the
 * Creation skill. Double hammer charges while held and strikes on release. Sand whirl charges
 * while held and fires once its cast time is reached. Rush rock and jet hammer fire on press by
 * spawning stone projectiles. Each mode that fires checks readiness, checks energy against a
 * Tier-scaled cost, then sets that mode's cooldown and adds a mastery point, while the passives
 * rescale damage through Changeable amounts and keep two attribute modifiers updated every 10
 * ticks.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.creation;

import com.github.ixrotro.trnightmare.ability.skill.unique.LevelFiveProgress;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.CreationConfig;
import com.github.ixrotro.trnightmare.network.play2client.CreationFxPacket;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.entity.projectile.magic.StoneShotProjectile;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Modes and passives of the Creation unique skill: double hammer, sand whirl, stone-guard passive,
 * envy passive, rush rock and jet hammer.
 */
public final class CreationKit {

    /**
     * Mode numbers double as the cooldown slot passed to the skill instance and as the mode tagged
     * on spawned projectiles.
     */
    public static final int MODE_HAMMER = 0;
    public static final int MODE_SAND_WHIRL = 1;
    public static final int MODE_RUSH_ROCK = 2;
    public static final int MODE_JET_HAMMER = 3;
    /**
     * Indexed by the mode constants, so entry 2 is "rush_rock"; the order must follow those
     * constants.
     */
    public static final String[] MODE_IDS = {
            "double_hammer", "sand_whirl", "rush_rock", "jet_hammer"
    };

    /**
     * Fixed ids let each modifier be found and replaced or removed instead of stacking a new one
     * every update.
     */
    private static final ResourceLocation GUARD_KNOCKBACK =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "creation_stone_guard_knockback");
    private static final ResourceLocation GUARD_REACH =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "creation_stone_guard_reach");

    /** Tier-derived multipliers applied to the configured values. */
    public record Tier(double power, double area, double cost, double cooldown,
                       int extraRocks, double guard, double envy, double mastered) {
        /**
         * Neutral tier: every multiplier is 1 and there are no extra rocks, but the mastered
         * multiplier comes from config.
         */
        public static Tier creation() {
            CreationConfig cfg = cfg();
            return new Tier(1, 1, 1, 1, 0, 1, 1, cfg.masteredPower);
        }
    }

    private CreationKit() {
    }

    /**
     * Config is fetched on every use, so each call sees the current values.
     */
    private static CreationConfig cfg() {
        return CreationConfig.get();
    }

    public static double cost(int mode, Tier tier) {
        CreationConfig cfg = cfg();
        // An unknown mode costs 0, and a negative tier cost multiplier is clamped to 0; for
        // example, base 100 with tier.cost 1.5 gives 150.
        double base = switch (mode) {
            case MODE_HAMMER -> cfg.hammer.cost;
            case MODE_SAND_WHIRL -> cfg.sandWhirl.cost;
            case MODE_RUSH_ROCK -> cfg.rushRock.cost;
            case MODE_JET_HAMMER -> cfg.jetHammer.cost;
            default -> 0.0;
        };
        return base * Math.max(0, tier.cost());
    }

    /**
     * A mastered skill multiplies by at least 1 (tier.mastered, floored at 1), then by tier.power
     * clamped at 0; mastered 1.5 with power 2 gives 3.0, while unmastered gives 2.0.
     */
    public static double mastery(ManasSkillInstance instance, LivingEntity entity, Tier tier) {
        double mastery = instance.isMastered(entity) ? Math.max(1, tier.mastered()) : 1;
        return mastery * Math.max(0, tier.power());
    }

    public static boolean ready(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Ready when this mode's cooldown slot is clear, or when the entity may bypass cooldowns
        // for that mode.
        return !instance.onCoolDown(mode) || instance.canIgnoreCoolDown(entity, mode);
    }

    private static int cooldown(int seconds, Tier tier) {
        // Scales and rounds the configured value and never goes below 0; 10 with a tier multiplier
        // of 0.75 gives 7.5, which rounds to 8.
        return Math.max(0, (int) Math.round(seconds * Math.max(0, tier.cooldown())));
    }

    /**
     * A missing attribute is ignored, an amount of 0 removes the modifier, and an unchanged amount
     * leaves the existing modifier in place; modifiers are added as transient.
     */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount,
                                 AttributeModifier.Operation op) {
        AttributeInstance inst = entity.getAttribute(attribute);
        if (inst == null) return;
        if (amount == 0) {
            inst.removeModifier(id);
            return;
        }
        AttributeModifier current = inst.getModifier(id);
        if (current != null && current.amount() == amount) return;
        inst.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    /**
     * Passing 0 makes the helper remove both guard modifiers.
     */
    public static void clearGuard(LivingEntity entity) {
        modifier(entity, Attributes.KNOCKBACK_RESISTANCE, GUARD_KNOCKBACK, 0, AttributeModifier.Operation.ADD_VALUE);
        modifier(entity, Attributes.ENTITY_INTERACTION_RANGE, GUARD_REACH, 0, AttributeModifier.Operation.ADD_VALUE);
    }

    /** Passive stone guard: knockback resistance plus size-scaled reach. */
    public static void tickGuard(ManasSkillInstance instance, LivingEntity entity, Tier tier) {
        if (entity.level().isClientSide()) return;
        // Refreshes only every tenth tick on the server; when the mastery check skips an update,
        // modifiers from earlier ticks remain.
        if (entity.tickCount % 10 != 0) return;
        if (instance.getMastery() < 0) return;
        CreationConfig.StoneGuardSettings guard = cfg().stoneGuard;
        double scale = Math.max(0, tier.guard());
        double size = CreationCombat.size(entity);
        // Knockback resistance from the guard is capped at 1.0.
        modifier(entity, Attributes.KNOCKBACK_RESISTANCE, GUARD_KNOCKBACK,
                Math.min(1.0, guard.knockbackResistance * scale), AttributeModifier.Operation.ADD_VALUE);
        // Reach grows with size above 1; reach 1, reachPerSize 0.5 and size 3 give 1 + 0.5 × 2 =
        // 2, then scaled by tier.guard.
        modifier(entity, Attributes.ENTITY_INTERACTION_RANGE, GUARD_REACH,
                (guard.reach + guard.reachPerSize * Math.max(0, size - 1)) * scale,
                AttributeModifier.Operation.ADD_VALUE);
    }

    /** Envy + guard on outgoing damage, plus rock hit progress. */
    public static void onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target,
                                      DamageSource source, Changeable<Float> amount, Tier tier) {
        // Skips client calls, empty amounts and self-damage.
        if (owner.level().isClientSide() || !amount.isPresent() || target == owner) return;
        float value = amount.get();
        // The melee bonus applies only to direct player or mob attacks by the owner; melee 0.2,
        // meleePerSize 0.1, size 2 and guard 1 multiply damage by 1.3.
        if (source.getDirectEntity() == owner && source.is(DamageTypes.PLAYER_ATTACK)
                || source.getDirectEntity() == owner && source.is(DamageTypes.MOB_ATTACK)) {
            CreationConfig.StoneGuardSettings guard = cfg().stoneGuard;
            value *= (float) (1.0 + (guard.melee + guard.meleePerSize * Math.max(0, CreationCombat.size(owner) - 1))
                    * Math.max(0, tier.guard()));
        }
        // Owner EP is floored at 1 so the ratio below never divides by zero.
        double mine = Math.max(1.0, TensuraStorages.getExistenceFrom(owner).getEP());
        double theirs = TensuraStorages.getExistenceFrom(target).getEP();
        // Envy applies only against a target with more EP: bonus = min(maxBonus, (theirs/mine − 1)
        // × bonusPerGap), both scaled by tier; 3000 against 1000 with bonusPerGap 0.25 gives 0.5,
        // capped by maxBonus 0.4 to a ×1.4 multiplier.
        if (theirs > mine) {
            CreationConfig.EnvySettings envy = cfg().envy;
            double scale = Math.max(0, tier.envy());
            double bonus = Math.min(Math.max(0, envy.maxBonus) * scale,
                    (theirs / mine - 1.0) * Math.max(0, envy.bonusPerGap) * scale);
            value *= (float) (1.0 + bonus);
        }
        // The guard and envy multipliers compound before the single write back.
        amount.set(value);
        if (rockHit(instance, source)) {
            LevelFiveProgress.add(owner, "trnightmare_creation_rock_hits", 1);
        }
        // Reached for every outgoing hit that passes the first check, whatever its type.
        CreationCombat.attempted(owner, target);
    }

    /**
     * Any stone shot counts; when the source carries an ability instance, the shot must also come
     * from this skill in rush rock or jet hammer mode.
     */
    private static boolean rockHit(ManasSkillInstance instance, DamageSource source) {
        if (!(source.getDirectEntity() instanceof StoneShotProjectile)) return false;
        if (source instanceof TensuraDamageSource tensura && tensura.tensura$getAbilityInstance() != null) {
            int mode = tensura.tensura$getAbilityMode();
            return tensura.tensura$getAbilityInstance().getSkill() == instance.getSkill()
                    && (mode == MODE_RUSH_ROCK || mode == MODE_JET_HAMMER);
        }
        return true;
    }

    /** Stone guard softens fall damage. */
    public static void onTakenDamage(DamageSource source, Changeable<Float> amount, Tier tier) {
        if (!amount.isPresent()) return;
        if (source.is(DamageTypeTags.IS_FALL)) {
            // Reduction is capped at 1 so fall damage never becomes negative; 0.5 × guard 1 halves
            // it.
            double reduction = Math.min(1.0, cfg().stoneGuard.fallReduction * Math.max(0, tier.guard()));
            amount.set(amount.get() * (float) Math.max(0, 1.0 - reduction));
        }
    }

    public static void pressed(TensuraSkill skill, ManasSkillInstance instance, LivingEntity entity, int mode,
                               Tier tier) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        // Only rush rock and jet hammer act on press; hammer and sand whirl work through held and
        // release.
        switch (mode) {
            case MODE_RUSH_ROCK -> rushRock(skill, instance, entity, level, tier);
            case MODE_JET_HAMMER -> jetHammer(skill, instance, entity, level, tier);
            case MODE_HAMMER, MODE_SAND_WHIRL -> {
            }
        }
    }

    /**
     * Returns false for modes that are not held, when not ready, and once sand whirl has fired; on
     * the client it returns true without checks.
     */
    public static boolean held(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, Tier tier) {
        if (mode != MODE_HAMMER && mode != MODE_SAND_WHIRL) return false;
        if (!(entity.level() instanceof ServerLevel level)) return true;
        if (!ready(instance, entity, mode)) return false;
        if (mode == MODE_HAMMER) {
            int charge = Math.max(1, cfg().hammer.chargeTicks);
            // Every fifth tick sends charge progress clamped to 1; chargeTicks 40 with 20 ticks
            // held sends 0.5.
            if (heldTicks % 5 == 0) {
                CreationFxPacket.send(level, entity.getId(), 0, 8,
                        entity.position(), entity.getBbHeight(), entity.getYRot(),
                        Math.min(1.0f, (float) heldTicks / charge));
            }
            return true;
        }
        int cast = Math.max(1, cfg().sandWhirl.castTicks);
        if (heldTicks % 5 == 0) {
            CreationFxPacket.send(level, entity.getId(), 4, 8, entity.position(),
                    entity.getBbHeight(), entity.getYRot(), Math.min(1.0f, (float) heldTicks / cast));
        }
        // Returns false after calling sandWhirl even when that cast aborts, so a failed cast also
        // ends the hold.
        if (heldTicks >= cast) {
            sandWhirl(instance, entity, level, tier);
            return false;
        }
        return true;
    }

    public static void release(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode, Tier tier) {
        // Only the hammer acts on release, and it strikes however briefly it was held; hold time
        // only scales power.
        if (mode != MODE_HAMMER || !(entity.level() instanceof ServerLevel level) || !ready(instance, entity, mode)) {
            return;
        }
        doubleHammer(instance, entity, level, heldTicks, tier);
    }

    private static void doubleHammer(ManasSkillInstance instance, LivingEntity entity, ServerLevel level,
                                     int heldTicks, Tier tier) {
        CreationConfig.HammerSettings cfg = cfg().hammer;
        if (EnergyHelper.isOutOfEnergy(entity, 0, cost(MODE_HAMMER, tier))) return;

        // Power runs from minCharge at no charge to 1 at full charge; minCharge 0.4 at half charge
        // gives 0.7, then multiplied by envy and mastery.
        double charge = Math.min(1.0, (double) heldTicks / Math.max(1, cfg.chargeTicks));
        double power = (cfg.minCharge + (1.0 - cfg.minCharge) * charge)
                * CreationCombat.consumeEnvy(instance, entity, tier.envy())
                * mastery(instance, entity, tier);
        double size = CreationCombat.size(entity);
        double area = Math.max(0.1, tier.area());
        // slamRadius 4 with size 1.5 and area 1 gives a radius of 6.
        double radius = Math.max(1.0, cfg.slamRadius) * size * area;
        // Launch scales with power relative to tier.power, capped at 1.5× the configured launch.
        double launch = cfg.launch * Math.min(1.5, power / Math.max(1.0, tier.power()));

        DamageSource source = CreationCombat.source(entity, instance);
        // The box is inflated by the radius horizontally and 2 vertically, then filtered to
        // hostile targets within radius + 1.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                entity.getBoundingBox().inflate(radius, 2.0, radius),
                t -> CreationCombat.hostile(entity, t) && t.distanceTo(entity) <= radius + 1.0)) {
            // Clearing invulnerability lets the slam land on targets that were hit moments ago.
            target.invulnerableTime = 0;
            if (target.hurt(source, (float) (cfg.slamDamage * power))) {
                LevelFiveProgress.add(entity, "trnightmare_creation_hammer_hits", 1);
            }
            // Keeps 30% of horizontal speed, replaces vertical speed with the launch value, and
            // marks the target as hurt so the knock-up is synced.
            target.setDeltaMovement(target.getDeltaMovement().multiply(0.3, 0.0, 0.3).add(0.0, launch, 0.0));
            target.hurtMarked = true;
        }

        // Only with the griefing rule on: the block radius is capped at 10, and each earth-tagged
        // block has a one-in-three chance; the blocks under the entity are excluded.
        if (TensuraGameRules.canSkillGrief(level)) {
            SkillHelper.launchBlock(entity, entity.position(),
                    (int) Math.round(Math.min(10.0, radius)), 1, 0.5F, 0.5F,
                    block -> entity.getRandom().nextInt(3) == 0
                            && block.is(TensuraBlockTags.EARTH_DOMINATING),
                    pos -> !pos.equals(entity.getOnPos()) && !pos.equals(entity.getOnPos().below()), instance);
        }

        Vec3 look = entity.getLookAngle();
        Vec3 dir = new Vec3(look.x, 0.0, look.z);
        // Looking nearly straight up or down leaves no horizontal direction, so the shock falls
        // back to the body yaw.
        dir = dir.lengthSqr() < 1.0e-4 ? Vec3.directionFromRotation(0.0F, entity.getYRot()) : dir.normalize();
        CreationCombat.scheduleShock(level, entity, instance, entity.position(), dir, power, area, cfg.shockDelay);

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.ANVIL_LAND, SoundSource.PLAYERS,
                1.4F, 0.5F);
        // Effect intensity follows relative power and area and is capped at 1.8.
        CreationFxPacket.send(level, entity.getId(), 1, 20, entity.position(),
                (float) radius, entity.getYRot(),
                (float) Math.min(1.8, power / Math.max(1.0, tier.power()) * Math.sqrt(area)));
        // Cooldown and mastery are applied only after a successful slam.
        instance.setCoolDown(cooldown(cfg.cooldownSeconds, tier), MODE_HAMMER);
        instance.addMasteryPoint(entity);
    }

    private static void sandWhirl(ManasSkillInstance instance, LivingEntity entity, ServerLevel level, Tier tier) {
        CreationConfig.SandWhirlSettings cfg = cfg().sandWhirl;
        double range = cfg.range * Math.max(0.1, tier.area());
        Entity target = LegacySkillHelper.getTargetingEntity(entity, range, false, true);
        Vec3 center;
        // A grounded target gives the centre; otherwise the view ray's hit point is used, and it
        // needs a solid block at or under it.
        if (target != null && target.onGround()) {
            center = target.position();
        } else {
            BlockHitResult hit = LegacySkillHelper.getPlayerPOVHitResult(level, entity, ClipContext.Fluid.NONE,
                    (float) range);
            center = hit.getLocation();
            if (!level.getBlockState(BlockPos.containing(center).below()).blocksMotion()
                    && !level.getBlockState(BlockPos.containing(center)).blocksMotion()) {
                // Aborts with a notice before any energy or cooldown is spent.
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.creation.no_ground")
                            .withStyle(ChatFormatting.RED), true);
                }
                return;
            }
        }
        // Energy is checked only after a valid centre is found, so a failed aim costs nothing.
        if (EnergyHelper.isOutOfEnergy(entity, 0, cost(MODE_SAND_WHIRL, tier))) return;

        entity.swing(InteractionHand.MAIN_HAND, true);
        CreationCombat.openPool(level, entity, instance, center, mastery(instance, entity, tier), tier.area());
        instance.setCoolDown(cooldown(cfg.cooldownSeconds, tier), MODE_SAND_WHIRL);
        instance.addMasteryPoint(entity);
    }

    private static void rushRock(TensuraSkill skill, ManasSkillInstance instance, LivingEntity entity,
                                 ServerLevel level, Tier tier) {
        CreationConfig.RushRockSettings cfg = cfg().rushRock;
        if (!ready(instance, entity, MODE_RUSH_ROCK)
                || EnergyHelper.isOutOfEnergy(entity, 0, cost(MODE_RUSH_ROCK, tier))) return;

        // At least one rock; extra rocks from the tier are never negative.
        int rocks = Math.max(1, cfg.rocks + Math.max(0, tier.extraRocks()));
        double power = mastery(instance, entity, tier);
        // Spread grows with the square root of area but never below 1.
        double spread = Math.max(1.0, Math.sqrt(Math.max(0.1, tier.area())));

        Vec3 look = entity.getLookAngle();
        double yr = Math.toRadians(entity.getYRot());
        // Forward and right come from yaw alone; at yaw 0, forward is +z and right is −x.
        Vec3 fwd = new Vec3(-Math.sin(yr), 0.0, Math.cos(yr));
        Vec3 right = new Vec3(-Math.cos(yr), 0.0, -Math.sin(yr));

        for (int i = 0; i < rocks; i++) {
            // Rocks fan evenly from −110° to +110°; five rocks sit at −110, −55, 0, 55 and 110
            // degrees, and a single rock sits at 0.
            double t = rocks == 1 ? 0.5 : (double) i / (rocks - 1);
            double angle = Math.toRadians(-110.0 + 220.0 * t);
            // Alternating rocks sit at radius 1.8 and 2.2, times spread.
            double radius = (1.8 + 0.4 * (i % 2)) * spread;

            StoneShotProjectile rock = new StoneShotProjectile(level, entity);
            rock.setSkill(entity, instance, skill, MODE_RUSH_ROCK);
            rock.setDamage((float) (cfg.damage * power));
            rock.setSpeed((float) cfg.speed);
            rock.setNoGravity(true);
            // Hover height cycles through 0.6, 1.2 and 1.8; the forward component is compressed to
            // 0.4 of the radius.
            rock.setOwnerOffset(new Vec3(Math.sin(angle) * radius, 0.6 + 1.2 * (i % 3) / 2.0, -Math.cos(angle) * radius * 0.4));
            // Launches are staggered by two extra ticks per rock.
            rock.setDelayTick(Math.max(1, cfg.hoverTicks) + i * 2);
            rock.setLookDistance(32.0F);
            // Spawn points trace the same arc; at angle 0 with radius 1.8, a rock starts 0.72
            // behind the owner.
            rock.setPos(entity.position().add(right.scale(Math.sin(angle) * radius))
                    .add(fwd.scale(-Math.cos(angle) * radius * 0.4)).add(0.0, 0.1, 0.0));
            rock.shootFromRot(look);
            level.addFreshEntity(rock);
        }

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.STONE_BREAK,
                SoundSource.PLAYERS, 1.5F, 0.6F);
        CreationFxPacket.send(level, entity.getId(), 7, 20, entity.position(),
                (float) (2.2 * spread), entity.getYRot(),
                (float) Math.min(1.5, power / Math.max(1.0, tier.power()) * spread));
        instance.setCoolDown(cooldown(cfg.cooldownSeconds, tier), MODE_RUSH_ROCK);
        instance.addMasteryPoint(entity);
    }

    private static void jetHammer(TensuraSkill skill, ManasSkillInstance instance, LivingEntity entity,
                                  ServerLevel level, Tier tier) {
        CreationConfig.JetHammerSettings cfg = cfg().jetHammer;
        if (!ready(instance, entity, MODE_JET_HAMMER)
                || EnergyHelper.isOutOfEnergy(entity, 0, cost(MODE_JET_HAMMER, tier))) return;

        // Size and knock force both scale with the square root of area, floored at 1×.
        double size = cfg.size * Math.max(1.0, Math.sqrt(Math.max(0.1, tier.area())));
        StoneShotProjectile fist = new StoneShotProjectile(level, entity);
        fist.setSkill(entity, instance, skill, MODE_JET_HAMMER);
        fist.setDamage((float) (cfg.damage * mastery(instance, entity, tier)));
        fist.setSpeed((float) cfg.speed);
        fist.setSize((float) size);
        fist.setVisualSize((float) size);
        fist.setKnockForce((float) (cfg.knockback * Math.max(1.0, Math.sqrt(Math.max(0.1, tier.area())))));
        fist.setNoGravity(true);
        fist.setPosAndShoot(entity);
        level.addFreshEntity(fist);

        entity.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.IRON_GOLEM_ATTACK,
                SoundSource.PLAYERS, 1.4F, 0.7F);
        // The effect is tied to the projectile's id rather than the caster's.
        CreationFxPacket.send(level, fist.getId(), 8, 60, fist.position(),
                (float) size, entity.getYRot(), 1.0F);
        // Cooldown and mastery follow only after the projectile is spawned.
        instance.setCoolDown(cooldown(cfg.cooldownSeconds, tier), MODE_JET_HAMMER);
        instance.addMasteryPoint(entity);
    }
}
