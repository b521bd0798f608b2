/*
 * Keeps a three-slot kiln (fuel, melt input, mixing preview) inside a skill instance's tag, where
 * it melts the input item into two material gauges and lists the mixing recipes those gauges can
 * feed. On the server, tick compares cached snapshots of the input stack, gauge amounts, preview
 * stack and selected index to decide whether to rebuild the sorted mixing-recipe list and whether
 * to advance melting. It then writes the whole state back with save. prepareForMenu rebuilds the
 * list and preview before a menu is shown, and the next/prev methods only move the index and force
 * a preview rewrite. Fuel values are pinned at 200 and never consumed, and applyClientSync
 * overwrites the display fields on the receiving side.
 */
package com.github.ixrotro.trnightmare.feature.amatsumara;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.data.recipe.KilnMoltenMaterial;
import io.github.manasmods.tensura.recipe.KilnMeltingRecipe;
import io.github.manasmods.tensura.recipe.KilnMixingRecipe;
import io.github.manasmods.tensura.recipe.input.KilnMeltingRecipeInput;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

public class AmatsumaraPortableKiln implements Container {
    /**
     * Compound key inside the skill instance tag; load reads it and save writes it, so both must
     * stay in step.
     */
    public static final String TAG_KILN = "AmatsumaraKiln";

    public static final int INPUT_FUEL_SLOT_INDEX = 0;
    public static final int INPUT_SLOT_INDEX = 1;
    public static final int OUTPUT_MIXING_SLOT_INDEX = 2;

    /**
     * Shared cap for both gauges: meltMaterial clamps each sum here, so 500 molten plus 144 gives
     * 576, not 644.
     */
    public static final int MAX_MOLTEN = 576;
    /**
     * Added each tick that a melting recipe matches; for a smeltTick of 100, progress reaches 100
     * after 25 ticks and the 26th tick applies the result.
     */
    public static final int PROGRESS_PER_TICK = 4;

    private NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);

    /**
     * The left gauge holds non-magic molten material and the right gauge magic material;
     * KilnMeltingRecipe.EMPTY marks a gauge with no material type.
     */
    private Optional<ResourceLocation> leftBarId = Optional.of(KilnMeltingRecipe.EMPTY);
    private Optional<ResourceLocation> rightBarId = Optional.of(KilnMeltingRecipe.EMPTY);
    private int moltenAmount;
    private int magicMaterialAmount;
    private int fuelTime = 200;
    private int maxFuelTime = 200;
    private int meltingProgress;
    private int maxMeltingProgress = 100;
    /**
     * Snapshots of the last-seen state; checkMixingCache and checkMeltingCache compare against
     * them to detect changes between ticks.
     */
    private ItemStack lastMixingStack = ItemStack.EMPTY;
    private ItemStack lastInputStack = ItemStack.EMPTY;
    private int lastMagicAmount;
    private int lastMoltenAmount;
    private List<RecipeHolder<KilnMixingRecipe>> possibleMixingRecipes = new ArrayList<>();
    private int selectedRecipeIndex;
    /**
     * -1 never equals a valid index, so setting it forces the next check to rewrite the preview
     * slot.
     */
    private int lastSelectedRecipeIndex = -1;
    /**
     * Remembered so that a switch to a different matching melting recipe restarts progress instead
     * of carrying it over.
     */
    private RecipeHolder<KilnMeltingRecipe> lastMeltingRecipe;
    /**
     * Restored from NBT while possibleMixingRecipes is not, so after load the count can be
     * non-zero while the list stays empty until updatePossibleMixingRecipes runs.
     */
    private int totalPossibleRecipes;

    /**
     * A missing or empty compound yields a kiln with the field defaults, such as empty gauges and
     * max progress 100.
     */
    public static AmatsumaraPortableKiln load(ManasSkillInstance instance, HolderLookup.Provider provider) {
        AmatsumaraPortableKiln kiln = new AmatsumaraPortableKiln();
        CompoundTag tag = instance.getOrCreateTag().getCompound(TAG_KILN);
        if (!tag.isEmpty()) {
            kiln.loadTag(tag, provider);
        }
        return kiln;
    }

    /**
     * markDirty is needed so the skill instance knows its tag changed and persists it.
     */
    public static void save(ManasSkillInstance instance, AmatsumaraPortableKiln kiln, HolderLookup.Provider provider) {
        instance.getOrCreateTag().put(TAG_KILN, kiln.saveTag(provider));
        instance.markDirty();
    }

    public void loadTag(CompoundTag nbt, HolderLookup.Provider provider) {
        // Starts from a fresh three-slot list so slots absent from the tag end up empty rather
        // than keeping old stacks.
        this.items = NonNullList.withSize(this.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(nbt, this.items, provider);
        // An unparsable id string makes tryParse return null, leaving the gauge id as an empty
        // Optional rather than EMPTY.
        this.leftBarId = nbt.contains("kiln.molten.itemId")
                ? Optional.ofNullable(ResourceLocation.tryParse(nbt.getString("kiln.molten.itemId")))
                : Optional.of(KilnMeltingRecipe.EMPTY);
        this.rightBarId = nbt.contains("kiln.magic.itemId")
                ? Optional.ofNullable(ResourceLocation.tryParse(nbt.getString("kiln.magic.itemId")))
                : Optional.of(KilnMeltingRecipe.EMPTY);
        this.moltenAmount = nbt.getInt("kiln.molten");
        this.magicMaterialAmount = nbt.getInt("kiln.magic");
        this.meltingProgress = nbt.getInt("kiln.workProgress");
        this.maxMeltingProgress = nbt.getInt("kiln.maxWorkProgress");
        // A missing key reads as 0, so this falls back to 100 to keep the maximum progress
        // positive.
        if (this.maxMeltingProgress <= 0) {
            this.maxMeltingProgress = 100;
        }
        this.totalPossibleRecipes = nbt.getInt("kiln.possibleRecipes");
        this.selectedRecipeIndex = nbt.getInt("kiln.currentRecipe");
        // Fuel is never persisted and is always reset to the fixed 200.
        this.fuelTime = 200;
        this.maxFuelTime = 200;
    }

    public CompoundTag saveTag(HolderLookup.Provider provider) {
        CompoundTag nbt = new CompoundTag();
        ContainerHelper.saveAllItems(nbt, this.items, provider);
        this.leftBarId.ifPresent(location -> nbt.putString("kiln.molten.itemId", location.toString()));
        this.rightBarId.ifPresent(location -> nbt.putString("kiln.magic.itemId", location.toString()));
        nbt.putInt("kiln.molten", this.moltenAmount);
        nbt.putInt("kiln.magic", this.magicMaterialAmount);
        nbt.putInt("kiln.workProgress", this.meltingProgress);
        nbt.putInt("kiln.maxWorkProgress", this.maxMeltingProgress);
        // Writes the live list size, which is 0 if the list was never rebuilt since load.
        nbt.putInt("kiln.possibleRecipes", this.possibleMixingRecipes.size());
        nbt.putInt("kiln.currentRecipe", this.selectedRecipeIndex);
        return nbt;
    }

    public void tick(Level level, ManasSkillInstance instance, HolderLookup.Provider provider) {
        // All kiln work runs server-side; the client only receives values through applyClientSync.
        if (level.isClientSide()) {
            return;
        }
        // Nothing is melting and there is no input, so the tick does no work and skips the save.
        if (this.meltingProgress == 0 && this.items.get(INPUT_SLOT_INDEX).isEmpty()) {
            this.fuelTime = 200;
            this.maxFuelTime = 200;
            return;
        }

        // Both checks run before branching so each refreshes its snapshot in the same tick; a
        // short-circuited condition would leave one stale.
        boolean mixingNeedsUpdate = this.checkMixingCache(level);
        boolean meltingNeedsUpdate = this.checkMeltingCache();
        if (mixingNeedsUpdate) {
            this.updatePossibleMixingRecipes(provider, level);
            this.checkSelectedRecipeIndex();
            // The size check guards the case where the rebuilt list is empty and the index was
            // clamped to 0.
            if (this.lastSelectedRecipeIndex != this.selectedRecipeIndex
                    && this.possibleMixingRecipes.size() > this.selectedRecipeIndex) {
                this.items.set(OUTPUT_MIXING_SLOT_INDEX,
                        this.possibleMixingRecipes.get(this.selectedRecipeIndex).value().getResultItem(provider));
                this.lastSelectedRecipeIndex = this.selectedRecipeIndex;
            }
        }
        // Once progress is above 0, melting advances every tick even when no cached state changed.
        if (mixingNeedsUpdate || meltingNeedsUpdate || this.meltingProgress > 0) {
            this.checkMeltingRecipe(provider, level);
        }

        this.fuelTime = 200;
        this.maxFuelTime = 200;

        // Every active tick writes the full state back into the skill tag.
        save(instance, this, provider);
    }

    private boolean checkMeltingCache() {
        // Copies the stack so a later shrink of the live input still counts as a change on the
        // next tick.
        if (!ItemStack.isSameItemSameComponents(this.lastInputStack, this.items.get(INPUT_SLOT_INDEX))) {
            this.lastInputStack = this.items.get(INPUT_SLOT_INDEX).copy();
            return true;
        }
        return false;
    }

    /**
     * Builds a recipe input from the slot and both gauges, finds the melting recipe that fits, and
     * either advances progress or applies the result and restarts; an empty slot or no match
     * resets progress.
     */
    private void checkMeltingRecipe(HolderLookup.Provider provider, Level level) {
        if (this.items.get(INPUT_SLOT_INDEX).isEmpty()) {
            if (this.meltingProgress > 0) {
                this.resetMeltingProgress();
            }
            return;
        }

        KilnMeltingRecipeInput recipeInput = new KilnMeltingRecipeInput(
                this.items.get(INPUT_SLOT_INDEX),
                this.leftBarId,
                this.rightBarId,
                this.moltenAmount,
                this.magicMaterialAmount,
                this.getMaxMoltenAmount()
        );

        RecipeType<KilnMeltingRecipe> meltingType = TensuraRecipes.KILN_MELTING_TYPE.get();
        level.getRecipeManager().getRecipeFor(meltingType, recipeInput, level).ifPresentOrElse(recipe -> {
            // Only a change from one recipe to another resets progress; the first match after a
            // null keeps what has accumulated.
            if (this.lastMeltingRecipe != null && !this.lastMeltingRecipe.id().equals(recipe.id())) {
                this.lastMeltingRecipe = recipe;
                this.resetMeltingProgress();
            } else {
                this.lastMeltingRecipe = recipe;
            }

            int smeltTick = recipe.value().getSmeltTick();
            if (this.maxMeltingProgress != smeltTick) {
                this.maxMeltingProgress = smeltTick;
            }
            // The completion test comes before the increment, so the result is applied one tick
            // after progress reaches smeltTick.
            if (this.meltingProgress >= smeltTick) {
                this.applyMeltingResult(recipe.value(), level);
                this.resetMeltingProgress();
            } else {
                this.meltingProgress += PROGRESS_PER_TICK;
            }
        }, this::resetMeltingProgress);
    }

    /**
     * Adds the primary and then the secondary output to the gauges, then consumes one item from
     * the live input stack.
     */
    private void applyMeltingResult(KilnMeltingRecipe recipe, Level level) {
        this.meltMaterial(level, recipe.getMoltenType(), recipe.getMoltenAmount());
        this.meltMaterial(level, recipe.getSecondaryType(), recipe.getSecondaryAmount());
        ItemStack input = this.items.get(INPUT_SLOT_INDEX);
        if (!input.isEmpty()) {
            input.shrink(1);
        }
    }

    /**
     * Scans the KILN_MOLTEN registry for the first entry whose type equals the given type; magic
     * entries fill the right gauge, others the left, and an unknown type adds nothing.
     */
    private void meltMaterial(Level level, ResourceLocation type, int amount) {
        if (amount <= 0 || type == null || KilnMeltingRecipe.EMPTY.equals(type)) {
            return;
        }
        for (KilnMoltenMaterial material : level.registryAccess()
                .registryOrThrow(TensuraCustomData.KILN_MOLTEN).stream().toList()) {
            if (!material.type().equals(type)) {
                continue;
            }
            if (material.magic()) {
                // The gauge id is replaced with this material's type whatever was stored there
                // before.
                this.rightBarId = Optional.of(material.type());
                this.magicMaterialAmount = Math.min(this.getMaxMoltenAmount(), this.magicMaterialAmount + amount);
            } else {
                this.leftBarId = Optional.of(material.type());
                this.moltenAmount = Math.min(this.getMaxMoltenAmount(), this.moltenAmount + amount);
            }
            return;
        }
    }

    /**
     * With an empty list it clears the preview; otherwise it clamps the index and shows that
     * recipe's result, marking the index as displayed.
     */
    public void refreshSelectedMixingRecipe(HolderLookup.Provider provider) {
        if (this.possibleMixingRecipes.isEmpty()) {
            this.items.set(OUTPUT_MIXING_SLOT_INDEX, ItemStack.EMPTY);
            this.lastSelectedRecipeIndex = this.selectedRecipeIndex;
            return;
        }
        this.checkSelectedRecipeIndex();
        this.items.set(OUTPUT_MIXING_SLOT_INDEX,
                this.possibleMixingRecipes.get(this.selectedRecipeIndex).value().getResultItem(provider));
        this.lastSelectedRecipeIndex = this.selectedRecipeIndex;
    }

    private void resetMeltingProgress() {
        this.meltingProgress = 0;
        this.maxMeltingProgress = 100;
        // Clearing the snapshot makes checkMeltingCache report a change on the next tick, so
        // melting is re-checked even though progress is now 0.
        this.lastInputStack = ItemStack.EMPTY;
    }

    /**
     * Syncing the gauge snapshots here stops the first tick after opening from treating the
     * current amounts as a change.
     */
    public void prepareForMenu(HolderLookup.Provider provider, Level level) {
        this.updatePossibleMixingRecipes(provider, level);
        this.refreshSelectedMixingRecipe(provider);
        this.lastMoltenAmount = this.moltenAmount;
        this.lastMagicAmount = this.magicMaterialAmount;
    }

    /**
     * Both directions use the same test because the index wraps around in both directions.
     */
    public boolean hasPrevMixingRecipe() {
        return this.totalPossibleRecipes > 1;
    }

    public boolean hasNextMixingRecipe() {
        return this.totalPossibleRecipes > 1;
    }

    /**
     * Wraps to the start, so with 3 recipes index 2 goes to 0; the -1 forces the preview to be
     * rewritten.
     */
    public void mixingNextRecipe() {
        if (this.selectedRecipeIndex + 1 >= this.possibleMixingRecipes.size()) {
            this.selectedRecipeIndex = 0;
        } else {
            ++this.selectedRecipeIndex;
        }
        this.lastSelectedRecipeIndex = -1;
    }

    /**
     * Wraps to the end, so with 3 recipes index 0 goes to 2; with an empty list it stays at 0.
     */
    public void mixingPrevRecipe() {
        if (this.selectedRecipeIndex - 1 < 0) {
            this.selectedRecipeIndex = Math.max(0, this.possibleMixingRecipes.size() - 1);
        } else {
            --this.selectedRecipeIndex;
        }
        this.lastSelectedRecipeIndex = -1;
    }

    /**
     * First rewrites the preview if the selection moved, then reports at most one change per call,
     * checking the magic gauge, the molten gauge and the preview item in that order; the remaining
     * snapshots catch up on later ticks.
     */
    private boolean checkMixingCache(Level level) {
        if (this.lastSelectedRecipeIndex != this.selectedRecipeIndex && !this.possibleMixingRecipes.isEmpty()) {
            this.items.set(OUTPUT_MIXING_SLOT_INDEX,
                    this.possibleMixingRecipes.get(this.selectedRecipeIndex).value().getResultItem(level.registryAccess()));
            this.lastSelectedRecipeIndex = this.selectedRecipeIndex;
        }

        if (this.lastMagicAmount != this.magicMaterialAmount) {
            this.lastMagicAmount = this.magicMaterialAmount;
            return true;
        }
        if (this.lastMoltenAmount != this.moltenAmount) {
            this.lastMoltenAmount = this.moltenAmount;
            return true;
        }
        // isSameItem ignores count and components, so only a change of item type counts here.
        if (!ItemStack.isSameItem(this.lastMixingStack, this.items.get(OUTPUT_MIXING_SLOT_INDEX))) {
            this.lastMixingStack = this.items.get(OUTPUT_MIXING_SLOT_INDEX).copy();
            return true;
        }
        return false;
    }

    /**
     * Remembers the selected recipe holder before rebuilding, so that the same recipe stays
     * selected if it is still in the list at a new position; otherwise the selection falls back to
     * 0.
     */
    private void updatePossibleMixingRecipes(HolderLookup.Provider provider, Level level) {
        Optional<RecipeHolder<KilnMixingRecipe>> selectedRecipe =
                this.possibleMixingRecipes.size() > this.selectedRecipeIndex && this.selectedRecipeIndex >= 0
                        ? Optional.of(this.possibleMixingRecipes.get(this.selectedRecipeIndex))
                        : Optional.empty();
        KilnMeltingRecipeInput recipeInput = new KilnMeltingRecipeInput(
                this.items.get(INPUT_SLOT_INDEX),
                this.leftBarId,
                this.rightBarId,
                this.moltenAmount,
                this.magicMaterialAmount,
                this.getMaxMoltenAmount()
        );

        RecipeType<KilnMixingRecipe> mixingType = TensuraRecipes.KILN_MIXING_TYPE.get();
        this.possibleMixingRecipes = level.getRecipeManager()
                .getRecipesFor(mixingType, recipeInput, level)
                .stream()
                .sorted((first, second) -> first.value().compareTo(second.value()))
                .toList();
        this.totalPossibleRecipes = this.possibleMixingRecipes.size();

        selectedRecipe.ifPresentOrElse(kilnMixingRecipe -> {
            if (this.possibleMixingRecipes.contains(kilnMixingRecipe)) {
                this.selectedRecipeIndex = this.possibleMixingRecipes.indexOf(kilnMixingRecipe);
            } else {
                this.selectedRecipeIndex = 0;
            }
        }, () -> this.selectedRecipeIndex = 0);
        if (!this.possibleMixingRecipes.isEmpty()) {
            this.items.set(OUTPUT_MIXING_SLOT_INDEX,
                    this.possibleMixingRecipes.get(this.selectedRecipeIndex).value().getResultItem(provider));
        } else {
            this.items.set(OUTPUT_MIXING_SLOT_INDEX, ItemStack.EMPTY);
        }
    }

    /**
     * Clamps the index against the stored count: 0 when there are no recipes, back by one when at
     * or past the count, and 0 when negative.
     */
    private void checkSelectedRecipeIndex() {
        if (this.totalPossibleRecipes == 0) {
            this.selectedRecipeIndex = 0;
        } else if (this.selectedRecipeIndex >= this.totalPossibleRecipes) {
            --this.selectedRecipeIndex;
        } else if (this.selectedRecipeIndex < 0) {
            this.selectedRecipeIndex = 0;
        }
    }

    /**
     * Deducts the selected recipe's left and right amounts from the gauges and clears a gauge id
     * once its amount is at or below 0. It then checks whether the recipe still matches the
     * reduced gauges: if so, the crafted stack replaces the preview; if not, the recipe list is
     * rebuilt.
     */
    public void performMixing(HolderLookup.Provider provider, Level level) {
        if (this.possibleMixingRecipes.isEmpty()) {
            return;
        }
        RecipeHolder<KilnMixingRecipe> recipe = this.possibleMixingRecipes.get(this.selectedRecipeIndex);
        this.moltenAmount -= recipe.value().getLeftAmount();
        if (this.moltenAmount <= 0) {
            this.leftBarId = Optional.of(KilnMeltingRecipe.EMPTY);
        }
        this.magicMaterialAmount -= recipe.value().getRightAmount();
        if (this.magicMaterialAmount <= 0) {
            this.rightBarId = Optional.of(KilnMeltingRecipe.EMPTY);
        }

        KilnMeltingRecipeInput recipeInput = new KilnMeltingRecipeInput(
                this.items.get(INPUT_SLOT_INDEX),
                this.leftBarId,
                this.rightBarId,
                this.moltenAmount,
                this.magicMaterialAmount,
                this.getMaxMoltenAmount()
        );
        if (recipe.value().matches(recipeInput, level)) {
            ItemStack crafted = recipe.value().assemble(recipeInput, provider);
            this.items.set(OUTPUT_MIXING_SLOT_INDEX, crafted);
        } else {
            this.updatePossibleMixingRecipes(provider, level);
        }
    }

    public Optional<ResourceLocation> getLeftBarId() {
        return this.leftBarId;
    }

    public Optional<ResourceLocation> getRightBarId() {
        return this.rightBarId;
    }

    public int getMoltenAmount() {
        return this.moltenAmount;
    }

    public int getMagicMaterialAmount() {
        return this.magicMaterialAmount;
    }

    public int getFuelTime() {
        return this.fuelTime;
    }

    public int getMaxFuelTime() {
        return this.maxFuelTime;
    }

    public int getMeltingProgress() {
        return this.meltingProgress;
    }

    public int getMaxMeltingProgress() {
        return this.maxMeltingProgress;
    }

    public int getMaxMoltenAmount() {
        return MAX_MOLTEN;
    }

    public int getSelectedRecipeIndex() {
        return this.selectedRecipeIndex;
    }

    public int getTotalPossibleRecipes() {
        return this.totalPossibleRecipes;
    }

    /**
     * A fixed value, the same 200 that the fuel fields are pinned to.
     */
    public int getBoostedTime() {
        return 200;
    }

    /**
     * Overwrites the display state with synced values; a null id falls back to EMPTY so the
     * getters always hold a value.
     */
    public void applyClientSync(
            int molten,
            int magic,
            int melting,
            int maxMelting,
            int recipeIndex,
            int recipeCount,
            ResourceLocation leftId,
            ResourceLocation rightId
    ) {
        this.moltenAmount = molten;
        this.magicMaterialAmount = magic;
        this.meltingProgress = melting;
        // Keeps the maximum at least 1 even if 0 or a negative value is received.
        this.maxMeltingProgress = Math.max(1, maxMelting);
        this.selectedRecipeIndex = recipeIndex;
        this.totalPossibleRecipes = recipeCount;
        this.leftBarId = Optional.ofNullable(leftId);
        this.rightBarId = Optional.ofNullable(rightId);
        if (this.leftBarId.isEmpty()) {
            this.leftBarId = Optional.of(KilnMeltingRecipe.EMPTY);
        }
        if (this.rightBarId.isEmpty()) {
            this.rightBarId = Optional.of(KilnMeltingRecipe.EMPTY);
        }
    }

    public ResourceLocation getLeftBarIdOrEmpty() {
        return this.leftBarId.orElse(KilnMeltingRecipe.EMPTY);
    }

    public ResourceLocation getRightBarIdOrEmpty() {
        return this.rightBarId.orElse(KilnMeltingRecipe.EMPTY);
    }

    public int getContainerSize() {
        return 3;
    }

    public boolean isEmpty() {
        for (ItemStack stack : this.items) {
            if (!stack.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public @NotNull ItemStack getItem(int index) {
        return this.items.get(index);
    }

    public @NotNull ItemStack removeItem(int index, int count) {
        return ContainerHelper.removeItem(this.items, index, count);
    }

    public @NotNull ItemStack removeItemNoUpdate(int index) {
        return ContainerHelper.takeItem(this.items, index);
    }

    /**
     * The stack is stored first and then clamped, and because the list holds the same object, the
     * stored stack is clamped too.
     */
    public void setItem(int index, @NotNull ItemStack stack) {
        this.items.set(index, stack);
        if (stack.getCount() > this.getMaxStackSize()) {
            stack.setCount(this.getMaxStackSize());
        }
    }

    /**
     * Left empty because persistence goes through save into the skill tag, not through container
     * change callbacks.
     */
    public void setChanged() {
    }

    /**
     * Any living player stays valid; there is no distance check because the kiln is not a block in
     * the world.
     */
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    /**
     * Empties all three slots, but the gauges, progress and recipe selection stay unchanged.
     */
    public void clearContent() {
        this.items.clear();
    }
}
