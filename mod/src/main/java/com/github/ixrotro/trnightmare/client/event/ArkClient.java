package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.ability.magic.ark.ArkHelper;
import com.github.ixrotro.trnightmare.ability.magic.fire.NapalmBurstMagic;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.magic.ArkConfig;
import com.github.ixrotro.trnightmare.network.play2client.ArkFxPacket;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;

/**
 * Client renderer for the Ark effects: effects replicated by {@link ArkFxPacket}, plus the Saint's coat and
 * the radiance charge drawn on every entity that carries those mob effects.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class ArkClient {
    /** First-person coat dimming factor. */
    private static final float FIRST_PERSON_COAT = 0.25f;

    private static final List<Fx> EFFECTS = new ArrayList<>();
    /** Per-entity coat start tick; weak-keyed so it never pins an entity. */
    private static final Map<LivingEntity, Float> COATS = new MapMaker().weakKeys().makeMap();
    /** Per-entity charge start tick; weak-keyed so it never pins an entity. */
    private static final Map<LivingEntity, Float> CHARGES = new MapMaker().weakKeys().makeMap();

    private ArkClient() {
    }

    /**
     * Ignored while no level is loaded. The born tick is the client's game time at arrival, not a
     * time carried by the packet.
     */
    public static void add(ArkFxPacket p) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        // Kinds 3 and 4 end the entity's open kind-2 effect; kind 4 draws nothing itself.
        if (p.kind() == 4 || p.kind() == 3) {
            // Only the kind-2 effects of that same entity id are removed. Kind-2 effects of other
            // entities stay.
            EFFECTS.removeIf(f -> f.kind() == 2 && f.entityId() == p.entityId());
        }
        if (p.kind() != 4) {
            EFFECTS.add(new Fx(p.kind(), p.entityId(), p.start(), p.end(), p.life(), p.power(),
                    p.seed(), level.getGameTime()));
        }
    }

    /** How long a replicated effect is drawn from its born tick. */
    private static float span(Fx f) {
        // Kind 2 lasts exactly its life, kind 3 a fixed 12 ticks whatever its life, and kind 0
        // runs 14 ticks past its life. Any other kind runs 10 past, so kind 1 with life 20 is
        // drawn for 30 ticks.
        return switch (f.kind()) {
            case 2 -> f.life();
            case 0 -> f.life() + 14f;
            case 3 -> 12f;
            default -> f.life() + 10f;
        };
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            return;
        }
        // Skip the frame while either effect holder is unbound.
        if (!NightmareMobEffects.ARK_SAINTS_COAT.isBound()
                || !NightmareMobEffects.ARK_RADIANCE_CHARGE.isBound()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // With no level, the replicated effects are dropped so they cannot reappear in the
            // next world. The weak-keyed maps need no clearing.
            EFFECTS.clear();
            return;
        }
        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camera = event.getCamera().getPosition();
        // Translating by minus the camera lets the recipes take plain world positions.
        Matrix4f world = new Matrix4f().translate((float) -camera.x, (float) -camera.y, (float) -camera.z);

        VFXHelper.Layers layers = new VFXHelper.Layers();
        boolean drew = false;

        // 1) Replicated server effects.
        EFFECTS.removeIf(f -> now < f.born() || now - f.born() > span(f) + 1f);
        for (Fx f : EFFECTS) {
            float age = now - f.born() + partial;
            // A negative entity id means the effect has no anchor entity.
            Entity anchor = f.entityId() >= 0 ? level.getEntity(f.entityId()) : null;
            switch (f.kind()) {
                case 0 -> {
                    // Holy chest around the entity, or above the start point when it is gone.
                    Vec3 c = anchor != null ? center(anchor, partial) : f.start().add(0, 1.0, 0);
                    // With width 0.6, height 1.8 and power 1, the chest radius is 1.8 * 0.75 + 0.4
                    // = 1.75.
                    float size = anchor != null ? Math.max(anchor.getBbWidth(), anchor.getBbHeight()) : 1.8f;
                    VFXHelper.Firing.arkHolyChest(layers, world, camera, c,
                            (size * 0.75f + 0.4f) * f.power(), age, f.life(), f.seed());
                }
                case 3 -> {
                    // Burst scaled by the configured mark radius.
                    float radius = (float) ArkConfig.get().markRadius * f.power();
                    VFXHelper.Firing.arkBurst(layers, world, camera, f.start(), radius, age, f.seed());
                }
                case 1 -> {
                    Vec3 from = f.start();
                    // First-person caster: the first ticks of the beam start at the charge point.
                    if (anchor instanceof LivingEntity le && le == mc.getCameraEntity()
                            && mc.options.getCameraType().isFirstPerson() && age < 4f) {
                        from = chargePoint(mc, le, partial);
                    }
                    VFXHelper.Firing.arkRadianceBeam(layers, world, camera, from, f.end(),
                            age, f.life(), f.power(), f.seed());
                }
                case 2 -> {
                    // Mark on the entity; nothing is drawn without it.
                    if (anchor == null) {
                        // Skips setting drew, so a mark whose entity is missing never triggers a
                        // flush. It stays listed until its span ends or a kind 3 or 4 removes it.
                        continue;
                    }
                    // Width 0.6 and height 1.8 give max(0.6, 1.08) * 0.75 + 0.3 = 1.11.
                    float r = Math.max(anchor.getBbWidth(), anchor.getBbHeight() * 0.6f) * 0.75f + 0.3f;
                    VFXHelper.Firing.arkMark(layers, world, camera, center(anchor, partial), r, age, f.seed());
                }
                default -> {
                }
            }
            // Set for unknown kinds too, even though they draw nothing.
            drew = true;
        }

        // 2) Effects riding on entities: the Saint's coat and the radiance charge.
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof LivingEntity le)) {
                continue;
            }
            boolean coat = le.hasEffect(NightmareMobEffects.ARK_SAINTS_COAT);
            boolean charge = le.hasEffect(NightmareMobEffects.ARK_RADIANCE_CHARGE);
            if (!coat) {
                COATS.remove(le); // re-arm the fade for the next application
            }
            if (!charge) {
                CHARGES.remove(le);
            }
            if (!coat && !charge) {
                continue;
            }
            // Uses the entity's own tick count, so the stored start ticks are tickCount values,
            // not game time.
            float age = le.tickCount + partial;
            drew = true;
            if (coat) {
                // The first frame the coat is seen is stored. Strength ramps over 5 ticks, so 2.5
                // ticks in gives 0.5.
                float since = age - COATS.computeIfAbsent(le, k -> age);
                float strength = Mth.clamp(since / 5f, 0f, 1f);
                if (le == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
                    strength *= FIRST_PERSON_COAT;
                }
                float height = le.getBbHeight();
                VFXHelper.Firing.arkSaintsCoat(layers, world, camera, le.getPosition(partial),
                        le.getBbWidth(), height, age, strength, le.getId());
            }
            if (charge) {
                // The charge starts at the first frame the effect is seen.
                float chargeStart = CHARGES.computeIfAbsent(le, k -> age);
                if (chargeStart > age) {
                    CHARGES.put(le, age); // tick count went back — re-anchor
                    chargeStart = age;
                }
                // The divisor is at least 1 so a zero or negative config cannot divide by zero.
                // Progress is not clamped and passes 1 if the effect outlasts the configured
                // ticks; 10 of 40 ticks gives 0.25.
                float progress = (age - chargeStart) / Math.max(1f, ArkConfig.get().radianceChargeTicks);
                VFXHelper.Firing.arkRadianceCharge(layers, world, camera, chargePoint(mc, le, partial),
                        age, progress, ArkHelper.scale(le), le.getId());
            }
        }

        // Nothing was queued, so the level buffers are left untouched this frame.
        if (!drew) {
            return;
        }
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        layers.emit(buffers, world);
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Middle of the entity's bounding box height. */
    private static Vec3 center(Entity e, float partial) {
        return e.getPosition(partial).add(0, e.getBbHeight() * 0.5, 0);
    }

    /** Where the charge glows: a point ahead and to the right of the eyes for a first-person camera entity,
     *  otherwise just ahead of {@link NapalmBurstMagic#hand}. */
    private static Vec3 chargePoint(Minecraft mc, LivingEntity caster, float partial) {
        if (caster == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson()) {
            Vec3 face = caster.getViewVector(partial);
            // Crossing the view with straight up gives a horizontal side vector. It vanishes when
            // looking straight up or down, hence the (1, 0, 0) fallback.
            Vec3 right = face.cross(new Vec3(0, 1, 0));
            right = right.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : right.normalize();
            // 1.1 blocks ahead of the eyes, 0.35 to the side and 0.35 down.
            return caster.getEyePosition(partial).add(face.scale(1.1)).add(right.scale(0.35))
                    .add(0, -0.35, 0);
        }
        return NapalmBurstMagic.hand(caster, partial).add(caster.getViewVector(partial).scale(0.4));
    }

    /** One replicated Ark effect. */
    private record Fx(int kind, int entityId, Vec3 start, Vec3 end, int life, float power,
                      long seed, long born) {
    }
}
