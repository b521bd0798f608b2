/*
 * Runs a button-only menu where the player picks one skill from a list so that an ability
 * implementing ISubAbilityReplacer can upgrade it. The client constructor reads the ability id, a
 * cooldown mode and the skill ids from the open buffer, then passes them to the shared
 * constructor, which sorts them so each button index maps to one skill. clickMenuButton checks the
 * index, the player's instance of the ability and its cooldown for that mode. Then, on the server
 * only, it records the chosen skill under "UpgradedSkills", runs the replacement hooks, marks the
 * storage dirty and closes the menu.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.api.ISubAbilityReplacer;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;
import com.github.ixrotro.trnightmare.util.SkillUpgradeUtils;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.api.Skills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import lombok.Getter;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

@Getter
public class HandlerMenu extends AbstractContainerMenu {
    /**
     * The skill whose instance the player must own; clicks do nothing unless it implements
     * ISubAbilityReplacer.
     */
    private final ManasSkill ability;
    /**
     * Cooldown slot on the ability's instance that is checked before an upgrade and set during
     * one.
     */
    private final int mode;
    /**
     * Button ids index straight into this sorted list.
     */
    private final List<ManasSkill> skills;

    public HandlerMenu(int pContainerId, Inventory inventory, FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer must hold the ability id, then the
        // mode int, then the id list, in that order.
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()), buf.readInt(), buf.readList(b -> b.readResourceLocation()));
    }

    public HandlerMenu(int pContainerId, ManasSkill skill, int mode, List<ResourceLocation> list) {
        super(NightmareMenuTypes.HANDLER.get(), pContainerId);
        this.ability = skill;
        this.mode = mode;
        // Ids are sorted by path only and the sort is stable, so ids that share a path in
        // different namespaces keep their incoming order.
        this.skills = list.stream().sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id)).toList();
    }

    @Override
    public boolean stillValid(Player pPlayer) {
        // The menu stays open while the player is alive; it has no distance or block check.
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // Ids outside the list fall through to the default handler instead of returning false.
        if (buttonId >= 0 && buttonId < getSkills().size()) {
            ManasSkill ability = getAbility();
            if (ability instanceof ISubAbilityReplacer abilityHandler) {
                Skills storage = SkillAPI.getSkillsFrom(player);
                Optional<ManasSkillInstance> optionalHandler = storage.getSkill(ability);
                if (optionalHandler.isEmpty()) {
                    return false;
                } else {
                    int mode = this.getMode();
                    ManasSkillInstance handler = optionalHandler.get();
                    // The cooldown check comes before the client return, so the client also
                    // refuses a click on an ability it sees as cooling down.
                    if (handler.onCoolDown(mode)) {
                        return false;
                    } else if (player.level().isClientSide()) {
                        return true;
                    } else {
                        //pre-onReplace
                        abilityHandler.masteryOnReplace(handler, player);
                        handler.setCoolDown(abilityHandler.getReplacementCooldown(handler, player), mode);

                        ManasSkill skill = this.getSkills().get(buttonId);
                        CompoundTag tag = handler.getOrCreateTag();
                        // "UpgradedSkills" maps each chosen skill's full registry id to true;
                        // choosing an id already present leaves the tag unchanged.
                        if (tag.contains("UpgradedSkills")) {
                            CompoundTag analyzedSkills = (CompoundTag) tag.get("UpgradedSkills");
                            if (analyzedSkills == null) return false;
                            String skillID = skill.getRegistryName().toString();
                            if (!analyzedSkills.contains(skillID)) {
                                analyzedSkills.putBoolean(skillID, true);
                            }
                            handler.markDirty();
                        } else {
                            CompoundTag analyzedSkills = new CompoundTag();
                            analyzedSkills.putBoolean(skill.getRegistryName().toString(), true);
                            tag.put("UpgradedSkills", analyzedSkills);
                            handler.markDirty();
                        }
                        //apply upgrade
                        ManasSkillInstance skillInstance = SkillAPI.getSkillsFrom(player).getSkill(skill).get();
                        abilityHandler.onReplaceSubAbility(handler, player, skillInstance);
                        // The cast sound plays only when replaceSubSkill reports true.
                        if (SkillUpgradeUtils.replaceSubSkill(skillInstance, player)) {
                            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                        }
                        //post-onReplace

                        handler.markDirty();
                        // Both the instance and the player's skill storage are marked dirty so
                        // that the tag and cooldown changes are kept.
                        storage.markDirty();
                        player.closeContainer();
                        return true;
                    }
                }
            } else {
                return false;
            }
        }
        return super.clickMenuButton(player, buttonId);
    }

    @Override
    public ItemStack quickMoveStack(Player pPlayer, int pIndex) {
        // The menu has no slots, so shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
