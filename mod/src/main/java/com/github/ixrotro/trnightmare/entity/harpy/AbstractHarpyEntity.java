package com.github.ixrotro.trnightmare.entity.harpy;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for the harpy evolution chain (Harpy → HarpyQueen →
 * SpiritBird → DivineBird). Each stage rolls its base Magicule and Aura
 * once on its first server tick, and evolves into the next stage once its
 * max EP reaches the stage's threshold.
 */
public abstract class AbstractHarpyEntity extends AbstractTrAngelEntity implements INameEvolution {
    /**
     * Kept in persistent data so the energy roll happens once per entity and survives save and
     * load. evolveInto clears it on the new form so each stage rolls its own values.
     */
    private static final String STAGE_INIT_TAG = "trnightmare_harpy_stage_init";
    private static final ResourceLocation SENTIENT_ID =
            ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient");

    protected AbstractHarpyEntity(EntityType<? extends PlayerLikeEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** Placeholder texture shared by the harpy stages. */
    @Override
    public ResourceLocation angelTexture() {
        return ResourceLocation.fromNamespaceAndPath(
                "trnightmare", "textures/humanoids/angels/normal_placeholder.png");
    }

    @Override
    public boolean canBeNamed(Player player) {
        // Naming is refused while the entity is tamed by a non-player.
        return !this.isTamedByNonPlayer();
    }

    @Override
    public final void onPreNamed(IExistence existence, @Nullable Player owner,
                                 Changeable<Double> epGain, Changeable<Double> cost,
                                 RequestNamingMenuPacket.NamingType namingType, String name) {
        // Evolution is attempted here only when an owner is given. The EP gain and cost values are
        // left unchanged.
        existence.setName(name);
        existence.markDirty();
        if (owner != null) {
            maybeEvolve(name);
        }
    }

    public int getCurrentEvolutionState() {
        return evolutionState();
    }

    @Override
    public void tick() {
        super.tick();
        // Energy setup and the evolution check run only on the server, and only while alive.
        if (level().isClientSide() || !isAlive()) return;
        // Runs before the evolution check, so max EP already holds this stage's roll.
        if (!this.getPersistentData().getBoolean(STAGE_INIT_TAG)) {
            initStageEnergy();
            this.getPersistentData().putBoolean(STAGE_INIT_TAG, true);
        }
        // Checked every tick. A given name is carried over to the next form; an unnamed harpy
        // passes none.
        maybeEvolve(this.hasCustomName() ? this.getName().getString() : null);
    }

    // ===== Per-stage hooks =====

    protected abstract int evolutionState();

    protected abstract double minMagicule();

    protected abstract double maxMagicule();

    protected abstract double minAura();

    protected abstract double maxAura();

    @Nullable
    protected abstract EntityType<? extends PlayerLikeEntity> nextEvolutionType();

    /** Skill IDs granted to this stage. */
    protected abstract java.util.List<String> skillIdsForGrant();

    /** EP threshold for evolving INTO the next stage. */
    protected abstract double nextEvolutionThreshold();

    protected abstract java.util.List<String> nextEvolutionSkills();

    // ===== Internals =====

    protected void maybeEvolve(String name) {
        EntityType<? extends PlayerLikeEntity> next = nextEvolutionType();
        if (next == null) return; // already at the top
        // Evolves once max EP reaches the threshold. A Harpy at exactly 200,000 max EP evolves.
        if (EnergyHelper.getMaxEP(this) < nextEvolutionThreshold()) return;
        evolveInto(next, name, nextEvolutionSkills());
    }

    protected void evolveInto(EntityType<? extends PlayerLikeEntity> targetType, String name,
                              java.util.List<String> skillIds) {
        Level level = level();
        if (!(level instanceof ServerLevel serverLevel)) return;

        // The snapshot must be taken before discard. saveWithoutId leaves out the type id, so the
        // data can load into a different entity type.
        CompoundTag savedData = this.saveWithoutId(new CompoundTag());
        this.discard();
        Entity newEntity = targetType.create(serverLevel);
        if (!(newEntity instanceof LivingEntity living)) return;

        // Loading also copies the old form's persistent data, so both init flags are reset right
        // after.
        living.load(savedData);
        living.getPersistentData().putBoolean(STAGE_INIT_TAG, false);
        // Clear the angel init flag so the new form initializes again when it ticks.
        living.getPersistentData().putBoolean("trnightmare_angel_init", false);

        if (living instanceof net.minecraft.world.entity.Mob mob) {
            mob.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(mob.blockPosition()),
                    MobSpawnType.CONVERSION, null);
        }

        // A given name goes to both the display name and the existence storage after the entity
        // is added; an unnamed harpy stays unnamed.
        serverLevel.addFreshEntity(newEntity);
        if (name == null) return;
        living.setCustomName(Component.literal(name));
        living.setCustomNameVisible(true);
        TensuraStorages.getExistenceFrom(living).setName(name);
        TensuraStorages.getExistenceFrom(living).markDirty();

    }

    /**
     * Base max EP is the sum of both rolls: MP 2,000 plus AP 450 gives 2,450. The same values are
     * written to EnergyHelper, the existence storage and the EP capability, then synced.
     */
    private void initStageEnergy() {
        double mp = randomBetween(minMagicule(), maxMagicule());
        double ap = randomBetween(minAura(), maxAura());
        double total = mp + ap;

        EnergyHelper.setBaseMaxEP(this, total);
        EnergyHelper.setMaxMagicule(this, mp);
        EnergyHelper.setMaxAura(this, ap);

        IExistence ex = TensuraStorages.getExistenceFrom(this);
        ex.setEP(total);
        ex.setMagicule(mp);
        ex.setAura(ap);
        ex.markDirty();

        TensuraEPCapability.setLivingEP(this, total);
        TensuraEPCapability.sync(this);

        SummonExistenceHelper.grantMagiculePoisonImmunity(this);
    }

    private double randomBetween(double min, double max) {
        // Equal bounds return min, so single-point stages always get exactly that value.
        if (max <= min) return min;
        // Uniform over [min, max), since nextDouble stays below 1.
        return min + getRandom().nextDouble() * (max - min);
    }

}
