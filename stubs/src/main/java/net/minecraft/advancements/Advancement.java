// Stand-in for Minecraft's Advancement: an advancement's criteria by name and how it is shown.
package net.minecraft.advancements;

import java.util.Map;
import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display, Map<String, Criterion<?>> criteria) {}
