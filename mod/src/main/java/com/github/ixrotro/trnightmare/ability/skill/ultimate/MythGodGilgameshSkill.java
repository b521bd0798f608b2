/*
 * Defines an ultimate skill that hands nearly all of its behaviour to shared Gilgamesh helpers,
 * always passing the GOD_OF_MYTH tier. Learning is gated on two other Gilgamesh skills, and
 * acquisition through EP gain is always refused. Mode count, ids, names, cycling, ticking and key
 * or scroll input go to GilgameshSkillCore. Toggling turns GilgameshSupremePresence on or off, and
 * forgetting the skill turns it off. The spatial storage is opened through
 * GilgameshStorehouseMenu, loaded by GilgameshStorehouseHelper and saved through
 * GilgameshSkillCore, with all three keyed by the same tier.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSkillCore;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshStorehouseHelper;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshSupremePresence;
import com.github.ixrotro.trnightmare.feature.mysticism.GilgameshTier;
import com.github.ixrotro.trnightmare.menu.GilgameshStorehouseMenu;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.SkillIconFrames;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * God of Myth - the Gilgamesh tier above Lord of Treasures.
 *
 * Learnable once Lord of Treasures is mastered (or historical) and King of Uruk
 * is held fully. Modes, ticking, key handling and the storehouse are delegated to
 * GilgameshSkillCore / GilgameshStorehouseMenu with the GOD_OF_MYTH tier; toggling
 * switches the supreme presence on and off.
 */
public class MythGodGilgameshSkill extends UltimateSkill implements ISpatialStorage {

    public MythGodGilgameshSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    /**
     * Looks up the GilgameshGod section on each call instead of keeping it in a field; both
     * DefaultConfig and the acquiring magicule cost read from it.
     */
    private static NightmareUltSkillConfig.GilgameshGod cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).GilgameshGod;
    }

    @Override public NightmareUltSkillConfig.Default DefaultConfig() { return cfg(); }
    @Override public double getDefaultAcquiringMagiculeCost() { return cfg().mpAcquirement; }

    /** Gate: Lord of Treasures mastered + King of Uruk complete. */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Because of short-circuit evaluation, King of Uruk is only checked when the Lord of
        // Treasures check passes.
        return UltimateEvolutionHelper.hasMasteredOrHistorical(entity, UltimateSkills.GILGAMESH_LORD_OF_TREASURES.get())
                && SkillUtils.hasSkillFully(entity, UltimateSkills.GILGAMESH_KING_OF_URUK.get());
    }

    /** Never acquired through EP gain, whether or not the gamerule is on. */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        return false;
    }

    /**
     * Toggling is refused only when mastery is below zero, so a skill at zero mastery can already
     * be toggled.
     */
    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) { return instance.getMastery() >= 0; }
    @Override public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) { GilgameshSupremePresence.enable(entity); }
    @Override public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) { GilgameshSupremePresence.disable(entity); }
    /**
     * Also disabled here, so the presence does not outlive the skill if it is forgotten while
     * toggled on.
     */
    @Override public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) { GilgameshSupremePresence.disable(entity); }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Count, ids and names all use the same tier, so the indices from nextMode stay within the
        // range these lookups cover.
        return GilgameshSkillCore.modeCount(GilgameshTier.GOD_OF_MYTH);
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean isSneaking) {
        // The entity argument is not forwarded; only the current mode, the sneak flag and the tier
        // decide the next mode.
        return GilgameshSkillCore.nextMode(instance, currentMode, isSneaking, GilgameshTier.GOD_OF_MYTH);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int modeIndex) {
        return GilgameshSkillCore.getModeId(GilgameshTier.GOD_OF_MYTH, modeIndex);
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int modeIndex) {
        return GilgameshSkillCore.modeName(GilgameshTier.GOD_OF_MYTH, modeIndex);
    }

    /**
     * Ticking is never vetoed here, so onTick runs whenever the framework ticks the skill.
     */
    @Override public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }
    @Override public void onTick(ManasSkillInstance instance, LivingEntity entity) { GilgameshSkillCore.onTickInSlot(instance, entity, GilgameshTier.GOD_OF_MYTH, this); }
    /**
     * modeKeyIndex is dropped; only the current mode and the tier reach the core.
     */
    @Override public void onPressed(ManasSkillInstance instance, LivingEntity entity, int modeKeyIndex, int currentMode) { GilgameshSkillCore.onPressed(instance, entity, currentMode, GilgameshTier.GOD_OF_MYTH, this); }
    @Override public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int currentMode) { return GilgameshSkillCore.onHeld(instance, entity, heldTicks, currentMode, GilgameshTier.GOD_OF_MYTH, this); }
    /**
     * Release drops both heldTicks and modeKeyIndex and, unlike press and hold, does not pass this
     * skill to the core.
     */
    @Override public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int modeKeyIndex, int currentMode) { GilgameshSkillCore.onRelease(instance, entity, currentMode, GilgameshTier.GOD_OF_MYTH); }
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int currentMode) { return GilgameshSkillCore.canScroll(instance, entity, currentMode, GilgameshTier.GOD_OF_MYTH); }
    /**
     * Only the scroll delta and tier reach the core; the current mode is not forwarded, unlike
     * canScroll.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double scrollDelta, int currentMode) { GilgameshSkillCore.onScroll(instance, entity, scrollDelta, GilgameshTier.GOD_OF_MYTH); }

    @Override
    public void openSpatialStorage(LivingEntity entity, ManasSkillInstance instance) {
        // An entity opening its own storage; for anything that is not a ServerPlayer nothing
        // opens. Starts on page 0.
        if (entity instanceof ServerPlayer sp) GilgameshStorehouseMenu.open(sp, entity, instance, GilgameshTier.GOD_OF_MYTH, 0);
    }

    public void openSpatialStorage(LivingEntity openerPlayer, LivingEntity entity, ManasSkillInstance instance) {
        // The menu is shown to the opener while the storage belongs to entity; a non-ServerPlayer
        // opener gets nothing.
        if (openerPlayer instanceof ServerPlayer sp) GilgameshStorehouseMenu.open(sp, entity, instance, GilgameshTier.GOD_OF_MYTH, 0);
    }

    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity entity, ManasSkillInstance instance, int page) {
        // No type check is needed since the viewer is already a ServerPlayer; the requested page
        // is passed through unchanged.
        GilgameshStorehouseMenu.open(player, entity, instance, GilgameshTier.GOD_OF_MYTH, page);
    }

    @Override
    @NotNull
    public SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider registryAccess) {
        // The container is rebuilt from the skill instance for this tier on each call and returned
        // as is.
        return GilgameshStorehouseHelper.load(instance, registryAccess, GilgameshTier.GOD_OF_MYTH);
    }

    @Override
    public void saveContainer(ManasSkillInstance instance, LivingEntity entity, SpatialStorageContainer container) {
        // Saving goes through GilgameshSkillCore, not the helper that loads, and also receives the
        // entity.
        GilgameshSkillCore.saveStorehouse(instance, entity, container, GilgameshTier.GOD_OF_MYTH);
    }

    @Override
    @Nullable
    public MutableComponent getName() { return Component.translatable("trnightmare.skill.ultimate.gilgamesh_god_of_myth"); }

    /**
     * The description key is the name key with ".description" appended.
     */
    @Override
    public MutableComponent getSkillDescription() { return Component.translatable("trnightmare.skill.ultimate.gilgamesh_god_of_myth.description"); }

    @Override
    public ResourceLocation getSkillIcon() {
        // Cycles through the animated icon frames.
        return SkillIconFrames.pickAnimated(ICON_FRAMES, ICON_TICK, 2);
    }

    /**
     * Static finals are set when the class loads, so these arrays exist before getSkillIcon reads
     * them despite being declared after it.
     */
    private static final ResourceLocation[] ICON_FRAMES
            = SkillIconFrames.buildIndexed("textures/ability/animated/gilgamesh/god_",
                    0, 17);
    private static final int[] ICON_TICK = {8};
}
