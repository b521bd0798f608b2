/*
 * A server-driven infection that attaches to one living target for an owner, grows cores that
 * drain the target's magicules, and, once enough cores mature, can be detonated to wipe magicules
 * and aura and deliver an unpreventable strike. Control starts in the static inject, which creates
 * the entity or adds a core after a paid, rate-limited injection. tick then follows the target,
 * handles decay and calls grow once a second, until detonateAll marks bloomed infections and tick
 * later calls annihilate and discards the entity. Owner, target, skill instance and cores live
 * only in server fields, and clients see them through synced entity data written by inject and
 * syncCores. The entity is never saved, so an infection does not survive unloading.
 */
package com.github.ixrotro.trnightmare.entity.beam;

import com.github.ixrotro.trnightmare.ability.magic.nuclear.DeathStreakFate;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.SamaelHelper;
import com.github.ixrotro.trnightmare.ability.skill.unique.DeadlyPoisonHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;
import com.github.ixrotro.trnightmare.util.damage.VoidDamageHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class LimitEndEntity extends Entity {

    /**
     * SWELL_TICKS is the tick after detonation at which annihilate fires; DETONATION_TICKS is how
     * long the entity lingers after detonation before it is discarded.
     */
    public static final int SWELL_TICKS = 6;
    public static final int DETONATION_TICKS = 36;
    private static final EntityDataAccessor<Integer> OWNER_ID = SynchedEntityData.defineId(LimitEndEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> TARGET_ID = SynchedEntityData.defineId(LimitEndEntity.class, EntityDataSerializers.INT);
    /**
     * Holds the server core list, serialized by syncCores; it is written only through that method.
     */
    private static final EntityDataAccessor<CompoundTag> CORES = SynchedEntityData.defineId(LimitEndEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Both hold a value of this entity's own tickCount, or -1 for not yet bloomed or detonated,
     * which is why the getters test for >= 0.
     */
    private static final EntityDataAccessor<Integer> BLOOMED_AT = SynchedEntityData.defineId(LimitEndEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DETONATED_AT = SynchedEntityData.defineId(LimitEndEntity.class, EntityDataSerializers.INT);

    /**
     * Set only by inject on the server and compared by identity in find and detonateAll; on the
     * client these stay null and the synced ids are used instead.
     */
    @Nullable
    private LivingEntity owner;
    @Nullable
    private LivingEntity target;
    /**
     * Skill instance and mode from the latest injection, used by annihilate for the cooldown, the
     * mastery point and the damage source.
     */
    @Nullable private ManasSkillInstance instance;
    private int mode;
    /**
     * Tick of the latest accepted injection, which drives both the injection interval check and
     * the decay timeout.
     */
    private int lastInjection;

    /**
     * Each entry is {x, y, z, growth}: a unit direction from randomDir and a growth value that
     * starts at 0.05 and is clamped to 1 by grow.
     */
    private final List<float[]> cores = new ArrayList<>();

    public LimitEndEntity(EntityType<? extends LimitEndEntity> type, Level level) {
        super(type, level);
        // No physics or gravity because tick places the entity on the target each tick; culling is
        // off so it still renders when its own box is out of view.
        this.noPhysics = true;
        this.noCulling = true;
        this.setNoGravity(true);
    }

    private static NightmareUltSkillConfig.Samael cfg() {
        return SamaelHelper.cfg();
    }

    /** The owner's active infection on this particular target, if any.*/
    @Nullable
    public static LimitEndEntity find(Level level, LivingEntity owner, LivingEntity target) {
        // Searches a box four blocks larger than the target's, which tick keeps the infection
        // inside. Detonated infections are ignored, so an injection after detonation starts a
        // fresh entity.
        for (LimitEndEntity e : level.getEntitiesOfClass(LimitEndEntity.class, target.getBoundingBox().inflate(4))) {
            if (!e.isRemoved() && e.owner == owner && e.target == target && !e.isDetonated()) return e;
        }
        return null;
    }


    // Infects the target (creating the entity or adding a core to an active one) if the payment succeeds.
    // Returns the number of cores, or -1 if the injection was denied.
    public static int inject(LivingEntity owner, ManasSkillInstance instance, int mode, LivingEntity target, java.util.function.BooleanSupplier pay) {
        Level level = owner.level();
        LimitEndEntity infection = find(level, owner, target);
        // The interval check comes before payment, so a throttled call costs nothing. Example:
        // with an interval of 20 and the last injection at tick 40, calls before tick 60 return
        // -1.
        if (infection != null && infection.tickCount - infection.lastInjection < cfg().limitEndInjectInterval) return -1;
        if (!pay.getAsBoolean()) return -1;
        if (infection == null) {
            infection = new LimitEndEntity(NightmareEntityTypes.LIMIT_END.get(), level);
            infection.owner = owner;
            infection.target = target;
            infection.entityData.set(OWNER_ID, owner.getId());
            infection.entityData.set(TARGET_ID, target.getId());
            infection.setPos(target.getX(), target.getY(), target.getZ());
            level.addFreshEntity(infection);
        }
        infection.instance = instance;
        infection.mode = mode;
        // A newly created entity has tickCount 0, so its first lastInjection is 0.
        infection.lastInjection = infection.tickCount;
        // At the core cap, an injection is still paid and still refreshes the timer, mode and
        // instance, but adds no core, and the returned count stays at the cap.
        if (infection.cores.size() < cfg().limitEndMaxCores) {
            Vec3 d = randomDir(owner.getRandom().nextLong());
            infection.cores.add(new float[]{(float) d.x, (float) d.y, (float) d.z, 0.05f});
            infection.syncCores();
        }
        level.playSound(null, target.getX(), target.getY(), target.getZ(), SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.PLAYERS, 1.0f, 0.6f);
        return infection.cores.size();
    }

    // Starts the detonation of every bloomed infection of the owner within the given range.
    // Returns the number of detonated infections.
    public static int detonateAll(LivingEntity owner, double range) {
        int count = 0;
        for (LimitEndEntity e : owner.level().getEntitiesOfClass(LimitEndEntity.class, owner.getBoundingBox().inflate(range))) {
            // DETONATED_AT is stamped with each infection's own tickCount, which tick later counts
            // from; unbloomed infections in range are left alone.
            if (e.owner == owner && e.isBloomed() && !e.isDetonated()) {
                e.entityData.set(DETONATED_AT, e.tickCount);
                e.level().playSound(null, e.getX(), e.getY(), e.getZ(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 2.0f, 0.5f);
                count++;
            }
        }
        return count;
    }

    private static Vec3 randomDir(long seed) {
        RandomSource r = RandomSource.create(seed);
        // Stay away from the poles.
        double z = r.nextDouble() * 1.6 - 0.8;
        double a = r.nextDouble() * Math.PI * 2;
        double s = Math.sqrt(1 - z * z);
        return new Vec3(s * Math.cos(a), z, s * Math.sin(a));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER_ID, -1);
        builder.define(TARGET_ID, -1);
        builder.define(CORES, new CompoundTag());
        builder.define(BLOOMED_AT, -1);
        builder.define(DETONATED_AT, -1);
    }

    /**
     * Must be called after any change to cores, because the list itself is server-only; the whole
     * list is rewritten each time.
     */
    private void syncCores() {
        ListTag list = new ListTag();
        for (float[] c : cores) {
            CompoundTag t = new CompoundTag();
            t.putFloat("x", c[0]);
            t.putFloat("y", c[1]);
            t.putFloat("z", c[2]);
            t.putFloat("g", c[3]);
            list.add(t);
        }
        CompoundTag root = new CompoundTag();
        root.put("c", list);
        this.entityData.set(CORES, root);
    }

    /** The cores as client-side x, y, z, growth. */
    public List<float[]> getSyncedCores() {
        // Tag type 10 is the NBT compound type; a missing or empty list yields an empty result.
        ListTag list = this.entityData.get(CORES).getList("c", 10);
        List<float[]> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.getCompound(i);
            out.add(new float[]{t.getFloat("x"), t.getFloat("y"), t.getFloat("z"), t.getFloat("g")});
        }
        return out;
    }

    @Nullable
    public LivingEntity getTargetClient() {
        Entity e = this.level().getEntity(this.entityData.get(TARGET_ID));
        return e instanceof LivingEntity living ? living : null;
    }

    public boolean isBloomed() {return this.entityData.get(BLOOMED_AT) >= 0;}
    public int getBloomedAt() {return this.entityData.get(BLOOMED_AT);}
    public boolean isDetonated() {return this.entityData.get(DETONATED_AT) >= 0;}
    public int getDetonatedAt() {return this.entityData.get(DETONATED_AT);}

    @Override
    public void tick() {
        super.tick();
        // The client does nothing past the base tick and only reads the synced data through the
        // getters.
        if (!(this.level() instanceof ServerLevel level)) return;
        // Checked before the validity checks, so a started detonation runs to the end even if the
        // owner or target dies; annihilate re-checks the target itself. With since counting from
        // 0, annihilate fires once at 6 and the entity is discarded at 37.
        if (this.isDetonated()) {
            int since = this.tickCount - this.getDetonatedAt();
            if (since == SWELL_TICKS) annihilate(level);
            if (since > DETONATION_TICKS) this.discard();
            return;
        }
        if (this.owner == null || this.target == null || !this.target.isAlive() || this.target.isRemoved() || !this.owner.isAlive()) {
            this.discard();
            return;
        }
        this.setPos(this.target.getX(), this.target.getY(), this.target.getZ());
        // An infection that is not re-injected within limitEndDecayTicks disappears along with its
        // cores, bloomed or not.
        if (this.tickCount - this.lastInjection > cfg().limitEndDecayTicks) {
            this.discard();
            return;
        }
        // Grow once per second.
        if (this.tickCount % 20 != 0 || this.cores.isEmpty()) return;
        grow(level);
    }

    private void grow(ServerLevel level) {
        NightmareUltSkillConfig.Samael c = cfg();
        IExistence existence = TensuraStorages.getExistenceFrom(this.target);
        double mp = existence != null ? existence.getMagicule() : 0;
        // Example: with 3,000,000 magicules the bonus is three times the per-million rate; above
        // 10,000,000 it stays at ten times.
        double rate = c.limitEndGrowthPerSecond + c.limitEndGrowthPerMillionMp * Math.min(10, mp / 1_000_000);
        for (float[] core : this.cores) core[3] = (float) Math.min(1, core[3] + rate);

        // Drain the target's magicules per core, capped at 90%.
        if (existence != null && mp > 0) {
            // The fraction applies to the current magicules, so drains compound over time. A
            // per-core rate of 0.05 with 4 cores removes 20% each second, and 18 or more such
            // cores reach the 0.9 cap.
            double drained = mp * Math.min(0.9, c.limitEndDrainPerCore * this.cores.size());
            existence.setMagicule(mp - drained);
            existence.markDirty();
        }
        this.syncCores();
        // Blooming happens at most once, since BLOOMED_AT is never reset; the ready message goes
        // to the owner's action bar.
        if (!isBloomed()) {
            long grown = this.cores.stream().filter(core -> core[3] >= 0.99f).count();
            if (grown >= c.limitEndCoresToBloom) {
                this.entityData.set(BLOOMED_AT, this.tickCount);
                level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.CHORUS_FLOWER_GROW, SoundSource.PLAYERS, 2.0f, 0.5f);
                if (this.owner instanceof Player player) {
                    player.displayClientMessage(Component.translatable("trnightmare.skill.samael.limit_end.ready", this.target.getDisplayName()).withStyle(ChatFormatting.DARK_PURPLE), true);
                }
            }
        }
    }

    private void annihilate(ServerLevel level) {
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 3.0f, 0.4f);
        level.playSound(null, this.getX(), this.getY(), this.getZ(), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 2.0f, 0.5f);
        // The sounds play before this guard, so a detonation on a dead target is still heard but
        // deals no damage and sets no cooldown.
        if (this.owner == null || this.target == null || this.instance == null || !this.target.isAlive()) return;
        NightmareUltSkillConfig.Samael c = cfg();
        // Wipe the target's magicules and aura entirely.
        IExistence existence = TensuraStorages.getExistenceFrom(this.target);
        if (existence != null) {
            existence.setMagicule(0);
            existence.setAura(0);
            existence.markDirty();
        }
        // Example: a target with 40 max health, a multiplier of 2 and flat damage of 100 takes
        // 180.
        float damage = (float) (this.target.getMaxHealth() * c.limitEndMaxHealthMultiplier) + c.limitEndFlatDamage;
        DeathStreakFate.strikeUnpreventable(this.target, minusEnergy(), damage);
        // The cooldown starts at annihilation rather than at injection, and it uses the mode of
        // the latest injection.
        this.instance.setCoolDown(c.limitEndCooldown, this.mode);
        this.instance.addMasteryPoint(this.owner);
    }

    private DamageSource minusEnergy() {
        DamageSource source = DeadlyPoisonHelper.damageSource(this.instance, this.owner, this.mode);
        // The bypass levels and the dodge bypass are set only on a Tensura damage source; the
        // anti-skill marking below is applied either way.
        if (source instanceof TensuraDamageSource tensura) {
            tensura.tensura$setBarrierBypassLevel(10);
            tensura.tensura$setResistanceBypassLevel(10);
            tensura.tensura$setDodgeBypass();
        }
        return VoidDamageHelper.markAntiSkillBypass(source);
    }

    /**
     * Nothing is read or written, matching shouldBeSaved returning false.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Maps a core direction onto the host: x and z are scaled to 0.55 of the body width and
     * rotated by the interpolated body yaw, and y sits around mid-height. Example: a height of 2
     * and a core y of 0.8 put the core 1 + 0.8 × 1 × 0.85 = 1.68 above the feet.
     */
    public static Vec3 corePosition(LivingEntity host, float partial, float[] core) {
        Vec3 base = host.getPosition(partial);
        double hw = host.getBbWidth() * 0.55;
        double hh = host.getBbHeight() * 0.5;
        float yaw = Mth.rotLerp(partial, host.yBodyRotO, host.yBodyRot) * Mth.DEG_TO_RAD;
        // Core offsets are model space, left and right follow the model, not the view.
        double lx = core[0] * hw;
        double lz = core[2] * hw;
        double rx = lx * Math.cos(yaw) - lz * Math.sin(yaw);
        double rz = lx * Math.sin(yaw) + lz * Math.cos(yaw);
        return base.add(rx, hh + core[1] * hh * 0.85, rz);
    }

    public static Vec3 heartPosition(LivingEntity host, float partial) {
        Vec3 base = host.getPosition(partial);
        Vec3 forward = bodyForward(host, partial);
        // A chest point 0.68 of the height up, pushed forward by 0.55 of the width along
        // bodyForward.
        return base.add(0, host.getBbHeight() * 0.68, 0).add(forward.scale(host.getBbWidth() * 0.55));
    }

    public static Vec3 bodyForward(LivingEntity host, float partial) {
        float yaw = Mth.rotLerp(partial, host.yBodyRotO, host.yBodyRot) * Mth.DEG_TO_RAD;
        // Yaw 0 faces +Z and yaw 90° faces -X.
        return new Vec3(-Math.sin(yaw), 0, Math.cos(yaw));
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the entity renders within 128 blocks.
        return distance < 128 * 128;
    }

    @Override
    public boolean isPickable() {return false;}

    @Override
    public boolean shouldBeSaved() {return false;}
}
