/*
 * Menu for picking one skill from a list and storing it as the "Amplified" choice of a held skill.
 * The client builds it from an opening buffer and the server builds it from values directly. Both
 * sort the list by id path, so a button index names the same skill on each side. A valid button
 * click on the server writes the chosen skill's registry name into the player's instance of the
 * held skill, marks it dirty and closes the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class SpellBookMenu extends AbstractContainerMenu {
    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;
    @Getter
    private final List<ManasSkill> skills;

    /**
     * Arguments are evaluated left to right, so the buffer must hold the held skill's id, then the
     * mode int, then the id list, in that order.
     */
    public SpellBookMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList(readBuf -> readBuf.readResourceLocation()));
    }

    public SpellBookMenu(int pContainerId, ManasSkill skill, int mode, List<ResourceLocation> list) {
        super(NightmareMenuTypes.SPELL_BOOK.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        // Sorting uses the path alone and ignores the namespace: paths fire and air give index 0
        // for air and 1 for fire. Equal paths keep their input order because sorting an ordered
        // stream is stable.
        this.skills = list.stream().sorted(Comparator.comparing(ResourceLocation::getPath)).map(id -> SkillAPI.getSkillRegistry().get(id)).toList();
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int index) {
        // Indices outside the skill list fall through to the default button handling.
        if (index < 0 || index >= this.getSkills().size()) return super.clickMenuButton(player, index);

        ManasSkill ability = this.getAbility();

        // Obtain Skill Handler
        Skills storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> optionalHandler = storage.getSkill(ability);
        // A player who lacks the held skill gets false, and nothing is stored.
        if (optionalHandler.isEmpty()) return false;

        int mode = this.getMode();

        // Store the chosen skill as the amplified one (server only)
        ManasSkillInstance handler = optionalHandler.get();
        // The client stops here and returns true; only the server changes the tag.
        if (player.level().isClientSide()) return true;

        ManasSkill skill = this.getSkills().get(index);
        CompoundTag tag = handler.getOrCreateTag();
        tag.putString("Amplified", skill.getRegistryName().toString());
        handler.markDirty();
        // Sync change to client
        storage.markDirty();
        player.closeContainer();

        return true;
    }

    @Override
    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }
}
