/*
 * Supplies a star-creation screen with memorial-service texts, a fixed theme, and skill data read
 * from its menu. The base class receives the theme and a translated title at construction, then
 * queries the overridden methods for labels and data. Skill options and skill indices both come
 * from the menu's skill list, so an index always refers to a position in the options shown. Skill
 * ids are looked up in ManasCore's skill registry.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.SecretiveMemorialServiceMenu;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class SecretiveMemorialServiceScreen extends AbstractStarCreationScreen<SecretiveMemorialServiceMenu> {
    /**
     * Built once and shared by every instance; the integers go to the Theme constructor in the
     * order it declares, so reordering them changes what the base screen receives.
     */
    private static final AbstractStarCreationScreen.Theme THEME = new AbstractStarCreationScreen.Theme(
            -16381934, 723851330, 622465590, 420875818, 575103355,
            -787740134, -535621854, -787609061, 743452775, -4815617,
            -1440081859, -585823715, -1743581660, 1599421044, -1205921998, -1312382721, -682674830, -1001473,
            -798277750, -527869759, -1469756525, -1430745857,
            -1649765, -996097, -11654, -6884647, -527617, -4148010, -534529, 862872319
    );

    /**
     * The incoming title argument is not passed on; the base class always gets the translated
     * creation-title key instead.
     */
    public SecretiveMemorialServiceScreen(SecretiveMemorialServiceMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, Component.translatable("trnightmare.skill.secretive_manas.creation_title"), THEME);
    }

    @Override
    protected ResourceLocation getSkillId(ManasSkill skill) {
        // The id comes from ManasCore's skill registry rather than from the skill object itself.
        return SkillAPI.getSkillRegistry().getId(skill);
    }

    @Override
    protected List<ManasSkill> getSkillOptions() {
        return menu.getSkills();
    }

    @Override
    protected int indexOfSkillInMenu(ManasSkill skill) {
        // List.indexOf matches by equals and returns -1 when the skill is absent; it searches the
        // same list getSkillOptions returns, so a returned index is that option's position.
        return menu.getSkills().indexOf(skill);
    }

    @Override
    protected String getTitleText() { return "MEMORIAL SERVICE"; }

    @Override
    protected String getSubtitleText() { return "Archive of sacrificed secrets"; }

    @Override
    protected String getListLabel() { return "Sacrificed Skills"; }

    @Override
    protected String getSearchHintText() { return "Search archived skill"; }

    @Override
    protected String getSearchLabel() { return "Archive search"; }

    @Override
    protected String getActionText() { return "Archive memory"; }

    @Override
    protected Component getActionTooltip() {
        return Component.literal("Bind the selected sacrificed skill as a Secretive Manas submode");
    }

    @Override
    protected String getEmptyTitle() { return "No archive selected"; }

    @Override
    protected String getEmptySubtitle() { return "Choose a sacrificed skill from the memorial lattice"; }

    @Override
    protected String getModeText() { return "Memorial imprint"; }

    @Override
    protected String getHeaderHintText() { return "Weave one archived secret into a temporary submode"; }

    @Override
    protected String getDetailFlavorText() { return "Sacrificed Summary"; }

    @Override
    protected String getActionLabelText() { return "Archive route"; }

    @Override
    protected String getHoldPromptText() { return "Hold to archive"; }

    @Override
    protected int getMenuMode() {
        // Read from the menu on each call, so the value follows whatever mode the menu holds at
        // that moment.
        return menu.getMode();
    }

    @Override
    protected ResourceLocation getCurrentCreatedSkillId() {
        return null;
    }

    @Override
    protected void setCurrentCreatedSkillId(ResourceLocation currentCreatedSkillId) {
    }
}
