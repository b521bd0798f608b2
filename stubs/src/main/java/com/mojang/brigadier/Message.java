// Stand-in for Mojang brigadier's Message: text of a command error or tooltip.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
