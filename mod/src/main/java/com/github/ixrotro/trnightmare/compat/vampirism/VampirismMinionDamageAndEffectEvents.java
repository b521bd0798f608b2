package com.github.ixrotro.trnightmare.compat.vampirism;

import com.github.ixrotro.trnightmare.util.TRNHelper;

import de.teamlapen.vampirism.api.VReference;
import de.teamlapen.vampirism.core.ModDamageTypes;
import de.teamlapen.vampirism.entity.factions.FactionPlayerHandler;
import de.teamlapen.vampirism.entity.minion.MinionEntity;
import de.teamlapen.vampirism.entity.vampire.VampireBaseEntity;

import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.registry.skill.ResistanceSkills;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

/**
 * Compat rules for Vampirism minions and vampire bodies (vampire-faction players
 * and {@link VampireBaseEntity}s).
 * <ul>
 *   <li><b>Sun / vampire fire</b> damage is negated for vampire bodies with Tensura
 *       {@link ResistanceSkills#THERMAL_FLUCTUATION_NULLIFICATION Thermal Fluctuation Nullification}
 *       or {@link ResistanceSkills#THERMAL_FLUCTUATION_RESISTANCE Thermal Fluctuation Resistance}.</li>
 *   <li><b>Energy Drain</b> ({@link TensuraDamageTypes#ENERGY_DRAIN}) deals no damage to
 *       {@link MinionEntity} bodies.</li>
 *   <li><b>Magicule Poison</b> effect cannot be applied to {@link MinionEntity}.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "trnightmare")
public final class VampirismMinionDamageAndEffectEvents {
    private VampirismMinionDamageAndEffectEvents() {}

    /**
     * The effect is matched by registry id, so no Tensura effect holder is needed here.
     */
    private static final ResourceLocation MAGICULE_POISON =
            ResourceLocation.fromNamespaceAndPath("tensura", "magicule_poison");

    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource src = event.getSource();

        // Minions take no energy drain damage; other rules do not apply to them.
        if (target instanceof MinionEntity) {
            if (src.is(TensuraDamageTypes.ENERGY_DRAIN)) {
                // The amount is zeroed; the event itself is not canceled.
                event.setAmount(0.0F);
            }
            return;
        }

        // The faction check runs before the skill lookups, and entities that are not vampire
        // bodies return early.
        if (!isVampirismVampireBody(target)) return;
        // Either the nullification or the resistance skill is enough to block the damage below.
        if (!hasThermalNullification(target) && !hasThermalResistance(target)) return;

        // Sun and vampire fire damage blocked by thermal null/resistance.
        if (src.is(ModDamageTypes.SUN_DAMAGE)
                || src.is(ModDamageTypes.VAMPIRE_ON_FIRE)
                || src.is(ModDamageTypes.VAMPIRE_IN_FIRE)) {
            event.setAmount(0.0F);
        }
    }

    @SubscribeEvent
    public static void onMagiculePoisonApplicable(MobEffectEvent.Applicable event) {
        if (!(event.getEntity() instanceof MinionEntity)) return;
        MobEffectInstance inst = event.getEffectInstance();
        if (inst == null) return;
        // An unregistered effect gives a null id, which never equals MAGICULE_POISON.
        ResourceLocation id = BuiltInRegistries.MOB_EFFECT.getKey(inst.getEffect().value());
        if (!MAGICULE_POISON.equals(id)) return;
        // Only Magicule Poison on a minion is blocked; every other effect is left to the default
        // result.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
    }

    // ------------------------------------------------------------------

    private static boolean isVampirismVampireBody(LivingEntity entity) {
        // Players are checked only as ServerPlayer; any other player instance is not a vampire
        // body here.
        if (entity instanceof ServerPlayer sp) {
            return VReference.VAMPIRE_FACTION.equals(FactionPlayerHandler.get(sp).getCurrentFaction());
        }
        return entity instanceof VampireBaseEntity;
    }

    private static boolean hasThermalNullification(LivingEntity entity) {
        return TRNHelper.hasImmunity(entity, ResistanceSkills.THERMAL_FLUCTUATION_NULLIFICATION.get());
    }

    private static boolean hasThermalResistance(LivingEntity entity) {
        return TRNHelper.hasResistance(entity, ResistanceSkills.THERMAL_FLUCTUATION_RESISTANCE.get());
    }
}
