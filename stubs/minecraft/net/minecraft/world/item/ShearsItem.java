// Stand-in for Minecraft 26.x (common side): only what MelviNia calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.HolderSet;
import net.minecraft.world.item.component.Tool;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public class ShearsItem extends Item {
    public ShearsItem(Properties properties) {
        super(properties);
    }

    /** Cobweb (when registered) drops and is cut fast; everything else mines at hand speed. */
    public static Tool createToolProperties() {
        List<Tool.Rule> rules = BuiltInRegistries.BLOCK.get(Identifier.withDefaultNamespace("cobweb"))
                .map(web -> List.of(new Tool.Rule(HolderSet.direct(web), Optional.of(15.0F), Optional.of(true)))).orElse(List.of());
        return new Tool(rules, 1.0F, 1, true);
    }
}
