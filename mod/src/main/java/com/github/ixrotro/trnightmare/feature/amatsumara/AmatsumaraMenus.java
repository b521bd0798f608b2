/*
 * Opens the Amatsumara skill's menus on the server and tells the client to open the matching
 * screen. Every public opener first calls open, which closes the current menu and advances the
 * container counter. It then sends an OpenAmatsumaraMenuPayload with the menu type, the new
 * counter, the player id, the skill id, a page, and the storage's slot count and stack limit. The
 * opener builds the server menu with the same counter, assigns it to player.containerMenu, passes
 * it to ServerPlayerMenuCompat.initMenu and plays the spatial storage sound. The counter must
 * advance before the payload and the menu read it, or the two would carry different ids.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AmatsumaraSkill;
import com.github.ixrotro.trnightmare.compat.minecraft.ServerPlayerMenuCompat;
import com.github.ixrotro.trnightmare.menu.AmatsumaraEnchantingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraRefiningMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraRepeatCraftingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSkillEngravingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraSmithingMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraStorageMenu;
import com.github.ixrotro.trnightmare.network.play2client.OpenAmatsumaraMenuPayload;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

public final class AmatsumaraMenus {
    private AmatsumaraMenus() {
    }

    public static void openKiln(ServerPlayer player, ManasSkillInstance instance) {
        open(player, instance, OpenAmatsumaraMenuPayload.MenuType.KILN, 0);
        // The kiln state is loaded from the skill instance after the payload is sent, and the
        // payload still reports the skill's spatial storage dimensions.
        AmatsumaraPortableKiln kiln = AmatsumaraPortableKiln.load(instance, player.registryAccess());
        player.containerMenu = new AmatsumaraKilnMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                instance,
                kiln);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openStorage(ServerPlayer player, ManasSkillInstance instance, int page) {
        // Storage is the only menu that uses a page; the other openers send page 0.
        open(player, instance, OpenAmatsumaraMenuPayload.MenuType.STORAGE, page);
        player.containerMenu = new AmatsumaraStorageMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                instance,
                page);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openEnchanting(ServerPlayer player, ManasSkillInstance instance) {
        open(player, instance, OpenAmatsumaraMenuPayload.MenuType.ENCHANTING, 0);
        player.containerMenu = new AmatsumaraEnchantingMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                instance);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openSkillEngraving(ServerPlayer player, ManasSkillInstance instance) {
        open(player, instance, OpenAmatsumaraMenuPayload.MenuType.SKILL_ENGRAVING, 0);
        player.containerMenu = new AmatsumaraSkillEngravingMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                instance);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openSmithing(ServerPlayer player, ManasSkillInstance instance) {
        open(player, instance, OpenAmatsumaraMenuPayload.MenuType.SMITHING, 0);
        player.containerMenu = new AmatsumaraSmithingMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                net.minecraft.world.inventory.ContainerLevelAccess.NULL,
                instance);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openRefining(ServerPlayer player, ManasSkillInstance instance) {
        // Refining loads its own storage first, so the payload reports that storage's size and
        // stack limit instead of the skill's spatial storage, and the same loaded container is
        // handed to the menu.
        io.github.manasmods.tensura.menu.container.SpatialStorageContainer refiningStorage = AmatsumaraRefiningStorageHelper.load(instance,
                player.registryAccess());
        open(player,
                instance,
                OpenAmatsumaraMenuPayload.MenuType.REFINING,
                0,
                refiningStorage.getContainerSize(),
                refiningStorage.getMaxStackSize());
        player.containerMenu = new AmatsumaraRefiningMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                instance,
                refiningStorage);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    public static void openRepeatCrafting(ServerPlayer player, ManasSkillInstance instance) {
        // Same pattern as refining, with the repeat crafting storage used for both the payload and
        // the menu.
        io.github.manasmods.tensura.menu.container.SpatialStorageContainer repeatStorage = AmatsumaraRepeatCraftingStorageHelper.load(instance,
                player.registryAccess());
        open(player,
                instance,
                OpenAmatsumaraMenuPayload.MenuType.REPEAT_CRAFTING,
                0,
                repeatStorage.getContainerSize(),
                repeatStorage.getMaxStackSize());
        player.containerMenu = new AmatsumaraRepeatCraftingMenu(ServerPlayerMenuCompat.getContainerCounter(player),
                player.getInventory(),
                player,
                instance,
                repeatStorage);
        ServerPlayerMenuCompat.initMenu(player, player.containerMenu);
        playOpenSound(player);
    }

    private static void open(ServerPlayer player, ManasSkillInstance instance, OpenAmatsumaraMenuPayload.MenuType type, int page) {
        // The instance's skill must be an AmatsumaraSkill, or the cast throws ClassCastException;
        // its spatial storage supplies the size and stack limit sent to the client.
        io.github.manasmods.tensura.menu.container.SpatialStorageContainer container = ((AmatsumaraSkill)instance.getSkill()).getSpatialStorage(instance, player.registryAccess());
        open(player, instance, type, page, container.getContainerSize(), container.getMaxStackSize());
    }

    private static void open(ServerPlayer player,
            ManasSkillInstance instance,
            OpenAmatsumaraMenuPayload.MenuType type,
            int page,
            int containerSize,
            int stackSize) {
        // Closing first runs the previous menu's close handling and notifies the client before the
        // new id is issued.
        player.closeContainer();
        ServerPlayerMenuCompat.nextContainerCounter(player);
        PacketDistributor.sendToPlayer(player, new OpenAmatsumaraMenuPayload(type,
                ServerPlayerMenuCompat.getContainerCounter(player),
                player.getId(),
                instance.getSkillId(),
                page,
                containerSize,
                stackSize));
    }

    private static void playOpenSound(ServerPlayer player) {
        // Played at volume 0.75 and pitch 1.0 through playNotifySound, which sends it only to this
        // player.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75F, 1.0F);
    }
}
