package com.github.ixrotro.trnightmare.ability.magic.holy;

import com.github.ixrotro.trnightmare.ability.skill.unique.FaithHelper;
import com.github.ixrotro.trnightmare.network.play2client.DisintegrationFxPacket;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;

import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * <b>The Trinity Disintegration</b> - several casters charge Disintegration at
 * the same time, and once enough of them are gathered a single pillar is called
 * on a shared target with every invoker standing in it. Each caster in the
 * pillar must be able to afford the full Disintegration cost.
 *
 * <p>Coordination is implicit: a caster is armed while they keep charging past
 * the cast time, and the pillar fires as soon as enough armed casters stand
 * within {@link DisintegrationMagic#CONFIG}'s trinity range of the lead.
 * Channels are tracked server-side; a channel that is not refreshed within a
 * couple of ticks no longer counts towards the group.
 */
public final class DisintegrationTrinity {

    /** A channel not refreshed within this many ticks is left out of the group. */
    private static final long STALE_TICKS = 2L;

    /**
     * Per-caster state for one charge. ready is recomputed on every tick, while fired stays set
     * until release() removes the channel, so a caster joins at most one pillar per cast.
     */
    private static final class Channel {
        LivingEntity caster;
        ManasSkillInstance instance;
        long lastTick;
        boolean ready;
        boolean fired;
    }

    /**
     * One channel per caster, keyed by entity UUID. Entries leave through release() or through the
     * sweep in readyGroup.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    private DisintegrationTrinity() {}

    /**
     * Called every tick of a charge. Registers the caster, gathers the armed
     * casters and fires once enough stand together.
     */
    public static void tick(DisintegrationMagic magic, ManasSkillInstance instance, LivingEntity caster,
                            int heldTicks, int castTicks) {
        long now = caster.level().getGameTime();
        Channel channel = CHANNELS.get(caster.getUUID());
        // heldTicks 0 marks the start of a new charge, so any leftover channel from an earlier
        // cast is replaced rather than reused, even a fired one.
        if (channel == null || heldTicks == 0) {
            channel = new Channel();
            CHANNELS.put(caster.getUUID(), channel);
        }
        channel.caster = caster;
        channel.instance = instance;
        channel.lastTick = now;

        // A fired channel still refreshes lastTick, so the 200-tick sweep does not drop it before
        // release() reports the result.
        if (channel.fired) {
            return; // already fired; only keep the channel alive
        }
        // Armed only for the current hold. For example, castTicks 40 arms the caster from
        // heldTicks 40 onward.
        channel.ready = heldTicks >= castTicks;
        if (!channel.ready) {
            return; // not charged long enough yet
        }

        // Every armed caster runs this check on its own tick, so whichever member ticks once
        // enough are gathered becomes the lead.
        List<Channel> group = readyGroup(caster, now);
        boolean creative = caster instanceof Player player && player.isCreative();
        // Creative casters may fire alone.
        int required = creative ? 1 : Math.max(2, DisintegrationMagic.CONFIG.trinityRequiredCasters);
        // Joined channels are marked fired and excluded from later groups, so the same casters
        // cannot start a second pillar this cast.
        if (group.size() >= required) {
            fire(magic, group, caster, required);
        } else if (heldTicks % 20 == 0 && caster instanceof Player player) {
            player.displayClientMessage(Component.translatable(
                    "trnightmare.magic.disintegration.trinity.waiting", group.size(), required)
                    .withStyle(ChatFormatting.GOLD), true);
        }
    }

    /** Whether this caster's Trinity pillar has already fired. */
    public static boolean hasFired(LivingEntity caster) {
        Channel channel = CHANNELS.get(caster.getUUID());
        return channel != null && channel.fired;
    }

    /**
     * Drops this caster's channel once they let go. Returns {@code true} when the
     * Trinity pillar fired this cast.
     */
    public static boolean release(LivingEntity caster) {
        Channel channel = CHANNELS.remove(caster.getUUID());
        return channel != null && channel.fired;
    }

    /** Armed, fresh, unfired channels standing within range of the lead. Lead first. */
    private static List<Channel> readyGroup(LivingEntity leader, long now) {
        double range = DisintegrationMagic.CONFIG.trinityRange;
        List<Channel> group = new ArrayList<>();
        // Drop dead casters and channels that have been quiet for a long time.
        CHANNELS.values().removeIf(c -> c.caster == null || !c.caster.isAlive() || now - c.lastTick > 200L);
        for (Channel c : CHANNELS.values()) {
            // A channel counts only if refreshed within 2 ticks. For example, lastTick 98 still
            // counts at now 100 but not at 101. The lead always passes because tick() has just set
            // its lastTick and ready.
            if (c.fired || !c.ready || now - c.lastTick > STALE_TICKS) continue;
            // Casters in another level are skipped before distanceTo is called.
            if (c.caster.level() != leader.level()) continue;
            if (c.caster.distanceTo(leader) > range) continue;
            group.add(c);
        }
        // Only the lead is moved to the front. The sort is stable, so the others keep the map's
        // iteration order, which follows no rule.
        group.sort((x, y) -> x.caster == leader ? -1 : y.caster == leader ? 1 : 0);
        return group;
    }

    /** Creative has infinite materials; everyone else must pay the full pillar cost. */
    private static boolean canAfford(DisintegrationMagic magic, Channel c) {
        if (c.caster.hasInfiniteMaterials()) return true;
        double ego = TensuraStorages.getExistenceFrom(c.caster).getMagicule();
        double spiritrons = SpiritronHelper.currentSpiritrons(c.caster);
        // Costs are read at mode 2, the same mode used by the energy checks and summonPillar. The
        // spiritron cost is scaled by Faith, so a cost of 10 with multiplier 0.5 needs 5.
        return ego >= magic.getMagiculeCost(c.caster, c.instance, 2)
                && spiritrons >= magic.getSpiritronCost(c.instance, c.caster, 2)
                        * FaithHelper.spiritronCostMultiplier(c.caster);
    }

    private static void fire(DisintegrationMagic magic, List<Channel> group, LivingEntity leader, int required) {
        // The first gathered caster (lead first) who has a target picks it.
        LivingEntity target = null;
        // Because the lead comes first, the lead's target wins whenever the lead has one.
        for (Channel c : group) {
            target = DisintegrationMagic.findTarget(c.caster);
            if (target != null) break;
        }
        if (target == null) {
            if (leader instanceof Player player) {
                player.displayClientMessage(Component.translatable("tensura.targeting.not_targeted")
                        .withStyle(ChatFormatting.RED), true);
            }
            return; // channels stay armed; reposition and try again
        }

        // Up to three casters who can afford the full cost join the pillar, in group
        // order; those who cannot are told so and left out.
        List<Channel> payers = new ArrayList<>();
        for (Channel c : group) {
            // At most three casters share a pillar, however many are armed and in range.
            if (payers.size() >= 3) break;
            if (canAfford(magic, c)) {
                payers.add(c);
            } else if (c.caster instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.magic.disintegration.trinity.too_weak").withStyle(ChatFormatting.RED), true);
            }
        }
        // Nothing has been paid or marked yet, so returning here leaves every channel armed for
        // the next tick.
        if (payers.size() < required) return; // not enough share the cost; all stay armed

        List<LivingEntity> casters = new ArrayList<>();
        for (Channel c : payers) {
            // A caster failing either check stays unfired and armed. The spiritron check only runs
            // if the energy check passed.
            if (EnergyHelper.isOutOfEnergy(c.caster, c.instance, 2)
                    || SpiritronHelper.isOutOfSpiritrons(c.caster, c.instance, 2)) {
                continue; // could not pay; leaves the beam
            }
            // Marked before the pillar is summoned, so these casters cannot be gathered into
            // another group during this cast.
            c.fired = true;
            casters.add(c.caster);
        }
        // Casters who could not pay drop out; the rest fire only if enough remain.
        if (casters.size() < required) {
            for (Channel c : payers) c.fired = false; // no pillar; all stay armed
            return;
        }
        for (Channel c : payers) {
            if (!c.fired) continue;
            c.instance.addMasteryPoint(c.caster);
            DisintegrationFxPacket.castEnd(c.caster, true); // lift the charge particles off each caster
        }
        Channel lead = payers.stream().filter(c -> c.fired).findFirst().get();

        // One pillar on the chosen target, with every paying caster inside it.
        magic.summonPillar(lead.caster, target, 2, casters, lead.instance);

        // Each caster in the pillar is shown how many casters joined.
        for (LivingEntity caster : casters) {
            if (caster instanceof Player player) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.magic.disintegration.trinity.fired", casters.size())
                        .withStyle(ChatFormatting.GOLD), true);
            }
        }
    }
}
