// Stand-in for FTB Chunks' ClaimedChunkEvent: before a claim (may refuse with a result) and after an unclaim.
package dev.ftb.mods.ftbchunks.api.event;

import dev.architectury.event.CompoundEventResult;
import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;
import dev.ftb.mods.ftbchunks.api.ClaimResult;
import dev.ftb.mods.ftbchunks.api.ClaimedChunk;
import net.minecraft.commands.CommandSourceStack;

public interface ClaimedChunkEvent {
    Event<Before> BEFORE_CLAIM = EventFactory.createCompoundEventResult(Before.class);
    Event<After> AFTER_UNCLAIM = EventFactory.createLoop(After.class);

    @FunctionalInterface interface Before { CompoundEventResult<ClaimResult> before(CommandSourceStack source, ClaimedChunk chunk); }
    @FunctionalInterface interface After { void after(CommandSourceStack source, ClaimedChunk chunk); }
}
