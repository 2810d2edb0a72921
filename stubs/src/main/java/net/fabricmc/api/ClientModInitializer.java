// Stand-in for Fabric Loader's ClientModInitializer: the "client" entrypoint the host creates and calls.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
