// Stand-in for Vampirism's SkillPointProviders: the registered extra-skill-point providers.
package de.teamlapen.vampirism.api.entity.player.skills;

import de.teamlapen.vampirism.api.entity.player.IFactionPlayer;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public final class SkillPointProviders {
    private static final Map<ResourceLocation, ISkillPointProvider> PROVIDERS = new LinkedHashMap<>();

    private SkillPointProviders() {}

    public static void register(ResourceLocation id, ISkillPointProvider provider) { PROVIDERS.put(id, provider); }
    public static Map<ResourceLocation, ISkillPointProvider> getProviders() { return PROVIDERS; }
    public static int getSkillPoints(IFactionPlayer<?> player) { return PROVIDERS.values().stream().mapToInt(p -> p.getSkillPoints(player)).sum(); }
}
