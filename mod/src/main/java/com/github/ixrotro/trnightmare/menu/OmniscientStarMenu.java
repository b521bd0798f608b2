/*
 * Carries a list of player snapshots to a client screen for a skill mode. It has no slots and adds
 * no click handling of its own beyond the base menu. The server writes the skill id, mode and
 * snapshots with writeOpenBuffer, and the client constructor reads them back in the same order.
 * Each snapshot is encoded by its own write and read pair, and the menu stays valid while the
 * player is alive.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class OmniscientStarMenu extends AbstractContainerMenu {

    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;

    @Getter
    private final List<PlayerSnapshot> snapshots;

    /** Client-side constructor from buffer. */
    public OmniscientStarMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        // Reads mirror writeOpenBuffer: skill id, mode, then the snapshot list.
        this(containerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList(PlayerSnapshot::read));
    }

    /** Server-side constructor. */
    public OmniscientStarMenu(int containerId, ManasSkill ability, int mode, List<PlayerSnapshot> snapshots) {
        super(NightmareMenuTypes.OMNISCIENT_STAR_MENU.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        this.snapshots = snapshots;
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation abilityId, int mode, List<PlayerSnapshot> snapshots) {
        buf.writeResourceLocation(abilityId);
        buf.writeInt(mode);
        // Each snapshot writes its own fields, which PlayerSnapshot.read matches on the client.
        buf.writeCollection(snapshots, (b, snap) -> snap.write(b));
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        // No slots exist, so shift-clicking moves nothing.
        return ItemStack.EMPTY;
    }

    /**
     * Subset of player data needed to render the menu GUI.
     */
    public record PlayerSnapshot(
            String playerName,
            double ep,
            int x, int y, int z,
            String dimensionId,
            List<String> ultimateNames,
            List<String> uniqueNames,
            List<String> resistanceNames
    ) {
        /**
         * Fields are read in exactly the order write emits them. Changing one side alone would
         * misread every field after the change.
         */
        public static PlayerSnapshot read(FriendlyByteBuf buf) {
            String playerName = buf.readUtf();
            double ep = buf.readDouble();
            int x = buf.readInt();
            int y = buf.readInt();
            int z = buf.readInt();
            String dimensionId = buf.readUtf();
            List<String> ults = buf.readList(FriendlyByteBuf::readUtf);
            List<String> uniques = buf.readList(FriendlyByteBuf::readUtf);
            List<String> resistances = buf.readList(FriendlyByteBuf::readUtf);
            return new PlayerSnapshot(playerName, ep, x, y, z, dimensionId,
                    ults, uniques, resistances);
        }

        /**
         * The order is name, ep, block coordinates, dimension id, then the three name lists, each
         * written as a counted collection.
         */
        public void write(FriendlyByteBuf buf) {
            buf.writeUtf(playerName);
            buf.writeDouble(ep);
            buf.writeInt(x);
            buf.writeInt(y);
            buf.writeInt(z);
            buf.writeUtf(dimensionId);
            buf.writeCollection(ultimateNames, FriendlyByteBuf::writeUtf);
            buf.writeCollection(uniqueNames, FriendlyByteBuf::writeUtf);
            buf.writeCollection(resistanceNames, FriendlyByteBuf::writeUtf);
        }
    }
}
