// Stand-in for the game (intermediary names): a chat text (Text); method_43470 makes a literal one.
package net.minecraft;

import com.mojang.brigadier.Message;

@FunctionalInterface
public interface class_2561 extends Message {
    static class_2561 method_43470(String text) {
        return () -> text;
    }
}
