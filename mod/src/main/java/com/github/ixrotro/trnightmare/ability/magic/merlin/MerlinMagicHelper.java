package com.github.ixrotro.trnightmare.ability.magic.merlin;

import com.github.ixrotro.trnightmare.ability.magic.SplitMagicDamage;
import com.github.ixrotro.trnightmare.ability.magic.fire.explosion.ExplosionBlasts;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.MerlinSkill;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.MerlinMagicConfig;
import com.github.ixrotro.trnightmare.entity.merlin.MerlinProjectionEntity;
import com.github.ixrotro.trnightmare.network.play2client.MerlinFxPacket;
import com.github.ixrotro.trnightmare.registry.magic.MerlinMagics;

import dev.architectury.event.EventResult;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.SkillEvents;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.event.TensuraSkillEvents;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.world.TensuraGameRules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared runtime for the Merlin spells: spell grant/revoke, the Merlin-only gate, magicule payment, last-cast memory,
 * the projection mirror, weave windows, the cube (tracking or prison-holding, projectile-blocking), the storm and the
 * elemental balls (honest or fake).
 */
@EventBusSubscriber(modid = "trnightmare")
public final class MerlinMagicHelper {
    private MerlinMagicHelper() {}

    /** Radius around an effect within which players receive its FX packets. */
    public static final double FX_RANGE = 128.0;

    /** The NBT key on the Merlin skill instance that remembers the last cast spell. */
    private static final String TAG_LAST_CAST = "MerlinLastSpell";

    // ── trackers ──────────────────────────────────────────────────────────────────────────────────────────────────

    private static final Map<UUID, Cube> CUBES = new ConcurrentHashMap<>();
    /**
     * Iterated with an Iterator in tickStorms; a storm added while that loop runs would make it
     * throw ConcurrentModificationException.
     */
    private static final List<Storm> STORMS = new ArrayList<>();
    /**
     * Same rule as STORMS: adding a ball during tickBalls' iteration would throw
     * ConcurrentModificationException.
     */
    private static final List<Ball> BALLS = new ArrayList<>();
    private static final Map<UUID, Map<String, Weave>> WEAVES = new ConcurrentHashMap<>();
    private static final Set<UUID> PENDING_REVOKE = ConcurrentHashMap.newKeySet();
    /**
     * Pre-incremented before use, so the first ball id is 1. The id ties a ball's launch packet to
     * its burst packet.
     */
    private static int ballIds;

    /**
     * A live cube around one occupant, keyed by its caster. A clear cube follows its occupant; a prison cube keeps
     * its center and sends the occupant back to {@link #anchorFeet} whenever they leave its inner box. It ends when
     * its occupant dies or is gone, or when it expires unsealed.
     */
    public static final class Cube {
        /** The caster who placed the cube — the key it is stored under. */
        final UUID caster;
        /**
         * Kept as a UUID so the occupant is looked up again each tick. occupantId is only the
         * network id sent in FX packets.
         */
        final UUID occupant;
        final int occupantId;
        final ServerLevel level;
        final boolean prison;
        final double half;

        /** Feet position frozen at placement — the corrective teleports return here, never to a re-read. */
        final Vec3 anchorFeet;
        /** Current cube center — follows the occupant for a clear cube, fixed for a prison. */
        Vec3 center;
        /**
         * Game tick at which an unsealed cube ends. It is ignored while sealed.
         */
        long until;
        boolean sealed;

        Cube(UUID caster, LivingEntity occupant, ServerLevel level, boolean prison, double half, long until) {
            this.caster = caster;
            this.occupant = occupant.getUUID();
            this.occupantId = occupant.getId();
            this.level = level;
            this.prison = prison;
            this.half = half;
            this.anchorFeet = occupant.position();
            this.center = occupant.getBoundingBox().getCenter();
            this.until = until;
        }

        /**
         * A cube of side 2 × half around center. It is rebuilt on every call because a clear
         * cube's center moves.
         */
        public AABB box() {
            return new AABB(center.subtract(half, half, half), center.add(half, half, half));
        }

        public boolean prison() {
            return this.prison;
        }

        public boolean sealed() {
            return this.sealed;
        }

        public UUID occupant() {
            return this.occupant;
        }
    }

    /**
     * One burning column. Damage and size are fixed at start, and it ends at until or when its
     * caster is gone or dead.
     */
    private static final class Storm {
        final ServerLevel level;
        final UUID caster;
        final ManasSkillInstance instance;
        final Magic magic;
        final Vec3 center;
        final double radius;
        final double height;
        final long start;
        final long until;
        final float damage;

        Storm(ServerLevel level, UUID caster, ManasSkillInstance instance, Magic magic, Vec3 center, double radius,
                double height, long start, long until, float damage) {
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.magic = magic;
            this.center = center;
            this.radius = radius;
            this.height = height;
            this.start = start;
            this.until = until;
            this.damage = damage;
        }
    }

    /**
     * Moved by vel once per server tick. age counts those steps up to life.
     */
    private static final class Ball {
        final int id;
        final ServerLevel level;
        final UUID caster;
        final ManasSkillInstance instance;
        final Magic magic;
        final Vec3 vel;
        final int life;
        /** What the ball actually is — the element its hit deals and applies. */
        final MerlinElement element;
        /** What other players are shown; the same as {@link #element} unless the ball is fake. */
        final MerlinElement shown;
        final boolean fake;
        final float damage;
        final float size;
        Vec3 pos;
        int age;

        Ball(int id, ServerLevel level, UUID caster, ManasSkillInstance instance, Magic magic, Vec3 pos, Vec3 vel,
                int life, MerlinElement element, MerlinElement shown, boolean fake, float damage, float size) {
            this.id = id;
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.magic = magic;
            this.pos = pos;
            this.vel = vel;
            this.life = life;
            this.element = element;
            this.shown = shown;
            this.fake = fake;
            this.damage = damage;
            this.size = size;
        }
    }

    /**
     * until is inclusive: the window still applies on that exact game tick.
     */
    private record Weave(long until, float power) {}

    // ── registration ──────────────────────────────────────────────────────────────────────────────────────────────

    public static void registerHooks() {
        SkillEvents.UNLOCK_SKILL.register((instance, entity, message) -> {
            if (entity == null || entity.level().isClientSide()) return EventResult.pass();
            if (!(instance.getSkill() instanceof AbstractMerlinMagic)) return EventResult.pass();
            // Blocks a non-holder from learning any Merlin spell by any route; other skills are
            // not affected.
            return holdsMerlin(entity) ? EventResult.pass() : EventResult.interruptFalse();
        });
    }

    // ── knowledge / ownership ─────────────────────────────────────────────────────────────────────────────────────

    /** Whether the entity has the Merlin skill. */
    public static boolean holdsMerlin(@Nullable LivingEntity e) {
        if (e == null) return false;
        Optional<ManasSkillInstance> inst = SkillAPI.getSkillsFrom(e).getSkill(MerlinSkill.MERLIN_ID);
        // Any mastery of zero or more counts as holding. A negative mastery does not.
        return inst.map(i -> i.getMastery() >= 0).orElse(false);
    }

    /** Denies a non-holder and says why; returns true when the caller must abort. */
    public static boolean denyNonMerlin(LivingEntity caster) {
        if (holdsMerlin(caster)) return false;
        if (caster instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.magic.merlin.only")
                    .withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
        return true;
    }

    /**
     * Charges a spell's magicule cost; returns whether the caster could pay. Creative and infinite-material players
     * are exempt. When {@link MerlinSkill#isSpellbookCostReductionContext} applies, the cost is scaled by
     * {@link MerlinSkill#spellbookCostMultiplier}.
     */
    public static boolean pay(LivingEntity caster, @Nullable ManasSkillInstance instance, double cost) {
        // Zero or negative cost is free for everyone, before any other check.
        if (cost <= 0) return true;
        // Creative / infinite-materials players never spend magicules on these spells.
        if (caster instanceof Player player && (player.isCreative() || player.hasInfiniteMaterials())) return true;
        if (instance != null && MerlinSkill.isSpellbookCostReductionContext(caster, instance)) {
            // Applied only after the creative exemption. For example, a cost of 1000 with a
            // multiplier of 0.5 is checked as 500.
            cost *= MerlinSkill.spellbookCostMultiplier();
        }
        return !EnergyHelper.isOutOfEnergy(caster, 0, cost);
    }

    /** Teaches every Merlin spell the entity does not know yet, if it holds Merlin. */
    public static void grant(LivingEntity entity) {
        if (entity.level().isClientSide() || !holdsMerlin(entity)) return;
        for (ManasSkill skill : MerlinMagics.all()) {
            if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isEmpty()) LegacySkillHelper.learnSkill(entity, skill);
        }
    }

    /** Defers the revoke to the next server tick. */
    public static void scheduleRevoke(LivingEntity entity) {
        // Server side only. The set ignores repeat calls for the same entity before the next tick.
        if (!entity.level().isClientSide()) PENDING_REVOKE.add(entity.getUUID());
    }

    /** Takes back the Merlin spells, cube, projection and weaves once the entity no longer holds Merlin. */
    public static void revoke(LivingEntity entity) {
        // Does nothing if the entity holds Merlin again by the time the deferred revoke runs.
        if (holdsMerlin(entity)) return;
        for (ManasSkill skill : MerlinMagics.all()) {
            if (SkillAPI.getSkillsFrom(entity).getSkill(skill).isPresent()) {
                SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
            }
        }
        // Ends only the cube this entity cast. A cube someone else placed around it stays.
        endCube(entity.getUUID());
        MerlinProjectionEntity projection = MerlinProjectionEntity.of(entity);
        if (projection != null) projection.dissolve();
        WEAVES.remove(entity.getUUID());
    }

    // ── last-cast memory ──────────────────────────────────────────────────────────────────────────────────────────

    /** Remembers which Merlin spell the caster just released. */
    public static void recordCast(LivingEntity caster, AbstractMerlinMagic magic) {
        ManasSkillInstance instance = MerlinSkill.getAldanInstance(caster);
        ResourceLocation id = magic.getRegistryName();
        if (instance == null || id == null) return;
        instance.getOrCreateTag().putString(TAG_LAST_CAST, id.toString());
        instance.markDirty();
    }

    /** Resolves the remembered spell against the caster's known skills (null if none is remembered or known). */
    @Nullable
    public static ManasSkillInstance lastCast(LivingEntity caster) {
        ManasSkillInstance merlin = MerlinSkill.getAldanInstance(caster);
        if (merlin == null) return null;
        ResourceLocation id = ResourceLocation.tryParse(merlin.getOrCreateTag().getString(TAG_LAST_CAST));
        // Null when the stored text is not a valid resource location.
        if (id == null) return null;
        // A remembered spell the caster has since forgotten also yields null.
        return SkillAPI.getSkillsFrom(caster).getSkill(id).orElse(null);
    }

    // ── projection mirror ─────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Fires the same spell from the caster's projection when the caster's own body just cast a mirrored spell, turned
     * toward the cast's aim and at the configured projection power. Only while that projection is alive.
     */
    public static void mirror(AbstractMerlinMagic magic, ManasSkillInstance instance, MerlinCast cast) {
        // Only a cast made by the caster's own body is mirrored. A cast already coming from the
        // projection does not echo again, so mirroring cannot chain.
        if (!magic.mirrored() || cast.body() != cast.caster()) return;
        MerlinProjectionEntity projection = MerlinProjectionEntity.of(cast.caster());
        if (projection == null || !projection.isAlive()) return;
        projection.faceToward(cast.aim());
        projection.swing(InteractionHand.MAIN_HAND, true);
        magic.echo(instance, cast.from(projection, (float) MerlinMagicConfig.get().projectionPower));
    }

    // ── weaves ────────────────────────────────────────────────────────────────────────────────────────────────────

    /** Opens a window of {@code ticks} during which damage from {@code skill} is scaled by {@code power}. */
    public static void openWeave(LivingEntity caster, ResourceLocation skill, int ticks, float power) {
        // One window per skill per caster. Reopening replaces the old window, even one that is
        // longer or stronger.
        WEAVES.computeIfAbsent(caster.getUUID(), u -> new ConcurrentHashMap<>())
                .put(skill.toString(), new Weave(caster.level().getGameTime() + ticks, power));
    }

    /** The multiplier for damage from the source's skill (1 = no open window); drops an expired window. */
    public static float weaveScale(LivingEntity caster, DamageSource source) {
        Map<String, Weave> open = WEAVES.get(caster.getUUID());
        // Damage without a Tensura ability instance is never scaled.
        if (open == null || open.isEmpty() || !(source instanceof TensuraDamageSource tds)) return 1;
        ManasSkillInstance abil = tds.tensura$getAbilityInstance();
        if (abil == null || abil.getSkillId() == null) return 1;
        Weave weave = open.get(abil.getSkillId().toString());
        if (weave == null) return 1;
        // Strict comparison: a window opened at tick 100 for 20 ticks still scales damage on tick
        // 120 and is dropped from tick 121.
        if (caster.level().getGameTime() > weave.until()) {
            open.remove(abil.getSkillId().toString());
            return 1;
        }
        return weave.power();
    }

    // ── shared cast machinery ─────────────────────────────────────────────────────────────────────────────────────

    /** The enemy filter every Merlin volume uses (delegates to {@link ExplosionBlasts#enemy}). */
    public static boolean enemy(LivingEntity caster, LivingEntity other) {
        return ExplosionBlasts.enemy(caster, other);
    }

    @Nullable
    public static LivingEntity living(ServerLevel level, UUID id) {
        Entity e = level.getEntity(id);
        return e instanceof LivingEntity living ? living : null;
    }

    public static void fx(ServerLevel level, Vec3 at, MerlinFxPacket packet) {
        // A null excluded player means every player within FX_RANGE gets the packet.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, FX_RANGE, packet);
    }

    /** Sends {@code others} to nearby players except the caster, and {@code own} to the caster if a player. */
    public static void fxSplit(ServerLevel level, Vec3 at, LivingEntity caster, MerlinFxPacket others,
            MerlinFxPacket own) {
        ServerPlayer sp = caster instanceof ServerPlayer p ? p : null;
        // When the caster is not a player, sp is null and everyone nearby gets others. own is then
        // sent to nobody.
        PacketDistributor.sendToPlayersNear(level, sp, at.x, at.y, at.z, FX_RANGE, others);
        if (sp != null) PacketDistributor.sendToPlayer(sp, own);
    }

    /** Deals {@code total} through {@link SplitMagicDamage}, {@code elementShare} of it as the element's damage type. */
    public static boolean hurt(Magic magic, ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
            MerlinElement element, float total, float elementShare) {
        if (total <= 0 || !target.isAlive()) return false;
        // Clear invulnerability frames so repeated hits from a cast all land.
        target.invulnerableTime = 0;
        return SplitMagicDamage.hurt(magic, instance, caster, 0, target, element.damageType(), total, elementShare);
    }

    /** Deals {@code total} as {@link TensuraDamageTypes#MAGIC_GENERIC}. */
    public static boolean hurtPure(Magic magic, ManasSkillInstance instance, LivingEntity caster, LivingEntity target,
            float total) {
        if (total <= 0 || !target.isAlive()) return false;
        target.invulnerableTime = 0;
        return target.hurt(magic.createSource(instance, caster, TensuraDamageTypes.MAGIC_GENERIC, 0), total);
    }

    /** The element's own status effect, applied to a victim. */
    public static void applyElement(LivingEntity caster, LivingEntity target, MerlinElement element,
            int ticks, Vec3 from, double knockback) {
        switch (element) {
            // Burns for at least 20 ticks, however short the requested duration.
            case FIRE -> target.igniteForTicks(Math.max(20, ticks));
            case WATER -> {
                target.clearFire();
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 1), caster);
                target.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, ticks, 0), caster);
            }
            case ICE -> {
                target.addEffect(new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.CHILL), ticks, 1), caster);
                // Pushes frozen ticks to ticks past the freeze threshold, and never lowers an
                // existing value.
                target.setTicksFrozen(Math.max(target.getTicksFrozen(),
                        target.getTicksRequiredToFreeze() + ticks));
            }
            case LIGHTNING -> target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.PARALYSIS), Math.max(10, ticks / 3), 0), caster);
            case WIND -> ExplosionBlasts.push(target, from, knockback);
            case EARTH -> {
                target.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, ticks, 2), caster);
                // Mining fatigue lasts the full duration; the slowness lasts half of it.
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks / 2, 2), caster);
            }
            case GRAVITY -> {
                target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 3), caster);
                // Keeps 30% of horizontal motion and replaces vertical motion with a fixed
                // downward pull. hurtMarked makes the new motion reach the client.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.3, 0, 0.3).add(0, -0.6, 0));
                target.hurtMarked = true;
            }
        }
    }

    // ── the cast line: cube clipping + enemy lines ─────────────────────────────────────────────────────────────────

    /**
     * Where a cast from the body stops: the first solid block in the way, pulled back to the nearest cube surface the
     * line crosses.
     */
    public static Vec3 beamEnd(ServerLevel level, Entity body, Vec3 from, Vec3 dir, double range) {
        Vec3 reach = from.add(dir.scale(range));
        // Only collision shapes stop the line; fluids are ignored.
        BlockHitResult block = level.clip(new ClipContext(from, reach, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, body));
        Vec3 to = block.getType() == HitResult.Type.MISS ? reach : block.getLocation();
        // Cubes are clipped on the block-shortened segment, so a cube behind the first solid block
        // never stops the cast.
        Vec3 cube = clipCubes(level, from, to);
        return cube != null ? cube : to;
    }

    /** Every enemy whose box, inflated by {@code radius}, contains {@code from} or meets the segment. */
    public static List<LivingEntity> lineTargets(ServerLevel level, LivingEntity caster, Vec3 from, Vec3 to,
            double radius) {
        List<LivingEntity> out = new ArrayList<>();
        // The coarse query is one block wider than the test radius. The exact check below decides.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, new AABB(from, to).inflate(radius + 1),
                e -> enemy(caster, e))) {
            AABB box = target.getBoundingBox().inflate(radius);
            // contains catches a target whose inflated box already surrounds the start point. clip
            // catches one the segment reaches.
            if (box.contains(from) || box.clip(from, to).isPresent()) out.add(target);
        }
        return out;
    }

    // ── cube ──────────────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Raises a cube around {@code occupant} for {@code ticks} (at least 10). Caster-keyed: a new cube replaces the
     * caster's previous one, and any other cube already holding the same occupant is ended.
     */
    public static void placeCube(LivingEntity caster, LivingEntity occupant, boolean prison, int ticks) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        // The caster's previous cube goes first, then any other cube holding this occupant. After
        // that, each occupant is held by at most one cube, which holding relies on.
        endCube(caster.getUUID());
        // Iterates a copy because endCube removes entries from CUBES.
        for (Cube other : new ArrayList<>(CUBES.values())) {
            if (other.occupant.equals(occupant.getUUID())) endCube(other.caster);
        }
        // Example: a 0.6 × 1.8 occupant with padding 0.5 gives half = 0.9 + 0.5 = 1.4, a cube 2.8
        // wide.
        double half = Math.max(occupant.getBbWidth(), occupant.getBbHeight()) * 0.5
                + MerlinMagicConfig.get().cubePadding;
        // Lasts at least 10 ticks even when ticks is zero or negative.
        Cube cube = new Cube(caster.getUUID(), occupant, level, prison, half, level.getGameTime() + Math.max(10, ticks));
        CUBES.put(caster.getUUID(), cube);
        cubeFx(cube, level.getGameTime());
        level.playSound(null, occupant.getX(), occupant.getY(), occupant.getZ(),
                SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.5F, 1.3F);
        level.playSound(null, occupant.getX(), occupant.getY(), occupant.getZ(),
                SoundEvents.BEACON_ACTIVATE, SoundSource.PLAYERS, 0.8F, 1.9F);
    }

    /** The caster's own live cube, if any. */
    @Nullable
    public static Cube cubeOf(UUID caster) {
        return CUBES.get(caster);
    }

    /** Pushes the cube's expiry out to at least "now + ticks"; never shortens it. */
    public static void extendCube(UUID caster, int ticks) {
        Cube cube = CUBES.get(caster);
        // Example: until 200, now 150, ticks 20 gives 170, so until stays 200.
        if (cube != null) cube.until = Math.max(cube.until, cube.level.getGameTime() + ticks);
    }

    /**
     * Seals the caster's cube so it does not expire, or unseals it, leaving it {@code afterTicks} (at least 10) more.
     */
    public static void setCubeSealed(UUID caster, boolean sealed, int afterTicks) {
        Cube cube = CUBES.get(caster);
        if (cube == null) return;
        cube.sealed = sealed;
        // Unsealing resets expiry to now plus the delay, which can shorten as well as lengthen it.
        // Sealing leaves until untouched because tickCubes ignores it while sealed.
        if (!sealed) cube.until = cube.level.getGameTime() + Math.max(10, afterTicks);
        cubeFx(cube, cube.level.getGameTime());
    }

    public static void endCube(UUID caster) {
        Cube cube = CUBES.remove(caster);
        if (cube == null) return;
        fx(cube.level, cube.center, new MerlinFxPacket(1,
                cube.occupantId, cube.box().getMinPosition(), cube.box().getMaxPosition(), 0, 0, 0, 0));
        cube.level.playSound(null, cube.center.x, cube.center.y, cube.center.z,
                SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.PLAYERS, 1.3F, 1.2F);
    }

    @Nullable
    private static Cube holding(Entity e) {
        // Returns the first cube found. placeCube keeps at most one cube per occupant, so there is
        // no ambiguity.
        if (CUBES.isEmpty()) return null;
        UUID uuid = e.getUUID();
        for (Cube cube : CUBES.values()) {
            if (cube.occupant.equals(uuid)) return cube;
        }
        return null;
    }

    /** Whether the entity is currently locked inside a cube (by anyone's cast). */
    public static boolean isCubed(Entity e) {
        return holding(e) != null;
    }

    /**
     * Where a segment crosses a cube surface — the crossing nearest {@code from} over every live cube in the level.
     * Only segments with exactly one end inside a cube are clipped; one that starts inside is clipped from the
     * outside end back in, so it still stops on the wall it leaves through.
     */
    @Nullable
    public static Vec3 clipCubes(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 best = null;
        double bestDist = Double.MAX_VALUE;
        for (Cube cube : CUBES.values()) {
            // Cubes in other levels never clip.
            if (cube.level != level) continue;
            AABB box = cube.box();
            boolean inFrom = box.contains(from), inTo = box.contains(to);
            // Both ends inside, or both outside, means no clip. A segment passing straight through
            // a cube is not stopped.
            if (inFrom == inTo) continue;
            // AABB.clip reports where the segment enters the box, so a segment starting inside is
            // clipped from its outside end to find the exit wall.
            Vec3 hit = (inFrom ? box.clip(to, from) : box.clip(from, to)).orElse(null);
            if (hit != null && hit.distanceToSqr(from) < bestDist) {
                bestDist = hit.distanceToSqr(from);
                best = hit;
            }
        }
        return best;
    }

    private static void cubeFx(Cube cube, long now) {
        // Sealed cubes always report 30. Otherwise the time left is clamped to 1..30; for example,
        // 5 ticks left reports 5. tickCubes refreshes every 10 ticks, well inside that 30.
        int left = cube.sealed ? 30 : (int) Math.min(30, Math.max(1, cube.until - now));
        // Bit 1 marks a prison cube, bit 2 a sealed one.
        int flags = (cube.prison ? 1 : 0) | (cube.sealed ? 2 : 0);
        AABB box = cube.box();
        fx(cube.level, cube.center, new MerlinFxPacket(0,
                cube.occupantId, box.getMinPosition(), box.getMaxPosition(), left, (float) cube.half, flags,
                cube.occupant.getLeastSignificantBits()));
    }

    private static void tickCubes() {
        if (CUBES.isEmpty()) return;
        // Iterates a copy because endCube removes entries during the loop.
        for (Cube cube : new ArrayList<>(CUBES.values())) {
            ServerLevel level = cube.level;
            long now = level.getGameTime();
            LivingEntity occupant = living(level, cube.occupant);
            // The occupant is only looked up in the cube's own level. If it is not there, or dead,
            // the cube ends, as does an unsealed cube whose time is up. A sealed cube never ends
            // by time.
            if (occupant == null || !occupant.isAlive() || (!cube.sealed && now >= cube.until)) {
                endCube(cube.caster);
                continue;
            }
            if (cube.prison) {
                hold(occupant, cube);
            } else {
                // A clear cube tracks its occupant.
                cube.center = occupant.getBoundingBox().getCenter();
            }
            AABB box = cube.box();
            // Swallow shots crossing the face: inside/outside changes between last tick, now and next tick.
            for (Entity shot : level.getEntities((Entity) null, box.inflate(4), e -> e instanceof Projectile && e.isAlive())) {
                Vec3 now3 = shot.position();
                Vec3 prev = new Vec3(shot.xo, shot.yo, shot.zo);
                Vec3 next = now3.add(shot.getDeltaMovement());
                boolean in = box.contains(now3);
                // A shot stays only if its previous, current and next positions are all on the
                // same side. Shots fired out from inside are swallowed just like shots coming in.
                if (in == box.contains(prev) && in == box.contains(next)) continue;
                shot.discard();
                fx(level, now3, new MerlinFxPacket(2, -1, now3, now3, 10, 1, 0, level.getRandom().nextLong()));
                level.playSound(null, now3.x, now3.y, now3.z, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.PLAYERS, 1.2F, 1.5F);
            }
            // Keeps the client's cube visual alive. It must run more often than the 30-tick cap
            // used in cubeFx.
            if (now % 10 == 0) cubeFx(cube, now);
        }
    }

    /**
     * Keeps a prison occupant inside: once their center leaves the cube's inner box, their motion is cleared and they
     * are teleported back to the feet position captured at placement.
     */
    private static void hold(LivingEntity target, Cube cube) {
        // Shrinks the box by half the occupant's size, but at most half of half. Example: half 1.4
        // with a player gives min(0.7, 0.9) = 0.7, leaving an inner half of 0.7.
        AABB inner = cube.box().deflate(Math.min(cube.half * 0.5, Math.max(target.getBbWidth(), target.getBbHeight()) * 0.5));
        // Cleared every tick while held, so drops and snap-backs build no fall damage.
        target.fallDistance = 0;
        if (inner.contains(target.getBoundingBox().getCenter())) return;
        Vec3 anchor = cube.anchorFeet;
        target.setDeltaMovement(Vec3.ZERO);
        if (target instanceof ServerPlayer player) {
            // A player is moved through the connection so the client's position is corrected too.
            // Facing is kept.
            player.connection.teleport(anchor.x, anchor.y, anchor.z, player.getYRot(), player.getXRot());
        } else {
            target.teleportTo(anchor.x, anchor.y, anchor.z);
        }
        target.hurtMarked = true;
    }

    // ── storm ─────────────────────────────────────────────────────────────────────────────────────────────────────

    public static void startStorm(Magic magic, ManasSkillInstance instance, LivingEntity caster, Vec3 center, float power) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        MerlinMagicConfig cfg = MerlinMagicConfig.get();
        // Example: base 10, 5 per million, 2,000,000 max magicules gives 20. With a cap of 15 that
        // is 15, and power 1.2 makes it 18.
        double scaled = cfg.stormDamage
                + cfg.stormDamagePerMillionMagicules * EnergyHelper.getMaxMagicule(caster) / 1_000_000.0;
        // Power multiplies after the cap, so power above 1 can exceed stormMaxDamage.
        float damage = (float) Math.min(cfg.stormMaxDamage, scaled) * power;
        // At power 1 the radius is the configured size; at power 0 it is 60% of it. Height follows
        // the same rule.
        double radius = cfg.stormRadius * (0.6 + 0.4 * power);
        double height = cfg.stormHeight * (0.6 + 0.4 * power);
        long now = level.getGameTime();
        // Example: 200 configured ticks at power 0.5 lives 150 ticks. The result is never under
        // 20.
        int life = Math.max(20, (int) (cfg.stormDurationTicks * (0.5F + 0.5F * power)));
        STORMS.add(new Storm(level, caster.getUUID(), instance, magic, center, radius, height, now, now + life, damage));
        fx(level, center, new MerlinFxPacket(5, caster.getId(),
                center, new Vec3(radius, height, 0), life, power, 0, level.getRandom().nextLong()));
        level.playSound(null, center.x, center.y, center.z, SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 1.8F, 0.6F);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ELYTRA_FLYING, SoundSource.PLAYERS, 0.8F, 0.7F);
    }

    private static void tickStorms() {
        if (STORMS.isEmpty()) return;
        MerlinMagicConfig cfg = MerlinMagicConfig.get();
        Iterator<Storm> it = STORMS.iterator();
        while (it.hasNext()) {
            Storm storm = it.next();
            ServerLevel level = storm.level;
            long now = level.getGameTime();
            LivingEntity caster = living(level, storm.caster);
            // A storm stops as soon as its caster is dead or not found in the storm's level.
            if (now >= storm.until || caster == null || !caster.isAlive()) {
                it.remove();
                continue;
            }
            long age = now - storm.start;
            if (age % 20 == 0) {
                level.playSound(null, storm.center.x, storm.center.y, storm.center.z,
                        SoundEvents.FIRE_AMBIENT, SoundSource.PLAYERS, 2.0F, 0.6F);
            }
            // The interval is floored at 1, so a zero or negative config cannot divide by zero.
            if (age % Math.max(1, cfg.stormPulseTicks) != 0) continue;
            // Each pulse burns enemies inside the column and pulls them in and around the center.
            AABB box = new AABB(storm.center, storm.center)
                    .inflate(storm.radius + 1, 0, storm.radius + 1)
                    .expandTowards(0, storm.height, 0).move(0, -1, 0);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, box, e -> enemy(caster, e))) {
                double dx = victim.getX() - storm.center.x;
                double dz = victim.getZ() - storm.center.z;
                // Cylinder test on horizontal distance, with half the victim's width as allowance
                // at the edge.
                if (Math.sqrt(dx * dx + dz * dz) > storm.radius + victim.getBbWidth() * 0.5) continue;
                // Half of each pulse's damage is dealt as fire damage.
                hurt(storm.magic, storm.instance, caster, victim, MerlinElement.FIRE, storm.damage, 0.5F);
                victim.igniteForTicks(Math.max(20, cfg.stormBurnSeconds * 20));
                Vec3 pull = new Vec3(-dx, 0, -dz);
                // The length check avoids normalizing a near-zero vector for a victim at the exact
                // center.
                pull = pull.lengthSqr() < 1.0E-4 ? Vec3.ZERO : pull.normalize().scale(cfg.stormPull);
                // The swirl is the pull direction turned 90 degrees, so victims circle the center
                // while drawn in.
                Vec3 swirl = new Vec3(-dz, 0, dx);
                swirl = swirl.lengthSqr() < 1.0E-4 ? Vec3.ZERO : swirl.normalize().scale(cfg.stormPull * 0.8);
                // The small upward push lifts victims each pulse; hurtMarked sends the change to
                // clients.
                victim.setDeltaMovement(victim.getDeltaMovement().add(pull).add(swirl).add(0, 0.18, 0));
                victim.hurtMarked = true;
            }
            // Ground fire needs the config flag, the skill-grief game rule, and only tries on
            // whole-second ticks.
            if (cfg.stormIgnitesGround && age % 20 == 0 && TensuraGameRules.canSkillGrief(level)) {
                ignite(storm, caster, level);
            }
        }
    }

    private static void ignite(Storm storm, LivingEntity caster, ServerLevel level) {
        for (int i = 0; i < 3; i++) {
            double ang = level.getRandom().nextDouble() * Math.PI * 2;
            // Columns fall between 40% and 100% of the radius, never near the center.
            double r = storm.radius * (0.4 + 0.6 * level.getRandom().nextDouble());
            BlockPos column = BlockPos.containing(
                    storm.center.x + Math.cos(ang) * r, storm.center.y + 2, storm.center.z + Math.sin(ang) * r);
            // Scans five blocks from two above the center downward, for the first air block
            // resting on a non-air block.
            for (int dy = 0; dy > -5; dy--) {
                BlockPos pos = column.above(dy);
                if (!level.getBlockState(pos).isAir() || level.getBlockState(pos.below()).isAir()) continue;
                BlockState fire = BaseFireBlock.getState(level, pos);
                // If fire cannot survive at the first candidate, the whole column is given up.
                if (!fire.canSurvive(level, pos)) break;
                // The pre-grief event can veto the placement. The post event fires only after a
                // block was set.
                if (TensuraSkillEvents.SKILL_GRIEF_PRE.invoker().grief(storm.instance, level, caster,
                        pos.getX(), pos.getY(), pos.getZ()).isFalse()) break;
                level.setBlockAndUpdate(pos, fire);
                TensuraSkillEvents.SKILL_GRIEF_POS.invoker().grief(storm.instance, level, caster,
                        pos.getX(), pos.getY(), pos.getZ());
                // At most one fire per column.
                break;
            }
        }
    }

    // ── elemental ball ────────────────────────────────────────────────────────────────────────────────────────────

    /**
     * Launches one elemental ball, stepped each server tick (blocks, cubes and enemies stop it) until it hits or its
     * life runs out.
     * <p>
     * A non-null {@code shown} makes it a fake: other players see {@code shown}, while the caster is also sent the
     * true element when {@code fakeCasterSeesTruth} is on. On impact a fake bursts over an area with its true element.
     */
    public static void launchBall(Magic magic, ManasSkillInstance instance, LivingEntity caster, Vec3 from, Vec3 vel,
            int life, MerlinElement element, @Nullable MerlinElement shown, float damage, float size) {
        if (!(caster.level() instanceof ServerLevel level)) return;
        int id = ++ballIds;
        boolean fake = shown != null;
        Ball ball = new Ball(id, level, caster.getUUID(), instance, magic, from, vel, life, element,
                fake ? shown : element, fake, damage, size);
        BALLS.add(ball);
        long seed = level.getRandom().nextLong();
        if (fake) {
            // The true element (plus one) rides in the bits above 8 of the caster's own packet.
            int truth = MerlinMagicConfig.get().fakeCasterSeesTruth ? (element.ordinal() + 1) << 8 : 0;
            // Both packets share one seed, so the caster's and others' visuals match.
            fxSplit(level, from, caster,
                    new MerlinFxPacket(9, id, from, vel, life, size, shown.ordinal(), seed),
                    new MerlinFxPacket(9, id, from, vel, life, size, shown.ordinal() | truth, seed));
        } else {
            fx(level, from, new MerlinFxPacket(8, id, from, vel, life, size, element.ordinal(), seed));
        }
    }

    private static void tickBalls() {
        if (BALLS.isEmpty()) return;
        Iterator<Ball> it = BALLS.iterator();
        while (it.hasNext()) {
            Ball ball = it.next();
            ServerLevel level = ball.level;
            LivingEntity caster = living(level, ball.caster);
            // Pre-increment means a ball with life N takes N steps and is removed on the next
            // tick. An expired or orphaned ball fizzles with size -1.
            if (caster == null || ++ball.age > ball.life) {
                ballFx(ball, caster, ball.pos, -1);
                it.remove();
                continue;
            }
            Vec3 next = ball.pos.add(ball.vel);
            // The step's earliest solid hit (blocks, then cubes) sets the sweep's end.
            Vec3 stop = null;
            BlockHitResult block = level.clip(new ClipContext(ball.pos, next, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            if (block.getType() != HitResult.Type.MISS) stop = block.getLocation();
            Vec3 end = stop != null ? stop : next;
            // Cubes are clipped on the block-shortened step, so a cube behind a wall does not stop
            // the ball.
            Vec3 cube = clipCubes(level, ball.pos, end);
            if (cube != null) {
                stop = cube;
                end = cube;
            }
            // Nearest enemy along the swept span takes the ball.
            LivingEntity target = null;
            double best = Double.MAX_VALUE;
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(ball.pos, end).inflate(ball.size + 1), e -> enemy(caster, e))) {
                AABB box = victim.getBoundingBox().inflate(ball.size * 0.5);
                // A ball already inside an enemy's box hits at distance zero.
                Vec3 hit = box.contains(ball.pos) ? ball.pos : box.clip(ball.pos, end).orElse(null);
                if (hit != null && hit.distanceToSqr(ball.pos) < best) {
                    best = hit.distanceToSqr(ball.pos);
                    target = victim;
                }
            }
            // The sweep already ends at any wall, so an enemy found is never farther than the wall
            // and wins the tie.
            if (target != null) {
                // Damage is placed at the enemy's center, not at the crossing point.
                impact(ball, caster, target.getBoundingBox().getCenter(), target);
                it.remove();
            } else if (stop != null) {
                impact(ball, caster, stop, null);
                it.remove();
            } else {
                ball.pos = next;
            }
        }
    }

    private static void impact(Ball ball, LivingEntity caster, Vec3 at, @Nullable LivingEntity target) {
        ServerLevel level = ball.level;
        MerlinMagicConfig cfg = MerlinMagicConfig.get();
        if (ball.fake) {
            // A fake bursts: the struck target and every enemy within the radius take its true element.
            double radius = cfg.fakeRadius * Math.max(0.5, ball.size / 0.6);
            for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(at, at).inflate(radius + 1), e -> enemy(caster, e))) {
                // The struck target always takes the burst, even if its position falls outside the
                // radius.
                if (victim != target && !ExplosionBlasts.inside(victim, at, radius)) continue;
                hurt(ball.magic, ball.instance, caster, victim, ball.element, ball.damage, cfg.fakeElementShare);
                applyElement(caster, victim, ball.element, cfg.fakeEffectTicks, at, cfg.randomKnockback);
            }
            level.playSound(null, at.x, at.y, at.z, SoundEvents.GENERIC_EXPLODE.value(),
                    SoundSource.PLAYERS, 1.0F, 1.4F);
        } else if (target != null) {
            hurt(ball.magic, ball.instance, caster, target, ball.element, ball.damage, cfg.randomElementShare);
            // Knockback origin is one step back along the path, so wind pushes the target in the
            // direction of travel.
            applyElement(caster, target, ball.element, cfg.randomEffectTicks, at.subtract(ball.vel), cfg.randomKnockback);
        }
        level.playSound(null, at.x, at.y, at.z, SoundEvents.AMETHYST_BLOCK_BREAK, SoundSource.PLAYERS,
                1.0F, 1.6F + level.getRandom().nextFloat() * 0.3F);
        ballFx(ball, caster, at, ball.size);
    }

    private static void ballFx(Ball ball, @Nullable LivingEntity caster, Vec3 at, float size) {
        long seed = ball.level.getRandom().nextLong();
        // A fake's burst shows the shown element to others and flags itself as fake; the caster may also get the truth.
        if (ball.fake && caster != null) {
            int truth = MerlinMagicConfig.get().fakeCasterSeesTruth ? (ball.element.ordinal() + 1) << 8 : 0;
            fxSplit(ball.level, at, caster,
                    new MerlinFxPacket(10, ball.id, at, at, 16, size,
                            ball.shown.ordinal() | 0x10000, seed),
                    new MerlinFxPacket(10, ball.id, at, at, 16, size,
                            ball.shown.ordinal() | truth | 0x10000, seed));
        } else {
            fx(ball.level, at, new MerlinFxPacket(
                    10, ball.id, at, at, 12, size, ball.shown.ordinal(), seed));
        }
    }

    // ── server loop & cube collision rules ────────────────────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        if (!PENDING_REVOKE.isEmpty()) {
            // Each id is removed before it is handled. The first level holding the entity wins; an
            // entity found in no level is dropped without a revoke.
            for (UUID id : new ArrayList<>(PENDING_REVOKE)) {
                PENDING_REVOKE.remove(id);
                for (ServerLevel level : server.getAllLevels()) {
                    LivingEntity entity = living(level, id);
                    if (entity != null) {
                        revoke(entity);
                        break;
                    }
                }
            }
        }
        // Revokes run first, so a revoked caster's cube is gone before cubes tick.
        tickCubes();
        tickStorms();
        tickBalls();
        if (!WEAVES.isEmpty() && server.getTickCount() % 100 == 0) {
            // The sweep measures expiry against overworld time. weaveScale checks against the
            // caster's own level time.
            long now = server.overworld().getGameTime();
            // Drops only windows strictly past until, matching weaveScale's inclusive rule.
            WEAVES.values().forEach(m -> m.values().removeIf(w -> w.until() < now));
            WEAVES.values().removeIf(Map::isEmpty);
        }
    }

    /**
     * A creature inside a cube takes no damage and deals none to others while the cube stands, except damage that
     * bypasses invulnerability. Keyed on being held, not on the prison flag.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (CUBES.isEmpty() || event.getEntity().level().isClientSide()) return;
        DamageSource source = event.getSource();
        // Damage that bypasses invulnerability ignores both cube rules below.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return;
        LivingEntity entity = event.getEntity();
        Cube victimCube = holding(entity); // nothing reaches a cubed creature
        if (victimCube != null) {
            event.setCanceled(true);
            return;
        }
        Entity attacker = source.getEntity(); // a cubed creature may harm nobody else
        if (attacker != null && attacker != entity && holding(attacker) != null) {
            event.setCanceled(true);
        }
    }

    /** A projectile hitting a cubed entity is cancelled and discarded. */
    @SubscribeEvent
    public static void onProjectileImpact(ProjectileImpactEvent event) {
        if (CUBES.isEmpty() || event.getProjectile().level().isClientSide()) return;
        // The projectile is discarded as well as cancelled, so it does not stay resting against
        // the occupant.
        if (event.getRayTraceResult() instanceof EntityHitResult hit && holding(hit.getEntity()) != null) {
            event.setCanceled(true);
            event.getProjectile().discard();
        }
    }

    /** A dead caster or occupant ends the cube at once. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        UUID id = event.getEntity().getUUID();
        // A dying entity may be a caster, an occupant, or both. Its own cube is ended first, so
        // the holding lookup never finds that same cube again.
        if (CUBES.containsKey(id)) endCube(id);
        Cube held = holding(event.getEntity());
        if (held != null) endCube(held.caster);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Static state would otherwise survive into the next server start in the same JVM, still
        // pointing at the old levels.
        CUBES.clear();
        STORMS.clear();
        BALLS.clear();
        WEAVES.clear();
        PENDING_REVOKE.clear();
        MerlinProjectionEntity.clearAll();
    }
}
