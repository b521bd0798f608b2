/*
 * During common setup, registers a member source with the working-conditions engine. For each
 * member the engine evaluates, the source adds a work-speed contribution when an awake, living
 * servant doll of the member's owner is within a configured radius. Only owners who belong to a
 * nation qualify.
 */
package com.github.ixrotro.trnightmare.feature.golemancy;

import com.github.ixrotro.trnightmare.config.ability.magic.GolemancyConfig;
import com.github.ixrotro.trnightmare.feature.leader.WorkingConditions;
import com.github.ixrotro.trnightmare.feature.nation.NationService;

import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

/** Wires the servant doll's contribution to the working-conditions engine at common setup. */
@EventBusSubscriber(modid = "trnightmare", bus = EventBusSubscriber.Bus.MOD)
public final class DollEvents {
    private DollEvents() {
    }

    @SubscribeEvent
    public static void onCommonSetup(FMLCommonSetupEvent event) {
        // enqueueWork defers the registration until after the parallel phase of mod setup.
        event.enqueueWork(() -> WorkingConditions.registerMemberSource(DollEvents::servantMorale));
    }

    /**
     * Within {@code servantMoraleRadius} of one of the owner's active servant dolls, a working
     * (non-construct) mob of a nation member gets the work-speed buff.
     */
    private static void servantMorale(WorkingConditions.Member member,
                                      Consumer<WorkingConditions.Contribution> out) {
        GolemancyConfig cfg = GolemancyConfig.get();
        ServerPlayer owner = member.owner();
        LivingEntity worker = member.entity();
        // Members with no owner, a non-positive bonus, or a construct as the worker get nothing.
        if (owner == null || cfg.servantMoraleBonus <= 0 || worker instanceof AbstractConstructEntity) {
            return;
        }
        UUID ownerId = owner.getUUID();
        // The owner must belong to a nation.
        if (NationService.data(member.level().getServer()).nationOf(ownerId) == null) {
            return;
        }
        // The radius is at least 1, even if the config sets it to 0 or a negative value.
        double radius = Math.max(1.0, cfg.servantMoraleRadius);
        var found = member.level().getEntitiesOfClass(ServantDollEntity.class,
                worker.getBoundingBox().inflate(radius),
                e -> e.isAlive() && !e.isDormant() && ownerId.equals(e.ownerId()));
        // A single contribution is added no matter how many dolls are in range.
        if (!found.isEmpty()) {
            out.accept(WorkingConditions.Contribution.all(WorkingConditions.BuffKind.WORK_SPEED,
                    "servant_doll", (float) cfg.servantMoraleBonus));
        }
    }
}
