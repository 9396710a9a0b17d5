// Stand-in for the game (intermediary names): a player on the server (ServerPlayerEntity); each line it receives is kept and printed as "NAME <- line".
package net.minecraft;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1297 {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public class_3244 field_13987;
    private final MinecraftServer server;
    private final String name;

    public class_3222(MinecraftServer server, String name, UUID uuid, String clientLocale) {
        super(uuid);
        this.server = server;
        this.name = name;
        this.field_13987 = new class_3244(this, clientLocale);
    }

    public void method_43496(class_2561 message) {
        received.add(message.getString());
        System.out.println(name + " <- " + message.getString().replaceAll("§.", ""));
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public MinecraftServer method_5682() {
        return server;
    }
}
