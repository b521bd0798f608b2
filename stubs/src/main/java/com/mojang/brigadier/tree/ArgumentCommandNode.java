// Stand-in for Mojang brigadier's ArgumentCommandNode: a node that parses a typed argument.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import java.util.function.Predicate;

public class ArgumentCommandNode<S, T> extends CommandNode<S> {
    private final String name;
    private final ArgumentType<T> type;
    private final SuggestionProvider<S> customSuggestions;
    public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, SuggestionProvider<S> suggestions) {
        super(command, requirement, redirect); this.name = name; this.type = type; this.customSuggestions = suggestions;
    }
    public ArgumentType<T> getType() { return type; }
    @Override public String getName() { return name; }
    @Override public String getUsageText() { return "<" + name + ">"; }
    @Override public void parse(StringReader r, CommandContextBuilder<S> ctx) throws CommandSyntaxException {
        int start = r.getCursor();
        T result = type.parse(r, ctx.getSource());
        ctx.withArgument(name, new ParsedArgument<>(start, r.getCursor(), result));
        ctx.withNode(this, start, r.getCursor());
    }
    @Override public ArgumentBuilder<S, ?> createBuilder() {
        // The node's redirect is not carried into the builder here, while brigadier's
        // createBuilder passes it on through forward.
        RequiredArgumentBuilder<S, T> b = RequiredArgumentBuilder.<S, T>argument(name, type).requires(getRequirement()).executes(getCommand()).suggests(customSuggestions);
        for (CommandNode<S> c : getChildren()) b.then(c);
        return b;
    }
}
