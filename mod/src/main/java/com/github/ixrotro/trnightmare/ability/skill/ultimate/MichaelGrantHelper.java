/*
 * Lists and performs Michael's grants from an owner player to a subordinate target in three modes:
 * Ultimate Enchantment, Alternative and Ultimate Dominion. A menu revalidates the target with
 * grantMenuStillValid, shows choices from listGrantableSkills or listUltimateDominionSkills, then
 * calls executeGrant or executeUltimateDominion. Alternative grants are tracked in a bitmask
 * stored on the owner's Michael instance, which listing, both grant paths and revoke all read or
 * write. Config is fetched on every call through cfg, so edits apply on the next use.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.skill.extra.FoodChainHelper;
import com.github.ixrotro.trnightmare.compat.OwnershipCompatHelper;
import com.github.ixrotro.trnightmare.compat.tensura.LegacySkillHelper;
import com.github.ixrotro.trnightmare.config.NightmareMechanicConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.event.TensuraEventCompat;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.shadowako.nightmareutils.service.SentientSkillService;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Michael sub-mode resolution and grant execution (Ultimate Enchantment, Dominion, Alternative).
 */
public final class MichaelGrantHelper {

    /**
     * Default-built Michael section, returned whenever the registry has no config or no Michael
     * section, so callers of cfg never get null.
     */
    private static final NightmareUltSkillConfig.Michael FALLBACK = new NightmareUltSkillConfig.Michael();

    private static NightmareUltSkillConfig.Michael cfg() {
        NightmareUltSkillConfig root = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
        return (root == null || root.Michael == null) ? FALLBACK : root.Michael;
    }

    /**
     * NBT int key on the owner's Michael instance tag; bit i is set while Alternative variant i is
     * held by some subordinate.
     */
    private static final String TAG_ALT_VARIANTS = "michael_alt_variants";
    // Bit 0 = full skill, bits 1-7 = proxy modes 0-6.
    private static final int ALT_VARIANT_COUNT = 8;

    /**
     * Mode indices compared against the caller's mode number; the Dominion index is the one
     * defined on MichaelSkill.
     */
    public static final int MODE_ULTIMATE_ENCHANTMENT = 5;
    public static final int MODE_ALTERNATIVE = 4;

    private MichaelGrantHelper() {
    }

    public static boolean isUltimateEnchantmentMode(int mode) {
        return mode == MODE_ULTIMATE_ENCHANTMENT;
    }

    public static boolean isUltimateDominionMode(int mode) {
        return mode == MichaelSkill.MODE_ULTIMATE_DOMINION;
    }

    public static boolean isAlternativeMode(int mode) {
        return mode == MODE_ALTERNATIVE;
    }

    public static boolean isMichaelGrantMode(int mode) {
        return isUltimateEnchantmentMode(mode) || isUltimateDominionMode(mode) || isAlternativeMode(mode);
    }

    /**
     * True only if the mode is one of the three grant modes, the target UUID still resolves and
     * the target is still the owner's subordinate; the owner-equals-target check is left to the
     * executors.
     */
    public static boolean grantMenuStillValid(ServerPlayer owner, UUID targetUuid, int mode) {
        if (!isMichaelGrantMode(mode) || owner == null || targetUuid == null) {
            return false;
        }
        LivingEntity target = FoodChainHelper.resolveFoodChainTarget(owner, targetUuid);
        return target != null && OwnershipCompatHelper.isSubordinate(owner, target);
    }

    /**
     * Enchantment and Alternative are dispatched here; Dominion and any other mode fall through to
     * false with no message, since executeUltimateDominion is Dominion's separate entry point.
     */
    public static boolean executeGrant(ServerPlayer owner, UUID targetUuid, ResourceLocation skillId, int mode) {
        LivingEntity target = FoodChainHelper.resolveFoodChainTarget(owner, targetUuid);
        if (target == null) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.no_target").withStyle(ChatFormatting.RED), false);
            return false;
        }
        if (isUltimateEnchantmentMode(mode)) {
            return executeUltimateEnchantment(owner, target, skillId, mode);
        }
        if (isAlternativeMode(mode)) {
            return executeAlternativeGrant(owner, target, skillId, mode);
        }
        return false;
    }

    /**
     * Candidates are the owner's permanent ultimates: not temporary, mastery at least 0 and remove
     * time exactly -1, not blacklisted, and not already present on the target.
     */
    public static List<ResourceLocation> listUltimateEnchantmentSkills(ServerPlayer owner, LivingEntity target) {
        List<ResourceLocation> out = new ArrayList<>();
        // Blacklist entries are matched against the full namespace:path string, copied into a set
        // for constant-time lookups.
        Set<String> blacklist = new HashSet<>(cfg().ultimateEnchantmentBlacklist);
        for (ManasSkillInstance inst : SkillAPI.getSkillsFrom(owner).getLearnedSkills()) {
            if (inst.isTemporarySkill() || inst.getMastery() < 0.0 || inst.getRemoveTime() != -1) {
                continue;
            }
            if (!(inst.getSkill() instanceof Skill skill) || skill.getType() != Skill.SkillType.ULTIMATE) {
                continue;
            }
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
            if (id == null || blacklist.contains(id.toString())) {
                continue;
            }
            // Any existing instance on the target, temporary or not, excludes the skill so the
            // target never gets a duplicate.
            if (SkillAPI.getSkillsFrom(target).getSkill(skill).isPresent()) {
                continue;
            }
            out.add(id);
        }
        // Sorting uses only the path, so namespaces are ignored; equal paths keep their iteration
        // order because List.sort is stable.
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Returns one id trnightmare:alternative_mode/i per free variant; empty on null input, when
     * the target is not another subordinate, or when it already holds Alternative.
     */
    public static List<ResourceLocation> listAlternativeVariantChoices(ServerPlayer owner, LivingEntity target,
                                                                         ManasSkillInstance michael) {
        if (owner == null || target == null || michael == null) {
            return List.of();
        }
        if (!OwnershipCompatHelper.isSubordinate(owner, target) || owner.getUUID().equals(target.getUUID())) {
            return List.of();
        }
        if (SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.ALTERNATIVE.get()).isPresent()) {
            return List.of();
        }
        // A missing key reads as 0, so every variant starts free; with used = 0b101 and a limit of
        // 4, the loop offers variants 1 and 3.
        int used = michael.getOrCreateTag().getInt(TAG_ALT_VARIANTS);
        // Capping at 8 keeps every shift inside bits 0 to 7; a limit of 0 or less yields an empty
        // list.
        int limit = Math.min(cfg().alternativeGrantLimit, ALT_VARIANT_COUNT);
        List<ResourceLocation> out = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            if ((used & (1 << i)) == 0) {
                out.add(ResourceLocation.fromNamespaceAndPath("trnightmare", "alternative_mode/" + i));
            }
        }
        return out;
    }

    /**
     * Checks run from mode, relationship, skill type and blacklist to availability and magicule;
     * the magicule is checked first but drained only after learnSkill succeeds, so a failed learn
     * costs nothing.
     */
    public static boolean executeUltimateEnchantment(ServerPlayer owner, LivingEntity target, ResourceLocation skillId, int mode) {
        if (!isUltimateEnchantmentMode(mode)) {
            return false;
        }
        if (!OwnershipCompatHelper.isSubordinate(owner, target) || owner.getUUID().equals(target.getUUID())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.not_subordinate").withStyle(ChatFormatting.RED), false);
            return false;
        }
        ManasSkill skill = SkillAPI.getSkillRegistry().get(skillId);
        if (!(skill instanceof Skill tensuraSkill) || tensuraSkill.getType() != Skill.SkillType.ULTIMATE) {
            return false;
        }
        if (cfg().ultimateEnchantmentBlacklist.contains(skillId.toString())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.blacklisted").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // Re-running the listing accepts only ids the menu could have offered, which rejects
        // skills the owner lost, holds temporarily, or the target already has.
        if (listUltimateEnchantmentSkills(owner, target).stream().noneMatch(skillId::equals)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.no_skill_available").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // The price equals the skill's default acquiring magicule cost; the balance check is
        // skipped for creative owners.
        double cost = tensuraSkill.getDefaultAcquiringMagiculeCost();
        if (!owner.isCreative() && TensuraStorages.getExistenceFrom(owner).getMagicule() < cost) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.no_magicule").withStyle(ChatFormatting.RED), false);
            return false;
        }

        ManasSkillInstance granted = skill.createDefaultInstance();
        granted.setMastery(0.0);
        // This remove time of -2 differs from the -1 the listing requires, so the granted copy
        // never qualifies as a source if its holder later uses this mode.
        granted.setRemoveTime(-2);
        granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (!SkillHelper.learnSkill(target, granted, -2)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.no_skill_available").withStyle(ChatFormatting.RED), false);
            return false;
        }
        EnergyHelper.drainEnergy(owner, null, cost, false, EnergyHelper.DrainType.MAGICULE, EnergyHelper.GainType.NONE);
        // Non-player targets also receive Sentient so they can hold and use the granted skill.
        if (!(target instanceof Player)) {
            grantSentient(target);
        }
        // Cooldown and mastery go on the owner's Michael instance under the enchantment mode; if
        // the owner lacks Michael, the grant still stands with no cooldown.
        SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.MICHAEL.get()).ifPresent(instance -> {
            instance.setCoolDown(cfg().ultimateEnchantmentCooldownSeconds, mode);
            instance.addMasteryPoint(owner);
            instance.markDirty();
        });
        owner.sendSystemMessage(Component.translatable(
                "trnightmare.skill.michael.temp_ult_granted", tensuraSkill.getName()
        ).withStyle(ChatFormatting.GOLD));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Single listing entry for the menu; Dominion and unknown modes get an empty list here.
     */
    public static List<ResourceLocation> listGrantableSkills(ServerPlayer owner, LivingEntity target, int mode) {
        if (isUltimateEnchantmentMode(mode)) {
            return listUltimateEnchantmentSkills(owner, target);
        }
        if (isAlternativeMode(mode)) {
            return SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.MICHAEL.get())
                    .map(michael -> listAlternativeVariantChoices(owner, target, michael))
                    .orElse(List.of());
        }
        return List.of();
    }

    /**
     * A null choiceId takes the lowest free variant, otherwise the variant is parsed from the id;
     * the mask bit is set only after the target learns the skill.
     */
    public static boolean executeAlternativeGrant(ServerPlayer owner, LivingEntity target, ResourceLocation choiceId,
                                                   int mode) {
        if (!isAlternativeMode(mode)) {
            return false;
        }
        if (!OwnershipCompatHelper.isSubordinate(owner, target) || owner.getUUID().equals(target.getUUID())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.not_subordinate").withStyle(ChatFormatting.RED), false);
            return false;
        }
        Optional<ManasSkillInstance> michaelOpt = SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.MICHAEL.get());
        if (michaelOpt.isEmpty()) {
            return false;
        }
        ManasSkillInstance michael = michaelOpt.get();
        int variant = (choiceId == null) ? resolveNextVariant(michael) : parseAlternativeVariant(choiceId);
        // Parsing accepts 0 to 7, and this also applies the config limit, so with a limit of 3 the
        // id alternative_mode/5 gets the exhausted message.
        if (variant < 0 || variant >= Math.min(cfg().alternativeGrantLimit, ALT_VARIANT_COUNT)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_exhausted").withStyle(ChatFormatting.RED), false);
            return false;
        }
        if (SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.ALTERNATIVE.get()).isPresent()) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_taken").withStyle(ChatFormatting.RED), false);
            return false;
        }
        int used = michael.getOrCreateTag().getInt(TAG_ALT_VARIANTS);
        // A set bit means another subordinate already holds this variant, so it cannot be handed
        // out twice.
        if ((used & (1 << variant)) != 0) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_taken").withStyle(ChatFormatting.RED), false);
            return false;
        }

        ManasSkill alternative = UltimateSkills.ALTERNATIVE.get();
        ManasSkillInstance granted = alternative.createDefaultInstance();
        granted.setMastery(0.0);
        granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        // Variant 0 is the full skill with no proxy tag; variant k above 0 stores proxy mode k-1,
        // so variant 3 stores 2, a mapping revokeAlternativeVariant reverses.
        if (variant > 0) {
            granted.getOrCreateTag().putInt("alternative_proxy_mode", variant - 1);
        }
        if (!SkillHelper.learnSkill(target, granted, -1)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_failed").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // Marking the variant only after a successful learn means a failed grant never uses up a
        // variant.
        used |= (1 << variant);
        michael.getOrCreateTag().putInt(TAG_ALT_VARIANTS, used);
        michael.markDirty();
        if (!(target instanceof Player)) {
            grantSentient(target);
        }
        // The message names the whole skill for variant 0, or the proxy mode's translated name for
        // the others.
        owner.sendSystemMessage(Component.translatable(
                variant == 0 ? "trnightmare.skill.michael.alternative_granted_full"
                        : "trnightmare.skill.michael.alternative_granted_mode",
                variant == 0 ? alternative.getName()
                        : Component.translatable("trnightmare.skill.mode.alternative." + (variant - 1))
        ).withStyle(ChatFormatting.GOLD));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Always takes the lowest free variant, does no mode check and refuses on the client side;
     * apart from that it follows the same steps as executeAlternativeGrant.
     */
    public static boolean grantAlternativeVariant(ServerPlayer owner, LivingEntity target, ManasSkillInstance michael) {
        if (michael == null) {
            return false;
        }
        if (owner == null || target == null || owner.level().isClientSide()) {
            return false;
        }
        if (!OwnershipCompatHelper.isSubordinate(owner, target) || owner.getUUID().equals(target.getUUID())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.not_subordinate").withStyle(ChatFormatting.RED), false);
            return false;
        }
        if (SkillAPI.getSkillsFrom(target).getSkill(UltimateSkills.ALTERNATIVE.get()).isPresent()) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_taken").withStyle(ChatFormatting.RED), false);
            return false;
        }
        int variant = resolveNextVariant(michael);
        if (variant < 0) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_exhausted").withStyle(ChatFormatting.RED), false);
            return false;
        }
        ManasSkill alternative = UltimateSkills.ALTERNATIVE.get();
        ManasSkillInstance granted = alternative.createDefaultInstance();
        granted.setMastery(0.0);
        granted.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        if (variant > 0) {
            granted.getOrCreateTag().putInt("alternative_proxy_mode", variant - 1);
        }
        if (!SkillHelper.learnSkill(target, granted, -1)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_failed").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // The mask is read again just before writing, so the newly set bit is merged with whatever
        // the tag holds at that moment.
        int used = michael.getOrCreateTag().getInt(TAG_ALT_VARIANTS);
        used |= (1 << variant);
        michael.getOrCreateTag().putInt(TAG_ALT_VARIANTS, used);
        michael.markDirty();
        if (!(target instanceof Player)) {
            grantSentient(target);
        }
        owner.sendSystemMessage(Component.translatable(
                variant == 0 ? "trnightmare.skill.michael.alternative_granted_full"
                        : "trnightmare.skill.michael.alternative_granted_mode",
                variant == 0 ? alternative.getName()
                        : Component.translatable("trnightmare.skill.mode.alternative." + (variant - 1))
        ).withStyle(ChatFormatting.GOLD));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Returns the lowest clear bit below the capped limit, or -1 if none: used = 0b011 with limit
     * 8 gives 2, and all eight bits set gives -1.
     */
    private static int resolveNextVariant(ManasSkillInstance michael) {
        if (michael == null) {
            return -1;
        }
        int used = michael.getOrCreateTag().getInt(TAG_ALT_VARIANTS);
        for (int i = 0; i < Math.min(cfg().alternativeGrantLimit, ALT_VARIANT_COUNT); i++) {
            if ((used & (1 << i)) == 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only the path is checked, so any namespace is accepted; a missing prefix, a non-numeric
     * suffix such as alternative_mode/x, or a number outside 0 to 7 yields -1.
     */
    private static int parseAlternativeVariant(ResourceLocation choiceId) {
        if (choiceId == null || !choiceId.getPath().startsWith("alternative_mode/")) {
            return -1;
        }
        String raw = choiceId.getPath().substring("alternative_mode/".length());
        try {
            int variant = Integer.parseInt(raw);
            return (variant >= 0 && variant < ALT_VARIANT_COUNT) ? variant : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * Works out which variant the target holds from its Alternative instance, clears that bit on
     * the owner's mask and removes the skill from the target.
     */
    public static boolean revokeAlternativeVariant(ServerPlayer owner, LivingEntity target, ManasSkillInstance michael) {
        if (michael == null) {
            return false;
        }
        if (owner == null || target == null || owner.level().isClientSide()) {
            return false;
        }
        if (!OwnershipCompatHelper.isSubordinate(owner, target) || owner.getUUID().equals(target.getUUID())) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.not_subordinate").withStyle(ChatFormatting.RED), false);
            return false;
        }
        SkillStorage targetSkills = SkillAPI.getSkillsFrom(target);
        Optional<ManasSkillInstance> existing = targetSkills.getSkill(UltimateSkills.ALTERNATIVE.get());
        if (existing.isEmpty()) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.alternative_missing").withStyle(ChatFormatting.RED), false);
            return false;
        }
        // With no proxy tag the target holds the full skill, which is variant 0.
        int variant = 0;
        CompoundTag tag = existing.get().getOrCreateTag();
        if (tag.contains("alternative_proxy_mode")) {
            // Clamping keeps the result in 1 to 7 so the shift stays inside the mask; proxy mode 2
            // maps back to variant 3.
            variant = Math.clamp(tag.getInt("alternative_proxy_mode"), 0, 6) + 1;
        }
        int used = michael.getOrCreateTag().getInt(TAG_ALT_VARIANTS);
        // Clearing the bit makes the variant offered again, so used = 0b1001 with variant 3
        // becomes 0b0001.
        used &= ~(1 << variant);
        michael.getOrCreateTag().putInt(TAG_ALT_VARIANTS, used);
        michael.markDirty();
        targetSkills.forgetSkill(existing.get());
        targetSkills.markDirty();
        owner.sendSystemMessage(Component.translatable("trnightmare.skill.michael.alternative_revoked").withStyle(ChatFormatting.GOLD));
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Candidates are the target's virtue skills that are not temporary, have mastery of at least
     * 0, are absent from the owner and are not in the global blacklist; unlike Enchantment, remove
     * time is not filtered.
     */
    public static List<ResourceLocation> listUltimateDominionSkills(ServerPlayer owner, LivingEntity target) {
        List<ResourceLocation> out = new ArrayList<>();
        SkillStorage userStorage = SkillAPI.getSkillsFrom(owner);
        Set<String> globalBlacklist = new HashSet<>();
        // The global list comes from the mechanic config; a null list or null entries are skipped,
        // not rejected.
        List<? extends String> bl = NightmareMechanicConfig.INSTANCE.BlacklistedSkills.get();
        if (bl != null) {
            for (String s : bl) {
                if (s != null) globalBlacklist.add(s);
            }
        }

        for (ManasSkillInstance targetInst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (targetInst.getSkill() instanceof Skill skill) {
                ResourceLocation id = SkillAPI.getSkillRegistry().getId(skill);
                if (id == null || globalBlacklist.contains(id.toString())) continue;

                if (MichaelDominionHelper.isVirtueSkill(skill)) {
                    if (!targetInst.isTemporarySkill() && !(targetInst.getMastery() < 0.0)) {
                        if (userStorage.getSkill(skill).isEmpty()) {
                            // The owner only gets a skill that TensuraEventCompat does not veto as
                            // a plunder from this target.
                            if (!TensuraEventCompat.isSkillPlunderVetoed(target, owner, true, skill)) {
                                out.add(id);
                            }
                        }
                    }
                }
            }
        }
        out.sort(Comparator.comparing(ResourceLocation::getPath));
        return out;
    }

    /**
     * Copies every listed virtue skill to the owner, then marks the target's virtue skills, the
     * copies and Michael with EgoKilled and removes their egos; returns true even when nothing was
     * copied.
     */
    public static boolean executeUltimateDominion(ServerPlayer owner, UUID targetUuid) {
        LivingEntity target = FoodChainHelper.resolveFoodChainTarget(owner, targetUuid);
        if (target == null || !OwnershipCompatHelper.isSubordinate(owner, target)) {
            owner.displayClientMessage(Component.translatable("trnightmare.skill.michael.not_subordinate").withStyle(ChatFormatting.RED), false);
            return false;
        }

        ManasSkillInstance michael = SkillAPI.getSkillsFrom(owner).getSkill(UltimateSkills.MICHAEL.get()).orElse(null);
        if (michael == null) return false;

        // The list is taken before any skill changes hands, so later steps cannot alter what is
        // copied.
        List<ResourceLocation> toProcess = listUltimateDominionSkills(owner, target);
        List<ManasSkill> copiedSkills = new ArrayList<>();

        for (ResourceLocation skillId : toProcess) {
            ManasSkill manasSkill = SkillAPI.getSkillRegistry().get(skillId);
            if (manasSkill instanceof Skill learnedSkill) {
                // Copies get Michael's own remove time; only copies that learn successfully are
                // tracked for marking.
                if (LegacySkillHelper.learnSkill(owner, learnedSkill, michael.getRemoveTime())) {
                    copiedSkills.add(manasSkill);
                }
            }
        }

        // Every virtue skill on the target except Michael is marked and loses its ego, whether or
        // not it was copied.
        for (ManasSkillInstance targetInst : SkillAPI.getSkillsFrom(target).getLearnedSkills()) {
            if (targetInst.getSkill() instanceof Skill skill) {
                if (MichaelDominionHelper.isVirtueSkill(skill) && targetInst.getSkill() != UltimateSkills.MICHAEL.get()) {
                    targetInst.getOrCreateTag().putBoolean("EgoKilled", true);
                    targetInst.markDirty();
                    EgoAPI.getFrom(target).getEgo(targetInst).ifPresent(ego -> EgoAPI.getFrom(target).removeEgo(ego));
                }
            }
        }

        for (ManasSkill copied : copiedSkills) {
            SkillAPI.getSkillsFrom(owner).getSkill(copied).ifPresent(ownerInst -> {
                ownerInst.getOrCreateTag().putBoolean("EgoKilled", true);
                ownerInst.markDirty();
                EgoAPI.getFrom(owner).getEgo(ownerInst).ifPresent(ego -> EgoAPI.getFrom(owner).removeEgo(ego));
            });
        }

        // Michael is marked too, then gains mastery and takes the Dominion cooldown.
        michael.getOrCreateTag().putBoolean("EgoKilled", true);
        michael.addMasteryPoint(owner);
        michael.setCoolDown(cfg().ultimateDominionCooldownSeconds, MichaelSkill.MODE_ULTIMATE_DOMINION);
        michael.markDirty();

        // Closes whatever container the owner has open once the transfer is done.
        owner.closeContainer();
        // Message and sound appear only if something was copied; an empty copy still returns true
        // silently.
        if (!copiedSkills.isEmpty()) {
            owner.sendSystemMessage(Component.translatable("trnightmare.skill.michael.dominion.all_copied",
                    copiedSkills.size()).withStyle(ChatFormatting.GOLD));
            owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(),
                    TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        }
        return true;
    }

    /**
     * Does nothing if Sentient is not registered or the target already has it; a failed learn is
     * ignored.
     */
    private static void grantSentient(LivingEntity target) {
        ManasSkill sentient = SkillAPI.getSkillRegistry().get(SentientSkillService.SENTIENT_ID);
        if (sentient == null || SkillAPI.getSkillsFrom(target).getSkill(sentient).isPresent()) {
            return;
        }
        SkillHelper.learnSkill(target, sentient.createDefaultInstance(), -1);
        SkillAPI.getSkillsFrom(target).markDirty();
    }
}
