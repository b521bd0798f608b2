/*
 * Runs a menu around a portable kiln that lives inside a skill instance rather than in the world.
 * On the server each broadcastChanges ticks the kiln and copies eight of its values into int data
 * slots, which the client writes back into its own kiln copy through applyClientSync. The two
 * molten bar types cross the network as 1-based positions in the sorted KILN_MOLTEN registry list,
 * with 0 meaning empty. Buttons 0 and 1 step through mixing recipes, and closing the menu on the
 * server saves the kiln back into the skill instance.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraPortableKiln;
import com.github.ixrotro.trnightmare.menu.slot.AmatsumaraMixingSlot;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.data.recipe.KilnMoltenMaterial;
import io.github.manasmods.tensura.menu.slot.TensuraFuelSlot;
import io.github.manasmods.tensura.recipe.KilnMeltingRecipe;
import io.github.manasmods.tensura.recipe.input.KilnMeltingRecipeInput;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;

import java.util.Comparator;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.StackedContents;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.inventory.RecipeBookType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

public class AmatsumaraKilnMenu extends RecipeBookMenu<KilnMeltingRecipeInput, KilnMeltingRecipe> {
    private final AmatsumaraPortableKiln kiln;
    private final ManasSkillInstance instance;
    public final Level level;
    private final ContainerData kilnData;
    /**
     * Each lastSynced value starts at Integer.MIN_VALUE, so the first kilnStateChanged call after
     * opening always reports a change and forces a full resync.
     */
    private int lastSyncedMolten;
    private int lastSyncedMagic;
    private int lastSyncedMelting;
    private int lastSyncedMaxMelting;
    private int lastSyncedRecipeIndex;
    private int lastSyncedRecipeCount;
    private int lastSyncedLeftBar;
    private int lastSyncedRightBar;
    /**
     * Positions inside kilnData; syncKilnDataToContainer and applyKilnDataFromContainer must use
     * the same index for each value.
     */
    private static final int DATA_MOLTEN = 0;
    private static final int DATA_MAGIC = 1;
    private static final int DATA_MELTING = 2;
    private static final int DATA_MAX_MELTING = 3;
    private static final int DATA_RECIPE_INDEX = 4;
    private static final int DATA_RECIPE_COUNT = 5;
    private static final int DATA_LEFT_BAR = 6;
    private static final int DATA_RIGHT_BAR = 7;

    /**
     * Client-side entry point: the opening packet must carry the id of the skill whose instance
     * holds the kiln, and the client rebuilds the menu from its own copy of that skill.
     */
    public AmatsumaraKilnMenu(int id, Inventory inv, FriendlyByteBuf buf) {
        this(id, inv, buf.readResourceLocation());
    }

    public AmatsumaraKilnMenu(int id, Inventory inv, ResourceLocation skillId) {
        this(id, inv, findInstance(inv.player, skillId));
    }

    public AmatsumaraKilnMenu(int id, Inventory inv, ManasSkillInstance instance) {
        this(id, inv, instance, AmatsumaraPortableKiln.load(instance, inv.player.registryAccess()));
    }

    public AmatsumaraKilnMenu(int id, Inventory inv, ManasSkillInstance instance, AmatsumaraPortableKiln kiln) {
        super((MenuType)NightmareMenuTypes.AMATSUMARA_KILN.get(), id);
        // Eight int slots, one for each DATA_ index 0 to 7.
        this.kilnData = new SimpleContainerData(8);
        this.lastSyncedMolten = Integer.MIN_VALUE;
        this.lastSyncedMagic = Integer.MIN_VALUE;
        this.lastSyncedMelting = Integer.MIN_VALUE;
        this.lastSyncedMaxMelting = Integer.MIN_VALUE;
        this.lastSyncedRecipeIndex = Integer.MIN_VALUE;
        this.lastSyncedRecipeCount = Integer.MIN_VALUE;
        this.lastSyncedLeftBar = Integer.MIN_VALUE;
        this.lastSyncedRightBar = Integer.MIN_VALUE;
        this.instance = instance;
        this.kiln = kiln;
        this.level = inv.player.level();
        // The order in which slots are added fixes the menu indices: 0 is the input (kiln slot 1),
        // 1 is fuel (kiln slot 0), 2 is the mixing output (kiln slot 2), 3 to 29 are the main
        // inventory and 30 to 38 the hotbar. quickMoveStack, clearCraftingContent and the index-2
        // checks depend on this order.
        this.addSlot(new Slot(kiln, 1, 203, 52));
        this.addSlot(new TensuraFuelSlot(kiln, 0, 203, 98));
        this.addSlot(new AmatsumaraMixingSlot(kiln, 2, 80, 36, this));
        this.addPlayerInventory(inv);
        this.addPlayerHotbar(inv);
        this.addDataSlots(this.kilnData);
        // Only the server prepares the kiln; the client gets its values through the data slots.
        if (!this.level.isClientSide()) {
            kiln.prepareForMenu(this.level.registryAccess(), this.level);
        }

        // Fills the data slots straight away so they hold the kiln's current values and do not
        // start at zero.
        this.syncKilnDataToContainer();
    }

    private static ManasSkillInstance findInstance(Player player, ResourceLocation skillId) {
        // orElseThrow throws if the player lacks this skill, so opening fails instead of producing
        // a menu with no instance.
        return SkillAPI.getSkillsFrom(player).getSkill(skillId).orElseThrow();
    }

    public AmatsumaraPortableKiln getKiln() {
        return this.kiln;
    }

    public ManasSkillInstance getInstance() {
        return this.instance;
    }

    /**
     * The server side advances the kiln here, then pushes every slot and data value whenever any
     * tracked value differs from the last push. The client side only copies the received data back
     * into its kiln.
     */
    public void broadcastChanges() {
        if (!this.level.isClientSide()) {
            this.kiln.tick(this.level, this.instance, this.level.registryAccess());
            this.syncKilnDataToContainer();
            // kilnStateChanged also stores the new values as last synced, so it must run once per
            // call and only after the kiln has ticked.
            if (this.kilnStateChanged()) {
                this.syncRemoteSlots();
                this.sendAllDataToRemote();
            }
        } else {
            this.applyKilnDataFromContainer();
        }

        super.broadcastChanges();
    }

    /**
     * Forces a full resync after a button action. It does not update the lastSynced values, so the
     * next broadcastChanges may detect the change again and resend once more.
     */
    public void syncAfterKilnAction() {
        if (!this.level.isClientSide()) {
            this.syncKilnDataToContainer();
            this.syncRemoteSlots();
            this.sendAllDataToRemote();
        }
    }

    private boolean kilnStateChanged() {
        List<ResourceLocation> moltenTypes = this.moltenTypeList();
        int leftBar = moltenTypeIndex(this.kiln.getLeftBarIdOrEmpty(), moltenTypes);
        int rightBar = moltenTypeIndex(this.kiln.getRightBarIdOrEmpty(), moltenTypes);
        // The bars are compared as registry positions, the same form that goes over the network,
        // so a type missing from the registry and no type at all count as equal.
        if (this.kiln.getMoltenAmount() == this.lastSyncedMolten && this.kiln.getMagicMaterialAmount() == this.lastSyncedMagic && this.kiln.getMeltingProgress() == this.lastSyncedMelting && this.kiln.getMaxMeltingProgress() == this.lastSyncedMaxMelting && this.kiln.getSelectedRecipeIndex() == this.lastSyncedRecipeIndex && this.kiln.getTotalPossibleRecipes() == this.lastSyncedRecipeCount && leftBar == this.lastSyncedLeftBar && rightBar == this.lastSyncedRightBar) {
            return false;
        } else {
            this.lastSyncedMolten = this.kiln.getMoltenAmount();
            this.lastSyncedMagic = this.kiln.getMagicMaterialAmount();
            this.lastSyncedMelting = this.kiln.getMeltingProgress();
            this.lastSyncedMaxMelting = this.kiln.getMaxMeltingProgress();
            this.lastSyncedRecipeIndex = this.kiln.getSelectedRecipeIndex();
            this.lastSyncedRecipeCount = this.kiln.getTotalPossibleRecipes();
            this.lastSyncedLeftBar = leftBar;
            this.lastSyncedRightBar = rightBar;
            return true;
        }
    }

    private void syncKilnDataToContainer() {
        List<ResourceLocation> moltenTypes = this.moltenTypeList();
        this.kilnData.set(DATA_MOLTEN, this.kiln.getMoltenAmount());
        this.kilnData.set(DATA_MAGIC, this.kiln.getMagicMaterialAmount());
        this.kilnData.set(DATA_MELTING, this.kiln.getMeltingProgress());
        this.kilnData.set(DATA_MAX_MELTING, this.kiln.getMaxMeltingProgress());
        this.kilnData.set(DATA_RECIPE_INDEX, this.kiln.getSelectedRecipeIndex());
        this.kilnData.set(DATA_RECIPE_COUNT, this.kiln.getTotalPossibleRecipes());
        // ContainerData holds only ints, so each bar id is sent as its position in the sorted type
        // list.
        this.kilnData.set(DATA_LEFT_BAR, moltenTypeIndex(this.kiln.getLeftBarIdOrEmpty(), moltenTypes));
        this.kilnData.set(DATA_RIGHT_BAR, moltenTypeIndex(this.kiln.getRightBarIdOrEmpty(), moltenTypes));
    }

    private void applyKilnDataFromContainer() {
        List<ResourceLocation> moltenTypes = this.moltenTypeList();
        // The client turns positions back into ids using its own sorted list, so this works only
        // when both sides have the same KILN_MOLTEN registry contents.
        this.kiln.applyClientSync(this.kilnData.get(DATA_MOLTEN), this.kilnData.get(DATA_MAGIC), this.kilnData.get(DATA_MELTING), this.kilnData.get(DATA_MAX_MELTING), this.kilnData.get(DATA_RECIPE_INDEX), this.kilnData.get(DATA_RECIPE_COUNT), moltenTypeAt(this.kilnData.get(DATA_LEFT_BAR), moltenTypes), moltenTypeAt(this.kilnData.get(DATA_RIGHT_BAR), moltenTypes));
    }

    private List<ResourceLocation> moltenTypeList() {
        // Sorting by id gives the same order on both sides whatever order the registry streams its
        // entries in.
        return this.level.registryAccess().registryOrThrow(TensuraCustomData.KILN_MOLTEN).stream().map(KilnMoltenMaterial::type).sorted(Comparator.naturalOrder()).toList();
    }

    /**
     * Example with types [a:x, b:y]: b:y gives 2, a:x gives 1. Null, EMPTY or an id not in the
     * list all give 0.
     */
    private static int moltenTypeIndex(ResourceLocation id, List<ResourceLocation> types) {
        if (id != null && !KilnMeltingRecipe.EMPTY.equals(id)) {
            int index = types.indexOf(id);
            return index < 0 ? 0 : index + 1;
        } else {
            return 0;
        }
    }

    private static ResourceLocation moltenTypeAt(int index, List<ResourceLocation> types) {
        // Inverse of moltenTypeIndex: 2 returns types.get(1), while 0 or anything beyond the list
        // size returns EMPTY.
        return index > 0 && index <= types.size() ? types.get(index - 1) : KilnMeltingRecipe.EMPTY;
    }

    /**
     * Only the server writes the kiln back into the skill instance; the client copy is thrown
     * away.
     */
    public void removed(Player player) {
        if (!player.level().isClientSide()) {
            AmatsumaraPortableKiln.save(this.instance, this.kiln, player.registryAccess());
        }

        super.removed(player);
    }

    /**
     * Left empty, so recipe-book placement sees none of the kiln's items.
     */
    public void fillCraftSlotsStackedContents(StackedContents stackedContents) {
    }

    /**
     * Menu slot 0 is the kiln's input slot (kiln index 1).
     */
    public void clearCraftingContent() {
        this.getSlot(0).set(ItemStack.EMPTY);
    }

    public boolean recipeMatches(RecipeHolder<KilnMeltingRecipe> recipeHolder) {
        // The input item, both bar types, both fluid amounts and the capacity make up the recipe
        // input, so a recipe match can depend on the kiln's fill level as well as on the item.
        KilnMeltingRecipeInput recipeInput = new KilnMeltingRecipeInput(this.kiln.getItem(1), this.kiln.getLeftBarId(), this.kiln.getRightBarId(), this.kiln.getMoltenAmount(), this.kiln.getMagicMaterialAmount(), this.kiln.getMaxMoltenAmount());
        return recipeHolder.value().matches(recipeInput, this.level);
    }

    public int getResultSlotIndex() {
        return 0;
    }

    public int getGridWidth() {
        return 1;
    }

    public int getGridHeight() {
        return 1;
    }

    public int getSize() {
        return 2;
    }

    public RecipeBookType getRecipeBookType() {
        return null;
    }

    /**
     * The mixing output slot (2) is the only one left out of moving to the inventory.
     */
    public boolean shouldMoveToInventory(int slotIndex) {
        return slotIndex != 2;
    }

    public boolean isSmelting() {
        return this.kiln.getMeltingProgress() > 0;
    }

    public boolean hasFuel() {
        return this.kiln.getFuelTime() > 0;
    }

    /**
     * Scales the molten amount to a 74-pixel bar. Example: 500 of a 1000 capacity gives 500 * 74 /
     * 1000 = 37. An amount of 0 returns 0 without dividing.
     */
    public int getMoltenProgress() {
        int progress = this.kiln.getMoltenAmount();
        int progressArrowSize = 74;
        return progress != 0 ? progress * progressArrowSize / this.kiln.getMaxMoltenAmount() : 0;
    }

    /**
     * Same 74-pixel scaling as getMoltenProgress, applied to the magic material amount and
     * measured against the same molten capacity.
     */
    public int getMagisteelProgress() {
        int progress = this.kiln.getMagicMaterialAmount();
        int progressArrowSize = 74;
        return progress != 0 ? progress * progressArrowSize / this.kiln.getMaxMoltenAmount() : 0;
    }

    /**
     * Clamping keeps the 25-pixel arrow from overrunning. For example, 30 of 20 becomes 20 * 25 /
     * 20 = 25. When the maximum is 0, any non-negative progress clamps to 0, so no division takes
     * place.
     */
    public int getScaledProgress() {
        int maxProgress = this.kiln.getMaxMeltingProgress();
        int progress = Math.min(this.kiln.getMeltingProgress(), maxProgress);
        int progressArrowSize = 25;
        return progress != 0 ? progress * progressArrowSize / maxProgress : 0;
    }

    /**
     * Example: 100 of 200 fuel ticks gives 100 * 13 / 200 = 6 pixels. A zero maximum returns 0
     * instead of dividing.
     */
    public int getScaledFuelProgress() {
        int fuelProgress = this.kiln.getFuelTime();
        int maxFuelProgress = this.kiln.getMaxFuelTime();
        int fuelProgressSize = 13;
        return maxFuelProgress != 0 ? fuelProgress * fuelProgressSize / maxFuelProgress : 0;
    }

    /**
     * The kiln belongs to a skill, not to a block, so the only check is that the player is alive
     * and there is no distance test.
     */
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    private void addPlayerInventory(Inventory playerInventory) {
        // Inventory indices 9 to 35 become menu slots 3 to 29, laid out on an 18-pixel grid
        // starting at x 8, y 86.
        for(int i = 0; i < 3; ++i) {
            for(int l = 0; l < 9; ++l) {
                this.addSlot(new Slot(playerInventory, l + i * 9 + 9, 8 + l * 18, 86 + i * 18));
            }
        }

    }

    private void addPlayerHotbar(Inventory playerInventory) {
        for(int i = 0; i < 9; ++i) {
            // Hotbar inventory indices 0 to 8 become menu slots 30 to 38.
            this.addSlot(new Slot(playerInventory, i, 8 + i * 18, 144));
        }

    }

    public boolean canTakeItemForPickAll(ItemStack stack, Slot slot) {
        // Keeps a double-click pick-all from pulling items out of the mixing slot.
        return slot.index != 2 && super.canTakeItemForPickAll(stack, slot);
    }

    /**
     * Button 0 selects the next mixing recipe and button 1 the previous one. The client only
     * predicts success from whether more than one recipe exists, while the server checks the real
     * next or previous recipe and then resyncs.
     */
    public boolean clickMenuButton(Player player, int buttonId) {
        if (player.level().isClientSide()) {
            return buttonId == 0 ? this.kiln.getTotalPossibleRecipes() > 1 : buttonId == 1 && this.kiln.getTotalPossibleRecipes() > 1;
        } else if (buttonId == 0 && this.kiln.hasNextMixingRecipe()) {
            this.kiln.mixingNextRecipe();
            this.kiln.refreshSelectedMixingRecipe(player.registryAccess());
            this.syncAfterKilnAction();
            return true;
        } else if (buttonId == 1 && this.kiln.hasPrevMixingRecipe()) {
            this.kiln.mixingPrevRecipe();
            this.kiln.refreshSelectedMixingRecipe(player.registryAccess());
            this.syncAfterKilnAction();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Records each slot's current stack as the remote copy, ahead of the full sendAllDataToRemote
     * that follows.
     */
    private void syncRemoteSlots() {
        for(int slot = 0; slot < this.slots.size(); ++slot) {
            Slot menuSlot = this.slots.get(slot);
            this.setRemoteSlot(slot, menuSlot.getItem());
        }

    }

    /**
     * Shift-click routing that relies on the slot order set in the constructor.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack stackInSlot = slot.getItem();
            result = stackInSlot.copy();
            if (index == 2) {
                // The end index is exclusive, so this covers menu slots 3 to 38, and the reverse
                // flag fills from the hotbar end first.
                if (!this.moveItemStackTo(stackInSlot, 3, 39, true)) {
                    return ItemStack.EMPTY;
                }

                // Lets the mixing slot react to the number of items moved, found from the
                // difference between the copy and the stack that is left.
                slot.onQuickCraft(stackInSlot, result);
            } else if (index >= 3 && index < 40) {
                // Player items go first to input or fuel (menu slots 0 and 1). If neither accepts
                // them, main inventory items go to the hotbar and hotbar items to the main
                // inventory.
                if (!this.moveItemStackTo(stackInSlot, 0, 2, false)) {
                    if (index < 30) {
                        if (!this.moveItemStackTo(stackInSlot, 30, 39, false)) {
                            return ItemStack.EMPTY;
                        }
                    } else if (!this.moveItemStackTo(stackInSlot, 3, 30, false)) {
                        return ItemStack.EMPTY;
                    }
                }
            } else if (!this.moveItemStackTo(stackInSlot, 3, 39, false)) {
                return ItemStack.EMPTY;
            }

            if (stackInSlot.isEmpty()) {
                slot.setByPlayer(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved; returning EMPTY stops the caller's repeated
            // quick-move loop.
            if (stackInSlot.getCount() == result.getCount()) {
                return ItemStack.EMPTY;
            }

            slot.onTake(player, stackInSlot);
            if (index == 2) {
                player.drop(stackInSlot, false);
            }
        }

        return result;
    }
}
