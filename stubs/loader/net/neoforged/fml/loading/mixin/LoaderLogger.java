// The loader's part (what NeoForge's loader does): Mixin's log lines, sent to SLF4J.
package net.neoforged.fml.loading.mixin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.logging.Level;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;

public class LoaderLogger extends LoggerAdapterAbstract {
    private final Logger logger;

    public LoaderLogger(String name) {
        super(name);
        logger = LoggerFactory.getLogger(name);
    }

    private static org.slf4j.event.Level of(Level level) {
        return switch (level) {
            case FATAL, ERROR -> org.slf4j.event.Level.ERROR;
            case WARN -> org.slf4j.event.Level.WARN;
            case INFO -> org.slf4j.event.Level.INFO;
            case DEBUG -> org.slf4j.event.Level.DEBUG;
            case TRACE -> org.slf4j.event.Level.TRACE;
        };
    }

    @Override public String getType() { return "SLF4J"; }
    @Override public void catching(Level level, Throwable t) { log(level, "Catching", t); }
    @Override public void log(Level level, String message, Object... params) { logger.atLevel(of(level)).log(message, params); }
    @Override public void log(Level level, String message, Throwable t) { logger.atLevel(of(level)).setCause(t).log(message); }
    @Override public <T extends Throwable> T throwing(T t) { log(Level.DEBUG, "Throwing", t); return t; }
}
