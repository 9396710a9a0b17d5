// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a tooltip or text; the game's text types are Messages.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
