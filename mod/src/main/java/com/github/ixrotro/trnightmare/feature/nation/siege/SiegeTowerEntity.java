package com.github.ixrotro.trnightmare.feature.nation.siege;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.registry.NationSiegeRegistry;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/**
 * The siege tower: a drivable engine with a climb shaft at the back and a walkable deck part
 * ({@link SiegeTowerDeck}) on top. The driver turns it with strafe input and drives it along its facing with
 * forward input; with no strafe input it eases back to the nearest right angle. Players inside the shaft
 * climb by holding forward and descend by sneaking.
 */
public class SiegeTowerEntity extends SiegeEngineEntity {
    /** Hull half-size and deck height above the base, in blocks. */
    public static final double HALF = 1.2;
    /**
     * The deck's top surface sits at this height. Climb and proximity checks are offset from it.
     */
    public static final double DECK_TOP = 5.5;

    // —— deck + shaft geometry, in blocks along the facing ——
    /** How far the deck part sits ahead of the body centre. */
    public static final double DECK_OFFSET = 0.9;
    /** Front edge of the climb hatch; climbers below the deck are kept from moving forward past it. */
    public static final double HATCH_FRONT = -0.65;
    /** Back end of the climb shaft. */
    public static final double SHAFT_BACK = -2.1;

    // —— the walkable deck platform —————————————————————————————————————————
    private final SiegeTowerDeck deck = new SiegeTowerDeck(this, 2.4f, 0.3f);
    /**
     * Indexed by part order. Part i gets the id body + i + 1.
     */
    private final PartEntity<?>[] parts = new PartEntity<?>[] {deck};

    public SiegeTowerEntity(EntityType<? extends SiegeTowerEntity> type, Level level) {
        super(type, level);
        // Give the deck part its id now that the parts array exists.
        this.setId(this.getId());
    }

    @Override
    public float maxHealth() {
        NightmareExtraSkillConfig.Nation cfg = config();
        // Health never drops below 1, whatever the configured value.
        return (float) Math.max(1.0, cfg.siegeTowerMaxHealth);
    }

    @Override
    protected Item packItem() {
        return NationSiegeRegistry.SIEGE_TOWER_ITEM.get();
    }

    @Override
    protected boolean dropsItem() {
        return config().siegeTowerDropsItem;
    }

    // —— the deck part ——————————————————————————————————————————————————————

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /** Part ids follow the body's id; {@code parts} is still null while the superclass constructor runs. */
    @Override
    public void setId(int id) {
        super.setId(id);
        // Field initialisers run after the superclass constructor, so parts is null during that
        // first setId call. For example, body id 40 gives the deck id 41.
        if (this.parts != null) {
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].setId(id + i + 1);
            }
        }
    }

    // —— geometry in frame space ——————————————————————————————————————————————

    /** The horizontal direction nearest to the tower's yaw. */
    public Direction frame() {
        // Snaps to one of four directions, so shaft and deck geometry stay axis-aligned even
        // mid-turn.
        return Direction.fromYRot(this.getYRot());
    }

    /** The horizontal unit vector it faces. */
    public Vec3 frameForward() {
        Direction f = this.frame();
        return new Vec3(f.getStepX(), 0, f.getStepZ());
    }

    /** How far {@code p} sits along the way it faces, from the body centre (forward positive). */
    public double depthOf(Vec3 p) {
        Vec3 fwd = this.frameForward();
        // A dot product with the facing. Facing +z, a point 2 blocks toward +z has depth 2.
        return (p.x - this.getX()) * fwd.x + (p.z - this.getZ()) * fwd.z;
    }

    /** How far {@code p} sits to the side, from the body centre. */
    public double lateralOf(Vec3 p) {
        Vec3 fwd = this.frameForward();
        // Perpendicular component. Facing +z, a point 1 block toward +x gives −1.
        return -(p.x - this.getX()) * fwd.z + (p.z - this.getZ()) * fwd.x;
    }

    /**
     * Whether {@code e} (not riding, not spectating) is inside the climb shaft: between the shaft's back end
     * and just past the hatch, within the tower's width, and between the base and just above the deck.
     */
    public boolean inShaft(Entity e) {
        if (e.isPassenger() || e.isSpectator()) {
            return false;
        }
        Vec3 p = e.position();
        double depth = this.depthOf(p);
        // Depth runs from −2.1 to −0.4 and width is under 1.05 either side. Height runs from 0.5
        // below the base to 6.1 above it.
        return depth >= SHAFT_BACK && depth <= HATCH_FRONT + 0.25
                && Math.abs(this.lateralOf(p)) < 1.05
                && p.y >= this.getY() - 0.5 && p.y < this.getY() + DECK_TOP + 0.6;
    }

    /** Whether {@code entity} is in the shaft of a nearby tower or at or above that tower's deck height. */
    public static boolean nearTower(Entity entity) {
        for (SiegeTowerEntity tower : entity.level().getEntitiesOfClass(SiegeTowerEntity.class,
                entity.getBoundingBox().inflate(4.0, 8.0, 4.0))) {
            // Any entity at or above deck height minus 0.5 counts, even one not standing on the
            // deck.
            if (tower.inShaft(entity) || entity.getY() >= tower.getY() + DECK_TOP - 0.5) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void tick() {
        super.tick();
        // The deck follows after super.tick, so it tracks this tick's movement.
        this.placeDeck();
        // Players in the shaft take no fall damage; the local player climbs on the client.
        for (Player player : this.level().getEntitiesOfClass(Player.class, this.getBoundingBox().inflate(1.5, 1.0, 1.5))) {
            if (this.inShaft(player)) {
                // Runs on both sides, so neither side applies fall damage to shaft users.
                player.resetFallDistance();
                if (this.level().isClientSide() && player.isLocalPlayer()) {
                    this.climb(player);
                }
            }
        }
    }

    /** Moves the deck part to its spot on top of the tower, ahead of the body centre. */
    private void placeDeck() {
        Vec3 off = this.frameForward().scale(DECK_OFFSET);
        Vec3 old = this.deck.position();
        // The deck part is 0.3 tall, so placing its base at +5.2 puts its top at exactly DECK_TOP
        // (5.5).
        this.deck.setPos(this.getX() + off.x, this.getY() + DECK_TOP - 0.3, this.getZ() + off.z);
        // Keep the previous position as the interpolation start.
        this.deck.xo = old.x;
        this.deck.yo = old.y;
        this.deck.zo = old.z;
        this.deck.xOld = old.x;
        this.deck.yOld = old.y;
        this.deck.zOld = old.z;
    }

    // —— climbing the shaft ——————————————————————————————————————————————————

    /**
     * Client-side climb for the local player: forward input rises at the configured speed until just above
     * the deck, sneaking descends slowly, otherwise falling is capped. Below the deck, forward motion past the
     * hatch is removed.
     */
    private void climb(Player player) {
        // Climb speed never drops below 0.05, even if configured lower.
        double speed = Math.max(0.05, config().siegeTowerClimbSpeed);
        Vec3 motion = player.getDeltaMovement();
        double feet = player.getY() - this.getY();
        // Just under the 5.5 deck top. The hatch restriction only applies below this.
        boolean belowDeck = feet < 5.45;
        double vy;
        if (player.zza > 0.1f) {
            // Forward input lifts the player until their feet are 5.8 up, 0.3 above the deck. From
            // there their own motion takes over.
            vy = feet < 5.8 ? speed : motion.y;
        } else if (player.isShiftKeyDown()) {
            vy = -0.05;
        } else {
            // Without input, falling is capped at 0.15 per tick.
            vy = Math.max(motion.y, -0.15);
        }
        double mx = motion.x;
        double mz = motion.z;
        if (belowDeck) {
            Vec3 fwd = this.frameForward();
            double along = mx * fwd.x + mz * fwd.z;
            double depth = this.depthOf(player.position());
            // Only the forward component along the facing is removed, and only if this tick's move
            // would cross the hatch. Sideways motion is kept.
            if (along > 0.0 && depth + along > HATCH_FRONT) {
                mx -= fwd.x * along;
                mz -= fwd.z * along;
            }
        }
        player.setDeltaMovement(mx, vy, mz);
    }

    // —— movement ——————————————————————————————————————————————————————————————
    @Override
    protected void physics() {
        LivingEntity driver = this.getControllingPassenger();
        NightmareExtraSkillConfig.Nation cfg = config();
        if (!this.isNoGravity()) {
            // 0.04 per tick of gravity, added before the input is applied.
            this.setDeltaMovement(this.getDeltaMovement().add(0, -0.04, 0));
        }
        float strafe = driver == null ? 0f : driver.xxa;   // A/D: turns the tower
        float fwd = driver == null ? 0f : driver.zza;      // W/S: drives along the facing axis
        // Strafe input turns by the configured step; with no strafe input the facing eases back toward the
        // nearest right angle.
        if (Math.abs(strafe) > 0.01f) {
            // Each tick turns by the full configured step, however strong the strafe input is.
            this.setYRot(this.getYRot() - Math.signum(strafe) * (float) cfg.siegeTowerTurnDegrees);
        } else {
            // For example, yaw 100 snaps toward 90. The −10° delta is clamped to one turn step per
            // tick.
            float snapped = Math.round(this.getYRot() / 90.0f) * 90.0f;
            float delta = Mth.wrapDegrees(snapped - this.getYRot());
            if (Math.abs(delta) > 0.05f) {
                this.setYRot(this.getYRot() + Mth.clamp(delta, -(float) cfg.siegeTowerTurnDegrees,
                        (float) cfg.siegeTowerTurnDegrees));
            }
        }
        if (Math.abs(fwd) > 0.01f) {
            Vec3 forward = this.forward();
            // A negative configured speed is clamped to 0. Reverse runs at 60% of forward speed.
            double mul = Math.max(0, cfg.siegeTowerSpeed) * (fwd > 0 ? 1.0 : -0.6);
            // Driving replaces horizontal velocity rather than adding to it, so speed never builds
            // up across ticks.
            this.setDeltaMovement(forward.x * mul, this.getDeltaMovement().y, forward.z * mul);
        }
        this.move(MoverType.SELF, this.getDeltaMovement());
        // Ground friction halves horizontal speed each tick. Air keeps 95% horizontally, and
        // vertical speed keeps 98% either way.
        double f = this.onGround() ? 0.5 : 0.95;
        this.setDeltaMovement(this.getDeltaMovement().multiply(f, 0.98, f));
    }

    /** Entities beside the tower nudge it gently, scaled by the configured push factor. */
    @Override
    public void push(Entity entity) {
        if (entity.isPassengerOfSameVehicle(this) || this.hasPassenger(entity)) {
            return;
        }
        if (entity.noPhysics || entity instanceof SiegeTowerDeck) {
            return; // the deck part never pushes its own tower
        }
        // Entities above the base or inside the shaft don't shove the tower.
        if (entity.getY() > this.getY() + 0.6 || this.inShaft(entity)) {
            return;
        }
        double dx = this.getX() - entity.getX();
        double dz = this.getZ() - entity.getZ();
        // Takes the larger of |dx| and |dz| as the distance measure.
        double d = net.minecraft.util.Mth.absMax(dx, dz);
        if (d < 0.01D) {
            return;
        }
        d = Math.sqrt(d);
        // For example, with d = 4, sqrt gives 2. That yields 0.5 × 0.05 × factor. Anything within
        // 1 block gets the full 0.05 × factor.
        double scale = Math.min(1.0D, 1.0D / d) * 0.05D * Math.max(0.0, config().siegeTowerPushFactor);
        this.push(dx / d * scale, 0.0, dz / d * scale);
    }

    @Override
    public boolean isPushable() {
        return true;
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) {
        // Holds at most one passenger, the driver.
        return this.getPassengers().isEmpty();
    }

    /** The first passenger if it is a player. */
    public @Nullable LivingEntity getControllingPassenger() {
        // Only a player can drive. Any other first passenger leaves the tower with no input.
        return this.getFirstPassenger() instanceof Player player ? player : null;
    }

    // —— boarding & interaction ——————————————————————————————————————————————

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float partialTick) {
        // Seat near the base, slightly behind the centre, turned with the tower's yaw.
        return new net.minecraft.world.phys.Vec3(0, 0.3, -0.55).yRot(-this.getYRot() * ((float) Math.PI / 180F));
    }

    /** An empty hand mounts the tower, unless the player is in the shaft more than a block above its base. */
    @Override
    protected net.minecraft.world.InteractionResult use(net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        // Mounts with an empty hand unless the player is in the shaft and more than 1 block above
        // the base. This keeps climbers from boarding by accident.
        if (player.getItemInHand(hand).isEmpty() && (!this.inShaft(player) || !(player.getY() > this.getY() + 1.0))) {
            if (!this.level().isClientSide()) {
                // On the server, CONSUME only if riding actually started. Otherwise the use falls
                // through.
                return player.startRiding(this) ? InteractionResult.CONSUME : InteractionResult.PASS;
            }
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.PASS;
    }

    @Override
    protected void serverTick(ServerLevel level) {
    }

}
