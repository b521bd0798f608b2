// Stand-in for ManasCore's SkillAPI: the skill registry (a real registry key for DeferredRegister) and each entity's skill storage.
package io.github.manasmods.manascore.skill.api;

import dev.architectury.registry.registries.Registrar;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BiConsumer;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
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

    /** Client key press: like ManasCore's packet, it reaches the server's player of the in-process client and presses the skill in its storage. */
    public static void skillActivationPacket(ResourceLocation skillId, int keyNumber, int mode) {
        onServer(skillId, (storage, i) -> storage.startHoldSkill(i, keyNumber, mode));
    }

    public static void skillReleasePacket(ResourceLocation skillId, int keyNumber, int mode) {
        onServer(skillId, (storage, i) -> storage.handleSkillRelease(i, keyNumber, mode, false));
    }

    /** Client scroll: SKILL_SCROLL_CLIENT runs first on the client's own copy of the skill (a listener answering false keeps the scroll
     *  from being sent); the mode goes on as changed. */
    public static void skillScrollPacket(ResourceLocation skillId, int mode, double delta) {
        Player client = NetworkRegistry.clientPlayer;
        ManasSkillInstance instance = client == null ? null : getSkillsFrom(client).getSkill(skillId).orElse(null);
        Changeable<Integer> modeChange = Changeable.of(mode);
        if (instance != null && SkillEvents.SKILL_SCROLL_CLIENT.invoker().scroll(instance, client, modeChange, delta).isFalse() || modeChange.isEmpty()) return;
        onServer(skillId, (storage, i) -> storage.handleSkillScroll(i, modeChange.get(), delta));
    }

    private static void onServer(ResourceLocation skillId, BiConsumer<SkillStorage, ManasSkillInstance> action) {
        Player player = NetworkRegistry.serverPlayer();
        if (player == null) return;
        SkillStorage storage = getSkillsFrom(player);
        storage.getSkill(skillId).ifPresent(i -> action.accept(storage, i));
    }
}
