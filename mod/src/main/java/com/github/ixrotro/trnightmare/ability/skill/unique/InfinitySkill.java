/*
 * A toggleable unique skill with two modes: mode 0 works as a spellbook that opens a menu of
 * learned magic or fires the selected spell, and mode 1 strips effects from the user, a target or
 * nearby allies. While toggled on, it may copy copiable magic that reaches the owner through
 * Tensura damage or Tensura effects. Each copy attempt rolls a configured chance and is gated by a
 * game-time cooldown kept in the skill instance's tag, and every copied spell id is added to a
 * list tag. It also adds a flat bonus to outgoing Tensura magic damage, and every setting is read
 * through cfg(), which falls back to defaults.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.ability.skill.intrinsic.humansoul.SoulAllies;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.SpellBookMenu;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.magic.Magic;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.unique.CookSkill;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.data.TensuraSkillTags;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.particle.TensuraParticleHelper;
import io.github.manasmods.tensura.particle.TensuraParticleUtils;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.storage.effect.EffectStorage;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public class InfinitySkill extends Skill {
    /**
     * Shared defaults that cfg() returns when the registry has no config or the config has no
     * Infinity section.
     */
    private static final NightmareUniqueSkillConfig.InfinitySettings FALLBACK_CONFIG = new NightmareUniqueSkillConfig.InfinitySettings();

    public static final ResourceLocation INFINITY_ID = ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity");
    /**
     * NBT key of a string list of copied spell registry names; recordCopiedSpell keeps it free of
     * duplicates.
     */
    public static final String TAG_COPIED_SPELLS = "CopiedSpells";
    /**
     * NBT key of the absolute game tick from which a new copy attempt is allowed. A missing key
     * reads as 0, so the first attempt is always ready.
     */
    private static final String TAG_COPY_READY_TICK = "InfinityCopyReadyTick";

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Mode 0 is the spellbook and mode 1 is the cancel; onPressed, onRelease and onHeld branch
        // on the same numbers.
        return switch (mode){
            case 0->"infinity.spellbook";
            case 1->"infinity.cancel";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public @Nullable ResourceLocation getSkillIcon() {
        return ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/unique/infinity.png");
    }

    public static final ResourceLocation ACCELERATION =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "infinity_thought_acceleration");

    public InfinitySkill() {
        super(SkillType.UNIQUE);
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().epAcquirement;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return true;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Flips between the two modes and ignores reverse; any mode other than 0 goes to 0.
        return mode == 0 ? 1 : 0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 2;
    }

    /**
     * Skill types that can never be copied; a Magic of any type not listed here passes this check.
     */
    private static boolean isBlockedLearnedType(SkillType type) {
        return type == SkillType.ULTIMATE
                || type == SkillType.UNIQUE
                || type == SkillType.EXTRA
                || type == SkillType.COMMON
                || type == SkillType.INTRINSIC;
    }

    /**
     * Returns 0 unless the ability behind the damage is tagged as copiable magic, is a permanent
     * top-level instance, and the ability carried by the damage source is not of a blocked type.
     * Otherwise it returns the mastered or unmastered chance from config.
     */
    private double learnChanceFromDamage(LivingEntity owner, ManasSkillInstance infinity, ManasSkillInstance sourceAbility, DamageSource source) {
        if (!sourceAbility.is(TensuraSkillTags.MAGIC)) {
            return 0.0D;
        }

        if (!sourceAbility.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return 0.0D;
        }

        if (sourceAbility.isTemporarySkill() || sourceAbility.isSubInstance()) {
            return 0.0D;
        }

        if (source instanceof TensuraDamageSource tensura) {
            ManasSkillInstance skill = tensura.tensura$getAbilityInstance();
            if (skill != null && skill.getSkill() instanceof Skill typedSkill && isBlockedLearnedType(typedSkill.getType())) {
                return 0.0D;
            }
        }

        return infinity.isMastered(owner) ? cfg().learnChanceMastered : cfg().learnChance;
    }

    private double learnChanceFromEffect(LivingEntity owner, ManasSkillInstance infinity, ManasSkill sourceAbility) {
        // Passing no instance makes isCopiableMagic test a fresh default instance, so the
        // temporary and sub-instance checks do not apply to effects.
        if (!isCopiableMagic(sourceAbility, null)) {
            return 0.0D;
        }

        return infinity.isMastered(owner) ? cfg().learnChanceMastered : cfg().learnChance;
    }

    /**
     * Public test for whether a skill counts as copiable magic. When no live instance is given, it
     * reads the tags from the skill's default instance instead.
     */
    public static boolean isCopiableMagic(@Nullable ManasSkill skill, @Nullable ManasSkillInstance source) {
        if (!(skill instanceof Magic)) {
            return false;
        }

        // skill is non-null here, because a null skill already failed the instanceof test above.
        ManasSkillInstance probe = source != null ? source : skill.createDefaultInstance();

        if (!probe.is(TensuraSkillTags.MAGIC)) {
            return false;
        }

        if (!probe.is(TensuraSkillTags.COPIABLE_MAGIC)) {
            return false;
        }

        if (source != null && (source.isTemporarySkill() || source.isSubInstance())) {
            return false;
        }

        if (skill instanceof Skill typed && isBlockedLearnedType(typed.getType())) {
            return false;
        }

        return true;
    }

    private static boolean copyReady(LivingEntity owner, ManasSkillInstance infinity) {
        // Example: a 40-tick cooldown started at game time 1000 stores 1040, so attempts are
        // blocked until the world clock reaches 1040.
        return owner.level().getGameTime() >= infinity.getOrCreateTag().getLong(TAG_COPY_READY_TICK);
    }

    private static void startCopyCooldown(LivingEntity owner, ManasSkillInstance infinity, int ticks) {
        // Zero or negative ticks leave the stored ready tick unchanged, so a cooldown setting of 0
        // never delays the next attempt.
        if (ticks <= 0) {
            return;
        }

        infinity.getOrCreateTag().putLong(TAG_COPY_READY_TICK, owner.level().getGameTime() + ticks);
        infinity.markDirty();
    }

    private void failLearn(LivingEntity entity, ManasSkillInstance targetInstance) {
        entity.sendSystemMessage(Component.translatable("tensura.ability.activation_failed.plunder", targetInstance.getChatDisplayName(true)).withStyle(ChatFormatting.RED));
        entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
    }

    private static void recordCopiedSpell(ManasSkillInstance infinity, ManasSkill copiedSkill) {
        if (copiedSkill == null || copiedSkill.getRegistryName() == null) {
            return;
        }

        String id = copiedSkill.getRegistryName().toString();

        // Type 8 is the NBT string tag type. The list is written back below, so a list created
        // here for a missing key is stored as well.
        ListTag copied = infinity.getOrCreateTag().getList(TAG_COPIED_SPELLS, 8);

        // Linear scan so the same registry name is recorded only once.
        for (int i = 0; i < copied.size(); i++) {
            if (id.equals(copied.getString(i))) {
                return;
            }
        }

        copied.add(StringTag.valueOf(id));
        infinity.getOrCreateTag().put(TAG_COPIED_SPELLS, copied);
        infinity.markDirty();
    }

    /**
     * Copy hook for incoming effects; it returns true on every path. Checks run in this order:
     * toggled, Tensura effect with a source ability, nonzero chance, not already known, cooldown
     * ready, random roll, then learning.
     */
    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        if (!instance.isToggled()) {
            return true;
        }

        MobEffectInstance eff = effect.get();
        if (eff == null) {
            return true;
        }

        if (!(eff instanceof TensuraMobEffectInstance tensura)) {
            return true;
        }

        AbilitySlot slot = tensura.tensura$getSourceAbility();

        if (slot == null || slot.getSkill() == null) {
            return true;
        }

        ManasSkill sourceSkill = slot.getSkill();

        double chance = learnChanceFromEffect(entity, instance, sourceSkill);
        if (chance <= 0.0D) {
            return true;
        }

        // Already owning the spell returns before any cooldown starts, so it does not use up an
        // attempt.
        if (SkillAPI.getSkillsFrom(entity).getSkill(sourceSkill).isPresent()) {
            return true;
        }

        if (!copyReady(entity, instance)) {
            return true;
        }

        // nextDouble is in [0,1). With a chance of 0.25, a roll of 0.3 fails and starts the fail
        // cooldown, while 0.2 goes on to learn. A chance of 1 or more never fails.
        if (entity.getRandom().nextDouble() > chance) {
            startCopyCooldown(entity, instance, cfg().copyCooldownFail);
            return true;
        }

        // A failed learn is treated like a failed roll and also starts the fail cooldown.
        if (!SkillHelper.learnSkill(entity, sourceSkill)) {
            startCopyCooldown(entity, instance, cfg().copyCooldownFail);
            return true;
        }

        startCopyCooldown(entity, instance, cfg().copyCooldownSuccess);
        recordCopiedSpell(instance, sourceSkill);
        // Each successful copy grants one mastery point. The learn chance switches to the mastered
        // value once the skill is mastered.
        instance.addMasteryPoint(entity);

        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.literal("Learned Magic: ")
                            .append(sourceSkill.getName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true
            );
        }

        return true;
    }

    /**
     * Same copy flow as onEffectAdded, but driven by the ability instance on a Tensura damage
     * source; it returns true on every path.
     */
    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        if (!instance.isToggled()) return true;

        if (!(source instanceof TensuraDamageSource tensuraSource)) {
            return true;
        }

        ManasSkillInstance sourceAbility = tensuraSource.tensura$getAbilityInstance();
        if (sourceAbility == null) return true;

        double chance = learnChanceFromDamage(entity, instance, sourceAbility, source);
        if (chance <= 0.0D) return true;

        if (SkillAPI.getSkillsFrom(entity).getSkill(sourceAbility.getSkill()).isPresent()) return true;
        if (!copyReady(entity, instance)) return true;

        if (entity.getRandom().nextDouble() > chance) {
            startCopyCooldown(entity, instance, cfg().copyCooldownFail);
            return true;
        }

        // Passes the source instance's remove time, so the copy follows the same removal timing as
        // the spell that hit the owner.
        if (!SkillHelper.learnSkill(entity, sourceAbility.getSkill(), sourceAbility.getRemoveTime())) {
            startCopyCooldown(entity, instance, cfg().copyCooldownFail);
            return true;
        }

        startCopyCooldown(entity, instance, cfg().copyCooldownSuccess);
        recordCopiedSpell(instance, sourceAbility.getSkill());
        instance.addMasteryPoint(entity);

        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("infinity.learn.magic")
                            .append(sourceAbility.getSkill().getName())
                            .withStyle(ChatFormatting.LIGHT_PURPLE),
                    true
            );
        }

        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // Flat addition applied only while toggled. For example, 10 magic damage with a bonus of 5
        // becomes 15.
        if (instance.isToggled() && TensuraDamageHelper.isTensuraMagic(source)) {
            amount.set(amount.get() + cfg().tensuraMagicFlatBonus);
        }

        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Cancel mode. Players in instabuild mode skip the magicule check. Lacking magicule shows
        // a message and returns without cancelling, charging or starting a cooldown.
        if (mode == 1) {
            double mp = cfg().absoluteCancelMagiculeCost;

            if (mp > 0
                    && !(entity instanceof Player creative && creative.getAbilities().instabuild)
                    && TensuraStorages.getExistenceFrom(entity).getMagicule() < mp) {
                if (entity instanceof Player player) {
                    player.displayClientMessage(Component.translatable("tensura.skill.lack_magicule")
                            .withStyle(ChatFormatting.RED), true);
                }
                return;
            }

            // A failed cancel charges nothing and sets no cooldown. Cost and cooldown apply only
            // when something was removed.
            boolean ok = handleAbsoluteCancel(instance, entity);

            if (ok) {
                if (mp > 0) {
                    LegacySkillHelper.outOfMagiculeStillConsume(entity, mp);
                }
                if (cfg().absoluteCancelCooldownTicks > 0) {
                    // Config is in ticks but is divided by 20 here with integer division. For
                    // example, 50 ticks gives 2, and 10 ticks gives 0, which is raised to 1.
                    instance.setCoolDown(Math.max(1, cfg().absoluteCancelCooldownTicks / 20), mode);
                }
            }

            return;
        }

        if (mode == 0) {
            spellbookPress(entity, instance, mode);
        }
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode == 0) {
            spellbookRelease(entity, instance, heldTicks, keyNumber);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity living, int heldTicks, int mode) {
        // Only the spellbook mode reacts to holding the key.
        return mode == 0 ? spellbookHeld(living, instance, heldTicks) : false;
    }

    /**
     * Looks up a target within cancelRange. Sneaking cleanses every ally in cancelRadius of
     * harmful effects only. Otherwise it fully cleanses the looked-at entity, or the user when
     * nothing is targeted.
     */
    private boolean handleAbsoluteCancel(ManasSkillInstance instance, LivingEntity entity) {
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(
                LivingEntity.class,
                entity,
                cfg().cancelRange,
                0.75,
                false,
                true,
                false
        );

        boolean aoe = entity.isShiftKeyDown();
        boolean success = false;

        if (aoe) {
            for (LivingEntity nearby : entity.level().getEntitiesOfClass(
                    LivingEntity.class,
                    entity.getBoundingBox().inflate(cfg().cancelRadius),
                    other -> isCancelAlly(entity, other)
            )) {
                // The non-short-circuit |= makes sure every ally is processed, and success is true
                // if any of them lost something.
                success |= cleanseAbsolute(nearby, instance, entity, true);
            }
        } else if (target != null) {
            success = cleanseAbsolute(target, instance, entity, false);
        } else {
            success = cleanseAbsolute(entity, instance, entity, false);
        }

        if (success) {
            // One mastery point per cancel, however many entities were cleansed.
            instance.addMasteryPoint(entity);
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.DEBUFF_DEACTIVATE.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        } else {
            entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                    TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);
        }

        return success;
    }

    /**
     * The user always counts as an ally. A mob currently targeting the user is excluded even if
     * SoulAllies would accept it, and everything else is decided by SoulAllies.
     */
    private static boolean isCancelAlly(LivingEntity user, LivingEntity other) {
        if (other == user) return true;
        if (other instanceof Mob mob && mob.getTarget() == user) return false;

        return SoulAllies.isAlly(user, other);
    }

    /**
     * Clears severance, cooked HP and effects; the |= keeps all three removals running even after
     * one succeeds. When harmfulOnly is set, only HARMFUL effects are removed; otherwise
     * getCleansingEffect decides.
     */
    private boolean cleanseAbsolute(LivingEntity target, ManasSkillInstance instance, LivingEntity caster, boolean harmfulOnly) {
        boolean success = false;

        success |= EffectStorage.clearSeverance(target);
        success |= CookSkill.removeCookedHP(target);

        success |= TensuraMobEffect.removePredicateEffect(
                target,
                harmfulOnly
                        ? effect -> effect.value().getCategory() == MobEffectCategory.HARMFUL
                        : InfinitySkill.getCleansingEffect()
        );

        // Sound and particles play only when something was removed: three waves at 33%, 50% and
        // 66% of the target's height, each sized to three times its width.
        if (success) {
            var level = target.level();
            double x = target.getX();
            double y = target.getY();
            double z = target.getZ();

            level.playSound(null, x, y, z,
                    TensuraSoundEvents.DEBUFF_DEACTIVATE.get(),
                    SoundSource.PLAYERS, 1.0F, 1.0F);

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getPurpleWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.33, z
            );

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getBlackWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.5, z
            );

            TensuraParticleHelper.spawnServerParticles(
                    level,
                    TensuraParticleUtils.getPurpleWave(0.9F, target.getBbWidth() * 3.0F, -0.5F, true),
                    x, y + target.getBbHeight() * 0.66, z
            );
        }

        return success;
    }

    /**
     * Matches every effect, so a single-target cancel also removes beneficial effects.
     */
    public static Predicate<Holder<MobEffect>> getCleansingEffect() {
        return effect -> true;
    }

    private boolean cleanse(LivingEntity target, ManasSkillInstance instance, LivingEntity caster) {
        boolean success = false;

        success |= EffectStorage.clearSeverance(target);
        success |= CookSkill.removeCookedHP(target);
        success |= target.removeAllEffects();

        if (instance.isMastered(caster)) {
            success |= CookSkill.removeCookedHP(target);
        }

        return success;
    }

    /**
     * Looked up on every call rather than cached, so config changes apply right away.
     */
    private static NightmareUniqueSkillConfig.InfinitySettings cfg() {
        NightmareUniqueSkillConfig root =
                ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);

        if (root != null && root.infinitySettings != null) {
            return root.infinitySettings;
        }

        return FALLBACK_CONFIG;
    }

    @Nullable
    public static ManasSkillInstance selectedSpellbookSpell(LivingEntity entity, ManasSkillInstance instance) {
        String selectedId = instance.getOrCreateTag().getString("Amplified");
        if (selectedId == null || selectedId.isBlank()) {
            return null;
        }

        ResourceLocation selected = ResourceLocation.tryParse(selectedId);
        if (selected == null) {
            return null;
        }

        return SkillAPI.getSkillsFrom(entity)
                .getSkill(selected)
                .filter(skill -> skill.getSkill() instanceof Magic)
                .orElse(null);
    }

    /**
     * Sneaking always blocks casting, because a sneaking press opens the menu instead. The spell
     * must also be activatable in its mode 0 and not on cooldown.
     */
    private static boolean canTriggerSelectedSpell(LivingEntity entity, @Nullable ManasSkillInstance selected) {
        return !entity.isShiftKeyDown()
                && selected != null
                && selected.getSkill() instanceof Skill skill
                && skill.canActivateSkill(selected, entity, 0)
                && !selected.onCoolDown(0);
    }

    public static boolean spellbookHeld(LivingEntity entity, ManasSkillInstance instance, int heldTicks) {
        ManasSkillInstance selected = selectedSpellbookSpell(entity, instance);
        if (canTriggerSelectedSpell(entity, selected)) {
            // Delegates to the selected spell's mode 0.
            return selected.onHeld(entity, heldTicks, 0);
        }
        return false;
    }

    public static void spellbookRelease(LivingEntity entity, ManasSkillInstance instance, int heldTicks, int keyNumber) {
        ManasSkillInstance selected = selectedSpellbookSpell(entity, instance);
        if (selected != null) {
            if (canTriggerSelectedSpell(entity, selected)) {
                selected.onRelease(entity, heldTicks, keyNumber, 0);
            }

            // Modifiers are removed whenever a spell is selected, even if it can no longer fire.
            // This undoes the modifiers added at press time if sneaking or a cooldown began during
            // the hold.
            selected.removeAttributeModifiers(entity, 0);
        }
    }

    public static void spellbookPress(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // A sneaking press opens the spellbook for server players only, listing the registry names
        // of every learned Magic. The same list goes to the server-side menu and, after the skill
        // id and mode, into the buffer sent to the client.
        if (entity.isShiftKeyDown()) {
            if (entity instanceof ServerPlayer serverPlayer) {
                List<ResourceLocation> spells = SkillAPI.getSkillsFrom(entity).getLearnedSkills()
                        .stream()
                        .filter(skillInstance -> skillInstance.getSkill() instanceof Magic)
                        .map(skillInstance -> skillInstance.getSkill().getRegistryName())
                        .toList();

                MenuRegistry.openExtendedMenu(
                        serverPlayer,
                        new SimpleMenuProvider(
                                (i, inventory, player) -> new SpellBookMenu(i, instance.getSkill(), mode, spells),
                                instance.getDisplayName()
                        ),
                        buf -> {
                            buf.writeResourceLocation(instance.getSkillId());
                            buf.writeInt(mode);
                            buf.writeCollection(spells, (writer, id) -> writer.writeResourceLocation(id));
                        }
                );

                serverPlayer.playNotifySound(
                        TensuraSoundEvents.SPATIAL_STORAGE.get(),
                        SoundSource.PLAYERS,
                        0.75F,
                        1.0F
                );
            }

            // A sneaking press never casts, not even for entities that get no menu.
            return;
        }

        ManasSkillInstance selected = selectedSpellbookSpell(entity, instance);
        if (canTriggerSelectedSpell(entity, selected)) {
            // Press first, then add held modifiers; spellbookRelease removes them again.
            selected.onPressed(entity, 0, 0);
            selected.addHeldAttributeModifiers(entity, 0);
        }
    }
}
