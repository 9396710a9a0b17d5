// Stand-in for the game (intermediary names): a player's connection (ServerPlayNetworkHandler).
package net.minecraft;

public class class_3244 extends class_8609 {
    public final class_3222 field_14140;

    public class_3244(class_3222 player, String language) {
        super(language);
        this.field_14140 = player;
    }
}
