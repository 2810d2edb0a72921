// The host example (the start): runs the mod in the stand-in game as Fabric Loader would, under Mixin
// (see standin.host.mixin), so the mod's mixins apply. args[0] = the run folder (config and saves).
package standin.host;

import standin.host.mixin.MixinLauncher;

public final class HostExample {
    private HostExample() {
    }

    public static void main(String[] args) throws Throwable {
        try {
            MixinLauncher.launch("standin.host.HostGame", args);
        } catch (Throwable crash) {
            // The game crashed: report it and end the process (the LLM stand-in's threads would keep it alive).
            crash.printStackTrace();
            System.exit(1);
        }
    }
}
