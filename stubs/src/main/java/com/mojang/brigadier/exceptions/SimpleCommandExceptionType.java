// Stand-in for Mojang brigadier's SimpleCommandExceptionType: a command error with a fixed message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class SimpleCommandExceptionType implements CommandExceptionType {
    private final Message message;
    public SimpleCommandExceptionType(Message message) { this.message = message; }
    public CommandSyntaxException create() { return new CommandSyntaxException(this, message); }
    /**
     * Needs a StringReader, where brigadier takes any ImmutableStringReader.
     */
    public CommandSyntaxException createWithContext(StringReader r) { return new CommandSyntaxException(this, message, r.getString(), r.getCursor()); }
    @Override public String toString() { return message.getString(); }
}
