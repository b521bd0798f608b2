package com.github.ixrotro.trnightmare.ability.skill.unique.host;

import com.github.ixrotro.trnightmare.network.play2client.HostHiddenPacket;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundSetCameraPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The riding itself: the one place that knows how to put a player into, and back out of, another
 * player's body. The ride state lives in the rider's persistent data, together with everything needed
 * to undo it.
 */
public final class HostRide {
    /**
     * The presence of this key is the ride flag. Removing it alone ends riding() without restoring
     * anything.
     */
    private static final String KEY = "trnightmare_host_ride";

    private HostRide() {}

    public static boolean riding(final LivingEntity entity) {
        // Always false on the client.
        return !entity.level().isClientSide() && entity.getPersistentData().contains(KEY);
    }

    /**
     * Folds {@code owner} into {@code member} as a riding. Stores everything needed to undo it, then
     * makes the owner invulnerable and holds it on the member.
     */
    public static void merge(final ServerPlayer owner, final ServerPlayer member) {
        // Without this guard a second merge would overwrite the restore point with the riding
        // state, such as invulnerable set to true.
        if (riding(owner)) return;
        final CompoundTag where = new CompoundTag();
        where.putString("dim", owner.level().dimension().location().toString());
        where.putDouble("x", owner.getX());
        where.putDouble("y", owner.getY());
        where.putDouble("z", owner.getZ());
        where.putFloat("yaw", owner.getYRot());
        where.putFloat("pitch", owner.getXRot());
        where.putBoolean("invulnerable", owner.getAbilities().invulnerable);
        where.putBoolean("flying", owner.getAbilities().flying);
        // Saved before any ability is changed, so part restores the values from before the ride.
        owner.getPersistentData().put(KEY, where);

        owner.stopRiding();
        // The rider is invulnerable for as long as the ride lasts.
        owner.getAbilities().invulnerable = true;
        owner.onUpdateAbilities();
        // hold reapplies its effects on every call, so calling it repeatedly is harmless. Only the
        // camera packet is rate-limited.
        hold(owner, member);
        // Every client hides the riding player.
        PacketDistributor.sendToAllPlayers(new HostHiddenPacket(owner.getUUID(), true));
    }

    /**
     * Keeps a riding player on its member: invisible, without collision, following it into other
     * dimensions and watching through its camera.
     */
    public static void hold(final ServerPlayer owner, final ServerPlayer member) {
        owner.setInvisible(true);
        owner.noPhysics = true;
        owner.fallDistance = 0;
        owner.clearFire();
        // Follow the member into another dimension, resetting the camera before the teleport.
        if (owner.level() != member.level()) {
            // The camera is pointed back at the member by the check below, because after the
            // teleport it no longer matches.
            owner.setCamera(owner);
            owner.teleportTo(member.serverLevel(), member.getX(), member.getY(), member.getZ(),
                    owner.getYRot(), owner.getXRot());
        }
        // Set the camera only when it differs; otherwise resend it every 10 ticks.
        if (owner.getCamera() != member) {
            owner.setCamera(member);
        } else if (owner.tickCount % 10 == 0) {
            owner.connection.send(new ClientboundSetCameraPacket(member));
        }
    }

    /**
     * Ends the ride and restores the saved abilities. The player is put beside {@code member} when it
     * is given and still present, otherwise back where the ride started, or in the overworld when
     * that dimension is gone.
     */
    public static void part(final ServerPlayer owner, final ServerPlayer member) {
        if (!riding(owner)) return;
        final CompoundTag where = owner.getPersistentData().getCompound(KEY);
        // The key is removed before anything else, so riding() turns false at once and a second
        // part does nothing.
        owner.getPersistentData().remove(KEY);

        owner.setCamera(owner);
        // Invulnerability is restored only if the current game mode still grants it, and flying
        // only if the player may still fly, for example after a game mode change during the ride.
        owner.getAbilities().invulnerable = where.getBoolean("invulnerable")
                && (owner.isCreative() || owner.isSpectator());
        owner.getAbilities().flying = where.getBoolean("flying") && owner.mayFly();
        owner.onUpdateAbilities();
        owner.noPhysics = false;
        // Visibility follows the current invisibility effect, not a saved pre-ride value.
        owner.setInvisible(owner.hasEffect(net.minecraft.world.effect.MobEffects.INVISIBILITY));
        owner.fallDistance = 0;

        // The saved yaw and pitch are used on both branches.
        if (member != null && !member.isRemoved()) {
            owner.teleportTo(member.serverLevel(), member.getX(), member.getY(), member.getZ(),
                    where.getFloat("yaw"), where.getFloat("pitch"));
        } else {
            // An unparsable id or a dimension that is not loaded falls back to the overworld.
            final ResourceLocation id = ResourceLocation.tryParse(where.getString("dim"));
            ServerLevel level = id == null ? null
                    : owner.getServer().getLevel(ResourceKey.create(Registries.DIMENSION, id));
            if (level == null) level = owner.getServer().getLevel(Level.OVERWORLD);
            owner.teleportTo(level, where.getDouble("x"), where.getDouble("y"), where.getDouble("z"),
                    where.getFloat("yaw"), where.getFloat("pitch"));
        }
        // Every client shows the player again, matching the hide sent by merge.
        PacketDistributor.sendToAllPlayers(new HostHiddenPacket(owner.getUUID(), false));
    }
}
