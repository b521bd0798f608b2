/*
 * Casting stores a Realm for the caster in a static map keyed by caster UUID, and refusal uses
 * that same map to block a second cast while one runs. tickAll, given a server, walks the map. It
 * drops realms whose own server has stopped. It ends realms whose caster is removed, dead, in
 * another level or past the configured duration, which sends the closing effect and applies the
 * cooldown. Every other realm goes to tickRealm, which slashes enemies in the zone at most once
 * per interval each, optionally discards enemy projectiles there, and periodically resends the
 * sync packet.
 */
package com.github.ixrotro.trnightmare.ability.magic.dark;

import com.github.ixrotro.trnightmare.config.ability.magic.NightmareDarknessMagicConfig;
import com.github.ixrotro.trnightmare.network.play2client.DarknessMagicFxPacket;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.entity.TensuraProjectile;
import io.github.manasmods.tensura.entity.magic.shield.ShieldEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Dark slashing realm. Once cast it keeps running on its own for its whole duration: every enemy caught
 * inside the zone around the caster is slashed every {@code cutIntervalTicks}, and, when enabled, the same
 * zone destroys any enemy magic projectile that enters it. The zone is centred on the caster and judged by
 * its edge, grown by each target's width.
 */
public class SlashingRealmMagic extends AbstractDarknessMagic {

    /**
     * Per-cast state fixed at cast time; only lastCut and cuts change while the realm runs,
     * throttling damage per target and giving each slash a distinct effect seed.
     */
    private static final class Realm {
        final ServerLevel level;
        final LivingEntity caster;
        final ManasSkillInstance instance;
        final int mode;
        final long started;
        final DamageSource source;
        final long seed;
        /**
         * Pruned every 100 ticks of age, dropping entries older than four intervals; a pruned
         * target is then treated as never cut.
         */
        final Map<UUID, Long> lastCut = new HashMap<>(); // target UUID -> last cut tick
        int cuts;

        Realm(ServerLevel level, LivingEntity caster, ManasSkillInstance instance, int mode, long started,
              DamageSource source, long seed) {
            this.level = level;
            this.caster = caster;
            this.instance = instance;
            this.mode = mode;
            this.started = started;
            this.source = source;
            this.seed = seed;
        }
    }

    /**
     * Static and shared by every level and server; one entry per caster UUID, and the only shown
     * removals happen inside tickAll's iterator loop.
     */
    private static final Map<UUID, Realm> REALMS = new HashMap<>();

    public SlashingRealmMagic() {
        super("collapsing_darkness_slashing_realm");
    }

    private static NightmareDarknessMagicConfig.SlashingRealm cfg() {
        return config().SlashingRealm;
    }

    public int getDefaultCastTime() {
        return cfg().castTicks;
    }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().magiculeCost;
    }

    @Override
    protected float circleSize() {
        return 3.2F;
    }

    /**
     * The caster's UUID stays in REALMS until tickAll removes the realm, so recasting is refused
     * for the realm's whole duration.
     */
    @Override
    protected @Nullable String refusal(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // One realm at a time; silent refusal.
        return REALMS.containsKey(entity.getUUID()) ? "" : null;
    }

    @Override
    protected void cast(ServerLevel level, ManasSkillInstance instance, LivingEntity entity, int mode) {
        NightmareDarknessMagicConfig.SlashingRealm cfg = cfg();
        // Game time at cast becomes started, from which tickAll derives age; the damage source and
        // seed are built once here and reused for every slash and effect packet of this realm.
        Realm realm = new Realm(level, entity, instance, mode, level.getGameTime(),
                darkSource(instance, entity, mode, cfg.barrierBypass, true), entity.getRandom().nextLong());
        // put would overwrite an existing realm of this caster without ending it, which the
        // refusal check guards against.
        REALMS.put(entity.getUUID(), realm);
        // Age 0 starts the client effect; tickRealm repeats this every 40 ticks of age.
        sync(realm, 0);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(), SoundEvents.WARDEN_EMERGE,
                SoundSource.PLAYERS, 0.9F, 1.4F);
        level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.2F, 0.5F);
    }

    private static void sync(Realm realm, int age) {
        NightmareDarknessMagicConfig.SlashingRealm cfg = cfg();
        Vec3 at = realm.caster.position();
        // durationTicks is floored at 1 here, the same floor tickAll uses to decide when the realm
        // ends.
        DarknessMagic.fx(realm.level, at, new DarknessMagicFxPacket(9, realm.caster.getId(),
                age, at, at, Math.max(1, cfg.durationTicks), (float) cfg.radius, realm.seed));
    }

    private static void end(Realm realm) {
        Vec3 at = realm.caster.position();
        // The closing packet reuses the realm's seed, with age -1 and zero duration and radius.
        DarknessMagic.fx(realm.level, at, new DarknessMagicFxPacket(10,
                realm.caster.getId(), -1, at, at, 0, 0F, realm.seed));
        realm.level.playSound(null, at.x, at.y, at.z,
                SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.8F, 1.2F);
        // The cooldown starts only when the realm ends, not at cast; a realm dropped because its
        // server stopped never reaches this.
        realm.instance.setCoolDown(cfg().cooldown, realm.mode);
        realm.instance.markDirty();
    }

    /** Horizontal circle of {@code radius}, vertical extent {@code height}, grown by the target's own width. */
    private static boolean inside(Vec3 center, Vec3 point, double radius, double height, double width) {
        double dx = point.x - center.x;
        double dz = point.z - center.z;
        // The horizontal reach grows by half the target's width, while the vertical bound below
        // grows by the full width. Example: radius 4 and width 0.6 give reach 4.3; a point at dx
        // 3, dz 3 has 18 ≤ 18.49 and is inside.
        double reach = radius + width * 0.5;
        return dx * dx + dz * dz <= reach * reach && Math.abs(point.y - center.y) <= height + width;
    }

    private static void tickRealm(Realm realm, long age) {
        NightmareDarknessMagicConfig.SlashingRealm cfg = cfg();
        ServerLevel level = realm.level;
        LivingEntity caster = realm.caster;
        long now = level.getGameTime();
        // The zone is centred at the caster's mid-height, so the height bound is measured up and
        // down from there.
        Vec3 center = caster.position().add(0, caster.getBbHeight() * 0.5, 0);
        double radius = Math.max(0.5, cfg.radius);
        double height = Math.max(0.5, cfg.height);
        // A coarse prefilter padded by 2 blocks; inside makes the exact test on each candidate.
        AABB box = new AABB(center, center).inflate(radius + 2, (height + 2), radius + 2);
        int interval = Math.max(1, cfg.cutIntervalTicks);

        // The slashing: every enemy inside the zone is cut, once per interval.
        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, box,
                e -> DarknessMagic.enemy(caster, e))) {
            Vec3 at = target.getBoundingBox().getCenter();
            if (!inside(center, at, radius, height, target.getBbWidth())) continue;
            Long last = realm.lastCut.get(target.getUUID());
            // Example: interval 10 and a cut at tick 100 mean this target is skipped through tick
            // 109 and can be cut again at tick 110.
            if (last != null && now - last < interval) continue;
            realm.lastCut.put(target.getUUID(), now);
            DarknessMagic.hurt(target, realm.source, cfg.damage);
            // cuts counts every slash, including intercepted projectiles, so seed*31+cuts differs
            // for each slash effect.
            realm.cuts++;
            DarknessMagic.cut(level, at, Math.max(1.2F, target.getBbHeight() * 0.9F),
                    realm.seed * 31 + realm.cuts);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.PLAYER_ATTACK_SWEEP, SoundSource.PLAYERS,
                    0.7F, 1.5F + level.getRandom().nextFloat() * 0.3F);
        }

        // The interception: enemy projectiles (shields excepted) entering the zone are cut and removed.
        if (cfg.cutsSpells) {
            for (TensuraProjectile spell : level.getEntitiesOfClass(TensuraProjectile.class, box,
                    p -> p.isAlive() && !((Object) p instanceof ShieldEntity)
                            && !DarknessMagic.friendlyOwner(caster, p))) {
                Vec3 at = spell.getBoundingBox().getCenter();
                if (!inside(center, at, radius, height, spell.getBbWidth())) continue;
                realm.cuts++;
                DarknessMagic.cut(level, at, Math.max(1.0F, spell.getBbWidth() * 1.5F),
                        realm.seed * 37 + realm.cuts);
                level.playSound(null, at.x, at.y, at.z, SoundEvents.GLASS_BREAK, SoundSource.PLAYERS,
                        0.7F, 0.7F);
                // Projectiles are removed outright rather than damaged, but they still advance
                // cuts for their effect seed.
                spell.discard();
            }
        }

        if (age % 40 == 0) {
            sync(realm, (int) age); // re-anchor the effect to the caster's movement and keep late joiners in sync
        }
        if (age % 24 == 0) {
            level.playSound(null, caster.getX(), caster.getY(), caster.getZ(), SoundEvents.SCULK_CLICKING,
                    SoundSource.PLAYERS, 0.6F, 0.4F);
        }
        if (age % 100 == 0) {
            // Example: interval 10 drops entries last cut more than 40 ticks ago, keeping the map
            // bounded as targets leave.
            realm.lastCut.values().removeIf(t -> now - t > interval * 4L);
        }
    }

    /** Drives every running realm of the given server, ending those whose caster is gone or time is up. */
    public static void tickAll(MinecraftServer server) {
        // Skips the config lookup and iteration when no realm exists.
        if (REALMS.isEmpty()) return;
        int duration = Math.max(1, cfg().durationTicks);
        Iterator<Realm> it = REALMS.values().iterator();
        while (it.hasNext()) {
            Realm realm = it.next();
            // Realms owned by another server are left untouched; only those whose server has
            // stopped running are dropped, and they skip end(), so no closing effect or cooldown
            // is applied.
            if (realm.level.getServer() != server) {
                // A realm left behind by a server that has stopped is dropped without ending
                // effects.
                if (!realm.level.getServer().isRunning()) it.remove();
                continue;
            }
            LivingEntity caster = realm.caster;
            long age = realm.level.getGameTime() - realm.started;
            // A caster who changes level ends the realm, because the realm holds the level
            // captured at cast.
            if (caster.isRemoved() || !caster.isAlive() || caster.level() != realm.level || age >= duration) {
                // Removing through the iterator is what allows dropping entries during this loop
                // over REALMS.
                it.remove();
                end(realm);
                continue;
            }
            tickRealm(realm, age);
        }
    }
}
