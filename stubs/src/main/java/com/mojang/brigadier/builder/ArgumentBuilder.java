// Stand-in for Mojang brigadier's ArgumentBuilder: builds a command node and its children.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.Collection;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final RootCommandNode<S> arguments = new RootCommandNode<>();
    private Command<S> command;
    private Predicate<S> requirement = s -> true;
    private CommandNode<S> target;
    protected abstract T getThis();
    public abstract CommandNode<S> build();
    public T then(ArgumentBuilder<S, ?> argument) { return then(argument.build()); }
    public T then(CommandNode<S> node) {
        if (target != null) throw new IllegalStateException("Cannot add children to a redirected node");
        arguments.addChild(node); return getThis();
    }
    public Collection<CommandNode<S>> getArguments() { return arguments.getChildren(); }
    public T executes(Command<S> command) { this.command = command; return getThis(); }
    public Command<S> getCommand() { return command; }
    public T requires(Predicate<S> requirement) { this.requirement = requirement; return getThis(); }
    public Predicate<S> getRequirement() { return requirement; }
    /**
     * Only the target is stored here, while brigadier's redirect goes through forward, which also
     * clears the redirect modifier and fork flag.
     */
    public T redirect(CommandNode<S> target) {
        if (!arguments.getChildren().isEmpty()) throw new IllegalStateException("Cannot redirect a node with children");
        this.target = target; return getThis();
    }
    public CommandNode<S> getRedirect() { return target; }
}
