package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Lightweight secondary motion for cosmetic parts that carry a
 * {@code "physics"} block ({@link CosmeticDef.PhysicsDef}).
 *
 * <p>Each physics part is simulated per part and per instance (keyed by the
 * render context's seed) as a spring tether in world space. The anchor's real
 * motion is turned into accelerations that drag the tip behind, and the
 * settled tip direction is applied back to the part as a rotation, softly
 * capped by the part's angle budget. Deeper parts in a chain get weaker
 * stiffness, inertia and angle budgets.
 */
public final class CosmeticPhysics {

  // ── Lifecycle ────────────────────────────────────────────────────────────

  private static final float PX = 0.0625f;          // pixels -> blocks

  // ── Tuning ───────────────────────────────────────────────────────────────

  /** Segment length the stiffness is normalized against. */
  private static final float REFERENCE_LENGTH = 0.25f;
  /** Lower bound for the segment length used in the stiffness scale. */
  private static final float MIN_LENGTH = 0.05f;

  /** Largest physics sub-step. */
  private static final float MAX_STEP = 0.20f;
  /** Gaps longer than this snap the chain to rest. */
  private static final float MAX_GAP = 20f;
  /** Anchor speed above which the instance is treated as having teleported. */
  private static final double TELEPORT_SPEED = 30.0;
  /** Time constant of the smoothed anchor velocity; accelerations are read
   *  from its changes. */
  private static final double VELOCITY_TIME = 2.5;
  /** Acceleration -> tether pull factor. */
  private static final double INERTIA = 0.6;
  /** Per-depth inertia falloff. */
  private static final double INERTIA_FALLOFF = 0.7;
  /** Speed scale of the drag saturation curve: drag falls like
   *  1/(1 + speed/this). */
  private static final double AIR_SATURATION = 0.8;
  /** Per-depth falloff of the angle budget. */
  private static final double CHAIN_FALLOFF = 0.65;
  /** How far past the angle budget the tether may stretch before it is
   *  clamped. */
  private static final double WINDUP = 1.6;
  /** Head-down droop (degrees) at full prone. */
  private static final float PRONE_DROOP = 55f;
  /** Time constant of the prone blend. */
  private static final float PRONE_TIME = 4.0f;
  /** Tilt bounds of the prone blend: inactive below the start, full at the
   *  end, smoothstepped between. */
  private static final float PRONE_START = 0.3f;
  private static final float PRONE_FULL = 0.8f;
  /** Stride lift (degrees) at full walk amount. */
  private static final float STRIDE_LIFT = 28f;
  /** A body untouched this long is collected. */
  private static final long EXPIRE_MS = 10_000L;
  /** Scale from a part's authored max angle to its swing budget. */
  private static final float ANGLE_SCALE = 0.45f;
  /** Keep-out boxes in model pixels ({minX, minY, minZ, maxX, maxY, maxZ});
   *  the last one is only checked when legs are included. */
  private static final float[][] BODY_BOXES = {
      {-4.4f, -8.4f, -4.4f, 4.4f, -0.4f, 4.4f},
      {-4.4f, -0.4f, -2.4f, 4.4f, 12.0f, 2.4f},
      {-4.4f, 12.0f, -2.4f, 4.4f, 24.0f, 2.4f}};
  /** Per-instance chain state, keyed by the render context's seed. */
  private static final Map<Long, Body> BODIES = new HashMap<>();
  private static long lastSweep;

  /** One instance's joints, plus the time it was last rendered. */
  private static final class Body {
    /**
     * Keyed by part identity, so two parts with equal contents still get separate joints.
     */
    final Map<CosmeticDef.PartDef, Joint> joints = new IdentityHashMap<>();
    long seen;
  }

  private static final class Joint {
    // spring tether — node offset and node velocity, dragging behind the anchor
    double ox, oy, oz;
    double ux, uy, uz;
    // anchor position last frame and its smoothed velocity
    double px, py, pz;
    double vx, vy, vz;
    /**
     * Time of the last accepted step, in ctx.t() units. It is not advanced when dt is zero.
     */
    float t;
    // prone blend
    float prone;
  }

  private CosmeticPhysics() {}

  // ── Rendering pass API ─────────────────────────────────────────────────────

  /** Swing a part physically. {@code m} must already be posed at the part's
   *  pivot; the deflection is appended to it as a rotation. */
  public static void swing(Matrix4f m, CosmeticDef.PartDef part,
      CosmeticPartRenderer.Context ctx) {
    CosmeticDef.PhysicsDef phys = part.physics();
    if (phys == null) return;
    float[] tip = restTip(part);
    if (tip == null) return;

    // Anchor position in world space (the matrix is camera-relative).
    Minecraft mc = Minecraft.getInstance();
    Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
    Vector3f rotationPivot = m.transformPosition(new Vector3f());
    double px = rotationPivot.x + camera.x;
    double py = rotationPivot.y + camera.y;
    double pz = rotationPivot.z + camera.z;

    long now = System.currentTimeMillis();
    // The body is created and stamped before the sweep, so the sweep never drops the body being
    // rendered.
    Body body = BODIES.computeIfAbsent(ctx.seed(), k -> new Body());
    body.seen = now;
    sweep(now);
    Joint j = body.joints.get(part);
    float t = ctx.t();

    boolean firstSight = j == null;
    if (firstSight) {
      j = new Joint();
      body.joints.put(part, j);
      // Seeded at its target so the first frame does not blend in from upright.
      j.prone = proneTarget(m, part);
      j.t = t;
    }
    float dt = t - j.t;
    // Root parts of bone 1 get the stride / prone pose before the swing.
    if (part.bone() == 1 && phys.depth() == 0) pose(m, part, j, ctx, dt);
    // The rest tip offset in world space.
    Vector3f rawLinkOffset =
        m.transformPosition(new Vector3f(tip[0] * PX, tip[1] * PX, tip[2] * PX));
    double hx = rawLinkOffset.x - rotationPivot.x;
    double hy = rawLinkOffset.y - rotationPivot.y;
    double hz = rawLinkOffset.z - rotationPivot.z;
    double hl = Math.sqrt(hx * hx + hy * hy + hz * hz);
    if (hl < 1.0e-4) return;

    if (firstSight) {
      // A new joint has no previous anchor to derive motion from, so it only starts at rest.
      reset(j, px, py, pz, hx, hy, hz, t);
      return;
    }
    // Time went backwards or a long gap passed: snap to rest.
    if (dt < 0f || dt > MAX_GAP) {
      reset(j, px, py, pz, hx, hy, hz, t);
      return;
    }
    // Angle budget, shrinking with depth in the chain.
    double limit = phys.maxAngle() * ANGLE_SCALE * Math.pow(CHAIN_FALLOFF, phys.depth())
        * Mth.DEG_TO_RAD;
    // A repeated time (dt == 0) skips integration but still applies the current offset below.
    if (dt > 0f) {
      // Raw anchor velocity; a jump this fast is a teleport, not motion.
      double rawVx = (px - j.px) / dt;
      double rawVy = (py - j.py) / dt;
      double rawVz = (pz - j.pz) / dt;
      if (rawVx * rawVx + rawVy * rawVy + rawVz * rawVz > TELEPORT_SPEED * TELEPORT_SPEED) {
        reset(j, px, py, pz, hx, hy, hz, t);
      } else {
        // Capping at 3 keeps a single long frame from producing one huge acceleration. Example:
        // capped 1 gives smooth = 1 - e^-0.4, about 0.33.
        float capped = Math.min(dt, 3f);
        double smooth = 1.0 - Math.exp(-capped / VELOCITY_TIME);
        // acceleration = change of the smoothed velocity this frame
        double ax = (rawVx - j.vx) * smooth / capped;
        double ay = (rawVy - j.vy) * smooth / capped;
        double az = (rawVz - j.vz) * smooth / capped;
        j.vx += (rawVx - j.vx) * smooth;
        j.vy += (rawVy - j.vy) * smooth;
        j.vz += (rawVz - j.vz) * smooth;
        step(j, phys, hx, hy, hz, ax, ay, az, hl, limit, capped);
        // The anchor is stored only after a real step, so a teleport reset keeps its own
        // re-anchor.
        j.px = px;
        j.py = py;
        j.pz = pz;
        j.t = t;
      }
    }

    // Re-express the simulated world offset in the part's pose space and
    // rotate the rest tip toward it, softly capped at the angle budget.
    Matrix4f inverse = new Matrix4f(m).invert();
    Vector3f desiredInPose = inverse.transformDirection(
        new Vector3f((float) j.ox, (float) j.oy, (float) j.oz));
    Vector3f restInPose = new Vector3f(tip[0], tip[1], tip[2]);
    if (desiredInPose.lengthSquared() < 1.0e-10f
        || restInPose.lengthSquared() < 1.0e-10f) return;
    desiredInPose.normalize();
    restInPose.normalize();

    Quaternionf swingRotation = new Quaternionf().rotationTo(restInPose, desiredInPose);
    // The rotation angle. Using |w| keeps it the short way round, in [0, pi].
    float way = 2f * (float) Math.acos(Mth.clamp(Math.abs(swingRotation.w), 0f, 1f));
    if (way > 1.0e-5f) {
      // tanh soft cap: small angles pass almost unchanged, large ones approach the limit. Example:
      // limit 0.5, way 1.0 gives 0.5 * tanh(2), about 0.48.
      float rendered = (float) (limit * Math.tanh(way / limit));
      // A slerp from identity by rendered/way scales the rotation angle down to the rendered
      // angle.
      swingRotation = new Quaternionf().slerp(swingRotation, rendered / way);
    }
    m.rotate(swingRotation);
  }

  /** How prone the part's frame is, with the authored rotation undone:
   *  0 when upright, 1 when tilted past the prone band, smoothstepped. */
  private static float proneTarget(Matrix4f m, CosmeticDef.PartDef part) {
    float[] rotation = part.rotation();
    Quaternionf authored = new Quaternionf().rotationZYX(
      rotation[2] * Mth.DEG_TO_RAD,
      rotation[1] * Mth.DEG_TO_RAD,
      rotation[0] * Mth.DEG_TO_RAD).invert();
    Vector3f up = new Matrix4f(m).rotate(authored)
      .transformDirection(new Vector3f(0f, 1f, 0f)).normalize();
    // 1 - |up.y| is 0 both upright and upside down. Example: 0.55 gives (0.55 - 0.3) / 0.5 = 0.5,
    // which smoothsteps to 0.5.
    float contact = Mth.clamp(
      ((1f - Math.abs(up.y)) - PRONE_START) / (PRONE_FULL - PRONE_START),
      0f, 1f);
    return contact * contact * (3f - 2f * contact);
  }

  /** Stride lift from the walk cycle, faded out and replaced by a head-down
   *  droop as the part's frame turns prone. */
  private static void pose(
      Matrix4f m, CosmeticDef.PartDef part, Joint j, CosmeticPartRenderer.Context ctx, float dt) {
    if (dt > 0f) {
      float blend = 1f - (float) Math.exp(-Math.min(dt, MAX_GAP) / PRONE_TIME);
      j.prone += (proneTarget(m, part) - j.prone) * blend;
    }
    // The squared |cos| keeps the lift in [0, 1] and always upward.
    float swing = Mth.abs(Mth.cos(ctx.walkPos() * 0.6662f));
    float stride = STRIDE_LIFT * Mth.clamp(ctx.walkAmt(), 0f, 1f) * swing * swing * (1f - j.prone);
    float pitch = stride - PRONE_DROOP * j.prone;
    if (Math.abs(pitch) > 0.01f) m.rotateX(pitch * Mth.DEG_TO_RAD);
  }

  // ── Internals ──────────────────────────────────────────────────────────────

  /** Integrates the spring tether toward the rest offset under the anchor's
   *  acceleration, drag and gravity, in sub-steps; the offset is kept within
   *  reach of rest and at the segment's length. */
  private static void step(Joint j, CosmeticDef.PhysicsDef phys, double rx, double ry,
      double rz, double anchorAx, double anchorAy, double anchorAz, double hl, double limit,
      float dt) {
    // Shorter segments get stiffer springs. Example: hl 0.125 doubles the stiffness; below 0.05
    // the scale stops at 5x.
    double stiffness = phys.stiffness() * Math.pow(phys.falloff(), phys.depth())
        * (REFERENCE_LENGTH / Math.max(MIN_LENGTH, hl));
    // Example: dt 0.5 gives n = 3 and h of about 0.167.
    int n = Math.max(1, Mth.ceil(dt / MAX_STEP));
    double h = (double) dt / n;
    // Exact damping factor for one sub-step.
    double keep = Math.pow(Mth.clamp(phys.damping(), 0f, 1f), h);
    double vert = Mth.clamp(phys.vertical(), 0.05f, 1f);
    // A smaller vertical value makes the vertical spring stiffer; the clamp caps it at 20x.
    double stiffnessY = stiffness / vert;
    double inertia = INERTIA * Math.pow(INERTIA_FALLOFF, phys.depth());

    // Drag saturates with speed.
    double speed = Math.sqrt(j.vx * j.vx + j.vy * j.vy + j.vz * j.vz);
    // Drag follows the smoothed anchor velocity, not the tip's own speed. At speed 0.8 it is
    // halved.
    double drag = speed < 1.0e-5 ? 0.0 : phys.drag() / (1.0 + speed / AIR_SATURATION);
    // Largest allowed distance of the tip from its rest offset.
    double reach = 2.0 * hl * Math.sin(Math.min(Math.PI * 0.5, limit * WINDUP) * 0.5);
    for (int i = 0; i < n; i++) {
      j.ux += ((rx - j.ox) * stiffness - anchorAx * inertia - j.vx * drag) * h;
      j.uy += ((ry - j.oy) * stiffnessY - anchorAy * inertia - j.vy * drag * vert
          - phys.gravity()) * h;
      j.uz += ((rz - j.oz) * stiffness - anchorAz * inertia - j.vz * drag) * h;
      j.ux *= keep;
      j.uy *= keep;
      j.uz *= keep;
      j.ox += j.ux * h;
      j.oy += j.uy * h;
      j.oz += j.uz * h;
      double dx = j.ox - rx, dy = j.oy - ry, dz = j.oz - rz;
      double off = Math.sqrt(dx * dx + dy * dy + dz * dz);
      if (off > reach && off > 1.0e-9) {
        double s = reach / off;
        j.ox = rx + dx * s;
        j.oy = ry + dy * s;
        j.oz = rz + dz * s;
        // Halving the velocity at the rim keeps the tip from bouncing against it.
        j.ux *= 0.5;
        j.uy *= 0.5;
        j.uz *= 0.5;
      }
      // Keep the segment length.
      double d = Math.sqrt(j.ox * j.ox + j.oy * j.oy + j.oz * j.oz);
      if (d < 1.0e-6) {
        j.ox = rx;
        j.oy = ry;
        j.oz = rz;
      } else {
        double s = hl / d;
        j.ox *= s;
        j.oy *= s;
        j.oz *= s;
      }
    }
  }

  /** Puts the tether at rest and re-anchors it. */
  private static void reset(Joint j, double px, double py, double pz, double rx, double ry,
      double rz, float t) {
    j.ox = rx;
    j.oy = ry;
    j.oz = rz;
    j.ux = 0.0;
    j.uy = 0.0;
    j.uz = 0.0;
    j.px = px;
    j.py = py;
    j.pz = pz;
    j.vx = 0.0;
    j.vy = 0.0;
    j.vz = 0.0;
    j.t = t;
  }

  // ── Keep-out ───────────────────────────────────────────────────────────────

  /** If the swing added between {@code pre} and {@code m} pushes the part's
   *  tip into the body while its unswung pose was clear, scales the swing
   *  back to just before contact. */
  public static void keepOutOfBody(Matrix4f pre, Matrix4f m, CosmeticDef.PartDef part,
      Matrix4f bodyInverse, boolean legs) {
    float[] tip = restTip(part);
    if (tip == null) return;
    Vector3f[] probes = {
        new Vector3f(tip[0] * PX, tip[1] * PX, tip[2] * PX),
        new Vector3f(tip[0] * PX * 0.5f, tip[1] * PX * 0.5f, tip[2] * PX * 0.5f)};
    Matrix4f toBody = new Matrix4f(bodyInverse).mul(pre);
    // A pose that already overlaps the body is left alone, since no fraction of the swing could
    // clear it.
    if (inside(toBody, probes, legs)) return;
    // The swing is taken as the rotation that carries pre to m, with any scale ignored.
    Quaternionf turn = new Matrix4f(pre).invert().mul(m).getNormalizedRotation(new Quaternionf());
    if (!inside(new Matrix4f(toBody).rotate(turn), probes, legs)) return;
    // Bisect the largest fraction of the swing that stays clear.
    Quaternionf identity = new Quaternionf();
    float lo = 0f;
    float hi = 1f;
    // Seven halvings give a resolution of 1/128 of the swing. lo always stays a clear fraction.
    for (int i = 0; i < 7; i++) {
      float mid = (lo + hi) * 0.5f;
      if (inside(new Matrix4f(toBody).rotate(new Quaternionf(identity).slerp(turn, mid)),
          probes, legs)) {
        hi = mid;
      } else {
        lo = mid;
      }
    }
    // m is rebuilt from pre, so anything but the rotation that m added after pre is discarded.
    m.set(pre).rotate(new Quaternionf(identity).slerp(turn, lo));
  }

  private static boolean inside(Matrix4f toBody, Vector3f[] probes, boolean legs) {
    for (Vector3f probe : probes) {
      Vector3f p = toBody.transformPosition(new Vector3f(probe));
      for (int b = 0; b < BODY_BOXES.length; b++) {
        if (b != 2 || legs) {
          float[] box = BODY_BOXES[b];
          // The bounds are strict, so a point lying on a box face counts as outside.
          if (p.x > box[0] * PX && p.x < box[3] * PX && p.y > box[1] * PX
              && p.y < box[4] * PX && p.z > box[2] * PX && p.z < box[5] * PX) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** The part's rest tip relative to its pivot, in pixels: the pivot of the
   *  first physics child at a different pivot, else twice the offset to the
   *  part's first box center. Null when there is nothing to swing. */
  private static float[] restTip(CosmeticDef.PartDef part) {
    float[] pivot = part.pivot();
    for (CosmeticDef.PartDef child : part.children()) {
      // A child at the same pivot would give a zero-length tip, so it is skipped.
      if (child.physics() != null && !same(child.pivot(), pivot)) {
        return new float[]{child.pivot()[0] - pivot[0], child.pivot()[1] - pivot[1],
            child.pivot()[2] - pivot[2]};
      }
    }
    float[] center = center(part, 0);
    if (center == null) return null;
    // Doubling reaches roughly the far end of the box. Example: pivot 0 and center (0,-4,0) give a
    // tip at (0,-8,0).
    float dx = (center[0] - pivot[0]) * 2f;
    float dy = (center[1] - pivot[1]) * 2f;
    float dz = (center[2] - pivot[2]) * 2f;
    if (dx * dx + dy * dy + dz * dz < 0.01f) return null;
    return new float[]{dx, dy, dz};
  }

  /** Center of the part's box, or of the first descendant box found. */
  private static float[] center(CosmeticDef.PartDef part, int depth) {
    if (part.from() != null && part.to() != null) {
      return new float[]{(part.from()[0] + part.to()[0]) * 0.5f,
          (part.from()[1] + part.to()[1]) * 0.5f, (part.from()[2] + part.to()[2]) * 0.5f};
    }
    if (depth > 4) return null;
    for (CosmeticDef.PartDef child : part.children()) {
      float[] c = center(child, depth + 1);
      if (c != null) return c;
    }
    return null;
  }

  private static boolean same(float[] a, float[] b) {
    return Math.abs(a[0] - b[0]) < 0.0001f && Math.abs(a[1] - b[1]) < 0.0001f
        && Math.abs(a[2] - b[2]) < 0.0001f;
  }

  /** Drops bodies not rendered for a while; runs at most once per expiry window. */
  private static void sweep(long now) {
    // The sweep is throttled. lastSweep starts at 0, so the first call always sweeps.
    if (now - lastSweep < EXPIRE_MS) return;
    lastSweep = now;
    Iterator<Map.Entry<Long, Body>> it = BODIES.entrySet().iterator();
    while (it.hasNext()) {
      if (now - it.next().getValue().seen > EXPIRE_MS) it.remove();
    }
  }
}
