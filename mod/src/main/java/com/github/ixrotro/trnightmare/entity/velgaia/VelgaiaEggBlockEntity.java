/*
 * Incubator for a placed egg. It stores an optional owner, hatch progress in ticks, and the number
 * of players feeding it. serverTick runs once every 20 game ticks: it samples living,
 * non-spectator players in a sphere, drains their Magicule, turns the Magicule total into a speed
 * multiplier, adds progress capped at the hatch length, plays cracking sounds late in the hatch,
 * and then tries to hatch. Progress moves through block NBT, a client update tag of progress and
 * feeders, and the placement item's custom data under the same key that VelgaiaEgg uses.
 */
package com.github.ixrotro.trnightmare.entity.velgaia;

import com.github.ixrotro.trnightmare.config.mob.VelgaiaConfig;
import com.github.ixrotro.trnightmare.registry.entity.VelgaiaRegistration;

import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the placed Velgaia egg. Each server second it samples nearby
 * Magicule and accumulates hatch progress; near the end it cracks audibly; at
 * the threshold it hatches {@link VelgaiaEntity} for its owner, or for the
 * nearest player if it has none. Progress is stamped into the item's custom
 * data and re-seeds the egg on placement.
 */
public class VelgaiaEggBlockEntity extends BlockEntity {
    /**
     * Null until setOwner is called; tryHatch then uses the nearest player instead.
     */
    @Nullable private UUID owner;
    /**
     * Ranges from 0 to VelgaiaEgg.hatchTicks(); serverTick never raises it past that.
     */
    private int progress;
    /**
     * Players who gave positive Magicule in the last sample; describe uses it.
     */
    private int feeders;

    public VelgaiaEggBlockEntity(BlockPos pos, BlockState state) {
        super(VelgaiaRegistration.VELGAIA_EGG_ENTITY.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return this.owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        this.setChanged();
    }

    public int progress() {
        return this.progress;
    }

    public float hatchFraction() {
        return VelgaiaEgg.fraction(this.progress);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, VelgaiaEggBlockEntity egg) {
        if (!(level instanceof ServerLevel sl)) return;
        // Work runs only when game time is a multiple of 20, so each call adds one second's worth
        // of progress.
        if (level.getGameTime() % 20L != 0L) return; // 1 Hz
        VelgaiaConfig cfg = VelgaiaConfig.get();
        int hatchTicks = VelgaiaEgg.hatchTicks();

        double radius = Math.max(0, cfg.mpRadius);
        double mpSum = 0;
        int fed = 0;
        // A box query followed by an exact sphere check from the block centre; a negative radius
        // becomes 0.
        List<Player> nearby = level.getEntitiesOfClass(Player.class,
                new AABB(pos).inflate(radius),
                p -> p.isAlive() && !p.isSpectator()
                        && p.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= radius * radius);
        for (Player player : nearby) {
            IExistence ex = TensuraStorages.getExistenceFrom(player);
            if (ex == null) continue;
            double mp = ex.getMagicule();
            if (mp <= 0) continue;
            fed++;
            mpSum += mp;
            // Drain up to the configured amount per second while the egg is
            // still incubating. Creative players are not drained.
            double burn = Math.min(mp, Math.max(0, cfg.mpDrainPerSecond));
            if (burn > 0 && !player.isCreative() && egg.progress < hatchTicks) {
                ex.setMagicule(mp - burn);
            }
            if (level.getRandom().nextInt(3) == 0) {
                sl.sendParticles(ParticleTypes.ENCHANT,
                        pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 6, 0.4, 0.3, 0.4, 0.6D);
            }
        }

        // With an MP sum of 5000, 1000 MP per bonus and a max bonus of 2, speed = 1 + min(2, 5) =
        // 3, so progress grows by 60 ticks. With no feeders, speed is 1, which is real time.
        double speed = 1.0 + Math.min(Math.max(0, cfg.maxMpSpeedBonus),
                mpSum / Math.max(1.0, cfg.mpPerSpeedBonus));
        int before = egg.progress;
        egg.progress = Math.min(hatchTicks, egg.progress + (int) Math.round(20.0 * speed));
        // A sync is sent only if progress or the feeder count changed, so a full egg with stable
        // feeders sends nothing.
        boolean dirty = before != egg.progress || fed != egg.feeders;
        egg.feeders = fed;

        // Restlessness ramps with completion: frequent cracks late in the hatch.
        float nearDone = (float) egg.progress / hatchTicks;
        // Above 60% the crack chance is 0.15 + 0.4 × fraction; at 80% that is 0.47, with a volume
        // of 0.82.
        if (nearDone > 0.6F && level.getRandom().nextFloat() < 0.15F + 0.4F * nearDone) {
            level.playSound(null, pos, SoundEvents.TURTLE_EGG_CRACK, SoundSource.BLOCKS,
                    0.5F + 0.4F * nearDone, 0.6F + level.getRandom().nextFloat() * 0.2F);
        }

        // A successful hatch removes the block, so no update is sent. If no player is near,
        // progress stays capped and the hatch is tried again each second.
        if (egg.progress >= hatchTicks && egg.tryHatch(sl, pos, cfg)) {
            return; // block removed
        }
        if (dirty) {
            egg.setChanged();
            level.sendBlockUpdated(pos, state, state, 3);
        }
    }

    /** Converts a completed egg into a Velgaia. True if it hatched. */
    private boolean tryHatch(ServerLevel level, BlockPos pos, VelgaiaConfig cfg) {
        UUID hatchOwner = this.owner;
        if (hatchOwner == null) {
            // The search radius is at least 1 block, and spectators are excluded.
            Player nearest = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    Math.max(1.0, cfg.ownerlessHatchRadius), p -> !p.isSpectator());
            if (nearest == null) return false; // wait for a player to come near
            hatchOwner = nearest.getUUID();
        }
        // The block is removed before the spawn, so the egg can't tick or hatch again.
        level.removeBlock(pos, false);
        VelgaiaEntity velgaia = VelgaiaEntity.hatch(level, pos, hatchOwner);

        double cx = pos.getX() + 0.5, cy = pos.getY() + 0.5, cz = pos.getZ() + 0.5;
        level.playSound(null, pos, SoundEvents.TURTLE_EGG_HATCH, SoundSource.BLOCKS, 1.2F, 0.7F);
        level.playSound(null, pos, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL, 0.35F, 2.0F);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.DIORITE.defaultBlockState()),
                cx, cy, cz, 40, 0.3, 0.4, 0.3, 0.15);
        level.sendParticles(ParticleTypes.POOF, cx, cy, cz, 14, 0.35, 0.35, 0.35, 0.03);
        level.sendParticles(ParticleTypes.END_ROD, cx, cy + 0.3, cz, 12, 0.3, 0.3, 0.3, 0.04);

        // The message goes out only if an entity was spawned and the owner is a player in this
        // level.
        if (velgaia != null && level.getPlayerByUUID(hatchOwner) instanceof Player p) {
            p.displayClientMessage(Component.translatable("trnightmare.velgaia_egg.hatched"), false);
        }
        return true;
    }

    /** Actionbar readout of hatch progress. */
    public void describe(Player player) {
        // Capped at 99 so a waiting egg never reads 100%; for example, a fraction of 0.995 shows
        // 99.
        int pct = Math.min(99, (int) (hatchFraction() * 100));
        Component msg = (this.feeders > 0)
                ? Component.translatable("trnightmare.velgaia_egg.status_fed", pct, this.feeders)
                : Component.translatable("trnightmare.velgaia_egg.status", pct);
        player.displayClientMessage(msg, true);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (this.owner != null) tag.putUUID("Owner", this.owner);
        tag.putInt("Progress", this.progress);
        tag.putInt("Feeders", this.feeders);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.hasUUID("Owner")) this.owner = tag.getUUID("Owner");
        this.progress = tag.getInt("Progress");
        this.feeders = tag.getInt("Feeders");
    }

    /**
     * Clients receive only progress and feeders; the owner UUID stays on the server.
     */
    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("Progress", this.progress);
        tag.putInt("Feeders", this.feeders);
        return tag;
    }

    @Override
    @Nullable
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ---- Placement-item component round-trip ----

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.CUSTOM_DATA);
        // The literal matches VelgaiaEgg.PROGRESS, so a stack from createStack(int) seeds progress
        // on placement. Owner and feeders are not carried over.
        if (data != null) this.progress = Math.max(0, data.copyTag().getInt("VelgaiaProgress"));
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // Zero progress writes no custom data, the same as createStack, so a fresh egg's item has
        // none.
        if (this.progress > 0) {
            CompoundTag tag = new CompoundTag();
            tag.putInt("VelgaiaProgress", this.progress);
            components.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        super.removeComponentsFromTag(tag);
        // Drops Progress from the block-entity tag, since the value already travels as custom
        // data.
        tag.remove("Progress");
    }
}
