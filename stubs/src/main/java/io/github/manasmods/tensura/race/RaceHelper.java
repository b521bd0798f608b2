// Stand-in for Tensura's RaceHelper: changing an entity's race and the attributes that come with it.
package io.github.manasmods.tensura.race;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.Alignment;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;

public final class RaceHelper {
    private RaceHelper() {}

    /** Evolves the player into {@code race}; returns whether the race changed. */
    public static boolean evolveRace(Player player, ManasRace race, boolean evolution, boolean notify) {
        return RaceAPI.getRaceFrom(player).setRace(race, evolution);
    }

    /** Evolves the player into its race's default evolution (awakening evolution when {@code awakening}). */
    public static boolean evolveRace(Player player, boolean awakening) {
        var instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (instance == null || !(instance.getRace() instanceof io.github.manasmods.tensura.race.template.DefaultRace race)) return false;
        ManasRace next = awakening ? race.getAwakeningEvolution(instance, player) : race.getDefaultEvolution(instance, player);
        return next != null && evolveRace(player, next, true, true);
    }

    /** Sets each attribute's base value to the default of {@code type}. */
    public static void applyBaseAttribute(EntityType<? extends LivingEntity> type, LivingEntity entity) {
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        for (var attribute : supplier.attributes()) {
            AttributeInstance instance = entity.getAttribute(attribute);
            if (instance != null) instance.setBaseValue(supplier.getBaseValue(attribute));
        }
    }

    /** One in ten chance to turn the player majin. */
    public static void applyMajinChance(Player player) {
        if (player.getRandom().nextInt(10) != 0) return;
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        existence.setAlignment(Alignment.MAJIN);
        existence.markDirty();
    }
}
