// Stand-in for Mojang brigadier's ParsedArgument: a parsed argument value and where it stood.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(int start, int end, T result) {
    public T getResult() { return result; }
}
