// Stand-in for Mojang brigadier's CommandNode: one node of the command tree.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> implements Comparable<CommandNode<S>> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private final CommandNode<S> redirect;
    private Command<S> command;
    protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) { this.command = command; this.requirement = requirement; this.redirect = redirect; }
    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }
    public CommandNode<S> getChild(String name) { return children.get(name); }
    public CommandNode<S> getRedirect() { return redirect; }
    public Predicate<S> getRequirement() { return requirement; }
    public boolean canUse(S source) { return requirement.test(source); }
    public abstract String getName();
    public abstract String getUsageText();
    public abstract void parse(StringReader reader, CommandContextBuilder<S> ctx) throws CommandSyntaxException;
    public abstract ArgumentBuilder<S, ?> createBuilder();
    /**
     * No check rejects a RootCommandNode as a child here; brigadier throws
     * UnsupportedOperationException for that.
     */
    public void addChild(CommandNode<S> node) {
        CommandNode<S> old = children.get(node.getName());
        if (old != null) {
            if (node.getCommand() != null) old.command = node.getCommand();
            for (CommandNode<S> c : node.getChildren()) old.addChild(c);
        } else children.put(node.getName(), node);
    }
    /** The children worth trying at the reader's position: a matching literal, else the argument nodes. */
    public Collection<CommandNode<S>> getRelevantNodes(StringReader input) {
        int start = input.getCursor(), end = start;
        while (end < input.getTotalLength() && input.getString().charAt(end) != ' ') end++;
        CommandNode<S> lit = children.get(input.getString().substring(start, end));
        if (lit instanceof LiteralCommandNode) return List.of(lit);
        List<CommandNode<S>> args = new ArrayList<>();
        for (CommandNode<S> c : children.values()) if (c instanceof ArgumentCommandNode) args.add(c);
        return args;
    }
    /**
     * Ordering uses only the names here, while brigadier sorts literal nodes ahead of argument
     * nodes before it compares names.
     */
    @Override public int compareTo(CommandNode<S> o) { return getName().compareTo(o.getName()); }
}
