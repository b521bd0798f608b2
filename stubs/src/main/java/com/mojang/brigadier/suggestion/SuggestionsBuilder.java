// Stand-in for Mojang brigadier's SuggestionsBuilder: collects completions for the text after a start point.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public class SuggestionsBuilder {
    private final String input;
    private final int start;
    private final List<String> result = new ArrayList<>();
    public SuggestionsBuilder(String input, int start) { this.input = input; this.start = start; }
    public String getInput() { return input; }
    public int getStart() { return start; }
    public String getRemaining() { return input.substring(start); }
    public String getRemainingLowerCase() { return getRemaining().toLowerCase(Locale.ROOT); }
    public SuggestionsBuilder suggest(String text) { if (!text.equals(getRemaining())) result.add(text); return this; }
    /**
     * The tooltip is dropped in this stub; brigadier keeps it on the suggestion.
     */
    public SuggestionsBuilder suggest(String text, Message tooltip) { return suggest(text); }
    public SuggestionsBuilder suggest(int value) { result.add(Integer.toString(value)); return this; }
    public SuggestionsBuilder suggest(int value, Message tooltip) { return suggest(value); }
    public Suggestions build() { return new Suggestions(List.copyOf(result)); }
    public CompletableFuture<Suggestions> buildFuture() { return CompletableFuture.completedFuture(build()); }
}
