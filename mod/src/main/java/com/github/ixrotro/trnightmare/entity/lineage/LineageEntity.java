/*
 * One mob class serves every stage, parameterised by its LineageTier. Genes, synced as a compound
 * tag, give it its sex and look, while the tier supplies skills, energy ranges, flight and the
 * next stage. The server tick fills any missing genes and, once per entity, rolls stage energy and
 * grants skills. It then flies, keeps giant forms switched off for the giant family, and evolves
 * once a name is set and EP suffices. Evolution replaces this entity with one of the next tier
 * loaded from its saved data, and LineageBreedGoal drives breeding through canMate and
 * spawnChildFromBreeding.
 */
package com.github.ixrotro.trnightmare.entity.lineage;

import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.entity.MagiculePoisonImmunity;
import com.github.ixrotro.trnightmare.entity.angel.AbstractTrAngelEntity;
import com.github.ixrotro.trnightmare.entity.ogre.OniBloodline;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientAiBehaviorHelper;
import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossSkillBootstrap;
import com.github.ixrotro.trnightmare.feature.leader.LeaderJobAssignmentHelper;
import com.github.ixrotro.trnightmare.feature.life.LifeFamily;
import com.github.ixrotro.trnightmare.registry.entity.LineageEntityRegistration;
import com.github.ixrotro.trnightmare.util.SummonExistenceHelper;

import dev.shadowako.nightmareutils.api.otherworlder.OtherworlderProfile;

import io.github.ixrotro.legacytensura.capability.ep.TensuraEPCapability;
import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.intrinsic.GiantificationSkill;
import io.github.manasmods.tensura.ability.skill.intrinsic.TitanificationSkill;
import io.github.manasmods.tensura.config.race.GiantConfig;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.entity.template.subclass.INameEvolution;
import io.github.manasmods.tensura.network.c2s.RequestNamingMenuPacket;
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
import net.minecraft.tags.TagKey;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * A nameable lineage teammate: follows its owner, holds and evolves its name,
 * grows its energy and skills at each stage, flies where its stage can, and
 * breeds with same-family mates of the opposite sex.
 * One class serves every stage; the {@link LineageTier} parameterises it.
 */
public class LineageEntity extends AbstractTrAngelEntity implements INameEvolution {

    /**
     * Persistent flag set once initStageEnergy has run; evolveInto clears it on the successor so
     * each new stage rolls its own energy.
     */
    private static final String STAGE_INIT_TAG = "trnightmare_lineage_stage_init";
    /**
     * These two tags hold the previous stage's max magicule and aura across evolution;
     * initStageEnergy takes the larger of each carried value and a fresh roll, then removes both.
     */
    private static final String CARRY_MAGICULE_TAG = "trnightmare_lineage_carry_magicule";
    private static final String CARRY_AURA_TAG = "trnightmare_lineage_carry_aura";
    private static final String GENES_TAG = "trnightmare_lineage_genes";
    /**
     * Count of ancient debris fed so far, kept in persistent data and compared against the giant
     * config's debris requirement.
     */
    private static final String DEBRIS_TAG = "trnightmare_lineage_debris";

    /**
     * Compared squared (64), so a flying tier more than eight blocks from a live target takes off
     * toward it.
     */
    private static final double ENGAGE_RANGE = 8.0;
    /**
     * In blocks, for flightGoal: the leash distance makes a grounded entity take off, hover is how
     * close a flying one must get before it may land, and above is the height gap that triggers
     * take-off.
     */
    private static final double OWNER_LEASH = 16.0;
    private static final double OWNER_HOVER = 6.0;
    private static final double OWNER_ABOVE = 3.0;

    /**
     * Appended to every tier's own skill list in grantSkills.
     */
    private static final ResourceLocation SENTIENT_ID =
            ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient");
    private static final ResourceLocation FALLBACK_SKIN =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/humanoids/ogres/ogre_light_salmon.png");
    private static final TagKey<Item> FOOD = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("trnightmare", "ogre_food"));
    /** Ticks until a bred adult may mate again (5 minutes). */
    private static final int BREED_COOLDOWN = 6000;
    /**
     * A bred child starts at age minus this value, so it stays a baby for 24000 ticks unless
     * feeding speeds that up.
     */
    private static final int GROWTH_TICKS = 24000;

    /**
     * Synced so clients see the same genes as the server; saved separately under GENES_TAG.
     */
    private static final EntityDataAccessor<CompoundTag> GENES =
            SynchedEntityData.defineId(LineageEntity.class, EntityDataSerializers.COMPOUND_TAG);

    /**
     * Fixed for this entity's lifetime; reaching a new stage creates a different entity rather
     * than changing this field.
     */
    private final LineageTier tier;

    public LineageEntity(EntityType<? extends PlayerLikeEntity> type, Level level, LineageTier tier) {
        super(type, level);
        this.tier = tier;
    }

    public LineageTier tier() {
        return this.tier;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(GENES, new CompoundTag());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // A copy is written so the save tag and the synced tag stay separate objects.
        tag.put(GENES_TAG, this.genes().copy());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Saves without genes keep the empty default; completeGenes fills it on the next server
        // tick.
        if (tag.contains(GENES_TAG)) {
            this.setGenes(tag.getCompound(GENES_TAG));
        }
    }

    @Override
    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                        MobSpawnType spawnType, @Nullable SpawnGroupData spawnData) {
        // For a bred child, setGenes already holds the inherited set, and completeGenes rewrites
        // it only if LineageLook reports it incomplete.
        this.completeGenes();
        return super.finalizeSpawn(level, difficulty, spawnType, spawnData);
    }

    // ----- genes / appearance -----

    public CompoundTag genes() {
        return this.entityData.get(GENES);
    }

    public void setGenes(CompoundTag genes) {
        // Stores a copy, so a caller can keep changing its own tag without altering this entity's
        // genes.
        this.entityData.set(GENES, genes.copy());
    }

    public int sex() {
        return OniBloodline.sex(this.genes());
    }

    /** EP at which this stage attempts its next evolution, or -1 if it has none. */
    public double breakthroughThreshold() {
        // A tier with a next stage returns its evolveAtEp; a final tier returns -1.
        return this.tier.next() == null ? -1.0 : this.tier.evolveAtEp();
    }

    /** Genetics readout, plus debris progress where the tier needs debris. */
    public java.util.List<net.minecraft.network.chat.Component> describe() {
        java.util.List<net.minecraft.network.chat.Component> lines =
                new java.util.ArrayList<>(LineageLook.describe(this.getDisplayName(), this.tier, this.genes()));
        // Adds fed over needed, such as "3 / 8" when three pieces of a required eight are in.
        if (this.tier.needsDebris()) {
            lines.add(LineageLook.line("debris",
                    net.minecraft.network.chat.Component.literal(this.debrisFed() + " / " + debrisNeeded())));
        }
        return lines;
    }

    private int debrisFed() {
        return this.getPersistentData().getInt(DEBRIS_TAG);
    }

    private static int debrisNeeded() {
        return ConfigRegistry.getConfig(GiantConfig.class).AncientGiant.debrisRequirement;
    }

    private void completeGenes() {
        // Runs at spawn and on every server tick, but writes only when LineageLook reports missing
        // parts.
        if (!LineageLook.isComplete(this.genes())) {
            this.setGenes(LineageLook.complete(this.genes(), this.getRandom()));
        }
    }

    @Override
    public ResourceLocation angelTexture() {
        return FALLBACK_SKIN;
    }

    @Override
    protected List<String> skillIdsForGrant() {
        return this.tier.skills();
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        // Entities with a resolved owner or a custom name are not despawned by distance.
        if (this.currentOwnerId() != null || this.hasCustomName()) {
            return false;
        }
        return super.removeWhenFarAway(distanceToClosestPlayer);
    }

    // ----- breeding -----

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(2, new LineageBreedGoal(this));
    }

    /** A same-family, same-owner, opposite-sex mate that is adult and ready. */
    public boolean canMate(Animal other) {
        // True only when all of these hold: a different LineageEntity, the same family, both adult
        // and in love, opposite sexes, and a shared non-null owner from currentOwnerId's fallback
        // chain. Two unowned mobs therefore cannot mate.
        if (other == this || !(other instanceof LineageEntity mate)) {
            return false;
        }
        if (mate.tier.family() != this.tier.family()) {
            return false;
        }
        if (this.isBaby() || mate.isBaby() || !this.isInLove() || !mate.isInLove()) {
            return false;
        }
        if (this.sex() == mate.sex()) {
            return false;
        }
        UUID owner = this.currentOwnerId();
        return owner != null && owner.equals(mate.currentOwnerId());
    }

    /**
     * Computes the child from both parents' genes and inserts it as a baby of the
     * line's first stage, owned like this parent.
     */
    public void spawnChildFromBreeding(ServerLevel level, Animal mate) {
        if (!(mate instanceof LineageEntity other)) {
            return;
        }
        // The child is created at the family's first stage whatever the parents' stage. If the
        // type does not create a LineageEntity, the method returns before touching either parent's
        // age or love.
        Entity created = LineageEntityRegistration.type(this.tier.first()).create(level);
        if (!(created instanceof LineageEntity child)) {
            return;
        }

        // Inherited genes are set before finalizeSpawn, so its completeGenes call only fills gaps
        // and keeps the inherited traits.
        child.setGenes(LineageLook.inherit(this.genes(), other.genes(), this.getRandom()));
        child.moveTo(this.getX(), this.getY(), this.getZ(), this.getYRot(), 0.0f);
        child.finalizeSpawn(level, level.getCurrentDifficultyAt(this.blockPosition()),
                MobSpawnType.BREEDING, null);
        // A negative age marks it a baby; it counts up to 0 over 24000 ticks.
        child.setAge(-GROWTH_TICKS);
        child.setPersistenceRequired();

        IExistence parent = TensuraStorages.getExistenceFrom(this);
        IExistence childExistence = TensuraStorages.getExistenceFrom(child);
        // The permanent owner is copied as is, including null.
        childExistence.setPermanentOwner(parent.getPermanentOwner());
        // A parent owned only through its summoner passes that owner on as the child's temporary
        // owner.
        childExistence.setTemporaryOwner(parent.getPermanentOwner() == null
                && parent.getTemporaryOwner() == null
                ? parent.getSummoner() : parent.getTemporaryOwner());
        childExistence.markDirty();

        // Record the family ties between both parents and the child.
        LifeFamily.born(this, other, child);

        // The child enters the world only after its genes, age, ownership and family ties are in
        // place.
        level.addFreshEntityWithPassengers(child);

        // A positive age is the cooldown. canMate rejects babies but not these parents, yet feed
        // only sets love at age 0, so neither parent can court again for 6000 ticks.
        this.setAge(BREED_COOLDOWN);
        other.setAge(BREED_COOLDOWN);
        this.resetLove();
        other.resetLove();
        level.broadcastEntityEvent(this, (byte) 18);
        // nextInt(7) gives 0 to 6, so the orb holds 1 to 7 experience.
        level.addFreshEntity(new ExperienceOrb(level,
                this.getX(), this.getY(), this.getZ(), this.getRandom().nextInt(7) + 1));
    }

    // ----- interaction -----

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Feeding runs only on the server. When feed declines, for example for a non-owner or an
        // unhandled item, the normal interaction runs instead.
        if (!this.level().isClientSide() && this.feed(player, hand, player.getItemInHand(hand))) {
            return InteractionResult.SUCCESS;
        }
        return super.mobInteract(player, hand);
    }

    /** Tiers that need debris consume ancient debris toward their next evolution. */
    private boolean feedDebris(Player player, net.minecraft.world.item.ItemStack stack) {
        // Takes only what is still missing. With 5 needed, 2 fed and a stack of 10, take is 3, the
        // stack drops to 7 and the count becomes 5. Creative players keep their stack. Once the
        // count is full this returns false, and the click falls through to the normal interaction.
        int fed = this.debrisFed();
        int needed = debrisNeeded();
        if (fed >= needed) {
            return false; // already charged
        }
        int take = Math.min(needed - fed, stack.getCount());
        if (!player.getAbilities().instabuild) {
            stack.shrink(take);
        }
        this.getPersistentData().putInt(DEBRIS_TAG, fed + take);
        player.displayClientMessage(net.minecraft.network.chat.Component.translatable(
                "trnightmare.lineage.debris_fed", this.getDisplayName(), fed + take, needed)
                .withStyle(net.minecraft.ChatFormatting.GOLD), true);
        return true;
    }

    private boolean feed(Player player, InteractionHand hand, net.minecraft.world.item.ItemStack stack) {
        // Only the resolved owner (permanent, then temporary, then summoner) can feed; when no
        // owner resolves, equals against null is false.
        if (!player.getUUID().equals(this.currentOwnerId())) {
            return false;
        }
        // Debris is checked before the food tag, so a debris-needing tier routes ancient debris
        // here even if the food tag also matched it.
        if (this.tier.needsDebris() && stack.is(Items.ANCIENT_DEBRIS)) {
            return this.feedDebris(player, stack);
        }
        if (!stack.is(FOOD)) {
            return false;
        }
        if (this.isBaby()) {
            this.usePlayerItem(player, hand, stack);
            // Babies accept food whether or not they are in love; -getAge() is the remaining
            // growth time, which is positive for a baby.
            this.ageUp(getSpeedUpSecondsWhenFeeding(-this.getAge()), true);
            return true;
        }
        // Adults enter love only when off cooldown (age exactly 0) and not already in love;
        // otherwise the food is left in hand.
        if (this.getAge() == 0 && !this.isInLove()) {
            this.usePlayerItem(player, hand, stack);
            this.setInLove(player);
            return true;
        }
        return false;
    }

    // ----- naming -----

    @Override
    public boolean canBeNamed(Player player) {
        return !this.isTamedByNonPlayer();
    }

    @Override
    public final void onPreNamed(IExistence existence, @Nullable Player owner,
                                 Changeable<Double> epGain, Changeable<Double> cost,
                                 RequestNamingMenuPacket.NamingType namingType, String name) {
        // The name is stored first. Evolution is tried immediately only when a player named it,
        // but tick retries with the stored name on every server tick anyway.
        existence.setName(name);
        existence.markDirty();
        if (owner != null) {
            this.maybeEvolve(name);
        }
    }

    @Override
    public int getCurrentEvolutionState() {
        return this.tier.stage();
    }

    // ----- magicule poison immunity -----

    @Override
    public boolean canBeAffected(MobEffectInstance instance) {
        return !MagiculePoisonImmunity.blocks(instance) && super.canBeAffected(instance);
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return MagiculePoisonImmunity.blocks(source) || super.isInvulnerableTo(source);
    }

    // ----- tick -----

    @Override
    public void tick() {
        super.tick();
        // Everything below runs on the server, for living entities only.
        if (this.level().isClientSide() || !this.isAlive()) {
            return;
        }
        MagiculePoisonImmunity.cleanse(this);
        this.completeGenes();
        // Runs once per entity because the flag is kept in persistent data and survives saving;
        // evolveInto clears it on the successor.
        if (!this.getPersistentData().getBoolean(STAGE_INIT_TAG)) {
            this.initStageEnergy();
            this.getPersistentData().putBoolean(STAGE_INIT_TAG, true);
        }
        if (this.tier.flies()) {
            this.flightTick();
        }
        // Every 100 ticks the giant family switches Giantification and Titanification off again,
        // undoing any toggle made since.
        if (this.tier.family() == LineageTier.Family.GIANT && this.tickCount % 100 == 0) {
            this.dropGiantForm();
        }
        // Retrying on every tick lets an already named entity evolve as soon as its max EP reaches
        // the threshold, without being renamed.
        String name = TensuraStorages.getExistenceFrom(this).getName();
        if (name != null && !name.isBlank()) {
            this.maybeEvolve(name);
        }
    }

    /** Evolves into the next stage once EP is high enough and, where needed, the debris is charged. */
    private void maybeEvolve(String candidateName) {
        LineageTier next = this.tier.next();
        // Stops here when there is no next tier or max EP is below this tier's threshold.
        if (next == null || EnergyHelper.getMaxEP(this) < this.tier.evolveAtEp()) {
            return;
        }
        if (this.tier.needsDebris() && this.debrisFed() < debrisNeeded()) {
            return; // EP ready, debris not yet
        }
        this.evolveInto(next, candidateName);
    }

    /** Swaps in the next stage, carrying over saved data and max magicule/aura, and gives it the name. */
    private void evolveInto(LineageTier next, String candidateName) {
        if (!(this.level() instanceof ServerLevel level)) {
            return;
        }
        // Read before the swap so the successor's first initStageEnergy can keep at least these
        // maxima.
        double carriedMagicule = EnergyHelper.getMaxMagicule(this);
        double carriedAura = EnergyHelper.getMaxAura(this);
        // Attributes and Health are removed from the snapshot, so the successor keeps its own
        // tier's attribute values and gets full health below.
        CompoundTag tag = this.saveWithoutId(new CompoundTag());
        tag.remove("attributes");
        tag.remove("Health");

        // If the next type cannot be created, this entity stays as it is and nothing is discarded.
        Entity created = LineageEntityRegistration.type(next).create(level);
        if (!(created instanceof LineageEntity next2)) {
            return;
        }
        // The snapshot holds this entity's UUID, which load gives to the successor. The successor
        // is added only after this entity is discarded.
        this.discard();
        next2.load(tag);
        // Clearing the stage flag and the angel init flag makes the successor's first tick roll
        // stage energy and grant skills again, while the carry tags keep that roll at or above the
        // old maxima.
        next2.getPersistentData().putBoolean(STAGE_INIT_TAG, false);
        next2.getPersistentData().putBoolean("trnightmare_angel_init", false);
        next2.getPersistentData().putDouble(CARRY_MAGICULE_TAG, carriedMagicule);
        next2.getPersistentData().putDouble(CARRY_AURA_TAG, carriedAura);
        if (created instanceof Mob mob) {
            // CONVERSION spawn also calls completeGenes, which leaves the loaded genes alone when
            // they are complete.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(mob.blockPosition()), MobSpawnType.CONVERSION, null);
        }
        // Set after finalizeSpawn so health matches the new tier's max.
        next2.setHealth(next2.getMaxHealth());
        level.addFreshEntity(created);

        // The name goes both on the visible custom name and on the existence, so the successor's
        // tick keeps trying its own next evolution with it.
        next2.setCustomName(Component.literal(candidateName));
        next2.setCustomNameVisible(true);
        TensuraStorages.getExistenceFrom(next2).setName(candidateName);
        TensuraStorages.getExistenceFrom(next2).markDirty();
    }

    // ----- per-stage energy / skills -----

    private void initStageEnergy() {
        // Each pool takes the larger of a fresh roll and the carried value. Example: a roll of
        // 1500 against a carried 1800 keeps 1800, and with nothing carried getDouble returns 0, so
        // the roll stands.
        double mp = Math.max(randomBetween(this.tier.minMagicule(), this.tier.maxMagicule()),
                this.getPersistentData().getDouble(CARRY_MAGICULE_TAG));
        double ap = Math.max(randomBetween(this.tier.minAura(), this.tier.maxAura()),
                this.getPersistentData().getDouble(CARRY_AURA_TAG));
        // The carry tags are removed so a later reinitialisation rolls fresh values.
        this.getPersistentData().remove(CARRY_MAGICULE_TAG);
        this.getPersistentData().remove(CARRY_AURA_TAG);
        // EP is magicule plus aura. It is set as base max, as current value on the existence, and
        // as living EP, then synced.
        double total = mp + ap;
        EnergyHelper.setBaseMaxEP(this, total);
        EnergyHelper.setMaxMagicule(this, mp);
        EnergyHelper.setMaxAura(this, ap);
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setEP(total);
        existence.setMagicule(mp);
        existence.setAura(ap);
        existence.markDirty();
        TensuraEPCapability.setLivingEP(this, total);
        TensuraEPCapability.sync(this);
        this.grantSkills();
        SummonExistenceHelper.grantMagiculePoisonImmunity(this);
    }

    private void grantSkills() {
        // Copied so that appending the sentient skill leaves the tier's own list untouched.
        List<String> ids = new ArrayList<>(this.tier.skills());
        ids.add(SENTIENT_ID.toString());
        OtherworlderProfile profile = new OtherworlderProfile();
        profile.testEntity = false;
        profile.behavior = "subordinate";
        profile.skillIds = ids;
        profile.skillNameTokens = List.of();
        SentientBossSkillBootstrap.grantAndToggleAll(this, profile);
        // Any Giantification or Titanification switched on during the grant is turned off straight
        // away.
        this.dropGiantForm();
    }

    /** Turns off any toggled Giantification or Titanification skill. */
    private void dropGiantForm() {
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(this).getLearnedSkills()) {
            if (instance.isToggled()
                    && (instance.getSkill() instanceof GiantificationSkill
                    || instance.getSkill() instanceof TitanificationSkill)) {
                // Each switched skill also gets onToggleOff and markDirty, not just the flag
                // change.
                instance.setToggled(false);
                instance.onToggleOff(this);
                instance.markDirty();
            }
        }
    }

    // ----- movement -----

    /** Flies toward the flight goal, otherwise glides down and softens falls. */
    private void flightTick() {
        // Babies, riders and swimmers do not fly, and they get gravity back if it was off.
        if (this.isBaby() || this.isPassenger() || this.isInWater()) {
            if (this.isNoGravity()) {
                this.setNoGravity(false);
            }
            return;
        }
        Vec3 goal = this.flightGoal();
        if (goal != null) {
            this.setNoGravity(true);
            this.resetFallDistance();
            // Path navigation is stopped so it does not fight the direct velocity set below.
            this.getNavigation().stop();
            Vec3 toGoal = goal.subtract(this.position());
            double distance = toGoal.length();
            // Speed is capped by the tier's flight speed and by half the remaining distance, and
            // under half a block the wanted motion is zero. Example: speed 0.4 with the goal 10
            // blocks away gives 0.4 toward it; at 0.6 blocks it gives 0.3.
            Vec3 wanted = distance < 0.5
                    ? Vec3.ZERO
                    : toGoal.scale(Math.min(this.tier.flightSpeed(), distance * 0.5) / distance);
            // Adds lift while blocked sideways so the entity rises over walls.
            if (this.horizontalCollision) {
                wanted = wanted.add(0.0, 0.25, 0.0);
            }
            // Blending 30% toward the wanted motion each tick smooths turns and stops.
            this.setDeltaMovement(this.getDeltaMovement().lerp(wanted, 0.3));
            this.hasImpulse = true;
            this.getLookControl().setLookAt(goal.x, goal.y + 1.0, goal.z);
        } else if (this.isNoGravity()) {
            // With no goal but still weightless, the entity glides down. Each tick it keeps 80% of
            // its horizontal and 60% of its vertical speed and adds 0.12 downward, until landing
            // restores gravity.
            this.resetFallDistance();
            if (this.onGround()) {
                this.setNoGravity(false);
            } else {
                this.setDeltaMovement(this.getDeltaMovement().multiply(0.8, 0.6, 0.8).add(0.0, -0.12, 0.0));
            }
        } else if (!this.onGround() && this.fallDistance > 3.0F) {
            // For a grounded flier that is falling, once the fall passes three blocks its descent
            // is capped at 0.2 per tick and the fall distance is reset.
            this.resetFallDistance();
            Vec3 motion = this.getDeltaMovement();
            this.setDeltaMovement(motion.x, Math.max(motion.y, -0.2), motion.z);
        }
    }

    /** Where the flying stage is heading, if it should be flying; null to walk/fall. */
    @Nullable
    private Vec3 flightGoal() {
        LivingEntity target = this.getTarget();
        if (target != null && target.isAlive()) {
            // Once airborne, the entity stays in the air while the target lives. Otherwise it
            // takes off for a target more than 1.5 blocks above it, a target off the ground, or a
            // target beyond the engage range.
            boolean takeOff = this.isNoGravity()
                    || target.getY() - this.getY() > 1.5
                    || !target.onGround()
                    || this.distanceToSqr(target) > ENGAGE_RANGE * ENGAGE_RANGE;
            return takeOff ? target.position().add(0.0, 0.5, 0.0) : null;
        }
        // Role holds and active jobs suspend following the owner.
        if (SentientAiBehaviorHelper.blocksOwnerFollow(this) || LeaderJobAssignmentHelper.hasActiveJob(this)) {
            return null;
        }
        LivingEntity owner = OwnershipCompatHelper.resolveStrongestEffectiveOwner(this);
        // Missing, self, dead, spectating or other-dimension owners give no goal, so the entity
        // walks or glides down.
        if (owner == null || owner == this || !owner.isAlive() || owner.isSpectator() || owner.level() != this.level()) {
            return null;
        }
        double distance = this.distanceTo(owner);
        // An airborne owner only counts beyond the hover distance, so a jumping owner close by
        // does not trigger flight.
        boolean ownerAirborne = !owner.onGround() && distance > OWNER_HOVER;
        // Staying aloft uses hover (6) while take-off uses leash (16). At 10 blocks from a
        // grounded owner, an entity already flying keeps flying, while a walking one stays on the
        // ground unless the owner is more than 3 blocks above.
        if (this.isNoGravity()) {
            boolean keepFlying = ownerAirborne || distance > OWNER_HOVER;
            return keepFlying ? owner.position().add(0.0, 1.0, 0.0) : null;
        }
        boolean takeOff = ownerAirborne
                || distance > OWNER_LEASH
                || owner.getY() - this.getY() > OWNER_ABOVE;
        // The goal sits one block above the owner.
        return takeOff ? owner.position().add(0.0, 1.0, 0.0) : null;
    }

    // ----- owner lookup -----

    private UUID currentOwnerId() {
        // Falls back from permanent owner to temporary owner to summoner, and returns null when
        // none is set.
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        UUID owner = existence.getPermanentOwner();
        if (owner == null) {
            owner = existence.getTemporaryOwner();
        }
        if (owner == null) {
            owner = existence.getSummoner();
        }
        return owner;
    }

    private double randomBetween(double min, double max) {
        // Example: 100 to 300 gives a value from 100 up to just under 300; an equal or reversed
        // range returns min.
        return max <= min ? min : min + this.getRandom().nextDouble() * (max - min);
    }
}
