// Stand-in for the game (intermediary names): a kind of chat message (MessageType); class_7602 holds how one is shown.
package net.minecraft;

public class class_2556 {
    public static class class_7602 {
    }
}
