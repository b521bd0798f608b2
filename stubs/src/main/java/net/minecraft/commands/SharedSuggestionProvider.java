// Stand-in for Minecraft's SharedSuggestionProvider: what a command source offers for completion, and suggestion helpers.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.ResourceLocation;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

/**
 * Only online player names are declared here; the game's interface has further members, such as
 * known teams and levels.
 */
public interface SharedSuggestionProvider {
    Collection<String> getOnlinePlayerNames();
    static boolean matchesSubStr(String input, String candidate) {
        String c = candidate.toLowerCase(Locale.ROOT);
        for (int i = 0; !c.startsWith(input, i); i++) { i = c.indexOf('_', i); if (i < 0) return false; }
        return true;
    }
    static CompletableFuture<Suggestions> suggest(Iterable<String> values, SuggestionsBuilder b) {
        String r = b.getRemainingLowerCase();
        for (String v : values) if (matchesSubStr(r, v.toLowerCase(Locale.ROOT))) b.suggest(v);
        return b.buildFuture();
    }
    static CompletableFuture<Suggestions> suggest(Stream<String> values, SuggestionsBuilder b) { return suggest((Iterable<String>) values::iterator, b); }
    static CompletableFuture<Suggestions> suggest(String[] values, SuggestionsBuilder b) { return suggest(Arrays.asList(values), b); }
    static CompletableFuture<Suggestions> suggestResource(Iterable<ResourceLocation> ids, SuggestionsBuilder b) {
        String r = b.getRemainingLowerCase();
        for (ResourceLocation id : ids) {
            String s = id.toString();
            if (matchesSubStr(r, s) || matchesSubStr(r, id.getPath()) || id.getNamespace().equals(ResourceLocation.DEFAULT_NAMESPACE) && r.isEmpty()) b.suggest(s);
        }
        return b.buildFuture();
    }
    static CompletableFuture<Suggestions> suggestResource(Stream<ResourceLocation> ids, SuggestionsBuilder b) { return suggestResource((Iterable<ResourceLocation>) ids::iterator, b); }
}
