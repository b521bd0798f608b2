/*
 * Draws each Chastiefol entity's current form only through VFXHelper.Firing sprite recipes. render
 * reads the entity's interpolated age, alpha, position, facing and time since its last action,
 * then turns the camera and world points into offsets from the interpolated origin. It switches on
 * the form to queue that form's recipes into one fresh Layers batch. Most branches also choose
 * where the shared morph burst sits and how wide it is. After the switch the burst is queued, plus
 * a second burst while dissolving, and the batch is emitted against the current pose matrix before
 * the base renderer runs.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.client.vfx.WornFxLayer;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolBarrage;
import com.github.ixrotro.trnightmare.entity.chastiefol.ChastiefolEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Renders a Chastiefol entity as firing sprites rather than a model. Each form
 * feeds its matching {@link VFXHelper.Firing} recipe into one shared
 * {@link VFXHelper.Layers}.
 *
 * <p>Every position handed to a recipe is relative to the entity's interpolated
 * position: world coordinates are converted with one subtraction first.
 */
public class ChastiefolRenderer extends EntityRenderer<ChastiefolEntity> {

    /** World up, used to build the blade plane. */
    private static final Vec3 UP = new Vec3(0.0, 1.0, 0.0);

    public ChastiefolRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /** The sprites span a wide volume, so never cull. */
    @Override
    public boolean shouldRender(ChastiefolEntity entity, Frustum frustum,
                                double x, double y, double z) {
        return true;
    }

    /** Sprites draw from the block atlas. */
    @Override
    public ResourceLocation getTextureLocation(ChastiefolEntity entity) {
        return TextureAtlas.LOCATION_BLOCKS;
    }

    /** The entity's trail points, shifted to be relative to {@code origin}. */
    private static Vec3[] localTrail(ChastiefolEntity e, Vec3 origin) {
        // Rewrites each element of the array that trailPoints returns, so the trail recipe gets
        // offsets from the interpolated origin like every other position passed in render.
        Vec3[] trail = e.trailPoints(origin);
        for (int i = 0; i < trail.length; i++) trail[i] = trail[i].subtract(origin);
        return trail;
    }

    /** The weapon plane for a blade whose forward is {@code f}. */
    private static Vec3 bladePlane(Vec3 f) {
        // Subtracts the part of world up that lies along f, which leaves a vector perpendicular to
        // f when f has unit length. For example, f = (1,0,0) gives (0,1,0), so the blade plane is
        // vertical.
        Vec3 r = UP.subtract(f.scale(f.y));
        // When f points nearly straight up or down, r shrinks toward zero (f = (0,1,0) gives
        // (0,0,0)). Normalizing it would then be meaningless, so world X is used instead.
        return r.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : r.normalize();
    }

    @Override
    public void render(ChastiefolEntity entity, float yaw, float partial,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        // All interpolated values are read once here and shared by every branch below.
        float age = entity.age(partial);
        float alpha = entity.alpha(partial);
        Vec3 origin = entity.getPosition(partial);
        // The camera is expressed relative to the entity origin, matching the recipe positions.
        Vec3 cam = entityRenderDispatcher.camera.getPosition().subtract(origin);
        Vec3 f = entity.dir();
        // Seeding from the entity id keeps each entity's sprite randomness stable from frame to
        // frame.
        long seed = entity.getId();
        float scale = entity.scale();
        float since = entity.sinceAction(partial);

        // A new batch is built every frame, so nothing carries over between frames or entities.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        /* Where this form's burst (morph flash / dissolution) sits, and how wide. */
        Vec3 burst = Vec3.ZERO;
        // These defaults are used by forms that never set a burst, such as INCREASE, LUMINOSITY,
        // SABAKI and unknown forms: the burst sits at the origin with width 1.2.
        float burstScale = 1.2F;

        switch (entity.form()) {
            case PILLOW -> {
                LivingEntity rider = entity.getControllingPassenger();
                // Ramps from 1 down to 0 over the 8 ticks after an action. For example, since = 2
                // gives 0.75, and from since = 8 onward it is 0.
                float laugh = since < 8.0F ? 1.0F - since / 8.0F : 0.0F;
                if (entity.hovering()) {
                    /* Hovering: a small, flat pillow at the origin. */
                    VFXHelper.Firing.chastiefolPillow(layers, null, cam, Vec3.ZERO, f, age,
                            0.75F, 0.22F, 0.0F, alpha, seed);
                    burst = Vec3.ZERO;
                    burstScale = 0.8F;
                } else if (rider != null) {
                    /* Ridden: seated slightly behind the rider, facing their view. */
                    Vec3 ride = rider.getViewVector(partial);
                    // The rider's view is flattened to the horizontal and turned around, so the
                    // seat sits 0.3 blocks opposite their horizontal look direction and 0.55 above
                    // the entity origin. Looking straight up or down leaves no horizontal part, so
                    // the seat drops to directly above the origin.
                    Vec3 flat = new Vec3(ride.x, 0.0, ride.z);
                    flat = flat.lengthSqr() < 1.0e-6
                            ? Vec3.ZERO
                            : flat.normalize().scale(-0.3);
                    Vec3 seat = new Vec3(flat.x, 0.55, flat.z);
                    // The facing passed here is the rider's full view vector, not the entity's
                    // dir.
                    VFXHelper.Firing.chastiefolPillow(layers, null, cam, seat, ride, age,
                            1.0F, 0.8F, laugh, alpha, seed);
                } else {
                    // flow blends each size value: the height goes from 0.32 to 1.05, the next
                    // value from 1.0 to 1.35, and the one after from 0.18 to π/2. For example, s =
                    // 0.5 puts the pillow at height 0.685.
                    float s = entity.flow(); // 0 → small pillow, 1 → grown pillow
                    VFXHelper.Firing.chastiefolPillow(layers, null, cam,
                            new Vec3(0.0, Mth.lerp(s, 0.32F, 1.05F), 0.0), f, age,
                            Mth.lerp(s, 1.0F, 1.35F), Mth.lerp(s, 0.18F, (float) Math.PI * 0.5F),
                            laugh, alpha, seed);
                }
                /* The burst sits on top of the pillow. */
                if (!entity.hovering()) burst = new Vec3(0.0, 0.4, 0.0);
            }
            case CHASTIEFOL -> {
                // The plane is computed once and shared by both spear calls.
                Vec3 plane = bladePlane(f);
                if (entity.hovering()) {
                    // While hovering, the spear sits half its scale back along f, its last value
                    // is 0.6, and no trail is drawn.
                    VFXHelper.Firing.chastiefolSpear(layers, null, cam,
                            f.scale(-scale * 0.5), f, plane, scale, age, alpha, 0.6F);
                } else {
                    // In flight, the spear is pulled back 0.78 of its scale so the trail, 0.14 of
                    // scale wide, follows it.
                    VFXHelper.Firing.chastiefolSpear(layers, null, cam,
                            f.scale(-scale * 0.78), f, plane, scale, age, alpha, 1.0F);
                    VFXHelper.Firing.chastiefolTrail(layers, null, cam,
                            localTrail(entity, origin), scale * 0.14F, alpha);
                }
                // For the spear forms the burst stays at the origin and scales with the spear.
                burstScale = scale * 0.5F;
            }
            case BUMBLEBEE -> {
                /* A spear with a trail, plus a buzz effect at the target or the
                 * aim point. */
                Vec3 plane = bladePlane(f);
                VFXHelper.Firing.chastiefolSpear(layers, null, cam,
                        f.scale(-scale * 0.78), f, plane, scale, age, alpha, 1.0F);
                VFXHelper.Firing.chastiefolTrail(layers, null, cam,
                        localTrail(entity, origin), scale * 0.2F, alpha);
                Entity t = entity.targetEntity();
                // A dead or missing target falls back to the entity's stored point.
                boolean tLive = t != null && t.isAlive();
                // A live target is struck at its mid-height, relative to this entity's origin.
                Vec3 impact = tLive
                        ? t.getPosition(partial).add(0, t.getBbHeight() * 0.5, 0).subtract(origin)
                        : entity.point().subtract(origin);
                // The radius is 1.5 times the target's width, with a floor of 1. A 0.6-wide target
                // gives 1.0, and a 2-wide target gives 3.0.
                float impR = tLive ? Math.max(1.0F, t.getBbWidth() * 1.5F) : 1.2F;
                // The seed adds age minus since, truncated. That sum stays the same while age and
                // since advance together, and it changes when since restarts.
                VFXHelper.Firing.chastiefolBuzz(layers, null, cam, impact, f, since, impR,
                        alpha, seed * 3L + (long) (age - since));
                burstScale = scale * 0.5F;
            }
            case FOSSILIZATION -> {
                Vec3 plane = bladePlane(f);
                boolean bound = entity.lodged();
                // A lodged claw keeps its jaw shut at 0. Otherwise the jaw swings between 0.35 and
                // 0.75, with a period of about 21 ticks (2π / 0.3).
                float jaw = bound ? 0.0F : 0.55F + 0.2F * Mth.sin(age * 0.3F);
                // The next-to-last value drops from 1.0 to 0.4 while lodged.
                VFXHelper.Firing.chastiefolClaw(layers, null, cam, f.scale(-scale * 0.6), f, plane, scale,
                        age, jaw, alpha, bound ? 0.4F : 1.0F, seed);
                if (bound) {
                    /* Petrify effect, sized to the lodged target. */
                    Entity t = entity.targetEntity();
                    // The size comes from the larger of the width and 0.6 of the height, times
                    // 1.2. A 0.6 × 1.8 target gives max(0.6, 1.08) × 1.2 ≈ 1.3. Without a target
                    // the size is 1.2.
                    float tR = t != null
                            ? Math.max(t.getBbWidth(), t.getBbHeight() * 0.6F) * 1.2F
                            : 1.2F;
                    // The petrify effect sits 0.42 of scale ahead along f, where the claw tip is
                    // lodged.
                    VFXHelper.Firing.chastiefolPetrify(layers, null, cam, f.scale(scale * 0.42),
                            since, tR, alpha, seed);
                }
                burstScale = scale * 0.5F;
            }
            case GUARDIAN -> {
                boolean held = entity.holding();
                /* Punch phase is -1 while holding, else it runs from the last action. */
                float phase = held ? -1.0F : since / 12.0F;
                // While holding, the grip closes over 6 ticks (since = 3 gives 0.5). Otherwise it
                // stays 0.
                float grip = held ? Mth.clamp(since / 6.0F, 0.0F, 1.0F) : 0.0F;
                VFXHelper.Firing.chastiefolGuardian(layers, null, cam, Vec3.ZERO, f, age,
                        scale, phase, entity.arm(), grip, alpha, age / 18.0F, seed);
                /* Health bar above the guardian. */
                VFXHelper.Firing.chastiefolHealthBar(layers, null, cam,
                        new Vec3(0.0, scale * 1.08 + 0.35, 0.0), 1.8F, entity.health(), alpha);
                // Lifts the burst to half of scale, about the guardian's middle.
                burst = new Vec3(0.0, scale * 0.5, 0.0);
                burstScale = scale * 0.6F;
            }
            case SUNFLOWER -> {
                // bloom reaches 1 at age 40 and keeps rising after that. dilate is negative until
                // age 40 and reaches 1 at age 60.
                float bloom = age / 40.0F;
                float dilate = (age - 40.0F) / 20.0F;
                // Decays from 1 to 0 over 8 ticks after an action, the same way laugh does.
                float ancient = since < 8.0F ? 1.0F - since / 8.0F : 0.0F;
                VFXHelper.Firing.chastiefolSunflower(layers, null, cam, Vec3.ZERO, f, age,
                        scale, bloom, dilate, ancient, alpha, seed);
                /* Shortly after an action: a beam from the flower core to the point. */
                if (since < 10.0F) {
                    // The core is computed from the same age, scale and bloom as the flower drawn
                    // above, so the beam starts where the core is drawn.
                    Vec3 mouth = VFXHelper.Firing.chastiefolSunflowerCore(
                            Vec3.ZERO, f, age, scale, bloom);
                    // The beam's progress is since / 5. It reaches 1 five ticks after the action
                    // and 2 by the time the beam stops at since = 10.
                    VFXHelper.Firing.chastiefolSunbeam(layers, null, cam, mouth,
                            entity.point().subtract(origin), since / 5.0F, scale * 0.075F,
                            alpha, seed * 31L + (long) (age - since));
                }
                burstScale = 2.5F;
            }
            case INCREASE -> {
                VFXHelper.Firing.chastiefolIncrease(layers, null, cam, Vec3.ZERO, f,
                        age, entity.count(), scale, entity.flow(), alpha, seed);
            }
            case FIGHT_FIRE -> {
                Vec3 spawn = entity.point().subtract(origin);
                ChastiefolBarrage.Spear[] spears = entity.barrage();
                // The spear data is unpacked into parallel arrays, so index i in slots, impacts
                // and delays always refers to the same spear.
                Vec3[] slots = new Vec3[spears.length];
                Vec3[] impacts = new Vec3[slots.length];
                int[] delays = new int[slots.length];
                for (int i = 0; i < slots.length; i++) {
                    slots[i] = spears[i].slot();
                    impacts[i] = spears[i].impact();
                    delays[i] = spears[i].delay();
                }
                // The fixed values passed here are timing and size constants for the barrage
                // recipe.
                VFXHelper.Firing.chastiefolFightFire(layers, null, cam, spawn, slots, impacts,
                        delays, age, scale, alpha, seed,
                        30.0F, 42.0F,
                        5.0F, 20.0F);
                // The burst plays at the barrage's spawn point, not at the entity.
                burst = spawn;
                burstScale = 2.0F;
            }
            case LUMINOSITY -> {
                VFXHelper.Firing.chastiefolLuminosity(layers, null, cam, Vec3.ZERO,
                        age, scale, alpha, seed);
            }
            case POLLEN_GARDEN -> {
                // Blooms four times faster than SUNFLOWER, reaching 1 at age 16. peel decays from
                // 1 over the 10 ticks after an action.
                float bloom = age / 16.0F;
                float peel = since < 10.0F ? 1.0F - since / 10.0F : 0.0F;
                VFXHelper.Firing.chastiefolPollenGarden(layers, null, cam, Vec3.ZERO,
                        age, scale, bloom, peel, alpha, seed);
                burstScale = 2.0F;
            }
            case TRUE_CHASTIEFOL -> {
                // Arm 1 draws only the cross burst, and the burst moves to the same struck point.
                if (entity.arm() == 1) {
                    /* Arm 1: a cross burst at the target point. */
                    Vec3 lesion = entity.point().subtract(origin);
                    VFXHelper.Firing.chastiefolCrossBurst(layers, null, cam, lesion, f, since,
                            scale * 0.8F, alpha, seed);
                    burst = entity.point().subtract(origin);
                } else {
                    // gather grows from 0.5 to 1 over the first 10 ticks. Age 5 gives 0.75.
                    float gather = age < 10.0F
                            ? 0.5F + 0.5F * age / 10.0F : 1.0F;
                    VFXHelper.Firing.chastiefolTrueSpear(layers, null, cam, f.scale(-scale * 0.78),
                            f, bladePlane(f), scale, age, alpha, gather);
                    // The trail appears only once gather has reached 1.
                    if (age >= 10.0F) {
                        VFXHelper.Firing.chastiefolTrueTrail(layers, null, cam,
                                localTrail(entity, origin), scale * 0.12F, alpha);
                    }
                }
                burstScale = scale * 0.3F;
            }
            case TRUE_BUMBLEBEE -> {
                /* One strike per count, staggered by flow ticks, each playing
                 * over eight ticks at the target or the aim point. */
                Entity t = entity.targetEntity();
                boolean tLive = t != null && t.isAlive();
                Vec3 impact = tLive
                        ? t.getPosition(partial).add(0, t.getBbHeight() * 0.5, 0).subtract(origin)
                        : entity.point().subtract(origin);
                float tR = tLive ? Math.max(1.2F, t.getBbWidth() * 1.6F) : 1.4F;
                // flow sets the tick spacing between strikes, truncated and at least 1.
                int rake = Math.max(1, (int) entity.flow());
                for (int i = 0; i < entity.count(); i++) {
                    // Strike i starts at age 2 + i·rake and runs 8 ticks. With rake = 3, strike 2
                    // covers ages 8 to 16, so at age 12 its ramp is 0.5.
                    float ramp = (age - 4.0F - i * rake + 2.0F) / 8.0F;
                    // Strikes not yet started or already finished are skipped instead of clamped,
                    // so they do not draw.
                    if (ramp < 0.0F || ramp > 1.0F) continue;
                    // The direction depends only on the entity id and strike index, so each strike
                    // keeps the same angle every frame.
                    Vec3 rakeDir = ChastiefolBarrage.beeDirection(entity.getId(), i);
                    VFXHelper.Firing.chastiefolBeeStrike(layers, null, cam, impact, rakeDir,
                            ramp, scale, tR, alpha, seed * 3L + i);
                }
                burst = impact;
                // The final burst matches the strike radius.
                burstScale = tR;
            }
            case TYRANT_TEMPEST -> {
                LivingEntity tyrant = entity.ownerClient();
                // The storm is centred on the owner's mid-height when the owner is known on the
                // client, and on this entity otherwise.
                Vec3 column = tyrant != null
                        ? tyrant.getPosition(partial).add(0, tyrant.getBbHeight() * 0.5, 0).subtract(origin)
                        : Vec3.ZERO;
                double seaLevel = tyrant != null ? tyrant.getBbHeight() * 0.5 : 0.9;
                // Fades in linearly over the first 8 ticks (age 4 gives 0.5) and fades out as the
                // smoothstep runs over the 10 ticks before age reaches count.
                float riseFade = Mth.clamp(age / 8.0F, 0.0F, 1.0F)
                        * (1.0F - VFXHelper.MathHelper.smoothstep(
                                entity.count() - 10.0F, entity.count(), age));
                VFXHelper.Firing.chastiefolTempest(layers, null, cam, column, age, scale,
                        riseFade, seaLevel, alpha, seed);
                burst = column;
                burstScale = 2.0F;
            }
            case SABAKI -> {
                // The numbers 12, 6 and 36 are fixed constants for the judgement recipe.
                VFXHelper.Firing.chastiefolJudgement(layers, null, cam, Vec3.ZERO,
                        entity.point().subtract(origin), age, scale,
                        entity.flow(), entity.count(), 12, 6, 36, alpha, seed);
            }
            case TRUE_GUARDIAN -> {
                // Arm 6 is the crash. dive and punchIn use -1 to switch each other off, so only
                // one of them runs at a time.
                boolean crashing = entity.arm() == 6;
                float dive = crashing ? since / 28.0F : -1.0F;
                float punchIn = crashing ? -1.0F : since / 12.0F;
                VFXHelper.Firing.chastiefolTrueGuardian(layers, null, cam, Vec3.ZERO, f, age,
                        scale, punchIn, entity.arm(), dive, alpha, age / 24.0F, seed);
                // This bar shows flow, whereas the GUARDIAN bar shows health.
                VFXHelper.Firing.chastiefolHealthBar(layers, null, cam,
                        new Vec3(0.0, scale * 1.02 + 0.5, 0.0), 2.6F, entity.flow(), alpha);
                burst = new Vec3(0.0, scale * 0.5, 0.0);
                burstScale = scale * 0.5F;
            }
            case TRUE_SUNFLOWER -> {
                int holdEnd = entity.seedStart();
                // Tick 60 is where dilate, (age − 40) / 20, reaches 1, so the charge starts after
                // the flower has fully opened.
                int bloomed = 60;
                // Taken as at least 1, so the launch window below is never empty.
                int launched = Math.max(1, entity.packet().getInt("Barrage"));
                float bloom = age / 40.0F;
                float dilate = (age - 40.0F) / 20.0F;
                // Charge rises linearly from tick 60 to holdEnd, then fades over 20 ticks once the
                // launch window closes. The max of 1 stops a division by zero when holdEnd is 60
                // or less. With holdEnd = 100, age 80 gives 0.5.
                float charge = Mth.clamp((age - bloomed)
                                / Math.max(1.0F, holdEnd - bloomed), 0.0F, 1.0F)
                        * (1.0F - VFXHelper.MathHelper.smoothstep(
                                holdEnd + launched, holdEnd + launched + 20.0F, age));
                /* Aim rises through the charge and levels out after the barrage. */
                float aim = VFXHelper.MathHelper.smoothstep(
                        bloomed, holdEnd, age)
                        * (1.0F - VFXHelper.MathHelper.smoothstep(
                                holdEnd + launched + 10.0F, holdEnd + launched + 30.0F, age));
                // Flickers between 0 and 1 only during the launch window [holdEnd, holdEnd +
                // launched).
                float flash = age >= holdEnd && age < holdEnd + launched
                        ? 0.5F + 0.5F * Mth.sin(age * 1.3F) : 0.0F;
                VFXHelper.Firing.chastiefolTrueSunflower(layers, null, cam, Vec3.ZERO, f, age,
                        scale, bloom, dilate, charge, aim, flash, alpha, seed);
                /* Once the barrage starts, the seeds fly out of the flower mouth. */
                float toss = age - holdEnd;
                // Seeds are built only from holdEnd on. toss counts the ticks since then.
                if (toss >= 0.0F) {
                    // The mouth takes aim into account, so seeds leave from wherever the flower is
                    // aimed this frame.
                    Vec3 mouth = VFXHelper.Firing.chastiefolTrueSunflowerMouth(
                            Vec3.ZERO, f, age, scale, bloom, aim);
                    ChastiefolBarrage.Seed[] seeds = entity.seeds();
                    // Parallel arrays, as in FIGHT_FIRE: target, start tick and apex share one
                    // index per seed.
                    Vec3[] targets = new Vec3[seeds.length];
                    int[] starts = new int[targets.length];
                    Vec3[] mids = new Vec3[targets.length];
                    for (int i = 0; i < targets.length; i++) {
                        targets[i] = seeds[i].impact();
                        starts[i] = seeds[i].launch();
                        mids[i] = seeds[i].apex();
                    }
                    VFXHelper.Firing.chastiefolSeedStorm(layers, null, cam, mouth,
                            entity.point().subtract(origin), targets, starts, mids, toss,
                            30.0F, scale * 1.6,
                            0.45F, alpha);
                }
                burstScale = 3.0F;
            }
            case TRUE_INCREASE -> {
                // At least one sword, which also keeps the floorMod below from dividing by zero.
                int swords = Math.max(1, entity.count());
                Vec3[] ground = new Vec3[swords];
                float[] planted = new float[swords];
                for (int i = 0; i < swords; i++) {
                    ground[i] = ChastiefolBarrage.kunaiSlot(i, swords, f, scale);
                    // Every slot starts fully planted. Volleys below can only lower that value.
                    planted[i] = 1.0F;
                }
                /* Replay the volleys in flight… */
                for (ChastiefolEntity.Volley volley : entity.volleys()) {
                    // Game ticks since the volley fired, plus partial, so the flight moves
                    // smoothly between ticks.
                    float flight = (entity.level().getGameTime() - volley.tick()) + partial;
                    int waves = volley.starts().length;
                    /* …and fade the fired slots back in over time. */
                    for (int i = 0; i < waves; i++) {
                        // Each volley takes the next waves slots, wrapping around. With 8 swords
                        // and 3 waves, volley index 2 takes slots 6, 7 and 0.
                        int out = Math.floorMod(volley.index() * waves + i, swords);
                        // The min keeps the emptiest value when volleys overlap. A slot stays
                        // empty for 4 ticks and is full again after 18, so flight = 11 gives 0.5.
                        planted[out] = Math.min(planted[out],
                                Mth.clamp((flight - 4.0F) / 14.0F, 0.0F, 1.0F));
                    }
                    // Shooter positions arrive in world space and are moved to origin-relative
                    // offsets.
                    Vec3[] shooterLocal = new Vec3[waves];
                    for (int i = 0; i < waves; i++) {
                        shooterLocal[i] = volley.starts()[i].subtract(origin);
                    }
                    VFXHelper.Firing.chastiefolKunaiVolley(layers, null, cam, shooterLocal,
                            volley.dirs(), volley.stops(), flight, entity.flow(), scale, alpha);
                }
                /* Aim along the owner's view, else straight forward. */
                LivingEntity ride = entity.ownerClient();
                // Aims at a point 32 blocks along the owner's view from their eyes, or 32 blocks
                // along f.
                Vec3 gaze = ride != null
                        ? ride.getEyePosition(partial).add(ride.getViewVector(partial).scale(32)).subtract(origin)
                        : f.scale(32);
                VFXHelper.Firing.chastiefolKunaiArmy(layers, null, cam, ground, planted,
                        gaze, age, scale * 0.8, alpha);
                burstScale = 2.0F;
            }
            case YGGDRA_CLOTH -> {
                LivingEntity bearer = entity.ownerClient();
                // With no bearer, or an invisible one, nothing is drawn and the burst stays at the
                // origin.
                if (bearer != null && !bearer.isInvisible()) {
                    Vec3 feet = bearer.getPosition(partial).subtract(origin);
                    // Interpolates the body yaw across the angle wrap, so the cloth follows the
                    // body between ticks.
                    float bodyYaw = Mth.rotLerp(partial, bearer.yBodyRotO, bearer.yBodyRot);
                    /* Publish the cloth state for WornFxLayer; draw it here only
                     * when that layer isn't bound for this owner. */
                    WornFxLayer.publishCloth(bearer.getId(), age, alpha);
                    // The cloth state is published on every frame, but it is drawn here only when
                    // no worn layer is bound for this bearer, so it is never drawn twice.
                    if (!WornFxLayer.bound(bearer.getId())) {
                        VFXHelper.Firing.chastiefolYggdraCloth(layers, null, cam, feet, bodyYaw, age,
                                bearer.getBbHeight() / 1.8F, bearer.getAttackAnim(partial),
                                bearer.walkAnimation.position(partial),
                                bearer.walkAnimation.speed(partial), bearer.isCrouching(), alpha,
                                seed);
                    }
                    // The burst sits at 60% of the bearer's height.
                    burst = feet.add(0, bearer.getBbHeight() * 0.6, 0);
                }
                burstScale = 1.6F;
            }
            case RELEASE -> {
                LivingEntity released = entity.ownerClient();
                if (released != null) {
                    Vec3 feet = released.getPosition(partial).subtract(origin);
                    /* Fainter when the owner views it in first person. */
                    Minecraft mc = Minecraft.getInstance();
                    // Counts as local only when the released owner is the camera entity and the
                    // view is first person. Alpha is then cut to 0.45 of normal.
                    boolean local = released == mc.getCameraEntity()
                            && mc.options.getCameraType().isFirstPerson();
                    VFXHelper.Firing.chastiefolRelease(layers, null, cam, feet, age,
                            released.getBbHeight(), alpha * (local ? 0.45F : 1.0F), seed);
                    burst = feet.add(0, released.getBbHeight() * 0.5, 0);
                }
                burstScale = 2.0F;
            }
            default -> {
            }
        }

        /* The morph burst plays for every form. */
        VFXHelper.Firing.chastiefolMorph(layers, null, cam, burst, age, burstScale, 1.0F, seed);
        /* A second burst while dissolving. */
        if (entity.dissolving()) {
            // The second burst runs on dissolve progress times 14 instead of age. Its seed is
            // offset by one so its sprites differ from the first burst.
            VFXHelper.Firing.chastiefolMorph(layers, null, cam, burst,
                    entity.dissolve(partial) * 14.0F, burstScale, 1.0F, seed + 1L);
        }
        // The batch is emitted only after every recipe above has been queued, using the current
        // pose matrix.
        layers.emit(buffers, pose.last().pose());
        // Lets the base renderer do its own drawing, such as the name tag.
        super.render(entity, yaw, partial, pose, buffers, light);
    }
}
