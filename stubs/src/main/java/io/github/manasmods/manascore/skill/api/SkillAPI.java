// Stand-in for ManasCore's SkillAPI: the skill registry (a real registry key for DeferredRegister) and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.registries.RegistryBuilder;

public final class SkillAPI {
    private static final ResourceKey<Registry<ManasSkill>> KEY = ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("manascore", "skills"));
    private static final Registry<ManasSkill> REGISTRY = new RegistryBuilder<>(KEY).sync(true).create();
    private static final Registrar<ManasSkill> REGISTRAR = new Registrar<>(REGISTRY);
    private static final Map<LivingEntity, SkillStorage> STORAGES = Collections.synchronizedMap(new WeakHashMap<>());

    static { io.github.manasmods.manascore.ManasCoreHooks.init(); }

    private SkillAPI() {}

    public static ResourceKey<Registry<ManasSkill>> getSkillRegistryKey() { return KEY; }
    public static Registry<ManasSkill> getRegistry() { return REGISTRY; }
    public static Registrar<ManasSkill> getSkillRegistry() { return REGISTRAR; }

    /** The entity's skill storage, made empty on first use and kept while the entity lives. */
    public static SkillStorage getSkillsFrom(LivingEntity entity) { return STORAGES.computeIfAbsent(entity, SkillStorage::new); }

    /** Client key press: in this single process it reaches the local player's storage directly. */
    public static void skillActivationPacket(ResourceLocation skillId, int keyNumber, int mode) {
        LivingEntity player = Minecraft.getInstance().player;
        if (player == null) return;
        SkillStorage storage = getSkillsFrom(player);
        storage.getSkill(skillId).ifPresent(i -> storage.startHoldSkill(i, keyNumber, mode));
    }

    public static void skillReleasePacket(ResourceLocation skillId, int keyNumber, int mode) {
        LivingEntity player = Minecraft.getInstance().player;
        if (player == null) return;
        SkillStorage storage = getSkillsFrom(player);
        storage.getSkill(skillId).ifPresent(i -> storage.handleSkillRelease(i, keyNumber, mode, false));
    }
}
