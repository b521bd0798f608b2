/*
 * Implements three Alchemist restoration actions: repairing the held item with inventory
 * materials, rebuilding recently broken blocks and nearby constructs, and fortifying the player's
 * own constructs. Each action first gathers its targets and returns false with a grey chat line
 * when there are none. It then charges through EquivalentExchange before any item or world change.
 * rebuild and fortify read and update the per-level TransmutationData store: rebuild consumes
 * change-log entries and restores constructs through AlchemistTerrain, while fortify extends
 * construct lifetimes.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique.alchemist;

import com.github.ixrotro.trnightmare.config.ability.skill.AlchemistConfig;
import com.github.ixrotro.trnightmare.network.play2client.AlchemistFxPacket;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class AlchemistReconstruct {

    private AlchemistReconstruct() {
    }

    /**
     * Restores the held damaged item to full durability, paying with matching repair materials from
     * the inventory, one unit per configured share of the maximum durability lost.
     */
    public static boolean repair(final AlchemistCasting.Ctx ctx) {
        final ServerPlayer player = ctx.player();
        final ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty() || !stack.isDamageableItem() || stack.getDamageValue() <= 0) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.repair.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        final AlchemistConfig cfg = ctx.cfg();
        // per is the durability one material unit restores, floored at 1, with repairPerMaterial
        // floored at 0.01; for max damage 250 and rate 0.25, per is 62.5, so 100 damage needs
        // ceil(1.6) = 2 units.
        final double per = Math.max(1, stack.getMaxDamage() * Math.max(0.01, cfg.repairPerMaterial));
        final int units = Mth.ceil(stack.getDamageValue() / per);
        final Item item = stack.getItem();
        final ItemStack template = stack.copy();
        // Requests units items that pass the repair check; the identity test keeps the held stack
        // from being counted as its own material. On false nothing here changes.
        if (!EquivalentExchange.payWith(player, ctx.instance(), 0.0,
                candidate -> candidate != stack && item.isValidRepairItem(template, candidate), units)) {
            return false;
        }
        // Repair is all or nothing: once paid, the item returns to zero damage however many units
        // were needed.
        stack.setDamageValue(0);
        AlchemistFxPacket.send(ctx.level(), player.getId(), 8, AlchemistCasting.hands(player),
                player.getViewVector(1f), 0.6f, 20, 0);
        ctx.level().playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ANVIL_USE,
                SoundSource.PLAYERS, 0.7f, 1.3f);
        return true;
    }

    /**
     * Restores friendly constructs touching the area, then rebuilds recently logged broken blocks
     * within the radius, drawing matching blocks from the inventory and charging magicules for the
     * blocks that are missing.
     */
    public static boolean rebuild(final AlchemistCasting.Ctx ctx) {
        final ServerPlayer player = ctx.player();
        final ServerLevel level = ctx.level();
        final AlchemistConfig cfg = ctx.cfg();
        final Vec3 center = ctx.aim().ground();
        final double radius = Math.max(1, cfg.rebuildRadius);
        final TransmutationData data = TransmutationData.get(level);
        // The construct search uses a cube of half-width radius around the aimed ground point,
        // while log entries below are filtered by a true spherical distance.
        final AABB area = new AABB(center, center).inflate(radius);

        final List<TransmutationData.Construct> toRestore = new ArrayList<>();
        // Iterates a snapshot of the construct list; matching constructs are restored only after
        // the cost has been paid.
        for (final TransmutationData.Construct construct : List.copyOf(data.constructs())) {
            // A construct qualifies when its block bounds overlap that cube, its owner is friendly
            // to the caster and AlchemistTerrain.loaded accepts it.
            if (AlchemistTerrain.bounds(construct.entries()).intersects(area)
                    && AlchemistTerrain.friendly(player, construct.owner()) && AlchemistTerrain.loaded(level, construct)) {
                toRestore.add(construct);
            }
        }

        // Only log entries newer than changeLogSeconds, at least 1, count, at 20 ticks per second;
        // 60 seconds reaches back 1200 ticks.
        final long since = level.getGameTime() - Math.max(1, cfg.changeLogSeconds) * 20L;
        final List<TransmutationData.LogEntry> candidates = new ArrayList<>();
        // The chunk range covers the radius plus one block. Shift binds looser than the sum, so
        // this is (floor(x) ± r) >> 4, an arithmetic floor to chunk coordinates; x = -3.5 with r =
        // 5 gives -9 >> 4 = -1.
        final int r = Mth.ceil(radius) + 1;
        final int cx0 = Mth.floor(center.x) - r >> 4;
        final int cx1 = Mth.floor(center.x) + r >> 4;
        final int cz0 = Mth.floor(center.z) - r >> 4;
        final int cz1 = Mth.floor(center.z) + r >> 4;
        final double r2 = radius * radius;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                for (final TransmutationData.LogEntry entry : data.logged(new ChunkPos(cx, cz), since)) {
                    // The cap break only leaves the current chunk's loop, so later chunks each
                    // break on their first entry and add nothing.
                    if (candidates.size() >= Math.max(1, cfg.rebuildMaxBlocks)) break;
                    // Skip positions outside the radius and positions already claimed by a construct.
                    if (entry.pos().distToCenterSqr(center) > r2 || data.claimed(entry.pos())) continue;
                    final BlockState current = level.getBlockState(entry.pos());
                    // A spot is empty when it holds air or flowing liquid, so solid blocks and
                    // fluid sources are never overwritten.
                    final boolean empty = current.isAir()
                            || (current.getBlock() instanceof LiquidBlock && !current.getFluidState().isSource());
                    if (empty && AlchemistTerrain.mayEditSingle(level, entry.pos(), player)) candidates.add(entry);
                }
            }
        }

        if (candidates.isEmpty() && toRestore.isEmpty()) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.rebuild.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }

        // Group by the block item needed, drawn from the player's own inventory first, and charge
        // only what is missing.
        final Map<Item, Integer> need = new LinkedHashMap<>();
        for (final TransmutationData.LogEntry entry : candidates) {
            // Blocks without an item form map to Items.AIR here, which the next loop never draws
            // from the inventory.
            final Item item = entry.original().getBlock().asItem();
            need.merge(item, 1, Integer::sum);
        }
        int missing = 0;
        final Map<Item, Integer> take = new LinkedHashMap<>();
        for (final Map.Entry<Item, Integer> e : need.entrySet()) {
            final Item item = e.getKey();
            // For AIR, or when EquivalentExchange.free holds, nothing is taken and the whole need
            // counts as missing.
            final int have = item == Items.AIR || EquivalentExchange.free(player)
                    ? 0 : EquivalentExchange.count(player, s -> s.is(item));
            final int used = Math.min(have, e.getValue());
            take.put(item, used);
            missing += e.getValue() - used;
        }
        // The cost is missing × rebuildMagiculesPerBlock × max(1, missingMaterialRate), passed
        // through mp; needing 10 cobblestone with 6 held leaves 4 missing, so 5 per block at rate
        // 2 gives 40 before mp.
        final double mp = EquivalentExchange.mp(player, ctx.instance(),
                missing * cfg.rebuildMagiculesPerBlock * Math.max(1.0, cfg.missingMaterialRate));
        // Affordability is checked before anything is taken or spent, so a refusal leaves the
        // inventory and constructs untouched; constructs are restored even when no blocks are
        // missing.
        if (!EquivalentExchange.afford(player, mp)) return false;
        for (final Map.Entry<Item, Integer> e : take.entrySet()) {
            final Item item = e.getKey();
            EquivalentExchange.take(player, s -> s.is(item), e.getValue());
        }
        EquivalentExchange.spend(player, mp);
        for (final TransmutationData.Construct construct : toRestore) {
            AlchemistTerrain.restore(level, construct, true);
        }

        for (final TransmutationData.LogEntry entry : candidates) {
            level.setBlock(entry.pos(), entry.original(), 3);
            // Unlogging each rebuilt entry keeps later casts from rebuilding the same position
            // from this log entry.
            data.unlog(entry);
        }
        AlchemistFxPacket.send(level, player.getId(), 8, center,
                new Vec3(0, 1, 0), (float) radius, 30, 1);
        level.playSound(null, center.x, center.y, center.z, SoundEvents.STONE_PLACE, SoundSource.PLAYERS, 1.2f, 0.7f);
        return true;
    }

    /**
     * Extends the expiry and block hits of the player's own constructs near the aimed point for a
     * flat magicule cost.
     */
    public static boolean fortify(final AlchemistCasting.Ctx ctx) {
        final ServerPlayer player = ctx.player();
        final ServerLevel level = ctx.level();
        final AlchemistConfig cfg = ctx.cfg();
        final Vec3 center = ctx.aim().ground();
        final AABB area = new AABB(center, center).inflate(Math.max(1, cfg.fortifyRadius));
        final TransmutationData data = TransmutationData.get(level);

        final List<TransmutationData.Construct> mine = new ArrayList<>();
        for (final TransmutationData.Construct construct : data.constructs()) {
            // Unlike rebuild, only constructs owned by the caster themselves count, not friendly
            // ones.
            if (construct.owner().equals(player.getUUID())
                    && AlchemistTerrain.bounds(construct.entries()).intersects(area)) mine.add(construct);
        }
        if (mine.isEmpty()) {
            AlchemistCasting.message(player, Component.translatable("trnightmare.alchemist.fortify.nothing")
                    .withStyle(ChatFormatting.GRAY));
            return false;
        }
        if (!EquivalentExchange.pay(player, EquivalentExchange.mp(player, ctx.instance(), cfg.fortifyMagicules))) {
            return false;
        }
        final long now = level.getGameTime();
        for (final TransmutationData.Construct construct : mine) {
            // The new expiry is max(current expiry, now) plus fortifyExtraSeconds × 20, so a
            // construct already past its expiry is extended from now; with 30 extra seconds that
            // is now + 600 ticks. Block hits are passed as at least 1.
            data.extend(construct, Math.max(construct.expire(), now) + Math.max(0, cfg.fortifyExtraSeconds) * 20L,
                    Math.max(1, cfg.fortifyBlockHits));
            final AABB box = AlchemistTerrain.bounds(construct.entries());
            // The effect is placed at the base centre of each construct's bounds, sized at 0.6 of
            // its larger horizontal extent and at least 1.
            AlchemistFxPacket.send(level, player.getId(), 8,
                    new Vec3(box.getCenter().x, box.minY, box.getCenter().z), new Vec3(0, 1, 0),
                    (float) Math.max(1.0, Math.max(box.getXsize(), box.getZsize()) * 0.6), 24, 2);
        }
        level.playSound(null, center.x, center.y, center.z, SoundEvents.ANVIL_PLACE, SoundSource.PLAYERS, 0.8f, 0.6f);
        return true;
    }
}
