// Stand-in for Minecraft's DeltaTracker: the partial tick the host sets, no engine.
package net.minecraft.client;

public interface DeltaTracker {
    float getGameTimeDeltaPartialTick(boolean ignoreFreeze);
    float getGameTimeDeltaTicks();
    float getRealtimeDeltaTicks();

    class Timer implements DeltaTracker {
        public float partialTick, deltaTicks = 1f;
        public float getGameTimeDeltaPartialTick(boolean ignoreFreeze) { return partialTick; }
        public float getGameTimeDeltaTicks() { return deltaTicks; }
        public float getRealtimeDeltaTicks() { return deltaTicks; }
    }
}
