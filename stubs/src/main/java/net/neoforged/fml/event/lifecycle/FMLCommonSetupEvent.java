// Stand-in for FML's FMLCommonSetupEvent: a mod-bus setup event whose enqueued work the host runs.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {}
