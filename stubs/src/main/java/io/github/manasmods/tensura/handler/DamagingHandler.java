// Stand-in for Tensura's DamagingHandler: its game-bus listener that hands an attack to the attacker's race.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class DamagingHandler {
    private DamagingHandler() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, DamagingHandler::onAttack);
    }

    /** An attacker's race is told of its attack (onAttackEntity): false cancels the hit, else the amount goes on as it leaves it. */
    private static void onAttack(LivingIncomingDamageEvent event) {
        if (!(event.getSource().getEntity() instanceof LivingEntity attacker)) return;
        ManasRaceInstance instance = RaceAPI.getRaceFrom(attacker).getRace().orElse(null);
        if (instance == null || !(instance.getRace() instanceof DefaultRace race)) return;
        Changeable<Float> amount = Changeable.of(event.getAmount());
        if (!race.onAttackEntity(instance, attacker, event.getEntity(), event.getSource(), amount) || amount.isEmpty()) event.setCanceled(true);
        else event.setAmount(amount.get());
    }
}
