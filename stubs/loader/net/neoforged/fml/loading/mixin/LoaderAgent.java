// The loader's part (what NeoForge's loader does): a Java agent that starts Mixin and passes game and mod classes through it.
package net.neoforged.fml.loading.mixin;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class LoaderAgent implements ClassFileTransformer {
    private static final String[] INCLUDE = {"net/minecraft/", "com/mojang/", "net/neoforged/", "com/melvinia/"};
    private static final String[] EXCLUDE = {"com/mojang/brigadier/", "com/mojang/serialization/", "com/mojang/datafixers/",
            "net/neoforged/bus/", "net/neoforged/fml/loading/mixin/"};
    /** Class name -> why Mixin could not transform it (the class then loads as it is). */
    static final Map<String, String> FAILURES = new ConcurrentHashMap<>();
    private static IMixinTransformer transformer;

    /** Agent argument: the mixin configs to apply, comma-separated (default melvinia.mixins.json). */
    public static void premain(String args, Instrumentation inst) {
        // Mixin's few log4j calls go to log4j's simple logger (no log4j-core here, which log4j would warn about).
        System.getProperties().putIfAbsent("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT); // one JVM plays server and client
        for (String config : (args == null || args.isBlank() ? "melvinia.mixins.json" : args).split(",")) {
            Mixins.addConfiguration(config.trim());
        }
        LoaderMixinService service = (LoaderMixinService) MixinService.getService();
        transformer = service.createTransformer(); // MixinExtras registers its extensions with it
        MixinExtrasBootstrap.init();
        service.enterDefaultPhase();
        inst.addTransformer(new LoaderAgent());
    }

    public static boolean active() { return transformer != null; }

    public static Map<String, String> failures() { return new TreeMap<>(FAILURES); }

    private static boolean wanted(String name) {
        for (String prefix : EXCLUDE) if (name.startsWith(prefix)) return false;
        for (String prefix : INCLUDE) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (name == null || redefined != null || !wanted(name)) return null;
        String dotted = name.replace('/', '.');
        try {
            byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
            return out == bytes ? null : out;
        } catch (Throwable t) {
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            String why = root.getClass().getSimpleName() + ": " + root.getMessage();
            FAILURES.put(name, why);
            LoaderMixinService.APPLIED.remove(dotted);
            org.slf4j.LoggerFactory.getLogger("mixin").error("Mixin failed on {}: {}", dotted, why);
            return null;
        } finally {
            LoaderMixinService.LOADED.add(dotted);
        }
    }
}
