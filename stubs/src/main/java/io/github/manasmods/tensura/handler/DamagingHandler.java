// Stand-in for Tensura's DamagingHandler: its game-bus listener that hands an attack to the attacker's race, and passes
// damage and a player's attack to the DamageAction effects of the attacker and the target.
package io.github.manasmods.tensura.handler;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.effect.template.DamageAction;
import io.github.manasmods.tensura.race.template.DefaultRace;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class DamagingHandler {
    private DamagingHandler() {}

    public static void init() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, DamagingHandler::onAttack);
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, DamagingHandler::onIncomingDamage);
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

    private static List<DamageAction> actions(LivingEntity entity) {
        List<DamageAction> out = new ArrayList<>();
        for (MobEffectInstance i : new ArrayList<>(entity.getActiveEffects())) if (i.getEffect().value() instanceof DamageAction a) out.add(a);
        return out;
    }

    /** The attacker's effects act on its damage as it comes in, then the target's on the damage it takes. */
    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (event.getSource().getEntity() instanceof LivingEntity attacker) {
            for (DamageAction a : actions(attacker)) {
                a.onDamagingEntity(attacker, event);
                if (event.isCanceled()) return;
                Changeable<Float> amount = Changeable.of(event.getAmount());
                if (!a.onDamagingEntity(attacker, target, event.getSource(), amount)) { event.setCanceled(true); return; }
                event.setAmount(amount.get());
            }
        }
        for (DamageAction a : actions(target)) {
            Changeable<Float> amount = Changeable.of(event.getAmount());
            if (!a.onBeingDamaged(target, event.getSource(), amount)) { event.setCanceled(true); return; }
            event.setAmount(amount.get());
        }
    }

    /** A player's attack that hit: each of its DamageAction effects acts; false from one stops the rest of the attack. */
    public static boolean onPlayerAttack(Player player, Entity target) {
        for (DamageAction a : actions(player)) if (!a.onPlayerAttack(player, target)) return false;
        return true;
    }
}
