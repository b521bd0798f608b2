/*
 * Implements the True Hero ultimate, which cycles through five modes: a banner menu with spatial
 * storage, a lucky field, hero haki, hero charisma and einherjar revival. Presses are routed by
 * mode to the banner, charisma and einherjar handlers, and holding in haki mode drives
 * HeroHakiSkill with periodic energy checks and mastery gains. Each server tick grants or clears
 * the hero boons depending on whether the instance is in an active slot, then runs
 * TrueHeroHandler's per-player ticks. When a toggled owner's subordinate dies, a memory item is
 * created, stored in the banner and charged against the owner's maximum magicule. Static queries
 * let other code test boons, lucky field and charisma state from a player alone.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.compat.tensura.SkillInstanceCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorSnapshotHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroCharismaHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroEinherjarHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroHandler;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMemoryHelper;
import com.github.ixrotro.trnightmare.feature.truehero.TrueHeroMenus;
import com.github.ixrotro.trnightmare.item.HeroicMemoryItem;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.skill.extra.HakiSkill;
import io.github.manasmods.tensura.ability.skill.extra.HeroHakiSkill;
import io.github.manasmods.tensura.ability.skill.unique.ChosenOneSkill;
import io.github.manasmods.tensura.ability.subclass.ISpatialStorage;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.effect.template.TensuraMobEffect;
import io.github.manasmods.tensura.effect.template.TensuraMobEffectInstance;
import io.github.manasmods.tensura.menu.container.SpatialStorageContainer;
import io.github.manasmods.tensura.registry.effect.TensuraMobEffects;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.ability.AbilitySlot;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.SubordinateHelper;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.NotNull;

public class TrueHeroSkill extends UltimateSkill implements ISpatialStorage {
    public static final int MODE_BANNER_MENU = 0;
    public static final int MODE_LUCKY_FIELD = 1;
    public static final int MODE_HERO_HAKI = 2;
    public static final int MODE_HERO_CHARISMA = 3;
    public static final int MODE_EINHERJAR = 4;
    public static final int ACTIVE_SLOTS = 9;
    public static final int SPATIAL_PAGES = 5;
    /**
     * Capacity of the banner's spatial storage container, which getSpatialStorage passes together
     * with SPATIAL_STACK as the per-slot stack limit.
     */
    public static final int SPATIAL_SLOTS = 135;
    public static final int SPATIAL_STACK = 1;

    private static final ResourceLocation SKILL_ICON = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "textures/ability/skill/ultimate/true_hero.png");
    private static final ResourceLocation HAKI_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "true_hero_haki");
    private static final ResourceLocation MEMORY_EP_MODIFIER = ResourceLocation.fromNamespaceAndPath("trnightmare",
            "true_hero_memory_ep");

    /**
     * Registers a held movement-speed modifier of speedMultiplier minus 1 with
     * ADD_MULTIPLIED_TOTAL. A speedMultiplier of 1.2, for example, gives +0.2, so total speed is
     * multiplied by 1.2 while the modifier is applied.
     */
    public TrueHeroSkill() {
        super(Skill.SkillType.ULTIMATE);
        this.addHeldAttributeModifier(Attributes.MOVEMENT_SPEED, HAKI_MODIFIER,
                HakiSkill.CONFIG.speedMultiplier - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    private static NightmareUltSkillConfig.TrueHero cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).TrueHero;
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return cfg();
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfg().mpAcquirement;
    }

    /**
     * The gamerule is checked before the config flag and the superclass rules, so learning fails
     * in a world with NIGHTMARE_ULTS off no matter what the config says.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        return cfg().enableUltimateEvolution && super.canLearnSkill(instance, entity);
    }

    /**
     * The cheap rejections come first: no automatic evolution, skill already learned, Chosen One
     * not fully held, gamerule off or evolution disabled. Only when all of them pass does the
     * result come from tryEvolveFromUnique with the Chosen One conditions.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).anyMatch(skill -> skill == this)) {
            return false;
        }
        if (!SkillUtils.hasSkillFully(entity, UniqueSkills.CHOSEN_ONE.get())) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!cfg().enableUltimateEvolution) {
            return false;
        }
        return UltimateEvolutionHelper.tryEvolveFromUnique(entity,
                UltimateSkills.TRUE_HERO.get(),
                EvolutionConditions.CHOSEN_ONE_TO_TRUE_HERO,
                Component.translatable("trnightmare.evolution.true_hero"),
                UniqueSkills.CHOSEN_ONE.get());
    }

    /**
     * Sizes the cooldown list to one entry per mode (5), so setCoolDown calls indexed by mode 0 to
     * 4 have a slot to write into.
     */
    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        super.onLearnSkill(instance, entity);
        SkillInstanceCompat.ensureCooldownListSize(instance, getModes(instance));
    }

    /**
     * Assimilated memories are released before the superclass forget logic runs, and only for
     * players.
     */
    @Override
    public void onForgetSkill(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            TrueHeroMemoryHelper.releaseAllAssimilation(player, instance);
        }
        super.onForgetSkill(instance, entity);
    }

    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        return 5;
    }

    /**
     * Wraps around in both directions using getModes: forward from 4 gives 0, and reverse from 0
     * gives 4; every other mode steps by one.
     */
    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int max = getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    /**
     * Modes outside 0 to 4 fall back to the superclass id.
     */
    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        return switch (mode) {
            case MODE_BANNER_MENU -> "trnightmare.skill.mode.true_hero.0";
            case MODE_LUCKY_FIELD -> "trnightmare.skill.mode.true_hero.1";
            case MODE_HERO_HAKI -> "trnightmare.skill.mode.true_hero.2";
            case MODE_HERO_CHARISMA -> "trnightmare.skill.mode.true_hero.3";
            case MODE_EINHERJAR -> "trnightmare.skill.mode.true_hero.4";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        return Component.translatable("trnightmare.skill.mode.true_hero." + mode);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return entity instanceof Player;
    }

    /**
     * Acts only when the equip is outside a preset (preset is -1) and the equipped instance
     * belongs to this skill; every path returns true. Charisma effects apply only if the current
     * active mode is charisma and the skill is in slot.
     */
    @Override
    public boolean onAbilityEquipped(Player player, Changeable<ManasSkillInstance> instance, Changeable<Integer> mode,
            Changeable<Integer> slot, Changeable<Integer> preset) {
        if (preset.get() != -1) {
            return true;
        }
        ManasSkillInstance skillInstance = instance.get();
        if (skillInstance == null || skillInstance.getSkill() != this) {
            return true;
        }
        int activeMode = SkillInstanceCompat.getActiveMode(player, skillInstance);
        if (activeMode == MODE_HERO_CHARISMA && isInSlot(player, skillInstance)) {
            TrueHeroCharismaHelper.onEquipped(player, skillInstance);
            // Targets are living entities within ChosenOneSkill's blessing radius of the player
            // that are allied to the player or are the player.
            List<LivingEntity> list = player.level()
                    .getEntitiesOfClass(LivingEntity.class,
                            player.getBoundingBox().inflate(ChosenOneSkill.CONFIG.blessingRadius),
                            living -> living.isAlive() && (living.isAlliedTo(player) || living.is(player)));
            // Auto-tame is used only when the mode being equipped is itself charisma. In that case
            // the effect is attributed to this skill and mode; otherwise it is added with no
            // source UUID or slot.
            boolean autoTame = mode.isPresent() && mode.get() == MODE_HERO_CHARISMA;
            for (LivingEntity target : list) {
                // Ally Boost lasts 240 ticks at amplifier 1, with the ambient, particle and icon
                // flags all false, and it is marked as an override before it is added.
                MobEffectInstance allyBoost = new MobEffectInstance(
                        TensuraMobEffects.getReference(TensuraMobEffects.ALLY_BOOST),
                        240, 1, false, false, false);
                ((TensuraMobEffectInstance) allyBoost).tensura$setOverride(true);
                if (autoTame) {
                    TensuraMobEffect.addEffect(target, allyBoost, player, this, MODE_HERO_CHARISMA);
                } else {
                    TensuraMobEffect.addEffect(target, allyBoost, (UUID) null, (AbilitySlot) null);
                }
            }
        }
        return true;
    }

    /**
     * canTick already limits ticking to players, and this further check stops here for any
     * non-server player. The slot check only decides whether the boons are granted or cleared;
     * tickPlayer and tickFurther run on every server tick regardless of slot.
     */
    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        if (isInSlot(entity, instance)) {
            TrueHeroHandler.tickHeroBoons(player);
        } else {
            TrueHeroHandler.clearHeroBoons(player);
        }
        TrueHeroHandler.tickPlayer(player, instance);
        TrueHeroHandler.tickFurther(player, instance);
    }

    @Override
    public void onToggleOn(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.true_hero.banner_on").withStyle(ChatFormatting.GOLD), true);
        }
    }

    @Override
    public void onToggleOff(ManasSkillInstance instance, LivingEntity entity) {
        if (entity instanceof Player player) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.true_hero.banner_off").withStyle(ChatFormatting.GRAY), true);
        }
    }

    /**
     * The checks run in order and any failure ends the method: the skill must be toggled and the
     * owner a server player, the owner must not be the killer, the death must be an actual death,
     * and the dying entity must be the owner's subordinate, not a clone-learning target, and
     * storable.
     */
    public void onSubordinateDeath(ManasSkillInstance instance, LivingEntity owner, LivingEntity subordinate,
            DamageSource source) {
        if (!instance.isToggled() || !(owner instanceof ServerPlayer player)) {
            return;
        }
        if (source.getEntity() == owner) {
            return;
        }
        if (source instanceof TensuraDamageSource tensuraDamageSource
                && tensuraDamageSource.tensura$isNotActualDeath()) {
            return;
        }
        if (!SubordinateHelper.isSubordinate(owner, subordinate)) {
            return;
        }
        if (ImitatorSnapshotHelper.isCloneLearningTarget(subordinate)) {
            return;
        }
        if (!TrueHeroEinherjarHelper.canStorePlayerMemory(subordinate)) {
            return;
        }
        // The memory is created before anything is charged, so an empty stack leaves the owner's
        // max magicule and the banner untouched.
        ItemStack memory = TrueHeroMemoryHelper.createMemory(subordinate, player);
        if (memory.isEmpty()) {
            return;
        }
        TrueHeroMemoryHelper.reduceOwnerMaxMagicule(player, subordinate);
        TrueHeroMemoryHelper.storeMemoryInBanner(player, instance, memory);
        player.displayClientMessage(Component.translatable("trnightmare.true_hero.memory_stored", subordinate.getName())
                .withStyle(ChatFormatting.LIGHT_PURPLE), false);
    }

    /**
     * Only haki mode responds to holding. Energy is checked every 20 ticks, where running out ends
     * the hold. A mastery point is added every 100 ticks, at 100, 200 and so on; tick 0 is
     * excluded by the heldTicks > 0 test.
     */
    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        if (mode != MODE_HERO_HAKI) {
            return false;
        }
        if (heldTicks % 20 == 0 && EnergyHelper.isOutOfEnergy(entity, instance, mode)) {
            return false;
        }
        if (heldTicks % 100 == 0 && heldTicks > 0) {
            instance.addMasteryPoint(entity);
        }
        return HeroHakiSkill.activateHeroHaki(instance, entity, mode, heldTicks, this);
    }

    /**
     * Scrolling changes haki EP usage only in haki mode; other modes ignore the delta.
     */
    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
        if (mode == MODE_HERO_HAKI) {
            HakiSkill.changeEPUsed(instance, entity, delta);
        }
    }

    /**
     * The cooldown is set only if the haki speed modifier is currently applied, which means haki
     * actually ran during the hold. It uses the mastered or unmastered Haki cooldown for the haki
     * mode slot.
     */
    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
        if (mode != MODE_HERO_HAKI) {
            return;
        }
        if (!this.hasAttributeApplied(entity, Attributes.MOVEMENT_SPEED, HAKI_MODIFIER)) {
            return;
        }
        instance.setCoolDown(instance.isMastered(entity) ? HakiSkill.CONFIG.cooldownMastered : HakiSkill.CONFIG.cooldown,
                mode);
    }

    /**
     * The cooldown list is sized again before any mode acts, so an instance whose list is shorter
     * than five entries is resized before it is used. Lucky field and haki do nothing on press.
     */
    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        if (!(entity instanceof ServerPlayer player)) {
            return;
        }
        SkillInstanceCompat.ensureCooldownListSize(instance, getModes(instance));
        switch (mode) {
            case MODE_BANNER_MENU -> {
                // In banner mode, shift-press tries to capture the entity being looked at as a
                // memory; a plain press opens the banner menu.
                if (player.isShiftKeyDown()) {
                    TrueHeroHandler.tryCaptureLookedAtAsMemory(player, instance);
                } else {
                    TrueHeroMenus.openBanner(player, instance);
                }
            }
            case MODE_HERO_CHARISMA -> TrueHeroCharismaHelper.onPressed(player, instance, entity);
            case MODE_EINHERJAR -> useEinherjar(player, instance);
            default -> {
            }
        }
    }

    /**
     * The memory is taken from the main hand if it holds one, otherwise from the off hand; if
     * neither hand holds one the player is told and nothing else happens.
     */
    private void useEinherjar(ServerPlayer player, ManasSkillInstance instance) {
        ItemStack hand = player.getMainHandItem();
        if (!HeroicMemoryItem.isMemory(hand)) {
            hand = player.getOffhandItem();
        }
        if (!HeroicMemoryItem.isMemory(hand)) {
            player.displayClientMessage(
                    Component.translatable("trnightmare.true_hero.einherjar_need_memory")
                            .withStyle(ChatFormatting.RED),
                    true);
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // For a player memory whose subject is online, only the online revival request is tried,
        // and success or failure both return here. Offline subjects and non-player memories fall
        // through to spawning from the memory.
        if (TrueHeroEinherjarHelper.isPlayerMemory(hand)) {
            UUID subjectId = TrueHeroEinherjarHelper.readMemorySubjectUuid(hand);
            ServerPlayer online = subjectId == null ? null
                    : player.server.getPlayerList().getPlayer(subjectId);
            if (online != null) {
                if (TrueHeroEinherjarHelper.requestOnlineRevival(player, hand)) {
                    return;
                }
                player.displayClientMessage(
                        Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
                return;
            }
        }
        LivingEntity revived = TrueHeroMemoryHelper.spawnFromMemory(level, player, hand, true);
        if (revived == null) {
            player.displayClientMessage(
                    Component.translatable("tensura.ability.activation_failed").withStyle(ChatFormatting.RED), true);
            return;
        }
        // A revived clone-learning target is discarded straight away and the memory is not
        // consumed, because shrink only runs after this check.
        if (ImitatorSnapshotHelper.isCloneLearningTarget(revived)) {
            revived.discard();
            player.displayClientMessage(
                    Component.translatable("trnightmare.true_hero.einherjar_clone_blocked")
                            .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Only a successful revival consumes one memory, plays the cast sound at the player and
        // grants a mastery point.
        hand.shrink(1);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        instance.addMasteryPoint(player);
        player.displayClientMessage(
                Component.translatable("trnightmare.true_hero.einherjar_success", revived.getName())
                        .withStyle(ChatFormatting.GOLD), false);
    }

    /**
     * Each call builds a new container from the compound list stored under SpatialStorage in the
     * instance tag (list type 10 means compound tags).
     */
    @Override
    public @NotNull SpatialStorageContainer getSpatialStorage(ManasSkillInstance instance, HolderLookup.Provider provide) {
        SpatialStorageContainer container = new SpatialStorageContainer(SPATIAL_SLOTS, SPATIAL_STACK);
        container.fromTag(instance.getOrCreateTag().getList("SpatialStorage", 10), provide);
        return container;
    }

    @Override
    public void openSpatialStoragePage(ServerPlayer player, LivingEntity owner, ManasSkillInstance instance, int page) {
        TrueHeroMenus.openBannerPage(player, instance, page);
    }

    /**
     * Boons depend only on the skill being in slot, whatever its active mode. The skill is fetched
     * twice: hasSkill guards first, and the Optional covers a missing instance.
     */
    public static boolean isHeroBoonsActive(Player player) {
        if (!SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get())) {
            return false;
        }
        // Returns false when the instance is absent.
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.TRUE_HERO.get())
                .map(instance -> UltimateSkills.TRUE_HERO.get().isInSlot(player, instance))
                .orElse(false);
    }

    /**
     * True only when the active mode is lucky field and the instance is in slot; any other mode
     * filters the Optional to empty, which gives false.
     */
    public static boolean isLuckyFieldActive(Player player) {
        if (!SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get())) {
            return false;
        }
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.TRUE_HERO.get())
                .filter(instance -> SkillInstanceCompat.getActiveMode(player, instance) == MODE_LUCKY_FIELD)
                .map(instance -> UltimateSkills.TRUE_HERO.get().isInSlot(player, instance))
                .orElse(false);
    }

    /**
     * Same pattern as isLuckyFieldActive, but with the active mode required to be hero charisma.
     */
    public static boolean isCharismaInSlot(Player player) {
        if (!SkillUtils.hasSkill(player, UltimateSkills.TRUE_HERO.get())) {
            return false;
        }
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.TRUE_HERO.get())
                .filter(instance -> SkillInstanceCompat.getActiveMode(player, instance) == MODE_HERO_CHARISMA)
                .map(instance -> UltimateSkills.TRUE_HERO.get().isInSlot(player, instance))
                .orElse(false);
    }
}
