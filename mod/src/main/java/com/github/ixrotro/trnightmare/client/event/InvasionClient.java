package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.InvasionFxPacket;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/** Renders the invasion effect packets received on the client. */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class InvasionClient {

    /** Client-only kind for the Nightmare charge windup (not a packet kind). */
    private static final int NIGHTMARE_CHARGE = -1;
    /** Look-raycast distance. */
    private static final double LOOK_RANGE = 24.0D;

    /** This many ticks eased to a new Nightmare charge fraction — see the {@code refreshed} field. */
    private static final float CHARGE_BLEND_TICKS = 5.0F;

    /** One live effect. The caster's rig, feet and size are re-sampled from the live entity each frame, so the
     * effect follows the moving entity; once it is gone the last sampled values are kept. */
    private static final class Fx {
        /**
         * Id of the entity the effect belongs to. Its rig, feet and size are looked up by this id
         * every frame.
         */
        final int entityId;
        /** The kind the renderer dispatches on — a packet kind, or {@link #NIGHTMARE_CHARGE} for the Nightmare
         *  windup. */
        final int kind;
        /**
         * Ticks after born that the effect lives, inclusive. Refreshes, other entities' Nightmares
         * and a vanished entity can lower or renew it.
         */
        int life;
        /** Effect progress from the packet; the charge fraction on {@link #NIGHTMARE_CHARGE}. */
        float progress;
        /** Previous value and the elapsed time it was captured at, for a charge effect's blend. Only the
         *  charge refresh mutates these. */
        float lastProgress;
        /**
         * Elapsed ticks since born at the last charge refresh. It starts at 0, and since
         * lastProgress equals progress until then, the first value shows unchanged.
         */
        float refreshed;
        final long seed;
        final long born;
        /** Resolved look target entity ({@code -1} = hit nothing). */
        int targetId = -1;
        @Nullable VFXHelper.Firing.TraceRig rig;
        /** Last sampled feet position of the entity. */
        @Nullable Vec3 feet;
        /** Latest Invade trace aim point (target head, or a far point along the look). */
        @Nullable Vec3 aim;
        /** Collision height/width sampled from the entity when alive, so a locked effect follows its true size. */
        float height = 1.8F;
        float width = 0.6F;

        Fx(int entityId, int kind, int life, float progress, long seed, long born) {
            this.entityId = entityId;
            this.kind = kind;
            this.life = life;
            this.progress = progress;
            this.lastProgress = progress;
            this.seed = seed;
            this.born = born;
        }

        /** The charge fraction to draw this frame — eased from the last tick's value toward this tick's over
         *  {@link #CHARGE_BLEND_TICKS} ticks of {@code age}, so the charge ramps smoothly instead of stepping. */
        float shown(float age) {
            // Example: refreshed 12 and age 14.5 give blend 0.5, so the shown value is halfway
            // from lastProgress to progress. At age 17 or later it is fully progress.
            float blend = Mth.clamp((age - refreshed) / CHARGE_BLEND_TICKS, 0.0F, 1.0F);
            return Mth.lerp(blend, lastProgress, progress);
        }
    }

    /**
     * Shared by handle and the render pass. Entries leave only through replacement in handle or
     * the expiry sweep in onRenderLevelStage.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();

    private InvasionClient() {}

    /** How long each effect stays on screen. Kinds with a default use the packet's life only when it is above 1. */
    private static int life(InvasionFxPacket packet) {
        // Kinds 0, 5 and 7 always use a fixed life. Unlisted kinds use the packet's life but never
        // less than 1 tick.
        int duration = packet.life();
        return switch (packet.kind()) {
            case 0 -> 20;
            case 1 -> duration > 1 ? duration : 600;
            case 2 -> duration > 1 ? duration : 600;
            case 3 -> duration > 1 ? duration : 200;
            case 4 -> duration > 1 ? duration : 120;
            case 5 -> 30;
            case 6 -> duration > 1 ? duration : 400;
            case 7 -> 40;
            default -> Math.max(1, duration);
        };
    }

    /** The live effect of this entity and kind, if any. */
    @Nullable
    private static Fx live(int entityId, int kind, long now) {
        for (Fx fx : EFFECTS) {
            // An effect born after now, for example after game time moved back, counts as not
            // live. The bound matches the render sweep, so life is inclusive.
            if (fx.entityId == entityId && fx.kind == kind && now >= fx.born && now - fx.born <= fx.life) return fx;
        }
        return null;
    }

    /** Kinds that sit on a single entity: a new one replaces the older one of the same kind on that entity. */
    private static boolean onTarget(int kind) {
        return kind == 1 || kind == 2 || kind == 3 || kind == 4 || kind == 6;
    }

    /** The living entity the user's look ray hits within {@link #LOOK_RANGE}, or {@code -1}. */
    private static int look(ClientLevel level, int userId) {
        Entity user = level.getEntity(userId);
        if (user == null) return -1;
        Vec3 eye = user.getEyePosition();
        Vec3 view = user.getViewVector(1.0F);
        Vec3 end = eye.add(view.scale(LOOK_RANGE));
        // The search box covers the whole ray plus 1 block on each side, so entities near the
        // ray's end are candidates.
        AABB box = user.getBoundingBox().expandTowards(view.scale(LOOK_RANGE)).inflate(1.0);
        EntityHitResult hit = ProjectileUtil.getEntityHitResult(user, eye, end, box,
                entity -> entity instanceof LivingEntity && entity.isAlive() && !entity.isSpectator(),
                LOOK_RANGE * LOOK_RANGE);
        return hit == null ? -1 : hit.getEntity().getId();
    }

    /** Applies one invasion packet: refreshes a live charge, otherwise adds a new effect. */
    public static void handle(InvasionFxPacket packet) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long now = level.getGameTime();
        int id = packet.entityId();
        int kind = packet.kind();

        // A short Nightmare packet is a charge tick. If the same entity is already charging, just refresh it —
        // ease the fraction and renew its life — instead of starting a new charge.
        if (kind == 4 && packet.life() <= 10) {
            Fx existing = live(id, NIGHTMARE_CHARGE, now);
            if (existing != null) {
                // Snapshot the currently-displayed fraction so the next {@link Fx#shown} eases from there.
                float age = (float) (now - existing.born);
                // Must run before progress is overwritten, or the ease would restart from the new
                // value and the charge would jump.
                existing.lastProgress = existing.shown(age);
                existing.progress = packet.progress();
                existing.refreshed = age;
                // Keeps the charge alive 10 ticks past this refresh. At age 37 the life becomes
                // 47, so the charge ends if ticks stop arriving.
                existing.life = (int) age + 10;
                return;
            }
            // The look target is resolved once, when the charge starts. Later refreshes keep it.
            Fx fx = new Fx(id, NIGHTMARE_CHARGE, 10, packet.progress(), packet.seed(), now);
            fx.targetId = look(level, id);
            EFFECTS.add(fx);
            return;
        }
        if (onTarget(kind)) {
            // The new effect replaces any earlier one of the same kind on this entity.
            EFFECTS.removeIf(e -> e.entityId == id && e.kind == kind);
            for (Fx e : EFFECTS) {
                // An Invade from another entity opened within the last tick retargets onto this entity
                // (not for kind 6).
                if (e.kind == 0 && kind != 6 && e.entityId != id
                        && now - e.born <= 1L) e.targetId = id;
                // A Nightmare on this entity cuts other entities' Nightmare charges down to a short tail.
                if (e.kind == NIGHTMARE_CHARGE && kind == 4 && e.entityId != id) {
                    // Never lengthens the effect. Born 100, now 120, life 30: min(30, 25) = 25, so
                    // the charge ends at tick 125.
                    e.life = (int) Math.min(e.life, (now - e.born) + 5L);
                }
            }
        }
        // Kinds 5 and 7 replace their own earlier effect on the same entity.
        if (kind == 5 || kind == 7) {
            EFFECTS.removeIf(e -> e.entityId == id && e.kind == kind);
        }
        Fx fx = new Fx(id, kind, life(packet), packet.progress(), packet.seed(), now);
        // An Invade resolves its target at creation. An on-target packet from another entity
        // within the next tick can still retarget it.
        if (kind == 0) fx.targetId = look(level, id);
        EFFECTS.add(fx);
    }

    /** The live caster pose the trace effects root on. */
    private static VFXHelper.Firing.TraceRig rig(Minecraft mc, Entity entity, float partial) {
        float facing = entity.getViewYRot(partial);
        float bodyYaw = facing;
        boolean right = true;   // fallback for non-living entities
        // Living entities use their body yaw and main arm.
        if (entity instanceof LivingEntity living) {
            bodyYaw = Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot);
            right = living.getMainArm() == HumanoidArm.RIGHT;
        }
        // First person only for the camera entity while the camera is in first person.
        boolean firstPerson = entity == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
        return VFXHelper.Firing.traceRig(entity.getPosition(partial), entity.getBbHeight(),
                bodyYaw, facing, entity.getViewXRot(partial), right, firstPerson);
    }

    /** Live head point (85% of the height), or null while the target is gone. */
    @Nullable
    private static Vec3 head(ClientLevel level, int id, float partial) {
        // A negative id means no target, so there is no entity lookup.
        if (id < 0) return null;
        Entity target = level.getEntity(id);
        return target == null || !target.isAlive()
                ? null : target.getPosition(partial).add(0.0, target.getBbHeight() * 0.85, 0.0);
    }

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Everything draws once per frame at this stage. Other stages return at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) {
            // Leaving the world drops every effect, so none returns later with birth ticks from
            // another game time.
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;

        long now = level.getGameTime();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 camPos = event.getCamera().getPosition();
        // Vertices are built relative to the camera, translated by its negated position.
        Matrix4f world = new Matrix4f().translate((float) -camPos.x, (float) -camPos.y, (float) -camPos.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(camPos);

        // Same expiry rule as live(): an effect born in the future or older than its life is
        // dropped before drawing.
        EFFECTS.removeIf(e -> now < e.born || now - e.born > e.life);
        for (Fx fx : EFFECTS) {
            // Whole ticks plus the partial tick, so motion is smooth between ticks.
            float age = (now - fx.born) + partial;
            Entity entity = level.getEntity(fx.entityId);
            // Track a live entity every frame: rig, feet and size follow it.
            if (entity != null && entity.isAlive()) {
                fx.rig = rig(mc, entity, partial);
                fx.feet = entity.getPosition(partial);
                fx.height = entity.getBbHeight();
                fx.width = entity.getBbWidth();
            } else if (onTarget(fx.kind) && fx.feet != null) {
                // The entity is gone: end the effect shortly rather than leaving it frozen in place.
                fx.life = Math.min(fx.life, (int) age + 10);
            }
            // Effects draw only once the entity has been seen, each from its own seed.
            if (fx.rig != null && fx.feet != null) {
                vfx.seed(fx.seed);

                switch (fx.kind) {
                    case 0 -> {
                        Vec3 live = head(level, fx.targetId, partial);
                        // Follow a live target; otherwise keep the last aim, or a point along the look.
                        if (live != null) fx.aim = live;
                        else if (fx.aim == null && entity != null) fx.aim = entity.getEyePosition(partial)
                                .add(entity.getViewVector(partial).scale(10.0));
                        // If the target is gone and the caster was never found with no aim yet,
                        // the Invade draws nothing this frame.
                        if (fx.aim != null)
                            vfx.effects().invasionInvade(fx.rig, fx.aim, fx.targetId >= 0, age, fx.progress);
                    }
                    case 4 -> vfx.effects()
                            .invasionNightmare(fx.feet, fx.height, fx.width, age, fx.life);
                    // The head is null when there is no target or it is gone. The charge shows the
                    // eased fraction, not the raw packet value.
                    case NIGHTMARE_CHARGE -> vfx.effects().invasionNightmareCharge(fx.rig, head(level, fx.targetId, partial), age, fx.life, fx.shown(age));
                    case 1 -> vfx.effects()
                            .invasionPuppet(fx.feet, fx.height, fx.width, age, fx.life);
                    case 2 -> vfx.effects()
                            .invasionRewrite(fx.feet, fx.height, fx.width, age, fx.life, fx.progress);
                    case 3 -> vfx.effects()
                            .invasionEmotion(fx.feet, fx.height, age, fx.life, fx.progress);
                    case 5 -> vfx.effects().invasionHerritt(fx.rig, age);
                    case 7 -> vfx.effects().invasionLostMemory(fx.rig, age);
                    case 6 -> vfx.effects().invasionMark(fx.feet, fx.height, age, fx.life);
                    // Unknown kinds still age out by their life but draw nothing.
                    default -> {}
                }
            }
        }

        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        // Emit the built geometry into the level buffers, then flush them this frame.
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }
}
