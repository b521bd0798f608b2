// Stand-in for Tensura's RequestNamingMenuPacket: the client sends the chosen name and naming strength.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.event.TensuraEntityEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jetbrains.annotations.Nullable;

public record RequestNamingMenuPacket(int targetId, String name, NamingType namingType) implements CustomPacketPayload {
    public enum NamingType { LOW, MEDIUM, HIGH }
    public static final Type<RequestNamingMenuPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_naming_menu"));

    /** Gives the target (the namer itself when null) the name on the server side. NAMING_EVENT runs first: a listener answering false
     *  stops it; the stand-in's naming costs nothing itself, and a cost the listeners set is paid from the namer's magicule, or no name.
     *  A mob that evolves when named hears of it first (it gains no EP here). */
    public static void name(Player namer, @Nullable LivingEntity target, NamingType type, String name) {
        LivingEntity named = target == null ? namer : target;
        Changeable<Double> cost = Changeable.of(0.0);
        if (TensuraEntityEvents.NAMING_EVENT.invoker().name(named, namer, 0.0, cost, Changeable.of(type), name).isFalse()
                || cost.isPresent() && cost.get() > 0 && EnergyHelper.isOutOfEnergy(namer, 0, cost.get())) return;
        var existence = TensuraStorages.getExistenceFrom(named);
        if (named instanceof INameEvolution evolution) evolution.onPreNamed(existence, namer, Changeable.of(0.0), cost, type, name);
        existence.setName(name);
        if (target != null) existence.setPermanentOwner(namer.getUUID());
        existence.markDirty();
    }

    @Override public Type<RequestNamingMenuPacket> type() { return TYPE; }
}
