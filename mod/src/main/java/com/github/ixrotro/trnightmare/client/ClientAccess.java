/*
 * Runs client-side work for packets and other callers that need the Minecraft client: reading the
 * local player, its stats and language keys, applying synced capability data, and opening menus
 * and screens. Each menu handler first checks that the packet names the local player's entity id
 * and that the player still holds the named skill. It then builds the container menu, installs it
 * as the player's open container, and only then shows the matching screen. The snapshot handlers
 * refresh a screen that is already open, or open one when the snapshot asks for it.
 */
package com.github.ixrotro.trnightmare.client;

import com.github.ixrotro.trnightmare.ability.battlewill.KillingArtsStyleSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AzazelSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.TempterSkill;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.client.screen.KillingArtsScreen;
import com.github.ixrotro.trnightmare.client.screen.LuciferScreenArroganz;
import com.github.ixrotro.trnightmare.client.screen.TemptationScreen;
import com.github.ixrotro.trnightmare.network.play2client.OpenAmatsumaraMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenHeroBannerMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenSubArroganzAbilitySelectionMenuPayload;
import com.github.ixrotro.trnightmare.network.play2client.OpenTrueHeroMenuPayload;

import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class ClientAccess {
    private ClientAccess() {}

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    @Nullable
    public static Player localPlayer() {
        // Null while no world is loaded, so callers must check the result before use.
        return mc().player;
    }

    public static int statValue(Player player, net.minecraft.stats.Stat<?> stat) {
        // Only a LocalPlayer carries a client-side stats counter, so for any other Player, such as
        // another player seen in the level, the result is 0 rather than their real stat.
        return player instanceof LocalPlayer local ? local.getStats().getValue(stat) : 0;
    }

    public static boolean langKeyExists(String key) {
        return I18n.exists(key);
    }

    public static void updatePlayerCapability(int entityId, net.minecraft.nbt.CompoundTag saveData) {
        Minecraft minecraft = mc();
        // Without a loaded level the entity cannot be found, so the update is dropped.
        if (minecraft.level != null) {
            Entity entity = minecraft.level.getEntity(entityId);
            // Ids that are missing on this client or that belong to a non-player entity are
            // ignored silently.
            if (entity instanceof net.minecraft.world.entity.player.Player player) {
                // The whole tag is read into the capability; if the player has no capability,
                // nothing is read, but the dimensions are still refreshed.
                NightmarePlayerCapability.getFrom(player).ifPresent(cap -> cap.deserializeNBT(player.registryAccess(), saveData));
                // Recomputes the entity's size after the new state is applied, so any dimensions
                // that depend on that state take effect at once.
                player.refreshDimensions();
            }
        }
    }

    public static void handleOpenAmatsumaraMenu(OpenAmatsumaraMenuPayload msg) {
        Player localPlayer = Minecraft.getInstance().player;
        // The packet is acted on only when it is addressed to this client's own player; a null
        // player means no world is loaded.
        if (localPlayer == null || localPlayer.getId() != msg.entityId()) return;

        java.util.Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> optInstance =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(localPlayer).getSkill(msg.skillId());
        // If the player no longer holds a skill with this id, no menu or screen is opened.
        if (optInstance.isEmpty()) return;
        io.github.manasmods.manascore.skill.api.ManasSkillInstance inst = optInstance.get();

        net.minecraft.world.entity.Entity entity = localPlayer.level().getEntity(msg.entityId());
        // Because the id was already checked against the local player, the lookup normally returns
        // that player; the fallback keeps owner non-null if the level has no such entity.
        net.minecraft.world.entity.LivingEntity owner = entity instanceof net.minecraft.world.entity.LivingEntity le ? le : localPlayer;

        // Both this switch and the screen switch below are exhaustive switch expressions over the
        // menu type, so a new type will not compile until both switches handle it.
        net.minecraft.world.inventory.AbstractContainerMenu menu = switch (msg.menuType()) {
            case KILN -> {
                com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraPortableKiln kiln =
                        com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraPortableKiln.load(inst, localPlayer.registryAccess());
                yield new com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu(
                        msg.containerId(), localPlayer.getInventory(), inst, kiln);
            }
            case STORAGE -> new com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu(
                    msg.containerId(), localPlayer.getInventory(), owner, inst, msg.page());
            case ENCHANTING -> new com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu(
                    msg.containerId(), localPlayer.getInventory(), owner, inst);
            case SKILL_ENGRAVING -> new com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu(
                    msg.containerId(), localPlayer.getInventory(), inst);
            // ContainerLevelAccess.NULL gives the smithing menu no block position in the world,
            // because there is no placed block for it to check against.
            case SMITHING -> new com.github.ixrotro.trnightmare.menu.AmatsumaraSmithingMenu(
                    msg.containerId(), localPlayer.getInventory(),
                    net.minecraft.world.inventory.ContainerLevelAccess.NULL,
                    inst);
            case REFINING -> {
                // Refining and repeat crafting each load their own storage container from the
                // skill instance, and the menu is then built around that container.
                io.github.manasmods.tensura.menu.container.SpatialStorageContainer refStorage =
                        com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRefiningStorageHelper
                                .load(inst, localPlayer.registryAccess());
                yield new com.github.ixrotro.trnightmare.menu.AmatsumaraRefiningMenu(
                        msg.containerId(), localPlayer.getInventory(), owner, inst, refStorage);
            }
            case REPEAT_CRAFTING -> {
                io.github.manasmods.tensura.menu.container.SpatialStorageContainer repStorage =
                        com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRepeatCraftingStorageHelper
                                .load(inst, localPlayer.registryAccess());
                yield new com.github.ixrotro.trnightmare.menu.AmatsumaraRepeatCraftingMenu(
                        msg.containerId(), localPlayer.getInventory(), owner, inst, repStorage);
            }
            case FORGE -> new com.github.ixrotro.trnightmare.menu.AmatsumaraForgeMenu(
                    msg.containerId(), localPlayer.getInventory(), inst);
        };

        // The menu has to be the player's open container before the screen appears, so that
        // container updates for this container id reach this menu.
        localPlayer.containerMenu = menu;

        // Each cast must match the menu class built for the same type above; a mismatch throws
        // ClassCastException at runtime instead of failing to compile.
        net.minecraft.client.gui.screens.Screen screen = switch (msg.menuType()) {
            case KILN -> new com.github.ixrotro.trnightmare.client.screen.AmatsumaraKilnScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
            case STORAGE -> new com.github.ixrotro.trnightmare.client.screen.AmatsumaraStorageScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
            case ENCHANTING -> new com.github.ixrotro.trnightmare.client.screen.AmatsumaraEnchantingScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
            case SKILL_ENGRAVING -> new com.github.ixrotro.trnightmare.client.screen.AmatsumaraSkillEngravingScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
            // This case reuses the library's SmithingBenchScreen, so the cast holds only while
            // AmatsumaraSmithingMenu is a SmithingBenchMenu.
            case SMITHING -> new io.github.manasmods.tensura.client.screen.SmithingBenchScreen(
                    (io.github.manasmods.tensura.menu.SmithingBenchMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
            // The library's refining and repeat crafting screens take no title argument, unlike
            // the other cases.
            case REFINING -> new io.github.manasmods.tensura.client.screen.RefiningScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraRefiningMenu) menu,
                    localPlayer.getInventory());
            case REPEAT_CRAFTING -> new io.github.manasmods.tensura.client.screen.RepeatCraftingScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraRepeatCraftingMenu) menu,
                    localPlayer.getInventory());
            case FORGE -> new com.github.ixrotro.trnightmare.client.screen.AmatsumaraForgeScreen(
                    (com.github.ixrotro.trnightmare.menu.AmatsumaraForgeMenu) menu,
                    localPlayer.getInventory(), inst.getDisplayName());
        };

        Minecraft.getInstance().setScreen(screen);
    }

    public static void handleOpenTrueHeroMenu(OpenTrueHeroMenuPayload msg) {
        Player localPlayer = Minecraft.getInstance().player;
        if (localPlayer == null || localPlayer.getId() != msg.entityId()) return;

        java.util.Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> optInstance =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(localPlayer).getSkill(msg.skillId());
        if (optInstance.isEmpty()) return;
        io.github.manasmods.manascore.skill.api.ManasSkillInstance inst = optInstance.get();

        net.minecraft.world.entity.Entity entity = localPlayer.level().getEntity(msg.entityId());
        net.minecraft.world.entity.LivingEntity owner =
                entity instanceof net.minecraft.world.entity.LivingEntity le ? le : localPlayer;

        // A new menu is built for every packet, including one that only changes the page.
        com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu menu =
                new com.github.ixrotro.trnightmare.menu.TrueHeroBannerMenu(
                        msg.containerId(), localPlayer.getInventory(), owner, inst, msg.page());
        localPlayer.containerMenu = menu;

        Minecraft mc = Minecraft.getInstance();
        // samePage is true when a banner screen is already open, so this packet replaces that
        // screen, for example to turn the page, instead of opening it fresh.
        boolean samePage = mc.screen instanceof com.github.ixrotro.trnightmare.client.screen.TrueHeroBannerScreen;
        // The cursor position is read before setScreen, because switching screens can move the
        // cursor.
        double mouseX = mc.mouseHandler.xpos();
        double mouseY = mc.mouseHandler.ypos();
        mc.setScreen(new com.github.ixrotro.trnightmare.client.screen.TrueHeroBannerScreen(
                menu, localPlayer.getInventory(), inst.getDisplayName()));
        // The saved position is restored only when the same screen is replaced, so the pointer
        // stays put across page changes; a first open keeps the default position.
        if (samePage) {
            org.lwjgl.glfw.GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), mouseX, mouseY);
        }
    }

    public static void handleOpenHeroBannerMenu(OpenHeroBannerMenuPayload msg) {
        Player localPlayer = Minecraft.getInstance().player;
        if (localPlayer == null || localPlayer.getId() != msg.entityId()) return;

        java.util.Optional<io.github.manasmods.manascore.skill.api.ManasSkillInstance> optInstance =
                io.github.manasmods.manascore.skill.api.SkillAPI.getSkillsFrom(localPlayer).getSkill(msg.skillId());
        if (optInstance.isEmpty()) return;
        io.github.manasmods.manascore.skill.api.ManasSkillInstance inst = optInstance.get();

        net.minecraft.world.entity.Entity entity = localPlayer.level().getEntity(msg.entityId());
        net.minecraft.world.entity.LivingEntity owner =
                entity instanceof net.minecraft.world.entity.LivingEntity le ? le : localPlayer;

        com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu menu =
                new com.github.ixrotro.trnightmare.menu.HeroBannerBlessingMenu(
                        msg.containerId(), localPlayer.getInventory(), owner, inst, msg.page());
        localPlayer.containerMenu = menu;

        Minecraft mc = Minecraft.getInstance();
        // This follows the same flow as the True Hero banner: reopening over an existing blessing
        // screen restores the cursor, and a first open does not.
        boolean samePage = mc.screen instanceof com.github.ixrotro.trnightmare.client.screen.HeroBannerBlessingScreen;
        double mouseX = mc.mouseHandler.xpos();
        double mouseY = mc.mouseHandler.ypos();
        mc.setScreen(new com.github.ixrotro.trnightmare.client.screen.HeroBannerBlessingScreen(
                menu, localPlayer.getInventory(), inst.getDisplayName()));
        if (samePage) {
            org.lwjgl.glfw.GLFW.glfwSetCursorPos(mc.getWindow().getWindow(), mouseX, mouseY);
        }
    }

    public static void handleOpenArroganzMenu(OpenSubArroganzAbilitySelectionMenuPayload msg) {
        // Unpacks the payload and delegates to the overload below.
        handleOpenArroganzMenu(msg.entityId(), msg.skill());
    }

    public static void handleOpenArroganzMenu(int entityId, ResourceLocation skill) {
        Player player = Minecraft.getInstance().player;
        if (player == null || player.getId() != entityId) return;
        var opt = SkillAPI.getSkillsFrom(player).getSkill(skill);
        // No container menu is involved here, only a client screen built around the skill, and
        // nothing happens if the skill is absent.
        opt.ifPresent(instance -> {
            var mSkill = instance.getSkill();
            boolean useTemptation = mSkill instanceof TempterSkill || mSkill instanceof AzazelSkill;
            // KillingArtsStyleSkill is checked first and gets KillingArtsScreen; otherwise a
            // TempterSkill or AzazelSkill gets TemptationScreen, and any other skill gets
            // LuciferScreenArroganz.
            if (mSkill instanceof KillingArtsStyleSkill) {
                Minecraft.getInstance().setScreen(new KillingArtsScreen<>(mSkill));
            } else {
                Minecraft.getInstance().setScreen(useTemptation ? new TemptationScreen<>(mSkill) : new LuciferScreenArroganz<>(mSkill));
            }
        });
    }

    public static void handleStomachSnapshot(com.github.ixrotro.trnightmare.network.TrNightmarePayloads.StomachSnapshot snap) {
        Minecraft mc = Minecraft.getInstance();
        // An open stomach screen is updated whatever the snapshot's open flag says; the flag
        // matters only when no such screen is open, so a snapshot with open false and no screen is
        // dropped.
        if (mc.screen instanceof com.github.ixrotro.trnightmare.client.screen.StomachOfSoulsScreen screen) {
            screen.update(snap);
        } else if (snap.open()) {
            mc.setScreen(new com.github.ixrotro.trnightmare.client.screen.StomachOfSoulsScreen(snap));
        }
    }

    public static void handleFamilySnapshot(com.github.ixrotro.trnightmare.network.TrNightmarePayloads.FamilySnapshot snap) {
        Minecraft mc = Minecraft.getInstance();
        // This follows the same rule as the stomach snapshot: an open family screen is refreshed,
        // and otherwise a screen opens only when the snapshot asks for it.
        if (mc.screen instanceof com.github.ixrotro.trnightmare.client.screen.FamilyMagiculeScreen screen) {
            screen.update(snap);
        } else if (snap.open()) {
            mc.setScreen(new com.github.ixrotro.trnightmare.client.screen.FamilyMagiculeScreen(snap));
        }
    }
}
