/*
 * Defines an ultimate skill with a single mode. When that mode is pressed on the server, it opens
 * a menu for giving skills to an allied entity that the player is aiming at. The config switch and
 * readiness checks in ShubNiggurathHelper gate learning. checkAcquiringRequirement never grants
 * the skill; once the evolution conditions pass, it sets a pending confirmation flag and prompts
 * the player to open the evolution menu. A non-temporary learn also teaches Skill Storage, and
 * while mastery is non-negative each tick hands gifted-skill upkeep to the helper.
 */
package com.github.ixrotro.trnightmare.ability.skill.ultimate;

import com.github.ixrotro.trnightmare.ability.evolution.EvolutionCondition;
import com.github.ixrotro.trnightmare.ability.evolution.EvolutionConditions;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.menu.SkillStorageGiveMenu;
import com.github.ixrotro.trnightmare.menu.UltimateEvolutionMenuHelper;
import com.github.ixrotro.trnightmare.registry.ExtraSkills;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import dev.architectury.registry.menu.MenuRegistry;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.ability.subclass.IAbilityCreator;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.util.ObjectSelectionHelper;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Implementing IAbilityCreator brings in the creation hooks at the end of the class, all of which
 * return fixed values or do nothing.
 */
public class ShubNiggurathSkill extends UltimateSkill implements IAbilityCreator {


    /**
     * Reads the ShubNiggurath section of the shared NightmareUltSkillConfig from ConfigRegistry on
     * every call, so each read reflects the registry's current config.
     */
    @Override
    public NightmareUltSkillConfig.Default DefaultConfig() {
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ShubNiggurath;
    }

    private static final ResourceLocation ICON = ResourceLocation.fromNamespaceAndPath("trnightmare", "textures/ability/skill/ultimate/shub_niggurath.png");

    public ShubNiggurathSkill() { super(Skill.SkillType.ULTIMATE); }

    @Override
    public ResourceLocation getSkillIcon() {
        return ICON;
    }

    @Override
    public double getDefaultAcquiringMagiculeCost() {
        // Reads the same config section as DefaultConfig, but fetches it from the registry
        // directly.
        return ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ShubNiggurath.mpAcquirement;
    }

    /**
     * Only mode 0 exists, and nextMode, getModeId and onPressed all rely on this count. Raising it
     * without adding a case to getModeId would make the new modes fall back to the parent's id.
     */
    @Override
    public int getModes(ManasSkillInstance instance) {
        return 1;
    }

    @Override
    public int nextMode(LivingEntity entity, ManasSkillInstance instance, int mode, boolean reverse) {
        int count = getModes(instance);
        // Wraps in both directions. With one mode, both (0 + 1 - 1) % 1 and (0 + 1) % 1 give 0.
        return reverse ? (mode + count - 1) % count : (mode + 1) % count;
    }

    /**
     * Scrolling is allowed in every mode; with one mode, nextMode still lands on 0.
     */
    public boolean canScroll(ManasSkillInstance instance, LivingEntity entity, int mode) {
        return true;
    }

    @Override
    public String getModeId(ManasSkillInstance instance, int mode) {
        // Index 0 maps to the gifting translation key. Any other index falls through to the
        // parent's id.
        return switch (mode) {
            case 0 -> "trnightmare.skill.mode.shub.skill_gifting";
            default -> super.getModeId(instance, mode);
        };
    }

    @Override
    public Component getModeName(ManasSkillInstance instance, int mode) {
        // The displayed name is the translatable form of the mode id, resolved on the client.
        return Component.translatable(getModeId(instance, mode));
    }

    @Override
    public boolean canLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // The checks run in order and short-circuit: the config switch first, then the parent's
        // rules, then the two learning paths.
        var cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ShubNiggurath;
        if (!cfg.enableUltimateEvolution) return false;
        if (!super.canLearnSkill(instance, entity)) return false;
        // Either the first path being ready or holding any Uriel variant allows learning.
        return ShubNiggurathHelper.method1Ready(entity)
                || ShubNiggurathHelper.getUrielVariant(entity) != null;
    }

    @Override
    public boolean checkAcquiringRequirement(Player entity, double newEP) {
        // Returns false if the skill is already learned, so the prompt is never repeated for an
        // owner.
        if (SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream().map(ManasSkillInstance::getSkill).toList().contains(this))
            return false;

        var cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class).ShubNiggurath;
        if (!cfg.enableUltimateEvolution) return false;

        // Only the first path can raise the prompt here, even though canLearnSkill also accepts a
        // held Uriel variant.
        if (!ShubNiggurathHelper.method1Ready(entity)) return false;

        // Without a registered condition set, checkAll is never reached and no prompt is sent.
        if (EvolutionConditions.URIEL_TO_SHUB == null) return false;

        //Condition check, like a quest check
        if (!ShubNiggurathHelper.hasShubConfirmationPending(entity)
                && EvolutionCondition.EvolutionUtil.checkAll(entity, EvolutionConditions.URIEL_TO_SHUB)) {

            ShubNiggurathHelper.setShubConfirmationPending(entity, true);

            // Takes the first learned skill, in the order the learned list gives, that is either
            // Uriel form. Its display name fills the first argument of the prompt.
            ManasSkillInstance urielInstance = SkillAPI.getSkillsFrom(entity).getLearnedSkills().stream()
                    .filter((i) -> i.getSkill() == UltimateSkills.URIEL_LORD_OF_OATH.get() || i.getSkill() == UltimateSkills.URIEL_LORD_OF_VOW.get()).findFirst().orElse(null);
            // Falls back to "Unknown" when no learned skill is found.
            String sourceSkill = urielInstance != null ? urielInstance.getDisplayName().getString() : "Unknown";

            // Passing false to displayClientMessage puts the message in chat rather than the
            // action bar.
            entity.displayClientMessage(
                    Component.translatable("trnightmare.shub_niggurath.obtain_ready", sourceSkill, UltimateEvolutionMenuHelper.openMenuPrompt())
                            .withStyle(ChatFormatting.GOLD), false);
            return false;
        }

        // Every path returns false, so this check never grants the skill directly. Its only
        // effects are the pending flag and the prompt.
        return false;
    }

    @Override
    public void onLearnSkill(ManasSkillInstance instance, LivingEntity entity) {
        // Calls the parent's learn handling first, then grants Skill Storage to the same entity.
        super.onLearnSkill(instance, entity);
        // Temporary copies do not grant Skill Storage.
        if (!instance.isTemporarySkill()) onShubObtained(entity, instance);
    }

    private static void onShubObtained(LivingEntity entity, ManasSkillInstance instance) {
        // Skill Storage is learned on the entity that obtained this skill.
        SkillHelper.learnSkill(entity, ExtraSkills.SKILL_STORAGE.get());
    }

    @Override
    public boolean canTick(ManasSkillInstance instance, LivingEntity entity) {
        // Gifted skills are ticked only while mastery is non-negative.
        return instance.getMastery() >= 0;
    }

    @Override
    public void onTick(ManasSkillInstance instance, LivingEntity entity) {
        // Both helpers run on every tick that canTick allows: gifted skills first, then skills
        // without mastery.
        ShubNiggurathHelper.tickGiftedSkills(entity);
        ShubNiggurathHelper.tickNoMasterySkills(entity);
    }

    @Override
    public void onPressed(ManasSkillInstance instance, LivingEntity entity, int keyNumber, int mode) {
        // Menus are opened server-side, so other entities and clients are ignored.
        if (!(entity instanceof ServerPlayer player)) return;
        if (mode == 0) openGiftingMenu(instance, player);
    }

    //////////////
    // Gifting
    //////////////

    private void openGiftingMenu(ManasSkillInstance instance, ServerPlayer player) {
        // The target must be within 8 blocks of the player's aim.
        LivingEntity target = ObjectSelectionHelper.getTargetingEntity(player, 8.0D, false);

        // A missing target ends the attempt with a red chat message and opens no menu.
        if (target == null) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.no_target").withStyle(ChatFormatting.RED));
            return;
        }

        // The ally check uses CthughaHelper, so the rule for allies is shared with that skill.
        // Non-allies get a red message and no menu.
        if (!CthughaHelper.isAlly(player, target)) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.not_ally").withStyle(ChatFormatting.RED));
            return;
        }

        // The target is stored on the instance before the list is built and again before opening,
        // so the recorded target matches the menu that is shown.
        ShubNiggurathHelper.setGiftTarget(instance, target.getUUID());

        // The list is built from the player and the instance, which now carries the target UUID
        // stored just above.
        List<ResourceLocation> list = ShubNiggurathHelper.listGiftingMenu(player, instance);
        // An empty list stops here, so the menu is never opened with nothing to give.
        if (list.isEmpty()) {
            player.sendSystemMessage(Component.translatable("trnightmare.skill.shub.gift.empty").withStyle(ChatFormatting.RED));
            return;
        }

        openBestowalMenu(instance, player, target, list);
    }

    /**
     * Opens the server-side SkillStorageGiveMenu and sends the same target and skill list to the
     * client through the extra-data buffer. The provider's title is the instance's display name.
     */
    private void openBestowalMenu(ManasSkillInstance instance, ServerPlayer player, LivingEntity target, List<ResourceLocation> list) {
        ShubNiggurathHelper.setGiftTarget(instance, target.getUUID());

        // The buffer write order (skill id, UUID, name, list) must match the order the client menu
        // reads it.
        MenuRegistry.openExtendedMenu(player, new SimpleMenuProvider((i, inv, pl) -> new SkillStorageGiveMenu(i, UltimateSkills.SHUB_NIGGURATH.get(), target.getUUID(), target.getDisplayName().getString(), list), instance.getDisplayName()),
                buf -> {
                    buf.writeResourceLocation(instance.getSkillId());
                    buf.writeUUID(target.getUUID());
                    buf.writeUtf(target.getDisplayName().getString());
                    // The list is written with a length prefix followed by one resource location
                    // per entry.
                    buf.writeCollection(list, FriendlyByteBuf::writeResourceLocation);
                });
        // The sound is sent only to the gifting player.
        player.playNotifySound(TensuraSoundEvents.SPATIAL_STORAGE.get(), SoundSource.PLAYERS, 0.75f, 1);
    }

    //////////////
    // Creation
    //////////////

    public boolean allowToCreateDuplicateAbility(ManasSkillInstance instance, Player player, ManasSkill manasSkill) { return true; }

    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public int getCreationCooldown(ManasSkillInstance instance, Player player) { return 600; }

    /**
     * Returns -1 for any created skill.
     */
    public int getCreatedSkillTimer(ManasSkillInstance instance, Player player) { return -1; }

    /**
     * Gaining creating mastery has no effect for this skill.
     */
    public void onGainingCreatingMastery(ManasSkillInstance instance, Player player) { }

    /**
     * No follow-up runs after an ability is created.
     */
    public void onCreateAbility(ManasSkillInstance instance, Player player, ManasSkillInstance createdSkill) {

    }
}
