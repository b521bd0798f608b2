// Stand-in for Mojang brigadier's CommandDispatcher: holds the command tree, parses lines and runs them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root;
    public CommandDispatcher() { this(new RootCommandNode<>()); }
    public CommandDispatcher(RootCommandNode<S> root) { this.root = root; }
    public RootCommandNode<S> getRoot() { return root; }
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }
    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }
    /**
     * Runs only the final context's command; the redirect modifiers, forks and result consumers
     * that the library applies are absent.
     */
    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader r = parse.getReader();
        if (r.canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(r);
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownArgument().createWithContext(r);
        }
        if (parse.getContext().getCommand() == null) {
            if (!parse.getExceptions().isEmpty()) throw parse.getExceptions().values().iterator().next();
            throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherUnknownCommand().createWithContext(r);
        }
        return parse.getContext().getCommand().run(parse.getContext().build(r.getString()));
    }
    public ParseResults<S> parse(String command, S source) { return parse(new StringReader(command), source); }
    public ParseResults<S> parse(StringReader command, S source) { return parseNodes(root, command, new CommandContextBuilder<>(source)); }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> ctx) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(ctx.getSource())) continue;
            CommandContextBuilder<S> c = ctx.copy();
            StringReader r = new StringReader(original);
            try {
                // A RuntimeException from parsing escapes here; the library turns it into a syntax
                // error recorded for this child.
                child.parse(r, c);
                if (r.canRead() && r.peek() != ' ') throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.dispatcherExpectedArgumentSeparator().createWithContext(r);
            } catch (CommandSyntaxException e) { errors.put(child, e); continue; }
            c.withCommand(child.getCommand());
            ParseResults<S> result;
            // A redirect keeps parsing into the same context builder; the library starts a child
            // context for the redirect target.
            CommandNode<S> next = child.getRedirect() != null ? child.getRedirect() : child;
            if (r.canRead(2) || child.getRedirect() != null && r.canRead(1)) { r.skip(); result = parseNodes(next, r, c); }
            else result = new ParseResults<>(c, r, Map.of());
            if (best == null || better(result, best)) best = result;
        }
        return best != null ? best : new ParseResults<>(ctx, original, errors);
    }
    private boolean better(ParseResults<S> a, ParseResults<S> b) {
        if (!a.getReader().canRead() && b.getReader().canRead()) return true;
        if (a.getReader().canRead() && !b.getReader().canRead()) return false;
        return a.getExceptions().isEmpty() && !b.getExceptions().isEmpty();
    }
}
