/*
 * Renders nation condition block entities by looking up a model definition for each block kind and
 * drawing its parts through CosmeticPartRenderer, with the model's option values set from the
 * entity's book and colour. Plain blocks go through draw, which centres the model and turns it by
 * the block's facing. Defense blocks take their own path, which adds aiming, recoil or
 * gate-opening transforms and then an effect layer built in VFXHelper.Layers and emitted into the
 * buffer; ward pylons also add a dome. Animation time is game time plus partial ticks, and the
 * Long.MIN_VALUE / 4 timestamps are treated as "event never happened". The render box and
 * off-screen flag are widened so these effects are not culled at the block's edge.
 */
package com.github.ixrotro.trnightmare.client.render;

import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.leader.SubordinateLearning;
import com.github.ixrotro.trnightmare.feature.nation.DefenseBlockEntity;
import com.github.ixrotro.trnightmare.feature.nation.NationBlockEntity;
import com.github.ixrotro.trnightmare.feature.nation.NationConditionBlock;
import com.github.ixrotro.trnightmare.feature.nation.PortcullisBlock;
import com.github.ixrotro.trnightmare.feature.nation.WardPylonBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.tensura.ability.battlewill.Battlewill;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Draws every nation condition block's model. Each block kind maps to a {@link CosmeticDef} (see
 * {@link NationBlockModels}); kinds with no registered model draw nothing.
 */
public class NationBlockRenderer implements BlockEntityRenderer<NationBlockEntity> {
    /** The aimed turret-head model of the ballista. */
    public static final String BALLISTA_HEAD_MODEL = "ballista_turret_head";
    /** The bolt mounted on the ballista's turret head. */
    public static final String BALLISTA_BOLT_MODEL = "ballista_bolt";
    /** The counter mortar's aimed barrel. */
    public static final String MORTAR_BARREL_MODEL = "counter_mortar_barrel";
    /** The mason's ledger model. */
    public static final String LEDGER_MODEL = "masons_ledger";

    /**
     * The provider context is ignored and the renderer keeps no state, so all drawing helpers can
     * be static.
     */
    public NationBlockRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(NationBlockEntity be, float partialTicks, PoseStack pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        BlockState state = be.getBlockState();
        // Only a NationConditionBlock has a kind to look a model up by; any other block draws
        // nothing.
        if (!(state.getBlock() instanceof NationConditionBlock cond)) return;
        // Without a horizontal facing the block counts as NORTH, which draw turns into 180 - 180 =
        // 0 degrees of model rotation.
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        // Whole ticks plus the partial tick let animations move smoothly between ticks; with no
        // level the clock is just the partial tick.
        float time = (be.getLevel() == null ? 0L : be.getLevel().getGameTime()) + partialTicks;
        // Defense entities return after their own path, so they skip the generic draw and dome
        // below.
        if (be instanceof DefenseBlockEntity def) {
            renderDefense(def, cond.kind(), state, facing, time, pose, buffer, packedLight);
            return;
        }
        // The book and colour drive the model's switches and banner tint in drawModel, and the
        // packed block position serves as the seed.
        draw(cond.kind(), facing, be.book(), be.color(), pose, buffer, packedLight, time, be.getBlockPos().asLong());
        // The ward pylon also draws its dome around the block.
        if (be instanceof WardPylonBlockEntity wp && be.getLevel() != null) {
            long wgt = be.getLevel().getGameTime();
            float wpt = wgt + partialTicks;
            // The camera is moved into block-local space, whose origin is the block's lower
            // corner, matching the pose the effects are built in.
            Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                    .subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
            // A negative colour means unset, so the dome falls back to the default light blue.
            int wcol = be.color() >= 0 ? be.color() : 0x6CC8FF;
            VFXHelper.Layers wl = new VFXHelper.Layers();
            // The hit and shatter ages are ticks since those events plus the partial tick,
            // measured from the same game time as wpt.
            VFXHelper.Firing.wardDome(wl, new Matrix4f(pose.last().pose()), eye, new Vec3(0.5, 0.0, 0.5),
                    wpt, wp.domeRadius(), wp.state(), wp.hpFraction(), wp.crackFraction(),
                    (wgt - wp.hitAt()) + partialTicks, (wgt - wp.shatteredAt()) + partialTicks,
                    wcol, be.getBlockPos().asLong());
            // Layers only collect geometry; nothing reaches the buffer until emit.
            wl.emit(buffer, pose.last().pose());
        }
    }

    /** Defense conditions: the moving parts plus each one's live effect. */
    private void renderDefense(DefenseBlockEntity be, NationConditionBlock.Kind kind, BlockState state,
                               Direction facing, float time, PoseStack pose, MultiBufferSource buffer, int packedLight) {
        long seed = be.getBlockPos().asLong();
        // An age of -1 marks "never fired"; otherwise it is the ticks since the last shot.
        float firedAge = be.firedAt() == Long.MIN_VALUE / 4 ? -1f : time - be.firedAt();
        switch (kind) {
            case BALLISTA -> {
                // Recoil falls linearly from 1 at the shot to 0 after 12 ticks, e.g. 3 ticks after
                // firing gives 1 - 3/12 = 0.75.
                float recoil = firedAge >= 0 && firedAge < 12 ? 1f - firedAge / 12f : 0f;
                drawBallista(facing, be.yaw(), be.pitch(), recoil, be.color(), pose, buffer, packedLight, time, seed);
                return;
            }
            // Unlike the ballista and gate, this case does not return, so the mortar continues to
            // the effect switch, where its muzzle effect is drawn.
            case MORTAR -> {
                float recoil = firedAge >= 0 && firedAge < 10 ? 1f - firedAge / 10f : 0f;
                drawMortar(facing, be.yaw(), be.pitch(), recoil, be.color(), pose, buffer, packedLight, time, seed);
            }
            case PORTCULLIS -> {
                // The gate squashes up toward its top as it opens, over 20 ticks.
                boolean open = state.hasProperty(PortcullisBlock.OPEN) && state.getValue(PortcullisBlock.OPEN);
                // With no recorded move, progress is 1 and the gate shows fully in its current
                // state; otherwise it runs from 0 to 1 over 20 ticks.
                float mt = be.movedAt() == Long.MIN_VALUE / 4 ? 1f
                        : Mth.clamp((time - be.movedAt()) / 20f, 0f, 1f);
                // Closing plays the same progress backwards, so the amount goes from 1 down to 0.
                float openAmt = open ? mt : 1f - mt;
                // For example, 0.25 eases to 0.0625 * 2.5 = 0.15625, while 0.5 stays 0.5.
                openAmt = openAmt * openAmt * (3f - 2f * openAmt); // smoothstep easing
                pose.pushPose();
                // Moving up to y = 1, scaling, and moving back scales the gate about its top edge,
                // so only the bottom rises; fully open it keeps 1 - 0.82 = 0.18 of its height.
                pose.translate(0f, 1f, 0f);
                pose.scale(1f, 1f - 0.82f * openAmt, 1f);
                pose.translate(0f, -1f, 0f);
                draw(kind, facing, ItemStack.EMPTY, be.color(), pose, buffer, packedLight, time, seed);
                pose.popPose();
                return; // no effect layer for the gate
            }
            // Other kinds draw their static model and go on to the effect switch.
            default -> draw(kind, facing, ItemStack.EMPTY, be.color(), pose, buffer, packedLight, time, seed);
        }
        // Effect layer of each defense, positioned relative to the block.
        if (be.getLevel() == null) return;
        // The camera is made relative to the block's corner, the same origin the effect positions
        // below use.
        Vec3 eye = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition()
                .subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        VFXHelper.Layers l = new VFXHelper.Layers();
        Matrix4f mat = new Matrix4f(pose.last().pose());
        switch (kind) {
            case MORTAR -> {
                float yr = be.yaw() * Mth.DEG_TO_RAD, pr = be.pitch() * Mth.DEG_TO_RAD;
                // This turns yaw and pitch into a unit aim vector: yaw 0 and pitch 0 give (0, 0,
                // 1), and a positive pitch tilts it down. The muzzle sits 0.6 block along it from
                // the block centre.
                Vec3 barrel = new Vec3(-Mth.sin(yr) * Mth.cos(pr), -Mth.sin(pr), Mth.cos(yr) * Mth.cos(pr));
                VFXHelper.Firing.mortarMuzzle(l, mat, eye, new Vec3(0.5, 0.5, 0.5).add(barrel.scale(0.6)),
                        barrel, firedAge, seed);
            }
            case ARCANE_CANNON -> {
                // An armed cannon with a colour uses that colour's RGB bits; otherwise the core is
                // the default violet.
                int acCol = be.armed() && be.color() >= 0 ? be.color() & 0xFFFFFF : 0xB070FF;
                VFXHelper.Firing.arcaneCannonCore(l, mat, eye, new Vec3(0.5, 1.3, 0.5), time, acCol, be.armed(), be.crew(),
                        firedAge, seed);
            }
            case SPIRIT_LANTERN -> {
                float uncAge = be.revealedAt() == Long.MIN_VALUE / 4 ? -1f : time - be.revealedAt();
                VFXHelper.Firing.spiritLantern(l, mat, eye, new Vec3(0.5, 0.45, 0.5), new Vec3(0.5, 0.0, 0.5),
                        time, be.radius(), uncAge, seed);
            }
            case DISRUPTOR -> {
                float jamAge = be.jammedAt() == Long.MIN_VALUE / 4 ? -1f : time - be.jammedAt();
                VFXHelper.Firing.manaDisruptor(l, mat, eye, new Vec3(0.5, 1.15, 0.5), new Vec3(0.5, 0.0, 0.5),
                        time, be.radius(), be.powered(), be.jammed(), jamAge, seed);
            }
            case WARHORN -> {
                float rungAge = be.rungAt() == Long.MIN_VALUE / 4 ? -1f : time - be.rungAt();
                // The horn's direction is the facing's horizontal step, and its mouth sits 0.42
                // block out from the centre at height 0.78.
                Vec3 faceDir = new Vec3(facing.getStepX(), 0, facing.getStepZ());
                VFXHelper.Firing.warhornCall(l, mat, eye,
                        new Vec3(0.5, 0.78, 0.5).add(faceDir.scale(0.42)), faceDir, rungAge);
            }
            // Kinds without an effect add nothing, so the layer emitted below is empty.
            default -> {
            }
        }
        l.emit(buffer, pose.last().pose());
    }

    /** The ballista: the base block, then the aimed turret head and its bolt, which slides back with recoil. */
    public static void drawBallista(Direction facing, float yaw, float pitch, float recoil, int color,
                                    PoseStack pose, MultiBufferSource buffer, int packedLight, float time, long seed) {
        draw(NationConditionBlock.Kind.BALLISTA, facing, ItemStack.EMPTY, color, pose, buffer, packedLight, time, seed);
        pose.pushPose();
        // The head pivots at the top of the mount post, 11/16 of a block up at the block's centre.
        pose.translate(0.5f, 0.6875f, 0.5f); // top of the mount post
        // Yaw is applied about Y as 180 - yaw and pitch about X negated, so the head and the bolt
        // drawn after it both follow the aim.
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        drawModel(BALLISTA_HEAD_MODEL, 0f, ItemStack.EMPTY, color,
                pose, buffer, packedLight, time, seed);
        // The bolt is pushed back along the aimed local z by up to 0.18 block at full recoil, and
        // its colour of -1 leaves its banner untinted.
        pose.translate(0f, 0f, recoil * 0.18f);
        drawModel(BALLISTA_BOLT_MODEL, 0f, ItemStack.EMPTY, -1,
                pose, buffer, packedLight, time, seed);
        pose.popPose();
    }

    /** The counter mortar: the base block, then the barrel aimed by yaw and pitch. */
    public static void drawMortar(Direction facing, float yaw, float pitch, float recoil, int color,
                                  PoseStack pose, MultiBufferSource buffer, int packedLight, float time, long seed) {
        draw(NationConditionBlock.Kind.MORTAR, facing, ItemStack.EMPTY, color, pose, buffer, packedLight, time, seed);
        pose.pushPose();
        // The barrel pivots at the block centre.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(180f - yaw));
        pose.mulPose(Axis.XP.rotationDegrees(-pitch));
        // At full recoil the barrel moves back up to 0.12 block along its aimed axis.
        pose.translate(0f, 0f, recoil * 0.12f); // recoil kick
        drawModel(MORTAR_BARREL_MODEL, 0f, ItemStack.EMPTY, color,
                pose, buffer, packedLight, time, seed);
        pose.popPose();
    }

    // -- Render culling: the effects reach past the block's own box.

    @Override
    public AABB getRenderBoundingBox(NationBlockEntity be) {
        if (be instanceof WardPylonBlockEntity wp) {
            // The box must hold the dome the renderer draws.
            double r = wp.domeRadius() * 1.7D + 1D;
            return new AABB(be.getBlockPos()).inflate(r, r, r);
        }
        if (be instanceof DefenseBlockEntity d && d.radius() > 0) {
            // Only the horizontal reach follows the radius, e.g. radius 8 inflates the box by 9
            // sideways but only 2 up and down.
            double r = d.radius() + 1D;
            return new AABB(be.getBlockPos()).inflate(r, 2D, r);
        }
        if (be instanceof DefenseBlockEntity) {
            // Defense blocks draw past their own block even without a radius.
            return new AABB(be.getBlockPos()).inflate(2D, 2D, 2D);
        }
        // Any other block reaches half a block sideways and one block up and down beyond its cube.
        return new AABB(be.getBlockPos()).inflate(0.5D, 1D, 0.5D);
    }

    /**
     * This matches the widened boxes above for pylons and radius-bearing defenses; defenses
     * without a radius still depend on normal culling.
     */
    @Override
    public boolean shouldRenderOffScreen(NationBlockEntity be) {
        // Large-radius effects must keep drawing while the block itself is off screen.
        return be instanceof WardPylonBlockEntity
                || be instanceof DefenseBlockEntity d && d.radius() > 0;
    }

    /**
     * Returns 128 blocks as the distance at which these block entities are still drawn.
     */
    public int getViewDistance() {
        return 128;
    }

    /**
     * Draws the kind's model at the centre of the block's bottom face, turned by 180 - facing yaw:
     * NORTH (180) gives 0, SOUTH (0) gives 180 and EAST (270) gives -90.
     */
    public static void draw(NationConditionBlock.Kind kind, Direction facing, ItemStack book, int color,
                            PoseStack pose, MultiBufferSource buffer, int packedLight, float time, long seed) {
        pose.pushPose();
        pose.translate(0.5f, 0f, 0.5f);
        drawModel(kind.id(), 180f - facing.toYRot(), book, color, pose, buffer, packedLight, time, seed);
        pose.popPose();
    }

    /** Draw a model, setting its "filled" and "school" switches from the book and its "banner" tint from the
     *  colour, where the model declares them. */
    public static void drawModel(String id, float rotationDeg, ItemStack book, int color,
                                 PoseStack pose, MultiBufferSource buffer, int packedLight, float time, long seed) {
        // Ids with no registered model draw nothing.
        CosmeticDef def = NationBlockModels.get(id);
        if (def == null) return;
        // The model's default option values are then overwritten only for the options this draw
        // sets.
        int[] v = def.defaults();
        set(def, v, "filled", book.isEmpty() ? 0 : 1);
        // The school switch follows the book's skill: battlewill or not.
        if (!book.isEmpty()) {
            ManasSkill skill = SubordinateLearning.bookSkill(book);
            set(def, v, "school", skill instanceof Battlewill ? 1 : 0);
        }
        // The tint is the colour's low 24 bits with bit 24 set, e.g. 0x80FF0000 becomes 0x1FF0000;
        // a negative colour keeps the model's default banner.
        if (color >= 0) set(def, v, "banner", 0x1000000 | (color & 0xFFFFFF));
        render(def, v, rotationDeg, pose, buffer, packedLight, time, seed);
    }

    /** Render a model with the given options tinted to the given colours. */
    public static void drawTinted(String id, String[] opts, int[] cols, PoseStack pose, MultiBufferSource buffer,
                                  int packedLight, float time, long seed) {
        CosmeticDef def = NationBlockModels.get(id);
        if (def == null) return;
        int[] v = def.defaults();
        // Options and colours are paired by index, and extra entries in the longer array are
        // ignored.
        for (int i = 0; i < opts.length && i < cols.length; i++)
            set(def, v, opts[i], 0x1000000 | (cols[i] & 0xFFFFFF));
        render(def, v, 0f, pose, buffer, packedLight, time, seed);
    }

    /** The shared part loop; brightness follows the block and sky light at the block, never below 0.3. */
    private static void render(CosmeticDef def, int[] v, float rotationDeg, PoseStack pose, MultiBufferSource buffer,
                               int packedLight, float time, long seed) {
        // This uses the brighter of block and sky light, e.g. a level of 15 gives 1.0, a level of
        // 7 gives about 0.63, and full darkness gives 0.3.
        float lightFactor = 0.3f + 0.7f * Mth.clamp(
                Math.max(LightTexture.block(packedLight), LightTexture.sky(packedLight)) / 15f, 0f, 1f);
        pose.pushPose();
        pose.mulPose(Axis.YP.rotationDegrees(rotationDeg));
        // Y is mirrored before the base matrix is captured, so the parts are built with Y inverted
        // relative to the incoming pose.
        pose.scale(1f, -1f, 1f);
        Matrix4f base = new Matrix4f(pose.last().pose());
        var ctx = new CosmeticPartRenderer.Context(time, 0f, 0f, false, false, false, false, false,
                true, false, lightFactor, 0f, seed, false, time);
        VFXHelper.Layers l = new VFXHelper.Layers();
        // Block models are drawn without outlines.
        l.outlines = false;
        for (var part : def.parts())
            CosmeticPartRenderer.render(l, base, def, v, part, ctx);
        l.emit(buffer, pose.last().pose());
        pose.popPose();
    }

    private static void set(CosmeticDef def, int[] v, String opt, int val) {
        // An option the model does not declare, or one whose index falls outside the value array,
        // is ignored.
        int i = def.optionIndex(opt);
        if (i >= 0 && i < v.length) v[i] = val;
    }

    /** Partial-tick game time on the client. */
    public static float clientTime(float partialTicks) {
        // This applies the block renderer's time formula to the client's level, for callers that
        // have no block entity; with no level it returns just the partial tick.
        Minecraft mc = Minecraft.getInstance();
        return (mc.level == null ? 0L : mc.level.getGameTime()) + partialTicks;
    }
}
