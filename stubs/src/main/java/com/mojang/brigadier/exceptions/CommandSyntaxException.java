// Stand-in for Mojang brigadier's CommandSyntaxException: a command error with its message and position.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;
    public CommandSyntaxException(CommandExceptionType type, Message message) { this(type, message, null, -1); }
    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // The last two arguments turn off suppression and the stack trace, so these exceptions
        // carry no trace; brigadier records one by default.
        super(message.getString(), null, false, false);
        this.type = type; this.message = message; this.input = input; this.cursor = cursor;
    }
    @Override public String getMessage() {
        String m = message.getString(), ctx = getContext();
        return ctx == null ? m : m + " at position " + cursor + ": " + ctx;
    }
    public CommandExceptionType getType() { return type; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        return (c > 10 ? "..." : "") + input.substring(Math.max(0, c - 10), c) + "<--[HERE]";
    }

    public static class BuiltInExceptions {
        private static final SimpleCommandExceptionType UNKNOWN_COMMAND = new SimpleCommandExceptionType(new LiteralMessage("Unknown command"));
        private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = new SimpleCommandExceptionType(new LiteralMessage("Incorrect argument for command"));
        private static final SimpleCommandExceptionType EXPECTED_SEPARATOR = new SimpleCommandExceptionType(new LiteralMessage("Expected whitespace to end one argument, but found trailing data"));
        /**
         * The integer, double and float getters below all share these two types and their "Value"
         * wording, while brigadier gives each its own type and message.
         */
        private static final Dynamic2CommandExceptionType TOO_SMALL = new Dynamic2CommandExceptionType((f, m) -> new LiteralMessage("Value must not be less than " + m + ", found " + f));
        private static final Dynamic2CommandExceptionType TOO_BIG = new Dynamic2CommandExceptionType((f, m) -> new LiteralMessage("Value must not be more than " + m + ", found " + f));
        public SimpleCommandExceptionType dispatcherUnknownCommand() { return UNKNOWN_COMMAND; }
        public SimpleCommandExceptionType dispatcherUnknownArgument() { return UNKNOWN_ARGUMENT; }
        public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return EXPECTED_SEPARATOR; }
        public Dynamic2CommandExceptionType integerTooLow() { return TOO_SMALL; }
        public Dynamic2CommandExceptionType integerTooHigh() { return TOO_BIG; }
        public Dynamic2CommandExceptionType doubleTooLow() { return TOO_SMALL; }
        public Dynamic2CommandExceptionType doubleTooHigh() { return TOO_BIG; }
        public Dynamic2CommandExceptionType floatTooLow() { return TOO_SMALL; }
        public Dynamic2CommandExceptionType floatTooHigh() { return TOO_BIG; }
    }
}
