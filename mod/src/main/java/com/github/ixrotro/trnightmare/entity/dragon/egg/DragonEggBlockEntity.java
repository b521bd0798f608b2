package com.github.ixrotro.trnightmare.entity.dragon.egg;

import com.github.ixrotro.trnightmare.entity.dragon.WildDragonEntity;
import com.github.ixrotro.trnightmare.entity.dragon.WildDragonSpawns;
import com.github.ixrotro.trnightmare.feature.codex.MonsterCodex;
import com.github.ixrotro.trnightmare.registry.entity.WildDragonRegistration;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * A placed dragon egg. An owned egg gathers warmth while its surroundings suit its look and then
 * hatches into a baby dragon, tamed to its owner.
 *
 * <p>Traits carried over from the egg item are applied to the hatchling; without them the
 * hatchling's traits are rolled from the egg's look.
 */
public class DragonEggBlockEntity extends BlockEntity {
    /** The player the hatchling is tamed to. {@code null} for a wild egg. */
    @Nullable
    private UUID owner;

    /** Trait tag carried by the egg ({@code null} → rolled at hatching). */
    @Nullable
    private CompoundTag traits;

    /** Warmth accrued, in ticks. */
    private int progress;

    /** Whether the egg was warm at the last check. */
    private boolean warm;

    public DragonEggBlockEntity(BlockPos pos, BlockState state) {
        super(WildDragonRegistration.DRAGON_EGG_ENTITY.get(), pos, state);
    }

    @Nullable
    public UUID owner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    /**
     * The look comes from the block, not from stored data. A state whose block is not a
     * DragonEggBlock reads as look 0.
     */
    private int look() {
        return getBlockState().getBlock() instanceof DragonEggBlock egg ? egg.look() : 0;
    }

    /**
     * Only owned eggs tick. The lightning test runs every tick, ahead of the once-a-second gate,
     * so a short-lived bolt within 4 blocks is still seen.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, DragonEggBlockEntity egg) {
        if (!(level instanceof ServerLevel server) || egg.owner == null) {
            return; // wild eggs are inert
        }
        int look = egg.look();

        // A look-0 egg hatches at once when lightning strikes near it during a thunderstorm.
        if (look == 0 && level.isThundering()
                && !level.getEntitiesOfClass(LightningBolt.class, new AABB(pos).inflate(4)).isEmpty()) {
            egg.hatch(server, pos);
            return;
        }

        // Warmth is checked once a second.
        if (level.getGameTime() % 20 != 0) {
            return;
        }
        egg.warm = DragonEggs.warm(level, pos, state, look);
        if (!egg.warm) {
            return; // surroundings don't suit it - it simply waits
        }
        // Each warm check adds 20 ticks, or 40 for a look-0 egg in a thunderstorm. 12000 therefore
        // takes 600 warm seconds, or 300.
        egg.progress += 20 * DragonEggs.speed(level, pos, look);
        egg.setChanged();
        if (level.getRandom().nextInt(2) == 0) {
            server.sendParticles(DragonEggs.particle(look), pos.getX() + 0.5, pos.getY() + 0.7,
                    pos.getZ() + 0.5, 3, 0.3, 0.4, 0.3, 0.01);
        }
        // close to hatching it cracks now and then
        if (egg.progress > 9000 && level.getRandom().nextInt(4) == 0) {
            level.playSound(null, pos, net.minecraft.sounds.SoundEvents.TURTLE_EGG_CRACK,
                    SoundSource.BLOCKS, 0.7F, 0.8F + level.getRandom().nextFloat() * 0.3F);
        }
        if (egg.progress >= DragonEggs.HATCH_TICKS) {
            egg.hatch(server, pos);
        }
    }

    /** Read the egg to the player: type and growth, or that it is wild. */
    public void describe(Player player) {
        int look = look();
        Component type = Component.translatable(
                "trnightmare.codex.type." + MonsterCodex.typeKey(look) + ".name");
        if (owner == null) {
            player.displayClientMessage(type.copy().append(": ").append(Component.translatable(
                    "trnightmare.dragon_egg.wild")), true);
            return;
        }
        // Capped at 99 so the egg never reads as done while it is still a block. For example, 6000
        // progress reads as 50.
        int percent = Math.min(99, progress * 100 / DragonEggs.HATCH_TICKS);
        // Without a level the egg reads as cold.
        Component state = level != null && DragonEggs.warm(level, getBlockPos(), getBlockState(), look)
                ? Component.translatable("trnightmare.dragon_egg.warm", percent)
                : Component.translatable("trnightmare.dragon_egg.cold", percent,
                        Component.translatable("trnightmare.dragon_egg.hint." + MonsterCodex.typeKey(look)));
        player.displayClientMessage(type.copy().append(": ").append(state), true);
    }

    /** Break the shell and let the dragon out, tamed to the owner if there is one. */
    private void hatch(ServerLevel level, BlockPos pos) {
        int look = look();
        WildDragonEntity dragon = WildDragonRegistration.WILD_DRAGON.get().create(level);
        // If creation fails, nothing changes. Progress stays at or above HATCH_TICKS, so the next
        // warm check tries again.
        if (dragon == null) {
            return;
        }
        if (traits != null) {
            dragon.applyTraitsTag(traits);
        } else {
            dragon.applyTraits(WildDragonSpawns.rollFor(look, level.getRandom()));
        }
        // Sex is 1 or 2, each on half the rolls.
        dragon.setSex(1 + level.getRandom().nextInt(2));
        dragon.setStage(0);
        // A negative age makes the dragon a baby; 24000 ticks is one in-game day.
        dragon.setAge(-24000);
        // The egg's owner takes precedence. After it comes an "Owner" UUID inside the trait tag.
        UUID parent = owner != null ? owner
                : (traits != null && traits.hasUUID("Owner") ? traits.getUUID("Owner") : null);
        if (parent != null) {
            dragon.setOwnerUUID(parent);
            dragon.setTame(true, true);
        }
        dragon.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.getRandom().nextFloat() * 360F, 0.0F);
        // The egg block is removed before the dragon enters the level. The dragon's home is the
        // spot it hatched from.
        level.removeBlock(pos, false);
        level.addFreshEntity(dragon);
        dragon.mind().setHome(net.minecraft.core.GlobalPos.of(level.dimension(), pos));

        level.playSound(null, pos, SoundEvents.TURTLE_EGG_HATCH, SoundSource.BLOCKS, 1.2F, 0.7F);
        level.playSound(null, pos, SoundEvents.ENDER_DRAGON_GROWL, SoundSource.NEUTRAL, 0.6F, 1.8F);
        level.sendParticles(ParticleTypes.POOF, pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, 20, 0.4, 0.4, 0.4, 0.05);
        level.sendParticles(DragonEggs.particle(look), pos.getX() + 0.5, pos.getY() + 0.5,
                pos.getZ() + 0.5, 30, 0.5, 0.5, 0.5, 0.05);
        // The message only reaches the owner if they are in this level.
        if (parent != null && level.getPlayerByUUID(parent) instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.dragon_egg.hatched", Component.translatable(
                            "trnightmare.codex.type." + MonsterCodex.typeKey(look) + ".name")), false);
        }
    }

    // Persistence - picking the egg up and placing it again keeps its traits and growth.

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID("Owner", owner);
        }
        if (traits != null) {
            tag.put(DragonEggs.TRAITS, traits);
        }
        tag.putInt("Progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing "Owner" key restores a wild egg.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        traits = tag.contains(DragonEggs.TRAITS) ? tag.getCompound(DragonEggs.TRAITS) : null;
        // A missing "Progress" key reads as 0.
        progress = tag.getInt("Progress");
    }

    @Override
    protected void applyImplicitComponents(DataComponentInput input) {
        super.applyImplicitComponents(input);
        CustomData data = input.get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag tag = data.copyTag();
            if (tag.contains(DragonEggs.TRAITS)) {
                traits = tag.getCompound(DragonEggs.TRAITS);
            }
            progress = tag.getInt("Progress");
        }
    }

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // Custom data is written only when there is something to keep, so a fresh egg drops as a
        // plain stack.
        if (traits != null || progress > 0) {
            CompoundTag tag = new CompoundTag();
            if (traits != null) {
                tag.put(DragonEggs.TRAITS, traits);
            }
            if (progress > 0) {
                tag.putInt("Progress", progress);
            }
            builder.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        }
    }

    @Override
    public void removeComponentsFromTag(CompoundTag tag) {
        // These keys already travel as item components, so they are removed from the block data to
        // avoid storing them twice.
        super.removeComponentsFromTag(tag);
        tag.remove(DragonEggs.TRAITS);
        tag.remove("Progress");
    }
}
