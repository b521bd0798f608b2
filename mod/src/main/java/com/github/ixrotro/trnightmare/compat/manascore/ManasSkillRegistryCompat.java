/*
 * Exposes the ManasCore skill registry as single lookups by id, as streams of the registered
 * skills and their ids, and as a list collected from that stream. Each call reads the registry
 * again, so the results include every registration made up to that call.
 */
package com.github.ixrotro.trnightmare.compat.manascore;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/** Centralized ManasCore SkillAPI registry access. */
public final class ManasSkillRegistryCompat {
    private ManasSkillRegistryCompat() {
    }

    @Nullable
    public static ManasSkill get(ResourceLocation id) {
        return SkillAPI.getSkillRegistry().get(id);
    }

    /** Snapshot of all registered skills as a list. */
    public static Collection<ManasSkill> registeredSkills() {
        // Stream.toList collects at call time into an unmodifiable list, so later registrations do
        // not show up in it.
        return streamRegistered().toList();
    }

    public static Stream<ManasSkill> streamRegistered() {
        Registrar<ManasSkill> reg = SkillAPI.getSkillRegistry();
        return reg.entrySet().stream().map(Map.Entry::getValue);
    }

    /** Stream of registry IDs for skills. */
    public static Stream<ResourceLocation> streamRegisteredIds() {
        // Skills whose getRegistryName returns null are dropped, so this stream can be shorter
        // than streamRegistered.
        return streamRegistered()
                .map(ManasSkill::getRegistryName)
                .filter(Objects::nonNull);
    }
}
