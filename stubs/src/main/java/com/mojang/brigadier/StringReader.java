// Stand-in for Mojang brigadier's StringReader: a cursor over command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

public class StringReader {
    static final DynamicCommandExceptionType EXPECTED = new DynamicCommandExceptionType(o -> new LiteralMessage("Expected '" + o + "'"));
    static final SimpleCommandExceptionType EXPECTED_INT = new SimpleCommandExceptionType(new LiteralMessage("Expected integer"));
    static final DynamicCommandExceptionType INVALID_INT = new DynamicCommandExceptionType(o -> new LiteralMessage("Invalid integer '" + o + "'"));
    static final SimpleCommandExceptionType EXPECTED_NUM = new SimpleCommandExceptionType(new LiteralMessage("Expected number"));
    static final DynamicCommandExceptionType INVALID_NUM = new DynamicCommandExceptionType(o -> new LiteralMessage("Invalid number '" + o + "'"));
    static final SimpleCommandExceptionType EXPECTED_BOOL = new SimpleCommandExceptionType(new LiteralMessage("Expected bool"));
    static final SimpleCommandExceptionType UNCLOSED = new SimpleCommandExceptionType(new LiteralMessage("Unclosed quoted string"));
    private final String string;
    private int cursor;
    public StringReader(String string) { this.string = string; }
    public StringReader(StringReader other) { this.string = other.string; this.cursor = other.cursor; }
    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int c) { cursor = c; }
    public int getTotalLength() { return string.length(); }
    public String getRemaining() { return string.substring(cursor); }
    public boolean canRead(int n) { return cursor + n <= string.length(); }
    public boolean canRead() { return canRead(1); }
    public char peek() { return string.charAt(cursor); }
    public char peek(int off) { return string.charAt(cursor + off); }
    public char read() { return string.charAt(cursor++); }
    public void skip() { cursor++; }
    public static boolean isAllowedNumber(char c) { return c >= '0' && c <= '9' || c == '.' || c == '-'; }
    public static boolean isQuotedStringStart(char c) { return c == '"' || c == '\''; }
    public static boolean isAllowedInUnquotedString(char c) { return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || c == '_' || c == '-' || c == '.' || c == '+'; }
    public void skipWhitespace() { while (canRead() && Character.isWhitespace(peek())) skip(); }
    private String readNumber() { int start = cursor; while (canRead() && isAllowedNumber(peek())) skip(); return string.substring(start, cursor); }
    public int readInt() throws CommandSyntaxException {
        int start = cursor; String n = readNumber();
        if (n.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try { return Integer.parseInt(n); } catch (NumberFormatException e) { cursor = start; throw INVALID_INT.createWithContext(this, n); }
    }
    public long readLong() throws CommandSyntaxException {
        int start = cursor; String n = readNumber();
        // Reuses the integer errors, where the library reports "Expected long" and "Invalid long".
        if (n.isEmpty()) throw EXPECTED_INT.createWithContext(this);
        try { return Long.parseLong(n); } catch (NumberFormatException e) { cursor = start; throw INVALID_INT.createWithContext(this, n); }
    }
    public double readDouble() throws CommandSyntaxException {
        int start = cursor; String n = readNumber();
        // Errors say number where the library says double.
        if (n.isEmpty()) throw EXPECTED_NUM.createWithContext(this);
        try { return Double.parseDouble(n); } catch (NumberFormatException e) { cursor = start; throw INVALID_NUM.createWithContext(this, n); }
    }
    /**
     * Reads through readDouble, so errors speak of numbers, not of floats as the library's
     * readFloat does.
     */
    public float readFloat() throws CommandSyntaxException { return (float) readDouble(); }
    public String readUnquotedString() { int start = cursor; while (canRead() && isAllowedInUnquotedString(peek())) skip(); return string.substring(start, cursor); }
    public String readQuotedString() throws CommandSyntaxException {
        if (!canRead()) return "";
        char q = peek();
        if (!isQuotedStringStart(q)) throw EXPECTED.createWithContext(this, "\"");
        skip();
        StringBuilder b = new StringBuilder(); boolean esc = false;
        while (canRead()) {
            char c = read();
            // Any character after a backslash is kept; the library accepts only the quote or a
            // backslash there and throws on others.
            if (esc) { b.append(c); esc = false; }
            else if (c == '\\') esc = true;
            else if (c == q) return b.toString();
            else b.append(c);
        }
        throw UNCLOSED.createWithContext(this);
    }
    public String readString() throws CommandSyntaxException {
        if (!canRead()) return "";
        return isQuotedStringStart(peek()) ? readQuotedString() : readUnquotedString();
    }
    public boolean readBoolean() throws CommandSyntaxException {
        int start = cursor; String v = readString();
        if (v.isEmpty()) throw EXPECTED_BOOL.createWithContext(this);
        if (v.equals("true")) return true;
        if (v.equals("false")) return false;
        // A word other than true or false gets the same "Expected bool" error; the library reports
        // it as an invalid bool naming the word.
        cursor = start; throw EXPECTED_BOOL.createWithContext(this);
    }
    public void expect(char c) throws CommandSyntaxException {
        if (!canRead() || peek() != c) throw EXPECTED.createWithContext(this, String.valueOf(c));
        skip();
    }
}
