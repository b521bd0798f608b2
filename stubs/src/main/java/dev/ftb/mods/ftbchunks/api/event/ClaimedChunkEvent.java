// Stand-in for FTB Chunks' ClaimedChunkEvent: the members this mod calls, plain state; the mod is absent unless ModList says otherwise.
package dev.ftb.mods.ftbchunks.api.event;

public interface ClaimedChunkEvent {
}
