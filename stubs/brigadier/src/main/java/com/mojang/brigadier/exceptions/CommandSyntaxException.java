// Stand-in for Mojang's Brigadier (com.mojang.brigadier): a command line that can't be parsed.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
