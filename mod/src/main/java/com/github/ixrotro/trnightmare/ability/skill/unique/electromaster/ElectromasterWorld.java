package com.github.ixrotro.trnightmare.ability.skill.unique.electromaster;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.compat.ftbchunks.FtbChunksCompat;
import com.github.ixrotro.trnightmare.feature.nation.Nation;
import com.github.ixrotro.trnightmare.feature.nation.NationService;
import com.github.ixrotro.trnightmare.feature.nation.NationSiege;
import com.github.ixrotro.trnightmare.feature.nation.NationWorldData;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/**
 * World checks shared by the Electromaster parts: what counts as magnetic, whether something is a
 * valid target, and whether a block may be broken.
 */
public final class ElectromasterWorld {
    private ElectromasterWorld() {}

    /** Blocks that always count as magnetic. */
    public static final TagKey<Block> MAGNETIC = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "electromaster_magnetic"));
    /** Blocks that count as magnetic only when magisteel is included. */
    public static final TagKey<Block> MAGISTEEL = TagKey.create(Registries.BLOCK,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "electromaster_magisteel"));

    /** A proper target: alive, not the owner, not spectating, not a marker armor stand, not an ally. */
    public static boolean valid(LivingEntity owner, Entity entity) {
        // A non-living entity is never a valid target.
        if (!(entity instanceof LivingEntity living)) return false;
        if (living == owner || !living.isAlive() || living.isSpectator()) return false;
        // Only marker armor stands are excluded; ordinary armor stands can be hit.
        if (living instanceof ArmorStand stand && stand.isMarker()) return false;
        return !SoulAllies.isAlly(owner, living);
    }

    public static boolean magnetic(BlockState state, boolean lodestone) {
        // && binds tighter than ||, so MAGNETIC always counts and MAGISTEEL counts only with
        // lodestone.
        return state.is(MAGNETIC) || lodestone && state.is(MAGISTEEL);
    }

    /** Whether any block overlapping the box is magnetic. */
    public static boolean magneticIn(Level level, AABB box, boolean lodestone) {
        BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
        // floor, not a plain cast, so negative coordinates round down: -0.3 becomes -1. Max edges
        // are inclusive, so a box ending exactly at 66.0 also checks block 66.
        int minX = (int) Math.floor(box.minX);
        int minY = (int) Math.floor(box.minY);
        int minZ = (int) Math.floor(box.minZ);
        int maxX = (int) Math.floor(box.maxX);
        int maxY = (int) Math.floor(box.maxY);
        int maxZ = (int) Math.floor(box.maxZ);
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    mp.set(x, y, z);
                    if (magnetic(level.getBlockState(mp), lodestone)) return true;
                }
            }
        }
        return false;
    }

    /** Glass blocks, glass panes and leaves. */
    public static boolean glassOrLeaves(BlockState state) {
        return state.is(Tags.Blocks.GLASS_BLOCKS)
                || state.is(Tags.Blocks.GLASS_PANES)
                || state.is(BlockTags.LEAVES);
    }

    /** The Sand Sword's mining ground: any sand. */
    public static boolean sand(BlockState state) {
        return state.is(Tags.Blocks.SANDS);
    }

    /** Items that count as iron by their registry path: iron, chainmail, chain, anvils, rails, and
     *  magisteel items when that is included. */
    public static boolean ironItem(ItemStack stack, boolean lodestone) {
        if (stack.isEmpty()) return false;
        // Only the path is checked and the namespace is ignored, so an item from any mod with
        // "iron" in its path counts.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return path.contains("iron")
                || path.contains("chainmail")
                || path.equals("chain")
                || path.contains("anvil")
                || path.endsWith("rail")
                || (lodestone && path.contains("magisteel"));
    }

    /** True when any worn armour piece is made of iron or chain. */
    public static boolean ironArmoured(LivingEntity entity) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // Only the humanoid armour slots count; held items are ignored.
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR) continue;
            ItemStack stack = entity.getItemBySlot(slot);
            // Materials are compared by their value, not by holder.
            if (stack.getItem() instanceof ArmorItem armor
                    && (armor.getMaterial().value() == ArmorMaterials.IRON.value()
                    || armor.getMaterial().value() == ArmorMaterials.CHAIN.value())) return true;
        }
        return false;
    }

    /** True when the position lies in a nation's territory that is friendly to the actor. */
    public static boolean friendlyTerritory(ServerLevel level, BlockPos pos, LivingEntity actor) {
        Nation nation = NationService.nationAt(level.getServer(), level.dimension(), new ChunkPos(pos));
        // Unclaimed land is never friendly territory.
        return nation != null && NationSiege.friendly(nation, actor);
    }

    /**
     * True when the owner is the actor itself, or when the actor is a player whose nation is also the
     * owner's nation.
     */
    public static boolean friendlyOwner(LivingEntity actor, @Nullable UUID owner) {
        if (owner == null) return false;
        if (owner.equals(actor.getUUID())) return true;
        // Without a server, for example on the client, only the owner itself counts.
        if (actor.getServer() == null) return false;
        NationWorldData data = NationService.data(actor.getServer());
        // Non-player actors have no nation, so for them only the UUID match above can succeed.
        Nation mine = actor instanceof ServerPlayer sp ? data.nationOf(sp.getUUID()) : null;
        // mine != null keeps two actors without a nation from matching each other.
        return mine != null && mine == data.nationOf(owner);
    }

    /**
     * Whether the actor may break the block: needs mobGriefing, a loaded position, a breakable block,
     * no unfriendly nation territory and FTB Chunks edit rights; players must also not be restricted
     * there and the BreakEvent must not be cancelled.
     */
    public static boolean mayBreak(ServerLevel level, BlockPos pos, LivingEntity actor) {
        // mobGriefing gates players as well as mobs.
        if (!level.getGameRules().getBoolean(GameRules.RULE_MOBGRIEFING)) return false;
        // An unloaded position is refused before its block state is read.
        if (!level.isLoaded(pos)) return false;
        // Unbreakable blocks (negative destroy speed) are never broken.
        BlockState state = level.getBlockState(pos);
        // Negative destroy speed marks blocks that cannot be mined, such as bedrock.
        if (state.getDestroySpeed(level, pos) < 0) return false;
        // Territory of a nation that isn't friendly to the actor is protected.
        Nation claimed = NationService.data(level.getServer()).nationAt(level.dimension(), ChunkPos.asLong(pos));
        if (claimed != null && !NationSiege.friendly(claimed, actor)) return false;
        // Respect FTB Chunks claims.
        if (!FtbChunksCompat.mayEdit(level, pos, actor.getUUID())) return false;
        if (actor instanceof ServerPlayer player) {
            // Refuses breaking wherever the player's game mode forbids it, for example in
            // adventure mode.
            if (player.blockActionRestricted(level, pos, player.gameMode.getGameModeForPlayer())) return false;
            BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, player);
            // The event is only posted so listeners can cancel it; the block is not broken here.
            NeoForge.EVENT_BUS.post(event);
            return !event.isCanceled();
        }
        // Non-player actors skip the game mode check and the break event.
        return true;
    }
}
