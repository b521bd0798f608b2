/*
 * A unique skill whose behaviour comes almost entirely from GilgameshSkillCore, with the tier
 * fixed to BABYLON. Mode count, mode ids and names, ticking, press, hold, release and scroll input
 * are all passed to that core. The skill also acts as spatial storage: GilgameshStorehouseHelper
 * loads the container, GilgameshStorehouseMenu opens it, and the core saves it, each for the same
 * tier. The magicule cost to acquire the skill comes from the Babylon section of the mod's
 * unique-skill config. The icon is animated from a set of numbered frames.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.NotNull;

public class BabylonSkill extends Skill implements ISpatialStorage {
    /**
     * Builds indexed frame paths from the babylon_ prefix, using the bounds 0 and 21.
     */
    private static final ResourceLocation[] ICON_FRAMES =
            SkillIconFrames.buildIndexed("textures/ability/animated/gilgamesh/babylon_", 0, 21);
    /**
     * A one-element array, so the call it is passed to can change its value in place. It is
     * static, so every instance shares the same value.
     */
    private static final int[] ICON_TICK = {0};

    /**
     * Reads the config through ConfigRegistry on each call instead of caching it, so the cost
     * always reflects the currently loaded config.
     */
    private static NightmareUniqueSkillConfig.Babylon cfg() {
        return ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class).babylon;
    }

    public BabylonSkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return GilgameshSkillCore.modeCount(GilgameshTier.BABYLON);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return GilgameshSkillCore.nextMode(instance, mode, reverse, GilgameshTier.BABYLON);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return GilgameshSkillCore.getModeId(GilgameshTier.BABYLON, mode);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return GilgameshSkillCore.modeName(GilgameshTier.BABYLON, mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returning true means onTick runs on every tick for this skill.
        return true;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        GilgameshSkillCore.onTickInSlot(instance, entity, GilgameshTier.BABYLON, this);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        GilgameshSkillCore.onPressed(instance, entity, mode, GilgameshTier.BABYLON, this);
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return GilgameshSkillCore.onHeld(instance, entity, heldTicks, mode, GilgameshTier.BABYLON, this);
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The held-tick count and key number are not forwarded. The core only receives the mode
        // and the tier.
        GilgameshSkillCore.onRelease(instance, entity, mode, GilgameshTier.BABYLON);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return GilgameshSkillCore.canScroll(instance, entity, mode, GilgameshTier.BABYLON);
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        GilgameshSkillCore.onScroll(instance, entity, delta, GilgameshTier.BABYLON);
    }

    @Override
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        // Only a server-side player can open the menu. For any other entity the call does nothing.
        // The entity opens its own storehouse, starting at page 0.
        if (entity instanceof ServerPlayer player) {
            GilgameshStorehouseMenu.open(player, entity, instance, GilgameshTier.BABYLON, 0);
        }
    }

    /**
     * Lets one player open another entity's storehouse. The opener must be a ServerPlayer, the
     * owner's instance is used, and the menu starts at page 0.
     */
    public void openSpatialStorage(LivingEntity opener, LivingEntity owner, ManasSkillInstance instance) {
        if (opener instanceof ServerPlayer player) {
            GilgameshStorehouseMenu.open(player, owner, instance, GilgameshTier.BABYLON, 0);
        }
    }

    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        // Unlike the other two open methods, this one already takes a ServerPlayer, so it opens
        // the given page without any check.
        GilgameshStorehouseMenu.open(player, owner, instance, GilgameshTier.BABYLON, page);
    }

    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provide) {
        // Loads the container for the BABYLON tier, so its contents are kept apart from the
        // storehouses of other Gilgamesh tiers.
        return GilgameshStorehouseHelper.load(instance, provide, GilgameshTier.BABYLON);
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        GilgameshSkillCore.saveStorehouse(instance, entity, container, GilgameshTier.BABYLON);
    }

    @Override
    public MutableComponent getSkillDescription() {
        return Component.translatable("trnightmare.skill.babylon.description");
    }

    @Override
    public ResourceLocation getSkillIcon() {
        // Passes the frames and the shared counter array to pickAnimated, together with the value
        // 5.
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 5);
    }
}
