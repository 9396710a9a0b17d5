// Stand-in for the game (Forge's mapped names): who runs a command; a player's lines go to the player, the console's are kept and printed.
package net.minecraft.commands;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    public final List<String> received = new CopyOnWriteArrayList<>();
    private final Entity entity;
    private final int permissionLevel;

    /** entity is null for the server console. */
    public CommandSourceStack(Entity entity, int permissionLevel) {
        this.entity = entity;
        this.permissionLevel = permissionLevel;
    }

    public void m_81352_(Component message) {
        send(message);
    }

    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        send(message.get());
    }

    public Entity m_81373_() {
        return entity;
    }

    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    private void send(Component message) {
        if (entity instanceof ServerPlayer player) {
            player.m_213846_(message);
        } else {
            received.add(message.getString());
            System.out.println("console <- " + message.getString().replaceAll("§.", ""));
        }
    }
}
