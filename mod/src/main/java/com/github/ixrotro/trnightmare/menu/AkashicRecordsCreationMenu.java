/*
 * Backs the Akashic Records creation screen, which runs in one of two modes: mode 0 creates a
 * chosen skill for the player, and mode 1 applies star order to a chosen target. A skill button id
 * is an index into the sorted skills list; two negative ids handle uncreating and reopening the
 * star-order view. On the client, a mode-0 click or an uncreate only updates the local active
 * list, as a preview for the screen. The server runs the real checks against the player's
 * SkillStorage and then reloads the active list from AkashicRecordsHelper. After each reload or
 * preview, currentCreatedSkillId is the last entry of that list, and the server writes it to the
 * creator's "CreatedSkill" tag.
 */
package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsHelper;
import com.github.ixrotro.trnightmare.ability.skill.ultimate.AkashicRecordsSkill;
import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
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

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AkashicRecordsCreationMenu extends AbstractContainerMenu {
    /**
     * These ids are negative so they can never match a skill index, which clickMenuButton bounds
     * to 0 through size minus 1.
     */
    public static final int UNCREATE_BUTTON_ID = -100;
    public static final int STAR_ORDER_BUTTON_ID = -101;
    /**
     * The creator skill. Its instance is looked up in the player's storage on every server action,
     * and skill clicks are refused unless it is an AkashicRecordsSkill.
     */
    private final ManasSkill ability;

    /**
     * 0 means create and 1 means star order. For any other value the server refuses skill clicks,
     * while the client still answers true.
     */
    private final int mode;

    /**
     * Sorted by path, with ids the registry cannot resolve dropped, so a list index is the button
     * id the screen sends back. toList() makes it unmodifiable.
     */
    private final List<ManasSkill> skills;
    /**
     * A mutable copy, because the client preview adds to and removes from it. Order matters, since
     * the last entry becomes the current created skill.
     */
    private final List<ResourceLocation> activeCreatedSkillIds;
    private ResourceLocation currentCreatedSkillId;

    /**
     * Reads the buffer in a fixed order: creator id, mode, target ids, then active ids. The writer
     * must send them in that same order.
     */
    public AkashicRecordsCreationMenu(int pContainerId, Inventory pInventory, FriendlyByteBuf data) {
        this(pContainerId,
                SkillAPI.getSkillRegistry().get(data.readResourceLocation()),
                data.readInt(),
                data.readList(FriendlyByteBuf::readResourceLocation),
                data.readList(FriendlyByteBuf::readResourceLocation));
    }

    public AkashicRecordsCreationMenu(int pContainerId, ManasSkill ability, int mode, List<ResourceLocation> skillIds, List<ResourceLocation> activeIds) {
        super(NightmareMenuTypes.AKASHIC_RECORDS_CREATION.get(), pContainerId);
        this.ability = ability;
        this.mode = mode;
        this.activeCreatedSkillIds = new ArrayList<>(activeIds);
        // Sorting by path happens before resolving. For example, targets with paths "beta" and
        // "alpha" get indices 1 and 0 whatever order they were sent in.
        this.skills = skillIds.stream()
                .sorted(Comparator.comparing(ResourceLocation::getPath))
                .map(id -> SkillAPI.getSkillRegistry().get(id))
                .filter(Objects::nonNull)
                .toList();
        setCurrentCreatedFromActiveList();
    }

    public ManasSkill getAbility() {
        return this.ability;
    }

    public int getMode() {
        return this.mode;
    }

    public List<ManasSkill> getSkills() {
        return this.skills;
    }

    public ResourceLocation getCurrentCreatedSkillId() {
        return this.currentCreatedSkillId;
    }

    public void setCurrentCreatedSkillId(ResourceLocation currentCreatedSkillId) {
        this.currentCreatedSkillId = currentCreatedSkillId;
    }

    public int getActiveCreatedCount() {
        return this.activeCreatedSkillIds.size();
    }

    /**
     * Read from config on every call, so a config change applies without reopening the menu.
     */
    public int getMaxActiveCreatedCount() {
        return AkashicRecordsHelper.cfg().maxActiveCreatedSkills;
    }

    /**
     * Stays open as long as the player is alive, with no distance check or skill-ownership check.
     */
    public boolean stillValid(Player pPlayer) {
        return pPlayer.isAlive();
    }

    @Override
    public boolean clickMenuButton(Player player, int slotId) {
        // The special ids are handled first, then out-of-range ids go to the superclass, and only
        // then is slotId used as an index into skills.
        if (slotId == UNCREATE_BUTTON_ID) {
            return this.uncreateCurrentSkill(player);
        } else if (slotId == STAR_ORDER_BUTTON_ID) {
            return this.reopenStarOrderMenu(player);
        } else if (slotId < 0 || slotId >= this.skills.size()) {
            return super.clickMenuButton(player, slotId);
        }
        if (!(this.ability instanceof AkashicRecordsSkill)) return false;

        ManasSkill skill = this.skills.get(slotId);
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);

        // On the client, mode 0 only previews the selection so the screen updates at once, and
        // other modes just report success. The server repeats every check, so the preview can
        // differ from the result.
        if (player.level().isClientSide()) {
            return this.mode == 0 ? this.previewCreateSelection(skillId) : true;
        }

        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
        // Without the creator instance there is nothing to charge mastery or cooldown to, so the
        // click is refused.
        if (creatorOpt.isEmpty() || !(player instanceof ServerPlayer sp)) return false;

        ManasSkillInstance creator = creatorOpt.get();

        if (this.mode == 0) {
            return this.createSelectedSkill(sp, creator, skill, (AkashicRecordsSkill) this.ability);
        }
        if (this.mode != 1) return false;

        // Star-order mode: removal is allowed even on cooldown; starring is gated by the cooldown.
        AkashicRecordsSkill.ensureModeSlots(creator);
        // Computed before applyStarOrder runs, so the cooldown decision below uses the state from
        // before the change.
        boolean removal = AkashicRecordsHelper.isStarOrderRemoval(creator, skill);
        if (!removal && creator.onCoolDown(7)) return false;
        boolean ok = AkashicRecordsHelper.applyStarOrder(sp, creator, skill);
        if (ok) {
            // The cooldown is read from the config only on success and set only for a starring.
            // Closing the container makes the player reopen it to see the new state.
            NightmareUltSkillConfig full = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            int cd = full.AkashicRecords.starOrderCooldownSeconds;
            if (!removal) creator.setCoolDown(cd, 7);
            creator.markDirty();
            storage.markDirty();
            player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
            player.closeContainer();
        }
        return ok;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int slotId) {
        return ItemStack.EMPTY;
    }

    /**
     * Reloads from storage first, so the duplicate and limit checks use server state rather than
     * the client's preview list. The guards run in order: duplicate or limit, already owned, must
     * be a Tensura Skill, then magicule cost.
     */
    private boolean createSelectedSkill(ServerPlayer player, ManasSkillInstance creator, ManasSkill skill, AkashicRecordsSkill creatorSkill) {
        this.refreshActiveCreatedSkills(player, creator);
        ResourceLocation skillId = SkillAPI.getSkillRegistry().getId(skill);
        if (skillId == null) return false;

        if (this.activeCreatedSkillIds.contains(skillId) || this.activeCreatedSkillIds.size() >= getMaxActiveCreatedCount()) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(player);
        if (storage.getSkill(skill).isPresent()) {
            return false;
        }
        if (!(skill instanceof Skill tensuraSkill)) {
            return false;
        }

        double cost = SkillMenuHelper.resolveAcquiringMagiculeCost(tensuraSkill, skill);
        // The check pays the cost, none of it in creative; a refused learn below gives back what
        // it took.
        double before = TensuraStorages.getExistenceFrom(player).getMagicule();
        if (EnergyHelper.isOutOfEnergy(player, 0.0, cost)) return false;
        // The amount paid is measured as the magicule difference, so a refund returns exactly what
        // was taken. For example, 500 before and 380 after gives a paid amount of 120.
        double paid = before - TensuraStorages.getExistenceFrom(player).getMagicule();
        // Mastery and onCreateAbility run before the learn attempt. If learning is refused, only
        // the magicule is handed back.
        creatorSkill.onGainingCreatingMastery(creator, player);
        TensuraSkillInstance created = new TensuraSkillInstance(skill);
        creatorSkill.onCreateAbility(creator, player, created);

        // Tag the created instance with the creator id.
        ResourceLocation ownerId = SkillAPI.getSkillRegistry().getId(this.ability);
        if (ownerId != null) {
            created.getOrCreateTag().putString("Creator", ownerId.toString());
        }

        // The learn timer comes from the creator skill, given the creator instance and the player.
        boolean learned = SkillHelper.learnSkill(player, created, creatorSkill.getCreatedSkillTimer(creator, player));
        if (!learned) {
            EnergyHelper.gainMagicule(player, paid, EnergyHelper.GainType.NORMAL_EXCEED_MAX);
            return false;
        }

        // Put the skill into the first free ability slot.
        IAbility abilityData = TensuraStorages.getAbilityFrom(player);
        if (abilityData.getAbilitySlot(0).getSkill() == null) {
            abilityData.setAbilitySlot(0, skill, 0);
        } else if (abilityData.getAbilitySlot(1).getSkill() == null) {
            abilityData.setAbilitySlot(1, skill, 0);
        } else if (abilityData.getAbilitySlot(2).getSkill() == null) {
            abilityData.setAbilitySlot(2, skill, 0);
        }
        abilityData.markDirty();
        // Reloaded after learning, so currentCreatedSkillId comes from the list as it is now
        // stored.
        this.refreshActiveCreatedSkills(player, creator);

        // When the list is empty the key is removed, so a stale id cannot stay in the tag.
        if (this.currentCreatedSkillId != null) {
            creator.getOrCreateTag().putString("CreatedSkill", this.currentCreatedSkillId.toString());
        } else {
            creator.getOrCreateTag().remove("CreatedSkill");
        }

        creator.markDirty();
        storage.markDirty();
        player.playNotifySound(TensuraSoundEvents.GENERIC_CAST.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        return true;
    }

    /**
     * The client only removes the current id from its preview. The server makes the player forget
     * the current created skill and then rewrites the tag.
     */
    private boolean uncreateCurrentSkill(Player player) {
        if (player.level().isClientSide()) {
            return this.previewUncreateCurrentSkill();
        } else if (player instanceof ServerPlayer serverPlayer && this.ability instanceof AkashicRecordsSkill) {
            SkillStorage storage = SkillAPI.getSkillsFrom(serverPlayer);
            Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
            if (creatorOpt.isEmpty()) {
                return false;
            } else {
                ManasSkillInstance creator = creatorOpt.get();
                this.refreshActiveCreatedSkills(serverPlayer, creator);
                ResourceLocation currentId = this.currentCreatedSkillId;
                // If the reloaded list is empty, this falls back to the id stored in the tag.
                // tryParse gives null for a malformed string, which then ends in false.
                if (currentId == null && creator.getOrCreateTag().contains("CreatedSkill")) {
                    currentId = ResourceLocation.tryParse(creator.getOrCreateTag().getString("CreatedSkill"));
                }

                if (currentId == null) {
                    return false;
                } else {
                    ManasSkill skill = SkillAPI.getSkillRegistry().get(currentId);
                    if (skill != null) {
                        // The skill is forgotten only when the player has it. If the registry has
                        // no entry, nothing is forgotten, but the tag is still rewritten and true
                        // is returned.
                        storage.getSkill(skill).ifPresent(instance -> storage.forgetSkill(skill));
                    }

                    this.refreshActiveCreatedSkills(serverPlayer, creator);
                    if (this.currentCreatedSkillId != null) {
                        creator.getOrCreateTag().putString("CreatedSkill", this.currentCreatedSkillId.toString());
                    } else {
                        creator.getOrCreateTag().remove("CreatedSkill");
                    }

                    creator.markDirty();
                    storage.markDirty();
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Reopens this menu in mode 1 with a fresh target list. The request is refused while cooldown
     * slot 7 is active or when there are no targets.
     */
    private boolean reopenStarOrderMenu(Player player) {
        if (player.level().isClientSide()) {
            // The client returns true without changing anything; the server decides whether a new
            // menu opens.
            return true;
        }
        if (!(player instanceof ServerPlayer serverPlayer) || !(this.ability instanceof AkashicRecordsSkill creatorSkill)) {
            return false;
        }
        SkillStorage storage = SkillAPI.getSkillsFrom(serverPlayer);
        Optional<ManasSkillInstance> creatorOpt = storage.getSkill(this.ability);
        if (creatorOpt.isEmpty()) return false;
        ManasSkillInstance creator = creatorOpt.get();
        AkashicRecordsSkill.ensureModeSlots(creator);
        if (creator.onCoolDown(7)) return false;
        List<ResourceLocation> targets = AkashicRecordsHelper.listStarOrderTargets(serverPlayer, creator);
        if (targets.isEmpty()) return false;
        creatorSkill.openSkillCreationMenu(creator, serverPlayer, 1, targets);
        return true;
    }

    /**
     * Mirrors only the server's duplicate and limit checks. It does not check ownership or cost,
     * so the server may still refuse a click that previewed as accepted.
     */
    private boolean previewCreateSelection(ResourceLocation skillId) {
        if (skillId != null && !this.activeCreatedSkillIds.contains(skillId) && this.activeCreatedSkillIds.size() < this.getMaxActiveCreatedCount()) {
            this.activeCreatedSkillIds.add(skillId);
            this.setCurrentCreatedFromActiveList();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Removes the current entry, which is the last one, so the one before it becomes current.
     */
    private boolean previewUncreateCurrentSkill() {
        if (this.currentCreatedSkillId == null) {
            return false;
        } else {
            this.activeCreatedSkillIds.remove(this.currentCreatedSkillId);
            this.setCurrentCreatedFromActiveList();
            return true;
        }
    }

    /**
     * The helper fills activeCreatedSkillIds, replacing its whole contents.
     */
    private void refreshActiveCreatedSkills(ServerPlayer player, ManasSkillInstance creator) {
        // First bring the persisted list in line with the skills the player has learned.
        AkashicRecordsHelper.syncCreatedQueueFromLearned(player, creator);
        this.activeCreatedSkillIds.clear();
        this.activeCreatedSkillIds.addAll(AkashicRecordsHelper.listActiveCreatedIds(player, creator));
        this.setCurrentCreatedFromActiveList();
    }

    /**
     * Takes the last entry: for [a, b, c] the current id is c, and an empty list gives null.
     */
    private void setCurrentCreatedFromActiveList() {
        this.currentCreatedSkillId = this.activeCreatedSkillIds.isEmpty() ? null : this.activeCreatedSkillIds.get(this.activeCreatedSkillIds.size() - 1);
    }
}
