/*
 * Opens a researcher enchanting menu whose skill owner and skill come either from network data or
 * directly from the server. The buffer constructor reads an entity id and a skill id. It resolves
 * the owner entity, falling back to the opening player, and the skill instance from that player's
 * skills, then passes the instance's skill to the parent. Two negative button ids switch to the
 * Amatsumara storage or skill engraving menus on the server, and other ids go to the parent.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.menu.ResearcherEnchantingMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Amatsumara-specific enchanting menu that extends the base ResearcherEnchantingMenu
 * with a skill owner (uniqueSkillHolder) and keeps the skill instance that opened it.
 */
public class AmatsumaraEnchantingMenu extends ResearcherEnchantingMenu {
    private final ManasSkillInstance instance;

    public AmatsumaraEnchantingMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.readInt(), buf.readResourceLocation());
    }

    public AmatsumaraEnchantingMenu(int id, Inventory inv, int ownerId, ResourceLocation skillId) {
        this(id, inv, resolveOwner(inv.player, ownerId), resolveInstance(inv.player, skillId));
    }

    public AmatsumaraEnchantingMenu(int id, Inventory inv, LivingEntity uniqueSkillHolder, ManasSkillInstance instance) {
        super(id, inv, uniqueSkillHolder, instance.getSkill());
        this.instance = instance;
    }

    private static LivingEntity resolveOwner(Player player, int ownerId) {
        // If the id names no living entity in this level, for example a removed or non-living one,
        // the player becomes the owner.
        return player.level().getEntity(ownerId) instanceof LivingEntity living ? living : player;
    }

    private static ManasSkillInstance resolveInstance(Player player, ResourceLocation skillId) {
        // Throws NoSuchElementException if the opening player lacks the skill, so the menu is
        // never built without an instance.
        return SkillAPI.getSkillsFrom(player).getSkill(skillId).orElseThrow();
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // -1 switches to the storage menu
        if (buttonId == -1) {
            if (player instanceof ServerPlayer sp) {
                AmatsumaraMenus.openStorage(sp, this.instance, 0);
            }
            return true;
        }

        // -2 switches to the skill engraving menu
        if (buttonId == -2) {
            if (player instanceof ServerPlayer sp) {
                AmatsumaraMenus.openSkillEngraving(sp, this.instance);
            }
            return true;
        }

        return super.clickMenuButton(player, buttonId);
    }
}
