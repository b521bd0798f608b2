/*
 * Defines a unique skill that holds blessing sub-skills: the player picks eligible
 * divine-protection skills from a menu, and each pick is unlocked on the gift instance and
 * equipped if one of three slots is free. The gift then forwards tick, damage, effect, death and
 * respawn events to its equipped blessings. Eligibility is decided in one place,
 * countsAsDivineProtection, which both the menu candidate lists and the add path consult. Entry
 * points first rebuild the loadout helper's state from existing sub-instances, then read unlocked
 * or equipped ids from it. Creation cost and cooldown come from the Gift config section, or from a
 * default-constructed section when that is absent.
 */
package com.github.ixrotro.trnightmare.ability.skill.unique;

import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUniqueSkillConfig;
import com.github.ixrotro.trnightmare.menu.BlessingLoadoutMenu;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.registry.UniqueSkills;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.skill.api.EntityEvents;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileDeflection;
import net.minecraft.world.phys.EntityHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * ギフト：C0 ... 神からの贈り物（祝福）を生成。<br>
 * ロードアウトとして3枚の祝福のみをセット可能。
 */
public class GiftSkill extends Skill {
    /**
     * Fixed equip slot count, passed to the menu and to hasFreeEquipSlot; blessings unlocked while
     * all three slots are taken stay unequipped.
     */
    private static final int BLESSING_SLOT_COUNT = 3;

    private NightmareUniqueSkillConfig.Laguna cfg;

    /**
     * Reads the Laguna section on the first call only; once cached, it is not read from the
     * registry again.
     */
    private NightmareUniqueSkillConfig.Laguna getCfg() {
        if (cfg == null) {
            NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
            cfg = full.Laguna;
        }
        return cfg;
    }

    /**
     * Returned by cfgGift when the registry yields no config or no Gift section, so cost and
     * cooldown reads never dereference null.
     */
    private static final NightmareUniqueSkillConfig.Gift FALLBACK_GIFT = new NightmareUniqueSkillConfig.Gift();

    /**
     * ラグナ系譜専用のスキル。<br>
     * 贈り物の候補から除外する。
     */
    private static final Set<ResourceLocation> LAGUNA_LINE_EXCLUSIVE = Stream.of(
            UniqueSkills.PHOENIX.getId(),
            UniqueSkills.SWORD_SAINT.getId(),
            UltimateSkills.DEATH_GOD.getId(),
            UltimateSkills.PHOENIX_NEXT.getId()
    ).collect(Collectors.toUnmodifiableSet());

    /** ギフトからサブ追加しない、または作成メニューに出さないスキル（守護旗など） */
    private static final Set<ResourceLocation> CREATION_EXCLUDED = Set.of(
            ExtraSkills.HERO_BANNER_BLESSING.getId()
    );

    private static final ResourceLocation SKILL_ICON =
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/shared/laguna.png");

    public GiftSkill() {
        super(Skill.SkillType.UNIQUE);
    }

    @Override
    public ResourceLocation getSkillIcon() {
        return SKILL_ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        return cfgGift().epAcquirement;
    }

    public double learningCost() {
        return cfgGift().epAcquirement;
    }

    /** スキル作成時の魔力（EP）コスト。config の {@code Gift.giftCreationMagiculeCost}。 */
    @Override
    public double getMagiculeCost(LivingEntity entity, ManasSkillInstance instance, int mode) {
        // getModes reports a single mode, so mode 0 is the creation path and gets the configured
        // creation cost; any other mode defers to the parent.
        if (mode == 0) return cfgGift().giftCreationMagiculeCost;
        return super.getMagiculeCost(entity, instance, mode);
    }

    @Override
    public boolean canBeToggled(ManasSkillInstance instance, LivingEntity living) {
        // Any non-negative mastery counts, so a learned instance can always be toggled unless its
        // mastery is negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;
        return false;
    }

    @Override
    public int getMaxMastery() {
        // Mastery cap; tickBlessingLoadoutMastery and each successful creation add toward it.
        return 1000;
    }

/*
    ---------------------------------------------------------------------
    ========================= BLESSING METHODS ==========================
    ---------------------------------------------------------------------
 */

    // ===== 贈り物メニュー（create）の候補。Divine Protection 系の Tensura / TrNightmare スキルを幅広く許可 =====

    /**
     * Laguna の禁止・許可リストと既定ルールを適用して、贈り物に選択可能な Divine Protection 相当か判定する。
     */
    public static boolean countsAsDivineProtection(ManasSkill skill) {
        // Checks run in a fixed order: type, id, hard exclusions, config ban list, config allow
        // list, then the default rule. A ban always beats an allow because it is checked first; an
        // id in both lists is rejected.
        if (!(skill instanceof Skill)) {
            return false;
        }
        ResourceLocation id = LegacySkillHelper.getSkillId(skill);
        if (id == null) {
            return false;
        }
        // Hard exclusions cannot be overridden by the allow list, since they return before it is
        // read.
        if (CREATION_EXCLUDED.contains(id)) {
            return false;
        }
        if (LAGUNA_LINE_EXCLUSIVE.contains(id)) {
            return false;
        }
        NightmareUniqueSkillConfig full = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        // Config entries are parsed with tryParse, and malformed strings are dropped rather than
        // failing. The set is rebuilt on every call.
        Set<ResourceLocation> bannedSkills = full.Laguna.bannedSkills.stream()
                .map(ResourceLocation::tryParse)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        if (bannedSkills.contains(id)) {
            return false;
        }

        // Allowed entries are matched as raw strings against the full namespace:path form of the
        // id, so an entry without a namespace never matches.
        Set<String> allowedSkills = new HashSet<>(full.Laguna.allowedSkills);
        if (allowedSkills.contains(id.toString())) {
            return true;
        }

        // Default rule: outside the trnightmare namespace nothing passes unless allowed above.
        // Inside it, a path passes if it contains "blessing" or is exactly wind_reading. For
        // example, trnightmare:hero_banner_blessing would pass here but is already rejected by
        // CREATION_EXCLUDED.
        if (!"trnightmare".equals(id.getNamespace())) {
            return false;
        }
        String path = id.getPath();
        return path.contains("blessing") || path.equals("wind_reading");
    }

    /**
     * 祈願・守護できる Divine Protection 系スキルか（{@link #countsAsDivineProtection} を入口）
     */
    public static boolean isGiftableDivineProtection(ManasSkill skill) {
        // Alias kept as the entry point used by the menu, loadout initialization and add paths;
        // its result is identical to countsAsDivineProtection.
        return countsAsDivineProtection(skill);
    }

    /**
     * 贈り物メニューなどで祈願・守護として候補にできる Divine Protection スキルIDの一覧。
     */
    public static List<ResourceLocation> listOfferedDivineProtectionSkillIds() {
        // Sorts by path alone, ignoring namespace, so ids from different mods interleave
        // alphabetically.
        return ManasSkillRegistryCompat.streamRegistered()
                .filter(GiftSkill::countsAsDivineProtection)
                .map(LegacySkillHelper::getSkillId)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    /** 贈り物メニュー用の候補ID一覧（所持済み除外・登録順ではなくパスでソート） */
    public static List<ResourceLocation> buildGiftMenuSkillIds(ManasSkillInstance giftInstance) {
        // Initialization must run before reading unlocked ids, or blessings that exist only as
        // sub-instances would be offered again as new picks.
        BlessingLoadoutHelper.initializeFromSubInstances(giftInstance, GiftSkill::isGiftableDivineProtection);
        Set<ResourceLocation> unlocked = new HashSet<>(BlessingLoadoutHelper.getUnlockedBlessingIds(giftInstance));
        // Lists every giftable registered skill except those already unlocked on this instance, so
        // the menu never offers a duplicate. Skills whose id is null are dropped.
        return ManasSkillRegistryCompat.streamRegistered()
                .filter(GiftSkill::isGiftableDivineProtection)
                .filter(skill -> {
                    ResourceLocation id = LegacySkillHelper.getSkillId(skill);
                    return id != null && !unlocked.contains(id);
                })
                .map(LegacySkillHelper::getSkillId)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .toList();
    }

    @Override
    public int getModes(ManasSkillInstance instance) {
        // Single mode, so nextMode always returns 0 and scrolling is disabled.
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        return 0;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The mode id is fixed and does not vary with the mode argument.
        return "gift." + "copy";
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        if (mode == 0) return Component.translatable("trnightmare.skill.gift.mode.creation");
        return super.getModeName(instance, mode);
    }

    /** スクロールによるモード切替を無効化。 */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return false;
    }

    @Override
    public boolean canIgnoreCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        // Pressing mode 0 to open the menu is not blocked by the creation cooldown. The remaining
        // cooldown is passed to the menu instead.
        return mode == 0;
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        return instance.getMastery() >= 0;
    }

    /** ロードアウトスロット数。 */
    public int getBlessingLoadoutSlots(ManasSkillInstance instance) {
        return BLESSING_SLOT_COUNT;
    }

    // ===== イベントの委譲（装備中の祝福サブスキルへ転送） =====

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Order matters: the loadout state is built first, then holder modes are normalized
        // against the single mode, then equipped blessings tick, then mastery is awarded.
        ensureBlessingLoadoutInitialized(instance);
        BlessingLoadoutHelper.normalizeHolderModes(entity, instance, this.getModes(instance));
        BlessingLoadoutHelper.tickEquippedBlessings(instance, entity);
        tickBlessingLoadoutMastery(instance, entity);
    }

    private void tickBlessingLoadoutMastery(ManasSkillInstance instance, LivingEntity entity) {
        // Mastery accrues once per tick only while this skill is in the entity's active preset and
        // at least one blessing is equipped. An entity with no ability storage gets nothing.
        if (TensuraStorages.getAbilityFrom(entity) == null || !TensuraStorages.getAbilityFrom(entity).isAbilityInActivePreset(instance.getSkill()))
            return;
        if (BlessingLoadoutHelper.getEquippedBlessingSubInstances(instance).isEmpty()) return;
        // Uses the mode 0 default increment, the same amount awarded per successful creation.
        this.addMasteryPoint(instance, entity, this.getDefaultMasteryIncrement(instance, entity, 0));
    }

    @Override
    public boolean shouldShowCoolDown(ManasSkillInstance instance, LivingEntity entity, int mode) {
        if (mode == 0) return instance.onCoolDown(mode);
        return super.shouldShowCoolDown(instance, entity, mode);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Only server players open the menu; on other entities, or in other modes, a press does
        // nothing.
        if (mode == 0 && entity instanceof ServerPlayer serverPlayer) {
            openBlessingLoadoutMenu(serverPlayer, instance);
        }
    }

    @Override
    public boolean onHeld(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int mode) {
        return false;
    }

    @Override
    public void onRelease(ManasSkillInstance instance, LivingEntity entity, int heldTicks, int keyNumber, int mode) {
    }

    public void onScroll(ManasSkillInstance instance, LivingEntity entity, double delta, int mode) {
    }

    @Override
    public boolean onBeingDamaged(ManasSkillInstance instance, LivingEntity entity, DamageSource source, float amount) {
        // Forwards to equipped blessings in loadout order. The first blessing returning false
        // stops the loop, later blessings never see the event, and false is returned. An empty
        // loadout returns true.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            if (!sub.onBeingDamaged(entity, source, amount)) return false;
        }
        return true;
    }

    public boolean onEffectAdded(ManasSkillInstance instance, LivingEntity entity, @Nullable Entity source, Changeable<MobEffectInstance> effect) {
        // Same short-circuit pattern as onBeingDamaged. All blessings share the same Changeable
        // effect holder, so a later one sees any change made by an earlier one.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            if (!sub.onEffectAdded(entity, source, effect)) return false;
        }
        return true;
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        // The shared amount holder lets each equipped blessing adjust the damage dealt in turn
        // before any returns false.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            if (!sub.onDamageEntity(entity, target, source, amount)) return false;
        }
        return true;
    }

    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity entity, LivingEntity target, DamageSource source, Changeable<Float> amount) {
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            if (!sub.onTouchEntity(entity, target, source, amount)) return false;
        }
        return true;
    }

    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity entity, DamageSource source, Changeable<Float> amount) {
        // Each blessing may rewrite the taken amount in turn; the first false ends forwarding.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            if (!sub.onTakenDamage(entity, source, amount)) return false;
        }
        return true;
    }

    public void onProjectileHit(ManasSkillInstance instance, LivingEntity entity, EntityHitResult hitResult, Projectile projectile, Changeable<ProjectileDeflection> deflection, Changeable<EntityEvents.ProjectileHitResult> result) {
        // No veto here: every equipped blessing receives the hit, and the deflection and result
        // holders are shared across them.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            sub.onProjectileHit(entity, hitResult, projectile, deflection, result);
        }
    }

    @Override
    public boolean onDeath(ManasSkillInstance instance, LivingEntity entity, DamageSource source) {
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            // The first blessing returning false stops forwarding and that false is returned; an
            // empty loadout returns true.
            if (!sub.onDeath(entity, source)) return false;
        }
        return true;
    }

    public void onRespawn(ManasSkillInstance instance, ServerPlayer entity, boolean conqueredEnd) {
        // Every equipped blessing is notified; there is no return value to short-circuit on.
        for (ManasSkillInstance sub : equippedBlessings(instance)) {
            sub.onRespawn(entity, conqueredEnd);
        }
    }

    // ===== Helpers =====

    private void ensureBlessingLoadoutInitialized(ManasSkillInstance instance) {
        // Seeds the loadout helper from the instance's sub-instances, keeping only those that pass
        // the giftable check.
        BlessingLoadoutHelper.initializeFromSubInstances(instance, GiftSkill::isGiftableDivineProtection);
    }

    private List<ManasSkillInstance> equippedBlessings(ManasSkillInstance instance) {
        // Each event forward re-runs initialization, so the equipped list reflects sub-instances
        // even if no menu was opened.
        ensureBlessingLoadoutInitialized(instance);
        return BlessingLoadoutHelper.getEquippedBlessingSubInstances(instance);
    }

    /** メニュー描画用: 所持済み先頭 + 未所持（Tensura / TrNightmare Divine Protection 系） */
    private List<ResourceLocation> buildBlessingLoadoutSkillIds(ManasSkillInstance instance) {
        // Display list is unlocked ids first, then candidates. The candidate list already excludes
        // unlocked ids, so the two parts do not overlap.
        ensureBlessingLoadoutInitialized(instance);
        return BlessingLoadoutMenu.buildDisplayIds(
                BlessingLoadoutHelper.getUnlockedBlessingIds(instance),
                buildGiftMenuSkillIds(instance)
        );
    }

    public void openBlessingLoadoutMenu(ServerPlayer player, ManasSkillInstance instance) {
        ensureBlessingLoadoutInitialized(instance);
        // The lists are computed once and used for both the server-side menu constructor and the
        // buffer sent to the client, so both sides open with the same ids, slots and cooldown.
        List<ResourceLocation> skillIds = buildBlessingLoadoutSkillIds(instance);
        List<ResourceLocation> unlocked = BlessingLoadoutHelper.getUnlockedBlessingIds(instance);
        List<ResourceLocation> equipped = BlessingLoadoutHelper.getEquippedBlessingIds(instance);
        player.openMenu(new SimpleMenuProvider(
                (syncId, inv, p) -> new BlessingLoadoutMenu(
                        syncId,
                        instance.getSkill(),
                        0,
                        getBlessingLoadoutSlots(instance),
                        instance.getCoolDown(0),
                        skillIds,
                        unlocked,
                        equipped
                ),
                Component.translatable("trnightmare.skill.blessing_loadout.title")
        ), buf -> BlessingLoadoutMenu.writeData(buf,
                instance.getSkill(),
                0,
                getBlessingLoadoutSlots(instance),
                instance.getCoolDown(0),
                skillIds,
                unlocked,
                equipped
        ));
        // Notify sound plays only to the opening player.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1f);
    }

    // ===== 贈り物メニュー（copy モード） =====

    /**
     * 贈り物メニュー操作時にギフトに単一マスタリーを加算する。
     */
    public void onGiftMenuGainingMastery(ManasSkillInstance giftInstance, Player player) {
        // Adds one mode 0 default increment; called once per successful creation.
        this.addMasteryPoint(giftInstance, player, this.getDefaultMasteryIncrement(giftInstance, player, 0));
    }

    /** config の {@code Gift.giftCreationCooldownTicks} を反映（ギフト固有の作成クールダウン）。 */
    public int getGiftCreationCooldownTicks() {
        return cfgGift().giftCreationCooldownTicks;
    }

    /**
     * 贈り物メニューから Divine Protection 系スキルをギフトに追加する。<br>
     * 既に解放済みのスキルは追加せず、失敗として扱う。
     */
    public boolean tryAddDivineProtectionSubSkill(ServerPlayer player, ManasSkillInstance giftInstance, ManasSkill picked) {
        // Checks in order: eligibility, then a null id or an already unlocked blessing, then
        // magicule. Each failure shows the same red message and fail sound and changes nothing.
        ensureBlessingLoadoutInitialized(giftInstance);
        if (!isGiftableDivineProtection(picked)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
            return false;
        }
        ResourceLocation pickedId = LegacySkillHelper.getSkillId(picked);
        if (pickedId == null || BlessingLoadoutHelper.hasUnlockedBlessing(giftInstance, pickedId)) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
            return false;
        }

        double mp = cfgGift().giftCreationMagiculeCost;
        // The magicule check is skipped when the cost is zero or less, or the player has
        // instabuild. For example, with a cost of 1000 and 800 magicule, the add fails and nothing
        // is consumed.
        if (mp > 0 && !player.getAbilities().instabuild && TensuraStorages.getExistenceFrom(player).getMagicule() < mp) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
            return false;
        }

        // Slot availability is sampled before the blessing is added. With three of three slots
        // equipped, the new blessing is stored unequipped and the yellow notice below is shown.
        boolean equipOnCreate = BlessingLoadoutHelper.hasFreeEquipSlot(giftInstance, getBlessingLoadoutSlots(giftInstance));
        // Short-circuit: addBlessing runs only if the passive sub-skill was ensured, so a failed
        // sub-skill leaves no loadout entry behind.
        boolean ok = BlessingLoadoutHelper.ensurePassiveSubSkill(giftInstance, player, picked, 0)
                && BlessingLoadoutHelper.addBlessing(giftInstance, pickedId, equipOnCreate);

        if (ok) {
            if (equipOnCreate) {
                // Toggling on runs only for a newly equipped blessing; unequipped ones stay off.
                BlessingLoadoutHelper.setBlessingToggled(giftInstance, pickedId, player, true);
            }
            onGiftMenuGainingMastery(giftInstance, player);
            // Cost is taken only after the add succeeded, so failed attempts never consume
            // magicule.
            if (mp > 0) {
                LegacySkillHelper.outOfMagiculeStillConsume(player, mp);
            }
            // Starts the creation cooldown on mode 0 with the configured tick count.
            giftInstance.setCoolDown(getGiftCreationCooldownTicks(), 0);
            // Both the gift instance and the player's skill storage are marked dirty before
            // syncing, so the client receives the new sub-skill and loadout.
            giftInstance.markDirty();
            SkillAPI.getSkillsFrom(player).markDirty();
            TensuraSkillCompat.sync(player);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1f, 1f);
            // A null player argument makes the buff sound audible to everyone nearby, including
            // the creator.
            player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                    TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
            if (!equipOnCreate) {
                player.displayClientMessage(Component.translatable(
                        "trnightmare.skill.blessing_loadout.created_unequipped",
                        picked.getChatDisplayName(true)
                ).withStyle(ChatFormatting.YELLOW), true);
            }
        } else {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed").withStyle(ChatFormatting.RED), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(), SoundSource.PLAYERS, 1f, 1f);
        }
        return ok;
    }

    private static NightmareUniqueSkillConfig.Gift cfgGift() {
        // Looked up on every call rather than cached, so reloaded Gift values take effect
        // immediately.
        NightmareUniqueSkillConfig root = ConfigRegistry.getConfig(NightmareUniqueSkillConfig.class);
        if (root == null || root.Gift == null) return FALLBACK_GIFT;
        return root.Gift;
    }
}
