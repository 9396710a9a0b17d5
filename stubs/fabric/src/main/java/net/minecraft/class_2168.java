// Stand-in for the game (intermediary names): who runs a command (ServerCommandSource); a player's lines go to the player, the console's are kept and printed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

public class class_2168 {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final class_1297 entity;
    private final int permissionLevel;

    /** entity is null for the server console. */
    public class_2168(class_1297 entity, int permissionLevel) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public void method_9213(class_2561 message) {
        send(message);
    }

    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        send(message.get());
    }

    public class_1297 method_9228() {
        return entity;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    private void send(class_2561 message) {
        if (entity instanceof class_3222 player) {
            player.method_43496(message);
        } else {
            received.add(message.getString());
            System.out.println("console <- " + message.getString().replaceAll("§.", ""));
        }
    }
}
