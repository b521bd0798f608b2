// Stand-in for Mojang brigadier's CommandContextBuilder: collects arguments and nodes while parsing.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandContextBuilder<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
    private final List<CommandNode<S>> nodes = new ArrayList<>();
    private Command<S> command;
    public CommandContextBuilder(S source) { this.source = source; }
    public S getSource() { return source; }
    public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> a) { arguments.put(name, a); return this; }
    /**
     * The start and end positions are ignored here, while brigadier records each node with its
     * text range and widens the context's range.
     */
    public CommandContextBuilder<S> withNode(CommandNode<S> node, int start, int end) { nodes.add(node); return this; }
    public CommandContextBuilder<S> withCommand(Command<S> c) { command = c; return this; }
    public Command<S> getCommand() { return command; }
    public List<CommandNode<S>> getNodes() { return nodes; }
    public Map<String, ParsedArgument<S, ?>> getArguments() { return arguments; }
    public CommandContextBuilder<S> copy() {
        CommandContextBuilder<S> c = new CommandContextBuilder<>(source);
        c.arguments.putAll(arguments); c.nodes.addAll(nodes); c.command = command; return c;
    }
    public CommandContext<S> build(String input) { return new CommandContext<>(source, input, Map.copyOf(arguments), command, List.copyOf(nodes)); }
}
