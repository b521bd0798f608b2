package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.config.TensuraLegacyConfig;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;

import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Elyon's skill creator: lists the skills that passed Elyon's creation check (sent in the open buffer);
 * pressing a row teaches that skill.
 */
public class ElyonMenu extends AbstractContainerMenu {
    private final List<ManasSkill> skills;

    /**
     * Server side: the creator list rebuilt from the configured ids, keeping the skills the player does not
     * own (or owns only temporarily), in the same order as the list Elyon sends.
     */
    public ElyonMenu(int containerId, Inventory inventory, Player player) {
        this(containerId, TensuraLegacyConfig.skillCreatorSkillIds().stream().map(ResourceLocation::parse)
                .filter(id -> {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
                    return skill != null && SkillAPI.getSkillsFrom(player).getSkill(skill).map(i -> i.isTemporarySkill()).orElse(true);
                }).toList());
    }

    /** Client side: reads the offered skill ids. */
    public ElyonMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(containerId, buf.readList(FriendlyByteBuf::readResourceLocation));
    }

    private ElyonMenu(int containerId, List<ResourceLocation> skillIds) {
        super(NightmareMenuTypes.ELYON.get(), containerId);
        this.skills = skillIds.stream().map(id -> SkillAPI.getSkillRegistry().get(id)).filter(Objects::nonNull).toList();
    }

    public List<ManasSkill> getSkills() {
        return skills;
    }

    @Override
    public boolean clickMenuButton(Player player, int index) {
        if (index < 0 || index >= skills.size()) return false;
        if (player.level().isClientSide()) return true;
        return SkillUtils.learnSkill(player, skills.get(index));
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
