/*
 * Bridges player knowledge and EMC queries to ProjectE when that mod is loaded, and to this mod's
 * own knowledge capability otherwise. Each public operation checks the mod list first and reaches
 * ProjectE only by reflection, so this class names ProjectE types only as strings. A static field
 * is read by class and field name, and methods are found by name and argument count on the live
 * object. Failed lookups in the helpers yield null or false, while a failure inside a matched call
 * surfaces as IllegalStateException.
 */
package com.github.ixrotro.trnightmare.emc.pe.compat;

import com.github.ixrotro.trnightmare.emc.pe.api.capabilities.IKnowledgeProvider;
import com.github.ixrotro.trnightmare.emc.pe.api.capabilities.PECapabilities;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.util.Optional;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;

public class ProjectECompat {


    private ProjectECompat() {
    }

    public static boolean isProjectELoaded() {
        return ModList.get().isLoaded("projecte");
    }

    /**
     * Returns the shared delegate only when ProjectE is loaded; returns null when it is absent or
     * the instance cannot be obtained.
     */
    public static IProjectEDelegate getProjectEDelegate() {
        if (isProjectELoaded()) {
            try {
                return ProjectEDelegateImpl.getInstance();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // =================================================================================
    // Knowledge Management Bridge
    // =================================================================================

    public static boolean hasKnowledge(ServerPlayer player, ItemStack stack) {
        // ProjectE's provider is used only when both the provider and an ItemInfo for the stack
        // can be built. If either is null, control falls through to the internal capability below.
        if (isProjectELoaded()) {
            Object externalProvider = getExternalKnowledgeProvider(player);
            if (externalProvider != null) {
                Object itemInfo = externalItemInfo(stack);
                if (itemInfo != null) {
                    return invokeBoolean(externalProvider, "hasKnowledge", itemInfo);
                }
            }
        }

        IKnowledgeProvider provider = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
        return provider != null && provider.hasKnowledge(stack);
    }

    public static boolean addKnowledge(ServerPlayer player, ItemStack stack) {
        // Uses the same fallback order as hasKnowledge: ProjectE's provider with an ItemInfo
        // first, the internal capability otherwise.
        if (isProjectELoaded()) {
            Object externalProvider = getExternalKnowledgeProvider(player);
            if (externalProvider != null) {
                Object itemInfo = externalItemInfo(stack);
                if (itemInfo != null) {
                    return invokeBoolean(externalProvider, "addKnowledge", itemInfo);
                }
            }
        }

        IKnowledgeProvider provider = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
        return provider != null && provider.addKnowledge(stack);
    }

    public static BigInteger getKnowledgeEmc(ServerPlayer player) {
        // Unlike the knowledge checks, the internal capability is not consulted once ProjectE is
        // loaded. A missing provider, or a getEmc result that is not a BigInteger, gives zero.
        if (isProjectELoaded()) {
            Object externalProvider = getExternalKnowledgeProvider(player);
            if (externalProvider != null) {
                Object value = invoke(externalProvider, "getEmc");
                return value instanceof BigInteger bigInteger ? bigInteger : BigInteger.ZERO;
            }
            return BigInteger.ZERO;
        }

        IKnowledgeProvider provider = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
        return provider == null ? BigInteger.ZERO : provider.getEmc();
    }

    public static void syncKnowledge(ServerPlayer player) {
        // With ProjectE loaded, only its provider is synced, so the internal capability is synced
        // only when ProjectE is absent.
        if (isProjectELoaded()) {
            Object externalProvider = getExternalKnowledgeProvider(player);
            if (externalProvider != null) {
                invoke(externalProvider, "sync", player);
            }
            return;
        }

        IKnowledgeProvider provider = player.getCapability(PECapabilities.KNOWLEDGE_CAPABILITY);
        if (provider != null) {
            provider.sync(player);
        }
    }

    /** ProjectE's own EMC proxy answers; false when ProjectE or its proxy is absent. */
    public static boolean hasEmcValue(ItemStack stack) {
        Object proxy = isProjectELoaded() ? getStaticField("moze_intel.projecte.api.proxy.IEMCProxy", "INSTANCE") : null;
        return proxy != null && invokeBoolean(proxy, "hasValue", stack);
    }

    /**
     * Asks the player for ProjectE's capability token with a null second argument first. If that
     * finds no method, throws or returns null, it retries with the token alone.
     */
    private static Object getExternalKnowledgeProvider(ServerPlayer player) {
        Object capability = getStaticField("moze_intel.projecte.api.capabilities.PECapabilities", "KNOWLEDGE_CAPABILITY");
        if (capability == null) return null;

        Object candidate;
        try {
            candidate = invoke(player, "getCapability", capability, null);
        } catch (RuntimeException ignored) {
            candidate = null;
        }

        if (candidate == null) {
            try {
                candidate = invoke(player, "getCapability", capability);
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        return resolveOptional(candidate);
    }

    /**
     * An Optional gives its value or null. Any other object is asked for a public resolve method,
     * whose result is unwrapped again if it is an Optional. If resolve is missing or fails, the
     * object itself is treated as the provider.
     */
    private static Object resolveOptional(Object candidate) {
        if (candidate == null) return null;
        if (candidate instanceof Optional<?> optional) {
            return optional.orElse(null);
        }

        try {
            Object resolved = invoke(candidate, "resolve");
            if (resolved instanceof Optional<?> optional) {
                return optional.orElse(null);
            }
            return resolved;
        } catch (RuntimeException ignored) {
            return candidate;
        }
    }

    /**
     * A missing class, a missing fromStack method or a failing call all become null here.
     */
    private static Object externalItemInfo(ItemStack stack) {
        try {
            return invokeStatic("moze_intel.projecte.api.ItemInfo", "fromStack", stack);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only public fields are found, and a missing class or field or an access failure yields null.
     */
    private static Object getStaticField(String className, String fieldName) {
        try {
            Class<?> clazz = Class.forName(className);
            Field field = clazz.getField(fieldName);
            return field.get(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    private static Object invokeStatic(String className, String methodName, Object... args) {
        try {
            Class<?> clazz = Class.forName(className);
            return invoke(clazz, null, methodName, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to invoke ProjectE class " + className + "." + methodName, e);
        }
    }

    /**
     * Searches the target's runtime class, so public methods on it or its supertypes are the
     * candidates. A missing match, or an exception thrown by the method, is rethrown as
     * IllegalStateException.
     */
    private static Object invoke(Object target, String methodName, Object... args) {
        try {
            return invoke(target.getClass(), target, methodName, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to invoke " + target.getClass().getName() + "." + methodName, e);
        }
    }

    /**
     * Takes the first public method, in getMethods order, whose name and parameter count match and
     * whose parameters accept each argument's runtime class; a null argument fits any
     * non-primitive parameter. For example, (capability, null) matches getCapability(X, Y) for any
     * reference type Y, but not when Y is int.
     */
    private static Object invoke(Class<?> clazz, Object target, String methodName, Object... args)
            throws ReflectiveOperationException {
        for (Method method : clazz.getMethods()) {
            if (!method.getName().equals(methodName) || method.getParameterCount() != args.length) continue;

            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean match = true;
            for (int i = 0; i < parameterTypes.length; i++) {
                if (args[i] == null) {
                    if (parameterTypes[i].isPrimitive()) match = false;
                } else if (!parameterTypes[i].isAssignableFrom(args[i].getClass())) {
                    match = false;
                }
                if (!match) break;
            }

            if (match) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }

        throw new NoSuchMethodException(clazz.getName() + "." + methodName);
    }

    /**
     * A null or non-Boolean result counts as false.
     */
    private static boolean invokeBoolean(Object target, String methodName, Object... args) {
        Object value = invoke(target, methodName, args);
        return value instanceof Boolean bool && bool;
    }

    /**
     * Marker type returned by getProjectEDelegate; it declares no methods.
     */
    public interface IProjectEDelegate {
    }
}
