/*
 * Plays the client side of Flame Alchemy. Effect packets are queued by handle with the game tick
 * they arrive. Each frame onRenderLevelStage culls expired effects and draws the rest through
 * VFXHelper, re-anchoring them to loaded entities or falling back to the positions in the packet.
 * Client setup registers the snap pose clip and a radial provider whose menu is rebuilt from the
 * skill instance. A separate arm-render hook draws the gloves cosmetic over first-person hands.
 * The static effect list is appended by handle, pruned while rendering, and cleared on logout or
 * when no level is loaded.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.client;

import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameAlchemyFxPacket;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameCasting;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameFuel;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameMethod;
import com.github.ixrotro.trnightmare.ability.skill.unique.flamealchemist.FlameRing;
import com.github.ixrotro.trnightmare.client.anim.PoseClip;
import com.github.ixrotro.trnightmare.client.dev.VFXBuilder;
import com.github.ixrotro.trnightmare.client.radial.PixelGlyph;
import com.github.ixrotro.trnightmare.client.radial.RadialEntry;
import com.github.ixrotro.trnightmare.client.radial.RadialMenu;
import com.github.ixrotro.trnightmare.client.radial.RadialMenus;
import com.github.ixrotro.trnightmare.client.vfx.CosmeticPartRenderer;
import com.github.ixrotro.trnightmare.client.vfx.RaceCosmeticsClient;
import com.github.ixrotro.trnightmare.client.vfx.VFXHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.FlameAlchemistConfig;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.mojang.blaze3d.vertex.PoseStack;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderArmEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Flame Alchemy client: plays the replicated effects and builds the ring radial.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class FlameAlchemistClient {

    /** Cosmetic id of the gloves drawn over the first-person hands. */
    public static final ResourceLocation GLOVES = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "skill/flame_alchemist_gloves");

    /** One replicated effect and the game tick it started. */
    private record Fx(FlameAlchemyFxPacket packet, long born) {
        /** Lifetime in ticks. */
        int life() {
            // Kinds 0, 1, 3 and 4 have fixed lifetimes. Ignite takes the packet's life plus two
            // ticks, and every other kind uses the packet's life clamped to at least 1. For
            // example, an ignite with life 0 lasts max(1, 0) + 2 = 3 ticks. Culling removes an
            // effect only once its age exceeds this value, so an 8-tick snap is still drawn at
            // ages 0 through 8.
            return switch (packet.kind()) {
                case 0 -> 8;   // snap
                case 1 -> 14;  // fizzle
                case 3 -> 22;  // burst
                case 4 -> 18;  // lance
                case 12 -> Math.max(1, packet.life()) + 2; // ignite
                default -> Math.max(1, packet.life());
            };
        }
    }

    /**
     * Active effects in arrival order, one entry per packet; repeated packets become separate
     * entries. Only handle, the render loop and logout change it.
     */
    private static final List<Fx> EFFECTS = new ArrayList<>();
    /**
     * Icon cache keyed by the raw id string, so each id is parsed and looked up once; ids that
     * fail to parse are cached as the empty stack.
     */
    private static final Map<String, ItemStack> ICONS = new HashMap<>();
    /**
     * Accent colour handed to the RadialMenu built in menu.
     */
    private static final int ACCENT = 0xFF8A2A;

    /** A cheap 7x7 flame — pixel art, not a smooth blob. */
    private static final PixelGlyph FLAME = new PixelGlyph(new String[]{
            "...#...",
            "..##...",
            "..###..",
            ".#####.",
            ".##.##.",
            "##...##",
            ".#####.",
    });

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private FlameAlchemistClient() {
    }

    /** Starts an effect at the tick it arrives; kind 13 removes the owner's effects of kind {@code extra}. */
    public static void handle(FlameAlchemyFxPacket packet) {
        // With no level there is no game time to stamp the start tick, so the packet is dropped.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Kind 13 is a removal command and is never stored itself: it removes every queued effect
        // whose owner id matches and whose kind equals extra. If nothing matches, it does nothing.
        if (packet.kind() == 13) {
            EFFECTS.removeIf(fx -> fx.packet.entityId() == packet.entityId()
                    && fx.packet.kind() == packet.extra());
            return;
        }
        // The lifetime counts from when the client receives the packet, not from when the server
        // sent it.
        EFFECTS.add(new Fx(packet, level.getGameTime()));
    }

    // ------------------------------------------------------------------- animations

    @EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
    public static final class ModBus {
    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // Queued as deferred work from the setup event, so the clip and the provider are
        // registered together after setup dispatch.
        event.enqueueWork(() -> {
            registerClips();
            // The provider is keyed by the skill's registry id; its build delegates to menu, which
            // returns null when the player does not have the skill.
            RadialMenus.register(UniqueSkills.FLAME_ALCHEMIST.getId(), new RadialMenus.Provider() {
                @Override
                public RadialMenu build(LocalPlayer player) {
                    return menu(player);
                }

                @Override
                public int holdTicks() {
                    // Clamped so that a config value of zero or below still yields a hold of one
                    // tick.
                    return Math.max(1, FlameAlchemistConfig.get().radialHoldTicks);
                }
            });
        });
    }
    }

    /**
     * The clip is 12 ticks long, and every track has keys from tick 0 to tick 12. Each ends on its
     * tick-0 values, so the pose returns to where it began.
     */
    private static void registerClips() {
        // The cast snap: body, head and both arms, released with a light settle.
        // Additive for the head so it stacks on the player's own look rather than
        // replacing it.
        PoseClip.builder("flame_alchemist_snap", 12)
                .blend(1, 4)
                // Step into the strike, then release it with a spring settle.
                .track(PoseClip.Part.BODY,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(4, 0, -12, 0, PoseClip.Ease.OUT),
                        PoseClip.key(7, 2, -16, 0, PoseClip.Ease.BACK_OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                // A surprise at the snap, not a held look.
                .additive(PoseClip.Part.HEAD,
                        PoseClip.key(0, 0, 0, 0),
                        PoseClip.key(4, 0, 6, 0, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, 0, PoseClip.Ease.IN_OUT))
                // The striking hand (right): raised, then a fast snap down.
                // Negative X is the arm raising in third-person.
                .track(PoseClip.Part.RIGHT_ARM,
                        PoseClip.key(0, 0, 0, 5),
                        PoseClip.key(4, -92, -14, 6, PoseClip.Ease.OUT),     // raise
                        PoseClip.key(6, -94, -12, 8, PoseClip.Ease.LINEAR),  // charge the fingertips
                        PoseClip.key(7, -102, -4, 16, PoseClip.Ease.BACK_OUT), // release: the snap
                        PoseClip.key(9, -96, -10, 10, PoseClip.Ease.LINEAR), // brace at the cast
                        PoseClip.key(12, 0, 0, 5, PoseClip.Ease.IN_OUT))     // settle
                // Counterweight arm slightly out for balance.
                .track(PoseClip.Part.LEFT_ARM,
                        PoseClip.key(0, 0, 0, -5),
                        PoseClip.key(4, 8, 0, -10, PoseClip.Ease.OUT),
                        PoseClip.key(12, 0, 0, -5, PoseClip.Ease.IN_OUT))
                .register();
    }

    // ------------------------------------------------------------------- radial

    private static ItemStack icon(String id) {
        // tryParse returns null for a malformed id, and that case caches ItemStack.EMPTY instead
        // of throwing.
        return ICONS.computeIfAbsent(id, key -> {
            ResourceLocation rl = ResourceLocation.tryParse(key);
            return rl == null ? ItemStack.EMPTY : new ItemStack(BuiltInRegistries.ITEM.get(rl));
        });
    }

    /**
     * The radial: one ring per {@link FlameRing} with its methods as children,
     * plus a fuel ring. A method not yet unlocked is listed but locked; the armed
     * method and the current fuel mode are marked.
     */
    @Nullable
    private static RadialMenu menu(LocalPlayer player) {
        // Without the skill on this player there is nothing to show, so the menu is null.
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player)
                .getSkill(UniqueSkills.FLAME_ALCHEMIST.get()).orElse(null);
        if (instance == null) return null;
        // One timestamp is shared by all cooldown fractions so that every entry is measured
        // against the same tick.
        long now = player.level().getGameTime();
        FlameMethod armed = FlameCasting.armed(instance);
        List<RadialEntry> ring = new ArrayList<>();
        // Each ring becomes a top-level entry, with its methods as children.
        for (FlameRing type : FlameRing.values()) {
            List<RadialEntry> casts = new ArrayList<>();
            for (FlameMethod method : type.methods()) {
                // Locked methods stay visible; only their detail line changes to the locked text.
                boolean locked = !FlameCasting.clientUnlocked(instance, method);
                Component detail = locked
                        ? Component.translatable("trnightmare.flame_alchemist.radial.locked")
                                .withStyle(ChatFormatting.GRAY)
                        : Component.translatable(method.langKey() + ".hint").withStyle(ChatFormatting.GRAY);
                // The armed mark compares against the single method FlameCasting reports as armed,
                // and the cooldown is a fraction taken at now.
                casts.add(RadialEntry.builder(method.id(), Component.translatable(method.langKey()))
                        .icon(icon(method.icon())).color(type.color())
                        .locked(locked)
                        .cooldown(FlameCasting.cooldownFraction(instance, method, now))
                        .armed(method == armed)
                        .detail(detail).build());
            }
            // Ring entries carry the pixel FLAME glyph as well as an item icon, and take their
            // hint from the ring's lang key plus ".hint".
            ring.add(RadialEntry.builder(type.id(), Component.translatable(type.langKey()))
                    .icon(icon(type.icon())).glyph(FLAME).color(type.color())
                    .detail(Component.translatable(type.langKey() + ".hint").withStyle(ChatFormatting.GRAY))
                    .children(casts).build());
        }

        // The fuel ring, previewing what each mode would pick from the inventory.
        FlameFuel.Mode current = FlameCasting.fuelMode(instance);
        List<RadialEntry> fuels = new ArrayList<>();
        for (FlameFuel.Mode mode : FlameFuel.Mode.values()) {
            // Runs the real fuel choice for every mode, so each entry previews what that mode
            // would consume from the inventory right now. A null choice means the mode finds
            // nothing and casts on air.
            FlameFuel.Choice choice = FlameFuel.choose(player, mode);
            // The tier multiplier is shown with two decimals in the default locale, so 1.5 reads
            // "1.50".
            Component detail = choice == null
                    ? Component.translatable("trnightmare.flame_alchemist.fuel.preview_air")
                            .withStyle(ChatFormatting.GRAY)
                    : Component.translatable("trnightmare.flame_alchemist.fuel.preview",
                            FlameFuel.name(choice), String.format("%.2f", choice.tier().multiplier()))
                            .withStyle(ChatFormatting.GRAY);
            fuels.add(RadialEntry.builder(mode.id(), Component.translatable(mode.langKey()))
                    .icon(icon(switch (mode) {
                        case BEST -> "minecraft:blaze_rod";
                        case CHEAPEST -> "minecraft:charcoal";
                        case SELECTED -> "minecraft:flint_and_steel";
                        case NONE -> "minecraft:glass_bottle";
                    }))
                    .color(0xFFC447).armed(mode == current).detail(detail).build());
        }
        // Added after every flame ring, so the fuel ring is always the last top-level entry, and
        // its hint names the current mode.
        ring.add(RadialEntry.builder("fuel", Component.translatable("trnightmare.flame_alchemist.ring.fuel"))
                .icon(icon("minecraft:coal")).glyph(FLAME).color(0xFFC447)
                .detail(Component.translatable("trnightmare.flame_alchemist.ring.fuel.hint",
                        Component.translatable(current.langKey())).withStyle(ChatFormatting.GRAY))
                .children(fuels).build());
        // getOrCreateTag gives an empty tag when none exists, and getBoolean is false for a
        // missing key, so an untouched instance gets the plain title.
        Component title = Component.translatable(instance.getOrCreateTag().getBoolean("FAGate")
                ? "trnightmare.flame_alchemist.radial.title_gate"
                : "trnightmare.flame_alchemist.radial.title");
        // A soaked alchemist sees it in the title.
        if (instance.getOrCreateTag().getBoolean("FAWet")) {
            // title is typed as Component, so it is copied to get a mutable component to append
            // the soaked note to.
            title = title.copy().append(
                    Component.translatable("trnightmare.flame_alchemist.radial.soaked")
                            .withStyle(ChatFormatting.AQUA));
        }
        return new RadialMenu(FlameCasting.MENU, title, ACCENT, ring);
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Dropping queued effects on logout keeps one session's effects from drawing in the next.
        EFFECTS.clear();
    }

    // ---------------------------------------------------------------- rendering

    /** Approximate right-hand position for a caster mid-pose (third person). */
    private static Vec3 hand(Entity entity, float partial) {
        // Estimates the right hand of a caster: 0.75 along the look, 0.32 to the horizontal right,
        // and 0.3 down from the eyes.
        Vec3 look = entity.getViewVector(partial);
        // Horizontal right of the look (-z, 0, x), so it does not follow the pitch.
        Vec3 right = new Vec3(-look.z, 0, look.x);
        // A look straight up or down has no horizontal part, so right would be near zero; +x is
        // used instead of normalizing a zero vector. For example, a look of (0, 0, 1) gives right
        // = (-1, 0, 0).
        right = right.lengthSqr() < 1.0E-6 ? new Vec3(1, 0, 0) : right.normalize();
        return entity.getEyePosition(partial)
                .add(look.scale(0.75)).add(right.scale(0.32))
                .subtract(0, 0.3, 0);
    }

    /** Mid-body point — where targeted effects center. */
    private static Vec3 center(Entity entity, float partial) {
        // Half the bounding-box height above the feet, so an entity 1.8 tall centres 0.9 up.
        return entity.getPosition(partial).add(0, entity.getBbHeight() * 0.5, 0);
    }

    /**
     * Renders every tracked effect, following its entity where it is loaded,
     * and culls finished effects. Dispatches on the packet kind.
     */
    @SubscribeEvent
    public static void onRenderLevelStage(RenderLevelStageEvent event) {
        // The event fires once per render stage; drawing only at AFTER_PARTICLES keeps each effect
        // from being drawn several times a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Leaving a level empties the queue so stale effects do not carry over.
        if (level == null) {
            EFFECTS.clear();
            return;
        }
        if (EFFECTS.isEmpty()) return;
        long now = level.getGameTime();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Vec3 cam = event.getCamera().getPosition();
        // Shifts world coordinates by the negated camera position, so effect geometry is expressed
        // relative to the camera.
        Matrix4f world = new Matrix4f().translate((float) -cam.x, (float) -cam.y, (float) -cam.z);
        VFXBuilder vfx = VFXBuilder.create().matrix(world).camera(cam);
        VFXHelper.Layers layers = vfx.layers();

        // Culling runs before drawing. It also removes effects stamped in the future, which
        // happens if game time goes backwards. A snap born at tick 100 is drawn through tick 108
        // and removed at 109.
        EFFECTS.removeIf(fx -> now < fx.born || now - fx.born > fx.life());
        for (Fx fx : EFFECTS) {
            // Fractional age in ticks, for example 3 whole ticks plus a partial of 0.4 gives 3.4.
            float age = (now - fx.born) + partialTick;
            FlameAlchemyFxPacket p = fx.packet;
            long seed = p.seed();
            // Follow the caster where it is loaded, falling back to the cast-time origin.
            Entity caster = level.getEntity(p.entityId());
            switch (p.kind()) {
                case 0 -> { // snap
                    // Packet a and b are the cast-time hand position and look, used when the
                    // caster is not loaded.
                    Vec3 origin = caster == null ? p.a() : hand(caster, partialTick);
                    Vec3 look = caster == null ? p.b() : caster.getViewVector(partialTick);
                    VFXHelper.Firing.flameAlchemySnap(layers, world, cam, origin, look, age, p.tint(), seed);
                }
                case 1 -> { // fizzle
                    Vec3 origin = caster == null ? p.a() : hand(caster, partialTick);
                    VFXHelper.Firing.flameAlchemyFizzle(layers, world, cam, origin, age, seed);
                }
                case 2 -> { // circle
                    // The circle follows the hand only when extra is 1 and the caster is loaded;
                    // otherwise it stays at the packet's origin and normal.
                    boolean anchor = p.extra() == 1 && caster != null;
                    Vec3 origin = anchor ? hand(caster, partialTick) : p.a();
                    Vec3 normal = anchor ? caster.getViewVector(partialTick) : p.b();
                    VFXHelper.Firing.flameAlchemyCircle(layers, world, cam, origin, normal,
                            p.size(), age, p.life(), seed);
                }
                // Burst, lance, mark, wall, ring, storm and pillar stay at the packet's positions
                // and never follow the caster.
                case 3 -> VFXHelper.Firing.flameAlchemyBurst(layers, world, cam, p.a(),
                        p.size(), age, p.tint(), seed);
                case 4 ->
                        VFXHelper.Firing.flameAlchemyLance(layers, world, cam, p.a(), p.b(),
                                p.size(), age, p.tint(), seed);
                case 5 ->
                        VFXHelper.Firing.flameAlchemyMark(layers, world, cam, p.a(), age, p.life(), p.tint(), seed);
                case 6 ->
                        VFXHelper.Firing.flameAlchemyWall(layers, world, cam, p.a(), p.b(),
                                p.size(), age, p.life(), p.tint(), seed);
                case 7 ->
                        VFXHelper.Firing.flameAlchemyRing(layers, world, cam, p.a(), p.size(), age, p.life(), p.tint(), seed);
                case 8 -> VFXHelper.Firing.flameAlchemyStorm(layers, world, cam, p.a(),
                        p.size(), age, p.life(), p.tint(), seed);
                // The pillar reads a float from b's y component and passes extra and life through
                // unchanged.
                case 9 ->
                        VFXHelper.Firing.flameAlchemyPillar(layers, world, cam, p.a(), p.size(), (float) p.b().y, age, p.extra(), p.life(), p.tint(), seed);
                case 10 -> { // vacuum
                    // The vacuum point rides the entity in extra, when it is loaded.
                    Entity pull = level.getEntity(p.extra());
                    Vec3 pivot = pull == null ? p.a() : center(pull, partialTick);
                    VFXHelper.Firing.flameAlchemyVacuum(layers, world, cam, pivot, p.size(), age, p.life(), seed);
                }
                case 11 -> { // shield
                    // The shield rides the caster's eyes and look.
                    Vec3 anchor = caster == null ? p.a() : caster.getEyePosition(partialTick);
                    Vec3 look = caster == null ? p.b() : caster.getViewVector(partialTick);
                    VFXHelper.Firing.flameAlchemyShield(layers, world, cam, anchor, look, age, p.life(), p.tint(), seed);
                }
                case 12 -> { // ignite
                    // Follows the ignited entity in extra, when it is loaded.
                    Entity host = level.getEntity(p.extra());
                    Vec3 anchor = host == null ? p.a() : center(host, partialTick);
                    VFXHelper.Firing.flameAlchemyIgnite(layers, world, cam, anchor,
                            p.size(), age, p.life(), p.tint(), seed);
                }
                // Unknown kinds draw nothing, but they still age out through the default lifetime
                // in Fx.life.
                default -> { }
            }
        }

        // All effects accumulate in one builder, and their geometry is emitted and flushed once
        // after the loop.
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        vfx.emit(buffers, world);
        vfx.flush(buffers);
    }

    /**
     * Renders the gloves cosmetic over the first-person hand, at the hand's
     * position on a freshly posed model.
     */
    @SubscribeEvent
    public static void onRenderArm(RenderArmEvent event) {
        AbstractClientPlayer player = event.getPlayer();
        RaceCosmeticsClient.Active gloves = null;
        // Every active cosmetic is scanned and the last gloves entry found is used; without gloves
        // the vanilla arm is left as it is.
        for (RaceCosmeticsClient.Active active : RaceCosmeticsClient.active(player.getId())) {
            if (GLOVES.equals(active.def().id())) gloves = active;
        }
        if (gloves == null) return;

        Minecraft mc = Minecraft.getInstance();
        // Only a PlayerRenderer provides the model whose arm transform is needed here.
        if (!(mc.getEntityRenderDispatcher().getRenderer(player) instanceof PlayerRenderer renderer)) return;
        boolean right = event.getArm() == HumanoidArm.RIGHT;
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(true);

        PlayerModel<AbstractClientPlayer> model = renderer.getModel();
        // Clearing attack, crouch and swim state, then posing with zero limb swing, age and head
        // angles, gives a neutral arm regardless of the last third-person frame.
        model.attackTime = 0;
        model.crouching = false;
        model.swimAmount = 0;
        // Pose from a clean model rather than whatever state it was last left in.
        model.setupAnim(player, 0, 0, 0, 0, 0);
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // Zeroing the pitch after setupAnim makes the glove sit on a straight arm.
        arm.xRot = 0;

        // The hand's transform within the arm part.
        PoseStack poseStack = event.getPoseStack();
        // Pushing and popping captures the arm's transform without leaving it on the event's
        // stack.
        poseStack.pushPose();
        arm.translateAndRotate(poseStack);
        // Copied because the popped stack entry can be reused by later pushes.
        Matrix4f space = new Matrix4f(poseStack.last().pose());
        poseStack.popPose();

        // Cosmetic bone indices: 2 = right hand, 3 = left hand.
        int bone = right ? 2 : 3;
        // The two zero arguments are passed as given to build the cosmetic render context,
        // together with the event's packed light.
        CosmeticPartRenderer.Context ctx = RaceCosmeticsClient.context(player, partial, 0, 0, event.getPackedLight());
        // The per-placement adjustment, applied before the parts are drawn.
        Matrix4f adjusted = CosmeticPartRenderer.adjust(space, gloves.def(), bone, gloves.adjust());
        // A fresh Layers for each hand render, using the cosmetic's own outline setting.
        VFXHelper.Layers layers = new VFXHelper.Layers();
        layers.outlines = gloves.outline();
        for (CosmeticDef.PartDef part : gloves.def().parts()) {
            // Parts attached to other bones, including the other hand, are skipped.
            if (part.bone() != bone) continue;
            CosmeticPartRenderer.render(layers, adjusted, gloves.def(), gloves.values(), part, ctx);
        }
        // Part geometry already carries the arm transform through adjusted; emit receives the
        // event's current pose.
        layers.emit(event.getMultiBufferSource(), poseStack.last().pose());
    }
}
