/*
 * Runs a block entity that keeps a spherical protective dome whose health, crystal charge and
 * lifecycle state are driven from the server tick. Every second tick, while active, it hands
 * projectiles inside the sphere to NationSiege for interception. Once a second, on a per-position
 * offset, it re-derives its owner from the nation holding its chunk, follows config changes, pays
 * upkeep, pulls crystals from storehouses, and moves between active, shattered and dormant.
 * Strikes lower health and can shatter it. A throttled sync pushes changes out, and NBT stores the
 * whole state.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.NationBlocks;

import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Ward Pylon: projects a dome over its nation's territory. Projectiles
 * inside it are intercepted (see {@link NationSiege}); the dome burns crystal
 * charge for upkeep and regeneration, and after shattering it restores itself
 * once recharged. Other active pylons of the same nation nearby speed up its
 * regeneration and recharge.
 */
public class WardPylonBlockEntity extends NationBlockEntity {


    /**
     * Stored as plain ints under the State tag; the switch in second() turns any other value into
     * DORMANT.
     */
    public static final int ACTIVE = 0, SHATTERED = 1, DORMANT = 2;
    /** {@code hitAt}/{@code shatteredAt} value meaning "never" — well below any game time. */
    private static final long NEVER = -(1L << 61);

    /**
     * scan() runs on game ticks where now % 2 == 0, and only while the state is ACTIVE.
     */
    private static final int SCAN_TICKS = 2;   //projectile-interception pass

    /**
     * sync() skips any non-forced sync that comes less than this many ticks after the last one.
     */
    private static final int SYNC_TICKS = 4;   //max client-sync rate
    /**
     * Caps refuel() at two storehouse pulls per once-a-second pass, even when the buffer is still
     * short.
     */
    private static final int MAX_PULLS = 2;    //crystals pulled per second

    private float hp, maxHp;
    private float domeRadius;
    private double charge;                     //crystal charge held
    /**
     * A new pylon starts dormant and only turns active in second(), once it has an owning nation
     * and positive charge.
     */
    private int state = DORMANT;
    private long shatteredAt = NEVER;
    private long hitAt = NEVER;
    private @Nullable UUID owner;
    /**
     * Cleared again when regeneration lifts hp back to the crack threshold, or when a shattered
     * dome is restored.
     */
    private boolean crackWarned;               //one dome_cracking warning per crack
    /**
     * Recomputed on every once-a-second pass that has a nation; it scales regeneration and
     * recharge and is shown by describe().
     */
    private int overlaps;                      //other active pylons within range

    //--- client-sync throttle ---
    private long syncedAt = NEVER;
    /**
     * Starting at -1 means the first hpFraction(), which is at least 0, differs by at least 0.02,
     * so the first sync goes through.
     */
    private float syncedFraction = -1F;
    private boolean dirty;

    public WardPylonBlockEntity(BlockPos pos, BlockState state) {
        super(NationBlocks.WARD_PYLON_ENTITY.get(), pos, state);
        // Both max hp and radius come from the live config here; loadAdditional() may later
        // overwrite them with saved values.
        this.maxHp = (float) Math.max(1D, config().pylonDomeMaxHp);
        this.hp = maxHp;
        this.domeRadius = (float) radius();
    }

    static NightmareExtraSkillConfig.Nation config() {
        return NationWards.config();
    }

    /** The dome radius the config currently asks for, clamped sane. */
    public static double radius() {
        // Example: a configured radius of 100 gives 64, and 0.5 gives 2.
        return Math.max(2D, Math.min(64D, config().pylonDomeRadius));
    }

    //========================= state =========================

    public boolean active() {
        // The owner is only ever set by second(), so a freshly placed pylon reports inactive until
        // its first once-a-second pass.
        return state == ACTIVE && owner != null && !isRemoved();
    }

    public @Nullable UUID ownerId() {
        return owner;
    }

    public int state() {
        return state;
    }

    public float hpFraction() {
        // The guard keeps the division from running on a zero max; the result is clamped into
        // 0..1.
        return maxHp <= 0F ? 0F : Math.max(0F, Math.min(1F, hp / maxHp));
    }

    public float domeRadius() {
        return domeRadius;
    }

    public long hitAt() {
        return hitAt;
    }

    public long shatteredAt() {
        return shatteredAt;
    }

    /** The crack threshold, for the cracking visual. */
    public float crackFraction() {
        return (float) config().pylonCrackFraction;
    }

    /** Dome centre — the block's top face. */
    public Vec3 center() {
        // Example: a block at (10, 64, 10) gives (10.5, 64.5, 10.5).
        return Vec3.atBottomCenterOf(worldPosition).add(0, 0.5, 0);
    }

    /** Whether {@code point} is inside the dome (sphere, floor clipped a little). */
    public boolean covers(Vec3 point) {
        // Points more than two blocks below the block's y are rejected even inside the sphere.
        // Example: a pylon at y 64 rejects y 61.
        if (point.y < worldPosition.getY() - 2) return false;
        double r = this.domeRadius;
        return point.distanceToSqr(center()) <= r * r;
    }

    //========================= damage & collapse =========================

    /** Deal {@code amount} damage from a siege strike. */
    public void strike(float amount) {
        // Strikes on the client, on a dome that is not active, or with zero or negative damage are
        // ignored and leave hitAt untouched.
        if (!(level instanceof ServerLevel serverLevel) || !active() || amount <= 0) return;
        long now = serverLevel.getGameTime();
        this.hp -= amount;
        this.hitAt = now;
        if (hp <= 0F) {
            shatter(serverLevel, now);
            return;
        }
        // Only the first strike that drops hp below the threshold plays the chime and broadcasts;
        // crackWarned blocks repeats until it is reset.
        if (!crackWarned && hpFraction() < config().pylonCrackFraction) {
            crackWarned = true;
            serverLevel.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.BLOCKS, 2F, 0.5F);
            Nation nation = nation(serverLevel.getServer());
            if (nation != null) {
                NationService.broadcast(serverLevel.getServer(), nation, Component.translatable(
                        "trnightmare.nation.msg.dome_cracking",
                        worldPosition.getX(), worldPosition.getZ()).withStyle(ChatFormatting.YELLOW));
            }
        }
        // Pitch follows the remaining health: 1.0 at full hp, falling toward 0.6 as hp nears zero.
        serverLevel.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_HIT,
                SoundSource.BLOCKS, 1F, 0.6F + 0.4F * hpFraction());
        dirty = true;
        sync(now, false);
    }

    /**
     * Damage the dome down to just below its crack threshold without shattering it.
     *
     * @return whether a crack was made
     */
    public boolean crack() {
        if (!active()) return false;
        // Aims just under the threshold. Example: maxHp 100 and crack fraction 0.5 give a target
        // of 49; at hp 100 this strikes for 51 and leaves 49. That is above zero, so it never
        // shatters, and 0.49 < 0.5 fires the crack warning.
        float target = maxHp * (float) Math.max(0D,
                Math.min(1D, config().pylonCrackFraction)) * 0.98F;
        // Nothing happens if the threshold is zero or hp is already at or below the target.
        if (target <= 0F || hp <= target) return false;
        strike(hp - target);
        return true;
    }

    /**
     * Only strike() calls this, once hp reaches zero; shatteredAt starts the recharge cooldown
     * checked in second().
     */
    private void shatter(ServerLevel level, long now) {
        this.hp = 0F;
        this.state = SHATTERED;
        this.shatteredAt = now;
        level.playSound(null, worldPosition, SoundEvents.GLASS_BREAK,
                SoundSource.BLOCKS, 3F, 0.5F);
        level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_BREAK,
                SoundSource.BLOCKS, 3F, 0.6F);
        Nation nation = nation(level.getServer());
        if (nation != null) {
            NationService.broadcast(level.getServer(), nation, Component.translatable(
                    "trnightmare.nation.msg.dome_shattered",
                    worldPosition.getX(), worldPosition.getZ()).withStyle(ChatFormatting.RED));
        }
        this.dirty = true;
        // Forced so the shatter reaches clients even if a sync went out within the last few ticks.
        sync(now, true);
    }

    //========================= ticking =========================

    /** Called every server tick. */
    public void serverTick(ServerLevel level) {
        long now = level.getGameTime();
        if (state == ACTIVE && now % SCAN_TICKS == 0L) scan(level);
        // The low four bits of the packed position shift each pylon's once-a-second tick. Example:
        // an offset of 5 runs second() when now % 20 == 15, so nearby pylons rarely share a tick.
        if ((now + (worldPosition.asLong() & 15L)) % 20L != 0L) return;
        second(level, now);
    }

    /** Intercept siege projectiles inside the dome. */
    private void scan(ServerLevel level) {
        // The box is a cheap broad filter; covers() then applies the exact sphere and the floor
        // clip.
        AABB box = new AABB(worldPosition).inflate(domeRadius);
        for (Projectile projectile : level.getEntitiesOfClass(Projectile.class, box,
                entity -> !entity.isRemoved())) {
            if (covers(projectile.position())) {
                NationSiege.intercept(level, projectile, projectile.position());
            }
        }
    }

    /** Once-a-second upkeep: charging, recharging, regeneration, size. */
    private void second(ServerLevel level, long now) {
        MinecraftServer server = level.getServer();
        NightmareExtraSkillConfig.Nation cfg = config();
        Nation nation = nation(server);

        //--- re-ground on the config; ownership follows the block's chunk ---
        UUID nationId = nation == null ? null : nation.id();
        // Ownership follows whichever nation now holds the chunk; losing it sets colour -1, and
        // gaining or changing it takes that nation's embassy colour.
        if (!Objects.equals(nationId, owner)) {
            owner = nationId;
            setColor(nationId == null ? -1 : NationEmbassies.colorOf(nationId));
            dirty = true;
        }
        float desiredMax = (float) Math.max(1D, cfg.pylonDomeMaxHp);
        float desiredRadius = (float) radius();
        // A config change clamps hp down to the new max but never raises it, and applies the new
        // radius right away.
        if (desiredMax != maxHp || desiredRadius != domeRadius) {
            hp = Math.min(hp, desiredMax);
            maxHp = desiredMax;
            domeRadius = desiredRadius;
            dirty = true;
        }
        // Without a nation the dome goes dormant, except that a shattered one stays shattered;
        // upkeep, refuelling and regeneration are all skipped.
        if (nation == null) {
            if (state != DORMANT && state != SHATTERED) {
                state = DORMANT;
                dirty = true;
            }
            sync(now, false);
            return;
        }

        //--- passive upkeep while the dome holds ---
        if (state == ACTIVE && cfg.pylonUpkeepMinutesPerCharge > 0D) {
            // Upkeep is spread per second. Example: 10 minutes per charge costs 1/600 charge each
            // second.
            charge -= 1D / (cfg.pylonUpkeepMinutesPerCharge * 60D);
        }
        // Refuelling comes before the state switch, so crystals pulled on this pass can keep an
        // active dome from drying out.
        refuel(server, nation, cfg);
        this.overlaps = overlaps(level, nation);
        // Example: a bonus of 0.25 with two overlapping pylons gives 1.5.
        double bonus = 1D + Math.max(0D, cfg.pylonOverlapBonus) * overlaps;

        switch (state) {
            case ACTIVE -> {
                if (charge <= 0D) {
                    //dry: the dome retracts but keeps its hp — fuel it and it snaps back
                    charge = 0D;
                    state = DORMANT;
                    level.playSound(null, worldPosition, SoundEvents.BEACON_DEACTIVATE,
                            SoundSource.BLOCKS, 1F, 1.2F);
                    dirty = true;
                    break;
                }
                if (hp < maxHp) {
                    // Example: regen 2 with bonus 1.5 gives 3 hp. At a cost of 0.5 per hp and
                    // charge 1, 3 × 0.5 = 1.5 is more than 1, so heal drops to 2 and charge falls
                    // to 0.
                    double heal = Math.min(maxHp - hp,
                            Math.max(0D, cfg.pylonRegenPerSecond) * bonus);
                    double cost = Math.max(0D, cfg.pylonChargePerHp);
                    if (cost > 0D && heal * cost > charge) heal = charge / cost;
                    hp += heal;
                    charge -= heal * cost;
                    if (hpFraction() >= cfg.pylonCrackFraction) crackWarned = false;
                }
            }
            case SHATTERED -> {
                // The cooldown in ticks shrinks with overlaps. Example: 30 seconds gives 600
                // ticks, and with bonus 1.5 that becomes 400.
                long cooldown = Math.round(Math.max(0, cfg.pylonRechargeSeconds) * 20D / bonus);
                double restore = Math.max(0D, cfg.pylonRestoreCharge);
                // A dome needs both the elapsed cooldown and enough charge; until then it stays
                // shattered while refuel() keeps building charge.
                if (now - shatteredAt >= cooldown && charge >= restore) {
                    charge -= restore;
                    // The restored hp fraction is clamped to 0.05..1, so a restore never comes
                    // back at zero.
                    hp = (float) (maxHp * Math.max(0.05D,
                            Math.min(1D, cfg.pylonRestoreFraction)));
                    state = ACTIVE;
                    crackWarned = false;
                    level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE,
                            SoundSource.BLOCKS, 2F, 0.8F);
                    NationService.broadcast(server, nation, Component.translatable(
                            "trnightmare.nation.msg.dome_restored",
                            worldPosition.getX(), worldPosition.getZ())
                            .withStyle(ChatFormatting.AQUA));
                    dirty = true;
                }
            }
            case DORMANT -> {
                // A dome that retracted dry keeps its old hp and resumes as soon as any charge
                // arrives.
                if (charge > 0D) {
                    state = ACTIVE;
                    if (hp <= 0F) hp = (float) (maxHp * Math.max(0.05D, cfg.pylonRestoreFraction));
                    level.playSound(null, worldPosition, SoundEvents.BEACON_ACTIVATE,
                            SoundSource.BLOCKS, 1F, 1.4F);
                    dirty = true;
                }
            }
            default -> state = DORMANT;
        }
        // Marks the entity for saving on every pass that has a nation, since upkeep changes charge
        // almost every second.
        setChanged();
        sync(now, false);
    }

    /** Keep the charge buffer topped up by pulling from nation storehouses. */
    private void refuel(MinecraftServer server, Nation nation,
                        NightmareExtraSkillConfig.Nation cfg) {
        // The loop stops at the buffer, after two pulls, or as soon as no storehouse holds a
        // charged crystal.
        double buffer = Math.max(0D, cfg.pylonChargeBuffer);
        for (int pulls = 0; charge < buffer && pulls < MAX_PULLS; pulls++) {
            if (!pullCrystal(server, nation)) return;
        }
    }

    /** Take one crystal with charge from a loaded storehouse. */
    private boolean pullCrystal(MinecraftServer server, Nation nation) {
        // Scans storehouses and slots in order, takes one item from the first stack with positive
        // charge, and adds that stack's charge value.
        for (Container container : NationEconomy.loadedStorehouses(server, nation, null)) {
            for (int slot = 0; slot < container.getContainerSize(); slot++) {
                ItemStack stack = container.getItem(slot);
                double value = NationSiege.crystalCharge(stack);
                if (value <= 0D) continue;
                container.removeItem(slot, 1);
                container.setChanged();
                charge += value;
                return true;
            }
        }
        return false;
    }

    /** How many OTHER active, same-nation pylons sit within dome-diameter range. */
    private int overlaps(ServerLevel level, Nation nation) {
        int count = 0;
        // The search distance is twice the radius, because two domes of radius r meet when their
        // centres are within 2r.
        for (BlockPos pos : NationConditionBlocks.near(level, worldPosition,
                NationConditionBlock.Kind.WARD_PYLON, domeRadius * 2D, nation)) {
            // The pylon's own position and unloaded positions are skipped, so pylons in unloaded
            // chunks never add to the bonus.
            if (pos.equals(worldPosition) || !level.isLoaded(pos)) continue;
            if (level.getBlockEntity(pos) instanceof WardPylonBlockEntity other && other.active()) {
                count++;
            }
        }
        return count;
    }

    /** The nation whose territory the pylon's chunk sits in, if any. */
    private @Nullable Nation nation(MinecraftServer server) {
        // With no level the pylon has no nation, which second() treats as unowned.
        return level == null ? null
                : NationService.nationAt(server, level.dimension(), new ChunkPos(worldPosition));
    }

    /** Throttled client sync; {@code force} bypasses the throttle. */
    private void sync(long now, boolean force) {
        float fraction = hpFraction();
        // Health changes under 0.02 of the max don't count as movement; they sync only if
        // something else set dirty.
        boolean moved = Math.abs(fraction - syncedFraction) >= 0.02F;
        if (!(force || dirty || moved)) return;
        // Inside the four-tick window the call returns with dirty still set, so a later call sends
        // it. If syncedAt is later than now, the window is ignored.
        if (!force && now - syncedAt < SYNC_TICKS && now >= syncedAt) return;
        this.syncedAt = now;
        this.syncedFraction = fraction;
        this.dirty = false;
        changed();
    }

    //========================= interaction =========================

    /** Feed one crystal with charge from the player's stack into the pylon. */
    public void feed(ServerPlayer player, ItemStack stack) {
        // Stacks with no crystal charge are refused. Charge has no upper cap here, and creative
        // players keep their item.
        double value = NationSiege.crystalCharge(stack);
        if (value <= 0D) return;
        charge += value;
        if (!player.getAbilities().instabuild) stack.shrink(1);
        setChanged();
        player.displayClientMessage(Component.translatable(
                "trnightmare.nation.msg.pylon_fed",
                String.format(Locale.ROOT, "%.1f", charge)).withStyle(ChatFormatting.AQUA), true);
        if (level != null) {
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_RESONATE,
                    SoundSource.BLOCKS, 1F, 1.2F);
        }
    }

    //========================= charge & status =========================

    public double charge() {
        return charge;
    }

    /**
     * Zero or negative amounts are ignored, so this can never lower charge.
     */
    public void addCharge(double amount) {
        if (amount > 0D) {
            this.charge += amount;
            setChanged();
        }
    }

    public void describe(ServerPlayer player) {
        // Any state other than ACTIVE or SHATTERED is shown as dormant.
        String key = switch (state) {
            case ACTIVE -> "active";
            case SHATTERED -> "shattered";
            default -> "dormant";
        };
        player.displayClientMessage(Component.translatable(
                "trnightmare.nation.msg.pylon_status",
                Component.translatable("trnightmare.nation.pylon.state." + key),
                Math.round(hp), Math.round(maxHp),
                String.format(Locale.ROOT, "%.1f", charge), overlaps)
                .withStyle(ChatFormatting.AQUA), false);
    }

    //========================= NBT =========================

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Owner is written only when set; loadAdditional() reads a missing owner back as null.
        tag.putFloat("Hp", hp);
        tag.putFloat("MaxHp", maxHp);
        tag.putFloat("Radius", domeRadius);
        tag.putDouble("Charge", charge);
        tag.putInt("State", state);
        tag.putLong("ShatteredAt", shatteredAt);
        tag.putLong("HitAt", hitAt);
        if (owner != null) tag.putUUID("Owner", owner);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Tags without MaxHp keep the constructor's config-based max and hp; a saved max below 1
        // is raised to 1.
        if (tag.contains("MaxHp")) {
            this.maxHp = Math.max(1F, tag.getFloat("MaxHp"));
            this.hp = tag.getFloat("Hp");
        }
        // Only a lower bound of 2 is applied here; the next second() pass compares against
        // radius() and re-grounds it.
        if (tag.contains("Radius")) this.domeRadius = Math.max(2F, tag.getFloat("Radius"));
        this.charge = tag.getDouble("Charge");
        // A missing state loads as dormant, and missing timestamps load as NEVER, so a restore is
        // not held back by its cooldown.
        this.state = tag.contains("State") ? tag.getInt("State") : DORMANT;
        this.shatteredAt = tag.contains("ShatteredAt") ? tag.getLong("ShatteredAt") : NEVER;
        this.hitAt = tag.contains("HitAt") ? tag.getLong("HitAt") : NEVER;
        this.owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
    }
}
