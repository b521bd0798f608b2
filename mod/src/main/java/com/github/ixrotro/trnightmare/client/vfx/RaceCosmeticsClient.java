package com.github.ixrotro.trnightmare.client.vfx;

import com.github.ixrotro.trnightmare.ability.magic.misc.requip.RequipForms;
import com.github.ixrotro.trnightmare.client.render.ArmorModels;
import com.github.ixrotro.trnightmare.client.screen.CosmeticScreen;
import com.github.ixrotro.trnightmare.event.DragonFormEvents;
import com.github.ixrotro.trnightmare.feature.cosmetic.BodyStyle;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticAdjust;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.CosmeticDef;
import com.github.ixrotro.trnightmare.feature.cosmetic.race.RaceCosmeticRegistry;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.mixin.client.EntityRenderDispatcherShadowAccessor;
import com.github.ixrotro.trnightmare.mixin.client.EntityRendererNameTagInvoker;
import com.github.ixrotro.trnightmare.network.play2client.RaceCosmeticSyncPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.dimension.DimensionType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;

/**
 * Client-side holder for race cosmetics: the synced definitions, the
 * per-entity activations, and their rendering on players.
 */
@EventBusSubscriber(modid = "trnightmare", value = Dist.CLIENT)
public final class RaceCosmeticsClient {

    /** entity id → active defs. */
    private static final Map<Integer, List<Entry>> ACTIVE = new HashMap<>();

    /** entity id → [spread, lastSeconds]: smoothed wing spread. */
    private static final Map<Integer, float[]> SPREAD = new HashMap<>();

    private static List<CosmeticDef> defs = List.of();
    private static Map<ResourceLocation, CosmeticDef> byId = Map.of();

    private RaceCosmeticsClient() {}

    private record Entry(ResourceLocation id, int[] values, boolean outline,
                         @Nullable int[] adjust) {
        public @Nullable int[] adjust() { return adjust; }
    }

    /** An active def with its resolved option values. */
    public record Active(CosmeticDef def, int[] values, boolean outline,
                         @Nullable int[] adjust) {
        /** Without an adjust. */
        public Active(CosmeticDef def, int[] values, boolean outline) { this(def, values, outline, null); }
        public @Nullable int[] adjust() { return adjust; }
    }

    public static void loadDefs(Map<String, String> raw) {
        // Cleared on every load so no adjust cached for the previous defs outlives them.
        CosmeticPartRenderer.clearAdjustCache();
        defs = RaceCosmeticRegistry.parseAll(raw);
        Map<ResourceLocation, CosmeticDef> index = new LinkedHashMap<>();
        for (CosmeticDef def : defs) index.put(def.id(), def);
        // With a duplicate id, the later def wins here, while defs() still lists both.
        byId = index;
    }

    public static List<CosmeticDef> defs() { return defs; }

    public static @Nullable CosmeticDef get(ResourceLocation id) { return byId.get(id); }

    public static void handle(RaceCosmeticSyncPayload payload) {
        List<Entry> entries = new ArrayList<>();
        // Only compound entries are read; a list of another type reads as empty.
        ListTag list = payload.active().getList("list", 10); // 10 = CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // A malformed id parses to null and its entry is dropped.
            ResourceLocation id = ResourceLocation.tryParse(entry.getString("id"));
            // A missing "flat" reads as false, so entries draw with an outline unless flagged
            // flat. A missing int array reads as empty.
            if (id != null) entries.add(new Entry(
                    id,
                    entry.getIntArray("o"),
                    !entry.getBoolean("flat"),
                    CosmeticAdjust.read(entry.getIntArray("t"))));
        }
        // Captured before the update so a newly gained dragon form can be detected.
        boolean wasDragon = dragonForm(ACTIVE.get(payload.entityId()));
        // An empty payload removes the entity rather than storing an empty list; active() treats
        // both the same.
        if (entries.isEmpty()) ACTIVE.remove(payload.entityId());
        else ACTIVE.put(payload.entityId(), entries);
        // Runs after ACTIVE is updated and with the current defs, so form lookups see this
        // payload.
        DragonFormState.update(true, payload.entityId(), payload.active(), byId::get);
        // A dragon form gained by an entity that has been around for over a
        // second plays the awakening; freshly spawned entities don't.
        ClientLevel clientLevel = Minecraft.getInstance().level;
        Entity synced = clientLevel != null ? clientLevel.getEntity(payload.entityId()) : null;
        // More than 20 ticks is over a second at the normal tick rate.
        if (!wasDragon && dragonForm(entries)
                && synced != null && synced.tickCount > 20) {
            DragonFormClient.awaken(payload.entityId());
        }
    }

    private static boolean dragonForm(@Nullable List<Entry> entries) {
        if (entries == null) return false;
        for (Entry entry : entries) {
            CosmeticDef def = byId.get(entry.id());
            if (def != null && def.form() && DragonFormClient.uses(def)) return true;
        }
        return false;
    }

    /**
     * The lowest walk-swing among a player's active defs and worn cosmetic
     * armor (1 = full vanilla swing).
     */
    public static float walkSwing(LivingEntity entity) {
        // Players only.
        if (!(entity instanceof Player)) return 1f;
        // Starting at 1 means the result never exceeds the full vanilla swing.
        float swing = 1f;
        for (Active active : active(entity.getId())) {
            swing = Math.min(swing, active.def().walkSwing());
        }
        // Worn chest and leg pieces with a cosmetic def contribute their walk-swing too.
        for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
            ItemStack worn = entity.getItemBySlot(slot);
            CosmeticDef def = worn.isEmpty() ? null
                    : ArmorModels.get(BuiltInRegistries.ITEM.getKey(worn.getItem()));
            if (def != null) swing = Math.min(swing, def.walkSwing());
        }
        return swing;
    }

    /**
     * The entity's active defs: a previewed form first, then a previewed
     * outfit, then the synced entries.
     */
    public static List<Active> active(int entityId) {
        Active preview = CosmeticScreen.previewForm(entityId, true);
        Active outfit = CosmeticScreen.previewOutfit(entityId);
        List<Entry> entries = ACTIVE.get(entityId);
        if (entries == null || entries.isEmpty()) {
            if (outfit != null) return preview == null ? List.of(outfit) : List.of(preview, outfit);
            return preview == null ? List.of() : List.of(preview);
        }
        // Room for the previewed form and outfit ahead of the synced entries.
        List<Active> out = new ArrayList<>(entries.size() + 2);
        if (preview != null) out.add(preview);
        if (outfit != null) out.add(outfit);
        for (Entry entry : entries) {
            CosmeticDef def = byId.get(entry.id());
            if (def == null) continue;
            // Identity check: when an outfit is being previewed, its synced copy is skipped, so
            // the preview stands in for it and is never listed twice.
            if (outfit != null && outfit.def() == def) continue;
            int[] values = def.defaults();
            // Each synced value overwrites the default at the same index; options past the synced
            // array keep their default and extra synced values are ignored. For example, -1 with
            // four choices becomes 3, and 5 becomes 1. A color value such as 0x1FF0000 stays as it
            // is.
            for (int i = 0; i < values.length && i < entry.values().length; i++) {
                int raw = entry.values()[i];
                // Color options keep raw values carrying the 0x1000000 marker;
                // everything else wraps into the option's choice range.
                values[i] = def.options().get(i).colors() != null && raw > 0 && (raw & 0x1000000) != 0
                        ? raw
                        : Math.floorMod(raw, def.options().get(i).choices().size());
            }
            // While a form is previewed, synced form defs are dropped so only the previewed form
            // is listed first.
            if (preview != null && def.form()) continue;
            // A live adjust from the cosmetic screen takes precedence over the synced one.
            int[] live = CosmeticScreen.previewAdjust(entityId, def);
            out.add(new Active(def, values, entry.outline(), live != null ? live : entry.adjust()));
        }
        return out;
    }

    /**
     * True when an active requip form cosmetic hides the armor the player wears.
     */
    public static boolean hidesWornArmor(LivingEntity entity) {
        if (!(entity instanceof Player) || entity.isInvisible()) return false;
        // Cheap exit: only entities with a client-side requip form or a previewed outfit can hide
        // their armor.
        if (!RequipForms.clientForms().containsKey(entity.getId())
                && CosmeticScreen.previewOutfit(entity.getId()) == null) return false;
        for (Active active : active(entity.getId())) {
            CosmeticDef def = active.def();
            // A hide value above 0.5 counts as on.
            if (RequipForms.isFormCosmetic(def.id()) && !def.hideArmor().isEmpty()
                    && CosmeticPartRenderer.value(def.hideArmor(), def, active.values()) > 0.5f) return true;
        }
        return false;
    }

    /**
     * True when the armor in the given slot is hidden, by an active def (chest
     * only) or by the body style.
     */
    public static boolean hidesArmor(LivingEntity entity,
                                     EquipmentSlot slot) {
        // Chest armor can be hidden by defs as well as the body style; other slots only by the
        // body style.
        if (slot == EquipmentSlot.CHEST) return hidesChestArmor(entity);
        return entity instanceof Player
                && BodyStyle.hidesArmorOf(BodyClientState.packed(entity.getId()), slot);
    }

    /**
     * True when the body style or an active non-form def hides the chest armor.
     */
    public static boolean hidesChestArmor(LivingEntity entity) {
        // Body style is checked before invisibility, so it hides chest armor even on invisible
        // players.
        if (entity instanceof Player
                && BodyStyle.hidesArmorOf(BodyClientState.packed(entity.getId()), EquipmentSlot.CHEST)) return true;
        // Cheap exit before the active list is built. A previewed form alone does not pass, since
        // form defs are skipped below anyway.
        if (!(entity instanceof Player) || entity.isInvisible()
                || ACTIVE.get(entity.getId()) == null
                        && CosmeticScreen.previewOutfit(entity.getId()) == null) return false;
        for (Active active : active(entity.getId())) {
            CosmeticDef def = active.def();
            if (def.form() || def.hideArmor().isEmpty()) continue;
            if (CosmeticPartRenderer.value(def.hideArmor(), def, active.values()) > 0.5f) return true;
        }
        return false;
    }

    /**
     * The first active non-form def with a bust, if any.
     */
    public static @Nullable Active bustOutfit(int entityId) {
        for (Active active : active(entityId)) {
            if (!active.def().form() && !active.def().bust().isEmpty()) return active;
        }
        return null;
    }

    /**
     * The entity's first active form def, if any.
     */
    public static @Nullable Active form(int entityId) {
        for (Active active : active(entityId)) {
            if (active.def().form()) return active;
        }
        return null;
    }

    /**
     * Effective player form height: a previewed form's, else the active
     * form's, scaled by the player's scale; otherwise the demon form height.
     */
    public static float formHeight(Player player) {
        Active preview = CosmeticScreen.previewForm(player.getId(), false);
        Active form = preview != null ? preview : form(player.getId());
        return form != null ? form.def().height() * player.getScale() : DemonFormClient.formHeight(player);
    }

    /**
     * Smoothed [0,1] wing spread, easing toward 1 while flying and back to 0
     * otherwise. state[1] holds the last wall-clock second read; the step is
     * clamped so a hitch doesn't jump the spread.
     */
    public static float spread(Player player) {
        float[] state = SPREAD.computeIfAbsent(player.getId(), id -> new float[2]);
        // Seconds are taken modulo 100000 to keep float precision. When that wraps, the difference
        // goes negative and is clamped to 0, so one frame just holds still.
        float now = (float) (Util.getNanos() / 1_000_000_000.0 % 100_000.0);
        // A zero stored time means no earlier reading, so the first call does not move the spread.
        float dt = state[1] == 0f ? 0f : Mth.clamp(now - state[1], 0f, 0.2f);
        state[1] = now;
        boolean flying = DragonFormState.flying(player);
        // Exponential easing at rate 6 per second, independent of frame rate. At dt 0.05 it closes
        // 1 - e^-0.3 ≈ 26% of the gap. The 0.2 clamp caps one step at about 70%.
        state[0] += ((flying ? 1f : 0f) - state[0]) * (1f - (float) Math.exp(-dt * 6f));
        return state[0];
    }

    /**
     * The render context for a player's cosmetic parts.
     */
    public static CosmeticPartRenderer.Context context(Player player, float partial,
                                                       float walkPos, float walkAmt, int packedLight) {
        boolean slim = player instanceof AbstractClientPlayer client
                && client.getSkin().model() == PlayerSkin.Model.SLIM;
        // A cosmetic screen preview pose overrides the player's own state:
        // -1 = none, 1 = swimming, 2 = flying.
        int preview = CosmeticScreen.previewPose(player);
        boolean swimming = preview >= 0 ? preview == 1
                : player.isVisuallySwimming() || player.isSwimming();
        boolean flying = preview >= 0 ? preview == 2 : DragonFormState.flying(player);
        boolean inWater = preview >= 0 ? preview == 1 : player.isInWater();
        // Preview 2 shows the wings fully spread; other previews fold them.
        float spread = preview >= 0 ? preview == 2 ? 1f : 0f : spread(player);
        float t = player.tickCount + partial;
        float stride = walkPos, animT = t;
        // Only live rendering accumulates a gait; a preview uses the vanilla walk position and the
        // tick time.
        if (preview < 0) {
            Gait gait = gait(player, t, walkPos, swimming || flying);
            stride = (float) gait.stride;
            animT = (float) gait.clock;
        }
        // In a preview, the player counts as on the ground unless flying, with full brightness and
        // no world render.
        return new CosmeticPartRenderer.Context(
                t, stride, walkAmt,
                swimming, flying,
                player.isCrouching(),
                inWater,
                player.isSprinting(), preview >= 0 ? preview != 2 : player.onGround(),
                slim, preview >= 0 ? 1f : brightness(player, partial, packedLight),
                spread, player.getId(),
                preview < 0 && worldRender(), animT);
    }

    // --- Movement cadence -------------------------------------------------

    /**
     * Per-entity accumulated locomotion: {@code stride} advances with the
     * distance travelled, {@code clock} with time sped up by pace.
     */
    private static final class Gait {
        float lastT;
        double stride;
        double clock;
        float speed;
        /** last use, in ms; entries unused for ten seconds are swept */
        long seen;
    }

    private static final Map<Integer, Gait> GAITS = new HashMap<>();

    /** the speed reading as pace 1.0 */
    private static final float WALK_SPEED = 0.2158f;
    /** stride units per block travelled */
    private static final float STRIDE_PER_BLOCK = 4f;
    /** clock speed-up per unit of pace */
    private static final float IDLE_BOOST = 0.5f;
    /** the clock's pace ceiling */
    private static final float MAX_PACE = 3f;
    private static long lastGaitSweep;

    private static Gait gait(Player player, float t, float walkPos, boolean free) {
        long now = Util.getMillis();
        // The sweep runs at most every ten seconds and drops gaits not used for ten seconds.
        if (now - lastGaitSweep > 10_000L) {
            lastGaitSweep = now;
            GAITS.values().removeIf(old -> now - old.seen > 10_000L);
        }
        // A new gait starts from the vanilla walk position and tick time, so the first frame
        // continues from them.
        Gait gait = GAITS.computeIfAbsent(player.getId(), id -> {
            Gait created = new Gait();
            created.lastT = t;
            created.stride = walkPos;
            created.clock = t;
            return created;
        });
        gait.seen = now;
        // t is in ticks, so the 20-tick limit is one second at the normal tick rate.
        float dt = t - gait.lastT;
        // A backwards or overly long gap rebases onto the vanilla walk values.
        if (dt < 0f || dt > 20f) {
            gait.lastT = t;
            gait.stride = walkPos;
            gait.clock = t;
            return gait;
        }
        // Vertical travel only counts while swimming or flying.
        double dx = player.getX() - player.xo;
        // Free is swimming or flying; otherwise falling and jumping do not advance the stride.
        double dy = free ? player.getY() - player.yo : 0.0;
        double dz = player.getZ() - player.zo;
        float target = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Smoothed toward the per-tick distance travelled.
        gait.speed += (target - gait.speed) * Math.min(1f, dt * 0.35f);
        // Speed is in blocks per tick. At 0.2158 the pace is 1 and the clock runs 1.5 times as
        // fast. Pace caps at 3, so the clock runs at most 2.5 times as fast, and it never stops
        // while idle.
        float pace = Mth.clamp(gait.speed / WALK_SPEED, 0f, MAX_PACE);
        // Speed times ticks gives blocks, so one block travelled advances the stride by 4.
        gait.stride += dt * gait.speed * STRIDE_PER_BLOCK;
        gait.clock += dt * (1f + IDLE_BOOST * pace);
        gait.lastT = t;
        return gait;
    }

    private static boolean worldRender() {
        // The dispatcher's shadow flag is off while entities are drawn in screens, so it tells a
        // world render apart.
        return ((EntityRenderDispatcherShadowAccessor) Minecraft.getInstance().getEntityRenderDispatcher())
                .trnightmare$shouldRenderShadow();
    }

    /**
     * Brightness from the packed light: the brighter of the block and sky
     * channels (sky scaled by the level's sky darkening), mapped into [0.3, 1].
     */
    private static float brightness(Player player, float partial, int packedLight) {
        if (player.level() instanceof ClientLevel level) {
            DimensionType dim = level.dimensionType();
            float block = LightTexture.getBrightness(
                    dim, LightTexture.block(packedLight));
            float sky = LightTexture.getBrightness(
                    dim, LightTexture.sky(packedLight)) * level.getSkyDarken(partial);
            // Maps light into [0.3, 1]: darkness gives 0.3, half light 0.65, full light 1.
            return 0.3f + 0.7f * Mth.clamp(Math.max(block, sky), 0f, 1f);
        }
        return 1f;
    }

    @SubscribeEvent
    public static void onRenderPlayer(RenderPlayerEvent.Pre event) {
        Player player = event.getEntity();
        if (player.isInvisible() || player.isSpectator()) return;

        List<Active> actives = active(player.getId());
        // Applied before the empty check, so it runs even with no active defs.
        ArmorSkinLayers.apply((PlayerModel) event.getRenderer().getModel(), player, actives);
        if (actives.isEmpty()) return;
        float partial = event.getPartialTick();
        CosmeticPartRenderer.Context ctx = context(player, partial,
                player.walkAnimation.position(partial), player.walkAnimation.speed(partial),
                event.getPackedLight());

        Active form = null;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().getModel();
        for (Active active : actives) {
            // Only the first form is rendered; hidden bones come from every active def.
            if (active.def().form() && form == null) form = active;

            if (!active.def().hide().isEmpty() && CosmeticPartRenderer.test(active.def().hideWhen(), ctx)) {
                for (int bone : active.def().hide()) hide(model, bone);
            }
        }
        // Without a form, the vanilla render goes ahead with the bones hidden above.
        if (form == null) return;

        PoseStack pose = event.getPoseStack();
        if (DragonFormClient.uses(form.def())) {
            // If the dragon render fails, the vanilla render goes ahead.
            if (!DragonFormClient.render(player, form, ctx, partial,
                    event.getMultiBufferSource(), pose.last().pose())) return;
            event.setCanceled(true);
            nameTag(event, player, form, pose, partial);
            return;
        }
        event.setCanceled(true);
        pose.pushPose();
        // Body yaw and player scale, as the living entity renderer applies them.
        float bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        pose.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
        float size = player.getScale();
        // The negative x and y scale flip the model as the vanilla living renderer does.
        pose.scale(-size, -size, size);

        // Fades out over the death animation.
        float alpha = player.deathTime > 0
                ? 1f - Mth.clamp((player.deathTime + partial) / 20f, 0f, 1f)
                : 1f;
        // Alpha only decides whether the form is drawn. At deathTime 10 it is 0.5, and from 20 on
        // it is 0, so nothing is drawn. The name tag is still drawn.
        if (alpha > 0.02f) {
            VFXHelper.Layers layers = new VFXHelper.Layers();
            layers.outlines = form.outline();
            layers.gelBoxes = gel(form.def());
            // A copy, so the parts share one starting matrix.
            Matrix4f base = new Matrix4f(pose.last().pose());
            for (CosmeticDef.PartDef part : form.def().parts()) {
                CosmeticPartRenderer.render(layers, base, form.def(), form.values(), part, ctx);
            }
            layers.emit(event.getMultiBufferSource(), pose.last().pose());
        }
        pose.popPose();
        // Called after popPose, so the tag uses the pose without the body rotation and scale.
        nameTag(event, player, form, pose, partial);
    }

    /**
     * Defs of the {@code slime} family render their boxes as gel.
     */
    public static boolean gel(CosmeticDef def) {
        return def.families().contains("slime");
    }

    /**
     * Draws the name tag raised to the form's height.
     */
    private static void nameTag(RenderPlayerEvent.Pre event, Player player, Active form,
                                PoseStack pose, float partial) {
        if (event.getRenderer() instanceof EntityRendererNameTagInvoker tags
                && tags.trnightmare$shouldShowName(player)) {
            pose.pushPose();
            // Raises the tag by the form height over the bounding box. For example, height 3 at
            // scale 1 with a 1.8 box gives 1.2.
            pose.translate(0f, form.def().height() * player.getScale() - player.getBbHeight(), 0f);
            tags.trnightmare$renderNameTag(player, player.getDisplayName(), pose,
                    event.getMultiBufferSource(), event.getPackedLight(), partial);
            pose.popPose();
        }
    }

    /**
     * Bones 0 to 5 hide a part together with its overlay layer; any other index is ignored.
     */
    private static void hide(PlayerModel<AbstractClientPlayer> model, int bone) {
        switch (bone) {
            case 0 -> { model.head.visible = false; model.hat.visible = false; }
            case 1 -> { model.body.visible = false; model.jacket.visible = false; }
            case 2 -> { model.rightArm.visible = false; model.rightSleeve.visible = false; }
            case 3 -> { model.leftArm.visible = false; model.leftSleeve.visible = false; }
            case 4 -> { model.rightLeg.visible = false; model.rightPants.visible = false; }
            case 5 -> { model.leftLeg.visible = false; model.leftPants.visible = false; }
            default -> {}
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Entity ids are only meaningful within one connection, so synced state keyed by them is
        // dropped on logout.
        ACTIVE.clear();
        SPREAD.clear();
        DragonFormClient.clear();
        DragonFormEvents.clearClient();
    }

}
