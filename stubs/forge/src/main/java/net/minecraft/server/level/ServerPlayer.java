// Stand-in for the game (Forge's mapped names): a player on the server; each line it receives is kept and printed as "NAME <- line".
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public final List<String> received = new CopyOnWriteArrayList<>();
    public ServerGamePacketListenerImpl f_8906_;
    private final MinecraftServer server;
    private final String name;

    public ServerPlayer(MinecraftServer server, String name, UUID uuid, String clientLocale) {
        super(uuid);
        this.server = server;
        this.name = name;
        this.f_8906_ = new ServerGamePacketListenerImpl(clientLocale);
    }

    /**
     * Keeps the text and prints it with § codes stripped, while the game sends the message to the
     * player's client.
     */
    public void m_213846_(Component message) {
        received.add(message.getString());
        System.out.println(name + " <- " + message.getString().replaceAll("§.", ""));
    }

    public MinecraftServer m_20194_() {
        return server;
    }

    public Component m_7755_() {
        return Component.m_237113_(name);
    }
}
