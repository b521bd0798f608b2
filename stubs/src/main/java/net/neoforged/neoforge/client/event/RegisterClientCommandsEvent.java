// Stand-in for NeoForge's RegisterClientCommandsEvent: a client event with the fields its handlers read; plain state.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher;
    private final net.minecraft.commands.CommandBuildContext buildContext;
    public RegisterClientCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher, net.minecraft.commands.CommandBuildContext buildContext) { this.dispatcher = dispatcher; this.buildContext = buildContext; }
    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> getDispatcher() { return dispatcher; }
    public net.minecraft.commands.CommandBuildContext getBuildContext() { return buildContext; }
}
