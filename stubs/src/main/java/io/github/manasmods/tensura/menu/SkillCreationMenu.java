// Stand-in for Tensura's SkillCreationMenu: the menu for creating a skill from a list of candidates.
package io.github.manasmods.tensura.menu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import java.util.List;
import java.util.Objects;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SkillCreationMenu extends AbstractContainerMenu {
    private final ManasSkill ability;
    private final int mode;
    private final List<ResourceLocation> skills;

    public ManasSkill getAbility() { return ability; }
    public int getMode() { return mode; }
    /** The candidate skills, resolved from their ids (ids not registered are left out). */
    public List<ManasSkill> getSkills() { return skills.stream().map(SkillAPI.getSkillRegistry()::get).filter(Objects::nonNull).toList(); }
    public SkillCreationMenu(int containerId, ManasSkill ability, int mode, List<ResourceLocation> skills) {
        super(io.github.manasmods.tensura.registry.menu.TensuraMenuTypes.SKILL_CREATION.get(), containerId);
        this.ability = ability;
        this.mode = mode;
        this.skills = skills;
    }

    @Override public ItemStack quickMoveStack(Player player, int index) { return ItemStack.EMPTY; }
    @Override public boolean stillValid(Player player) { return true; }
}
