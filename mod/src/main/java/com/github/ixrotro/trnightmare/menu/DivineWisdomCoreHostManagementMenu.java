/*
 * Extends ConceptualHostManagementMenu with Divine Wisdom Core behaviour. It adds two button
 * actions of its own, open skill loan and cycle energy mode, and overrides the boost, merge,
 * optimize and study-reward handlers so they call the Divine Wisdom Core helpers. Each button id
 * is an action base plus a payload. clickMenuButton handles the two highest bases itself and
 * passes lower ids to the parent. The overridden handlers receive the full id and subtract their
 * own base. The open buffer is the parent's layout followed by the energy mode ordinal and two
 * host-support flags.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHelper;
import com.github.ixrotro.trnightmare.ability.skill.intrinsic.DivineWisdomCoreHostManagementHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class DivineWisdomCoreHostManagementMenu extends ConceptualHostManagementMenu {
    // Button ids are an action base plus a payload
    private static final int ACTION_LOAN = 0x50000000;
    /**
     * The two bases are checked highest first. Any id from 0x60000000 up cycles the energy mode,
     * whatever its low bits, and 0x50000000 to 0x5FFFFFFF opens the loan menu.
     */
    private static final int ACTION_ENERGY_MODE = 0x60000000;

    /**
     * Snapshot sent when the menu opened. Cycling the mode does not change this field.
     */
    private final DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode energyMode;
    private final boolean hostSupportsSpiritrons;
    private final boolean hostSupportsNihility;

    public DivineWisdomCoreHostManagementMenu(int syncId, List<SkillEntry> entries, UUID hostUuid, String hostName,
                                               boolean energyArmed, boolean hostModeActive,
                                               boolean hostActionsEnabled,
                                               DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode energyMode,
                                               boolean hostSupportsSpiritrons,
                                               boolean hostSupportsNihility) {
        super(NightmareMenuTypes.DIVINE_WISDOM_CORE_HOST_MANAGEMENT.get(), syncId, entries, hostUuid,
            hostName, energyArmed, hostModeActive, hostActionsEnabled);
        this.energyMode = energyMode;
        this.hostSupportsSpiritrons = hostSupportsSpiritrons;
        this.hostSupportsNihility = hostSupportsNihility;
    }

    public DivineWisdomCoreHostManagementMenu(int syncId, Inventory inv, FriendlyByteBuf buf) {
        super(NightmareMenuTypes.DIVINE_WISDOM_CORE_HOST_MANAGEMENT.get(), syncId, buf);
        // Read after the parent's fields, in the order writeOpenBuffer appends them.
        this.energyMode = DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode.fromOrdinal(buf.readVarInt());
        this.hostSupportsSpiritrons = buf.readBoolean();
        this.hostSupportsNihility = buf.readBoolean();
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, List<SkillEntry> entries, UUID hostUuid, String hostName,
                                        boolean energyArmed, boolean hostModeActive,
                                        boolean hostActionsEnabled,
                                        DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode energyMode,
                                        boolean hostSupportsSpiritrons, boolean hostSupportsNihility) {
        ConceptualHostManagementMenu.writeOpenBuffer(buf, entries, hostUuid, hostName, energyArmed,
            hostModeActive, hostActionsEnabled);
        // Sends the enum ordinal, so both sides must declare EnergyOptimizationMode constants in
        // the same order for fromOrdinal to map back correctly.
        buf.writeVarInt(energyMode.ordinal());
        buf.writeBoolean(hostSupportsSpiritrons);
        buf.writeBoolean(hostSupportsNihility);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Because of the descending order, 0x60000001 reaches the energy handler and not the loan
        // handler. Anything below 0x50000000 is left to the parent's dispatch.
        if (id >= ACTION_ENERGY_MODE) {
            return handleEnergyModeCycle(player);
        }
        if (id >= ACTION_LOAN) {
            return handleLoanMenuOpen(player);
        }
        return super.clickMenuButton(player, id);
    }

    @Override
    protected boolean handleBoost(Player player, int id) {
        // Strips the boost base, so id 0x10000003 becomes index 3. An index with no skill rejects
        // the click before the host check.
        int index = id - 0x10000000;
        ResourceLocation skillId = skillIdFromIndex(index);
        if (skillId == null) {
            return false;
        }
        // On the client the method returns true once both checks pass; on the server the helper's
        // result decides.
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return DivineWisdomCoreHelper.tryApplyEgoBoost(serverPlayer, skillId, this.getHostUuid());
        }
        return true;
    }

    @Override
    protected boolean handleMerge(Player player, int id) {
        // Same decoding as boost with base 0x20000000: id 0x20000002 merges the skill at index 2.
        int index = id - 0x20000000;
        ResourceLocation skillId = skillIdFromIndex(index);
        if (skillId == null) {
            return false;
        }
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return DivineWisdomCoreHostManagementHelper.tryApplyMerge(serverPlayer, skillId, this.getHostUuid());
        }
        return true;
    }

    @Override
    protected boolean handleOptimize(Player player, int id) {
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            // Any nonzero payload arms optimization: 0x30000001 passes true and 0x30000000 passes
            // false.
            return DivineWisdomCoreHostManagementHelper.setEnergyOptimizationArmed(serverPlayer,
                (id - 0x30000000) != 0);
        }
        return true;
    }

    @Override
    protected boolean handleStudyReward(Player player, int id) {
        // Payload: skill index in the upper bits, reward value in the low 12 bits
        int payload = id - 0x40000000;
        // Worked example: id 0x40003005 gives payload 0x3005, index 3 and reward value 5. The
        // reward value therefore ranges from 0 to 4095, and the unsigned shift keeps the index
        // non-negative.
        int index = payload >>> 12;
        int tier = payload & 0xFFF;
        ResourceLocation skillId = skillIdFromIndex(index);
        if (skillId == null) {
            return false;
        }
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            return DivineWisdomCoreHostManagementHelper.applyStudyReward(serverPlayer, skillId, tier, this.getHostUuid());
        }
        return true;
    }

    /**
     * On the server this asks the helper to open the loan menu for the same host. Both sides
     * return true once host actions are allowed.
     */
    private boolean handleLoanMenuOpen(Player player) {
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            DivineWisdomCoreHostManagementHelper.openSkillLoanMenu(serverPlayer, this.getHostUuid());
            return true;
        }
        return true;
    }

    /**
     * The helper changes the mode on the server only. The energyMode field keeps the value sent at
     * open time.
     */
    private boolean handleEnergyModeCycle(Player player) {
        if (!this.supportsHostActions()) {
            return false;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            DivineWisdomCoreHostManagementHelper.cycleEnergyOptimizationMode(serverPlayer);
            return true;
        }
        return true;
    }

    /**
     * Returns the bare base with a zero payload; the loan and energy handlers never read the
     * payload.
     */
    public static int encodeOpenLoanMenuAction() {
        return ACTION_LOAN;
    }

    public static int encodeEnergyModeCycleAction() {
        return ACTION_ENERGY_MODE;
    }

    public DivineWisdomCoreHostManagementHelper.EnergyOptimizationMode getEnergyMode() {
        return energyMode;
    }

    public boolean hostSupportsSpiritrons() {
        return hostSupportsSpiritrons;
    }

    public boolean hostSupportsNihility() {
        return hostSupportsNihility;
    }
}
