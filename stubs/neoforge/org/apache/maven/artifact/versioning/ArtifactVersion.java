// Stand-in for NeoForge: only what MelviNia calls.
package org.apache.maven.artifact.versioning;

// Only the text of the version is kept (toString), as NeoForge's mods.toml gives it.
public interface ArtifactVersion {
}
