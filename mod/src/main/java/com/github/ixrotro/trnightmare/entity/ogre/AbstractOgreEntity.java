/*
 * Base behaviour shared by the ogre stage subclasses: synced gene layers that pick the texture,
 * owner-gated feeding and breeding, and an evolution chain that replaces the entity with a new
 * type. On the server, each tick fills any missing genes, applies the stage's energy and skills
 * once behind a persistent flag, and, for a named ogre whose max EP has reached the subclass
 * threshold, calls evolveInto. evolveInto snapshots this entity to NBT, discards it, loads the
 * snapshot into a fresh entity of the target type and clears the init flags so the new stage seeds
 * its own energy. Subclasses supply the stage number, energy ranges, granted skills and next form.
 */
package com.github.ixrotro.trnightmare.entity.ogre;

import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.feature.life.LifeFamily;
import com.github.ixrotro.trnightmare.registry.entity.OgreEntityRegistration;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
import io.github.manasmods.tensura.registry.item.TensuraMobDropItems;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractOgreEntity extends AbstractTrAngelEntity implements INameEvolution {
    /**
     * Persistent-data flag set to true once initStageEnergy has run; evolveInto resets it on the
     * new form so that stage's energy and skills are applied too.
     */
    private static final String STAGE_INIT_TAG = "trnightmare_ogre_stage_init";
    private static final String GENES_TAG = "trnightmare_oni_genes";
    /**
     * Appended to every skill list in grantSkills, so each stage's subclass lists omit it.
     */
    private static final ResourceLocation SENTIENT_ID =
            ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient");

    /**
     * Item tag checked by feed; stacks outside it never age a baby or trigger love.
     */
    public static final TagKey<Item> OGRE_FOOD = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ogre_food"));
    /**
     * Positive age given to both parents after breeding, in ticks; feed only starts love again
     * once the age is back at 0.
     */
    private static final int BREED_COOLDOWN = 6000;
    /**
     * A bred baby starts at age -24000 and grows up as the age climbs back to 0.
     */
    private static final int GROWTH_TICKS = 24000;

    // One light texture per hair shade, built from OniBloodline's hair choices.
    private static final ResourceLocation[] TEXTURES = buildTextures();

    /**
     * The array is indexed in the same order as the HAIR choices, so the hair gene value stored in
     * the genes tag can index it directly in angelTexture; a list of three choices gives indices 0
     * to 2.
     */
    private static ResourceLocation[] buildTextures() {
        List<String> hairs = OniBloodline.Gene.HAIR.choices();
        ResourceLocation[] textures = new ResourceLocation[hairs.size()];
        for (int h = 0; h < hairs.size(); h++) {
            textures[h] = ResourceLocation.fromNamespaceAndPath("trnightmare",
                    "textures/humanoids/ogres/ogre_light_" + hairs.get(h) + ".png");
        }
        return textures;
    }

    /**
     * Whole gene tag is synced as one compound, so each change must go through setGenes for
     * clients to see it.
     */
    private static final EntityDataAccessor<CompoundTag> GENES =
            SynchedEntityData.defineId(AbstractOgreEntity.class, EntityDataSerializers.COMPOUND_TAG);

    protected AbstractOgreEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts as an empty tag, which OniBloodline.isComplete is expected to reject, so
        // completeGenes rolls wild layers for it.
        builder.define(GENES, new CompoundTag());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved as a copy so later edits to the live synced tag do not touch the written NBT.
        tag.put(GENES_TAG, genes().copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without a genes tag keep the empty default, and the next server tick's
        // completeGenes fills it.
        if (tag.contains(GENES_TAG)) {
            setGenes(tag.getCompound(GENES_TAG));
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // Fill in wild genetics on spawn; bred babies already carry inherited genes.
        completeGenes();
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    /** Packed gene layers (see {@link OniBloodline}); synced so the client renders them. */
    public CompoundTag genes() {
        // Returns the stored tag itself, so callers that want to edit it copy first, as
        // completeGenes does, and then pass the result to setGenes.
        return entityData.get(GENES);
    }

    public void setGenes(CompoundTag genes) {
        // Stores a copy, so the caller can keep editing its own tag without silently changing the
        // synced value.
        entityData.set(GENES, genes.copy());
    }

    /** The resolved sex from the genes. */
    public int sex() {
        return OniBloodline.sex(genes());
    }

    /**
     * Missing layers are filled first so the GARB check below reads a rolled value rather than an
     * absent one; runs on spawn and on every server tick, and does nothing once the genes are
     * complete and clothed.
     */
    private void completeGenes() {
        // Fill any missing layer with a wild roll.
        if (!OniBloodline.isComplete(genes())) {
            setGenes(OniBloodline.complete(genes(), getRandom()));
        }
        // Clothed ogres never keep the bare garb (0); reroll it to one of the others.
        if (alwaysClothed() && OniBloodline.Gene.GARB.get(genes()) == 0) {
            CompoundTag clothed = genes().copy();
            // The roll skips index 0: with four GARB choices, nextInt(3) yields 0 to 2 and the +1
            // shifts it to 1 to 3.
            clothed.putInt(OniBloodline.Gene.GARB.key(),
                    1 + getRandom().nextInt(OniBloodline.Gene.GARB.choices().size() - 1));
            setGenes(clothed);
        }
    }

    /** Whether a bare garb roll is replaced by clothing; subclasses may override. */
    protected boolean alwaysClothed() {
        return true;
    }

    @Override
    public ResourceLocation angelTexture() {
        // The HAIR gene value is used directly as the index into TEXTURES.
        return TEXTURES[OniBloodline.Gene.HAIR.get(genes())];
    }

    // Only ogres without an owner or a custom name may despawn.
    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // The owner lookup falls back from permanent to temporary owner to summoner, so any of the
        // three keeps the ogre loaded.
        if (currentOwnerId() == null && !this.hasCustomName()) {
            return super.removeWhenFarAway(distanceToClosestPlayer);
        }
        return false;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        // Added after the parent's goals at priority 2, so the breeding goal competes with the
        // inherited ones.
        this.goalSelector.addGoal(2, new OgreBreedGoal(this));
    }

    // Mates with another adult ogre of the opposite sex when both are in love and share an owner.
    public boolean canMate(Animal other) {
        // Only another ogre instance, never this one, can be a mate.
        if (other == this || !(other instanceof AbstractOgreEntity otherOgre)) {
            return false;
        }
        if (this.isBaby() || otherOgre.isBaby() || !this.isInLove() || !otherOgre.isInLove()) {
            return false;
        }
        if (sex() == otherOgre.sex()) {
            return false;
        }
        UUID owner = this.currentOwnerId();
        // Two ownerless ogres never mate, because a null owner returns false here before any
        // comparison.
        return owner != null && owner.equals(otherOgre.currentOwnerId());
    }

    public void spawnChildFromBreeding(ServerLevel level, Animal mate) {
        if (!(mate instanceof AbstractOgreEntity other)) {
            return;
        }
        // Every child is a plain Ogre regardless of parents, and matures over GROWTH_TICKS.
        OgreEntity baby = OgreEntityRegistration.OGRE.get().create(level);
        if (baby == null) {
            return;
        }
        // Genes are inherited from both parents.
        baby.setGenes(OniBloodline.inherit(this.genes(), other.genes(), this.getRandom()));
        baby.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0F);
        baby.finalizeSpawn(level, level.getCurrentDifficultyAt(this.blockPosition()), MobSpawnType.BREEDING, null);
        // Negative age marks a growing baby.
        baby.setAge(-GROWTH_TICKS);
        baby.setPersistenceRequired();

        // Inherit the parent's owners.
        IExistence parent = TensuraStorages.getExistenceFrom(this);
        IExistence child = TensuraStorages.getExistenceFrom(baby);
        // Both owner slots are copied, so currentOwnerId on the baby resolves to the same owner as
        // this parent and the baby can breed with that owner's other ogres later.
        child.setPermanentOwner(parent.getPermanentOwner());
        child.setTemporaryOwner(parent.getTemporaryOwner());
        // Marks the child's existence data changed after the owner copy.
        child.markDirty();

        // Called after the baby is fully set up but before it is added to the level.
        LifeFamily.born(this, other, baby);
        level.addFreshEntityWithPassengers(baby);

        // Prevent both parents from breeding again immediately.
        this.setAge(BREED_COOLDOWN);
        other.setAge(BREED_COOLDOWN);
        this.resetLove();
        other.resetLove();

        // Hearts + XP to indicate to the player that the breed succeeded.
        level.broadcastEntityEvent(this, (byte) 18);
        // nextInt(7) + 1 gives 1 to 7 experience.
        level.addFreshEntity(new ExperienceOrb(level, this.getX(), this.getY(), this.getZ(),
                this.getRandom().nextInt(7) + 1));
    }

    /**
     * Returns false for wrong items or non-owners so mobInteract moves on to the essence checks
     * and then the parent interaction.
     */
    private boolean feed(Player player, InteractionHand hand, ItemStack stack) {
        if (!stack.is(OGRE_FOOD) || !player.getUUID().equals(currentOwnerId())) {
            return false;
        }
        if (this.isBaby()) {
            usePlayerItem(player, hand, stack);
            // The remaining growth ticks are passed as a positive number; the vanilla helper
            // returns a tenth of the remaining seconds, so a fresh baby at -24000 gains 120
            // seconds, or 2400 ticks.
            this.ageUp(getSpeedUpSecondsWhenFeeding(-this.getAge()), true);
            return true;
        }
        // An adult with age 0 is off breeding cooldown; anything nonzero is in cooldown.
        if (this.getAge() == 0 && !this.isInLove()) {
            usePlayerItem(player, hand, stack);
            this.setInLove(player);
            return true;
        }
        return false;
    }

    // INameEvolution: ogres tamed by a non-player cannot be named.

    @Override
    public boolean canBeNamed(Player player) {
        // Naming is refused only when the ogre is tamed by a non-player.
        return !this.isTamedByNonPlayer();
    }

    @Override
    public final void onPreNamed(IExistence existence, @Nullable Player owner, Changeable<Double> epGain,
                                 Changeable<Double> cost, RequestNamingMenuPacket.NamingType namingType,
                                 String name) {
        // The name is saved even with no owner, so the next tick's name check can still trigger
        // evolution.
        existence.setName(name);
        existence.markDirty();
        if (owner != null) {
            // Only called with a player; an ownerless naming relies on tick to try the evolution.
            this.onNamed(owner, name);
        }
    }

    protected void onNamed(Player owner, String name) {
        // Default naming hook; subclasses can override it to add other conversions.
        maybeEvolve(name);
    }

    // Public accessor for evolutionState().
    public int getCurrentEvolutionState() {
        return evolutionState();
    }

    @Override
    public void tick() {
        super.tick();
        // Genes, energy and evolution are handled only on the server, and not for a dead ogre.
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        // Finish the genetics if any layer is still empty.
        completeGenes();

        // Stage energy and skills are applied once, tracked by a persistent flag.
        if (!getPersistentData().getBoolean(STAGE_INIT_TAG)) {
            // Runs before the evolution check, so a stage's energy exists when its max EP is
            // compared with the threshold.
            initStageEnergy();
            getPersistentData().putBoolean(STAGE_INIT_TAG, true);
        }

        String name = TensuraStorages.getExistenceFrom(this).getName();
        // Unnamed ogres never evolve, whatever their EP.
        if (name == null || name.isBlank()) {
            return;
        }
        // Checked every tick, so a named ogre evolves on the first tick its max EP reaches the
        // threshold.
        maybeEvolve(name);
    }

    // Per-subclass evolution descriptors
    protected abstract int evolutionState();
    protected abstract double minMagicule();
    protected abstract double maxMagicule();
    protected abstract double minAura();
    protected abstract double maxAura();

    @Nullable
    protected abstract EntityType<? extends PlayerLikeEntity> nextEvolutionType();

    // Skill IDs granted on stage init
    @Override
    protected abstract List<String> skillIdsForGrant();

    protected abstract double nextEvolutionThreshold();

    // Skill IDs (Tensura string form) passed along when evolving into nextEvolutionType().
    protected abstract List<String> nextEvolutionSkills();

    // Max EP needed for the next evolution; -1 means no further evolution.
    public double breakthroughThreshold() {
        // Callers get -1 for a final stage instead of the subclass threshold value.
        return nextEvolutionType() == null ? -1.0 : nextEvolutionThreshold();
    }

    protected void maybeEvolve(String name) {
        // A final stage returns null here and stops before the threshold is read.
        EntityType<? extends PlayerLikeEntity> next = nextEvolutionType();
        if (next == null) {
            return;
        }
        // Uses max EP rather than current EP, so a drained ogre can still evolve.
        if (EnergyHelper.getMaxEP(this) < nextEvolutionThreshold()) {
            return;
        }
        evolveInto(next, name, nextEvolutionSkills());
    }

    // Replace `this` with a fresh entity of targetType, seeded with this entity's serialized state
    // then renamed. Returns false if the target entity couldn't be created as a living entity.
    protected boolean evolveInto(EntityType<? extends PlayerLikeEntity> targetType, String name,
                                 List<String> skillIds) {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        // The snapshot is taken before discard; it carries the save data of this class, including
        // genes, and the persistent flags cleared below.
        CompoundTag tag = this.saveWithoutId(new CompoundTag());
        this.discard();

        // The old entity has already been discarded by this point.
        Entity created = targetType.create(serverLevel);
        if (!(created instanceof LivingEntity newForm)) {
            return false;
        }
        // Loading the snapshot restores the saved UUID along with the rest of the state, so the
        // new form keeps this entity's identity.
        newForm.load(tag);
        // Clear the restored init flags so the new form re-runs its stage and angel init.
        newForm.getPersistentData().putBoolean(STAGE_INIT_TAG, false);
        // Also clears the angel init flag, so the angel base setup runs again for the new form.
        newForm.getPersistentData().putBoolean("trnightmare_angel_init", false);
        if (newForm instanceof Mob mobNewForm) {
            // Conversion spawn, so an ogre form runs completeGenes again over the loaded genes.
            mobNewForm.finalizeSpawn(serverLevel, serverLevel.getCurrentDifficultyAt(mobNewForm.blockPosition()),
                    MobSpawnType.CONVERSION, null);
        }
        // The entity is added to the level before its name is set.
        serverLevel.addFreshEntity(created);
        newForm.setCustomName(Component.literal(name));
        newForm.setCustomNameVisible(true);
        // The name is written to both the custom name and the existence data; the existence name
        // is what tick reads for later evolutions.
        TensuraStorages.getExistenceFrom(newForm).setName(name);
        TensuraStorages.getExistenceFrom(newForm).markDirty();
        return true;
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        // The client takes the parent interaction; feeding and essence conversions are decided on
        // the server.
        if (this.level().isClientSide()) {
            return super.mobInteract(player, hand);
        }

        // Feeding is tried first, so a food stack never reaches the essence checks.
        if (feed(player, hand, stack)) return InteractionResult.SUCCESS;

        // Both conversions cost ten items, so a smaller stack goes straight to the parent
        // interaction.
        if (!stack.isEmpty() && stack.getCount() >= 10) {
            // evolveInto is the last operand, so the conversion only runs when the stage and the
            // item both match.
            if ((this instanceof KijinEntity || this instanceof EnlightenedOgreEntity)
                    && stack.is(TensuraMobDropItems.ELEMENTAL_ESSENCE.get())
                    && evolveInto(OgreEntityRegistration.MYSTIC_ONI.get(), this.getName().getString(), List.of())) {
                // Stat and stack changes happen after a successful evolveInto; the player's stack
                // is still shrunk even though this entity is gone.
                player.awardStat(Stats.ITEM_USED.get(stack.getItem()), 10);
                stack.shrink(10);
                return InteractionResult.SUCCESS;
            }
            // Same ten-item rule as above, but the daemon essence leads to the wicked form and two
            // skill ids are passed.
            if ((this instanceof KijinEntity || this instanceof EnlightenedOgreEntity)
                    && stack.is(TensuraMobDropItems.DAEMON_ESSENCE.get())
                    && evolveInto(OgreEntityRegistration.WICKED_ONI.get(), this.getName().getString(),
                    List.of("tensura:berserker", "tensura:ultraspeed_regeneration"))) {
                player.awardStat(Stats.ITEM_USED.get(stack.getItem()), 10);
                stack.shrink(10);
                return InteractionResult.SUCCESS;
            }
        }

        // Any other item, or a failed conversion, falls back to the parent interaction.
        return super.mobInteract(player, hand);
    }

    // Owners in spiritual form, or holding any of the seven elemental transform skills
    // (Flame/Water/Wind/Earth/Space/Light/Darkness Transform), can force a Kijin evolution.
    protected boolean ownerCanForceKijin(Player owner) {
        // Spiritual form qualifies on its own, without checking skills.
        if (TensuraPlayerCapability.isSpiritualForm(owner)) {
            return true;
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            ResourceLocation id = instance.getSkillId();
            // Skills without an id are skipped rather than compared.
            if (id == null) continue;
            String key = id.toString();
            if (key.equals("tensura:flame_transform")
                    || key.equals("tensura:water_transform")
                    || key.equals("tensura:wind_transform")
                    || key.equals("tensura:earth_transform")
                    || key.equals("tensura:space_transform")
                    || key.equals("tensura:light_transform")
                    || key.equals("tensura:darkness_transform")) {
                return true;
            }
        }
        return false;
    }

    // Converts into a Kijin with a 50/50 chance when the owner qualifies. Returns true if the
    // conversion happened.
    protected boolean maybeBecomeKijin(Player owner, String name) {
        if (!ownerCanForceKijin(owner)) {
            return false;
        }
        // Uses the owner's random source, so each qualifying call has an even chance of returning
        // false.
        if (!owner.getRandom().nextBoolean()) {
            return false;
        }
        // Returns evolveInto's result, so false also covers a target that could not be created.
        return evolveInto(OgreEntityRegistration.KIJIN.get(), name, randomKijinSkillIds());
    }

    // One random transform skill out of the seven per Kijin conversion.
    protected List<String> randomKijinSkillIds() {
        List<String> options = List.of(
                "tensura:flame_transform",
                "tensura:water_transform",
                "tensura:wind_transform",
                "tensura:earth_transform",
                "tensura:space_transform",
                "tensura:light_transform",
                "tensura:darkness_transform");
        // Returns a one-element list, so each conversion passes exactly one transform skill id.
        return List.of(options.get(getRandom().nextInt(options.size())));
    }

    private void initStageEnergy() {
        // Each pool is rolled separately within its subclass range; a stage with equal bounds gets
        // exactly that value.
        double mp = randomBetween(minMagicule(), maxMagicule());
        double ap = randomBetween(minAura(), maxAura());
        // DeathOniEntity's fixed 400,000 and 400,000 give a total EP of 800,000.
        double total = mp + ap;

        // The base max EP, the magicule cap and the aura cap are set before the current values,
        // with the current values equal to the caps.
        EnergyHelper.setBaseMaxEP(this, total);
        EnergyHelper.setMaxMagicule(this, mp);
        EnergyHelper.setMaxAura(this, ap);

        IExistence ex = TensuraStorages.getExistenceFrom(this);
        ex.setEP(total);
        ex.setMagicule(mp);
        ex.setAura(ap);
        ex.markDirty();

        // Mirror the EP into TensuraEPCapability and sync it.
        TensuraEPCapability.setLivingEP(this, total);
        TensuraEPCapability.sync(this);

        // Skills are granted once here, together with the poison immunity, because the whole
        // method sits behind the stage flag.
        grantSkills(this, skillIdsForGrant());
        SummonExistenceHelper.grantMagiculePoisonImmunity(this);
    }

    // Grants the given skills plus Sentient, all toggled on.
    protected void grantSkills(LivingEntity entity, List<String> skillIds) {
        // The list is copied because subclasses return immutable List.of values.
        List<String> ids = new ArrayList<>(skillIds);
        ids.add(SENTIENT_ID.toString());
        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        // Every granted profile uses the subordinate behaviour and is not a test entity.
        profile.behavior = "subordinate";
        profile.skillIds = ids;
        profile.skillNameTokens = List.of();
        SentientBossSkillBootstrap.grantAndToggleAll(entity, profile);
    }

    /**
     * Resolution order is permanent owner, then temporary owner, then summoner; the result is null
     * when all three are empty.
     */
    protected UUID currentOwnerId() {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        UUID ownerId = existence.getPermanentOwner();
        if (ownerId == null) ownerId = existence.getTemporaryOwner();
        if (ownerId == null) ownerId = existence.getSummoner();
        return ownerId;
    }

    private double randomBetween(double min, double max) {
        // Equal or reversed bounds return min, so stages with fixed values get no randomness.
        if (max <= min) return min;
        return min + getRandom().nextDouble() * (max - min);
    }

}
