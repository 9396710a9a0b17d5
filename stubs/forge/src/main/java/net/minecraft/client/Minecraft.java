// Stand-in for the game (Forge's mapped names): the client, with its options, local player and chat window; each chat line is kept and printed.
package net.minecraft.client;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static Minecraft instance;
    public final Options f_91066_ = new Options();
    /** The local player; null until the client joins a world. */
    public Entity f_91074_;
    public final Gui f_91065_;
    /** True while an integrated (single-player) server runs. */
    public boolean integratedServerRunning;

    public Minecraft(String locale, String playerName) {
        f_91066_.f_92075_ = locale;
        f_91065_ = new Gui(new ChatComponent(playerName));
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    public boolean m_91091_() {
        return integratedServerRunning;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public static class Options {
        public String f_92075_;
    }

    public static class Gui {
        private final ChatComponent chat;

        Gui(ChatComponent chat) {
            this.chat = chat;
        }

        public ChatComponent m_93076_() {
            return chat;
        }
    }

    public static class ChatComponent {
        public final List<String> received = new CopyOnWriteArrayList<>();
        private final String owner;

        ChatComponent(String owner) {
            this.owner = owner;
        }

        public void m_93785_(Component message) {
            received.add(message.getString());
            System.out.println(owner + " <- " + message.getString().replaceAll("§.", ""));
        }
    }
}
