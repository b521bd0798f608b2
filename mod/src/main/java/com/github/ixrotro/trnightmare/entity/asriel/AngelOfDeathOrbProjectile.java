package com.github.ixrotro.trnightmare.entity.asriel;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielArsenal;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.asriel.AsrielDamage;
import com.github.ixrotro.trnightmare.registry.entity.NightmareEntityTypes;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Angel of Death orb. A projectile of void magic that homes on the owner's look target.
 *
 * <ul>
 *   <li>Flies on its launch velocity for the first {@link #LAUNCH_TICKS} ticks, then steers
 *       toward where the owner is looking. Phases through blocks ({@link #passesThroughBlocks}).</li>
 *   <li>Hits for {@link #DAMAGE} void damage ({@link AsrielDamage#voidDamage}).</li>
 *   <li>Despawns after {@link #LIFETIME_TICKS} ticks if it hasn't hit anything.</li>
 * </ul>
 */
public class AngelOfDeathOrbProjectile extends AsrielProjectile {

    /** Void damage per hit. */
    public static final float DAMAGE = 200.0f;

    /** Ticks before the orb despawns (~5 seconds). */
    public static final int LIFETIME_TICKS = 100;

    /** Number of historical positions kept for the renderer's trail ribbon. */
    public static final int TRAIL_LENGTH = 6;

    private static final double SPEED = 1.3D;
    private static final double TURN_RATE = 0.2D;
    /** Ticks before the orb starts homing. */
    private static final int LAUNCH_TICKS = 5;

    /** Recent world positions, newest first. Entries stay {@code null} until recorded. */
    private final Vec3[] trail = new Vec3[TRAIL_LENGTH];

    public AngelOfDeathOrbProjectile(EntityType<? extends AngelOfDeathOrbProjectile> type, Level level) {
        super(type, level);
    }

    /**
     * Fires a single orb from an off-centre launch point — so the caller can spray several
     * without them stacking on one spot. The launch offset is perpendicular to the owner's
     * gaze (left or right) and the height is random; the initial velocity kicks outward and
     * up so the orbs fan out, then they home onto the look target.
     */
    public static void launch(LivingEntity owner) {
        RandomSource random = owner.getRandom();
        Vec3 look = owner.getLookAngle();

        // Horizontal perpendicular to the gaze, and a random signed lateral offset along it.
        Vec3 side = new Vec3(-look.z, 0.0D, look.x);
        // Looking straight up or down leaves the gaze's x and z near zero, so the perpendicular
        // falls back to the +X axis instead of normalizing a near-zero vector.
        side = side.lengthSqr() < 1.0e-6D ? new Vec3(1.0D, 0.0D, 0.0D) : side.normalize();
        // The lateral offset lies in [-2.5, 2.5) blocks, and its sign also picks which way the orb
        // first kicks out.
        double spread = (random.nextDouble() * 2.0D - 1.0D) * 2.5D;

        // Start beside the caster with the lateral offset + random height, slightly behind the eye.
        Vec3 start = owner.getEyePosition()
                .add(side.scale(spread))
                .add(0.0D, 0.3D + random.nextDouble() * 1.8D, 0.0D)
                .subtract(look.scale(0.5D));
        // Initial velocity: kick out toward the side of the offset, up and forward, plus jitter.
        double outward = Math.signum(spread) * 0.5D;
        // The kick is 0.5 toward the offset's side, 0.35 up and 0.4 along the gaze, plus up to
        // 0.15 of jitter per axis. A spread of exactly zero gives no sideways kick.
        Vec3 velocity = side.scale(outward)
                .add(0.0D, 0.35D, 0.0D)
                .add(look.scale(0.4D))
                .add((random.nextDouble() - 0.5D) * 0.3D, (random.nextDouble() - 0.5D) * 0.3D, (random.nextDouble() - 0.5D) * 0.3D);

        AngelOfDeathOrbProjectile orb = new AngelOfDeathOrbProjectile(NightmareEntityTypes.ANGEL_OF_DEATH_ORB.get(), owner.level());
        orb.setOwner(owner);
        orb.setPos(start.x, start.y, start.z);
        orb.setDeltaMovement(velocity);
        owner.level().addFreshEntity(orb);
    }

    @Override
    public void tick() {
        // Record the position before this tick moves the orb.
        if (this.level().isClientSide()) {
            // This runs on the client only, so the server's trail stays all null. System.arraycopy
            // handles the overlapping range, shifting each entry one slot older and dropping the
            // oldest before slot 0 takes the current position.
            System.arraycopy(this.trail, 0, this.trail, 1, TRAIL_LENGTH - 1);
            this.trail[0] = this.position();
        }
        super.tick();
    }

    /** World position {@code age} ticks ago, or {@code null} if not yet recorded. */
    @Nullable
    public Vec3 trailPoint(int age) {
        // Valid ages are 0 to TRAIL_LENGTH - 1; any other value throws.
        return this.trail[age];
    }

    @Override
    protected void steer(LivingEntity owner) {
        // For the first LAUNCH_TICKS ticks the launch velocity is left as is, so the fan-out shows
        // before homing begins.
        if (this.tickCount < LAUNCH_TICKS) {
            return;
        }
        AsrielArsenal.LookTarget look = AsrielArsenal.lookTarget(owner);
        Vec3 toTarget = look.point().subtract(this.position());
        // With no entity targeted, despawn on reaching the aimed point so an empty-aim
        // cast doesn't leave orbs hovering there.
        if (look.entity() == null && toTarget.lengthSqr() < 1.3D * 1.3D) {
            this.discard();
            return;
        }
        Vec3 desired = toTarget.normalize().scale(SPEED);
        // Each tick turns 20% toward the desired heading and then rescales, so speed stays exactly
        // 1.3 blocks per tick and only the direction changes.
        this.setDeltaMovement(this.getDeltaMovement().lerp(desired, TURN_RATE).normalize().scale(SPEED));
        // Flags the changed velocity so it is sent to clients.
        this.hasImpulse = true;
    }

    @Override
    protected int lifetime() {
        return LIFETIME_TICKS;
    }

    @Override
    protected boolean passesThroughBlocks() {
        return true;
    }

    @Override
    protected void hitLiving(LivingEntity target, LivingEntity owner) {
        AsrielDamage.voidDamage(target, owner, DAMAGE);
    }

}
