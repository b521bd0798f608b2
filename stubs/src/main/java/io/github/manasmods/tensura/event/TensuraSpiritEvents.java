// Stand-in for Tensura's TensuraSpiritEvents: the event fired when an entity's spirit changes.
package io.github.manasmods.tensura.event;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.architectury.event.EventResult;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic;
import net.minecraft.world.entity.LivingEntity;

public final class TensuraSpiritEvents {
    public static final Event<SpiritUpdateEvent> SPIRIT_UPDATE = EventFactory.createEventResult(SpiritUpdateEvent.class);

    @FunctionalInterface public interface SpiritUpdateEvent { EventResult update(LivingEntity entity, Changeable<Element> element, Changeable<SpiritualMagic.SpiritLevel> level); }

    private TensuraSpiritEvents() {}
}
