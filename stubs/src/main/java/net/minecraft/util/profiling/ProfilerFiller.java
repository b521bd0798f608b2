// Stand-in for Minecraft's ProfilerFiller: a profiler that records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    ProfilerFiller EMPTY = new ProfilerFiller() {};
    default void push(String name) {}
    default void pop() {}
}
