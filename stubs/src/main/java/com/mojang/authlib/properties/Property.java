// Stand-in for Mojang authlib's Property: a named (signed) profile value such as a skin.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }
}
