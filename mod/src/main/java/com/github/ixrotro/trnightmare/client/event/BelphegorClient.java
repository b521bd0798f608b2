/*
 * Keeps short-lived client state for Belphegor effects: handle adds it from incoming
 * BelphegorFxPacket messages, and onClientTick prunes it each tick. handle stamps each entry with
 * the level's game time. onClientTick drops an entry once its fixed lifetime passes or when the
 * clock reads earlier than its stamp, and clears everything when no level is loaded. onRenderLevel
 * runs at the after-particles stage and re-resolves entity ids each frame, so effects follow
 * moving entities and fall back to positions captured on arrival. It gathers all draws into one
 * VFXHelper.Layers and emits them in a single batch.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.BelphegorFxPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client visuals for Belphegor: the Drowsy Pips hovering over marked targets,
 * the phantasmal wisp streaking to its source, the fallen strike crescent,
 * and the Eternal Sleep execution.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BelphegorClient {
  private BelphegorClient() {
  }

  /**
   * Ticks over which pips fade after their until tick; used both for the alpha ramp and as extra
   * lifetime in onClientTick.
   */
  private static final float PIP_FADE_TICKS = 10.0f;

  /**
   * until is the game tick the mark ends; changedAt is the tick the current stack count first
   * appeared, and it drives the pip animation age.
   */
  private record Pips(int stacks, long until, long changedAt) {
  }

  /**
   * Keyed by target entity id, so each entity has at most one pip set and a new packet replaces
   * the old one.
   */
  private static final Map<Integer, Pips> PIPS = new HashMap<>();

  private record Wisp(int targetId, int sourceId, Vec3 from, Vec3 to, long born) {
  }

  private static final List<Wisp> WISPS = new ArrayList<>();

  private record Strike(int targetId, Vec3 center, float size, long born) {
  }

  private static final List<Strike> STRIKES = new ArrayList<>();

  private record Execution(Vec3 feet, float height, long born, long seed) {
  }

  private static final List<Execution> EXECUTIONS = new ArrayList<>();

  /**
   * Interpolated position raised to 60% of the bounding-box height; a 1.8-tall entity gives a
   * point 1.08 above its feet.
   */
  private static Vec3 chest(Entity entity, float partial) {
    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.6, 0.0);
  }

  public static void handle(BelphegorFxPacket packet) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      return;
    }
    long now = level.getGameTime();
    Entity target = level.getEntity(packet.targetId());
    Entity source = level.getEntity(packet.sourceId());
    switch (packet.kind()) {
      // Kind 0 spawns a wisp from target to source when both are loaded, then sets or clears the
      // target's pips from the stack count.
      case 0 -> {
        if (target != null && source != null) {
          WISPS.add(new Wisp(packet.targetId(), packet.sourceId(), chest(target, 1f), chest(source, 1f), now));
        }
        if (packet.stacks() <= 0) {
          PIPS.remove(packet.targetId());
        } else {
          Pips old = PIPS.get(packet.targetId());
          // Keeps the old changedAt when the count is unchanged, so a refresh does not restart the
          // animation: 2 stacks set at tick 100 and refreshed with 2 at tick 140 keep changedAt
          // 100, but 3 stacks at 140 reset it to 140.
          long changedAt = old != null && old.stacks() == packet.stacks() ? old.changedAt() : now;
          // The duration is floored at 1, so a zero or negative duration still shows the pips for
          // one tick before they fade.
          PIPS.put(packet.targetId(), new Pips(packet.stacks(), now + Math.max(1, packet.duration()), changedAt));
        }
      }
      case 1 -> {
        if (target != null) {
          STRIKES.add(new Strike(packet.targetId(), chest(target, 1f), target.getBbHeight(), now));
        }
      }
      // Kind 2 places the execution at the target's feet and uses the target id as seed. It
      // removes the pips even when the target is not loaded; unknown kinds are ignored.
      case 2 -> {
        if (target != null) {
          EXECUTIONS.add(new Execution(target.position(), target.getBbHeight(), now, packet.targetId()));
        }
        PIPS.remove(packet.targetId());
      }
      default -> {
      }
    }
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      PIPS.clear();
      WISPS.clear();
      STRIKES.clear();
      EXECUTIONS.clear();
    } else {
      long now = level.getGameTime();
      // Pips live until until + PIP_FADE_TICKS; entries stamped later than the current clock, as
      // after game time moves back, are dropped too.
      PIPS.entrySet().removeIf(e -> now > e.getValue().until() + PIP_FADE_TICKS || now < e.getValue().changedAt());
      // Fixed lifetimes in ticks: wisps 16, strikes 12, executions 44.
      WISPS.removeIf(w -> now - w.born() > 16.0f || now < w.born());
      STRIKES.removeIf(s -> now - s.born() > 12.0f || now < s.born());
      EXECUTIONS.removeIf(x -> now - x.born() > 44.0f || now < x.born());
    }
  }

  @SubscribeEvent
  public static void onRenderLevel(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      return;
    }
    // Skips all setup when there is nothing to draw.
    if (PIPS.isEmpty() && WISPS.isEmpty() && STRIKES.isEmpty() && EXECUTIONS.isEmpty()) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null) {
      return;
    }
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    long tick = level.getGameTime();
    float now = tick + partial;
    Vec3 cam = event.getCamera().getPosition();
    // Translating by the negated camera position lets the helpers take world coordinates while the
    // vertices end up camera-relative.
    Matrix4f m = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
    VFXHelper.Layers layers = new VFXHelper.Layers();

    // Phantasmal wisps: streak target -> source, following the tracked target.
    for (Wisp wisp : WISPS) {
      Entity target = level.getEntity(wisp.targetId());
      Entity source = level.getEntity(wisp.sourceId());
      // Endpoints follow the live entities and fall back to the chest points captured when the
      // packet arrived; a dead target also falls back.
      Vec3 from = target != null && target.isAlive() ? chest(target, partial) : wisp.from();
      Vec3 to = source != null ? chest(source, partial) : wisp.to();
      // The seed mixes birth tick and target id, so born 1000 on target 5 gives 31005. Separate
      // wisps get different randomness, while one wisp stays stable from frame to frame.
      VFXHelper.Firing.phantasmalWisp(layers, null, cam, from, to, (tick - wisp.born()) + partial,
          wisp.born() * 31L + wisp.targetId());
    }

    // Drowsy Pips above the target's head, fading out after they expire.
    for (Map.Entry<Integer, Pips> entry : PIPS.entrySet()) {
      Entity target = level.getEntity(entry.getKey());
      if (target == null || !target.isAlive()) {
        continue;
      }
      Pips pips = entry.getValue();
      // Before until, the ratio is negative and clamps to full alpha; after it, alpha falls
      // linearly, so 5 ticks past until gives 0.5 and 10 gives 0.
      float alpha = 1f - Math.max(0f,
          Math.min(1f, ((tick - pips.until()) + partial) / PIP_FADE_TICKS));
      Vec3 head = target.getPosition(partial).add(0.0, target.getBbHeight() + 0.45, 0.0);
      VFXHelper.Firing.drowsyPips(layers, null, cam, head, pips.stacks(), now,
          (tick - pips.changedAt()) + partial, alpha);
    }

    // Fallen strike crescents around the struck target.
    for (Strike strike : STRIKES) {
      Entity target = level.getEntity(strike.targetId());
      Vec3 center = target != null && target.isAlive() ? chest(target, partial) : strike.center();
      VFXHelper.Firing.fallenStrikeCrescent(layers, null, cam, center,
          (tick - strike.born()) + partial, strike.size(), strike.born() * 17L + strike.targetId());
    }

    // Eternal Sleep at the feet of the executed target.
    for (Execution execution : EXECUTIONS) {
      VFXHelper.Firing.eternalSleep(layers, null, cam, execution.feet(), execution.height(),
          (tick - execution.born()) + partial, execution.seed());
    }

    // All four effect kinds are emitted together, and the batch is ended right away so they draw
    // in this stage.
    var buffers = VFXHelper.Layers.levelBuffers();
    layers.emit(buffers, m);
    VFXHelper.Layers.endBatch(buffers);
  }
}
