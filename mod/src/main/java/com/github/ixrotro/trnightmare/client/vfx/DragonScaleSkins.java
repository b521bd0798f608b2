/*
 * Builds and draws a procedural dragon-scale layer over a humanoid model. `render` and `renderArm`
 * first pass the source `Look` through `tune`, which applies the wearer's resolved cosmetic
 * options and yields a cache key. Next, `skin` either reuses the pair of 64x64 base and glow
 * textures baked for that key or paints and registers new ones. The scales are drawn on inflated
 * player-mesh parts that copy the parent model's pose, followed by an optional emissive glow pass.
 * Every cache and timer here is a static field shared by all entities, held in plain `HashMap`s
 * and arrays with no locking, and idle textures are released by a throttled sweep.
 */
package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.client.blackhole.compat.ShaderCompat;
import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;
import com.github.ixrotro.trnightmare.config.cosmetic.DragonScaleClientConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.DragonScaleCosmetics;
import com.github.ixrotro.trnightmare.feature.dragonslayer.DragonElement;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

public final class DragonScaleSkins {
    /**
     * Texture width and height. It also matches the UV size the player mesh is baked with, so the
     * standard player UV layout lines up with the painted images.
     */
    private static final int SIZE = 64;
    /**
     * Any forearm start row this large leaves every arm row uncovered: even with the -1 column
     * jitter the start row stays at 98, far below the last row (11) of a 12-row arm.
     */
    private static final int NO_ARM = 99;
    /**
     * Minimum gap between two texture sweeps.
     */
    private static final long SWEEP_MS = 10_000;
    /**
     * A cached skin not fetched for longer than this is released at the next sweep.
     */
    private static final long IDLE_MS = 30_000;
    /**
     * Alpha of lattice-line pixels; the rim uses `BORDER_ALPHA`, and the devil halo uses
     * `BORDER_ALPHA` minus 136, which is 104.
     */
    private static final int LINE_ALPHA = 230;
    private static final int BORDER_ALPHA = 240;
    /**
     * Cube inflation for tier 0. Each tier adds `TIER_STEP`, with the tier clamped to 0..7, so
     * inflation runs from 0.30 up to 0.58.
     */
    private static final float BASE_INFLATE = 0.30F;
    private static final float HAT_INFLATE = 0.56F;
    private static final float TIER_STEP = 0.04F;
    private static final long SHADER_CHECK_MS = 1_000;

    /**
     * Part kinds that `covered`, `paint` and `devilMark` switch on; the number only selects a
     * branch.
     */
    private static final int ARM = 0;
    private static final int HEAD = 1;
    private static final int BODY = 2;
    private static final int LEG = 3;

    // Coverage masks per face: each digit is the level a pixel needs (0 = never).
    private static final String[] HEAD_SIDE = {
            "12200000", "11220000", "11122000", "11122000",
            "11112000", "11122000", "11220000", "12200000"};
    /**
     * Rows are texture rows from the top of the face, and columns are strip columns within the
     * face. The 8-wide front and back grids match the body's width, and the 4-wide side grids
     * match its depth.
     */
    private static final String[] BODY_FRONT = {
            "21000012", "11200211", "12000021", "20020002",
            "00222200", "00122000", "00022000", "00000000",
            "00000000", "00000000", "00000000", "00000000"};
    private static final String[] BODY_SIDE = {
            "2200", "1220", "1122", "1112", "1122", "1220", "2200", "2000",
            "0000", "0000", "0000", "0000"};
    private static final String[] BODY_BACK = {
            "22000022", "22000022", "20000002", "00000000",
            "00000000", "00000000", "00000000", "00000000",
            "00000000", "00000000", "00000000", "00000000"};
    /**
     * The leg grids paint only rows 6 to 10, a band of plating around the knee.
     */
    private static final String[] LEG_FRONT = {
            "0000", "0000", "0000", "0000", "0000", "0000",
            "0220", "2112", "0110", "2112", "0220", "0000"};
    private static final String[] LEG_SIDE = {
            "0000", "0000", "0000", "0000", "0000", "0000",
            "2000", "1200", "1200", "1200", "2000", "0000"};

    /**
     * Per-set coverage: {@code forearm} is the arm row where plating starts
     * ({@link #NO_ARM} for none), {@code fade} the height of the ragged band
     * above it. {@code head/torso/shin} are 0 bare, 1 partial, 2 full.
     * {@code armsOnly} restricts painting to the arms.
     */
    public record Coverage(String id, int forearm, int fade,
                           int head, int torso, int shin,
                           boolean claws, boolean armsOnly) {
    }

    /**
     * Example: `HEAVY` plates each arm from about row 4 down, fading raggedly over rows 0 to 3. It
     * gives a full head and torso and the partial shin piece.
     */
    public static final Coverage HEAVY = new Coverage("heavy", 4, 4, 2, 2, 1, false, false);
    public static final Coverage MEDIUM = new Coverage("medium", 6, 3, 1, 1, 0, false, false);
    public static final Coverage IRON = new Coverage("iron", 3, 5, 2, 2, 2, false, false);
    public static final Coverage IRON_HEAVY = new Coverage("iron_heavy", 1, 2, 2, 2, 2, false, false);
    public static final Coverage POISON_HEAVY = new Coverage("poison_heavy", 3, 4, 2, 2, 1, true, false);
    public static final Coverage PARTIAL = new Coverage("partial", 6, 2, 0, 0, 0, true, true);
    public static final Coverage LIGHT = new Coverage("light", 8, 1, 0, 0, 0, true, true);
    public static final Coverage DEVIL = new Coverage("devil", 0, 0, 2, 2, 0, false, false);
    private static final String DEVIL_LOOK = "ice_devil";

    /**
     * Palette and coverage of one scale skin. Colors are RGB; {@code glow} and
     * {@code glowAlt} of -1 mean no glow. {@code glowStrength} drives the
     * emissive pulse and {@code tier} the model inflation.
     */
    public record Look(String id, int fill, int fillAlpha, int line, int border, int stud,
                       int glow, int glowAlt, int claw, float glowStrength,
                       int tier, Coverage coverage) {

        /**
         * Copies every palette field and swaps only the coverage.
         */
        public Look withCoverage(Coverage other) {
            return new Look(id, fill, fillAlpha, line, border, stud, glow, glowAlt, claw,
                    glowStrength, tier, other);
        }

    }

    /**
     * Receives a look with its alpha and glow strength.
     */
    @FunctionalInterface
    public interface Sink {
        void accept(Look look, float alpha, float glow);
    }

    /**
     * Customised look plus per-wearer options that the baked image depends on (`cell`, `face`).
     * `overHat` selects a model, not a texture. `key` names the baked texture in `SKINS`.
     */
    private record Tune(Look look, int cell, int[] face, boolean overHat, String key) {
    }

    /**
     * Baked mesh parts keyed by clamped tier times two plus one for slim arms, so keys run 0 to
     * 15. `HAT_HEADS` is keyed by clamped tier alone. The cached `ModelPart`s are reused and
     * re-posed on every render.
     */
    private static final Map<Integer, ModelPart[]> MODELS = new HashMap<>();
    private static final Map<Integer, ModelPart> HAT_HEADS = new HashMap<>();

    /**
     * Cached preview looks, indexed by the previewed selection; null until first built.
     */
    private static final Look[] PREVIEWS = new Look[DragonScaleCosmetics.TARGETS - 1];

    /**
     * Time of the last sweep. Starting at 0, no sweep runs until the millisecond clock reaches
     * `SWEEP_MS`.
     */
    private static long sweptAt;
    /**
     * Appended to every texture path, so a rebuilt or hash-colliding skin never reuses a
     * registered name.
     */
    private static int serial;
    /**
     * `Long.MIN_VALUE` marks that shaders were never checked, which forces a check on the first
     * call.
     */
    private static long shaderCheckedAt = Long.MIN_VALUE;
    private static boolean shaderActive;

    private DragonScaleSkins() {
    }

    /**
     * Pulsing strength for the emissive pass at time {@code t}.
     */
    public static float glow(Look look, float t) {
        // The sine keeps the factor between 0.6 and 1.0, so a look of strength 0.5 pulses between
        // 0.3 and 0.5. One cycle takes about 35 units of `t`.
        return look.glowStrength()
                * (0.8F + 0.2F * Mth.sin(t * 0.18F));
    }

    /**
     * The look the cosmetic screen previews on {@code entity}, or {@code null}
     * when nothing is previewed.
     */
    @Nullable
    public static Look previewLook(Entity entity) {
        // Index `element` previews cosmetic target `element + 1`. Out-of-range values, including
        // the negative value meaning no preview, give null.
        int element = CosmeticScreen.previewScales(entity);
        // Each index is built once and then served from `PREVIEWS` unchanged.
        if (element < 0 || element >= PREVIEWS.length) return null;
        Look cached = PREVIEWS[element];
        if (cached == null) {
            Look l;
            // Three special targets map to their own skins. Every other index is taken as a
            // position in `DragonElement.values()`.
            if (element + 1 == DragonScaleCosmetics.DEVIL_MARKINGS) {
                l = VFXHelper.Firing.iceDevilMarkingSkin();
            } else if (element + 1 == DragonScaleCosmetics.LIGHTNING_FLAME) {
                l = VFXHelper.Firing.lightningFlameScaleSkin();
            } else if (element + 1 == DragonScaleCosmetics.IRON_SHADOW) {
                l = VFXHelper.Firing.ironShadowScaleSkin();
            } else {
                l = elementLook(DragonElement.values()[element]);
            }
            // A distinct instance, so blocked() can tell the preview apart by identity.
            cached = new Look(l.id(), l.fill(), l.fillAlpha(), l.line(), l.border(), l.stud(), l.glow(),
                    l.glowAlt(), l.claw(), l.glowStrength(), l.tier(), l.coverage());
            PREVIEWS[element] = cached;
        }
        return cached;
    }

    /** The scale look of a dragon slayer element. */
    public static Look elementLook(DragonElement element) {
        // The switch covers all ten elements, so each one has exactly one skin supplier.
        return switch (element) {
            case FIRE -> VFXHelper.Firing.fireDragonScaleSkin();
            case LIGHTNING -> VFXHelper.Firing.lightningDragonScaleSkin();
            case SHADOW -> VFXHelper.Firing.shadowDragonScaleSkin();
            case WHITE -> VFXHelper.Firing.whiteDragonScaleSkin();
            case SKY -> VFXHelper.Firing.skyDragonScaleSkin();
            case IRON -> VFXHelper.Firing.ironDragonScaleSkin();
            case POISON -> VFXHelper.Firing.poisonDragonScaleSkin();
            case GRAVITY -> VFXHelper.SlayerSchools.gravityDragonScaleSkin();
            case WOOD -> VFXHelper.SlayerSchools.woodDragonScaleSkin();
            case ARCANE -> VFXHelper.SlayerSchools.arcaneDragonScaleSkin();
        };
    }

    /**
     * Preview pulse for a look: its own strength when it has one, else
     * a gentle demo pulse.
     */
    public static float previewGlow(Look look, float t) {
        // Looks without their own glow get a demo pulse between 0.30 and 0.60.
        return look.glowStrength() > 0
                ? glow(look, t) : 0.45F + 0.15F * Mth.sin(t * 0.18F);
    }

    // While previewing, only the preview look renders.
    private static boolean blocked(Entity entity, Look look) {
        // `previewLook` returns the same cached instance on each call, so reference comparison
        // lets only the preview copy through. Any other look is skipped even if its fields are
        // equal.
        return CosmeticScreen.previewScales(entity) >= 0
                && look != previewLook(entity);
    }

    /* Applies the wearer's customisation to look; null when the skin is switched off. */
    @Nullable
    private static Tune tune(Entity entity, Look look) {
        // Option indices read below are: 0 visibility, 1 to 4 arm, head, torso and leg limits, 5
        // cell size, 6 opacity, 7 glow, 8 to 10 fill, line and rim colors, 11 over-hat. Face
        // values come from `faceOf` 0 to 8.
        int[] data = DragonScaleClientState.data(entity);
        int target = DragonScaleCosmetics.targetOf(look.id());
        boolean fitting = CosmeticScreen.previewFaceFit(entity);
        // Option 0 set to 2 hides the skin, except while the face is being fitted, so the fitting
        // preview stays visible.
        if (!fitting && DragonScaleCosmetics.resolve(data, target, 0) == 2) return null;
        int headOption = DragonScaleCosmetics.resolve(data, target, 2);
        // The ice devil marking skin reads the part options as absolute choices (`devilCap`).
        // Other skins can only trim their preset (`cap`).
        Coverage coverage = devil(look)
                ? devilCap(look.coverage(),
                DragonScaleCosmetics.resolve(data, target, 1),
                headOption,
                DragonScaleCosmetics.resolve(data, target, 3),
                DragonScaleCosmetics.resolve(data, target, 4))
                : cap(look.coverage(),
                DragonScaleCosmetics.resolve(data, target, 1),
                headOption,
                DragonScaleCosmetics.resolve(data, target, 3),
                DragonScaleCosmetics.resolve(data, target, 4));
        if (fitting) coverage = fitFace(coverage, headOption);
        // The head shell is drawn over the hat layer unless option 11 is 2.
        boolean overHat = DragonScaleCosmetics.resolve(data, target, 11) != 2;
        int cell = DragonScaleCosmetics.cell(DragonScaleCosmetics.resolve(data, target, 5));
        // Opacity scales the scale FILL alpha only
        int fillAlpha = DragonScaleCosmetics.opacityAlpha(
                DragonScaleCosmetics.resolve(data, target, 6),
                look.fillAlpha());
        // Custom colors override the look's own
        int fillValue = DragonScaleCosmetics.resolve(data, target, 8);
        int lineValue = DragonScaleCosmetics.resolve(data, target, 9);
        int rimValue = DragonScaleCosmetics.resolve(data, target, 10);
        int fill = DragonScaleCosmetics.rgb(fillValue, look.fill());
        int line = DragonScaleCosmetics.rgb(lineValue, look.line());
        int rim = DragonScaleCosmetics.rgb(rimValue, look.border());
        // A negative rim value means no custom rim. Otherwise studs become the rim color lightened
        // by 45%: a black rim gives 0x737373 studs.
        int stud = rimValue < 0 ? look.stud() : lighten(rim, 0.45F);
        int glowColor = look.glow();
        int glowAlt = look.glowAlt();
        // A custom line color also recolors the lattice glow
        if (lineValue >= 0 && glowColor >= 0) {
            glowColor = lighten(line, 0.35F);
            glowAlt = glowColor;
        }
        // Option 7 set to 2 turns glow off. Glow color -1 is what `render`, `renderArm` and the
        // painters test to skip every glow write.
        if (DragonScaleCosmetics.resolve(data, target, 7) == 2) {
            glowColor = -1;
            glowAlt = -1;
        }
        int[] face = new int[9];
        for (int i = 0; i < face.length; i++) {
            face[i] = DragonScaleCosmetics.faceOf(data, target, i);
        }
        Look tuned = new Look(look.id(), fill, fillAlpha, line, rim, stud,
                glowColor, glowAlt, look.claw(), look.glowStrength(),
                look.tier(), coverage);
        // The key lists every value that changes pixels. Tier, over-hat and glow strength only
        // affect models or render-time color, so they are left out, and skins that differ only
        // there share one texture.
        var key = new StringBuilder(look.id())
                .append('|').append(coverage.id())
                .append('|').append(cell)
                .append('|').append(fill).append('|').append(fillAlpha)
                .append('|').append(line).append('|').append(rim)
                .append('|').append(stud)
                .append('|').append(glowColor).append('|').append(glowAlt)
                .append('|').append(look.claw());
        // Face options only change skins that paint the head
        if (!coverage.armsOnly() && coverage.head() > 0) {
            for (int value : face) key.append(',').append(value);
        }
        return new Tune(tuned, cell, face, overHat, key.toString());
    }

    /**
     * While fitting the face, a coverage without head plating gets a head
     * (the head is only painted when {@code head > 0}).
     */
    private static Coverage fitFace(Coverage c, int headOption) {
        // Coverages that already paint the head are kept.
        if (!c.armsOnly() && c.head() > 0) return c;
        // Head option 2 asks for the partial head, and anything else asks for the full one.
        // Example: `PARTIAL` with head option 0 becomes "partial_fit2", with head 2, torso 0, shin
        // 0 and arms-only cleared, so the head is painted too.
        int head = headOption == 2 ? 1 : 2;
        return new Coverage(c.id() + "_fit" + head, c.forearm(), c.fade(),
                head, c.armsOnly() ? 0 : c.torso(), c.armsOnly() ? 0 : c.shin(),
                c.claws(), false);
    }

    /**
     * Whether {@code look} is the ice devil marking skin.
     */
    private static boolean devil(Look look) {
        return DEVIL_LOOK.equals(look.id());
    }

    private static Coverage devilCap(Coverage state, int arms, int head,
                                     int torso, int legs) {
        // Arm option values 1 to 4 pick fixed sleeve lengths, since a lower start row plates more
        // of the 12-row arm. Option 0 keeps the preset's start row.
        int forearm = switch (arms) {
            case 1 -> NO_ARM; // bare arms
            case 2 -> 8; // forearm
            case 3 -> 4; // most of the arm
            case 4 -> 0; // whole arm plus the shoulder
            default -> state.forearm();
        };
        // Options 1, 2 and 3 map to levels 0, 1 and 2, and 0 keeps the preset, so the devil can
        // also gain plating its preset lacks. Example: `DEVIL` with arms 3 gives "devil_4_2_2_0".
        int baseHead = head == 0 ? state.head() : Math.max(0, head - 1);
        int baseTorso = torso == 0 ? state.torso() : Math.max(0, torso - 1);
        int baseShin = legs == 0 ? state.shin() : Math.max(0, legs - 1);
        return new Coverage(state.id() + "_" + forearm + "_" + baseHead + "_"
                + baseTorso + "_" + baseShin,
                forearm, 0, baseHead, baseTorso, baseShin, false, false);
    }

    /**
     * Applies the wearer's per-part limits to a coverage; 0 keeps the default.
     */
    private static Coverage cap(Coverage state, int arms, int head,
                                int torso, int legs) {
        // All options at 0 return the same instance, and its id already keys the texture.
        if (arms == 0 && head == 0 && torso == 0 && legs == 0) return state;
        int forearm = state.forearm();
        int fade = state.fade();
        boolean claws = state.claws();
        if (arms != 0) {
            // Presets starting at row 8 or later already count as forearm-only (level 2). Level 4,
            // the near-full sleeve, is allowed only for non-arms-only presets with a full head.
            int own = state.forearm() >= 8 ? 2 : 3;
            int max = !state.armsOnly() && state.head() >= 2 ? 4 : own;
            int level = Math.min(arms, max);
            if (level == 1) {
                forearm = NO_ARM;
                fade = 0;
                claws = false;
            } else if (level == 2 && own != 2) {
                forearm = Math.max(state.forearm(), 9);
                fade = Math.min(state.fade(), 1);
            } else if (level == 4) {
                forearm = 1;
                fade = 0;
            }
        }
        // `min` means the head and torso options can only lower the preset level. Example: `HEAVY`
        // with arms 2 and head 2 gives "heavy_9_1_1_2_1".
        int h = head == 0 ? state.head()
                : Math.min(head - 1, state.head());
        int t = torso == 0 ? state.torso()
                : Math.min(torso - 1, state.torso());
        // legs == 1 removes the leg plating
        int l = legs == 1 ? 0 : state.shin();
        // The id keys the baked texture, so it encodes every capped value.
        String id = state.id() + "_" + forearm + "_" + fade + "_" + h + "_" + t + "_" + l
                + (claws ? "c" : "");
        return new Coverage(id, forearm, fade, h, t, l, claws, state.armsOnly());
    }

    /**
     * The order matters: drop blocked or hidden looks, tune, fetch the texture, pose the parts,
     * draw the base pass, then draw the glow pass.
     */
    public static void render(PoseStack poseStack, MultiBufferSource buffers,
                              int light, int overlay, HumanoidModel<?> parent, Entity entity,
                              boolean slim, Look source, float alpha, float glow) {
        // Near-zero alpha exits before `tune`, so no texture is baked for an invisible layer.
        if (alpha <= 0.01F || blocked(entity, source)) return;
        var tune = tune(entity, source);
        if (tune == null) return;
        Look look = tune.look();
        Skin skin = skin(tune, slim);
        ModelPart[] baked = parts(slim, look.tier());
        // The over-hat head replaces only the head slot, and the cached array is left untouched.
        ModelPart[] parts = {
                tune.overHat() ? hatHead(look.tier()) : baked[0],
                baked[1], baked[2], baked[3], baked[4], baked[5]};
        ModelPart[] from = {parent.head, parent.body, parent.rightArm,
                parent.leftArm, parent.rightLeg, parent.leftLeg};
        // Arms-only looks use slots 2 and 3 (right and left arm). The others use all six.
        int start = look.coverage().armsOnly() ? 2 : 0;
        int end = look.coverage().armsOnly() ? 4 : 6;
        for (int i = start; i < end; i++) {
            // Pose and visibility follow the parent, so a hidden parent part also hides its scale
            // shell.
            parts[i].copyFrom(from[i]);
            parts[i].visible = from[i].visible;
        }

        VertexConsumer base = buffers.getBuffer(
                RenderType.entityTranslucent(skin.base()));
        int color = tint(alpha);
        for (int i = start; i < end; i++) {
            parts[i].render(poseStack, base, light, overlay, color);
        }
        if (glow > 0.01F && look.glow() >= 0
                && DragonScaleClientConfig.get().scaleGlowPass) {
            boolean safe = shaderSafe();
            VertexConsumer lit = buffers.getBuffer(glowType(skin.glow(), safe));
            int glowColor = glowColor(glow * alpha, safe);
            for (int i = start; i < end; i++) {
                // 15728880 is the packed full-bright light value, so the glow ignores world
                // lighting.
                parts[i].render(poseStack, lit, 15_728_880,
                        OverlayTexture.NO_OVERLAY, glowColor);
            }
        }
    }

    /**
     * The bust pass that follows each skin's body pass. No file holds a bust model or texture for it,
     * so it draws nothing.
     */
    public static void renderBust(PoseStack poseStack, MultiBufferSource buffers, int light, int overlay,
                                  HumanoidModel<?> parent, Entity entity, boolean slim, Look source, float alpha,
                                  float partialTick, float ageInTicks) {
    }

    /** Whether shaders are active, re-checked at most once per second. */
    private static boolean shaderSafe() {
        // With shader-safe glow disabled in config, or Oculus absent, this returns false without
        // querying shader state.
        if (!DragonScaleClientConfig.get().shaderSafeGlow
                || !ShaderCompat.hasOculus()) return false;
        long now = Util.getMillis();
        // A check is due on the first call, once a full SHADER_CHECK_MS has passed since the last
        // one, or when the millisecond clock reads earlier than the stored time.
        if (shaderCheckedAt == Long.MIN_VALUE
                || now - shaderCheckedAt > SHADER_CHECK_MS || now < shaderCheckedAt) {
            shaderCheckedAt = now;
            shaderActive = ShaderCompat.shadersEnabled();
        }
        return shaderActive;
    }

    /**
     * Under shaders the glow uses an emissive translucent pass instead of eyes.
     */
    private static RenderType glowType(ResourceLocation texture, boolean safe) {
        // The emissive translucent type takes the glow through alpha, and `eyes` takes it through
        // color brightness. `glowColor` encodes strength to match.
        return safe ? RenderType.entityTranslucentEmissive(texture)
                : RenderType.eyes(texture);
    }

    /**
     * Glow strength as alpha in the shader-safe pass, else as brightness.
     */
    private static int glowColor(float strength, boolean safe) {
        // Example: strength 0.5 gives `tint` 0x80FFFFFF in the shader-safe pass and `bright`
        // 0xFF808080 otherwise.
        return safe ? tint(Math.min(1.0F, strength)) : bright(strength);
    }

    /**
     * Renders the scales on a single arm.
     */
    public static void renderArm(PoseStack poseStack, MultiBufferSource buffers,
                                 int light, ModelPart arm, Entity entity, boolean right, boolean slim,
                                 Look source, float alpha, float glow) {
        // Unlike `render`, there is no preview block here. The arm is always made visible, and
        // overlay is fixed at `NO_OVERLAY`.
        if (alpha <= 0.01F) return;
        var tune = tune(entity, source);
        if (tune == null) return;
        Look look = tune.look();
        Skin skin = skin(tune, slim);
        // Slot 2 is the right arm and slot 3 the left. It uses the tier's shared baked part, so
        // the arm pose is overwritten on each call.
        ModelPart part = parts(slim, look.tier())[right ? 2 : 3];
        part.copyFrom(arm);
        part.visible = true;
        part.render(poseStack, buffers.getBuffer(RenderType.entityTranslucent(skin.base())),
                light, OverlayTexture.NO_OVERLAY, tint(alpha));
        if (glow > 0.01F && look.glow() >= 0
                && DragonScaleClientConfig.get().scaleGlowPass) {
            boolean safe = shaderSafe();
            part.render(poseStack, buffers.getBuffer(glowType(skin.glow(), safe)),
                    15_728_880, OverlayTexture.NO_OVERLAY, glowColor(glow * alpha, safe));
        }
    }

    private static int tint(float alpha) {
        // Alpha is clamped to 0..255 on white, so the texture keeps its colors. Example: 0.5 gives
        // 0x80FFFFFF.
        int a = Mth.clamp(Math.round(alpha * 255), 0, 255);
        return (a << 24) | 0xFF_FF_FF;
    }

    private static int bright(float strength) {
        // An opaque grey whose brightness carries the glow strength.
        int g = Mth.clamp(Math.round(strength * 255), 0, 255);
        return 0xFF_00_00_00 | (g << 16) | (g << 8) | g;
    }

    /**
     * {@code [head, body, right_arm, left_arm, right_leg, left_leg]}, inflated per tier,
     * cached per tier and arm width.
     */
    private static ModelPart[] parts(boolean slim, int tier) {
        // Example: tier 3 with slim arms gives key 7 and inflation 0.30 + 0.12 = 0.42.
        int key = Mth.clamp(tier, 0, 7) * 2 + (slim ? 1 : 0);
        ModelPart[] cached = MODELS.get(key);
        if (cached != null) return cached;

        float inflate = BASE_INFLATE + TIER_STEP * Mth.clamp(tier, 0, 7);
        // A whole player mesh is baked, but only the six limb and head parts are kept.
        ModelPart root = LayerDefinition
                .create(PlayerModel.createMesh(
                        new CubeDeformation(inflate), slim), SIZE, SIZE)
                .bakeRoot();
        ModelPart[] out = {
                root.getChild("head"),
                root.getChild("body"),
                root.getChild("right_arm"),
                root.getChild("left_arm"),
                root.getChild("right_leg"),
                root.getChild("left_leg")};
        MODELS.put(key, out);
        return out;
    }

    /**
     * The head shell pushed past the hat layer: hat is inflate 0.5, this is 0.56+.
     */
    private static ModelPart hatHead(int tier) {
        int key = Mth.clamp(tier, 0, 7);
        ModelPart cached = HAT_HEADS.get(key);
        if (cached != null) return cached;

        // The base of 0.56 sits just outside the hat layer's 0.5, and tier steps push it further
        // out.
        float inflate = 0.56F + TIER_STEP * key;
        // The mesh is baked with wide arms since only the head is taken from it.
        ModelPart head = LayerDefinition
                .create(PlayerModel.createMesh(new CubeDeformation(inflate), false),
                        SIZE, SIZE)
                .bakeRoot()
                .getChild("head");
        HAT_HEADS.put(key, head);
        return head;
    }

    /**
     * Baked texture pairs keyed by tune key plus arm width.
     */
    private static final Map<String, Skin> SKINS = new HashMap<>();

    private static Skin skin(Tune tune, boolean slim) {
        String key = tune.key() + (slim ? "|slim" : "|wide");
        long now = Util.getMillis();
        Skin cached = SKINS.get(key);
        // A hit refreshes the last-use time, so actively drawn skins survive the sweep.
        if (cached != null) {
            cached.used = now;

            return cached;
        }
        // The sweep runs only on a miss, before a new texture is added.
        sweep(now);

        Look look = tune.look();

        // Fresh transparent images.
        NativeImage base = new NativeImage(SIZE, SIZE, true);
        NativeImage glow = new NativeImage(SIZE, SIZE, true);

        Coverage c = look.coverage();
        // Slim arms are 3 pixels wide instead of 4, which shifts the arm UV strip.
        int armWidth = slim ? 3 : 4;
        // The arguments are UV origin, cube width, height and depth in the standard player layout,
        // then part kind and a per-part noise salt. The devil look paints only the right arm and
        // right leg, so the left limb regions stay transparent.
        if (devil(look)) {
            paintDevil(base, glow, tune, 40, 16, armWidth, 12, 4, ARM, 11);
            paintDevil(base, glow, tune, 0, 0, 8, 8, 8, HEAD, 37);
            paintDevil(base, glow, tune, 16, 16, 8, 12, 4, BODY, 41);
            paintDevil(base, glow, tune, 0, 16, 4, 12, 4, LEG, 53);
        } else {
            paint(base, glow, tune, 40, 16, armWidth, 12, 4, ARM, 11);
            paint(base, glow, tune, 32, 48, armWidth, 12, 4, ARM, 23);
        }
        // Head, body and both legs are painted only for looks that go beyond the arms.
        if (!c.armsOnly() && !devil(look)) {
            paint(base, glow, tune, 0, 0, 8, 8, 8, HEAD, 37);
            paint(base, glow, tune, 16, 16, 8, 12, 4, BODY, 41);
            paint(base, glow, tune, 0, 16, 4, 12, 4, LEG, 53);
            paint(base, glow, tune, 16, 48, 4, 12, 4, LEG, 67);
        }

        // The path joins look id, arm width, key hash and serial. The serial alone makes it
        // unique.
        String path = "dragon_scale/" + look.id()
                + "_" + (slim ? "slim" : "wide") + "_"
                + Integer.toHexString(key.hashCode()) + "_" + serial++;
        ResourceLocation baseId = ResourceLocation.fromNamespaceAndPath("trnightmare", path);
        ResourceLocation glowId = ResourceLocation.fromNamespaceAndPath("trnightmare", path + "_glow");
        // Each image is wrapped in its own `DynamicTexture` and stays registered until `sweep`
        // releases it.
        Minecraft.getInstance().getTextureManager().register(baseId,
                new DynamicTexture(base));
        Minecraft.getInstance().getTextureManager().register(glowId,
                new DynamicTexture(glow));
        Skin skin = new Skin(baseId, glowId, now);
        SKINS.put(key, skin);
        return skin;
    }

    /**
     * Releases skins unused for {@link #IDLE_MS}, at most once per {@link #SWEEP_MS}.
     */
    private static void sweep(long now) {
        // Throttled: at most one pass per `SWEEP_MS`, however many new skins are made.
        if (now - sweptAt < SWEEP_MS) return;
        sweptAt = now;
        var textures = Minecraft.getInstance().getTextureManager();
        // Removal goes through the iterator, which is the allowed way to drop map entries while
        // iterating.
        Iterator<Skin> it = SKINS.values().iterator();
        while (it.hasNext()) {
            Skin skin = it.next();
            if (now - skin.used > IDLE_MS) {
                textures.release(skin.base());
                textures.release(skin.glow());
                it.remove();
            }
        }
    }

    /**
     * Texture ids of one baked pair plus a mutable last-use time. The sweep reads that time, and
     * cache hits refresh it.
     */
    private static final class Skin {
        private final ResourceLocation base;
        private final ResourceLocation glow;
        private long used;

        private Skin(ResourceLocation base, ResourceLocation glow, long used) {
            this.base = base;
            this.glow = glow;
            this.used = used;
        }

        private ResourceLocation base() {
            return base;
        }

        private ResourceLocation glow() {
            return glow;
        }
    }

    // Paints one cuboid's scale layer into the base and glow images.
    private static void paint(NativeImage base, NativeImage glow, Tune tune,
                              int u, int v, int w, int h, int d, int part, int salt) {
        Look look = tune.look();
        Coverage c = look.coverage();
        // The side faces unfold into one strip: columns [0,d) right side, [d,d+w) front,
        // [d+w,2d+w) left side, and the rest the back. For a wide arm (u 40, v 16, w 4, d 4) that
        // is 16 columns at x 40 to 55, y 20 to 31.
        int sw = 2 * (d + w);
        // The whole mask is built before painting so the rim test can look at every neighbour.
        boolean[][] mask = new boolean[sw][h];
        boolean any = false;
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                mask[sx][sy] = covered(part, c, tune.face(), sx, sy, w, d, salt);
                any |= mask[sx][sy];
            }
        }
        // Nothing covered leaves the region transparent.
        if (!any) return;

        // Lattice x and stripe flip per strip column.
        int[] lattice = new int[sw];
        boolean[] flip = new boolean[sw];
        lattice(sw, w, d, tune.cell(), lattice, flip);

        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                if (!mask[sx][sy]) continue;
                // Rim = an orthogonal neighbour is uncovered; x wraps around the
                // strip, rows past the ends count as covered.
                boolean edge = !at(mask, sx - 1, sy, sw, h) || !at(mask, sx + 1, sy, sw, h)
                        || !at(mask, sx, sy - 1, sw, h) || !at(mask, sx, sy + 1, sw, h);
                // Claws sit on the lowest arm row, in every second column.
                boolean claw = c.claws() && part == ARM && sy == h - 1 && (sx & 1) == 0;
                // Rows are offset by `d` because the top and bottom faces fill the first `d` rows
                // of the cube's UV block.
                pixel(base, glow, tune, u + sx, v + d + sy,
                        lattice[sx], sy, flip[sx], edge, claw, salt);
            }
        }
        if (part == ARM) {
            // Bottom face of the arm cube.
            int cu = u + d + w;
            for (int cx = 0; cx < w; cx++) {
                for (int cy = 0; cy < d; cy++) {
                    boolean rim = cx == 0 || cy == 0
                            || cx == w - 1 || cy == d - 1;
                    boolean claw = c.claws() && rim && ((cx + cy) & 1) == 0;
                    pixel(base, glow, tune, cu + cx, v + cy,
                            cx + 1, cy + 1, false, false, claw, salt + 5);
                }
            }
        }
    }

    private static void paintDevil(NativeImage base, NativeImage glow, Tune tune,
                                   int u, int v, int w, int h, int d, int part, int salt) {
        Look look = tune.look();
        Coverage c = look.coverage();
        int sw = 2 * (d + w);
        // Stripe period grows with the cell size and is never below 4.
        int period = Math.max(4, tune.cell() + 2);
        int[][] marks = new int[sw][h]; // 0=none, 1=fill, 2=line
        boolean any = false;
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                int mark = devilMark(part, c, tune.face(), sx, sy, w, h, d, period, salt);
                marks[sx][sy] = mark;
                any |= mark != 0;
            }
        }
        if (!any) return;
        for (int sx = 0; sx < sw; sx++) {
            for (int sy = 0; sy < h; sy++) {
                devilPixel(base, glow, look, u + sx, v + d + sy, marks[sx][sy],
                        devilEdge(marks, sx, sy, sw, h), sx, sy, salt);
            }
        }
        // Devil arms with any sleeve get a fully filled bottom face.
        if (part == ARM && c.forearm() < NO_ARM) {
            // Bottom face of the arm cube
            int bottom = u + d + w;
            for (int cx = 0; cx < w; cx++) {
                for (int cy = 0; cy < d; cy++) {
                    devilPixel(base, glow, look, bottom + cx, v + cy, 1, false,
                            cx, cy, salt + 9);
                }
            }
            if (c.forearm() <= 0) {
                // Full sleeves also mark the top face
                int top = u + d;
                for (int cx = 0; cx < w; cx++) {
                    for (int cy = 0; cy < d; cy++) {
                        // The top face gets diagonal bands. Example: period 4 marks pixels where
                        // (cx+cy+salt) mod 4 is 0 or 1. Every unmarked top pixel is drawn as halo.
                        int m = Math.floorMod(cx + cy + salt, period)
                                < Math.max(2, period / 2) ? 1 : 0;
                        devilPixel(base, glow, look, top + cx, v + cy, m, m == 0,
                                cx, cy, salt + 13);
                    }
                }
            }
        }
    }

    /**
     * A blank pixel next to a marked one gets a halo.
     */
    private static boolean devilEdge(int[][] marks, int sx, int sy, int sw, int h) {
        // Marked pixels never get a halo. x wraps around the strip, but rows past the ends do not
        // count.
        if (marks[sx][sy] != 0) return false;
        int[][] around = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
        for (int[] step : around) {
            int ny = sy + step[1];
            if (ny >= 0 && ny < h
                    && marks[Math.floorMod(sx + step[0], sw)][ny] != 0) {
                return true;
            }
        }
        return false;
    }

    private static void devilPixel(NativeImage base, NativeImage glow, Look look,
                                   int px, int py, int mark, boolean halo, int sx, int sy, int salt) {
        if (mark == 0) {
            if (halo) {
                // The halo uses the rim color at alpha 104 and, where the look glows, a 55% glow.
                base.setPixelRGBA(px, py, abgr(look.border(), BORDER_ALPHA - 136));
                if (look.glow() >= 0) {
                    glow.setPixelRGBA(px, py, abgr(scale(look.glow(), 0.55F), 255));
                }
            }
            return;
        }
        if (mark == 2) {
            // Stripe centre lines take the line color at the fill alpha.
            base.setPixelRGBA(px, py, abgr(look.line(), look.fillAlpha()));
            return;
        }
        // Fill varies by hash between 0.90 and 1.10 brightness.
        float shade = 0.9F + (hash(sx, sy, salt) % 21) / 100.0F;
        base.setPixelRGBA(px, py, abgr(scale(look.fill(), shade), look.fillAlpha()));
    }

    /**
     * Mark for one strip pixel: noise-warped diagonal stripes that thin out and
     * dissolve past {@code reach}.
     */
    private static int devilMark(int part, Coverage c, int[] face, int sx, int sy,
                                 int w, int h, int d, int period, int salt) {
        // `dist` grows away from where each part's markings start, and `reach` is how far solid
        // stripes go. Past it there are two rows of sparse dots, then nothing.
        double reach;
        double dist;
        if (part == ARM) {
            if (c.forearm() >= NO_ARM) return 0;
            // Example: forearm 4 gives reach 8, counted up from the bottom row. Rows 11 to 6 are
            // solid, rows 5 and 4 thinned, rows 3 and 2 dotted, rows 1 and 0 bare.
            reach = h - c.forearm(); // trail top rises with the sleeve
            dist = (h - 1) - sy;
        } else if (part == BODY) {
            if (c.torso() <= 0) return 0;
            reach = c.torso() >= 2 ? 9.5 : 5.5;
            // Body markings fall on the right side, front and back. The back is trimmed by two
            // rows of reach.
            if (sx < d) {
                dist = sy * 0.9 + (d - 1 - sx) * 0.3; // side
            } else if (sx < d + w) {
                dist = (sx - d) * 1.1 + sy * 0.9; // front
            } else if (sx < 2 * d + w) {
                return 0; // other side
            } else {
                dist = (w - 1 - (sx - 2 * d - w)) * 1.3 + sy + 1.0; // back
                reach -= 2.0;
            }
        } else if (part == HEAD) {
            if (c.head() <= 0) return 0;
            reach = c.head() >= 2 ? 7.5 : 4.0;
            int row = h - 1 - sy;
            if (sx < d) {
                dist = row + (d - 1 - sx) * 0.4;
            } else if (sx < d + w) {
                int col = sx - d;
                // Only the first half of the face columns is marked.
                if (col >= w / 2) return 0; // only one half of the face is marked
                // Keep eyes and mouth clear
                int eyeTop = 3 - face[0];
                int eyeBottom = eyeTop + face[1];
                if (col >= 1 && sy >= eyeTop && sy < eyeBottom) return 0;
                if (face[8] == 0 && sy < eyeTop) return 0; // bare brow
                int mouthRow = 6 - face[2];
                int half = face[3];
                // Because `col` stays below `w / 2` here, this clears the mouth rows only in the
                // half's last `half` columns.
                if (sy >= mouthRow && sy < mouthRow + 2 && col >= w / 2 - half) return 0;
                dist = row + col * 1.2 + 0.5;
            } else if (sx < 2 * d + w) {
                return 0; // other side
            } else {
                dist = row + (w - 1 - (sx - 2 * d - w)) * 1.2 + 1.0; // back
                reach -= 1.5;
            }
        } else {
            if (c.shin() <= 0) return 0;
            reach = 5.0;
            if (sx < d) {
                dist = sy + (d - 1 - sx) * 0.3; // side
            } else if (sx < d + w) {
                dist = (sx - d) * 1.3 + sy; // front
            } else {
                return 0; // other side and back stay unmarked
            }
        }
        if (dist >= reach + 2.0) return 0;
        // Stripe phase, warped by sines
        double phase = sx + sy * 0.6
                + 1.4 * Math.sin(sy * 0.7 + salt * 0.37)
                + 0.8 * Math.sin(sx * 0.5 + salt);
        int m = Math.floorMod((int) Math.round(phase), period);
        // Example: period 6 gives thick 3 and centre 1, so m 0 and 2 are fill, m 1 is line, and m
        // 3 to 5 are bare.
        int thick = Math.max(2, period / 2);
        // The `thick++` happens before `center` is taken, so the arm tip's centre can shift too.
        if (part == ARM && dist < 2.0) thick++; // thicker at the end of the arm
        int center = thick / 2;
        if (dist >= reach) {
            // Past the reach: sparse dots
            return m == center && hash(sx, sy, salt + 3) % 100 < 60 ? 1 : 0;
        }
        if (dist >= reach - 2.0) {
            // Thinner near the reach
            thick = Math.max(1, thick - 1);
            // Keeps the centre inside the thinner band.
            center = Math.min(center, thick - 1);
        }
        if (m >= thick) return 0;
        // Line pixels need a band at least 3 wide, so 2-wide bands are all fill.
        return m == center && thick >= 3 ? 2 : 1;
    }

    /**
     * Maps strip columns to lattice x. When the strip width is a multiple of
     * the cell the columns are used as is; otherwise the lattice is mirrored
     * at every second face.
     */
    private static void lattice(int sw, int w, int d, int cell, int[] xs, boolean[] flips) {
        // The `flips` array is left untouched on this path, so callers need it zeroed, as a fresh
        // array is.
        if (sw % cell == 0) {
            for (int sx = 0; sx < sw; sx++) xs[sx] = sx;
            return;
        }
        // Example: a wide arm (d 4, w 4, sw 16) with cell 3. Columns 0 to 7 map to 0..7 and
        // columns 8 to 15 to -8..-1 with `flip` set. Coordinates stay continuous across the wrap
        // seam from -1 to 0, and the single break falls between front and left side.
        int[] widths = {d, w, d, w};
        int offset = 0;
        boolean flip = false;
        int start = 0;
        for (int f = 0; f < widths.length; f++) {
            for (int lx = 0; lx < widths[f]; lx++) {
                xs[start + lx] = offset + lx;
                flips[start + lx] = flip;
            }
            // After every second face the lattice is mirrored and the stripe parity flips.
            boolean chevron = (f & 1) == 1;
            offset = chevron ? -offset - widths[f] : offset + widths[f];
            flip ^= chevron;
            start += widths[f];
        }
    }

    // x wraps around the strip; rows outside the face count as covered.
    private static boolean at(boolean[][] mask, int sx, int sy, int sw, int h) {
        // Treating off-strip rows as covered stops a rim along the top and bottom of the strip.
        if (sy < 0 || sy >= h) return true;
        return mask[Math.floorMod(sx, sw)][sy];
    }

    /**
     * Coverage field over the unfolded UV strip; {@code level} 0 bare, 1 the
     * partial piece, 2 the full one.
     */
    private static boolean covered(int part, Coverage c, int[] face,
                                   int sx, int sy, int w, int d, int salt) {
        // Arms ignore the grids and use the noisy forearm field.
        if (part == ARM) return arm(c, sx, sy, salt);
        int level = part == HEAD ? c.head() : part == BODY ? c.torso()
                : c.shin();
        if (level <= 0) return false;
        // With `face[8]` at 0, every column on the head, sides included, is bare above the eye
        // band top.
        if (part == HEAD && face[8] == 0 && sy < 3 - face[0]) {
            return false; // nothing above the eyes
        }
        String[] front = part == BODY ? BODY_FRONT : LEG_FRONT;
        String[] side = part == HEAD ? HEAD_SIDE
                : part == BODY ? BODY_SIDE : LEG_SIDE;
        if (sx < d) {
            // right side, mirrored
            return grid(side, sy, d - 1 - sx, level);
        } else if (sx < d + w) {
            if (part == HEAD) {
                // the face has its own layout
                int need = faceNeed(face, sy, sx - d);
                return need > 0 && level >= need;
            }
            return grid(front, sy, sx - d, level);
        } else if (sx < 2 * d + w) {
            return grid(side, sy, sx - d - w, level); // left
        } else {
            // back; only the body has plating there
            return part == BODY && grid(BODY_BACK, sy, sx - 2 * d - w, level);
        }
    }

    /**
     * Level a face pixel needs, 0 for never: the eye band and mouth stay clear,
     * the two patches need the full level.
     */
    private static int faceNeed(int[] face, int row, int col) {
        // Example with `face[0]` 1 and `face[1]` 2: the eye band is rows 2 and 3. Outside it, edge
        // columns 0 and 7 need level 1 and inner columns 1 and 6 need 1, and the centre stays bare
        // except on brow rows and patches.
        int eyeTop = 3 - face[0];
        int eyeBottom = eyeTop + face[1];
        boolean edge = col == 0 || col == 7;
        boolean inner = col == 1 || col == 6;
        int need;
        if (row < eyeTop) {
            if (face[8] == 0) return 0;
            // Rows above the brow: edges and inner columns need the partial level and the centre
            // needs the full one. On the brow row, edges need 1, inner columns 2, and the centre
            // is bare.
            need = row < eyeTop - 1 ? (edge || inner ? 1 : 2)
                    : edge ? 1 : inner ? 2 : 0;
        } else if (row < eyeBottom) {
            need = edge ? 1 : 0;
        } else {
            need = edge || inner ? 1 : 0;
        }
        // Two patches, each 2 pixels wide, whose column and row come from face values 4 to 7. They
        // override the level to 2.
        if (patch(row, col, 1 + face[4], 6 - face[5])
                || patch(row, col, 5 + face[6], 6 - face[7])) {
            need = 2;
        }
        // The eye band and the mouth are cleared after the patches, so a patch placed there stays
        // bare.
        if (!edge && row >= eyeTop && row < eyeBottom) return 0;
        int mouthRow = 6 - face[2];
        int half = face[3];
        // The mouth clears two rows and `half` columns each side of the centre line. Half 0 clears
        // nothing.
        if (row >= mouthRow && row < mouthRow + 2
                && col >= 4 - half && col < 4 + half) {
            return 0;
        }
        return need;
    }

    private static boolean patch(int row, int col, int x, int y) {
        // True for the 2 pixels at columns x and x+1 on row y.
        return row == y && col >= x && col < x + 2;
    }

    /**
     * One coverage face: cell value {@code v} needs level {@code v} (0 empty).
     */
    private static boolean grid(String[] rows, int row, int col, int level) {
        // Out-of-range rows or columns count as bare, so short grids simply end.
        if (row < 0 || row >= rows.length
                || col < 0 || col >= rows[row].length()) return false;
        // The digit is the level needed, so a level-2 part shows both 1 and 2 cells and a level-1
        // part only the 1 cells.
        int need = rows[row].charAt(col) - '0';
        return need > 0 && level >= need;
    }

    /**
     * Arm coverage: a per-column jittered start row with a noisy fade above it.
     */
    private static boolean arm(Coverage c, int sx, int sy, int salt) {
        // Each column's start row is jittered by -1, 0 or +1 using the column hash, so the plating
        // edge is ragged.
        int edge = c.forearm() + Math.floorMod(hash(sx, 0, salt), 3) - 1;
        if (sy >= edge) return true;
        // In the fade band the chance of cover shrinks with distance above the start row. Example:
        // forearm 4, fade 4, no jitter: row 3 needs noise > 0.2, so about 80% is covered, and row
        // 0 needs > 0.8, about 20%.
        if (c.fade() > 0 && sy >= c.forearm() - c.fade()) {
            float need = (edge - sy) / (float) (c.fade() + 1);
            // Noise is hashed on 2x2 blocks (the coordinates shifted right by one), so the fade
            // breaks up in small clumps.
            float noise = (hash(sx >> 1, sy >> 1, salt + 7) % 1000) / 1000.0F;
            return noise > need;
        }
        return false;
    }

    private static void pixel(NativeImage base, NativeImage glow, Tune tune,
                              int px, int py, int sx, int sy, boolean flip,
                              boolean edge, boolean claw, int salt) {
        Look look = tune.look();
        int cell = tune.cell();
        if (claw) {
            // Claws are fully opaque and carry no glow.
            base.setPixelRGBA(px, py, abgr(look.claw(), 255));
            return;
        }
        if (edge) {
            // Rim, every third pixel a glowing stud.
            boolean stud = Math.floorMod(sx + 2 * sy + salt, 3) == 0;
            base.setPixelRGBA(px, py, abgr(stud ? look.stud() : look.border(),
                    stud ? 255 : BORDER_ALPHA));
            if (stud && look.glow() >= 0) {
                glow.setPixelRGBA(px, py, abgr(scale(look.glow(), 0.5F), 255));
            }
            return;
        }
        // `a` and `b` are zero on the two diagonal line families, forming diamonds of size `cell`.
        int a = Math.floorMod(sx + sy, cell);
        int b = Math.floorMod(sx - sy, cell);
        if (a == 0 || b == 0) {
            // lattice lines
            base.setPixelRGBA(px, py, abgr(look.line(), LINE_ALPHA));
            if (look.glow() >= 0) {
                // `glow` goes on the sx+sy family and `glowAlt` on the other. A set `flip` swaps
                // them, which keeps colors consistent on the mirrored half.
                glow.setPixelRGBA(px, py, abgr(a == 0 != flip
                        ? look.glow() : look.glowAlt(), 255));
            }
            return;
        }
        // Every diamond its own shade, lit on one corner and shadowed on the opposite one.
        int rhomb = hash(Math.floorDiv(sx + sy, cell),
                Math.floorDiv(sx - sy, cell), salt);
        float shade = 0.92F + (rhomb % 17) / 100.0F;
        // Example with cell 4: the corner with a 1 and b 3 is 0.16 brighter, and the one with a 3
        // and b 1 is 0.16 darker.
        if (a == 1 && b == cell - 1) shade += 0.16F;
        else if (a == cell - 1 && b == 1) shade -= 0.16F;
        base.setPixelRGBA(px, py, abgr(scale(look.fill(), shade), look.fillAlpha()));
    }

    private static int lighten(int rgb, float k) {
        // Moves each channel toward 255 by fraction `k`. Example: 0x000000 at 0.45 gives 0x737373.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (Math.round(r + (255 - r) * k) << 16)
                | (Math.round(g + (255 - g) * k) << 8)
                | Math.round(b + (255 - b) * k);
    }

    private static int scale(int rgb, float k) {
        // Multiplies each channel by `k` and clamps, so factors above 1 saturate at 255.
        int r = Mth.clamp(Math.round(((rgb >> 16) & 0xFF) * k), 0, 255);
        int g = Mth.clamp(Math.round(((rgb >> 8) & 0xFF) * k), 0, 255);
        int b = Mth.clamp(Math.round((rgb & 0xFF) * k), 0, 255);
        return (r << 16) | (g << 8) | b;
    }

    // NativeImage pixels are ABGR
    private static int abgr(int rgb, int alpha) {
        // Swaps red and blue and puts alpha on top. Example: 0x112233 at alpha 255 gives
        // 0xFF332211.
        return (alpha << 24) | ((rgb & 0xFF) << 16) | (rgb & 0xFF00)
                | ((rgb >> 16) & 0xFF);
    }

    private static int hash(int a, int b, int salt) {
        // Mixes the two coordinates and salt by multiplying and shifting, so nearby inputs spread
        // apart.
        int h = a * 73_856_093 ^ b * 19_349_663 ^ salt * 83_492_791;
        h ^= h >>> 13;
        h *= 1_540_483_477;
        h ^= h >>> 15;
        // Clearing the sign bit keeps the result non-negative, so callers' `% n` always gives 0 to
        // n-1.
        return h & 0x7F_FF_FF_FF;
    }
}
