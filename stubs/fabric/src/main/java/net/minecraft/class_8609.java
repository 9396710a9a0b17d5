// Stand-in for the game (intermediary names): the common part of a player's connection (ServerCommonNetworkHandler), holding the client's locale.
package net.minecraft;

public class class_8609 {
    private final String language;

    public class_8609(String language) {
        this.language = language;
    }
}
