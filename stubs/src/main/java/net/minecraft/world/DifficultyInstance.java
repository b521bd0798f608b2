// Stand-in for Minecraft's DifficultyInstance: the members this mod calls, plain state, no game engine.
package net.minecraft.world;

public class DifficultyInstance {
    private final Difficulty base; private final float effective;
    public DifficultyInstance(Difficulty base, long dayTime, long chunkInhabitedTime, float moonBrightness) {
        this.base = base; this.effective = base == Difficulty.PEACEFUL ? 0f : base.getId() + 0.75f * Math.min(1f, chunkInhabitedTime / 3600000f);
    }
    public Difficulty getDifficulty() { return base; }
}
