// Stand-in for Mojang brigadier's DynamicCommandExceptionType: a command error whose message takes one value.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import java.util.function.Function;

public class DynamicCommandExceptionType implements CommandExceptionType {
    private final Function<Object, Message> function;
    public DynamicCommandExceptionType(Function<Object, Message> function) { this.function = function; }
    public CommandSyntaxException create(Object arg) { return new CommandSyntaxException(this, function.apply(arg)); }
    /**
     * Needs a StringReader, where brigadier takes any ImmutableStringReader.
     */
    public CommandSyntaxException createWithContext(StringReader r, Object arg) { return new CommandSyntaxException(this, function.apply(arg), r.getString(), r.getCursor()); }
}
