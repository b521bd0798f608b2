// Stand-in for Mojang brigadier's ArgumentType: parses one argument from the command text.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
    default <S> T parse(StringReader reader, S source) throws CommandSyntaxException { return parse(reader); }
}
