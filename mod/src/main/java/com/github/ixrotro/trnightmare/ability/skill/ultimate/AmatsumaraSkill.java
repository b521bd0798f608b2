/*
 * Defines the Amatsumara ultimate skill. It can be learned, or evolved automatically from Godly
 * Craftsman, only when gamerules and config allow it. It has a four-mode cycle whose key press
 * opens the kiln, refining or repeat crafting, smithing, or the enchanting and storage menus, and
 * it keeps a 54-slot spatial storage in the instance's NBT. Each tick it refreshes the
 * precision-miner Luck while slotted, then runs the repeat-crafting and refining ticks, adding
 * mastery for each one that makes progress. Refining and repeat crafting each have two paths. The
 * menu path wraps the interface default and saves the slots into storage. The background path
 * loads stored materials, crafts once and writes the result back to storage.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraEpHelper;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraMenus;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRefiningStorageHelper;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraRepeatCraftingStorageHelper;
import com.github.ixrotro.trnightmare.feature.amatsumara.AmatsumaraStorageLinkHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshGenesisWeaponHelper;
import com.github.ixrotro.trnightmare.menu.AmatsumaraRefiningMenu;
import com.github.ixrotro.trnightmare.menu.AmatsumaraRepeatCraftingMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IRefining;
import io.github.manasmods.tensura.ability.subclass.IRepeatCrafting;
import io.github.manasmods.tensura.ability.subclass.IResearcherEnchanter;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.config.ability.skill.UniqueSkillConfig;
import io.github.manasmods.tensura.data.TensuraTags;
import io.github.manasmods.tensura.menu.RefiningMenu;
import io.github.manasmods.tensura.menu.RepeatCraftingMenu;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.menu.container.TensuraCraftingContainer;
import io.github.manasmods.tensura.recipe.RefiningRecipe;
import io.github.manasmods.tensura.recipe.SmithingBenchRecipe;
import io.github.manasmods.tensura.recipe.input.RefiningRecipeInput;
import io.github.manasmods.tensura.registry.recipe.TensuraRecipes;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.NotNull;

/**
 * Amatsumara ultimate: kiln, refining/repeat crafting, smithing, enchanting and spatial storage modes.
 */
public class AmatsumaraSkill extends UltimateSkill
        implements ISpatialStorage, IResearcherEnchanter, IRefining<AmatsumaraSkill>, IRepeatCrafting<AmatsumaraSkill> {

    /**
     * These are the mode indices 0 to 3, matching the 4 returned by getModes. nextMode, getModeId,
     * getModeName and onPressed all switch on these values.
     */
    public static final int MODE_KILN = 0;
    public static final int MODE_REFINE = 1;
    public static final int MODE_SMITHING = 2;
    public static final int MODE_CRAFTSMEN = 3;

    /**
     * The spatial storage has 54 slots, each holding up to 700 items. getSpatialStorage uses both
     * values whenever it builds the container again from NBT.
     */
    public static final int SPATIAL_SLOTS = 54;
    public static final int SPATIAL_STACK = 700;
    /** Refining steps attempted per tick while brewing. */
    public static final int REFINE_SPEED_MULTIPLIER = 4;

    /**
     * Reads the Amatsumara section from the registered config on every call instead of keeping a
     * copy, so every getter below sees the current values.
     */
    NightmareUltSkillConfig.Amatsumara cfg() { return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Amatsumara; }

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/amatsumara.png");

    public AmatsumaraSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return this.cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return this.cfg().mpAcquirement;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning needs all four of these: the parent checks, the NIGHTMARE_ULTS gamerule,
        // enableUltimateEvolution in the config, and Godly Craftsman held fully.
        if (!super.canLearnSkill(instance, entity)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!this.cfg().enableUltimateEvolution) {
            return false;
        }
        return SkillUtils.hasSkillFully(entity, UniqueSkills.GODLY_CRAFTSMAN.get());
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Sizes the instance's cooldown list to the mode count of 4 straight after learning.
        SkillInstanceCompat.ensureCooldownListSize(instance, this.getModes(instance));
        if (entity instanceof ServerPlayer player) {
            // Storage migration runs only for server players. Other entities learn the skill
            // without it.
            AmatsumaraStorageLinkHelper.migrateOnLearn(player, instance);
        }
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Automatic evolution fails early if any of these holds: the AUTOMATIC_EVOLUTION gamerule
        // is off, the skill is already learned (checked by comparing the skill object), Godly
        // Craftsman is not fully held, nightmare ults are off, or evolution is disabled in the
        // config.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).anyMatch(s -> s == this)) {
            return false;
        }
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.GODLY_CRAFTSMAN.get())) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!this.cfg().enableUltimateEvolution) {
            return false;
        }
        // When every gate passes, the result of the evolution attempt with the Godly Craftsman
        // condition becomes this method's result.
        return UltimateEvolutionHelper.tryEvolveFromUnique(
                entity,
                UltimateSkills.AMATSUMARA.get(),
                EvolutionConditions.GODLY_CRAFTSMAN_TO_AMATSUMARA,
                Component.translatable("trnightmare.evolution.amatsumara"),
                UniqueSkills.GODLY_CRAFTSMAN.get());
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // The cycle wraps at both ends. With max = 3, moving forward from 3 gives 0, and moving in
        // reverse from 0 gives 3.
        int max = this.getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_KILN -> "trnightmare.skill.mode.amatsumara.kiln";
            case MODE_REFINE -> "trnightmare.skill.mode.amatsumara.refine";
            case MODE_SMITHING -> "trnightmare.skill.mode.amatsumara.smithing";
            case MODE_CRAFTSMEN -> "trnightmare.skill.mode.amatsumara.craftsmen";
            // Mode numbers outside 0 to 3 fall back to the parent's id. getModeName returns an
            // empty component for them instead.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_KILN -> Component.translatable("trnightmare.skill.mode.amatsumara.kiln");
            case MODE_REFINE -> Component.translatable("trnightmare.skill.mode.amatsumara.refine");
            case MODE_SMITHING -> Component.translatable("trnightmare.skill.mode.amatsumara.smithing");
            case MODE_CRAFTSMEN -> Component.translatable("trnightmare.skill.mode.amatsumara.craftsmen");
            default -> Component.empty();
        };
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Ticking is never turned off, so onTick runs the crafting and refining ticks whatever the
        // current mode or slot.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            // Only the Luck refresh depends on the slot. The two crafting ticks below run
            // regardless of it.
            if (this.isInSlot(entity, instance)) {
                AmatsumaraHandler.tickPrecisionMiner(player);
            }
            // Each tick that makes progress adds one mastery point, so a single tick can add up to
            // two.
            if (this.onRepeatCraftingTick(instance, player)) {
                instance.addMasteryPoint(entity);
            }
            if (this.onRefiningTick(instance, player)) {
                instance.addMasteryPoint(entity);
            }
        }
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        // The cooldown list is also resized on every press, before any mode's menu opens.
        SkillInstanceCompat.ensureCooldownListSize(instance, this.getModes(instance));
        switch (mode) {
            case MODE_KILN -> AmatsumaraMenus.openKiln(player, instance);
            case MODE_REFINE -> {
                // In refine mode, sneaking opens the refining menu and a normal press opens repeat
                // crafting.
                if (player.isShiftKeyDown()) {
                    this.openRefiningMenu(entity, instance);
                } else {
                    this.openRepeatCraftingMenu(entity, instance);
                }
            }
            case MODE_SMITHING -> AmatsumaraMenus.openSmithing(player, instance);
            case MODE_CRAFTSMEN -> {
                // The selected enchantments are set to an empty set before either craftsmen menu
                // opens. After that, sneaking opens enchanting and a normal press opens storage
                // page 0.
                IResearcherEnchanter.addSelectedEnchantments(entity, ItemEnchantments.EMPTY, this, true);
                if (player.isShiftKeyDown()) {
                    AmatsumaraMenus.openEnchanting(player, instance);
                } else {
                    AmatsumaraMenus.openStorage(player, instance, 0);
                }
            }
        }
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provide) {
        // A new container is built from the "SpatialStorage" compound list on every call. If the
        // tag has no such list, the container starts from an empty one.
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", Tag.TAG_COMPOUND), provide);
        return container;
    }

    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        AmatsumaraMenus.openStorage(player, instance, page);
    }

    public int getMaximumBonusLevel() {
        // The cap is Godly Craftsman's configured max bonus level plus 4. For example, a
        // configured 5 gives 9.
        return ConfigRegistry.getConfig(UniqueSkillConfig.class).GodlyCraftsman.maxBonusLevel + 4;
    }

    public boolean isAllowedToCopyEnchantments(LivingEntity entity, ItemStack stack) {
        // Gilgamesh god weapons may always be copied, even with a sealing curse. Any other item is
        // allowed only if it has no enchantment tagged as a sealing curse.
        if (GilgameshGenesisWeaponHelper.isGodGilgameshWeapon(stack)) {
            return true;
        }
        return !EnchantmentHelper.hasTag(stack, TensuraTags.Enchantments.SEALING_CURSE);
    }

    public List<String> getBlacklistEnchantments() {
        return this.cfg().enchantmentBlacklist;
    }

    public List<String> getBlackListBonusLevelEnchantments() {
        return this.cfg().maxBonusBlacklist;
    }

    public float getCurseChancePerEngraving() {
        return this.cfg().curseChance;
    }

    @Override
    public void openRepeatCraftingMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {
        AmatsumaraMenus.openRepeatCrafting(player, instance);
    }

    public void openRefiningMenu(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance) {
        AmatsumaraMenus.openRefining(player, instance);
    }

    public boolean isAutoRefiningAllowed() {
        return true;
    }

    public boolean hasAutoCraftingTab() {
        return true;
    }

    /** Runs several refining steps per tick while brewing. */
    @Override
    public boolean onRefiningTick(ManasSkillInstance instance, Player player) {
        // While not brewing, a leftover "RepeatBrewing" flag is cleared. The instance is marked
        // dirty only if that flag was actually set. The method returns false, so no mastery is
        // given.
        CompoundTag tag = instance.getOrCreateTag();
        if (!tag.getBoolean("Brewing")) {
            if (tag.getBoolean("RepeatBrewing")) {
                tag.putBoolean("RepeatBrewing", false);
                instance.markDirty();
            }
            return false;
        }
        boolean progressed = false;
        // Runs up to 4 of the interface's refining steps and stops at the first one that makes no
        // progress. One success is enough to return true, so onTick still adds only one mastery
        // point.
        for (int i = 0; i < REFINE_SPEED_MULTIPLIER; i++) {
            if (!IRefining.super.onRefiningTick(instance, player)) {
                break;
            }
            progressed = true;
        }
        return progressed;
    }

    @Override
    public boolean onRefining(ManasSkillInstance instance, RefiningMenu<?> pMenu, Level pLevel, Player pPlayer,
                              SimpleContainer pContainer, ResultContainer pResult) {
        // The result slot is copied before the parent call so the amount the parent adds can be
        // measured.
        ItemStack before = pResult.getItem(0).copy();
        if (!IRefining.super.onRefining(instance, pMenu, pLevel, pPlayer, pContainer, pResult)) {
            return false;
        }
        ItemStack result = pResult.getItem(0);
        if (!result.isEmpty()) {
            // The old count counts only when the item and its components match. For example, if
            // the slot held 4 ingots and now holds 6, then crafted is 2 and the new count is min(4
            // + 2 × 2, 64) = 8. A different item gives previous 0, so the whole result is doubled.
            int previous = !before.isEmpty() && ItemStack.isSameItemSameComponents(before, result)
                    ? before.getCount()
                    : 0;
            int crafted = Math.max(0, result.getCount() - previous);
            result = AmatsumaraEpHelper.applyCraftEpBonus(pLevel, result.copy(), this.cfg().craftEpBonus);
            result.setCount(Math.min(previous + crafted * 2, result.getMaxStackSize()));
            // If the boosted stack goes into storage, the slot is emptied on the server, in the
            // menu's remote copy, and through a slot packet to the client. Otherwise the boosted
            // stack is written back and sent the same way, so the client shows the final count.
            if (AmatsumaraRefiningStorageHelper.depositResult(this, instance, pPlayer, result)) {
                pResult.setItem(0, ItemStack.EMPTY);
                pMenu.setRemoteSlot(0, ItemStack.EMPTY);
                if (pPlayer instanceof ServerPlayer sp) {
                    sp.connection.send(new ClientboundContainerSetSlotPacket(
                            pMenu.containerId, pMenu.incrementStateId(), 0, ItemStack.EMPTY));
                }
            } else {
                pResult.setItem(0, result);
                pMenu.setRemoteSlot(0, result);
                if (pPlayer instanceof ServerPlayer sp) {
                    sp.connection.send(new ClientboundContainerSetSlotPacket(
                            pMenu.containerId, pMenu.incrementStateId(), 0, result));
                }
            }
        }
        // For the Amatsumara refining menu, the 8 input slots and the result (at index 8) are
        // copied into refining storage and saved. The state then persists after the menu closes.
        if (pMenu instanceof AmatsumaraRefiningMenu refiningMenu) {
            var refiningStorage = refiningMenu.getRefiningStorage();
            for (int i = 0; i < 8; i++) {
                refiningStorage.setItem(i, pContainer.getItem(i));
            }
            refiningStorage.setItem(8, pResult.getItem(0));
            AmatsumaraRefiningStorageHelper.save(instance, pPlayer, refiningStorage);
        }
        return true;
    }

    /** Refines from the stored materials and deposits the doubled result into spatial storage. */
    public boolean onRefining(Level pLevel, Player pPlayer, ManasSkillInstance instance,
                              SpatialStorageContainer spatialContainer) {
        // Runs only on the server. It returns false on the client or when there is no server.
        if (pLevel.isClientSide()) {
            return false;
        }
        MinecraftServer server = pLevel.getServer();
        if (server == null) {
            return false;
        }
        // The materials come from the refining storage saved on the instance. The recipe is
        // matched against the whole container.
        SpatialStorageContainer container = AmatsumaraRefiningStorageHelper.load(instance, pLevel.registryAccess());
        RefiningRecipeInput input = new RefiningRecipeInput(container);
        Optional<RecipeHolder<RefiningRecipe>> optional = server.getRecipeManager()
                .getRecipeFor(TensuraRecipes.REFINING_TYPE.get(), input, pLevel);
        if (optional.isEmpty()) {
            return false;
        }
        RecipeHolder<RefiningRecipe> recipe = optional.get();
        // The assembled output gets the configured EP bonus and is then doubled. For example, a
        // recipe giving 3 deposits 6, capped at the max stack size.
        ItemStack stack = recipe.value().assemble(input, pLevel.registryAccess());
        stack = AmatsumaraEpHelper.applyCraftEpBonus(pLevel, stack, this.cfg().craftEpBonus);
        stack = applyAmatsumaraRefineBonus(stack);
        if (stack.isEmpty()) {
            return false;
        }
        // The order is: check that the whole stack fits, deposit it, take the ingredients, then
        // save. If the output would not fit, nothing is consumed and the step reports no progress.
        if (!AmatsumaraRefiningStorageHelper.canFullyDeposit(this, instance, pPlayer, stack)) {
            return false;
        }
        AmatsumaraRefiningStorageHelper.depositResult(this, instance, pPlayer, stack);
        recipe.value().takeItemsFrom(container);
        AmatsumaraRefiningStorageHelper.save(instance, pPlayer, container);
        // When the stored materials run out, "Brewing" is cleared. onRefiningTick checks this flag
        // before doing any work.
        if (container.isEmpty()) {
            instance.getOrCreateTag().putBoolean("Brewing", false);
            instance.markDirty();
        }
        return true;
    }

    /** Doubles refine output, capped at the max stack size. */
    private static ItemStack applyAmatsumaraRefineBonus(ItemStack stack) {
        // An empty stack is returned as it is. Otherwise a copy is boosted, so the caller's stack
        // is left unchanged.
        if (stack.isEmpty()) {
            return stack;
        }
        ItemStack boosted = stack.copy();
        boosted.setCount(Math.min(stack.getCount() * 2, boosted.getMaxStackSize()));
        return boosted;
    }

    /** Crafts from the stored grid and places the result in the storage's result slot. */
    public boolean onRepeatCrafting(Level pLevel, Player pPlayer, ManasSkillInstance instance) {
        if (pLevel.isClientSide()) {
            return false;
        }
        MinecraftServer server = pLevel.getServer();
        if (server == null) {
            return false;
        }
        SpatialStorageContainer container = AmatsumaraRepeatCraftingStorageHelper.load(instance, pLevel.registryAccess());
        // The stored container uses slots 0 to 8 for the 3x3 grid, 9 for the result and 10 for the
        // smithing copy item. Only the grid slots are copied into the crafting container.
        TensuraCraftingContainer craftingContainer = new TensuraCraftingContainer(pPlayer.containerMenu, 3, 3);
        for (int i = 0; i < 9; i++) {
            craftingContainer.setItem(i, container.getItem(i));
        }

        ItemStack stack = ItemStack.EMPTY;
        // A smithing copy recipe built from slot 10 and the grid is tried first. The normal
        // crafting recipe is used only if that gives nothing.
        RecipeHolder<SmithingBenchRecipe> smithingRecipe = this.getCopySmithingRecipe(
                pLevel, container.getItem(10), craftingContainer);
        if (smithingRecipe != null) {
            stack = smithingRecipe.value().getResultItem(pLevel.registryAccess());
        }

        if (stack.isEmpty()) {
            CraftingInput craftingInput = craftingContainer.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> optional = server.getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, craftingInput, pLevel);
            if (optional.isPresent()) {
                CraftingRecipe craftingRecipe = optional.get().value();
                ItemStack craftedStack = craftingRecipe.assemble(craftingInput, pLevel.registryAccess());
                // A crafted item whose feature is disabled in this level is rejected, so the stack
                // stays empty and the method returns false.
                if (craftedStack.isItemEnabled(pLevel.enabledFeatures())) {
                    stack = craftedStack;
                }
            }
        }

        if (stack.isEmpty()) {
            return false;
        }
        stack = AmatsumaraEpHelper.applyCraftEpBonus(pLevel, stack, this.cfg().craftEpBonus);

        int resultSlot = 9;
        ItemStack result = container.getItem(resultSlot);
        // A result can only stack onto the same item with the same components. Otherwise the
        // method returns false and uses no ingredients.
        if (!result.isEmpty() && !ItemStack.isSameItemSameComponents(result, stack)) {
            return false;
        }
        if (result.isEmpty()) {
            container.setItem(resultSlot, stack);
        } else {
            stack.grow(result.getCount());
            // The limit is the larger of the container's max stack size and 16. For example, 10
            // already in the slot plus 8 crafted is 18, which is rejected when the limit is 16. In
            // that case the stored container is not changed.
            if (stack.getCount() > Math.max(container.getMaxStackSize(), 16)) {
                return false;
            }
            container.setItem(resultSlot, stack);
        }
        // Ingredients are taken only after the result is placed. The updated grid is then copied
        // back into slots 0 to 8 and saved with the result.
        this.onTakeResultItems(pPlayer, craftingContainer, smithingRecipe);
        for (int i = 0; i < 9; i++) {
            container.setItem(i, craftingContainer.getItem(i));
        }
        AmatsumaraRepeatCraftingStorageHelper.save(instance, pPlayer, container);
        return true;
    }

    /** Applies the EP bonus to the result and saves the grid, copy slot and result to storage. */
    @Override
    public boolean onRepeatCrafting(ManasSkillInstance instance, RepeatCraftingMenu<?> pMenu, Level pLevel,
                                    Player pPlayer, CraftingContainer pContainer, ResultContainer pResult) {
        if (!IRepeatCrafting.super.onRepeatCrafting(instance, pMenu, pLevel, pPlayer, pContainer, pResult)) {
            return false;
        }
        ItemStack result = pResult.getItem(0);
        if (!result.isEmpty()) {
            // The EP bonus is applied through the two-argument applyCraftEpBonus on a copy of the
            // result, so the stack already in the slot is not changed in place.
            pResult.setItem(0, AmatsumaraEpHelper.applyCraftEpBonus(pLevel, result.copy()));
        }
        if (pMenu instanceof AmatsumaraRepeatCraftingMenu repeatMenu) {
            for (int i = 0; i < 9; i++) {
                repeatMenu.getRepeatStorage().setItem(i, pContainer.getItem(i));
            }
            // The menu's copy slot is stored at index 10 and the result at index 9, the same
            // layout the background onRepeatCrafting reads.
            repeatMenu.getRepeatStorage().setItem(10, repeatMenu.copySlots.getItem(0));
            repeatMenu.getRepeatStorage().setItem(9, pResult.getItem(0));
            AmatsumaraRepeatCraftingStorageHelper.save(instance, pPlayer, repeatMenu.getRepeatStorage());
        }
        return true;
    }
}
