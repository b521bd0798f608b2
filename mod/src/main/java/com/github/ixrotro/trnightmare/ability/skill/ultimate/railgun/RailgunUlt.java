/*
 * Holds the shared checks for the railgun ultimate. Node ownership is looked up in the racial
 * progression tree TREE. The Level 6 Shift end time is stored in the skill instance tag;
 * shiftActive compares it with game time, and power turns it into a damage multiplier. intrude
 * applies Electronic Intrusion after a hit.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate.railgun;

import com.github.ixrotro.trnightmare.ability.skill.unique.ElectromasterSkill;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterBurst;
import com.github.ixrotro.trnightmare.ability.skill.unique.electromaster.ElectromasterWorld;
import com.github.ixrotro.trnightmare.config.ability.skill.ElectromasterConfig;
import com.github.ixrotro.trnightmare.feature.golemancy.AbstractConstructEntity;
import com.github.ixrotro.trnightmare.race.progression.RacialProgressionService;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class RailgunUlt {
    public static final ResourceLocation TREE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "railgun_level_5");
    /**
     * Game time at which the shift ends; a missing tag reads as 0, which means no shift.
     */
    private static final String TAG_SHIFT_UNTIL = "RailgunShiftUntil";

    /**
     * Each constant maps to its node id string in the tree.
     */
    public enum Node {
        MAGNETIC_ROUND("magnetic_round"), IRON_SAND_WHIP("iron_sand_whip"),
        IRON_SAND_WALL("iron_sand_wall"), BILLION_VOLTS("billion_volts"),
        PULSE_LOCK("pulse_lock"), ELECTRONIC_INTRUSION("electronic_intrusion"),
        MAGNETIC_FLIGHT("magnetic_flight"), MAGNETIC_DEFLECTION("magnetic_deflection"),
        LEVEL_6_SHIFT("level_6_shift");
        private final String node; Node(String node) { this.node = node; } public String node() { return node; }
    }

    private RailgunUlt() {}

    /**
     * True only on the server, for a player whose instance is ultimate and who owns the node;
     * non-players always get false.
     */
    public static boolean has(LivingEntity entity, ManasSkillInstance instance, Node node) {
        return ElectromasterSkill.isUltimate(instance) && entity instanceof Player player
                && !entity.level().isClientSide() && RacialProgressionService.owns(player, TREE, node.node());
    }

    /**
     * The comparison is strict, so the shift is already inactive on the tick equal to its end
     * time.
     */
    public static boolean shiftActive(ManasSkillInstance instance, LivingEntity entity) {
        return ElectromasterSkill.isUltimate(instance)
                && instance.getOrCreateTag().getLong(TAG_SHIFT_UNTIL) > entity.level().getGameTime();
    }

    public static long shiftUntil(ManasSkillInstance instance) {
        return instance.getOrCreateTag().getLong(TAG_SHIFT_UNTIL);
    }

    public static void setShiftUntil(ManasSkillInstance instance, long until) {
        instance.getOrCreateTag().putLong(TAG_SHIFT_UNTIL, until);
        instance.markDirty();
    }

    /**
     * The multiplier is at least 1, so a configured value below 1 can't weaken shots.
     */
    public static float power(ManasSkillInstance instance, LivingEntity entity) {
        return shiftActive(instance, entity) ? (float) Math.max(1.0, ElectromasterConfig.get().shiftDamageMultiplier) : 1.0F;
    }

    /**
     * Routes an impact through Electronic Intrusion.
     * Does nothing when the node is not owned, so callers may invoke unconditionally.
     */
    public static void intrude(ManasSkillInstance instance, LivingEntity owner, LivingEntity target) {
        if (!has(owner, instance, Node.ELECTRONIC_INTRUSION)
                || !(owner.level() instanceof ServerLevel level)) return;
        ElectromasterConfig cfg = ElectromasterConfig.get();
        int ticks = Math.max(0, Mth.ceil(cfg.intrusionSeconds * 20.0));
        // A duration of zero or less turns the effect off.
        if (ticks <= 0) return;
        // Constructs of a friendly owner are not stalled, but defenses around the target are still
        // disabled.
        if (target instanceof AbstractConstructEntity construct
                && !ElectromasterWorld.friendlyOwner(owner, construct.ownerId())) {
            construct.stall(ticks);
        }
        // The radius is at least 0.5, centred on the target's bounding box centre.
        ElectromasterBurst.disableDefenses(level, owner, target.getBoundingBox().getCenter(),
                Math.max(0.5, cfg.intrusionRadius), ticks);
    }
}
