/*
 * Shows a list of skills the player can turn into skill crystals and, on the server, performs the
 * conversion for the clicked one. The client constructor reads the owning skill id, the mode and
 * the skill ids. Each side sorts the ids by path before resolving them, so a click index names the
 * same skill on both. A click checks the index range, that the player holds the owning skill and
 * that its mode is off cooldown, and the client stops there with true. The server then removes the
 * chosen skill, gives a crystal made from it, adds a mastery point, reports the result and closes
 * the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.TRNightmare;
import com.github.ixrotro.trnightmare.item.SkillCrystalItem;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class PazuzuCrystallizeMenu extends AbstractContainerMenu {
    @Getter
    private final ManasSkill ability;
    @Getter
    private final int mode;

    @Getter
    private final List<ManasSkill> skills;

    public PazuzuCrystallizeMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList( FriendlyByteBuf::readResourceLocation));
    }

    public PazuzuCrystallizeMenu(int pContainerId, ManasSkill skill, int mode, List<ResourceLocation> list) {
        super(NightmareMenuTypes.PAZUZU_CRYSTALLIZE.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        // Ids are sorted by path before registry lookup, so button order follows the id path and
        // not the resolved skill.
        this.skills = list.stream().sorted(Comparator.comparing(ResourceLocation::getPath)).map((location -> SkillAPI.getSkillRegistry().get(location))).toList();
    }

    public boolean stillValid(Player pPlayer) {
        return pPlayer.isAlive();
    }


    public boolean clickMenuButton(Player player, int i) {
        if (i >= 0 && i < this.getSkills().size()) {
            ManasSkill ability = this.getAbility();
            Skills storage = SkillAPI.getSkillsFrom(player);
            // The owning skill must be learned, and without an instance nothing happens.
            Optional<ManasSkillInstance> optionalHandler = storage.getSkill(ability);

            if (optionalHandler.isEmpty()) {
                return false;
            }

            int mode = this.getMode();

            ManasSkillInstance handler = optionalHandler.get();
            // This is checked on both sides, so the client also rejects clicks while the mode
            // cooldown runs.
            if (handler.onCoolDown(mode)) {
                return false;
            }

            if (player.level().isClientSide()) {
                return true;
            }

            ManasSkill skillToCrystallize = this.getSkills().get(i);
            // Only entries that are instances of Skill can be crystallized. Other entries return
            // false and leave cooldown and storage untouched.
            if (skillToCrystallize instanceof Skill) {
                // The 60 cooldown is set before the skill is forgotten and the crystal is created.
                handler.setCoolDown(60, mode);

                storage.forgetSkill(skillToCrystallize);
                storage.markDirty();

                ItemStack crystal = SkillCrystalItem.createCrystal(skillToCrystallize);
                // If the inventory is full, the crystal is dropped at the player.
                if(!player.getInventory().add(crystal)) {
                    player.drop(crystal, false);
                }

                // The cast relies on this branch running only when the level is not client side,
                // since the client returned above.
                handler.addMasteryPoint((ServerPlayer) player);
                handler.markDirty();

                player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
                player.sendSystemMessage(Component.literal("§aCrystallized §f"
                        + skillToCrystallize.getName().getString() + "§a into a skill crystal."));
                // Server log line naming the player and the crystallized skill's registry id.
                TRNightmare.LOGGER.info("[Pazuzu] {} crystallized skill {} into a crystal",
                        player.getName().getString(), skillToCrystallize.getRegistryName());

                player.closeContainer();

                return true;
            }

            return false;
        } else {
            return super.clickMenuButton(player, i);
        }
    }

    public @NotNull ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        return ItemStack.EMPTY;
    }
}
