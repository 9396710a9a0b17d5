// Stand-in for the game (intermediary names): a chat message as a player signed it (SignedMessage).
package net.minecraft;

public class class_7471 {
    private final String content;

    public class_7471(String content) {
        this.content = content;
    }

    public String method_44862() {
        return content;
    }
}
