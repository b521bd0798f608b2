/*
 * Routes each mode of this skill to ChromasCombat and gates all use on mastery of zero or more.
 * Presses and releases run only on the server. Upgrade ownership is read from the progression tree
 * on the server, and syncUpgrades copies it into the skill tag as a bit mask so the client can
 * answer the same has() query. Players are ticked by the EveryTickSkill path and every other
 * entity by onTick, so ChromasCombat.tick runs once per tick for each.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.AntiSkillPierce;
import com.github.ixrotro.trnightmare.ability.skill.EveryTickSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.chromas.ChromasCombat;
import com.github.ixrotro.trnightmare.ability.skill.unique.karma.KarmaCombat;
import com.github.ixrotro.trnightmare.config.ability.skill.ChromasConfig;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Unique skill with five modes: {@code 0} Gaster Blaster, {@code 1} Chromatic Hands (hold and
 * release), {@code 2} Monotone, {@code 3} Duality and {@code 4} Polychromatism; the last two
 * require their upgrade from the chromas progression tree. The combat logic lives in
 * {@link ChromasCombat}.
 */
public class ChromasSkill extends Skill implements EveryTickSkill {

    // --- Modes ---
    public static final int MODE_BLASTER = 0, MODE_HANDS = 1, MODE_MONOTONE = 2,
            MODE_DUALITY = 3, MODE_POLY = 4;
    /**
     * nextMode wraps modulo this count, so it must match the MODE_ constants and the cases in
     * getModeId.
     */
    private static final int MODES = 5;

    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath("trnightmare", "chromas");
    /**
     * The key under which syncUpgrades stores an int bit mask for the client to read.
     */
    private static final String TAG_UPGRADES = "ChromasUpgrades";

    /** Nodes of the chromas progression tree; each maps to one bit of {@link #TAG_UPGRADES}. */
    public enum Upgrade {
        /**
         * Declaration order fixes the bit of each upgrade through its ordinal. RED_OVERCHARGE is
         * bit 1, DUALITY (ordinal 9) is 512 and POLYCHROMATISM (ordinal 10) is 1024. Reordering
         * these constants changes what an already stored mask means, and an int mask can hold at
         * most 32 of them.
         */
        RED_OVERCHARGE("red_overcharge"), ORANGE_FIREWORKS("orange_fireworks"),
        YELLOW_BARRAGE("yellow_barrage"), GREEN_BULWARK("green_bulwark"),
        CYAN_LATTICE("cyan_lattice"), BLUE_TWIN("blue_twin_edge"),
        VOID_TOUCHED("void_touched"),
        RAINBOW("rainbow"), RAINBOW_SPLIT("rainbow_split"),
        DUALITY("duality"), POLYCHROMATISM("polychromatism");

        private final String node;
        Upgrade(String node) { this.node = node; }
        public String node() { return node; }
        private int bit() { return 1 << ordinal(); }
    }

    public ChromasSkill() { super(SkillType.UNIQUE); }

    /** Whether a player owns the upgrade — read from the synced bit mask on the client and from
     *  the progression tree on the server. Non-players never have upgrades. */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Upgrade upgrade) {
        if (!(entity instanceof Player player)) return false;
        if (entity.level().isClientSide()) {
            // Until a mask has been synced, getInt yields 0, so the client treats every upgrade as
            // unowned.
            return (instance.getOrCreateTag().getInt(TAG_UPGRADES) & upgrade.bit()) != 0;
        }
        return RacialProgressionService.owns(player, TREE, upgrade.node());
    }

    /** Server side: writes the owned upgrades as a bit mask into the skill tag for the client. */
    public static void syncUpgrades(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof Player player) || entity.level().isClientSide()) return;
        CompoundTag tag = instance.getOrCreateTag();
        // The mask is rebuilt from zero on each call, so an upgrade that is no longer owned also
        // loses its bit.
        int mask = 0;
        for (Upgrade upgrade : Upgrade.values()) {
            if (RacialProgressionService.owns(player, TREE, upgrade.node())) mask |= upgrade.bit();
        }
        // The tag is rewritten and the instance marked dirty only when the mask actually changed.
        if (tag.getInt(TAG_UPGRADES) != mask) {
            tag.putInt(TAG_UPGRADES, mask);
            instance.markDirty();
        }
    }

    /** The entity's usable Chromas instance, or null. */
    @Nullable
    public static ManasSkillInstance instance(LivingEntity entity) {
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(entity)
                .getSkill(UniqueSkills.CHROMAS.get()).orElse(null);
        // Gives null when the entity lacks the skill, its mastery is negative, or canInteractSkill
        // refuses the entity.
        return instance != null && instance.getMastery() >= 0 && instance.canInteractSkill(entity) ? instance : null;
    }

    @Override public ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/chromas.png"); }
    @Override public double getDefaultAcquiringMagiculeCost() { return ChromasConfig.get().magiculeAcquirement; }

    @Override public int getModes(ManasSkillInstance instance) { return MODES; }

    /** Cycles to the next available mode, skipping locked ones. */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int currentMode, boolean reverse) {
        int step = reverse ? -1 : 1;
        int mode = currentMode;
        // Each step moves one mode and wraps, trying at most MODES candidates. For example, going
        // forward from Monotone (2) without either upgrade skips 3 and 4 and lands on Blaster (0).
        // Going in reverse from 0, floorMod(-1, 5) gives 4.
        for (int i = 0; i < MODES; i++) {
            mode = Math.floorMod(mode + step, MODES);
            if (available(entity, instance, mode)) return mode;
        }
        return currentMode; // unreachable — Blaster is always available
    }

    /** Duality and Polychromatism need their upgrade; the other modes are always available. */
    public static boolean available(LivingEntity entity, ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_DUALITY -> has(entity, instance, Upgrade.DUALITY);
            case MODE_POLY -> has(entity, instance, Upgrade.POLYCHROMATISM);
            default -> true;
        };
    }

    @Override public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BLASTER -> "chromas.gaster_blaster";
            case MODE_HANDS -> "chromas.chromatic_hands";
            case MODE_MONOTONE -> "chromas.monotone";
            case MODE_DUALITY -> "chromas.duality";
            case MODE_POLY -> "chromas.polychromatism";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override protected boolean isAffectedByStatus(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // The inherited status check is run through AntiSkillPierce.ignoringAntiSkill instead of
        // being called directly.
        return AntiSkillPierce.ignoringAntiSkill(entity, () -> super.isAffectedByStatus(instance, entity, mode));
    }

    @Override public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // Every mode reports a magicule cost of zero.
        return 0.0;
    }

    @Override public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A skill with negative mastery cannot be toggled, which matches the press, release and
        // tick guards.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) { return true; }

    /** How long the Hands may be held. */
    @Override
    public int getMaxHeldTime(ManasSkillInstance instance, LivingEntity entity) { return 1200; }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity)
    {
        super.onLearnSkill(instance, entity);
        if (entity.level().isClientSide()) return;
        // On the server the instance is handed to KarmaCombat.protect whenever the skill is
        // learned. The gravity grant, however, only applies to a permanent instance with mastery
        // of zero or more.
        KarmaCombat.protect(instance);
        if (instance.getMastery() >= 0 && !instance.isTemporarySkill()) {
            KarmaCombat.grantGravity(entity);
        }
    }

    /** Toggling shows or hides the Hands. */
    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // The toggle state decides whether ChromasCombat shows the Hands. Both toggle handlers do
        // nothing on the client.
        if (!entity.level().isClientSide()) ChromasCombat.handsShown(instance, entity, true);
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().isClientSide()) ChromasCombat.handsShown(instance, entity, false);
    }

    // --- Tick ---
    /** Players are ticked through {@link EveryTickSkill}; other entities through this. */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Returning for players here prevents ChromasCombat.tick from also running through this
        // path after tickEveryTick, which would make it run twice in one tick.
        if (entity instanceof Player) return;
        tickEveryTick(instance, entity);
    }

    @Override
    public void tickEveryTick(ManasSkillInstance instance, LivingEntity entity) {
        // The client and instances with negative mastery are excluded, so combat state only
        // advances on the server.
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;
        ChromasCombat.tick(this, instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onForgetSkill(instance, entity);
        // The base forget handling runs first, and ChromasCombat.forget then cleans up on the
        // server only.
        if (!entity.level().isClientSide()) ChromasCombat.forget(instance, entity);
    }

    // --- Press ---
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (entity.level().isClientSide() || instance.getMastery() < 0) return;

        switch (mode) {
            case MODE_BLASTER -> ChromasCombat.blaster(this, instance, entity);
            case MODE_MONOTONE -> ChromasCombat.monotone(instance, entity);
            case MODE_DUALITY -> ChromasCombat.duality(instance, entity);
            case MODE_POLY -> ChromasCombat.polychromatism(instance, entity);
            default -> {} // HANDS fires on release, not the initial press
        }
    }

    // --- Hands: hold to charge, release to volley. ---

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        // Only Hands reports a hold. A hold can last up to the 1200 ticks given by getMaxHeldTime,
        // which is 60 seconds at 20 ticks per second.
        return mode == MODE_HANDS;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        // The same server and mastery gates as onPressed apply. The volley is decided by
        // ChromasCombat.handsRelease without the held tick count being passed to it.
        if (mode != MODE_HANDS || entity.level().isClientSide() || instance.getMastery() < 0) return;
        ChromasCombat.handsRelease(this, instance, entity);
    }

    public static void message(LivingEntity entity, Component message) {
        // Non-players get nothing. Passing true sends the message to the player's action bar
        // rather than to chat.
        if (entity instanceof Player player) player.displayClientMessage(message, true);
    }
}
