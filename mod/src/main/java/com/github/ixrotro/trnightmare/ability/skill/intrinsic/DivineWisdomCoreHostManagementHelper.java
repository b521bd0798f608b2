/*
 * Runs server-side host management for a skill owner: it finds the owner's host, lists the host's
 * skills in a menu, and carries out the menu's actions. Those actions merge a host skill into the
 * owner, add study mastery to a host skill, loan an owner skill to the host, and channel the
 * owner's energy into the host. The owner's records (merge target, loan target, last host, energy
 * arming and mode) live in the tag of the owner's skill instance. Marker keys written onto the
 * host's own skill instances let the owner confirm a merge or loan still stands. tickState
 * revalidates these records, clearing merges and loans whose host died or whose marked skill
 * changed, and energy channelling must be armed before it moves anything.
 */
package com.github.ixrotro.trnightmare.ability.skill.intrinsic;

import com.github.ixrotro.trnightmare.ability.manas.PlayerManasHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareIntrinsicSkillConfig;
import com.github.ixrotro.trnightmare.menu.ConceptualHostManagementMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreEgoBoostMenu;
import com.github.ixrotro.trnightmare.menu.DivineWisdomCoreHostManagementMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.IntrinsicSkills;
import com.github.ixrotro.trnightmare.util.HostMergeSkillHelper;
import com.github.ixrotro.trnightmare.util.NihilityHelper;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class DivineWisdomCoreHostManagementHelper {
    /**
     * Keys without HOST in the name live on the owner's skill-instance tag. The HOST keys are
     * written onto the host's skill instances, naming the owner's UUID, so validation can tell
     * whose merge or loan a host skill carries.
     */
    public static final String TAG_MERGE_SKILL = "DwcMergeSkillId";
    public static final String TAG_MERGE_HOST_UUID = "DwcMergeHostUUID";
    public static final String TAG_LOAN_SKILL = "DwcLoanSkillId";
    public static final String TAG_LOAN_HOST_UUID = "DwcLoanHostUUID";
    public static final String TAG_ENERGY_ARMED = "DwcEnergyOptimizationArmed";
    public static final String TAG_ENERGY_MODE = "DwcEnergyOptimizationMode";
    public static final String TAG_HOST_MERGE_ACTIVE = "DwcHostMergeActive";
    public static final String TAG_HOST_MERGED_BY = "DwcHostMergedBy";
    public static final String TAG_HOST_LOAN_ACTIVE = "DwcHostLoanActive";
    public static final String TAG_HOST_LOANED_BY = "DwcHostLoanedBy";
    /**
     * Keys handed to HostMergeSkillHelper to tag the copy of the merged host skill given to the
     * owner, so that exact copy can be found and forgotten again.
     */
    private static final String TAG_GRANTED_MERGE_COPY = "DwcMergeGrantedCopy";
    private static final String TAG_GRANTED_MERGE_HOST_UUID = "DwcMergeGrantedHostUUID";

    /**
     * Only static helpers; never instantiated.
     */
    private DivineWisdomCoreHostManagementHelper() {
    }

    /**
     * The ordinal of a constant is what TAG_ENERGY_MODE stores, so reordering or inserting
     * constants changes the meaning of modes already saved in player data.
     */
    public enum EnergyOptimizationMode {
        MAGICULE("MP"),
        AURA("AP"),
        HOLY_POWER("Holy"),
        NIHILITY("Nihility");

        private final String shortLabel;

        EnergyOptimizationMode(String shortLabel) {
            this.shortLabel = shortLabel;
        }

        public String shortLabel() {
            return this.shortLabel;
        }

        /**
         * Human-readable name used in the mode-changed chat message sent by
         * cycleEnergyOptimizationMode.
         */
        public String statusLabel() {
            return switch (this) {
                case MAGICULE -> "Magicule";
                case AURA -> "Aura";
                case HOLY_POWER -> "Holy Power";
                case NIHILITY -> "Nihility";
            };
        }

        /**
         * Turns a stored int back into a mode; any out-of-range value falls back to MAGICULE. For
         * example 7 or -1 gives MAGICULE, and a missing tag key reads as 0, which is also
         * MAGICULE.
         */
        public static EnergyOptimizationMode fromOrdinal(int ordinal) {
            EnergyOptimizationMode[] values = values();
            if (ordinal < 0 || ordinal >= values.length) {
                return MAGICULE;
            }
            return values[ordinal];
        }
    }

    /**
     * Builds a default settings object when the registry has no config or no DivineWisdomCore
     * section, so callers never get null. It is looked up again on every call, so rate changes
     * take effect without caching.
     */
    private static NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings cfg() {
        NightmareIntrinsicSkillConfig root = ConfigRegistry.getConfig(NightmareIntrinsicSkillConfig.class);
        return root != null && root.DivineWisdomCore != null ? root.DivineWisdomCore : new NightmareIntrinsicSkillConfig.DivineWisdomCoreSettings();
    }

    /**
     * The owner's skill instance, whose tag holds every record in this class; null means the
     * player lacks the skill, and most methods below then return false, null or a MAGICULE
     * default.
     */
    @Nullable
    public static ManasSkillInstance getSkillInstance(Player player) {
        return DivineWisdomCoreHelper.getSkillInstance(player);
    }

    /**
     * Only the host currently linked through getHostUuid counts here; an unresolvable or dead host
     * gives null, which callers treat as having no host.
     */
    @Nullable
    public static LivingEntity resolveActiveHostEntity(ServerPlayer player) {
        UUID hostUuid = DivineWisdomCoreHelper.getHostUuid(player);
        if (hostUuid == null) {
            return null;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, hostUuid);
        return host != null && host.isAlive() ? host : null;
    }

    /**
     * Narrows the active host to a player, because study, merge, loan and energy transfer all need
     * a ServerPlayer host; a living non-player host yields null here.
     */
    @Nullable
    public static ServerPlayer resolveActiveHostPlayer(ServerPlayer player) {
        LivingEntity host = resolveActiveHostEntity(player);
        return host instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    /**
     * Returns the active host, or else the first living host among the merge, loan and last-host records.
     */
    @Nullable
    public static LivingEntity resolveTrackedHostEntity(ServerPlayer player) {
        LivingEntity active = resolveActiveHostEntity(player);
        if (active != null) {
            return active;
        }

        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return null;
        }

        // Each stored record is tried in turn and skipped if it cannot be resolved or its entity
        // is dead, so a stale merge record does not hide a living loan or last host.
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_MERGE_HOST_UUID)) {
            LivingEntity merged = DivineWisdomCoreHelper.resolveHostEntity(player, tag.getUUID(TAG_MERGE_HOST_UUID));
            if (merged != null && merged.isAlive()) {
                return merged;
            }
        }
        if (tag.hasUUID(TAG_LOAN_HOST_UUID)) {
            LivingEntity loanHost = DivineWisdomCoreHelper.resolveHostEntity(player, tag.getUUID(TAG_LOAN_HOST_UUID));
            if (loanHost != null && loanHost.isAlive()) {
                return loanHost;
            }
        }
        // ManasLastHostUUID is also written by tryApplyMerge and tryApplySkillLoan below,
        // alongside their own host records.
        if (tag.hasUUID("ManasLastHostUUID")) {
            LivingEntity last = DivineWisdomCoreHelper.resolveHostEntity(player, tag.getUUID("ManasLastHostUUID"));
            if (last != null && last.isAlive()) {
                return last;
            }
        }
        return null;
    }

    /**
     * Used by cycleEnergyOptimizationMode, so the mode can be cycled from a stored host without
     * being in host mode.
     */
    @Nullable
    public static ServerPlayer resolveTrackedHostPlayer(ServerPlayer player) {
        LivingEntity host = resolveTrackedHostEntity(player);
        return host instanceof ServerPlayer serverPlayer ? serverPlayer : null;
    }

    /**
     * A null UUID (no host chosen in a menu) means the active host; otherwise that exact UUID is
     * resolved through resolveHost, whether or not it matches the active host.
     */
    @Nullable
    private static ServerPlayer resolveMenuHostPlayer(ServerPlayer player, @Nullable UUID hostUuid) {
        if (hostUuid == null) {
            return resolveActiveHostPlayer(player);
        }
        return DivineWisdomCoreHelper.resolveHost(player, hostUuid);
    }

    /**
     * Also true while actively hosting, because tracked resolution tries the active host first.
     */
    public static boolean hasStoredHost(ServerPlayer player) {
        return resolveTrackedHostEntity(player) != null;
    }

    /**
     * Returns true at once when already hosting. Otherwise it attaches to the tracked host only if
     * canAttachHost allows, and the result is read back from isHosting after enterHostMode, so an
     * attach that did not take effect returns false.
     */
    public static boolean tryEnterTrackedHostMode(ServerPlayer player) {
        if (DivineWisdomCoreHelper.isHosting(player)) {
            return true;
        }
        LivingEntity host = resolveTrackedHostEntity(player);
        if (host == null || !host.isAlive() || !DivineWisdomCoreHelper.canAttachHost(player, host)) {
            return false;
        }
        DivineWisdomCoreHelper.enterHostMode(player, host);
        return DivineWisdomCoreHelper.isHosting(player);
    }

    /**
     * Prefers the active host and falls back to the tracked one, so the menu can be opened without
     * being in host mode.
     */
    public static void openHostManagementMenu(ServerPlayer player) {
        LivingEntity host = resolveActiveHostEntity(player);
        if (host == null) {
            host = resolveTrackedHostEntity(player);
        }
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            return;
        }

        // host is reassigned above, so Java will not let the lambdas capture it; this effectively
        // final copy is what they close over.
        LivingEntity menuHost = host;
        List<ConceptualHostManagementMenu.SkillEntry> entries = buildSkillEntries(player, menuHost);
        // Study, merge, loan and energy transfer all resolve a ServerPlayer host, so a non-player
        // host gets this flag false.
        boolean hostActionsEnabled = menuHost instanceof ServerPlayer;
        // For a player host the stored mode is checked against what the host supports and
        // rewritten if needed, for example NIHILITY becomes MAGICULE when the host has no nihility
        // bar. A non-player host just shows the stored mode unchanged.
        EnergyOptimizationMode energyMode = menuHost instanceof ServerPlayer hostPlayer
            ? ensureValidEnergyMode(player, hostPlayer)
            : getEnergyOptimizationMode(player);
        // The same ten values go to the server-side menu constructor and to the buffer the client
        // uses to build its copy; both argument lists must keep the same order and content, or the
        // two sides disagree.
        MenuRegistry.openExtendedMenu(
            player,
            new SimpleMenuProvider(
                (id, inventory, menuPlayer) -> new DivineWisdomCoreHostManagementMenu(
                    id,
                    entries,
                    menuHost.getUUID(),
                    menuHost.getDisplayName().getString(),
                    isEnergyOptimizationArmed(player),
                    DivineWisdomCoreHelper.isHosting(player),
                    hostActionsEnabled,
                    energyMode,
                    hostSupportsSpiritrons(menuHost),
                    hostSupportsNihility(menuHost)
                ),
                Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.title")
            ),
            buf -> DivineWisdomCoreHostManagementMenu.writeOpenBuffer(
                buf,
                entries,
                menuHost.getUUID(),
                menuHost.getDisplayName().getString(),
                isEnergyOptimizationArmed(player),
                DivineWisdomCoreHelper.isHosting(player),
                hostActionsEnabled,
                energyMode,
                hostSupportsSpiritrons(menuHost),
                hostSupportsNihility(menuHost)
            )
        );
    }

    /**
     * Converts the host's learned skills into menu rows with study, support, boosted and merged
     * flags plus mastery. For an offline owner clone the owner's linked UUID is used to match the
     * ego-boost host, so a boost recorded against the owner still shows on the clone; a null
     * linked UUID falls back to the host's own UUID.
     */
    public static List<ConceptualHostManagementMenu.SkillEntry> buildSkillEntries(ServerPlayer owner, LivingEntity host) {
        UUID effectiveHostUuid = PlayerManasHelper.isOfflineOwnerCloneFor(host, owner) ? PlayerManasHelper.getLinkedOwnerUuid(owner) : host.getUUID();
        if (effectiveHostUuid == null) {
            effectiveHostUuid = host.getUUID();
        }
        // A skill is shown as boosted only when the owner's ego-boost host equals the effective
        // host; otherwise no row is flagged.
        ResourceLocation boosted = DivineWisdomCoreHelper.getEgoHostUuid(owner) != null
            && effectiveHostUuid.equals(DivineWisdomCoreHelper.getEgoHostUuid(owner))
            ? DivineWisdomCoreHelper.getEgoSkillId(owner)
            : null;
        // The merge flag, unlike the boost flag, compares against the real host UUID, so it
        // appears only when the stored merge host is this entity.
        ResourceLocation merged = getStoredSkillId(owner, TAG_MERGE_SKILL, TAG_MERGE_HOST_UUID, host.getUUID());

        List<ConceptualHostManagementMenu.SkillEntry> entries = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(host).getLearnedSkills()) {
            ResourceLocation skillId = instance.getSkillId();
            ManasSkill skill = instance.getSkill();
            // Rows need an id, a skill and a name, because the entry stores the id string and
            // display name.
            if (skillId == null || skill == null || skill.getName() == null) {
                continue;
            }
            entries.add(new ConceptualHostManagementMenu.SkillEntry(
                skillId.toString(),
                skill.getName().getString(),
                canStudySkill(instance),
                canSupportSkill(instance),
                boosted != null && boosted.equals(skillId),
                merged != null && merged.equals(skillId),
                instance.getMastery(),
                instance.getMaxMastery()
            ));
        }
        // Sorted by display name ignoring case, then by id, so two skills with the same name (say
        // "Fire" and "fire") still get a fixed order.
        entries.sort(Comparator.comparing(ConceptualHostManagementMenu.SkillEntry::displayName, String.CASE_INSENSITIVE_ORDER)
            .thenComparing(ConceptualHostManagementMenu.SkillEntry::skillId));
        return entries;
    }

    /**
     * Order matters: host view is checked first, then a stale merge is cleared before
     * syncMergedSkill runs, so sync never restores the copy of a merge that was just removed; the
     * loan check is independent.
     */
    public static void tickState(ServerPlayer player, ManasSkillInstance instance) {
        validateHostView(player);
        validateMergeState(player);
        syncMergedSkill(player);
        validateLoanState(player);
    }

    /**
     * Uses the active host, since no host UUID is supplied.
     */
    public static boolean tryApplyMerge(ServerPlayer player, ResourceLocation skillId) {
        return tryApplyMerge(player, skillId, null);
    }

    /**
     * Merges one host skill into the owner. The host must be a living player and the skill must
     * pass canSupportSkill before any state changes.
     */
    public static boolean tryApplyMerge(ServerPlayer player, ResourceLocation skillId, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHostPlayer(player, hostUuid);
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canSupportSkill(hostSkill)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.support.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }

        // Drops any previous merge silently first, so each owner keeps one merge record, one host
        // marker and one granted copy at a time.
        clearMergeState(player, false);
        // The marker names this owner on the host's skill; validateMergeState later requires it,
        // and another owner's later merge overwrites it.
        markHostMergeTag(hostSkill, player.getUUID());
        CompoundTag tag = instance.getOrCreateTag();
        tag.putUUID(TAG_MERGE_HOST_UUID, host.getUUID());
        tag.putString(TAG_MERGE_SKILL, skillId.toString());
        tag.putUUID("ManasLastHostUUID", host.getUUID());
        instance.markDirty();
        // Gives the owner a copy of the host skill, tagged with the granted-copy keys so
        // clearMergeState can remove it later.
        HostMergeSkillHelper.ensureMergedSkill(player, hostSkill, host.getUUID(), TAG_GRANTED_MERGE_COPY, TAG_GRANTED_MERGE_HOST_UUID);
        player.sendSystemMessage(Component.translatable(
            "trnightmare.skill.divine_wisdom_core.merge.applied",
            hostSkill.getSkill().getName(),
            host.getDisplayName()
        ).withStyle(ChatFormatting.LIGHT_PURPLE));
        return true;
    }

    /**
     * Uses the active host, since no host UUID is supplied.
     */
    public static boolean applyStudyReward(ServerPlayer player, ResourceLocation skillId, int rewardHalfPoints) {
        return applyStudyReward(player, skillId, rewardHalfPoints, null);
    }

    /**
     * Adds mastery to a host skill. The reward is given in half points, so rewardHalfPoints 3 adds
     * 1.5, and a zero or negative value is reported as empty without touching the skill.
     */
    public static boolean applyStudyReward(ServerPlayer player, ResourceLocation skillId, int rewardHalfPoints, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHostPlayer(player, hostUuid);
        if (host == null || !host.isAlive()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canStudySkill(hostSkill)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.study.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        double reward = Math.max(0.0D, rewardHalfPoints / 2.0D);
        if (reward <= 0.0D) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.study.empty").withStyle(ChatFormatting.GRAY));
            return false;
        }

        // Success is judged by the measured change in mastery, not by the requested reward; if the
        // mastery value did not rise, the call fails and nothing is marked dirty.
        double before = hostSkill.getMastery();
        hostSkill.addMasteryPoint(host, reward);
        double gained = Math.max(0.0D, hostSkill.getMastery() - before);
        if (gained <= 0.0D) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.study.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        hostSkill.markDirty();
        SkillAPI.getSkillsFrom(host).markDirty();
        // The owner's merged copy is re-ensured from the updated host skill, in case the studied
        // skill is the merged one.
        syncMergedSkill(player);
        player.sendSystemMessage(Component.translatable(
            "trnightmare.skill.divine_wisdom_core.study.applied",
            hostSkill.getSkill().getName(),
            formatHalfPoints((int) Math.round(gained * 2.0D)),
            host.getDisplayName()
        ).withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Only flips the armed flag and announces it; channelEnergyOptimization refuses to do anything
     * while it is false.
     */
    public static boolean setEnergyOptimizationArmed(ServerPlayer player, boolean armed) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return false;
        }
        instance.getOrCreateTag().putBoolean(TAG_ENERGY_ARMED, armed);
        instance.markDirty();
        player.sendSystemMessage(Component.translatable(
            armed ? "trnightmare.skill.divine_wisdom_core.energy.armed" : "trnightmare.skill.divine_wisdom_core.energy.disarmed"
        ).withStyle(armed ? ChatFormatting.LIGHT_PURPLE : ChatFormatting.GRAY));
        return true;
    }

    public static boolean isEnergyOptimizationArmed(Player player) {
        ManasSkillInstance instance = getSkillInstance(player);
        return instance != null && instance.getOrCreateTag().getBoolean(TAG_ENERGY_ARMED);
    }

    /**
     * Reads the stored mode without checking it against any host; ensureValidEnergyMode applies
     * that check where a host is known.
     */
    public static EnergyOptimizationMode getEnergyOptimizationMode(Player player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return EnergyOptimizationMode.MAGICULE;
        }
        return EnergyOptimizationMode.fromOrdinal(instance.getOrCreateTag().getInt(TAG_ENERGY_MODE));
    }

    /**
     * Steps to the next mode the tracked host supports, wrapping around. With modes [MAGICULE,
     * AURA, HOLY_POWER] and HOLY_POWER current, index 2 gives (2+1+3)%3 = 0, so MAGICULE. A
     * current mode not in the list gives index -1 and therefore 0. With no tracked player host
     * only MAGICULE and AURA are offered.
     */
    public static EnergyOptimizationMode cycleEnergyOptimizationMode(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return EnergyOptimizationMode.MAGICULE;
        }

        ServerPlayer host = resolveTrackedHostPlayer(player);
        List<EnergyOptimizationMode> modes = availableEnergyModes(host);
        EnergyOptimizationMode current = getEnergyOptimizationMode(player);
        int index = modes.indexOf(current);
        EnergyOptimizationMode next = modes.get((index + 1 + modes.size()) % modes.size());
        instance.getOrCreateTag().putInt(TAG_ENERGY_MODE, next.ordinal());
        instance.markDirty();
        player.sendSystemMessage(Component.translatable(
            "trnightmare.skill.divine_wisdom_core.energy.mode.changed",
            Component.literal(next.statusLabel())
        ).withStyle(ChatFormatting.AQUA));
        return next;
    }

    /**
     * Called with the number of ticks the input has been held. It returns false when unarmed or
     * hostless. On ticks that are not whole seconds it returns true without moving energy, and on
     * each twentieth tick it returns whether a transfer happened.
     */
    public static boolean channelEnergyOptimization(ServerPlayer player, ManasSkillInstance instance, int heldTicks) {
        if (!isEnergyOptimizationArmed(player)) {
            return false;
        }

        ServerPlayer host = resolveActiveHostPlayer(player);
        if (host == null || !host.isAlive()) {
            // The no-host warning is sent only near the start of a hold, not on every tick it
            // stays held.
            if (heldTicks <= 1) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        // Energy is moved once per second of holding.
        if (heldTicks <= 0 || heldTicks % 20 != 0) {
            return true;
        }

        // The mode is revalidated on every transfer, so if the host lost spiritrons or its
        // nihility bar since the menu opened, the stored mode falls back to MAGICULE here.
        EnergyOptimizationMode mode = ensureValidEnergyMode(player, host);
        boolean transferred = switch (mode) {
            case MAGICULE -> transferMagicule(player, host, heldTicks);
            case AURA -> transferAura(player, host, heldTicks);
            case HOLY_POWER -> generateHolyPower(player, host, heldTicks);
            case NIHILITY -> generateNihility(player, host, heldTicks);
        };
        // Transfers happen only on multiples of 20, so this grants 0.5 mastery at ticks 100, 200
        // and so on, and only when that second's transfer succeeded.
        if (transferred && heldTicks % 100 == 0) {
            instance.addMasteryPoint(player, 0.5D);
        }
        return transferred;
    }

    /**
     * Owner skills that pass canLoanSkill for this host, sorted by id text ignoring case; the
     * result feeds the loan menu.
     */
    public static List<ResourceLocation> listLoanableSkills(ServerPlayer owner, ServerPlayer host) {
        List<ResourceLocation> ids = new ArrayList<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            if (!canLoanSkill(instance, host)) {
                continue;
            }
            ResourceLocation skillId = instance.getSkillId();
            if (skillId != null) {
                ids.add(skillId);
            }
        }
        ids.sort(Comparator.comparing(ResourceLocation::toString, String.CASE_INSENSITIVE_ORDER));
        return ids;
    }

    /**
     * Uses the active host, since no host UUID is supplied.
     */
    public static void openSkillLoanMenu(ServerPlayer owner) {
        openSkillLoanMenu(owner, null);
    }

    /**
     * Opens a skill-picking menu for loans. An empty candidate list is reported instead of opening
     * an empty menu.
     */
    public static void openSkillLoanMenu(ServerPlayer owner, @Nullable UUID hostUuid) {
        ServerPlayer host = resolveMenuHostPlayer(owner, hostUuid);
        if (host == null || !host.isAlive()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            return;
        }

        List<ResourceLocation> skills = listLoanableSkills(owner, host);
        if (skills.isEmpty()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.loan.none").withStyle(ChatFormatting.RED));
            return;
        }

        owner.openMenu(
            new SimpleMenuProvider(
                (id, inv, player) -> new DivineWisdomCoreEgoBoostMenu(
                    id,
                    (ManasSkill) IntrinsicSkills.DIVINE_WISDOM_CORE.get(),
                    6,
                    skills,
                    host.getUUID(),
                    1
                ),
                Component.translatable("trnightmare.skill.divine_wisdom_core.loan.title")
            ),
            buf -> {
                // These writes must match, in order and encoding, what the menu reads on the
                // client: registry name, an int 6, the id list, the host UUID and a var-int 1,
                // mirroring the constructor arguments above.
                buf.writeResourceLocation(IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName());
                buf.writeInt(6);
                buf.writeCollection(skills, FriendlyByteBuf::writeResourceLocation);
                buf.writeUUID(host.getUUID());
                buf.writeVarInt(1);
            }
        );
    }

    /**
     * Lends an owner skill to a host player as a separate copy. The host must be alive, the skill
     * must pass canLoanSkill, and the host must not already have it.
     */
    public static boolean tryApplySkillLoan(ServerPlayer owner, ResourceLocation skillId, UUID hostUuid) {
        ServerPlayer host = DivineWisdomCoreHelper.resolveHost(owner, hostUuid);
        if (host == null || !host.isAlive()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.host_management.no_host").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance sourceSkill = SkillAPI.getSkillsFrom(owner).getSkill(skillId).orElse(null);
        if (!canLoanSkill(sourceSkill, host)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.loan.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkill skill = sourceSkill.getSkill();
        if (skill == null || SkillAPI.getSkillsFrom(host).getSkill(skill).isPresent()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.loan.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        // A previous loan is ended first, taking back its copy if the host still carries this
        // owner's mark, so each owner has at most one loan out.
        clearLoanState(owner, false);
        // The host receives a copy stripped of any host-management markers, tagged as loaned by the owner.
        ManasSkillInstance granted = TensuraSkillInstance.fromNBT(sourceSkill.toNBT());
        CompoundTag grantedTag = granted.getOrCreateTag();
        grantedTag.remove("ManasEgoBoostActive");
        grantedTag.remove("ManasEgoBoostedBy");
        grantedTag.remove(TAG_HOST_MERGE_ACTIVE);
        grantedTag.remove(TAG_HOST_MERGED_BY);
        grantedTag.remove(TAG_HOST_LOAN_ACTIVE);
        grantedTag.remove(TAG_HOST_LOANED_BY);
        grantedTag.remove("ConceptualHostBoostActive");
        grantedTag.remove("ConceptualHostBoostedBy");
        grantedTag.remove("ConceptualHostMergeActive");
        grantedTag.remove("ConceptualHostMergedBy");
        grantedTag.putBoolean(TAG_HOST_LOAN_ACTIVE, true);
        grantedTag.putUUID(TAG_HOST_LOANED_BY, owner.getUUID());
        // The copy's remove time is -2, so on the host it fails the -1 checks in canStudySkill,
        // canSupportSkill and canLoanSkill and cannot be studied, merged or loaned onward.
        granted.setRemoveTime(-2);
        if (!SkillHelper.learnSkill(host, granted, -2)) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.loan.invalid").withStyle(ChatFormatting.RED));
            return false;
        }

        ManasSkillInstance instance = getSkillInstance(owner);
        if (instance == null) {
            return false;
        }

        // The owner's records point at the loan so validateLoanState and clearLoanState can find
        // and take back the host's copy.
        CompoundTag tag = instance.getOrCreateTag();
        tag.putString(TAG_LOAN_SKILL, skillId.toString());
        tag.putUUID(TAG_LOAN_HOST_UUID, host.getUUID());
        tag.putUUID("ManasLastHostUUID", host.getUUID());
        instance.markDirty();
        // Closes the loan picker once the loan is in place.
        owner.closeContainer();
        owner.sendSystemMessage(Component.translatable(
            "trnightmare.skill.divine_wisdom_core.loan.applied",
            sourceSkill.getSkill().getName(),
            host.getDisplayName()
        ).withStyle(ChatFormatting.GOLD));
        host.sendSystemMessage(Component.translatable(
            "trnightmare.skill.divine_wisdom_core.loan.received",
            owner.getDisplayName(),
            sourceSkill.getSkill().getName()
        ).withStyle(ChatFormatting.AQUA));
        return true;
    }

    /**
     * Runs when the owner loses this skill: takes back the loan, drops the merge and granted copy,
     * and erases the energy settings, all without chat notices.
     */
    public static void onSkillForgotten(ServerPlayer player) {
        clearMergeState(player, false);
        clearLoanState(player, false);
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.remove(TAG_ENERGY_ARMED);
        tag.remove(TAG_ENERGY_MODE);
        instance.markDirty();
    }

    /**
     * Goes through every player in every loaded level. Each call lowers by 1 every positive
     * cooldown, in each mode, of skills whose tag carries the host-merge marker; unmarked skills
     * are untouched.
     */
    public static void tickAllMergedCooldowns(MinecraftServer server) {
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerPlayer player : level.players()) {
                for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
                    CompoundTag tag = instance.getOrCreateTag();
                    if (!tag.getBoolean(TAG_HOST_MERGE_ACTIVE)) {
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
     * Studyable only when the skill is not scheduled for removal (-1) and mastery is in [0, max);
     * with a max of 100, mastery 100 is rejected as already complete.
     */
    private static boolean canStudySkill(@Nullable ManasSkillInstance instance) {
        return instance != null
            && instance.getSkill() != null
            && instance.getSkillId() != null
            && instance.getRemoveTime() == -1
            && instance.getMastery() >= 0.0D
            && instance.getMastery() < instance.getMaxMastery();
    }

    /**
     * Merging has no mastery limit; it needs a normal remove time of -1 and a skill that
     * isEgoBoostCandidate accepts.
     */
    private static boolean canSupportSkill(@Nullable ManasSkillInstance instance) {
        return instance != null
            && instance.getSkill() != null
            && instance.getSkillId() != null
            && instance.getRemoveTime() == -1
            && DivineWisdomCoreHelper.isEgoBoostCandidate(instance.getSkill());
    }

    /**
     * Rejects temporary skills, sub-instances, skills scheduled for removal, negative mastery,
     * intrinsic skills, this skill family's own core skills, blocked transfer skills, and anything
     * the host already has.
     */
    private static boolean canLoanSkill(@Nullable ManasSkillInstance instance, ServerPlayer host) {
        if (instance == null
            || instance.getSkill() == null
            || instance.getSkillId() == null
            || instance.isTemporarySkill()
            || instance.isSubInstance()
            || instance.getRemoveTime() != -1
            || instance.getMastery() < 0.0D) {
            return false;
        }
        if (instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.INTRINSIC) {
            return false;
        }

        ResourceLocation skillId = instance.getSkillId();
        if (skillId.equals(IntrinsicSkills.DIVINE_WISDOM_CORE.get().getRegistryName())
            || skillId.equals(IntrinsicSkills.CONCEPTUAL_EXISTENCE.get().getRegistryName())
            || skillId.equals(ExtraSkills.MANAS_HOST.get().getRegistryName())
            || FoodChainHelper.isBlockedTransferSkill(skillId)) {
            return false;
        }
        return SkillAPI.getSkillsFrom(host).getSkill(instance.getSkill()).isEmpty();
    }

    /**
     * While a host UUID is set, the player must stay in spectator; leaving spectator, or the host
     * being unresolvable or dead, ends host mode.
     */
    private static void validateHostView(ServerPlayer player) {
        UUID hostUuid = DivineWisdomCoreHelper.getHostUuid(player);
        if (hostUuid == null) {
            return;
        }
        if (!player.isSpectator()) {
            DivineWisdomCoreHelper.exitHostMode(player);
            return;
        }
        LivingEntity host = DivineWisdomCoreHelper.resolveHostEntity(player, hostUuid);
        if (host == null || !host.isAlive()) {
            DivineWisdomCoreHelper.exitHostMode(player);
        }
    }

    /**
     * An unparsable id or a dead host clears the merge silently, while a host that cannot be
     * resolved keeps the record until it returns. A host skill that no longer supports merging,
     * or that lacks this player's merge mark, clears the merge with a notice.
     */
    private static void validateMergeState(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_MERGE_SKILL) || !tag.hasUUID(TAG_MERGE_HOST_UUID)) {
            return;
        }

        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_MERGE_SKILL));
        ServerPlayer host = DivineWisdomCoreHelper.resolveHost(player, tag.getUUID(TAG_MERGE_HOST_UUID));
        // An unresolved host returns here whenever the id parsed, so the null host can only reach
        // the next check when skillId is null, where the short-circuit avoids calling isAlive on
        // it.
        if (skillId != null && host == null) {
            return;
        }
        if (skillId == null || !host.isAlive()) {
            clearMergeState(player, false);
            return;
        }

        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        // All four conditions must hold: the host skill still supports merging, is marked active,
        // and names this player as merger. If another owner merged the same skill later, the
        // marker names them and this merge is cleared.
        if (!canSupportSkill(hostSkill)
            || !hostSkill.getOrCreateTag().getBoolean(TAG_HOST_MERGE_ACTIVE)
            || !hostSkill.getOrCreateTag().hasUUID(TAG_HOST_MERGED_BY)
            || !hostSkill.getOrCreateTag().getUUID(TAG_HOST_MERGED_BY).equals(player.getUUID())) {
            clearMergeState(player, true);
        }
    }

    /**
     * This follows the same split as for merges: a dead host clears silently, an unresolved host
     * keeps the record until it returns, while a host skill that is absent or no longer carries
     * this player's loan mark clears with a notice.
     */
    private static void validateLoanState(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_LOAN_SKILL) || !tag.hasUUID(TAG_LOAN_HOST_UUID)) {
            return;
        }

        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_LOAN_SKILL));
        ServerPlayer host = DivineWisdomCoreHelper.resolveHost(player, tag.getUUID(TAG_LOAN_HOST_UUID));
        // As in validateMergeState, a null host only gets past here with a null skillId, which the
        // short-circuit below handles before isAlive.
        if (skillId != null && host == null) {
            return;
        }
        if (skillId == null || !host.isAlive()) {
            clearLoanState(player, false);
            return;
        }

        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        // Unlike merges, no canSupportSkill check is made; the loaned copy only has to exist and
        // still carry this player's loan marker.
        if (hostSkill == null
            || !hostSkill.getOrCreateTag().getBoolean(TAG_HOST_LOAN_ACTIVE)
            || !hostSkill.getOrCreateTag().hasUUID(TAG_HOST_LOANED_BY)
            || !hostSkill.getOrCreateTag().getUUID(TAG_HOST_LOANED_BY).equals(player.getUUID())) {
            clearLoanState(player, true);
        }
    }

    /**
     * Removes the host marker only when the host can be resolved and the marker names this player.
     * The owner's granted copy and merge records are removed in every case, even when the id or
     * host UUID is missing.
     */
    private static void clearMergeState(ServerPlayer player, boolean notify) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_MERGE_SKILL));
        UUID hostUuid = tag.hasUUID(TAG_MERGE_HOST_UUID) ? tag.getUUID(TAG_MERGE_HOST_UUID) : null;
        if (skillId != null && hostUuid != null) {
            ServerPlayer host = DivineWisdomCoreHelper.resolveHost(player, hostUuid);
            if (host != null) {
                clearHostMergeTag(SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null), player.getUUID());
            }
        }
        HostMergeSkillHelper.forgetMergedSkill(player, skillId, hostUuid, TAG_GRANTED_MERGE_COPY, TAG_GRANTED_MERGE_HOST_UUID);
        tag.remove(TAG_MERGE_SKILL);
        tag.remove(TAG_MERGE_HOST_UUID);
        instance.markDirty();
        if (notify) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.merge.cleared").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * The owner's loan records are removed even when the host cannot be resolved; the host's copy
     * is taken back only when the host is found and the copy is marked as this player's loan.
     */
    private static void clearLoanState(ServerPlayer player, boolean notify) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_LOAN_SKILL));
        UUID hostUuid = tag.hasUUID(TAG_LOAN_HOST_UUID) ? tag.getUUID(TAG_LOAN_HOST_UUID) : null;
        if (skillId != null && hostUuid != null) {
            ServerPlayer host = DivineWisdomCoreHelper.resolveHost(player, hostUuid);
            if (host != null) {
                SkillAPI.getSkillsFrom(host).getSkill(skillId).ifPresent(hostSkill -> {
                    CompoundTag hostTag = hostSkill.getOrCreateTag();
                    // Only take back the copy this player loaned out.
                    if (hostTag.getBoolean(TAG_HOST_LOAN_ACTIVE)
                        && hostTag.hasUUID(TAG_HOST_LOANED_BY)
                        && hostTag.getUUID(TAG_HOST_LOANED_BY).equals(player.getUUID())) {
                        SkillAPI.getSkillsFrom(host).forgetSkill(hostSkill.getSkill());
                    }
                });
            }
        }
        tag.remove(TAG_LOAN_SKILL);
        tag.remove(TAG_LOAN_HOST_UUID);
        instance.markDirty();
        if (notify) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.loan.cleared").withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Overwrites any earlier merged-by UUID, so the most recent merger owns the marker.
     */
    private static void markHostMergeTag(@Nullable ManasSkillInstance instance, UUID ownerUuid) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        tag.putBoolean(TAG_HOST_MERGE_ACTIVE, true);
        tag.putUUID(TAG_HOST_MERGED_BY, ownerUuid);
        instance.markDirty();
    }

    /**
     * Leaves the marker alone when it names a different owner, so clearing one owner's merge
     * cannot undo another owner's newer merge on the same skill.
     */
    private static void clearHostMergeTag(@Nullable ManasSkillInstance instance, UUID ownerUuid) {
        if (instance == null) {
            return;
        }
        CompoundTag tag = instance.getOrCreateTag();
        if (tag.hasUUID(TAG_HOST_MERGED_BY) && tag.getUUID(TAG_HOST_MERGED_BY).equals(ownerUuid)) {
            tag.remove(TAG_HOST_MERGE_ACTIVE);
            tag.remove(TAG_HOST_MERGED_BY);
            instance.markDirty();
        }
    }

    /**
     * Re-ensures the owner's merged copy from the live host skill. Every failure here returns
     * silently, because validateMergeState decides when a merge is cleared.
     */
    private static void syncMergedSkill(ServerPlayer player) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(TAG_MERGE_SKILL) || !tag.hasUUID(TAG_MERGE_HOST_UUID)) {
            return;
        }

        ResourceLocation skillId = ResourceLocation.tryParse(tag.getString(TAG_MERGE_SKILL));
        ServerPlayer host = DivineWisdomCoreHelper.resolveHost(player, tag.getUUID(TAG_MERGE_HOST_UUID));
        if (skillId == null || host == null || !host.isAlive()) {
            return;
        }

        ManasSkillInstance hostSkill = SkillAPI.getSkillsFrom(host).getSkill(skillId).orElse(null);
        if (!canSupportSkill(hostSkill)) {
            return;
        }
        HostMergeSkillHelper.ensureMergedSkill(player, hostSkill, host.getUUID(), TAG_GRANTED_MERGE_COPY, TAG_GRANTED_MERGE_HOST_UUID);
    }

    /**
     * Returns the stored id only when the key exists and, if requiredHost is given, the stored
     * host UUID equals it; a null requiredHost skips the host check. An unparsable id also gives
     * null.
     */
    @Nullable
    private static ResourceLocation getStoredSkillId(Player player, String skillKey, String hostKey, @Nullable UUID requiredHost) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return null;
        }

        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.contains(skillKey)) {
            return null;
        }
        if (requiredHost != null && (!tag.hasUUID(hostKey) || !requiredHost.equals(tag.getUUID(hostKey)))) {
            return null;
        }
        return ResourceLocation.tryParse(tag.getString(skillKey));
    }

    /**
     * Returns the stored mode when the host supports it, otherwise persists the first available
     * mode. That is always MAGICULE, since availableEnergyModes adds it first.
     */
    private static EnergyOptimizationMode ensureValidEnergyMode(ServerPlayer player, @Nullable ServerPlayer host) {
        ManasSkillInstance instance = getSkillInstance(player);
        if (instance == null) {
            return EnergyOptimizationMode.MAGICULE;
        }

        List<EnergyOptimizationMode> modes = availableEnergyModes(host);
        EnergyOptimizationMode current = getEnergyOptimizationMode(player);
        if (modes.contains(current)) {
            return current;
        }

        EnergyOptimizationMode fallback = modes.get(0);
        instance.getOrCreateTag().putInt(TAG_ENERGY_MODE, fallback.ordinal());
        instance.markDirty();
        return fallback;
    }

    /**
     * MAGICULE and AURA are always offered; HOLY_POWER and NIHILITY are added only for a player
     * host with spiritron or nihility support. A null host gives just the first two.
     */
    private static List<EnergyOptimizationMode> availableEnergyModes(@Nullable ServerPlayer host) {
        List<EnergyOptimizationMode> modes = new ArrayList<>();
        modes.add(EnergyOptimizationMode.MAGICULE);
        modes.add(EnergyOptimizationMode.AURA);
        if (host != null && hostSupportsSpiritrons(host)) {
            modes.add(EnergyOptimizationMode.HOLY_POWER);
        }
        if (host != null && hostSupportsNihility(host)) {
            modes.add(EnergyOptimizationMode.NIHILITY);
        }
        return modes;
    }

    /**
     * Moves min(owner's magicule, host's missing magicule, per-second cap). For example a cap of
     * 500, a host missing 300 and an owner holding 2000 moves 300. The host is credited only after
     * the drain succeeds, and its total is clamped to its maximum.
     */
    private static boolean transferMagicule(ServerPlayer player, ServerPlayer host, int heldTicks) {
        IExistence target = TensuraStorages.getExistenceFrom(host);
        if (target == null) {
            return false;
        }

        double hostMax = EnergyHelper.getMaxMagicule(host);
        double missing = Math.max(0.0D, hostMax - target.getMagicule());
        if (missing <= 0.0D) {
            // heldTicks <= 20 limits the full and empty notices to the first transfer second of a
            // hold.
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.energy.full",
                    host.getDisplayName()
                ).withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        double sourceCurrent = TensuraStorages.getExistenceFrom(player).getMagicule();
        if (sourceCurrent <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.energy.empty").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        double transfer = Math.min(sourceCurrent, Math.min(missing, maxMagiculeTransferPerSecond(player)));
        if (transfer <= 0.0D || !EnergyHelper.drainEnergy(player, null, transfer, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return false;
        }
        target.setMagicule(Math.min(hostMax, target.getMagicule() + transfer));
        target.markDirty();
        return true;
    }

    /**
     * Same shape as the magicule transfer, but the owner's aura is read through
     * LegacySkillHelper.getAP and the host is credited through gainAP rather than its existence
     * record.
     */
    private static boolean transferAura(ServerPlayer player, ServerPlayer host, int heldTicks) {
        IExistence target = TensuraStorages.getExistenceFrom(host);
        if (target == null) {
            return false;
        }

        double hostMax = EnergyHelper.getMaxAura(host);
        double missing = Math.max(0.0D, hostMax - target.getAura());
        if (missing <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.energy.full",
                    host.getDisplayName()
                ).withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        double current = LegacySkillHelper.getAP(player, false);
        if (current <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.energy.ap_empty").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        double transfer = Math.min(current, Math.min(missing, maxAuraTransferPerSecond(player)));
        if (transfer <= 0.0D || !EnergyHelper.drainEnergy(player, null, transfer, false, EnergyHelper.DrainType.AURA, EnergyHelper.GainType.NONE)) {
            return false;
        }
        LegacySkillHelper.gainAP(host, transfer, false);
        return true;
    }

    /**
     * Converts the owner's magicule into host spiritrons one for one. The amount is min(missing,
     * configured rate, owner magicule), floored to a whole number: missing 2.7 with rate 5 and
     * plenty of magicule gives 2, and an owner holding 0.6 gives 0, which fails.
     */
    private static boolean generateHolyPower(ServerPlayer player, ServerPlayer host, int heldTicks) {
        if (!hostSupportsSpiritrons(host)) {
            return false;
        }

        double missing = Math.max(0.0D, SpiritronHelper.maxSpiritrons(host) - SpiritronHelper.currentSpiritrons(host));
        if (missing <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.energy.holy_full",
                    host.getDisplayName()
                ).withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        double sourceCurrent = TensuraStorages.getExistenceFrom(player).getMagicule();
        if (sourceCurrent <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.energy.empty").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        int generated = (int) Math.floor(Math.min(Math.min(missing, cfg().energyOptimizationSpiritronsPerSecond), sourceCurrent));
        if (generated <= 0 || !EnergyHelper.drainEnergy(player, null, generated, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return false;
        }

        SpiritronHelper.increaseCurrent(host, generated);
        return true;
    }

    /**
     * Converts the owner's magicule into host nihility one for one, using min(missing, configured
     * rate, owner magicule) without rounding.
     */
    private static boolean generateNihility(ServerPlayer player, ServerPlayer host, int heldTicks) {
        if (!hostSupportsNihility(host)) {
            return false;
        }

        double missing = Math.max(0.0D, NihilityHelper.max(host) - NihilityHelper.get(host));
        if (missing <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable(
                    "trnightmare.skill.divine_wisdom_core.energy.nihility_full",
                    host.getDisplayName()
                ).withStyle(ChatFormatting.GRAY));
            }
            return false;
        }

        double sourceCurrent = TensuraStorages.getExistenceFrom(player).getMagicule();
        if (sourceCurrent <= 0.0D) {
            if (heldTicks <= 20) {
                player.sendSystemMessage(Component.translatable("trnightmare.skill.divine_wisdom_core.energy.empty").withStyle(ChatFormatting.RED));
            }
            return false;
        }

        double generated = Math.min(Math.min(missing, cfg().energyOptimizationNihilityPerSecond), sourceCurrent);
        if (generated <= 0.0D || !EnergyHelper.drainEnergy(player, null, generated, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE)) {
            return false;
        }

        NihilityHelper.add(host, generated);
        return true;
    }

    /**
     * The per-second cap is the larger of a fixed minimum and a share of the owner's own maximum.
     * With a percent of 0.05 and a minimum of 100, a maximum of 10000 gives 500, while a maximum
     * of 1000 gives 100.
     */
    private static double maxMagiculeTransferPerSecond(ServerPlayer player) {
        return Math.max(cfg().energyOptimizationMinimumMagiculePerSecond, EnergyHelper.getMaxMagicule(player) * cfg().energyOptimizationMagiculePercentPerSecond);
    }

    /**
     * Same rule as the magicule cap, using the owner's maximum aura and the aura settings.
     */
    private static double maxAuraTransferPerSecond(ServerPlayer player) {
        return Math.max(cfg().energyOptimizationMinimumAuraPerSecond, EnergyHelper.getMaxAura(player) * cfg().energyOptimizationAuraPercentPerSecond);
    }

    /**
     * Needs both the spiritron flag and a positive maximum, so an entity with a zero-capacity pool
     * does not get the HOLY_POWER mode.
     */
    private static boolean hostSupportsSpiritrons(LivingEntity host) {
        return SpiritronHelper.hasSpiritrons(host) && SpiritronHelper.maxSpiritrons(host) > 0.0D;
    }

    private static boolean hostSupportsNihility(LivingEntity host) {
        return NihilityHelper.hasNihilityBar(host);
    }

    /**
     * Even counts print as whole numbers (4 gives "2"); odd counts print one decimal (5 gives
     * "2.5"), using Locale.ROOT so the separator is always a dot.
     */
    private static String formatHalfPoints(int halfPoints) {
        if ((halfPoints & 1) == 0) {
            return Integer.toString(halfPoints / 2);
        }
        return String.format(Locale.ROOT, "%.1f", halfPoints / 2.0D);
    }
}
