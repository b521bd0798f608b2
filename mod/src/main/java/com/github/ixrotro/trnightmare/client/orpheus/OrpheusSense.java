package com.github.ixrotro.trnightmare.client.orpheus;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusCore;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.orpheus.OrpheusPassiveSkill;

import io.github.manasmods.tensura.data.TensuraEntityTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/**
 * Highlights living entities within the player's presence sense
 * radius while the Orpheus sense range modifier is present, unless
 * the target carries the UNHEARD concealment modifier or its max EP
 * is not below the configured share of the player's.
 */
public final class OrpheusSense {

    private static final int COLOR = 0x55FF55;

    private OrpheusSense() {
    }

    /**
     * The detection color for this entity, or -1 for none.
     */
    public static int color(final Player player, final Entity other) {
        // Cheap type and state checks come before any attribute lookup.
        if (other == player || !(other instanceof LivingEntity living)
                || !living.isAlive() || living.isSpectator()
                || other instanceof ArmorStand
                || other.getType().is(TensuraEntityTags.NO_HIGHLIGHT)) {
            return -1;
        }
        final AttributeInstance radius = player.getAttribute(TensuraAttributes.PRESENCE_SENSE_RADIUS);
        // Works only while the Orpheus range modifier sits on the radius. Its whole value, with
        // every modifier, is the reach.
        if (radius == null || !radius.hasModifier(OrpheusPassiveSkill.SENSE_RANGE)
                || player.distanceTo(other) > radius.getValue()) {
            return -1;
        }
        final AttributeInstance cloak = living.getAttribute(TensuraAttributes.PRESENCE_CONCEALMENT);
        if (cloak != null && cloak.hasModifier(OrpheusPassiveSkill.UNHEARD)) {
            return -1;
        }
        // The comparison is strict. With a share of 0.5 and a player max EP of 1000, only targets
        // below 500 are shown, and one at exactly 500 is not.
        return EnergyHelper.getMaxEP(living)
                < EnergyHelper.getMaxEP(player) * OrpheusCore.cfg().senseBypassEpShare
                ? COLOR : -1;
    }
}
