/*
 * Runs the shadow-magic spells on the server: step, spikes, bind, meld and the umbral tide. Each
 * spell entry point applies its immediate effect and, where the spell lasts over time, records an
 * entry in static maps keyed by entity UUID or in the tide list. tickAll, called once per server
 * tick, advances or expires those entries. The damage hooks ambush, meldDamage and meleeBlocked
 * read the same state to change or refuse hits. hook() installs the skill-use vetoes once, and
 * clear() strips the attribute modifiers this class added and empties all state; every visual goes
 * out through ShadowMagicFxPacket.
 */
package com.github.ixrotro.trnightmare.ability.magic.shadow;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.earth.wood.WoodMagic;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.config.ability.magic.NightmareShadowMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.ShadowMagicFxPacket;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.data.TensuraBlockTags;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;

/**
 * Shared helpers and runtime state for the shadow-magic spells: damage routing through
 * {@link SplitMagicDamage}, effect placement via {@link ShadowMagicFxPacket}, and the durational
 * state of shadow bind, shadow meld, ambush windows and umbral tide.
 */
public final class ShadowMagic {
    /** Modifier id for the bind's movement-speed and jump-strength reduction. */
    public static final ResourceLocation BIND_ROOT = ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_bind_root");
    /** Modifier id for the meld's movement-speed bonus. */
    public static final ResourceLocation MELD_SPEED = ResourceLocation.fromNamespaceAndPath("trnightmare", "shadow_meld_speed");

    /** Vertical offsets tried, in order, for a free step landing spot. */
    private static final double[] STEP_HEIGHTS = {0.0, 0.5, 1.0, -0.5, -1.0, 1.5};

    // Durational state keyed by entity UUID; every consumer fast-paths on isEmpty().
    private static final Map<UUID, Bind> BINDS = new HashMap<>();
    /**
     * Each value also holds the entity object, so melded() can reject a different object that
     * shares the UUID.
     */
    private static final Map<UUID, Meld> MELDS = new HashMap<>();
    /**
     * At most one window per attacker: a later step or unmeld replaces the earlier window through
     * put, and meld() deletes any pending one.
     */
    private static final Map<UUID, Ambush> AMBUSHES = new HashMap<>();
    /**
     * A list rather than a map because several tides may run at once, even from the same caster;
     * tickTides drops each one when it ends.
     */
    private static final List<Tide> TIDES = new ArrayList<>();
    /**
     * Set once by hook() and never reset, not even by clear(), so the event listeners are
     * registered at most once per class load.
     */
    private static boolean hooked;

    /**
     * Only static members; no instances are made.
     */
    private ShadowMagic() {
    }

    /**
     * The config is looked up on every use; no field in this class keeps a reference to it.
     */
    private static NightmareShadowMagicConfig cfg() {
        return NightmareShadowMagicConfig.get();
    }

    // --- Casting -------------------------------------------------------------------------

    /**
     * Damage context for a cast: the magic, its skill instance, the caster, the cast mode and a
     * damage scale applied to every hit.
     */
    public record Hit(Magic magic, ManasSkillInstance instance, LivingEntity caster, int mode, float scale) {
    }

    /** Sends a shadow-magic effect packet to clients around {@code at}. */
    public static void fx(ServerLevel level, Vec3 at, ShadowMagicFxPacket packet) {
        ShadowMagicFxPacket.send(level, at, packet);
    }

    /**
     * Deals {@code total} (times the cast's scale) darkness-elemental damage through
     * {@link SplitMagicDamage}, optionally clearing the target's invulnerability window first.
     *
     * @return whether the hit connected
     */
    public static boolean hurt(Hit hit, LivingEntity target, float total, boolean resetInvulnerability) {
        // Zero or negative amounts and dead targets return false before invulnerability is
        // touched, so a no-op hit never opens the target to other damage.
        if (total <= 0 || !target.isAlive()) {
            return false;
        }
        if (resetInvulnerability) {
            // Zeroing the invulnerability timer lets a periodic hit land even when the target was
            // damaged moments earlier; the tide's damage and lashes rely on this.
            target.invulnerableTime = 0;
        }
        // The cast scale is applied only here; for example a total of 6 with scale 0.5 reaches
        // SplitMagicDamage as 3.0.
        return SplitMagicDamage.hurt(hit.magic, hit.instance, hit.caster, hit.mode, target,
                TensuraDamageTypes.DARKNESS_ELEMENTAL, total * hit.scale);
    }

    /** Whether a damage source is shadow magic's natural opposite: light-elemental or holy damage. */
    public static boolean isLight(DamageSource source) {
        return source.is(TensuraDamageTypes.LIGHT_ELEMENTAL) || source.is(TensuraDamageTypes.HOLY_DAMAGE);
    }

    /** Whether a source is magic: a magic damage type, or a Tensura source with a magic type, spiritual flag or magic ability. */
    public static boolean isMagic(DamageSource source) {
        // Vanilla and Tensura magic damage types match on the type alone, whatever class the
        // source is.
        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC) || source.is(TensuraDamageTypes.MAGIC_GENERIC)) {
            return true;
        }
        if (source instanceof TensuraDamageSource tensura) {
            // Since && binds tighter than ||, the last test is a null-guarded check that the
            // source's ability is a Magic; any one of the three markers makes the source magic.
            return tensura.tensura$getMagicType() != null || tensura.tensura$isSpiritual()
                    || tensura.tensura$getAbilityInstance() != null && tensura.tensura$getAbilityInstance().getSkill() instanceof Magic;
        }
        return false;
    }

    /** Melee = a player or mob attack delivered directly by the attacker. */
    private static boolean melee(DamageSource source, LivingEntity attacker) {
        // A projectile hit has the projectile as its direct entity, so it fails the first test
        // even when the projectile came from the attacker.
        return source.getDirectEntity() == attacker
                && (source.is(DamageTypes.PLAYER_ATTACK) || source.is(DamageTypes.MOB_ATTACK));
    }

    /** Visual anchor point: roughly chest height on the entity's vertical centerline. */
    private static Vec3 chest(LivingEntity entity) {
        // For example, a 1.8-tall entity gets an anchor 0.99 blocks above its feet.
        return entity.position().add(0.0, entity.getBbHeight() * 0.55, 0.0);
    }

    /** Entity width and height packed into a vector for effect sizing. */
    private static Vec3 size(LivingEntity entity) {
        // Only x and y carry data; z is always 0.
        return new Vec3(entity.getBbWidth(), entity.getBbHeight(), 0.0);
    }

    /** Applies a visible effect with an icon, skipping non-positive durations and negative amplifiers. */
    private static void effect(LivingEntity entity, Holder<MobEffect> effect, int ticks, int amplifier, @Nullable LivingEntity source) {
        // A tick count of 0 or an amplifier of -1 in the config turns the effect off; ambient is
        // false, and both particles and the icon are shown.
        if (ticks > 0 && amplifier >= 0) {
            entity.addEffect(new MobEffectInstance(effect, ticks, amplifier, false, true, true), source);
        }
    }

    /** Stops a player's elytra gliding and any non-creative flight. */
    private static void unfly(LivingEntity entity) {
        // Non-player entities pass through unchanged.
        if (entity instanceof Player player) {
            if (player.isFallFlying()) {
                player.stopFallFlying();
            }
            if (player.getAbilities().flying && !player.isCreative()) {
                player.getAbilities().flying = false;
                // onUpdateAbilities sends the changed abilities to the client, so the client stops
                // flying as well.
                player.onUpdateAbilities();
            }
        }
    }

    /** Idempotently sets (or, for {@code amount == 0}, clears) a transient multiply-total modifier. */
    private static void modifier(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id, double amount) {
        // Entities without the attribute are skipped silently.
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null) {
            return;
        }
        // Removing by id first makes a repeat call replace the old value instead of colliding with
        // the id already on the attribute.
        instance.removeModifier(id);
        if (amount != 0.0) {
            // ADD_MULTIPLIED_TOTAL multiplies the final value by (1 + amount): -1.0 drives it to
            // zero and 0.3 gives 1.3 times.
            instance.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    private static void unmodify(LivingEntity entity, Holder<Attribute> attribute, ResourceLocation id) {
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance != null) {
            instance.removeModifier(id);
        }
    }

    /** Moves an entity to {@code to}, going through the connection for players so the client snaps too. */
    private static void teleport(LivingEntity entity, Vec3 to, float yaw, float pitch) {
        // Players are moved through their connection so the client position updates too; other
        // entities get their rotation from moveTo before teleportTo places them.
        if (entity instanceof ServerPlayer player) {
            player.connection.teleport(to.x, to.y, to.z, yaw, pitch);
        } else {
            entity.moveTo(to.x, to.y, to.z, yaw, pitch);
            entity.teleportTo(to.x, to.y, to.z);
        }
        // Head and body yaw are set on their own so the entity visibly faces the new direction at
        // once.
        entity.setYHeadRot(yaw);
        entity.setYBodyRot(yaw);
    }

    // --- Shadow Step ---------------------------------------------------------------------

    public static boolean stepBlocked(LivingEntity caster) {
        // Separate query for callers; step() and stepSpot() do not check this effect themselves.
        return caster.hasEffect(TensuraMobEffects.getReference(TensuraMobEffects.SPATIAL_BLOCKADE));
    }

    /**
     * Finds a spot behind the target where the caster fits inside the world border, off
     * not-teleportable blocks, with ground below unless the target is airborne, and in clear sight
     * of the target.
     */
    @Nullable
    public static Vec3 stepSpot(ServerLevel level, LivingEntity caster, LivingEntity target) {
        // A caster standing inside a not-teleportable block gets no spot at all, whatever the
        // target's surroundings are.
        if (level.getBlockState(caster.blockPosition()).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
            return null;
        }
        // Only the target's yaw is used, with pitch 0, so the spot lies level behind the target; a
        // degenerate vector falls back to +z.
        Vec3 facing = Vec3.directionFromRotation(0.0F, target.getYRot());
        facing = new Vec3(facing.x, 0.0, facing.z);
        facing = facing.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : facing.normalize();
        // Half of each width plus a non-negative gap; two 0.6-wide entities with a gap of 0.5 end
        // up 0.3 + 0.3 + 0.5 = 1.1 blocks apart.
        double dist = target.getBbWidth() * 0.5 + caster.getBbWidth() * 0.5 + Math.max(0.0, cfg().ShadowStep.gap);
        // Subtracting the facing vector places the point behind the target, not in front of it.
        Vec3 base = target.position().subtract(facing.scale(dist));
        // Line of sight is traced from the centre of the target's box, not from its eyes.
        Vec3 eye = target.getBoundingBox().getCenter();
        // Heights are tried in STEP_HEIGHTS order and the first that passes every test wins, so
        // level ground is preferred, then higher spots, then lower ones.
        for (double dy : STEP_HEIGHTS) {
            Vec3 p = base.add(0.0, dy, 0.0);
            AABB box = caster.getDimensions(caster.getPose()).makeBoundingBox(p);
            // The caster's box, in its current pose, must be free of collisions and wholly inside
            // the world border.
            if (!level.noCollision(caster, box) || !level.getWorldBorder().isWithinBounds(box)) {
                continue;
            }
            BlockPos feet = BlockPos.containing(p);
            // The spot is rejected if either the block at the feet or the block below is tagged
            // not-teleportable.
            if (level.getBlockState(feet).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)
                    || level.getBlockState(feet.below()).is(TensuraBlockTags.SKILL_NOT_TELEPORTABLE)) {
                continue;
            }
            // This probe is the 4-block column under the box; if it is empty while the target
            // stands on ground, the spot would leave the caster hanging and is skipped. An
            // airborne target allows open-air spots.
            AABB below = new AABB(box.minX, box.minY - 4.0, box.minZ, box.maxX, box.minY, box.maxZ);
            if (level.noCollision(caster, below) && target.onGround()) {
                continue;
            }
            Vec3 mid = p.add(0.0, caster.getBbHeight() * 0.5, 0.0);
            // The clip checks block colliders only and ignores fluids; a MISS means no block lies
            // between the target's centre and the caster's mid-height at the spot.
            ClipContext clip = new ClipContext(eye, mid, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, CollisionContext.empty());
            if (level.clip(clip).getType() == HitResult.Type.MISS) {
                return p;
            }
        }
        // Null when all six heights fail.
        return null;
    }

    /**
     * Teleports the caster behind the target, facing it, and arms a melee-only ambush window.
     *
     * @return whether the caster actually moved
     */
    public static boolean step(ServerLevel level, LivingEntity caster, LivingEntity target, long seed) {
        NightmareShadowMagicConfig.ShadowStep cfg = cfg().ShadowStep;
        Vec3 spot = stepSpot(level, caster, target);
        if (spot == null) {
            return false;
        }
        Vec3 from = caster.position();
        // The caster is dismounted before the move so it does not stay attached to its vehicle.
        if (caster.isPassenger()) {
            caster.stopRiding();
        }
        // Aim vector from the caster's eye at the new spot to the target's eyes.
        Vec3 to = target.getEyePosition().subtract(spot.add(0.0, caster.getEyeHeight(), 0.0));
        // Minecraft yaw 0 faces +z, hence the -90 offset; a target straight along +z gives
        // atan2(1, 0) = 90 degrees, so yaw is 0.
        float yaw = (float) (Mth.atan2(to.z, to.x) * Mth.RAD_TO_DEG) - 90.0F;
        // Positive pitch looks down; a target below gives a negative y, and the negation turns
        // that into a downward pitch.
        float pitch = (float) -(Mth.atan2(to.y, Math.sqrt(to.x * to.x + to.z * to.z)) * Mth.RAD_TO_DEG);
        // The departure effect is sent from the old position before the move, with both endpoints
        // and the caster's size.
        fx(level, from, new ShadowMagicFxPacket(0, caster.getId(), target.getId(),
                from, spot, 0, caster.getBbHeight(), caster.getBbWidth(), seed));
        teleport(caster, spot, yaw, pitch);
        // Fall distance and velocity are cleared so the jump carries no fall damage or momentum;
        // hurtMarked pushes the zero velocity to the client.
        caster.resetFallDistance();
        caster.setDeltaMovement(Vec3.ZERO);
        caster.hurtMarked = true;
        // A window only arms when it has a duration and actually boosts damage; the true flag
        // makes it melee-only, and it replaces any pending window.
        if (cfg.ambushTicks > 0 && cfg.ambushMultiplier > 1.0F) {
            AMBUSHES.put(caster.getUUID(), new Ambush(level.getGameTime() + cfg.ambushTicks, cfg.ambushMultiplier, true));
        }
        level.playSound(null, from.x, from.y, from.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.4F, 0.6F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.8F, 0.4F);
        level.playSound(null, spot.x, spot.y, spot.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.2F, 0.6F);
        return true;
    }

    /** An armed damage multiplier; {@code usedAt} is the game tick of its first use, or -1. */
    private static final class Ambush {
        /**
         * Last game tick in which an unused window can still fire; it is inclusive, because only
         * now > until expires it.
         */
        final long until;
        final float multiplier;
        final boolean meleeOnly;
        /**
         * Game tick of the first multiplied hit, or -1 while the window is still unused.
         */
        long usedAt = -1L;

        Ambush(long until, float multiplier, boolean meleeOnly) {
            this.until = until;
            this.multiplier = multiplier;
            this.meleeOnly = meleeOnly;
        }
    }

    /**
     * Applies the attacker's live ambush multiplier to a hit. The window is spent after the tick of
     * its first qualifying hit; shadow step's window only opens on melee.
     */
    public static float ambush(LivingEntity victim, DamageSource source, float amount) {
        // Self-inflicted damage and sources without a living attacker are never boosted.
        if (AMBUSHES.isEmpty() || !(source.getEntity() instanceof LivingEntity attacker) || attacker == victim) {
            return amount;
        }
        Ambush ambush = AMBUSHES.get(attacker.getUUID());
        if (ambush == null) {
            return amount;
        }
        long now = attacker.level().getGameTime();
        // With until = 100, a first hit at tick 98 sets usedAt to 98, a second hit at tick 98 is
        // also multiplied, and the next hit at tick 99 deletes the window.
        if (ambush.usedAt >= 0 ? ambush.usedAt != now : now > ambush.until) {
            // Spent or expired; hits in the same tick as the first use still count.
            AMBUSHES.remove(attacker.getUUID());
            return amount;
        }
        // A non-melee hit against an unused melee-only window passes unchanged and leaves the
        // window armed; once the window is used, any hit in that same tick is boosted.
        if (ambush.usedAt < 0 && ambush.meleeOnly && !melee(source, attacker)) {
            return amount;
        }
        // The effect and sound play only on the first use, not for each extra hit in that tick.
        if (ambush.usedAt < 0 && attacker.level() instanceof ServerLevel level) {
            Vec3 at = chest(victim);
            fx(level, at, new ShadowMagicFxPacket(11, attacker.getId(), victim.getId(),
                    at, size(victim), 0, 1.0F, 0.0F, victim.getId() * 31L + now));
            level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 0.8F, 1.2F);
        }
        // Writing the same tick again on later same-tick hits keeps the window alive only until
        // that tick ends.
        ambush.usedAt = now;
        // For example, 8 damage with a multiplier of 1.5 returns 12.
        return amount * ambush.multiplier;
    }

    // --- Shadow Spikes -------------------------------------------------------------------

    public static void spikes(ServerLevel level, Hit hit, long seed) {
        // Instant area burst around the caster: each enemy within the radius is hurt once at the
        // configured damage, slowed, and given its own spike effect and sound; two sounds then
        // play at the caster's centre.
        NightmareShadowMagicConfig.ShadowSpikes cfg = cfg().ShadowSpikes;
        LivingEntity caster = hit.caster();
        Vec3 c = caster.getBoundingBox().getCenter();
        // The radius is clamped to at least 1, so a configured 0.5 still covers 1 block.
        double radius = Math.max(1.0, cfg.radius);
        fx(level, caster.position(), new ShadowMagicFxPacket(11, caster.getId(), -1,
                caster.position(), size(caster), 0, (float) radius, 1.0F, seed));
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class,
                caster.getBoundingBox().inflate(radius + 1.0), e -> ExplosionBlasts.enemy(caster, e))) {
            if (!ExplosionBlasts.inside(target, c, radius)) {
                continue;
            }
            hurt(hit, target, cfg.damage, false);
            // Slowness is applied whether or not the hurt call connected.
            effect(target, MobEffects.MOVEMENT_SLOWDOWN, cfg.slownessTicks, cfg.slownessAmplifier, caster);
            Vec3 feet = target.position();
            fx(level, feet, new ShadowMagicFxPacket(1, caster.getId(), target.getId(),
                    feet, size(target), 0, 1.0F, 0.0F, seed * 31L + target.getId()));
            level.playSound(null, feet.x, feet.y, feet.z, SoundEvents.POINTED_DRIPSTONE_LAND, SoundSource.PLAYERS, 1.0F, 0.5F);
        }
        level.playSound(null, c.x, c.y, c.z, SoundEvents.SCULK_SHRIEKER_BREAK, SoundSource.PLAYERS, 1.4F, 0.5F);
        level.playSound(null, c.x, c.y, c.z, SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.PLAYERS, 0.6F, 1.6F);
    }

    // --- Shadow Bind ---------------------------------------------------------------------

    private static final class Bind {
        /**
         * level lets the tick loop filter by server and send the release effect; anchor is the
         * target's position at bind time; until is an absolute game tick; broken is set by
         * breakBind.
         */
        final ServerLevel level;
        final LivingEntity target;
        final boolean pinned;
        final Vec3 anchor;
        final long until;
        final long seed;
        boolean broken;

        Bind(ServerLevel level, LivingEntity target, boolean pinned, Vec3 anchor, long until, long seed) {
            this.level = level;
            this.target = target;
            this.pinned = pinned;
            this.anchor = anchor;
            this.until = until;
            this.seed = seed;
        }
    }

    /**
     * The identity check means a different entity object with the same UUID does not count as
     * bound.
     */
    public static boolean bound(LivingEntity entity) {
        if (BINDS.isEmpty()) {
            return false;
        }
        Bind bind = BINDS.get(entity.getUUID());
        return bind != null && bind.target == entity;
    }

    /**
     * Both modifiers are removed even for slow-only binds; a missing modifier makes the removal a
     * no-op.
     */
    private static void unbind(LivingEntity target) {
        unmodify(target, Attributes.MOVEMENT_SPEED, BIND_ROOT);
        unmodify(target, Attributes.JUMP_STRENGTH, BIND_ROOT);
    }

    /**
     * Roots the target: movable targets are pinned in place for the duration, immovable ones only
     * slowed. Bosses get the shorter boss duration.
     *
     * @return whether the bind took
     */
    public static boolean bind(ServerLevel level, Hit hit, LivingEntity target, long seed) {
        NightmareShadowMagicConfig.ShadowBind cfg = cfg().ShadowBind;
        boolean boss = WoodMagic.isBoss(target);
        // The boss duration can only shorten the bind: with a normal duration of 100 and a boss
        // duration of 40 a boss gets 40, and with 100 and 200 it gets 100.
        int ticks = boss ? Math.min(cfg.bossDurationTicks, cfg.durationTicks) : cfg.durationTicks;
        if (ticks <= 0 || !target.isAlive()) {
            return false;
        }
        // Rebinding replaces the old record: its modifiers are removed first, with no release
        // effect, before the new ones go on.
        Bind old = BINDS.remove(target.getUUID());
        if (old != null) {
            unbind(old.target);
        }
        boolean pinned = !WoodMagic.immovable(target);
        if (pinned) {
            // -1.0 multiplied on the total brings movement speed and jump strength to zero.
            modifier(target, Attributes.MOVEMENT_SPEED, BIND_ROOT, -1.0);
            modifier(target, Attributes.JUMP_STRENGTH, BIND_ROOT, -1.0);
            unfly(target);
        } else {
            // The slow is clamped to [0, 1]; a value of 0.4 leaves 60% of the speed.
            modifier(target, Attributes.MOVEMENT_SPEED, BIND_ROOT, -Mth.clamp(cfg.immovableSlow, 0.0, 1.0));
        }
        long now = level.getGameTime();
        // The anchor is the position at bind time; hold() pulls the target back to it every tick.
        BINDS.put(target.getUUID(), new Bind(level, target, pinned, target.position(), now + ticks, seed));
        if (target instanceof Mob mob) {
            // Stopping navigation at once keeps a mob from taking one more pathing step before the
            // first hold tick.
            mob.getNavigation().stop();
        }
        Vec3 at = target.position();
        Vec3 from = hit.caster().position();
        fx(level, at, new ShadowMagicFxPacket(2, hit.caster().getId(), target.getId(),
                at, from, ticks, target.getBbWidth(), target.getBbHeight(), seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_VEIN_PLACE, SoundSource.PLAYERS, 1.6F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS, 1.2F, 0.5F);
        return true;
    }

    /** Marks the bind broken; the tick loop then releases it with the break effect. */
    public static void breakBind(LivingEntity target) {
        Bind bind = BINDS.get(target.getUUID());
        if (bind != null && bind.target == target) {
            bind.broken = true;
        }
    }

    /**
     * The float flag is 1 for a broken bind and 0 for a timed-out one, and the sound and pitch
     * follow that choice.
     */
    private static void releaseFx(Bind bind) {
        LivingEntity target = bind.target;
        Vec3 at = target.position();
        fx(bind.level, at, new ShadowMagicFxPacket(3, -1, target.getId(),
                at, size(target), 0, bind.broken ? 1.0F : 0.0F, 0.0F, bind.seed));
        bind.level.playSound(null, at.x, at.y, at.z,
                bind.broken ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.SCULK_BLOCK_BREAK,
                SoundSource.PLAYERS, 1.0F, bind.broken ? 1.4F : 0.6F);
    }

    private static void hold(Bind bind) {
        LivingEntity target = bind.target;
        Vec3 v = target.getDeltaMovement();
        double dx = bind.anchor.x - target.getX();
        double dz = bind.anchor.z - target.getZ();
        // 0.36 is 0.6 squared, so horizontal drift past 0.6 blocks snaps the target back at its
        // current height; smaller drift is corrected by velocity.
        if (dx * dx + dz * dz > 0.36) {
            teleport(target, new Vec3(bind.anchor.x, target.getY(), bind.anchor.z), target.getYRot(), target.getXRot());
            dx = 0;
            dz = 0;
        }
        // Upward motion is cancelled; a falling target keeps falling.
        target.setDeltaMovement(dx * 0.3, Math.min(v.y, 0.0), dz * 0.3);
        // hurtMarked sends the overridden velocity to the client so the root is felt there too.
        target.hurtMarked = true;
        target.setJumping(false);
        unfly(target);
        if (target instanceof Mob mob) {
            mob.getNavigation().stop();
        }
    }

    // --- Shadow Meld ---------------------------------------------------------------------

    private static final class Meld {
        /**
         * magic is kept so forceUnmeld can find the skill instance to toggle off; forced decides
         * whether ending the meld arms an ambush.
         */
        final LivingEntity entity;
        final Magic magic;
        final long seed;
        boolean forced;

        Meld(LivingEntity entity, Magic magic, long seed) {
            this.entity = entity;
            this.magic = magic;
            this.seed = seed;
        }
    }

    public static boolean melded(LivingEntity entity) {
        if (MELDS.isEmpty()) {
            return false;
        }
        Meld meld = MELDS.get(entity.getUUID());
        return meld != null && meld.entity == entity;
    }

    /**
     * The packet carries a 60-tick duration and tickMelds resends it every 40 ticks, so each one
     * lasts past the next.
     */
    private static void sendMeld(LivingEntity entity, long seed) {
        if (entity.level() instanceof ServerLevel level) {
            Vec3 at = entity.position();
            fx(level, at, new ShadowMagicFxPacket(6, entity.getId(), -1,
                    at, size(entity), 60, 0.0F, 0.0F, seed));
        }
    }

    /**
     * Runs on meld and every tick after. The speed bonus is added only when its id is absent, and
     * a non-positive configured bonus adds nothing.
     */
    private static void maintain(LivingEntity entity) {
        AttributeInstance speed = entity.getAttribute(Attributes.MOVEMENT_SPEED);
        double bonus = Math.max(0.0, cfg().ShadowMeld.speedBonus);
        if (speed != null && bonus > 0 && !speed.hasModifier(MELD_SPEED)) {
            speed.addTransientModifier(new AttributeModifier(MELD_SPEED, bonus, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        MobEffectInstance invis = entity.getEffect(MobEffects.INVISIBILITY);
        // Hidden 20-tick invisibility is renewed when none is present or a hidden one has under 10
        // ticks left; an invisibility with visible particles is left untouched.
        if (invis == null || !invis.isVisible() && invis.getDuration() < 10) {
            entity.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 20, 0, false, false, false));
        }
    }

    /** Makes nearby mobs that are targeting the entity drop it and stop pathing. */
    private static void dropTargets(ServerLevel level, LivingEntity entity) {
        // Only mobs within 24 blocks whose current target is this entity are affected.
        for (Mob mob : level.getEntitiesOfClass(Mob.class, entity.getBoundingBox().inflate(24.0),
                m -> m.getTarget() == entity)) {
            mob.setTarget(null);
            mob.getNavigation().stop();
        }
    }

    public static void meld(LivingEntity entity, Magic magic) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        // A fresh random seed per meld, reused for its periodic and ending effects.
        long seed = entity.getRandom().nextLong();
        // put overwrites any existing meld record for this UUID with no ending effect for the old
        // one.
        MELDS.put(entity.getUUID(), new Meld(entity, magic, seed));
        // A pending ambush window is dropped so it cannot fire during the meld; unmeld arms a new
        // one.
        AMBUSHES.remove(entity.getUUID());
        // Speed and invisibility go on before targets are dropped, so mobs lose track of an entity
        // already hidden.
        maintain(entity);
        dropTargets(level, entity);
        sendMeld(entity, seed);
        Vec3 at = entity.position();
        fx(level, at, new ShadowMagicFxPacket(11, entity.getId(), -1,
                at, size(entity), 0, 1.6F, 2.0F, seed));
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.2F, 0.5F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    /** Marks a meld as forced, so ending it arms no ambush window and plays the break effect. */
    public static void markForced(LivingEntity entity) {
        // No-op when the entity is not melded.
        Meld meld = MELDS.get(entity.getUUID());
        if (meld != null) {
            meld.forced = true;
        }
    }

    /**
     * Ends a meld: strips the speed bonus and the short invisibility and, unless the end was
     * forced, arms an ambush window for the entity's next hits.
     */
    public static void unmeld(LivingEntity entity) {
        // The record is removed first, so forceUnmeld's containsKey check can tell that the meld
        // ended; the speed and invisibility cleanup below runs even when no record existed.
        Meld meld = MELDS.remove(entity.getUUID());
        unmodify(entity, Attributes.MOVEMENT_SPEED, MELD_SPEED);
        MobEffectInstance invis = entity.getEffect(MobEffects.INVISIBILITY);
        // Only hidden, non-ambient invisibility with at most 20 ticks left, the kind maintain
        // applies, is removed; longer invisibility from elsewhere survives.
        if (invis != null && !invis.isVisible() && !invis.isAmbient() && invis.getDuration() <= 20) {
            entity.removeEffect(MobEffects.INVISIBILITY);
        }
        if (meld == null || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        NightmareShadowMagicConfig.ShadowMeld cfg = cfg().ShadowMeld;
        // Forced ends, dead entities and config that gives no boost arm no window; this window is
        // not melee-only.
        boolean ambush = !meld.forced && entity.isAlive() && cfg.ambushTicks > 0 && cfg.ambushMultiplier > 1.0F;
        if (ambush) {
            AMBUSHES.put(entity.getUUID(), new Ambush(level.getGameTime() + cfg.ambushTicks, cfg.ambushMultiplier, false));
        }
        Vec3 at = entity.position();
        fx(level, at, new ShadowMagicFxPacket(7, entity.getId(), -1,
                at, size(entity), 0, meld.forced ? 1.0F : 0.0F, 0.0F, meld.seed));
        level.playSound(null, at.x, at.y, at.z,
                meld.forced ? SoundEvents.AMETHYST_CLUSTER_BREAK : SoundEvents.SCULK_SHRIEKER_BREAK,
                SoundSource.PLAYERS, 1.0F, meld.forced ? 1.2F : 0.6F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.8F);
    }

    /** Ends a meld as forced by toggling its skill off, unmelding directly if that did not end it. */
    public static void forceUnmeld(LivingEntity entity) {
        Meld meld = MELDS.get(entity.getUUID());
        if (meld == null) {
            return;
        }
        // forced is set before the toggle-off, so any unmeld reached through the skill's
        // toggle-off sees a forced end.
        meld.forced = true;
        SkillAPI.getSkillsFrom(entity).getSkill(meld.magic).ifPresent(instance -> {
            if (instance.isToggled()) {
                instance.setToggled(false);
                instance.onToggleOff(entity);
                instance.markDirty();
            }
        });
        // The skill storage is marked dirty as well as the instance.
        SkillAPI.getSkillsFrom(entity).markDirty();
        if (MELDS.containsKey(entity.getUUID())) {
            // The toggle-off did not end the meld; end it directly.
            unmeld(entity);
        }
    }

    /**
     * Applies the meld ward to incoming damage: invulnerability-bypassing damage passes, light
     * damage ends the meld when configured, magic is reduced and everything else is absorbed.
     */
    public static float meldDamage(LivingEntity victim, DamageSource source, float amount) {
        // Damage that bypasses invulnerability ignores the ward entirely.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return amount;
        }
        NightmareShadowMagicConfig.ShadowMeld cfg = cfg().ShadowMeld;
        // Light is tested before magic, so with endOnLight it ends the meld and passes in full;
        // without endOnLight, light damage falls through to the magic test.
        if (isLight(source) && cfg.endOnLight) {
            forceUnmeld(victim);
            return amount;
        }
        // A reduction of 0.7 lets 30% through; values above 1 let nothing through, and negative
        // values are clamped so they never raise damage. Non-magic damage is fully absorbed.
        return isMagic(source) ? amount * Mth.clamp(1.0F - cfg.magicDamageReduction, 0.0F, 1.0F) : 0.0F;
    }

    /** Whether a melded attacker's melee is to be refused. */
    public static boolean meleeBlocked(DamageSource source) {
        // A melded attacker's non-melee hits are not refused here.
        if (MELDS.isEmpty() || !(source.getEntity() instanceof LivingEntity attacker)) {
            return false;
        }
        return melded(attacker) && melee(source, attacker);
    }

    // --- Umbral Tide ---------------------------------------------------------------------

    private static final class Tide {
        /**
         * nextHit and nextLash are absolute game ticks, each stepped forward by a fixed interval
         * when it fires.
         */
        final ServerLevel level;
        final Hit hit;
        final Vec3 center;
        final double radius;
        final long until;
        final long seed;
        long nextHit;
        long nextLash;

        Tide(ServerLevel level, Hit hit, Vec3 center, double radius, long until, long nextHit, long nextLash, long seed) {
            this.level = level;
            this.hit = hit;
            this.center = center;
            this.radius = radius;
            this.until = until;
            this.nextHit = nextHit;
            this.nextLash = nextLash;
            this.seed = seed;
        }
    }

    /** The tide's footprint: a cylinder of its radius from 2 blocks below to 5 blocks above the center. */
    private static boolean inTide(Tide tide, LivingEntity target) {
        // Reach adds half the target's width; the vertical test uses the feet position.
        double dx = target.getX() - tide.center.x;
        double dz = target.getZ() - tide.center.z;
        double reach = tide.radius + target.getBbWidth() * 0.5;
        return dx * dx + dz * dz <= reach * reach
                && target.getY() >= tide.center.y - 2.0 && target.getY() <= tide.center.y + 5.0;
    }

    public static void startTide(ServerLevel level, Hit hit, Vec3 center, long seed) {
        NightmareShadowMagicConfig.UmbralTide cfg = cfg().UmbralTide;
        // Duration, radius and lash interval are each clamped to at least 1.
        int ticks = Math.max(1, cfg.durationTicks);
        double radius = Math.max(1.0, cfg.radius);
        long now = level.getGameTime();
        int lash = Math.max(1, cfg.lashIntervalTicks);
        // The first damage pulse comes 20 ticks after the cast and the first lash at 10 + lash/2
        // ticks (integer division); a 40-tick interval puts it 30 ticks out.
        TIDES.add(new Tide(level, hit, center, radius, now + ticks, now + 20L, now + 10L + lash / 2, seed));
        fx(level, center, new ShadowMagicFxPacket(8, hit.caster().getId(), -1,
                center, center, ticks, (float) radius, 0.0F, seed));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.WARDEN_EMERGE, SoundSource.PLAYERS, 2.0F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 2.0F, 0.4F);
    }

    /**
     * Called every server tick; tides from another server are skipped, and the iterator's remove
     * drops ended tides safely mid-loop.
     */
    private static void tickTides(MinecraftServer server) {
        if (TIDES.isEmpty()) {
            return;
        }
        NightmareShadowMagicConfig.UmbralTide cfg = cfg().UmbralTide;
        Iterator<Tide> it = TIDES.iterator();
        while (it.hasNext()) {
            Tide tide = it.next();
            if (tide.level.getServer() != server) {
                continue;
            }
            LivingEntity caster = tide.hit.caster();
            long now = tide.level.getGameTime();
            // A tide ends at its until tick, or early when its caster is removed or is in another
            // level.
            if (now >= tide.until || caster.isRemoved() || caster.level() != tide.level) {
                it.remove();
                continue;
            }
            Vec3 c = tide.center;
            double r = tide.radius;
            // The box matches inTide's vertical range and adds a block on each horizontal side;
            // inTide then makes the exact cylinder test.
            AABB box = new AABB(c.x - r - 1.0, c.y - 2.0, c.z - r - 1.0, c.x + r + 1.0, c.y + 5.0, c.z + r + 1.0);
            List<LivingEntity> inside = new ArrayList<>();
            for (LivingEntity target : tide.level.getEntitiesOfClass(LivingEntity.class, box, e -> ExplosionBlasts.enemy(caster, e))) {
                if (inTide(tide, target)) {
                    inside.add(target);
                }
            }
            // Refresh follows absolute game time modulo 10, so the first refresh may come up to 9
            // ticks after the tide starts.
            boolean refresh = now % 10 == 0;
            boolean hit = now >= tide.nextHit;
            if (hit) {
                // Advancing from the scheduled tick rather than from now keeps a steady one-second
                // cadence.
                tide.nextHit += 20L;
            }
            double pull = Math.max(0.0, cfg.sinkPull);
            for (LivingEntity target : inside) {
                if (refresh) {
                    // Re-applied every 10 ticks to keep the effects up while inside.
                    effect(target, MobEffects.MOVEMENT_SLOWDOWN, 30, cfg.slownessAmplifier, caster);
                    // Slowness lasts 30 ticks against a 10-tick refresh, so it never lapses while
                    // the target is inside.
                    effect(target, MobEffects.BLINDNESS, cfg.blindnessTicks, 0, caster);
                }
                if (hit) {
                    // Each damage pulse resets invulnerability so it lands despite earlier hits.
                    hurt(tide.hit, target, cfg.damagePerSecond, true);
                    Vec3 feet = target.position();
                    fx(tide.level, feet, new ShadowMagicFxPacket(9, caster.getId(), target.getId(),
                            feet, size(target), 30, 1.0F, 0.0F, tide.seed + target.getId()));
                }
                // Only airborne, movable, non-boss targets are pulled down.
                if (pull > 0 && !target.onGround() && !WoodMagic.immovable(target) && !WoodMagic.isBoss(target)) {
                    Vec3 v = target.getDeltaMovement();
                    // With pull 0.2, an upward 0.3 becomes -0.2 and -0.1 becomes -0.3, while -0.25
                    // is already falling fast enough and is left alone; horizontal speed is damped
                    // to 80%.
                    if (v.y > -pull) {
                        target.setDeltaMovement(v.x * 0.8, Math.min(v.y, 0.0) - pull, v.z * 0.8);
                        target.hurtMarked = true;
                    }
                }
            }
            if (now >= tide.nextLash) {
                // The schedule advances even when no one is inside, so lashes do not pile up for
                // later entrants.
                tide.nextLash += Math.max(1, cfg.lashIntervalTicks);
                if (!inside.isEmpty()) {
                    // One random target per lash; its root point lies 2.5 blocks away at a random
                    // angle, at the tide centre's height.
                    LivingEntity target = inside.get(tide.level.getRandom().nextInt(inside.size()));
                    double ang = tide.level.getRandom().nextDouble() * Mth.TWO_PI;
                    Vec3 root = new Vec3(target.getX() + Math.cos(ang) * 2.5, c.y, target.getZ() + Math.sin(ang) * 2.5);
                    Vec3 at = chest(target);
                    hurt(tide.hit, target, cfg.lashDamage, true);
                    fx(tide.level, at, new ShadowMagicFxPacket(10, caster.getId(), target.getId(),
                            root, at, 0, 1.0F, 0.0F, tide.seed * 7L + now));
                    tide.level.playSound(null, at.x, at.y, at.z, SoundEvents.WARDEN_ATTACK_IMPACT, SoundSource.PLAYERS, 1.2F, 0.7F);
                    tide.level.playSound(null, at.x, at.y, at.z, SoundEvents.TRIDENT_RIPTIDE_1.value(), SoundSource.PLAYERS, 0.8F, 0.5F);
                }
            }
            // Ambient sound every 30 game ticks for as long as the tide lasts.
            if (now % 30 == 0) {
                tide.level.playSound(null, c.x, c.y, c.z, SoundEvents.SCULK_CLICKING, SoundSource.PLAYERS, 1.6F, 0.4F);
            }
        }
    }

    // --- Tick loop -------------------------------------------------------------------------

    /** While an entity is melded, any magic other than Shadow Meld is refused. */
    private static boolean blocksSkill(LivingEntity owner, @Nullable ManasSkillInstance instance) {
        // A null instance, or an owner that is not melded, never blocks.
        if (MELDS.isEmpty() || instance == null || !melded(owner)) {
            return false;
        }
        ManasSkill skill = instance.getSkill();
        return skill instanceof Magic && !(skill instanceof ShadowMeldMagic);
    }

    /** Registers the skill activation and toggle vetoes; later calls do nothing. */
    public static void hook() {
        if (hooked) {
            return;
        }
        hooked = true;
        // interruptFalse vetoes the activation; pass leaves the decision to other listeners.
        SkillEvents.ACTIVATE_SKILL.register((instance, owner, keyNumber, mode) ->
                blocksSkill(owner, instance.get()) ? EventResult.interruptFalse() : EventResult.pass());
        SkillEvents.TOGGLE_SKILL.register((instance, owner) ->
                blocksSkill(owner, instance.get()) ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** Ticks this server's binds, melds and tides, and prunes stale ambush windows once a second. */
    public static void tickAll(MinecraftServer server) {
        // Binds tick before melds and melds before tides, each filtered to this server.
        tickBinds(server);
        tickMelds(server);
        tickTides(server);
        if (!AMBUSHES.isEmpty() && server.getTickCount() % 20 == 0) {
            long now = server.overworld().getGameTime();
            // Pruning reads overworld time: a window with until 100 goes once now is past 120, and
            // a used window goes once its tick has passed.
            AMBUSHES.values().removeIf(a -> now > a.until + 20L || (a.usedAt >= 0 && a.usedAt < now));
        }
    }

    /**
     * Called every server tick; entries from another server are skipped.
     */
    private static void tickBinds(MinecraftServer server) {
        if (BINDS.isEmpty()) {
            return;
        }
        Iterator<Bind> it = BINDS.values().iterator();
        while (it.hasNext()) {
            Bind bind = it.next();
            if (bind.level.getServer() != server) {
                continue;
            }
            LivingEntity target = bind.target;
            // A bind also ends when its target changes level, because the anchor belongs to the
            // old level.
            boolean gone = !target.isAlive() || target.isRemoved() || target.level() != bind.level;
            if (gone || bind.broken || bind.level.getGameTime() >= bind.until) {
                // The entry is removed through the iterator, then modifiers are stripped and the
                // release effect plays.
                it.remove();
                unbind(target);
                releaseFx(bind);
            } else if (bind.pinned) {
                // Slow-only binds need no per-tick work; their modifier does the job.
                hold(bind);
            }
        }
    }

    private static void tickMelds(MinecraftServer server) {
        if (MELDS.isEmpty()) {
            return;
        }
        // Ended melds are collected and handled after the loop, because unmeld removes from MELDS
        // and would break the values() iteration.
        List<LivingEntity> ended = new ArrayList<>();
        for (Meld meld : MELDS.values()) {
            LivingEntity entity = meld.entity;
            if (!(entity.level() instanceof ServerLevel level) || level.getServer() != server) {
                continue;
            }
            if (!entity.isAlive() || entity.isRemoved()) {
                // Dead or removed entities are marked forced below, so their end arms no ambush
                // and plays the forced effect.
                ended.add(entity);
                continue;
            }
            maintain(entity);
            long now = level.getGameTime();
            // Target dropping runs every 10 game ticks and the meld effect resend every 40.
            if (now % 10 == 0) {
                dropTargets(level, entity);
            }
            if (now % 40 == 0) {
                sendMeld(entity, meld.seed);
            }
        }
        for (LivingEntity entity : ended) {
            markForced(entity);
            unmeld(entity);
        }
    }

    /**
     * Strips bind and meld speed modifiers with no effects or sounds; melded entities keep their
     * short invisibility until it runs out, and all ambushes and tides are dropped.
     */
    public static void clear() {
        for (Bind bind : BINDS.values()) {
            unbind(bind.target);
        }
        BINDS.clear();
        for (Meld meld : MELDS.values()) {
            unmodify(meld.entity, Attributes.MOVEMENT_SPEED, MELD_SPEED);
        }
        MELDS.clear();
        AMBUSHES.clear();
        TIDES.clear();
    }
}
