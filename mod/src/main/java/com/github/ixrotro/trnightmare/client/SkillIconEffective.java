/*
 * Chooses the icon to draw for a skill. Skills registered outside the trnightmare namespace get
 * their declared icon. This mod's skills get their declared icon only once the client resource
 * manager can find that texture, and the shared WIP texture otherwise.
 */
package com.github.ixrotro.trnightmare.client;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/** Declared icon, except this mod's skills fall back to wip.png until their declared icon exists. */
@OnlyIn(Dist.CLIENT)
public final class SkillIconEffective {
    public static final ResourceLocation WIP = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/wip.png");
    private SkillIconEffective() {}
    public static ResourceLocation forSkill(ManasSkill skill) {
        if (skill == null) return WIP;
        ResourceLocation key = SkillAPI.getSkillRegistry().getId(skill);
        ResourceLocation declared = skill.getSkillIcon();
        // A skill with no registry id is treated like a foreign one, and a foreign skill that
        // declares no icon also falls back to WIP.
        if (key == null || !"trnightmare".equals(key.getNamespace())) return declared != null ? declared : WIP;
        // Declaring WIP itself skips the resource lookup.
        if (declared == null || WIP.equals(declared)) return WIP;
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return WIP;
        // The texture is looked up on every call, with nothing cached.
        return mc.getResourceManager().getResource(declared).isPresent() ? declared : WIP;
    }
}
