// Stand-in for Mojang brigadier's LiteralCommandNode: a node matched by a fixed word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    /**
     * This stub makes its own exception type, while brigadier uses the shared literalIncorrect
     * type from BUILT_IN_EXCEPTIONS.
     */
    private static final DynamicCommandExceptionType INCORRECT = new DynamicCommandExceptionType(o -> new LiteralMessage("Expected literal " + o));
    private final String literal;
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect) { super(command, requirement, redirect); this.literal = literal; }
    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }
    @Override public String getUsageText() { return literal; }
    @Override public void parse(StringReader r, CommandContextBuilder<S> ctx) throws CommandSyntaxException {
        int start = r.getCursor(), end = start + literal.length();
        if (r.canRead(literal.length()) && r.getString().substring(start, end).equals(literal) && (end == r.getTotalLength() || r.getString().charAt(end) == ' ')) {
            r.setCursor(end); ctx.withNode(this, start, end); return;
        }
        throw INCORRECT.createWithContext(r, literal);
    }
    @Override public ArgumentBuilder<S, ?> createBuilder() {
        // The redirect is not copied into the builder here, unlike brigadier, which forwards it.
        LiteralArgumentBuilder<S> b = LiteralArgumentBuilder.<S>literal(literal).requires(getRequirement()).executes(getCommand());
        for (CommandNode<S> c : getChildren()) b.then(c);
        return b;
    }
}
