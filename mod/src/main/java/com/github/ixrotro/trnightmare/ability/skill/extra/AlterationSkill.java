/*
 * Turns mastered source skills into a stronger target skill, paid for with permanent base max
 * magicule. Pressing the skill opens a menu of targets from buildAlterableSkillList, either for
 * the user or, with shift held, for an entity the user permanently owns. The public creation
 * methods tryCreateAlteredSkill and tryCreateAlteredSkillOn take the chosen target. Both gate on
 * canAlterSkill, learn the target, deduct the cost from RAPHAEL_COSTS, forget the recipe's source
 * skills and sync storage. getAlterationRequirementLines renders the same recipes as green or red
 * checklist lines, and NODENS and CTHUGHA add rules tied to the caster's Lucifer sub-slots,
 * gamerules and god-class ownership.
 */
package com.github.ixrotro.trnightmare.ability.skill.extra;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.LuciferNodensCopyHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelProgress;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.RaphaelSkill;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.ShubNiggurathHelper;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareExtraSkillConfig;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.dragon.TrulyGodClassOwnership;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.feature.ego.api.EgoInstance;
import com.github.ixrotro.trnightmare.menu.RaphaelAlterationMenu;
import com.github.ixrotro.trnightmare.registry.BattlewillArts;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;
import com.github.ixrotro.trnightmare.world.TRNightmareGamerules;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.manascore.storage.api.StorageHolder;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.ISubAbilityModeHolder;
import io.github.manasmods.tensura.registry.skill.UniqueSkills;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * An EXTRA skill whose recipe logic sits in static methods, so the menu and other classes can call
 * it without an instance. Only the acquisition checks, onPressed and getMaxMastery belong to the
 * instance.
 */
public class AlterationSkill extends Skill {
    /**
     * Minimum number of ULTIMATE-type skills in the caster's Lucifer sub-slots, as counted by
     * countLuciferUltimateSubmodes, before NODENS is listed or allowed. With seven such slots the
     * NODENS option stays hidden and canAlterSkill returns false.
     */
    private static final int LUCIFER_NODENS_REQUIRED_ULTIMATE_SUBMODES = 8;

    public AlterationSkill() {
        super(SkillType.EXTRA);
    }

    /**
     * Gates acquisition on the Alteration config's allowedUserIds, whose entries are parsed as
     * skill ids. A null or empty list lets anyone qualify. Otherwise the player must hold a
     * non-temporary instance of at least one listed skill. Entries that fail to parse or are not
     * registered are skipped, so a list made only of such entries blocks everyone.
     */
    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        NightmareExtraSkillConfig.Alteration cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Alteration;
        if (cfg.allowedUserIds != null && !cfg.allowedUserIds.isEmpty()) {
            for (String sid : cfg.allowedUserIds) {
                ResourceLocation rid = ResourceLocation.tryParse(sid);
                if (rid == null) continue;
                ManasSkill ms = SkillAPI.getSkillRegistry().get(rid);
                // Optional.map yields false when the skill is absent, so a missing skill and a
                // temporary copy are rejected alike.
                if (ms != null && SkillAPI.getSkillsFrom(entity).getSkill(ms).map(inst -> !inst.isTemporarySkill()).orElse(false)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the same rule as checkAcquiringRequirement, but to any LivingEntity. The two bodies
     * must change together to keep acquiring and learning consistent.
     */
    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        NightmareExtraSkillConfig.Alteration cfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Alteration;
        if (cfg.allowedUserIds != null && !cfg.allowedUserIds.isEmpty()) {
            for (String sid : cfg.allowedUserIds) {
                ResourceLocation rid = ResourceLocation.tryParse(sid);
                if (rid == null) continue;
                ManasSkill ms = SkillAPI.getSkillRegistry().get(rid);
                if (ms != null && SkillAPI.getSkillsFrom(entity).getSkill(ms).map(inst -> !inst.isTemporarySkill()).orElse(false)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Shortcut to the Raphael section of the ultimate-skill config. This class reads only
     * socialGainAlteration from it.
     */
    static NightmareUltSkillConfig.Raphael cfg() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).Raphael;
    }

    /**
     * Self-alteration, where the user is both caster and skill owner. After canAlterSkill passes,
     * the new instance is tagged NoMagiculeCost before it is learned. Everything after learnSkill
     * runs only when learning succeeds, so a refused learn leaves magicule and source skills
     * untouched. This path moves no ego and has no CTHUGHA special case, so CTHUGHA here only
     * faces the cost-entry and magicule checks (2,250,000 + 1,000,000 = 3,250,000).
     */
    public static boolean tryCreateAlteredSkill(ServerPlayer player, ManasSkillInstance raphaelInst, ManasSkill alteredSkill) {
        if (!canAlterSkill(player, raphaelInst, alteredSkill)) return false;
        ManasSkillInstance newInst = alteredSkill.createDefaultInstance();
        newInst.getOrCreateTag().putBoolean("NoMagiculeCost", true);
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // The side effects below all depend on this result, so they never run for a target that
        // storage would not accept.
        if (storage.learnSkill(newInst)) {
            ResourceLocation id = SkillAPI.getSkillRegistry().getId(alteredSkill);
            // NODENS ownership is claimed only after the skill is actually learned, so a failed
            // learn on this path records no owner.
            if (id != null && id.equals(UltimateSkills.NODENS.getId())) {
                TrulyGodClassOwnership.get(player.getServer())
                        .claimOwner(player.serverLevel(), player.getUUID(), player.isCreative(), UltimateSkills.NODENS.getId());
            }
            // canAlterSkill already required cost plus reserve. For SUSANOO that is 1,800,000, so
            // at least 1,000,000 remains after the 800,000 deduction.
            applyAlterationCost(player, raphaelInst, id);
            // Ingredients are forgotten only once the target is learned, so a failed learn never
            // costs the sources.
            consumeAlterationIngredients(player, raphaelInst, storage, id);
            NightmareUltSkillConfig.Raphael cfg = cfg();
            // On this path the player is also the caster, so the social points land on the same
            // player who gained the skill.
            RaphaelProgress.addSocialPoints(player, cfg.socialGainAlteration);

            ((StorageHolder) player).manasCore$sync(player);
            // Sync runs last so it follows the learn, the cost deduction and the forgotten
            // sources.
            return true;
        }
        return false;
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Acts only on the server for a ServerPlayer. keyNumber and mode do not affect what
        // happens.
        if (!(entity instanceof ServerPlayer spAlter)) return;
        // Without shift the user alters their own skills. With shift the user reaches for an owned
        // entity instead.
        if (!entity.isShiftKeyDown()) {
            // Open alteration menu for self
            openAlterationMenu(spAlter, instance);
        } else {
            // Shift: target an entity owned by the user and open its alteration menu
            LivingEntity target = ObjectSelectionHelper.getTargetingEntity(entity, 5.0, false, true);
            // Targeting reaches 5.0 blocks, and a miss does nothing.
            if (target == null) return;
            // Entities with no permanent owner stop here, before the UUID comparison. The next
            // line then requires that permanent owner to be this user.
            if (TensuraStorages.getExistenceFrom(target).getPermanentOwner() == null) return;
            if (!entity.getUUID().equals(TensuraStorages.getExistenceFrom(target).getPermanentOwner())) return;
            openAlterationMenuFor(spAlter, target, instance);
        }
    }

    /**
     * Self case: the pressing player is both the menu viewer and the skill owner.
     */
    private void openAlterationMenu(ServerPlayer player, ManasSkillInstance instance) {
        openAlterationMenuFor(player, player, instance);
    }

    /**
     * Opens the alteration menu for menuPlayer, listing targets computed for skillOwner with
     * menuPlayer as caster. It returns silently when the instance's skill is not an
     * AlterationSkill. The value 5 passed to the menu and written to the buffer is the same number
     * isLuciferAlterationContext requires as the mode of a Raphael sub-slot.
     */
    public static void openAlterationMenuFor(ServerPlayer menuPlayer, LivingEntity skillOwner, ManasSkillInstance raphaelInstance) {
        // Guards against being handed another skill's instance, because the menu and the id
        // written below are built from this instance's skill.
        if (!(raphaelInstance.getSkill() instanceof AlterationSkill)) return;
        // The list is computed once on the server, and the same object goes into both the
        // server-side menu and the client buffer, so both sides see the same ids.
        List<ResourceLocation> list = buildAlterableSkillList(skillOwner, raphaelInstance, menuPlayer);
        ResourceLocation sid = SkillAPI.getSkillRegistry().getId(raphaelInstance.getSkill());
        // The speaker name from RaphaelSkill becomes the argument of the translated title.
        net.minecraft.network.chat.MutableComponent egoMenu = net.minecraft.network.chat.Component.literal(RaphaelSkill.resolveRaphaelSpeakerName(menuPlayer));
        menuPlayer.openMenu(new net.minecraft.world.SimpleMenuProvider((syncId, inv, player) ->
            new RaphaelAlterationMenu(syncId, raphaelInstance.getSkill(), 5, skillOwner.getUUID(), list),
            net.minecraft.network.chat.Component.translatable("trnightmare.raphael.alteration.title", egoMenu)
        ), extra -> {
            // Fields go out as skill id, mode 5, owner UUID, then the id list. Any reader of this
            // buffer must take them in exactly this order and with these types.
            extra.writeResourceLocation(sid);
            extra.writeInt(5);
            extra.writeUUID(skillOwner.getUUID());
            extra.writeCollection(list, (buf, id) -> buf.writeResourceLocation(id));
        });
        // playNotifySound sends the sound only to the menu player, at volume 0.75 and pitch 1.0.
        menuPlayer.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1.0f);
    }

    /**
     * Self form: the same player supplies both the Lucifer context and the ingredients.
     */
    public static boolean canAlterSkill(ServerPlayer player, ManasSkillInstance raphaelInst, ManasSkill alteredSkill) {
        return canAlterSkill(player, player, raphaelInst, alteredSkill);
    }

    /**
     * Checks in order: the target has a registered id, it passes the config allowedSkillIds when
     * that list is non-empty, it has a RAPHAEL_COSTS entry, it is not already held, its recipe
     * ingredients are present, and base max magicule covers cost plus reserve. Ingredients must be
     * mastered and carry neither the trnightmare_directive_ego nor the AkashicStarOrderImprint
     * tag. raphaelCaster is read only in the NODENS branch.
     */
    public static boolean canAlterSkill(ServerPlayer raphaelCaster, ServerPlayer player, ManasSkillInstance raphaelInst, ManasSkill alteredSkill) {
        ResourceLocation alteredId = SkillAPI.getSkillRegistry().getId(alteredSkill);
        if (alteredId == null) return false;
        NightmareExtraSkillConfig.Alteration extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Alteration;
        // A non-empty allow list narrows the targets, but a listed id still needs a RAPHAEL_COSTS
        // entry below. Ids are compared as full namespace:path strings.
        if (extraCfg.allowedSkillIds != null && !extraCfg.allowedSkillIds.isEmpty()
                && !extraCfg.allowedSkillIds.contains(alteredId.toString())) return false;
        AlterationCost cost = RAPHAEL_COSTS.get(alteredId);
        if (cost == null) return false;
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        // Holding the target in any form, temporary included, blocks the alteration.
        if (storage.getSkill(alteredSkill).isPresent()) return false;


        // Exactly one branch of this else-if chain runs, the one for the target's own recipe. Each
        // branch computes all its flags and then returns false on the first one that is missing.
        if (alteredId.equals(UltimateSkills.BEELZEBUTH.getId())) {
            boolean hasGluttony = storage.getSkill(UniqueSkills.GLUTTONY.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            boolean hasMerciless = storage.getSkill(UniqueSkills.MERCILESS.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            if (!hasGluttony) return false;
            if (!hasMerciless) return false;
        } else if (alteredId.equals(UltimateSkills.SUSANOO.getId())) {
            boolean hasCook = storage.getSkill(UniqueSkills.COOK.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            if (!hasCook) return false;
        } else if (alteredId.equals(UltimateSkills.AMATERASU.getId())) {
            boolean hasCommander = storage.getSkill(UniqueSkills.COMMANDER.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasCommander) return false;
        } else if (alteredId.equals(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId())) {
            // Future Attack Prediction needs Maximum Will plus any one of Commander, Mathematician
            // or Sniper. consumeAlterationIngredients later uses the same predicate to pick which
            // alternative to forget.
            boolean hasMaximumWill = storage.getSkill(BattlewillArts.MAXIMUM_WILL.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            boolean hasCommander = storage.getSkill(UniqueSkills.COMMANDER.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            boolean hasMathematician = storage.getSkill(UniqueSkills.MATHEMATICIAN.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            boolean hasSniper = storage.getSkill(UniqueSkills.SNIPER.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            if (!hasMaximumWill) return false;
            if (!hasCommander && !hasMathematician && !hasSniper) return false;
        } else if (alteredId.equals(UltimateSkills.TSUKIYOMI.getId())) {
            boolean hasShadowStriker = storage.getSkill(UniqueSkills.SHADOW_STRIKER.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasShadowStriker) return false;
        } else if (alteredId.equals(UltimateSkills.AZAZEL.getId())) {
            boolean hasSeeker = storage.getSkill(UniqueSkills.SEEKER.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            // Tempter is checked for mastery only, so the ego and imprint tags do not disqualify
            // it, unlike every other ingredient in this method.
            boolean hasTempter = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get())
                            .map(i -> i.isMastered(player))
                            .orElse(false);
            if (!hasSeeker) return false;
            if (!hasTempter) return false;
        } else if (alteredId.equals(UltimateSkills.BELIAL.getId())) {
            boolean hasFreezingFlame = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasFreezingFlame) return false;
        } else if (alteredId.equals(UltimateSkills.SAMAEL.getId())) {
            boolean hasDeadlyPoison = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasDeadlyPoison) return false;
        } else if (alteredId.equals(UltimateSkills.MOOD_MAKER.getId())) {
            boolean hasTuner = storage.getSkill(UniqueSkills.TUNER.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasTuner) return false;
        } else if (alteredId.equals(UltimateSkills.BEELZEBUB.getId())) {
            boolean hasGourmet = storage.getSkill(UniqueSkills.GOURMET.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            boolean hasGuardian = storage.getSkill(UniqueSkills.GUARDIAN.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasGourmet) return false;
            if (!hasGuardian) return false;
        } else if (alteredId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            boolean hasDegenerate = storage.getSkill(UniqueSkills.DEGENERATE.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            // Raphael Knowledge is treated like any other ingredient here: it must be mastered and
            // untagged, and it is forgotten on success.
            boolean hasRaphael = storage.getSkill(UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasDegenerate) return false;
            if (!hasRaphael) return false;
        } else if (alteredId.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())) {
            // Uriel needs all four ingredients, and consumeAlterationIngredients removes all four.
            boolean hasInfinityPrison = storage.getSkill(UniqueSkills.INFINITY_PRISON.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            boolean hasLawManipulation = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            boolean hasSpatialDomination = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            boolean hasMultilayerBarrier = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get())
                            .map(i -> i.isMastered(player)
                                    && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                                    && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                            .orElse(false);
            if (!hasInfinityPrison) return false;
            if (!hasLawManipulation) return false;
            if (!hasSpatialDomination) return false;
            if (!hasMultilayerBarrier) return false;
        } else if (alteredId.equals(ExtraSkills.LAW_DOMINATION.getId())) {
            boolean hasLawManipulation = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false);
            if (!hasLawManipulation) return false;
        } else if (alteredId.equals(UltimateSkills.NODENS.getId())) {
            // The gamerules and the ownership check use player's level and UUID. The Lucifer
            // context and the sub-slot count use raphaelCaster, so the checks run on different
            // entities when caster and owner differ.
            if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)) return false;
            if (!player.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)) return false;
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(player.getServer());
            if (!ownership.canAcquire(player.serverLevel(), player.getUUID(), player.isCreative(), UltimateSkills.NODENS.getId())) {
                return false;
            }
            if (!isLuciferAlterationContext(raphaelCaster, raphaelInst)) return false;
            if (countLuciferUltimateSubmodes(raphaelCaster) < LUCIFER_NODENS_REQUIRED_ULTIMATE_SUBMODES) return false;
        }
        // Reserve rule example: BELIAL needs 1,100,000 + 1,000,000 = 2,100,000 base max magicule,
        // and exactly that amount passes because the comparison is >=.
        double maxMp = EnergyHelper.getBaseMaxMagicule(player);
        int requiredMp = getRequiredAlterationMagicule(alteredId);
        return maxMp >= requiredMp;
    }

    /**
     * Builds the checklist shown for a target. An unsupported target yields one red line;
     * otherwise a magicule line comes first, then one line per ingredient group. These lines test
     * mastery only and skip the ego and imprint tags, the held-target check and the NODENS
     * gamerules and ownership, so canAlterSkill remains the deciding check. For NODENS, player
     * serves as both owner and Lucifer caster.
     */
    public static List<Component> getAlterationRequirementLines(Player player, ManasSkillInstance raphaelInst, ManasSkill alteredSkill) {
        List<Component> lines = new ArrayList<>();
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        ResourceLocation alteredId = SkillAPI.getSkillRegistry().getId(alteredSkill);
        NightmareExtraSkillConfig.Alteration extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Alteration;
        // Unregistered ids and ids outside a non-empty allow list get the same red line as a
        // target with no cost entry.
        if (alteredId == null || (extraCfg.allowedSkillIds != null && !extraCfg.allowedSkillIds.isEmpty()
                && !extraCfg.allowedSkillIds.contains(alteredId.toString()))) {
            lines.add(Component.literal("0/1 Unsupported alteration target").withStyle(ChatFormatting.RED));
            return lines;
        }
        AlterationCost cost = RAPHAEL_COSTS.get(alteredId);
        if (cost == null) {
            lines.add(Component.literal("0/1 Unsupported alteration target").withStyle(ChatFormatting.RED));
            return lines;
        }

        int requiredMp = getRequiredAlterationMagicule(alteredId);
        int buffer = getRequiredAlterationMagiculeBuffer(alteredId);
        boolean enoughMp = EnergyHelper.getBaseMaxMagicule(player) >= requiredMp;
        // For BEELZEBUTH this reads "Max magicule >= 2.4m (437.5k cost + 2.0m reserve)", because
        // 2,437,500 rounds to one decimal as 2.4m.
        lines.add(Component.literal((enoughMp ? "1/1 " : "0/1 ") + "Max magicule >= " + shortAmount(requiredMp)
                        + " (" + shortAmount(cost.mpCost()) + " cost + " + shortAmount(buffer) + " reserve)")
                .withStyle(enoughMp ? ChatFormatting.GREEN : ChatFormatting.RED));

        if (alteredId.equals(UltimateSkills.BEELZEBUTH.getId())) {
            boolean hasGluttony = storage.getSkill(UniqueSkills.GLUTTONY.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            boolean hasPredator = storage.getSkill(UniqueSkills.MERCILESS.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasGluttony ? "1/1 " : "0/1 ") + "Gluttony mastered")
                    .withStyle(hasGluttony ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasPredator ? "1/1 " : "0/1 ") + "Merciless mastered")
                    .withStyle(hasPredator ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.SUSANOO.getId())) {
            boolean hasCook = storage.getSkill(UniqueSkills.COOK.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasCook ? "1/1 " : "0/1 ") + "Cook mastered")
                            .withStyle(hasCook ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.AMATERASU.getId())) {
            boolean hasCommander = storage.getSkill(UniqueSkills.COMMANDER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasCommander ? "1/1 " : "0/1 ") + "Commander mastered")
                    .withStyle(hasCommander ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId())) {
            boolean hasMaximumWill = storage.getSkill(BattlewillArts.MAXIMUM_WILL.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            boolean hasCommander = storage.getSkill(UniqueSkills.COMMANDER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasMathematician = storage.getSkill(UniqueSkills.MATHEMATICIAN.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasSniper = storage.getSkill(UniqueSkills.SNIPER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            // The three alternative sources fold into one line, which is green when any of them is
            // mastered.
            boolean hasBase = hasCommander || hasMathematician || hasSniper;
            lines.add(Component.literal((hasMaximumWill ? "1/1 " : "0/1 ") + "Maximum Will mastered")
                    .withStyle(hasMaximumWill ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasBase ? "1/1 " : "0/1 ") + "Commander or Mathematician or Sniper mastered")
                    .withStyle(hasBase ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.TSUKIYOMI.getId())) {
            boolean hasShadowStriker = storage.getSkill(UniqueSkills.SHADOW_STRIKER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasShadowStriker ? "1/1 " : "0/1 ") + "Shadow Striker mastered")
                    .withStyle(hasShadowStriker ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.AZAZEL.getId())) {
            boolean hasSeeker = storage.getSkill(UniqueSkills.SEEKER.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            boolean hasTempter = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasSeeker ? "1/1 " : "0/1 ") + "Seeker mastered")
                    .withStyle(hasSeeker ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasTempter ? "1/1 " : "0/1 ") + "Tempter mastered")
                    .withStyle(hasTempter ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.BELIAL.getId())) {
            boolean hasFreezingFlame = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasFreezingFlame ? "1/1 " : "0/1 ") + "Freezing Flame mastered")
                    .withStyle(hasFreezingFlame ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.SAMAEL.getId())) {
            boolean hasDeadlyPoison = storage.getSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasDeadlyPoison ? "1/1 " : "0/1 ") + "Deadly Poison mastered")
                    .withStyle(hasDeadlyPoison ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.MOOD_MAKER.getId())) {
            boolean hasTuner = storage.getSkill(UniqueSkills.TUNER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasTuner ? "1/1 " : "0/1 ") + "Tuner mastered")
                    .withStyle(hasTuner ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.BEELZEBUB.getId())) {
            boolean hasGourmet = storage.getSkill(UniqueSkills.GOURMET.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasGuardian = storage.getSkill(UniqueSkills.GUARDIAN.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasGourmet ? "1/1 " : "0/1 ") + "Gourmet mastered")
                    .withStyle(hasGourmet ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasGuardian ? "1/1 " : "0/1 ") + "Guardian mastered")
                    .withStyle(hasGuardian ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            boolean hasDegenerate = storage.getSkill(UniqueSkills.DEGENERATE.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasRaphael = storage.getSkill(UltimateSkills.RAPHAEL_KNOWLEDGE.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasDegenerate ? "1/1 " : "0/1 ") + "Degenerate mastered")
                    .withStyle(hasDegenerate ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasRaphael ? "1/1 " : "0/1 ") + "Raphael mastered")
                    .withStyle(hasRaphael ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())) {
            boolean hasInfinityPrison = storage.getSkill(UniqueSkills.INFINITY_PRISON.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasLawManipulation = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasSpatialDomination = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            boolean hasMultilayerBarrier = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get())
                            .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasInfinityPrison ? "1/1 " : "0/1 ") + "Infinity Prison mastered")
                    .withStyle(hasInfinityPrison ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasLawManipulation ? "1/1 " : "0/1 ") + "Law Manipulation mastered")
                    .withStyle(hasLawManipulation ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasSpatialDomination ? "1/1 " : "0/1 ") + "Spatial Domination mastered")
                    .withStyle(hasSpatialDomination ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((hasMultilayerBarrier ? "1/1 " : "0/1 ") + "Multilayer Barrier mastered")
                    .withStyle(hasMultilayerBarrier ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(ExtraSkills.LAW_DOMINATION.getId())) {
            boolean hasLawManipulation = storage.getSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get())
                    .map(i -> i.isMastered(player)).orElse(false);
            lines.add(Component.literal((hasLawManipulation ? "1/1 " : "0/1 ") + "Law Manipulation mastered")
                    .withStyle(hasLawManipulation ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else if (alteredId.equals(UltimateSkills.NODENS.getId())) {
            // The NODENS lines reuse the caster-side checks with player as caster. With five
            // ultimate sub-slots the second line reads "0/1 Ultimate copied modes >= 8 (current
            // 5)".
            boolean luciferAlterationReady = isLuciferAlterationContext(player, raphaelInst);
            int ultimateModes = countLuciferUltimateSubmodes(player);
            boolean enoughModes = ultimateModes >= LUCIFER_NODENS_REQUIRED_ULTIMATE_SUBMODES;
            lines.add(Component.literal((luciferAlterationReady ? "1/1 " : "0/1 ") + "Lucifer opened Raphael Alteration")
                    .withStyle(luciferAlterationReady ? ChatFormatting.GREEN : ChatFormatting.RED));
            lines.add(Component.literal((enoughModes ? "1/1 " : "0/1 ")
                    + "Ultimate copied modes >= " + LUCIFER_NODENS_REQUIRED_ULTIMATE_SUBMODES
                    + " (current " + ultimateModes + ")")
                    .withStyle(enoughModes ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        // Targets with a cost entry but no branch here, such as CTHUGHA, end with only the
        // magicule line.
        return lines;
    }

    /**
     * Total base max magicule required: cost plus reserve, e.g. RAPHAEL_WISDOM 250,000 + 2,000,000
     * = 2,250,000. The largest entry, NODENS, gives 5,250,000, well inside int range. Ids with no
     * cost entry return Integer.MAX_VALUE, so the >= test fails for any ordinary maximum.
     */
    private static int getRequiredAlterationMagicule(ResourceLocation alteredId) {
        AlterationCost cost = RAPHAEL_COSTS.get(alteredId);
        if (cost == null) return Integer.MAX_VALUE;
        return cost.mpCost() + getRequiredAlterationMagiculeBuffer(alteredId);
    }

    // Max magicule that must remain on top of the alteration cost
    private static int getRequiredAlterationMagiculeBuffer(ResourceLocation alteredId) {
        // A null id falls back to the standard 1,000,000 reserve. Only the three targets named
        // below need 2,000,000.
        if (alteredId == null) return 1_000_000;
        if (alteredId.equals(UltimateSkills.BEELZEBUTH.getId())
                || alteredId.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())
                || alteredId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            return 2_000_000;
        }
        return 1_000_000;
    }

    /**
     * Permanently lowers base max magicule by the target's mpCost, clamped at zero. For example,
     * 3,000,000 before AZAZEL becomes 1,859,500. On the paths that first call canAlterSkill, the
     * result stays at or above the reserve. Targets with no cost entry leave magicule untouched.
     */
    public static void applyAlterationCost(ServerPlayer player, ManasSkillInstance raphaelInst, ResourceLocation alteredId) {
        AlterationCost cost = RAPHAEL_COSTS.get(alteredId);
        if (cost == null) return;
        EnergyHelper.setMaxMagicule(player, Math.max(0.0, EnergyHelper.getBaseMaxMagicule(player) - cost.mpCost()));
    }

    /**
     * Alteration where raphaelCaster acts on skillOwner, who may be another entity. CTHUGHA skips
     * every check here, hands control to ShubNiggurathHelper and returns true. For other targets
     * the owner must be a ServerPlayer, and canAlterSkill runs with the caster supplying the
     * Lucifer context. After learning, the order is: ego transfer, NODENS claim, ingredient
     * removal, then cost. Both players are synced because each may have changed.
     */
    public static boolean tryCreateAlteredSkillOn(ServerPlayer raphaelCaster, LivingEntity skillOwner,
                                                   ManasSkillInstance raphaelInst, ManasSkill alteredSkill) {
        ResourceLocation alteredId = SkillAPI.getSkillRegistry().getId(alteredSkill);
        if (alteredId != null && alteredId.equals(UltimateSkills.CTHUGHA.getId())) {
            ShubNiggurathHelper.performCthugaRitual(raphaelCaster, skillOwner, raphaelInst);
            return true;
        }

        if (!(skillOwner instanceof ServerPlayer skillPlayer)) return false;
        if (!canAlterSkill(raphaelCaster, skillPlayer, raphaelInst, alteredSkill)) return false;
        // Unlike tryCreateAlteredSkill, this path does not set the NoMagiculeCost tag on the new
        // instance.
        ManasSkillInstance newInst = alteredSkill.createDefaultInstance();
        SkillStorage storage = SkillAPI.getSkillsFrom(skillPlayer);
        // Repeats canAlterSkill's held-target check right before learning.
        if (storage.getSkill(alteredSkill).isPresent()) return false;
        if (!storage.learnSkill(newInst)) return false;
        // Ego transfer runs while the source skills are still in storage, before
        // consumeAlterationIngredients forgets them.
        transferAlterationEgo(skillPlayer, alteredSkill, alteredId);
        if (alteredId != null && alteredId.equals(UltimateSkills.NODENS.getId())) {
            TrulyGodClassOwnership ownership = TrulyGodClassOwnership.get(skillPlayer.getServer());
            // Ownership is claimed for the skill owner, using the owner's level, UUID and creative
            // flag.
            ownership.claimOwner(skillPlayer.serverLevel(), skillPlayer.getUUID(), skillPlayer.isCreative(), UltimateSkills.NODENS.getId());
        }
        consumeAlterationIngredients(skillPlayer, raphaelInst, storage, alteredId);
        applyAlterationCost(skillPlayer, raphaelInst, alteredId);
        NightmareUltSkillConfig.Raphael cfg = cfg();
        // The social reward goes to the caster even when the skill lands on another entity.
        RaphaelProgress.addSocialPoints(raphaelCaster, cfg.socialGainAlteration);

        ((StorageHolder) skillPlayer).manasCore$sync(skillPlayer);
        ((StorageHolder) raphaelCaster).manasCore$sync(raphaelCaster);
        return true;
    }

    /**
     * Lists target ids to show for player, who is the skill owner; caster enables the CTHUGHA and
     * NODENS extras. A non-empty config allow list replaces the built-in map. Either way only
     * targets the owner lacks are listed, and ingredients and magicule are left to canAlterSkill,
     * so a listed target can still fail when chosen. A null caster skips both extras.
     */
    public static List<ResourceLocation> buildAlterableSkillList(LivingEntity player, ManasSkillInstance raphaelInst, ServerPlayer caster) {
        List<ResourceLocation> result = new ArrayList<>();
        NightmareExtraSkillConfig.Alteration extraCfg = ConfigRegistry.getConfig(NightmareExtraSkillConfig.class).Alteration;
        // Config ids that fail to parse or are not registered are dropped without notice, and the
        // list keeps the config's order.
        if (extraCfg.allowedSkillIds != null && !extraCfg.allowedSkillIds.isEmpty()) {
            for (String sid : extraCfg.allowedSkillIds) {
                ResourceLocation altered = ResourceLocation.tryParse(sid);
                if (altered == null) continue;
                ManasSkill alteredSkillResolved = SkillAPI.getSkillRegistry().get(altered);
                if (alteredSkillResolved == null) continue;
                if (SkillAPI.getSkillsFrom(player).getSkill(alteredSkillResolved).isPresent()) continue;
                result.add(altered);
            }
        } else {
            // Keys are source skills and must stay distinct, or Map.ofEntries throws. Values
            // repeat (Azazel and Beelzebub appear twice), so an id already in the result is
            // skipped. Map.ofEntries gives no iteration order, so list order can vary between runs.
            // Only the owner's lack of the target is checked here, not the source skill.
            Map<ManasSkill, ResourceLocation> ALTERED = Map.ofEntries(
                    Map.entry(UniqueSkills.GLUTTONY.get(), UltimateSkills.BEELZEBUTH.getId()),
                    Map.entry(UltimateSkills.RAPHAEL_KNOWLEDGE.get(), UltimateSkills.RAPHAEL_WISDOM.getId()),
                    Map.entry(UniqueSkills.INFINITY_PRISON.get(), UltimateSkills.URIEL_LORD_OF_OATH.getId()),
                    Map.entry(UniqueSkills.COOK.get(), UltimateSkills.SUSANOO.getId()),
                    Map.entry(UniqueSkills.COMMANDER.get(), UltimateSkills.AMATERASU.getId()),
                    Map.entry(UniqueSkills.SHADOW_STRIKER.get(), UltimateSkills.TSUKIYOMI.getId()),
                    Map.entry(UniqueSkills.SEEKER.get(), UltimateSkills.AZAZEL.getId()),
                    Map.entry(com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get(), UltimateSkills.AZAZEL.getId()),
                    Map.entry(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get(), UltimateSkills.BELIAL.getId()),
                    Map.entry(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get(), UltimateSkills.SAMAEL.getId()),
                    Map.entry(UniqueSkills.TUNER.get(), UltimateSkills.MOOD_MAKER.getId()),
                    Map.entry(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get(), ExtraSkills.LAW_DOMINATION.getId()),
                    Map.entry(UniqueSkills.GOURMET.get(), UltimateSkills.BEELZEBUB.getId()),
                    Map.entry(UniqueSkills.GUARDIAN.get(), UltimateSkills.BEELZEBUB.getId())
            );

            for (Map.Entry<ManasSkill, ResourceLocation> entry : ALTERED.entrySet()) {
                ResourceLocation altered = entry.getValue();
                // Stops a target reached through two source keys from being listed twice.
                if (result.contains(altered)) continue;
                ManasSkill alteredSkillResolved = SkillAPI.getSkillRegistry().get(altered);
                if (alteredSkillResolved == null) continue;
                if (SkillAPI.getSkillsFrom(player).getSkill(alteredSkillResolved).isPresent()) continue;
                result.add(altered);
            }

            // Future Attack Prediction has several possible sources, so it is added outside the
            // map whenever the owner lacks it.
            boolean hasFutureAttackPrediction = SkillAPI.getSkillsFrom(player)
                    .getSkill(ExtraSkills.FUTURE_ATTACK_PREDICTION.get()).isPresent();
            if (!hasFutureAttackPrediction) {
                result.add(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId());
            }
        }

        // CTHUGHA is offered only when the caster has mastered Uriel, the owner has mastered
        // Raguel and lacks CTHUGHA, and the two differ. caster != player compares references, so a
        // menu opened on oneself does not list it.
        if (caster != null) {
            if (SkillAPI.getSkillsFrom(caster).getSkill(UltimateSkills.URIEL_LORD_OF_OATH.get())
                    .map(i -> i.isMastered(caster)).orElse(false)
                    && SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.RAGUEL.get())
                    .map(i -> i.isMastered(player)).orElse(false)
                    && SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.CTHUGHA.get()).isEmpty()
                    && caster != player) {
                result.add(UltimateSkills.CTHUGHA.getId());
            }
        }

        if (caster != null) {
            // Mirrors canAlterSkill's NODENS branch, but the gamerules and ownership are checked
            // for the caster while the held check is for the owner.
            if (SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.NODENS.get()).isEmpty()
                    && caster.level().getGameRules().getBoolean(TRNightmareGamerules.NIGHTMARE_ULTS)
                    && caster.level().getGameRules().getBoolean(TRNightmareGamerules.GOD_SKILLS)
                    && isLuciferAlterationContext(caster, raphaelInst)
                    && countLuciferUltimateSubmodes(caster) >= LUCIFER_NODENS_REQUIRED_ULTIMATE_SUBMODES
                    && TrulyGodClassOwnership.get(caster.getServer()).canAcquire(caster.serverLevel(), caster.getUUID(), caster.isCreative(), UltimateSkills.NODENS.getId())) {
                result.add(UltimateSkills.NODENS.getId());
            }
        }

        return result;
    }

    /**
     * Forgets the source skills for alteredId. Each branch returns after its removals, so at most
     * one recipe applies. NODENS and CTHUGHA have no branch, so nothing is forgotten for them.
     * Apart from the Future Attack Prediction alternatives, sources are removed without
     * re-checking mastery, which relies on canAlterSkill having confirmed them.
     */
    private static void consumeAlterationIngredients(ServerPlayer player, ManasSkillInstance raphaelInst, SkillStorage storage, ResourceLocation alteredId) {
        if (alteredId == null) return;
        if (alteredId.equals(UltimateSkills.BEELZEBUTH.getId())) {
            storage.forgetSkill(UniqueSkills.MERCILESS.get());
            storage.forgetSkill(UniqueSkills.GLUTTONY.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            storage.forgetSkill(UltimateSkills.RAPHAEL_KNOWLEDGE.get());
            storage.forgetSkill(UniqueSkills.DEGENERATE.get());
            return;
        }
        // All four Uriel ingredients are removed, matching its four-way requirement.
        if (alteredId.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())) {
            storage.forgetSkill(UniqueSkills.INFINITY_PRISON.get());
            storage.forgetSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get());
            storage.forgetSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.SPATIAL_DOMINATION.get());
            storage.forgetSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.MULTILAYER_BARRIER.get());
            return;
        }
        if (alteredId.equals(ExtraSkills.LAW_DOMINATION.getId())) {
            storage.forgetSkill(io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.SUSANOO.getId())) {
            storage.forgetSkill(UniqueSkills.COOK.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.AMATERASU.getId())) {
            storage.forgetSkill(UniqueSkills.COMMANDER.get());
            return;
        }
        if (alteredId.equals(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId())) {
            // Exactly one of the three alternatives is forgotten, preferring Commander, then
            // Mathematician. Sniper is the fallback when neither of the others meets the recipe.
            storage.forgetSkill(BattlewillArts.MAXIMUM_WILL.get());
            // Commander is tested with the same mastered-and-untagged predicate canAlterSkill
            // used, so a tagged Commander is passed over in favour of Mathematician or Sniper.
            if (storage.getSkill(UniqueSkills.COMMANDER.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false)) {
                storage.forgetSkill(UniqueSkills.COMMANDER.get());
            } else if (storage.getSkill(UniqueSkills.MATHEMATICIAN.get())
                    .map(i -> i.isMastered(player)
                            && !i.getOrCreateTag().getBoolean("trnightmare_directive_ego")
                            && !i.getOrCreateTag().getBoolean("AkashicStarOrderImprint"))
                    .orElse(false)) {
                storage.forgetSkill(UniqueSkills.MATHEMATICIAN.get());
            } else {
                storage.forgetSkill(UniqueSkills.SNIPER.get());
            }
            return;
        }
        if (alteredId.equals(UltimateSkills.TSUKIYOMI.getId())) {
            storage.forgetSkill(UniqueSkills.SHADOW_STRIKER.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.AZAZEL.getId())) {
            storage.forgetSkill(UniqueSkills.SEEKER.get());
            storage.forgetSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.BELIAL.getId())) {
            storage.forgetSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.SAMAEL.getId())) {
            storage.forgetSkill(com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.MOOD_MAKER.getId())) {
            storage.forgetSkill(UniqueSkills.TUNER.get());
            return;
        }
        if (alteredId.equals(UltimateSkills.BEELZEBUB.getId())) {
            storage.forgetSkill(UniqueSkills.GOURMET.get());
            storage.forgetSkill(UniqueSkills.GUARDIAN.get());
        }
    }

    /**
     * Picks, per target, which source skills may hand their ego to the new skill, listed in
     * priority order. For URIEL_LORD_OF_OATH only Infinity Prison and Law Manipulation are
     * searched, not Spatial Domination or Multilayer Barrier. Targets without a branch, including
     * NODENS, move no ego.
     */
    private static void transferAlterationEgo(ServerPlayer player, ManasSkill alteredSkill, ResourceLocation alteredId) {
        if (alteredId == null) return;
        if (alteredId.equals(UltimateSkills.BEELZEBUTH.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.MERCILESS.get(), UniqueSkills.GLUTTONY.get());
        } else if (alteredId.equals(UltimateSkills.RAPHAEL_WISDOM.getId())) {
            transferEgoIfPresent(player, alteredSkill, UltimateSkills.RAPHAEL_KNOWLEDGE.get(), UniqueSkills.DEGENERATE.get());
        } else if (alteredId.equals(UltimateSkills.URIEL_LORD_OF_OATH.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.INFINITY_PRISON.get(), io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get());
        } else if (alteredId.equals(ExtraSkills.LAW_DOMINATION.getId())) {
            transferEgoIfPresent(player, alteredSkill, io.github.manasmods.tensura.registry.skill.ExtraSkills.LAW_MANIPULATION.get());
        } else if (alteredId.equals(UltimateSkills.SUSANOO.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.COOK.get());
        } else if (alteredId.equals(UltimateSkills.AMATERASU.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.COMMANDER.get());
        } else if (alteredId.equals(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId())) {
            transferEgoIfPresent(player, alteredSkill, BattlewillArts.MAXIMUM_WILL.get(), UniqueSkills.COMMANDER.get(), UniqueSkills.MATHEMATICIAN.get(), UniqueSkills.SNIPER.get());
        } else if (alteredId.equals(UltimateSkills.TSUKIYOMI.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.SHADOW_STRIKER.get());
        } else if (alteredId.equals(UltimateSkills.AZAZEL.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.SEEKER.get(), com.github.ixrotro.trnightmare.registry.UniqueSkills.TEMPTER.get());
        } else if (alteredId.equals(UltimateSkills.BELIAL.getId())) {
            transferEgoIfPresent(player, alteredSkill, com.github.ixrotro.trnightmare.registry.UniqueSkills.FREEZING_FLAME.get());
        } else if (alteredId.equals(UltimateSkills.SAMAEL.getId())) {
            transferEgoIfPresent(player, alteredSkill, com.github.ixrotro.trnightmare.registry.UniqueSkills.DEADLY_POISON.get());
        } else if (alteredId.equals(UltimateSkills.MOOD_MAKER.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.TUNER.get());
        } else if (alteredId.equals(UltimateSkills.BEELZEBUB.getId())) {
            transferEgoIfPresent(player, alteredSkill, UniqueSkills.GOURMET.get(), UniqueSkills.GUARDIAN.get());
        }
    }

    /**
     * Moves the first ego found among sourceSkills onto targetSkill and stops, so at most one ego
     * transfers even when several sources have one. For BEELZEBUTH, a Merciless ego wins over a
     * Gluttony ego. markDirty flags the changed ego after its skill is reassigned.
     */
    private static void transferEgoIfPresent(ServerPlayer player, ManasSkill targetSkill, ManasSkill... sourceSkills) {
        for (ManasSkill source : sourceSkills) {
            EgoInstance ego = EgoAPI.getFrom(player).getEgo(source).orElse(null);
            if (ego == null) continue;
            ego.setSkill(targetSkill);
            ego.markDirty();
            return;
        }
    }

    /**
     * True when Lucifer is in the caster's preset and one of Lucifer's sub-slots holds Raphael
     * Knowledge or Raphael Wisdom in mode 5, the mode this menu is opened with. A caster without
     * Lucifer yields false.
     */
    private static boolean isLuciferAlterationContext(Player caster, ManasSkillInstance raphaelInst) {
        if (!LuciferNodensCopyHelper.isLuciferInPreset(caster)) return false;
        // Sub-slot skills are compared by identity with the registered instances, so only those
        // exact registry objects match.
        return SkillAPI.getSkillsFrom(caster).getSkill(UltimateSkills.LUCIFER.get())
                .map(lucifer -> ISubAbilityModeHolder.getSubSlots(lucifer).stream()
                        .anyMatch(s -> (s.getSkill() == UltimateSkills.RAPHAEL_KNOWLEDGE.get() ||
                                s.getSkill() == UltimateSkills.RAPHAEL_WISDOM.get()) && s.getMode() == 5))
                .orElse(false);
    }

    /**
     * Counts Lucifer's sub-slots whose skill is a Skill of type ULTIMATE. Other ManasSkill kinds
     * and non-ultimate skills are ignored, and a player without Lucifer counts 0. The same skill
     * in two slots counts twice.
     */
    private static int countLuciferUltimateSubmodes(Player player) {
        return SkillAPI.getSkillsFrom(player).getSkill(UltimateSkills.LUCIFER.get())
                .map(lucifer -> (int) ISubAbilityModeHolder.getSubSlots(lucifer).stream()
                        .filter(s -> {
                            ManasSkill skill = s.getSkill();
                            return skill instanceof Skill sk && sk.getType() == SkillType.ULTIMATE;
                        })
                        .count())
                .orElse(0);
    }

    /**
     * Compact amount text with one decimal, using Locale.ROOT so the separator is a dot. 1,140,500
     * becomes 1.1m, 150,500 becomes 150.5k, and 999 stays 999. Rounding happens within the chosen
     * unit, so 999,960 prints as 1000.0k.
     */
    private static String shortAmount(int value) {
        if (value >= 1_000_000) return String.format(Locale.ROOT, "%.1fm", value / 1_000_000.0);
        if (value >= 1_000) return String.format(Locale.ROOT, "%.1fk", value / 1_000.0);
        return Integer.toString(value);
    }

    /**
     * Immutable pair of costs for one target. This class reads only mpCost, and every table entry
     * sets masteryCost to 0.
     */
    public static final class AlterationCost {
        private final int masteryCost;
        private final int mpCost;

        public AlterationCost(int masteryCost, int mpCost) {
            this.masteryCost = masteryCost;
            this.mpCost = mpCost;
        }

        public int masteryCost() {
            return masteryCost;
        }

        public int mpCost() {
            return mpCost;
        }
    }

    /**
     * Keyed by target id; having a key is what makes a target supported in canAlterSkill and in
     * the checklist. Map.ofEntries throws on a duplicate key when the class initializes.
     * applyAlterationCost charges the values, for example 4,250,000 for NODENS.
     */
    private static final Map<ResourceLocation, AlterationCost> RAPHAEL_COSTS = Map.ofEntries(
            Map.entry(UltimateSkills.BEELZEBUTH.getId(), new AlterationCost(0, 437_500)),
            Map.entry(UltimateSkills.RAPHAEL_WISDOM.getId(), new AlterationCost(0, 250_000)),
            Map.entry(UltimateSkills.URIEL_LORD_OF_OATH.getId(), new AlterationCost(0, 375_000)),
            Map.entry(UltimateSkills.SUSANOO.getId(), new AlterationCost(0, 800_000)),
            Map.entry(UltimateSkills.AMATERASU.getId(), new AlterationCost(0, 410_000)),
            Map.entry(ExtraSkills.FUTURE_ATTACK_PREDICTION.getId(), new AlterationCost(0, 225_000)),
            Map.entry(UltimateSkills.TSUKIYOMI.getId(), new AlterationCost(0, 800_000)),
            Map.entry(UltimateSkills.AZAZEL.getId(), new AlterationCost(0, 1_140_500)),
            Map.entry(UltimateSkills.BELIAL.getId(), new AlterationCost(0, 1_100_000)),
            Map.entry(UltimateSkills.SAMAEL.getId(), new AlterationCost(0, 1_100_000)),
            Map.entry(UltimateSkills.MOOD_MAKER.getId(), new AlterationCost(0, 600_000)),
            Map.entry(UltimateSkills.BEELZEBUB.getId(), new AlterationCost(0, 150_500)),
            Map.entry(ExtraSkills.LAW_DOMINATION.getId(), new AlterationCost(0, 500_000)),
            Map.entry(UltimateSkills.NODENS.getId(), new AlterationCost(0, 4_250_000)),
            Map.entry(UltimateSkills.CTHUGHA.getId(), new AlterationCost(0, 2_250_000))
    );

    /**
     * Maximum mastery is read from ultMasteryConfig.masteryVirtueUlt in the ultimate-skill config
     * on each call.
     */
    @Override
    public int getMaxMastery() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ultMasteryConfig.masteryVirtueUlt;
    }
}
