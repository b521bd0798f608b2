// Stand-in for FML's FMLLoadCompleteEvent: a mod-bus setup event whose enqueued work the host runs.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {}
