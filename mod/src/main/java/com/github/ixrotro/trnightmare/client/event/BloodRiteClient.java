/*
 * Tracks client-side Blood Rite effects added by handle from BloodRiteFxPacket messages and draws
 * them each frame at the after-particles stage. handle routes each packet by kind into one of
 * several stores, stamped with the level's game time: per-entity maps for puppets, pacts, crowns
 * and marks, an orb map keyed by seed, or a list of one-shot bursts. onClientTick only simulates
 * orbs, stepping them through BloodRite.orbStep. The render handler prunes expired entries,
 * resolves entity ids to current positions, queues every effect in one VFXHelper.Layers batch,
 * then draws health text for marked entities into the same buffers. markColor reads the same mark
 * map, so the body tint ends when the sigil does.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.blood.BloodRite;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.BloodRiteFxPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client visuals for Blood Rite: puppet strings from the caster's hand to a
 * rigged foe, pact tethers, crowns, blood-orb flights and absorptions, thorn
 * bursts, puppet snaps, and the hemomancer's mark — its sigil and a health
 * readout over the marked head, plus a body tint via {@link #markColor}.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class BloodRiteClient {
  private BloodRiteClient() {
  }

  /** Crimson the mark tints its bearer's body with. */
  private static final int MARK_RGB = 0xC8142A;

  /**
   * Pairs a packet with the game tick it arrived; each effect's age is measured from born.
   */
  private record Timed(BloodRiteFxPacket packet, long born) {
  }

  private static final List<Timed> BURSTS = new ArrayList<>();
  /**
   * Puppets and marks are keyed by target id, pacts and crowns by caster id, so a later packet for
   * the same entity replaces the earlier one.
   */
  private static final Map<Integer, Timed> PUPPETS = new HashMap<>();
  private static final Map<Integer, Timed> PACTS = new HashMap<>();
  private static final Map<Integer, Timed> CROWNS = new HashMap<>();

  /** A blood orb in flight; its position is stepped client-side each tick. */
  private static final class Orb {
    final int casterId;
    /**
     * Copied from the packet duration and passed to orbStep each tick; the orb cannot be dropped
     * as arrived until its age exceeds it.
     */
    final int hover;
    final long seed;
    final long born;
    /**
     * pos is this tick's position and prev the previous one, so the renderer can interpolate
     * between them by the partial tick.
     */
    Vec3 pos;
    Vec3 prev;
    Vec3 vel;
    int age;

    Orb(BloodRiteFxPacket packet, long born) {
      this.casterId = packet.casterId();
      this.hover = packet.duration();
      this.seed = packet.seed();
      this.born = born;
      this.pos = packet.start();
      this.prev = packet.start();
      // The packet's end vector seeds the velocity rather than naming a destination; orbStep
      // replaces it every tick.
      this.vel = packet.end();
    }
  }

  /**
   * Keyed by packet seed, which is how kind 8 finds and removes one particular orb.
   */
  private static final Map<Long, Orb> ORBS = new HashMap<>();
  private static final Map<Integer, Timed> MARKS = new HashMap<>();

  public static void handle(BloodRiteFxPacket packet) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      return;
    }
    long now = level.getGameTime();
    Timed timed = new Timed(packet, now);
    switch (packet.kind()) {
      // Kind 1 starts strings on a target; kind 2 ends them and queues a snap burst.
      case 1 -> PUPPETS.put(packet.targetId(), timed);
      case 2 -> {
        PUPPETS.remove(packet.targetId());
        BURSTS.add(timed);
      }
      case 3 -> PACTS.put(packet.casterId(), timed);
      case 4 -> PACTS.remove(packet.casterId());
      case 5 -> CROWNS.put(packet.casterId(), timed);
      case 6 -> CROWNS.remove(packet.casterId());
      case 7 -> ORBS.put(packet.seed(), new Orb(packet, now));
      case 8 -> {
        ORBS.remove(packet.seed());
        // Kind 8 removes the orb and queues an absorb burst only when value is positive.
        if (packet.value() > 0) {
          BURSTS.add(timed);
        }
      }
      case 9 -> MARKS.put(packet.targetId(), timed);
      case 10 -> MARKS.remove(packet.targetId());
      // Any other kind, including 0, becomes a one-shot burst; the renderer draws kinds 0, 2 and
      // 8, and life sets each burst's lifetime.
      default -> BURSTS.add(timed);
    }
  }

  /**
   * Tint for {@code entity}'s model: {@link #MARK_RGB} while it bears an
   * unexpired mark on the client, otherwise -1.
   */
  public static int markColor(Entity entity) {
    // Returns early and cheaply when no marks exist or when called for a server-side entity.
    if (MARKS.isEmpty() || !entity.level().isClientSide()) {
      return -1;
    }
    Timed mark = MARKS.get(entity.getId());
    if (mark == null) {
      return -1;
    }
    ClientLevel level = Minecraft.getInstance().level;
    // Uses the same strict comparison as the render pruning: with born 100 and duration 60, the
    // tint holds through tick 160 and ends at 161.
    if (level == null || level.getGameTime() - mark.born() > mark.packet().duration()) {
      return -1;
    }
    return MARK_RGB;
  }

  private static void clear() {
    BURSTS.clear();
    PUPPETS.clear();
    PACTS.clear();
    CROWNS.clear();
    ORBS.clear();
    MARKS.clear();
  }

  private static boolean empty() {
    return BURSTS.isEmpty() && PUPPETS.isEmpty() && PACTS.isEmpty() && CROWNS.isEmpty() && ORBS.isEmpty()
        && MARKS.isEmpty();
  }

  @SubscribeEvent
  public static void onClientTick(ClientTickEvent.Post event) {
    ClientLevel level = Minecraft.getInstance().level;
    if (level == null) {
      if (!empty()) {
        clear();
      }
      return;
    }
    // Only orbs need per-tick simulation; the other effects are aged from their timestamps at
    // render time.
    if (ORBS.isEmpty()) {
      return;
    }
    // Step each orb toward its caster via BloodRite.orbStep.
    ORBS.values().removeIf(orb -> {
      Entity caster = level.getEntity(orb.casterId);
      // An orb whose caster is no longer loaded is dropped at once; 400 ticks is a hard cap.
      if (caster == null || orb.age > 400) {
        return true;
      }
      Vec3 goal = caster.getBoundingBox().getCenter();
      // prev must be saved before pos moves so that interpolation spans exactly this tick's step.
      orb.prev = orb.pos;
      orb.vel = BloodRite.orbStep(orb.pos, orb.vel, goal, orb.age, orb.hover);
      orb.pos = orb.pos.add(orb.vel);
      orb.age++;
      // Drop the orb once it has hovered long enough and reached its caster;
      // the age cap above catches one that never settles.
      return orb.age > orb.hover && orb.pos.distanceToSqr(goal) < 0.5;
    });
  }

  /**
   * Burst lifetime in ticks: 14 for puppet snaps, 12 for orb absorptions, 24 for everything else;
   * the renderer keeps each burst one tick past it.
   */
  private static float life(BloodRiteFxPacket packet) {
    return switch (packet.kind()) {
      case 2 -> 14f;
      case 8 -> 12f;
      default -> 24f;
    };
  }

  private static Vec3 chest(Entity entity, float partial) {
    return entity.getPosition(partial).add(0.0, entity.getBbHeight() * 0.62, 0.0);
  }

  private static Vec3 flatRight(Vec3 look) {
    // Horizontal vector at a right angle to look, so look (0,0,1) gives (-1,0,0); a straight up or
    // down look has no horizontal part and falls back to +x.
    Vec3 right = new Vec3(-look.z, 0.0, look.x);
    return right.lengthSqr() < 1.0E-6 ? new Vec3(1.0, 0.0, 0.0) : right.normalize();
  }

  /**
   * Hand anchor for a tether from the caster. In first person the anchor sits
   * further forward and higher than the third-person hand offset.
   */
  private static Vec3 hand(Minecraft mc, Entity caster, float partial) {
    Vec3 look = caster.getViewVector(partial);
    Vec3 right = flatRight(look);
    Vec3 eye = caster.getEyePosition(partial);
    // The first-person offset applies only when the caster is the camera entity; every other view
    // uses the third-person offset.
    boolean firstPerson = caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
    if (firstPerson) {
      return eye.add(look.scale(0.9)).add(right.scale(0.38)).subtract(0.0, 0.32, 0.0);
    }
    return eye.add(look.scale(0.45)).add(right.scale(0.36)).subtract(0.0, 0.55, 0.0);
  }

  /** Five puppet anchors along the rigged body: L foot, L hand, head, R hand, R foot. */
  private static Vec3[] limbs(Entity target, Vec3 right, float partial) {
    Vec3 feet = target.getPosition(partial);
    // Size is floored at 0.01 so a zero-size box still gives separate anchors. Width 0.6 and
    // height 1.8 put the hands 0.372 to each side at height 1.116, the head at 1.71, and the feet
    // 0.192 out at height 0.216.
    double w = Math.max(0.01, target.getBbWidth());
    double h = Math.max(0.01, target.getBbHeight());
    return new Vec3[] {
        feet.add(right.scale(-w * 0.32)).add(0.0, h * 0.12, 0.0),
        feet.add(right.scale(-w * 0.62)).add(0.0, h * 0.62, 0.0),
        feet.add(0.0, h * 0.95, 0.0),
        feet.add(right.scale(w * 0.62)).add(0.0, h * 0.62, 0.0),
        feet.add(right.scale(w * 0.32)).add(0.0, h * 0.12, 0.0) };
  }

  @SubscribeEvent
  public static void onRenderLevelStage(RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      return;
    }
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null) {
      // Clears state here too, so nothing from an unloaded level is drawn before the next tick
      // clears it.
      clear();
      return;
    }
    if (empty()) {
      return;
    }
    long now = level.getGameTime();
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    Vec3 cam = event.getCamera().getPosition();
    Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
    VFXHelper.Layers layers = new VFXHelper.Layers();

    // Puppet strings: hand to all five rigged anchors.
    PUPPETS.values().removeIf(t -> now - t.born() > t.packet().duration() + 2 || now < t.born());
    for (Map.Entry<Integer, Timed> entry : PUPPETS.entrySet()) {
      BloodRiteFxPacket p = entry.getValue().packet();
      Entity caster = level.getEntity(p.casterId());
      Entity target = level.getEntity(entry.getKey());
      if (caster == null || target == null) {
        continue;
      }
      Vec3 handAt = hand(mc, caster, partial);
      // The side vector is taken across the caster-to-target direction, so the limb anchors spread
      // perpendicular to the line of the strings.
      Vec3 right = flatRight(target.getPosition(partial).subtract(caster.getPosition(partial)));
      float age = (now - entry.getValue().born()) + partial;
      VFXHelper.Firing.bloodRitePuppetStrings(layers, world, cam, handAt, right,
          limbs(target, right, partial), age, p.duration(), p.seed());
    }

    // Pacts: a tether between the two bound.
    PACTS.values().removeIf(t -> now - t.born() > t.packet().duration() + 2 || now < t.born());
    for (Timed pact : PACTS.values()) {
      BloodRiteFxPacket p = pact.packet();
      Entity a = level.getEntity(p.casterId());
      Entity b = level.getEntity(p.targetId());
      if (a == null || b == null) {
        continue;
      }
      float age = (now - pact.born()) + partial;
      VFXHelper.Firing.bloodRitePactTether(layers, world, cam, chest(a, partial), chest(b, partial),
          age, p.duration(), p.seed());
    }

    // Crowns at the caster's head.
    CROWNS.values().removeIf(t -> now - t.born() > t.packet().duration() + 2 || now < t.born());
    for (Timed crown : CROWNS.values()) {
      BloodRiteFxPacket p = crown.packet();
      Entity caster = level.getEntity(p.casterId());
      if (caster == null) {
        continue;
      }
      Vec3 head = caster.getPosition(partial).add(0.0, caster.getBbHeight(), 0.0);
      float age = (now - crown.born()) + partial;
      // Dividing width by 0.6 gives 1 for a 0.6-wide caster and scales the crown in proportion for
      // wider or narrower ones.
      VFXHelper.Firing.bloodRiteCrown(layers, world, cam, head, caster.getBbWidth() / 0.6f, age,
          p.duration(), p.seed());
    }

    // Blood orbs in flight, with a trail behind them.
    for (Orb orb : ORBS.values()) {
      // Interpolating between the last two simulated positions smooths motion within a tick; the
      // trail start lies two ticks of velocity behind.
      Vec3 pos = orb.prev.lerp(orb.pos, partial);
      Vec3 trail = pos.subtract(orb.vel.scale(2.0));
      VFXHelper.Firing.bloodRiteOrb(layers, world, cam, pos, trail, orb.age + partial, orb.seed);
    }

    // The hemomancer's mark: the sigil above the marked head (the body tint
    // comes from markColor).
    MARKS.values().removeIf(t -> now - t.born() > t.packet().duration() || now < t.born());
    List<LivingEntity> marked = new ArrayList<>();
    for (Map.Entry<Integer, Timed> entry : MARKS.entrySet()) {
      Entity target = level.getEntity(entry.getKey());
      if (!(target instanceof LivingEntity living) || !living.isAlive()) {
        continue;
      }
      Timed t = entry.getValue();
      float age = (now - t.born()) + partial;
      Vec3 top = living.getPosition(partial).add(0.0, living.getBbHeight() + 0.75, 0.0);
      // Remaining life, duration minus age, is passed along and shrinks toward zero as the mark
      // nears expiry.
      VFXHelper.Firing.bloodRiteMarkSigil(layers, world, cam, top, age,
          t.packet().duration() - age, t.packet().seed());
      // Collected for the health text drawn after the effect batch; dead or non-living entities
      // get neither sigil nor text.
      marked.add(living);
    }

    // The burst moments: thorn surges, puppet snaps, orb absorptions.
    BURSTS.removeIf(t -> now - t.born() > life(t.packet()) + 1 || now < t.born());
    for (Timed burst : BURSTS) {
      BloodRiteFxPacket p = burst.packet();
      float age = (now - burst.born()) + partial;
      switch (p.kind()) {
        case 0 -> {
          Entity target = level.getEntity(p.targetId());
          Vec3 feet = target != null ? target.getPosition(partial) : p.start();
          // The end vector's x and y are reused as two scalar parameters, and value is rounded to
          // an integer argument. Thorns follow the target's feet while it is loaded, otherwise
          // they sit at the packet start.
          VFXHelper.Firing.bloodRiteThorns(layers, world, cam, feet, (float) p.end().x, (float) p.end().y,
              age, Math.round(p.value()), p.seed());
        }
        case 2 ->
          VFXHelper.Firing.bloodRitePuppetSnap(layers, world, cam, p.start().add(0.0, 1.0, 0.0), age, p.seed());
        case 8 -> {
          Entity caster = level.getEntity(p.casterId());
          // The absorption follows the caster at 55% of its height, and otherwise uses the packet
          // start.
          Vec3 at = caster != null ? caster.getPosition(partial).add(0.0, caster.getBbHeight() * 0.55, 0.0) : p.start();
          VFXHelper.Firing.bloodRiteOrbAbsorb(layers, world, cam, at, age, p.seed());
        }
        default -> {
        }
      }
    }

    // The same buffers are reused for the health text below.
    var buffers = VFXHelper.Layers.levelBuffers();
    layers.emit(buffers, world);
    VFXHelper.Layers.endBatch(buffers);

    // Health as "x / max" in red above each marked entity other than the
    // camera entity, drawn through walls.
    if (!marked.isEmpty()) {
      Font font = mc.font;
      for (LivingEntity living : marked) {
        // The viewer gets no readout of their own health when marked.
        if (living == mc.getCameraEntity()) {
          continue;
        }
        Vec3 top = living.getPosition(partial).add(0.0, living.getBbHeight() + 0.35, 0.0);
        PoseStack pose = new PoseStack();
        pose.translate(top.x - cam.x, top.y - cam.y, top.z - cam.z);
        pose.mulPose(event.getCamera().rotation());
        // Scale grows with the square root of distance once that term passes 1: at distance 16,
        // sqrt 4 times 0.35 gives 1.4 and a scale of 0.035, while within about 8.2 blocks it stays
        // 0.025. The negative y scale flips the font's downward y axis.
        float scale = 0.025f * (float) Math.max(1.0, Math.sqrt(top.distanceTo(cam)) * 0.35);
        pose.scale(scale, -scale, scale);
        Component text = Component.literal(String.format(
            Locale.ROOT, "%.0f / %.0f", living.getHealth(), living.getMaxHealth()))
            .withStyle(ChatFormatting.RED);
        float x = -font.width(text) / 2f;
        // Centred text with a translucent backdrop, at full brightness.
        font.drawInBatch(text, x, 0f, 0xFFFFFFFF, false, pose.last().pose(), buffers,
            Font.DisplayMode.SEE_THROUGH, 0x50140205, 0xF000F0);
      }
      // The text was queued after the effect batch ended, so the buffers must be flushed again for
      // it to draw.
      buffers.endBatch();
    }
  }
}
