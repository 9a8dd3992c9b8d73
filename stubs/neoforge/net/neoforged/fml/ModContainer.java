// Stand-in for NeoForge: only what MelviNia calls.
package net.neoforged.fml;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.neoforged.neoforgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.ArtifactVersion;

public class ModContainer {
    private final String modId;
    private final String version;
    private final Map<Class<?>, Object> extensions = new HashMap<>();

    public ModContainer(String modId, String version) {
        this.modId = modId;
        this.version = version;
    }

    public String getModId() {
        return modId;
    }

    /**
     * Each call builds a new info whose version only prints the constructor's string, where
     * NeoForge returns a parsed version.
     */
    public IModInfo getModInfo() {
        ArtifactVersion v = new ArtifactVersion() {
            @Override
            public String toString() {
                return version;
            }
        };
        return new IModInfo() {

            public ArtifactVersion getVersion() {
                return v;
            }
        };
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }
}
