/*
 * Shows four lists of skill ids for the Skill Storage skill: stored, creatable, updatable and
 * duplicable, each sorted by resource path. A click runs one SkillStorageHelper action on the
 * chosen entry. Each click packs an action code and a list index into one button id. The server
 * decodes both, checks that the player still has the skill and that this menu is still open, then
 * passes the entry's registry id to the helper. After a successful action the skill opens its
 * storage menu again for the same instance. The snapshot method gathers the four lists on the
 * server.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageHelper;
import com.github.ixrotro.trnightmare.ability.skill.extra.SkillStorageSkill;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class SkillStorageMenu extends AbstractContainerMenu {
    /**
     * Action codes sit in the low 16 bits of a button id as signed shorts, and the upper bits hold
     * the list index plus one.
     */
    public static final int ACTION_STORE = -100;
    public static final int ACTION_CREATE = -101;
    public static final int ACTION_UPDATE = -102;
    public static final int ACTION_DUPLICATE = -103;

    private final ManasSkill ability;
    private final List<ManasSkill> storedSkills;
    private final List<ManasSkill> creationSkills;
    private final List<ManasSkill> updateSkills;
    private final List<ManasSkill> duplicationSkills;

    /**
     * Reads the ability id, then the stored, creation, update and duplication lists, in the order
     * of the constructor's parameters.
     */
    public SkillStorageMenu(int containerId, Inventory inventory, FriendlyByteBuf buf) {
        this(
                containerId,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readList(FriendlyByteBuf::readResourceLocation),
                buf.readList(FriendlyByteBuf::readResourceLocation),
                buf.readList(FriendlyByteBuf::readResourceLocation),
                buf.readList(FriendlyByteBuf::readResourceLocation)
        );
    }

    public SkillStorageMenu(int containerId, ManasSkill ability, List<ResourceLocation> storedSkills,
                            List<ResourceLocation> creationSkills, List<ResourceLocation> updateSkills,
                            List<ResourceLocation> duplicationSkills) {
        super(NightmareMenuTypes.SKILL_STORAGE.get(), containerId);
        this.ability = ability;
        this.storedSkills = toSkills(storedSkills);
        this.creationSkills = toSkills(creationSkills);
        this.updateSkills = toSkills(updateSkills);
        this.duplicationSkills = toSkills(duplicationSkills);
    }

    /**
     * Sorting before lookup and dropping unknown ids keeps client and server indices in step when
     * both see the same registry.
     */
    private static List<ManasSkill> toSkills(List<ResourceLocation> ids) {
        return ids.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(r -> SkillAPI.getSkillRegistry().get(r))
                .filter(Objects::nonNull)
                .toList();
    }

    public ManasSkill getAbility() {
        return ability;
    }

    public List<ManasSkill> getStoredSkills() {
        return storedSkills;
    }

    public List<ManasSkill> getCreationSkills() {
        return creationSkills;
    }

    public List<ManasSkill> getUpdateSkills() {
        return updateSkills;
    }

    public List<ManasSkill> getDuplicationSkills() {
        return duplicationSkills;
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int buttonId) {
        // With any other ability, every button does nothing.
        if (!(ability instanceof SkillStorageSkill)) {
            return false;
        }
        int actionId = decodeActionId(buttonId);
        if (player.level().isClientSide()) {
            // On the client only recognised action codes count as handled, and no work is done.
            return isActionButton(actionId);
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return false;
        }

        // Example: index 2 with ACTION_CREATE packs to 196608 + 65435 = 262043; the low half,
        // 65435, read as a short is -101, and the upper half, 3, gives index 2.
        int selectedIndex = decodeSelectedIndex(buttonId);
        if (!isActionButton(actionId)) {
            return false;
        }
        var storage = SkillAPI.getSkillsFrom(player);
        var instanceOpt = storage.getSkill(ability);
        if (instanceOpt.isEmpty()) {
            return false;
        }
        var instance = instanceOpt.get();

        // Each action takes its index from its own list, so the same index names a different skill
        // in each action.
        boolean handled = switch (actionId) {
            case ACTION_DUPLICATE -> executeAction(serverPlayer, instance, duplicationSkills, selectedIndex, SkillStorageHelper::duplicateSkill);
            case ACTION_UPDATE -> executeAction(serverPlayer, instance, updateSkills, selectedIndex, SkillStorageHelper::updateStoredSkillMastery);
            case ACTION_CREATE -> executeAction(serverPlayer, instance, creationSkills, selectedIndex, SkillStorageHelper::createFromStorage);
            case ACTION_STORE -> executeAction(serverPlayer, instance, storedSkills, selectedIndex, SkillStorageHelper::destroyMemory);
            default -> false;
        };
        // Only a successful action reopens the menu; after a failure the current menu stays as it
        // is.
        if (handled) {
            ((SkillStorageSkill) ability).openStorageMenu(instance, serverPlayer);
        }
        return handled;
    }

    private boolean executeAction(ServerPlayer player, ManasSkillInstance instance, List<ManasSkill> source, int selectedIndex,
                                  SkillStorageAction action) {
        // Rejects clicks aimed at a menu that is no longer the player's open one.
        if (player.containerMenu != this) {
            return false;
        }
        // Catches stale or badly packed indices, including -1 from decodeSelectedIndex.
        if (selectedIndex < 0 || selectedIndex >= source.size()) {
            return false;
        }
        var selectedSkillId = SkillAPI.getSkillRegistry().getId(source.get(selectedIndex));
        // A skill without a registry id fails without calling the helper.
        return selectedSkillId != null && action.run(player, instance, selectedSkillId);
    }

    private static int decodeActionId(int buttonId) {
        // Masking and then casting to short brings back negative codes: 0xFF9B becomes -101.
        return (short) (buttonId & 0xFFFF);
    }

    private static int decodeSelectedIndex(int buttonId) {
        // A bare negative code such as -101 gives index 0, and a positive id below 65536 gives -1,
        // which executeAction rejects.
        if (buttonId < 0) {
            return 0;
        }
        return (buttonId >>> 16) - 1;
    }

    /**
     * Takes the decoded action code, not the raw button id.
     */
    private static boolean isActionButton(int buttonId) {
        return buttonId == ACTION_STORE
                || buttonId == ACTION_CREATE
                || buttonId == ACTION_UPDATE
                || buttonId == ACTION_DUPLICATE;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * The creation and update lists also depend on the skill instance, while the stored and
     * duplication lists depend only on the player.
     */
    public static SkillStorageSnapshot snapshot(ServerPlayer player, ManasSkillInstance instance) {
        return new SkillStorageSnapshot(
                SkillStorageHelper.listStorageMenu(player),
                SkillStorageHelper.listCreationMenu(player, instance),
                SkillStorageHelper.listUpdateMenu(player, instance),
                SkillStorageHelper.listDuplicationMenu(player)
        );
    }

    public record SkillStorageSnapshot(List<ResourceLocation> stored, List<ResourceLocation> creation,
                                       List<ResourceLocation> update, List<ResourceLocation> duplication) {
    }

    /**
     * Shared shape of the four SkillStorageHelper methods, so executeAction can run any of them;
     * true marks the action as handled.
     */
    @FunctionalInterface
    private interface SkillStorageAction {
        boolean run(ServerPlayer player, ManasSkillInstance instance, ResourceLocation skillId);
    }
}
