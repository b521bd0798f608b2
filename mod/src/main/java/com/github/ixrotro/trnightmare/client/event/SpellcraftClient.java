package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.screen.SpellcraftScreen;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellDesign;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm;
import com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftHooks;
import com.github.ixrotro.trnightmare.network.play2client.SpellcraftFxPayload;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Everything the Spellcraft feature draws, on the client.
 *
 * <p>Draws the charge around every chanting caster, the effects the server sends as packets, the
 * sustained techniques that follow their caster, the spell entities in the level, the glyph icons
 * shown on skill entries and the designer's preview.
 *
 * <p>A {@code CHANTS} entry expires once its caster stops sending chant packets, and every timed
 * effect expires after its own duration.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class SpellcraftClient {

  /** The four ways a spell can be previewed. */
  public static final int PREVIEW_CAST = 0;
  public static final int PREVIEW_IMPACT = 1;
  public static final int PREVIEW_CHANT = 2;
  public static final int PREVIEW_SEQUENCE = 3;

  /** Length of the charge phase and of the whole loop in the sequence preview, in ticks. */
  private static final float SEQUENCE_CHANT = 44f, SEQUENCE_LENGTH = 120f;

  // A chant stays drawn this many ticks after its last packet.
  private static final int CHANT_LINGER = 6;

  /**
   * Preview tilt in degrees: a grounded design is tilted forward 35 degrees, anything else 20. The
   * chant preview stays upright.
   */
  private static final float FIELD_TILT = 35f, PREVIEW_TILT = 20f;

  /** Per-caster chant. */
  private record Chant(float progress, long ping, VFXHelper.SpellLook look, long[] glyph,
      boolean awakened) {}

  /**
   * One received effect: its payload, the game tick it arrived (age counts from here), and the
   * resolved look.
   */
  private record Timed(SpellcraftFxPayload packet, long born, VFXHelper.SpellLook look) {}

  /** One sustained technique draw: the resolved look and the design's stored shape style. */
  public record Sustained(VFXHelper.SpellLook look, int design) {}

  /**
   * The sustained technique of {@code kind} currently bound to this caster, or {@code null}. The
   * shape style is read from the packet's look tag.
   */
  @Nullable
  public static Sustained sustained(int casterId, int kind) {
    // Packs caster and kind into one long: the caster id moves up 8 bits and the kind fills the
    // low byte. Caster 5 with kind 13 gives 5 × 256 + 13 = 1293. The key in handle() must be built
    // the same way or lookups miss.
    Timed fx = SUSTAINED.get((long) casterId << 8 | kind);
    return fx == null ? null : new Sustained(fx.look(), fx.packet().look().getInt("shape_style"));
  }

  // Client-side implementations of the Spellcraft hooks.
  static {
    SpellcraftHooks.setLocalDesign(skill -> {
      net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
      // Returns null off the client thread or with no local player, so callers must accept null.
      if (mc.player == null || !mc.isSameThread()) return null;
      return io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(mc.player)
          .getSkill(skill).map(inst -> inst.getTag() == null ? null
              : inst.getTag().getCompound("spellcraft_design"))
          .orElse(null);
    });
    // A detail icon drawn from the design's glyph.
    SpellcraftHooks.setGlyphIcon(SpellcraftClient::glyphIcon);
    SpellcraftHooks.setLocalData(SpellcraftScreen::localData);
  }

  private static final java.util.Map<String, net.minecraft.resources.ResourceLocation> ICONS = new java.util.HashMap<>();

  /**
   * The glyph as a 16x16 detail icon.
   * <p>
   * Keyed by the glyph AND the element's two colours, because the icon is baked into a texture.
   */
  @Nullable
  private static net.minecraft.resources.ResourceLocation glyphIcon(net.minecraft.nbt.CompoundTag design) {
    long[] glyph = com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.load(design);
    // The texture is registered with the texture manager below, so it is only built on the render
    // thread; other threads get null.
    if (com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.isEmpty(glyph)
        || !RenderSystem.isOnRenderThread()) return null;
    com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual v =
        com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual.load(
            design.getCompound("visual"), com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement
                .byId(design.getString("element"),
                    com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement.FLAME));
    // Every input that changes the baked pixels must be in this key. Otherwise two designs that
    // differ only in colour would share one texture.
    String key = Long.toHexString(glyph[0]) + "_" + Long.toHexString(glyph[1]) + "_"
        + Long.toHexString(glyph[2]) + "_" + Long.toHexString(glyph[3]) + "_"
        + Integer.toHexString(v.primary()) + "_" + Integer.toHexString(v.secondary());
    net.minecraft.resources.ResourceLocation cached = ICONS.get(key);
    if (cached != null) return cached;
    com.mojang.blaze3d.platform.NativeImage image = new com.mojang.blaze3d.platform.NativeImage(16, 16, true);
    // The outline is a darkened shade of the primary colour.
    int edge = VFXHelper.Colors.shade(v.primary(), -0.55f);
    for (int y = 0; y < 16; y++) {
      for (int x = 0; x < 16; x++) {
        int argb = 0;
        if (com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.get(glyph, x, y)) {
          // Vertical gradient from the secondary colour at the top to the primary at the bottom.
          int t = VFXHelper.Colors.lerpRgb(y / 15f, v.secondary(), v.primary());
          argb = 0xFF000000 | t;
        } else if (com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.get(glyph, x - 1, y)
            || com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.get(glyph, x + 1, y)
            || com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.get(glyph, x, y - 1)
            || com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.get(glyph, x, y + 1)) {
          // Off-glyph pixels beside a glyph pixel form a slightly translucent outline.
          argb = 0xE0000000 | edge;
        }
        // ARGB to the image's ABGR layout: swap red and blue.
        image.setPixelRGBA(x, y, argb & ~0xFF00FF | (argb >> 16) & 0xFF | (argb & 0xFF) << 16);
      }
    }
    // The id is numbered by the cache size. Entries are only added within a session, and all icons
    // are released when the cache is cleared, so each new key gets a path no live icon uses.
    net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(
        "trnightmare", "spellglyph/" + ICONS.size());
    net.minecraft.client.Minecraft.getInstance().getTextureManager()
        .register(id, new net.minecraft.client.renderer.texture.DynamicTexture(image));
    ICONS.put(key, id);
    return id;
  }

  /** Marks a field's ground with the caster's own glyph, if the design has one. */
  private static void groundGlyph(VFXHelper.Layers layers, Vec3 cam, Vec3 at, float time,
      float radius, float alpha, VFXHelper.SpellLook look, long[] glyph) {
    if (com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.isEmpty(glyph)) return;
    // Lifted 0.06 and laid flat in the east–south plane, so the glyph sits just above the ground.
    VFXHelper.Firing.spellGlyph(layers, null, cam, at.add(0, 0.06, 0), EAST, SOUTH, time,
        radius, alpha, look, glyph);
  }

  /**
   * Keyed by entity id; a newer chant packet replaces the stored one.
   */
  private static final Map<Integer, Chant> CHANTS = new HashMap<>();
  /**
   * Every packet adds an entry here, so repeated effects stack.
   */
  private static final List<Timed> EFFECTS = new ArrayList<>();
  /** At most one per caster: fresh packets replace the effect instead of stacking. */
  private static final Map<Integer, Timed> IMBUED = new HashMap<>();
  private static final Map<Integer, Timed> WARDS = new HashMap<>();
  private static final Map<Integer, Timed> DECOYS = new HashMap<>();
  /** Keyed by caster and kind: a newer technique of the same kind replaces the older. */
  private static final Map<Long, Timed> SUSTAINED = new HashMap<>();

  private static final Vec3 UP = new Vec3(0, 1, 0);
  private static final Vec3 EAST = new Vec3(1, 0, 0);
  private static final Vec3 SOUTH = new Vec3(0, 0, 1);
  private static final Vec3 FEET = new Vec3(0, -1.6, 0);

  private SpellcraftClient() {}

  @SubscribeEvent
  public static void onLogout(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
    SpellcraftScreen.clearLocal();
    CHANTS.clear();
    EFFECTS.clear();
    IMBUED.clear();
    WARDS.clear();
    DECOYS.clear();
    SUSTAINED.clear();
    ICONS.values().forEach(Minecraft.getInstance().getTextureManager()::release);
    ICONS.clear();
  }

  /** Stores a payload for the level renderer; nothing is drawn here. */
  public static void handle(final SpellcraftFxPayload packet) {
    net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
    if (level == null) return;
    long now = level.getGameTime();
    // Dispatch by kind. Chants, imbues, wards, decoys and sustained techniques keep one entry per
    // key; every other kind is appended to EFFECTS and drawn by the kind switch below.
    if (packet.kind() == 0) {
      CHANTS.put(packet.casterId(), new Chant(packet.value(), now, look(packet.look()),
          com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.load(packet.look()),
          packet.look().getBoolean("awakened")));
    } else if (packet.kind() == 2) {
      // Drawn with the design's impact look.
      EFFECTS.add(new Timed(packet, now,
          look(com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual.load(packet.look(),
              com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement.FLAME).forImpact())));
    } else if (packet.kind() == 8) {
      IMBUED.put(packet.casterId(), new Timed(packet, now, look(packet.look())));
    } else if (packet.kind() == 10) {
      WARDS.put(packet.casterId(), new Timed(packet, now, look(packet.look())));
    } else if (packet.kind() >= 12
        && packet.kind() <= 14) {
      // Same packing as sustained(): casterId << 8 | kind. Kinds 12 to 14 fit in the low byte, so
      // two techniques of one caster keep separate entries, and a repeat of the same kind
      // overwrites.
      SUSTAINED.put((long) packet.casterId() << 8 | packet.kind(),
          new Timed(packet, now, look(packet.look())));
    } else if (packet.kind() == 11) {
      DECOYS.put(packet.casterId(), new Timed(packet, now, look(packet.look())));
    } else {
      EFFECTS.add(new Timed(packet, now, look(packet.look())));
    }
  }

  /** The look a packet's tag carries, with its material. */
  public static VFXHelper.SpellLook look(net.minecraft.nbt.CompoundTag tag) {
    return look(com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual.load(tag,
        com.github.ixrotro.trnightmare.feature.spellcraft.SpellElement.FLAME),
        tag.getString("material"));
  }

  /** Converts a design's visual into the look the renderer takes. */
  public static VFXHelper.SpellLook look(
      com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual v) {
    return look(v, "");
  }

  private static VFXHelper.SpellLook look(
      com.github.ixrotro.trnightmare.feature.spellcraft.SpellVisual v, String material) {
    return new VFXHelper.SpellLook(v.style(), v.primary(), v.secondary(), v.scale(), v.glow(),
        v.bloom(), v.sparks(), v.trail(), v.spin(), v.accents(), v.impact(), v.trailStyle(),
        v.colorMode(), material);
  }

  /**
   * Draws chants, timed effects, wards, sustained techniques, decoys, imbues and the spell entities
   * after the particle stage.
   *
   * <p>A chanting caster is only drawn while it has been heard from in the last few ticks.
   */
  @SubscribeEvent
  public static void onRenderLevelStage(final RenderLevelStageEvent event) {
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;

    Minecraft mc = Minecraft.getInstance();
    net.minecraft.client.multiplayer.ClientLevel level = mc.level;
    // Without a level, stored entity ids and game times refer to a level that is gone, so all
    // state is dropped rather than carried into the next one.
    if (level == null) {
      CHANTS.clear();
      EFFECTS.clear();
      IMBUED.clear();
      WARDS.clear();
      DECOYS.clear();
      SUSTAINED.clear();
      return;
    }

    long now = level.getGameTime();
    // The rendered time mixes the tick with the partial tick, so animation runs smoothly between
    // ticks.
    float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
    float time = now + partial;
    Vec3 cam = event.getCamera().getPosition();

    // Only the camera translation goes into the matrix. Effects are given world positions and the
    // camera position, and this shifts them to camera-relative space.
    Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
    VFXHelper.Layers layers = new VFXHelper.Layers();
    boolean drew = false;

    // An entry stays while now − ping ≤ 6. With a last packet at tick 100 it is drawn through tick
    // 106 and dropped at 107. A caster that is out of range stays stored but is skipped until
    // then.
    CHANTS.values().removeIf(chant -> now - chant.ping() > CHANT_LINGER);
    for (Map.Entry<Integer, Chant> e : CHANTS.entrySet()) {
      if (!(level.getEntity(e.getKey()) instanceof LivingEntity caster)) continue;

      Chant chant = e.getValue();
      // Relative to a 1.8-block-tall hitbox: a 1.8-tall caster gets 1, a 3.6-tall one gets 2.
      float scale = caster.getBbHeight() / 1.8f;
      Vec3 hand = hand(mc, caster, partial);
      VFXHelper.Firing.spellCharge(layers, null, cam, hand, time, chant.progress(), 0.3f * scale,
          chant.look(), e.getKey());
      if (chant.awakened()) {
        VFXHelper.Firing.spellAwakened(layers, null, cam, hand, time, 0.32f * scale,
            Math.min(1f, chant.progress() * 1.5f), e.getKey());
      }
      // The circle stands in front of the hand, square to the caster's view.
      Vec3 toCam = caster.getViewVector(partial);
      // Right of the view is view × up. It vanishes when looking straight up or down (length under
      // 0.01), so EAST is used instead.
      Vec3 right = toCam.cross(UP);
      right = right.lengthSqr() < 1.0E-4 ? EAST : right.normalize();
      // Up is perpendicular to both right and the view, so the circle's plane faces along the
      // caster's view.
      Vec3 up = right.cross(toCam).normalize();
      VFXHelper.Firing.spellCircle(layers, null, cam, hand.add(toCam.scale(0.3 * scale)), right, up,
          time, 0.65f * scale, chant.progress(), chant.look(), chant.glyph(), e.getKey());
      drew = true;
    }

    // Kept while now − born ≤ duration, so an effect is drawn from its arrival tick through tick
    // born + duration.
    EFFECTS.removeIf(fx -> now - fx.born() > fx.packet().duration());
    for (Timed fx : EFFECTS) {
      SpellcraftFxPayload p = fx.packet();
      float age = now - fx.born() + partial;
      switch (p.kind()) {
        case 1 -> {
          // Full until 40% of the duration, then fades to zero at the end. For a duration of 20:
          // solid until age 8, gone by 20.
          float alpha = 1f - VFXHelper.MathHelper.smoothstep(p.duration() * 0.4f, p.duration(), age);
          VFXHelper.Firing.spellBeam(layers, null, cam, p.a(), p.b(), time, p.value(), alpha,
              fx.look(), p.seed());
        }
        case 3 ->
            VFXHelper.Firing.vanityCone(layers, null, cam, p.a(), p.b(), p.value(), age, p.duration(),
                fx.look(), p.seed());
        case 4 -> {
          // For this kind the b vector carries numbers rather than a second point.
          if (p.look().getInt("shape_style") == 1) {
            // Style 1 draws a geyser instead of a pillar.
            VFXHelper.Firing.spellGeyser(layers, null, cam, p.a(), age, (float) p.b().z,
                p.b().x * 2.0, fx.look(), p.seed());
          } else {
            VFXHelper.Firing.vanityPillar(layers, null, cam, p.a(), p.b().x, p.b().y,
                (float) p.b().z, age, p.duration(), fx.look(), p.seed());
          }
        }
        case 5 -> VFXHelper.Firing.vanityWarning(layers, null, cam, p.a(),
            p.value(), age, p.duration(), fx.look(), p.seed());
        case 7 ->
            VFXHelper.Firing.vanityDash(layers, null, cam, p.a(), p.b(), p.value(), age, p.duration(),
                fx.look(), p.seed());
        case 6 ->
            VFXHelper.Firing.vanityStarfall(layers, null, cam, p.a(), p.b(), p.value(), age,
                p.duration(), fx.look(), p.seed());
        case 9 -> {
          if (level.getEntity(p.casterId()) instanceof LivingEntity caster) {
            Vec3 center = caster.getPosition(partial).add(0, caster.getBbHeight() * 0.55, 0);
            // b.x is truncated to an int; b.y is in degrees and converted to radians.
            VFXHelper.Firing.vanityOrbit(layers, null, cam, center, (int) p.b().x, p.value(),
                Math.toRadians(p.b().y), p.b().z, age, p.duration(), fx.look(), p.seed());
          }
        }
        // Kind 2 impacts and any kind without its own case end here as a burst.
        default -> {
          VFXHelper.Firing.spellBurst(layers, null, cam, p.a(), age, p.duration(), p.value(), fx.look(), p.seed());
          if (p.look().getInt("construct") > 0) {
            VFXHelper.Firing.spellConstructImpact(layers, null, cam, p.a(), age, p.value(), fx.look(),
                p.seed());
          }
        }
      }
      drew = true;
    }

    WARDS.values().removeIf(fx -> now - fx.born() > fx.packet().duration());
    for (Map.Entry<Integer, Timed> e : WARDS.entrySet()) {
      if (!(level.getEntity(e.getKey()) instanceof LivingEntity caster)) continue;
      Timed fx = e.getValue();
      float age = now - fx.born() + partial;
      // Fades over the last 3 ticks of the duration. The Math.max below keeps the alpha from going
      // negative.
      float alpha = 1f - VFXHelper.MathHelper.smoothstep(fx.packet().duration() - 3f, fx.packet().duration(), age);
      VFXHelper.Firing.vanityCounter(layers, null, cam, caster.getPosition(partial), caster.getBbHeight(),
          time, Math.max(alpha, 0f), fx.look(), fx.packet().seed());
      drew = true;
    }

    // The sustained techniques follow their caster for their whole duration.
    SUSTAINED.values().removeIf(fx -> now - fx.born() > fx.packet().duration());
    for (Timed fx : SUSTAINED.values()) {
      SpellcraftFxPayload p = fx.packet();
      if (!(level.getEntity(p.casterId()) instanceof LivingEntity caster)) continue;
      Vec3 feet = caster.getPosition(partial);
      boolean fitted = caster instanceof net.minecraft.world.entity.player.Player;
      // Invisible casters only keep their barrier; players get no cloak drawn here.
      if (caster.isInvisible() && p.kind() != 14
          || fitted && p.kind() == 13) continue;
      switch (p.kind()) {
        case 12 -> VFXHelper.Firing.spellAura(layers, null, cam, feet,
            caster.getBbHeight(), p.value(), time, 1f, fx.look(), p.casterId(),
            p.look().getInt("shape_style"), fitted);
        case 13 -> VFXHelper.Firing.spellCloak(layers, null, cam,
            net.minecraft.world.phys.Vec3.directionFromRotation(0,
                Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot)), feet, caster.getBbHeight(), time,
            1f, fx.look(), p.casterId(), p.look().getInt("shape_style"));
        // Only kinds 12 to 14 reach this map, so the default branch is kind 14, the barrier.
        default -> VFXHelper.Firing.spellBarrier(layers, null, cam, net.minecraft.world.phys.Vec3
            .directionFromRotation(0, Mth.rotLerp(partial, caster.yBodyRotO, caster.yBodyRot)),
            feet.add(0, caster.getBbHeight() * 0.5, 0), p.value(), (float) p.b().x, time, 1f,
            fx.look(), p.casterId(), p.look().getInt("shape_style"));
      }
      drew = true;
    }

    // Drawn on the decoy entity while it is alive.
    DECOYS.values().removeIf(fx -> now - fx.born() > fx.packet().duration());
    for (Map.Entry<Integer, Timed> e : DECOYS.entrySet()) {
      // A dead decoy is skipped but its entry stays until its duration runs out.
      if (!(level.getEntity(e.getKey()) instanceof LivingEntity decoy) || !decoy.isAlive()) continue;
      Timed fx = e.getValue();
      float age = now - fx.born() + partial;
      float alpha = 1f - VFXHelper.MathHelper.smoothstep(fx.packet().duration() - 3f, fx.packet().duration(), age);
      VFXHelper.Firing.vanityDecoy(layers, null, cam, decoy.getPosition(partial), decoy.getBbHeight(),
          time, Math.max(alpha, 0f), fx.look(), fx.packet().seed());
      drew = true;
    }

    IMBUED.values().removeIf(fx -> now - fx.born() > fx.packet().duration());
    for (Map.Entry<Integer, Timed> e : IMBUED.entrySet()) {
      if (!(level.getEntity(e.getKey()) instanceof LivingEntity caster)) continue;

      Timed fx = e.getValue();
      float age = now - fx.born() + partial;
      // Fades in over the first 4 ticks and out over the last 3. At age 2 the fade-in factor is
      // 0.5.
      float alpha = Math.min(1f, age / 4f)
          * (1f - VFXHelper.MathHelper.smoothstep(fx.packet().duration() - 3f, fx.packet().duration(), age));
      // The payload value is rounded to the nearest int for the imbue.
      VFXHelper.Firing.vanityImbue(layers, null, cam, hand(mc, caster, partial), Math.round(fx.packet().value()),
          time, Math.max(alpha, 0f), fx.look(), fx.packet().seed());
      drew = true;
    }

    // Spell entities in the level: projectiles and fields.
    for (net.minecraft.world.entity.Entity e : level.entitiesForRendering()) {
      if (e instanceof com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftProjectile proj) {
        net.minecraft.nbt.CompoundTag look = proj.look();
        // Forward is the movement since the last tick. When that is under 0.001 long, the entity's
        // delta movement is used instead.
        Vec3 fwd = new Vec3(proj.getX() - proj.xo, proj.getY() - proj.yo, proj.getZ() - proj.zo);
        if (fwd.lengthSqr() < 1.0E-6) fwd = proj.getDeltaMovement();
        if (look.getInt("construct") > 0) {
          VFXHelper.Firing.spellConstruct(layers, null, cam, proj.getPosition(partial),
              fwd, time, Math.max(0.2f, look.getFloat("size")),
              look(look), look.getInt("construct"), look.getLong("seed"));
        } else {
          VFXHelper.Firing.vanityShapedProjectile(layers, null, cam, proj.getPosition(partial),
              fwd, time, Math.max(0.2f, look.getFloat("size")),
              look(look), look.getInt("vshape"), look.getLong("seed"));
        }
        if (look.getBoolean("awakened") || look.getBoolean("reflected")) {
          VFXHelper.Firing.spellAwakened(layers, null, cam, proj.getPosition(partial), time,
              Math.max(0.2f, look.getFloat("size")) * 0.8f, 0.8f, look.getLong("seed"));
        }
        drew = true;
        continue;
      }
      if (!(e instanceof com.github.ixrotro.trnightmare.feature.spellcraft.SpellcraftField fld)) continue;
      net.minecraft.nbt.CompoundTag look = fld.look();
      VFXHelper.SpellLook fxLook = look(look);
      float ageF = fld.tickCount + partial;
      Vec3 at = fld.getPosition(partial);
      // Mode 3 is a wall; shape style 1 draws it as a rampart.
      if (fld.mode() == 3) {
        if (look.getInt("shape_style") == 1) {
          VFXHelper.Firing.spellRampart(layers, null, cam, at, fld.wallNormal(), fld.radius(),
              fld.extent(), ageF, fld.duration(), fxLook, look.getLong("seed"));
        } else {
          VFXHelper.Firing.vanityWall(layers, null, cam, at, fld.wallNormal(), fld.radius(),
              fld.extent(), time, ageF, fld.duration(), fxLook, look.getLong("seed"));
        }
        drew = true;
        continue;
      }
      // A domain moves with its owner.
      if (fld.mode() == 1
          && level.getEntity(fld.ownerId()) instanceof LivingEntity owner) {
        at = owner.getPosition(partial);
      }
      VFXHelper.Firing.spellField(layers, null, cam, at, time, ageF, fld.duration(),
          fld.radius(), fxLook, look.getLong("seed"));
      if (fld.mode() == 1) {
        VFXHelper.Firing.vanityDomain(layers, null, cam, at, time, ageF, fld.duration(),
            fld.radius(), fxLook, look.getLong("seed"));
      } else if (fld.mode() == 2) {
        VFXHelper.Firing.vanityVortex(layers, null, cam, at, time, ageF, fld.duration(),
            fld.radius(), fxLook, look.getLong("seed"));
      }
      // Fades in over the first 10 ticks and out over the last 10. With duration 100, age 95 gives
      // 0.5.
      float fade = Math.min(Math.min(1f, ageF / 10f), Math.max(0f, (fld.duration() - ageF) / 10f));
      // A sigil's glyph spreads to 1.7 times the field radius, other fields to 1.1.
      groundGlyph(layers, cam, at, time, fld.radius() * (fld.sigil() ? 1.7f : 1.1f), 0.85f * fade,
          fxLook, com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.load(look));
      drew = true;
    }

    // Layers are emitted and the batch ended only when something was queued this frame.
    if (drew) {
      MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
      layers.emit(buffers, world);
      VFXHelper.Layers.endBatch(buffers);
    }
  }

  /** The casting hand: the mouth while in dragon form, otherwise a point beside the view. */
  private static Vec3 hand(Minecraft mc, LivingEntity caster, float partial) {
    Vec3 mouth = com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormCast.mouth(caster,
        partial);
    if (mouth != null) return mouth;
    Vec3 forward = caster.getViewVector(partial);
    // Down and to the side of the view; first person uses fixed offsets.
    Vec3 side = forward.cross(new Vec3(0, 1, 0));
    side = side.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : side.normalize();
    // First person uses fixed, unscaled offsets from the eye: 1 ahead, 0.4 to the side, 0.25 down.
    if (caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
      return caster.getEyePosition(partial).add(forward.scale(1.0)).add(side.scale(0.4))
          .add(0, -0.25, 0);
    }
    // Scaled by the hitbox height.
    float scale = caster.getBbHeight() / 1.8f;
    return caster.getEyePosition(partial)
        .add(forward.scale(0.55 * scale)).add(side.scale(0.38 * scale)).add(0, -0.5 * scale, 0);
  }

  // -----------------------------------------------------------------------------------------
  // The preview.
  // -----------------------------------------------------------------------------------------

  /** Renders {@code design} in 3D inside the panel rectangle, in cast mode with no yaw. */
  public static void renderPreview(GuiGraphics graphics, int x, int y, int w, int h,
      SpellDesign design, float time) {
    renderPreview(graphics, x, y, w, h, design, time, PREVIEW_CAST, 0f);
  }

  /**
   * Renders {@code design} in 3D inside the panel rectangle.
   *
   * @param mode one of the {@code PREVIEW_*} modes
   * @param yaw the turn in degrees
   */
  public static void renderPreview(GuiGraphics graphics, int x, int y, int w, int h,
      SpellDesign design, float time, int mode, float yaw) {
    String material = design.lookTag().getString("material");
    VFXHelper.SpellLook look = look(design.visual, material);
    VFXHelper.SpellLook impact = look(design.visual.forImpact(), material);
    com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique shape =
        design.spellcraftShape && design.technique != null && design.technique.spellcraft()
            ? design.technique : null;

    // Seven units fill the panel's shorter side: a 140-pixel panel gives 20 pixels per unit.
    float scale = Math.min(w, h) / 7f;
    com.mojang.blaze3d.vertex.PoseStack pose = graphics.pose();
    pose.pushPose();
    pose.translate(x + w / 2f, y + h / 2f, 150);
    // The negative y scale makes +y point up on screen, since GUI y grows downward.
    pose.scale(scale, -scale, scale);
    // A grounded spell is tilted further forward in cast and sequence modes; the chant stays upright.
    boolean grounded = shape != null ? groundedShape(shape)
        : design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.FIELD
            || design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.SIGIL;
    // Chant is always 0. Cast and sequence use 35 only for grounded designs. Everything else,
    // including impact mode for grounded designs, uses 20.
    float tilt = (mode == PREVIEW_CAST || mode == PREVIEW_SEQUENCE) && grounded
        ? FIELD_TILT : mode == PREVIEW_CHANT ? 0f : PREVIEW_TILT;
    pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(tilt));
    pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(yaw));
    // The camera position matching the pose, for the effect renderers.
    float rt = tilt * 0.017453292f, ry = yaw * 0.017453292f;
    // A camera 100 units out along the view direction the tilt and yaw produce. With tilt 0 and
    // yaw 0 it sits at (0, 0, 100). Camera-facing parts then face the viewer.
    Vec3 cam = new Vec3(-Math.cos(rt) * Math.sin(ry) * 100, Math.sin(rt) * 100,
        Math.cos(rt) * Math.cos(ry) * 100);
    // A copy, so nothing done through it alters the pose stack's own matrix.
    Matrix4f matrix = new Matrix4f(pose.last().pose());
    VFXHelper.Layers layers = new VFXHelper.Layers();

    // A fixed seed, so every loop of the preview plays out the same.
    long seed = 4517L;
    switch (mode) {
      // A 40-tick loop holding a 32-tick burst, leaving 8 empty ticks.
      case PREVIEW_IMPACT -> VFXHelper.Firing.spellBurst(layers, null, cam, Vec3.ZERO,
          time % 40f, 32f, 2.0f, impact, seed);

      case PREVIEW_CHANT -> {
        // The charge fills over 45 ticks of a 70-tick loop, then holds full for 25.
        float pa = Math.min(1f, (time % 70f) / 45f);
        VFXHelper.Firing.spellCharge(layers, null, cam, Vec3.ZERO, time, pa, 1.1f, look, seed);
      }
      // The whole loop: charge, release, aftermath.
      case PREVIEW_SEQUENCE -> {
        // A construct projectile charges on the left and then flies its shot.
        if (shape == null && design.form
                == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.PROJECTILE
            && design.construct > 0) {
          float q = time % 120f;
          if (q < SEQUENCE_CHANT) {
            // Reaches full 8 ticks before release: 44 − 8 = 36 ticks.
            float pa = Math.min(1f, q / (SEQUENCE_CHANT - 8f));
            VFXHelper.Firing.spellCharge(layers, null, cam, new Vec3(-2.4, 0, 0), time, pa, 0.9f,
                look, seed);
          } else {
            constructShot(layers, cam, q - SEQUENCE_CHANT, new Vec3(-2.4, 0, 0), look, impact,
                design.construct, seed);
          }
          // Leaves the switch, so the shaped and plain sequences below are not drawn as well.
          break;
        }
        if (shape != null) {
          float q = time % SEQUENCE_LENGTH;
          if (q < SEQUENCE_CHANT) {
            VFXHelper.Firing.spellCharge(layers, null, cam, new Vec3(0, 0.6, 0), time,
                Math.min(1f, q / (SEQUENCE_CHANT - 8f)), 0.9f, look, seed);
          } else {
            shaped(layers, matrix, cam, design, shape, time, q - SEQUENCE_CHANT, look, impact, seed);
          }
        } else {
          sequence(layers, cam, design.form, time, look, impact, seed);
        }
      }

      default -> {
        if (shape != null) {
          shaped(layers, matrix, cam, design, shape, time, time, look, impact, seed);
        } else if (design.form
                == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.PROJECTILE
            && design.construct > 0) {
          // A 64-tick loop: 30 ticks of flight, then the burst.
          constructShot(layers, cam, time % 64f, new Vec3(-2.6, 0, 0), look, impact,
              design.construct, seed);
        } else {
          cast(layers, cam, design.form, time, look, impact, seed);
        }
      }
    }
    // The spell's own circle, in chant and sequence modes.
    previewCircle(layers, cam, design, mode, time, look);
    // And the glyph on the ground, for fields and sigils.
    if (!com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.isEmpty(design.glyph)) {
      previewGlyph(layers, cam, design, mode, time, look);
    }

    MultiBufferSource.BufferSource buffers = graphics.bufferSource();
    layers.emit(buffers, matrix);
    VFXHelper.Layers.endBatch(buffers);
    pose.popPose();
  }

  /** A construct shot: the construct flies 4.8 blocks in 30 ticks, then bursts at the target. */
  private static void constructShot(VFXHelper.Layers layers, Vec3 cam, float cycle, Vec3 hand,
      VFXHelper.SpellLook look, VFXHelper.SpellLook impact, int construct, long seed) {
    Vec3 target = hand.add(4.8, 0, 0);
    float orbit = 30f;
    if (cycle < orbit) {
      // Moves linearly to the target: at cycle 15 the construct is 2.4 blocks along.
      Vec3 disc = hand.add(4.8 * cycle / orbit, 0, 0);
      VFXHelper.Firing.spellConstruct(layers, null, cam, disc, EAST, cycle, 0.4f, look, construct, seed);
    } else {
      VFXHelper.Firing.spellBurst(layers, null, cam, target, cycle - orbit, 24f, 1.2f, impact, seed);
      VFXHelper.Firing.spellConstructImpact(layers, null, cam, target, cycle - orbit, 1.2f, impact, seed);
    }
  }

  /** Which techniques hold ground and which float. */
  private static boolean groundedShape(
      com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique shape) {
    return switch (shape) {
      case WALL, DOMAIN, VORTEX, RAIN, ERUPTION, REALM, WEATHER, NIGHTFALL, TERRAFORM -> true;
      default -> false;
    };
  }

  /**
   * Every unique shape, animated as a stand-in for how it acts: a temple for a realm, a rain of
   * bolts for weather.
   */
  private static void shaped(VFXHelper.Layers layers, Matrix4f matrix, Vec3 cam, SpellDesign design,
      com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique shape, float time, float age,
      VFXHelper.SpellLook look, VFXHelper.SpellLook impact, long seed) {
    int style = design.shapeStyle;
    switch (shape) {
      case WALL -> {
        // A 70-tick loop around a 60-tick life, leaving 10 idle ticks.
        float a = age % 70f;
        // Shape style 1 draws a rampart.
        if (style == 1) {
          VFXHelper.Firing.spellRampart(layers, null, cam, FEET, SOUTH, 2.6f, 2.4f, a, 60f,
              look, seed);
        } else {
          VFXHelper.Firing.vanityWall(layers, null, cam, FEET, SOUTH, 2.6f, 3f, time, a, 60f,
              look, seed);
        }
      }
      case DOMAIN, VORTEX, NIGHTFALL -> {
        float a = age % 90f;
        VFXHelper.Firing.spellField(layers, null, cam, FEET, time, a, 80f, 2.8f, look, seed);
        if (shape == com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique.VORTEX) {
          VFXHelper.Firing.vanityVortex(layers, null, cam, FEET, time, a, 80f, 2.8f, look, seed);
        } else {
          VFXHelper.Firing.vanityDomain(layers, null, cam, FEET, time, a, 80f, 2.8f, look, seed);
        }
      }
      case RAIN, WEATHER -> {
        float a = age % 70f;
        VFXHelper.Firing.vanityWarning(layers, null, cam, FEET, 2.6f, a, 60f, look, seed);
        // Bolts falling at spread offsets, staggered in time; weather strikes more.
        int bolts = shape == com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique.WEATHER ? 10 : 6;
        for (int i = 0; i < bolts; i++) {
          // 2.39996 rad is about the golden angle and 0.618 the golden ratio fraction. Together
          // they spread the bolts around the centre from 0.4 up to 2.4 out, without lining up.
          double ang = i * 2.39996;
          double dist = 0.4 + 2.0 * ((i * 0.618) % 1.0);
          Vec3 ground = FEET.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
          VFXHelper.Firing.vanityStarfall(layers, null, cam, ground.add(0.6, 7.0, 0), ground, 0.4f,
              a - 8f - i * 4f, 14f, look, seed + i);
        }
      }
      case ERUPTION, TERRAFORM -> {
        // Pillars in a ring, staggered in time; terraform raises more of them.
        float a = age % 60f;
        int pillars = shape == com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique.TERRAFORM
            ? 6 : 3;
        for (int i = 0; i < pillars; i++) {
          // 6.2831855 is 2π, so pillars sit evenly around the circle, turned 0.4 rad; each starts
          // 3 ticks after the last.
          double ang = i * 6.2831855f / pillars + 0.4;
          double dist = pillars == 3 ? 1.5 : 2.2;
          Vec3 foot = FEET.add(Math.cos(ang) * dist, 0, Math.sin(ang) * dist);
          // An eruption with shape style 1 draws geysers.
          if (style == 1 && shape == com.github.ixrotro.trnightmare.feature.spellcraft.SpellTechnique.ERUPTION) {
            VFXHelper.Firing.spellGeyser(layers, null, cam, foot, a - i * 3f, 10f, 1.1, look, seed + i);
          } else {
            VFXHelper.Firing.vanityPillar(layers, null, cam, foot, 0.55, 3.0, 10f,
                a - i * 3f, 40f, look, seed + i);
          }
        }
      }
      case REALM -> realm(layers, design, time);
      case AURA -> VFXHelper.Firing.spellAura(layers, null, cam, FEET, 3f, 1.3f, time, 1f,
          look, seed, style, false);
      case CLOAK -> VFXHelper.Firing.spellCloak(layers, null, cam, SOUTH, FEET, 3f, time, 1f,
          look, seed, style);
      case BARRIER -> VFXHelper.Firing.spellBarrier(layers, null, cam, SOUTH, Vec3.ZERO, 2f, 1f,
          time, 1f, look, seed, style);
      // The familiar is drawn at the origin of a matrix shifted down to FEET, so the camera is
      // shifted by the same amount.
      case FAMILIAR -> VFXHelper.Firing.spellFamiliar(layers, new Matrix4f(matrix)
          .translate(0, -1.6f, 0), cam.subtract(FEET), EAST, time, time * 0.25f, 0.8f, 0f, 1f,
          look, 3f, style);

      case IMBUE -> VFXHelper.Firing.vanityImbue(layers, null, cam, Vec3.ZERO, 3, time, 1f, look,
          seed);
      case COUNTER -> VFXHelper.Firing.vanityCounter(layers, null, cam, FEET, 3f, time, 1f, look,
          seed);
      case DECOY -> VFXHelper.Firing.vanityDecoy(layers, null, cam, FEET, 3f, time, 1f, look,
          seed);
      case ORBIT -> VFXHelper.Firing.vanityOrbit(layers, null, cam, Vec3.ZERO, 5, 1.9f,
          Math.toRadians(14), 0, time % 400f, 400f, look, seed);

      // Played back on a loop from left to right.
      case CONE -> VFXHelper.Firing.vanityCone(layers, null, cam, new Vec3(-2.6, 0, 0),
          new Vec3(2.8, 0, 0), 0.55f, age % 34f, 26f, look, seed);
      case DASH, BLITZ -> {
        float a = age % 26f;
        VFXHelper.Firing.vanityDash(layers, null, cam, new Vec3(-2.8, -0.4, 0),
            new Vec3(2.8, -0.4, 0), 0.7f, a, 16f, look, seed);
        VFXHelper.Firing.spellBurst(layers, null, cam, new Vec3(2.8, -0.4, 0), a - 6f, 20f, 1f,
            impact, seed);
      }
      // Three gates stacked on the left, each firing in turn.
      case GATE_BARRAGE -> {
        float c = age % 30f;
        for (int g = 0; g < 3; g++) {
          Vec3 gate = new Vec3(-2.6, (g - 1) * 1.2, 0);
          VFXHelper.Firing.spellCircle(layers, null, cam, gate, SOUTH, UP, time, 0.7f, 1f, look,
              null, seed + g);
          // Each gate is 9 ticks behind the one before in a 30-tick cycle. k runs from 0 to just
          // under 1 along the 5.2-unit lane.
          float k = ((c + g * 9f) % 30f) / 30f;
          if (design.construct > 0) {
            VFXHelper.Firing.spellConstruct(layers, null, cam, gate.add(5.2 * k, 0, 0), EAST, time,
                0.3f, look, design.construct, seed + g);
          } else {
            VFXHelper.Firing.spellProjectile(layers, null, cam, gate.add(5.2 * k, 0, 0), EAST,
                time, 0.3f, look, seed + g);
          }
        }
      }
      default -> cast(layers, cam, design.form, time, look, impact, seed);
    }
  }

  /**
   * A realm is replayed from the seeded plan {@link com.github.ixrotro.trnightmare.feature.spellcraft.RealmPlans}
   * builds. Cached per shape style and seed rather than rebuilt every frame.
   */
  private static final Map<String, List<int[]>> REALMS = new HashMap<>();

  private static void realm(VFXHelper.Layers layers, SpellDesign design, float time) {
    int radius = 9;
    // The seed comes from the design name, so equal names give equal realms, and renaming builds a
    // new cache entry.
    long seed = design.name.hashCode();
    List<int[]> blocks = REALMS.computeIfAbsent(design.shapeStyle + ":" + seed, k -> {
      List<int[]> out = new ArrayList<>();
      com.github.ixrotro.trnightmare.feature.spellcraft.RealmPlans.build(design.shapeStyle, radius,
          seed, (lx, ly, lz, kind) -> {
            // Plan entries of kind 3 are not drawn.
            if (kind != 3) out.add(new int[] {lx, ly, lz, kind});
          });
      return out;
    });

    net.minecraft.client.renderer.texture.TextureAtlasSprite[] sprites =
        new net.minecraft.client.renderer.texture.TextureAtlasSprite[3];
    var shaper = net.minecraft.client.Minecraft.getInstance().getBlockRenderer().getBlockModelShaper();
    sprites[0] = shaper.getParticleIcon(
        com.github.ixrotro.trnightmare.feature.spellcraft.SpellWorlds.palette(design.element).defaultBlockState());
    sprites[1] = shaper.getParticleIcon(
        com.github.ixrotro.trnightmare.feature.spellcraft.SpellWorlds.accent(design.element).defaultBlockState());
    sprites[2] = shaper.getParticleIcon(
        com.github.ixrotro.trnightmare.feature.spellcraft.SpellWorlds.glow(design.element).defaultBlockState());

    // Fit to the panel and spin slowly about the vertical axis.
    double s = 3.0 / (radius + 1);
    // 0.008 rad per tick is a full turn in about 785 ticks.
    double turn = time * 0.008;
    double c = Math.cos(turn), sn = Math.sin(turn);
    // The box axes are half a block long, turned with the same angle as the block centres.
    Vec3 ax = new Vec3(c * s * 0.5, 0, sn * s * 0.5);
    Vec3 az = new Vec3(-sn * s * 0.5, 0, c * s * 0.5);
    Vec3 ay = new Vec3(0, s * 0.5, 0);
    // A fixed key light so the faces read apart.
    Vec3 key = new Vec3(0.3, 0.85, 0.45).normalize();
    for (int[] b : blocks) {
      double px = b[0] * s, pz = b[2] * s;
      Vec3 blockCenter = new Vec3(px * c - pz * sn, -1 + b[1] * s, px * sn + pz * c);
      // Clamped to 0..2 because only three sprites exist to index.
      int kind = Math.max(0, Math.min(2, b[3]));
      VFXHelper.Textured.box(layers.solid, null, blockCenter, ax, ay, az, s / 16.0, sprites[kind],
          0xFFFFFF, kind == 2 ? 0xE8E8E8 : 0x8A8A8A, 1f, key);
    }
  }

  /**
   * The spell's circle: behind the charge in chant mode, and at the casting hand during the charge
   * phase of the sequence.
   */
  private static void previewCircle(VFXHelper.Layers layers, Vec3 cam, SpellDesign design,
      int mode, float time, VFXHelper.SpellLook look) {
    // An empty glyph is passed as null.
    long[] glyph = com.github.ixrotro.trnightmare.feature.spellcraft.SpellGlyph.isEmpty(design.glyph)
        ? null : design.glyph;
    Vec3 face = new Vec3(0, 0, -0.25);

    if (mode == PREVIEW_CHANT) {
      VFXHelper.Firing.spellCircle(layers, null, cam, face, EAST, UP, time, 2.4f,
          Math.min(1f, (time % 70f) / 45f), look, glyph, 4517L);
      return;
    }
    if (mode != PREVIEW_SEQUENCE) return;
    float c = time % 120f;
    // 44 matches SEQUENCE_CHANT. These hand points must match the ones in sequence(), set 0.25
    // back in z so the circle is behind the charge.
    if (c < 44f) {
      Vec3 hand = design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.PROJECTILE
          || design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.BEAM
          ? new Vec3(-2.4, 0, -0.25) : new Vec3(0, 0.6, -0.25);
      VFXHelper.Firing.spellCircle(layers, null, cam, hand, EAST, UP, time,
          1.6f, Math.min(1f, c / 36f), look, glyph, 4517L);
    }
  }

  /** The glyph on the preview's ground while a field stands or a sigil is armed. */
  private static void previewGlyph(VFXHelper.Layers layers, Vec3 cam, SpellDesign design,
      int mode, float time, VFXHelper.SpellLook look) {
    Vec3 ground = new Vec3(0, -0.8, 0);
    switch (mode) {
      case PREVIEW_CAST -> {
        if (design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.FIELD
            || (design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.SIGIL
                && time % 64f < 40f)) {
          float r = design.form == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.SIGIL
              ? 2.0f : 3.0f;
          groundGlyph(layers, cam, ground, time, r, 0.85f, look, design.glyph);
        }
      }
      case PREVIEW_SEQUENCE -> {
        float c = time % 120f;
        if (c >= SEQUENCE_CHANT) {
          float a = c - SEQUENCE_CHANT;
          if (design.form
              == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.FIELD
              || (design.form
                      == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.SIGIL
                  && a < 40f)) {
            float r = design.form
                    == com.github.ixrotro.trnightmare.feature.spellcraft.SpellForm.SIGIL
                ? 2.0f : 3.0f;
            groundGlyph(layers, cam, ground, time, r, 0.85f, look, design.glyph);
          }
        }
      }
      default -> {}
    }
  }

  // -----------------------------------------------------------------------------------------
  // The forms — each a short choreography of the shared effects.
  // -----------------------------------------------------------------------------------------

  /** Loops the plain cast of a form; {@code t} is the animation time. */
  private static void cast(VFXHelper.Layers layers, Vec3 cam, SpellForm form, float t,
      VFXHelper.SpellLook look, VFXHelper.SpellLook impact, long seed) {
    switch (form) {
      case PROJECTILE -> {
        float cycle = t % 64f;
        if (cycle < 40f) {
          float q = cycle / 40f;
          VFXHelper.Firing.spellProjectile(layers, null, cam, new Vec3(-2.6 + 4.6 * q, 0, 0),
              new Vec3(1, 0, 0), t, 0.4f, look, seed);
        } else {
          VFXHelper.Firing.spellBurst(layers, null, cam, new Vec3(2.0, 0, 0), cycle - 40f, 24f, 1.2f, impact, seed);
        }
      }
      case BEAM -> {
        float age = t % 40f;
        // Full for 24 ticks, then fades to zero over the last 16 of the 40-tick loop.
        float a = age < 24f ? 1f : 1f - (age - 24f) / 16f;
        VFXHelper.Firing.spellBeam(layers, null, cam, new Vec3(-2.8, 0, 0), new Vec3(2.8, 0, 0), t, 0.5f,
            a, look, seed);
      }
      case BURST -> VFXHelper.Firing.spellBurst(layers, null, cam, Vec3.ZERO, t % 34f, 28f, 2.2f, impact, seed);
      // A fixed age of 20 within a 10000-tick duration keeps the field in a steady mid-life state.
      case FIELD -> VFXHelper.Firing.spellField(layers, null, cam, new Vec3(0, -0.8, 0), t, 20f, 10000f, 2.6f, look, seed);
      case SIGIL -> sigil(layers, cam, t, t % 64f, 40f, look, impact, seed);
      default -> {}
    }
  }

  private static void sigil(VFXHelper.Layers layers, Vec3 cam, float t, float p, float charge,
      VFXHelper.SpellLook look, VFXHelper.SpellLook impact, long seed) {
    Vec3 ground = new Vec3(0, -0.8, 0);
    if (p < charge) {
      // The duration runs 6 ticks past the charge, so the field has not reached its end before the
      // burst takes over.
      VFXHelper.Firing.spellField(layers, null, cam, ground, t, p, charge + 6f, 1.1f, look, seed);
    } else {
      VFXHelper.Firing.spellBurst(layers, null, cam, ground.add(0, 0.5, 0), p - charge, 26f, 2.2f, impact, seed);
    }
  }

  /**
   * The full loop: build-up, release, then the form's own aftermath. A projectile flies the lane and
   * bursts at the far end, a beam fires and bursts at its end, a field stands, a sigil holds and then
   * bursts.
   *
   * @param t animation time; the cycle position is derived from t % 120
   */
  private static void sequence(VFXHelper.Layers layers, Vec3 cam, SpellForm form, float t,
      VFXHelper.SpellLook look, VFXHelper.SpellLook impact, long seed) {
    float p = t % 120f;
    Vec3 hand = form == SpellForm.PROJECTILE || form == SpellForm.BEAM ? new Vec3(-2.4, 0, 0) : new Vec3(0, 0.6, 0);
    // The charge lasts 44 ticks and is full after 36.
    if (p < 44f) {
      VFXHelper.Firing.spellCharge(layers, null, cam, hand, t, Math.min(1f, p / 36f), 0.9f, look, seed);
      return;
    }
    // Released: each form's aftermath is gated on the time since release, k.
    float k = p - 44f;
    switch (form) {
      case PROJECTILE -> {
        if (k < 26f) {
          float q = k / 26f;
          // Crosses 4.6 units in 26 ticks, then bursts at the end of the lane.
          VFXHelper.Firing.spellProjectile(layers, null, cam, hand.add(4.6 * q, 0, 0), new Vec3(1, 0, 0), t, 0.4f, look, seed);
        } else {
          VFXHelper.Firing.spellBurst(layers, null, cam, hand.add(4.6, 0, 0), k - 26f, 30f, 1.6f, impact, seed);
        }
      }
      case BEAM -> {
        // Full for 22 ticks after release, then fades over 14. The burst at the far end starts 4
        // ticks after release.
        float a = k < 22f ? 1f : Math.max(0f, 1f - (k - 22f) / 14f);
        VFXHelper.Firing.spellBeam(layers, null, cam, hand, new Vec3(2.8, 0, 0), t, 0.5f, a, look, seed);
        if (k > 4f) {
          VFXHelper.Firing.spellBurst(layers, null, cam, new Vec3(2.8, 0, 0), k - 4f, 30f, 1.2f, impact, seed);
        }
      }
      case BURST -> VFXHelper.Firing.spellBurst(layers, null, cam, Vec3.ZERO, k, 40f, 2.4f, impact, seed);
      case FIELD -> VFXHelper.Firing.spellField(layers, null, cam, new Vec3(0, -0.8, 0), t, k, 76f, 2.6f, look, seed);
      case SIGIL -> sigil(layers, cam, t, k, 40f, look, impact, seed);
      default -> {}
    }
  }
}
