/*
 * Keeps a persistent registry of embassy blocks, keyed by world position, and uses it to run timed
 * teleports between paired embassies. Placement goes through placementProblem, which placed
 * repeats before recording the block, and removed drops the record again. travel opens a channel
 * for a player, and onServerTick checks that channel every few ticks until arrive moves the player
 * or the channel breaks. The same tick handler calls validate every 600 ticks to clear embassies
 * that no longer pass active. The channel, cooldown and lapsed-notice maps are static and in
 * memory only, so they are cleared when the server stops.
 */
package com.github.ixrotro.trnightmare.feature.nation;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;

/**
 * 領地間大使館——友好國家在對方領地上放置的大使館方塊。
 *
 * 擁有國→宿主國、宿主國→擁有國兩座大使館成對且都仍有效時，
 * 雙方成員可在兩者之間傳送：需站定一段時間（跳動），抵達後進入冷卻。
 * 關係不再友好或宿主國失去該區塊時，大使館失效並被移除。
 */
@EventBusSubscriber(modid = "trnightmare")
public final class NationEmbassies {

    /**
     * Key under which the overworld's data storage saves and loads the embassy registry.
     */
    public static final String FILE_ID = "trnightmare_embassies";

    /** 大使館紀錄：位置、擁有國、宿主國。 */
    public record Embassy(GlobalPos pos, UUID owner, UUID host) {}

    /**
     * Saved registry of embassies, keyed by position, so a block can hold only one record. The
     * LinkedHashMap keeps insertion order, so save writes entries in the order load read them.
     */
    public static final class Data extends SavedData {
        private final Map<GlobalPos, Embassy> embassies = new LinkedHashMap<>();

        public Data() {}

        /**
         * Rebuilds the map from the "embassies" list. An entry is skipped when its dimension id
         * cannot be parsed or its owner or host UUID is missing.
         */
        public static Data load(CompoundTag tag, HolderLookup.Provider provider) {
            Data data = new Data();
            ListTag list = tag.getList("embassies", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.getCompound(i);
                ResourceLocation dim = ResourceLocation.tryParse(t.getString("dim"));
                if (dim == null || !t.hasUUID("owner") || !t.hasUUID("host")) continue;
                GlobalPos pos = GlobalPos.of(
                        net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION, dim),
                        BlockPos.of(t.getLong("pos")));
                data.embassies.put(pos, new Embassy(pos, t.getUUID("owner"), t.getUUID("host")));
            }
            return data;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
            ListTag list = new ListTag();
            for (Embassy e : embassies.values()) {
                CompoundTag t = new CompoundTag();
                t.putString("dim", e.pos().dimension().location().toString());
                // The block position is packed into a single long, and load unpacks it with
                // BlockPos.of.
                t.putLong("pos", e.pos().pos().asLong());
                t.putUUID("owner", e.owner());
                t.putUUID("host", e.host());
                list.add(t);
            }
            tag.put("embassies", list);
            return tag;
        }
    }

    /** 進行中的傳送跳動。 */
    private record Channel(GlobalPos from, GlobalPos to, net.minecraft.world.phys.Vec3 start, long ends) {}

    /**
     * Ongoing channels, at most one per player UUID; travel refuses to start a second one while an
     * entry exists.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>(); // player → until tick

    /** 已廣播過失效的大使館位置——避免重複通知。 */
    private static final Set<GlobalPos> CLOSED = new HashSet<>();

    /**
     * Channels are polled every 5 server ticks, so a finished channel may land up to 4 ticks late.
     */
    private static final int CHANNEL_CHECK_TICKS = 5;
    /**
     * 600 ticks is 30 seconds at the normal 20 ticks per second.
     */
    private static final int VALIDATE_TICKS = 600;
    /** 站定判定半徑——離開起點超出就中斷跳動。 */
    private static final double CHANNEL_DRIFT = 1.5;

    private NationEmbassies() {}

    private static NightmareExtraSkillConfig.Nation cfg() {
        return NationWards.config();
    }

    /**
     * The registry lives in the overworld's storage whatever dimension the embassy is in.
     * computeIfAbsent loads it with Data::load, or creates an empty one the first time.
     */
    public static Data data(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(Data::new, Data::load), FILE_ID);
    }

    public static List<Embassy> all(MinecraftServer server) {
        // Returns an immutable snapshot, so callers cannot change the registry through it.
        return List.copyOf(data(server).embassies.values());
    }

    @Nullable
    public static Embassy at(MinecraftServer server, GlobalPos pos) {
        return data(server).embassies.get(pos);
    }

    // ── 顯示 ─────────────────────────────────────────────────────────────────

    /** 依國家 UUID 固定一個顏色。 */
    public static int colorOf(UUID nation) {
        // floorMod keeps the hue in 0..359 even for negative hash codes. For example, a hashCode
        // of -1 gives 359, a hue of about 0.997, which is a red. The mask drops the alpha bits.
        float hue = Math.floorMod(nation.hashCode(), 360) / 360f;
        return net.minecraft.util.Mth.hsvToRgb(hue, 0.62f, 0.82f) & 0xFFFFFF;
    }

    // ── 開通條件 ─────────────────────────────────────────────────────────────

    /** 兩國此刻是否友好，且宿主國仍擁有大使館所在區塊。 */
    public static boolean active(MinecraftServer server, Embassy embassy) {
        // Missing nations count as inactive. Friendship is checked before chunk ownership, and
        // ownership is tested on the host only, using the chunk that contains the embassy block.
        NationWorldData nations = NationService.data(server);
        Nation a = nations.byId(embassy.owner());
        Nation b = nations.byId(embassy.host());
        return a != null && b != null
                && NationDiplomacy.relation(a, b).friendly()
                && b.owns(embassy.pos().dimension(), ChunkPos.asLong(embassy.pos().pos()));
    }

    /** 兩國之間是否有任一座仍有效的大使館。 */
    public static boolean linked(MinecraftServer server, @Nullable Nation a, @Nullable Nation b) {
        // A nation is never linked to itself, and a null on either side means no link.
        if (a == null || b == null || a == b) return false;
        for (Embassy e : data(server).embassies.values()) {
            // The record's direction does not matter here: owner→host and host→owner both count.
            boolean pair = (e.owner().equals(a.id()) && e.host().equals(b.id()))
                    || (e.owner().equals(b.id()) && e.host().equals(a.id()));
            if (pair && active(server, e)) return true;
        }
        return false;
    }

    /** 與此國之間有有效大使館的夥伴國。 */
    public static Set<UUID> partners(MinecraftServer server, Nation nation) {
        // A Set collapses duplicates, so a partner reached through both directions of embassy
        // appears once.
        Set<UUID> out = new HashSet<>();
        for (Embassy e : data(server).embassies.values()) {
            if (!e.owner().equals(nation.id()) && !e.host().equals(nation.id())) continue;
            if (!active(server, e)) continue;
            out.add(e.owner().equals(nation.id()) ? e.host() : e.owner());
        }
        return out;
    }

    /** 一國所有大使館（自家放的＋別國放在自家的）。 */
    public static List<Embassy> of(MinecraftServer server, Nation nation) {
        // Unlike partners, this includes embassies that are no longer active.
        List<Embassy> out = new ArrayList<>();
        for (Embassy e : data(server).embassies.values()) {
            if (e.owner().equals(nation.id()) || e.host().equals(nation.id())) out.add(e);
        }
        return out;
    }

    /**
     * Finds the embassy placed in the opposite direction, owned by this one's host and hosted by
     * this one's owner. If several match, the first in insertion order wins. Returns null when
     * none exists, whether or not it is active.
     */
    @Nullable
    public static Embassy counterpart(MinecraftServer server, Embassy embassy) {
        for (Embassy e : data(server).embassies.values()) {
            if (e.owner().equals(embassy.host()) && e.host().equals(embassy.owner())) return e;
        }
        return null;
    }

    // ── 放置／拆除 ───────────────────────────────────────────────────────────

    /**
     * 能不能在這裡放大使館——回傳錯誤鍵（null = 可以）。
     * 一對（擁有國→宿主國）同時只准一座，同一位置除外。
     */
    @Nullable
    public static String placementProblem(ServerPlayer player, Level level, BlockPos pos) {
        // The checks run in order, so the first failing one decides the key. For example, a player
        // with no nation standing in the wild gets "no_nation", not "embassy_wild".
        NationWorldData nations = NationService.data(player.getServer());
        Nation host = nations.nationAt(level.dimension(), ChunkPos.asLong(pos));
        Nation ours = nations.nationOf(player.getUUID());
        if (ours == null) return "no_nation";
        if (host == null) return "embassy_wild";
        if (host == ours) return "embassy_own_land";
        // Only roles that can manage may place; ordinary members get "no_permission".
        if (!ours.roleOf(player.getUUID()).canManage()) return "no_permission";
        if (!NationDiplomacy.relation(ours, host).friendly()) return "embassy_relation";
        GlobalPos here = GlobalPos.of(level.dimension(), pos);
        for (Embassy e : data(player.getServer()).embassies.values()) {
            // Skipping the same position lets the already registered block pass the
            // one-per-direction rule when checked again.
            if (e.pos().equals(here)) continue;
            if (e.owner().equals(ours.id()) && e.host().equals(host.id())) return "embassy_exists";
        }
        return null;
    }

    /** 放置許可＋失敗時自己發訊息。 */
    public static boolean mayPlace(ServerPlayer player, Level level, BlockPos pos) {
        String problem = placementProblem(player, level, pos);
        if (problem != null) {
            // The key is appended to "trnightmare.nation.msg." and shown in red on the action bar.
            player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + problem)
                    .withStyle(ChatFormatting.RED), true);
            return false;
        }
        return true;
    }

    /** 只有擁有國能拆自家登記的大使館。 */
    public static boolean mayBreak(ServerPlayer player, Level level, BlockPos pos) {
        // Returns false when no record exists at the position, so an unregistered embassy block
        // cannot be broken through this path.
        Embassy embassy = at(player.getServer(), GlobalPos.of(level.dimension(), pos));
        Nation ours = NationService.nationOf(player);
        return embassy != null && ours != null && embassy.owner().equals(ours.id());
    }

    static void placed(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // Re-checks the rules at placement time. When they pass, ours and host below are known to
        // be non-null and different.
        if (placementProblem(player, level, pos) != null) return; // 放置條件不成立就不登記
        MinecraftServer server = level.getServer();
        NationWorldData nations = NationService.data(server);
        Nation ours = nations.nationOf(player.getUUID());
        Nation host = nations.nationAt(level.dimension(), ChunkPos.asLong(pos));
        GlobalPos g = GlobalPos.of(level.dimension(), pos);

        Data data = data(server);
        // Putting at the same position replaces any earlier record there. setDirty marks the data
        // so the new entry is saved.
        data.embassies.put(g, new Embassy(g, ours.id(), host.id()));
        data.setDirty();
        CLOSED.remove(g);
        // 依擁有國上色。
        if (level.getBlockEntity(pos) instanceof NationBlockEntity nbe) {
            nbe.setColor(colorOf(ours.id()));
        }
        // Both nations get the same message, owner name first, then host name.
        NationService.broadcast(server, ours, Component.translatable(
                "trnightmare.nation.msg.embassy_opened", ours.name(), host.name())
                .withStyle(ChatFormatting.GREEN));
        NationService.broadcast(server, host, Component.translatable(
                "trnightmare.nation.msg.embassy_opened", ours.name(), host.name())
                .withStyle(ChatFormatting.GREEN));
    }

    static void removed(ServerLevel level, BlockPos pos) {
        MinecraftServer server = level.getServer();
        GlobalPos g = GlobalPos.of(level.dimension(), pos);
        Data data = data(server);
        // CLOSED is cleared even when no record was found, and setDirty and the notices happen
        // only if a record was actually removed.
        Embassy embassy = data.embassies.remove(g);
        CLOSED.remove(g);
        if (embassy == null) return;
        data.setDirty();
        NationWorldData nations = NationService.data(server);
        Nation owner = nations.byId(embassy.owner());
        Nation host = nations.byId(embassy.host());
        // "?" stands in for a nation that no longer exists, and the broadcast then goes only to
        // the side that still exists.
        Component msg = Component.translatable("trnightmare.nation.msg.embassy_closed",
                owner == null ? "?" : owner.name(),
                host == null ? "?" : host.name()).withStyle(ChatFormatting.YELLOW);
        if (owner != null) NationService.broadcast(server, owner, msg);
        if (host != null) NationService.broadcast(server, host, msg);
    }

    // ── 傳送 ─────────────────────────────────────────────────────────────────

    /** 這國在不在受襲中（緊急傳送的判定用）。 */
    public static boolean raided(MinecraftServer server, UUID nation) {
        Nation n = NationService.data(server).byId(nation);
        // A nation counts as raided while NationRaids reports any status for it.
        return n != null && NationRaids.status(n) != null;
    }

    /**
     * 玩家使用大使館——開始跳動。
     *
     * 失敗原因都會發給玩家（冷卻中／不屬於這座大使館的國家／對面的館沒了）。
     */
    public static boolean travel(ServerPlayer player, GlobalPos from) {
        // The checks run in order: the embassy exists and is active, the player belongs to its
        // owner or host, and an active counterpart exists. Then the cooldown is checked and the
        // channel starts.
        MinecraftServer server = player.getServer();
        NightmareExtraSkillConfig.Nation cfg = cfg();
        Embassy embassy = at(server, from);
        if (embassy == null || !active(server, embassy)) return fail(player, "embassy_inactive");

        Nation ours = NationService.nationOf(player);
        if (ours == null || (!ours.id().equals(embassy.owner()) && !ours.id().equals(embassy.host()))) {
            return fail(player, "embassy_not_yours");
        }
        Embassy target = counterpart(server, embassy);
        if (target == null || !active(server, target)) return fail(player, "embassy_no_counterpart");

        // Overworld game time is the clock for both the cooldown and the channel end, so both
        // compare against the same counter.
        long now = server.overworld().getGameTime();
        Long until = COOLDOWNS.get(player.getUUID());
        // 緊急傳送：任一端國家正遭襲擊 ⇒ 跳過冷卻（須設定開啟）。
        boolean emergency = cfg.embassyRaidIgnoresCooldown
                && (raided(server, embassy.owner()) || raided(server, embassy.host()));
        // Creative players ignore the cooldown. Remaining seconds are rounded up; for example, 21
        // ticks left gives (21+19)/20 = 2 and 20 ticks left gives 1.
        if (!emergency && until != null && now < until && !player.isCreative()) {
            return fail(player, "embassy_cooldown", (until - now + 19) / 20);
        }
        // A second use while a channel is running is ignored silently, with no message.
        if (CHANNELS.containsKey(player.getUUID())) return false;

        // Negative settings are clamped to 0. With 0 seconds the channel ends at once and
        // completes on the next tick divisible by 5.
        int ticks = Math.max(0, cfg.embassyChannelSeconds) * 20;
        // The start position is saved so onServerTick can measure drift from it.
        CHANNELS.put(player.getUUID(), new Channel(from, target.pos(), player.position(), now + ticks));
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.embassy_channel",
                Math.max(0, cfg.embassyChannelSeconds)).withStyle(ChatFormatting.AQUA), true);
        player.serverLevel().playSound(null, player.blockPosition(),
                net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.4f);
        return true;
    }

    /** 跳動結束——把人放到目的大使館旁的落點。 */
    private static void arrive(ServerPlayer player, Channel channel) {
        MinecraftServer server = player.getServer();
        // A target dimension that no longer loads reports the same error as a missing counterpart.
        ServerLevel to = server.getLevel(channel.to().dimension());
        if (to == null) { fail(player, "embassy_no_counterpart"); return; }

        net.minecraft.world.phys.Vec3 land = landing(to, channel.to().pos());
        // blocked sends its own message, so nothing more is sent here.
        if (blocked(player, to, land)) return;

        player.teleportTo(to, land.x, land.y, land.z, player.getYRot(), player.getXRot());
        // teleportTo 有可能沒真的搬過去 ⇒ 不在目的世界或離落點太遠就當沒成立，
        // 不寫冷卻也不發成功音效。
        if (player.level() != to || player.position().distanceToSqr(land) > 4) {
            fail(player, "embassy_blocked");
            return;
        }
        // The cooldown starts only after a confirmed arrival, so a failed or broken channel leaves
        // no cooldown.
        COOLDOWNS.put(player.getUUID(),
                server.overworld().getGameTime() + Math.max(0, cfg().embassyCooldownSeconds) * 20L);
        to.playSound(null, BlockPos.containing(land), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.2f);
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg.embassy_arrived")
                .withStyle(ChatFormatting.GREEN), true);
    }

    /**
     * 起點或落點所在區塊受帶有阿卡夏的國家守護、且玩家對其是外人 ⇒ 擋下。
     * 同維度傳送另外觸發歌萊果傳送事件，被取消也擋下。
     */
    private static boolean blocked(ServerPlayer player, ServerLevel to, net.minecraft.world.phys.Vec3 land) {
        MinecraftServer server = player.getServer();
        // Both the origin chunk and the landing chunk are checked, in that order. The first warded
        // nation that has the AKASH operator and treats the player as an outsider blocks the trip
        // and is named in the message.
        for (Nation terrain : new Nation[] {
                NationWards.wardAt(server, player.level().dimension(), player.chunkPosition().toLong()),
                NationWards.wardAt(server, to.dimension(), ChunkPos.asLong(BlockPos.containing(land)))}) {
            if (terrain != null && NationOperators.has(terrain, NationOperators.Kind.AKASH)
                    && NationWards.outsider(server, terrain, player)) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.nation.ward.akash", terrain.name()).withStyle(ChatFormatting.RED), true);
                return true;
            }
        }
        // Cross-dimension trips return here without firing the chorus fruit event.
        if (to != player.level()) return false;
        // 只有同維度才過這關。
        EntityTeleportEvent.ChorusFruit evt = EventHooks.onChorusFruitTeleport(player, land.x, land.y, land.z);
        if (evt.isCanceled()) {
            fail(player, "embassy_blocked");
            return true;
        }
        return false;
    }

    /**
     * 落點 = banner 周圍的安全格，優先選 banner 前方。
     */
    private static net.minecraft.world.phys.Vec3 landing(ServerLevel level, BlockPos banner) {
        BlockState state = level.getBlockState(banner);
        // Blocks without a horizontal facing are treated as facing north.
        Direction facing = state.hasProperty(HorizontalDirectionalBlock.FACING)
                ? state.getValue(HorizontalDirectionalBlock.FACING) : Direction.NORTH;
        // 優先朝 banner 面向、然後左右、最後背後——找第一個兩格淨空、腳下有碰撞箱的位置。
        for (Direction d : new Direction[] {
                facing, facing.getClockWise(), facing.getCounterClockWise(), facing.getOpposite() }) {
            BlockPos feet = banner.relative(d);
            // Each side is tried at the same level and up to two blocks higher, so a spot on a
            // raised step still counts. The spot needs empty space at feet and head and a solid
            // collision shape directly below.
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos at = feet.above(dy);
                if (level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                        && level.getBlockState(at.above()).getCollisionShape(level, at.above()).isEmpty()
                        && !level.getBlockState(at.below()).getCollisionShape(level, at.below()).isEmpty()) {
                    // Centers the player on the block horizontally, standing on the block's bottom
                    // face.
                    return new net.minecraft.world.phys.Vec3(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                }
            }
        }
        // 找不到就擺在 banner 正前方地面上吧——總比卡牆裡強。
        BlockPos fallback = banner.relative(facing);
        // The fallback ignores the side checks and uses the top motion-blocking, non-leaf height
        // of the column in front of the block.
        int y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                fallback.getX(), fallback.getZ());
        return new net.minecraft.world.phys.Vec3(fallback.getX() + 0.5, y, fallback.getZ() + 0.5);
    }

    // ── 通知 ─────────────────────────────────────────────────────────────────

    /**
     * 遇襲廣播——通知所有有效大使館夥伴國的在線成員，附上集結點座標。
     */
    public static void raidAlert(MinecraftServer server, Nation target, BlockPos banner) {
        // The whole alert is off unless embassyRaidAlerts is set.
        if (!cfg().embassyRaidAlerts) return;
        NationWorldData nations = NationService.data(server);
        for (UUID partnerId : partners(server, target)) {
            Nation partner = nations.byId(partnerId);
            if (partner == null) continue;
            // Only the X and Z of the block are sent; the height is left out.
            Component message = Component.translatable(
                    "trnightmare.nation.msg.embassy_raid_alert",
                    target.name(), banner.getX(), banner.getZ()).withStyle(ChatFormatting.GOLD);
            // Offline members are skipped; nothing is queued for them.
            for (UUID member : partner.members().keySet()) {
                ServerPlayer online = server.getPlayerList().getPlayer(member);
                if (online == null) continue;
                online.sendSystemMessage(message);
                online.playNotifySound(net.minecraft.sounds.SoundEvents.BELL_BLOCK,
                        net.minecraft.sounds.SoundSource.MASTER, 0.8f, 0.8f);
            }
        }
    }

    // ── 跳動與檢查 ───────────────────────────────────────────────────────────

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int tick = server.getTickCount();

        // Uses the server tick count for pacing, while the channel end times use overworld game
        // time.
        if (!CHANNELS.isEmpty() && tick % CHANNEL_CHECK_TICKS == 0) {
            long now = server.overworld().getGameTime();
            // Removal goes through the iterator so entries can be dropped during the loop without
            // a ConcurrentModificationException.
            var it = CHANNELS.entrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                Channel channel = entry.getValue();
                // Channels of players who are offline or dead are dropped without any message.
                if (player == null || !player.isAlive()) { it.remove(); continue; }
                // 換了維度或離開起點超過半徑——算跳動失敗。
                boolean moved = !player.level().dimension().equals(channel.from().dimension())
                        || player.position().distanceToSqr(channel.start()) > CHANNEL_DRIFT * CHANNEL_DRIFT;
                if (moved) {
                    it.remove();
                    fail(player, "embassy_channel_broken");
                    continue;
                }
                if (now >= channel.ends()) {
                    // The entry is removed before arrive, so the player's channel is gone even if
                    // arrive fails.
                    it.remove();
                    arrive(player, channel);
                } else {
                    // Refreshes the countdown on the action bar, rounded up to whole seconds as in
                    // travel.
                    player.displayClientMessage(Component.translatable("trnightmare.nation.msg.embassy_channel",
                            (channel.ends() - now + 19) / 20).withStyle(ChatFormatting.AQUA), true);
                }
            }
        }

        // This runs even on ticks where no channels exist.
        if (tick % VALIDATE_TICKS == 0) validate(server);
    }

    /** 關係不再友好／宿主國失去區塊 ⇒ 大使館失效並移除，告訴兩端國家。 */
    private static void validate(MinecraftServer server) {
        Data data = data(server);
        if (data.embassies.isEmpty()) return;
        NationWorldData nations = NationService.data(server);
        // Iterates a copy because the loop removes entries from the live map.
        for (Embassy embassy : List.copyOf(data.embassies.values())) {
            if (active(server, embassy)) continue;
            ServerLevel level = server.getLevel(embassy.pos().dimension());
            BlockPos pos = embassy.pos().pos();
            // 告知——每座大使館只對外喊一次。
            if (CLOSED.add(embassy.pos())) {
                Nation owner = nations.byId(embassy.owner());
                Nation host = nations.byId(embassy.host());
                Component msg = Component.translatable("trnightmare.nation.msg.embassy_lapsed",
                        owner == null ? "?" : owner.name(),
                        host == null ? "?" : host.name()).withStyle(ChatFormatting.YELLOW);
                if (owner != null) NationService.broadcast(server, owner, msg);
                if (host != null) NationService.broadcast(server, host, msg);
            }
            // 維度不存在就直接拿掉紀錄；區塊未載入就等下次檢查。
            if (level == null) { data.embassies.remove(embassy.pos()); data.setDirty(); continue; }
            if (level.isLoaded(pos)) {
                // 方塊還在就拆掉，再確保紀錄已移除。
                if (level.getBlockState(pos).getBlock() instanceof NationConditionBlock scb
                        && scb.kind() == NationConditionBlock.Kind.EMBASSY) {
                    level.destroyBlock(pos, true);
                }
                if (data.embassies.remove(embassy.pos()) != null) data.setDirty();
            }
        }
    }

    /**
     * Without this, a channel would linger until the next poll found the player missing.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // 下線就取消進行中的跳動。
        CHANNELS.remove(event.getEntity().getUUID());
    }

    /**
     * These maps are static, so on a server restarted in the same process they would otherwise
     * carry over players and positions from the previous session.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        CHANNELS.clear();
        COOLDOWNS.clear();
        CLOSED.clear();
    }

    /**
     * Always returns false, so callers can write return fail(...) in one line. Extra arguments
     * fill the translation's placeholders.
     */
    private static boolean fail(ServerPlayer player, String key, Object... args) {
        player.displayClientMessage(Component.translatable("trnightmare.nation.msg." + key, args)
                .withStyle(ChatFormatting.RED), true);
        return false;
    }
}
