/*
 * Implements a four-mode ultimate skill whose passive and active effects all run on the server.
 * Physical hits stack an ink effect that can rename a target and apply anti-skill. Confined
 * Secrets seals one of a target's skills, and Erase kills a heavily inked target and copies some
 * of its skills. Secretive Intentions adds a dodge-negate modifier and a chance to dodge
 * dodge-bypassing damage. Every tick the skill syncs protection flags and the dodge modifier, and
 * forgets any ultimate missing from a stored snapshot, refunding its magicule cost and turning it
 * into secret markers. The instance's NBT tag holds all shared state: the marker count, the
 * snapshot and the four protection booleans.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.naming.CharacterNameHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMobEffects;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.MemorySkillSealHelper;
import com.github.ixrotro.trnightmare.util.TRNHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkill;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.registry.attribute.TensuraAttributes;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class RazielSkill extends UltimateSkill {
    /**
     * Mode indices run 0 to 3, matching the four modes reported by getModes and the modulo-4
     * cycling in nextMode.
     */
    public static final int MODE_INK_MANIPULATION = 0;
    public static final int MODE_CONFINED_SECRETS = 1;
    public static final int MODE_SECRETIVE_INTENTIONS = 2;
    public static final int MODE_ERASE = 3;

    /**
     * Default config used only by getMaxMastery when the config registry returns null.
     */
    private static final NightmareUltSkillConfig.Raziel FALLBACK = new NightmareUltSkillConfig.Raziel();
    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/ultimateshield.png");
    /**
     * Id of the transient dodge-negate modifier; using one fixed id lets syncSecretiveIntentions
     * remove it before re-adding, so at most one copy is ever attached.
     */
    private static final ResourceLocation SECRETIVE_DODGE_NEGATE = ResourceLocation.fromNamespaceAndPath(
            "trnightmare", "raziel_secretive_dodge_negate");
    /**
     * Integer in the instance tag; deconstruction clamps it to secretMarkerAwakenCount, and
     * reaching that count triggers awakenSecretiveEgo.
     */
    private static final String TAG_SECRET_MARKERS = "RazielSecretMarkers";
    /**
     * Sorted list of skill-id strings for the ultimates the holder may keep; any other ultimate
     * found on a tick is forgotten.
     */
    private static final String TAG_TRACKED_ULTIMATES = "RazielTrackedUltimates";

    public RazielSkill() {
        super(Skill.SkillType.ULTIMATE);
    }

    private static NightmareUltSkillConfig.Raziel cfg() {
        return RazielHelper.cfg();
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    @Override
    public int getMaxMastery() {
        NightmareUltSkillConfig root = 
                ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        // A missing root config falls back to the default instance's angelic ultimate mastery
        // value.
        return root != null ? root.ultMasteryConfig.masteryAngelicUlt : FALLBACK.masteryAngelicUlt;
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Learning is gated only by the nightmare-ultimates gamerule of the entity's current
        // level.
        return entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS);
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Short-circuit order means the helper requirement check runs only when evolution is
        // enabled and the entity is a ServerPlayer.
        return cfg().enableUltimateEvolution
                && entity instanceof ServerPlayer player
                && RazielHelper.meetsObtainmentRequirements(player);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        // A negative mastery value blocks toggling; any value from zero up allows it.
        return instance.getMastery() >= 0D;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0D;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        // Temporary instances skip all persistent setup; their snapshot is instead created by the
        // first tick's deconstruction pass.
        if (instance.isTemporarySkill()) {
            return;
        }
        // Normalises the marker count to at least zero; a missing key reads as 0 and is written
        // explicitly.
        instance.getOrCreateTag().putInt(TAG_SECRET_MARKERS, Math.max(
                0,
                instance.getOrCreateTag().getInt(TAG_SECRET_MARKERS)
        ));
        instance.markDirty();
        // The unique skills the helper strips from the entity are passed straight on to be
        // recorded on this instance.
        RazielHelper.recordAbsorbedUniqueSkills(instance, RazielHelper.stripUniqueSkills(entity, instance.getSkill()));
        // Taking the snapshot at learn time keeps ultimates held before learning, so the first
        // tick does not deconstruct them.
        initializeTrackedUltimates(instance, entity);
        syncIdentityProtection(instance, entity);
    }

    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Removes the dodge modifier and clears all four protection flags before super runs, so
        // nothing stays behind on the instance or the entity.
        clearSecretiveIntentions(entity);
        setProtectionTag(instance, "no_skill_plunder", false);
        setProtectionTag(instance, "no_mind_control", false);
        setProtectionTag(instance, "no_charisma", false);
        setProtectionTag(instance, "no_possession", false);
        if (entity instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
        }
        super.onForgetSkill(instance, entity);
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // All tick work is server-side; the client returns immediately.
        if (entity.level().isClientSide()) {
            return;
        }

        syncIdentityProtection(instance, entity);
        syncSecretiveIntentions(entity, instance);
        if (instance.isToggled()) {
            // Charm stripping happens only while toggled, but the protection, dodge and
            // deconstruction syncs run whether toggled or not.
            RazielHelper.stripCharmEffects(entity);
        }
        syncUltimateDeconstruction(instance, entity);

        // The awaken check runs on every tick in which the count is at or above the threshold, not
        // only on the tick it is crossed.
        if (entity instanceof ServerPlayer player
                && instance.getOrCreateTag().getInt(TAG_SECRET_MARKERS) >= cfg().secretMarkerAwakenCount) {
            RazielHelper.awakenSecretiveEgo(player, instance);
        }
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        // Toggling re-syncs the protection flags at once instead of waiting for the next tick,
        // then refreshes the player's displayed name.
        syncIdentityProtection(instance, entity);
        RazielHelper.stripCharmEffects(entity);
        if (entity instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        syncIdentityProtection(instance, entity);
        if (entity instanceof ServerPlayer player) {
            CharacterNameHelper.refreshPlayerName(player);
        }
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 4;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Reverse adds 3 instead of subtracting 1 so the result stays non-negative: mode 0
        // reversed gives 3, and mode 3 forward gives 0.
        return reverse ? (mode + 3) % 4 : (mode + 1) % 4;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_INK_MANIPULATION -> "ink_manipulation";
            case MODE_CONFINED_SECRETS -> "confined_secrets";
            case MODE_SECRETIVE_INTENTIONS -> "secretive_intentions";
            case MODE_ERASE -> "erase";
            // Any index outside 0 to 3 is delegated to the parent's id.
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_INK_MANIPULATION -> Component.translatable("trnightmare.skill.mode.raziel.ink_manipulation");
            case MODE_CONFINED_SECRETS -> Component.translatable("trnightmare.skill.mode.raziel.confined_secrets");
            case MODE_SECRETIVE_INTENTIONS -> Component.translatable("trnightmare.skill.mode.raziel.secretive_intentions");
            case MODE_ERASE -> Component.translatable("trnightmare.skill.mode.raziel.erase");
            default -> Component.empty();
        };
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Presses count only on the server and only when the mode is in the entity's slot.
        if (entity.level().isClientSide() || !isInSlot(entity, instance, mode)) {
            return;
        }

        // Ink Manipulation and Secretive Intentions are passive, so pressing them does nothing;
        // Erase silently does nothing until the skill is mastered.
        switch (mode) {
            case MODE_CONFINED_SECRETS -> castConfinedSecrets(instance, entity);
            case MODE_ERASE -> {
                if (instance.isMastered(entity)) {
                    castErase(instance, entity);
                }
            }
            default -> {
            }
        }
    }

    @Override
    public boolean onDamageEntity(
            ManasSkillInstance instance,
            LivingEntity entity,
            LivingEntity target,
            DamageSource source,
            Changeable<Float> amount
    ) {
        // Always returns true, so damage is never cancelled here; ink applies only to positive
        // damage dealt directly by the holder, not through a projectile or other direct entity,
        // and never to itself or allies.
        if (target == entity || target.isAlliedTo(entity) || amount.get() <= 0.0F || source.getDirectEntity() != entity) {
            return true;
        }

        if (TensuraDamageHelper.isPhysicalAttack(source)) {
            if (isInSlot(entity, instance, MODE_INK_MANIPULATION)) {
                applyInked(instance, entity, target);
            }
        }
        return true;
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // The dodge roll only considers dodge-bypassing Tensura damage while Secretive Intentions
        // is slotted; all other damage returns true untouched.
        if (isInSlot(entity, instance, MODE_SECRETIVE_INTENTIONS)
                && source instanceof TensuraDamageSource tensuraSource
                && tensuraSource.tensura$isDodgeBypass()) {
            double dodgeChance = secretiveDodgeChance(entity, source);
            // Example: an auto-melee dodge attribute of 35 gives a chance of 0.35; a roll of 0.2
            // dodges, while a roll of 0.5 returns true.
            if (dodgeChance <= 0.0D || entity.getRandom().nextDouble() > dodgeChance) {
                return true;
            }

            entity.level().playSound(
                    null,
                    entity.getX(),
                    entity.getY(),
                    entity.getZ(),
                    SoundEvents.PLAYER_ATTACK_WEAK,
                    SoundSource.PLAYERS,
                    1.0F,
                    1.2F
            );
            // Returning false is the dodge path, reached only after the roll succeeds and the
            // sound plays.
            return false;
        }
        return true;
    }

    public boolean onEffectAdded(
            ManasSkillInstance instance,
            LivingEntity entity,
            @Nullable Entity source,
            Changeable<MobEffectInstance> effect
    ) {
        // Effects are filtered only while toggled; an empty Changeable passes through.
        if (!instance.isToggled() || !effect.isPresent()) {
            return true;
        }

        List<Object> blocked = new ArrayList<>();
        blocked.add(TensuraMobEffects.getReference(TensuraMobEffects.MIND_CONTROL));
        blocked.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_DRAIN));
        blocked.add(TensuraMobEffects.getReference(TensuraMobEffects.LUST_EMBRACEMENT));
        blocked.add(NightmareMobEffects.ASMODEUS);
        blocked.add(NightmareMobEffects.ASMODEUSD);
        // Blocks the three Tensura charm and lust effects and the two Asmodeus effects by
        // comparing the effect holder; the list is rebuilt on every call.
        return !blocked.contains(effect.get().getEffect());
    }

    public static int getInkedLevel(LivingEntity livingEntity) {
        var effect = livingEntity.getEffect(NightmareMobEffects.INKED);
        // Level is the amplifier plus one, so amplifier 2 reads as level 3, and an absent effect
        // reads as 0.
        return effect == null ? 0 : effect.getAmplifier() + 1;
    }

    private void applyInked(ManasSkillInstance instance, LivingEntity user, LivingEntity target) {
        var existing = target.getEffect(NightmareMobEffects.INKED);
        int previous = existing == null ? 0 : existing.getAmplifier() + 1;
        // Each hit raises the level by one up to inkCap and refreshes the duration; at the cap the
        // level stays put but the timer still resets.
        int level = Math.min(cfg().inkCap, previous + 1);
        target.addEffect(new MobEffectInstance(
                NightmareMobEffects.INKED,
                cfg().inkDurationTicks,
                level - 1,
                false,
                true,
                true
        ));

        // Both thresholds fire only on the hit that crosses them. With renameThreshold 3, going
        // from level 2 to 3 renames, but a later hit from 3 to 4 does not.
        if (previous < cfg().renameThreshold && level >= cfg().renameThreshold) {
            RazielHelper.applyTemporaryRename(target, user instanceof ServerPlayer serverPlayer
                    ? RazielHelper.renameAlias(serverPlayer)
                    : "Ant");
        }

        if (previous < cfg().antiSkillThreshold && level >= cfg().antiSkillThreshold) {
            target.addEffect(new MobEffectInstance(
                    TensuraMobEffects.getReference(TensuraMobEffects.ANTI_SKILL),
                    cfg().antiSkillDurationTicks,
                    0,
                    false,
                    true,
                    true
            ));
        }
    }

    private void castConfinedSecrets(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            failCast(entity);
            return;
        }

        // Targeting fails if nothing is aimed at, or if the target is dead, the caster or an ally.
        LivingEntity target = findTarget(entity, cfg().confinedSecretsRange);
        if (target == null || !target.isAlive() || target == entity || target.isAlliedTo(entity)) {
            failTarget(entity);
            return;
        }

        ManasSkillInstance chosen = pickSealableSkill(target);
        if (chosen == null) {
            failCast(entity);
            return;
        }

        // The cooldown is set before the ultimate-seal roll and before the seal call, so a failed
        // roll or a failed seal still uses up the cooldown.
        instance.setCoolDown(cfg().confinedSecretsCooldownSeconds, MODE_CONFINED_SECRETS);
        if (isUltimateSkill(chosen)) {
            // The ultimate roll applies only when the chosen skill is an ultimate; uniques always
            // go on to the seal call.
            double chance = instance.isMastered(entity)
                    ? cfg().confinedUltimateSealChanceMastered
                    : cfg().confinedUltimateSealChance;
            if (entity.getRandom().nextDouble() > chance) {
                failCast(entity);
                return;
            }
        }

        // The seal lasts the cooldown converted to ticks, so 30 seconds gives 600 ticks; mastery
        // is gained only when the helper reports a successful seal.
        if (MemorySkillSealHelper.sealSkill(target, player, chosen, cfg().confinedSecretsCooldownSeconds * 20L)) {
            instance.addMasteryPoint(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.1F);
        } else {
            failCast(entity);
        }
    }

    private void castErase(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            failCast(entity);
            return;
        }

        LivingEntity target = findTarget(entity, cfg().eraseRange);
        if (target == null || !target.isAlive() || target == entity || target.isAlliedTo(entity)) {
            failTarget(entity);
            return;
        }

        // Players with invulnerable abilities, such as creative mode, cannot be erased.
        if (target instanceof Player otherPlayer && otherPlayer.getAbilities().invulnerable) {
            failCast(entity);
            return;
        }

        // The target must carry at least eraseThreshold ink levels; until then the cast fails
        // without any cooldown.
        if (getInkedLevel(target) < cfg().eraseThreshold) {
            failCast(entity);
            return;
        }

        // Strength and skill copying are both read before target.kill(), while the target is still
        // alive and holds its skills.
        boolean strongTarget = RazielHelper.isStrongEraseTarget(player, target);
        int copied = copySkillsOnErase(player, target);
        // The cooldown is set only after every check has passed, so failed attempts cost nothing.
        instance.setCoolDown(cfg().eraseCooldownSeconds, MODE_ERASE);
        if (strongTarget) {
            RazielHelper.incrementSecretiveEraseProgress(player, instance);
        }
        target.kill();
        RazielHelper.incrementErasedTargetCount(instance);

        player.displayClientMessage(
                Component.translatable("trnightmare.skill.raziel.erase.success", target.getDisplayName(), copied)
                        .withStyle(ChatFormatting.DARK_AQUA),
                false
        );
    }

    private int copySkillsOnErase(ServerPlayer player, LivingEntity target) {
        int copied = 0;
        // Iterates a copy of the learned list because learnSkill changes the player's storage, not
        // the target's.
        for (ManasSkillInstance learned : new ArrayList<>(SkillAPI.getSkillsFrom(target).getLearnedSkills())) {
            if (!canCopyOnErase(player, target, learned)) {
                continue;
            }

            // Each copy is a fresh default instance with mastery 0 and remove time -1; only learns
            // that succeed are counted in the returned total.
            ManasSkillInstance copy = learned.getSkill().createDefaultInstance();
            copy.setMastery(0D);
            copy.setRemoveTime(-1);
            if (SkillHelper.learnSkill(player, copy)) {
                copied++;
            }
        }
        return copied;
    }

    private boolean canCopyOnErase(ServerPlayer player, LivingEntity target, ManasSkillInstance learned) {
        // Exclusions come first: temporary or negative-mastery skills, skills the player already
        // has, skills the helper blocks and no-plunder tagged skills are never copied.
        if (learned.isTemporarySkill()
                || learned.getMastery() < 0D
                || SkillAPI.getSkillsFrom(player).getSkill(learned.getSkill()).isPresent()
                || RazielHelper.blocksSkillCopyFrom(target, learned)
                || learned.is(TensuraSkillTags.NO_PLUNDERING)) {
            return false;
        }

        // Magic and battlewill tags are accepted before the type checks, so a tagged skill is
        // copied whatever its type.
        if (learned.is(TensuraSkillTags.MAGIC) || learned.is(TensuraSkillTags.BATTLEWILL)) {
            return true;
        }

        if (learned.getSkill() instanceof Skill skill) {
            // Ultimates are never copied; a unique is copied on a roll at or below
            // eraseUniqueCopyChance (for example 0.25), and any other Skill type always is.
            if (skill.getType() == Skill.SkillType.ULTIMATE) {
                return false;
            }
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                return player.getRandom().nextDouble() <= cfg().eraseUniqueCopyChance;
            }
            return true;
        }

        // Skills that are not Tensura Skill instances and carry neither tag are refused.
        return false;
    }

    private void syncUltimateDeconstruction(ManasSkillInstance instance, LivingEntity entity) {
        // With no snapshot yet, the current ultimates become the snapshot and nothing is forgotten
        // on this tick.
        if (!hasTrackedUltimates(instance)) {
            writeTrackedUltimates(instance, currentUltimateIds(entity));
            return;
        }

        Set<String> tracked = trackedUltimateIds(instance);
        Set<String> current = new HashSet<>();
        List<ManasSkill> toForget = new ArrayList<>();
        List<Component> forgottenNames = new ArrayList<>();
        List<ResourceLocation> memorialIds = new ArrayList<>();
        double refund = 0D;

        // Ultimates gained after the tracked snapshot are forgotten and turned into secret markers
        for (ManasSkillInstance learned : new ArrayList<>(SkillAPI.getSkillsFrom(entity).getLearnedSkills())) {
            // Skips this instance, temporary skills, non-Skill abilities, non-ultimates and any
            // Raziel instance.
            if (learned == instance
                    || learned.isTemporarySkill()
                    || !(learned.getSkill() instanceof Skill skill)
                    || skill.getType() != Skill.SkillType.ULTIMATE
                    || learned.getSkill() == UltimateSkills.RAZIEL.get()) {
                continue;
            }

            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(learned.getSkill());
            // Unregistered skills are neither kept in the snapshot nor forgotten.
            if (skillId == null) {
                continue;
            }

            String trackedId = skillId.toString();
            if (tracked.contains(trackedId)) {
                // Only tracked ids still held are carried into current, so ultimates lost since
                // the last tick drop out of the snapshot when it is rewritten.
                current.add(trackedId);
                continue;
            }

            toForget.add(learned.getSkill());
            forgottenNames.add(learned.getSkill().getName());
            memorialIds.add(skillId);
            if (learned.getSkill() instanceof TensuraSkill tensuraSkill) {
                // Refund sums the default acquiring cost of each forgotten Tensura skill.
                refund += tensuraSkill.getDefaultAcquiringMagiculeCost();
            }
        }

        if (toForget.isEmpty()) {
            // Even with nothing to forget, the snapshot is rewritten so lost ultimates are pruned.
            writeTrackedUltimates(instance, current);
            return;
        }

        // Forgetting happens after the loop, so the skill list is not changed while it is being
        // iterated.
        for (ManasSkill skill : toForget) {
            SkillAPI.getSkillsFrom(entity).forgetSkill(skill);
        }

        RazielHelper.recordMemorialSkills(instance, memorialIds);
        refundMagicule(entity, refund);
        writeTrackedUltimates(instance, current);

        int before = instance.getOrCreateTag().getInt(TAG_SECRET_MARKERS);
        // Each forgotten ultimate adds one marker, clamped at the awaken count: 2 markers plus 3
        // forgotten with a count of 4 gives 4.
        int after = Math.min(cfg().secretMarkerAwakenCount, before + toForget.size());
        instance.getOrCreateTag().putInt(TAG_SECRET_MARKERS, after);
        instance.markDirty();

        if (entity instanceof ServerPlayer player) {
            for (Component name : forgottenNames) {
                player.sendSystemMessage(
                        Component.translatable("trnightmare.skill.raziel.message.deconstructed", name)
                                .withStyle(ChatFormatting.GRAY)
                );
            }
            player.sendSystemMessage(
                    Component.translatable("trnightmare.skill.raziel.message.secret_markers", after, cfg().secretMarkerAwakenCount)
                            .withStyle(ChatFormatting.AQUA)
            );
            // Awakening fires here as soon as the clamp reaches the count, in addition to the
            // check in onTick.
            if (after >= cfg().secretMarkerAwakenCount) {
                RazielHelper.awakenSecretiveEgo(player, instance);
            }
        }
    }

    private void initializeTrackedUltimates(ManasSkillInstance instance, LivingEntity entity) {
        // An existing snapshot is kept unchanged.
        if (!hasTrackedUltimates(instance)) {
            writeTrackedUltimates(instance, currentUltimateIds(entity));
        }
    }

    private boolean hasTrackedUltimates(ManasSkillInstance instance) {
        // Checks for the list type only, so an empty snapshot still counts; an entity with no
        // ultimates at learn time then loses every ultimate it gains later.
        return instance.getOrCreateTag().contains(TAG_TRACKED_ULTIMATES, Tag.TAG_LIST);
    }

    private Set<String> trackedUltimateIds(ManasSkillInstance instance) {
        Set<String> tracked = new HashSet<>();
        ListTag list = instance.getOrCreateTag().getList(TAG_TRACKED_ULTIMATES, Tag.TAG_STRING);
        for (int i = 0; i < list.size(); i++) {
            String value = list.getString(i);
            // Blank entries are dropped, so they never count as tracked ids.
            if (!value.isBlank()) {
                tracked.add(value);
            }
        }
        return tracked;
    }

    private Set<String> currentUltimateIds(LivingEntity entity) {
        Set<String> current = new HashSet<>();
        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(entity).getLearnedSkills()) {
            // Same filter as the deconstruction loop, except this instance is excluded through the
            // Raziel check rather than by identity.
            if (learned.isTemporarySkill()
                    || learned.getSkill() == UltimateSkills.RAZIEL.get()
                    || !(learned.getSkill() instanceof Skill skill)
                    || skill.getType() != Skill.SkillType.ULTIMATE) {
                continue;
            }

            ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(learned.getSkill());
            if (skillId != null) {
                current.add(skillId.toString());
            }
        }
        return current;
    }

    private void writeTrackedUltimates(ManasSkillInstance instance, Set<String> tracked) {
        // Compares as sets and returns early when nothing changed, so the instance is not marked
        // dirty on every tick.
        if (hasTrackedUltimates(instance) && trackedUltimateIds(instance).equals(tracked)) {
            return;
        }

        // Sorting gives a deterministic list order for the same set of ids.
        List<String> sorted = new ArrayList<>(tracked);
        sorted.sort(String::compareTo);
        ListTag list = new ListTag();
        for (String skillId : sorted) {
            list.add(StringTag.valueOf(skillId));
        }
        instance.getOrCreateTag().put(TAG_TRACKED_ULTIMATES, list);
        instance.markDirty();
    }

    private void refundMagicule(LivingEntity entity, double refund) {
        if (refund <= 0D) {
            return;
        }

        var existence = TensuraStorages.getExistenceFrom(entity);
        // The cap is the entity's base maximum magicule, but at least 1. Example: 900 current plus
        // a 300 refund with a cap of 1000 gives 1000; a current value above the cap is also
        // clamped down to it.
        double cap = Math.max(1D, TRNHelper.getBaseMaxMagicule(entity));
        existence.setMagicule(Math.min(cap, existence.getMagicule() + refund));
    }

    /**
     * All four protection flags simply mirror the toggle state.
     */
    private void syncIdentityProtection(ManasSkillInstance instance, LivingEntity entity) {
        boolean active = instance.isToggled();
        setProtectionTag(instance, "no_skill_plunder", active);
        setProtectionTag(instance, "no_mind_control", active);
        setProtectionTag(instance, "no_charisma", active);
        setProtectionTag(instance, "no_possession", active);
    }

    private void setProtectionTag(ManasSkillInstance instance, String key, boolean value) {
        CompoundTag tag = instance.getOrCreateTag();
        // Writes and marks dirty only on change; a missing key reads false, so clearing an absent
        // flag writes nothing.
        if (tag.getBoolean(key) == value) {
            return;
        }
        tag.putBoolean(key, value);
        instance.markDirty();
    }

    private void syncSecretiveIntentions(LivingEntity entity, ManasSkillInstance instance) {
        var negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate == null) {
            return;
        }

        // Removing before re-adding keeps the +100 modifier attached exactly while the mode is
        // slotted; being transient, it is not saved with the entity.
        negate.removeModifier(SECRETIVE_DODGE_NEGATE);
        if (isInSlot(entity, instance, MODE_SECRETIVE_INTENTIONS)) {
            negate.addTransientModifier(new AttributeModifier(
                    SECRETIVE_DODGE_NEGATE,
                    100D,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    private void clearSecretiveIntentions(LivingEntity entity) {
        var negate = entity.getAttribute(TensuraAttributes.DODGE_NEGATE_CHANCE);
        if (negate != null) {
            negate.removeModifier(SECRETIVE_DODGE_NEGATE);
        }
    }

    private double secretiveDodgeChance(LivingEntity entity, DamageSource source) {
        // Damage counts as a projectile when the direct entity exists and differs from the causing
        // entity; otherwise the melee attribute is used.
        boolean projectile = source.getDirectEntity() != null && source.getDirectEntity() != source.getEntity();
        var dodge = projectile
                ? entity.getAttribute(TensuraAttributes.AUTO_PROJECTILE_DODGE_CHANCE)
                : entity.getAttribute(TensuraAttributes.AUTO_MELEE_DODGE_CHANCE);
        if (dodge == null) {
            return 0D;
        }
        // Dodge attributes are percentages and are clamped to the range 0 to 1, so 150 gives 1.0
        // and a negative value gives 0.
        return Math.max(0D, Math.min(1D, dodge.getValue() / 100D));
    }

    /**
     * Uniques take priority: an ultimate is picked only when the target has no eligible unique.
     * The pick uses the target's random source and returns null when neither list has entries.
     */
    private ManasSkillInstance pickSealableSkill(LivingEntity target) {
        List<ManasSkillInstance> unique = new ArrayList<>();
        List<ManasSkillInstance> ultimate = new ArrayList<>();

        for (ManasSkillInstance learned : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (learned.isTemporarySkill() || learned.getMastery() < 0D) {
                continue;
            }
            if (!(learned.getSkill() instanceof Skill skill)) {
                continue;
            }
            if (skill.getType() == Skill.SkillType.UNIQUE) {
                unique.add(learned);
            } else if (skill.getType() == Skill.SkillType.ULTIMATE) {
                ultimate.add(learned);
            }
        }

        if (!unique.isEmpty()) {
            return unique.get(target.getRandom().nextInt(unique.size()));
        }
        if (!ultimate.isEmpty()) {
            return ultimate.get(target.getRandom().nextInt(ultimate.size()));
        }
        return null;
    }

    private boolean isUltimateSkill(ManasSkillInstance instance) {
        return instance.getSkill() instanceof Skill skill && skill.getType() == Skill.SkillType.ULTIMATE;
    }

    private LivingEntity findTarget(LivingEntity entity, double range) {
        // Returns null when nothing is targeted, which both casts treat as a targeting failure.
        return ObjectSelectionHelper.getTargetingEntity(LivingEntity.class, entity, range, 1.5D, false, true, false);
    }

    private void failTarget(LivingEntity entity) {
        // Only players get feedback, shown on the action bar as red text.
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("tensura.targeting.not_targeted").withStyle(ChatFormatting.RED),
                    true
            );
        }
    }

    private void failCast(LivingEntity entity) {
        // Shared failure feedback for non-player casters, invalid states, failed rolls and failed
        // seals, shown to players as a red action-bar message.
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED),
                    true
            );
        }
    }
}
