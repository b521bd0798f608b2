package com.github.ixrotro.trnightmare.event;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonActions;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormEye;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormRiding;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormState;
import com.github.ixrotro.trnightmare.feature.dragon.form.DragonFormStats;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonPart;
import com.github.ixrotro.trnightmare.feature.dragon.form.PlayerDragonParts;
import com.github.ixrotro.trnightmare.network.play2client.DragonFlightPayload;
import com.github.ixrotro.trnightmare.network.play2client.DragonPosePayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.entity.PartEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** Dragon form: size sync, stats and flight speed, pose/flight broadcasting, riding
 * interaction, and dismount safety while flying. */
@EventBusSubscriber(modid = "trnightmare")
public final class DragonFormEvents {

    private DragonFormEvents() {
    }

    // ---- Per-player size key last applied, per side.
    // 0 ⇒ the form is hidden and the player keeps the normal size (EntityEvent.Size untouched).
    // Non-zero ⇒ the form's size times the player's scale.
    private static final Map<Integer, Float> SERVER_SIZE = new ConcurrentHashMap<>();
    /**
     * Separate maps per side so a client and server in the same process don't overwrite each
     * other's keys; concurrent because both threads write.
     */
    private static final Map<Integer, Float> CLIENT_SIZE = new ConcurrentHashMap<>();

    @SubscribeEvent
    public static void onSize(EntityEvent.Size event) {
        if (event.getEntity() instanceof Player player && player.level() != null) {
            EntityDimensions dims = DragonFormState.dimensions(player, event.getPose());
            // The pose is passed so the form can size each pose differently.
            if (dims != null) event.setNewSize(dims);
            // else: no form → leave the normal size untouched
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        Map<Integer, Float> sizes = player.level().isClientSide()
                ? CLIENT_SIZE : SERVER_SIZE;
        // 0 when the form is hidden, else form size × player scale; a change refreshes the hitbox.
        DragonFormState.Spec spec = DragonFormState.spec(player);
        // E.g. form size 2.0 at player scale 1.5 gives key 3.0; a hidden form gives 0.
        float key = spec != null && DragonFormState.shown(player)
                ? spec.size() * player.getScale() : 0f;
        Float last = sizes.get(player.getId());
        // With no entry yet, only a shown form triggers a refresh; afterwards any change above
        // 1e-4 does.
        if (last == null ? key != 0f : Math.abs(last - key) > 1e-4f) {
            sizes.put(player.getId(), key);
            player.refreshDimensions();
        }

        // Position the dragon body parts around the player.
        PartEntity<?>[] parts = player.getParts();
        // Only arrays created as PlayerDragonPart[] are placed; players without such parts skip
        // this.
        if (parts instanceof PlayerDragonPart[] dragonParts) {
            PlayerDragonParts.place(player, dragonParts);
        }

        // A hidden form can't carry riders.
        if (!player.level().isClientSide() && key == 0f && player.isVehicle()) {
            // Server-only so riders are ejected once and the result syncs to clients.
            player.ejectPassengers();
        }

        if (player instanceof ServerPlayer sp) {
            boolean active = spec != null && key != 0f;
            int efForm = spec == null ? 0 : spec.form();
            DragonFormStats.apply(sp, efForm, active);
            // Flying speed: the base 0.05 scaled by the form's flight stat while active.
            // Only overwritten when it is still the base value or the value set here last.
            float flySet = active
                    ? BASE_FLIGHT * (float) (1.0 + Math.max(0, DragonFormStats.flight(efForm))) : BASE_FLIGHT;
            float flyCur = sp.getAbilities().getFlyingSpeed();
            Float flyTrack = SET_FLIGHT.get(sp.getId());
            // The flyCur != flySet test keeps this from re-sending abilities every tick once
            // applied.
            if (flyCur != flySet && (Math.abs(flyCur - BASE_FLIGHT) < 1e-5f
                    || (flyTrack != null && Math.abs(flyCur - flyTrack) < 1e-5f))) {
                sp.getAbilities().setFlyingSpeed(flySet);
                sp.onUpdateAbilities();
                // Back at the base speed the tracker is dropped, so a later foreign value isn't
                // mistaken for this handler's.
                if (flySet == BASE_FLIGHT) SET_FLIGHT.remove(sp.getId());
                else SET_FLIGHT.put(sp.getId(), flySet);
            }
            // Broadcast flight state changes to the player and trackers.
            boolean flying = spec != null && DragonFormState.flying(sp);
            Boolean had = SERVER_FLYING.get(sp.getId());
            // The first tick sends only when flying; after that every change is sent.
            if (had == null ? flying : had != flying) {
                SERVER_FLYING.put(sp.getId(), flying);
                PacketDistributor.sendToPlayersTrackingEntityAndSelf(sp,
                        new DragonFlightPayload(sp.getId(), flying));
            }
            // Pose expiry: the rest pose clears when the player moves, leaves the ground, flies,
            // hides the form or is hurt; an action clears once its duration has elapsed.
            long[] pose = DragonFormState.pose(false, sp.getId());
            // pose holds rest stance, action id and start tick, in the order setPose writes them.
            if (pose != null) {
                // Squared horizontal step above 0.004, about 0.063 blocks per tick.
                boolean moved = Mth.square(sp.getX() - sp.xo)
                        + Mth.square(sp.getZ() - sp.zo) > 0.004
                        || !sp.onGround() || flying || key == 0f || sp.hurtTime > 0;
                boolean timeout = pose[1] != 0
                        && sp.level().getGameTime() - pose[2]
                                > DragonActions.ticks((int) pose[1]);
                // Reads as (rest set and moved) or timeout, so moving clears only the rest stance
                // and an action runs until it times out.
                if (pose[0] != 0 && moved || timeout) {
                    // E.g. rest 2 with action 3 timed out and no movement gives rest 2, action 0,
                    // same start tick.
                    setPose(sp, moved ? 0 : (int) pose[0],
                            timeout ? 0 : (int) pose[1], pose[2]);
                }
            }
        }
    }

    /** Apply a player's emote on the server:
     * -1 cycles the rest pose, ids 1-12 play an action. The start time drives the
     * action's expiry. */
    public static void emote(ServerPlayer player, int emote) {
        if (!DragonFormState.shown(player)) return;
        long[] pose = DragonFormState.pose(false, player.getId());
        int rest = pose == null ? 0 : (int) pose[0];
        long now = player.level().getGameTime();
        if (emote == -1) {
            // Rest stances require standing on the ground, not flying.
            if (!player.onGround() || DragonFormState.flying(player)) return;
            // Cycles 0→1→2→3→0, with 0 meaning no rest stance.
            setPose(player, (rest + 1) % 4, 0, now); // rest stances
        } else if (emote > 0 && emote < 13) {
            // Emote 0, values above 12 and negatives other than -1 are ignored.
            setPose(player, emote == 6 || emote == 5 ? 0 : rest, emote, now); // actions 5 and 6 clear the rest pose
            // Some actions play a sound heard by everyone nearby.
            if (emote == 7 || emote == 5) {
                // A null player makes the sound heard by everyone nearby, the emoter included.
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.ENDER_DRAGON_GROWL,
                        SoundSource.PLAYERS, 0.8f, 1.35f);
            } else if (emote == 4) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.RAVAGER_AMBIENT,
                        SoundSource.PLAYERS, 0.7f, 1.4f);
            } else if (emote == 1) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.FOX_SNIFF,
                        SoundSource.PLAYERS, 0.8f, 0.6f);
            }
        }
    }

    private static void setPose(ServerPlayer p, int rest,
            int action, long start) {
        // Stored on the server and sent to trackers and the player with the same start tick, so
        // all sides time the expiry alike.
        DragonFormState.setPose(false, p.getId(), rest, action, start);
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(p,
                new DragonPosePayload(
                        p.getId(), rest, action, start));
    }

    /** Send flight and pose state to a player who starts tracking a dragon-form player,
     * so it is shown before the next change. */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer
                && event.getTarget() instanceof ServerPlayer target
                && DragonFormState.spec(target) != null) {
            PacketDistributor.sendToPlayer(viewer,
                    new DragonFlightPayload(
                            target.getId(), DragonFormState.flying(target)));
            long[] pose = DragonFormState.pose(false, target.getId());
            if (pose != null) {
                PacketDistributor.sendToPlayer(viewer,
                        new DragonPosePayload(
                                target.getId(), (int) pose[0], (int) pose[1], pose[2]));
            }
        }
    }

    private static final Map<Integer, Boolean> SERVER_FLYING = new ConcurrentHashMap<>();
    /** The flying speed this handler last set per player, so only its own value is overwritten. */
    private static final Map<Integer, Float> SET_FLIGHT = new ConcurrentHashMap<>();
    private static final float BASE_FLIGHT = 0.05f;

    /** After respawn or a dimension change, forget the sent flight state so it is sent anew. */
    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // The next tick sees no entry and sends the current state again.
        SERVER_FLYING.remove(event.getEntity().getId());
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        SERVER_FLYING.remove(event.getEntity().getId());
    }

    /**
     * Drop the per-player form trackers for a leaving player so the maps never leak: pose/eye
     * state, the size cache, and the synced-flying/flight-speed entries.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side state is dropped here; client-side maps are cleared through
        // clearClient.
        DragonFormState.forget(false, event.getEntity().getId());
        DragonFormEye.forget(false, event.getEntity().getId());
        SERVER_SIZE.remove(event.getEntity().getId());
        SERVER_FLYING.remove(event.getEntity().getId());
        SET_FLIGHT.remove(event.getEntity().getId());
    }

    /** Right-click a dragon-form player (or one of its parts) with an empty main hand,
     * not sneaking, to climb aboard. */
    @SubscribeEvent
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        // Clicking a body part counts as clicking the player that owns it.
        Entity target = event.getTarget() instanceof PlayerDragonPart part
                ? part.getParent() : event.getTarget();
        Player rider = event.getEntity();
        if (target instanceof Player dragon
                && event.getHand() == InteractionHand.MAIN_HAND
                && !rider.isShiftKeyDown() && rider.getMainHandItem().isEmpty()
                && DragonFormRiding.canMount(dragon, rider)) {
            // Consumed on both sides; only the server starts the ride.
            if (!rider.level().isClientSide()) rider.startRiding(dragon);
            // Set on both sides so the client doesn't also run another interaction for this click.
            event.setCancellationResult(InteractionResult.sidedSuccess(rider.level().isClientSide()));
            event.setCanceled(true);
        }
    }

    /** A non-creative rider can't sneak off a flying dragon more than 3 blocks above the ground. */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        if (event.isDismounting() && event.getEntityMounting() instanceof Player rider
                && rider.isShiftKeyDown() && !rider.isCreative()) {
            Entity vehicle = event.getEntityBeingMounted();
            // With no vehicle or a dead one, dismounting is always allowed.
            if (vehicle == null || !vehicle.isAlive()) return;
            boolean flying = vehicle instanceof WildDragonEntity dragon
                    ? dragon.isFlying() && !dragon.onGround()
                    : vehicle instanceof Player carrier
                            && DragonFormState.shown(carrier) && DragonFormState.flying(carrier)
                            && !carrier.onGround();
            if (!flying) return;
            // Ground is the top motion-blocking block in the vehicle's column; e.g. Y 70 over
            // ground 66 is 4 blocks up and blocks the dismount.
            double ground = vehicle.level().getHeight(Heightmap.Types.MOTION_BLOCKING,
                    Mth.floor(vehicle.getX()), Mth.floor(vehicle.getZ()));
            if (vehicle.getY() - ground > 3.0) {
                event.setCanceled(true);
                rider.displayClientMessage(Component.translatable("trnightmare.dragon.land_to_dismount"), true);
            }
        }
    }

    public static void clearClient() {
        // Clears client-side state only; server maps are untouched.
        CLIENT_SIZE.clear();
        DragonFormState.clearClient();
        DragonFormEye.clearClient();
    }
}
