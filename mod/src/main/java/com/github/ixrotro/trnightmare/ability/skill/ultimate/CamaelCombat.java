package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.fortuna.FortunaCore;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.network.play2client.CamaelFxPacket;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.TRNShapeHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.entity.projectile.SevererBladeProjectile;
import io.github.manasmods.tensura.entity.projectile.TensuraFlyingProjectile;
import io.github.manasmods.tensura.entity.projectile.magic.SeveranceCutterProjectile;
import io.github.manasmods.tensura.registry.item.TensuraToolItems;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Camael's server-side mechanics:
 * <ul>
 *   <li><b>Base</b> — <i>Blade Warp</i> throws the wielded sword as a
 *       {@link SevererBladeProjectile}; <i>Blade Storm</i> releases a fan of
 *       spatial blades plus a severance cutter.</li>
 *   <li><b>Extension</b> — an isolated arena: a circular wall that clamps the
 *       owner and one target, ticked here; its visuals are sent through
 *       {@link CamaelFxPacket}.</li>
 *   <li><b>Additional</b> — <i>Heavenly Domain</i> drops cutters at the arena's
 *       target while held; <i>World Cut</i> is a line attack dealing damage and
 *       a permanent max-HP reduction, killing at 0 max HP.</li>
 * </ul>
 * Live arenas are kept in memory in a static map.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class CamaelCombat {

    /** Persistent-data marker on warp blades, so their hit teleports the owner. */
    private static final String TAG_WARP = "trnightmare.camael_warp";

    /** An isolated arena: a circular wall clamping its two occupants. */
    private static final class Arena {
        final LivingEntity owner, target;
        final Level level;
        final Vec3 center;
        final double radius, height;
        final long end;
        Arena(LivingEntity owner, LivingEntity target, Vec3 center, double radius, double height, long end) {
            this.owner = owner;
            this.target = target;
            this.level = owner.level();
            this.center = center;
            this.radius = radius;
            this.height = height;
            this.end = end;
        }
    }

    /**
     * One arena per owner, keyed by the owner's UUID. Opening again replaces the earlier entry,
     * and the server tick reads and prunes this map.
     */
    private static final Map<UUID, Arena> ARENAS = new HashMap<>();

    private CamaelCombat() {
    }

    private static NightmareUltSkillConfig.Camael cfg() {
        return CamaelSkill.cfg();
    }

    // -----------------------------------------------------------------
    // Small helpers
    // -----------------------------------------------------------------

    public static void message(LivingEntity entity, String key) {
        if (entity instanceof Player player) {
            player.displayClientMessage(Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }

    /** Whether this entity currently owns an open arena. */
    public static boolean worldActive(LivingEntity entity) {
        return ARENAS.containsKey(entity.getUUID());
    }

    /** The wielder's main weapon damage, resolved through Tensura's helper. */
    private static float weaponDamage(LivingEntity entity, LivingEntity target, DamageSource source) {
        return TensuraDamageHelper.getMainWeaponDamage(entity, target, source);
    }

    // -----------------------------------------------------------------
    // Base skills
    // -----------------------------------------------------------------

    /**
     * <i>Blade Warp</i>: throws a copy of the held sword as a
     * {@link SevererBladeProjectile}; when it hits, the wielder teleports
     * behind the struck target ({@link #onIncoming}).
     */
    public static void bladeWarp(ManasSkillInstance instance, LivingEntity entity) {
        // Cooldown and energy slots are 0 for Warp, 1 for Storm, 2 for World and 4 for World Cut.
        if (instance.onCoolDown(0)) return;
        // Prefers the main hand and falls back to the offhand.
        ItemStack held = CamaelSkill.isSword(entity.getMainHandItem()) ? entity.getMainHandItem() : entity.getOffhandItem();
        if (!CamaelSkill.isSword(held)) {
            message(entity, "trnightmare.skill.camael.needs_sword");
            return;
        }
        // Energy is checked only once a sword is found.
        if (EnergyHelper.isOutOfEnergy(entity, instance, 0)) return;

        NightmareUltSkillConfig.Camael c = cfg();
        // The projectile carries its own one-item copy, and the held stack is left as it is.
        SevererBladeProjectile blade = new SevererBladeProjectile(entity.level(), entity, held.copyWithCount(1));
        blade.setSkill(instance);
        blade.setMode(0);
        blade.setBaseDamage((float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.warpDamage));
        Vec3 look = entity.getLookAngle();
        // Starts one block in front of the eyes along the look vector.
        blade.setPos(entity.getEyePosition().add(look));
        // onIncoming reads this marker to trigger the teleport.
        blade.getPersistentData().putBoolean(TAG_WARP, true);
        blade.shoot(look.x, look.y, look.z, (float) c.warpSpeed, 0.0F);
        entity.level().addFreshEntity(blade);
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_THROW.value(), SoundSource.PLAYERS, 1.2F, 1.1F);

        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.warpCooldown, 0);
    }

    /**
     * <i>Blade Storm</i>: releases a half-circle fan of spatial blades around
     * the wielder with staggered delays, plus one severance cutter.
     */
    public static void bladeStorm(ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(1)) return;
        if (EnergyHelper.isOutOfEnergy(entity, instance, 1)) return;

        NightmareUltSkillConfig.Camael c = cfg();
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.stormBladeDamage);
        Vec3 eye = entity.getEyePosition();
        Vec3 look = entity.getLookAngle().normalize();

        // At least one blade is fired even if the config is zero or negative.
        int count = Math.max(1, c.stormBlades);
        for (int i = 0; i < count; i++) {
            // The blades are spread evenly over a half circle. Example: 4 blades sit at 22.5°,
            // 67.5°, 112.5° and 157.5°.
            double angle = Math.PI * (i + 0.5D) / count;
            // A half-ellipse 2.6 wide and 1.5 tall, raised 0.5, is turned by pitch then yaw in
            // radians.
            Vec3 offset = new Vec3(Math.cos(angle) * 2.6D, Math.sin(angle) * 1.5D + 0.5D, 0.0D)
                    .xRot(entity.getXRot() * 0.017453292F).yRot(-entity.getYRot() * 0.017453292F);
            SevererBladeProjectile blade = new SevererBladeProjectile(
                    entity.level(), entity, new ItemStack(TensuraToolItems.SPATIAL_BLADE.get()));
            blade.setSkill(instance);
            blade.setMode(1);
            blade.setPos(eye.add(look).add(offset));
            blade.setOwnerOffset(offset);
            blade.setLookDistance((float) c.stormRange);
            // The blades release one after another, two ticks apart, starting at 10 ticks.
            blade.setDelayTick(10 + i * 2);
            blade.setBaseDamage(damage);
            blade.updateShootRotation();
            entity.level().addFreshEntity(blade);
        }

        // Plus one severance cutter shot from the caster.
        cutter(instance, entity, entity.level(),
                (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.stormCutterDamage), 6.0F, null);

        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.TRIDENT_RIPTIDE_2.value(), SoundSource.PLAYERS, 1.2F, 1.0F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.stormCooldown, 1);
    }

    /** A severance cutter; shot from the caster when {@code from} is null, otherwise placed at {@code from}. */
    private static void cutter(ManasSkillInstance instance, LivingEntity entity, net.minecraft.world.level.Level level,
                               float damage, float size, Vec3 from) {
        SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(level, entity);
        cutter.setSkill(instance);
        cutter.setSize(size);
        cutter.setDamage(damage);
        cutter.setKnockForce(2.0F);
        cutter.setMpCost(0.0D);
        cutter.setNoGravity(true);
        if (from == null) {
            cutter.setPosAndShoot(entity);
            cutter.setPosDirection(entity, TensuraFlyingProjectile.PositionDirection.MIDDLE);
        } else {
            cutter.setPos(from.x, from.y, from.z);
        }
        level.addFreshEntity(cutter);
    }

    // -----------------------------------------------------------------
    // World arena
    // -----------------------------------------------------------------

    /**
     * <i>World</i>: opens an arena centred on the owner for
     * {@link NightmareUltSkillConfig.Camael#worldSeconds} and pulls the
     * targeted entity in front of the owner.
     */
    public static void openWorld(ManasSkillInstance instance, LivingEntity entity) {
        NightmareUltSkillConfig.Camael c = cfg();
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, c.worldRange, false);
        if (target == null) {
            message(entity, "trnightmare.skill.camael.no_target");
            return;
        }
        // The open cost is a percentage of max magicule. Example: 10000 max at 20 gives 2000.
        if (EnergyHelper.isOutOfEnergy(entity, 0.0D, EnergyHelper.getMaxMagicule(entity) * c.worldOpenPercent / 100.0D)) {
            return;
        }

        // The arena lives at least 20 ticks. Example: 15 seconds gives 300 ticks, and the end is
        // the current game time plus that.
        int life = Math.max(20, c.worldSeconds * 20);
        Arena arena = new Arena(entity, target, entity.position(), c.worldRadius, c.worldHeight,
                entity.level().getGameTime() + life);
        ARENAS.put(entity.getUUID(), arena);

        // Place the target six blocks ahead of the owner.
        Vec3 ahead = Vec3.directionFromRotation(0.0F, entity.getYRot()).scale(6.0D);
        target.teleportTo(entity.getX() + ahead.x, entity.getY(), entity.getZ() + ahead.z);
        // Marks the target so its new position and motion are sent to clients.
        target.hurtMarked = true;

        CompoundTag tag = instance.getOrCreateTag();
        // Counts opened worlds; World Cut stays locked until this reaches cutWorldUses. markDirty
        // keeps the count.
        tag.putInt("camael_world_uses", tag.getInt("camael_world_uses") + 1);
        instance.markDirty();
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.worldCooldown, 2);
        // Effect code 0 opens the visual for life ticks; closeWorld and the tick send 1, and World
        // Cut sends 2.
        CamaelFxPacket.send(entity, 0, arena.center, Vec3.ZERO, (float) arena.radius, life, entity.getId());
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /** Closes the owner's arena early. */
    public static void closeWorld(LivingEntity entity) {
        Arena arena = ARENAS.remove(entity.getUUID());
        if (arena != null) {
            CamaelFxPacket.send(entity, 1, arena.center, Vec3.ZERO, 0.0F, 0, entity.getId());
        }
    }

    // -----------------------------------------------------------------
    // Heavenly Domain
    // -----------------------------------------------------------------

    /**
     * <i>Heavenly Domain</i> (held): inside the arena, periodically drops a
     * cutter from above that flies at the arena's target. Stops when there is
     * no arena, its target is dead, or energy runs out.
     *
     * @return whether the domain is still active
     */
    public static boolean heavenly(CamaelSkill skill, ManasSkillInstance instance, LivingEntity entity, int heldTicks) {
        Arena arena = ARENAS.get(entity.getUUID());
        if (arena == null || !arena.target.isAlive()) {
            // Only warns on the first held ticks, so the message does not repeat every tick.
            if (heldTicks <= 1) message(entity, "trnightmare.skill.camael.heavenly_needs_world");
            return false;
        }
        NightmareUltSkillConfig.Camael c = cfg();
        // Energy is charged once per 20 held ticks, including tick 0.
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, 0.0D, c.heavenlyCostPerSecond)) {
            return false;
        }

        // The drop interval is at least one tick.
        if (heldTicks % Math.max(1, c.heavenlyTicks) == 0) {
            LivingEntity target = arena.target;
            RandomSource random = entity.getRandom();
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Spawns 2 to 7 blocks out horizontally and 7 to 11 blocks above the target's feet.
            double dist = 2.0D + random.nextDouble() * 5.0D;
            Vec3 from = target.position().add(Math.cos(angle) * dist, 7.0D + random.nextDouble() * 4.0D, Math.sin(angle) * dist);

            SeveranceCutterProjectile cutter = new SeveranceCutterProjectile(entity.level(), entity);
            cutter.setSkill(instance);
            cutter.setSize(3.0F);
            cutter.setDamage((float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.heavenlyDamage));
            cutter.setKnockForce(0.5F);
            cutter.setMpCost(0.0D);
            cutter.setNoGravity(true);
            cutter.setPos(from.x, from.y, from.z);
            // Aimed at the target's bounding-box centre at 2.4 blocks per tick.
            Vec3 velocity = target.getBoundingBox().getCenter().subtract(from).normalize().scale(2.4D);
            cutter.setDeltaMovement(velocity);
            entity.level().addFreshEntity(cutter);
            entity.level().playSound(null, from.x, from.y, from.z,
                    SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS, 0.7F, 1.4F);
        }

        // Adds mastery every 100 held ticks, skipping tick 0.
        if (heldTicks > 0 && heldTicks % 100 == 0) instance.addMasteryPoint(entity);
        return true;
    }

    // -----------------------------------------------------------------
    // World Cut
    // -----------------------------------------------------------------

    /**
     * <i>World Cut</i>: a severing line attack. Deals
     * {@link NightmareUltSkillConfig.Camael#cutDamage} × attack damage with
     * dodge/resistance/barrier bypass and invincibility-frame bypass, and
     * permanently turns a share of that damage into lost max HP (at 0 max HP
     * the target dies). Unlocked after
     * {@link NightmareUltSkillConfig.Camael#cutWorldUses} world uses.
     */
    public static void worldCut(CamaelSkill skill, ManasSkillInstance instance, LivingEntity entity) {
        if (instance.onCoolDown(4)) return;
        NightmareUltSkillConfig.Camael c = cfg();
        if (instance.getOrCreateTag().getInt("camael_world_uses") < c.cutWorldUses) {
            message(entity, "trnightmare.skill.camael.cut_locked");
            return;
        }
        if (EnergyHelper.isOutOfEnergy(entity, instance, 4)) return;

        List<Entity> hits = TRNShapeHelper.drawLine(entity, c.cutLength, c.cutWidth, true);
        float damage = (float) (entity.getAttributeValue(Attributes.ATTACK_DAMAGE) * c.cutDamage);
        for (Entity hit : hits) {
            // Skips non-living entities, the caster and its allies.
            if (!(hit instanceof LivingEntity target) || target == entity || target.isAlliedTo(entity)) continue;
            DamageSource source = skill.createSource(instance, entity, TensuraDamageTypes.SEVERANCE, 4);
            if (source instanceof TensuraDamageSource tensura) {
                tensura.tensura$setDodgeBypass();
                tensura.tensura$setResistanceBypassLevel(2.0F);
                tensura.tensura$setBarrierBypassLevel(3.0F);
            }
            // Invulnerability frames are cleared so every target on the line is hit even if it was
            // struck recently.
            target.invulnerableTime = 0;
            target.hurt(source, damage);
            // The max-HP loss comes from the computed damage, not the damage actually taken.
            // Example: attack 20, cutDamage 5 and multiplier 0.25 remove 25 max HP.
            cutMaxHealth(entity, target, damage * c.cutHpMultiplier);
        }

        // The visual runs from 60% of body height along the look direction for cutLength and lasts
        // 14 ticks.
        Vec3 from = entity.position().add(0.0D, entity.getBbHeight() * 0.6D, 0.0D);
        Vec3 to = from.add(entity.getLookAngle().normalize().scale(c.cutLength));
        CamaelFxPacket.send(entity, 2, from, to, (float) c.cutWidth, 14, entity.getId());
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.8F, 1.6F);
        instance.addMasteryPoint(entity);
        instance.setCoolDown(c.cutCooldown, 4);
    }

    /**
     * Permanently lowers {@code target}'s max HP by {@code amount} (stacking
     * {@link CookSkill#COOK} modifier) and forces death if nothing remains.
     */
    private static void cutMaxHealth(LivingEntity attacker, LivingEntity target, double amount) {
        if (FortunaCore.worldActive(target)) return; // targets with an active Fortuna world are immune
        AttributeInstance health = target.getAttribute(Attributes.MAX_HEALTH);
        if (health == null) return;
        AttributeModifier old = health.getModifier(CookSkill.COOK);
        // The COOK modifier only accumulates loss and never goes above zero. Example: old -10 and
        // amount 4 give -14; a positive old 5 with amount 3 gives 0.
        double reduced = Math.min(0.0D, (old != null ? old.amount() : 0.0D) - amount);
        // The old modifier is removed first, so only one COOK modifier exists and it carries the
        // running total.
        if (old != null) health.removeModifier(old);
        health.addPermanentModifier(new AttributeModifier(CookSkill.COOK, reduced, AttributeModifier.Operation.ADD_VALUE));
        // Lowering max HP does not lower current HP by itself, so current HP is trimmed to the new
        // cap.
        if (target.getHealth() > target.getMaxHealth()) target.setHealth(target.getMaxHealth());
        if (target.getMaxHealth() <= 0.0F && target.isAlive()) {
            // Reset invulnerability frames because the cut's own hit just set them; without this
            // the death-wish hit could be ignored.
            target.invulnerableTime = 0;
            target.hurt(TensuraDamageHelper.getAbilityDamageSource(TensuraDamageTypes.DEATH_WISH, attacker, null), 1E12F);
        }
    }

    // -----------------------------------------------------------------
    // Arena containment (server tick)
    // -----------------------------------------------------------------

    /** Clamps one entity to the arena's cylinder: radial wall and ceiling. */
    private static void contain(Arena arena, LivingEntity e) {
        double dx = e.getX() - arena.center.x;
        double dz = e.getZ() - arena.center.z;
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The wall sits inside the radius by half the body width plus 0.3. Example: radius 10 and
        // width 0.6 give a limit of 9.4.
        double limit = arena.radius - e.getBbWidth() * 0.5D - 0.3D;
        // Only the ceiling is enforced: feet are capped so the head stays at or below centre Y
        // plus height. With centre Y 64, height 12 and body height 1.8, feet stop at 74.2.
        double y = Math.min(e.getY(), arena.center.y + arena.height - e.getBbHeight());
        if (dist > limit || y != e.getY()) {
            // k scales the horizontal offset back onto the limit circle while keeping its
            // direction. Example: distance 12 and limit 9.4 give k ≈ 0.78.
            double k = dist > limit ? limit / dist : 1.0D;
            e.teleportTo(arena.center.x + dx * k, y, arena.center.z + dz * k);
            // Velocity is zeroed so the entity does not keep pushing into the wall; hurtMarked
            // sends the new motion to the client.
            e.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
            e.hurtMarked = true;
        }
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (ARENAS.isEmpty()) return;
        // Removing through values() drops the map entry directly. An arena ends on death, removal
        // or a dimension change of either occupant, or on expiry, and the owner gets the close
        // effect.
        ARENAS.values().removeIf(arena -> {
            boolean ended = !arena.owner.isAlive() || arena.owner.isRemoved() || arena.owner.level() != arena.level
                    || !arena.target.isAlive() || arena.target.isRemoved() || arena.target.level() != arena.level
                    || arena.level.getGameTime() >= arena.end;
            if (ended) {
                CamaelFxPacket.send(arena.owner, 1, arena.center, Vec3.ZERO, 0.0F, 0, arena.owner.getId());
                return true;
            }
            // Both occupants are clamped every server tick while the arena lives.
            contain(arena, arena.owner);
            contain(arena, arena.target);
            return false;
        });
    }

    // -----------------------------------------------------------------
    // Blade Warp follow-through
    // -----------------------------------------------------------------

    /** A warp blade striking its target lands the swordsman behind it. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        DamageSource source = event.getSource();
        LivingEntity target = event.getEntity();
        // Only the server handles warps and bypass changes.
        if (target.level().isClientSide()) return;

        Entity direct = source.getDirectEntity();
        if (direct != null && direct.getPersistentData().getBoolean(TAG_WARP)
                && source.getEntity() instanceof LivingEntity owner) {
            // The marker is cleared so each warp blade teleports the owner at most once.
            direct.getPersistentData().remove(TAG_WARP);
            warpBehind(owner, target);
        }

        // While Camael is toggled on, damage from a mastered ability gets
        // resistance bypass level 2.
        if (source.getEntity() instanceof LivingEntity attacker
                && source instanceof TensuraDamageSource tensura) {
            var used = tensura.tensura$getAbilityInstance();
            // Needs both the used ability mastered by the attacker and Camael toggled on; an
            // attacker without Camael gives false.
            boolean active = used != null && used.isMastered(attacker)
                    && SkillAPI.getSkillsFrom(attacker)
                    .getSkill(UltimateSkills.CAMAEL.get())
                    .map(ManasSkillInstance::isToggled)
                    .orElse(false);
            if (active) tensura.tensura$setResistanceBypassLevel(2.0F);
        }
    }

    /** Teleports the swordsman to the target's back, facing the same way as the target. */
    private static void warpBehind(LivingEntity owner, LivingEntity target) {
        // Teleports only on the server and only when owner and target share a level.
        if (!(owner.level() instanceof ServerLevel level) || owner.level() != target.level()) return;
        Vec3 facing = Vec3.directionFromRotation(0.0F, target.getYRot());
        // Lands half the target's width plus 1.2 behind it. Example: width 0.6 gives 1.5 blocks.
        Vec3 at = target.position().subtract(facing.scale(target.getBbWidth() * 0.5D + 1.2D));
        // If the owner's box would collide there, it falls back to the target's own position.
        if (!level.noCollision(owner, owner.getBoundingBox().move(at.subtract(owner.position())))) {
            at = target.position();
        }
        // The owner takes the target's yaw, so it faces the target's back.
        float yaw = target.getYRot();
        owner.teleportTo(at.x, at.y, at.z);
        owner.setYRot(yaw);
        owner.setYHeadRot(yaw);
        owner.hurtMarked = true;
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 1.2F);
    }
}
