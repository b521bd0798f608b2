/*
 * Defines an ultimate skill built on AstraeaSkill. Learning and automatic evolution require two
 * gamerules, possession of Astraea and a server-wide ownership record, and while held the skill
 * keeps a spiritron pool topped up each tick. When isInSlot reports slot 2, it reduces holy and
 * elemental damage taken and adds a holy hit to outgoing attacks; pressing in mode 2 enchants a
 * held sharp weapon. Blessing creation runs from the menu builder through
 * tryCreateZehireteBlessingSkill, which unlocks an allowed skill and records it in an NBT queue on
 * the instance, so the oldest entries above the configured limit are removed. Damage and touch
 * events are forwarded to each equipped blessing instance.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.ability.evolution.UltimateEvolutionHelper;
import com.github.ixrotro.trnightmare.ability.skill.laguna.GatheringSpiritsBlessingSkill;
import com.github.ixrotro.trnightmare.capability.NightmarePlayerCapability;
import com.github.ixrotro.trnightmare.compat.manascore.ManasSkillRegistryCompat;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.compat.tensura.TensuraSkillCompat;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.util.BlessingLoadoutHelper;
import com.github.ixrotro.trnightmare.util.SpiritronHelper;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillUtils;
import io.github.manasmods.tensura.damage.TensuraDamageHelper;
import io.github.manasmods.tensura.damage.TensuraDamageSource;
import io.github.manasmods.tensura.damage.TensuraDamageTypes;
import io.github.manasmods.tensura.enchantment.TensuraEnchantmentHelper;
import io.github.manasmods.tensura.enchantment.TensuraEnchantments;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class ZehireteSkill extends AstraeaSkill {
    /**
     * NBT key for the created-blessings queue in the instance tag; entries are skill id strings,
     * oldest first, newest at the end.
     */
    private static final String TAG_CREATED_BLESSINGS_QUEUE = "CreatedBlessingsQueue";
    /**
     * Frames cycled by getSkillIcon; the modulo there uses this array's length, so frames can be
     * added or removed without other changes.
     */
    private static final ResourceLocation[] ICON_FRAMES = new ResourceLocation[]{
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd1.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd2.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd3.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd4.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd5.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd6.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd7.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd8.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd9.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd10.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd11.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd12.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd13.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd14.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd15.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd16.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd17.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd18.png"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/animated/odd/odd19.png")
    };
    private static final int FPS = 7;
    /**
     * Integer division gives 1000 / 7 = 142 ms per frame, so one pass over the 19 frames takes
     * about 2698 ms.
     */
    private static final long FRAME_DURATION_MS = (1000 / FPS);
    /**
     * Animation state lives on the skill object, so every getSkillIcon call reading this object
     * shares one frame counter and one timestamp.
     */
    private long lastTime = 0;
    private int currentFrame = 0;
    /**
     * Base spiritron maximum, written on learning and written again each tick whenever the base
     * has fallen below it.
     */
    private static final int SPIRITRON_MAX = 1500;
    /**
     * Share of base max magicule, in percent, that current magicule must reach for spiritrons to
     * regenerate; a base of 100000 gives a threshold of 10000.
     */
    private static final double SPIRITRON_REQ_PERCENT = 10.0;

    @Override
    public ResourceLocation getSkillIcon() {
        // Moves at most one frame per call however long it has been, so rare redraws slow the
        // animation instead of skipping frames; a call 300 ms after the last change still moves
        // only one frame.
        long now = System.currentTimeMillis();
        if (now - lastTime >= FRAME_DURATION_MS) {
            currentFrame = (currentFrame + 1) % ICON_FRAMES.length;
            lastTime = now;
        }
        return ICON_FRAMES[currentFrame];
    }

    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        // Returns the Zehirete section of the loaded config, typed as the shared default section.
        return getConfig();
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Both gamerules are checked before any player logic, and any entity that is not a
        // ServerPlayer gets false.
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) {
            return false;
        }
        if (entity instanceof ServerPlayer p) {
            if (!SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get())) {
                return false;
            }
            // Ownership is kept per server; canAcquire gets the creative flag and this skill's id
            // to decide whether this player may take it.
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(p.getServer());
            return ownership.canAcquire(p.serverLevel(), p.getUUID(), p.isCreative(),
                    UltimateSkills.ZEHIRETE.getId());
        }
        return false;
    }

    /**
     * Automatic evolution path. The learned-skills check stops a second evolution, and ownership
     * is claimed only after tryEvolveFromUnique succeeds, so a failed evolution leaves the
     * ownership record unchanged. Returns true only in that success case.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.AUTOMATIC_EVOLUTION)) {
            return false;
        }
        // Collects the skills of all learned instances and tests whether this skill object is
        // among them.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                .map(ManasSkillInstance::getSkill).toList().contains(this)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) {
            return false;
        }
        if (!entity.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) {
            return false;
        }
        if (entity instanceof ServerPlayer p) {
            if (!SkillUtils.hasSkill(entity, UltimateSkills.ASTRAEA.get())) {
                return false;
            }
            net.minecraft.server.level.ServerLevel serverLevel = p.serverLevel();
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(p.getServer());
            if (!ownership.canAcquire(serverLevel, p.getUUID(), p.isCreative(),
                    UltimateSkills.ZEHIRETE.getId())) {
                return false;
            }
            // A null evolution condition counts as not met rather than being passed on to the
            // evolution helper.
            if (EvolutionConditions.ASTRAEA_TO_ZEHIRETE == null) {
                return false;
            }
            if (UltimateEvolutionHelper.tryEvolveFromUnique(
                    entity, UltimateSkills.ZEHIRETE.get(),
                    EvolutionConditions.ASTRAEA_TO_ZEHIRETE,
                    Component.translatable("trnightmare.evolution.zehirete"),
                    UltimateSkills.ASTRAEA.get())) {
                // The claim comes after the evolution; doing it first would register an owner even
                // when the evolution then failed.
                ownership.claimOwner(serverLevel, p.getUUID(), p.isCreative(),
                        UltimateSkills.ZEHIRETE.getId());
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // Labels for modes 0, 1 and 2; any other mode number falls back to the parent's label.
        if (mode == 0) {
            return Component.translatable("trnightmare.skill.mode.zehirete.creation_title");
        }
        if (mode == 1) {
            return Component.translatable("trnightmare.skill.mode.zehirete.bestowal");
        }
        if (mode == 2) {
            return Component.translatable("trnightmare.skill.mode.zehirete.paladin");
        }
        return super.getModeName(instance, mode);
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // The same id is returned for every mode number.
        return "gift.copy";
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        // Scrolling wraps both ways: with 3 modes max is 2, so forward from 2 gives 0 and reverse
        // from 0 gives 2. With a single mode max is 0 and both directions return 0.
        int max = getModes(instance) - 1;
        if (reverse) {
            return mode == 0 ? max : mode - 1;
        }
        return mode == max ? 0 : mode + 1;
    }

    @Override
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The parent runs first, so its learn logic applies even to temporary or negative-mastery
        // instances, which return before the spiritron setup.
        super.onLearnSkill(instance, entity);
        if (instance.isTemporarySkill()) {
            return;
        }
        if (instance.getMastery() < 0.0) {
            return;
        }
        // Base and current are both set to 1500, so the pool starts full when the skill is
        // learned.
        SpiritronHelper.setBase(entity, SPIRITRON_MAX);
        SpiritronHelper.setCurrent(entity, SPIRITRON_MAX);
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Same mastery guard as onLearnSkill: instances with negative mastery never tick.
        return instance.getMastery() >= 0.0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity living) {
        if (living instanceof Player player) {
            // Only raises the base; a base already above 1500 is left as it is.
            if (SpiritronHelper.baseMaxSpiritrons(living) < SPIRITRON_MAX) {
                SpiritronHelper.setBase(living, SPIRITRON_MAX);
            }
            // Spiritrons regenerate only while magicule stays above the required share of the base maximum
            double currentMagicule = TensuraStorages.getExistenceFrom(living).getMagicule();
            if (currentMagicule >= EnergyHelper.getBaseMaxMagicule(living) * SPIRITRON_REQ_PERCENT / 100.0) {
                // Adds 5% of max per tick, rounded, with a floor of 1: a max of 1500 gives 75 per
                // tick, and a max of 9 rounds 0.45 to 0, which the floor lifts to 1. Needs the
                // capability to be present and the pool to be below max.
                if (NightmarePlayerCapability.getFrom(player).isPresent() && SpiritronHelper.currentSpiritrons(living) < SpiritronHelper.maxSpiritrons(living)) {
                    int amount = (int) Math.round(SpiritronHelper.maxSpiritrons(living) * 0.05);
                    SpiritronHelper.increaseCurrent(living, Math.max(1, amount));
                }
            }
            // Each tick has a 50% chance to reapply a 240-tick Night Vision with no particles or
            // icon, so the effect is refreshed long before it runs out.
            if (living.getRandom().nextFloat() < 0.5F) {
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 240, 0, false, false, false));
            }
        }
        // The parent tick runs for every entity, players or not.
        super.onTick(instance, living);
    }

    @Override
    public boolean onTakenDamage(ManasSkillInstance instance, LivingEntity owner,
                                 net.minecraft.world.damagesource.DamageSource source,
                                 io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        // Flat reduction by the current spiritron count, clamped at zero: 200 holy damage against
        // 150 spiritrons leaves 50. The spiritron pool itself is not spent here.
        if (isInSlot(owner, instance, 2) && TensuraDamageHelper.isHoly(source)) {
            float remaining = amount.get() - SpiritronHelper.currentSpiritrons(owner);
            amount.set(Math.max(0.0f, remaining));
        }
        // Applied after the holy check, so a source passing both checks is reduced twice: 200
        // becomes 50, then 0.
        if (isInSlot(owner, instance, 2) && hasGatheringSpirits(instance, owner)) {
            if (isElementalDamage(source)) {
                float remaining = amount.get() - SpiritronHelper.currentSpiritrons(owner);
                amount.set(Math.max(0.0f, remaining));
            }
        }
        // The parent sees the reduced amount and decides the return value.
        return super.onTakenDamage(instance, owner, source, amount);
    }

    @Override
    public boolean onDamageEntity(ManasSkillInstance instance, LivingEntity owner,
                                  LivingEntity target, net.minecraft.world.damagesource.DamageSource source,
                                  io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        if (isInSlot(owner, instance, 2)) {
            if (target != owner) {
                // Extra holy hit scaled by current spiritrons; skipped for holy/light sources to avoid recursion
                if (!source.is(TensuraDamageTypes.HOLY_DAMAGE) && !source.is(TensuraDamageTypes.LIGHT_ELEMENTAL)) {
                    // Bonus is 5% of current spiritrons, so a full pool of 1500 adds 75 holy
                    // damage; an empty pool adds nothing.
                    float holyDamage = (float) (SpiritronHelper.currentSpiritrons(owner) * 0.05);
                    if (holyDamage > 0.0f) {
                        net.minecraft.world.damagesource.DamageSource holySource =
                                createSource(instance, owner, TensuraDamageTypes.HOLY_DAMAGE, 1);
                        if (holySource instanceof TensuraDamageSource tds) {
                            // Raises the resistance bypass level to at least 1.0 and keeps any
                            // higher value that is already set.
                            tds.tensura$setResistanceBypassLevel(Math.max(
                                    tds.tensura$getResistanceBypassLevel(), 1.0f));
                        }
                        // Clearing the invulnerability window keeps the bonus hit from being
                        // absorbed as part of the same hit.
                        target.invulnerableTime = 0;
                        // This nested hurt comes back through onDamageEntity with a holy source,
                        // which the type check above filters out, so no further bonus hit follows.
                        target.hurt(holySource, holyDamage);
                    }
                }
            }
        }
        // Each equipped blessing gets the event in turn; the first one returning false stops the
        // rest and makes this method return false. The parent's onDamageEntity is not called.
        for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
            if (!subInstance.onDamageEntity(owner, target, source, amount)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses instanceof, so subclasses of the Gathering Spirits blessing also turn on the elemental
     * reduction.
     */
    private boolean hasGatheringSpirits(ManasSkillInstance instance, LivingEntity owner) {
        for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
            if (subInstance.getSkill() instanceof GatheringSpiritsBlessingSkill) {
                return true;
            }
        }
        return false;
    }

    private boolean isElementalDamage(net.minecraft.world.damagesource.DamageSource source) {
        // True for any of eight element checks; used only for the Gathering Spirits reduction in
        // onTakenDamage.
        return TensuraDamageHelper.isFireDamage(source)
                || TensuraDamageHelper.isWaterDamage(source)
                || TensuraDamageHelper.isLightningDamage(source)
                || TensuraDamageHelper.isWindDamage(source)
                || TensuraDamageHelper.isEarthDamage(source)
                || TensuraDamageHelper.isSpatialDamage(source)
                || TensuraDamageHelper.isLightDamage(source)
                || TensuraDamageHelper.isDarkDamage(source);
    }

    @Override
    public boolean onTouchEntity(ManasSkillInstance instance, LivingEntity owner,
                                 LivingEntity target, net.minecraft.world.damagesource.DamageSource source,
                                 io.github.manasmods.manascore.network.api.util.Changeable<Float> amount) {
        // Same stop-on-first-false chain as onDamageEntity, again without calling the parent.
        for (ManasSkillInstance subInstance : equippedBlessings(instance)) {
            if (!subInstance.onTouchEntity(owner, target, source, amount)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity livingEntity, int keyNumber, int mode) {
        // Mode 2 returns without calling the parent whether or not a weapon was enchanted; other
        // modes go to AstraeaSkill.
        if (mode == 2) {
            // A sharp weapon in either hand passes this check. The main-hand weapon is preferred,
            // otherwise the off-hand weapon is read and re-enchanted.
            if (livingEntity.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)
                    || livingEntity.getOffhandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)) {
                net.minecraft.world.item.ItemStack weapon =
                        livingEntity.getMainHandItem().is(ItemTags.SHARP_WEAPON_ENCHANTABLE)
                                ? livingEntity.getMainHandItem() : livingEntity.getOffhandItem();
                // Mutable copy of the weapon's current enchantments, used to drop the old Holy
                // Weapon entry before the new level is written.
                net.minecraft.world.item.enchantment.ItemEnchantments.Mutable nousSomme =
                        new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                                EnchantmentHelper.getEnchantmentsForCrafting(weapon));

                // Nothing happens and no cooldown starts while the chosen weapon already has Holy
                // Weapon at HOLY_WEAPON_LEVEL or higher.
                if (weapon.getItem()
                        .getEnchantmentLevel(weapon,
                                TensuraEnchantmentHelper.getEnchantment(livingEntity.level(),
                                        TensuraEnchantments.HOLY_WEAPON)) < HOLY_WEAPON_LEVEL) {
                    // Removing the lower existing level and writing the rest back means the weapon
                    // carries only the level applied by the enchant call below.
                    nousSomme.removeIf(holder -> holder == TensuraEnchantmentHelper.getEnchantment(
                            livingEntity.level(), TensuraEnchantments.HOLY_WEAPON));
                    EnchantmentHelper.setEnchantments(weapon,
                            nousSomme.toImmutable());
                    weapon.enchant(TensuraEnchantmentHelper.getEnchantment(
                            livingEntity.level(), TensuraEnchantments.HOLY_WEAPON), HOLY_WEAPON_LEVEL);
                    // The 40-tick cooldown is set on mode 2 only when the enchantment was actually
                    // applied.
                    instance.setCoolDown(40, mode);
                }
            }
            return;
        }
        super.onPressed(instance, livingEntity, keyNumber, mode);
    }

    /**
     * Used both as the threshold for skipping the press and as the level applied.
     */
    private static final int HOLY_WEAPON_LEVEL = 5;

    /**
     * Skill ids accepted as blessings besides those counting as divine protection.
     */
    private static final java.util.Set<ResourceLocation> ZEHIRETE_LAGUNA_LINE = java.util.Set.of(
            ResourceLocation.fromNamespaceAndPath("trnightmare", "laguna_child"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "phoenix"),
            ResourceLocation.fromNamespaceAndPath("trnightmare", "phoenix_next"));

    /**
     * Builds the creation menu. It first seeds the loadout from existing sub-instances with the
     * same eligibility rule, then lists registered eligible skills not yet unlocked, sorted by
     * path alone. The LinkedHashSet drops duplicate ids and keeps the sorted order; ids sharing a
     * path keep their stream order.
     */
    public static java.util.List<ResourceLocation> buildZehireteMenuSkillIds(
            ServerPlayer player, ManasSkillInstance zehireteInstance) {
        BlessingLoadoutHelper.initializeFromSubInstances(zehireteInstance, skill -> {
            ResourceLocation id = LegacySkillHelper.getSkillId(skill);
            return AstraeaSkill.countsAsDivineProtection(skill)
                    || (id != null && ZEHIRETE_LAGUNA_LINE.contains(id));
        });

        // Copied into a set so each filter lookup checks membership rather than rescanning a list.
        Set<ResourceLocation> unlocked = new java.util.LinkedHashSet<>(
                BlessingLoadoutHelper.getUnlockedBlessingIds(zehireteInstance));

        return ManasSkillRegistryCompat.streamRegistered()
                .filter(s -> {
                    ResourceLocation id = LegacySkillHelper.getSkillId(s);
                    return AstraeaSkill.countsAsDivineProtection(s)
                            || (id != null && ZEHIRETE_LAGUNA_LINE.contains(id));
                })
                .map(LegacySkillHelper::getSkillId)
                .filter(id -> id != null && !unlocked.contains(id))
                .sorted(java.util.Comparator.comparing(ResourceLocation::getPath))
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .toList();
    }

    @Override
    protected java.util.List<ResourceLocation> buildCreationMenuSkillIds(
            ServerPlayer player, ManasSkillInstance instance) {
        return buildZehireteMenuSkillIds(player, instance);
    }

    @Override
    public int getBlessingLoadoutSlots(ManasSkillInstance instance) {
        // Floor of 1 even if the config is zero or negative; evictOldestBlessings uses the same
        // floor, so slot count and queue limit match.
        return Math.max(1, getConfig().maxCreatedBlessings);
    }

    /**
     * Checks eligibility first, then whether the id is already unlocked. It returns true only when
     * both ensurePassiveSubSkill and addBlessing succeed; the && skips addBlessing if the first
     * fails. A null id or an already unlocked blessing ends with the same failure message.
     */
    public boolean tryCreateZehireteBlessingSkill(ServerPlayer player,
                                                  ManasSkillInstance zehireteInstance,
                                                  ManasSkill picked) {
        // Loadout must be initialized before hasUnlockedBlessing and the slot checks read it.
        ensureBlessingLoadoutInitialized(zehireteInstance);
        ResourceLocation pickedId = LegacySkillHelper.getSkillId(picked);
        boolean allowedLagunaLine = pickedId != null
                && ZEHIRETE_LAGUNA_LINE.contains(pickedId);
        if (!AstraeaSkill.countsAsDivineProtection(picked) && !allowedLagunaLine) {
            player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed")
                    .withStyle(ChatFormatting.RED), true);
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            return false;
        }
        if (pickedId != null && !BlessingLoadoutHelper.hasUnlockedBlessing(zehireteInstance, pickedId)) {
            // Decided before adding, so the new blessing is equipped only if a slot was free at
            // that moment.
            boolean equipOnCreate = BlessingLoadoutHelper.hasFreeEquipSlot(
                    zehireteInstance, getBlessingLoadoutSlots(zehireteInstance));
            boolean ok = BlessingLoadoutHelper.ensurePassiveSubSkill(
                            zehireteInstance, player, picked, 0)
                    && BlessingLoadoutHelper.addBlessing(zehireteInstance, pickedId, equipOnCreate);

            if (ok) {
                // Queue tracking may evict the oldest blessing before mastery, the mode 0
                // cooldown, dirty marks on both the instance and the skill storage, and the client
                // sync run.
                trackCreatedBlessingAndEvictOldest(zehireteInstance, pickedId);
                onGiftMenuGainingMastery(zehireteInstance, player);
                zehireteInstance.setCoolDown(getConfig().blessingCreationCooldown, 0);
                zehireteInstance.markDirty();
                SkillAPI.getSkillsFrom(player).markDirty();
                TensuraSkillCompat.sync(player);
                player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(),
                        SoundSource.PLAYERS, 1.0f, 1.0f);
                // With a null player the sound goes to everyone nearby, including the caster,
                // while the notify sound above reaches only the caster.
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        TensuraSoundEvents.BUFF_ACTIVATE.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
                // Created without a free slot: the player is told it exists but is not equipped.
                if (!equipOnCreate) {
                    player.displayClientMessage(Component.translatable(
                                    "trnightmare.skill.blessing_loadout.created_unequipped",
                                    picked.getChatDisplayName(true))
                            .withStyle(ChatFormatting.YELLOW), true);
                }
            } else {
                player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed")
                        .withStyle(ChatFormatting.RED), true);
                player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                        SoundSource.PLAYERS, 1.0f, 1.0f);
            }
            return ok;
        }
        // Reached when the picked skill has no id or is already unlocked.
        player.displayClientMessage(Component.translatable("trnightmare.skill.gift.add_failed")
                .withStyle(ChatFormatting.RED), true);
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST_FAIL.get(),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        return false;
    }

    // Keeps created blessings in creation order and drops the oldest once the configured limit is exceeded
    private void trackCreatedBlessingAndEvictOldest(ManasSkillInstance zehireteInstance,
                                                    ResourceLocation createdId) {
        // Prune drops entries unlocked no longer, and removing createdId first moves a re-created
        // id to the end instead of duplicating it. Eviction never removes createdId. With a limit
        // of 2, [a, b] plus c gives [a, b, c], then a is evicted, leaving [b, c].
        net.minecraft.nbt.ListTag queue = getOrBuildBlessingQueue(zehireteInstance);
        pruneMissingBlessings(zehireteInstance, queue);
        removeFromQueue(queue, createdId);
        queue.add(StringTag.valueOf(createdId.toString()));
        evictOldestBlessings(zehireteInstance, queue, createdId);
        // The write-back is needed at least when the queue was newly built, since that list is not
        // yet in the tag.
        zehireteInstance.getOrCreateTag().put(TAG_CREATED_BLESSINGS_QUEUE, queue);
    }

    private net.minecraft.nbt.ListTag getOrBuildBlessingQueue(ManasSkillInstance zehireteInstance) {
        ensureBlessingLoadoutInitialized(zehireteInstance);
        // A stored list whose elements are not strings comes back from getList as an empty list.
        if (zehireteInstance.getOrCreateTag().contains(TAG_CREATED_BLESSINGS_QUEUE, Tag.TAG_LIST)) {
            return zehireteInstance.getOrCreateTag().getList(TAG_CREATED_BLESSINGS_QUEUE, Tag.TAG_STRING);
        }
        net.minecraft.nbt.ListTag queue = new net.minecraft.nbt.ListTag();
        // First use seeds the queue with the already unlocked eligible blessings in the helper's
        // order, skipping ids not in the registry.
        for (ResourceLocation id : BlessingLoadoutHelper.getUnlockedBlessingIds(zehireteInstance)) {
            ManasSkill skill = SkillAPI.getSkillRegistry().get(id);
            if (skill != null && isZehireteBlessingSkill(skill)) {
                queue.add(StringTag.valueOf(id.toString()));
            }
        }
        return queue;
    }

    private void evictOldestBlessings(ManasSkillInstance zehireteInstance,
                                      net.minecraft.nbt.ListTag queue,
                                      ResourceLocation keepId) {
        // Ends at the limit or when nothing is evictable, for example when only keepId is left.
        int maxBlessings = Math.max(1, getConfig().maxCreatedBlessings);
        while (queue.size() > maxBlessings) {
            ResourceLocation oldest = pollOldestEvictable(queue, keepId);
            if (oldest == null) {
                break;
            }
            // Prune afterwards drops any further entries that are no longer unlocked.
            BlessingLoadoutHelper.removeBlessing(zehireteInstance, oldest);
            pruneMissingBlessings(zehireteInstance, queue);
        }
    }

    private ResourceLocation pollOldestEvictable(net.minecraft.nbt.ListTag queue,
                                                 ResourceLocation keepId) {
        // Scans from the oldest end. Unparsable entries are removed in place and i is decremented
        // so the next entry is not skipped; keepId is passed over but kept.
        for (int i = 0; i < queue.size(); i++) {
            ResourceLocation id = ResourceLocation.tryParse(queue.getString(i));
            if (id == null) {
                queue.remove(i);
                i--;
                continue;
            }
            if (id.equals(keepId)) {
                continue;
            }
            queue.remove(i);
            return id;
        }
        return null;
    }

    private void pruneMissingBlessings(ManasSkillInstance zehireteInstance,
                                       net.minecraft.nbt.ListTag queue) {
        // Walks backwards so each removal leaves the indices still to be visited unchanged.
        for (int i = queue.size() - 1; i >= 0; i--) {
            ResourceLocation id = ResourceLocation.tryParse(queue.getString(i));
            if (id == null || !BlessingLoadoutHelper.hasUnlockedBlessing(zehireteInstance, id)) {
                queue.remove(i);
            }
        }
    }

    private void removeFromQueue(net.minecraft.nbt.ListTag queue, ResourceLocation idToRemove) {
        for (int i = queue.size() - 1; i >= 0; i--) {
            ResourceLocation id = ResourceLocation.tryParse(queue.getString(i));
            // An unparsable entry yields null, which never equals idToRemove, so it stays for
            // pruneMissingBlessings to remove.
            if (idToRemove.equals(id)) {
                queue.remove(i);
            }
        }
    }

    private boolean isZehireteBlessingSkill(ManasSkill skill) {
        ResourceLocation id = skill.getRegistryName();
        // The disabled check comes first, so a disabled id is excluded even when it counts as
        // divine protection.
        if (isTemporarilyDisabledBlessingId(id)) {
            return false;
        }
        if (AstraeaSkill.countsAsDivineProtection(skill)) {
            return true;
        }
        // A skill with no registry name is never accepted by this branch.
        return id != null && ZEHIRETE_LAGUNA_LINE.contains(id);
    }

    @Override
    protected boolean isManagedCreatedSkill(ManasSkill skill) {
        // AstraeaSkill's handling of created skills applies the same rule as the blessing queue.
        return isZehireteBlessingSkill(skill);
    }

    private NightmareUltSkillConfig.Zehirete getConfig() {
        // Looked up on each call, so the limits and cooldowns follow the currently loaded config.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Zehirete;
    }
}
