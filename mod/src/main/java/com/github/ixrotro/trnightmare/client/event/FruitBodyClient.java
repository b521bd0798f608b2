/*
 * Redraws player bodies for scripted devil-fruit effects as separate cuboids cut from the player's
 * own skin, and hides the vanilla model parts those cuboids stand in for. handle() takes effect
 * packets and stores them in shared static state: timed scripts in ACTS, thrown limbs in FISTS
 * keyed by seed, and, through the tick handler, the spot where each escaping player's legs stay in
 * LEGS. mask() turns that state into hide bits, which pose(), onRenderPlayer(), onRenderHand() and
 * hidesArm() use to switch vanilla parts off. onRenderLevelStage() then draws the replacement
 * pieces in world space after entities, through piece(), stretchArm() and draw(). The Tint layer,
 * added to player renderers in addLayers(), draws glow, pale and haki overlays from the caster's
 * state bits.
 */
package com.github.ixrotro.trnightmare.client.event;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.client.vfx.GearFifthStyle;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.network.play2client.FruitFxPacket;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the player bodies that devil fruit effects stretch, throw or split apart, built from the
 * player's own skin cut into separate cuboids, and hides the vanilla model parts they replace.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "trnightmare")
public final class FruitBodyClient {

    /**
     * All state and behaviour are static, so no instance is ever made.
     */
    private FruitBodyClient() {}

    /** Which parts of the vanilla model an effect hides. */
    private static final int HIDE_RIGHT = 1, HIDE_LEFT = 2, HIDE_ALL = 4;
    /**
     * The hide bits are OR-ed together in mask(); pose() widens HIDE_ALL to include both arm bits,
     * while HIDE_LEGS hides only the legs and pants.
     */
    private static final int HIDE_LEGS = 8;

    // cuboid kinds; see BODY
    private static final int HEAD = 0, TOP = 1, BOTTOM = 2, UPPER = 3, FORE = 4, LEG = 5;

    private static final float MODEL = 0.9375f;   // the player model is 0.9375 of a block
    /**
     * Converts model pixels to blocks together with the model scale: at player scale 1, an anchor
     * 24 px up sits 24 * 1/16 * 0.9375 = 1.40625 blocks above the feet.
     */
    private static final double PX = 1.0 / 16.0;
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /**
     * Passed as a piece's direction, DOWN stands the piece upright, because basis() maps the
     * model's down onto the given direction.
     */
    private static final Vec3 DOWN = new Vec3(0, -1, 0);
    /** Haki tint. */
    private static final int HAKI = FastColor.ARGB32.color(0xFF, 0x5A, 0x3A, 0x44);

    /** One cuboid of the player's skin: its kind, its side (0 right, 1 left) and its anchor in model pixels. */
    private record Piece(int kind, int side, double x, double y) {}

    /** The body cut into cuboids, each anchored at its joint above the feet. */
    private static final Piece[] BODY = {
            new Piece(HEAD,   0, 0, 24),
            new Piece(TOP,    0, 0, 24),
            new Piece(BOTTOM, 0, 0, 18),
            new Piece(UPPER,  0,  6, 24), new Piece(FORE,  0,  6, 20),
            new Piece(UPPER,  1, -6, 24), new Piece(FORE,  1, -6, 20),
            new Piece(LEG, 0, 1.9, 12), new Piece(LEG, 1, -1.9, 12)
    };

    // ---- scripted effects started by a packet ----
    private static final List<Act> ACTS = new ArrayList<>();
    /** Thrown limbs, keyed by the packet's seed. */
    private static final Map<Long, Fist> FISTS = new HashMap<>();
    /** Where each escaping player's legs stayed behind: x, y, z and body yaw. */
    private static final Map<Integer, double[]> LEGS = new HashMap<>();

    /**
     * born is the level game time in ticks when the packet was handled; age is now - born, and the
     * act counts as running while age <= life(p).
     */
    private record Act(FruitFxPacket p, long born) {}

    /**
     * Rebuilt by ctx() for each effect drawn. ms is the player scale times MODEL, wear holds one
     * bit per shown overlay part, fwd is the body forward, and items holds the right-hand stack at
     * index 0 and the left-hand stack at index 1.
     */
    private record Ctx(AbstractClientPlayer player, Skin skin, VertexConsumer vc, float ms, int light, int overlay,
                       Vec3 cam, boolean slim, int wear, Vec3 fwd, MultiBufferSource buffers, ItemStack[] items) {}

    /** A limb thrown away from the body, flying out along {@code start + end * travel} and coming back. */
    private static final class Fist {
        final FruitFxPacket p;
        final long born;
        /**
         * A negative value means the limb is still flying out; otherwise it is the age in ticks at
         * which it turned back toward the body.
         */
        float turnAge = -1;
        /**
         * Set when the limb gets home, or when a new throw or a Festival replaces it; the tick
         * handler then drops it.
         */
        boolean done;
        /**
         * The entity id the limb clings to after a kind 48 packet, or -1 while it holds nothing.
         */
        int holdTarget = -1;
        /**
         * Game time at which the hold ends.
         */
        long holdUntil;
        /**
         * The last held position, which returning() uses as the start of the way back instead of
         * out(turnAge).
         */
        Vec3 releasePos;

        Fist(FruitFxPacket p, long born) {
            this.p = p;
            this.born = born;
        }

        /**
         * travel grows by value blocks per tick and stops at extra. With value 0.8 and extra 6,
         * age 5 gives travel 4 and age 10 gives 6. A negative age counts as 0 and gives start, and
         * end is scaled by travel, so end sets the direction of flight.
         */
        Vec3 out(float age) {
            double travel = Math.min(p.extra(), Math.max(0f, age) * p.value());
            return p.start().add(p.end().scale(travel));
        }
    }

    /**
     * Returns true when the packet kind is recognised here, even if it was then ignored, and false
     * for hit notices and unknown kinds. Scripted kinds go to ACTS, throws to FISTS, and hits and
     * holds change a fist already stored under the same seed.
     */
    public static boolean handle(FruitFxPacket p, long now) {
        int cid = p.casterId();
        switch (p.kind()) {
            // Acts of these kinds are appended with no replacement, so several from one caster can
            // overlap.
            case 20, 21, 22, 24, 26 -> ACTS.add(new Act(p, now));
            case 40, 44, 46 -> {
                if (running(cid, 42, now)) break; // Festival holds the body: nothing to throw
                // a new throw of the same kind replaces the old one
                FISTS.values().forEach(a -> { if (a.p.casterId() == cid && a.p.kind() == p.kind()) a.done = true; });
                // Keyed by seed, so a second throw with the same seed overwrites the entry.
                FISTS.put(p.seed(), new Fist(p, now));
            }
            case 41, 45, 47 -> { // the thrown limb hit: it turns back from here
                Fist a = FISTS.get(p.seed());
                // Only the first hit counts, and never once a hold has begun. The turn age is
                // recorded in whole ticks since the throw.
                if (a != null && a.turnAge < 0 && a.holdTarget < 0) a.turnAge = now - a.born;
                // This path returns false, unlike the other known kinds.
                return false;
            }
            case 42 -> {
                // Festival replaces any running Festival or split, and recalls every thrown limb
                ACTS.removeIf(a -> a.p().casterId() == cid
                        && (a.p().kind() == 42 || a.p().kind() == 43));
                FISTS.values().forEach(a -> { if (a.p.casterId() == cid) a.done = true; });
                // Added after the removals above, so this Festival is the caster's only Festival
                // or split.
                ACTS.add(new Act(p, now));
            }
            case 43 -> {
                // a split is ignored while Festival, another split or an escape is running
                ClientLevel level = Minecraft.getInstance().level;
                // watched is null when there is no level or the caster is not loaded; then only
                // the ACTS checks can block the split.
                Entity watched = level == null ? null : level.getEntity(cid);
                if (running(cid, 42, now)
                        || running(cid, 43, now)
                        || (watched != null && escaping(watched))) return true;
                ACTS.add(new Act(p, now));
            }
            // If no fist has this seed, the packet does nothing.
            case 48 -> {
                Fist a = FISTS.get(p.seed());
                if (a != null) {
                    // hold the fist on the target until the duration runs out
                    a.holdTarget = p.targetId();
                    // A hold lasts at least one tick: with now 1000 and duration 40 it ends at
                    // 1040.
                    a.holdUntil = now + Math.max(1, p.duration());
                }
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * A split always lasts 16 ticks; other kinds last their packet duration, raised to at least 1
     * tick.
     */
    private static float life(FruitFxPacket p) {
        return p.kind() == 43 ? 16 : Math.max(1, p.duration());
    }

    /**
     * Inclusive at the end: an act with life 16 still counts as running at age 16.
     */
    private static boolean running(int cid, int kind, long now) {
        for (Act a : ACTS)
            if (a.p().casterId() == cid && a.p().kind() == kind && now - a.born() <= life(a.p())) return true;
        return false;
    }

    /** The hide bits of the caster's unfinished throws. */
    private static int thrownLimbs(int cid) {
        int m = 0;
        // Kind 40, and any throw kind other than 44 or 46, maps to the right arm. Done throws are
        // left out, so a returned limb stops being hidden even before the tick handler drops it.
        for (Fist a : FISTS.values())
            if (a.p.casterId() == cid && !a.done) m |= switch (a.p.kind()) {
                case 44 -> HIDE_LEGS;   // the senbei throws the legs
                case 46 -> HIDE_LEFT;   // the grab throws the left arm
                default -> HIDE_RIGHT;  // the other throws use the right arm
            };
        return m;
    }

    /**
     * Smoothstep, 3t² - 2t³ after clamping: t 0.25 gives 0.15625, t 0.5 gives 0.5, and values
     * outside 0 to 1 give the ends.
     */
    private static float smooth(float t) {
        t = Mth.clamp(t, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /**
     * Cubic ease-out, fast at first and slow at the end: t 0.5 gives 1 - 0.125 = 0.875.
     */
    private static float easeOut(float t) {
        t = Mth.clamp(t, 0, 1);
        float u = 1 - t;
        return 1 - u * u * u;
    }

    // ---- the parts a player has hidden right now ----

    /** State bit set while the player is escaping. */
    private static final long G_ESCAPE = 0x020L;

    /**
     * Tests bit 0x20 of the per-entity state kept by FruitFxClient.
     */
    private static boolean escaping(Entity e) { return (FruitFxClient.state(e.getId()) & G_ESCAPE) != 0; }

    /**
     * Uses whole-tick age, so hiding changes on tick boundaries while drawing uses a fractional
     * age. An act past its life hides nothing even though it stays in ACTS for two more ticks.
     */
    private static int mask(Entity e, long now) {
        int id = e.getId();
        int m = escaping(e) ? HIDE_ALL : 0;
        for (Act a : ACTS) {
            if (a.p().casterId() != id) continue;
            float age = now - a.born();
            if (age > life(a.p())) continue;
            m |= switch (a.p().kind()) {
                case 20 -> HIDE_RIGHT;
                case 21 -> HIDE_RIGHT | HIDE_LEFT;
                // The arm is hidden only from age 3, when gearThird() starts drawing its own arm.
                case 22 -> age >= 3 ? HIDE_RIGHT : 0;
                case 24, 26 -> HIDE_RIGHT;
                // Only kinds 42 and 43 reach this branch, because handle() puts no other kinds in
                // ACTS.
                default -> HIDE_ALL;                                           // body-showing scripts own the model
            };
        }
        return m | thrownLimbs(id);
    }

    /**
     * True for a player's arm when any effect hides the whole body or that arm's side. Non-players
     * are never hidden, and the early exit skips the level lookup when no effect exists.
     */
    public static boolean hidesArm(LivingEntity self, HumanoidArm which) {
        if (!(self instanceof Player)) return false;
        if (ACTS.isEmpty() && FISTS.isEmpty() && !escaping(self)) return false;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return false;
        int m = mask(self, level.getGameTime());
        return (m & HIDE_ALL) != 0 || (m & (which == HumanoidArm.RIGHT ? HIDE_RIGHT : HIDE_LEFT)) != 0;
    }

    /** Hides a first-person hand whose arm an effect has taken. */
    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        Player p = Minecraft.getInstance().player;
        if (p == null) return;
        // The main hand belongs to the main arm and the off hand to the other arm, so a
        // left-handed player's main hand maps to LEFT.
        HumanoidArm which = event.getHand() == InteractionHand.MAIN_HAND
                ? p.getMainArm() : p.getMainArm().getOpposite();
        // Cancelling stops the first-person hand from drawing, so the arm an effect has taken away
        // does not also show in view.
        if (hidesArm(p, which)) event.setCanceled(true);
    }

    /**
     * Only ever turns parts off and never back on. The Boundman branch runs first and before the
     * early return, so the scaling is applied or undone even when no effect is running.
     */
    public static void pose(HumanoidModel<?> model, LivingEntity ent, float ageInTicks) {
        if (!(model instanceof PlayerModel<?> pm)) return;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        long flags = FruitFxClient.state(ent.getId());
        // state bit 2: the Boundman form; undo its scaling once it is gone
        if (ageInTicks != 0 && (flags & 2L) != 0) {
            boundman(pm, ageInTicks);
            // Remembers this model so the scale can be reset once the state bit clears.
            SCALED.add(pm);
        } else if (SCALED.remove(pm)) unscale(pm);
        if (ACTS.isEmpty() && FISTS.isEmpty() && (flags & G_ESCAPE) == 0) return;
        int m = mask(ent, level.getGameTime());
        if ((m & HIDE_ALL) != 0) {
            pm.head.visible = false;
            pm.hat.visible = false;
            pm.body.visible = false;
            pm.jacket.visible = false;
            pm.rightLeg.visible = false;
            pm.leftLeg.visible = false;
            pm.rightPants.visible = false;
            pm.leftPants.visible = false;
            // From here on the arms are handled by the arm checks below.
            m |= HIDE_RIGHT | HIDE_LEFT;
        }
        if ((m & HIDE_RIGHT) != 0) {
            pm.rightArm.visible = false;
            pm.rightSleeve.visible = false;
        }
        if ((m & HIDE_LEFT) != 0) {
            pm.leftArm.visible = false;
            pm.leftSleeve.visible = false;
        }
        if ((m & HIDE_LEGS) != 0) {
            pm.rightLeg.visible = false;
            pm.leftLeg.visible = false;
            pm.rightPants.visible = false;
            pm.leftPants.visible = false;
        }
    }

    /** The Boundman body: a bouncing, swollen torso and arms over squashed legs. */
    private static void boundman(PlayerModel<?> pm, float t) {
        // (1 - |sin(0.3t)|) * 2.5 ranges from 0 to 2.5 pixels. Model y points down, so adding it
        // lowers every part.
        float bounce = (1 - Math.abs(Mth.sin(t * 0.3f))) * 2.5f;
        pm.head.y += bounce;
        pm.body.y += bounce;
        pm.rightArm.y += bounce;
        pm.leftArm.y += bounce;
        pm.rightLeg.y += bounce;
        pm.leftLeg.y += bounce;
        pm.body.xScale = 1.3f;
        pm.body.zScale = 1.6f;
        for (ModelPart arm : new ModelPart[]{pm.rightArm, pm.leftArm}) {
            arm.xScale = 1.75f;
            arm.yScale = 1.1f;
            arm.zScale = 1.75f;
            // Arms are lifted only when no attack swing is running, so the swing pose is left
            // alone.
            if (pm.attackTime <= 0) arm.xRot = -0.75f + 0.08f * bounce;
        }
        // Arms move 1.8 px outward to clear the widened body, right toward -x and left toward +x.
        pm.rightArm.x -= 1.8f;
        pm.leftArm.x += 1.8f;
        // the legs shorten by the height of the bounce
        float leg = (12f - bounce) / 12f;
        // The legs were lowered by bounce, so scaling their 12 px length to 12 - bounce keeps
        // their bottom at the same height: bounce 2.5 gives yScale 9.5 / 12 ≈ 0.79.
        for (ModelPart l : new ModelPart[]{pm.rightLeg, pm.leftLeg}) {
            l.xScale = 1.3f;
            l.yScale = leg;
            l.zScale = 1.3f;
        }
        // The hat takes the head's moved pose, so it bounces with the head.
        pm.hat.copyFrom(pm.head);
    }

    /** Models the Boundman pose scaled, so the scale can be reset once the form ends. */
    private static final Set<PlayerModel<?>> SCALED = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Sets all three scale axes back to 1 on the head, hat, body, arms and legs.
     */
    private static void unscale(PlayerModel<?> pm) {
        for (ModelPart part : new ModelPart[]{pm.head, pm.hat, pm.body, pm.rightArm, pm.leftArm,
                pm.rightLeg, pm.leftLeg}) {
            part.xScale = part.yScale = part.zScale = 1;
        }
    }

    /** Skips the vanilla player render while an effect hides the whole body. */
    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        // Only ACTS and escaping are checked, because thrown limbs alone never set HIDE_ALL.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        if (ACTS.isEmpty() && !escaping(event.getEntity())) return;
        if ((mask(event.getEntity(), level.getGameTime()) & HIDE_ALL) != 0) event.setCanceled(true);
    }

    /** Drops expired effects and those whose caster left the level, and tracks escaping players' legs. */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, all effect state is dropped.
        if (level == null) {
            ACTS.clear();
            FISTS.clear();
            LEGS.clear();
            return;
        }
        long now = level.getGameTime();
        // Acts stay two ticks past their life, after drawing has already stopped, and go at once
        // if the caster is no longer in the level.
        ACTS.removeIf(a -> now - a.born() > life(a.p()) + 2 || level.getEntity(a.p().casterId()) == null);
        // A fist is dropped once done, after 200 ticks, or when its caster leaves the level.
        FISTS.values().removeIf(a -> a.done || now - a.born > 200
                || level.getEntity(a.p.casterId()) == null);
        // the legs stay where the player stood when the escape began
        for (Player p : level.players()) {
            // putIfAbsent keeps the first recorded position, so the legs stay where the escape
            // began. The entry is removed as soon as the player stops escaping.
            if (escaping(p)) LEGS.putIfAbsent(p.getId(), new double[]{p.getX(), p.getY(), p.getZ(), p.yBodyRot});
            else LEGS.remove(p.getId());
        }
        // Also drops entries whose player is no longer in the level at all.
        LEGS.keySet().removeIf(id -> level.getEntity(id) == null);
    }

    /**
     * Adds a Tint layer to each player skin renderer whose model is a PlayerModel. The unchecked
     * cast relies on that instanceof test.
     */
    @SubscribeEvent
    @SuppressWarnings("unchecked")
    public static void addLayers(EntityRenderersEvent.AddLayers event) {
        for (PlayerSkin.Model model : event.getSkins()) {
            if (event.getSkin(model) instanceof LivingEntityRenderer<?, ?> renderer
                    && renderer.getModel() instanceof PlayerModel) {
                LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> player =
                        (LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>) renderer;
                player.addLayer(new Tint(player));
            }
        }
    }

    // ====================================================================
    // rendering
    // ====================================================================

    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // Drawn once per frame, after entities, so the pieces mix with the world and entities
        // already drawn.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null || (ACTS.isEmpty() && FISTS.isEmpty() && LEGS.isEmpty())) return;
        long now = level.getGameTime();
        // The fractional part of the tick is added to each age so motion is smooth between ticks.
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // self below means the caster is the camera entity in first person. Effects then shrink,
        // move or skip pieces that would fill the view.
        boolean firstPerson = !event.getCamera().isDetached();
        Entity viewer = mc.getCameraEntity();
        PoseStack ps = event.getPoseStack();
        // Skin cuboids and held items go to these buffers; lines, bolts and other layer effects
        // are gathered in layers and emitted at the end.
        MultiBufferSource.BufferSource buffers = VFXHelper.Layers.levelBuffers();
        VFXHelper.Layers layers = new VFXHelper.Layers();
        // An act that throws while drawing is logged and removed after the loop, so the removal
        // does not disturb the iteration and the act is not drawn again.
        List<Act> failed = new ArrayList<>();
        for (Act a : ACTS) {
            // The caster must be a loaded, living client player; otherwise the act is skipped this
            // frame but kept.
            if (!(level.getEntity(a.p().casterId()) instanceof AbstractClientPlayer player) || !player.isAlive()) continue;
            float age = now - a.born() + partialTick;
            float life = life(a.p());
            if (age > life) continue;
            boolean self = firstPerson && player == viewer;
            Ctx c = ctx(player, buffers, cam, level);
            // A negative targetId means the act has no target.
            Entity target = a.p().targetId() >= 0 ? level.getEntity(a.p().targetId()) : null;
            try {
                switch (a.p().kind()) {
                    case 20 -> pistol(ps, layers, c, a.p(), age, life, target, partialTick);
                    case 21 -> gatling(ps, layers, c, a.p(), age, life, self, partialTick);
                    case 22 -> gearThird(ps, layers, c, a.p(), age, self, partialTick);
                    case 24 -> bajrang(ps, layers, c, a.p(), age, self, partialTick);
                    case 26 -> toonGrab(ps, c, a.p(), age, life, target, partialTick);
                    case 42 -> festival(ps, layers, c, a.p(), age, life, self, partialTick);
                    // Only kind 43 reaches here, and a split is not drawn for the caster in first
                    // person.
                    default -> { if (!self) split(ps, layers, c, a.p(), age, life, partialTick); }
                }
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Devil fruit body effect failed to draw", e);
                failed.add(a);
            }
        }
        if (!failed.isEmpty()) ACTS.removeAll(failed);
        // Unlike acts, fists are drawn even for a dead caster, and draw errors are not caught
        // here.
        for (Fist a : FISTS.values()) {
            if (!(level.getEntity(a.p.casterId()) instanceof AbstractClientPlayer player)) continue;
            boolean self = firstPerson && player == viewer;
            float age = now - a.born + partialTick;
            switch (a.p.kind()) {
                case 44 -> senbei(ps, layers, ctx(player, buffers, cam, level), a, age, self, partialTick);
                case 46 -> grab(ps, layers, ctx(player, buffers, cam, level), a, age, now, self, partialTick);
                default -> baraHo(ps, layers, ctx(player, buffers, cam, level), a, age, self, partialTick);
            }
        }
        for (Map.Entry<Integer, double[]> e : LEGS.entrySet()) {
            if (level.getEntity(e.getKey()) instanceof AbstractClientPlayer player) {
                boolean self = firstPerson && player == viewer;
                // Passes a continuous time in ticks for the idle bobbing and sway.
                escape(ps, layers, ctx(player, buffers, cam, level), e.getValue(), self, now + partialTick, partialTick);
            }
        }
        // The skin buffers are finished before the layer effects are emitted. The pose is
        // translated by minus the camera, so the world positions of the layer effects land
        // relative to the view.
        buffers.endBatch();
        layers.emit(buffers, new Matrix4f(ps.last().pose()).translate((float) -cam.x, (float) -cam.y, (float) -cam.z));
        VFXHelper.Layers.endBatch(buffers);
    }

    /** Skins for wide and slim arms, built on first use. */
    private static Skin wide, slim;

    /**
     * The two Skin meshes are built once each and shared by all players, because a mesh holds only
     * the skin's texture layout. Each player's own texture comes in through the vertex consumer.
     * Light is sampled at the eye.
     */
    private static Ctx ctx(AbstractClientPlayer player, MultiBufferSource buffers, Vec3 cam, ClientLevel level) {
        boolean slimArms = player.getSkin().model() == PlayerSkin.Model.SLIM;
        Skin skin;
        if (slimArms) {
            if (slim == null) slim = new Skin(true);
            skin = slim;
        } else {
            if (wide == null) wide = new Skin(false);
            skin = wide;
        }
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
        int light = LevelRenderer.getLightColor(level, BlockPos.containing(player.getEyePosition()));
        // one bit per shown overlay part, in this order
        PlayerModelPart[] parts = {PlayerModelPart.HAT, PlayerModelPart.JACKET, PlayerModelPart.RIGHT_SLEEVE,
                PlayerModelPart.LEFT_SLEEVE, PlayerModelPart.RIGHT_PANTS_LEG, PlayerModelPart.LEFT_PANTS_LEG};
        // Bit i is set when parts[i] is shown, so a player showing only hat and jacket gets wear
        // 0b11 = 3. wears() reads the same order.
        int wear = 0;
        for (int i = 0; i < parts.length; i++) {
            if (player.isModelPartShown(parts[i])) wear |= 1 << i;
        }
        // fwd here is taken at partial tick 1, the current body yaw, and not at the frame's
        // partial tick.
        return new Ctx(player, skin, vc, player.getScale() * MODEL, light,
                LivingEntityRenderer.getOverlayCoords(player, 0f), cam, slimArms, wear, forward(player, 1f),
                buffers, new ItemStack[]{held(player, HumanoidArm.RIGHT), held(player, HumanoidArm.LEFT)});
    }

    /**
     * For a left-handed player the right arm holds the off-hand item.
     */
    private static ItemStack held(AbstractClientPlayer player, HumanoidArm arm) {
        return player.getMainArm() == arm ? player.getMainHandItem() : player.getOffhandItem();
    }

    /** The player skin baked into separate cuboids: head, a two-part torso, three-part arms and legs. */
    private static final class Skin {
        final ModelPart head, hat;
        final ModelPart top, jacketTop, bottom, jacketBottom;
        final ModelPart[] upper = new ModelPart[2], mid = new ModelPart[2], hand = new ModelPart[2],
                          sleeveUpper = new ModelPart[2], sleeveMid = new ModelPart[2], sleeveHand = new ModelPart[2],
                          leg = new ModelPart[2], pants = new ModelPart[2];

        /**
         * Cuts the 64x64 player skin layout into pieces. Overlay parts are inflated by 0.25 and
         * the hat by 0.5, which keeps them just outside the base cuboids.
         */
        Skin(boolean slim) {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition f = mesh.getRoot();
            CubeDeformation none = CubeDeformation.NONE, g = new CubeDeformation(0.25f);
            f.addOrReplaceChild("head", CubeListBuilder.create().texOffs(0, 0).addBox(-4, -8, -4, 8, 8, 8, none), PartPose.ZERO);
            f.addOrReplaceChild("hat", CubeListBuilder.create().texOffs(32, 0).addBox(-4, -8, -4, 8, 8, 8, new CubeDeformation(0.5f)), PartPose.ZERO);
            torso(f, "body", 16, 16, none);
            torso(f, "jacket", 16, 32, g);
            float w = slim ? 3 : 4;
            arm(f, "right_arm", 40, 16, w, none);
            arm(f, "right_sleeve", 40, 32, w, g);
            arm(f, "left_arm", 32, 48, w, none);
            arm(f, "left_sleeve", 48, 48, w, g);
            leg(f, "right_leg", 0, 16, none);
            leg(f, "right_pants", 0, 32, g);
            leg(f, "left_leg", 16, 48, none);
            leg(f, "left_pants", 0, 48, g);
            // Baking once gives ModelParts whose cubes are then posed by draw() each time they are
            // rendered.
            ModelPart root = LayerDefinition.create(mesh, 64, 64).bakeRoot();
            head = root.getChild("head");
            hat = root.getChild("hat");
            top = root.getChild("body_top");
            bottom = root.getChild("body_bottom");
            jacketTop = root.getChild("jacket_top");
            jacketBottom = root.getChild("jacket_bottom");
            // Index 0 is right and 1 is left, matching Piece.side and the held-item order.
            String[] ab = {"right", "left"};
            for (int i = 0; i < 2; i++) {
                upper[i] = root.getChild(ab[i] + "_arm_upper");
                mid[i] = root.getChild(ab[i] + "_arm_mid");
                hand[i] = root.getChild(ab[i] + "_arm_hand");
                sleeveUpper[i] = root.getChild(ab[i] + "_sleeve_upper");
                sleeveMid[i] = root.getChild(ab[i] + "_sleeve_mid");
                sleeveHand[i] = root.getChild(ab[i] + "_sleeve_hand");
                leg[i] = root.getChild(ab[i] + "_leg");
                pants[i] = root.getChild(ab[i] + "_pants");
            }
        }

        /** The torso in two halves; the lower one gets a cap face at its bottom. */
        private static void torso(PartDefinition f, String s, int u, int v, CubeDeformation d) {
            // Both halves are 6 px tall and hang down from y 0. Moving the texture offset 6 rows
            // down makes the lower half's sides show the lower half of the torso skin. The flat
            // box at y 6.02 gives the lower half a bottom face from the unmoved texture net, just
            // clear of the box's own face.
            f.addOrReplaceChild(s + "_top",
                    CubeListBuilder.create().texOffs(u, v).addBox(-4, 0, -2, 8, 6, 4, d), PartPose.ZERO);
            f.addOrReplaceChild(s + "_bottom",
                    CubeListBuilder.create().texOffs(u, v + 6).addBox(-4, 0, -2, 8, 6, 4, d)
                            .texOffs(u, v).addBox(-4, 6.02f, -2, 8, 0, 4, d), PartPose.ZERO);
        }

        /** An arm in three 4-pixel parts; the hand gets a cap face at its end. */
        private static void arm(PartDefinition f, String s, int u, int v, float w, CubeDeformation d) {
            // Centres the arm on its anchor: width 4 spans -2 to 2 and a slim width of 3 spans
            // -1.5 to 1.5.
            float x = -w / 2;
            // Each 4-px part samples its texture 4 rows further down, so upper, mid and hand
            // together show the whole 12-px arm skin. The flat box at 4.02 closes the hand's end.
            f.addOrReplaceChild(s + "_upper",
                    CubeListBuilder.create().texOffs(u, v).addBox(x, 0, -2, w, 4, 4, d), PartPose.ZERO);
            f.addOrReplaceChild(s + "_mid",
                    CubeListBuilder.create().texOffs(u, v + 4).addBox(x, 0, -2, w, 4, 4, d), PartPose.ZERO);
            f.addOrReplaceChild(s + "_hand",
                    CubeListBuilder.create().texOffs(u, v + 8).addBox(x, 0, -2, w, 4, 4, d)
                            .texOffs(u, v).addBox(x, 4.02f, -2, w, 0, 4, d), PartPose.ZERO);
        }

        /**
         * Legs stay whole, 12 px long and hanging down from their anchor.
         */
        private static void leg(PartDefinition f, String s, int u, int v, CubeDeformation d) {
            f.addOrReplaceChild(s,
                    CubeListBuilder.create().texOffs(u, v).addBox(-2, 0, -2, 4, 12, 4, d), PartPose.ZERO);
        }
    }

    /**
     * Uses the interpolated body yaw: yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0).
     */
    private static Vec3 forward(LivingEntity e, float partialTick) {
        float yaw = Mth.rotLerp(partialTick, e.yBodyRotO, e.yBodyRot);
        float r = yaw * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
    }

    /**
     * Turns the forward vector a quarter turn in the horizontal plane: facing (0, 0, 1) gives (-1,
     * 0, 0), the player's right.
     */
    private static Vec3 right(Vec3 fwd) {
        return new Vec3(-fwd.z, 0, fwd.x);
    }

    /** Where a body cuboid's anchor sits in the world. Slim arms sit closer to the body. */
    private static Vec3 anchor(Piece p, Vec3 feet, Vec3 side, float ms, boolean slim) {
        // Slim arms move in from 6 px to 5.5 px from the centre.
        double x = p.x();
        if (slim && (p.kind() == UPPER || p.kind() == FORE)) x *= 11.0 / 12.0;
        // The right upper arm (x 6, y 24) at ms 0.9375 sits 0.352 blocks along side and 1.406
        // blocks above the feet.
        return feet.add(side.scale(x * PX * ms)).add(0, p.y() * PX * ms, 0);
    }

    /**
     * Returns the anchor of the right (side 0) or left upper arm, lowered by 0.2 * ms while
     * crouching.
     */
    private static Vec3 shoulder(AbstractClientPlayer e, float partialTick, int side, boolean slim) {
        float ms = e.getScale() * MODEL;
        Vec3 fwd = forward(e, partialTick);
        Vec3 feet = e.getPosition(partialTick).add(0, e.isCrouching() ? -0.2 * ms : 0, 0);
        return anchor(BODY[side == 0 ? 3 : 5], feet, right(fwd), ms, slim);
    }

    /** Rotates {@code v} about the unit {@code axis} by {@code a} radians. */
    private static Vec3 rotate(Vec3 v, Vec3 axis, double a) {
        // Rodrigues' rotation: v·cos a + (axis × v)·sin a + axis·(axis·v)(1 - cos a). Turning (1,
        // 0, 0) a quarter turn about (0, 1, 0) gives (0, 0, -1).
        double c = Math.cos(a), s = Math.sin(a);
        return v.scale(c).add(axis.cross(v).scale(s)).add(axis.scale(axis.dot(v) * (1 - c)));
    }

    /** Rotation taking the model's down onto {@code dir}, with its front turned as close to {@code fwd} as it can be. */
    private static Quaternionf basis(Vec3 dir, Vec3 fwd) {
        Vec3 down = dir.normalize();
        // Removes from fwd its part along down, leaving the closest direction square to the limb.
        Vec3 z = fwd.subtract(down.scale(fwd.dot(down)));
        // If fwd is parallel to down, world up is used instead, or +z when down is itself near
        // vertical.
        if (z.lengthSqr() < 1e-6) {
            Vec3 up = Math.abs(down.y) < 0.9 ? UP : new Vec3(0, 0, 1);
            z = up.subtract(down.scale(up.dot(down)));
        }
        Vec3 y = down.scale(-1);
        Vec3 fz = z.normalize().scale(-1);
        Vec3 x = y.cross(fz);
        // The columns are the model's x, up and back axes in world space. With draw()'s flip of x
        // and y, model +y then points along dir and the model's front, -z, along the chosen front.
        Matrix3f m = new Matrix3f(
                (float) x.x, (float) x.y, (float) x.z,
                (float) y.x, (float) y.y, (float) y.z,
                (float) fz.x, (float) fz.y, (float) fz.z);
        return new Quaternionf().setFromNormalized(m);
    }

    private static void draw(PoseStack ps, Ctx c, ModelPart part, Vec3 at, Quaternionf rot, float sx, float sy, float sz, int color) {
        ps.pushPose();
        // Offsets by the camera because the level-stage pose stack is relative to the camera.
        ps.translate(at.x - c.cam.x, at.y - c.cam.y, at.z - c.cam.z);
        ps.mulPose(rot);
        // model space has y pointing down and x mirrored, as in vanilla entity rendering
        ps.scale(-sx, -sy, sz);
        part.render(ps, c.vc, c.light, c.overlay, color);
        ps.popPose();
    }

    private static boolean wears(Ctx c, int kind, int side) {
        // Upper arms and forearms share the sleeve bit, and both torso halves share the jacket
        // bit.
        int bit = switch (kind) {
            case HEAD -> 0;
            case TOP, BOTTOM -> 1;
            case LEG -> side == 0 ? 4 : 5;   // pants
            default -> side == 0 ? 2 : 3;    // sleeves
        };
        return (c.wear() & (1 << bit)) != 0;
    }

    /** Draws one body cuboid, with its overlay when shown; a forearm also draws its hand and held item. */
    private static void piece(PoseStack ps, Ctx c, int kind, int side, Vec3 at, Vec3 dir, Vec3 front, int color) {
        Quaternionf rot = basis(dir, front);
        float s = c.ms;
        Skin skin = c.skin;
        boolean wear = wears(c, kind, side);
        switch (kind) {
            case HEAD -> {
                draw(ps, c, skin.head, at, rot, s, s, s, color);
                if (wear) draw(ps, c, skin.hat, at, rot, s, s, s, color);
            }
            case TOP -> {
                draw(ps, c, skin.top, at, rot, s, s, s, color);
                if (wear) draw(ps, c, skin.jacketTop, at, rot, s, s, s, color);
            }
            case BOTTOM -> {
                draw(ps, c, skin.bottom, at, rot, s, s, s, color);
                if (wear) draw(ps, c, skin.jacketBottom, at, rot, s, s, s, color);
            }
            case UPPER -> {
                draw(ps, c, skin.upper[side], at, rot, s, s, s, color);
                if (wear) draw(ps, c, skin.sleeveUpper[side], at, rot, s, s, s, color);
            }
            case FORE -> {
                // The hand hangs 4 scaled pixels below the forearm anchor, at the end of the 4-px
                // mid part.
                Vec3 wrist = at.add(dir.normalize().scale(0.25 * s));
                draw(ps, c, skin.mid[side], at, rot, s, s, s, color);
                draw(ps, c, skin.hand[side], wrist, rot, s, s, s, color);
                if (wear) {
                    draw(ps, c, skin.sleeveMid[side], at, rot, s, s, s, color);
                    draw(ps, c, skin.sleeveHand[side], wrist, rot, s, s, s, color);
                }
                // The held item is drawn even when the sleeve is not.
                heldItem(ps, c, side, wrist, rot, s);
            }
            default -> {
                draw(ps, c, skin.leg[side], at, rot, s, s, s, color);
                if (wear) draw(ps, c, skin.pants[side], at, rot, s, s, s, color);
            }
        }
    }

    /** An arm from {@code shoulder} to {@code to}: upper arm, a stretched forearm and the fist at the end. */
    private static void stretchArm(PoseStack ps, Ctx c, int limb, Vec3 shoulder, Vec3 to, float girth, float fist, int color) {
        // Draws the held item at the fist.
        stretchArm(ps, c, limb, shoulder, to, girth, fist, color, true);
    }

    private static void stretchArm(PoseStack ps, Ctx c, int limb, Vec3 shoulder, Vec3 to, float girth, float fist,
                                   int color, boolean item) {
        Vec3 span = to.subtract(shoulder);
        double len = span.length();
        // Under a thousandth of a block nothing is drawn, which also keeps the division below away
        // from zero.
        if (len < 1e-3) return;
        Vec3 down = span.scale(1 / len);
        // Keeps the front steady: world up for a sideways arm, the body forward for one pointing
        // almost straight up or down.
        Vec3 front = Math.abs(down.y) > 0.95 ? c.fwd : UP;
        Quaternionf rot = basis(down, front);
        float m = c.ms;
        // the upper arm and hand keep their size; the forearm takes up the rest of the length
        double u = 0.25 * m * Math.max(1, girth * 0.6f), d = 0.25 * m * fist;
        double seg = Math.max(0.01, len - u - d);
        Vec3 elbow = shoulder.add(down.scale(u));
        Vec3 wrist = elbow.add(down.scale(seg));

        float sw = girth * m, fw = fist * m;
        // A 4-px part is 0.25 blocks tall, so a y scale of length / 0.25 stretches it to exactly
        // that length. The forearm above gets fh ≈ 9.98.
        float uh = (float) (u / 0.25), fh = (float) (seg / 0.25);
        Skin s = c.skin;
        draw(ps, c, s.upper[limb], shoulder, rot, sw, uh, sw, color);
        draw(ps, c, s.mid[limb], elbow, rot, sw, fh, sw, color);
        draw(ps, c, s.hand[limb], wrist, rot, fw, fw, fw, color);
        // All three sleeve parts depend on the sleeve bit.
        if (wears(c, UPPER, limb)) {
            draw(ps, c, s.sleeveUpper[limb], shoulder, rot, sw, uh, sw, color);
            draw(ps, c, s.sleeveMid[limb], elbow, rot, sw, fh, sw, color);
            draw(ps, c, s.sleeveHand[limb], wrist, rot, fw, fw, fw, color);
        }
        if (item) heldItem(ps, c, limb, wrist, rot, fw);
    }

    /** Whatever is in the hand follows it. */
    private static void heldItem(PoseStack ps, Ctx c, int limb, Vec3 hand, Quaternionf rot, float scale) {
        // items is indexed by limb, 0 right and 1 left, so the stack follows its own arm.
        ItemStack stack = c.items == null ? null : c.items[limb];
        if (stack == null || stack.isEmpty()) return;
        boolean left = limb == 1;
        ps.pushPose();
        itemPose(ps, hand.subtract(c.cam), rot, scale, left);
        Minecraft.getInstance().getEntityRenderDispatcher().getItemInHandRenderer().renderItem(c.player, stack,
                left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND,
                left, ps, c.buffers, c.light);
        ps.popPose();
    }

    /** The third-person held item transform, applied at the hand. */
    private static void itemPose(PoseStack ps, Vec3 hand, Quaternionf rot, float scale, boolean left) {
        // Applies the third-person hand item transform at the given hand point. dir mirrors the
        // 1-px sideways offsets for the left hand.
        float dir = left ? -1 : 1, px = 1 / 16f;
        ps.translate(hand.x, hand.y, hand.z);
        ps.mulPose(rot);
        ps.scale(-scale, -scale, scale);
        ps.translate(dir * px, -0.375f, 0);
        ps.mulPose(Axis.XP.rotationDegrees(-90));
        ps.mulPose(Axis.YP.rotationDegrees(180));
        ps.translate(dir * px, 0.125f, -0.625f);
    }

    // ---- Gum-Gum Pistol ----

    private static void pistol(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, float life, Entity target, float partialTick) {
        Vec3 shoulder = shoulder(c.player, partialTick, 0, c.slim);
        // Aims at the centre of a living target, otherwise at the packet's end point.
        Vec3 goal = target != null && target.isAlive() ? target.getBoundingBox().getCenter() : p.end();
        // punches out -> held at full stretch -> comes home
        float reach = age < 3 ? easeOut(age / 3)
                : age < 6 ? 1f
                : 1f - smooth((age - 6) / Math.max(1, life - 6));
        Vec3 span = goal.subtract(shoulder);
        // never shorter than arm's length
        double far = Math.max(0.75 * c.ms, span.length() * reach);
        Vec3 hand = shoulder.add(span.normalize().scale(far));

        // Values above 2 give a thicker, larger, haki-tinted arm. Values of 3 or more also add
        // bolts when the caster's style allows them.
        boolean haki = p.value() > 2;
        stretchArm(ps, c, 0, shoulder, hand, haki ? 1.5f : 1f, haki ? 1.8f : 1.15f, haki ? HAKI : 0xFFFFFFFF);
        float fast = age < 3 ? 1f : (age > 6 && age < 9) ? 0.6f : 0f;
        VFXHelper.Fruits.stretchLines(layers, null, c.cam, shoulder, hand, fast, p.seed());
        // the bolts re-fork every two ticks
        GearFifthStyle fx = GearFifthStyle.of(c.player.getId());
        if (p.value() >= 3 && fx.bolts())
            VFXHelper.Fruits.nikaBolts(layers, null, c.cam, hand, 0.2, 1.5, 3,
                    p.seed() + ((long) (age / 2)) * 7919L, Mth.clamp((life - age) / 6f, 0, 1),
                    fx.edgeA(), fx.edgeB());
    }

    // ---- Gum-Gum Gatling ----

    /** Eight fists punching out and back in turn; in first person they start from in front of the eye. */
    private static void gatling(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, float life, boolean self, float partialTick) {
        // Each fist runs a 3-tick cycle offset by i/8. It extends over the first 45% of the cycle
        // and retracts over the rest, and the whole volley fades in over 3 ticks and out over the
        // last 4.
        int k = 8;
        Vec3 look = c.player.getViewVector(partialTick);
        // looking straight up or down: fall back to the body's sideways
        Vec3 right = look.cross(UP);
        // When looking straight up or down, look × UP is near zero, so the body's right is used
        // instead.
        right = right.lengthSqr() < 1e-4 ? right(forward(c.player, partialTick)) : right.normalize();
        Vec3 up = right.cross(look).normalize();
        boolean haki = p.value() > 1.5f;

        float sustain = Mth.clamp(age / 3, 0, 1) * Mth.clamp((life - age) / 4f, 0, 1);
        int tint = haki ? HAKI : 0xFFFFFFFF;
        // In first person the reach is capped at 2.2 blocks so the fists stay in view. Otherwise
        // it grows by 0.85 per unit of extra.
        double reach = self ? Math.min(2.2, 0.9 + p.extra() * 0.35) : 0.6 + p.extra() * 0.85;
        for (int i = 0; i < k; i++) {
            // left and right alternate
            int arm = i % 2;
            float cycle = (age / 3 + (float) i / k) % 1f;
            float ext = (cycle < 0.45f ? easeOut(cycle / 0.45f) : 1f - smooth((cycle - 0.45f) / 0.55f)) * sustain;
            // Fists barely out are skipped, so none sit at the shoulder.
            if (ext < 0.08f) continue;

            // Angle steps of about the golden angle and fractional steps of 0.618 keep the eight
            // fists from lining up.
            double a = i * 2.39996, ring = 0.15 + 0.55 * ((i * 0.618) % 1); // deterministic spread
            double spread = self ? 0.55 : 0.4 + reach * 0.16;
            double x = Math.cos(a) * ring * spread * 1.5;
            double y = Math.sin(a) * ring * spread;
            Vec3 shoulder;
            if (self) {
                Vec3 eye = c.player.getEyePosition(partialTick);
                // In first person the fists start in front of and below the eye, 0.36 blocks to
                // either side, and not at the hidden shoulders.
                shoulder = eye.add(look.scale(0.55)).add(right.scale(arm == 0 ? 0.36 : -0.36)).add(up.scale(-0.45));
            } else {
                shoulder = shoulder(c.player, partialTick, arm, c.slim);
            }
            Vec3 hand = shoulder.add(look.scale(0.35 + reach * ext))
                    .add(right.scale(x * ext)).add(up.scale(y * ext));
            // Smaller fists in first person keep them from filling the screen.
            float girth = (haki ? 1.4f : 1f) * (self ? 0.55f : 1f);
            float fist = (haki ? 1.6f : 1.15f) * (self ? 0.7f : 1f);
            stretchArm(ps, c, arm, shoulder, hand, girth, fist, tint, false);
            if (ext > 0.9f && !self)
                VFXHelper.Fruits.stretchLines(layers, null, c.cam, shoulder, hand, 0.7f, p.seed() + i * 31L);
        }
    }

    // ---- Gear Third ----

    private static void gearThird(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, boolean self, float partialTick) {
        // Draws nothing for the first 3 ticks; mask() keeps the vanilla arm until then.
        if (age < 3) return;
        // Inflates over ticks 3 to 10, punches over 10 to 13 and relaxes over 18 to 24. At age 20,
        // relax is smooth(1/3) ≈ 0.26 and the swelling is 0.74.
        float inflate = smooth((age - 3) / 7f);
        float reach = age < 10 ? 0f : easeOut((age - 10) / 3f);
        float relax = smooth((age - 18) / 6f);
        float blow = inflate * (1 - relax);
        // the swelling arm is held up, then punches forward along the look
        Vec3 look = c.player.getViewVector(partialTick);
        Vec3 shoulder = shoulder(c.player, partialTick, 0, c.slim);
        if (self) shoulder = shoulder.add(look.scale(0.25));
        // Before relaxing, the reach goes from 0.8 to 6.3 blocks; fully relaxed, it is the normal
        // 0.75 * ms.
        double span = (0.8 + 5.5 * reach) * (1 - relax) + 0.75 * c.ms * relax;
        // While swollen and not yet punched out, the fist is lifted up to 1.8 blocks.
        Vec3 hand = shoulder.add(look.scale(span)).add(UP.scale(1.8 * (1 - reach) * blow));
        float girth = 1f + 4f * blow, fist = 1.15f + 6.5f * blow;
        if (self) { girth = Math.min(girth, 2.2f); fist = Math.min(fist, 3.5f); }
        stretchArm(ps, c, 0, shoulder, hand, girth, fist, 0xFFFFFFFF);
        // The ripple starts at the fist at age 12 and grows 0.8 per tick.
        if (age >= 12) VFXHelper.Fruits.ripple(layers, null, c.cam, hand, (age - 12) * 0.8f, 0xFFFFFF, p.seed());
    }

    // ---- Bajrang ----

    /** The arm rises to a point high above the target, dives onto it and then draws back. */
    private static void bajrang(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, boolean self, float partialTick) {
        Vec3 shoulder = shoulder(c.player, partialTick, 0, c.slim);
        Vec3 apex = p.end();
        // The rise point is 16 blocks above the target and a quarter of the way back toward the
        // caster horizontally.
        Vec3 sky = apex.add(0, 16, 0).add(shoulder.subtract(apex).multiply(0.25, 0, 0.25));
        Vec3 fist; float grow;
        if (age < 10) {             // rise
            float ext = easeOut(age / 10);
            fist = shoulder.add(sky.subtract(shoulder).scale(ext));
            grow = ext;
        } else if (age < 14) {      // dive
            float ext = smooth((age - 10) / 4);
            fist = sky.add(apex.subtract(sky).scale(ext));
            grow = 1f;
        } else {                    // draw back
            // From age 14 to 18 the clamped value is 0, so the fist rests on the target. It then
            // draws back until age 32.
            float ext = smooth((age - 18) / 14f);
            fist = apex.add(shoulder.subtract(apex).scale(ext));
            grow = 1f - ext;
        }
        float girth = 1f + (self ? 1.2f : 2.6f) * grow;
        // The fist grows to 12.15 times its size during the rise and stays there until the
        // draw-back.
        float fist2 = 1.15f + 11f * grow;
        stretchArm(ps, c, 0, shoulder, fist, girth, fist2, 0xFFFFFFFF);
        GearFifthStyle fx = GearFifthStyle.of(c.player.getId());
        if (fx.bolts())
            VFXHelper.Fruits.nikaBolts(layers, null, c.cam, fist, 0.6 * grow, 2.4 + 1.6 * grow, age >= 14 ? 6 : 3,
                    p.seed() + ((long) (age / 2)) * 7919L, Mth.clamp((32 - age) / 10f, 0, 1),
                    fx.edgeA(), fx.edgeB());
        // Impact age counts from 14, the end of the dive.
        if (age >= 14) VFXHelper.Fruits.bajrangImpact(layers, null, c.cam, apex,
                age - 14, p.value(), p.seed());
    }

    // ---- toon grab ----

    /** Reaches out to the target, holds it, then pulls back over the last six ticks. */
    private static void toonGrab(PoseStack ps, Ctx c, FruitFxPacket p, float age, float life, Entity gripped, float partialTick) {
        Vec3 shoulder = shoulder(c.player, partialTick, 0, c.slim);
        // Holds a living gripped entity at half its height; otherwise the hand goes to the
        // packet's end point.
        Vec3 goal = gripped != null && gripped.isAlive()
                ? gripped.getPosition(partialTick).add(0, gripped.getBbHeight() * 0.5, 0) : p.end();
        // Reaches out over 4 ticks, holds, and pulls back over the last 6.
        float reach = age < 4 ? easeOut(age / 4)
                : age < life - 6 ? 1f : 1f - smooth((age - (life - 6)) / 6f);
        // At least 5% of the way, so the arm never shrinks to zero length.
        Vec3 hand = shoulder.add(goal.subtract(shoulder).scale(Math.max(0.05f, reach)));
        // The packet value sets the fist size.
        stretchArm(ps, c, 0, shoulder, hand, 1.1f, p.value(), 0xFFFFFFFF);
    }

    // ---- thrown right forearm ----

    /** The detached right forearm flies out spinning, turns at its range or on a hit, and flies back to the shoulder. */
    private static void baraHo(PoseStack ps, VFXHelper.Layers layers, Ctx c, Fist a, float age, boolean self, float partialTick) {
        FruitFxPacket p = a.p;
        // Without a hit, the limb turns at the age when out() reaches its range: extra 6 at value
        // 0.8 turns at age 7.5.
        if (a.turnAge < 0 && age * p.value() >= p.extra()) a.turnAge = p.extra() / Math.max(0.01f, p.value());

        Vec3 stump = shoulder(c.player, partialTick, 0, c.slim);
        // The seam is 4 scaled px below the shoulder anchor, where the forearm comes off.
        Vec3 seam = stump.add(0, -0.25 * c.ms, 0);
        Vec3 at; Vec3 down;
        if (a.turnAge < 0) {
            at = a.out(age);
            down = p.end();
        } else {
            Vec3 out = a.out(a.turnAge);
            double rest = Math.max(0.01, out.distanceTo(seam));
            // The way back runs at 1.2 times the outward speed. Over 6 blocks at value 0.8, three
            // ticks after turning, t = 3 * 0.96 / 6 = 0.48.
            float t = (float) ((age - a.turnAge) * p.value() * 1.2 / rest);
            // Once home, the fist is marked done and drawn no more; thrownLimbs() then stops
            // hiding the arm.
            if (t >= 1) { a.done = true; return; }
            at = out.add(seam.subtract(out).scale(t));
            down = seam.subtract(out).normalize();
        }
        if (down.lengthSqr() < 1e-6) down = forward(c.player, partialTick);
        down = down.normalize();
        // The forearm spins 0.5 radians per tick about its flight direction.
        Vec3 fwd = rotate(Math.abs(down.y) > 0.95 ? forward(c.player, partialTick) : UP, down, age * 0.5);
        // The forearm's two parts span 8 px, half a block at scale 1, so moving the anchor back by
        // 0.5 * ms puts the fist tip at the flight point.
        piece(ps, c, FORE, 0, at.subtract(down.scale(0.5 * c.ms)), down, fwd, 0xFFFFFFFF);
        // In first person only the flying forearm is shown.
        if (self) return;
        // the upper arm stays at the shoulder
        piece(ps, c, UPPER, 0, stump, DOWN, forward(c.player, partialTick), 0xFFFFFFFF);
        VFXHelper.Fruits.seam(layers, null, c.cam, seam, right(forward(c.player, partialTick)), 0.3f * c.ms, 0.6f);
    }

    /** Where a returning limb is: sliding from its release point to {@code seam}; {@code null} once it is home. */
    private static Vec3 returning(Fist a, Vec3 seam, float age, double speed) {
        // A grab returns from where it last held on; other limbs return from where they turned.
        Vec3 out = a.releasePos != null ? a.releasePos : a.out(a.turnAge);
        double rest = Math.max(0.01, out.distanceTo(seam));
        float t = (float) ((age - a.turnAge) * speed / rest);
        if (t >= 1) { a.done = true; return null; }
        return out.add(seam.subtract(out).scale(t));
    }

    // ---- senbei ----

    /** Both legs thrown out as a spinning blade and brought back. */
    private static void senbei(PoseStack ps, VFXHelper.Layers layers, Ctx c, Fist a, float age, boolean self, float partialTick) {
        FruitFxPacket p = a.p;
        if (a.turnAge < 0 && age * p.value() >= p.extra()) a.turnAge = p.extra() / Math.max(0.01f, p.value());
        Vec3 feet = c.player.getPosition(partialTick);
        // The legs fly out and return to a point 0.55 * ms above the feet.
        Vec3 home = feet.add(0, 0.55 * c.ms, 0);
        Vec3 at = a.turnAge < 0 ? a.out(age) : returning(a, home, age, p.value() * 1.2);
        if (at == null) return;
        float spin = age * 1.3f;
        Piece[] halves = {BODY[7], BODY[8]};
        for (int i = 0; i < halves.length; i++) {
            // The two legs sit half a turn apart and spin 1.3 radians per tick.
            double b = spin + i * Mth.TWO_PI / halves.length; // the two legs opposite each other
            Vec3 face = new Vec3(Math.cos(b), 0, Math.sin(b));
            // Each leg lies flat, pointing outward from the centre, with a small offset toward it.
            piece(ps, c, halves[i].kind(), halves[i].side(), at.subtract(face.scale(0.05 * c.ms)), face, UP, 0xFFFFFFFF);
        }
        if (self) return;
        VFXHelper.Fruits.seam(layers, null, c.cam, feet.add(0, 0.75 * c.ms, 0),
                right(forward(c.player, partialTick)), 0.45f * c.ms, 0.6f);
    }

    // ---- left-arm grab ----

    /** The detached left forearm flies out; on a hit it holds on at the target's neck until released, then flies back. */
    private static void grab(PoseStack ps, VFXHelper.Layers layers, Ctx c, Fist a, float age, long now, boolean self, float partialTick) {
        FruitFxPacket p = a.p;
        Vec3 stump = shoulder(c.player, partialTick, 1, c.slim);
        Vec3 seam = stump.add(0, -0.25 * c.ms, 0);
        // The hold target is read from the caster's level each frame; null if it has unloaded.
        Entity target = a.holdTarget >= 0 ? c.player.level().getEntity(a.holdTarget) : null;
        Vec3 at; Vec3 down;
        // Holds while the target lives and the hold time lasts. When any of this fails, the last
        // branch starts the return.
        if (a.holdTarget >= 0 && a.turnAge < 0 && target != null && target.isAlive() && now < a.holdUntil) {
            // on the caster's side of the target, near its neck
            Vec3 head = target.getPosition(partialTick).add(0, target.getBbHeight() * 0.82, 0);
            Vec3 back = c.player.getPosition(partialTick).subtract(target.getPosition(partialTick)).multiply(1, 0, 1);
            back = back.lengthSqr() < 1e-4 ? forward(c.player, partialTick) : back.normalize();
            at = head.add(back.scale(target.getBbWidth() * 0.5 + 0.1)).add(UP.scale(Mth.sin(age * 0.6f) * 0.04f));
            down = back.scale(-1);
            a.releasePos = at;     // the return starts from here
        } else if (a.turnAge < 0 && a.holdTarget < 0) {
            // Same range turn as a thrown arm.
            if (age * p.value() >= p.extra()) a.turnAge = p.extra() / Math.max(0.01f, p.value());
            at = a.out(age);
            down = p.end();
        } else {
            // A hold that ended without a hit turns back from this age, starting at releasePos.
            if (a.turnAge < 0) a.turnAge = age;
            at = returning(a, seam, age, p.value() * 1.2);
            if (at == null) return;
            down = seam.subtract(at);
        }
        if (down.lengthSqr() < 1e-6) down = forward(c.player, partialTick);
        down = down.normalize();
        Vec3 fwd = Math.abs(down.y) > 0.95 ? forward(c.player, partialTick) : UP;
        piece(ps, c, FORE, 1, at.subtract(down.scale(0.5 * c.ms)), down, fwd, 0xFFFFFFFF);
        if (self) return;
        piece(ps, c, UPPER, 1, stump, DOWN, forward(c.player, partialTick), 0xFFFFFFFF);
        VFXHelper.Fruits.seam(layers, null, c.cam, seam, right(forward(c.player, partialTick)), 0.3f * c.ms, 0.6f);
    }

    // ---- Festival ----

    /** Every body piece rises off the player and orbits it on its own radius, height and spin axis. */
    private static void festival(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, float life, boolean self, float partialTick) {
        Vec3 feet = c.player.getPosition(partialTick);
        Vec3 fwd = forward(c.player, partialTick), side = right(fwd);
        // Pieces rise over 6 ticks and settle back over the last 8. With life 60, ages 3 and 56
        // both give smooth(0.5) = 0.5.
        float up = smooth(Math.min(age / 6f, (life - age) / 8f)); // rise, hold, come back together
        // Re-seeded from the packet each frame and drawn from in a fixed order, so each piece gets
        // the same orbit every frame. Changing the number of draws moves every later piece.
        RandomSource rng = RandomSource.create(p.seed());
        for (int i = 0; i < BODY.length; i++) {
            Piece b = BODY[i];
            Vec3 p1 = anchor(b, feet, side, c.ms, c.slim);
            double a0 = rng.nextDouble() * Mth.TWO_PI, spin = 0.18 + 0.1 * rng.nextDouble();
            // The radius is 1.4 blocks plus a random share of max(0.4, 0.45 * value - 1.4): value
            // 10 allows radii from 1.4 to 4.5.
            double r = 1.4 + rng.nextDouble() * Math.max(0.4, p.value() * 0.45 - 1.4);
            double h = 0.5 + rng.nextDouble() * 2;
            Vec3 axis = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5).normalize();
            // Pieces with even and odd indexes orbit in opposite directions.
            double a = a0 + age * spin * (i % 2 == 0 ? 1 : -1);
            Vec3 sky = feet.add(Math.cos(a) * r, h + Math.sin(age * 0.25 + i) * 0.3, Math.sin(a) * r);
            Vec3 atp = p1.add(sky.subtract(p1).scale(up));
            // first person: skip pieces right at the eye
            if (self && atp.distanceTo(c.cam) < 0.9) continue;
            // Pieces turn faster the longer the Festival runs, and turn back as they settle.
            double tilt = up * age * 0.35;
            piece(ps, c, b.kind(), b.side(), atp, rotate(DOWN, axis, tilt), rotate(fwd, axis, tilt), 0xFFFFFFFF);
        }
        VFXHelper.Fruits.festivalBlades(layers, null, c.cam, feet, p.value(), age, life, p.seed());
    }

    // ---- split ----

    private static void split(PoseStack ps, VFXHelper.Layers layers, Ctx c, FruitFxPacket p, float age, float life, float partialTick) {
        Vec3 feet = c.player.getPosition(partialTick);
        Vec3 fwd = forward(c.player, partialTick), side = right(fwd);
        // sin(π * age / life) rises to 1 at half the life and returns to 0; for a 16-tick split it
        // peaks at age 8.
        float out = Mth.sin(Mth.PI * Mth.clamp(age / life, 0, 1)); // out and home again
        Vec3 core = feet.add(0, 1.0 * c.ms, 0);
        RandomSource rng = RandomSource.create(p.seed());
        for (Piece b : BODY) {
            Vec3 p1 = anchor(b, feet, side, c.ms, c.slim);
            // Each piece moves directly away from a point one block (times ms) above the feet, by
            // up to 0.35 blocks. A piece at that point moves forward instead.
            Vec3 away = p1.subtract(core); away = away.lengthSqr() < 1e-4 ? fwd : away.normalize();
            Vec3 axis = new Vec3(rng.nextDouble() - 0.5, rng.nextDouble() - 0.5, rng.nextDouble() - 0.5).normalize();
            double tilt = 0.35 * out;
            piece(ps, c, b.kind(), b.side(), p1.add(away.scale(0.35 * out)), rotate(DOWN, axis, tilt), rotate(fwd, axis, tilt), 0xFFFFFFFF);
        }
        // Two glowing seams cross the body at the cuts, fading with the same curve.
        VFXHelper.Fruits.seam(layers, null, c.cam, feet.add(0, 1.125 * c.ms, 0), side, 0.6f * c.ms, out);
        VFXHelper.Fruits.seam(layers, null, c.cam, feet.add(0, 1.5 * c.ms, 0), side, 0.5f * c.ms, out);
    }

    // ---- escape ----

    /**
     * While escaping, the upper body floats with the player, apart at the waist, and the legs stay
     * standing where the escape began.
     */
    private static void escape(PoseStack ps, VFXHelper.Layers layers, Ctx c, double[] legs, boolean self, float t, float partialTick) {
        AbstractClientPlayer you = c.player;
        float ms = c.ms;
        long flags = FruitFxClient.state(you.getId());
        int thrown = thrownLimbs(you.getId());
        // The floating upper body is drawn only while the state bit is set. The left-behind legs
        // below are drawn whenever the player has a LEGS entry.
        if ((flags & G_ESCAPE) != 0) {
            Vec3 feet = you.getPosition(partialTick);
            Vec3 fwd = forward(you, partialTick), side = right(fwd);
            // For BODY[0] to [6] in order, seal lifts each piece by that many blocks (times ms)
            // and soar spreads the arms sideways, the right along side and the left against it.
            double[] seal = {0.22, 0.1, 0, 0.1, 0.04, 0.1, 0.04};
            double[] soar = {0, 0, 0, 0.12, 0.2, -0.12, -0.2};
            for (int i = 0; i < 7; i++) {
                // BODY[4] and BODY[6] are the right and left forearms. Each is skipped while a
                // throw of it is out.
                if ((i == 4 && (thrown & HIDE_RIGHT) != 0) || (i == 6 && (thrown & HIDE_LEFT) != 0))
                    continue; // that forearm is thrown
                Piece b = BODY[i];
                Vec3 q = anchor(b, feet, side, ms, c.slim)
                        .add(side.scale(soar[i] * ms))
                        .add(0, (seal[i] + Math.sin(t * 0.2 + i) * 0.04) * ms, 0);
                // First person skips pieces within 0.9 blocks of the camera.
                if (self && q.distanceTo(c.cam) < 0.9) continue; // not at the eye
                piece(ps, c, b.kind(), b.side(), q, DOWN, fwd, 0xFFFFFFFF);
            }
            if (!self) VFXHelper.Fruits.seam(layers, null, c.cam,
                    feet.add(0, 1.125 * ms, 0), side, 0.5f * ms, 0.5f);
        }
        if ((thrown & HIDE_LEGS) != 0) return; // the legs are thrown
        // the legs left behind, with the body yaw they had
        float yaw = (float) legs[3] * Mth.DEG_TO_RAD;
        Vec3 fwd = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 side = right(fwd);
        Vec3 hang = new Vec3(legs[0], legs[1], legs[2]);
        for (int i = 7; i < BODY.length; i++) {
            Piece b = BODY[i];
            // Adding i * π puts the two legs in opposite phase, swaying 0.08 radians about the
            // side axis.
            float sway = Mth.sin(t * 0.15f + i * Mth.PI) * 0.08f; // an idle, not a stride
            piece(ps, c, LEG, b.side(), anchor(b, hang, side, ms, c.slim),
                    rotate(DOWN, side, sway), fwd, 0xFFFFFFFF);
        }
    }

    // ====================================================================
    // the player layer
    // ====================================================================

    private static ResourceLocation whiteTexture;

    /** A 1x1 white texture, registered on first use. */
    private static ResourceLocation white() {
        // Registered once and reused. A pixel value of -1 sets every channel bit, giving opaque
        // white so that the vertex colour alone decides the result.
        if (whiteTexture == null) {
            NativeImage image = new NativeImage(1, 1, false);
            image.setPixelRGBA(0, 0, -1);
            whiteTexture = ResourceLocation.fromNamespaceAndPath("trnightmare", "devil_fruit/white");
            Minecraft.getInstance().getTextureManager().register(whiteTexture, new DynamicTexture(image));
        }
        return whiteTexture;
    }

    /** Tints the player model for fruit states: a pulsing glow, a pale skin overlay and haki-dark limbs. */
    public static final class Tint extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        public Tint(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw,
                           float headPitch) {
            long bits = FruitFxClient.state(player.getId());
            // 0x43 covers exactly the three bits tested below, 1, 2 and 0x40. Invisible players
            // get no tint.
            if ((bits & 0x43L) == 0 || player.isInvisible()) return;
            // A failing tint is logged and skipped, so the rest of the player still renders.
            try {
                tint(poseStack, buffers, packedLight, player, ageInTicks, bits);
            } catch (RuntimeException e) {
                TRNightmare.LOGGER.warn("Devil fruit body tint failed to draw", e);
            }
        }

        private void tint(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player,
                          float ageInTicks, long bits) {
            PlayerModel<AbstractClientPlayer> model = getParentModel();
            VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(player.getSkin().texture()));
            int overlay = LivingEntityRenderer.getOverlayCoords(player, 0f);
            if ((bits & 1L) != 0) {
                // Redraws the whole model with a pink tint whose alpha pulses between 70 and 110.
                float pulse = 0.5f + 0.5f * Mth.sin(ageInTicks * 0.4f);
                model.renderToBuffer(poseStack, vc, packedLight, overlay,
                        FastColor.ARGB32.color((int) (70 + 40 * pulse), 255, 90, 120));
            }
            // The caster's style sets how strong the pale overlay is; zero draws nothing.
            int skinAlpha = (bits & 0x40L) != 0 ? GearFifthStyle.of(player.getId()).skinAlpha() : 0;
            if (skinAlpha > 0) {
                // The white texture makes the overlay a flat colour instead of the skin.
                VertexConsumer white = buffers.getBuffer(RenderType.entityTranslucent(FruitBodyClient.white()));
                int pale = FastColor.ARGB32.color(skinAlpha, 255, 255, 255);
                for (ModelPart part : new ModelPart[]{model.body, model.rightArm, model.leftArm, model.rightLeg,
                        model.leftLeg}) {
                    part.render(poseStack, white, packedLight, overlay, pale);
                }
            }
            if ((bits & 2L) != 0) {
                // A dark, mostly opaque tint drawn over the arms and legs with their overlays, but
                // not over the head or body.
                int haki = FastColor.ARGB32.color(200, 70, 40, 52);
                for (ModelPart part : new ModelPart[]{model.rightArm, model.leftArm, model.rightSleeve,
                        model.leftSleeve, model.rightLeg, model.leftLeg, model.rightPants, model.leftPants}) {
                    part.render(poseStack, vc, packedLight, overlay, haki);
                }
            }
        }
    }
}
