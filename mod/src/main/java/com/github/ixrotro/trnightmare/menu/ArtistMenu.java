package com.github.ixrotro.trnightmare.menu;

import com.github.ixrotro.trnightmare.config.ability.skill.NightmareUltSkillConfig;
import com.github.ixrotro.trnightmare.feature.imitator.ArtistSkillGrantHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorApplyHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorDisguiseHelper;
import com.github.ixrotro.trnightmare.feature.imitator.ImitatorRecord;
import com.github.ixrotro.trnightmare.registry.UltimateSkills;

import io.github.manasmods.manascore.config.ConfigRegistry;
import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.ManasSkillInstance;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/**
 * Artist's selection screen over a list of imitator records. In actor mode, clicking an entry
 * applies it as a disguise; in gallery mode, it grants the entry's skills temporarily via
 * {@link ArtistSkillGrantHelper}.
 */
public class ArtistMenu extends ImitatorMenu {

    /**
     * The mode is sent as a varint at the end of the open buffer.
     */
    private static final int MODE_ACTOR = 0;
    private static final int MODE_GALLERY = 1;

    private final int mode;

    /**
     * Reads the ability id, then the records (NBT, decoded with the player's registry access),
     * then the mode. This must match the two write methods below.
     */
    public ArtistMenu(int id, Inventory inventory, FriendlyByteBuf buf) {
        super(id,
                SkillAPI.getSkillRegistry().get(buf.readResourceLocation()),
                buf.readList(fpb -> ImitatorRecord.fromNbt(fpb.readNbt(), inventory.player.registryAccess())));
        this.mode = buf.readVarInt();
    }

    public ArtistMenu(int id, ManasSkill ability, List<ImitatorRecord> entries) {
        super(id, ability, entries);
        this.mode = MODE_ACTOR;
    }

    /** Gallery-mode constructor. */
    public ArtistMenu(int id, ManasSkill ability, List<ImitatorRecord> entries, boolean gallery) {
        super(id, ability, entries);
        // This overload always gives gallery mode. The flag's value is never read.
        this.mode = MODE_GALLERY;
    }

    public static void writeOpenBuffer(FriendlyByteBuf buf, ResourceLocation abilityId, List<ImitatorRecord> entries, HolderLookup.Provider lookup) {
        buf.writeResourceLocation(abilityId);
        buf.writeCollection(entries, (fpb, r) -> fpb.writeNbt(r.toNbt(lookup)));
        // The mode is written last, after the records, to match the read order.
        buf.writeVarInt(MODE_ACTOR);
    }

    /** Companion writer for the gallery-mode open packet. */
    public static void writeGalleryOpenBuffer(FriendlyByteBuf buf, ResourceLocation abilityId, List<ImitatorRecord> entries, HolderLookup.Provider lookup) {
        buf.writeResourceLocation(abilityId);
        buf.writeCollection(entries, (fpb, r) -> fpb.writeNbt(r.toNbt(lookup)));
        buf.writeVarInt(MODE_GALLERY);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server acts on a click. The client gets false.
        if (!(player instanceof ServerPlayer sp)) return false;
        List<ImitatorRecord> entries = this.getEntries();
        // The button id is the index into the entry list, so out-of-range ids are rejected.
        if (id < 0 || id >= entries.size()) return false;
        ImitatorRecord record = entries.get(id);
        if (this.mode == MODE_ACTOR) {
            // ACTOR mode: apply the chosen entry as a disguise through the Artist skill instance.
            Optional<ManasSkillInstance> artist = SkillAPI.getSkillsFrom(sp).getSkill(UltimateSkills.ARTIST.get());
            if (artist.isPresent()) {
                return ImitatorDisguiseHelper.applyFrom(
                        sp, artist.get(), record, true, false);
            }
            // Without the Artist skill, fall back to the config-gated apply path.
            NightmareUltSkillConfig cfg = ConfigRegistry.getConfig(NightmareUltSkillConfig.class);
            // Gated by the Artist config's epGateRatio.
            return ImitatorApplyHelper.apply(sp, record, cfg.Artist.epGateRatio, true, false, true);
        } else {
            // GALLERY mode: forget previous tagged set, grant fresh, then close the menu.
            ArtistSkillGrantHelper.forgetTagged(sp);
            ArtistSkillGrantHelper.grantTemporary(sp, record);
            player.closeContainer();
            return true;
        }
    }
}
