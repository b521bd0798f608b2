// Stand-in for Tensura's TensuraStorages: finds (or makes) the per-entity and per-world storages.
package io.github.manasmods.tensura.storage;

import io.github.manasmods.tensura.storage.ability.AbilityStorage;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.storage.effect.IEffect;
import io.github.manasmods.tensura.storage.ep.ExistenceStorage;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.storage.player.ITensuraPlayer;
import io.github.manasmods.tensura.storage.player.TensuraPlayerStorage;
import io.github.manasmods.tensura.storage.spirit.ISpiritWielder;
import io.github.manasmods.tensura.storage.spirit.SpiritStorage;
import io.github.manasmods.tensura.storage.unique.ITrulyUnique;
import java.util.Map;
import java.util.WeakHashMap;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public final class TensuraStorages {
    private static final Map<LivingEntity, IEffect> EFFECT = new WeakHashMap<>();
    private static final Map<Player, ITensuraPlayer> PLAYER = new WeakHashMap<>();
    private static final Map<LivingEntity, ISpiritWielder> SPIRIT = new WeakHashMap<>();
    private static final Map<Level, ITrulyUnique> UNIQUE = new WeakHashMap<>();

    private TensuraStorages() {}

    /** The entity's existence: one object, kept in the entity's storages under tensura:existence. */
    public static IExistence getExistenceFrom(LivingEntity entity) {
        ExistenceStorage existence = entity.manasCore$getStorage(ExistenceStorage.getKey());
        if (existence == null) {
            existence = new ExistenceStorage(entity) {};
            entity.manasCore$attachStorage(ExistenceStorage.getKey().id(), existence);
        }
        return existence;
    }
    /** The entity's ability presets: one object, kept in the entity's storages under tensura:ability. */
    public static IAbility getAbilityFrom(LivingEntity entity) {
        AbilityStorage ability = entity.manasCore$getStorage(AbilityStorage.getKey());
        if (ability == null) {
            ability = new AbilityStorage(entity);
            entity.manasCore$attachStorage(AbilityStorage.getKey().id(), ability);
        }
        return ability;
    }
    public static IEffect getEffectFrom(LivingEntity entity) { return EFFECT.computeIfAbsent(entity, EffectStorage::new); }
    public static void resetEffect(LivingEntity entity) { EFFECT.remove(entity); }
    public static ITensuraPlayer getPlayerDataFrom(Player player) { return PLAYER.computeIfAbsent(player, TensuraPlayerStorage::new); }
    public static ISpiritWielder getSpiritFrom(LivingEntity entity) { return SPIRIT.computeIfAbsent(entity, SpiritStorage::new); }
    /** A respawned player takes the dead one's player data and spirit levels (they hold no more of it than its UUID). */
    public static void copy(Player from, Player to) {
        if (PLAYER.containsKey(from)) PLAYER.put(to, PLAYER.get(from));
        if (SPIRIT.get(from) instanceof SpiritStorage s) SPIRIT.put(to, new SpiritStorage(to, s));
    }
    public static ITrulyUnique getUniqueStorageFrom(Level level) { return UNIQUE.computeIfAbsent(level, l -> ITrulyUnique.create()); }
}
