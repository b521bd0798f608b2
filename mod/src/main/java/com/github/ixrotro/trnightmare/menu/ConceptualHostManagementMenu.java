/*
 * Menu for managing a conceptual host. It carries a snapshot of per-skill entries and host flags,
 * which writeOpenBuffer serializes and the buffer constructors read back in the same order. The
 * screen encodes each click as an int whose tag selects boost, merge, optimize toggle or study
 * reward. clickMenuButton routes that int to a handler, which checks the entry index and the
 * host-actions flag before calling ConceptualExistenceHelper on the server. The protected
 * constructors taking a MenuType let a subclass reuse the same data and action handling under
 * another menu type.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.ConceptualExistenceHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class ConceptualHostManagementMenu extends AbstractContainerMenu {
    /**
     * Tags are fixed multiples of 0x10000000. The low bits hold an entry index or, for study
     * rewards, an index in bits 12 to 23 and a 12-bit value in bits 0 to 11.
     */
    protected static final int ACTION_BOOST = 0x10000000;
    protected static final int ACTION_MERGE = 0x20000000;
    protected static final int ACTION_OPTIMIZE = 0x30000000;
    protected static final int ACTION_STUDY_REWARD = 0x40000000;
    protected static final int ACTION_VALUE_MASK = 0xFFF;
    protected static final int ACTION_SECONDARY_SHIFT = 12;

    /**
     * Immutable copy of the list passed in; action indices refer to positions in it.
     */
    private final List<SkillEntry> entries;
    private final UUID hostUuid;
    private final String hostName;
    private final boolean optimizeSelected;
    private final boolean hostModeActive;
    /**
     * When false, every action handler returns false before reaching the helper, on the client and
     * the server alike.
     */
    private final boolean hostActionsEnabled;

    public ConceptualHostManagementMenu(
            int containerId,
            List<SkillEntry> entries,
            UUID hostUuid,
            String hostName,
            boolean optimizeSelected,
            boolean hostModeActive,
            boolean hostActionsEnabled
    ) {
        this(
                NightmareMenuTypes.CONCEPTUAL_HOST_MANAGEMENT.get(),
                containerId,
                entries,
                hostUuid,
                hostName,
                optimizeSelected,
                hostModeActive,
                hostActionsEnabled
        );
    }

    protected ConceptualHostManagementMenu(
            MenuType<?> menuType,
            int containerId,
            List<SkillEntry> entries,
            UUID hostUuid,
            String hostName,
            boolean optimizeSelected,
            boolean hostModeActive,
            boolean hostActionsEnabled
    ) {
        super(menuType, containerId);
        this.entries = List.copyOf(entries);
        this.hostUuid = hostUuid;
        this.hostName = hostName;
        this.optimizeSelected = optimizeSelected;
        this.hostModeActive = hostModeActive;
        this.hostActionsEnabled = hostActionsEnabled;
    }

    public ConceptualHostManagementMenu(
            int containerId,
            Inventory inventory,
            FriendlyByteBuf buffer
    ) {
        // Java evaluates arguments left to right, so the reads follow writeOpenBuffer: entry
        // count, then that many entries, the UUID, the name capped at 96 characters, and the three
        // flags.
        this(NightmareMenuTypes.CONCEPTUAL_HOST_MANAGEMENT.get(),
                containerId,
                readEntries(buffer, buffer.readVarInt()),
                buffer.readUUID(),
                buffer.readUtf(96),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    protected ConceptualHostManagementMenu(MenuType<?> menuType, int containerId, FriendlyByteBuf buffer) {
        // Same read sequence as the public buffer constructor, for subclasses that supply their
        // own menu type.
        this(menuType,
                containerId,
                readEntries(buffer, buffer.readVarInt()),
                buffer.readUUID(),
                buffer.readUtf(96),
                buffer.readBoolean(),
                buffer.readBoolean(),
                buffer.readBoolean());
    }

    public static void writeOpenBuffer(
            net.minecraft.network.FriendlyByteBuf buffer,
            List<SkillEntry> entries,
            UUID hostUuid,
            String hostName,
            boolean optimizeSelected,
            boolean hostModeActive,
            boolean hostActionsEnabled
    ) {
        // Write order must mirror the buffer constructors: count, entries, UUID, name, then
        // optimizeSelected, hostModeActive and hostActionsEnabled.
        buffer.writeVarInt(entries.size());
        for (SkillEntry entry : entries) {
            entry.write(buffer);
        }
        buffer.writeUUID(hostUuid);
        buffer.writeUtf(hostName, 96);
        buffer.writeBoolean(optimizeSelected);
        buffer.writeBoolean(hostModeActive);
        buffer.writeBoolean(hostActionsEnabled);
    }

    protected static List<SkillEntry> readEntries(net.minecraft.network.FriendlyByteBuf buffer, int size) {
        // Reads entries one after another; the size comes from the preceding VarInt, and a size of
        // zero gives an empty list.
        return IntStream.range(0, size)
                .mapToObj(index -> SkillEntry.read(buffer))
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Tags are checked from the highest down because each test is only a lower bound:
        // 0x30000001 fails the study-reward test and is then caught as optimize. Ids below
        // ACTION_BOOST, including negative ones, return false.
        if (id >= ACTION_STUDY_REWARD) {
            return handleStudyReward(player, id);
        }
        if (id >= ACTION_OPTIMIZE) {
            return handleOptimize(player, id);
        }
        if (id >= ACTION_MERGE) {
            return handleMerge(player, id);
        }
        if (id >= ACTION_BOOST) {
            return handleBoost(player, id);
        }
        return false;
    }

    protected boolean handleBoost(Player player, int id) {
        // The offset from the tag is the entry index, so 0x10000002 boosts entry 2. On the client
        // a valid click returns true with no effect; on the server the result comes from the
        // helper.
        ResourceLocation skillId = skillIdFromIndex(id - ACTION_BOOST);
        if (skillId == null) {
            return false;
        }
        if (!this.hostActionsEnabled) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return ConceptualExistenceHelper.tryApplyBoost(serverPlayer, skillId, getHostUuid());
        }
        return true;
    }

    protected boolean handleMerge(Player player, int id) {
        ResourceLocation skillId = skillIdFromIndex(id - ACTION_MERGE);
        if (skillId == null) {
            return false;
        }
        if (!this.hostActionsEnabled) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return ConceptualExistenceHelper.tryApplyMerge(serverPlayer, skillId, getHostUuid());
        }
        return true;
    }

    protected boolean handleOptimize(Player player, int id) {
        if (!this.hostActionsEnabled) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Any nonzero offset means selected, so 0x30000001 turns optimization on and
            // 0x30000000 turns it off; no entry index is involved.
            return ConceptualExistenceHelper.setOptimizeEnergySelected(serverPlayer, (id - ACTION_OPTIMIZE) != 0);
        }
        return true;
    }

    protected boolean handleStudyReward(Player player, int id) {
        // Reverses encodeStudyRewardAction: 0x40003004 gives reward 0x3004, index 3 and
        // pointHalves 4.
        int reward = id - ACTION_STUDY_REWARD;
        int index = reward >>> ACTION_SECONDARY_SHIFT;
        int pointHalves = reward & ACTION_VALUE_MASK;
        ResourceLocation skillId = skillIdFromIndex(index);
        if (skillId == null) {
            return false;
        }
        if (!this.hostActionsEnabled) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return ConceptualExistenceHelper.applyStudyReward(serverPlayer, skillId, pointHalves, getHostUuid());
        }
        return true;
    }

    protected ResourceLocation skillIdFromIndex(int index) {
        // Returns null for an out-of-range index or for an id string that does not parse as a
        // resource location, and every caller treats null as a failed click.
        if (index < 0 || index >= this.entries.size()) {
            return null;
        }
        return ResourceLocation.tryParse(this.entries.get(index).skillId());
    }

    public static int encodeBoostAction(int index) {
        // The index is not masked, so it must stay below 0x10000000 to leave the tag intact.
        return ACTION_BOOST | index;
    }

    public static int encodeMergeAction(int index) {
        return ACTION_MERGE | index;
    }

    public static int encodeOptimizeToggleAction(boolean selected) {
        return ACTION_OPTIMIZE | (selected ? 1 : 0);
    }

    public static int encodeStudyRewardAction(int index, int pointHalves) {
        // Both parts are cut to 12 bits, so index and pointHalves each range from 0 to 4095; index
        // 3 with 4 half-points encodes to 0x40003004.
        return ACTION_STUDY_REWARD | ((index & ACTION_VALUE_MASK) << ACTION_SECONDARY_SHIFT) | (pointHalves & ACTION_VALUE_MASK);
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    public List<SkillEntry> getEntries() {
        return this.entries;
    }

    public UUID getHostUuid() {
        return this.hostUuid;
    }

    public String getHostName() {
        return this.hostName;
    }

    public boolean isOptimizeSelected() {
        return this.optimizeSelected;
    }

    public boolean isHostModeActive() {
        return this.hostModeActive;
    }

    public boolean supportsHostActions() {
        return this.hostActionsEnabled;
    }

    /**
     * Display snapshot of one skill. skillId stays a string and is parsed only when an action
     * needs it.
     */
    public record SkillEntry(
            String skillId,
            String displayName,
            boolean studyEligible,
            boolean supportEligible,
            boolean boosted,
            boolean merged,
            double mastery,
            double maxMastery
    ) {
        public void write(net.minecraft.network.FriendlyByteBuf buffer) {
            // Strings are capped at 256 characters, and read must consume the fields in this same
            // order.
            buffer.writeUtf(this.skillId, 256);
            buffer.writeUtf(this.displayName, 256);
            buffer.writeBoolean(this.studyEligible);
            buffer.writeBoolean(this.supportEligible);
            buffer.writeBoolean(this.boosted);
            buffer.writeBoolean(this.merged);
            buffer.writeDouble(this.mastery);
            buffer.writeDouble(this.maxMastery);
        }

        public static SkillEntry read(net.minecraft.network.FriendlyByteBuf buffer) {
            return new SkillEntry(
                    buffer.readUtf(256),
                    buffer.readUtf(256),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readBoolean(),
                    buffer.readDouble(),
                    buffer.readDouble()
            );
        }
    }
}
