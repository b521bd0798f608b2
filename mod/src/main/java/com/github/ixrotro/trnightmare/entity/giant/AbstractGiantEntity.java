package com.github.ixrotro.trnightmare.entity.giant;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;

import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;
import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.race.RaceHelper;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared behavior for the giant angels (Giant, Ancient Giant, Divine Giant). Subclasses define their
 * skill set and evolution state; evolution replaces them with the next tier.
 */
public abstract class AbstractGiantEntity extends AbstractTrAngelEntity implements INameEvolution {

    /**
     * Set in the persistent data of every entity produced by replaceWith().
     */
    protected static final String INIT_TAG = "trnightmare_angel_init";

    protected AbstractGiantEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    // -- naming -------------------------------------------------------------

    @Override
    public final void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain,
                                 Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType, String name) {
        // Record the name on the existence.
        existence.setName(name);
        // Marked dirty so the new name is persisted and synced.
        existence.markDirty();
        // With no player, the name is still recorded but onNamed(), and therefore evolution, is
        // skipped.
        if (owner != null) {
            // Subclasses that evolve on naming (Giant) override onNamed.
            onNamed(owner, name);
        }
    }

    /** Called after a player names this angel. Giants use this to trigger their naming-evolution. */
    protected void onNamed(Player owner, String name) {
        // default: no-op
    }

    @Override
    public boolean canBeNamed(Player player) {
        // Only nameable if not tamed by a non-player.
        return !this.isTamedByNonPlayer();
    }

    // -- skill granting -----------------------------------------------------

    /** Skill IDs granted to this angel. Subclass-defined; the sentient skill is added separately. */
    @Override
    protected abstract List<String> skillIdsForGrant();

    /** This angel's evolution state. */
    protected abstract int evolutionState();

    public int getCurrentEvolutionState() {
        return this.evolutionState();
    }

    // -- helpers for subclasses ---------------------------------------------

    /**
     * Replaces this angel with {@code targetType}, copying every shared persistent field via
     * saveWithoutId -> load and applying the supplied name + skill list. Used by naming-evolution
     * (Giant -> Ancient) and EP-evolution (Ancient -> Divine).
     * The old entity is discarded; the new entity is added to the same level.
     */
    protected void replaceWith(EntityType<? extends PlayerLikeEntity> targetType, @Nullable UUID ownerId, String name,
                               List<String> skillIds) {
        // Replacement happens on the server only. On the client this does nothing.
        if (!(this.level() instanceof ServerLevel level)) return;
        // saveWithoutId leaves out the type id, so the tag can be loaded into a different type.
        // The snapshot must be taken before discard().
        CompoundTag tag = this.saveWithoutId(new CompoundTag());
        // The tag carries this entity's UUID. Discarding first keeps two entities with one UUID
        // out of the level.
        this.discard();

        Entity created = targetType.create(level);
        if (!(created instanceof LivingEntity newEntity)) return;
        newEntity.load(tag);
        // Finalize the spawn before the entity is added and base attributes are applied.
        if (created instanceof Mob mob) {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.CONVERSION, null);
        }
        level.addFreshEntity(created);
        // Applied after load so the target type's base attributes replace the values copied from
        // the old tag.
        RaceHelper.applyBaseAttribute(targetType, newEntity);
        newEntity.setCustomName(Component.literal(name));
        newEntity.setCustomNameVisible(true);
        // Health is refilled only after the new attributes set the max.
        newEntity.setHealth(newEntity.getMaxHealth());
        this.grantSkills(newEntity, skillIds);
        newEntity.getPersistentData().putBoolean(INIT_TAG, true);

        IExistence existence = TensuraStorages.getExistenceFrom(newEntity);
        existence.setName(name);
        // With no owner id, ownership stays as loaded from the copied tag.
        if (ownerId != null) {
            existence.setPermanentOwner(ownerId);
            existence.setTemporaryOwner(ownerId);
            existence.setSummoner(ownerId);
        }
        existence.markDirty();
    }

    /** Grants {@code skillIds} + {@code SENTIENT_ID} to {@code entity}. */
    protected void grantSkills(LivingEntity entity, List<String> skillIds) {
        // Copied into a mutable list, since callers pass immutable List.of results. The sentient
        // skill is always appended.
        List<String> merged = new ArrayList<>(skillIds);
        merged.add(SentientSkillService.SENTIENT_ID.toString());
        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        profile.behavior = "subordinate";
        profile.skillIds = merged;
        profile.skillNameTokens = List.of();
        SentientBossSkillBootstrap.grantAndToggleAll(entity, profile);
    }

    /** The angel's current owner: permanent owner, else temporary owner, else summoner. */
    protected UUID currentOwnerId() {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        UUID id = existence.getPermanentOwner();
        if (id == null) id = existence.getTemporaryOwner();
        if (id == null) id = existence.getSummoner();
        return id;
    }
}
