package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.config.ability.skill.AcceleratorConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.ToIntFunction;

import org.jetbrains.annotations.Nullable;

/**
 * The complete action roster. Each action belongs to one {@link Group}; actions
 * with an upgrade are locked until it is earned. Each action carries its own
 * cooldown, read live from {@link AcceleratorConfig}.
 */
public enum AcceleratorAction {

    // === Acceleration =========================================================
    DASH(Group.ACCELERATION, null, "minecraft:feather", c -> c.dashCooldownSeconds),

    // === Telekinesis ==========================================================
    FLICK(Group.TELEKINESIS, null, "minecraft:cobblestone", c -> c.pebbleCooldownSeconds),
    /**
     * Declaration order matters: Group.actions() follows it, and AcceleratorRadial.armed falls
     * back to the first action of a group. Constant names are also persisted, because id()
     * lowercases them into the armed-action tag, so renaming a constant loses saved picks.
     */
    HEAVY_THROW(Group.TELEKINESIS, null, "minecraft:anvil", c -> c.throwCooldownSeconds),

    // === Earthquake ===========================================================
    STOMP(Group.EARTHQUAKE, null, "minecraft:cracked_stone_bricks", c -> c.stompCooldownSeconds),
    /**
     * Gated actions cannot be armed or fired until their upgrade is earned.
     */
    PILLARS(Group.EARTHQUAKE, AcceleratorUpgrade.SPEAR_PILLARS, "minecraft:pointed_dripstone", c -> c.pillarCooldownSeconds),
    RAVINE(Group.EARTHQUAKE, AcceleratorUpgrade.RAVINE, "minecraft:tuff", c -> c.ravineCooldownSeconds),

    // === Touch ================================================================
    BLOOD_REVERSE(Group.TOUCH, null, "minecraft:redstone", c -> c.strikeCooldownSeconds),
    BIOELECTRIC(Group.TOUCH, null, "minecraft:lightning_rod", c -> c.shockCooldownSeconds),

    // === Aerokinesis ==========================================================
    GALE(Group.AEROKINESIS, AcceleratorUpgrade.WIND_MAP, "minecraft:wind_charge", c -> c.galeCooldownSeconds),
    /**
     * Both tornado directions read the same tornadoCooldownSeconds value.
     */
    TORNADO_PULL(Group.AEROKINESIS, AcceleratorUpgrade.WIND_MAP, "minecraft:breeze_rod", c -> c.tornadoCooldownSeconds),
    TORNADO_PUSH(Group.AEROKINESIS, AcceleratorUpgrade.WIND_MAP, "minecraft:phantom_membrane", c -> c.tornadoCooldownSeconds),

    // === Transformation =======================================================
    RAZOR(Group.TRANSFORMATION, AcceleratorUpgrade.RAZOR_VECTOR, "minecraft:glass_pane", c -> c.razorCooldownSeconds),
    BLACK_HOLE(Group.TRANSFORMATION, AcceleratorUpgrade.BLACK_HOLE, "minecraft:ender_eye", c -> c.holeCooldownSeconds);

    /**
     * Radial groups, each holding its actions. Mirrored by lang keys
     * {@code trnightmare.accelerator.group.<id>}.
     */
    public enum Group {
        /**
         * The id is matched by byId and forms the lang key, so changing it affects both. Colors
         * are 0xRRGGBB with no alpha byte.
         */
        ACCELERATION("acceleration", "minecraft:feather", 0xF4F6FF),
        TELEKINESIS("telekinesis", "minecraft:cobblestone", 0xB9C4E8),
        EARTHQUAKE("earthquake", "minecraft:cracked_stone_bricks", 0x7C86A8),
        TOUCH("touch", "minecraft:redstone", 0xE0283C),
        AEROKINESIS("aerokinesis", "minecraft:wind_charge", 0x9C8CFF),
        TRANSFORMATION("transformation", "minecraft:ender_eye", 0x6A5CFF);

        private final String id;
        private final String icon;
        private final int color;

        Group(String id, String icon, int color) {
            this.id = id;
            this.icon = icon;
            this.color = color;
        }

        public String id() { return id; }
        public String icon() { return icon; }
        public int color() { return color; }
        public String langKey() { return "trnightmare.accelerator.group." + id; }

        /** This group's actions, including locked ones. */
        public List<AcceleratorAction> actions() {
            // This scans all constants on each call and returns a new list in declaration order.
            // With the current roster every group has at least one action.
            List<AcceleratorAction> out = new ArrayList<>();
            for (AcceleratorAction action : AcceleratorAction.values()) {
                if (action.group == this) out.add(action);
            }
            return out;
        }

        @Nullable
        public static Group byId(String id) {
            for (Group group : values()) {
                if (group.id.equals(id)) return group;
            }
            // An unknown id gives null, and AcceleratorRadial.select then rejects the pick.
            return null;
        }
    }

    private final Group group;
    @Nullable
    private final AcceleratorUpgrade upgrade;
    /** Item id shown as the action icon in the radial. */
    private final String icon;
    /** Reads this action's cooldown from the live config. */
    private final ToIntFunction<AcceleratorConfig> cooldown;

    AcceleratorAction(Group group, @Nullable AcceleratorUpgrade upgrade, String icon,
                      ToIntFunction<AcceleratorConfig> cooldown) {
        this.group = group;
        this.upgrade = upgrade;
        this.icon = icon;
        this.cooldown = cooldown;
    }

    public Group group() { return group; }

    /** The upgrade gating this action, or {@code null} if always pickable. */
    @Nullable
    public AcceleratorUpgrade upgrade() { return upgrade; }

    /** The item id used as this action's radial icon. */
    public String icon() { return icon; }

    /** Stable lowercase id used as the selection key and lang-key suffix. */
    public String id() { return name().toLowerCase(Locale.ROOT); }

    /** Lang key for this action's display name. */
    public String langKey() { return "trnightmare.accelerator.action." + id(); }

    /** This action's cooldown in seconds, read live from the config. */
    public int cooldownSeconds() {
        // A negative config value clamps to 0, so the returned cooldown is never below zero.
        return Math.max(0, cooldown.applyAsInt(AcceleratorConfig.get()));
    }

    /** The action with this {@link #id() id}, or {@code null}. */
    @Nullable
    public static AcceleratorAction byId(String id) {
        for (AcceleratorAction action : values()) {
            if (action.id().equals(id)) return action;
        }
        // For an unknown id this returns null, and callers treat it as no stored pick.
        return null;
    }
}
