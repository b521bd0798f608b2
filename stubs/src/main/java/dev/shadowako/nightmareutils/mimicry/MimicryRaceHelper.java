// Stand-in for nightmareutils' MimicryRaceHelper: the max-health penalty while mimicking a weaker target.
package dev.shadowako.nightmareutils.mimicry;

import io.github.manasmods.manascore.race.api.RaceAPI;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

public final class MimicryRaceHelper {
    public static final ResourceLocation PENALTY = ResourceLocation.fromNamespaceAndPath("nightmareutils", "mimicry_health_penalty");

    private MimicryRaceHelper() {}

    public static boolean isValidRace(ResourceLocation raceId) { return RaceAPI.getRaceRegistry().contains(raceId); }

    /** Lowers max health to the target's when the target had less. */
    public static void applyHealthPenaltyIfNeeded(Player player, float targetMaxHealth) {
        clearHealthPenalty(player);
        AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max == null || targetMaxHealth <= 0 || targetMaxHealth >= max.getValue()) return;
        max.addTransientModifier(new AttributeModifier(PENALTY, targetMaxHealth - max.getValue(), AttributeModifier.Operation.ADD_VALUE));
        if (player.getHealth() > player.getMaxHealth()) player.setHealth(player.getMaxHealth());
    }

    public static void clearHealthPenalty(Player player) {
        AttributeInstance max = player.getAttribute(Attributes.MAX_HEALTH);
        if (max != null) max.removeModifier(PENALTY);
    }
}
