package com.github.ixrotro.trnightmare.feature.ego.helper;

import com.github.ixrotro.trnightmare.client.ClientAccess;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves a skill's display name from a custom name stored on the instance, falling back to the
 * standard name.
 */
public final class ManasSkillNameHelper {

    /**
     * The binding is per thread, so an instance bound on one thread is never seen by a lookup on
     * another.
     */
    private static final ThreadLocal<ManasSkillInstance> CURRENT_INSTANCE = new ThreadLocal<>();

    private ManasSkillNameHelper() {
    }

    /**
     * Binds the instance whose custom name should be used by
     * {@link #getDisplayNameForCurrentInstance(ManasSkill)} on the current thread.
     * Passing {@code null} clears the binding.
     *
     * @param instance the skill instance to bind
     */
    public static void bind(@Nullable ManasSkillInstance instance) {
        // Null is treated as a request to unbind, so a null is never stored.
        if (instance == null) {
            clear();
            return;
        }
        CURRENT_INSTANCE.set(instance);
    }

    /**
     * Clears any bound instance. Must be paired with {@link #bind(ManasSkillInstance)}.
     */
    public static void clear() {
        // remove drops this thread's entry entirely rather than leaving a null value behind.
        CURRENT_INSTANCE.remove();
    }

    /**
     * Resolves a display name using the current bound instance when possible, then the local
     * player's instance on the client. Falls back to the standard skill name resolution if no
     * custom name is present.
     */
    @Nullable
    public static MutableComponent getDisplayNameForCurrentInstance(ManasSkill skill) {
        // Lookup order: the bound instance, then the local player's instance, then the default
        // skill name. A blank name counts as unset at each step.
        String custom = resolveBoundCustomName(skill);
        if (custom == null || custom.isBlank()) {
            custom = resolveLocalPlayerCustomName(skill);
        }
        if (custom != null && !custom.isBlank()) {
            return Component.literal(custom);
        }
        // This is fully qualified because a class with the same simple name lives in another
        // package.
        return com.github.ixrotro.trnightmare.ability.skill.ultimate.ManasSkillNameHelper.resolveNameForSkill(skill);
    }

    @Nullable
    private static String resolveBoundCustomName(@Nullable ManasSkill skill) {
        if (skill == null) {
            return null;
        }
        ManasSkillInstance instance = CURRENT_INSTANCE.get();
        // This is an identity comparison. A bound instance of a different skill is ignored, so the
        // name does not leak onto other skills.
        if (instance == null || skill != instance.getSkill()) {
            return null;
        }
        return resolveCustomName(instance.getOrCreateTag());
    }

    @Nullable
    private static String resolveLocalPlayerCustomName(@Nullable ManasSkill skill) {
        // Off the client distribution this returns before ClientAccess is touched.
        if (skill == null || FMLEnvironment.dist != Dist.CLIENT) {
            return null;
        }
        Player player = ClientAccess.localPlayer();
        if (player == null) {
            return null;
        }
        ManasSkillInstance instance = SkillAPI.getSkillsFrom(player).getSkill(skill).orElse(null);
        if (instance == null) {
            return null;
        }
        return resolveCustomName(instance.getOrCreateTag());
    }

    /**
     * Extracts the player-assigned skill name from an instance tag. Prefers the
     * {@code trnightmare_manas_skill_name} key, falling back to the {@code name} key.
     *
     * @param tag the instance NBT
     * @return the stored name or {@code null} when unset
     */
    public static String resolveCustomName(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        // getString yields an empty string for a missing key, so a missing key and a blank value
        // both fall through to "name".
        String storedName = tag.getString("trnightmare_manas_skill_name");
        if (!storedName.isBlank()) {
            return storedName;
        }
        storedName = tag.getString("name");
        return storedName.isBlank() ? null : storedName;
    }
}
