/*
 * Keeps all state for a mind-core skill in NBT and drives three features from it: spectating an
 * ally or subordinate as a host, locking a host's unique or ultimate skill as an "ego" boost, and
 * running timed hijack sessions. Most state sits in the tag of the player's DIVINE_WISDOM_CORE
 * instance, or in the tag of the booster skill passed in. Each ego boost also puts an active flag
 * and the booster's UUID on the host's own skill instance. tryApplyEgoBoost writes both sides
 * through setEgoSkill and markHostSkillEgoBoosted, and releaseEgoLock and clearEgoBoost undo both
 * sides. Host lookups all go through resolveHostEntity, which checks online players, then loaded
 * levels, then offline owner clones.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.ManasHostSessionHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.main.NightmareRaces;
import com.github.ixrotro.trnightmare.world.InnerWorldAccess;
import com.github.ixrotro.trnightmare.world.NightmareDimensions;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

import org.jetbrains.annotations.Nullable;

/**
 * 神智核心辅助逻辑：附体宿主、真我锁定与强化、寄身会话。
 */
public final class DivineWisdomCoreHelper {

    /**
     * TAG_HOST_UUID holds the UUID of the entity now being spectated. TAG_LAST_HOST_UUID can hold
     * a different UUID: when the host is an offline owner clone, it holds the linked owner's UUID
     * instead.
     */
    public static final String TAG_HOST_UUID = "ManasHostUUID";
    public static final String TAG_LAST_HOST_UUID = "ManasLastHostUUID";
    /**
     * Stores an absolute game-time tick, not a duration, so the remaining time can be computed
     * against the level clock at any moment.
     */
    public static final String TAG_HIJACK_END = "ManasHijackEndTick";
    public static final String TAG_HIJACK_TARGET = "ManasHijackTargetUUID";

    /**
     * The first four ego keys live on the booster skill's instance. BOOSTED_BY and BOOST_ACTIVE
     * are written on the host's boosted skill instance instead.
     */
    public static final String TAG_EGO_SKILL = "ManasEgoSkillId";
    public static final String TAG_EGO_HOST_UUID = "ManasEgoHostUUID";
    public static final String TAG_EGO_LOCKED = "ManasEgoLocked";
    public static final String TAG_EGO_PATH = "ManasEgoPath";
    public static final String TAG_EGO_BOOSTED_BY = "ManasEgoBoostedBy";
    public static final String TAG_EGO_BOOST_ACTIVE = "ManasEgoBoostActive";

    /** 上次发送的剩余时间警告节点（秒），用于去重。 */
    public static final String TAG_LAST_WARN = "ManasHijackLastWarnSec";

    /**
     * Uses the same key string as TAG_EGO_LOCKED, so reads or writes through either name touch the
     * same NBT entry.
     */
    @Deprecated
    public static final String TAG_ALTERATION_LOCK = "ManasEgoLocked";
    @Deprecated
    public static final String TAG_RAPHAEL_HOST = "ManasRaphaelHostUUID";

    private DivineWisdomCoreHelper() {
    }

    /**
     * Re-reads the registry on each call. If the root config or its DivineWisdomCore section is
     * null, it returns fresh default settings, so callers never see null.
     */
    private static NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DivineWisdomCore != null ? root.DivineWisdomCore
                : new NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings();
    }

    private static final int DESIRE_INTERVAL_TICKS = 100;

    /** 目标是否为曼雅族（识海）。 */
    public static boolean isManasRace(Player player) {
        // The race is null when the player has none, and that case counts as not Manas.
        ManasRace race = TensuraPlayerCapability.getRace(player);
        return race != null && race.getRegistryName().equals(NightmareRaces.MANAS);
    }

    /** 是否正附体所持有者（灵体观战 + 已记录宿主）。 */
    public static boolean isHosting(Player player) {
        // Both conditions are needed. A spectator with no recorded host is not hosting, and
        // neither is a recorded host while the player is in another game mode.
        return player.isSpectator() && getHostUuid(player) != null;
    }

    /**
     * Returns null when the core skill is not learned or no host UUID is stored.
     */
    public static UUID getHostUuid(Player player) {
        ManasSkillInstance inst = getSkillInstance(player);
        if (inst == null) return null;
        CompoundTag tag = inst.getOrCreateTag();
        if (!tag.hasUUID(TAG_HOST_UUID)) return null;
        return tag.getUUID(TAG_HOST_UUID);
    }

    @Nullable
    public static LivingEntity resolveEgoHost(ServerPlayer manas) {
        // This is the host bound by the ego lock, which can differ from the entity currently being
        // spectated.
        UUID hostId = getEgoHostUuid(manas);
        if (hostId == null) {
            return null;
        }
        return resolveHostEntity(manas, hostId);
    }

    @Nullable
    public static ServerPlayer resolveEgoHostPlayer(ServerPlayer manas) {
        LivingEntity host = resolveEgoHost(manas);
        return host instanceof ServerPlayer sp ? sp : null;
    }

    /** 锁定真我后宿主不可用时禁止释放内置术式。 */
    public static void notifyEgoHostUnavailable(ServerPlayer manas) {
        manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.host_unavailable")
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Looks in three places in order: the online player list, then every loaded level (taking the
     * first living entity with that UUID), then an offline owner clone, which is only returned if
     * alive. Entities found in levels are returned without an isAlive check, so callers check
     * liveness themselves.
     */
    public static LivingEntity resolveHostEntity(ServerPlayer owner, UUID hostId) {
        if (hostId == null || owner.server == null) {
            return null;
        }
        ServerPlayer player = owner.server.getPlayerList().getPlayer(hostId);
        if (player != null) {
            return player;
        }
        for (ServerLevel level : owner.server.getAllLevels()) {
            Entity entity = level.getEntity(hostId);
            if (entity instanceof LivingEntity living) {
                return living;
            }
        }
        LivingEntity offlineClone = PlayerManasHelper.resolveOfflineOwnerClone(owner, hostId);
        if (offlineClone != null && offlineClone.isAlive()) {
            return offlineClone;
        }
        return null;
    }

    /**
     * Returns null for non-player hosts such as subordinate mobs or offline clones.
     */
    public static ServerPlayer resolveHost(ServerPlayer owner, UUID hostId) {
        LivingEntity host = resolveHostEntity(owner, hostId);
        return host instanceof ServerPlayer sp ? sp : null;
    }

    /** 锁定后真我绑定的宿主 UUID（与当前附体宿主可不同）。 */
    @Nullable
    public static UUID getEgoHostUuid(Player player) {
        ManasSkillInstance inst = getSkillInstance(player);
        if (inst != null && inst.getOrCreateTag().hasUUID(TAG_EGO_HOST_UUID)) {
            return inst.getOrCreateTag().getUUID(TAG_EGO_HOST_UUID);
        }
        return null;
    }

    /** 真我强化所用宿主：真我宿主、当前附体宿主，或在配置范围内的最近一次附体宿主。 */
    @Nullable
    public static LivingEntity resolveEgoBoostHost(ServerPlayer owner) {
        // Falls back through three sources: the ego-bound host, then the current host, then the
        // last host. Only the last host must also pass isNearHost; the first two only need to be
        // alive.
        LivingEntity egoHost = resolveEgoHost(owner);
        if (egoHost != null && egoHost.isAlive()) {
            return egoHost;
        }
        UUID hostId = getHostUuid(owner);
        if (hostId != null) {
            LivingEntity host = resolveHostEntity(owner, hostId);
            if (host != null && host.isAlive()) {
                return host;
            }
        }
        ManasSkillInstance inst = getSkillInstance(owner);
        if (inst == null || !inst.getOrCreateTag().hasUUID(TAG_LAST_HOST_UUID)) {
            return null;
        }
        LivingEntity last = resolveHostEntity(owner, inst.getOrCreateTag().getUUID(TAG_LAST_HOST_UUID));
        if (last != null && last.isAlive() && isNearHost(owner, last)) {
            return last;
        }
        return null;
    }

    /**
     * An offline clone of the owner's linked player skips the ally and subordinate checks. Player
     * hosts must be allies, and any other living host must be a subordinate. Every accepted case
     * still needs the owner to hold the core skill.
     */
    public static boolean canAttachHost(ServerPlayer owner, LivingEntity host) {
        if (host == null || host == owner || !host.isAlive()) {
            return false;
        }
        if (PlayerManasHelper.isOfflineOwnerCloneFor(host, owner)) {
            return getSkillInstance(owner) != null;
        }
        if (host instanceof ServerPlayer serverHost) {
            if (!SubordinateHelper.isAlly(owner, serverHost)) {
                return false;
            }
        } else if (!SubordinateHelper.isSubordinate(owner, host)) {
            return false;
        }
        return getSkillInstance(owner) != null;
    }

    /** 正在附体时先退出附体。 */
    public static void detachHostingIfNeeded(ServerPlayer owner) {
        if (isHosting(owner)) {
            exitHostMode(owner);
        }
    }

    /**
     * Does nothing without the core skill. When ego-locked, attaching to any host other than the
     * ego host is refused with a message and leaves state unchanged.
     */
    public static void enterHostMode(ServerPlayer owner, LivingEntity host) {
        ManasSkillInstance inst = getSkillInstance(owner);
        if (inst == null) return;
        // For an offline clone, the last-host record and the ego comparison use the linked owner's
        // UUID. This lets a lock on the real player accept its clone. If no link exists, the
        // clone's own UUID is used.
        UUID storedHostUuid = PlayerManasHelper.isOfflineOwnerCloneFor(host, owner)
                ? PlayerManasHelper.getLinkedOwnerUuid(owner)
                : host.getUUID();
        if (storedHostUuid == null) {
            storedHostUuid = host.getUUID();
        }
        if (isEgoLocked(owner)) {
            UUID egoHostId = getEgoHostUuid(owner);
            if (egoHostId != null && !egoHostId.equals(storedHostUuid)) {
                owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host.blocked_ego")
                        .withStyle(ChatFormatting.RED));
                return;
            }
        }
        CompoundTag tag = inst.getOrCreateTag();
        // The live spectate target keeps the clone's entity UUID. Only the last-host record gets
        // the redirected UUID.
        tag.putUUID(TAG_HOST_UUID, host.getUUID());
        tag.putUUID(TAG_LAST_HOST_UUID, storedHostUuid);
        // The tag is written before the switch to spectator, so isHosting is already true from
        // this point on.
        owner.setGameMode(GameType.SPECTATOR);
        owner.setCamera(host);
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host.attached",
                host.getDisplayName()).withStyle(ChatFormatting.AQUA));
        // Host-session hooks run only for player hosts; mob hosts get no session.
        if (host instanceof ServerPlayer hostPlayer) {
            ManasHostSessionHelper.onHostingStarted(owner, hostPlayer);
        }
        inst.markDirty();
    }

    /**
     * Resolves the host before TAG_HOST_UUID is removed, because the lookup needs that UUID.
     * onHostingEnded is called even when the host is not an online player, in which case it gets
     * null.
     */
    public static void exitHostMode(ServerPlayer owner) {
        ManasSkillInstance inst = getSkillInstance(owner);
        if (inst == null) return;
        CompoundTag tag = inst.getOrCreateTag();
        UUID hostId = tag.hasUUID(TAG_HOST_UUID) ? tag.getUUID(TAG_HOST_UUID) : null;
        LivingEntity activeHost = hostId != null ? resolveHostEntity(owner, hostId) : null;
        ServerPlayer hostPlayer = hostId != null ? resolveHost(owner, hostId) : null;
        ManasHostSessionHelper.onHostingEnded(owner, hostPlayer);
        if (tag.hasUUID(TAG_HOST_UUID)) {
            UUID lastHostUuid = tag.getUUID(TAG_HOST_UUID);
            // Mirrors enterHostMode: ending a clone session records the linked owner as the last
            // host, so resolveEgoBoostHost can later find the real player.
            if (PlayerManasHelper.isOfflineOwnerCloneFor(activeHost, owner)) {
                UUID linkedOwner = PlayerManasHelper.getLinkedOwnerUuid(owner);
                if (linkedOwner != null) {
                    lastHostUuid = linkedOwner;
                }
            }
            tag.putUUID(TAG_LAST_HOST_UUID, lastHostUuid);
        }
        tag.remove(TAG_HOST_UUID);
        // The game mode is changed only if the player is still a spectator, so a mode set
        // elsewhere in the meantime is not overwritten.
        if (owner.isSpectator()) {
            owner.setGameMode(GameType.SURVIVAL);
        }
        owner.setCamera(owner);
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host.detached")
                .withStyle(ChatFormatting.GRAY));
        inst.markDirty();
    }

    /**
     * 附体（灵体观战）期间是否允许使用该技能。
     * <p>仅允许神智核心、大贤者、锁定的真我技能与融合技能。
     */
    public static boolean mayUseSkill(Player player, ManasSkill skill, ManasSkillInstance instance) {
        // Outside hosting every skill is allowed. While hosting, only an explicit allowlist
        // passes, and each entry is checked in turn.
        if (!isHosting(player)) {
            return true;
        }
        if (skill == IntrinsicSkills.DIVINE_WISDOM_CORE.get()) {
            return true;
        }
        if (skill == UniqueSkills.GREAT_SAGE.get()) {
            return true;
        }
        ResourceLocation ego = getEgoSkillId(player);
        if (ego != null && skill.getRegistryName().equals(ego)) {
            return true;
        }
        ManasSkillInstance dwc = getSkillInstance(player);
        // The merge id is stored as a plain string. tryParse yields null on a malformed value,
        // which then falls through to deny.
        if (dwc != null && dwc.getOrCreateTag().contains("DwcMergeSkillId")) {
            ResourceLocation merged = ResourceLocation.tryParse(dwc.getOrCreateTag().getString("DwcMergeSkillId"));
            if (merged != null && merged.equals(skill.getRegistryName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * These overloads read the tag of the given booster skill rather than the core. This lets
     * CONCEPTUAL_EXISTENCE hold its own lock state.
     */
    @Nullable
    public static UUID getEgoHostUuid(Player player, ManasSkill abilitySkill) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(abilitySkill).orElse(null);
        if (inst != null && inst.getOrCreateTag().hasUUID(TAG_EGO_HOST_UUID)) {
            return inst.getOrCreateTag().getUUID(TAG_EGO_HOST_UUID);
        }
        return null;
    }

    /**
     * ResourceLocation.parse throws on a malformed stored string, unlike the tryParse used in
     * mayUseSkill.
     */
    public static ResourceLocation getEgoSkillId(Player player, ManasSkill abilitySkill) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(abilitySkill).orElse(null);
        if (inst != null && inst.getOrCreateTag().contains(TAG_EGO_SKILL)) {
            return ResourceLocation.parse(inst.getOrCreateTag().getString(TAG_EGO_SKILL));
        }
        return null;
    }

    public static boolean isEgoLocked(Player player, ManasSkill abilitySkill) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(player).getSkill(abilitySkill).orElse(null);
        return inst != null && inst.getOrCreateTag().getBoolean(TAG_EGO_LOCKED);
    }

    public static ResourceLocation getEgoSkillId(Player player) {
        ManasSkillInstance inst = getSkillInstance(player);
        if (inst != null && inst.getOrCreateTag().contains(TAG_EGO_SKILL)) {
            return ResourceLocation.parse(inst.getOrCreateTag().getString(TAG_EGO_SKILL));
        }
        return null;
    }

    public static boolean isEgoLocked(Player player) {
        ManasSkillInstance inst = getSkillInstance(player);
        return inst != null && inst.getOrCreateTag().getBoolean(TAG_EGO_LOCKED);
    }

    @Nullable
    public static String getEgoPath(Player player) {
        ManasSkillInstance inst = getSkillInstance(player);
        if (inst != null && inst.getOrCreateTag().contains(TAG_EGO_PATH)) {
            return inst.getOrCreateTag().getString(TAG_EGO_PATH);
        }
        return null;
    }

    /**
     * Path strings are stored in TAG_EGO_PATH and also serve as suffixes of the mode-name
     * translation keys in getEgoLockedSlotName.
     */
    public static final String EGO_PATH_RAPHAEL = "raphael";
    public static final String EGO_PATH_MAMMON = "mammon";
    public static final String EGO_PATH_MICHAEL = "michael";
    public static final String EGO_PATH_ASTRAL_LIGHT = "astral_light";
    public static final String EGO_PATH_LUCIFER = "lucifer";
    public static final String EGO_PATH_NODENS = "nodens";
    public static final String EGO_PATH_AZATHOTH = "azathoth";
    public static final String EGO_PATH_SATANAEL = "satanael";

    /** 神智核心的模式索引。 */
    public static final int MODE_POSSESSION = 0;
    /**
     * Mode indices double as cooldown slots; tryApplyEgoBoost puts the boost cooldown on slot
     * MODE_EGO.
     */
    public static final int MODE_EGO = 1;
    public static final int MODE_ANALYSIS = 2;
    public static final int MODE_IMAGINARY = 3;
    public static final int MODE_REACTOR = 4;
    public static final int MODE_ENTER_MIND = 5;

    /** 仅独特/究极技能可强化，且不在配置黑名单中（按完整 ID 或路径匹配）。 */
    public static boolean isEgoBoostCandidate(ManasSkill skill) {
        // Only Tensura Skill types of UNIQUE or ULTIMATE qualify, and a null skill fails the
        // instanceof check. Blacklist entries are trimmed and blank ones dropped, then matched
        // without regard to case against the full id or the bare path. For example, an entry
        // "Raphael" blocks a skill with path raphael in any namespace.
        if (!(skill instanceof Skill typed)) {
            return false;
        }
        Skill.SkillType type = typed.getType();
        if (type != Skill.SkillType.UNIQUE && type != Skill.SkillType.ULTIMATE) {
            return false;
        }
        ResourceLocation skillId = skill.getRegistryName();
        if (skillId == null) {
            return false;
        }
        String id = skillId.toString();
        String path = skillId.getPath();
        return cfg().egoBoostBlacklist.stream()
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .noneMatch(value -> value.equalsIgnoreCase(id)
                        || value.equalsIgnoreCase(path)
                        || value.equalsIgnoreCase(skillId.getNamespace() + ":" + path));
    }

    /** 由技能 ID 推导真我路径；无对应路径时返回 {@code null}。 */
    @Nullable
    public static String egoPathFromSkill(ResourceLocation skillId) {
        // Exact registry ids are checked first, then substring matches on the lower-cased path.
        // Order matters in the fallback: a path containing both "lucifer" and "michael" yields
        // lucifer. Astral light needs both words, so "astral_light_core" matches but "astral"
        // alone does not. For example, "x:my_raphael_wisdom" yields raphael.
        if (skillId == null) {
            return null;
        }
        if (skillId.equals(UltimateSkills.LUCIFER.getId())) {
            return EGO_PATH_LUCIFER;
        }
        if (skillId.equals(UltimateSkills.NODENS.getId())) {
            return EGO_PATH_NODENS;
        }
        if (skillId.equals(UltimateSkills.AZATHOTH.getId())) {
            return EGO_PATH_AZATHOTH;
        }
        if (skillId.equals(UltimateSkills.SATANAEL.getId())) {
            return EGO_PATH_SATANAEL;
        }
        if (skillId.equals(UltimateSkills.MAMMON.getId())) {
            return EGO_PATH_MAMMON;
        }
        if (skillId.equals(UltimateSkills.MICHAEL.getId())) {
            return EGO_PATH_MICHAEL;
        }
        if (skillId.equals(UltimateSkills.ASTRAL_LIGHT.getId())) {
            return EGO_PATH_ASTRAL_LIGHT;
        }
        if (skillId.equals(UltimateSkills.RAPHAEL_KNOWLEDGE.getId())
                || skillId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            return EGO_PATH_RAPHAEL;
        }

        String path = skillId.getPath().toLowerCase(Locale.ROOT);
        if (path.contains("lucifer")) {
            return EGO_PATH_LUCIFER;
        }
        if (path.contains("nodens")) {
            return EGO_PATH_NODENS;
        }
        if (path.contains("azathoth")) {
            return EGO_PATH_AZATHOTH;
        }
        if (path.contains("satanael")) {
            return EGO_PATH_SATANAEL;
        }
        if (path.contains("mammon")) {
            return EGO_PATH_MAMMON;
        }
        if (path.contains("michael")) {
            return EGO_PATH_MICHAEL;
        }
        if (path.contains("astral") && path.contains("light")) {
            return EGO_PATH_ASTRAL_LIGHT;
        }
        if (path.contains("raphael")) {
            return EGO_PATH_RAPHAEL;
        }
        return null;
    }

    /** 解析锁定路径：优先存档路径，否则由锁定技能 ID 推导。 */
    @Nullable
    public static String resolveEgoPath(Player player) {
        // An empty stored path is treated like a missing one, so a lock without a saved path still
        // gets a derived path from its skill id.
        String path = getEgoPath(player);
        if (path != null && !path.isEmpty()) {
            return path;
        }
        ResourceLocation egoId = getEgoSkillId(player);
        return egoId != null ? egoPathFromSkill(egoId) : null;
    }

    /** 「真我」模式槽位名称，按锁定路径区分。 */
    public static Component getEgoLockedSlotName(ManasSkillInstance inst, Player player) {
        // Both a null path and an unrecognised path fall back to the generic key built from
        // MODE_EGO, which ends in "mode.1".
        String path = resolveEgoPath(player);
        if (path == null) {
            return Component.translatable("trnightmare.skill.divine_wisdom_core.mode." + MODE_EGO);
        }
        String key = switch (path) {
            case EGO_PATH_RAPHAEL -> "trnightmare.skill.divine_wisdom_core.mode.ego.raphael";
            case EGO_PATH_MAMMON -> "trnightmare.skill.divine_wisdom_core.mode.ego.mammon";
            case EGO_PATH_MICHAEL -> "trnightmare.skill.divine_wisdom_core.mode.ego.michael";
            case EGO_PATH_ASTRAL_LIGHT -> "trnightmare.skill.divine_wisdom_core.mode.ego.astral_light";
            case EGO_PATH_LUCIFER -> "trnightmare.skill.divine_wisdom_core.mode.ego.lucifer";
            case EGO_PATH_NODENS -> "trnightmare.skill.divine_wisdom_core.mode.ego.nodens";
            case EGO_PATH_AZATHOTH -> "trnightmare.skill.divine_wisdom_core.mode.ego.azathoth";
            case EGO_PATH_SATANAEL -> "trnightmare.skill.divine_wisdom_core.mode.ego.satanael";
            default -> "trnightmare.skill.divine_wisdom_core.mode." + MODE_EGO;
        };
        return Component.translatable(key);
    }

    public static void notifyUnlockedExtraModes(ServerPlayer owner) {
        ManasSkillInstance dwc = getSkillInstance(owner);
        if (dwc == null) {
            return;
        }
        // The first two modes are counted as base modes, and only the extra ones are reported. For
        // example, a total of 5 sends a message with 3, while a total of 2 or less sends nothing.
        int total = DivineWisdomCoreExtensions.modeCount(dwc, owner);
        if (total <= 2) {
            return;
        }
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.skill.divine_wisdom_core.ego.extra_modes", total - 2)
                .withStyle(ChatFormatting.AQUA));
    }

    /** 真我强化的冷却（秒）。 */
    public static int egoBoostCooldownSeconds() {
        return cfg().egoBoostCooldownSeconds;
    }

    /**
     * 将宿主的技能锁定为真我强化：需宿主在场、持有该技能，且技能不在配置黑名单中。
     */
    public static boolean tryApplyEgoBoost(ServerPlayer owner, ResourceLocation skillId, UUID hostUuid) {
        return tryApplyEgoBoost(owner, IntrinsicSkills.DIVINE_WISDOM_CORE.get(), skillId, hostUuid);
    }

    /**
     * Checks run in this order: cooldown, existing lock, host presence, candidate status, whether
     * the host owns the skill, then conflicting boosts. Each failure returns false, and all but
     * the candidate check send a message. State is written only once every check passes.
     */
    public static boolean tryApplyEgoBoost(ServerPlayer owner, ManasSkill boosterSkill, ResourceLocation skillId, UUID hostUuid) {
        ManasSkillInstance inst = SkillAPI.getSkillsFrom(owner).getSkill(boosterSkill).orElse(null);
        if (inst == null) {
            return false;
        }
        // Both branches give cooldown slot 1.
        int egoMode = boosterSkill.equals(IntrinsicSkills.CONCEPTUAL_EXISTENCE.get())
                ? 1
                : MODE_EGO;
        if (inst.onCoolDown(egoMode)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.on_cooldown")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (inst.getOrCreateTag().getBoolean(TAG_EGO_LOCKED)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.already_locked")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        LivingEntity host = resolveHostEntity(owner, hostUuid);
        // The host must be alive, share a dimension or be entered as the host's inner world, and
        // be within hostRange. Being a guest in the host's inner world satisfies both of the last
        // two checks.
        if (host == null || !host.isAlive() || !sharesEgoHostDimension(owner, host) || !isNearHost(owner, host)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.requires_host")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // Returns false without a message when the id is unknown, not unique or ultimate, or
        // blacklisted.
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (!isEgoBoostCandidate(skill)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(host).getSkill(skill).isEmpty()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.host_lacks_skill")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (hostAlreadyHasEgoBoostFrom(owner, host, skill, owner.getUUID())) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.host_already_boosted")
                    .withStyle(ChatFormatting.RED));
            return false;
        }
        if (manasAlreadyBoostingAnotherSkill(owner, boosterSkill, hostUuid, skillId)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.already_locked")
                    .withStyle(ChatFormatting.RED));
            return false;
        }

        // setEgoSkill writes the manas side and markHostSkillEgoBoosted writes the host side; the
        // cooldown starts only after both. The open menu is then closed.
        setEgoSkill(owner, inst, boosterSkill, skillId, hostUuid);
        markHostSkillEgoBoosted(host, skill, owner.getUUID());
        inst.setCoolDown(egoBoostCooldownSeconds(), egoMode);
        inst.markDirty();
        owner.closeContainer();
        return true;
    }

    /** 由 {@link #egoPathFromSkill} 判定的终局术式不可撤销；可锁定技能可解除。 */
    public static boolean canRevokeEgoBoost(ServerPlayer manas) {
        // Only the stored TAG_EGO_PATH is consulted, not the derived path. Any of the eight named
        // paths makes the lock permanent, while null or unknown paths stay revocable.
        String path = getEgoPath(manas);
        if (path == null) {
            return true;
        }
        return switch (path) {
            case EGO_PATH_RAPHAEL,
                    EGO_PATH_MAMMON,
                    EGO_PATH_MICHAEL,
                    EGO_PATH_ASTRAL_LIGHT,
                    EGO_PATH_LUCIFER,
                    EGO_PATH_NODENS,
                    EGO_PATH_AZATHOTH,
                    EGO_PATH_SATANAEL -> false;
            default -> true;
        };
    }

    /**
     * Unlike clearEgoBoost, this skips the revocability check, so it also releases permanent path
     * locks. The host's mark is cleared only when both the host and the skill can be resolved;
     * otherwise only the manas-side keys are removed.
     */
    public static void releaseEgoLock(ServerPlayer manas, boolean notify) {
        ManasSkillInstance dwc = getSkillInstance(manas);
        if (dwc == null || !isEgoLocked(manas)) {
            return;
        }
        ResourceLocation egoId = getEgoSkillId(manas);
        UUID hostId = getEgoHostUuid(manas);
        // The host UUID is captured before the tag keys are removed, so the inner-world binding
        // can still be told which host was released.
        UUID releasedHost = hostId;
        if (egoId != null && hostId != null) {
            LivingEntity host = resolveHostEntity(manas, hostId);
            ManasSkill egoSkill = SkillAPI.getSkillRegistry().get(egoId);
            if (host != null && egoSkill != null) {
                clearHostSkillEgoBoost(host, egoSkill, manas.getUUID());
            }
        }
        CompoundTag tag = dwc.getOrCreateTag();
        tag.remove(TAG_EGO_LOCKED);
        tag.remove(TAG_EGO_SKILL);
        tag.remove(TAG_EGO_HOST_UUID);
        tag.remove(TAG_EGO_PATH);
        dwc.markDirty();
        if (notify) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.cleared")
                    .withStyle(ChatFormatting.GRAY));
        }
        if (releasedHost != null) {
            InnerWorldAccess.onMindHostBindingChanged(manas, releasedHost, null);
        }
    }

    /**
     * Same teardown as releaseEgoLock, but it first refuses permanent path locks and always sends
     * the cleared message.
     */
    public static void clearEgoBoost(ServerPlayer manas) {
        ManasSkillInstance dwc = getSkillInstance(manas);
        if (dwc == null || !isEgoLocked(manas)) {
            return;
        }
        if (!canRevokeEgoBoost(manas)) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.cannot_revoke")
                    .withStyle(ChatFormatting.RED));
            return;
        }

        ResourceLocation egoId = getEgoSkillId(manas);
        UUID hostId = getEgoHostUuid(manas);
        UUID releasedHost = hostId;
        UUID booster = manas.getUUID();
        if (egoId != null && hostId != null) {
            LivingEntity host = resolveHostEntity(manas, hostId);
            if (host != null) {
                ManasSkill egoSkill = SkillAPI.getSkillRegistry().get(egoId);
                if (egoSkill != null) {
                    clearHostSkillEgoBoost(host, egoSkill, booster);
                }
            }
        }

        CompoundTag tag = dwc.getOrCreateTag();
        tag.remove(TAG_EGO_LOCKED);
        tag.remove(TAG_EGO_SKILL);
        tag.remove(TAG_EGO_HOST_UUID);
        tag.remove(TAG_EGO_PATH);
        dwc.markDirty();
        manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.cleared")
                .withStyle(ChatFormatting.GRAY));
        if (releasedHost != null) {
            InnerWorldAccess.onMindHostBindingChanged(manas, releasedHost, null);
        }
    }

    /**
     * Scans every player in every loaded level. Each learned skill carrying TAG_EGO_BOOST_ACTIVE
     * has one unit taken off every mode's positive cooldown per call, on top of any normal
     * cooldown handling. Cooldowns already at zero are left alone.
     */
    public static void tickAllEgoBoostedCooldowns(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Player player : level.players()) {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    CompoundTag tag = instance.getOrCreateTag();
                    if (!tag.getBoolean(TAG_EGO_BOOST_ACTIVE)) {
                        continue;
                    }
                    for (int mode = 0; mode < instance.getModes(); mode++) {
                        if (instance.getCoolDown(mode) > 0) {
                            instance.decreaseCoolDown(1, mode);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a conflict in two cases. The first is when this booster already marks a different
     * skill on the host, allowing one boosted skill per booster per host. The second is when the
     * target skill is marked by another booster. The same booster re-marking the same skill is not
     * a conflict.
     */
    private static boolean hostAlreadyHasEgoBoostFrom(ServerPlayer manas, LivingEntity host, ManasSkill targetSkill, UUID booster) {
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
            CompoundTag tag = inst.getOrCreateTag();
            if (!tag.getBoolean(TAG_EGO_BOOST_ACTIVE) || !tag.hasUUID(TAG_EGO_BOOSTED_BY)) {
                continue;
            }
            UUID existingBooster = tag.getUUID(TAG_EGO_BOOSTED_BY);
            if (existingBooster.equals(booster) && inst.getSkill() != targetSkill) {
                return true;
            }
        }
        return SkillAPI.getSkillsFrom(host).getSkill(targetSkill)
                .map(targetInstance -> {
                    CompoundTag targetTag = targetInstance.getOrCreateTag();
                    return targetTag.getBoolean(TAG_EGO_BOOST_ACTIVE)
                            && targetTag.hasUUID(TAG_EGO_BOOSTED_BY)
                            && !targetTag.getUUID(TAG_EGO_BOOSTED_BY).equals(booster);
                })
                .orElse(false);
    }

    /**
     * True only when the given ability skill is already locked and the request names a different
     * skill, a different host, or the stored host is missing.
     */
    private static boolean manasAlreadyBoostingAnotherSkill(ServerPlayer manas, ManasSkill abilitySkill, UUID hostUuid, ResourceLocation skillId) {
        if (!isEgoLocked(manas, abilitySkill)) {
            return false;
        }
        ResourceLocation current = getEgoSkillId(manas, abilitySkill);
        UUID currentHost = getEgoHostUuid(manas, abilitySkill);
        return current != null && (!current.equals(skillId) || currentHost == null || !currentHost.equals(hostUuid));
    }

    /**
     * A no-op when the host does not own the skill; tryApplyEgoBoost checks this beforehand.
     */
    private static void markHostSkillEgoBoosted(LivingEntity host, ManasSkill skill, UUID boosterUuid) {
        SkillAPI.getSkillsFrom(host).getSkill(skill).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            tag.putBoolean(TAG_EGO_BOOST_ACTIVE, true);
            tag.putUUID(TAG_EGO_BOOSTED_BY, boosterUuid);
            instance.markDirty();
        });
    }

    /**
     * Removes the mark only when the stored booster matches, so one manas cannot clear a boost
     * placed by another.
     */
    private static void clearHostSkillEgoBoost(LivingEntity host, ManasSkill skill, UUID boosterUuid) {
        SkillAPI.getSkillsFrom(host).getSkill(skill).ifPresent(instance -> {
            CompoundTag tag = instance.getOrCreateTag();
            if (tag.hasUUID(TAG_EGO_BOOSTED_BY) && tag.getUUID(TAG_EGO_BOOSTED_BY).equals(boosterUuid)) {
                tag.remove(TAG_EGO_BOOST_ACTIVE);
                tag.remove(TAG_EGO_BOOSTED_BY);
                instance.markDirty();
            }
        });
    }

    /** 锁定强化技能到 NBT，并绑定宿主。已锁定时只接受同一技能与同一路径。 */
    public static void setEgoSkill(ServerPlayer owner, ManasSkillInstance inst, ManasSkill boosterSkill, ResourceLocation skillId, UUID hostUuid) {
        // Quietly returns for a null instance or a non-candidate skill. CONCEPTUAL_EXISTENCE never
        // gets a path, so its locks carry only the skill name and stay revocable.
        if (inst == null) {
            return;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (!isEgoBoostCandidate(skill)) {
            return;
        }
        boolean conceptualOnly = boosterSkill.equals(IntrinsicSkills.CONCEPTUAL_EXISTENCE.get());
        String path = conceptualOnly ? null : egoPathFromSkill(skillId);
        CompoundTag tag = inst.getOrCreateTag();
        // The previous host is read before the host UUID is overwritten, so
        // onMindHostBindingChanged can move the binding from the old host to the new one.
        UUID previousHost = tag.hasUUID(TAG_EGO_HOST_UUID) ? tag.getUUID(TAG_EGO_HOST_UUID) : null;
        // When already locked, only the same skill id and a matching path pass. An empty stored
        // path accepts any path. Passing lets the host UUID be rebound for that same skill.
        if (tag.getBoolean(TAG_EGO_LOCKED)) {
            if (tag.contains(TAG_EGO_SKILL) && !tag.getString(TAG_EGO_SKILL).equals(skillId.toString())) {
                owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.already_locked")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            if (path != null) {
                String locked = tag.getString(TAG_EGO_PATH);
                if (!locked.isEmpty() && !locked.equals(path)) {
                    owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.locked", locked)
                            .withStyle(ChatFormatting.RED));
                    return;
                }
            }
        } else {
            tag.putBoolean(TAG_EGO_LOCKED, true);
            if (path != null) {
                tag.putString(TAG_EGO_PATH, path);
            }
        }

        tag.putString(TAG_EGO_SKILL, skillId.toString());
        tag.putUUID(TAG_EGO_HOST_UUID, hostUuid);
        inst.markDirty();
        InnerWorldAccess.onMindHostBindingChanged(owner, previousHost, hostUuid);
        if (path != null) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.locked_path", path)
                    .withStyle(ChatFormatting.GOLD));
            // Astral light gets an immediate tickTrueEgo call rather than waiting for a later
            // tick.
            if (EGO_PATH_ASTRAL_LIGHT.equals(path)) {
                DivineWisdomCoreExtensions.tickTrueEgo(owner);
            }
            notifyUnlockedExtraModes(owner);
        } else {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.locked_skill", skill.getName())
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /**
     * 锁定真我的羁绊：与宿主不同维度或相距过远时传送到宿主处；
     * 宿主失效或不再持有该技能时解除锁定。
     */
    public static void tickEgoTether(ServerPlayer owner) {
        // Releases the lock when the stored ids are incomplete, the host is gone or dead, the
        // skill id is unknown, or the host no longer owns the skill. Otherwise a host in another
        // dimension or beyond hostRange pulls the owner to the host's position and rotation.
        if (!isEgoLocked(owner)) {
            return;
        }
        ResourceLocation egoId = getEgoSkillId(owner);
        UUID hostId = getEgoHostUuid(owner);
        if (egoId == null || hostId == null) {
            releaseEgoLock(owner, true);
            return;
        }
        ManasSkill egoSkill = SkillAPI.getSkillRegistry().get(egoId);
        LivingEntity host = resolveHostEntity(owner, hostId);
        if (host == null || !host.isAlive() || egoSkill == null
                || SkillAPI.getSkillsFrom(host).getSkill(egoSkill).isEmpty()) {
            // The lock is released with its own cleared message before the host-lacks-skill
            // message, so the player receives both.
            releaseEgoLock(owner, true);
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.host_lacks_skill")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // isNearHost already treats being inside the host's inner world as in range, so no
        // teleport happens there.
        if (sharesEgoHostDimension(owner, host) && isNearHost(owner, host)) {
            return;
        }
        if (host.level() instanceof ServerLevel hostLevel) {
            owner.teleportTo(hostLevel, host.getX(), host.getY(), host.getZ(), host.getYRot(), host.getXRot());
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.tethered")
                    .withStyle(ChatFormatting.AQUA));
        }
    }

    /** @deprecated 不再执行任何操作。 */
    @Deprecated
    public static void tickEgoCooldownBoost(ServerPlayer owner) {
    }

    /** 真我路径是否为拉斐尔。 */
    public static boolean isRaphaelEgo(Player player) {
        return EGO_PATH_RAPHAEL.equals(resolveEgoPath(player));
    }

    /** 读取真我宿主上的拉斐尔技能实例。 */
    public static Optional<ManasSkillInstance> resolveEgoRaphaelInstance(ServerPlayer manas) {
        // Uses resolveEgoBoostHost, so a current or nearby last host can stand in for the ego
        // host. It prefers the instance of the locked skill id and falls back to any Raphael
        // instance on that host.
        if (!isRaphaelEgo(manas)) {
            return Optional.empty();
        }
        LivingEntity host = resolveEgoBoostHost(manas);
        if (host == null) {
            return Optional.empty();
        }
        ResourceLocation egoId = getEgoSkillId(manas);
        if (egoId != null) {
            ManasSkill egoSkill = SkillAPI.getSkillRegistry().get(egoId);
            if (egoSkill != null) {
                Optional<ManasSkillInstance> fromEgo = SkillAPI.getSkillsFrom(host).getSkill(egoSkill);
                if (fromEgo.isPresent()) {
                    return fromEgo;
                }
            }
        }
        return RaphaelSkill.getAnyRaphaelInstance(host);
    }

    /**
     * 非 Shift：作用于真我强化宿主。Shift + 准星指向实体：作用于瞄准目标。
     */
    public static void openEgoAlteration(ServerPlayer manas, boolean shiftTarget) {
        // Even with Shift held, a living boost host is required, and the Raphael instance still
        // comes from that host. Only the target of the alteration menu changes to the entity in
        // the crosshair within hostRange.
        if (!isRaphaelEgo(manas)) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.alteration.raphael_only")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings settings = cfg();
        LivingEntity skillOwner = resolveEgoBoostHost(manas);
        if (skillOwner == null || !skillOwner.isAlive()) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.ego.requires_host")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        if (shiftTarget) {
            LivingEntity looked = ObjectSelectionHelper.getTargetingEntity(manas, settings.hostRange, false);
            if (looked == null || !looked.isAlive()) {
                manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.alteration.no_target")
                        .withStyle(ChatFormatting.RED));
                return;
            }
            skillOwner = looked;
        }
        Optional<ManasSkillInstance> raphael = resolveEgoRaphaelInstance(manas);
        if (raphael.isEmpty()) {
            manas.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.alteration.no_raphael")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        RaphaelSkill.openAlterationMenuFor(manas, skillOwner, raphael.get());
    }

    /**
     * Returns null instead of an empty Optional when the player lacks the core skill, which is the
     * null case most callers here check.
     */
    public static ManasSkillInstance getSkillInstance(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(IntrinsicSkills.DIVINE_WISDOM_CORE.get()).orElse(null);
    }

    /** 绑定寄身会话期限（游戏 tick），用于自动解绑与倒计时。 */
    public static void bindHijackSession(ServerPlayer player, ManasSkillInstance instance,
                                         LivingEntity body, long durationTicks) {
        // The end tick is the current game time plus the duration; for example, at tick 1000 with
        // 6000 ticks it ends at 7000. Clearing TAG_LAST_WARN lets the countdown warnings fire
        // again for the new session.
        CompoundTag tag = instance.getOrCreateTag();
        long now = player.level().getGameTime();
        tag.putLong(TAG_HIJACK_END, now + durationTicks);
        tag.putUUID(TAG_HIJACK_TARGET, body.getUUID());
        tag.remove(TAG_LAST_WARN);
        instance.markDirty();
    }

    /**
     * Validation may collapse the session, so the target key is checked again before the remaining
     * time is read.
     */
    public static boolean hasActiveHijack(ServerPlayer player, ManasSkillInstance instance) {
        if (instance == null || !instance.getOrCreateTag().hasUUID(TAG_HIJACK_TARGET)) {
            return false;
        }
        validateHijackSession(player, instance);
        if (!instance.getOrCreateTag().hasUUID(TAG_HIJACK_TARGET)) {
            return false;
        }
        return hijackRemainingTicks(player, instance) > 0;
    }

    /** 心镜投影中或作为精神世界访客时禁止使用寄身。 */
    public static boolean canUseHijack(ServerPlayer player) {
        // Reads a flag from the player's persistent data; a missing key reads as false, so hijack
        // is allowed.
        if (player.getPersistentData().getBoolean("trnightmare_mind_projection_active")) {
            return false;
        }
        if (isMindGuestInInnerWorld(player)) {
            return false;
        }
        return true;
    }

    /**
     * 进入心镜会话时静默结束寄身，并回到精神体。
     */
    public static void abandonHijackForMindSession(ServerPlayer player) {
        // Collapses silently first. hijackRemainingTicks then returns -1, so
        // ensureInformationalSpiritualForm always goes on to set the spiritual form.
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        if (instance.getOrCreateTag().hasUUID(TAG_HIJACK_TARGET)) {
            collapseHijack(player, instance, false);
        }
        ensureInformationalSpiritualForm(player);
    }

    /** 仅在他人精神宇宙中禁止寄身（本人识海维度内可用心镜/寄身）。 */
    private static boolean isMindGuestInInnerWorld(ServerPlayer player) {
        // False outside inner-world dimensions and when the dimension reports no owner; only a
        // world owned by another player blocks.
        if (!NightmareDimensions.isInnerWorld(player.level())) {
            return false;
        }
        UUID owner = NightmareDimensions.ownerFromInnerWorld(player.level());
        return owner != null && !owner.equals(player.getUUID());
    }

    @Nullable
    private static LivingEntity resolveHijackTarget(ServerPlayer player, UUID targetId) {
        // Unlike resolveHostEntity, this skips the player list and offline clones and ignores dead
        // entities, so a dead body ends the session.
        MinecraftServer server = player.getServer();
        if (server == null) {
            return null;
        }
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.getEntity(targetId);
            if (entity instanceof LivingEntity living && living.isAlive()) {
                return living;
            }
        }
        return null;
    }

    /** 寄身条件不再满足时（心镜投影、访客、精神体、目标丢失）静默解绑。 */
    public static void validateHijackSession(ServerPlayer player, ManasSkillInstance instance) {
        // Checks in order: the projection flag or being a guest in someone else's inner world,
        // then the player already being in spiritual form, then the target being missing or dead.
        // Any hit collapses the session without a message.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_HIJACK_TARGET)) {
            return;
        }
        if (player.getPersistentData().getBoolean("trnightmare_mind_projection_active")
                || isMindGuestInInnerWorld(player)) {
            collapseHijack(player, instance, false);
            return;
        }
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (existence.isSpiritualForm()) {
            collapseHijack(player, instance, false);
            return;
        }
        LivingEntity target = resolveHijackTarget(player, tag.getUUID(TAG_HIJACK_TARGET));
        if (target == null) {
            collapseHijack(player, instance, false);
        }
    }

    /** 剩余寄身时长（tick）；未记录或结束 tick 无效时返回 -1。 */
    public static long hijackRemainingTicks(ServerPlayer player, ManasSkillInstance instance) {
        // Returns -1 when there is no end tick or it is not positive. The result can be zero or
        // negative once the end tick has passed, and callers treat anything at or below zero as
        // expired.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_HIJACK_END)) {
            return -1;
        }
        long endTick = tag.getLong(TAG_HIJACK_END);
        if (endTick <= 0) {
            return -1;
        }
        return endTick - player.level().getGameTime();
    }

    /** 格式化剩余时间供 UI 显示。 */
    public static Component formatDurationTicks(long ticks) {
        // Uses 20 ticks per second, and integer division drops partial seconds. For example, 75000
        // ticks is 3750 s, shown as 1 h 2 min 30 s; 1250 ticks is 62 s, shown as 1 min 2 s.
        if (ticks <= 0) {
            return Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.expired");
        }
        long totalSec = ticks / 20;
        long hours = totalSec / 3600;
        long minutes = (totalSec % 3600) / 60;
        long seconds = totalSec % 60;
        if (hours > 0) {
            return Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.duration_hms",
                    hours, minutes, seconds);
        }
        if (minutes > 0) {
            return Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.duration_ms", minutes, seconds);
        }
        return Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.duration_s", seconds);
    }

    /** 在即将超时节点通过动作栏警告。 */
    private static final long[] WARN_SECONDS = {120, 60, 30, 10, 5};

    /**
     * Validates first. An expired session is then collapsed with a message, and otherwise at most
     * one action-bar warning is sent per call.
     */
    public static void tickHijackWarnings(ServerPlayer player, ManasSkillInstance instance) {
        validateHijackSession(player, instance);
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.hasUUID(TAG_HIJACK_TARGET)) {
            return;
        }
        long remainingTicks = hijackRemainingTicks(player, instance);
        if (remainingTicks <= 0) {
            collapseHijack(player, instance);
            return;
        }
        // The loop keeps the last threshold satisfied, which is the smallest one. With 45 s left
        // it yields 60; with 90 s left it yields 120 right away.
        long remainingSec = remainingTicks / 20;
        long lastWarn = tag.contains(TAG_LAST_WARN) ? tag.getLong(TAG_LAST_WARN) : -1;
        // 取已到达的最小警告节点，每个节点只提示一次
        long reached = -1;
        for (long sec : WARN_SECONDS) {
            if (remainingSec <= sec) {
                reached = sec;
            }
        }
        // The reached threshold only shrinks as time runs out, so comparing it with the stored one
        // shows each warning once per session.
        if (reached >= 0 && lastWarn != reached) {
            tag.putLong(TAG_LAST_WARN, reached);
            player.displayClientMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.hijack.warn", reached)
                    .withStyle(ChatFormatting.RED), true);
        }
    }

    /** 结束寄身会话并提示。 */
    public static void collapseHijack(ServerPlayer player, ManasSkillInstance instance) {
        collapseHijack(player, instance, true);
    }

    /**
     * Removes all three hijack keys together, so hasActiveHijack and hijackRemainingTicks both
     * report no session afterwards.
     */
    public static void collapseHijack(ServerPlayer player, ManasSkillInstance instance, boolean notify) {
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_HIJACK_TARGET);
        tag.remove(TAG_HIJACK_END);
        tag.remove(TAG_LAST_WARN);
        if (notify) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.hijack.collapsed")
                    .withStyle(ChatFormatting.DARK_RED));
        }
        instance.markDirty();
    }

    /** 是否处于精神体（无肉体）。 */
    public static boolean isWithoutPhysicalBody(Player player) {
        // Either store reporting spiritual form is enough.
        if (TensuraPlayerCapability.isSpiritualForm(player)) {
            return true;
        }
        return TensuraStorages.getExistenceFrom(player).isSpiritualForm();
    }

    /**
     * 信息生命体（曼雅）：没有进行中的寄身会话时，补上精神体标记。
     */
    public static void ensureInformationalSpiritualForm(ServerPlayer player) {
        // Players without the core skill and those in an active hijack body are left unchanged.
        // Both the capability flag and the existence storage are set, and the storage is marked
        // dirty only when it actually changed.
        if (getSkillInstance(player) == null) {
            return;
        }
        if (hijackRemainingTicks(player, getSkillInstance(player)) > 0) {
            return;
        }
        TensuraPlayerCapability.getFrom(player).ifPresent(cap -> {
            if (!cap.isSpiritualForm()) {
                cap.setSpiritualForm(true);
            }
        });
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        if (!existence.isSpiritualForm()) {
            existence.setSpiritualForm(true);
            existence.markDirty();
        }
    }

    /**
     * A null instance counts as having no session, so drain then depends only on the player
     * lacking a physical body.
     */
    public static boolean shouldInformationalDrain(ServerPlayer player, ManasSkillInstance instance) {
        if (getSkillInstance(player) == null) {
            return false;
        }
        if (instance != null && hijackRemainingTicks(player, instance) > 0) {
            return false;
        }
        return isWithoutPhysicalBody(player);
    }

    /** 宿主是否在配置范围内且同维度；身处宿主的精神世界时视为在场。 */
    public static boolean isNearHost(ServerPlayer owner, LivingEntity host) {
        // Being a guest in the host's own inner world counts as near at any distance. Otherwise
        // the host must be in the same dimension, with the squared distance compared to the
        // squared range; hostRange 32 allows up to 1024.
        if (host == null) {
            return false;
        }
        if (InnerWorldAccess.isMindGuestInInnerWorld(owner)) {
            UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(owner.level());
            if (dimOwner != null && dimOwner.equals(host.getUUID())) {
                return true;
            }
        }
        if (owner.level().dimension() != host.level().dimension()) {
            return false;
        }
        double range = cfg().hostRange;
        return owner.distanceToSqr(host) <= range * range;
    }

    /** 是否与宿主同维度，或作为访客身处宿主的精神世界。 */
    public static boolean sharesEgoHostDimension(ServerPlayer owner, LivingEntity host) {
        // Checks dimension only, with no distance limit. The inner-world exception applies only
        // when that world's owner is this host.
        if (host == null) {
            return false;
        }
        if (owner.level().dimension() == host.level().dimension()) {
            return true;
        }
        if (!InnerWorldAccess.isMindGuestInInnerWorld(owner)) {
            return false;
        }
        UUID dimOwner = NightmareDimensions.ownerFromInnerWorld(owner.level());
        return dimOwner != null && dimOwner.equals(host.getUUID());
    }

}
