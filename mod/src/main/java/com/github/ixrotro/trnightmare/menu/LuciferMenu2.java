/*
 * Carries a slotless skill list for a screen: a server-side caller passes the owning skill, an int
 * mode and skill ids directly, while the client rebuilds the same three values from the open
 * buffer. The menu only stores them and exposes getters, and it overrides no button handling.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Lucifer's second skill list (the plundered skills). The open buffer carries the owning skill's id, the mode and the listed skill ids, in that order.
 */
public class LuciferMenu2 extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    private final List<ManasSkill> skills;

    public LuciferMenu2(int windowId, Inventory inventory, FriendlyByteBuf buf) {
        // Arguments are read left to right, so the writer must send the skill id, then the mode
        // int, then the id list.
        this(windowId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(),
                buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    public LuciferMenu2(int windowId, ManasSkill ability, int mode, List<ResourceLocation> skillIds) {
        super(NightmareMenuTypes.LUCIFER2.get(), windowId);
        this.ability = ability;
        this.mode = mode;
        // Ids missing from the registry are dropped, so a skill's list position can be lower than
        // its id's position in the buffer.
        this.skills = skillIds.stream().map(id -> SkillAPI.getSkillRegistry().get(id)).filter(Objects::nonNull).toList();
    }

    public ManasSkill getAbility() {
        return ability;
    }

    public int getMode() {
        return mode;
    }

    public List<ManasSkill> getSkills() {
        return skills;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }
}
