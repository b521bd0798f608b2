package com.github.ixrotro.trnightmare.ability.evolution;

import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.TensuraSkill;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.world.entity.player.Player;

/**
 * Reflection bridge to a skill's storage-aware {@code checkAcquiringRequirement(Player, double, SkillStorage)},
 * looked up on the skill class or its superclasses below {@link TensuraSkill} and cached per class.
 */
public final class StorageEvolutionDispatch {

    /** {@code boolean checkAcquiringRequirement(TensuraSkill, Player, double, SkillStorage)}. */
    private static final MethodType SHAPE = MethodType.methodType(boolean.class,
            TensuraSkill.class, Player.class, double.class, SkillStorage.class);

    /**
     * ClassValue caches one result per class, including an empty one, so the reflective search
     * runs once per skill class.
     */
    private static final ClassValue<Optional<MethodHandle>> HANDLES =
            new ClassValue<Optional<MethodHandle>>() {
                @Override
                protected Optional<MethodHandle> computeValue(Class<?> clazz) {
                    Class<?> c = clazz;
                    // Stops before TensuraSkill itself, so only subclass declarations are found;
                    // classes outside that hierarchy get an empty result.
                    while (c != null && c != TensuraSkill.class
                            && TensuraSkill.class.isAssignableFrom(c)) {
                        try {
                            Method m = c.getDeclaredMethod("checkAcquiringRequirement",
                                    Player.class, double.class, SkillStorage.class);
                            // Lets a private or protected declaration be bound too.
                            m.setAccessible(true);
                            // asType widens the receiver to TensuraSkill, so the handle matches
                            // SHAPE whatever class declares the method.
                            return Optional.of(MethodHandles.lookup().unreflect(m).asType(SHAPE));
                        } catch (NoSuchMethodException ignored) {
                            c = c.getSuperclass();
                        } catch (IllegalAccessException ignored) {
                            // An access failure ends the search instead of moving on to a
                            // superclass.
                            return Optional.empty();
                        }
                    }
                    return Optional.empty();
                }
            };

    private StorageEvolutionDispatch() {
    }

    /** The storage-aware {@code checkAcquiringRequirement} handle for a skill class, if defined. */
    public static Optional<MethodHandle> of(Class<?> clazz) {
        return HANDLES.get(clazz);
    }

    /** {@code (TensuraSkill, Player, double, SkillStorage) -> boolean}. */
    public static boolean invoke(MethodHandle handle, TensuraSkill skill, Player player,
                                 double newEP, SkillStorage storage) throws Throwable {
        // invokeExact needs the static argument and return types to match SHAPE exactly, so keep
        // this signature and the boolean cast. A skill that is not an instance of the declaring
        // class fails the inserted cast.
        return (boolean) handle.invokeExact(skill, player, newEP, storage);
    }
}
