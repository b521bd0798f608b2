/*
 * Runs the Astral Light selection screen on client and server. A constructor builds a skill list
 * sorted by path, and clickMenuButton turns a button id into an action. In mode 0, a slot button
 * creates a constellation: it charges magicules, restores the prior backup, teaches the skill and
 * tries to equip it. In mode 1, a slot button applies a directive imprint, guarded by cooldown
 * slot 5. Two negative ids uncreate the current constellation or reopen the screen in mode 1.
 * currentCreatedSkillId is shared state: creation needs it null, creation sets it, and uncreation
 * clears it along with the creator's CreatedSkill tag.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AstralLightSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.main.ultimates.AstralLightHelper;
import com.github.ixrotro.trnightmare.registry.NightmareMenuTypes;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;
import io.github.manasmods.manascore.skill.impl.SkillStorage;
import io.github.manasmods.tensura.ability.SkillHelper;
import io.github.manasmods.tensura.ability.TensuraSkillInstance;
import io.github.manasmods.tensura.ability.skill.Skill;
import io.github.manasmods.tensura.registry.sound.TensuraSoundEvents;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ability.IAbility;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * Constellation Creation / Uncreation / Directive Imprint GUI for Astral Light.
 */
public class AstralLightCreationMenu extends AbstractContainerMenu {
    /* Button "Uncreate" key in GUI (negative ID so not confused with slot indices) */
    public static final int UNCREATE_BUTTON_ID = -100;
    /* Button "switch to Directive Imprint GUI" */
    public static final int DIRECTIVE_IMPRINT_BUTTON_ID = -101;

    /**
     * Skill whose instance is looked up in the clicking player's storage; every action except the
     * client-side paths requires it to be an AstralLightSkill.
     */
    @Getter
    private final ManasSkill ability;
    /**
     * 0 makes slot buttons create a constellation, 1 makes them apply a directive imprint; any
     * other value makes slot clicks return false.
     */
    @Getter
    private final int mode;
    /**
     * Slot index n of a button click picks element n of this list.
     */
    @Getter
    private final List<ManasSkill> skills;
    /**
     * Menu-side record of the active constellation; while non-null, createSelectedSkill refuses to
     * create another.
     */
    @Getter
    @Setter
    private ResourceLocation currentCreatedSkillId;

    /**
     * Reads fields in a fixed order: ability id, mode, id list, then a boolean that says whether a
     * current id follows. The server's writer must use the same order or every later read is
     * misaligned.
     */
    public AstralLightCreationMenu(int pContainerId, Inventory pPlayerInventory, FriendlyByteBuf buf) {
        this(pContainerId, SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readInt(),
                buf.readList(buf1 -> buf1.readResourceLocation()),
                buf.readBoolean() ? buf.readResourceLocation() : null);
    }

    public AstralLightCreationMenu(int pContainerId, ManasSkill ability, int mode, List<ResourceLocation> skills,
                                   ResourceLocation currentCreatedSkillId) {
        super(NightmareMenuTypes.ASTRAL_LIGHT_CREATION.get(), pContainerId);

        this.ability = ability;
        this.mode = mode;
        this.currentCreatedSkillId = currentCreatedSkillId;

        // Sorting by path alone gives client and server the same slot order, e.g. ids a:zeta and
        // b:alpha become [alpha, zeta]. Ids missing from the registry are dropped, so the list can
        // be shorter than the input.
        this.skills = skills.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(key -> SkillAPI.getSkillRegistry().get(key))
                .filter(Objects::nonNull)
                .toList();
    }

    @Override
    public boolean stillValid(Player player) {
        return player.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotIndex) {
        /* Negative button ID handles "Uncreate" click in GUI */
        if (slotIndex == UNCREATE_BUTTON_ID) {
            return this.uncreateCurrentSkill(player);
        }

        /* Directive Imprint button reopens second GUI (mode = 1) */
        if (slotIndex == DIRECTIVE_IMPRINT_BUTTON_ID) {
            return this.reopenDirectiveImprintMenu(player);
        }

        // Slot clicks are bounds-checked against the resolved list, so an out-of-range index falls
        // through to the default handler.
        if (slotIndex >= 0 && slotIndex < this.skills.size()) {
            if (!(this.ability instanceof AstralLightSkill)) {
                return false;
            }

            /* Clicked a slot button - the client just accepts it */
            if (player.level().isClientSide()) {
                // The client side only acknowledges the click; all state changes happen on the
                // server.
                return true;
            }

            /* On server, handle the skill selection */
            SkillStorage storage = SkillAPI.getSkillsFrom(player);
            Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
            // A player who no longer holds the creator skill, or a non-server player, gets no
            // action.
            if (creatorOpt.isEmpty() || !(player instanceof ServerPlayer)) {
                return false;
            }
            ManasSkillInstance creator = creatorOpt.get();
            AstralLightSkill creatorSkill = (AstralLightSkill) this.ability;
            ManasSkill picked = this.skills.get(slotIndex);

            if (this.mode == 0) {
                /* Mode 0: Create Constellation */
                return this.createSelectedSkill((ServerPlayer) player, creator, picked, creatorSkill);
            }

            if (this.mode == 1) {
                /* Mode 1: Directive Imprint */
                AstralLightSkill.ensureModeSlots(creator);
                // ensureModeSlots runs before the cooldown read. Directive imprint shares cooldown
                // slot 5 with reopenDirectiveImprintMenu.
                if (creator.onCoolDown(5)) {
                    return false;
                }
                boolean ok = AstralLightHelper.applyDirectiveImprint((ServerPlayer) player, creator, picked);
                if (ok) {
                    NightmareUltSkillConfig full =
                            ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
                    // Fallback used when the config or its AstralLight section is absent.
                    int cd = 600;
                    if (full != null && full.AstralLight != null) {
                        cd = full.AstralLight.directiveImprintCooldownSeconds;
                    }
                    // Cooldown is only started when the imprint succeeded, so a failed attempt can
                    // be retried at once.
                    creator.setCoolDown(cd, 5);
                    creator.markDirty();
                    storage.markDirty();
                    player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
                    player.closeContainer();
                }
                return ok;
            }

            return false;
        }
        // Ids that are neither the two special buttons nor a valid slot go to the default
        // container handling.
        return super.clickMenuButton(player, slotIndex);
    }

    @Override
    public ItemStack quickMoveStack(Player p, int i) {
        return ItemStack.EMPTY;
    }

    /**
     * The steps run in order: guard checks, pay, restore the old backup, tag the creator, create,
     * learn, equip. A refused learn rolls back only the payment and the tag, not the restore or
     * the mastery.
     */
    private boolean createSelectedSkill(ServerPlayer player, ManasSkillInstance creator, ManasSkill picked, AstralLightSkill creatorSkill) {
        /* Can only have one Constellation at a time */
        if (this.currentCreatedSkillId != null) {
            return false;
        }

        // A skill with no registry id cannot be written into the CreatedSkill tag, so it is
        // rejected.
        ResourceLocation pickedId = SkillAPI.getSkillRegistry().getId(picked);
        if (pickedId == null) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);

        /* Prevent duplicate if creatorSkill doesn't allow it */
        if (!creatorSkill.allowToCreateDuplicateAbility(creator, player, picked) && storage.getSkill(picked).isPresent()) {
            return false;
        }

        /* Check magicule cost */
        if (picked instanceof Skill skillData) {
            // Only Skill instances carry a magicule cost; any other picked type ends at the final
            // return false.
            double cost = SkillMenuHelper.resolveAcquiringMagiculeCost(skillData, picked);
            // The check pays the cost, none of it in creative, before anything is restored, so a
            // player short on magicules keeps the prior state untouched.
            double before = TensuraStorages.getExistenceFrom(player).getMagicule();
            if (EnergyHelper.isOutOfEnergy(player, 0.0, cost)) {
                return false;
            }
            // Paid is measured rather than assumed. For example, 1000 before and 750 after gives
            // 250 to refund, and an unchanged pool gives 0.
            double paid = before - TensuraStorages.getExistenceFrom(player).getMagicule();

            /* Restore whatever we had before */
            AstralLightHelper.restoreFromAstralBackup(player, creator);

            /* Store what we're creating */
            creator.getOrCreateTag().putString("CreatedSkill", pickedId.toString());

            /* Grant mastery */
            creatorSkill.onGainingCreatingMastery(creator, player);

            /* Create the constellation */
            TensuraSkillInstance created = new TensuraSkillInstance(picked);
            creatorSkill.onCreateAbility(creator, player, created);

            ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(this.ability);
            if (ownerId != null) {
                // The Creator tag is written after onCreateAbility and before learning, so the
                // learned instance carries the owner's id.
                created.getOrCreateTag().putString("Creator", ownerId.toString());
            }

            /* Teach it */
            boolean learned = SkillHelper.learnSkill(player, created, creatorSkill.getCreatedSkillTimer(creator, player));
            if (!learned) {
                // A refused learn gives back the magicule paid and drops the CreatedSkill tag,
                // which would name a skill this creator never made.
                EnergyHelper.gainMagicule(player, paid, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
                creator.getOrCreateTag().remove("CreatedSkill");
                return false;
            }

            /* Try to equip it */
            IAbility abilityData = TensuraStorages.getAbilityFrom(player);
            // Equips into the first empty slot among 0, 1 and 2. If all three are occupied, the
            // skill is learned but not equipped.
            if (abilityData.getAbilitySlot(0).getSkill() == null) {
                abilityData.setAbilitySlot(0, picked, 0);
            } else if (abilityData.getAbilitySlot(1).getSkill() == null) {
                abilityData.setAbilitySlot(1, picked, 0);
            } else if (abilityData.getAbilitySlot(2).getSkill() == null) {
                abilityData.setAbilitySlot(2, picked, 0);
            }
            abilityData.markDirty();

            creator.markDirty();
            storage.markDirty();

            // Recording the id blocks further creation from this menu until uncreate clears it.
            this.currentCreatedSkillId = pickedId;
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            return true;
        }
        return false;
    }

    private boolean uncreateCurrentSkill(Player player) {
        // The client clears its own copy so the screen updates without waiting for the server.
        if (player.level().isClientSide()) {
            this.currentCreatedSkillId = null;
            return true;
        }

        if (!(player instanceof ServerPlayer) || !(this.ability instanceof AstralLightSkill)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
        if (creatorOpt.isEmpty()) {
            return false;
        }

        ManasSkillInstance creator = creatorOpt.get();

        /* Find what we're removing */
        ResourceLocation currentId = this.currentCreatedSkillId;
        // Falls back to the creator's CreatedSkill tag when this menu was opened without a current
        // id. tryParse yields null for a malformed string, which ends in false.
        if (currentId == null && creator.getOrCreateTag().contains("CreatedSkill")) {
            currentId = ResourceLocation.tryParse(creator.getOrCreateTag().getString("CreatedSkill"));
        }
        if (currentId == null) {
            return false;
        }

        ManasSkill skill = SkillAPI.getSkillRegistry().get(currentId);
        if (skill != null) {
            // The snapshot is taken before forgetting, while the instance still exists. Nothing is
            // snapshotted if the player no longer holds the skill.
            storage.getSkill(skill).ifPresent(instance -> {
                /* Save backup before forgetting */
                AstralLightHelper.snapshotSkillBeforeForget(creator, instance);
                /* Now remove it */
                storage.forgetSkill(skill);
            });
        }

        /* Clear the stored ID */
        creator.getOrCreateTag().remove("CreatedSkill");
        creator.markDirty();
        // Runs after the creator is marked dirty, so the backup sync sees the cleared tag.
        AstralLightHelper.syncCreatedBackup((ServerPlayer) player, creator);
        storage.markDirty();

        this.currentCreatedSkillId = null;
        return true;
    }

    /**
     * Reopens the screen in mode 1, listing imprint targets. It checks the same cooldown slot 5
     * that a mode 1 slot click checks.
     */
    private boolean reopenDirectiveImprintMenu(Player player) {
        if (player.level().isClientSide()) {
            /* The client just accepts the click */
            return true;
        }

        if (!(player instanceof ServerPlayer) || !(this.ability instanceof AstralLightSkill)) {
            return false;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
        if (creatorOpt.isEmpty()) {
            return false;
        }

        ManasSkillInstance creator = creatorOpt.get();
        AstralLightSkill creatorSkill = (AstralLightSkill) this.ability;

        AstralLightSkill.ensureModeSlots(creator);
        if (creator.onCoolDown(5)) {
            return false;
        }

        List<ResourceLocation> targets = AstralLightHelper.listImprintTargetIds((ServerPlayer) player);
        // With no valid targets, the second screen is not opened and the click fails.
        if (targets.isEmpty()) {
            return false;
        }

        /* Open the second GUI */
        creatorSkill.openSkillCreationMenu(creator, (ServerPlayer) player, 1, targets);
        return true;
    }
}
