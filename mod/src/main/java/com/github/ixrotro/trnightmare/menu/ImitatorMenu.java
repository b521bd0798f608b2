/*
 * Runs a button-only menu over a list of ImitatorRecord entries tied to one skill, sorted by plain
 * display name. writeOpenBuffer sends the skill id, then each record as NBT. The client
 * constructor rebuilds the records using the player's registry access. On the server a valid
 * button fetches the player's current instance of the skill and passes the chosen record to
 * ImitatorDisguiseHelper.applyFrom, then closes the menu. The two line builders supply tooltip
 * text for the screen.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisguiseHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisplayHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import lombok.Getter;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

@Getter
public class ImitatorMenu extends AbstractContainerMenu {

    /**
     * Only the skill is kept, not its instance, so clicks look the instance up again.
     */
    private final ManasSkill ability;
    private final List<ImitatorRecord> entries;

    /** Client-side constructor */
    public ImitatorMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readList(b -> ImitatorRecord.fromNbt(b.readNbt(), inv.player.registryAccess())));
    }

    /** Server-side constructor */
    public ImitatorMenu(int id, ManasSkill ability, List<ImitatorRecord> entries) {
        super(NightmareMenuTypes.IMITATOR_MENU.get(), id);
        this.ability = ability;
        // Both constructors pass through this sort, so a button index names the same record on
        // client and server.
        this.entries = entries.stream()
                .sorted(Comparator.comparing(r -> r.displayNamePlain))
                .toList();
    }

    /** Writes the open-menu buffer. Must stay in sync with the client-side constructor. */
    public static void writeOpenBuffer(FriendlyByteBuf buf,
                                       ResourceLocation skillId,
                                       List<ImitatorRecord> entries,
                                       HolderLookup.Provider registries) {
        buf.writeResourceLocation(skillId);
        // Each record is written as one NBT tag, matching the readNbt and fromNbt pair in the
        // client constructor.
        buf.writeCollection(entries, (b, entry) -> b.writeNbt(entry.toNbt(registries)));
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        if (!(player instanceof ServerPlayer serverPlayer)) {
            // The client applies nothing and only confirms the click.
            return slotIndex >= 0 && slotIndex < entries.size(); // client only checks the index
        }
        // Out-of-range ids on the server go to the default handler.
        if (slotIndex < 0 || slotIndex >= entries.size()) return super.clickMenuButton(player, slotIndex);

        // Re-fetch server-side instance
        Optional<ManasSkillInstance> opt = SkillAPI.getSkillsFrom(serverPlayer).getSkill(ability);
        // If the player no longer owns the skill, the click fails and the menu stays open.
        if (opt.isEmpty()) return false;

        ImitatorDisguiseHelper.applyFrom(serverPlayer, opt.get(), entries.get(slotIndex), true, false);
        player.closeContainer();
        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Build hover-tooltip lines for an entry. */
    public List<Component> getDetailLines(ImitatorRecord record, HolderLookup.Provider registries) {
        // This delegates to ImitatorDisplayHelper using the registries the caller supplies.
        return ImitatorDisplayHelper.getDetailLines(record, registries);
    }

    /** Gainable skills the {@code player} does not yet own. */
    public List<Component> getGainableSkillLines(Player player, ImitatorRecord record) {
        // A null record yields a single "none" line.
        if (record == null) return List.of(Component.translatable("trnightmare.transformation.screen.skills.none"));

        // Collects the ids of permanent learned skills. Null instances, null skills and temporary
        // skills are skipped, so a skill held only temporarily still counts as gainable.
        Set<ResourceLocation> owned = new LinkedHashSet<>();
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(player).getLearnedSkills()) {
            if (instance == null || instance.getSkill() == null || instance.isTemporarySkill()) continue;
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(instance.getSkill());
            // Skills without a registry id are left out of the owned set.
            if (id != null) owned.add(id);
        }

        List<ResourceLocation> gainable = new ArrayList<>();
        // Null ids are dropped and the record's order is kept; a duplicate id in the record
        // appears twice.
        for (ResourceLocation id : record.skillIds) {
            if (id != null && !owned.contains(id)) gainable.add(id);
        }
        return ImitatorDisplayHelper.getSkillDisplayLines(gainable);
    }
}
