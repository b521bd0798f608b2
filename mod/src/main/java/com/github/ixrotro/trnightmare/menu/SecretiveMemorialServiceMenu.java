/*
 * Lists skills and, on a click, asks the opening SecretiveManasSkill to attach the chosen one as a
 * memorial sub-skill. The client constructor rebuilds the ability, mode and ids from the buffer.
 * The ids are sorted and resolved, and those the registry cannot resolve are dropped. On the
 * server, the click is checked against the player's stored instance of that ability before the
 * skill itself decides.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.SecretiveManasSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SecretiveMemorialServiceMenu extends AbstractContainerMenu {

    private final ManasSkill ability;
    @Getter private final int mode;
    @Getter private final List<ManasSkill> skills;

    /**
     * The buffer is read as ability id, mode int, then the id list; the writer must use the same
     * order.
     */
    public SecretiveMemorialServiceMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(),
                buf.readList(reader -> reader.readResourceLocation()));
    }

    public SecretiveMemorialServiceMenu(int containerId, ManasSkill ability, int mode, List<ResourceLocation> skills) {
        super(NightmareMenuTypes.SECRETIVE_MEMORIAL_SERVICE.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        // The sort makes indices agree between client and server. The null filter removes unknown
        // ids, so indices count only resolved skills.
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        if (slotIndex < 0 || slotIndex >= skills.size()) return super.clickMenuButton(player, slotIndex);
        // Only a SecretiveManasSkill can take the pick; any other ability rejects the click.
        if (!(this.ability instanceof SecretiveManasSkill secretive)) return false;
        // The client just acknowledges; the change is made only on the server.
        if (player.level().isClientSide()) return true;

        if (!(player instanceof ServerPlayer serverPlayer)) return false;

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> memorialOpt = storage.getSkill(this.ability);
        if (memorialOpt.isEmpty()) return false;

        ManasSkill pick = this.skills.get(slotIndex);
        // Whether the pick is accepted is decided entirely by the skill, using the player's own
        // instance of it.
        boolean added = secretive.tryAddMemorialSubSkill(serverPlayer, memorialOpt.get(), pick);
        // The menu stays open on refusal, so the player can choose another entry.
        if (added) player.closeContainer();
        return added;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
