/*
 * Custom network payload type that supplies its own handle method, which is given a NeoForge
 * payload context.
 */
package com.github.ixrotro.trnightmare.emc.pe.network.packets;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public interface IPEPacket extends CustomPacketPayload {

    void handle(IPayloadContext context);
}
