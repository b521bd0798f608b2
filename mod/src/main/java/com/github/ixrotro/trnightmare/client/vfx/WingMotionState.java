package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.WingCosmetics;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

// Per-player goddess-wing motion on the client: each client tick the player's movement is reduced to a
// set of target commands, each command is eased toward its target by its own spring, and the renderer
// reads a frame-interpolated GoddessWingMotion snapshot. State is kept per entity id and dropped when the
// player has not been seen for a while, leaves the level, or the client logs out.
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class WingMotionState {
    // Command channels: indices into the per-player command arrays.
    private static final int OPEN = 0, AMP = 1, SWEEP = 2, BANK_L = 3, BANK_R = 4, FLARE = 5, TUCK = 6,
            UPFOLD = 7, TREMBLE = 8, VEE = 9, CURL = 10, BREATH = 11, GROUND = 12, RATE = 13, CHANNELS = 14;

    // Spring strength per channel.
    private static final float[] OMEGA = {
            0.35F, 0.30F, 0.18F, 0.30F, 0.30F, 0.70F, 0.40F, 0.30F, 0.25F, 0.22F, 0.20F, 0.15F, 0.40F, 0.25F};
    private static final float TAKEOFF_OMEGA = 0.6F; // open / amp / rate during the take-off burst

    // Flap phase: advances by the smoothed rate (radians per tick) each client tick and wraps to stay precise.
    private static final double TAU = Math.PI * 2.0;
    /**
     * 512 whole turns, so subtracting it leaves the sine and cosine of the phase unchanged while
     * keeping the double small enough to stay precise.
     */
    private static final double WRAP = 512.0 * TAU;
    private static final float IDLE_RATE = 0.24F;
    private static final float CRUISE_SPEED = 0.55F; // horizontal blocks/tick treated as cruising speed

    // Animator tuning.
    private static final float CLIMB_SPEED = 0.3F;  // blocks/tick vertical at which the climb response saturates
    private static final float TURN_DEGREES = 9.0F; // degrees of turn at which the bank commands saturate
    private static final float ROW_LAG = 0.85F;

    // Event envelopes, in ticks.
    private static final int TAKEOFF_TICKS = 24, LAND_TICKS = 14, GUST_TICKS = 22, RUFFLE_TICKS = 30, STALE_TICKS = 40;

    /**
     * Ceiling for the tick counters so they never overflow. An age of CAP means "no event yet",
     * which is older than every envelope.
     */
    private static final int CAP = 10_000;

    private static final Int2ObjectOpenHashMap<State> STATES = new Int2ObjectOpenHashMap<>();
    private static long clock;

    private WingMotionState() {}

    private static final class State {
        final VFXHelper.MathHelper.Spring[] springs = new VFXHelper.MathHelper.Spring[CHANNELS];
        final float[] now = new float[CHANNELS], old = new float[CHANNELS], target = new float[CHANNELS];
        /**
         * A start of -CAP puts any first ruffle far past RUFFLE_TICKS, so no flinch plays before
         * one is rolled.
         */
        final long[] ruffleAt = {-CAP, -CAP}; // clock stamp of each side's last one-shot flinch
        final float[] rufflePower = new float[2];
        final int[] ruffleTimer = new int[2];
        final RandomSource rng;
        final float skew; // 0.25–0.75, per-player variation handed to the renderer

        double phase, phaseO; // flap phase this tick and last tick
        long seen;
        boolean primed;
        boolean ground = true, flight;
        int air;
        int takeoffAge = CAP, landAge = CAP, gustAge = CAP, gustTimer = 60;
        float takeoffPower, landPower, lastVy, yawRate;

        State(int id) {
            // The seed comes from the entity id, so a recreated State for the same id gets the
            // same skew and ruffle timing.
            this.rng = RandomSource.create(id * 341873128712L + 132897987541L);
            this.skew = 0.25F + 0.5F * this.rng.nextFloat();
            this.ruffleTimer[0] = 40 + this.rng.nextInt(140);
            this.ruffleTimer[1] = 40 + this.rng.nextInt(140);
            for (int i = 0; i < CHANNELS; i++) this.springs[i] = new VFXHelper.MathHelper.Spring(0f);
        }
    }

    private static float ruffle(State st, int side, float partial) {
        // Age is in fractional ticks. The flinch decays with a 5-tick time constant, so at age 30
        // it is e^-6 (about 0.25%) of its power, and the cut-off is invisible.
        float age = clock - st.ruffleAt[side] + partial;
        if (age < 0f || age > RUFFLE_TICKS) return 0f;
        return st.rufflePower[side] * (float) Math.exp(-age / 5f) * Mth.sin(age * 1.9f);
    }

    /**
     * This frame's goddess-wing motion for one player (interpolated between ticks), or a pose built from
     * {@code fallbackSpread} when no tracked state is ready yet.
     * {@code limbSwing}/{@code limbSwingAmount} are the render-time walk animation values; they add lift
     * and sway while the wings are grounded.
     */
    public static VFXHelper.Firing.GoddessWingMotion goddess(AbstractClientPlayer player, float partial, float t,
            float limbSwing, float limbSwingAmount, float fallbackSpread) {
        State st = STATES.get(player.getId());
        // State is unprimed until its first tick has snapped the channels, so before that there is
        // nothing to interpolate.
        if (st == null || !st.primed)
            return VFXHelper.Firing.GoddessWingMotion.fromSpread(fallbackSpread, t);

        float[] c = new float[CHANNELS];
        for (int i = 0; i < CHANNELS; i++) c[i] = Mth.lerp(partial, st.old[i], st.now[i]);
        float phase = (float) Mth.lerp(partial, st.phaseO, st.phase);

        // Walking lift and sway, weighted by walk speed and by how grounded the wings are.
        float walk = Mth.clamp(limbSwingAmount, 0f, 1f) * Mth.clamp(c[GROUND], 0f, 1f);
        float cycle = limbSwing * 0.6662f;
        // |cos| gives two lift peaks per walk cycle. At walk 1 it ranges from 0.3 to 1.0, and a
        // full tuck halves it.
        float lift = walk * (0.3f + 0.7f * Math.abs(Mth.cos(cycle))) * (1f - 0.5f * Mth.clamp(c[TUCK], 0f, 1f));
        float sway = 0.2f * walk * Mth.sin(cycle);

        float calm = Mth.clamp(c[BREATH], 0f, 1f); // ruffles + breathing are settled-pose texture
        // Sway follows the bank sign convention: it is added on the left and subtracted on the
        // right, like BANK_R = -bank.
        return new VFXHelper.Firing.GoddessWingMotion(c[OPEN], phase, c[AMP], c[SWEEP], c[BANK_L] + sway,
                c[BANK_R] - sway, c[FLARE], c[TUCK], lift, c[UPFOLD], c[TREMBLE], c[VEE], c[CURL],
                ruffle(st, 0, partial) * calm, ruffle(st, 1, partial) * calm, c[BREATH], st.skew, ROW_LAG);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            STATES.clear();
            return;
        }
        // Returning before clock++ freezes every age, ruffle and stale check while paused.
        if (mc.isPaused()) return; // the clock stands still while paused

        clock++;
        for (Player player : level.players()) {
            WingClientState.Wings wings = WingClientState.of(player);
            if (wings == null || WingCosmetics.clanOf(wings.packed()) != 1) continue; // goddess clan only

            // Own player: the local abilities; others: the synced flying flag.
            boolean flying = player == mc.player
                    ? player.getAbilities().flying : WingCosmetics.flyingOf(wings.packed());
            State st = STATES.get(player.getId());
            if (st == null) STATES.put(player.getId(), st = new State(player.getId()));
            tick(st, player, flying);
        }
        // seen is only refreshed in tick, so players who leave the goddess clan or stop being
        // listed are dropped after 40 ticks.
        STATES.values().removeIf(other -> clock - other.seen > STALE_TICKS);
    }

    private static void tick(State st, Player player, boolean flying) {
        st.seen = clock;

        // Motion over the tick (teleports/respawns are discontinuities > 5 blocks).
        double dx = player.getX() - player.xo, dy = player.getY() - player.yo, dz = player.getZ() - player.zo;
        // 25 is 5 squared. A larger jump is treated as no motion, so it triggers no climb, sink or
        // speed response.
        if (dx * dx + dy * dy + dz * dz > 25.0) dx = dy = dz = 0.0;
        float horiz = (float) Math.sqrt(dx * dx + dz * dz), vy = (float) dy;

        boolean glide = player.isFallFlying();
        boolean ground = player.onGround() || player.isPassenger() || player.isSleeping() || player.isInWater();
        boolean flight = !ground && (flying || glide);

        // Debounced events — each fires only on its one true transition.
        if (flight && !st.flight) {
            st.takeoffAge = 0;
            // Glide take-offs get power 0, which disables both the take-off targets and the spring
            // burst. st.air still holds the previous tick's count here.
            st.takeoffPower = glide ? 0f : st.air < 12 ? 1.0f : 0.6f; // weaker take-off after a longer time airborne
            // From a nearly still wing, move the phase to just before the next cycle top so the first
            // beat is a full stroke.
            if (st.now[AMP] < 0.12f) {
                // Next multiple of TAU minus 0.35. For example, phase 7.0 becomes 2·TAU - 0.35 ≈
                // 12.22. If the phase is already within 0.35 of the boundary, the top moves a
                // further turn ahead. Setting phaseO to the same value avoids an interpolated
                // sweep.
                double top = Math.ceil(st.phase / TAU) * TAU - 0.35;
                st.phase = st.phaseO = top < st.phase ? top + TAU : top;
            }
        }
        // Short hops are not landings. One fires only after flight, after more than 10 airborne
        // ticks, or after a fall faster than 0.4 blocks per tick. For example, lastVy -0.5 gives
        // power 0.625.
        if (ground && !st.ground && (st.flight || st.air > 10 || st.lastVy < -0.4f)) {
            st.landAge = 0;
            st.landPower = st.flight ? 1.0f : Mth.clamp(-st.lastVy / 0.8f, 0.45f, 1.0f);
        }
        st.air = ground ? 0 : Math.min(CAP, st.air + 1);

        // Turn rate, smoothed — the bank envelope must be a trend, not a per-tick jitter measurement.
        float yaw = Mth.wrapDegrees(player.getYRot() - player.yRotO);
        // Clamped to ±40° per tick, then eased with a factor of 0.4. The bank saturates once the
        // smoothed rate reaches 9°.
        st.yawRate += (Mth.clamp(yaw, -40f, 40f) - st.yawRate) * 0.4f;
        float bank = Mth.clamp(st.yawRate / TURN_DEGREES, -1f, 1f);

        // Targets per state.
        float[] tg = st.target;
        // Every tick rebuilds the targets from scratch. Channels a branch leaves untouched fall
        // back to these defaults.
        Arrays.fill(tg, 0f);
        tg[UPFOLD] = 1f;
        tg[RATE] = IDLE_RATE;
        tg[GROUND] = ground ? 1f : 0f; // weights the walking lift and sway
        if (glide) {
            tg[OPEN] = 1f;
            tg[SWEEP] = 0.9f;
            tg[TREMBLE] = 1f;
            tg[CURL] = Mth.clamp(player.getXRot() / 50f, -1f, 1f); // player pitch → curl
            tg[UPFOLD] = 0.5f;
            tg[BANK_L] = 0.6f * bank;
            tg[BANK_R] = -0.6f * bank;
        } else if (flight) {
            // horiz 0.55 gives 1 (cruise). The cap of 2.2 is reached at about 1.21 blocks per
            // tick.
            float sp = Mth.clamp(horiz / CRUISE_SPEED, 0f, 2.2f);           // 0 hover … 1 cruise … 2.2 fast
            float cruise = Math.min(sp, 1f);
            float hover = 1f - VFXHelper.MathHelper.smoothstep(0.10f, 0.50f, sp);
            float swept = VFXHelper.MathHelper.smoothstep(1.05f, 1.75f, sp);
            float climb = Mth.clamp(vy / CLIMB_SPEED, 0f, 1f);
            float sink = Mth.clamp(-vy / CLIMB_SPEED, 0f, 1f);
            // The gust timer counts down only while swept. Outside that, it is held at 20 or more,
            // so a gust never fires on the first swept tick.
            if (swept > 0.5f && --st.gustTimer <= 0) {
                st.gustAge = 0;
                st.gustTimer = 50 + st.rng.nextInt(70);
            } else if (swept <= 0.5f) {
                st.gustTimer = Math.max(st.gustTimer, 20);
            }
            // At cruise this is 1.0. At sp 2.2 (fully swept) it falls to 0.15 until a gust raises
            // it to 0.8.
            float amp = Mth.lerp(hover, 0.65f + 0.35f * cruise, 1f) * (1f - 0.85f * swept);
            if (st.gustAge < GUST_TICKS) amp = Math.max(amp, 0.8f * swept);  // gusts bring back beats while swept
            tg[OPEN] = 1f;
            tg[AMP] = (amp + 0.3f * climb) * (1f - 0.65f * sink);
            tg[RATE] = Mth.lerp(hover, 0.28f + 0.14f * cruise, 0.22f) * (1f + 0.6f * climb) * (1f - 0.3f * sink);
            tg[SWEEP] = 0.15f * cruise + 0.8f * swept;
            tg[VEE] = sink * (1f - swept);
            tg[FLARE] = 0.5f * sink * (1f - swept);
            tg[UPFOLD] = 1f - 0.5f * swept;
            tg[TREMBLE] = 0.45f * swept;
            tg[BANK_L] = bank;
            tg[BANK_R] = -bank;
            if (st.takeoffAge < TAKEOFF_TICKS && st.takeoffPower > 0f) { // strong, fast beats right after take-off
                tg[AMP] = Math.max(tg[AMP], 1.35f * st.takeoffPower);
                tg[RATE] = Math.max(tg[RATE], 0.42f + 0.08f * st.takeoffPower);
                tg[SWEEP] = 0f;
                tg[VEE] = 0f;
                tg[FLARE] = 0f;
            }
        } else if (!ground) {
            // Ignored for the first 5 airborne ticks. vy -0.25 gives 0 and vy -0.75 gives 1.
            float fall = st.air > 5 ? Mth.clamp((-vy - 0.25f) / 0.5f, 0f, 1f) : 0f;
            tg[OPEN] = 0.15f + 0.8f * fall;
            tg[VEE] = 0.8f * fall;
            tg[FLARE] = 0.35f * fall;
            tg[AMP] = 0.35f * fall;
            tg[RATE] = Mth.lerp(fall, IDLE_RATE, 0.7f);
            tg[UPFOLD] = 0.6f;
            tg[TREMBLE] = 0.6f * fall;
            tg[BREATH] = 1f - fall;
            tg[BANK_L] = 0.5f * bank;
            tg[BANK_R] = -0.5f * bank;
        } else {
            boolean crouch = player.isCrouching();
            boolean sprint = player.isSprinting() && !crouch;
            tg[OPEN] = sprint ? 0.42f : 0f;
            tg[TUCK] = crouch ? 1f : 0f;
            tg[TREMBLE] = sprint ? 0.15f : 0f;
            tg[BREATH] = 1f;
            tg[BANK_L] = 0.3f * bank;
            tg[BANK_R] = -0.3f * bank;
        }

        // Sinking close above solid ground (in flight, or in a flared fall): flare and open to brace.
        if (!ground && !glide && vy < -0.1f && (flight || tg[FLARE] > 0.1f) && nearGround(player)) {
            tg[FLARE] = Math.max(tg[FLARE], 0.70f);
            tg[OPEN] = Math.max(tg[OPEN], 0.8f);
            tg[SWEEP] = 0f;
        }

        // Landing: flare briefly, then tuck; no breathing until it settles.
        if (st.landAge < LAND_TICKS) {
            float k = st.landPower;
            if (st.landAge < 4) {
                tg[FLARE] = Math.max(tg[FLARE], k);
                tg[OPEN] = Math.max(tg[OPEN], 0.85f * k);
                tg[AMP] = 0f;
                tg[SWEEP] = 0f;
            } else if (st.landAge >= 6 && st.landAge < 11) {
                tg[TUCK] = Math.max(tg[TUCK], 0.55f * k);
            }
            tg[BREATH] = 0f;
        }

        // Idle ruffles: while the wings are calm, each side flinches at random intervals.
        if (tg[BREATH] > 0.5f) {
            for (int side = 0; side < 2; side++) {
                if (--st.ruffleTimer[side] <= 0) {
                    st.ruffleAt[side] = clock;
                    st.rufflePower[side] = 0.5f + 0.5f * st.rng.nextFloat();
                    st.ruffleTimer[side] = 60 + st.rng.nextInt(180);
                }
            }
        }

        // Spring-smooth toward the targets; the first tick snaps straight to them.
        if (!st.primed) {
            for (int i = 0; i < CHANNELS; i++) {
                st.springs[i].snap(tg[i]);
                st.now[i] = st.old[i] = tg[i];
            }
            st.primed = true;
        } else {
            // The burst uses the first 10 ticks, shorter than the 24-tick take-off target
            // override.
            boolean burst = st.takeoffAge < 10 && st.takeoffPower > 0f;
            for (int i = 0; i < CHANNELS; i++) {
                float omega = burst && (i == OPEN || i == AMP || i == RATE) ? TAKEOFF_OMEGA : OMEGA[i];
                st.old[i] = st.now[i];
                st.now[i] = st.springs[i].step(tg[i], omega, 1f);
            }
        }

        // Phase integrates the smoothed rate.
        st.phaseO = st.phase;
        // A negative smoothed rate is ignored, so the phase never runs backward.
        st.phase += Math.max(0f, st.now[RATE]);
        // phaseO shifts by the same amount so that interpolating across the wrap does not sweep
        // through 512 turns in one frame.
        if (st.phase > WRAP) {
            st.phase -= WRAP;
            st.phaseO -= WRAP;
        }

        st.takeoffAge = Math.min(CAP, st.takeoffAge + 1);
        st.landAge = Math.min(CAP, st.landAge + 1);
        st.gustAge = Math.min(CAP, st.gustAge + 1);
        // These are stored last so that next tick's transition checks compare against this tick.
        st.lastVy = vy;
        st.ground = ground;
        st.flight = flight;
    }

    /** Whether either of the two blocks below the player's feet has a collision shape. */
    private static boolean nearGround(Player player) {
        Level level = player.level();
        BlockPos feet = player.blockPosition();
        for (int i = 1; i <= 2; i++) {
            // This checks the two blocks below the feet, not the feet block itself.
            BlockPos below = feet.below(i);
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        // The map holds client entity ids, so server-side leave events must not remove entries.
        if (!event.getLevel().isClientSide()) return;
        STATES.remove(event.getEntity().getId());
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        STATES.clear();
    }
}
