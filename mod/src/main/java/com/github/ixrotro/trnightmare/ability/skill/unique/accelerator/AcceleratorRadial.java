package com.github.ixrotro.trnightmare.ability.skill.unique.accelerator;

import com.github.ixrotro.trnightmare.feature.radial.RadialSelectHandlers;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Wires Accelerator into the radial menu: {@link #UNIQUE_MENU} for the unique skill,
 * {@link #ULT_MENU} for the ultimate one. Picking an action arms it for its mode on
 * the skill instance; the armed action is {@link #fire}d on the cast key's release.
 * Actions gated by an unearned upgrade are locked.
 */
@EventBusSubscriber(modid = "trnightmare")
public final class AcceleratorRadial {

    public static final ResourceLocation UNIQUE_MENU =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "accelerator");

    public static final ResourceLocation ULT_MENU =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "accelerator_level_5");

    /**
     * The tag key is the prefix plus the mode, so mode 2 uses "AcceleratorArmed2". SKIP_RELEASE
     * entries leave the map only on release, forget or server stop.
     */
    private static final String TAG_ARMED = "AcceleratorArmed"; // + mode → picked action id
    /** When the player last interacted with the wheel — suppresses the release-fire after a radial click. */
    private static final Map<UUID, Long> SKIP_RELEASE = new HashMap<>();

    private AcceleratorRadial() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Both menus share one handler; select() tells unique from ultimate by the skill instance,
        // not by the menu id.
        RadialSelectHandlers.register(UNIQUE_MENU, AcceleratorRadial::select);
        RadialSelectHandlers.register(ULT_MENU, AcceleratorRadial::select);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Game times from one server run mean nothing in the next, so pending markers are dropped.
        SKIP_RELEASE.clear();
    }

    /** The groups on a mode's wheel; empty for modes without one. */
    public static List<AcceleratorAction.Group> groups(boolean ult, int mode) {
        if (ult) {
            return switch (mode) {
                case 0 -> List.of(AcceleratorAction.Group.ACCELERATION,
                        AcceleratorAction.Group.TELEKINESIS, AcceleratorAction.Group.EARTHQUAKE,
                        AcceleratorAction.Group.TOUCH);
                case 1 -> List.of(AcceleratorAction.Group.AEROKINESIS);
                case 2 -> List.of(AcceleratorAction.Group.TRANSFORMATION);
                default -> List.of();
            };
        }
        return switch (mode) {
            case 1 -> List.of(AcceleratorAction.Group.TELEKINESIS);
            case 2 -> List.of(AcceleratorAction.Group.EARTHQUAKE);
            case 3 -> List.of(AcceleratorAction.Group.TOUCH);
            default -> List.of();
        };
    }

    /** The mode whose wheel contains {@code group}, or -1 if none does. */
    private static int modeOf(boolean ult, AcceleratorAction.Group group) {
        // The bounds must cover every mode for which groups() returns groups: modes 0–2 for
        // ultimate and 1–3 for unique. The first matching mode wins.
        int modes = ult ? 7 : 4;
        for (int mode = 0; mode < modes; mode++) {
            if (groups(ult, mode).contains(group)) return mode;
        }
        return -1;
    }

    /** The action armed for a mode; falls back to the first action of its first group, or Dash without groups. */
    public static AcceleratorAction armed(ManasSkillInstance skill, int mode) {
        List<AcceleratorAction.Group> groups = groups(AcceleratorState.isUlt(skill), mode);
        // A missing or unknown id yields null here.
        AcceleratorAction picked = AcceleratorAction.byId(skill.getOrCreateTag().getString(TAG_ARMED + mode));
        // A stored pick is ignored if its group is not on this mode's wheel, for example after
        // switching between unique and ultimate.
        if (picked != null && groups.contains(picked.group())) return picked;
        // Unique mode 0 has no groups, so it always fires Dash.
        return groups.isEmpty() ? AcceleratorAction.DASH : groups.get(0).actions().get(0);
    }

    public static boolean locked(LivingEntity entity, ManasSkillInstance skill, AcceleratorAction action) {
        // Ungated actions are never locked.
        return action.upgrade() != null && !AcceleratorState.has(entity, skill, action.upgrade());
    }

    /**
     * Radial selection callback. Every wheel interaction sets the skip-release marker;
     * only a committed pick arms the action for its mode.
     */
    public static void select(ServerPlayer player, String groupId, String actionId, boolean activeKey) {
        ManasSkillInstance skill = AcceleratorState.instance(player);
        if (skill == null) return;
        // The marker is set before the activeKey check, so even an uncommitted wheel interaction
        // suppresses the next release.
        SKIP_RELEASE.put(player.getUUID(), player.level().getGameTime());
        if (!activeKey) return;

        AcceleratorAction.Group group = AcceleratorAction.Group.byId(groupId);
        AcceleratorAction action = AcceleratorAction.byId(actionId);
        boolean ult = AcceleratorState.isUlt(skill);
        int mode = group == null ? -1 : modeOf(ult, group);
        // This rejects unknown ids, an action whose group differs from the named group, and groups
        // that sit on no wheel for this skill.
        if (action == null || action.group() != group || mode < 0) return;
        if (locked(player, skill, action)) {
            AcceleratorState.message(player, Component.translatable(
                    "trnightmare.accelerator.locked", Component.translatable(action.langKey())
            ).withStyle(ChatFormatting.RED));
            return;
        }
        skill.getOrCreateTag().putString(TAG_ARMED + mode, action.id());
        skill.markDirty();
        AcceleratorState.message(player, Component.translatable(
                "trnightmare.accelerator.armed",
                Component.translatable(action.langKey()).withStyle(ChatFormatting.WHITE)
        ).withStyle(ChatFormatting.GRAY));
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.35F, 1.8F);
    }

    /**
     * If a radial interaction happened within the last 100 ticks, the release belongs
     * to that pick, not a cast. Consumes the one-shot marker either way.
     */
    private static boolean skipRelease(LivingEntity entity) {
        Long at = SKIP_RELEASE.remove(entity.getUUID());
        // For example, a pick at tick 1000 suppresses a release at tick 1100 but not one at 1101.
        // A stale marker is removed without effect.
        return at != null && entity.level().getGameTime() - at <= 100L;
    }

    /** The cast key's release in a mode: fire that mode's armed action. */
    public static void release(ManasSkillInstance skill, LivingEntity entity, int mode) {
        if (skipRelease(entity)) return;
        fire(skill, entity, mode, armed(skill, mode));
    }

    /**
     * Dispatch {@code action} on the server for {@code mode} after the lock and
     * {@link AcceleratorState#canAct} checks. Only an action that actually fired starts
     * its cooldown; Dash never does.
     */
    public static void fire(ManasSkillInstance skill, LivingEntity entity, int mode, AcceleratorAction action) {
        if (locked(entity, skill, action)) {
            AcceleratorState.message(entity, Component.translatable(
                    "trnightmare.accelerator.locked", Component.translatable(action.langKey())
            ).withStyle(ChatFormatting.RED));
            return;
        }
        // The lock is reported before canAct, so a locked action always gets its message even when
        // it could not act anyway.
        if (!AcceleratorState.canAct(entity, skill, mode)) return;

        // This is an exhaustive switch over the enum, so adding a constant without a case here
        // fails to compile.
        boolean fired = switch (action) {
            case DASH -> AcceleratorVectors.dash(skill, entity, mode);
            case FLICK -> AcceleratorVectors.flick(skill, entity, mode);
            case HEAVY_THROW -> AcceleratorVectors.heavyThrow(skill, entity, mode);
            case STOMP -> AcceleratorVectors.stomp(skill, entity, mode);
            case PILLARS -> AcceleratorVectors.pillars(skill, entity, mode);
            case RAVINE -> AcceleratorVectors.ravine(skill, entity, mode);
            case BLOOD_REVERSE -> AcceleratorVectors.bloodReverse(skill, entity, mode);
            case BIOELECTRIC -> AcceleratorVectors.bioelectric(skill, entity, mode);
            case GALE -> AcceleratorPowers.gale(skill, entity, mode);
            case TORNADO_PULL -> AcceleratorPowers.tornado(skill, entity, mode, false);
            case TORNADO_PUSH -> AcceleratorPowers.tornado(skill, entity, mode, true);
            case RAZOR -> AcceleratorPowers.razor(skill, entity, mode);
            case BLACK_HOLE -> AcceleratorPowers.blackHole(skill, entity, mode);
        };
        // A dispatch that did not fire costs no cooldown, and Dash is excluded even when it fires.
        if (fired && action != AcceleratorAction.DASH) {
            AcceleratorState.cool(skill, mode, action.cooldownSeconds());
        }
    }

    /** Drop the entity's pending release skip. */
    public static void forget(LivingEntity entity) {
        // Without this call, a marker stays until the next release or a server stop.
        SKIP_RELEASE.remove(entity.getUUID());
    }
}
