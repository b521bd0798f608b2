/*
 * Bundles the mod's client effect drawing into nested static kits: a per-frame vertex queue split
 * into five blend lists, a long run of feature-named entry points, and the math, colour and frame
 * helpers that have working bodies. Most entry points take that queue, a pose matrix and
 * camera-relative points. Geometry goes in through GeometryList.add as a position plus raw colour
 * bits, Anim.layer maps a layer name to one of the lists, and Layers.emit empties all five once
 * per frame. Colour helpers build on Colors.lerpRgb, and direction frames come from
 * MathHelper.Basis.of, which Anim's plane, wave, across and orbit all share.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared client drawing kit for the mod's effects. Each effect queues its geometry into a {@link Layers}
 * (one {@link GeometryList} per blend layer) and emits it once per frame; the named helpers below are the
 * effects' entry points, grouped by the feature that uses them. A blank placeholder: no model or shader
 * data is here, so the helpers draw nothing.
 */
public final class VFXHelper {
    /**
     * All members are static, and the private constructor stops anyone making an instance.
     */
    private VFXHelper() {}
    /**
     * Holds one frame's queued geometry as five GeometryLists, plus two flags. The static helpers
     * beside them reach the client's shared batched buffer source. A Layers is filled while a
     * frame is built and then reset by emit, so one instance can be reused frame after frame
     * without reallocating its lists.
     */
    public static final class Layers {
        /**
         * The five lists are final and created with the Layers, so they are never null. Anim.layer
         * can therefore return one by name without a check, and it falls back to solid for any
         * name it does not know.
         */
        public final GeometryList solid = new GeometryList(), glow = new GeometryList(), shine = new GeometryList(), dark = new GeometryList(), haze = new GeometryList();
        /**
         * Starts true for every new Layers. The gelBoxes flag beside it starts false, as Java
         * gives every unset boolean field.
         */
        public boolean outlines = true;
        /** Boxes of this cosmetic are drawn as translucent gel. */
        public boolean gelBoxes;
        /**
         * Returns the client's batched buffer source, reached through the game singleton. It must
         * be called on the render thread after the client is up.
         */
        public static MultiBufferSource.BufferSource levelBuffers() { return Minecraft.getInstance().renderBuffers().bufferSource(); }
        /**
         * Ends every pending batch in the given source, which draws what was buffered and frees
         * the builders. Call it only after all vertices for the batch are written, because
         * vertices added afterwards start a new batch.
         */
        public static void endBatch(MultiBufferSource.BufferSource buffers) { buffers.endBatch(); }
        /**
         * Clears all five lists in the fixed order solid, glow, shine, dark, haze, so the next
         * frame starts with nothing queued. List.of builds a fresh five-element immutable view on
         * each call. Calling emit twice in a row is harmless, since clearing an empty list does
         * nothing.
         */
        public void emit(MultiBufferSource buffers, Matrix4f pose) { for (GeometryList g : List.of(solid, glow, shine, dark, haze)) g.clear(); }
        /**
         * Gets a consumer for the vanilla lightning render type. That type takes a position and a
         * colour per vertex, uses no texture and blends additively, so overlapping glow brightens
         * instead of hiding what lies behind it.
         */
        public static VertexConsumer glowBuffer(MultiBufferSource buffers) { return buffers.getBuffer(net.minecraft.client.renderer.RenderType.lightning()); }
        /**
         * Shortcut for endBatch(levelBuffers()). It flushes everything buffered in the client's
         * shared source, including batches other renderers queued this frame, so calling it
         * mid-frame makes those draw early.
         */
        public static void flushLevelBuffers() { endBatch(levelBuffers()); }
    }
    /**
     * A growable list of vertices, each stored as four floats; add appends and clear empties.
     * Nothing caps its size, so the list only stays small if Layers.emit or clear runs each frame.
     */
    public static final class GeometryList {
        /** Vertices queued this frame: x, y, z, argb (int bits stored via Float.intBitsToFloat). */
        public final List<float[]> vertices = new ArrayList<>();
        /**
         * Stores x, y and z narrowed to float, then the colour's raw bits as the fourth float, in
         * a newly allocated four-float array per call. Read the colour back with
         * Float.floatToRawIntBits. An opaque colour whose red byte is 0x80 or more has every
         * exponent bit set, so its float is an infinity or a NaN. For example, 0xFFFF8000 is a
         * NaN, and floatToIntBits would fold every such NaN into one value.
         */
        public void add(Vec3 p, int argb) { vertices.add(new float[]{(float) p.x, (float) p.y, (float) p.z, Float.intBitsToFloat(argb)}); }
        /**
         * Empties the list without shrinking its backing array, so the next frame's adds reuse the
         * space already grown.
         */
        public void clear() { vertices.clear(); }
        public void add(Matrix4f matrix, float x, float y, float z, int rootColor) {}
    }
    /**
     * The bulk of the kit: feature-named entry points that mostly take a Layers, a Matrix4f and a
     * camera position or camera-relative points, together with the pose records and small pure
     * helpers they are called with. The helpers with bodies here, such as traceRig, banishWebDirs,
     * the two grip builders and scaleLook, compute their results from their arguments alone and
     * touch no shared state.
     */
    public static final class Firing {
        /** Half-angle, in radians, of the ice-mold dragon's breath cone. */
        public static final float IMO_BREATH_HALF_ANGLE = 0.35f;
        public static void flameAlchemySnap(Layers layers, Matrix4f world, Vec3 cam, Vec3 origin, Vec3 look, float age, int tint, long seed) {}
        public static void flameAlchemyFizzle(Layers layers, Matrix4f world, Vec3 cam, Vec3 origin, float age, long seed) {}
        public static void flameAlchemyCircle(Layers layers, Matrix4f world, Vec3 cam, Vec3 origin, Vec3 normal, float size, float age, int life, long seed) {}
        public static void flameAlchemyBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int tint, long seed) {}
        public static void flameAlchemyLance(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int tint, long seed) {}
        public static void flameAlchemyMark(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, int life, int tint, long seed) {}
        public static void flameAlchemyWall(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int life, int tint, long seed) {}
        public static void flameAlchemyRing(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, int tint, long seed) {}
        public static void flameAlchemyStorm(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, int tint, long seed) {}
        public static void flameAlchemyPillar(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float a5, float age, int extra, int life, int tint, long seed) {}
        public static void flameAlchemyVacuum(Layers layers, Matrix4f world, Vec3 cam, Vec3 pivot, float size, float age, int life, long seed) {}
        public static void flameAlchemyShield(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, Vec3 look, float age, int life, int tint, long seed) {}
        public static void flameAlchemyIgnite(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, float size, float age, int life, int tint, long seed) {}
        public static void voidShell(Layers layers, Matrix4f matrix, Vec3 min, Vec3 max, float inflate, float progress, int topRgb, int bottomRgb) {}
        public static void waterShell(Layers layers, Matrix4f matrix, float time, Vec3 min, Vec3 max, float inflate, float alpha, int[] ice, long seed) {}
        public static void waterArmor(Layers layers, Matrix4f matrix, float time, Vec3 min, Vec3 max, float inflate, float alpha, int[] palette, long seed, boolean top, boolean bottom) {}
        public static void skinShell(Layers layers, Matrix4f matrix, Vec3 min, Vec3 max, float inflate, boolean openTop, float progress, int[] skin) {}
        public static void nebulaSkin(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int[] rgbs, int count, long seed) {}
        public static void galacticBand(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int rgb, int dustRgb, long seed) {}
        public static void skinGalaxies(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int count, int armRgb, int coreRgb, long seed) {}
        public static void starField(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int count, int rgb, long seed) {}
        public static void voidSpecks(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int count, int rgb, long seed, float scale) {}
        public static void sketchHatching(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int strokes, int rgb, long seed) {}
        public static void flameEdges(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 min, Vec3 max, float inflate, int perEdge, boolean loX, boolean hiX, boolean topEdges, int rgb, int coreRgb, long seed) {}
        public static void demonWings(Layers layers, Matrix4f matrix, float time, float unfurl, float span, int rgb, long seed) {}
        public static void iceWings(Layers layers, Matrix4f matrix, float time, float unfurl, int blades, float span, int[] ice, long seed) {}
        public static void valkyrieWings(Layers layers, Matrix4f matrix, float time, float unfurl, float span, int[] palette) {}
        public static void iceTail(Layers layers, Matrix4f matrix, float time, float unfurl, float length, int[] ice, long seed) {}
        public static void spiralCape(Layers layers, Matrix4f matrix, float time, float progress, float collar, int[] coat, long seed) {}
        public static void capeShreds(Layers layers, Matrix4f matrix, float time, float intensity, int count, int[] coat, long seed) {}
        public static void demonHorns(Layers layers, Matrix4f matrix, float grow, float length, float baseRadius, int baseRgb, int ridgeRgb, int tipRgb) {}
        public static void flameCrest(Layers layers, Matrix4f matrix, float time, float intensity, int baseRgb, int tipRgb, long seed) {}
        public static void spiritEyes(Layers layers, Matrix4f matrix, float time, float progress, int eyeWidth, int eyeHeight, int eyeRgb, int glowRgb) {}
        public static void chakraEmbers(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 from, Vec3 to, int count, float rise, int rgb, long seed) {}
        public static void iceMotes(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 from, Vec3 to, int count, float fall, int rgb, long seed) {}
        public static void waterDrips(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 from, Vec3 to, int count, float fall, int[] ice, long seed) {}
        public static void starGlints(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 from, Vec3 to, int count, int rgbA, int rgbB, long seed) {}
        public static void glitchFragments(Layers layers, Matrix4f matrix, float time, float intensity, Vec3 from, Vec3 to, int count, int bodyRgb, int edgeRgb, long seed) {}
        public static void orbitingGalaxies(Layers layers, Matrix4f matrix, float time, float intensity, int count, double radius, double scale, int armRgb, int coreRgb, long seed) {}
        public static void reverseSpiralHalo(Layers layers, Matrix4f matrix, float time, float intensity, double radius, int rgb) {}
        public static void voidInflow(Layers layers, Matrix4f matrix, float time, float intensity, int count, double radius, int darkRgb, int sparkRgb, long seed) {}
        public static void meteor(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 pos, Vec3 dir, float time, float size, long seed) {}
        public static void iceberg(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 pos, Vec3 dir, float time, float size, float fall, int[] ice, long seed) {}
        public static void energyBall(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 velocity, float time, float radius, int coreRgb, int glowRgb, float alpha, long seed) {}
        public static void iceFunnel(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 tail, Vec3 head, float time, float fade, int[] ice, long seed) {}
        public static void windBlade(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 pos, Vec3 dir, double roll, float time, float radius, float alpha, long seed) {}
        public static void drillShot(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float time, float travelTicks, float grindTicks, float length, float baseRadius, int flutes, float turns, int bodyRgb, int edgeRgb, long seed) {}
        public static void heatBeam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, Vec3 hitNormal, float time, float width, float intensity, long seed) {}
        public static void holyRayBeam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float time, float life, float power, long seed) {}
        public static void deathRay(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float time, float life, float width, long seed) {}
        public static void flameCannon(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float time, float life, float width, long seed) {}
        public static void frostBreath(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 dir, float time, float life, float length, float halfAngleDegrees, long seed) {}
        public static void dragonBreak(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float time, int life, float width, int[] palette, boolean shards, int shardCoreRgb, long seed) {}
        public static void explosion(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float life, float radius, int coreRgb, int glowRgb, long seed) {}
        public static void groundShockwave(GeometryList shine, Matrix4f matrix, float time, float life, float radius, float thickness, int rgb, float alpha) {}
        public static void chargeOrb(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float charge, float time, float radius, long seed, int shellRgb, int coreRgb, int[] lineColors) {}
        public static void iceCollapse(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float height, float width, float progress, int[] ice, long seed) {}
        public static void iceEncasement(Layers layers, Matrix4f matrix, Vec3 a2, float age, float height, float width, float alpha, int[] ice, long seed) {}
        public static void gravityPin(Layers layers, Matrix4f matrix, Vec3 a2, float time, float height, float width, float alpha, long seed) {}
        public static void kiAura(Layers layers, Matrix4f matrix, Vec3 a2, float height, float radius, float time, float intensity, int outer, int inner, int core, int spark, long seed) {}
        public static void brilliantChant(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 leftHand, Vec3 rightHand, Vec3 joined, float time, float progress, float scale, long seed) {}
        public static void brilliantFlame(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 velocity, float time, float size, float alpha, long seed) {}
        public static void flameExplosion(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float life, float radius, boolean massive, long seed) {}
        public static void grandFlameCircle(Layers layers, Matrix4f matrix, Vec3 center, Vec3 facing, float age, float radius, float alpha, long seed) {}
        public static void draconicCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 fist, float time, float charge, float size, long seed) {}
        public static void draconicCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 fist, float time, float charge, float size, long seed, int[] palette) {}
        public static void draconicBurst(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, float life, float radius, long seed) {}
        public static void draconicBurst(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, float life, float radius, long seed, int[] palette) {}
        public static void nuclearSun(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float radius, float alpha, long seed) {}
        public static void nuclearSun(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float radius, float alpha, long seed, int[] palette) {}
        public static void nuclearCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float charge, float levelPhase, float radius, long seed) {}
        public static void nuclearCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float charge, float levelPhase, float radius, long seed, int[] palette) {}
        public static void nuclearDetonation(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float life, float radius, long seed) {}
        public static void nuclearDetonation(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float life, float radius, long seed, int[] palette) {}
        public static void nuclearReticle(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float size, float alpha) {}
        public static void nuclearReticle(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float size, float alpha, int[] palette) {}
        public static void forbiddenAura(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, Vec3 facing, float time, float intensity, float height, long seed) {}
        public static void forbiddenAura(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, Vec3 facing, float time, float intensity, float height, long seed, int[] palette) {}
        public static void forbiddenCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 palm, float time, float charge, float size, long seed) {}
        public static void forbiddenCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 palm, float time, float charge, float size, long seed, int[] palette) {}
        public static void coreDamageHeart(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float time, float size, float alpha) {}
        public static void coreDamageHeart(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float time, float size, float alpha, int[] palette) {}
        public static void reapingEdge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 facing, float time, float size, float blades, float spin, float alpha) {}
        public static void reapingCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 palm, Vec3 facing, float time, float charge, float size, long seed) {}
        public static void reapingWake(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 head, Vec3 dir, float time, float size, float alpha) {}
        public static void reapingDome(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float life, float radius, long seed) {}
        public static void darkestVoid(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float age, float radius, float reach, float alpha, long seed) {}
        public static void forbiddenBloom(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, float size, float alpha, long seed) {}
        public static void forbiddenBloom(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, float size, float alpha, long seed, int[] palette) {}
        public static void forbiddenComet(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 head, Vec3 direction, float time, float size, float alpha, long seed) {}
        public static void forbiddenComet(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 head, Vec3 direction, float time, float size, float alpha, long seed, int[] palette) {}
        public static void forbiddenImpact(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 direction, float age, float size, long seed) {}
        public static void forbiddenImpact(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 direction, float age, float size, long seed, int[] palette) {}
        public static void solarOrb(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float time, float radius, float heat, float alpha, long seed) {}
        public static void solarAura(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float time, float intensity, float height, float heat, boolean grand, long seed) {}
        public static void solarCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 palm, float time, float charge, float size, long seed) {}
        public static void solarFlare(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, float size, long seed) {}
        public static void sunCleaver(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 direction, float age, float size, long seed) {}
        public static void solarGather(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float time, float fill, float priming, float height, long seed) {}
        public static void solarAscend(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float height, boolean noon, long seed) {}
        public static void holyGodAwakening(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float height, float alpha, long seed) {}
        public static void evilGodAwakening(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float height, float alpha, long seed) {}
        public static void solarSigil(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float radius, long seed) {}
        public static void solarSpiral(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float radius, float height, long seed) {}
        public static void solarScorch(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float radius, float alpha, long seed) {}
        public static void crazyProminence(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 direction, float age, int count, float size, long seed) {}
        public static void fistFlame(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 fist, float time, float size, float alpha, long seed) {}
        public static void fangBite(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float size, int[] palette, long seed) {}
        public static void lifeEmote(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float size, int kind, long seed) {}
        public static void lifeWedding(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float radius, long seed) {}
        public static void pietyProclaim(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 mark, float age, float radius, long seed) {}
        public static void pietyMark(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 head, float age, float size, long seed) {}
        public static void vanityInjection(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, float life, long seed) {}
        public static void vanityPushback(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float age, float size, long seed) {}
        public static void vanityBackfire(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float age, float size, long seed) {}
        public static void vanityPurge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, long seed) {}
        public static void vanityRadiant(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, float life, long seed) {}
        public static void vanityMirrorThrone(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, float life, long seed) {}
        public static void vanityReflect(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float age, float size, long seed) {}
        public static void vanityCorrupt(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 chest, float age, float size, long seed) {}
        public static void vanityManifest(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, long seed) {}
        public static void vanityCollapse(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float age, float life, long seed) {}
        public static void traceAnalysis(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float life, float progress, long seed) {}
        public static void traceComplete(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void traceProject(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float life, float progress, long seed) {}
        public static void traceProjected(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void traceReinforceBody(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void traceReinforceWeapon(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, boolean heroic, long seed) {}
        public static void traceAvalon(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float life, long seed) {}
        public static void traceHeroic(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void traceFade(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void traceArcher(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void creationHammerCharge(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float life, float power, long seed) {}
        public static void creationSlam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float age, float power, long seed) {}
        public static void creationShockwave(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, float yaw, float length, float age, float power, long seed) {}
        public static void creationSandSigns(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float life, float progress, long seed) {}
        public static void creationSandWhirl(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float age, float life, float power, long seed) {}
        public static void creationSwallow(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 at, float width, float age, float power, long seed) {}
        public static void creationRushRock(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float yaw, float age, float power, long seed) {}
        public static void creationJetHammer(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 pos, Vec3 dir, float size, float age, float broken, long seed) {}
        public static void creationEnvy(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, float stacks, long seed) {}
        public static void gideonTremor(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float age, float warn, float power, long seed) {}
        public static void gideonEruption(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float radius, float age, float power, long seed) {}
        public static void gideonGladius(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 at, float yaw, float width, float age, float power, long seed) {}
        public static void invasionInvade(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, Vec3 head, boolean hit, float age, float sub, long seed) {}
        public static void invasionPuppet(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float width, float age, float life, long seed) {}
        public static void invasionRewrite(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float width, float age, float life, float mode, long seed) {}
        public static void invasionEmotion(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, float life, float progress, long seed) {}
        public static void invasionNightmareCharge(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, Vec3 target, float age, float life, float progress, long seed) {}
        public static void invasionNightmare(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float width, float age, float life, long seed) {}
        public static void invasionHerritt(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void invasionMark(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float height, float age, float life, long seed) {}
        public static void invasionLostMemory(Layers layers, Matrix4f matrix, Vec3 camera, Firing.TraceRig rig, float age, long seed) {}
        public static void forestCannonCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, Vec3 forward, float age, float progress, float size, long seed) {}
        public static void forestCannonBeam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 from, Vec3 to, float age, float width, long seed) {}
        public static void forestStampede(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float radius, boolean crit, long seed) {}
        public static void forestSlam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 center, float age, float radius, boolean thorns, long seed) {}
        public static void dragonHaki(Layers layers, Matrix4f matrix, Vec3 a2, float time, int factor, float bodyHeight, float bodyWidth, float radius, float aura, float alpha, long seed) {}
        public static void frozenLongsword(Layers layers, Matrix4f matrix, float time, int[] ice) {}
        public static void frozenScythe(Layers layers, Matrix4f matrix, float time, int[] ice, double pole) {}
        public static void frozenGauntlet(Layers layers, Matrix4f matrix, float time, int[] ice) {}
        public static void frozenGauntletWorn(Layers layers, Matrix4f matrix, float time, int[] ice) {}
        public static void bloodWeapon(Layers layers, Matrix4f matrix, float time, int kind, double pole, long seed) {}
        public static void armoryWeapon(Layers layers, Matrix4f matrix, float time, int style, int form, double pole, long seed) {}
        public static void legendWeapon(Layers layers, Matrix4f matrix, float time, int id, double pole) {}
        public static void grip(Layers layers, Matrix4f matrix, Vec3 start, Vec3 end, float radius) {}
        public static void crystalBlade(Layers layers, Matrix4f matrix, Vec3 base, Vec3 tip, Vec3 flat, double width, double thickness, int[] ice) {}
        public static void plate(Layers layers, Matrix4f matrix, Vec3 lo, Vec3 hi, int bottomArgb, int topArgb, int edgeArgb) {}
        public static void meshPart(Layers layers, Matrix4f m, double[] verts, int[] quads, int a4, int a5, float a6, int material, float a8, int a9) {}
        public static void celHeart(Layers layers, Matrix4f m, Vec3 cam, Vec3 c, float a4, float a5, float a, int[] a7) {}
        public static void accelReflect(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void accelDash(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void accelStrike(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, boolean a7, long seed) {}
        public static void accelThrownBlock(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, float age, int data, long seed) {}
        public static void accelShatter(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, int data, float size, long seed) {}
        public static void accelPlasma(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, double size, float age, long seed) {}
        public static void accelPlasmaBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, long seed) {}
        public static void accelTornado(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, boolean a7, long seed) {}
        public static void accelWingSweep(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, boolean a7, long seed) {}
        public static void accelPebble(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int data, long seed) {}
        public static void accelEruption(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void accelPillar(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, long seed) {}
        public static void accelRavine(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, long seed) {}
        public static void accelShock(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void accelDisperse(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, float size, long seed) {}
        public static void accelRazor(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void accelBlackHole(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, float a6, long seed) {}
        public static void accelPlanetary(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, long seed) {}
        public static void accelGale(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void accelMindLink(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, float age, float charge, int entityId) {}
        public static float acnologiaGigaSize(float age, float a1) { return 0f; }
        public static void acnologiaStar(Layers layers, Matrix4f world, Vec3 eye0, Vec3 a, Vec3 impact, float a5, float a6, float a7, long seed) {}
        public static void acnologiaLightPlunge(Layers layers, Matrix4f world, Vec3 eye0, Vec3 caster, Vec3 b, float age, float a6, long seed) {}
        public static void acnologiaHegemonyPulse(Layers layers, Matrix4f world, Vec3 eye0, Vec3 feet, float age, float value, long seed) {}
        public static void acnologiaSpellBreak(Layers layers, Matrix4f world, Vec3 eye0, Vec3 at, float age, float value, long seed) {}
        public static void acnologiaGigaBlast(Layers layers, Matrix4f world, Vec3 eye0, Vec3 a, float age, float value, long seed) {}
        public static void alchemyCircle(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int life, int data, long seed) {}
        public static void alchemyArc(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void alchemyEruption(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, int data, long seed) {}
        public static void alchemyCrumble(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int data, long seed) {}
        public static void alchemySpear(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void alchemyFist(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void alchemyShatter(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int data, long seed) {}
        public static void alchemyMend(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int data, long seed) {}
        public static void alchemyCannon(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 aim, float age, int life, float recoil, int data, long seed) {}
        public static void alchemyShell(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, Vec3 vel, float age, int a6, long seed) {}
        public static void alchemyBlast(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int a6, long seed) {}
        public static void alchemyClap(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, Vec3 b, float age, long seed) {}
        public static void alchemyCombo(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void godFlameBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 look, float age, int duration, float value, float extra, long seed) {}
        public static void godWindBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 look, float age, int duration, float value, float extra, long seed) {}
        public static void iceDevilBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 look, float age, int duration, float value, float extra, long seed) {}
        public static void godFlameScythe(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 end, float age, int duration, float value, float extra, long seed) {}
        public static void godFlameBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void godFlamePillar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float a6, float value, float extra, long seed) {}
        public static void godEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 look, float age, float value, int force, long seed) {}
        public static void godBoltBeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 end, float age, int duration, float value, long seed) {}
        public static void godBoltArc(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 t, float age, float value, long seed) {}
        public static void godBoltImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void godBoltMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, int duration, float value, float extra, long seed) {}
        public static void godBoltStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void godBoltStorm(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void godWindSpiral(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void godWindRing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float value, long seed) {}
        public static void godWindHeal(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float value, float extra, long seed) {}
        public static void godFeatherTornado(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void iceDevilShatter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void iceDevilWall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, float extra, long seed) {}
        public static void iceDevilZeroth(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void godModeBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float value, float extra, int duration, long seed) {}
        public static void godFlameBall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float a5, float t, long seed) {}
        public static void godBoltBall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float t, long seed) {}
        public static void iceDevilArrow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float t, long seed) {}
        public static void godFlameArms(Layers layers, Matrix4f space, float a2, float a3, float a4, float a5, float a6, float a7, float t, float a9, double phase) {}
        public static void iceDevilBlade(Layers layers, Matrix4f space, float a2, float a3, float t, float a5) {}
        public static void arkHolyChest(Layers layers, Matrix4f world, Vec3 camera, Vec3 c, float a4, float age, int life, long seed) {}
        public static void arkBurst(Layers layers, Matrix4f world, Vec3 camera, Vec3 start, float radius, float age, long seed) {}
        public static void arkRadianceBeam(Layers layers, Matrix4f world, Vec3 camera, Vec3 from, Vec3 end, float age, int life, float power, long seed) {}
        public static void arkMark(Layers layers, Matrix4f world, Vec3 camera, Vec3 a3, float r, float age, long seed) {}
        public static void armageddonCircle(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 facing, float now, float progress, float endAge, boolean completed, float a9) {}
        public static void armageddonDescent(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 ground, float a4, float height, long seed) {}
        public static void bwAuraCharge(Layers layers, Matrix4f m, Vec3 camera, Vec3 a3, float age, float v0, long seed) {}
        public static void bwDrawSlash(Layers layers, Matrix4f m, Vec3 camera, Vec3 a, Vec3 b, float age, float v0, long seed) {}
        public static void bwDragonRise(Layers layers, Matrix4f m, Vec3 camera, Vec3 a, Vec3 b, float age, float v0, long seed) {}
        public static void bwSlashArc(Layers layers, Matrix4f m, Vec3 camera, Vec3 o, Vec3 b, float v0, float age, double a7) {}
        public static void bwCatchFlash(Layers layers, Matrix4f m, Vec3 camera, Vec3 at, float age) {}
        public static void bwSkyPlatform(Layers layers, Matrix4f m, Vec3 camera, Vec3 a, float age, int v0) {}
        public static void bwPresenceWave(Layers layers, Matrix4f m, Vec3 camera, Vec3 a, float age, float v0, long seed) {}
        public static void bwStanceBurst(Layers layers, Matrix4f m, Vec3 camera, Vec3 feet, float age, float v0, int i0) {}
        public static void bwBladeTrail(Layers layers, Matrix4f m, Vec3 camera, Vec3[] trail, float a4, float fade) {}
        public static void bwSwallowBlade(Layers layers, Matrix4f m, Vec3 camera, Vec3 pos, Vec3 a4, double a5, double a6, float a7) {}
        public static void phantasmalWisp(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float a5, long a6) {}
        public static void drowsyPips(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 head, int stacks, float now, float a6, float alpha) {}
        public static void fallenStrikeCrescent(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float a4, float size, long a6) {}
        public static void eternalSleep(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float height, float a5, long seed) {}
        public static void bloodRitePuppetStrings(Layers layers, Matrix4f world, Vec3 cam, Vec3 handAt, Vec3 right, Vec3[] a5, float age, int duration, long seed) {}
        public static void bloodRitePactTether(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, float age, int duration, long seed) {}
        public static void bloodRiteCrown(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, float a4, float age, int duration, long seed) {}
        public static void bloodRiteOrb(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, Vec3 trail, float a5, long seed) {}
        public static void bloodRiteMarkSigil(Layers layers, Matrix4f world, Vec3 cam, Vec3 top, float age, float a5, long a6) {}
        public static void bloodRiteThorns(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float a4, float a5, float age, int a7, long seed) {}
        public static void bloodRitePuppetSnap(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float age, long seed) {}
        public static void bloodRiteOrbAbsorb(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float age, long seed) {}
        public static void bloodTechDroplet(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float a5, float tension, long a7) {}
        public static void bloodTechJet(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void bloodBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void bloodTechImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void bloodTechPool(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void bloodTechMeteorFall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int a6, float value, long seed) {}
        public static void bloodTechShock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float value, boolean a6, long seed) {}
        public static void bloodTechAbsorb(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float a5, long seed) {}
        public static void bloodTechNovaPop(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, long a5) {}
        public static void bloodTechTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] trail, float a4, float alpha) {}
        public static void bloodTechDisc(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 travel, Vec3 a5, float age, double a7, float alpha) {}
        public static void bubbleFoamField(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float a5, int duration, long seed) {}
        public static void bubbleAbyss(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float a5, float life, long seed) {}
        public static void bubbleSpray(Layers layers, Matrix4f world, Vec3 cam, Vec3 eye, Vec3 look, float value, float extra, float a7, int duration, long seed) {}
        public static void bubbleShot(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, Vec3 end, float value, float age, long seed) {}
        public static void bubbleCling(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float bbWidth, float bbHeight, int a6, float a7, long seed) {}
        public static void bubblePrison(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float a4, float a5, float value, float a7, float life, long seed) {}
        public static void bubbleShield(Layers layers, Matrix4f world, Vec3 cam, Vec3 center, float value, float a5, float life, long seed) {}
        public static void bubblePop(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float a4, float age, long seed) {}
        public static void bubbleRipple(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 n, float age, long seed) {}
        public static void bubbleImplode(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void camaelSwordWorld(Layers layers, Matrix4f world, Vec3 camPos, Vec3 from, float size, float cast, float alpha, long seed) {}
        public static void camaelWorldCut(Layers layers, Matrix4f world, Vec3 camPos, Vec3 from, Vec3 to, float size, float progress) {}
        public static void carcosaSky(Layers layers, Matrix4f matrix, double size, float a3, boolean a4) {}
        public static void cardinalCage(Layers layers, Matrix4f m, Vec3 cam, float t, float erupt, float collapse, float radius, Vec3 casterOff, Vec3[] cur, long seed, net.minecraft.world.level.BlockGetter level, Vec3 center) {}
        public static void sleighPhoenix(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 forward, float t, float a5, float grow, float a7, int id) {}
        public static void chromasHand(Layers fx, Matrix4f mat, Vec3 cam, Vec3 pos, Vec3 normal, Vec3 fingers, double size, int hole, float aura, float closedness, int a10, float alpha, float a12) {}
        public static void chromasPolyAura(Layers layers, Matrix4f mat, Vec3 cam, Vec3 feet, float bbHeight, float t, int[] a6, float alpha) {}
        public static void chromasMonotoneFlash(Layers layers, Matrix4f mat, Vec3 cam, Vec3 at, float e, int color, boolean a6) {}
        public static void chromasMerge(Layers layers, Matrix4f mat, Vec3 cam, Vec3[] rests, int[] a4, Vec3 rightFan, Vec3 leftFan, float e, float size, int color) {}
        public static void chromasOrange(Layers layers, Matrix4f mat, Vec3 cam, Vec3[] dots, float e, int a5, int color, long seed) {}
        public static void chromasDisc(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 target, float e, int life, int extra, float size, int color, long seed) {}
        public static void chromasShard(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 target, float e, int life, int extra, int color, long seed) {}
        public static void chromasBullet(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 b, float e, int life, float size, int color) {}
        public static void chromasSpikes(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a, float size, float bbHeight, float e, int a7, int color, long seed) {}
        public static void chromasRopes(Layers layers, Matrix4f mat, Vec3 cam, Vec3[] hands, Vec3 a4, float bbWidth, float t, int a7, float link) {}
        public static void chromasShield(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a3, double rad, float t, float size, int a7, float rise) {}
        public static void chromasBeam(Layers layers, Matrix4f mat, Vec3 cam, Vec3 from, Vec3 a4, float a5, int life, int[] a7, float a8, long seed) {}
        public static void concertoNotes(Layers layer, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float age, float power, long seed) {}
        public static void concertoAscension(Layers layer, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float yaw, float age, int life, long seed) {}
        public static void concertoFinale(Layers layer, Matrix4f matrix, Vec3 cam, Vec3 anchor, float size, float yaw, float age, long seed) {}
        /**
         * Returns a plain 24-bit colour whose top byte is zero, so a caller that wants opacity
         * must add alpha, for example with Colors.pack(1f, concertoAriaColor()).
         */
        public static int concertoAriaColor() { return 0xFFD36B; }
        /**
         * Same form as concertoAriaColor: a 24-bit colour with no alpha byte, the same on every
         * call.
         */
        public static int concertoHumColor() { return 0x7FB8FF; }
        public static void concertoAria(Layers layer, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float yaw, float size, float age, long seed) {}
        /**
         * Builds a level frame for a caster. The yaw comes from the view in first person and from
         * the body otherwise, and is converted from degrees. Forward is (-sin y, 0, cos y), so yaw
         * 0 faces +Z and yaw 90 faces -X. Side is the horizontal perpendicular (-fwd.z, 0, fwd.x),
         * which for yaw 0 is (-1, 0, 0), the caster's right; mainRight false flips it to the left.
         * The root is lifted by 0.6 of the height, so height 1.8 puts it 1.08 above the given
         * point. Up is fixed at +Y.
         */
        public static Firing.TraceRig traceRig(Vec3 root, float height, float bodyYaw, float viewYaw, float pitch, boolean mainRight, boolean firstPerson) { float y = (float) Math.toRadians(firstPerson ? viewYaw : bodyYaw); Vec3 fwd = new Vec3(-Math.sin(y), 0, Math.cos(y)), side = new Vec3(-fwd.z, 0, fwd.x).scale(mainRight ? 1 : -1); return new TraceRig(root.add(0, height * 0.6, 0), fwd, side, new Vec3(0, 1, 0)); }
        public static void crystalPillarWall(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float extra, float age, int duration, long seed) {}
        public static void crystalShardStorm(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float extra, float age, int duration, long seed) {}
        public static void crystalPrisonShell(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float a4, float a5, float age, int duration, float integrity, float flash, float alpha, long seed) {}
        public static void crystalPillarCollapse(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float extra, float age, long seed) {}
        public static void crystalPillarImpact(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, boolean a6, long seed) {}
        public static void prismBeam(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, float value, int targetId, long seed) {}
        public static void prismBeamSplit(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void prismBeamHit(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, int a6, long seed) {}
        public static void crystalPrisonShatter(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float a4, float a5, float age, boolean a7, long seed) {}
        public static void crystalShardStormBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void damageCapSpark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float a5, long seed) {}
        public static void darkBlackHole(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 last, Vec3 facing, float age, float open, float value, int a8, long seed) {}
        public static void darkSlashingRealm(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 last, float age, float alpha, float value, long seed) {}
        public static void darkBolt(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 end, float age, long seed) {}
        public static void darkSwallow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void darkRelease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, int duration, long seed) {}
        public static void darkImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void darkDimensionSlash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void darkCut(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void delivererDome(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float size, float t, float a6, int extra) {}
        public static void delivererForm(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbHeight, Vec3 a5, float t, float a7, boolean a8, int extra) {}
        public static void delivererEdict(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbHeight, float t, float a6) {}
        public static void delivererSlash(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int life, int color) {}
        public static void delivererBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, int color, long seed) {}
        public static void delivererBolt(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, int color) {}
        public static void delivererRoad(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, float t) {}
        public static void delivererChariot(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life) {}
        public static void delivererGift(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, float t) {}
        public static void delivererChains(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float age, int life, float t) {}
        public static void delivererMeteor(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, int color, long seed) {}
        public static void delivererFinal(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, long seed) {}
        public static void delivererAuthority(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, Vec3 b, float size, int extra, float age, int life, int color, float t, boolean self) {}
        public static void redDemonBreath(Layers layers, Matrix4f matrix, Vec3 local, Vec3 mouth, Vec3 look, float t, float a6, float size, float a8, long seed) {}
        public static void greyDemonBeam(Layers layers, Matrix4f matrix, Vec3 local, Vec3 a3, Vec3 a4, float t, float a6, float size, long seed) {}
        public static void barujaBeam(Layers layers, Matrix4f matrix, Vec3 local, Vec3 a3, Vec3 a4, float t, float a6, float a7, long seed) {}
        public static void hendricksonHellblaze(Layers layers, Matrix4f matrix, Vec3 local, Vec3 mouth, Vec3 look, float t, float a6, float size, long seed) {}
        public static void baalSpearFlight(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, long seed) {}
        public static void baalRod(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, float size, long seed) {}
        public static void baalZap(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void baalSaiga(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void baalSkyFlash(Layers layers, Matrix4f world, Vec3 cam, Vec3 look, float age, float a5) {}
        public static void baalSurge(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, float size, long seed) {}
        public static void baalArc(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        /**
         * Adds four to the base life for each head: life 20 with 3 heads gives 32. Both values are
         * ints, so a huge count can overflow and wrap negative.
         */
        public static int dracoHeadsLife(int count, int life) { return life + count * 4; }
        public static void dracoHeads(Layers layers, Matrix4f world, Vec3 cam, Vec3 origin, Vec3 forward, Vec3 aim, float age, int count, int life, long seed) {}
        public static void domusCharge(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, float age, float progress, long seed) {}
        public static void domusFinale(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, float size, long seed) {}
        public static void dracoCrown(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, float age, int count, long seed) {}
        public static void domusAudience(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, float applause, float a6, long seed) {}
        public static void skyDragonAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, float a7, int id) {}
        public static void skyDragonBuffRing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, int a7, float a8, int id) {}
        public static void skyDragonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float age, int duration, float value, float extra, long seed) {}
        public static void skyDragonClaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 tgt, float age, float value, long seed) {}
        public static void skyDragonWing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, float extra, long seed) {}
        public static void skyDragonFang(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, float extra, long seed) {}
        public static void skyDragonEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 dir, float age, float value, long seed) {}
        public static void skyDragonHeal(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, float value, float extra, long seed) {}
        public static void skyDragonEnchant(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, float value, float extra, int duration, long seed) {}
        public static void skyDragonDrill(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, float extra, long seed) {}
        public static void skyDragonMilkyWay(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void skyDragonGust(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void fireDragonFireball(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float a5, float t, long seed) {}
        public static void lightningDragonHalberd(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float t, float a6, long seed) {}
        public static void fireDragonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float age, int duration, float value, float extra, long seed) {}
        public static void fireDragonLotus(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float age, int duration, float value, float extra, long seed) {}
        public static void fireDragonFist(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 tgt, float age, float value, long seed) {}
        public static void fireDragonWing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, float extra, long seed) {}
        public static void fireDragonHorn(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 head, Vec3 a5, float age, int duration, float value, long seed) {}
        public static void fireDragonEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 dir, float age, float value, long seed) {}
        public static void fireDragonBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void lightningDragonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void lightningDragonChain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void lightningDragonJaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 top, Vec3 end, float age, float value, long seed) {}
        public static void lightningDragonBody(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void lightningDragonEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 dir, float age, float value, long seed) {}
        public static void lightningDragonDome(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void lightningDragonMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, int duration, float value, float extra, long seed) {}
        public static void lightningDragonStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void lightningDragonImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void dualDragonEnter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 dir, float age, float value, int duration, long seed) {}
        public static void dualDragonArc(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float age, float value, long seed) {}
        public static void dualDragonFangBlast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float age, float value, long seed) {}
        public static void dualDragonShadowSpike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, int duration, float value, long seed) {}
        public static void dualDragonFlameRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float age, int duration, float value, long seed) {}
        public static void dualDragonIronShadowRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 dir, float age, int duration, float value, float a8, long seed) {}
        public static void dualDragonFlameHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float age, float value, long seed) {}
        public static void dualDragonDash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float age, float value, long seed) {}
        public static void dualDragonFlashFang(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, Vec3 to, float age, int duration, long seed) {}
        public static void meteorImpact(Layers layers, Matrix4f m, Vec3 a2, float a3, float a4, float radius, long seed, net.minecraft.world.level.BlockGetter level, Vec3 end) {}
        public static void icebergImpact(Layers layers, Matrix4f m, Vec3 a2, float a3, float a4, float radius, int[] a6, long seed, net.minecraft.world.level.BlockGetter level, Vec3 end) {}
        public static void quakeRipple(Layers layers, Matrix4f m, Vec3 a2, Textured.Column[] columns, float t, float radius, float a6, int a7, float quakeFade, long seed) {}
        public static void electroRailgun(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int a6, long seed) {}
        public static void electroSpear(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void electroArc(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float a5, float size, long seed) {}
        public static void ironSandBlade(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, float size, float total, float a7, int entityId) {}
        public static void ironSandScatter(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void electroBurstCharge(Layers layers, Matrix4f world, Vec3 cam, Vec3 c, float age, float charge, float a6, long seed) {}
        public static void electroBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float age, float size, long seed) {}
        public static void electroYank(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void railgunRound(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void railgunRoundImpact(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, long seed) {}
        public static void ironSandWhip(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float size, float age, int life, long seed) {}
        public static void ironSandWall(Layers layers, Matrix4f world, Vec3 cam, Vec3 center, Vec3 look, double by, double bz, float frozen, int entityId) {}
        public static void levelSixShift(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float size, float age, int a6, long seed) {}
        public static void explosionStepCone(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void explosionHowitzer(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float age, float value, long seed) {}
        public static void explosionBloom(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void explosionBurningGround(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int a5, float value, long seed) {}
        public static void explosionFizzle(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void explosionBlast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void explosionBomb(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 end, float age, long seed) {}
        public static void explosionSpark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float a5, float age, long seed) {}
        public static void explosionCloud(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float age, float value, float a6, float a7, long seed) {}
        public static void fortunaDomain(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float radius, float t, float fade) {}
        public static void fortunaWorld(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float radius, float t, float alpha) {}
        public static void fortunaFlicker(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, Vec3 end, float p) {}
        public static void albionPunchShock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void shadowStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float a4, float age, long seed) {}
        public static void futureTrajectory(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] path, float a4, float now, float a6) {}
        public static void futureStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 feet, float reach, float a6, float now, float a) {}
        public static void futureCast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, Vec3 chest, float a6, int life) {}
        public static void gasterBlasterFire(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float age, int life, float scale, int beamColor, int eyeColor, long seed) {}
        public static void gasterBlasterCharge(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float age, int life, float scale, int beamColor, int eyeColor, long seed) {}
        public static void melammuChant(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bb, Vec3 fwd, float f, float time) {}
        public static void melammuRelease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bb, Vec3 fwd, float a6) {}
        public static void melammuDetonation(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float radius, float a5, long a6) {}
        public static void severingWinds(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float radius, float a5, long a6) {}
        public static void phantasmSlash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float bb, Vec3 dir, int style, float a7, long a8) {}
        public static void phantasmLine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float a5) {}
        public static void phantasmField(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float radius, int style, float a6, int life, float time) {}
        public static void phantasmWave(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float radius, int style, float a6, long a7) {}
        public static void phantasmAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bb, float a5, int life, float time) {}
        public static void phantasmGate(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 look, double a5, float alpha, float time) {}
        public static void graceSunAura(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float time, float a5, float h, float power, boolean a8, long seed) {}
        public static void graceGreatestSun(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float time, float a5, float a6, long seed) {}
        public static void graceSunHalo(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float time, float power, float alpha, long seed) {}
        public static void graceSeaPrison(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float time, float power, float a6, long seed) {}
        public static void graceWindSphere(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float time, float power, float a6, long seed) {}
        public static void graceTwinDisc(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, Vec3 dir, float time, float power, long seed) {}
        public static void graceSunAscend(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float age, float a5, long seed) {}
        public static void graceSunBlast(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, float power, long seed) {}
        public static void graceHeliosFist(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, Vec3 dir, float age, int life, int variant, float power, long seed) {}
        public static void graceKamakaze(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, Vec3 dir, float age, int life, int variant, float power, long seed) {}
        public static void graceLiquefy(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, Vec3 dir, double ground, float age, float power, long seed) {}
        public static void graceWindBurst(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, float power, long seed) {}
        public static void graceWindShred(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, Vec3 dir, float age, float power, long seed) {}
        public static void graceWaterPillar(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, int variant, int life, float power, long seed) {}
        public static void graceStorm(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, int life, float power, long seed) {}
        public static void graceEnlil(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, int life, float power, long seed) {}
        public static void graceFlashStep(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, Vec3 dir, float age, float a6, long seed) {}
        public static void graceRubyShine(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, float age, float power, long seed) {}
        public static void graceGoldenShining(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, float power, long seed) {}
        public static void graceOcean(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, int life, float power, long seed) {}
        public static void graceSanctuary(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, int life, float power, long seed) {}
        public static void gravityWeightlessZone(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float extra, float t, int duration, long seed) {}
        public static void gravityHeavenDrop(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float extra, float t, int duration, long seed) {}
        public static void gravityDebrisShot(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, Vec3 end, float age, long seed) {}
        public static void gravityGravitonOrb(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, Vec3 end, float value, float age, long seed) {}
        public static void gravityOrbitalDebris(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbHeight, float value, int a6, int mask, float a8, float life, long seed) {}
        public static void gravityCrushingDomain(Layers layers, Matrix4f world, Vec3 cam, Vec3 centre, float value, float a5, float life, long seed) {}
        public static void gravityPress(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float a4, float a5, float age, long seed) {}
        public static void gravityRepulse(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void gravityDeflect(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void gravityGravitonPop(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void gravityDebrisBreak(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float a4, float age, long seed) {}
        public static void gravityHeavenImpact(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float extra, float age, long seed) {}
        public static void greatTombClock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 facing, float age, int a6, float alpha) {}
        public static void greatTombFallenCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float a5, float held, long seed) {}
        public static void greatTombChainDragon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void greatTombDeathField(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void greatTombRealitySlash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, float a7, long seed) {}
        public static void greatTombFallenStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void greatTombHeart(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, float age, int duration, float a7, boolean a8, long seed) {}
        public static void grimoireAnchor(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float value, float age, float a6) {}
        public static void grimoireRaise(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float k, long seed) {}
        public static void grimoireDanse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float a6, long seed) {}
        public static void grimoireBloom(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireToll(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float a6) {}
        public static void grimoireSoul(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float k) {}
        public static void grimoireSilence(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float a6) {}
        public static void grimoireNote(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float k) {}
        public static void grimoireResonanceBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k) {}
        public static void grimoireCoffin(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float value, float age, float a6, long seed) {}
        public static void grimoireIceBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireZero(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float a6, long seed) {}
        public static void grimoireZoltraak(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float k) {}
        public static void grimoireFlowers(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireHellfire(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void grimoireBolt(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireNova(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireComet(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 end, float value, float a6) {}
        public static void grimoireDarkMoon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void grimoireSeeker(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, int value, float k) {}
        public static void grimoireSeekerHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, int value, float k) {}
        public static void grimoireFlies(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float k, long seed) {}
        public static void grimoireBleed(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k, long seed) {}
        public static void grimoireFirePillar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void grimoireWrath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float k) {}
        public static void grimoireFairyLaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void grimoireFairyGlitter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float value, float age, int duration, long seed) {}
        public static void grimoireFairySphere(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float a6, long seed) {}
        public static void grimoireResonance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, float value, float age) {}
        public static void grimoireSoulmass(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, int a4, float a5) {}
        public static void grimoireViolentRain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, float a5, float a6, float value, long seed) {}
        public static void herrittNightmareField(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, float width, float age, int life, boolean a7, long seed) {}
        public static void herrittDollArmy(Layers layers, Matrix4f world, Vec3 cam, Firing.TraceRig rig, float width, float age, float progress, long seed) {}
        public static void herrittGrandIllusion(Layers layers, Matrix4f world, Vec3 cam, Firing.TraceRig rig, float width, float age, long seed) {}
        public static void herrittIllusionBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, float width, float height, float age, int a7, long seed) {}
        public static void herrittMindWard(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, double a4, double a5, float age, long seed) {}
        public static void herrittNightmareCharge(Layers layers, Matrix4f world, Vec3 cam, Firing.TraceRig rig, float width, float age, int life, float a7, long seed) {}
        public static void timeGrigoraField(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float height, float value, float a6, float life, long seed) {}
        public static void timeGrigoraHold(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float size, float a5, long seed) {}
        public static void timeGlimpseAura(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbHeight, float a5, float life, long seed) {}
        public static void timeGlimpseMarker(Layers layers, Matrix4f world, Vec3 cam, Vec3 head, float a4, float alpha) {}
        public static void timeOverTime(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float bodyYaw, float height, float value, float a7, float life, long seed) {}
        public static void timeStealWisps(Layers layers, Matrix4f world, Vec3 cam, Vec3 from, Vec3 to, boolean a5, float age, long seed) {}
        public static void timeGlimpseSkip(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void timeChronoanastasis(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float a4, float a5, float age, long seed) {}
        public static void timeGrigoraBreak(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, Vec3 end, boolean flung, float age, long seed) {}
        public static void karmaBone(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 to, float age, int life, float size, long seed) {}
        public static void karmaEye(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, Vec3 a4, float total, float alpha, int entityId) {}
        public static void karmaBoneCharge(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, Vec3 a4, float bbHeight, float age, float curProgress, boolean a8, long seed) {}
        public static void karmaSoulMark(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float bbWidth, float bbHeight, float age, float alpha, long seed) {}
        public static void karmaSlamImpact(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, float age, float size, long seed) {}
        public static void karmaSwapFlash(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float age, boolean a5, long seed) {}
        public static void maatGravityField(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float size, float age, float a6, long seed) {}
        public static void maatKarmaAura(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float bbWidth, float bbHeight, float total, int a7, int a8, float a9, int entityId) {}
        public static void maatBoneRow(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float size, float boneHeight, float age, int life, int entityId, long seed) {}
        public static void maatCage(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, double bx, double by, float age, int life, long seed) {}
        public static void maatBlink(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void maatDodge(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float size, float age, long seed) {}
        public static void maatHall(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float size, float hallWidth, float hallHeight, float age, int life, long seed) {}
        public static void maatSkipMark(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float bbWidth, float bbHeight, float age, float a7, long seed) {}
        public static void maatSpecialFlash(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, float size, float age, long seed) {}
        public static void carcosaSunfall(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, float t, int fallTicks, int gapTicks, int a7, long seed) {}
        public static void labyrinthTrapSense(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 top, float t, int theme, int kind, float strength) {}
        public static void lavaMoltenPool(Layers layers, Matrix4f world, Vec3 cam, net.minecraft.world.level.BlockGetter level, Vec3 start, float value, float a6, int duration, long seed) {}
        public static void lavaFlow(Layers layers, Matrix4f world, Vec3 cam, net.minecraft.world.level.BlockGetter level, Vec3 start, Vec3 end, float value, float extra, float a8, int duration, long seed) {}
        public static void lavaEruptionWarn(Layers layers, Matrix4f world, Vec3 cam, net.minecraft.world.level.BlockGetter level, Vec3 start, float value, float a6, int duration, long seed) {}
        public static void lavaVolcano(Layers layers, Matrix4f world, Vec3 cam, net.minecraft.world.level.BlockGetter level, Vec3 start, Vec3 end, float value, float extra, int targetId, float a9, int duration, long seed) {}
        public static void lavaMagmaFist(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 end, float value, float age, long seed) {}
        public static void lavaFistImpact(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, float a6, long seed) {}
        public static void lavaEruption(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float extra, float age, long seed) {}
        public static void lavaArmorSplash(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void legendGunShot(Layers layers, Matrix4f world, Vec3 cam, Vec3 from, Vec3 to, float a5, float a6, boolean heavy) {}
        public static void luminJewelRain(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void luminDaybreak(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, int duration, long seed) {}
        public static void luminFlash(Layers layers, Matrix4f world, Vec3 cam, Vec3 center, float value, float age, long seed) {}
        public static void luminStep(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void luminBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void luminSweep(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void luminVeil(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float a4, float a5, float age, int mode, long seed) {}
        public static void luminHit(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void luminScreenFlash(net.minecraft.client.gui.GuiGraphics graphics, int guiWidth, int guiHeight, float age, int screenLife) {}
        public static void luminNoonFog(float[] rgb, float strength) {}
        public static void makeLanceFlight(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 end, float a6, float age, long seed) {}
        public static void makeHammer(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 end, float age, int a7, float value, long seed) {}
        public static void moldShatter(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, int targetId, float a6, float a7, float age, float value, long seed) {}
        public static void makeCannonShot(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 end, float age, int a7, float value, long seed) {}
        public static void makeFloor(Layers layers, Matrix4f world, Vec3 cam, int element, net.minecraft.world.level.BlockGetter level, Vec3 start, float age, int duration, float value, long seed) {}
        public static void makeImpact(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, float age, float value, long seed) {}
        public static void makeShield(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 center, Vec3 look, float age, int duration, float value, float alpha, long seed) {}
        public static void makeCannon(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 base, Vec3 look, float age, float r, float a8, float gunScale, float fade) {}
        public static void meltdownerBeam(Layers lb, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void meltdownerSplit(Layers lb, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void meltdownerStream(Layers lb, Matrix4f mat, Vec3 cam, Vec3 from, Vec3 to, float age, int life, float size, long seed) {}
        public static void meltdownerCard(Layers lb, Matrix4f mat, Vec3 cam, Vec3 tip, float time, float fade, long seed, int[] palette) {}
        public static void meltdownerHalberd(Layers lb, Matrix4f mat, Vec3 cam, Vec3 core, float time, float size, float fade) {}
        public static void meltdownerGrand(Layers lb, Matrix4f mat, Vec3 cam, Vec3 core, float time, int a5, float fade) {}
        public static void meltdownerLimbs(Layers lb, Matrix4f mat, Vec3 cam, Vec3 shoulder, Vec3 dir, Vec3 a5, Vec3 fwd, Vec3 brow, Vec3 view, float time, float s, float fade) {}
        public static void meltdownerRain(Layers lb, Matrix4f mat, Vec3 cam, Vec3 a, float age, int life, float size, long seed) {}
        public static void meltdownerAbsorb(Layers lb, Matrix4f mat, Vec3 cam, Vec3 a, Vec3 b, float age, float size, long seed) {}
        public static void meltdownerOverheat(Layers lb, Matrix4f mat, Vec3 cam, Vec3 a, float age, float size, long seed) {}
        public static void merlinCube(Layers layers, Matrix4f world, Vec3 cam, Vec3 min, Vec3 max, float t, float fade, boolean prison, boolean sealed, long seed) {}
        public static void merlinExterminateRay(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float t, float a6, float power, long seed) {}
        public static void merlinRandomBall(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, Vec3 tail, float power, float t, int a7, long seed) {}
        public static void merlinFakeBall(Layers layers, Matrix4f world, Vec3 cam, Vec3 pos, Vec3 tail, float power, float t, int ordinal, int rgb, int a9, long seed) {}
        public static void merlinCubeSpark(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float t, int life) {}
        public static void merlinCubeShatter(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float t, long seed) {}
        public static void merlinShockStinger(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float t, int life, float a7, float power, long seed) {}
        public static void merlinFireStorm(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float x, float y, float t, int life, long seed) {}
        public static void merlinTeleportMark(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float t, int life, long seed) {}
        public static void merlinTeleportFlash(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float x, float y, float t, int life, int a8, long seed) {}
        public static void merlinBallBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float power, float t, int life, int rgb, boolean fake, int a9, long seed) {}
        public static void merlinWeave(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, Vec3 end, float t, int life, long seed) {}
        public static void merlinSeal(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, float x, float y, float t, int life, long seed) {}
        public static void fireDragon(Layers worldLayers, Matrix4f world, Vec3 camPos, Vec3[] spine, float tau, float a5, float a6, long seed) {}
        public static void napalmSplash(Layers worldLayers, Matrix4f m, Vec3 a2, float a3, int duration, float size, long seed, net.minecraft.world.level.BlockGetter level, Vec3 ground) {}
        public static void chantReady(Layers worldLayers, Matrix4f world, Vec3 camPos, Vec3 palm, float t, float since, float a6, int a7, int a8) {}
        public static void nemesisCovenantChannel(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, float age, float radius, float progress, long seed) {}
        public static void nemesisCovenantBurst(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float age, float radius, long seed) {}
        /**
         * Spreads six unit directions around facing. Each one is facing plus Gaussian jitter with
         * standard deviation 0.5 on every axis, then normalised. The Random is seeded, so the same
         * seed and facing give the same six directions on every call, which keeps the web steady
         * from frame to frame. Facing is not normalised first, so a longer facing vector is
         * jittered less in proportion and the fan tightens; a unit facing gives a wide fan.
         */
        public static Vec3[] banishWebDirs(Vec3 facing, long seed) { java.util.Random r = new java.util.Random(seed); Vec3[] d = new Vec3[6]; for (int i = 0; i < d.length; i++) d[i] = facing.add(r.nextGaussian() * 0.5, r.nextGaussian() * 0.5, r.nextGaussian() * 0.5).normalize(); return d; }
        public static void nihilisticBanish(Layers layers, Matrix4f matrix, Vec3 cam, float t, float plannedBurst, float burstT, float collapseT, Vec3[] legs, float radius, float height, Vec3[] webDirs, float[] webReach, Vec3 a12, float groundY, long seed) {}
        public static void novaBreak(Layers l, Matrix4f world, Vec3 camPos, Vec3 start, Vec3 end, float a5, float a6, float flight, long seed) {}
        public static float novaBreakWhiteout(float after, double distance) { return 0f; }
        public static void paperButterfly(Layers layers, Matrix4f matrix, Vec3 pos, Vec3 vel, float t, double a5, float alpha, long key) {}
        public static void paperScraps(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float strength, long seed) {}
        public static void paperRelease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float height, float a5, float value, long seed) {}
        public static void paperSea(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, double a5, float a6, int duration, int a8, float a9, long seed) {}
        public static void peliosFollower(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, Vec3 fwd, double s, float a6, float alpha) {}
        public static void peliosGlyphs(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float bbHeight, float t, float alpha, int entityId) {}
        public static void peliosRift(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a, Vec3 b, float size, float age, int life, long seed) {}
        public static void peliosPhase(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float size, float age, long seed) {}
        public static void songbirdSummon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, int a4, boolean a5, float age, long seed) {}
        public static void summerFever(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float age, int life, long seed) {}
        public static void summerGuest(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float age, int life) {}
        public static void summerMelody(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float age, long seed) {}
        public static void summerSplash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, float size, float age, long seed) {}
        public static void summerSoundwave(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, Vec3 target, float power, float age, long seed) {}
        public static void songbirdCall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, Vec3 target, int a5, float age, long seed) {}
        public static void summerLeap(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, Vec3 target, double height, float age, long seed) {}
        public static void summerMidsummer(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float age, long seed) {}
        public static void poisonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, int duration, float value, float a8, long seed) {}
        public static void poisonFang(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 end, float age, float value, boolean a7, long seed) {}
        public static void poisonMist(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, boolean a7, long seed) {}
        public static void poisonWing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, double a4, float age, int duration, float value, int targetId, long seed) {}
        public static void venomDart(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float a5, float a6) {}
        public static void acidRain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void poisonEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, long seed) {}
        public static void poisonFangStorm(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float age, int duration, float value, long seed) {}
        public static void venomJump(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float age, long seed) {}
        public static void hearingPulse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 head, float age, float value, long seed) {}
        public static void poisonImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int duration, long seed) {}
        public static void hearingMarker(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 head, float a4, float alpha) {}
        public static void reprisalStance(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 a4, float age, float bbHeight, int a7, long seed) {}
        public static void reprisalCounter(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a, Vec3 b, float age, float size, int life, long seed) {}
        public static void reprisalMark(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, float age, float size, boolean a6, long seed) {}
        public static void reprisalOdds(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 feet, Vec3 b, float age, float size, int life, boolean a8, long seed) {}
        public static void requipFlash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, float value, float a5, long seed) {}
        public static void requipWheelHalo(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 rightAxis, double radius, float age, float fade) {}
        public static void requipImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 end, float a4, long seed) {}
        public static void blumenblattField(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, double a5, float a6, int duration, long seed) {}
        public static void requipShatter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, float height, int color, float a6, int duration, long seed) {}
        public static void requipArt(Layers layers, Matrix4f matrix, Vec3 cam, int targetId, Vec3 start, Vec3 end, float a6, int duration, float value, long seed) {}
        public static void requipFormAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, int color, float a6, float a7) {}
        public static void wrathStampede(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float height, float a5, long a6) {}
        public static void wrathTakeover(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, Vec3 eyes, Vec3 r, float now, float a8) {}
        public static void lavaGeyser(Layers layers, Matrix4f world, Vec3 camPos, Vec3 pos, float a4, float a5, float size, long seed) {}
        public static void lavaGeyser(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float age, float a6, float life, int data, long seed) {}
        public static void sermonTrails(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] positions, float t, boolean shieldMode, float grow) {}
        public static void shadowDragonSlash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, Vec3 at, float value, float age, long seed) {}
        public static void shadowDragonWings(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 end, float value, float age, long seed) {}
        public static void shadowDragonCrash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, long seed) {}
        public static void shadowDragonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, int duration, float value, float a8, long seed) {}
        public static void shadowDragonFeed(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float value, float age, long seed) {}
        public static void shadowDragonMerge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float age, long seed) {}
        public static void shadowDragonCloneStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void shadowDragonGrief(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float value, float age, int duration, long seed) {}
        public static void shadowDragonFinale(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 at, float value, float age, long seed) {}
        public static void shadowDragonDodge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float a4, float a5, float value, float age, long seed) {}
        public static void shadowDragonDive(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float age, float alpha, long seed) {}
        public static void shadowDragonDriveAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bbWidth, float bbHeight, float t, float a7, int entityId) {}
        public static void shadowDragonTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] pts, float bbHeight, float t, float a6) {}
        public static void shadowTide(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float value, float a5, int duration, long seed) {}
        public static void shadowSinking(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float t, float alpha, int entityId) {}
        public static void shadowMeldVeil(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbWidth, float t, float a6, int entityId) {}
        public static void shadowBind(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float value, float extra, float a6, int duration, long seed) {}
        public static void shadowSpike(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float width, float height, float age, long seed) {}
        public static void shadowStep(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 end, float value, float extra, float age, long seed) {}
        public static void shadowRelease(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float width, float height, float age, boolean a7, long seed) {}
        public static void shadowMelt(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float width, float height, float age, boolean a7, long seed) {}
        public static void shadowDissolve(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, float width, float height, float value, float age, long seed) {}
        public static void shadowLash(Layers layers, Matrix4f world, Vec3 cam, Vec3 start, Vec3 to, float age, long seed) {}
        public static void shadowPulse(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float value, float age, long seed) {}
        public static void hundredPetalsRush(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float height, float a, long seed) {}
        public static void prominenceComet(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float height, float a, long seed) {}
        public static void ultraspeedTrail(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float height, float a, long seed) {}
        public static void moonCut(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 c, float height, float a, long seed) {}
        public static void assassinStrike(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 c, float height, float a, long seed) {}
        public static void assassinCharge(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float progress, boolean dark, float now, int entityId) {}
        public static void assassinArmed(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float now, float fade) {}
        public static void minusBreakShockwave(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 feet, float height, float a5, long a6) {}
        public static void spellGlyph(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, Vec3 a5, float time, float radius, float alpha, SpellLook look, long[] glyph) {}
        public static void spellCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 hand, float time, float progress, float a6, SpellLook look, long seed) {}
        public static void spellAwakened(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 hand, float time, float a5, float a6, long seed) {}
        public static void disintegrationCastSeal(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 facing, float time, float progress, int mode, float endAge, boolean fired, boolean firstPerson, int[] colors) {}
        public static void disintegrationTrinityLink(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float time, boolean ready, int[] colors) {}
        public static void disintegrationDissolve(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float height, float width, float progress, long seed, int[] colors) {}
        public static void disintegrationPillar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float size, float height, float a6, int life, int brand, Vec3 fireDir, Vec3[] firing, int entityId, float a12, int[] colors) {}
        public static void spellCircle(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 right, Vec3 up, float time, float a7, float progress, SpellLook look, long[] glyph, long seed) {}
        public static void spellBeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float time, float value, float alpha, SpellLook look, long seed) {}
        public static void vanityCone(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float value, float age, float duration, SpellLook look, long seed) {}
        public static void spellGeyser(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float age, float a5, double a6, SpellLook look, long seed) {}
        public static void vanityPillar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, double a4, double a5, float a6, float age, float duration, SpellLook look, long seed) {}
        public static void vanityWarning(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float value, float age, float duration, SpellLook look, long seed) {}
        public static void vanityDash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float value, float age, float duration, SpellLook look, long seed) {}
        public static void vanityStarfall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, Vec3 b, float value, float age, float duration, SpellLook look, long seed) {}
        public static void vanityOrbit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, int a4, float value, double a6, double a7, float age, float duration, SpellLook look, long seed) {}
        public static void spellBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float age, float duration, float value, SpellLook look, long seed) {}
        public static void spellConstructImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a, float age, float value, SpellLook look, long seed) {}
        public static void spellRampart(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 wallNormal, float radius, float extent, float ageF, float duration, SpellLook fxLook, long a10) {}
        public static void vanityWall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 wallNormal, float radius, float extent, float time, float ageF, float duration, SpellLook fxLook, long a11) {}
        public static void spellField(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float time, float ageF, float duration, float radius, SpellLook fxLook, long a9) {}
        public static void vanityDomain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float time, float ageF, float duration, float radius, SpellLook fxLook, long a9) {}
        public static void vanityVortex(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float time, float ageF, float duration, float radius, SpellLook fxLook, long a9) {}
        public static void spellConstruct(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 disc, Vec3 a4, float cycle, float a6, SpellLook look, int construct, long seed) {}
        public static void spellAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float a5, float time, float a7, SpellLook look, long seed, int style, boolean a11) {}
        public static void spellCloak(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float a5, float time, float a7, SpellLook look, long seed, int style) {}
        public static void spellBarrier(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float a5, float a6, float time, float a8, SpellLook look, long seed, int style) {}
        public static void spellFamiliar(Layers layers, Matrix4f matrix, Vec3 a2, Vec3 a3, float time, float a5, float a6, float a7, float a8, SpellLook look, float a10, int style) {}
        public static void vanityImbue(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, int a4, float time, float a6, SpellLook look, long seed) {}
        public static void vanityCounter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float time, float a6, SpellLook look, long seed) {}
        public static void vanityDecoy(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float time, float a6, SpellLook look, long seed) {}
        public static void spellProjectile(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float time, float a6, SpellLook look, long a8) {}
        public static void steelRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, int duration, float value, float a8, long seed) {}
        public static void steelRainSigil(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void ironDemonLogs(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float a7, float value, int targetId, long seed) {}
        public static void steelFallingSword(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int a5, long seed) {}
        public static void steelThornField(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void steelEat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, float value, long seed) {}
        public static void steelImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int duration, long seed) {}
        public static void steelSpikeFlight(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float a5, float a6) {}
        public static void steelSpike(Layers layers, Matrix4f matrix, Vec3 tip, Vec3 dir, double a4, float alpha) {}
        public static void steelGodSweep(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 end, float age, int duration, float value, int targetId, long seed) {}
        public static void steelPillar(Layers layers, Matrix4f matrix, Vec3 from, Vec3 look, Vec3 a4, float a5, float a6, Vec3 a7) {}
        public static void stellarImplode(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void stellarDetonate(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, int a4, float age, long seed) {}
        public static void stellarImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void stellarSparkle(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float a5, float value, long seed) {}
        public static void stellarRushHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, long seed) {}
        public static void stellarBlackStar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void stellarJudgement(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] ground, int[][] dipperLinks, double z, float age, int duration, int a8, float value, long seed) {}
        public static void stellarMeteorMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 end, float k, float radius, float age) {}
        public static void stellarMeteor(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float age, float value, float a7, long seed) {}
        public static void stellarRush(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 motion, float age, float bbHeight, float alpha, long seed) {}
        public static void stellarBlessing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float age, float alpha, long seed) {}
        public static void darkSmite(Layers layers, Matrix4f world, Vec3 camPos, Vec3 start, Vec3 end, float t, float a6, float a7, long seed, Firing.StormPalette pal) {}
        public static void darkLightning(Layers layers, Matrix4f world, Vec3 camPos, Vec3 start, Vec3 end, float t, float a6, float a7, long seed, Firing.StormPalette pal) {}
        public static void takeOverWisp(Layers layers, Matrix4f matrix, Vec3 view, Vec3 start, Vec3 end, float t, float value, int rgb, int primary, int accent, long seed) {}
        public static void takeOverBurst(Layers layers, Matrix4f matrix, Vec3 view, Vec3 feet, float h, float t, int rgb, int primary, int accent, boolean a9, long seed) {}
        public static void takeOverRevert(Layers layers, Matrix4f matrix, Vec3 view, Vec3 feet, float h, float t, int rgb, int primary) {}
        public static void takeOverEvilExplosion(Layers layers, Matrix4f matrix, Vec3 view, Vec3 feet, float value, float t, int primary, int accent, long seed) {}
        public static void takeOverBlast(Layers layers, Matrix4f matrix, Vec3 view, Vec3 feet, float value, float t, long seed) {}
        public static void takeOverBlink(Layers layers, Matrix4f matrix, Vec3 view, Vec3 start, Vec3 end, float t, int accent) {}
        public static void takeOverBreath(Layers layers, Matrix4f matrix, Vec3 view, Vec3 start, Vec3 end, float t, int a6) {}
        public static void timeTempoField(Layers layers, Matrix4f world, Vec3 view, Vec3 start, float value, float a5, int duration, long seed) {}
        public static void timeAccelerate(Layers layers, Matrix4f world, Vec3 view, java.util.List<Vec3> trail, float bbHeight, float a5, float life, long seed) {}
        public static void timeEchoAura(Layers layers, Matrix4f world, Vec3 view, Vec3 a3, float bbHeight, float a5, float life, long seed) {}
        public static void timeChronoLock(Layers layers, Matrix4f world, Vec3 view, Vec3 feet, float w, float h, float a6, float life, long seed) {}
        public static void timeEntropy(Layers layers, Matrix4f world, Vec3 view, Vec3 a3, float bbWidth, float bbHeight, float a6, float life, long seed) {}
        public static void timeStoppedWorld(Layers layers, Matrix4f world, Vec3 view, Vec3 at, float value, float a5, float life, long seed) {}
        public static void timeRewind(Layers layers, Matrix4f world, Vec3 view, java.util.List<Vec3> path, float value, float t, long seed) {}
        public static void timeEchoHit(Layers layers, Matrix4f world, Vec3 view, Vec3 feet, float a4, float a5, float t, long seed) {}
        public static void timeCastFlourish(Layers layers, Matrix4f world, Vec3 view, Vec3 at, float a4, float t, long seed) {}
        public static void timeFrozenMark(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float bbWidth, float bbHeight, float a6, long a7) {}
        public static void timeResumeRipple(Layers layers, Matrix4f world, Vec3 cam, Vec3 feet, float width, float height, float age, long seed) {}
        public static void trillionDarkField(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float age, float shown, int orbs, long seed) {}
        public static float trillionDarkLife(int orbs, int a1, int flight) { return 0f; }
        public static void trillionDarkBarrage(Layers layers, Matrix4f world, Vec3 camPos, Vec3 ownerPos, Vec3 aim, float age, int orbs, int a7, int flight, long seed) {}
        public static void triskelionSigil(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float size, float age, int life, float a7, long seed) {}
        public static void triskelionBenediction(Layers layers, Matrix4f world, Vec3 camPos, Vec3 from, Vec3 heart, float bbHeight, float age, int life, float a8, long seed) {}
        public static void triskelionPurification(Layers layers, Matrix4f world, Vec3 camPos, Vec3 anchor, Vec3 end, float age, float a6, float power, long seed) {}
        public static void triskelionSanctuary(Layers layers, Matrix4f world, Vec3 camPos, Vec3 anchor, float size, float age, int life, long seed) {}
        public static void triskelionMercyShell(Layers layers, Matrix4f world, Vec3 camPos, Vec3 center, float size, float age, int life, long seed) {}
        public static void triskelionForesight(Layers layers, Matrix4f world, Vec3 camPos, Vec3 anchor, Vec3 end, float size, float age, long seed) {}
        public static void triskelionEyeMark(Layers layers, Matrix4f world, Vec3 camPos, Vec3 head, float scale, boolean a5, float age, float alpha) {}
        public static void triskelionBloom(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float size, boolean a5, float age, long seed) {}
        public static void shaderSky(Layers layers, Matrix4f matrix, double size, int topRgb, int bottomRgb, int starRgb, int stars, long seed) {}
        public static void whiteDragonRoar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, int duration, long seed) {}
        public static void whiteDragonClaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void whiteDragonBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 dir, float age, int duration, float value, float a8, long seed) {}
        public static void whiteDragonNova(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void whiteDragonHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void whiteDragonRay(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 eye, Vec3 look, float age, long seed) {}
        public static void whiteDragonFeed(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float value, float age, long seed) {}
        public static void whiteDragonLance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 head, Vec3 vel, float t, long seed) {}
        public static void whiteDragonMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float bbWidth, float bbHeight, float t, float life, long seed) {}
        public static void whiteDragonTether(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 at, float t, float life, boolean a7) {}
        public static void whiteDragonDriveAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float t, float a7, int entityId) {}
        public static void windCut(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, Vec3 d, float since, float a6, long seed) {}
        /**
         * Returns the duration with a floor of one, so a zero or negative duration still gives a
         * life of 1; a duration of 15 stays 15.
         */
        public static int woodLanceLife(int duration, float value) { return Math.max(1, duration); }
        /**
         * Rounds hold to the nearest whole number with a floor of one. A hold of 0.4 rounds to 0
         * and is raised to 1, and 2.5 rounds half up to 3.
         */
        public static int woodForestLife(float hold) { return Math.max(1, Math.round(hold)); }
        public static void woodBind(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 anchor, float a4, float a5, float age, float hold, long seed) {}
        public static void woodDragon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 anchor, float a5, float a6, float age, float value, float hold, float a10, long seed) {}
        public static void woodRootLance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, int duration, float value, float age, long seed) {}
        public static void woodForest(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float hold, long seed) {}
        public static void woodLash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 aim, float age, long seed) {}
        public static void worldTree(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float hold, long seed) {}
        public static void woodCollapse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float a4, float age, float value, long seed) {}
        public static void worldTreeLatch(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 aim, float age, long seed) {}
        public static void worldTreeFeed(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 aim, float age, long seed) {}
        public static void worldTreeBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void woodStomp(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void woodPunch(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void woodTitan(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float a4, float age, float a6, float a7, float a8, boolean a9, float a10, float a11, long seed) {}
        public static void zinthosGrasp(Layers layers, Matrix4f world, Vec3 cam, Vec3 center, double a4, double a5, float t, float a7) {}
        public static void zinthosBlock(Layers layers, Matrix4f world, Vec3 cam, Vec3 at, int color, float t, float a6) {}
        public static void zinthosDome(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float size, float t, float alpha) {}
        public static void zinthosWall(Layers layers, Matrix4f world, Vec3 cam, Vec3 from, Vec3 look, float size, float t, float alpha) {}
        public static void zinthosRage(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, Vec3 a5, float a6, float t, float a8, boolean a9) {}
        public static void zinthosMeditate(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float t, float a5) {}
        public static void zinthosRavenFlight(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 end, float age, int life, float size, int extra, long seed) {}
        public static void zinthosReturn(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, Vec3 b, float age, int life, float size) {}
        public static void zinthosBurst(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, int color, long seed) {}
        public static void zinthosPool(Layers layers, Matrix4f world, Vec3 cam, Vec3 a, float size, float age, int life, long seed) {}
        public static void albionBlast(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 crystalCenter, float a4, float blastRadius, boolean fireball, long seed) {}
        public static void cosmeticWings(Layers layers, Matrix4f m, float t, int a3, int style, float spread, float a6, boolean emissive, int col, long seed) {}
        public static void cosmeticHipWings(Layers layers, Matrix4f m, float t, int style, float spread, boolean emissive, int col, long seed) {}
        public static void cosmeticAntlers(Layers layers, Matrix4f m, int col, float bright) {}
        public static void astrolabeRing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float a5, float a6, int index, float a8, float t, float bright, float a11) {}
        public static void baruja(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 offset, Vec3 forward, float t, float height, Firing.BarujaPose p, float a8, long seed) {}
        public static void barujaEmerge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float a5, float a6, long seed) {}
        public static Vec3 barujaMouth(Vec3 offset, Vec3 forward, float t, float height, Firing.BarujaPose p) { return Vec3.ZERO; }
        public static void barujaCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 ringAxis, float t, float a6, float a7, long seed) {}
        public static void barujaImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float sinceImpact, float impactSize, long seed) {}
        public static void barujaRitual(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3[] hearts, float a5, float a6, float a7, float a8, float a9, int entityId) {}
        public static void basquiasSpear(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 grip, Vec3 dir, Vec3 bladePlane, float scale, float age, float alpha, float a9) {}
        public static Vec3 basquiasRingCenter(Vec3 grip, Vec3 dir, float scale) { return Vec3.ZERO; }
        public static void basquiasBeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, Vec3 a4, float age, int beamDuration, float width, float flow, long seed) {}
        public static void basquiasTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] a3, float a4, float alpha) {}
        public static void basquiasGuardian(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float age, float scale, int state, float since, float alpha, long seed) {}
        public static void chastiefolHealthBar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float health, float alpha) {}
        public static void basquiasMoonRose(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float age, float scale, float grow, float bloom, float alpha, long seed) {}
        public static Vec3 basquiasRoseCore(Vec3 a0, Vec3 dir, float age, float scale, float grow) { return Vec3.ZERO; }
        public static void basquiasDrop(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 core, Vec3 target, float dropPhase, float alpha, long a7) {}
        public static void basquiasDeathThorn(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3[] tips, Vec3[] elbows, Vec3[] strikes, boolean[] connected, float age, float a9, float a10, float a11, float scale, float alpha, long seed) {}
        public static void basquiasMorph(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 burstAt, float age, float burstSize, float a6, long seed) {}
        public static void siegeRamImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 tip, Vec3 forward, float age, float a6, int a7, long strike) {}
        public static void cathPalug(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, Vec3 facing, float age, float bodyHeight, Firing.CathPose pose, float alpha, long seed) {}
        public static Vec3 cathMouth(Vec3 a0, Vec3 facing, float age, float bodyHeight, Firing.CathPose pose) { return Vec3.ZERO; }
        public static void chaosBurst(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float a4, float a5, long seed) {}
        public static void chaosOrb(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 pos, Vec3 a4, float age, double a6, float a7) {}
        public static Vec3 cathFacing(Vec3 a0, Vec3 facing, float age, float bodyHeight, Firing.CathPose pose) { return Vec3.ZERO; }
        public static void cathDevour(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 mouth, Vec3 gape, float ageA, float swallow, float devourRange, long seed) {}
        public static void chaosPillar(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float a4, float a5, float riftRadius, long a7) {}
        public static void chaosStarfall(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 at, float t, float age, double a6, float a7, long a8) {}
        public static void chaosNova(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, Vec3 ground, float ageA, float a6, float novaRadius, long seed) {}
        public static void chaosDragon(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3[] spine, Vec3[] b, Vec3 headDir, float t, double scale, Firing.ChaosDragonPose pose0, float alpha, long seed) {}
        public static void wingedBreath(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 jawTip, Vec3 a4, float a5, float a6, float a7, int a8, long seed) {}
        public static void wingedGust(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 origin, Vec3 out, float gAge, float a6, float a7, boolean a8, int a9, long a10) {}
        public static void wingedImpact(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 at, float ringAge, float radius, int a6, long seed) {}
        public static void chaosEruption(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 at, float ringAge, float a5, float radius, float light, long seed) {}
        public static void wingedSweep(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, double len, double a5, double sweepRad, float grow, int a8) {}
        public static void wingedRoar(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 jawTip, Vec3 headDir, Vec3 anchor, float local, float life, float radius, int a9, long seed) {}
        public static void chaosGravityWell(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float a4, float a5, float a6) {}
        public static void chaosShroudBurst(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float local, float a5, float radius, long seed) {}
        public static void chaosDomain(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float age, int life, float radius, long seed) {}
        public static void chaosRewrite(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float age, float a5, float radius, long seed) {}
        public static void chastiefolPillow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, float a6, float a7, float a8, float alpha, long seed) {}
        public static void chastiefolSpear(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, Vec3 plane, float scale, float age, float alpha, float a9) {}
        public static void chastiefolTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] a3, float a4, float alpha) {}
        public static void chastiefolBuzz(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 impact, Vec3 f, float since, float impR, float alpha, long a8) {}
        public static void chastiefolClaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, Vec3 plane, float scale, float age, float jaw, float alpha, float a10, long seed) {}
        public static void chastiefolPetrify(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float since, float tR, float alpha, long seed) {}
        public static void chastiefolGuardian(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, float scale, float phase, int arm, float grip, float alpha, float a11, long seed) {}
        public static void chastiefolSunflower(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, float scale, float bloom, float dilate, float ancient, float alpha, long seed) {}
        public static Vec3 chastiefolSunflowerCore(Vec3 a0, Vec3 f, float age, float scale, float bloom) { return Vec3.ZERO; }
        public static void chastiefolSunbeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 a4, float a5, float a6, float alpha, long a8) {}
        public static void chastiefolIncrease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, int count, float scale, float flow, float alpha, long seed) {}
        public static void chastiefolFightFire(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 spawn, Vec3[] slots, Vec3[] impacts, int[] delays, float age, float scale, float alpha, long seed, float a11, float a12, float a13, float a14) {}
        public static void chastiefolLuminosity(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float scale, float alpha, long seed) {}
        public static void chastiefolPollenGarden(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float scale, float bloom, float peel, float alpha, long seed) {}
        public static void chastiefolCrossBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 lesion, Vec3 f, float since, float a6, float alpha, long seed) {}
        public static void chastiefolTrueSpear(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, Vec3 a5, float scale, float age, float alpha, float gather) {}
        public static void chastiefolTrueTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] a3, float a4, float alpha) {}
        public static void chastiefolBeeStrike(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 impact, Vec3 rakeDir, float ramp, float scale, float tR, float alpha, long a9) {}
        public static void chastiefolTempest(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 column, float age, float scale, float riseFade, double seaLevel, float alpha, long seed) {}
        public static void chastiefolJudgement(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float age, float scale, float flow, int count, int a9, int a10, int a11, float alpha, long seed) {}
        public static void chastiefolTrueGuardian(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, float scale, float punchIn, int arm, float dive, float alpha, float a11, long seed) {}
        public static void chastiefolTrueSunflower(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 f, float age, float scale, float bloom, float dilate, float charge, float aim, float flash, float alpha, long seed) {}
        public static Vec3 chastiefolTrueSunflowerMouth(Vec3 a0, Vec3 f, float age, float scale, float bloom, float aim) { return Vec3.ZERO; }
        public static void chastiefolSeedStorm(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 a4, Vec3[] targets, int[] starts, Vec3[] mids, float toss, float a9, double a10, float a11, float alpha) {}
        public static void chastiefolKunaiVolley(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] shooterLocal, Vec3[] dirs, double[] stops, float flight, float flow, float scale, float alpha) {}
        public static void chastiefolKunaiArmy(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] ground, float[] planted, Vec3 gaze, float age, double a7, float alpha) {}
        public static void chastiefolMorph(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 burst, float age, float burstScale, float a6, long seed) {}
        public static void soulRiver(Layers layers, Matrix4f matrix, Vec3 c, Vec3 a3, float riverRadius, float riverHalf, float t, int flow, float a8, float a9, float bright) {}
        public static Vec3 cinderFerrymanHook(Vec3 a0, Vec3 facing, float t, float a3, Firing.FerrymanPose pose) { return Vec3.ZERO; }
        public static void ferrymanChain(Layers layers, Matrix4f matrix, Vec3 c, Vec3 hook, Vec3 aim, float a5, boolean a6, float t, float bright) {}
        public static void flyingSlash(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 facing, float t, float travel, int life, float a8, float radius, float a10, float a11, float a12, int a13, int a14) {}
        public static void condensedBeadBurst(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, float since, float a5, float a6, float a7, long seed) {}
        public static void condensedBead(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 velocity, float age, float a6, float a7, float a8, long seed) {}
        public static void coreflame(Layers layers, Matrix4f matrix, Vec3 a2, int a3, int a4, float t, double glow) {}
        public static void crescentRoseShot(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 reach, float age, int entityId, int tint) {}
        public static void petalStreak(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 reach, float age, int entityId) {}
        public static void crescentRosePetals(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, float age, float a5, int entityId) {}
        public static void darrenheartSpearItem(Layers layers, Matrix4f matrix, Vec3 a2, Vec3 axis, Vec3 side, double len, float t, float amb) {}
        public static void darrenheartSunflower(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float particlesTime, float scale, float windUp, float flowering, float holding, float alpha, long seed) {}
        public static Vec3 darrenheartSunflowerCore(Vec3 a0, Vec3 dir, float particlesTime, float scale, float windUp) { return Vec3.ZERO; }
        public static void darrenheartSunVolley(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 core, Vec3[] pending, float sinceAction, float a6, float a7, float a8, float alpha, long volleySeed) {}
        public static void darrenheartGuardian(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 rest, Vec3 heading, float particlesTime, float formScale, int phase, float sinceAction, float a9, int strikeInterval, float alpha, long seed) {}
        public static void darrenheartIncrease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float particlesTime, int count, float scale, float flow, float alpha, long seed) {}
        public static void darrenheartSpear(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 shaft, Vec3 shaftDir, Vec3 right, float scale, double a7, float particlesTime, float alpha, float a10) {}
        public static void darrenheartLodge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, float sinceAction, float a6, float alpha, long seed) {}
        public static void darrenheartTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] a3, float a4, float alpha) {}
        public static void darrenheartKillerFairy(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 torso, Vec3 dir, int state, float sinceAction, float a7, float a8, Vec3 a9, float particlesTime, float alpha, long a12) {}
        public static void darrenheartMorph(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 burstCenter, float particlesTime, float burstSize, float a6, long seed) {}
        public static void abyssCore(Layers layers, Matrix4f matrix, Vec3 c, Vec3 palm, float gt, float a5, float charge, float form, boolean a8, long a9) {}
        public static void ballistaImpact(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, float a4, long seed) {}
        public static void ballistaTrail(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 velocity, float gt, long seed) {}
        public static void mortarBlast(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, float a4, float radius, long seed) {}
        public static void mortarShell(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 velocity, float gt, long seed) {}
        public static void arcaneBurst(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, float a4, float burst, int color, long seed) {}
        public static void arcaneShot(Layers layers, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 velocity, float gt, float size, int color, long seed) {}
        public static void hendricksonAwakening(Layers layers, Matrix4f matrix, Vec3 eye, Vec3 a3, float a4, float a5, float a6, boolean failed, int entityId) {}
        public static void demonHeart(Layers out, Matrix4f m, Vec3 eye, Vec3 center, float t, float size, float yaw, float alpha, int id) {}
        public static void dragoWardenRitual(Layers out, Matrix4f m, Vec3 eye, Vec3 center, Vec3[] offerings, int[] kinds, float age, float riseTicks, float summonTicks, float life, int id) {}
        public static void dragoWardenOffering(Layers out, Matrix4f m, Vec3 cam, Vec3 center, Vec3 bell, float time, int kind) {}
        public static void demonHeartTether(Layers layers, Matrix4f matrix, Vec3 eye, Vec3 center, Vec3 end, float t, float a6) {}
        public static void derieriShadowArm(Layers layers, Matrix4f matrix, float a2, float a3, float brightness, float fade) {}
        public static void golemAssemble(Layers layers, Matrix4f m, Vec3 cam, Vec3 a3, float entityHeight, float assembleT, int bodyRgb, int rune, long locSeed) {}
        public static void golemDormant(Layers layers, Matrix4f m, Vec3 cam, Vec3 lanternCenter, float time, int rune, long locSeed) {}
        public static void golemCrystalPulse(Layers layers, Matrix4f m, Vec3 cam, Vec3 a3, Vec3 lanternCenter, float pulse, float a6, int accentRgb, long a8) {}
        public static void golemCommandFlash(Layers layers, Matrix4f m, Vec3 cam, Vec3 lanternCenter, float command, float a5, int rune) {}
        public static void dollPossess(Layers layers, Matrix4f m, Vec3 cam, Vec3 lanternCenter, float entityHeight, float possess, int accentRgb, long locSeed) {}
        public static void dollDash(Layers layers, Matrix4f m, Vec3 cam, Vec3 a3, Vec3 trail, float entityHeight, float dash, int accentRgb, long a8) {}
        public static void dragoWarden(Layers out, Matrix4f a1, Matrix4f a2, Vec3 eye, Vec3 fxOffset, Vec3 heading, float stageTime, float bbH, Firing.DragoPose pose, float deathAlpha, long seed) {}
        public static void dragoWardenEmerge(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, float ac, float a5, float a6, long seed) {}
        public static void dragoWardenSlam(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, float a4, float slamRadius, long seed) {}
        public static void acnologiaHegemony(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, float stageTime, float power, float a6, long seed) {}
        public static void dragoWardenDarkness(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, float a4, float darknessRadius, long seed) {}
        public static void dragoWardenDash(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, Vec3 heading, float ac, float bbH, long seed) {}
        public static Vec3 dragoWardenMouth(Vec3 fxOffset, Vec3 heading, float stageTime, float bbH, Firing.DragoPose pose) { return Vec3.ZERO; }
        public static void dragoWardenSonic(Layers out, Matrix4f matrix, Vec3 eye, Vec3 muzzle, Vec3 beamEnd, float aget, float width, float a7, long seed) {}
        public static void dragoWardenTimeStop(Layers out, Matrix4f matrix, Vec3 eye, Vec3 a3, float aget, int a5, float timeStopRadius, long seed) {}
        public static void drole(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 body, float time, float height, Firing.DrolePose pose0, float dying, long seed) {}
        public static void droleEarthAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float height, int stacks, int a6, float time, float dying, long seed) {}
        public static void droleQuake(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float a5, float slamReach, boolean a7, long seed) {}
        public static void droleSpikes(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float a5, float a6, float hungry, long seed) {}
        public static void drolePatience(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 bandAt, float punishAge, float a5, long seed) {}
        public static void droleHand(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 spot, Vec3 a4, float up, float aperture, float time, double a8, float hungry, long a10) {}
        public static float prideBlink(int i, float t, float shut) { return 0f; }
        public static void prideEgoEyes(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 look, java.util.List<Firing.EgoEye> eyes, float alpha, float light) {}
        public static void endShock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, int data) {}
        public static void endNova(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, int data, long seed) {}
        public static void chorusPod(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float a5, float r, float f) {}
        public static void chorusLine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, float a7, float dur, float bright, long seed) {}
        public static void graftBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, float dur, int data, long seed) {}
        public static void lashStrip(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float dur) {}
        public static void slamWave(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, float dur, int data) {}
        public static void vaultBeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float a8) {}
        public static void tumblerBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, int data, float age, float a7, float dur, float bright, long seed) {}
        public static void lungeLine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float dur) {}
        public static void starLine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float dur, long seed) {}
        public static void erasedFloor(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 a4, Vec3 rel, float r, float age, int data, float dur) {}
        public static void fallingStar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, int data, float dur, long seed) {}
        public static void rollPath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float dur) {}
        public static void alidadeSweep(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, double x, double y, double z, float r, float age, int data, float a10) {}
        public static void unmakingCut(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 rel, float r, float age, int data, float dur) {}
        public static void voidLance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, int data, float dur, long seed) {}
        public static void voidRescue(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float r, float age, float dur) {}
        public static void fraudrin(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, Vec3 forward, float time, float height, Firing.FraudrinPose p, float alpha, long seed) {}
        public static void fraudrinSpike(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 from, Vec3 to, float grow, double a6, float bright) {}
        public static void fraudrinBlast(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, float a4, float a5, float blastRadius, long seed) {}
        public static void fraudrinAmnesia(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 head, float punish, float a5, long seed) {}
        public static void galand(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 facing, float age, float h, Firing.GalandPose pose2, float alpha, long seed) {}
        public static void galandTruth(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float a5, float truthRadius, long seed) {}
        public static void galandStoneDust(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float h, float aa, long seed) {}
        /** The halberd's grip, spear point and axe blade's tip (the blade just below the point). */
        public static Vec3[] galandHalberd(Vec3 origin, Vec3 facing, float swing, float height, Firing.GalandPose pose) { Vec3 grip = origin.add(0, height * 0.55, 0), point = grip.add(facing.normalize().scale(height * 0.9)); return new Vec3[]{grip, point, point.add(0, -height * 0.1, 0)}; }
        public static void galandTrail(Layers lay, Matrix4f matrix, Vec3 cam, Vec3[] a3, Vec3[] a4, float decay, float over) {}
        public static float gatewardenSpin(float sweep) { return 0f; }
        public static void gatewarden(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 swordForward, float age, float height, boolean horse, Firing.GatewardenPose vp, float alpha, long seed) {}
        public static void gatewardenSwing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float age, float height, int a7, float swing, float a9, long seed) {}
        public static void gehennaPhylactery(Layers layers, Matrix4f matrix, Vec3 cameraRelative, Vec3 center, float age, float a5, float healthShare, float a7, float destroyedAge, float brightness, int entityId) {}
        public static void hellfireBurst(Layers layers, Matrix4f matrix, Vec3 cameraRel, Vec3 center, float blast, float a5, float a6, float a7, long seed) {}
        public static void hellfireTrail(Layers layers, Matrix4f matrix, Vec3 cameraRel, Vec3[] local, float a4, float trailAlpha, long seed) {}
        public static void golemOverchargeBurst(Layers l, Matrix4f m, Vec3 cam, Vec3 a3, Vec3 chest, float mid, float burst, int glowRgb, long seed) {}
        public static void golemStall(Layers l, Matrix4f m, Vec3 cam, Vec3 chest, float mid, float ticks, long seed) {}
        public static void golemRebuild(Layers l, Matrix4f m, Vec3 cam, Vec3 a3, float mid, float repair, int bodyRgb, int glowRgb, long seed) {}
        public static void gravityCore(Layers v, Matrix4f matrix, Vec3 cam, Vec3 origin, float t, float a5, float charge, float grown, int entityId) {}
        public static void gravityCollapse(Layers v, Matrix4f matrix, Vec3 cam, Vec3 a3, float linger, int fieldTicks, int collapseTicks, float a7, float radius, float coreR, int entityId) {}
        public static void gravityWell(Layers v, Matrix4f matrix, Vec3 cam, Vec3 a3, double a4, float age, float a6, int life, float radius, int entityId) {}
        public static void grayroad(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 a3, Vec3 forward, float time, float bodyScale, Firing.GrayroadPose form, float alpha, long seed) {}
        public static void grayroadBranches(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3[][] paths, float fangSpread, float time, float bodyScale, float influence, float alpha, long seed) {}
        public static void grayroadWhip(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 from, Vec3 hook, float actionAge, float a6, float a7, float time, float bodyScale, float influence, float alpha, int i) {}
        public static void grayroadCurse(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 from, Vec3 at, float a5, float a6, float time, float influence, long a9) {}
        public static void grayroadBurst(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 a3, float a4, float a5, float a6, long seed) {}
        public static void grayroadShift(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 a3, float a4, float time, long seed) {}
        public static void grayroadPacifism(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 p, Vec3 a4, float punishAge, float a6, long seed) {}
        public static void grayroadEgg(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 meltOffset, Vec3 a4, float time, float height, float a7, float influence, float alpha, long seed) {}
        public static void grayroadSpawn(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 meltOffset, Vec3 a4, float time, float height, Firing.GrayroadSpawnPose form, float alpha, long seed) {}
        public static void greyDemon(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 facing, float time, float bbH, Firing.DemonPose pose2, float poseA, long seed) {}
        public static void greyDemonConjure(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float time, float snowOut, float a6, long seed) {}
        public static Vec3 greyDemonChest(Vec3 a0, Vec3 facing, float time, float bbH, Firing.DemonPose pose2) { return Vec3.ZERO; }
        public static void greyDemonGather(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 chest, float time, float nebOut, float a6, long seed) {}
        public static Vec3 greyDemonMouth(Vec3 a0, Vec3 facing, float time, float bbH, Firing.DemonPose pose2) { return Vec3.ZERO; }
        public static void darkSnow(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3[] snow, float age, float a5) {}
        public static void darkNebula(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float age, int life, float radius, float a7, long seed) {}
        public static void empressSilkShot(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 a4, float a5, float r, long seed) {}
        public static void empressDust(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, float life, long seed) {}
        public static void broodSac(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 bTo, float age, float life, float lit, long seed) {}
        public static void silkBurst(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float age, float r, long seed) {}
        public static void grandmawBreach(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float age, float r, int a6, float lit, long seed) {}
        public static void grandmawWhirlpool(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, float life, int a7, long seed) {}
        public static void grandmawTremor(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, float a6, int a7, float lit, long seed) {}
        public static void garrowSpikes(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, int a5, float age, float a7, float life, boolean a9, float lit, long seed) {}
        public static void garrowDevour(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 a4, float age, float life, long seed) {}
        public static void garrowHowl(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 bTo, float age, float r) {}
        public static void dukeLance(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, float a6, int data, float lit, long seed) {}
        public static void dukeWave(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, float life, int data) {}
        public static void dukeShellBreak(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float age, float r, float lit, long seed) {}
        public static void hellGate(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 bTo, float r, float age, float life, float lit, long seed) {}
        public static void dukeNameTaken(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 a4, float age, float life) {}
        public static void dukeShift(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, float r, float age, int data) {}
        public static void evilHound(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 rootCam, Vec3 move, float age, float size, float rear, float run, float jaw, float alpha, float dissolve, int entityId) {}
        public static void evilHoundSummon(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 ringCam, float age, float a5, float summon) {}
        public static void hellMothEmpress(Layers layers, Matrix4f matrix, Vec3 camRel, Vec3 a3, Vec3 facing, float time, float a6, Firing.MothEmpressPose pose3, float poseA, long seed) {}
        public static void hendrickson(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 bodyDir, float age, float h, Firing.HendricksonPose posed, float dissolve, long seed) {}
        public static Vec3 hendricksonHand(Vec3 a0, Vec3 bodyDir, float age, float h, Firing.HendricksonPose posed) { return Vec3.ZERO; }
        public static void hendricksonDeadEndCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 hand, float actionAge, float a5, float a6, long seed) {}
        public static void herrittBowItem(Layers layers, Matrix4f matrix, Vec3 rest, Vec3 a3, Vec3 a4, double len, float time, float pull, float strength) {}
        public static Vec3 iceMoldDragon(Layers layers, Matrix4f mat, Vec3 cam, Firing.IceMoldDragonPose poseFrame, int entityId) { return Vec3.ZERO; }
        public static void ignatiaSweepMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 aim, float a5, float a6) {}
        public static void elderLich(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float t, float height, Firing.LichPose p, Firing.NecroTint a8, float alpha, long seed) {}
        public static Vec3 elderLichStaffTip(Vec3 a0, Vec3 forward, float t, float height, Firing.LichPose p) { return Vec3.ZERO; }
        public static void gehennaTint(int a0) {}
        public static void gehennaSkull(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, float t, double a6, float a7, float a8, float a9) {}
        public static void gehennaBlast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mark, float a4, float a5, long seed) {}
        public static Vec3 elderLichHeart(Vec3 a0, Vec3 forward, float t, float height, Firing.LichPose p) { return Vec3.ZERO; }
        public static void gehennaCurse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mark, Vec3 heart, Vec3[] a5, float age, float a7, float a8, long seed) {}
        public static void gehennaRaise(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float a5, long a6) {}
        public static void ashenPaladinSwing(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float t, float height, int a7, float combo, float rage) {}
        public static void ashDragonHead(Layers layers, Matrix4f matrix, Vec3 anchor, Vec3 chest, Vec3 eye, float time, float a6, float a7, float a8, float breath, float settle, long seed) {}
        public static void lichOfGehenna(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 bodyOffset, Vec3 forward, float time, float h, Firing.LichPose lichPose, float fade, long seed) {}
        public static Vec3 lichHeart(Vec3 bodyOffset, Vec3 forward, float time, float h, Firing.LichPose lichPose) { return Vec3.ZERO; }
        public static Vec3 lichStaffTip(Vec3 bodyOffset, Vec3 forward, float time, float h, Firing.LichPose lichPose) { return Vec3.ZERO; }
        public static void gehennaEmerge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 ground, float age, float a5, long seed) {}
        public static void gehennaDrain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mark, Vec3 tip, float time, float length, long seed) {}
        public static void gehennaPillar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float a5, float pillarRadius, long a7) {}
        public static void gehennaKnell(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 ground, float age, float a6, float knellRadius, long seed) {}
        public static void blackVines(Layers layers, Matrix4f matrix, Vec3 camOff, Vec3[] coreLocal, Vec3 heartLocal, float time, float vineGrow, float a7, int entityId) {}
        public static void abyssFlower(Layers layers, Matrix4f matrix, Vec3 camOff, Vec3 heartLocal, Vec3 forward, float time, float flowerGrow, float a7, int entityId) {}
        public static void limitEndDetonation(Layers layers, Matrix4f matrix, Vec3 camOff, Vec3[] coreLocal, Vec3 heartLocal, float detonationAge, float scale, int entityId) {}
        public static void abbotSpin(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 a3, Vec3 forward, float a5, float doom) {}
        public static void abbotKeyLink(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 a3, Vec3 wheel, float dial, float time) {}
        public static void moltenPlatform(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, float width, float height, int skin, float warn, float t, float bright, int entityId) {}
        public static void boneCantorTether(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 palm, Vec3 a4, float t, float tether) {}
        public static int dukeLineage(int lineage, float a1) { return 0; }
        public static void mortarMuzzle(Layers l, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 barrel, float firedAge, long seed) {}
        public static void arcaneCannonCore(Layers l, Matrix4f mat, Vec3 eye, Vec3 a3, float time, int acCol, boolean armed, int crew, float firedAge, long seed) {}
        public static void spiritLantern(Layers l, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 a4, float time, float radius, float uncAge, long seed) {}
        public static void manaDisruptor(Layers l, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 a4, float time, float radius, boolean powered, int jammed, float jamAge, long seed) {}
        public static void warhornCall(Layers l, Matrix4f mat, Vec3 eye, Vec3 a3, Vec3 faceDir, float rungAge) {}
        public static void soulWisp(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float a5, float radius, float time) {}
        public static void ferrymanWake(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float z, double x, float age, float life, long seed) {}
        public static void soulTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float radius, float age, float life, long seed) {}
        public static void myceliumSpikes(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float radius, float age, float a7, float life, float brightness, long seed) {}
        public static void sporePod(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, int data, float age, float life, float radius, float brightness, long seed) {}
        public static void sporeBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float age, float life, long seed) {}
        public static void sporeFog(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float time, float f, long seed) {}
        public static void netherShock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float age, int data) {}
        public static void magmaOrb(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float a5, float radius, float time) {}
        public static void moltenRay(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float radius, float age, int data, float a8) {}
        public static void netherNova(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float age, int data, long seed) {}
        public static void lavaWave(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, float age, float life) {}
        public static void mantraCracks(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float radius, int data, float age, float a7, float life, float brightness, long seed) {}
        public static void lavaFlood(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 toRel, float radius, float age, int data, float life, float time, long seed) {}
        public static void piercingBlood(Layers l, Matrix4f matrix, Vec3 eye, Vec3 start, Vec3 end, float a5, float a6, int entityId) {}
        public static void plantGolemPart(Layers delta, Matrix4f matrix, int i, boolean slimArms, float time, float brightness, float a6, long seed) {}
        public static void disasterPromotion(Layers delta, Matrix4f matrix, Vec3 cam, Vec3 a3, float height, float width, float a6, float a7, int levels, float a9, int entityId) {}
        public static void forgeWyrm(Layers delta, Matrix4f matrix, Vec3 cam, Vec3[] spine, Vec3 aim, float ticks, double s, Firing.WyrmPose pose, float alpha, long seed) {}
        public static Vec3 forgeWyrmMouth(Vec3 a0, Vec3 aim, double s) { return Vec3.ZERO; }
        public static void forgeWyrmWake(Layers delta, Matrix4f matrix, Vec3 cam, Vec3 a3, float ticks, float strength, float heat, long seed) {}
        public static void redDemon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float time, float height, Firing.DemonPose posePack, float alpha, long seed) {}
        public static Vec3 redDemonMouth(Vec3 a0, Vec3 forward, float time, float height, Firing.DemonPose posePack) { return Vec3.ZERO; }
        public static void redDemonInhale(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 mouth, Vec3 aim, float time, float a6, float a7, long seed) {}
        public static void redDemonClaws(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, Vec3 right, float a6, float a7, int a8) {}
        public static void redDemonQuake(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float since, float a5, long seed) {}
        public static void sapperBlast(Layers layers, Matrix4f atPose, Vec3 cam, Vec3 a3, Vec3 n, float a5, float a6, long seed) {}
        public static void sapperFuse(Layers layers, Matrix4f atPose, Vec3 cam, Vec3 a3, float t, float urgency, long seed) {}
        public static void shadowCloneRim(Layers layers, Matrix4f matrix, Vec3 a2, Vec3 a3, float a4, float alpha) {}
        public static void siegeCircle(Layers layers, Matrix4f m, Vec3 cam, Vec3 a3, float t, float a5, float charge, int casters, float cooldownFraction, long seed) {}
        public static void siegeCircleBeam(Layers layers, Matrix4f m, Vec3 cam, Vec3 beamFrom, Vec3 beamTo, float beam, float a6, float a7, boolean atDome, long a9) {}
        public static Vec3 slimAlbionMouth(Vec3 a0, Vec3 forward, float age, float bbH, Firing.SlimPose pose) { return Vec3.ZERO; }
        public static void sporekingSlash(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 forward, float a5, float slash, float a7) {}
        public static void explosionClayCharge(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 anchor, Vec3 normal, float a5, float a6, float a7, int entityId) {}
        public static void trebuchetImpact(Layers layers, Matrix4f pm, Vec3 camOffset, Vec3 a3, float a4, float padScale, boolean fire, boolean absorbed, long seed) {}
        public static void trebuchetTrail(Layers layers, Matrix4f pm, Vec3 camOffset, Vec3 a3, Vec3 deltaMovement, float age, boolean fire, long seed) {}
        public static void tuskNail(Layers layers, Matrix4f matrix, Vec3 camOffset, Vec3 a3, Vec3 v, float age, float a6, boolean hollow, boolean wormhole, float a9) {}
        public static void tuskActTwo(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, Vec3 fwd, float vis, float height, float fire, int arm, float alpha) {}
        public static void tuskActOne(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, Vec3 fwd, float vis, float height, float fire, int arm, float alpha) {}
        public static void tuskSummon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, float a5, float a6, int entityId) {}
        public static void unmadeCollapse(Layers layers, Matrix4f matrix, Vec3 camOffset, Vec3 home, float courtRadius, Vec3[] islands, float a6, float progress, float a8) {}
        public static void velgaiaEgg(Layers layers, Matrix4f matrix, Vec3 a2, Vec3 headAnchor, float animTick, float a5, float a6, float light01, float a8, long a9) {}
        public static void flameBars(Layers layers, Matrix4f matrix, Vec3 cameraOffset, float age, float flare, float length, int a6, float k, float a8, float a9) {}
        public static void velgryndDragon(Layers layers, Matrix4f matrix, Vec3 cameraOffset, Vec3[] spine, Vec3 headDir, float age, double scale, Firing.VelgryndPose pose, float alpha, long seed) {}
        public static Vec3 velgryndMouth(Vec3 a0, Vec3 headDir, double scale) { return Vec3.ZERO; }
        public static void vesperine(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 heading, float age, float a6, Firing.VesperinePose pose, float alpha, long seed) {}
        public static Vec3 vesperineStinger(Vec3 a0, Vec3 heading, float age, float a3, Firing.VesperinePose pose) { return Vec3.ZERO; }
        public static void vesperineTrail(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 heading, Vec3 stingTip, float age, float a7, int trail, float trailK, long seed) {}
        public static void voidOffering(Layers layers, Matrix4f matrix, Vec3 originCam, Vec3 a3, Vec3 toTarget, float age, float a6, float a7, float bright) {}
        public static void voidAnchor(Layers layers, Matrix4f matrix, Vec3 originCam, Vec3 centre, float age, float a5, float healthShare, float a7, float shatter, float bright, int entityId) {}
        public static void voidTether(Layers layers, Matrix4f matrix, Vec3 originCam, Vec3 centre, Vec3 toHost, float age, float thread) {}
        public static void voidGate(Layers layers, Matrix4f m, Vec3 cam, Vec3 from, Vec3 to, float t, float scale, double radius, long seed) {}
        public static void voidBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 aim, float t, float burst, float r, long seed) {}
        public static void voidPulse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, long seed) {}
        public static void gravitonCrush(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float life, float r, long seed) {}
        public static void voidComet(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 origin, Vec3 a4, float t, float progress, float r, long seed) {}
        public static void voidLift(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float life, float r, long seed) {}
        public static void necroDominate(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void labyrinthTrap(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, int a6, long seed) {}
        public static void gatewardenFissure(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 to, float t, long seed) {}
        public static void gatewardenShock(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, long seed) {}
        public static void vesperinePheromone(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, long seed) {}
        public static void vesperineHive(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, long seed) {}
        public static void boneCantorLance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void boneCantorSanctum(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void boneCantorStep(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float r, long seed) {}
        public static void ashenJudgement(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float life, float r, long seed) {}
        public static void forgeWyrmBreach(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 to, float t, float r, long seed) {}
        public static void forgeWyrmWarn(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 to, float t, float life, float r, long seed) {}
        public static void forgeWyrmGeyser(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void kythraxRift(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 to, float t, float life, float r, long seed) {}
        public static void kythraxCut(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 to, float t, float a6, long seed) {}
        public static void kythraxPrison(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void kythraxSpear(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, float r, long seed) {}
        public static void voidRift(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, float a5, double radius, int entityId) {}
        public static void voidSerpent(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] spineRel, Vec3 head, float growT, double a6, Firing.VoidPose voidPose, float bodyAlpha, long seed) {}
        public static void voidWard(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] spineRel, float growT, double a5, float a6) {}
        public static Vec3 voidSerpentMouth(Vec3 a0, Vec3 head, double a2) { return Vec3.ZERO; }
        public static void voidCollapse(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float timer, float a5, float a6, float a7, long seed) {}
        public static void voidUnravel(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float timer, float a5, float a6, long seed) {}
        public static void blizzard(Layers layers, Matrix4f matrix, Vec3 cam, float age, float radius, float active, long seed) {}
        public static void blackStorm(Layers layers, Matrix4f matrix, Vec3 cam, float age, float radius, float active, boolean big, long seed) {}
        public static void wingedDragon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] spine, Vec3[] basis, Vec3 head, float time, double scale, Firing.WingedDragonPose pose, int look, float alpha, long seed) {}
        public static void goddessHipWings(Layers layers, Matrix4f matrix, float ageInTicks, int a3, Firing.GoddessWingMotion motion, float a5, boolean glowing, int[] colors) {}
        public static void fairyWings(Layers layers, Matrix4f matrix, float time, int a3, float openness, float alpha, int[] a6, int[] a7, boolean a8) {}
        public static void spiritOwl(Layers bodyLayers, Matrix4f matrix, Vec3 camera, Vec3 bodyFacing, float time, float strike, float alpha, float brightness) {}
        public static void spiritStag(Layers bodyLayers, Matrix4f matrix, Vec3 camera, Vec3 bodyFacing, float time, float limbAnim, float limbSpeed, float strike, float alpha, float brightness) {}
        public static void spiritBeam(Layers bodyLayers, Matrix4f matrix, Vec3 camera, Vec3 muzzle, Vec3 actionAt, float actionAge, float a6, float a7, boolean dark) {}
        public static void spiritCharge(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 muzzle, float a4, boolean dark) {}
        public static void spiritSolarShaft(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, float solarRainRadius, float a5) {}
        public static void demonClanHead(Layers layers, Matrix4f matrix, float t, int a3, boolean a4, int a5, int a6, boolean a7, boolean a8, int[] a9) {}
        public static void demonClanHead(Layers layers, Matrix4f matrix, float a2, int a3, boolean a4, int a5, int a6, boolean a7, boolean a8, int[] a9, float a10, int a11, int a12) {}
        public static void demonClanWings(Layers layers, Matrix4f matrix, float t, int a3, float spread, float present, boolean a6, int[] a7) {}
        public static void monspeetBlast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, float since, float a5, float radius, long seed) {}
        public static void monspeetTrail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3[] rel, float a4, float trailAlpha) {}
        public static void zeldrisAura(Layers layers, Matrix4f matrix, Vec3 cam, float h, int a4, float t, float alpha, long seed) {}
        public static void monspeetHandFlame(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 right, float t, float g, float alpha, long seed) {}
        public static void monspeetFirestorm(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float firestormRadius, float age, float a6, long seed) {}
        public static void zeldrisProclaim(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 chest, float a4, long seed) {}
        public static void zeldrisAscend(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float riseRadius, float a5, float a6, int a7, long seed) {}
        public static void sleighRuth(Layers fx, Matrix4f matrix, Vec3 cam, Vec3 forward, float t, float walkPos, float walk, float attack, float a8, float alpha, float bright) {}
        public static void sleighFireSpirit(Layers fx, Matrix4f matrix, Vec3 cam, Vec3 forward, float t, float attack, float alpha, float bright, long seed) {}
        public static void sleighFireBolt(Layers fx, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float age, float a6) {}
        public static void sleighWyrmling(Layers fx, Matrix4f matrix, Vec3 cam, Vec3 forward, float t, float attack, float alpha, float bright) {}
        public static void zeldrisBladeFire(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 a3, Vec3 a4, int stage, float t, float alpha, long seed) {}
        public static void zeldrisSlash(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 chest, Vec3 forward, float a5, float slashReach, float a7, int stage, long seed) {}
        public static void zeldrisThrust(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 chest, Vec3 forward, float a5, float slashReach, int stage, long seed) {}
        public static void zeldrisHellblaze(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 start, Vec3 a4, float a5, long seed) {}
        public static void zeldrisNebula(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 chest, float nebulaRadius, float nebulaBurstRadius, float age, float a7, float a8, long seed) {}
        public static void zeldrisDiesIrae(Layers layers, Matrix4f matrix, Vec3 campos, Vec3 a3, float diesIraeRadius, float age, float a6, long seed) {}
        public static void drill(Layers l, Matrix4f matrix, Vec3 cam, Vec3 rel, Vec3 dir, float age, float len, float r, int a8, float a9, float a10, int a11, int a12, float fade, float a14, int entityId) {}
        public static void vanityPreviewDummy(Layers layers, Matrix4f matrix, Vec3 a2, double a3, float a4, Vec3 a5) {}
        public static void vanityShapedProjectile(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 head, Vec3 dir, float time, float size, SpellLook look, int a8, long seed) {}
        public static void alchemyArmBlade(Layers layers, Matrix4f space, boolean left, boolean slim, float ageInTicks, float a5) {}
        public static void darrenheartSpearHeld(Layers layers, Matrix4f matrix, Vec3 a2, Vec3 axis, Vec3 a4, double spear, float ageInTicks, float charge, float fade, float bright) {}
        /**
         * Places a hand grip beside the body. Across is the flat perpendicular (-f.z, 0, f.x),
         * normalised and multiplied by side. The grip sits 0.2 of the height along across and 0.45
         * of the height above origin. With fwd (0, 0, 1), height 3 and side 1, across is (-1, 0,
         * 0) and the grip is origin plus (-0.6, 1.35, 0); side -1 mirrors it to +0.6. The returned
         * dir is the normalised fwd, which may keep a vertical part while across stays flat.
         */
        public static Firing.DemonGrip redDemonGrip(Vec3 origin, Vec3 fwd, float t, float height, Firing.DemonPose pose, int side) { Vec3 f = fwd.normalize(), across = new Vec3(-f.z, 0, f.x).normalize().scale(side); return new DemonGrip(origin.add(across.scale(height * 0.2)).add(0, height * 0.45, 0), f, across); }
        /**
         * Uses the same formula as redDemonGrip, so equal arguments give equal grips. A change to
         * one of the two methods does not carry over to the other.
         */
        public static Firing.DemonGrip greyDemonGrip(Vec3 origin, Vec3 fwd, float t, float height, Firing.DemonPose pose, int side) { Vec3 f = fwd.normalize(), across = new Vec3(-f.z, 0, f.x).normalize().scale(side); return new DemonGrip(origin.add(across.scale(height * 0.2)).add(0, height * 0.45, 0), f, across); }
        public static void baalScales(Layers layers, Matrix4f mat, float a2, float a3, float a4, float a5, float a6, float a7, float age, int a9, double a10) {}
        public static float dragonAwakenGrow(float awakenAge, float awakenLen) { return 0f; }
        /**
         * Each of these skin getters makes a new Look on every call through Firing.scaleLook, from
         * an id, a base colour and a coverage. Nothing is cached, so a caller that needs the same
         * Look every frame can hold on to one.
         */
        public static DragonScaleSkins.Look iceDevilMarkingSkin() { return Firing.scaleLook("iceDevilMarking", 0x9FE0FF, DragonScaleSkins.HEAVY); }
        /**
         * Shares base colour 0xF0D030 and MEDIUM coverage with lightningDragonScaleSkin, so the
         * two Looks differ only in their id.
         */
        public static DragonScaleSkins.Look lightningFlameScaleSkin() { return Firing.scaleLook("lightningFlame", 0xF0D030, DragonScaleSkins.MEDIUM); }
        /**
         * Shares base colour 0x8A8F98 and IRON coverage with ironDragonScaleSkin,
         * ironDragonForceScaleSkin and BodyPlating.heavyMetalSkin; only the ids differ.
         */
        public static DragonScaleSkins.Look ironShadowScaleSkin() { return Firing.scaleLook("ironShadow", 0x8A8F98, DragonScaleSkins.IRON); }
        public static DragonScaleSkins.Look fireDragonScaleSkin() { return Firing.scaleLook("fireDragon", 0xC03010, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look lightningDragonScaleSkin() { return Firing.scaleLook("lightningDragon", 0xF0D030, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look shadowDragonScaleSkin() { return Firing.scaleLook("shadowDragon", 0x302040, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look whiteDragonScaleSkin() { return Firing.scaleLook("whiteDragon", 0xF0F0F0, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look skyDragonScaleSkin() { return Firing.scaleLook("skyDragon", 0x80C8FF, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look ironDragonScaleSkin() { return Firing.scaleLook("ironDragon", 0x8A8F98, DragonScaleSkins.IRON); }
        /**
         * Shares its base colour with poisonDragonForceScaleSkin and poisonHearingScaleSkin.
         */
        public static DragonScaleSkins.Look poisonDragonScaleSkin() { return Firing.scaleLook("poisonDragon", 0x70C030, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look ironDragonForceScaleSkin() { return Firing.scaleLook("ironDragonForce", 0x8A8F98, DragonScaleSkins.IRON); }
        /**
         * Uses the poison base colour but HEAVY coverage where the other two poison skins use
         * MEDIUM.
         */
        public static DragonScaleSkins.Look poisonDragonForceScaleSkin() { return Firing.scaleLook("poisonDragonForce", 0x70C030, DragonScaleSkins.HEAVY); }
        public static DragonScaleSkins.Look poisonHearingScaleSkin() { return Firing.scaleLook("poisonHearing", 0x70C030, DragonScaleSkins.MEDIUM); }
        public static void lightningDragonScaleSparks(Layers fx, Matrix4f space, float a2, float a3, float a4, float a5, float a6, float a7, float age, float a9, double phase) {}
        public static void dualDragonFlameArcs(Layers fx, Matrix4f space, float a2, float a3, float a4, float a5, float a6, float a7, float age, float a9, double phase, float a11) {}
        public static void paperWings(Layers l, Matrix4f bonePose, Vec3 a2, Vec3 a3, Vec3 a4, Vec3 a5, float t, float open, float a8) {}
        public static void spellCloakBone(Layers layers, Matrix4f space, Vec3 cam, Vec3 up, Vec3 a4, Vec3 a5, int bone, float t, float motion, SpellLook look, long a10, int design) {}
        public static void spellAuraBone(Layers layers, Matrix4f space, Vec3 cam, Vec3 up, Vec3 a4, Vec3 a5, int bone, float t, SpellLook look, long a9, int design) {}
        public static void antiMagicTorso(Layers body, Matrix4f matrix, float t, float a3, int a4, long seed) {}
        public static void antiMagicFlakes(Layers body, Matrix4f matrix, float t, float flakes, Vec3 a4, Vec3 a5, int a6, float a7, int a8, long seed) {}
        public static void demonFaceMarks(Layers head, Matrix4f matrix, float t, float a3, int a4, int a5, int a6, int a7, int a8, long seed, boolean a10, boolean a11) {}
        public static void antiMagicArm(Layers arm, Matrix4f matrix, float t, float a3, boolean slim, int body, long seed) {}
        public static void chakraTails(Layers body, Matrix4f matrix, float t, float a3, int a4, float a5, int a6, int a7, int a8, int a9, boolean stripes, int stripeRgb, long seed) {}
        public static void baryonCloak(Layers body, Matrix4f matrix, float t, float a3, int a4, int a5, int a6, boolean stripes, int stripeRgb) {}
        public static void baryonHood(Layers head, Matrix4f matrix, float t, float a3, int a4, int a5, int a6) {}
        public static void baryonFaceMarks(Layers head, Matrix4f matrix, float t, float a3, int a4, int a5, int a6, int a7, int a8, boolean a9, boolean a10) {}
        public static void spiritDiveWing(Layers body, Matrix4f matrix, float t, float a3, int a4, float a5, int[] p) {}
        public static void spiritDiveAura(Layers head, Matrix4f matrix, float t, float a3, Vec3 a4, Vec3 a5, float a6, int a7, int[] p, long a9) {}
        public static void spiritDiveCrown(Layers head, Matrix4f matrix, float t, float a3, int a4, int[] p) {}
        public static void spiritDiveSigil(Layers layers, Matrix4f matrix, float t, float a3, float x0, float x1, int[] p) {}
        public static void baryonShoulderMantle(Layers layers, Matrix4f matrix, float t, float progress, float x0, float x1, int outward, int a7, int a8, int a9) {}
        public static void sleeveStripes(Layers layers, Matrix4f matrix, float x0, float x1, int rgb) {}
        public static void shinraBodyTattoos(Layers body, Matrix4f matrix, float t, float a3, int ink) {}
        public static void shinraNeckRings(Layers body, Matrix4f matrix, float t, float a3, int ink) {}
        public static void glyphWraps(Layers body, Matrix4f matrix, float t, float a3, int a4, int cloth, int ink, long seed) {}
        public static void flameSwirls(Layers body, Matrix4f matrix, float t, float a3, Vec3 a4, Vec3 a5, int a6, int ink, long seed) {}
        public static void shinraFaceTattoos(Layers head, Matrix4f matrix, float t, float a3, int a4, int a5, int ink) {}
        public static void oniHorns(Layers head, Matrix4f matrix, float t, float a3, float a4, float a5, int a6, int a7, int ink) {}
        public static void shinraArmTattoos(Layers layers, Matrix4f matrix, float t, float a3, float x0, float x1, int a6, int ink) {}
        public static void iceSash(Layers body, Matrix4f matrix, float a2, int[] ice, long seed) {}
        public static void valkyrieSashes(Layers body, Matrix4f matrix, float t, float a3, int[] val) {}
        public static void valkyrieBreastplate(Layers body, Matrix4f matrix, float t, float a3, int[] val, long seed) {}
        public static void valkyrieGorget(Layers body, Matrix4f matrix, float a2, int[] val) {}
        public static void valkyriePeplum(Layers body, Matrix4f matrix, float t, float a3, int[] val) {}
        public static void iceCollar(Layers body, Matrix4f matrix, float a2, int[] ice, long seed) {}
        public static void iceFlowers(Layers body, Matrix4f matrix, float t, float a3, int[] ice) {}
        public static void iceEyePatch(Layers head, Matrix4f matrix, float a2, int[] ice) {}
        public static void valkyrieCrown(Layers head, Matrix4f matrix, float t, float a3, int[] val, long seed) {}
        public static void valkyrieHalo(Layers head, Matrix4f matrix, float t, float a3, int[] val) {}
        public static void iceArmor(Layers layers, Matrix4f matrix, float t, float a3, boolean slim, int[] ice, long seed) {}
        public static void armIceDragon(Layers layers, Matrix4f matrix, float t, float a3, boolean slim, int[] ice, long seed) {}
        public static void iceShoulder(Layers layers, Matrix4f matrix, float a2, float x0, float x1, int outward, int[] ice) {}
        public static void valkyrieGauntlet(Layers layers, Matrix4f matrix, float t, float a3, float x0, float x1, int[] val, long a7) {}
        public static void valkyriePauldron(Layers layers, Matrix4f matrix, float t, float a3, float x0, float x1, int outward, int[] val, long armSeed) {}
        public static void valkyrieGreave(Layers layers, Matrix4f matrix, float t, float progress, int[] ice, long seed) {}
        public static void spiralFace(Layers head, Matrix4f matrix, float t, float a3, boolean a4, int a5, int a6, int a7, int a8, float a9) {}
        public static void gurrenStar(Layers head, Matrix4f matrix, float t, float supernova, boolean a4, int a5, int a6, int a7) {}
        public static void steelGodBlade(Layers layers, Matrix4f armSpace, Vec3 point, Vec3 a3, Vec3 a4, double a5, float a6, Vec3 a7, float grow) {}
        public static void steelChainsaw(Layers layers, Matrix4f armSpace, Vec3 point, Vec3 a3, Vec3 a4, double a5, float time, float a7, Vec3 a8) {}
        public static void steelChainsawSparks(Layers layers, Matrix4f armSpace, Vec3 point, Vec3 a3, Vec3 a4, double a5, float time, float a7) {}
        public static void ironDragonForceBlade(Layers layers, Matrix4f armSpace, Vec3 point, Vec3 a3, Vec3 a4, double a5, float a6, Vec3 a7) {}
        public static void steelGauntlet(Layers layers, Matrix4f armSpace, Vec3 cuff, Vec3 a3, Vec3 a4, double a5, float a6, Vec3 a7, float a8) {}
        public static void takeOverEyes(Layers layers, Matrix4f matrix, int[] face, int a3, int eye) {}
        public static void demonClanMarkings(Layers body, Matrix4f matrix, float ageInTicks, int a3, int markings, boolean slim, boolean glow, int[] darkness) {}
        public static void bustMarkWrap(Layers body, Matrix4f matrix, float ageInTicks, Vec3[] front, float x0, float x1, float top, float bottom, boolean glow, int[] darkness) {}
        public static void demonShadowDress(Layers torso, Matrix4f matrix, float ageInTicks, int a3, int dress, float limbSwingAmount, boolean glow, int[] darkness) {}
        public static void bustDressWrap(Layers wrap, Matrix4f matrix, float ageInTicks, int dress, Vec3[] front, Vec3[] under, Vec3[] upper, Vec3[] sideLow, Vec3[] sideHigh, float x0, float x1, float top, float bottom, float depth, boolean glow, int[] darkness) {}
        public static void demonShadowLimb(Layers layers, Matrix4f matrix, float ageInTicks, int a3, boolean a4, boolean veins, boolean slim, boolean glow, int[] darkness) {}
        /**
         * Derives a Look from one base colour. It passes the colour and 255, then shades from
         * Colors.shade at factors 0.5, 0.35, 1.3, 1.6 and 1.9, a fixed light colour, 0.6 and 1,
         * and finally the coverage. For base 0x808080, the 0.5 shade moves each channel half way
         * to black (128 to 64, giving 0x404040). The 1.3 shade moves each channel 0.3 of the way
         * to white (128 to 166, giving 0xA6A6A6). The method is package-private, and SlayerSchools
         * and BodyPlating reach it through Firing.
         */
        static DragonScaleSkins.Look scaleLook(String id, int rgb, DragonScaleSkins.Coverage coverage) { return new DragonScaleSkins.Look(id, rgb, 255, Colors.shade(rgb, 0.5f), Colors.shade(rgb, 0.35f), Colors.shade(rgb, 1.3f), Colors.shade(rgb, 1.6f), Colors.shade(rgb, 1.9f), 0xE8E0D0, 0.6f, 1, coverage); }
        public static void dragonHakiAura(Layers layers, Matrix4f matrix, Vec3 a2, float time, float bodyHeight, float bodyWidth, float intensity, int[] a7, boolean sparks, long seed) {}
        public static void dragonHakiMotif(Layers layers, Matrix4f matrix, Vec3 a2, float time, int factor, float reach, int[] a6, float alpha, long seed) {}
        public static void jaggedFlame(Layers layers, Matrix4f m, Vec3 cam, Vec3 c, Vec3 a4, Vec3 n, float a6, float a7, float a8, int a9, int a10, int a11, float a, net.minecraft.util.RandomSource a13) {}
        public static void accelWhiteWings(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, Vec3 fwd, Vec3 side, Vec3 up, Vec3 eye, float age, float spread, float present, int entityId) {}
        public static void accelBlackWings(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, Vec3 fwd, Vec3 side, Vec3 up, float age, float spread, float present, int entityId) {}
        public static void accelTornadoJets(Layers layers, Matrix4f world, Vec3 cam, Vec3 anchor, Vec3 a4, Vec3 a5, Vec3 a6, float a7, float alpha, int entityId) {}
        public static void acnologiaDevour(Layers layers, Matrix4f world, Vec3 eye0, Vec3 mouth, Vec3 aim, float age, float a6, boolean a7, float grow, int entityId) {}
        public static void acnologiaBreath(Layers layers, Matrix4f world, Vec3 eye0, Vec3 mouth, Vec3 end, float age, float grow, float a7, int entityId) {}
        public static void alchemyBuildGhost(Layers layers, Matrix4f world, java.util.List<net.minecraft.core.BlockPos> a2, java.util.List<net.minecraft.core.BlockPos> a3, float a4) {}
        public static void godAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float a7, int a8, int entityId) {}
        public static void iceDevilAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float a7, long a8) {}
        public static void godFlameCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, float t, float prog, int entityId) {}
        public static void godBoltCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, float t, float prog, int entityId) {}
        public static void godBoltStormCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bh, float t, float prog, int entityId) {}
        public static void godWindCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float prog, int entityId) {}
        public static void iceDevilBow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, Vec3 look, float t, float prog, int entityId) {}
        public static void godFlameBurn(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float t, float a7, int entityId) {}
        public static void arkSaintsCoat(Layers layers, Matrix4f world, Vec3 camera, Vec3 a3, float bbWidth, float height, float age, float strength, int entityId) {}
        public static void arkRadianceCharge(Layers layers, Matrix4f world, Vec3 camera, Vec3 a3, float age, float progress, float a6, int entityId) {}
        public static void bloodTechOrbs(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float t, int charges, float a6) {}
        public static void skyDragonMilkyCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, float t, float a5, int id) {}
        public static void skyDragonDrillCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float t, float a6, int id) {}
        public static void fireDragonAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, float a7, int entityId) {}
        public static void lightningDragonAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, float a7, int entityId) {}
        public static void ironDragonForceAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, float a7, int entityId) {}
        public static void poisonDragonForceAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, float a7, int entityId) {}
        public static void fireDragonChargeOrb(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, Vec3 right, float t, float charge, int entityId) {}
        public static void fireDragonLotusCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float t, float charge, int entityId) {}
        public static void lightningDragonCharge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 fst, float t, float charge, int entityId) {}
        public static void dualDragonFlameAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bbWidth, float bbHeight, float t, float a7, int entityId) {}
        public static void dualDragonShadowAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bbWidth, float bbHeight, float t, float a7, int entityId) {}
        public static void earthChant(Layers layers, Matrix4f m, Vec3 cam, float t, float bbHeight, float charge, boolean meteor, int entityId) {}
        public static void gravityField(Layers layers, Matrix4f m, Vec3 cam, float t, int amplifier, float a5, float fade, int entityId) {}
        public static void shadowCloneWisps(Layers layers, Matrix4f matrix, Vec3 feet, float w, float h, float t, float a6, int entityId) {}
        public static void graceHeliosCharge(Layers layers, Matrix4f world, Vec3 camPos, Vec3 a3, float time, float a5, float a6, long seed) {}
        public static void graceLiquidBody(Layers layers, Matrix4f world, Vec3 camPos, Vec3 feet, float time, float h, float bbWidth, float a7, boolean a8, long seed) {}
        public static void lavaMagmaArmor(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float a6, float age, float alpha, long seed) {}
        public static void leaderWorkZone(Layers layers, Matrix4f m, Vec3 cam, float age, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos c, int halfSize, int group, boolean selected, net.minecraft.core.BlockPos stock) {}
        public static void meltdownerShield(Layers layers, Matrix4f mat, Vec3 cam, Vec3 eye, Vec3 body, Vec3 a5, boolean a6, float time, float bbHeight, float fade) {}
        public static void palmFlame(Layers worldLayers, Matrix4f world, Vec3 camPos, Vec3 palm, float t, float a5, float a6, int entityId) {}
        public static void stickyFlames(Layers worldLayers, Matrix4f m, Vec3 a2, float t, float bbHeight, float bbWidth, float fresh, float a7, int entityId) {}
        public static void nationBorders(Layers layers, Matrix4f world, Vec3 cam, float age, net.minecraft.world.level.BlockGetter level, net.minecraft.core.BlockPos origin, int[] otherEdges, int a7, boolean a8) {}
        public static void paperShuriken(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 end, float age, double a6, float a7) {}
        public static void peliosDomain(Layers layers, Matrix4f world, Vec3 camPos, Vec3 center, float a4, float t, float alpha) {}
        public static void requipSword(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 guardPoint, Vec3 dir, Vec3 radial, double a6, float fade, float a8, Firing.RequipBladeHook a9) {}
        public static void requipFlight(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 position, Vec3 dir, double a5, float a6, Firing.RequipBladeHook a7) {}
        public static void blumenblattBlade(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, long seed, Firing.RequipBladeHook a8) {}
        public static void lavaPool(Layers layers, Matrix4f disk, Vec3 diskCenter, float elapsed, float drawR, float heat, float alpha, int entityId, net.minecraft.world.level.BlockGetter level, Vec3 surface) {}
        public static void reverseRain(Layers layers, Matrix4f disk, Vec3 diskCenter, float elapsed, float drawR, float a5, float a6, float applyFade, int entityId) {}
        public static void bloodShell(Layers layers, Matrix4f world, Vec3 center, Vec3 feet, float age, float a5, float a6, float a7, int entityId) {}
        public static void flameCannon(Layers layers, Matrix4f world, Vec3 camPos, Vec3 start, Vec3 end, float t, float a6, float a7, long seed, int[] a9) {}
        public static void holyRayBeam(Layers layers, Matrix4f world, Vec3 camPos, Vec3 start, Vec3 end, float t, float a6, float power, long seed, int[] a9) {}
        public static void cannonCharge(Layers layers, Matrix4f world, Vec3 camPos, Vec3 at, float t, float progress, int entityId, int[] cannonPalette) {}
        public static void holyHalo(Layers layers, Matrix4f world, Vec3 camPos, Vec3[] halo, float t, float progress, float a6, int[] a7) {}
        public static void powerAura(Layers layers, Matrix4f pose, Vec3 cam, float t, float bbHeight, float bodyRadius, float intensity, boolean a7, int energy, int deep, int bright, int a11, int[] a12, int entityId) {}
        public static void marionetteStrings(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, Vec3 a4, float bbHeight, float bbWidth, float a7, float fade, long a9) {}
        public static void astrolabeEngine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 heading, float t, float a6, Firing.EnginePose posture, float a8, int entityId) {}
        public static void basquiasClawSwipe(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 torso, Vec3 a4, int a5, float since, float a7, float alpha) {}
        public static void basquiasOcto(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 body, Vec3 a4, float bbHeight, float age, int count, float cocoon, float a9, int state, float dropPhase, Vec3 drop, float a13, long seed) {}
        public static void chaosEmerge(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 a3, Vec3 ground, float ageA, float a6, float a7, long seed) {}
        public static void chastiefolYggdraCloth(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float bodyYaw, float age, float a6, float a7, float a8, float a9, boolean isCrouching, float alpha, long seed) {}
        public static void chastiefolRelease(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float age, float bbHeight, float a6, long seed) {}
        public static void chorusGraft(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, float a4, float a5, float mark, float a7, int hits, float time, float brightness, int entityId) {}
        public static void cinderFerryman(Layers layers, Matrix4f matrix, Vec3 c, Vec3 a3, Vec3 facing, float t, float a6, Firing.FerrymanPose pose, float a8, int entityId) {}
        public static void deathKnight(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float t, float bbHeight, Firing.KnightPose p, Firing.NecroTint a8, float fade, int entityId) {}
        public static void deathReaper(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 facing, float t, float bbHeight, Firing.ReaperPose p, Firing.NecroTint a8, float fade, int entityId) {}
        public static void derieriStars(Layers layers, Matrix4f matrix, Vec3 origin, Vec3[] a3, Vec3 a4, float frac, float hitFlash, float age, float live) {}
        public static void derieriWisps(Layers layers, Matrix4f matrix, Vec3 origin, Vec3[] a3, float age, float a5, float live, int entityId) {}
        public static void derieriFinale(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, float a4, float a5, float radius, float amount, int entityId) {}
        public static void derieriImpure(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 target, float pAge, float a5, int entityId) {}
        public static void golemStatus(Layers layers, Matrix4f m, Vec3 cam, Vec3 a3, float a4, float a5, float chargeFraction, float a7) {}
        public static void prideEgoShadow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float t, float bbHeight, float a7, float a8, int entityId) {}
        public static void fatAlbion(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 facing, float time, float height, Firing.FatPose pose, float alpha, int entityId) {}
        public static void gardener(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float age, float a6, Firing.GardenerPose pose2, float a8, int entityId) {}
        public static void garrow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float age, float a6, Firing.GarrowPose pose2, float a8, int entityId) {}
        public static void gehennaTether(Layers layers, Matrix4f matrix, Vec3 cameraRelative, Vec3 center, Vec3 target, float age, float a6) {}
        public static void golemOvercharge(Layers l, Matrix4f m, Vec3 cam, Vec3 chest, float mid, float ticks, int glowRgb, float a7, long seed) {}
        public static void golemShard(Layers l, Matrix4f m, Vec3 cam, Vec3 core, Vec3 deltaMovement, float ticks, float a6, int rgb, int coreRgb, long seed) {}
        public static void grandmaw(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3[] spine, float time, float a5, Firing.GrandmawPose mouth, float a7, int entityId) {}
        public static void grayroadSeep(Layers out, Matrix4f matrix, Vec3 toCamera, Vec3 a3, float bbHeight, float time, float a6, long seed) {}
        public static void herrittIllusionShimmer(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float age, float alpha, int entityId) {}
        public static void iceMoldBreath(Layers layers, Matrix4f mat, Vec3 cam, Vec3 mouth, Vec3 head, float a5, float a6, double a7, float a8, int entityId) {}
        public static void iceMoldTiger(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a3, float bodyYaw, float a5, float age, float cycle, float amount, float a9, float a10, boolean a11, float a12, float a13, int entityId) {}
        public static void ignatia(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 look, float t, float a6, Firing.IgnatiaPose poseState, float a8, int entityId) {}
        public static void lavaLake(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float lakeRadius, float level, float t, float a7, int entityId) {}
        public static void ashenPaladin(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 forward, float t, float height, Firing.PaladinPose p, float alpha, int entityId) {}
        public static void kythrax(Layers layers, Matrix4f matrix, Vec3 anchor, Vec3 a3, Vec3 facing, float time, float bbHeight, Firing.KythraxPose pose, float alpha, int entityId) {}
        public static void kythraxSwing(Layers layers, Matrix4f matrix, Vec3 anchor, Vec3 a3, Vec3 facing, float time, float bbHeight, int shell, float shellProgress, float a9, float a10) {}
        public static void magmaAbbot(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 a3, Vec3 forward, float time, float a6, Firing.AbbotPose pose, float a8, int entityId) {}
        public static void sluiceGate(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 center, Vec3 outward, float a5, float glow, float open, boolean jammed, float time, float bright, long a11) {}
        public static void merlinProjectionShimmer(Layers layers, Matrix4f matrix, Vec3 camPos, Vec3 a3, float bbWidth, float modelHeight, float time, float lifeAlpha, int entityId) {}
        public static void boneCantor(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 facing, float t, float bbHeight, Firing.CantorPose p, float alpha, int entityId) {}
        public static Vec3 boneCantorPalm(Vec3 a0, Vec3 facing, float t, float bbHeight, Firing.CantorPose p) { return Vec3.ZERO; }
        public static void mothHusk(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 facing, float t, float a6, float presence, float crumble, float hurt, float ml, int entityId) {}
        public static void namelessDuke(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 facing, float t, float a6, Firing.DukePose pose, float a8, int entityId) {}
        public static void dukeSlash(Layers layers, Matrix4f matrix, Vec3 origin, Vec3 a3, Vec3 facing, float a5, float slash, int a7) {}
        public static void plantGolemRegrow(Layers event, Matrix4f matrix, Vec3 camDelta, Vec3 a3, float since, int regrowTicks, float bbHeight, float a7, long seed) {}
        public static void shadowCloneEyes(Layers layers, Matrix4f matrix, float t, float reveal, int entityId) {}
        public static void slimAlbion(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 forward, float age, float bbH, Firing.SlimPose pose, float deathAlpha, int entityId) {}
        public static void slimAlbionBeam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 mouth, Vec3 a4, float a5, float a6, float a7, int entityId) {}
        public static void songbird(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 origin, Vec3 forward, float age, float bbHeight, int kind, float flap, float beat, float call, float hurt, float alpha, float light) {}
        public static void sporekingMycelor(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, Vec3 forward, float tick, float a6, Firing.MycelorPose pose, float a8, int entityId) {}
        public static void alchemyInscription(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 a3, double radius, float tick, float glow, long asLong) {}
        public static void unmadeKing(Layers layers, Matrix4f matrix, Vec3 camOffset, Vec3 a3, Vec3 forward, float age, float a6, Firing.KingPose p, float a8, int entityId) {}
        public static void unmadeShadow(Layers layers, Matrix4f matrix, Vec3 camOffset, Vec3 a3, Vec3 forward, float age, float a6, Firing.ShadowPose p, float a8, int entityId) {}
        public static void vaultKey(Layers layers, Matrix4f matrix, Vec3 fromCam, Vec3 a3, Vec3 facing, float animTick, float a6, Firing.KeyPose pose2, float a8, int entityId) {}
        public static void vaultLock(Layers layers, Matrix4f matrix, Vec3 fromCam, Vec3 a3, Vec3 facing, float animTick, float a6, Firing.LockPose pose2, float a8, int entityId) {}
        public static void velgaia(Layers layers, Matrix4f matrix, Vec3 fromCam, Vec3 a3, Vec3 facing, float animTick, float bbHeight, Firing.VelgaiaPose pose2, float alpha, long seed) {}
        public static void vesperineNeedle(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 span, float r, float a6) {}
        public static void boneCantorBolt(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 span, float t, float a6) {}
        public static void dragonForm(Layers layers, Matrix4f matrix, Vec3 cam, float bodyYaw, float pitch, float bank, Vec3 headDir, float t, double renderScale, float travel, float speed, float stride, float flap, float open, float glide, float jaw, float a16, float a17, float crouch, float run, float swim, float turn, float a22, Firing.DragonMotion motion, float hurt, float a25, double ground, int look, Firing.WdStyle a28, float alpha, int entityId) {}
        public static void woodHumanoid(Layers layers, Matrix4f wood, Vec3 cam, Vec3 a3, float a4, float headYaw, float headPitch, float modelHeight, float limbPos, float limbSpeed, float a10, float tick, float a12, float a13, int entityId) {}
        public static void goddessWings(Layers layers, Matrix4f matrix, float ageInTicks, int level, Firing.GoddessWingMotion motion, float a5, boolean glowing, int[] colors, int entityId) {}
        public static void aziDragonBeast(Layers layers, Matrix4f matrix, Vec3 toCam, Vec3 movement, float age, float a5, float a6, float attack, float dissolve, float light) {}
        public static void yggdraArmorPart(Layers layers, Matrix4f matrix, int i, boolean a3, float time, float form, float brightness, float armorAlpha, int entityId) {}
        public static void spiritGreater(Layers bodyLayers, Matrix4f matrix, Vec3 camera, Vec3 bodyFacing, float time, float castAmount, float alpha, float brightness, boolean dark, int entityId) {}
        public static void spiritTrueDarkness(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 actionAt, float trueDarknessRadius, float age, float a6, int entityId) {}
        public static void spiritSolarFlare(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 actionAt, float solarFlareRadius, float age, float a6, float a7, int entityId) {}
        public static void lavaMagmaArmorWorn(Layers layers, Firing.WornBody body, float age, float alpha, long seed) {}
        public static void chastiefolYggdraWorn(Layers layers, Firing.WornBody body, float age, float a3, int mainSide, float alpha) {}
        public static void karmaBoneFanWorn(Layers layers, Firing.WornBody body, float a2, float a3) {}
        public static void graceLiquidWorn(Layers layers, Firing.WornBody body, float ageInTicks, float graceLiquid) {}
        public static void celBlob(Layers layers, Matrix4f m, Vec3 cam, Vec3 c, float radius, float stretch, Vec3 axis, float phase, float alpha, int[] palette, boolean hot, long seed) {}
        public static void blackStorm(Layers layers, Matrix4f m, Vec3 offset, float time, float radius, float alpha, boolean dense, int count, Firing.StormPalette palette) {}
        public static void blueprintGhost(Layers layers, Matrix4f matrix, Vec3 cam, float age, int[] xs, int[] ys, int[] zs, int[] colors, int[] masks, int boxX, int sizeY, int boxZ) {}
        public static void concertoSong(Layers layer, Matrix4f matrix, Vec3 cam, Vec3 feet, double height, float age, int life, float power, int concertoAriaColor, long seed) {}
        public static void absoluteEndCross(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 crystalCenter, Vec3 facing, float a5, int life, float size, int entityId) {}
        public static void albionFireball(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 crystalCenter, Vec3 deltaMovement, float a5, float a6, long seed) {}
        public static void albionShell(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 crystalCenter, Vec3 deltaMovement, float a5, float a6, long seed) {}
        public static void hendricksonDeadEnd(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 centre, Vec3 deltaMovement, float a5, float size, float sinceBlast, float a8, float envelopRad, float a10, int entityId) {}
        public static void dragonBlast(Layers out, Matrix4f matrix, Vec3 eye, Vec3 deltaMovement, float a4, int blastLevel, int look, float a7, int entityId) {}
        public static void hellfireBird(Layers layers, Matrix4f matrix, Vec3 cameraRel, Vec3 center, Vec3 a4, float age, float a6, float progress, float radius, float a9, long seed) {}
        public static void herrittArrow(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 dir, double a5, float a6, int entityId) {}
        public static void iceMoldEagle(Layers layers, Matrix4f mat, Vec3 cam, Vec3 a3, Vec3 dir, float age, float a6, int entityId) {}
        public static void luminSpear(Layers layers, Matrix4f world, Vec3 camPos, Vec3 origin, Vec3 dir, float time, int entityId) {}
        public static void luminBolt(Layers layers, Matrix4f world, Vec3 camPos, Vec3 origin, Vec3 dir, float time, int entityId) {}
        public static void gluttonousDarkness(Layers layers, Matrix4f matrix, Vec3 absCentre, Vec3 centreLocal, float ticks, float radius, float a6, int entityId) {}
        public static void monspeetBird(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 a4, float t, float size, float grow, float speed, float a9, long seed) {}
        public static void monspeetBolt(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, Vec3 a4, float t, float size, float a7, long seed) {}
        public static void accelSonar(Layers layers, Matrix4f world, Vec3 cam, Vec3 a3, float a4, float a5) {}
        public static void sleighRedDragon(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 forward, float t, float move, float a6, float grow, float dark, boolean a9, float bright, int id) {}
        public static void luminSwordBlade(Layers layers, Matrix4f handSpace, Vec3 base, Vec3 axis, Vec3 a4, double a5, float t, float a7, boolean coat, long a9) {}
        public static void takeOverAura(Layers layers, Matrix4f matrix, Vec3 view, Vec3 feet, float bbHeight, float a5, int primary, int accent, float a8, int entityId) {}
        public static void darkCloakedBlade(Layers layers, Matrix4f armSpace, Vec3 base, Vec3 a3, Vec3 a4, double a5, float t, float a7, long a8) {}
        public static void yggdraPlatePart(Layers layers, Matrix4f matrix, int i, boolean slim, float ageInTicks, float appear, float bright, float fade, int entityId) {}
        public static void demonHeartShatter(Layers burst, Matrix4f matrix, float shatter, int[] darkness, int entityId) {}
        public static void dragonAwaken(Layers layers, Matrix4f matrix, Vec3 cam, float awakenAge, float awakenLen, double a5, double size, float bodyYaw, int look, Firing.WdStyle style, float dragonDeath, int entityId) {}
        public static void iceDevilFreeze(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, float bbHeight, float a6, long a7, int entityId) {}
        public static void bloodTechAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float t, float a6, int entityId) {}
        public static void bloodTechShell(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float bbWidth, float t, float a7, float grow, float charged, boolean a10) {}
        public static void stellarMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbWidth, int a5, float a6, float alpha, long seed) {}
        public static void galandFissure(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 a4, float a5, float bassariSpeed, float width, float over, net.minecraft.world.level.Level level, Vec3 ePos, long seed) {}
        public static void galandWhirl(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float a5, float a6, float h, float over, net.minecraft.world.level.Level level, Vec3 ePos, long seed) {}
        public static void galandScatter(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float la, double[][] offs, float a6, float a7, float a8, float over, net.minecraft.world.level.Level level, Vec3 ePos, long seed) {}
        public static void galandOverAura(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float h, float age, float intense, float boom, net.minecraft.world.level.Level level, Vec3 ePos, long seed) {}
        public static void galandFullSwing(Layers lay, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float fullSwingRadius, float h, net.minecraft.world.level.Level level, Vec3 ePos, long seed) {}
        public static void cosmeticMask(Layers layers, Matrix4f m, float[] origin, float[] ax, float[] ay, float[] az, float cell, java.util.List<String> rows, int a8, float alpha, float a10, float t) {}
        public static void cosmeticFinishedBox(Layers layers, Matrix4f m, float[] from, float[] to, String a4, int a5, float alpha, boolean outline, float bright) {}
        public static void cosmeticTexturedBox(Layers layers, Matrix4f m, float[] from, float[] to, String a4, float texel, int a6, float alpha, boolean outline, float bright) {}
        public static void cosmeticBox(Layers layers, Matrix4f m, float[] from, float[] to, int a4, float alpha, boolean glow, boolean outline, float bright) {}
        public static void dragonWings(Layers layers, Matrix4f m, float t, int style, float spread, boolean emissive, int col, int a7) {}
        public static void cosmeticFlame(Layers layers, Matrix4f m, float t, int style, int col, long a5) {}
        public static void cosmeticHalo(Layers layers, Matrix4f m, float t, int style, int col, int a5, boolean emissive, float a7) {}
        public static void concertoHalo(Layers layers, Matrix4f m, float t, int style, int col, int a5, boolean emissive, float bright, float a8, float a9) {}
        public static void concertoHeadWings(Layers layers, Matrix4f m, float t, int style, int col, int a5, boolean emissive, float bright, float spread) {}
        public static void wardDome(Layers wl, Matrix4f matrix, Vec3 eye, Vec3 a3, float wpt, float domeRadius, int state, float hpFraction, float crackFraction, float a9, float a10, int wcol, long a12) {}
        public record AbbotPose(float drive, float gait, float a2, float a3, float summon, float doom, float dial, float heave, float crouch, float strike, float jam, float submergence, float veil, float a13, float bright) {
        }
        public record BarujaPose(float stride, float gait, float breathe, float jaw, float lean, float rear, float crouch, float tailSwing, float beamOpen, float a9, float a10, float a11) {
        }
        public record CantorPose(float a0, float sway, float pitch, float mouth, float cast, float up, float reach, float spread, float chant, float rage, float dissolve, float hurt, float a12) {
        }
        public record CathPose(float walkAmt, float walkPhase, float crouch, float rear, float jaw, float headPitch, float headYaw, float swipe, int swipeSide, float tail, float eyeFlare, float chaosAmt, float dissolve, float hurt, float a14, boolean a15) {
        }
        /**
         * The last component is a function of two doubles. A record compares components with
         * equals, and lambdas compare by identity, so poses built with separate lambdas are never
         * equal even when every number matches.
         */
        public record ChaosDragonPose(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11, float a12, float a13, float a14, float a15, float a16, float a17, java.util.function.DoubleBinaryOperator a18) {
        }
        /**
         * Twenty-six pose values. The shorter constructor below fills the first thirteen and
         * leaves yaw through raiseN at zero.
         */
        public record DemonPose(float walk, float phase, float breathe, float lean, float jaw, float pitch, float clawR, float clawL, float wingSpread, float crouch, float fire, float hurt, float brightness, float yaw, float sneak, float air, float sit, float aimPitch, float aimYaw, float bend, float mouthPitch, float mouthYaw, float guardP, float guardN, float raiseP, float raiseN) {
            /**
             * Chains to the canonical constructor with zeros for the last thirteen components, so
             * code that reads yaw, sneak, aim, guard or raise values from such a pose gets 0.
             */
            public DemonPose(float walk, float phase, float breathe, float lean, float jaw, float pitch, float clawR, float clawL, float wingSpread, float crouch, float fire, float hurt, float brightness) { this(walk, phase, breathe, lean, jaw, pitch, clawR, clawL, wingSpread, crouch, fire, hurt, brightness, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f); }
        }
        public record DragoPose(float stride, float walkPhase, float bodyTilt, float jaw, float headPitch, float rClaw, float lClaw, float slam, float palmPush, float spread, float lowPose, float launch, float a12, float wingSpread, float deathFrac, float a15, float bright) {
        }
        /**
         * Twelve motion values; the shorter constructor below fills the first seven.
         */
        public record DragonMotion(float power, float hover, float sit, float lie, float sleep, int action, float action01, int move, int movePhase, float moveAge, int moveCharge, boolean enraged) {
            /**
             * Chains to the canonical constructor with move, movePhase, moveAge and moveCharge at
             * 0 and enraged false.
             */
            public DragonMotion(float p0, float p1, float p2, float p3, float p4, int p5, float p6) { this(p0, p1, p2, p3, p4, p5, p6, 0, 0, 0f, 0, false); }
            /**
             * Returns this same record, so the result equals the receiver whatever tail, position
             * and step are passed.
             */
            public Firing.DragonMotion withChain(Vec3[] tail, Vec3 pos, float dt) { return this; }
        }
        public record DrolePose(float walk, float stride, float lunge, float slam, float punch, float toss, float press, float dance, float danceAge, float squash, float roll, float staggered, float hungry) {
        }
        public record DukePose(float stalk, float walkPos, float lean, float a3, float raiseR, float raiseL, float cast, float raiseA, float spread, float shellFade, float a10, float hover, int form, int lineage, float formBlend, int names, float dissolve, float hurt, float a18) {
        }
        public record EgoEye(Vec3 a0, Vec3 a1, Vec3 a2, Vec3 a3, double a4, double a5, double a6, float open, float fade) {
        }
        public record EnginePose(float a0, float gaze, float charge, float rings, float a4, float dissolve, float a6, float bright) {
        }
        public record FatPose(float walk, float phase, float inhale, float lean, float mouth, float rightPunch, float leftPunch, float inward, float a8, float foreshadow, float a10, float a11) {
        }
        public record FerrymanPose(float a0, float swing, float draw, float cannon, float brace, float ram, float float_, float burn, float dis, float a9, float bright) {
        }
        public record GalandPose(float walk, float walkPos, float weight, float headPitch, float raise, float strike, float thrust, float sweep, float stab, float roar, float planted, float blend, float pPitch, float pYaw, float over, float stone, float hurt, float lit) {
        }
        public record GardenerPose(float walk, float phase, float strike, float heft, float difference, float flick, float forage, float a7, float switchHalf, float moult, float death, float a11, float light2) {
        }
        public record GarrowPose(float walk, float phase, float a2, float headUp, float jaw, float crouch, float leap, float charge, float howl, float constrict, int a10, int a11, int a12, float a13, float a14, float pt, float a16) {
        }
        public record GatewardenPose(float walk, float phase, float torso, float headPitch, float jaw, float swing, float fissure, float rush, float sweep, float leap, float crouch, float roar, float a12, float death, float hurt, float a15) {
        }
        public record GrandmawPose(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8) {
        }
        public record GrayroadPose(float a0, float a1, float a2, float fangSpread, float a4, float lift, float hurt, float influence, float deathProgress) {
        }
        public record GrayroadSpawnPose(float amble, float limbSwing, float lift, float a3, float hurt, float influence) {
        }
        public record HendricksonPose(float speed, float phase, float lean, float head, float clawR, float clawL, float raise, float spread, float point, float lift, float crouch, float wingS, float flex, float a13, float a14) {
        }
        /**
         * Carries the spine as an array component. Records compare arrays by reference, so two
         * poses holding separate arrays with equal points are not equal, and later writes into the
         * array show through the pose.
         */
        public record IceMoldDragonPose(Vec3[] spine, Vec3 look, float age, float a3, float roar, float plunge, float jaw, float grow) {
        }
        public record IgnatiaPose(float seat, float cast, float point, float spread, float slam, float sweep, float stomp, float giant, float throne, float dissolve, float a10, float brightness) {
        }
        public record KeyPose(float walkAmount, float walkPhase, float flurry, int a3, float castHands, float dashAmount, float insert, float tilt, float decayDivide, float reveal, float slam, float a11, float dissolve, float a13, float necro) {
        }
        public record KingPose(float cast, float point, float grasp, float mirror, float collapse, float hollow, float anchor, float dissolve, float a8, float a9) {
        }
        public record KnightPose(float a0, float a1, float actionT, float a3, float bash, float lean, float a6, float partial, float a8) {
        }
        public record KythraxPose(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11, float a12, float a13, float a14, float a15) {
        }
        public record LichPose(float a0, float cast, float point, float a3, float a4, float jaw, float a6, float lean, float a8, float a9, float partialTick, float a11) {
        }
        public record LockPose(float walkAmount, float walkPhase, float slam, float shove, float brace, float openAmount, float swing, float broken, float a8, float dissolve, float a10, float necro) {
        }
        public record MothEmpressPose(float flap, float spread, float a2, float a3, float rear, float cast, float lash, float swoop, float moult, float a9, float dissolve, float hurt, float a12) {
        }
        public record MycelorPose(float move, float swing, float a2, float a3, float slash, float storm, float throwHeld, float dash, float mix, float grapple, float laser, float body, float a12, float dying, float a14, float a15) {
        }
        public record NecroTint(int a0, int a1, int a2) {
        }
        public record PaladinPose(float walk, float phase, float lean, float combo, float wantGuard, float bash, float plunge, float rite, float crouch, float rage, float dissolve, float hurt, float a12) {
        }
        public record ReaperPose(float a0, float a1, float swing, float stride, float dash, float a5, float partial, float a7) {
        }
        public record ShadowPose(float walk, float walkBeat, float blade, float a3, float solidify, float a5, float a6, float a7) {
        }
        public record SlimPose(float walk, float walkPos, float headPitch, float mouthOpen, float stomp, int handSign, float whip, int a7, float whipReach, float charge, float a10, float a11) {
        }
        public record VelgaiaPose(float walk, float gaitPhase, float a2, float fly, float a4, float blink, float sit, float tilt, float hop, float headYaw, float headPitch, float tailAngle, float hitFlash, float a13) {
        }
        public record VelgryndPose(float jaw, float cannon, float eruption, float speed, float a4, float a5, float a6, float hit, float a8) {
        }
        public record VesperinePose(float fly, float lean, float headPitch, float mandible, float curl, float sting, float reach, float a7, float death, float hit, float a10) {
        }
        public record VoidPose(float jaw, float breath, float a2, float speed, float swayDrive, float bank, float hurtFlash, float a7, float dispo, float dissolve) {
        }
        /**
         * Thirty components describing a dragon's look. Amphibian is the only record-typed
         * component, and it may be null.
         */
        public record WdStyle(int a0, int horns, int wings, int scales, int variant, int crest, int extras, int markings, int build, int scaleRgb, int bellyRgb, int hornRgb, int membraneRgb, int eyeRgb, int form, int wingPattern, int scalePattern, int patternRgb, int claws, int underbelly, int eyeRgbRight, int hornRgbRight, int membraneRgbRight, float head, int tail, float tailLength, int sex, int wingPairs, Firing.WdAmphibian amphibian, int maneRgb) {
            /**
             * Chains to the full constructor with amphibian null and maneRgb 0, so any code that
             * reads a WdStyle has to allow for a null amphibian.
             */
            public WdStyle(int a0, int horns, int wings, int scales, int variant, int crest, int extras, int markings, int build, int scaleRgb, int bellyRgb, int hornRgb, int membraneRgb, int eyeRgb, int form, int wingPattern, int scalePattern, int patternRgb, int claws, int underbelly, int eyeRgbRight, int hornRgbRight, int membraneRgbRight, float head, int tail, float tailLength, int sex, int wingPairs) { this(a0, horns, wings, scales, variant, crest, extras, markings, build, scaleRgb, bellyRgb, hornRgb, membraneRgb, eyeRgb, form, wingPattern, scalePattern, patternRgb, claws, underbelly, eyeRgbRight, hornRgbRight, membraneRgbRight, head, tail, tailLength, sex, wingPairs, null, 0); }
        }
        /**
         * As with ChaosDragonPose, the trailing function component compares by identity, so poses
         * built with separate lambdas are never equal.
         */
        public record WingedDragonPose(float a0, float a1, float a2, float a3, float a4, float a5, float a6, float a7, float a8, float a9, float a10, float a11, float a12, float a13, float a14, float a15, float a16, float a17, float a18, float a19, float a20, float a21, java.util.function.DoubleBinaryOperator a22) {
        }
        public record WyrmPose(float jaw, float breath, float speed, float a3, float a4, float heat, float hurt, float a7, float dissolve) {
        }
        public record FraudrinPose(float speed, float swing, float toCamBodyLean, float clawSwipe, boolean leftArm, float spear, float spearReach, float a7, float hold, float launch, float stomp, float blast, float strain, float hurt, float bright) {
        }
        /**
         * A caster frame made by traceRig. Root is the lifted body point, and fwd, side and up are
         * unit axes, with side pointing toward the main hand.
         */
        public record TraceRig(Vec3 root, Vec3 fwd, Vec3 side, Vec3 up) {
        }
        /**
         * The two palettes taken by darkSmite, darkLightning and the palette form of blackStorm;
         * ordinal 0 is STORM and 1 is CRIMSON.
         */
        public enum StormPalette {
            STORM, CRIMSON
        }
        /**
         * A nested group holding one render entry point together with its own Pose record, named
         * as Firing.MoldBeasts.Pose.
         */
        public static final class MoldBeasts {
            public static void render(Layers layers, Matrix4f mat, Vec3 origin, int a3, int a4, Vec3 a5, Firing.MoldBeasts.Pose a6) {}
            public record Pose(float bodyYaw, float a1, float tick, float a3, float a4, float a5, float a6, boolean a7, float a8, float a9, float a10, int a11) {
            }
        }
        /**
         * Element-keyed construct entry points. Like the make methods in Firing, each takes an int
         * element right after the camera position.
         */
        public static final class MakeArsenal {
            public static void makePrison(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, double a5, double a6, float age, int duration) {}
            public static void makeSaucer(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 at, Vec3 a5, float age, float a7, float a8) {}
            public static void makeBow(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 dir, float a6, float fade, float age) {}
            public static void makeArrowFlight(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 end, float a6, float age) {}
            public static void makeRampart(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, Vec3 end, float value, float age, int duration, long seed) {}
            public static void makeGeyser(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 start, float age, int a6, float value, long seed) {}
            public static void makeBlade(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 grip, Vec3 dir, Vec3 right, double a7, float a8, float age) {}
            public static void makeUnlimited(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 a4, Vec3 a5, float age, float alpha) {}
            public static void makeHook(Layers layers, Matrix4f world, Vec3 cam, int element, Vec3 from, Vec3 to, float extend, float a7) {}
        }
        /**
         * Eighteen wing-motion values; fromSpread fills them from just a spread and the animation
         * age.
         */
        public record GoddessWingMotion(float a0, float phase, float a2, float a3, float a4, float a5, float a6, float a7, float lift, float a9, float a10, float a11, float a12, float a13, float a14, float a15, float skew, float a17) {
            /**
             * Computes flap as sin(age × 0.15) × 0.2 × spread. It repeats about every 41.9 units
             * of age (2π / 0.15) and peaks at one fifth of the spread. Spread goes into a0, a3,
             * a5, a7, a9, a11, a13, a15 and a17, and the age into a2. The flap goes into phase,
             * a4, a6, lift, a10, a12, a14 and skew. At spread 1 and age about 10.47 the flap is
             * 0.2; at spread 0 every flap is 0.
             */
            public static Firing.GoddessWingMotion fromSpread(float spread, float ageInTicks) { float flap = (float) Math.sin(ageInTicks * 0.15f) * 0.2f * spread; return new GoddessWingMotion(spread, flap, ageInTicks, spread, flap, spread, flap, spread, flap, spread, flap, spread, flap, spread, flap, spread, flap, spread); }
        }
        /**
         * Has a single abstract method, so a lambda can stand in for it. requipSword, requipFlight
         * and blumenblattBlade each take one to place a weapon.
         */
        @FunctionalInterface public interface RequipBladeHook {
            /** Places one requipped weapon at its guard point, pointing along {@code dir}. */
            void place(Vec3 guard, Vec3 dir, Vec3 flat, double size, float alpha);
        }
        /**
         * Optional part of a WdStyle; the short WdStyle constructor leaves it null.
         */
        public record WdAmphibian(int species, int element, int gills, int fins, int gillRgb, int gillTipRgb, int finRgb) {
        }
        /**
         * Bundles per-part matrices and foot points for the Worn drawing methods. A record stores
         * its array components as given, so changes made to them after construction show through
         * the record.
         */
        public record WornBody(Matrix4f[] spaces, Vec3[] feet, boolean slim) {
        }
        /**
         * The result of redDemonGrip and greyDemonGrip: the grip point, the normalised forward
         * direction, and the flat sideways axis multiplied by side.
         */
        public record DemonGrip(Vec3 pos, Vec3 dir, Vec3 across) {
        }
    }
    /**
     * Stateless helpers for animation curves and point layouts. Several turn one direction into a
     * frame with MathHelper.Basis.of, so they share its rule for vertical directions.
     */
    public static final class Anim {
        /**
         * Maps a layer name to one of the five lists. Any other string, including "solid" and
         * wrong-case names such as "Glow", falls to solid. A null name throws
         * NullPointerException, as any switch on a null String does.
         */
        public static GeometryList layer(Layers layers, String name) { return switch (name) { case "glow" -> layers.glow; case "shine" -> layers.shine; case "dark" -> layers.dark; case "haze" -> layers.haze; default -> layers.solid; }; }
        /**
         * Copies m so the caller's matrix is left as it was, moves the copy to c, then rolls it by
         * roll radians about n. Basis.of normalises n, so the axis passed to rotate has unit
         * length, as JOML expects. A roll of 0 leaves only the translation.
         */
        public static Matrix4f plane(Matrix4f m, Vec3 c, Vec3 n, float roll) { MathHelper.Basis b = MathHelper.Basis.of(n); return new Matrix4f(m).translate((float) c.x, (float) c.y, (float) c.z).rotate(roll, (float) b.dir().x, (float) b.dir().y, (float) b.dir().z); }
        /**
         * Grows from 0 to 1 along easeOutCubic over appear, then multiplies by 1 + pulse × sin(t ×
         * rate). With appear 10 and pulse 0, the scale at t 5 is 0.875, and past appear the growth
         * stays at 1 because easeOutCubic clamps. An appear of 0 or less skips the growth. Once
         * grown, a pulse of 0.2 makes the scale swing between 0.8 and 1.2.
         */
        public static float scale(float t, float appear, float pulse, float rate) { return MathHelper.easeOutCubic(appear <= 0f ? 1f : t / appear) * (1f + pulse * (float) Math.sin(t * rate)); }
        /**
         * Takes the lower of a fade-in and a fade-out. The fade-in is smoothstep from 0 to appear,
         * with appear floored at 0.001 so that 0 does not divide by zero. The fade-out falls by
         * smoothstep over the last out units before life. With appear 5, life 40 and out 10, t 2.5
         * gives 0.5, t 20 gives 1, t 35 gives 0.5, and t 40 or later gives 0.
         */
        public static float fade(float t, float appear, float life, float out) { return Math.min(MathHelper.smoothstep(0f, Math.max(1e-3f, appear), t), 1f - MathHelper.smoothstep(life - out, life, t)); }
        /**
         * A plain linear angle with no wrap, so for a long-lived effect the value keeps growing
         * with t.
         */
        public static float spin(float t, float speed) { return t * speed; }
        /**
         * Places count points along n from c over length, each pushed sideways by amp × sin(u ×
         * freq + t), where u runs from 0 to 1. With count 5, u is 0, 0.25, 0.5, 0.75 and 1. Count
         * 1 gives one point at c offset by amp × sin(t), because the divisor is floored at 1, and
         * count 0 gives an empty array. The sideways axis comes from Basis.of(n), so for n near
         * vertical it is +X.
         */
        public static Vec3[] wave(Vec3 c, Vec3 n, float length, float amp, float freq, float t, int count) { MathHelper.Basis b = MathHelper.Basis.of(n); Vec3[] pts = new Vec3[count]; for (int i = 0; i < count; i++) { double u = i / (double) Math.max(1, count - 1); pts[i] = c.add(b.dir().scale(u * length)).add(b.side().scale(amp * Math.sin(u * freq + t))); } return pts; }
        /**
         * Linear width falloff: entry i is width × (1 − i / length), so length 4 and width 2 give
         * 2, 1.5, 1 and 0.5. The last entry stays above zero at width / length, and length 0 gives
         * an empty array.
         */
        public static float[] taper(int length, float width) { float[] w = new float[length]; for (int i = 0; i < length; i++) w[i] = width * (1f - i / (float) Math.max(1, length)); return w; }
        /**
         * An array holding length copies of one colour, for methods that take one colour per
         * point.
         */
        public static int[] solid(int length, int argb) { int[] c = new int[length]; java.util.Arrays.fill(c, argb); return c; }
        /**
         * The side axis of Basis.of(n): n crossed with +Y and normalised, or +X when n is within
         * about 8 degrees of vertical.
         */
        public static Vec3 across(Vec3 n) { return MathHelper.Basis.of(n).side(); }
        /**
         * A point on a circle of the given radius around c, in the plane of Basis.of(n)'s side and
         * up axes. Angle 0 lands on c + side × radius and π/2 on c + up × radius. For n = (0, 0,
         * 1), side is (-1, 0, 0) and up is (0, 1, 0), so the circle stands upright and faces along
         * Z.
         */
        public static Vec3 orbit(Vec3 c, Vec3 n, float radius, float angle) { MathHelper.Basis b = MathHelper.Basis.of(n); return c.add(b.side().scale(radius * Math.cos(angle))).add(b.up().scale(radius * Math.sin(angle))); }
    }
    /**
     * These take one GeometryList rather than a Layers, so the caller chooses the blend list, for
     * instance with Anim.layer(layers, "shine"). Most also take the camera position.
     */
    public static final class Billboards {
        public static void glowDisc(GeometryList shine, Matrix4f matrix, Vec3 center, Vec3 camera, float radius, int rgb, float alpha, int a7) {}
        public static void ribbon(GeometryList shine, Matrix4f matrix, Vec3[] points, float[] widths, int[] colors, Vec3 camera) {}
        public static void starBurst(GeometryList shine, Matrix4f matrix, Vec3 center, Vec3 camera, int arms, float length, float width, int rgb, float alpha, float a9) {}
        public static void glowRing(GeometryList list, Matrix4f m, Vec3 c, Vec3 cam, float a4, float a5, float a6, int a7, float a, int a9) {}
        public static void swirl(GeometryList list, Matrix4f m, Vec3 c, Vec3 cam, float a4, int a5, float a6, float a7, int a8, float a, float r, int a11) {}
        public static void streak(GeometryList list, Matrix4f m, Vec3 c, Vec3 a3, float a4, float a5, int a6, int a7, Vec3 cam) {}
        public static void star(GeometryList glow, Matrix4f matrix, Vec3 position, Vec3 glowCamera, float size, float a5, float a6, int color, float alpha, double a9) {}
    }
    /**
     * Entry points grouped under one feature. Each takes the frame's Layers, the pose matrix and
     * the camera position first, then anchor points, size and time, and most end with a seed.
     */
    public static final class Chiron {
        public static void transform(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float t, long seed) {}
        public static void flood(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float t, long seed) {}
        public static void claw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, float size, int a6, float t, long seed) {}
        public static void tail(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, float t, long seed) {}
        public static void lunge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, boolean a5, float t, int life, long seed) {}
        public static void flames(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float yaw, float t, int life, long seed, boolean firstPerson) {}
        public static void breath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 to, boolean a5, float t, long seed) {}
        public static void hide(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float t, int life, boolean firstPerson) {}
        public static void phoenix(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float size, float yaw, float t, int life, long seed, boolean firstPerson) {}
        public static void dive(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 a4, float t, long seed) {}
        public static void sunfall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float t, long seed) {}
        public static void scorch(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float t, long seed) {}
    }
    /**
     * Colour math on plain 0xRRGGBB ints and six-shade ramps. lerpRgb is the core that shade,
     * tint, retint and dragonHaki all call, and ramp builds its six entries from shade, so the
     * alpha byte of any input is dropped along the way. The palette tables are arrays of ramps,
     * indexed through pick or resolve.
     */
    public static final class Colors {
        /**
         * ramps turns each of the eight bases into its own six-shade ramp, so the table holds
         * eight palettes of six colours. Each inner array is shared by everyone who reads the
         * table.
         */
        public static final int[][] GLACIER_ICE = ramps(0xBFEFFF, 0x8FD8FF, 0x5AB4E8, 0xE8FBFF, 0x3C7FB0, 0xA0E6F0, 0x6FC3DF, 0xD6F5FF);
        public static final int[][] VALKYRIE_WATER = ramps(0x3FA9F5, 0x1E6FD9, 0x7FDBFF, 0x2AC3C3, 0x0B4F8A, 0x9EE7F7, 0x4F8FE0, 0xC8F1FF);
        public static final int[][] SPIRAL_BODIES = ramps(0x1A0B3D, 0x2E1A6B, 0x0D2B4F, 0x3D0B2E, 0x0B3D2E, 0x4F3A0D, 0x222233, 0x5A1A8C);
        /**
         * Two single ramps rather than tables, each six colours built from one base.
         */
        public static final int[] SPIRAL_COAT_HOPE = ramp(0x3FD46B), SPIRAL_COAT_VOID = ramp(0x2A1040);
        public static final int[][] DRAGON_BREAK_PALETTES = ramps(0xFF5A1F, 0x3FB8FF, 0xFFE066, 0x7A1FD0, 0x4CD964, 0xE0E0E0, 0x8B0000, 0x222222);
        public static final int[][] FANG_BITE = ramps(0xFFFFFF, 0xFF3030, 0x60A0FF, 0x40FF80, 0xC060FF, 0xFFD040, 0x303030, 0xFF80C0);
        public static final int[][] GODDESS_FEATHERS = ramps(0xFFF6D8, 0xFFE9A0, 0xE8F4FF, 0xFFD0E8, 0xD8FFE8, 0xFFFFFF, 0xF0D080, 0xC8D8FF);
        public static final int[][] FAIRY_MEMBRANES = ramps(0xB8FFE0, 0xFFD0F0, 0xD0E8FF, 0xFFF0B0, 0xE0C0FF, 0xA0FFC0, 0xFFE0C0, 0xC0FFFF);
        public static final int[][] DEMON_DARKNESS = ramps(0x2A0A0A, 0x1A0A2A, 0x0A0A0A, 0x3A0A1A, 0x200A30, 0x101018, 0x3A1A0A, 0x180818);
        /**
         * A flat list of eight single colours rather than ramps, so pick does not apply to it.
         */
        public static final int[] BARYON_STRIPES = {0xFFB000, 0xFF5000, 0xFFE000, 0xFF2060, 0x40C0FF, 0xFFFFFF, 0xA040FF, 0x40FF80};
        public static final int[][] ANTI_MAGIC_BODIES = ramps(0x101010, 0x202030, 0x301818, 0x182018, 0x281838, 0x383838, 0x0A1A2A, 0x2A1A0A);
        public static final int[][] SPIRIT_EYES = ramps(0xFFFFFF, 0x80FFFF, 0xFFE080, 0xFF8080, 0xA0FF80, 0xC080FF, 0x80A0FF, 0xFFC0E0);
        public static final int[][] BARYON_CLOAKS = ramps(0x2A2A40, 0x402A2A, 0x2A402A, 0x40402A, 0x402A40, 0x2A4040, 0x303030, 0x483018);
        public static final int[][] SPIRIT_DIVE = ramps(0x80E0FF, 0xFFFFFF, 0x60FFC0, 0xFFD080, 0xC0A0FF, 0xFF90B0, 0xA0C0FF, 0xE0FFA0);
        public static final int[][] SHINRA_SKINS = ramps(0xF0C8A0, 0xD8A878, 0xB08058, 0x805838, 0xFFE0C8, 0x604030, 0xE8B890, 0xC89870);
        /**
         * Also a flat list of eight single colours, like SHINRA_WRAPS below.
         */
        public static final int[] SHINRA_TATTOOS = {0x202020, 0x801010, 0x102080, 0x108020, 0x601060, 0x806010, 0x106060, 0x404040};
        public static final int[] SHINRA_WRAPS = {0xF0F0F0, 0xE0D0B0, 0x303030, 0xA02020, 0x2040A0, 0x20A040, 0xD0A020, 0x8040A0};
        public static final int[][] SPIRAL_EYES = ramps(0xFF3030, 0x30A0FF, 0xFFD030, 0x30FF90, 0xC030FF, 0xFFFFFF, 0xFF80C0, 0x80FFFF);
        /**
         * Package-private; outside code reaches it only through nuclear and cannon.
         */
        static final int[][] NUCLEAR = ramps(0xFFE080, 0x80FF60, 0xFF6020, 0x60C0FF, 0xFF40C0, 0xFFFFFF, 0xC0FF40, 0xFFA040);
        /** Six shades of {@code rgb}: deep, dark, base, light, bright, white-hot. */
        public static int[] ramp(int rgb) { return new int[]{shade(rgb, 0.35f), shade(rgb, 0.65f), rgb, shade(rgb, 1.3f), shade(rgb, 1.6f), shade(rgb, 1.9f)}; }
        /**
         * Builds one ramp per base in the given order, so ramps(a, b) returns {ramp(a), ramp(b)}.
         * Calling it with no bases gives an empty table.
         */
        public static int[][] ramps(int... bases) { int[][] out = new int[bases.length][]; for (int i = 0; i < bases.length; i++) out[i] = ramp(bases[i]); return out; }
        /**
         * Wraps any index into range with floorMod, so with eight palettes index 9 picks 1 and
         * index -1 picks 7. It returns the stored array rather than a copy, so a caller that
         * writes into it changes the shared palette for everyone. An empty table makes floorMod
         * divide by zero and throw ArithmeticException.
         */
        public static int[] pick(int[][] palettes, int index) { return palettes[Math.floorMod(index, palettes.length)]; }
        /**
         * Clones the palette first, so the input is left alone. When bright, each entry is pushed
         * 30 percent of the way toward white by shade(…, 1.3f); a channel of 100 becomes 100 + 155
         * × 0.3, which rounds to 147.
         */
        public static int[] spaceGalaxy(int[] bodyPalette, boolean bright) { int[] out = bodyPalette.clone(); if (bright) for (int i = 0; i < out.length; i++) out[i] = shade(out[i], 1.3f); return out; }
        /**
         * Blends from the first colour toward the second by factor / 10, capped at 1, then ramps
         * the result. Factor 5 gives the half-way colour and factor 10 or more gives the second
         * colour. Zero or negative factors give the first colour, because lerpRgb clamps t at 0.
         */
        public static int[] dragonHaki(int factor) { return ramp(lerpRgb(Math.min(1f, factor / 10f), 0xC9A227, 0x7A1FD0)); }
        /**
         * Clamps alpha to 0..1, scales it by 255 and truncates, then puts it in the top byte over
         * the low 24 bits of rgb. Alpha 0.5 gives 127 (0x7F), not 128. Alpha 1 gives 0xFF, which
         * sets the sign bit and makes the int negative. Any alpha already present in rgb is masked
         * off.
         */
        public static int pack(float alpha, int rgb) { return ((int) (Math.max(0f, Math.min(1f, alpha)) * 255f) << 24) | (rgb & 0xFFFFFF); }
        /**
         * Blends each colour channel on its own: shifts 0, 8 and 16 pick blue, green and red, t is
         * clamped to 0..1, and each channel is rounded. Blending 0x000000 to 0xFF0000 at t 0.5
         * gives red 127.5, which rounds to 128, so the result is 0x800000. Bits above red, such as
         * alpha, are left out of the result.
         */
        public static int lerpRgb(float t, int from, int to) { int r = 0; for (int s = 0; s <= 16; s += 8) { int a = from >> s & 255, b = to >> s & 255; r |= Math.round(a + (b - a) * Math.max(0f, Math.min(1f, t))) << s; } return r; }
        /**
         * Wraps the index through pick, so any int selects one of the eight NUCLEAR ramps.
         */
        public static int[] nuclear(int palette) { return pick(NUCLEAR, palette); }
        /**
         * Offset by one from nuclear, so cannon(p) equals nuclear(p + 1), and cannon(7) wraps to
         * nuclear(0). For Integer.MAX_VALUE the +1 overflows to MIN_VALUE, which floorMod still
         * maps into range.
         */
        public static int[] cannon(int palette) { return pick(NUCLEAR, palette + 1); }
        /**
         * holy, forbidden and draconic all follow the same pattern: a wrapped lookup into one
         * table that returns the shared ramp.
         */
        public static int[] holy(int palette) { return pick(GODDESS_FEATHERS, palette); }
        public static int[] forbidden(int palette) { return pick(DEMON_DARKNESS, palette); }
        public static int[] draconic(int palette) { return pick(DRAGON_BREAK_PALETTES, palette); }
        /**
         * Moves a colour toward black when factor is below 1 and toward white when it is 1 or
         * more, by the distance from 1. Factor 0.35 moves 65 percent toward black, so a channel of
         * 200 becomes 70. Factor 1.6 moves 60 percent toward white, so 100 becomes 193. Factor 1
         * returns the colour unchanged. Factors of 2 or more give white and factors of 0 or less
         * give black, because lerpRgb clamps.
         */
        public static int shade(int rgb, float factor) { return lerpRgb(factor < 1f ? 1f - factor : factor - 1f, rgb, factor < 1f ? 0 : 0xFFFFFF); }
        /**
         * Pulls every entry 60 percent of the way toward rgb into a new array; a preset channel of
         * 0 with a target of 255 gives 153. The preset itself is not changed.
         */
        public static int[] retint(int[] preset, int rgb) { int[] out = new int[preset.length]; for (int i = 0; i < out.length; i++) out[i] = lerpRgb(0.6f, preset[i], rgb); return out; }
        /**
         * A half-way blend; swapping the two colours gives the same result, so 0x000000 and
         * 0xFF0000 give 0x800000 either way.
         */
        public static int tint(int rgb, int preset) { return lerpRgb(0.5f, rgb, preset); }
        /**
         * Weights red 3, green 6 and blue 1, which sum to 10, so the test is whether the weighted
         * average is below 128. Mid grey 0x808080 sums to exactly 1280 and counts as light, while
         * 0x7F7F7F sums to 1270 and counts as dark. Pure blue 0x0000FF sums to 255 and counts as
         * dark.
         */
        public static boolean isDark(int rgb) { return ((rgb >> 16 & 255) * 3 + (rgb >> 8 & 255) * 6 + (rgb & 255)) < 1280; }
        /**
         * The same lookup as holy: a wrapped pick from GODDESS_FEATHERS.
         */
        public static int[] featherPalette(int index) { return pick(GODDESS_FEATHERS, index); }
        /**
         * Darkens rgb first, with shade 0.4 moving each channel 60 percent toward black, then
         * ramps that darker base, so the ramp's middle entry is the darkened colour rather than
         * rgb.
         */
        public static int[] darknessPalette(int rgb) { return ramp(shade(rgb, 0.4f)); }
        /**
         * The ramp of rgb as given, with rgb itself as the third, middle entry.
         */
        public static int[] membranePalette(int rgb) { return ramp(rgb); }
        /**
         * Uses the preset table when color is a valid index, from 0 to the table length minus one,
         * and passes every other value, negatives included, to custom unchanged. Unlike pick there
         * is no wrap: with eight palettes, 8 goes to custom rather than to palette 0. A preset
         * comes back as the shared array.
         */
        public static int[] resolve(int color, int[][] palettes, java.util.function.IntFunction<int[]> custom) { return color >= 0 && color < palettes.length ? palettes[color] : custom.apply(color); }
    }
    /**
     * Entry points with the same leading arguments as the other groups. nikaAura and nikaBolts
     * also take two edge colours.
     */
    public static final class Fruits {
        public static void stretchLines(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 shoulder, Vec3 hand, float fast, long seed) {}
        public static void ripple(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 hand, float a4, int a5, long seed) {}
        public static void bajrangImpact(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 apex, float a4, float value, long seed) {}
        public static void seam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 seam, Vec3 a4, float a5, float a6) {}
        public static void festivalBlades(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float value, float age, float life, long seed) {}
        public static void room(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float a4, float a5, int a6, long a7) {}
        public static void hiken(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float t, float size, long seed) {}
        public static void kaifu(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float t, float size, long seed) {}
        public static void fireSun(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, float size, float t, long seed) {}
        public static void bat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 dir, float t, long seed) {}
        public static void fireflies(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float life, int value, float extra, long seed) {}
        public static void fireWall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float value, float age, float life, long seed) {}
        public static void drumsOfLiberation(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float value, long seed) {}
        public static void shambles(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float extra, float age) {}
        public static void takt(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float value, float extra, float age, float life) {}
        public static void heartCube(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 to, float age, float life) {}
        public static void gammaKnife(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float age, float life, long seed) {}
        public static void counterArc(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void boloBreath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float life, float value, long seed) {}
        public static void scissors(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float value, float age, long seed) {}
        public static void lunge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float value, float age, long seed) {}
        public static void tokage(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float life, float value, float extra, long seed) {}
        public static void quakeCrack(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void shimaYurashi(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float life, float value, long seed) {}
        public static void nikaBolts(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 hand, double a4, double a5, int a6, long a7, float a8, int edgeA, int edgeB) {}
        public static void steam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float t, boolean a7, int entityId) {}
        public static void nikaAura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float w, float h, float a6, float t, int entityId, int edgeA, int edgeB, boolean bolts, boolean glow, boolean beat, boolean sparkles) {}
        public static void bubbleFists(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 feet, float yBodyRot, float h, float t, int entityId) {}
        public static void doppelman(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float yBodyRot, float value, float age, float life, long seed) {}
    }
    /**
     * Scalar easing, a Bezier point, an orthonormal frame and a damped spring; every helper here
     * except Spring is a pure function.
     */
    public static final class MathHelper {
        /**
         * Eases age over duration with easeOutCubic. Half the duration gives 0.875, and the full
         * duration or more gives 1. A duration of 0 or less counts as already fully grown.
         */
        public static float grow(float age, float duration) { return easeOutCubic(duration <= 0f ? 1f : age / duration); }
        /**
         * Hermite smoothstep: x is mapped to 0..1 between the edges and clamped, then shaped by t²
         * × (3 − 2t). For edges 0 and 10, x 5 gives 0.5 and x 2.5 gives 0.15625. Passing the edges
         * in reverse order makes the curve fall instead of rise.
         */
        public static float smoothstep(float edge0, float edge1, float x) { float t = Math.max(0f, Math.min(1f, (x - edge0) / (edge1 - edge0))); return t * t * (3f - 2f * t); }
        /**
         * Clamps t to 0..1 and returns 1 − (1 − t)³, so the curve starts steep and flattens out: t
         * 0.5 gives 0.875 and t 0.25 gives about 0.578.
         */
        public static float easeOutCubic(float t) { float u = 1f - Math.max(0f, Math.min(1f, t)); return 1f - u * u * u; }
        /**
         * A standard quadratic Bezier, weighting a, control and b by (1 − t)², 2t(1 − t) and t².
         * At t 0.5 the point is a quarter of a, half of control and a quarter of b. t is not
         * clamped, so values outside 0..1 extend the curve past its ends.
         */
        public static Vec3 quadraticBezier(Vec3 a, Vec3 control, Vec3 b, double t) { double u = 1 - t; return a.scale(u * u).add(control.scale(2 * u * t)).add(b.scale(t * t)); }
        /**
         * An orthonormal frame built from one non-zero direction: dir, side and up are each unit
         * length and at right angles to each other.
         */
        public record Basis(Vec3 dir, Vec3 side, Vec3 up) {
            /**
             * Normalises facing, then takes side as dir crossed with +Y. When dir is within about
             * 8 degrees of straight up or down, that cross product would be near zero, so side is
             * +X instead. Up is side crossed with dir. Facing (0, 0, 1) gives side (-1, 0, 0) and
             * up (0, 1, 0), and facing (0, 1, 0) gives side (1, 0, 0) and up (0, 0, 1).
             */
            public static Basis of(Vec3 facing) { Vec3 dir = facing.normalize(); Vec3 side = Math.abs(dir.y) > 0.99 ? new Vec3(1, 0, 0) : dir.cross(new Vec3(0, 1, 0)).normalize(); return new Basis(dir, side, side.cross(dir)); }
        }
        /**
         * A one-dimensional spring that chases a target. step sets x = omega × dt and computes a
         * factor 1 / (1 + x + 0.48x² + 0.235x³), which approximates e^−x. It then updates velocity
         * and value from the offset to the target. With value 0, velocity 0, target 1, omega 10
         * and dt 0.05, x is 0.5 and the factor is about 0.606. Velocity becomes about 3.03 and
         * value about 0.091.
         */
        public static final class Spring {
            /**
             * Position and speed persist between step calls, so each Spring should be stepped once
             * per frame with the real elapsed dt.
             */
            private float value, velocity;
            /**
             * Starts at rest at the given value, with velocity 0.
             */
            public Spring(float value) { this.value = value; }
            /**
             * Jumps straight to target and zeroes velocity, so the next step starts at rest there.
             * Use it on a first frame or a teleport so the spring does not sweep across the gap.
             */
            public void snap(float target) { value = target; velocity = 0f; }
            /** Critically damped step toward {@code target} at angular frequency {@code omega} over {@code dt}. */
            public float step(float target, float omega, float dt) { float x = omega * dt, exp = 1f / (1f + x + 0.48f * x * x + 0.235f * x * x * x), change = value - target, temp = (velocity + omega * change) * dt; velocity = (velocity - omega * temp) * exp; value = target + (change + temp) * exp; return value; }
        }
    }
    /**
     * Entry points that take the frame's Layers, the pose matrix and the camera position first.
     * note takes a fuse and a slot in place of a seed.
     */
    public static final class Orpheus {
        public static void burst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float age, long seed) {}
        public static void shatter(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float age, long seed) {}
        public static void orchestra(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float age, int life, long seed) {}
        public static void charge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float power, float age, long seed) {}
        public static void requiem(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float size, float age, long seed) {}
        public static void blast(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, Vec3 to, float age, long seed) {}
        public static void note(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 center, double a4, float age, float fuse, int slot) {}
    }
    /**
     * Unlike the other groups, these take no pose matrix: only a Layers and the camera position,
     * followed by values such as height, phase, charges and ages.
     */
    public static final class Rimuru {
        public static void aura(Layers fx, Vec3 cam, float height, int phase, float t, float a5, long seed) {}
        public static void orbs(Layers fx, Vec3 cam, float height, int charges, int maxCharges, float t, int phase) {}
        public static int tint(int phase) { return 0; }
        public static void groundMark(Layers fx, Vec3 cam, Vec3 mark, float lightningRadius, float a4, int lightningWarning, int a6) {}
        public static void strike(Layers fx, Vec3 cam, Vec3 mark, float lightningRadius, float a4, float a5, int a6) {}
        public static void wave(Layers fx, Vec3 cam, Vec3 a2, float coercionRadius, float age, int coercionWindup, float a6, int tint) {}
        public static void vortex(Layers fx, Vec3 cam, Vec3 a2, float age, int darknessTicks, float darknessRadius) {}
        public static void overload(Layers fx, Vec3 cam, Vec3 eye, Vec3 a3, float age, int overloadCharge, float overloadRange, int charges, int phase) {}
        public static void shift(Layers fx, Vec3 cam, float height, float age, float a4, int phase) {}
        public static void digest(Layers fx, Vec3 cam, float height, float age, int digestionTicks, int phase) {}
        public static void error(Layers fx, Vec3 cam, float height, float age, int calculationErrorStun) {}
        public static void avatar(Layers layers, Vec3 cam, float bbHeight, float a3, float t) {}
    }
    /**
     * Primitive builders that write into one GeometryList under a matrix. Colours are argb ints,
     * the same packing that Colors.pack produces and GeometryList.add stores.
     */
    public static final class Shapes {
        public static void drawCrystal(GeometryList dark, Matrix4f matrix, Vec3 base, Vec3 tip, float radius, int sides, float a6, int lightArgb, int darkArgb, int tipArgb) {}
        public static void drawTube(GeometryList dark, Matrix4f matrix, Vec3[] spine, float[] radii, int[] colors, int sides) {}
        public static void drawSphere(GeometryList dark, Matrix4f matrix, Vec3 center, double radius, int a4, int a5, int topArgb, int bottomArgb) {}
        public static void drawTwoSidedQuad(GeometryList dark, Matrix4f matrix, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int argb, int a7, int a8, int a9) {}
        public static void drawFan(GeometryList dark, Matrix4f matrix, Vec3 center, Vec3[] edge, int centerArgb, int edgeArgb) {}
        public static void drawVolumetricLine(GeometryList glow, Matrix4f matrix, Vec3 start, Vec3 end, float thickness, int argb) {}
        public static void drawTaperedLine(GeometryList glow, Matrix4f matrix, Vec3 start, Vec3 end, float thickStart, float thickEnd, int argbStart, int argbEnd) {}
        public static void drawLightningArc(GeometryList shine, Matrix4f matrix, Vec3 start, Vec3 end, float displacement, int generations, float thickness, int argb, long seed) {}
        public static void drawQuad(GeometryList geo, Matrix4f matrix, Vec3 a2, Vec3 a3, Vec3 a4, Vec3 a5, int argb, int a7, int a8, int a9) {}
        public static void drawFlatRing(GeometryList list, Matrix4f plane, float a2, float a3, int a4, int a5, int a6) {}
        public static void drawPolygon(GeometryList list, Matrix4f plane, int a2, float a3, int a4, float a5, int a6) {}
        public static void drawStarPolygon(GeometryList list, Matrix4f plane, int a2, int a3, float a4, int a5, float a6, int a7) {}
        public static void drawMagicCircle(GeometryList list, Matrix4f plane, float a2, int a3, int a4, float a5, int a6) {}
        public static void drawRuneBand(GeometryList list, Matrix4f plane, float a2, float a3, int a4, int a5, int a6, long seed) {}
        public static void drawVortexDisc(GeometryList list, Matrix4f plane, float a2, int a3, float a4, int a5, float a6, int a7, int a8, int a9) {}
        public static void drawHelix(GeometryList list, Matrix4f plane, float a2, float a3, int a4, int a5, float a6, int a7) {}
        public static void drawTorus(GeometryList list, Matrix4f plane, float a2, float a3, int a4, int a5, float a6, int a7) {}
        public static void drawFlatDisc(GeometryList list, Matrix4f plane, Vec3 a2, float a3, int a4, int a5, int a6) {}
        public static void drawFlatArc(GeometryList list, Matrix4f plane, float a2, float a3, float a4, float a5, int a6, int a7, int a8) {}
    }
    /**
     * Shared entry points for the slayer schools. Most take an int school, and the three scale
     * skins here build their Looks through Firing.scaleLook.
     */
    public static final class SlayerSchools {
        public static void breath(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float age, int duration, float value, float extra, int school, long seed) {}
        public static void beam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 end, float age, int duration, float value, int school, long seed) {}
        public static void shotHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int school, long seed) {}
        public static void mark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, int duration, float value, float extra, int school, long seed) {}
        public static void column(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int school, long seed) {}
        public static void burst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, int school, long seed) {}
        public static void zone(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, int school, long seed) {}
        public static void hold(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float extra, float value, float age, int duration, int school, long seed) {}
        public static void spine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, int school, long seed) {}
        public static void encase(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float extra, float value, float age, int duration, int school, long seed) {}
        public static void slam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int school, long seed) {}
        public static void rush(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, int school, long seed) {}
        public static void invert(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, int school, long seed) {}
        public static void meltdown(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int school, long seed) {}
        public static void mushroomCloud(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void moonfall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, int school, long seed) {}
        public static void accretion(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, int school, long seed) {}
        public static void fusionStar(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void solarFlare(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, long seed) {}
        public static void verdantSerpent(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void tornado(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, int duration, float extra, int school, long seed) {}
        public static void constellation(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 from, Vec3 to, float age, int duration, long seed) {}
        public static void starfall(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void supernova(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void requiem(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 end, float age, int duration, float value, long seed) {}
        public static void modeBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 at, float age, float value, float extra, int a7, long seed) {}
        public static void lightBeam(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 m, Vec3 end, float age, int duration, float value, long seed) {}
        public static void lightDash(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void lanceHit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, int a6, long seed) {}
        public static void lightMark(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float age, int duration, float value, float extra, long seed) {}
        public static void lightColumn(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void fallenSun(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void darkStep(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, float value, long seed) {}
        public static void darkGrasp(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float extra, float value, float age, int duration, long seed) {}
        public static void darkBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void darkDome(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void holyChain(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, Vec3 a5, float extra, float age, int duration, long seed) {}
        public static void sanctuary(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void holyCross(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void crystalSpine(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, Vec3 end, float age, int duration, float value, long seed) {}
        public static void crystalBurst(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, float value, long seed) {}
        public static void crystalCathedral(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 start, float age, int duration, float value, long seed) {}
        public static void crystalEncase(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float extra, float value, float age, int duration, long seed) {}
        public static void eat(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, Vec3 a4, float age, float value, int a7, long seed) {}
        public static void lance(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float t, int a6, long seed) {}
        public static void darkMaw(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, float t, long seed) {}
        public static void crystalShard(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float t, long seed) {}
        public static void shot(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 pos, Vec3 pdir, float t, int a6, long seed) {}
        public static void armsLimb(Layers layers, Matrix4f space, float a2, float a3, float a4, float a5, float a6, float a7, float t, float armedAlpha, int a10, double phase) {}
        /**
         * Like the skins in Firing, each of these three makes a new Look per call, with MEDIUM
         * coverage and its own id and base colour.
         */
        public static DragonScaleSkins.Look gravityDragonScaleSkin() { return Firing.scaleLook("gravityDragon", 0x503080, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look woodDragonScaleSkin() { return Firing.scaleLook("woodDragon", 0x5A8030, DragonScaleSkins.MEDIUM); }
        public static DragonScaleSkins.Look arcaneDragonScaleSkin() { return Firing.scaleLook("arcaneDragon", 0x8050D0, DragonScaleSkins.MEDIUM); }
        public static void orbit(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 a3, float bbHeight, float age, int duration, int value, float extra, int school, long seed) {}
        public static void aura(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float a7, int a8, int entityId) {}
        public static void carapace(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float a7, int entityId) {}
        public static void cherenkov(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bh, float t, float a6, int entityId) {}
        public static void shieldPlates(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 base, float bw, float bh, float t, float a7, int slot, int entityId) {}
        public static void charge(Layers layers, Matrix4f matrix, Vec3 cam, Vec3 orb, float t, float prog, int schoolCharge, int entityId) {}
    }
    /**
     * Block-aware helpers that read a BlockGetter for terrain heights and block-textured boxes.
     */
    public static final class Textured {
        public static Column[] scanColumns(net.minecraft.world.level.BlockGetter level, Vec3 center, float radius) { return new Column[0]; }
        public static void box(GeometryList solid, Matrix4f matrix, Vec3 blockCenter, Vec3 ax, Vec3 ay, Vec3 az, double a6, net.minecraft.client.renderer.texture.TextureAtlasSprite a7, int a8, int a9, float a10, Vec3 key) {}
        /**
         * Looks for the ground under (x, z). It starts four blocks above floor(y), walks down 32
         * positions, and returns the top face (block y + 1) of the first block that is not air.
         * With y 64.3 it checks 68 down to 37, and a block at 63 gives 64. Fluids and plants are
         * not air, so water or tall grass stops the search. If all 32 positions are air, y comes
         * back unchanged.
         */
        public static double surfaceY(net.minecraft.world.level.BlockGetter level, int x, int z, double y) { for (int i = (int) Math.floor(y) + 4, min = i - 32; i > min; i--) if (!level.getBlockState(new net.minecraft.core.BlockPos(x, i, z)).isAir()) return i + 1; return y; }
        public static final class Column {
        }
    }
    /**
     * Holds the sandstorm entry point, which takes a Layers, a matrix and a vector toward the
     * camera.
     */
    public static final class Weather {
        public static void sandstorm(Layers out, Matrix4f matrix, Vec3 toCamera, float time, float a4, int a5, long a6) {}
    }
    /**
     * Beam builders plus two pure helpers: spine lays out points on a straight line and profile
     * gives a width for each point. Built with the same segs, their two arrays line up index for
     * index.
     */
    public static final class Beams {
        public static void lightningBeam(Layers layers, Matrix4f matrix, Vec3 camera, Vec3 start, Vec3 end, float width, float time, long seed, int glowRgb, int coreRgb, float alpha) {}
        /**
         * Spaces segs + 1 points evenly from start along dir for length, with point i at length ×
         * i / segs. Length 10 and segs 4 give points at 0, 2.5, 5, 7.5 and 10. dir is normalised,
         * so only its direction matters, and segs 0 gives the single point start.
         */
        public static Vec3[] spine(Vec3 start, Vec3 dir, double length, int segs) { Vec3[] pts = new Vec3[segs + 1]; for (int i = 0; i <= segs; i++) pts[i] = start.add(dir.normalize().scale(length * i / Math.max(1, segs))); return pts; }
        /**
         * Gives each spine point a width of √u × (1 − u) × 2, which is zero at both ends and peaks
         * about a third of the way along at roughly 0.77. For segs 4 the widths are 0, 0.75,
         * 0.707, 0.433 and 0, one per point from spine.
         */
        public static float[] profile(WidthProfile profile, double length, int segs) { float[] w = new float[segs + 1]; for (int i = 0; i <= segs; i++) { float u = i / (float) Math.max(1, segs); w[i] = (float) Math.sqrt(u) * (1f - u) * 2f; } return w; }
        /**
         * Returns the varargs array itself, a short way to write a colour list inline; no copy is
         * made.
         */
        public static int[] layers(int... rgbs) { return rgbs; }
        public static void helixStrands(GeometryList glow, Matrix4f matrix, Vec3 cam, MathHelper.Basis basis, Vec3[] spine, float[] prof, double wake, float a7, int a8, float a9, double a10, int a11, int a12, float a13) {}
        public static void layered(GeometryList glow, Matrix4f matrix, Vec3 cam, Vec3[] spine, float[] prof, float a5, int[] a6, float age, float a8, float a9) {}
        /**
         * COMET is the only constant, and it is passed to profile.
         */
        public enum WidthProfile {
            COMET
        }
    }
    /**
     * Resolves circle sheet names and draws a named circle part on a plane matrix.
     */
    public static final class MagicCircles {
        /**
         * Lower-cases the sheet name with Locale.ROOT so the result does not depend on the
         * machine's locale; under a Turkish locale a plain toLowerCase would turn "I" into a
         * dotless i. A null name throws NullPointerException.
         */
        public static String byName(String sheet) { return sheet.toLowerCase(java.util.Locale.ROOT); }
        public static void draw(Layers layers, Matrix4f plane, String a2, MagicCircles.Part a3, float a4, int a5, float t, int a7) {}
        public enum Part {
        }
    }
    /**
     * Fourteen style values for spell and vanity effects, passed to Firing's spell methods as look
     * or fxLook; material is its only String component.
     */
    public record SpellLook(int style, int primary, int secondary, float scale, float glow, float bloom, float sparks, float trail, float spin, int accents, int impact, int trailStyle, int colorMode, String material) {
    }
    /**
     * Holds the heavy metal plating skin.
     */
    public static final class BodyPlating {
        /**
         * Same base colour and IRON coverage as the iron dragon skins in Firing, under its own id,
         * with a new Look on each call.
         */
        public static DragonScaleSkins.Look heavyMetalSkin() { return Firing.scaleLook("heavy_metal", 0x8A8F98, DragonScaleSkins.IRON); }
    }
}
