// Stand-in for NeoForge's RegisterCommandsEvent: an event with the fields its handlers read; plain state.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

public class RegisterCommandsEvent extends Event {
    private final com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher;
    /**
     * Kept with no getter, unlike NeoForge, which offers getCommandSelection.
     */
    private final net.minecraft.commands.Commands.CommandSelection commandSelection;
    private final net.minecraft.commands.CommandBuildContext buildContext;
    public RegisterCommandsEvent(com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> dispatcher, net.minecraft.commands.Commands.CommandSelection commandSelection, net.minecraft.commands.CommandBuildContext buildContext) { this.dispatcher = dispatcher; this.commandSelection = commandSelection; this.buildContext = buildContext; }
    public com.mojang.brigadier.CommandDispatcher<net.minecraft.commands.CommandSourceStack> getDispatcher() { return dispatcher; }
    public net.minecraft.commands.CommandBuildContext getBuildContext() { return buildContext; }
}
