// Stand-in for FTB Chunks' ClaimResult: the outcome of a claim or unclaim.
package dev.ftb.mods.ftbchunks.api;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public interface ClaimResult {
    String getResultId();

    default MutableComponent getMessage() { return Component.translatable("ftbchunks.claim_result." + getResultId()); }
    default boolean isSuccess() { return this instanceof ClaimedChunk; }

    static ClaimResult of(String id) { return () -> id; }
}
