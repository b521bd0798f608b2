// Stand-in for Mojang brigadier's Dynamic2CommandExceptionType: a command error whose message takes two values.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class Dynamic2CommandExceptionType implements CommandExceptionType {
    private final Function function;
    public Dynamic2CommandExceptionType(Function function) { this.function = function; }
    public CommandSyntaxException create(Object a, Object b) { return new CommandSyntaxException(this, function.apply(a, b)); }
    /**
     * Needs a StringReader, where brigadier takes any ImmutableStringReader.
     */
    public CommandSyntaxException createWithContext(StringReader r, Object a, Object b) { return new CommandSyntaxException(this, function.apply(a, b), r.getString(), r.getCursor()); }
    public interface Function { Message apply(Object a, Object b); }
}
