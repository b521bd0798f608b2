/*
 * Defines a two-phase sentient boss that revives once into a second phase, copies its current
 * target's unique skill, strips the skills it creates during phase one, can be turned into a
 * player's ally, and can grow Greed into Mammon. All lasting state lives in the entity's
 * persistent NBT under the trnightmare_yuuki_ keys, so it survives saving and reloading. On each
 * server tick, tickSentientBossExtras runs maintainCreatorCopy, then pruneCreatorGeneratedSkills
 * at most once per 100 ticks, then tickAlly. The copy step runs first so that the skill it adds is
 * already whitelisted before pruning looks. Lethal damage goes through die, which calls
 * enterPhaseTwo instead of dying the first time, unless the killing ability's id mentions
 * spiritual or soul.
 */
package com.github.ixrotro.trnightmare.entity.sentientboss;

import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;
import com.github.ixrotro.trnightmare.entity.StagedBoss;
import com.github.ixrotro.trnightmare.feature.friendship.FriendshipData;
import com.github.ixrotro.trnightmare.feature.friendship.ai.FriendshipAskState;

import io.github.ixrotro.legacytensura.capability.race.TensuraPlayerCapability;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.entity.template.PlayerLikeEntity;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class TrSentientBossYuukiDesireEntity extends AbstractTrNightmareSentientBossEntity implements StagedBoss {

    /**
     * The index in this list matches bossStage(): 0 before the revive, 1 after it.
     */
    public static final List<String> STAGES = List.of("phase_one", "phase_two");

    /**
     * Set once the single revive is spent; bossStage and die both read it, so clearing it would
     * let the boss revive again.
     */
    private static final String REVIVE_USED_KEY = "trnightmare_yuuki_revive_used";
    private static final String PHASE2_SHOWN_KEY = "trnightmare_yuuki_phase2_shown";
    /**
     * ALLY_KEY alone does not make an ally: isAlly also needs ALLY_OWNER_KEY to resolve to a
     * player in this level.
     */
    private static final String ALLY_KEY = "trnightmare_yuuki_ally";
    private static final String ALLY_OWNER_KEY = "trnightmare_yuuki_ally_owner";
    /**
     * Friendship and loyalty must each stay at or above ALLY_REQUIREMENT, and dislike at or below
     * ALLY_MAX_DISLIKE, or tickAlly drops the alliance.
     */
    private static final int ALLY_REQUIREMENT = 500;
    private static final int ALLY_MAX_DISLIKE = 100;

    /**
     * canEvolveMammon needs EP strictly above this, so exactly 4,000,000 is not enough.
     */
    public static final double MAMMON_EP_REQUIREMENT = 4_000_000.0D;
    private static final ResourceLocation GREED =
            ResourceLocation.fromNamespaceAndPath("tensura", "greed");
    private static final ResourceLocation MAMMON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "mammon");
    /**
     * GREED_GROWN_KEY and MAMMON_EVOLVED_KEY decide which of Greed and Mammon allowedSkillIds
     * keeps during pruning.
     */
    private static final String GREED_GROWN_KEY = "trnightmare_yuuki_greed_grown";
    private static final String MAMMON_EVOLVED_KEY = "trnightmare_yuuki_mammon_evolved";
    /**
     * Game time of the last pruning pass; zero means no pass has run yet, which lets the first
     * check pass at once.
     */
    private static final String CREATOR_PRUNE_TICK_KEY = "trnightmare_yuuki_creator_prune_tick";
    private static final String CREATOR_SKILL_SNAPSHOT_KEY = "trnightmare_yuuki_creator_skill_snapshot";
    /**
     * The copied unique skill id and the game tick at which it expires; clearCreatorCopyState
     * removes both together.
     */
    private static final String CREATOR_COPY_SKILL_KEY = "trnightmare_yuuki_creator_copy_skill";
    private static final String CREATOR_COPY_UNTIL_KEY = "trnightmare_yuuki_creator_copy_until";
    /**
     * Pruning runs at most every 100 ticks; a copied skill lives 400 ticks past the last tick the
     * target was seen holding it.
     */
    private static final int CREATOR_PRUNE_INTERVAL_TICKS = 100;
    private static final int CREATOR_COPY_DURATION_TICKS = 400;

    /**
     * allowedSkillIds reads skillIds() from this definition, so whatever it returns here is never
     * pruned.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Grandmaster - Yuuki",
            "hostile",
            4_000.0D, 6_000.0D, 0.0D,
            3_500_000.0D, 4_500_000.0D,
            List.of(
                    "tensura:creator",
                    "tensura:multilayer_barrier",
                    "tensura:ultraspeed_regeneration"
            ),
            List.of(),
            false,
            null,
            45.0D,
            0.26D,
            64.0D,
            5
    );

    public TrSentientBossYuukiDesireEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    /**
     * Starts from the shared base attributes built from DEF and adds the Tensura dodge,
     * regeneration and presence values on top.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(
                DEF.maxHealth(),
                DEF.armor(),
                DEF.attackDamage(),
                DEF.movementSpeed(),
                DEF.followRange()
        )
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0D)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 10.0D)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 10.0D)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 50.0D)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0D);
    }

    @Override
    protected SentientBossDefinition definition() {
        return DEF;
    }

    @Override
    protected String texturePathUnderHumanoids() {
        return "textures/humanoids/yuuki.png";
    }

    @Override
    public void die(DamageSource damageSource) {
        // The revive only happens server-side, only once, and not when the killing ability is
        // spiritual or soul based; returning without calling super.die keeps the entity alive.
        if (!this.level().isClientSide()
                && !this.getPersistentData().getBoolean(REVIVE_USED_KEY)
                && !isSpiritualDeath(damageSource)) {
            enterPhaseTwo();
            return;
        }
        super.die(damageSource);
    }

    private void enterPhaseTwo() {
        // PHASE2_SHOWN_KEY is only ever set here, and it halts pruning; anti_skill, granted below,
        // is not in allowedSkillIds, so without that halt a later pass could forget it.
        this.getPersistentData().putBoolean(REVIVE_USED_KEY, true);
        this.getPersistentData().putBoolean(PHASE2_SHOWN_KEY, true);
        // Half of max health; for example, a 6,000 maximum comes back at 3,000.
        this.setHealth(this.getMaxHealth() * 0.5F);
        restorePhaseTwoResourcesAndCleanse();
        grantAntiSkill();
        broadcastPhaseTwo();
    }

    @Override
    public List<String> bossStages() {
        return STAGES;
    }

    @Override
    public int bossStage() {
        return this.getPersistentData().getBoolean(REVIVE_USED_KEY) ? 1 : 0;
    }

    @Override
    public void enterBossStage(int stage) {
        // Lets stage control jump straight to phase two; any stage of 1 or more does the same, and
        // the call is ignored once the revive has been used.
        if (!this.level().isClientSide() && stage >= 1 && this.bossStage() < 1) {
            enterPhaseTwo();
        }
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        // Only living server-side entities run the extras; maintainCreatorCopy stores the copy id
        // before pruning reads it, so a newly copied skill is already whitelisted.
        if (this.level().isClientSide() || !this.isAlive()) {
            return;
        }
        maintainCreatorCopy();
        if (shouldPruneCreatorGeneratedSkills()) {
            pruneCreatorGeneratedSkills();
        }
        tickAlly();
    }

    private void tickAlly() {
        // Does nothing without the flag, and leaves the alliance untouched while the owner is
        // offline or dead.
        if (!this.getPersistentData().getBoolean(ALLY_KEY)) return;
        Player owner = resolveAllyOwner();
        if (owner == null || !owner.isAlive()) return;
        int friendship = FriendshipData.getFriendship(owner, this.getUUID());
        int loyalty = FriendshipData.getLoyalty(owner, this.getUUID());
        int dislike = FriendshipData.getDislike(owner, this.getUUID());
        // Any one stat out of range ends the alliance; for example, friendship 600, loyalty 499
        // and dislike 0 still fails on loyalty.
        if (friendship < ALLY_REQUIREMENT || loyalty < ALLY_REQUIREMENT || dislike > ALLY_MAX_DISLIKE) {
            clearAlly();
            return;
        }
        // Respects a stay order; otherwise it reissues follow on every tick, so the boss keeps
        // tracking the owner.
        if (!FriendshipAskState.isStaying(this)) {
            FriendshipAskState.setFollow(this, owner);
        }
        // Drops the owner as a target if the combat AI picked them.
        if (this.getTarget() == owner) {
            this.setTarget(null);
        }
    }

    @Override
    protected boolean shouldTargetPlayer(Player player) {
        // As an ally, refuses every player target through this check.
        if (isAlly()) return false;
        return super.shouldTargetPlayer(player);
    }

    @Override
    protected boolean shouldTargetMob(net.minecraft.world.entity.Mob mob) {
        // As an ally, it only attacks mobs that target the owner or last hurt the owner, and
        // nothing at all when the owner cannot be found.
        if (isAlly()) {
            Player owner = resolveAllyOwner();
            if (owner == null || mob == null || !mob.isAlive()) return false;
            return mob.getTarget() == owner || owner.getLastHurtByMob() == mob;
        }
        return super.shouldTargetMob(mob);
    }

    /**
     * Also called from tickAlly when the stats fall out of range; removing the owner id makes
     * isAlly false at once.
     */
    public void clearAlly() {
        this.getPersistentData().putBoolean(ALLY_KEY, false);
        this.getPersistentData().remove(ALLY_OWNER_KEY);
        FriendshipAskState.clear(this);
    }

    @Nullable
    private Player resolveAllyOwner() {
        // Returns null off the server, when no owner id is stored, or when that player is not in
        // this level.
        if (this.level() instanceof ServerLevel server && this.getPersistentData().hasUUID(ALLY_OWNER_KEY)) {
            return server.getPlayerByUUID(this.getPersistentData().getUUID(ALLY_OWNER_KEY));
        }
        return null;
    }

    /**
     * Compares the boss's current non-whitelisted skills with the last snapshot, announces the
     * difference, then forgets those skills. Trace: pass one finds X, announces it as created,
     * forgets it and stores snapshot {X}; a later pass with nothing new announces X as removed; a
     * pass that finds Y instead announces X replaced by Y.
     */
    private void pruneCreatorGeneratedSkills() {
        // Pruning is skipped while PHASE2_SHOWN_KEY is set, which is from the revive onward.
        if (this.getPersistentData().getBoolean(PHASE2_SHOWN_KEY)) {
            return;
        }
        // A fresh set is built on each call, so adding the copy id does not carry into later
        // calls.
        Set<ResourceLocation> allowed = allowedSkillIds();
        ResourceLocation copiedSkillId = getCreatorCopySkillId();
        if (copiedSkillId != null) {
            allowed.add(copiedSkillId);
        }
        // The copy is walked twice: once to collect ids for the announcement, then again to forget
        // those skills.
        List<ManasSkillInstance> learned = new ArrayList<>(SkillAPI.getSkillsFrom(this).getLearnedSkills());
        Set<ResourceLocation> currentCreatorSkills = new HashSet<>();
        boolean removed = false;
        for (ManasSkillInstance instance : learned) {
            ResourceLocation skillId = instance.getSkillId();
            // Whitelisted ids and resistance skills are kept; skills with no id are skipped
            // entirely.
            if (skillId == null || allowed.contains(skillId) || isResistanceSkill(instance)) {
                continue;
            }
            currentCreatorSkills.add(skillId);
        }

        Set<ResourceLocation> previousCreatorSkills = readCreatorSkillSnapshot();
        if (!currentCreatorSkills.equals(previousCreatorSkills)) {
            announceCreatorSkillChanges(previousCreatorSkills, currentCreatorSkills);
        }

        // Uses the same filter as the first loop, so the skills forgotten here are the ones whose
        // ids went into currentCreatorSkills.
        for (ManasSkillInstance instance : learned) {
            ResourceLocation skillId = instance.getSkillId();
            if (skillId == null || allowed.contains(skillId) || isResistanceSkill(instance)) {
                continue;
            }
            SkillAPI.getSkillsFrom(this).forgetSkill(instance.getSkill());
            removed = true;
        }
        // Marks storage dirty once, and only if something was forgotten.
        if (removed) {
            SkillAPI.getSkillsFrom(this).markDirty();
        }
        // The snapshot keeps the set from before removal, which is why the next pass reports these
        // skills as removed.
        writeCreatorSkillSnapshot(currentCreatorSkills);
    }

    /**
     * Tracks the first unique skill of the current target: the same skill refreshes the 400-tick
     * expiry, a different one replaces the copy at once, and with no target skill the old copy
     * lingers until expiry. For example, copied at tick 1,000 and last seen at tick 1,200, it is
     * removed at tick 1,600.
     */
    private void maintainCreatorCopy() {
        ResourceLocation currentCopy = getCreatorCopySkillId();
        long until = this.getPersistentData().getLong(CREATOR_COPY_UNTIL_KEY);
        long now = this.level().getGameTime();
        LivingEntity target = getTarget();
        ResourceLocation targetSkill = findTargetUniqueSkillId(target);

        if (targetSkill == null) {
            // The until > 0 check covers a copy id stored without an expiry tick, since getLong
            // reads zero when the key is absent.
            if (currentCopy != null && until > 0L && now >= until) {
                removeCreatorCopy(currentCopy);
                clearCreatorCopyState();
            }
            return;
        }

        if (currentCopy != null && currentCopy.equals(targetSkill)) {
            refreshCreatorCopy(targetSkill);
            return;
        }

        // Only a copy-tagged instance is removed, so a skill the boss already held is left in
        // place.
        if (currentCopy != null) {
            removeCreatorCopy(currentCopy);
        }
        learnCreatorCopy(targetSkill);
        // The id is stored even if learnCreatorCopy learned nothing, so the pruner still
        // whitelists it.
        this.getPersistentData().putString(CREATOR_COPY_SKILL_KEY, targetSkill.toString());
        this.getPersistentData().putLong(CREATOR_COPY_UNTIL_KEY, now + CREATOR_COPY_DURATION_TICKS);
        broadcastCreatorCopyChange(currentCopy, targetSkill);
    }

    private boolean shouldPruneCreatorGeneratedSkills() {
        long lastTick = this.getPersistentData().getLong(CREATOR_PRUNE_TICK_KEY);
        long now = this.level().getGameTime();
        // For example, with the last pass at 1,000, tick 1,050 is skipped and tick 1,100 runs and
        // stamps 1,100.
        if (lastTick > 0L && now - lastTick < CREATOR_PRUNE_INTERVAL_TICKS) {
            return false;
        }
        this.getPersistentData().putLong(CREATOR_PRUNE_TICK_KEY, now);
        return true;
    }

    /**
     * The sets are differenced both ways; exactly one added and one removed becomes a single
     * replaced message, and any other mix becomes one message per skill.
     */
    private void announceCreatorSkillChanges(Set<ResourceLocation> previous, Set<ResourceLocation> current) {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }

        Set<ResourceLocation> added = new HashSet<>(current);
        added.removeAll(previous);
        Set<ResourceLocation> removed = new HashSet<>(previous);
        removed.removeAll(current);
        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }

        if (added.size() == 1 && removed.size() == 1) {
            ResourceLocation newSkill = added.iterator().next();
            ResourceLocation oldSkill = removed.iterator().next();
            broadcastCreatorMessage(server, Component.translatable("trnightmare.yuuki.creator.replaced",
                    skillName(oldSkill), skillName(newSkill)));
            return;
        }

        for (ResourceLocation skillId : added) {
            broadcastCreatorMessage(server, Component.translatable("trnightmare.yuuki.creator.created", skillName(skillId)));
        }
        for (ResourceLocation skillId : removed) {
            broadcastCreatorMessage(server, Component.translatable("trnightmare.yuuki.creator.removed", skillName(skillId)));
        }
    }

    private void broadcastCreatorMessage(ServerLevel server, Component message) {
        // Reaches players within 32 blocks of the boss's bounding box; each gets its own styled
        // copy, so the shared message is not restyled.
        net.minecraft.world.phys.AABB box = this.getBoundingBox().inflate(32.0D);
        server.getEntitiesOfClass(ServerPlayer.class, box)
                .forEach(player -> player.sendSystemMessage(message.copy().withStyle(ChatFormatting.LIGHT_PURPLE)));
    }

    /**
     * A null old skill means nothing was copied before, so the change reads as created rather than
     * replaced.
     */
    private void broadcastCreatorCopyChange(ResourceLocation oldSkill, ResourceLocation newSkill) {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        if (oldSkill == null) {
            broadcastCreatorMessage(server, Component.translatable("trnightmare.yuuki.creator.created", skillName(newSkill)));
            return;
        }
        broadcastCreatorMessage(server, Component.translatable(
                "trnightmare.yuuki.creator.replaced",
                skillName(oldSkill),
                skillName(newSkill)
        ));
    }

    /**
     * Prefers Tensura's colored name, then the skill's plain name, and falls back to the raw id
     * when the skill is unregistered or has no name.
     */
    private Component skillName(ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill instanceof TensuraSkill tensuraSkill) {
            return tensuraSkill.getColoredName();
        }
        if (skill != null && skill.getName() != null) {
            return skill.getName();
        }
        return Component.literal(skillId.toString());
    }

    private Set<ResourceLocation> readCreatorSkillSnapshot() {
        Set<ResourceLocation> ids = new HashSet<>();
        // A missing or non-list entry yields an empty set, and strings that fail to parse are
        // dropped.
        if (!this.getPersistentData().contains(CREATOR_SKILL_SNAPSHOT_KEY, Tag.TAG_LIST)) {
            return ids;
        }
        ListTag list = this.getPersistentData().getList(CREATOR_SKILL_SNAPSHOT_KEY, Tag.TAG_STRING);
        for (Tag tag : list) {
            String value = tag.getAsString();
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /**
     * Returns early if the skill is unregistered or already held; only a skill learned here gets
     * the copy marker that removeCreatorCopy checks.
     */
    private void learnCreatorCopy(ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        if (SkillAPI.getSkillsFrom(this).getSkill(skill).isPresent()) {
            return;
        }
        SkillHelper.learnSkill(this, skill.createDefaultInstance(), -2);
        SkillAPI.getSkillsFrom(this).getSkill(skill).ifPresent(inst -> {
            inst.getOrCreateTag().putBoolean("trnightmare_yuuki_creator_copy", true);
            inst.markDirty();
        });
    }

    private void removeCreatorCopy(ResourceLocation skillId) {
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        SkillAPI.getSkillsFrom(this).getSkill(skill).ifPresent(inst -> {
            // An instance without the marker reads false here, so skills the boss held before
            // copying are not forgotten.
            if (inst.getOrCreateTag().getBoolean("trnightmare_yuuki_creator_copy")) {
                SkillAPI.getSkillsFrom(this).forgetSkill(skill);
            }
        });
    }

    /**
     * Pushes the expiry to now plus 400 ticks on every tick the target still holds the skill.
     */
    private void refreshCreatorCopy(ResourceLocation skillId) {
        this.getPersistentData().putString(CREATOR_COPY_SKILL_KEY, skillId.toString());
        this.getPersistentData().putLong(CREATOR_COPY_UNTIL_KEY, this.level().getGameTime() + CREATOR_COPY_DURATION_TICKS);
    }

    private void clearCreatorCopyState() {
        this.getPersistentData().remove(CREATOR_COPY_SKILL_KEY);
        this.getPersistentData().remove(CREATOR_COPY_UNTIL_KEY);
    }

    /**
     * Returns null when nothing is stored or the stored string does not parse.
     */
    private ResourceLocation getCreatorCopySkillId() {
        if (!this.getPersistentData().contains(CREATOR_COPY_SKILL_KEY)) {
            return null;
        }
        return ResourceLocation.tryParse(this.getPersistentData().getString(CREATOR_COPY_SKILL_KEY));
    }

    private LivingEntity getTargetLivingEntity() {
        if (this.getTarget() instanceof LivingEntity livingTarget) {
            return livingTarget;
        }
        if (this.getLastHurtByMob() != null) {
            return this.getLastHurtByMob();
        }
        return null;
    }

    /**
     * Returns the first learned skill that is a non-temporary UNIQUE Skill, following the order of
     * the learned-skill collection; a missing or dead target gives null.
     */
    private ResourceLocation findTargetUniqueSkillId(LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return null;
        }
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance == null || instance.getSkill() == null || instance.isTemporarySkill()) {
                continue;
            }
            if (!(instance.getSkill() instanceof Skill skill) || skill.getType() != Skill.SkillType.UNIQUE) {
                continue;
            }
            ResourceLocation id = instance.getSkillId();
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    /**
     * Resistance skills are exempt from pruning.
     */
    private boolean isResistanceSkill(ManasSkillInstance instance) {
        return instance != null
                && instance.getSkill() instanceof Skill skill
                && skill.getType() == Skill.SkillType.RESISTANCE;
    }

    /**
     * Overwrites the previous snapshot entirely; an empty set stores an empty list.
     */
    private void writeCreatorSkillSnapshot(Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            list.add(StringTag.valueOf(id.toString()));
        }
        this.getPersistentData().put(CREATOR_SKILL_SNAPSHOT_KEY, list);
    }

    /**
     * Refills magicule and aura to their maximums and syncs them, then removes every effect not
     * flagged as beneficial; it iterates a copy so the active effects are not changed while being
     * looped over.
     */
    private void restorePhaseTwoResourcesAndCleanse() {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence != null) {
            existence.setMagicule(EnergyHelper.getMaxMagicule(this));
            existence.setAura(EnergyHelper.getMaxAura(this));
            existence.markDirty();
            TensuraPlayerCapability.sync(this);
        }

        for (MobEffectInstance effect : new ArrayList<>(this.getActiveEffects())) {
            if (!effect.getEffect().value().isBeneficial()) {
                this.removeEffect(effect.getEffect());
            }
        }
    }

    /**
     * Sent once per revive to players within 32 blocks.
     */
    private void broadcastPhaseTwo() {
        if (!(this.level() instanceof ServerLevel server)) {
            return;
        }
        net.minecraft.world.phys.AABB box = this.getBoundingBox().inflate(32.0D);
        server.getEntitiesOfClass(ServerPlayer.class, box).forEach(player -> {
            player.sendSystemMessage(Component.literal("Yuuki: Creator!"));
            player.sendSystemMessage(
                    Component.literal("Something is different about Yuuki. What did he do?")
                            .withStyle(style -> style.withItalic(true))
            );
        });
    }

    /**
     * Only an ability-backed Tensura damage source can count; the test is a lower-cased substring
     * match on the skill id, so any id containing soul or spiritual qualifies.
     */
    private boolean isSpiritualDeath(DamageSource damageSource) {
        if (!(damageSource instanceof TensuraDamageSource tensura)) {
            return false;
        }
        ManasSkillInstance ability = tensura.tensura$getAbilityInstance();
        if (ability == null) {
            return false;
        }
        ResourceLocation skillId = ability.getSkillId();
        if (skillId == null) {
            return false;
        }
        String key = skillId.toString().toLowerCase();
        return key.contains("spiritual") || key.contains("soul");
    }

    /**
     * False while the owner is offline, even though ALLY_KEY stays set.
     */
    public boolean isAlly() {
        return this.getPersistentData().getBoolean(ALLY_KEY) && resolveAllyOwner() != null;
    }

    /**
     * Clears the target and last attacker so the boss stops fighting at once, including when the
     * new owner was the one being fought.
     */
    public void becomeAlly(Player owner) {
        this.getPersistentData().putBoolean(ALLY_KEY, true);
        this.getPersistentData().putUUID(ALLY_OWNER_KEY, owner.getUUID());
        FriendshipAskState.setFollow(this, owner);
        this.setTarget(null);
        this.setLastHurtByMob(null);
    }

    /**
     * Greed counts only until Mammon evolves, so allowedSkillIds stops whitelisting it after
     * evolution.
     */
    public boolean hasGreed() {
        return this.getPersistentData().getBoolean(GREED_GROWN_KEY) && !hasMammon();
    }

    public boolean hasMammon() {
        return this.getPersistentData().getBoolean(MAMMON_EVOLVED_KEY);
    }

    public boolean canEvolveMammon() {
        return TensuraExistenceCompat.getEP(this) > MAMMON_EP_REQUIREMENT;
    }

    /**
     * The flag is set before learning, so a missing registry entry still marks Greed as grown and
     * later calls do nothing.
     */
    public void growGreed() {
        if (this.getPersistentData().getBoolean(GREED_GROWN_KEY)) {
            return;
        }
        this.getPersistentData().putBoolean(GREED_GROWN_KEY, true);
        learnSkillById(GREED);
    }

    /**
     * Needs Greed and EP above 4,000,000; the Mammon flag is set first, then Greed is forgotten
     * and Mammon learned.
     */
    public void overwhelmingGreed() {
        if (!hasGreed() || !canEvolveMammon()) {
            return;
        }
        this.getPersistentData().putBoolean(MAMMON_EVOLVED_KEY, true);
        SkillAPI.getSkillsFrom(this).getSkill(GREED).ifPresent(instance -> {
            SkillAPI.getSkillsFrom(this).forgetSkill(instance);
        });
        learnSkillById(MAMMON);
        SkillAPI.getSkillsFrom(this).markDirty();
    }

    /**
     * Skipped when the skill is already held or not registered.
     */
    private void grantAntiSkill() {
        ResourceLocation antiSkillId = ResourceLocation.fromNamespaceAndPath("tensura", "anti_skill");
        if (SkillAPI.getSkillsFrom(this).getSkill(antiSkillId).isPresent()) {
            return;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(antiSkillId);
        if (skill == null) {
            return;
        }
        SkillHelper.learnSkill(this, skill);
    }

    /**
     * Does nothing for a null, unregistered or already-held id.
     */
    private void learnSkillById(ResourceLocation skillId) {
        if (skillId == null) return;
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) return;
        if (SkillAPI.getSkillsFrom(this).getSkill(skillId).isPresent()) return;
        SkillHelper.learnSkill(this, skill);
    }

    /**
     * Builds the whitelist from the definition's skills plus the sentient skill, Greed or Mammon
     * according to their flags, and demon_lord_haki when includeDemonLordHakiSkill returns true.
     */
    private Set<ResourceLocation> allowedSkillIds() {
        Set<ResourceLocation> ids = new HashSet<>();
        for (String id : DEF.skillIds()) {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            if (rl != null) {
                ids.add(rl);
            }
        }
        ids.add(ResourceLocation.fromNamespaceAndPath("nightmareutils", "sentient"));
        if (hasGreed()) {
            ids.add(GREED);
        }
        if (hasMammon()) {
            ids.add(MAMMON);
        }
        if (includeDemonLordHakiSkill()) {
            ids.add(ResourceLocation.fromNamespaceAndPath("tensura", "demon_lord_haki"));
        }
        return ids;
    }
}
