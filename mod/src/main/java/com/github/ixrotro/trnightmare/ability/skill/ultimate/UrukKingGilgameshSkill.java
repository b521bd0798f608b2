/*
 * Grants and runs the King of Uruk tier of the Gilgamesh skill. A player earns it by evolving from
 * a mastered Lord of Treasures once the gamerules, config, EP, magicule and Light-spirit
 * requirements are met, and the required materials are taken from the inventory only after
 * learning succeeds. Toggling switches clairvoyance, while modes, ticking, key presses, holds,
 * releases and scrolls all go to GilgameshSkillCore with the KING_OF_URUK tier. Spatial storage
 * opens the tier's storehouse menu; while the Melammu flag is set, loading and saving go to the
 * Melammu storage instead, and saving clears that flag.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshClairvoyance;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshKingHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class UrukKingGilgameshSkill extends UltimateSkill implements ISpatialStorage {
    /**
     * Animated icon frames built from the king_ texture prefix; getSkillIcon picks one of them on
     * each call.
     */
    private static final ResourceLocation[] ICON_FRAMES = SkillIconFrames.buildIndexed(
        "textures/ability/animated/gilgamesh/king_", 0, 4);
    /**
     * Frame timing passed to pickAnimated together with the frames.
     */
    private static final int[] ICON_TICK = {8};
    /**
     * Maximum EP threshold of 12,000,000 that checkAcquiringRequirement compares against getMaxEP.
     */
    private static final double REQUIRED_EP = 1.2e7D;
    private static final int REQUIRED_LIGHT_SPIRIT_LEVEL = 4;
    /**
     * Material ids live in the tensura namespace and are resolved to Items each time the materials
     * are counted or consumed.
     */
    private static final ResourceLocation ORICHALCUM_BLOCK_ID = tensuraItem("orichalcum_block");
    private static final ResourceLocation HIHIIROKANE_HELMET_ID = tensuraItem("hihiirokane_helmet");
    private static final ResourceLocation HIHIIROKANE_CHESTPLATE_ID = tensuraItem("hihiirokane_chestplate");
    private static final ResourceLocation HIHIIROKANE_LEGGINGS_ID = tensuraItem("hihiirokane_leggings");
    private static final ResourceLocation HIHIIROKANE_BOOTS_ID = tensuraItem("hihiirokane_boots");
    private static final ResourceLocation TEMPEST_SCALE_SHIELD_ID = tensuraItem("tempest_scale_shield");

    public UrukKingGilgameshSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Reads the GilgameshKing section from the registered config on every call rather than caching
     * it, so every getter reflects the current config values.
     */
    private static NightmareUltSkillConfig.GilgameshKing cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshKing;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }

    @Override
    public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning here only needs a mastered Lord of Treasures; the stricter evolution checks sit
        // in checkAcquiringRequirement.
        return SkillUtils.isSkillMastered(entity, UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get());
    }

    @Override
    public boolean checkAcquiringRequirement(Player player, double ep) {
        // Rejected when Automatic Evolution is off, Ultimate evolution is disabled in the config,
        // this skill was already evolved into, the Ultimate gamerule is off, Lord-of-Treasures is
        // not mastered, the maxEP or max magicule requirement isn't reached, the Light-spirit
        // level is too low, or the materials are missing. The materials are consumed on success.
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) return false;
        if (!cfg().enableUltimateEvolution) return false;
        if (UltimateEvolutionHelper.hasEvolved(player, UltimateSkills.GILGAMESH_KING_OF_URUK.get())) return false;
        if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
        if (!SkillUtils.isSkillMastered(player, UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get())) return false;
        // The 1.0e-6 tolerance lets a value a hair below the threshold through, so a max EP of
        // 11,999,999.9999995 from floating-point rounding still passes the 12,000,000 check.
        if (EnergyHelper.getMaxEP(player) + 1.0e-6D < REQUIRED_EP) return false;
        if (TensuraSkillCompat.getSpiritLevel(player, Element.LIGHT) < REQUIRED_LIGHT_SPIRIT_LEVEL) return false;
        // Uses the same tolerance against the configured acquisition cost, which is also what
        // getDefaultAcquiringMagiculeCost reports.
        if (EnergyHelper.getMaxMagicule(player) + 1.0e-6D < cfg().mpAcquirement) return false;
        if (!hasRequiredMaterials(player)) return false;
        // The skill is learned before anything is consumed, so if learnSkill returns false the
        // materials stay in the inventory and no message is sent.
        ManasSkillInstance instance = createLearningInstance(player);
        if (!SkillHelper.learnSkill(player, instance)) return false;
        consumeRequiredMaterials(player);
        player.sendSystemMessage(Component.translatable("trnightmare.evolution.default"));
        return true;
    }

    /**
     * Toggling is allowed whenever mastery is zero or higher.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        GilgameshClairvoyance.enable(entity);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        GilgameshClairvoyance.disable(entity);
    }

    /**
     * Each mode method passes KING_OF_URUK so the shared core picks this tier's mode set, names
     * and cycling.
     */
    @Override public int getModes(ManasSkillInstance instance) { return GilgameshSkillCore.modeCount(GilgameshTier.KING_OF_URUK); }
    @Override public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) { return GilgameshSkillCore.nextMode(instance, mode, reverse, GilgameshTier.KING_OF_URUK); }
    @Override public String getModeId(ManasSkillInstance instance, int mode) { return GilgameshSkillCore.getModeId(GilgameshTier.KING_OF_URUK, mode); }
    @Override public Component getModeName(ManasSkillInstance instance, int mode) { return GilgameshSkillCore.modeName(GilgameshTier.KING_OF_URUK, mode); }
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) { GilgameshSkillCore.onTickInSlot(instance, entity, GilgameshTier.KING_OF_URUK, this); }
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) { GilgameshSkillCore.onPressed(instance, entity, mode, GilgameshTier.KING_OF_URUK, this); }
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int remainingTicks, int mode) { return GilgameshSkillCore.onHeld(instance, entity, remainingTicks, mode, GilgameshTier.KING_OF_URUK, this); }
    /**
     * The key number and remaining ticks are not forwarded; the core only receives the mode.
     */
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int remainingTicks, int keyNumber, int mode) { GilgameshSkillCore.onRelease(instance, entity, mode, GilgameshTier.KING_OF_URUK); }
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) { return GilgameshSkillCore.canScroll(instance, entity, mode, GilgameshTier.KING_OF_URUK); }
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int mode) { GilgameshSkillCore.onScroll(instance, entity, scrollDelta, GilgameshTier.KING_OF_URUK); }

    @Override
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        // A menu is opened only for a ServerPlayer; any other entity is ignored, and the menu
        // starts on page 0.
        if (entity instanceof ServerPlayer player) {
            GilgameshStorehouseMenu.open(player, entity, instance, GilgameshTier.KING_OF_URUK, 0);
        }
    }

    /**
     * Lets a viewer open another entity's storehouse: the viewer must be a ServerPlayer, while
     * entity is the owner whose storage is shown.
     */
    public void openSpatialStorage(LivingEntity player, LivingEntity entity, ManasSkillInstance instance) {
        if (player instanceof ServerPlayer serverPlayer) {
            GilgameshStorehouseMenu.open(serverPlayer, entity, instance, GilgameshTier.KING_OF_URUK, 0);
        }
    }

    /**
     * Page-specific open — opens the owner's storehouse directly at the given page.
     */
    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        // The player is already typed as ServerPlayer, so no check is needed, and the requested
        // page is passed through instead of 0.
        GilgameshStorehouseMenu.open(player, owner, instance, GilgameshTier.KING_OF_URUK, page);
    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider pProvider) {
        // While Melammu is open the menu works on the Melammu storage instead of the storehouse.
        if (GilgameshKingHelper.isMelammuOpen(instance)) {
            // Returns the Melammu storage so that the container saveContainer later receives is
            // written back to the same place.
            return GilgameshKingHelper.loadMelammuStorage(instance, pProvider);
        }
        return GilgameshStorehouseHelper.load(instance, pProvider, GilgameshTier.KING_OF_URUK);
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity owner, SpatialStorageContainer container) {
        // Takes the same branch as getSpatialStorage, so a container loaded from Melammu is saved
        // to Melammu and not over the storehouse.
        if (GilgameshKingHelper.isMelammuOpen(instance)) {
            GilgameshKingHelper.saveMelammuStorage(instance, container, owner.registryAccess());
            // Clearing the flag after the save makes the next getSpatialStorage call load the
            // storehouse again.
            GilgameshKingHelper.clearMelammuOpen(instance);
            return;
        }
        // Storehouse saving goes through the core with this tier so the tier-specific layout is
        // kept.
        GilgameshSkillCore.saveStorehouse(instance, owner, container, GilgameshTier.KING_OF_URUK);
    }

    @Override public MutableComponent getSkillDescription() { return Component.translatable("trnightmare.skill.ultimate.gilgamesh_king_of_uruk.description"); }
    /**
     * The frames, their timing and the value 5 are passed to pickAnimated, which chooses the
     * current icon.
     */
    @Override public ResourceLocation getSkillIcon() { return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 5); }

    private static ResourceLocation tensuraItem(String path) {
        return ResourceLocation.fromNamespaceAndPath("tensura", path);
    }

    private static Item item(ResourceLocation id) {
        return BuiltInRegistries.ITEM.get(id);
    }

    private static boolean hasRequiredMaterials(Player player) {
        // Needs four orichalcum blocks plus one each of the four hihiirokane armor pieces and the
        // tempest scale shield; counts cover the main inventory, the armor slots and the offhand,
        // so worn armor counts too.
        return countItem(player, item(ORICHALCUM_BLOCK_ID)) >= 4
            && countItem(player, item(HIHIIROKANE_HELMET_ID)) >= 1
            && countItem(player, item(HIHIIROKANE_CHESTPLATE_ID)) >= 1
            && countItem(player, item(HIHIIROKANE_LEGGINGS_ID)) >= 1
            && countItem(player, item(HIHIIROKANE_BOOTS_ID)) >= 1
            && countItem(player, item(TEMPEST_SCALE_SHIELD_ID)) >= 1;
    }

    private static void consumeRequiredMaterials(Player player) {
        consumeItem(player, item(ORICHALCUM_BLOCK_ID), 4);
        consumeItem(player, item(HIHIIROKANE_HELMET_ID), 1);
        consumeItem(player, item(HIHIIROKANE_CHESTPLATE_ID), 1);
        consumeItem(player, item(HIHIIROKANE_LEGGINGS_ID), 1);
        consumeItem(player, item(HIHIIROKANE_BOOTS_ID), 1);
        consumeItem(player, item(TEMPEST_SCALE_SHIELD_ID), 1);
    }

    /**
     * Adds up the stack sizes of every matching stack; for example, orichalcum stacks of 3 and 2
     * in the main inventory plus one block in the offhand give 6.
     */
    private static int countItem(Player player, Item item) {
        int count = 0;
        for (ItemStack stack : player.getInventory().items) {
            if (stack.is(item)) count += stack.getCount();
        }
        for (ItemStack stack : player.getInventory().armor) {
            if (stack.is(item)) count += stack.getCount();
        }
        for (ItemStack stack : player.getInventory().offhand) {
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    /**
     * Drains the main inventory first, then the armor slots, then the offhand, passing on whatever
     * is still owed, so a worn armor piece is only taken when no copy is left in the main
     * inventory.
     */
    private static void consumeItem(Player player, Item item, int amount) {
        int remaining = amount;
        remaining = consumeItem(player.getInventory().items, item, remaining);
        remaining = consumeItem(player.getInventory().armor, item, remaining);
        // The offhand's leftover is discarded; hasRequiredMaterials has already confirmed that the
        // totals are enough.
        consumeItem(player.getInventory().offhand, item, remaining);
    }

    /**
     * Shrinks matching stacks in order and returns how many items are still owed.
     */
    private static int consumeItem(List<ItemStack> stacks, Item item, int remaining) {
        for (ItemStack stack : stacks) {
            if (!stack.is(item)) continue;
            // Takes the smaller of the stack size and what is still owed; owing 4 with stacks of 3
            // and 2 takes 3 (leaving 1 owed), then 1, leaving a stack of 1.
            int removed = Math.min(stack.getCount(), remaining);
            stack.shrink(removed);
            remaining -= removed;
            // Returns as soon as the amount is covered, so later stacks are not touched. When a
            // list is entered with nothing owed, the first matching stack shrinks by 0 and the
            // method returns 0 straight away.
            if (remaining <= 0) return 0;
        }
        return remaining;
    }
}
