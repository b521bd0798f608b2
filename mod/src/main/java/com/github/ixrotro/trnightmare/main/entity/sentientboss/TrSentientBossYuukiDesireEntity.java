/*
 * Defines the Yuuki boss and keeps all of its state in persistent data. die spends a single revive
 * into a second phase: half health, full magicule and aura, harmful effects removed, anti_skill
 * granted and nearby players notified. Each server tick first maintains a "Creator" copy of the
 * target's unique skill, which lasts 400 ticks and is renewed while the target still has that
 * skill. Then, at most every 100 ticks and only before phase two, it forgets learned skills
 * outside the kit, announcing the changes by comparing them with a stored snapshot. Public hooks
 * set an ally flag and grant greed or mammon once each.
 */
package com.github.ixrotro.trnightmare.main.entity.sentientboss;

import com.github.ixrotro.trnightmare.entity.sentientboss.SentientBossDefinition;
import com.github.ixrotro.trnightmare.entity.sentientboss.AbstractTrNightmareSentientBossEntity;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraExistenceCompat;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class TrSentientBossYuukiDesireEntity extends AbstractTrNightmareSentientBossEntity {
    /**
     * A missing key reads back as false, zero or an empty string, so a missing key means the flag
     * is unset or the state does not exist.
     */
    private static final String REVIVE_USED_KEY = "trnightmare_yuuki_revive_used";
    private static final String PHASE2_SHOWN_KEY = "trnightmare_yuuki_phase2_shown";
    private static final String ALLY_KEY = "trnightmare_yuuki_ally";
    private static final String GREED_GROWN_KEY = "trnightmare_yuuki_greed_grown";
    private static final String MAMMON_EVOLVED_KEY = "trnightmare_yuuki_mammon_evolved";
    private static final String CREATOR_PRUNE_TICK_KEY = "trnightmare_yuuki_creator_prune_tick";
    private static final String CREATOR_SKILL_SNAPSHOT_KEY = "trnightmare_yuuki_creator_skill_snapshot";
    private static final String CREATOR_COPY_SKILL_KEY = "trnightmare_yuuki_creator_copy_skill";
    private static final String CREATOR_COPY_UNTIL_KEY = "trnightmare_yuuki_creator_copy_until";
    private static final int CREATOR_PRUNE_INTERVAL_TICKS = 100;
    private static final int CREATOR_COPY_DURATION_TICKS = 400;

    /**
     * The skill id list also forms the allowed set for pruning, together with the entries that
     * allowedSkillIds adds.
     */
    private static final SentientBossDefinition DEF = new SentientBossDefinition(
            "Grandmaster - Yuuki", "hostile",
            4000.0, 6000.0, 0.0,
            3_500_000.0, 4_500_000.0,
            List.of(
                    "tensura:creator",
                    "tensura:greed",
                    "tensura:multilayer_barrier",
                    "tensura:ultraspeed_regeneration"
            ),
            List.of(),
            false, null,
            45.0, 0.26, 64.0,
            5
    );

    public TrSentientBossYuukiDesireEntity(EntityType<? extends PlayerLikeEntity> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes(DEF.maxHealth(), DEF.armor(), DEF.attackDamage(), DEF.movementSpeed(), DEF.followRange())
                .add(TensuraAttributes.SPIRITUAL_HEALTH_REGENERATION, 10.0)
                .add(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE, 10.0)
                .add(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE, 10.0)
                .add(TensuraAttributes.DODGE_NEGATE_CHANCE, 50.0)
                .add(TensuraAttributes.PRESENCE_SENSE, 155.0);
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
    public void die(DamageSource source) {
        // The revive applies only on the server, only once, and never when the killing ability's
        // id marks a spiritual death.
        if (!level().isClientSide()
                && !this.getPersistentData().getBoolean(REVIVE_USED_KEY)
                && !isSpiritualDeath(source)) {
            // PHASE2_SHOWN also turns off pruning for good, so skills gained from this point on,
            // such as anti_skill, are not forgotten.
            this.getPersistentData().putBoolean(REVIVE_USED_KEY, true);
            this.getPersistentData().putBoolean(PHASE2_SHOWN_KEY, true);

            // Returning before super.die cancels the death entirely, leaving the boss at half of
            // its max health.
            this.setHealth(this.getMaxHealth() * 0.5f);
            restorePhaseTwoResourcesAndCleanse();
            grantAntiSkill();
            broadcastPhaseTwo();
            return;
        }
        super.die(source);
    }

    @Override
    protected void tickSentientBossExtras() {
        super.tickSentientBossExtras();
        if (level().isClientSide() || !isAlive()) {
            return;
        }
        // The copy is updated before pruning, so a freshly copied skill is already in the allowed
        // set when the pruning pass reads the copy id.
        maintainCreatorCopy();
        if (shouldPruneCreatorGeneratedSkills()) {
            pruneCreatorGeneratedSkills();
        }
    }

    /** Forgets skills outside the boss kit and announces changes since the last snapshot. */
    private void pruneCreatorGeneratedSkills() {
        if (this.getPersistentData().getBoolean(PHASE2_SHOWN_KEY)) {
            return;
        }
        // allowedSkillIds builds a new set on each call, so adding the copy id here does not leak
        // into later calls.
        Set<ResourceLocation> allowed = allowedSkillIds();
        ResourceLocation copiedSkillId = getCreatorCopySkillId();
        if (copiedSkillId != null) {
            allowed.add(copiedSkillId);
        }
        // Iterating over a copy lets forgetSkill change the real collection without disturbing
        // either loop.
        List<ManasSkillInstance> learned = new ArrayList<>(SkillAPI.getSkillsFrom(this).getLearnedSkills());
        Set<ResourceLocation> currentCreatorSkills = new HashSet<>();
        boolean removed = false;
        // The first pass only collects ids for the announcement, and resistance skills are neither
        // reported nor removed.
        for (ManasSkillInstance instance : learned) {
            ResourceLocation skillId = instance.getSkillId();
            if (skillId == null || allowed.contains(skillId) || isResistanceSkill(instance)) {
                continue;
            }
            currentCreatorSkills.add(skillId);
        }
        Set<ResourceLocation> previousCreatorSkills = readCreatorSkillSnapshot();
        if (!currentCreatorSkills.equals(previousCreatorSkills)) {
            // For example, a created skill x is announced and forgotten, and {x} is saved. On the
            // next pass x is absent, so the diff announces it as removed and {} is saved.
            announceCreatorSkillChanges(previousCreatorSkills, currentCreatorSkills);
        }
        for (ManasSkillInstance instance : learned) {
            ResourceLocation skillId = instance.getSkillId();
            if (skillId == null || allowed.contains(skillId)) {
                continue;
            }
            if (isResistanceSkill(instance)) {
                continue;
            }
            SkillAPI.getSkillsFrom(this).forgetSkill(instance.getSkill());
            removed = true;
        }
        if (removed) {
            // Marked dirty once, after all forgets, rather than once for each skill.
            SkillAPI.getSkillsFrom(this).markDirty();
        }
        writeCreatorSkillSnapshot(currentCreatorSkills);
    }

    /** Copies the target's unique skill; an expired copy is dropped once no target skill is found. */
    private void maintainCreatorCopy() {
        // The copy and its expiry tick are read from persistent data, so they survive reloads.
        ResourceLocation currentCopy = getCreatorCopySkillId();
        long until = this.getPersistentData().getLong(CREATOR_COPY_UNTIL_KEY);
        long now = level().getGameTime();
        LivingEntity target = getTarget();
        ResourceLocation targetSkill = findTargetUniqueSkillId(target);
        // A missing or dead target gives no skill id. An expired copy is dropped only in this
        // branch, because any later branch refreshes or replaces the copy.
        if (targetSkill == null) {
            // For example, a copy made at tick 1000 has until set to 1400, and it is removed at or
            // after tick 1400 once no target skill is found.
            if (currentCopy != null && until > 0L && now >= until) {
                removeCreatorCopy(currentCopy);
                clearCreatorCopyState();
            }
            return;
        }

        // While the target keeps the same unique skill, the expiry is pushed 400 ticks ahead on
        // every tick.
        if (currentCopy != null && currentCopy.equals(targetSkill)) {
            refreshCreatorCopy(targetSkill);
            return;
        }

        // A different skill replaces the old copy: the old one is removed, the new one is learned
        // and recorded, and a "replaced" message is sent, or a "created" message if there was no
        // old copy.
        if (currentCopy != null) {
            removeCreatorCopy(currentCopy);
        }
        learnCreatorCopy(targetSkill);
        this.getPersistentData().putString(CREATOR_COPY_SKILL_KEY, targetSkill.toString());
        this.getPersistentData().putLong(CREATOR_COPY_UNTIL_KEY, now + CREATOR_COPY_DURATION_TICKS);
        broadcastCreatorCopyChange(currentCopy, targetSkill);
    }

    private boolean shouldPruneCreatorGeneratedSkills() {
        long lastTick = this.getPersistentData().getLong(CREATOR_PRUNE_TICK_KEY);
        long now = level().getGameTime();
        // A zero lastTick means pruning has never run, so the first call prunes. With lastTick
        // 500, tick 550 is skipped because 50 is less than 100, and tick 600 prunes.
        if (lastTick > 0L && now - lastTick < CREATOR_PRUNE_INTERVAL_TICKS) {
            return false;
        }
        this.getPersistentData().putLong(CREATOR_PRUNE_TICK_KEY, now);
        return true;
    }

    private void announceCreatorSkillChanges(Set<ResourceLocation> previous, Set<ResourceLocation> current) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        Set<ResourceLocation> added = new HashSet<>(current);
        added.removeAll(previous);
        Set<ResourceLocation> removed = new HashSet<>(previous);
        removed.removeAll(current);

        if (added.isEmpty() && removed.isEmpty()) {
            return;
        }

        // Exactly one addition and one removal are reported as a single replacement, and any other
        // mix gets one message per skill.
        if (added.size() == 1 && removed.size() == 1) {
            ResourceLocation newSkill = added.iterator().next();
            ResourceLocation oldSkill = removed.iterator().next();
            broadcastCreatorMessage(server,
                    Component.translatable("trnightmare.yuuki.creator.replaced", skillName(oldSkill), skillName(newSkill)));
            return;
        }

        for (ResourceLocation skillId : added) {
            broadcastCreatorMessage(server,
                    Component.translatable("trnightmare.yuuki.creator.created", skillName(skillId)));
        }
        for (ResourceLocation skillId : removed) {
            broadcastCreatorMessage(server,
                    Component.translatable("trnightmare.yuuki.creator.removed", skillName(skillId)));
        }
    }

    private void broadcastCreatorMessage(ServerLevel server, Component message) {
        // Players within 32 blocks of the boss's bounding box on each side receive the message.
        AABB box = this.getBoundingBox().inflate(32.0);
        server.getEntitiesOfClass(ServerPlayer.class, box).forEach(player -> {
            // The message is copied before styling, so the shared component passed to every player
            // is left unchanged.
            player.sendSystemMessage(message.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        });
    }

    private void broadcastCreatorCopyChange(ResourceLocation oldSkill, ResourceLocation newSkill) {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        if (oldSkill == null) {
            broadcastCreatorMessage(server,
                    Component.translatable("trnightmare.yuuki.creator.created", skillName(newSkill)));
        } else {
            broadcastCreatorMessage(server,
                    Component.translatable("trnightmare.yuuki.creator.replaced", skillName(oldSkill), skillName(newSkill)));
        }
    }

    /**
     * Prefers a Tensura skill's colored name, then the skill's plain name, and finally the raw id
     * text.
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
        // 9 and 8 are the NBT tag types for a list and a string. A missing or wrongly typed entry
        // gives an empty set, and entries that fail to parse are dropped.
        if (!this.getPersistentData().contains(CREATOR_SKILL_SNAPSHOT_KEY, 9)) {
            return ids;
        }
        ListTag list = this.getPersistentData().getList(CREATOR_SKILL_SNAPSHOT_KEY, 8);
        for (Tag tag : list) {
            String value = tag.getAsString();
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    private void learnCreatorCopy(ResourceLocation skillId) {
        var skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        // A skill the boss already knows is left untagged, so removeCreatorCopy will never forget
        // it.
        if (SkillAPI.getSkillsFrom(this).getSkill(skill).isPresent()) {
            return;
        }
        SkillHelper.learnSkill(this, skill.createDefaultInstance(), -2);
        SkillAPI.getSkillsFrom(this).getSkill(skill).ifPresent(inst -> {
            // The tag marks the instance as a copy, which lets removal tell copies apart from
            // skills the boss owns.
            inst.getOrCreateTag().putBoolean("trnightmare_yuuki_creator_copy", true);
            inst.markDirty();
        });
    }

    private void removeCreatorCopy(ResourceLocation skillId) {
        var skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        // Nothing happens if the id is no longer registered or the skill is not a tagged copy.
        SkillAPI.getSkillsFrom(this).getSkill(skill).ifPresent(inst -> {
            if (inst.getOrCreateTag().getBoolean("trnightmare_yuuki_creator_copy")) {
                SkillAPI.getSkillsFrom(this).forgetSkill(skill);
            }
        });
    }

    /**
     * Rewrites the same id and moves the expiry to the current game time plus 400 ticks.
     */
    private void refreshCreatorCopy(ResourceLocation skillId) {
        this.getPersistentData().putString(CREATOR_COPY_SKILL_KEY, skillId.toString());
        this.getPersistentData().putLong(CREATOR_COPY_UNTIL_KEY, level().getGameTime() + CREATOR_COPY_DURATION_TICKS);
    }

    private void clearCreatorCopyState() {
        this.getPersistentData().remove(CREATOR_COPY_SKILL_KEY);
        this.getPersistentData().remove(CREATOR_COPY_UNTIL_KEY);
    }

    private ResourceLocation getCreatorCopySkillId() {
        if (!this.getPersistentData().contains(CREATOR_COPY_SKILL_KEY)) {
            return null;
        }
        // tryParse returns null for malformed stored text, and callers treat that the same as
        // having no copy.
        return ResourceLocation.tryParse(this.getPersistentData().getString(CREATOR_COPY_SKILL_KEY));
    }

    private LivingEntity getTargetLivingEntity() {
        if (getTarget() instanceof LivingEntity livingTarget) {
            return livingTarget;
        }
        if (getLastHurtByMob() != null) {
            return getLastHurtByMob();
        }
        return null;
    }

    private ResourceLocation findTargetUniqueSkillId(LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return null;
        }
        // Returns the first non-temporary unique skill in the target's learned-skill order, so
        // with several unique skills the choice follows that order.
        for (ManasSkillInstance instance : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (instance == null || instance.getSkill() == null || instance.isTemporarySkill()) {
                continue;
            }
            if (instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.UNIQUE) {
                ResourceLocation id = instance.getSkillId();
                if (id != null) {
                    return id;
                }
            }
        }
        return null;
    }

    private boolean isResistanceSkill(ManasSkillInstance instance) {
        return instance != null
                && instance.getSkill() instanceof Skill skill
                && skill.getType() == Skill.SkillType.RESISTANCE;
    }

    private void writeCreatorSkillSnapshot(Set<ResourceLocation> ids) {
        ListTag list = new ListTag();
        for (ResourceLocation id : ids) {
            list.add(StringTag.valueOf(id.toString()));
        }
        this.getPersistentData().put(CREATOR_SKILL_SNAPSHOT_KEY, list);
    }

    /**
     * Refills magicule and aura to their maximums, then removes every effect that is not
     * beneficial.
     */
    private void restorePhaseTwoResourcesAndCleanse() {
        IExistence existence = TensuraStorages.getExistenceFrom(this);
        if (existence != null) {
            existence.setMagicule(EnergyHelper.getMaxMagicule(this));
            existence.setAura(EnergyHelper.getMaxAura(this));
            existence.markDirty();
            TensuraPlayerCapability.sync(this);
        }

        // Effects are copied into a list first because removeEffect changes the live effect
        // collection.
        List<MobEffectInstance> effects = new ArrayList<>(this.getActiveEffects());
        for (MobEffectInstance effect : effects) {
            if (!effect.getEffect().value().isBeneficial()) {
                this.removeEffect(effect.getEffect());
            }
        }
    }

    private void broadcastPhaseTwo() {
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        AABB box = this.getBoundingBox().inflate(32.0);
        server.getEntitiesOfClass(ServerPlayer.class, box).forEach(player -> {
            player.sendSystemMessage(Component.literal("Yuuki: Creator!"));
            player.sendSystemMessage(Component.literal("Something is different about Yuuki. What did he do?").withStyle(style -> style.withItalic(true)));
        });
    }

    /**
     * Only Tensura damage sources that carry an ability instance can qualify. The ability id is
     * lowercased and checked for "spiritual" or "soul", so an id whose path contains "soul" blocks
     * the revive.
     */
    private boolean isSpiritualDeath(DamageSource source) {
        if (source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance ability = tensura.tensura$getAbilityInstance();
            if (ability != null) {
                ResourceLocation skillId = ability.getSkillId();
                if (skillId != null) {
                    String key = skillId.toString().toLowerCase();
                    return key.contains("spiritual") || key.contains("soul");
                }
            }
        }
        return false;
    }

    public boolean isAlly() {
        return this.getPersistentData().getBoolean(ALLY_KEY);
    }

    /**
     * Only stores the flag, and within this class only isAlly reads it.
     */
    public void becomeAlly() {
        this.getPersistentData().putBoolean(ALLY_KEY, true);
    }

    /**
     * A one-shot action: the flag is set even when the skill is unregistered or already learned.
     */
    public void growGreed() {
        if (this.getPersistentData().getBoolean(GREED_GROWN_KEY)) {
            return;
        }
        learnSkillById(ResourceLocation.fromNamespaceAndPath("tensura", "greed"));
        this.getPersistentData().putBoolean(GREED_GROWN_KEY, true);
    }

    public void overwhelmingGreed() {
        if (this.getPersistentData().getBoolean(MAMMON_EVOLVED_KEY)) {
            return;
        }
        // EP must be strictly above 4,000,000, so exactly 4,000,000 fails. Because the flag is not
        // set on failure, a later call can try again.
        if (TensuraExistenceCompat.getEP(this) <= 4_000_000.0) {
            return;
        }
        learnSkillById(ResourceLocation.fromNamespaceAndPath("tensura", "mammon"));
        this.getPersistentData().putBoolean(MAMMON_EVOLVED_KEY, true);
    }

    /**
     * Learned only during the revive, and it stays because pruning has stopped by then.
     */
    private void grantAntiSkill() {
        ResourceLocation antiSkillId = ResourceLocation.fromNamespaceAndPath("tensura", "anti_skill");
        if (SkillAPI.getSkillsFrom(this).getSkill(antiSkillId).isPresent()) {
            return;
        }
        var skill = SkillAPI.getSkillRegistry().get(antiSkillId);
        if (skill != null) {
            SkillHelper.learnSkill(this, skill);
        }
    }

    private void learnSkillById(ResourceLocation skillId) {
        if (skillId == null) {
            return;
        }
        var skill = SkillAPI.getSkillRegistry().get(skillId);
        if (skill == null) {
            return;
        }
        if (SkillAPI.getSkillsFrom(this).getSkill(skillId).isPresent()) {
            return;
        }
        SkillHelper.learnSkill(this, skill);
    }

    /**
     * Made up of the definition's parseable ids plus the sentient skill, with demon lord haki
     * added when includeDemonLordHakiSkill is true.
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
        if (includeDemonLordHakiSkill()) {
            ids.add(ResourceLocation.fromNamespaceAndPath("tensura", "demon_lord_haki"));
        }
        return ids;
    }
}
