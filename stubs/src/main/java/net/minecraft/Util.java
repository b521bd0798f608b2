// Stand-in for Minecraft's Util: clock, id and collection helpers.
package net.minecraft;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

public class Util {
    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static long getNanos() { return System.nanoTime(); }
    public static String makeDescriptionId(String type, ResourceLocation id) { return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "." + id.getPath().replace('/', '.'); }
    public static <T, R> Function<T, R> memoize(Function<T, R> f) { Map<T, R> cache = new ConcurrentHashMap<>(); return t -> cache.computeIfAbsent(t, f); }
    public static <T, U, R> BiFunction<T, U, R> memoize(BiFunction<T, U, R> f) {
        Map<List<Object>, R> cache = new ConcurrentHashMap<>();
        return (t, u) -> cache.computeIfAbsent(java.util.Arrays.asList(t, u), k -> f.apply(t, u));
    }
    public static <T> T getRandom(T[] a, RandomSource r) { return a[r.nextInt(a.length)]; }
    public static <T> T getRandom(List<T> l, RandomSource r) { return l.get(r.nextInt(l.size())); }
    public static <T> void shuffle(List<T> l, RandomSource r) { for (int i = l.size(); i > 1; i--) Collections.swap(l, i - 1, r.nextInt(i)); }
    /**
     * Always UNKNOWN in this stub; Minecraft works the platform out from the os.name system
     * property.
     */
    public static OS getPlatform() { return OS.UNKNOWN; }

    /** The host's platform; opening files and links is left to the user here (the path is printed). */
    public enum OS {
        LINUX, WINDOWS, OSX, UNKNOWN;
        public void openPath(Path p) { System.out.println("[open] " + p); }
    }
}
