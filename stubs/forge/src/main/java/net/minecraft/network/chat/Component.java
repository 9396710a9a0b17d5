// Stand-in for the game (Forge's mapped names): a chat text; m_237113_ makes a literal one.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

@FunctionalInterface
public interface Component extends Message {
    static Component m_237113_(String text) {
        return () -> text;
    }
}
