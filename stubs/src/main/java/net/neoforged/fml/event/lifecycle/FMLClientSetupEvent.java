// Stand-in for FML's FMLClientSetupEvent: a mod-bus setup event whose enqueued work the host runs.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {}
