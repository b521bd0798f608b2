// Stand-in for Tensura's TensuraEntityEvents: the entity events other code can veto or change.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public final class TensuraEntityEvents {
    public static final Event<ForceTameEvent> FORCE_TAME_EVENT = EventFactory.createEventResult(ForceTameEvent.class);
    public static final Event<PossessionEvent> POSSESSION_EVENT = EventFactory.createEventResult(PossessionEvent.class);
    public static final Event<EnergyDrainEvent> ENERGY_DRAIN_EVENT = EventFactory.createEventResult(EnergyDrainEvent.class);
    public static final Event<SpiritualHurtEvent> SPIRITUAL_HURT_EVENT = EventFactory.createEventResult(SpiritualHurtEvent.class);
    public static final Event<ForceMovementEvent> FORCE_MOVEMENT_EVENT = EventFactory.createEventResult(ForceMovementEvent.class);
    public static final Event<NamingEvent> NAMING_EVENT = EventFactory.createEventResult(NamingEvent.class);
    public static final Event<InstantTransmissionEvent> INSTANT_TRANSMISSION_EVENT = EventFactory.createEventResult(InstantTransmissionEvent.class);
    public static final Event<AwakeningEvent> AWAKENING_EVENT = EventFactory.createEventResult(AwakeningEvent.class);
    public static final Event<DimensionTravelEvent> DIMENSION_TRAVEL_EVENT = EventFactory.createEventResult(DimensionTravelEvent.class);
    public static final Event<AttributeBaseChangeEvent> ATTRIBUTE_BASE_CHANGE_EVENT = EventFactory.createEventResult(AttributeBaseChangeEvent.class);
    public static final Event<EnterHarvestFestivalEvent> ENTER_HARVEST_FESTIVAL_EVENT = EventFactory.createEventResult(EnterHarvestFestivalEvent.class);

    @FunctionalInterface public interface ForceTameEvent { EventResult tame(LivingEntity target, @Nullable LivingEntity tamer, boolean temporary); }
    @FunctionalInterface public interface PossessionEvent { EventResult possess(LivingEntity target, @Nullable Entity source); }
    @FunctionalInterface public interface EnergyDrainEvent {
        EventResult drain(LivingEntity target, @Nullable Entity source, Changeable<EnergyHelper.DrainType> drainType, Changeable<EnergyHelper.GainType> gainType, Changeable<Double> amount, Changeable<Boolean> percentage);
    }
    @FunctionalInterface public interface SpiritualHurtEvent {
        EventResult hurt(LivingEntity target, @Nullable Entity source, @Nullable DamageSource damageSource, boolean critical, Changeable<Float> amount, boolean simulate);
    }
    @FunctionalInterface public interface ForceMovementEvent { EventResult move(Entity target, @Nullable LivingEntity caster, @Nullable ManasSkillInstance instance, Changeable<Vec3> motion); }
    @FunctionalInterface public interface NamingEvent {
        EventResult name(LivingEntity target, @Nullable LivingEntity namer, double originalCost, Changeable<Double> cost, Changeable<RequestNamingMenuPacket.NamingType> type, String name);
    }
    @FunctionalInterface public interface InstantTransmissionEvent { EventResult transmit(Entity target, @Nullable LivingEntity warper, Changeable<Vec3> position, int type); }
    @FunctionalInterface public interface AwakeningEvent { EventResult awaken(LivingEntity entity, boolean hero); }
    @FunctionalInterface public interface DimensionTravelEvent { EventResult travel(Entity target, @Nullable LivingEntity warper, ResourceKey<Level> dimension); }
    @FunctionalInterface public interface AttributeBaseChangeEvent { EventResult change(LivingEntity entity, AttributeInstance instance, double oldValue, double newValue); }
    @FunctionalInterface public interface EnterHarvestFestivalEvent { EventResult enter(LivingEntity entity, @Nullable LivingEntity other, boolean forced); }

    private TensuraEntityEvents() {}
}
