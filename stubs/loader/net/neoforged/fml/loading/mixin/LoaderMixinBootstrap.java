// The loader's part (what NeoForge's loader does): names the stand-in Mixin service to Mixin's service loader.
package net.neoforged.fml.loading.mixin;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public class LoaderMixinBootstrap implements IMixinServiceBootstrap {
    @Override public String getName() { return "MelviNia stand-in loader"; }
    @Override public String getServiceClassName() { return LoaderMixinService.class.getName(); }
    @Override public void bootstrap() { }
}
