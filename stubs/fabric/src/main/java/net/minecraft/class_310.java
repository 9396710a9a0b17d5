// Stand-in for the game (intermediary names): the client (MinecraftClient), with its options, local player and chat window; each chat line is kept and printed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_310 {
    private static class_310 instance;
    public final Options field_1690 = new Options();
    /** The local player; null until the client joins a world. */
    public class_1297 field_1724;
    public final Hud field_1705;
    /** True while an integrated (single-player) server runs. */
    public boolean integratedServerRunning;

    public class_310(String locale, String playerName) {
        field_1690.field_1883 = locale;
        field_1705 = new Hud(new ChatHud(playerName));
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public boolean method_1496() {
        return integratedServerRunning;
    }

    public void execute(Runnable task) {
        task.run();
    }

    public static class Options {
        public String field_1883;
    }

    public static class Hud {
        private final ChatHud chat;

        Hud(ChatHud chat) {
            this.chat = chat;
        }

        public ChatHud method_1743() {
            return chat;
        }
    }

    public static class ChatHud {
        public final List<String> received = new CopyOnWriteArrayList<>();
        private final String owner;

        ChatHud(String owner) {
            this.owner = owner;
        }

        public void method_1812(class_2561 message) {
            received.add(message.getString());
            System.out.println(owner + " <- " + message.getString().replaceAll("§.", ""));
        }
    }
}
