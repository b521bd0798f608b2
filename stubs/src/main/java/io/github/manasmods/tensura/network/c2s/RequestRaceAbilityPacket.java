// Stand-in for Tensura's race ability request: the client's race ability key asks the server to use the player's race ability.
package io.github.manasmods.tensura.network.c2s;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.template.DefaultRace;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestRaceAbilityPacket() implements CustomPacketPayload {
    public static final Type<RequestRaceAbilityPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("tensura", "request_race_ability"));
    public static final StreamCodec<RegistryFriendlyByteBuf, RequestRaceAbilityPacket> STREAM_CODEC = StreamCodec.unit(new RequestRaceAbilityPacket());

    @Override public Type<RequestRaceAbilityPacket> type() { return TYPE; }

    /** On the server: the player's race, when it may, uses its ability. */
    public static void handle(RequestRaceAbilityPacket packet, IPayloadContext context) {
        Player player = context.player();
        ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        if (instance == null || !(instance.getRace() instanceof DefaultRace race) || !race.canActivateAbility(instance, player)) return;
        race.onActivateAbility(instance, player);
    }
}
