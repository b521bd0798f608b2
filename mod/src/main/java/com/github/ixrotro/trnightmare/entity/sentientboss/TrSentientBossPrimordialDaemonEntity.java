/*
 * Turns this boss into a tamable companion through naming. A name tag whose text resolves to a
 * daemon aspect is checked for owner, True Demon Lord status and EP. If it passes, the aspect is
 * stored in persistent data, the display and existence names are set, the player becomes permanent
 * owner and follow target, and the aspect's unique skill is granted. The Rouge aspect, or a stage
 * request through the staged-boss interface, instead sets a one-way flag: the boss is renamed,
 * healed to full, given the Rouge skill and, if a player named it, turns on that player. Each
 * server tick re-grants the stored aspect's skill if it is missing.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.feature.ego.personalities.HopefulEgo;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Primordial Daemon sentient boss. Naming it with a daemon name tag binds it to
 * the namer under that aspect; the Rouge aspect instead starts its hostile
 * second stage.
 */
public class TrSentientBossPrimordialDaemonEntity extends AbstractTrNightmareSentientBossEntity
        implements StagedBoss {

    /**
     * Index order matches bossStage(): 0 is the daemon stage and 1 is the Rouge stage.
     */
    public static final List<String> STAGES = List.of("daemon", "rouge");

    /**
     * Synced to clients with a default of -1, meaning no wardrobe set has been picked yet.
     */
    private static final EntityDataAccessor<Integer> WARDROBE_VARIANT =
            SynchedEntityData.defineId(TrSentientBossPrimordialDaemonEntity.class,
                    EntityDataSerializers.INT);

    /**
     * Persistent-data keys. The aspect key holds the chosen aspect's key, and after the Rouge
     * phase starts it holds the Rouge key.
     */
    static final String DATA_NAMED_ASPECT = "trnightmare_primordial_aspect";
    static final String DATA_PHASE_THREE = "trnightmare_primordial_rouge_phase_three";
    static final String DATA_NAMED = "tk_primordial_named";

    private static final String DATA_WARDROBE = "PrimordialLook";

    public static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Primordial Daemon", "demonic",
            850.0, 5500.0, 40.0, 1_500_000.0, 6_666_666.0,
            DaemonBossData.primordialDaemonSkillIds(),
            List.of("daemon"), false, null,
            15.0, 0.28, 96.0);

    public TrSentientBossPrimordialDaemonEntity(EntityType<? extends PlayerLikeEntity> type,
                                                Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(),
                DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.CHANT_SPEED, 5.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 128.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 15.0);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/guy_crimson.png";
    }

    /**
     * With no wardrobe returned, chooseWardrobe() leaves the variant at -1.
     */
    @Nullable
    public PrimordialWardrobe wardrobe() {
        return null;
    }

    /** Chosen wardrobe set, or -1 while none has been chosen. */
    public int wardrobeVariant() {
        return entityData.get(WARDROBE_VARIANT);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(WARDROBE_VARIANT, -1);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only a chosen variant is written, so an unchosen boss reloads with the synced default of
        // -1.
        if (wardrobeVariant() >= 0) {
            tag.putInt(DATA_WARDROBE, wardrobeVariant());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing tags leave the variant at its default instead of reading 0 from getInt.
        if (tag.contains(DATA_WARDROBE)) {
            entityData.set(WARDROBE_VARIANT, tag.getInt(DATA_WARDROBE));
        }
    }

    private void chooseWardrobe() {
        PrimordialWardrobe wardrobe = wardrobe();
        // Picks once: a variant of 0 or more is kept across ticks and reloads, giving a random
        // index in [0, variants).
        if (wardrobe != null && wardrobeVariant() < 0) {
            entityData.set(WARDROBE_VARIANT, random.nextInt(wardrobe.variants()));
        }
    }

    @Override
    protected boolean preservesTensuraOwnership() {
        // Ownership is kept only while the boss is named under a daemon aspect; entering the Rouge
        // phase drops it even if it was named earlier.
        return isPrimordialNamed() && !isRougePhaseThree();
    }

    @Override
    public void tick() {
        super.tick();
        // All naming and skill state lives in server-side persistent data, so clients skip this.
        if (level().isClientSide() || !isAlive()) return;
        chooseWardrobe();
        // Restores the aspect skill every tick in case it was removed; grantAspectSkill returns
        // early when the skill is already present.
        syncNamedAspectSkill();
        // In the Rouge phase a dead target is cleared so the boss can pick a new one.
        if (isRougePhaseThree() && getTarget() != null && !getTarget().isAlive()) {
            setTarget(null);
        }
    }

    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Checks run in order: client side, then non-name-tag items (both go to default handling),
        // then an awakened Rouge, then an unknown name, then owner and EP rules. Each failure
        // sends its own red message, except the first two.
        if (level().isClientSide()) return super.mobInteract(player, hand);
        if (!stack.is(Items.NAME_TAG)) return super.mobInteract(player, hand);
        if (isRougePhaseThree()) {
            sendNamingFailure(player, "Primordial Rouge has already awakened.");
            return InteractionResult.FAIL;
        }

        // The tag's displayed text is what selects the aspect, so a renamed name tag is required.
        String proposedName = stack.getHoverName().getString();
        Optional<DaemonBossData.PrimordialAspect> aspectOpt =
                DaemonBossData.resolveAspect(proposedName);
        if (aspectOpt.isEmpty()) {
            sendNamingFailure(player, "Only the daemon names can be used here.");
            return InteractionResult.FAIL;
        }

        DaemonBossData.PrimordialAspect aspect = aspectOpt.get();
        if (!canAcceptNaming(player, aspect)) {
            return InteractionResult.FAIL;
        }

        if (aspect.rougePhase()) {
            triggerRougePhase(player);
            // The Rouge aspect still uses up the tag even though it makes the boss hostile.
            consumeNameTag(player, stack);
        } else {
            applyAspectNaming(player, stack, aspect);
        }
        return InteractionResult.SUCCESS;
    }

    private void applyAspectNaming(Player player, ItemStack stack,
                                   DaemonBossData.PrimordialAspect aspect) {
        // Captured before setting DATA_NAMED, because that write makes isPrimordialNamed() true.
        boolean firstNaming = !isPrimordialNamed();

        setPersistentAspect(aspect);
        getPersistentData().putBoolean(DATA_NAMED, true);
        setCustomName(Component.literal(aspect.displayName()));
        setCustomNameVisible(true);

        // The existence record carries the name and permanent owner that canAcceptNaming() later
        // checks, so renaming by another player fails.
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        existence.setName(aspect.displayName());
        existence.setPermanentOwner(player.getUUID());
        existence.markDirty();

        // Clears any current target so a boss that was fighting the namer stops before following.
        setTarget(null);
        FriendshipAskState.setFollow(this, player);
        grantAspectSkill(aspect);

        // Hopeful ego points are awarded only the first time; later renames by the owner just
        // switch aspect and skill.
        if (firstNaming) {
            grantHopefulNamingPoints(player);
        }
        consumeNameTag(player, stack);
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return isRougePhaseThree() ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        // Stage 0 and client-side calls are ignored, since the Rouge phase cannot be undone.
        if (level().isClientSide() || stage < 1) return;
        triggerRougePhase(null);
    }

    private void triggerRougePhase(@Nullable Player player) {
        // Guard that makes the phase change happen once; repeated triggers return here without
        // healing again.
        if (getPersistentData().getBoolean(DATA_PHASE_THREE)) return;

        getPersistentData().putBoolean(DATA_PHASE_THREE, true);
        getPersistentData().putString(DATA_NAMED_ASPECT,
                DaemonBossData.PrimordialAspect.ROUGE.key());
        setCustomName(Component.literal(DaemonBossData.PrimordialAspect.ROUGE.displayName()));
        setCustomNameVisible(true);
        // Full heal marks the start of the second stage.
        setHealth(getMaxHealth());

        TensuraStorages.getExistenceFrom(this).setName(
                DaemonBossData.PrimordialAspect.ROUGE.displayName());
        TensuraStorages.getExistenceFrom(this).markDirty();
        grantAspectSkill(DaemonBossData.PrimordialAspect.ROUGE);

        // Stage changes from enterBossStage have no player, so there is no one to knock back.
        if (player == null) return;

        // The naming player becomes the target and is knocked back and hit.
        setTarget(player);
        // Knockback is horizontal along the boss-to-player line, normalised then scaled by 4.5
        // with a fixed 0.8 lift. For example, a player 3 blocks along x and 4 along z gives a
        // length of 5 and a push of (2.7, 0.8, 3.6). A zero horizontal distance is skipped to
        // avoid dividing by zero.
        if (player.distanceTo(this) > 0.0F) {
            double dx = player.getX() - getX();
            double dz = player.getZ() - getZ();
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0.0) {
                player.push(dx / len * 4.5, 0.8, dz / len * 4.5);
            }
        }
        player.hurt(bossHeavyPierceDamage(), 24.0F);
    }

    private void consumeNameTag(Player player, ItemStack stack) {
        // Creative players keep the tag, but the use stat is counted either way.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
    }

    private void sendNamingFailure(Player player, String message) {
        player.sendSystemMessage(
                Component.literal(message)
                        .withStyle(ChatFormatting.RED));
    }

    private boolean canAcceptNaming(Player player, DaemonBossData.PrimordialAspect aspect) {
        // Owner check runs before the creative bypass, so even creative players cannot rename
        // another player's primordial.
        UUID owner = TensuraStorages.getExistenceFrom(this).getPermanentOwner();
        if (owner != null && !owner.equals(player.getUUID())) {
            sendNamingFailure(player, "This primordial already has an owner.");
            return false;
        }
        if (player.getAbilities().instabuild) return true;
        if (aspect.trueDemonLordRequired() && !TensuraPlayerCapability.isTrueDemonLord(player)) {
            sendNamingFailure(player, "A True Demon Lord is required.");
            return false;
        }

        // The EP cost scales with the boss's own max EP. With a max EP of 2,000,000 and a
        // multiplier of 0.5, the player needs at least 1,000,000 base EP.
        double required = EnergyHelper.getMaxEP(this) * aspect.epMultiplier();
        double playerEp = TensuraPlayerCapability.getBaseEP(player);
        if (playerEp < required) {
            sendNamingFailure(player, "Not enough EP to name this daemon.");
            return false;
        }
        return true;
    }

    private void grantHopefulNamingPoints(Player player) {
        for (EgoInstance ego : EgoAPI.getFrom(player).getEgos()) {
            ManasSkillInstance skill = ego.getSkillInstance(player);
            // Counts only Hopeful egos whose skill instance exists, has non-negative mastery and
            // is not marked for removal; each such ego gains social points once.
            if (ego.getEgo() instanceof HopefulEgo
                    && skill != null && skill.getMastery() >= 0.0 && !skill.shouldRemove()) {
                ego.increaseSocialPoints();
            }
        }
    }

    boolean isPrimordialNamed() {
        // Also counts as named when only the aspect key is set, but not once the Rouge phase has
        // overwritten that key.
        if (getPersistentData().getBoolean(DATA_NAMED)) return true;
        String aspectKey = getPersistentData().getString(DATA_NAMED_ASPECT);
        return aspectKey != null && !aspectKey.isBlank() && !isRougePhaseThree();
    }

    private void setPersistentAspect(DaemonBossData.PrimordialAspect aspect) {
        getPersistentData().putString(DATA_NAMED_ASPECT, aspect.key());
    }

    private boolean isRougePhaseThree() {
        return getPersistentData().getBoolean(DATA_PHASE_THREE);
    }

    private void syncNamedAspectSkill() {
        String aspectKey = getPersistentData().getString(DATA_NAMED_ASPECT);
        if (aspectKey == null || aspectKey.isBlank()) return;
        DaemonBossData.resolveAspect(aspectKey).ifPresent(this::grantAspectSkill);
    }

    private void grantAspectSkill(DaemonBossData.PrimordialAspect aspect) {
        // Skips bosses that already hold the skill, and ids missing from the registry, so repeated
        // calls each tick add nothing.
        if (SkillAPI.getSkillsFrom(this).getSkill(aspect.uniqueSkillId()).isPresent()) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(aspect.uniqueSkillId());
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }

}
