// Stand-in for the game (Forge's mapped names): a player's connection, which knows the client's locale.
package net.minecraft.server.network;

public class ServerGamePacketListenerImpl {
    private final ClientInformation clientInformation;

    public ServerGamePacketListenerImpl(String language) {
        this.clientInformation = new ClientInformation(language);
    }

    public ClientInformation m_142253_() {
        return clientInformation;
    }

    public static class ClientInformation {
        private final String language;

        public ClientInformation(String language) {
            this.language = language;
        }

        public String getLanguage() {
            return language;
        }
    }
}
