/*
 * Runs a fireball barrage as server-side state: perform queues a Barrage in a static list, and
 * each tickAll call first steps barrages, which spawn Bullets into a second static list, then
 * moves those bullets. Both lists are shared by every server in the JVM, so each tick step skips
 * entries whose level belongs to another server. A bullet's id links its spawn effect packet to
 * its impact packet. The style cooldown is written only when a barrage throws its last punch; a
 * barrage dropped early sets none.
 */
package com.github.ixrotro.trnightmare.ability.battlewill.killingarts;

import com.github.ixrotro.trnightmare.config.ability.battlewill.NightmareBattlewillConfig;
import com.github.ixrotro.trnightmare.network.play2client.KillingArtsFxPacket;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Burning Bullet: a punching barrage that throws a fireball from alternating fists every
 * {@link NightmareBattlewillConfig.KillingArts#burningBulletInterval interval} ticks, aimed at the
 * targeted entity if there is one, else along the look direction. Each fireball damages and ignites
 * the first entity it hits and bursts on blocks. The barrage runs
 * {@link NightmareBattlewillConfig.KillingArts#burningBulletPunches punches} shots (a separate count
 * at mastery), and the style cooldown is set once the last punch is thrown.
 */
public class BurningBulletArt extends Battlewill implements KillingArt {

    /** A running barrage: fires a bullet whenever {@link #wait} runs out, until {@link #punchesLeft} reaches zero. */
    private static final class Barrage {
        final ServerLevel level;
        final LivingEntity user;
        /**
         * Style instance whose cooldown is written, under cooldownMode, when the last punch is
         * thrown.
         */
        final ManasSkillInstance cooldownHolder;
        final int cooldownMode;
        final DamageSource source;
        @Nullable final LivingEntity target;
        int punchesLeft;
        /**
         * Ticks to skip before the next shot; it starts at zero, so the first fireball leaves on
         * the first tick after perform.
         */
        int wait;
        /**
         * Flipped before every shot, so the first shot comes from the left (off) hand and the
         * hands then alternate.
         */
        boolean leftFist;

        Barrage(ServerLevel level, LivingEntity user, ManasSkillInstance cooldownHolder, int cooldownMode,
                DamageSource source, @Nullable LivingEntity target, int punches) {
            this.level = level;
            this.user = user;
            this.cooldownHolder = cooldownHolder;
            this.cooldownMode = cooldownMode;
            this.source = source;
            this.target = target;
            this.punchesLeft = punches;
        }
    }

    /** A fireball in flight, moving by its velocity each tick. */
    private static final class Bullet {
        /**
         * Taken from nextBulletId and sent in both the spawn and the impact packet, so clients can
         * match the two.
         */
        final int id;
        final ServerLevel level;
        final LivingEntity owner;
        final DamageSource source;
        final float damage;
        Vec3 pos;
        final Vec3 velocity;
        /**
         * Starts at ceil(range / speed), so a bullet that hits nothing stops after about the
         * configured range.
         */
        int ticksLeft;

        Bullet(int id, ServerLevel level, LivingEntity owner, DamageSource source, float damage,
                Vec3 pos, Vec3 velocity, int ticksLeft) {
            this.id = id;
            this.level = level;
            this.owner = owner;
            this.source = source;
            this.damage = damage;
            this.pos = pos;
            this.velocity = velocity;
            this.ticksLeft = ticksLeft;
        }
    }

    /** Live barrages being punched out. */
    private static final List<Barrage> BARRAGES = new ArrayList<>();
    /** Live fireballs in flight, for the per-tick trace and impact. */
    private static final List<Bullet> BULLETS = new ArrayList<>();
    /**
     * One counter for all servers; it is never reset.
     */
    private static int nextBulletId;

    private static NightmareBattlewillConfig.KillingArts cfg() {
        return ConfigRegistry.getConfig(NightmareBattlewillConfig.class).KillingArts;
    }

    @Override
    @Nullable
    public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        return false;
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) { return "killing_arts_style.burning_bullet"; }
    @Override public Component getModeName(ManasSkillInstance instance, int mode) { return Component.translatable("trnightmare.skill.mode.killing_arts_style.burning_bullet"); }

    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().burningBulletMagiculeCost;
    }

    @Override
    public double getAuraCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return cfg().burningBulletAuraCost;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // The same instance serves as both art and style, so the cooldown lands on this art's own
        // mode.
        this.perform(instance, entity, mode, instance, mode);
    }

    @Override
    public void perform(ManasSkillInstance art, LivingEntity user, int artMode,
            ManasSkillInstance style, int styleMode) {
        if (!(user.level() instanceof ServerLevel level)) return;
        // Only the style's cooldown gates the art; the art's own cooldown is not checked here.
        if (style.onCoolDown(styleMode) && !style.canIgnoreCoolDown(user, styleMode)) return;
        // A user can run one barrage at a time, since isPunching scans every live barrage.
        if (isPunching(user) || EnergyHelper.isOutOfEnergy(user, art, artMode)) return;
        NightmareBattlewillConfig.KillingArts cfg = cfg();

        // The target is chosen once, at the start; later shots keep aiming at it while it lives
        // and stays in the level.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, user,
                cfg.burningBulletRange, 1.5, true, true, true);

        int punches = art.isMastered(user) ? cfg.burningBulletPunchesMastered : cfg.burningBulletPunches;
        DamageSource source = this.createSource(art, user, TensuraDamageTypes.FIRE_ELEMENTAL, artMode);
        // Math.max keeps at least one punch, even if the configured count is zero or negative.
        BARRAGES.add(new Barrage(level, user, style, styleMode, source, target, Math.max(1, punches)));

        level.playSound(null, user.getX(), user.getY(), user.getZ(),
                TensuraSoundEvents.CAST_FIRE.get(),
                TensuraSkill.ABILITY_SOUND, 1.0F, 1.2F);
        // Mastery is granted when the barrage starts, whether or not any fireball hits.
        art.addMasteryPoint(user);
    }

    /** Whether {@code entity} is in the middle of a barrage. */
    public static boolean isPunching(LivingEntity entity) {
        for (Barrage barrage : BARRAGES) if (barrage.user == entity) return true;
        return false;
    }

    /** Steps every live barrage and every fireball of the given server by one tick. */
    public static void tickAll(MinecraftServer server) {
        tickBarrages(server);
        tickBullets(server);
    }

    private static void tickBarrages(MinecraftServer server) {
        if (BARRAGES.isEmpty()) return;
        NightmareBattlewillConfig.KillingArts cfg = cfg();
        Iterator<Barrage> it = BARRAGES.iterator();
        while (it.hasNext()) {
            Barrage barrage = it.next();
            // A barrage of another server stays in the list for that server's own tick.
            if (barrage.level.getServer() != server) continue;
            LivingEntity user = barrage.user;
            // A barrage whose user died or changed level is dropped without firing again and
            // without setting the cooldown.
            if (!user.isAlive() || user.level() != barrage.level) { it.remove(); continue; }
            // Post-decrement: with interval 3, wait is reset to 2, the next ticks see 2 and 1 and
            // skip, and the tick after that sees 0 and fires, giving one shot every 3 ticks. An
            // interval of 1 or less fires every tick.
            if (barrage.wait-- > 0) continue;
            barrage.wait = Math.max(1, cfg.burningBulletInterval) - 1;
            fire(barrage, cfg);
            // The cooldown is set only once punchesLeft reaches zero, after the final shot has
            // been thrown.
            if (--barrage.punchesLeft <= 0) {
                barrage.cooldownHolder.setCoolDown(cfg.burningBulletCooldown, barrage.cooldownMode);
                barrage.cooldownHolder.markDirty();
                it.remove();
            }
        }
    }

    /** Shoots one fireball with the barrage's next alternating hand — aimed at its target if it
     *  has one, else along the look direction, with a slight random spread. */
    private static void fire(Barrage barrage, NightmareBattlewillConfig.KillingArts cfg) {
        LivingEntity user = barrage.user;
        barrage.leftFist = !barrage.leftFist;
        user.swing(barrage.leftFist ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, true);

        // Body yaw in degrees is converted to radians for Mth.cos and Mth.sin, giving a horizontal
        // sideways axis.
        float yaw = user.yBodyRot * ((float) Math.PI / 180F);
        Vec3 side = new Vec3(net.minecraft.util.Mth.cos(yaw), 0.0, net.minecraft.util.Mth.sin(yaw))
                .scale(barrage.leftFist ? 0.35 : -0.35);
        // The muzzle sits 0.7 ahead of the eyes along the look, 0.35 to the chosen side and 0.35
        // down.
        Vec3 fist = user.getEyePosition().add(user.getLookAngle().scale(0.7)).add(side).add(0.0, -0.35, 0.0);

        Vec3 aim;
        // Aim falls back to the look direction when the target is gone, dead or in another level.
        if (barrage.target != null && barrage.target.isAlive() && barrage.target.level() == barrage.level) {
            aim = barrage.target.getBoundingBox().getCenter().subtract(fist).normalize();
        } else {
            aim = user.getLookAngle();
        }
        // Gaussian jitter of 0.035 per axis is added before renormalizing, so it bends the
        // direction but leaves the speed unchanged.
        Vec3 spread = new Vec3(user.getRandom().nextGaussian(), user.getRandom().nextGaussian(),
                user.getRandom().nextGaussian()).scale(0.035);
        Vec3 velocity = aim.add(spread).normalize().scale(cfg.burningBulletSpeed);
        // Speed is floored at 0.1 to avoid dividing by zero. For example, range 20 and speed 1.5
        // give ceil(13.33) = 14 ticks of flight.
        int life = Mth.ceil(cfg.burningBulletRange / Math.max(0.1, cfg.burningBulletSpeed));

        int id = nextBulletId++;
        BULLETS.add(new Bullet(id, barrage.level, user, barrage.source, cfg.burningBulletDamage, fist, velocity, life));
        // Effect type 0 is the spawn; the random seed lets clients draw the trail from the same
        // start, velocity and life.
        KillingArtsFxPacket.send(barrage.level, fist, new KillingArtsFxPacket(0, user.getId(),
                id, fist, velocity, life, user.getRandom().nextLong()));
        barrage.level.playSound(null, fist.x, fist.y, fist.z,
                SoundEvents.BLAZE_SHOOT, SoundSource.PLAYERS, 0.6F, 1.4F + user.getRandom().nextFloat() * 0.3F);
    }

    /** Advances every fireball one tick: the nearest entity along its path is hurt and set on fire,
     *  a block in the way makes it burst; otherwise it keeps flying until its lifetime runs out. */
    private static void tickBullets(MinecraftServer server) {
        if (BULLETS.isEmpty()) return;
        Iterator<Bullet> it = BULLETS.iterator();
        while (it.hasNext()) {
            Bullet bullet = it.next();
            // Bullets of other servers are left for their own server's tick.
            if (bullet.level.getServer() != server) continue;
            Vec3 from = bullet.pos;
            Vec3 to = from.add(bullet.velocity);

            BlockHitResult block = bullet.level.clip(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, bullet.owner));
            // The segment is cut short at the first solid block, so an entity behind a wall can't
            // be hit through it.
            Vec3 end = block.getType() == HitResult.Type.MISS ? to : block.getLocation();
            AABB segment = new AABB(from, end).inflate(0.6);

            LivingEntity struck = null;
            double best = Double.MAX_VALUE;
            List<LivingEntity> candidates = bullet.level.getEntitiesOfClass(LivingEntity.class, segment,
                    e -> e.isAlive() && e != bullet.owner && !e.isAlliedTo(bullet.owner));
            for (LivingEntity candidate : candidates) {
                Optional<Vec3> hit = candidate.getBoundingBox().inflate(0.3).clip(from, end);
                // Of several entities crossed, the one whose hit point is nearest the segment
                // start is struck.
                if (hit.isPresent() && hit.get().distanceToSqr(from) < best) {
                    best = hit.get().distanceToSqr(from);
                    struck = candidate;
                }
            }

            if (struck != null) {
                // Clearing the hurt cooldown lets bullets arriving a few ticks apart each deal
                // damage.
                struck.invulnerableTime = 0;
                struck.hurt(bullet.source, bullet.damage);
                struck.igniteForSeconds(3.0F);
                // The plain box may miss a path that only crossed the 0.3 margin; in that case the
                // impact falls back to the box centre.
                impact(bullet, struck.getBoundingBox().clip(from, end).orElse(struck.getBoundingBox().getCenter()));
                it.remove();
                continue;
            }
            // A block counts only when no entity was struck first on the segment.
            if (block.getType() != HitResult.Type.MISS) {
                impact(bullet, block.getLocation());
                it.remove();
                continue;
            }
            // The position advances only on a miss, and the bullet expires quietly once its
            // lifetime is spent.
            bullet.pos = to;
            if (--bullet.ticksLeft <= 0) it.remove();
        }
    }

    /**
     * Sends effect type 1 with the bullet's id and zero velocity so clients end that bullet's
     * trail, then plays a small burst sound at the point.
     */
    private static void impact(Bullet bullet, Vec3 at) {
        KillingArtsFxPacket.send(bullet.level, at, new KillingArtsFxPacket(1,
                bullet.owner.getId(), bullet.id, at, Vec3.ZERO, 0, 0L));
        bullet.level.playSound(null, at.x, at.y, at.z,
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.5F, 1.6F);
    }
}
