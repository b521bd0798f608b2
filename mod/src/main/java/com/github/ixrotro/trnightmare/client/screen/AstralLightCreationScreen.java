/*
 * Sets up the shared star-creation screen for the Astral Light menu: the fixed colour theme, skill
 * options taken from the menu, and English labels. Labels that depend on the mode switch with the
 * menu's mode, and the secondary action sends button id -101 to enter Directive Imprint. The
 * selected created-skill id is read from and written to the menu, so the menu holds that state.
 * The Directive Imprint action is gated on the player having a named Amnesiac ego.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.menu.AstralLightCreationMenu;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class AstralLightCreationScreen extends AbstractStarCreationScreen<AstralLightCreationMenu> {
    /**
     * A fixed set of colours passed to the base screen; the order of the values follows Theme's
     * constructor.
     */
    private static final Theme THEME = new Theme(
            -16381677, 723008857, 605367626, 421210426, 574714233, -787869664,
            -535816151, -787869408, 740313196, -11020033, -1441320370, -586542300,
            -1743775448, 1597329510, -1206508489, -1970876417, -684502932, -7542017,
            -802200695, -531658829, -1472238968, -1435588393, -1649765, -7475457,
            -13972, -7409487, -854017, -6441528, -3344641, 863230207);

    public AstralLightCreationScreen(AstralLightCreationMenu menu, Inventory inventory, Component title) {
        // The incoming title is replaced with the translated Astral Light creation title.
        super(menu, inventory, Component.translatable("trnightmare.skill.astral_light.creation_title"), THEME);
    }

    @Override
    protected ResourceLocation getSkillId(ManasSkill skill) {
        // Skills are identified by their id in the ManasCore skill registry.
        return SkillAPI.getSkillRegistry().getId(skill);
    }

    @Override
    protected List<ManasSkill> getSkillOptions() {
        return this.menu.getSkills();
    }

    @Override
    protected int indexOfSkillInMenu(ManasSkill skill) {
        // This uses the same list as getSkillOptions, so indexes match the option order; indexOf
        // returns -1 for a skill that is not in the menu.
        return menu.getSkills().indexOf(skill);
    }

    @Override
    protected String getTitleText() {
        return "ASTRAL LIGHT";
    }

    @Override
    protected String getSubtitleText() {
        return "";
    }

    @Override
    protected String getListLabel() {
        return "Targets";
    }

    @Override
    protected String getSearchHintText() {
        return "Search creation target";
    }

    @Override
    protected String getSearchLabel() {
        return "Stellar search";
    }

    // Menu mode 1 is the Directive Imprint mode.
    @Override
    protected String getActionText() {
        // Mode 1 gives "Imprint skill"; every other mode value gives "Apply selection".
        return this.menu.getMode() == 1 ? "Imprint skill" : "Apply selection";
    }

    @Override
    protected Component getActionTooltip() {
        return Component.literal(this.menu.getMode() == 1
                ? "Apply Directive Imprint to the selected skill"
                : "Apply the Astral Light selection");
    }

    @Override
    protected String getEmptyTitle() {
        return "No target selected";
    }

    @Override
    protected String getEmptySubtitle() {
        return "Choose a skill from the light lattice";
    }

    @Override
    protected String getModeText() {
        return this.menu.getMode() == 1 ? "Directive imprint" : "Creation target";
    }

    @Override
    protected String getHeaderHintText() {

        return "";
    }

    @Override
    protected String getDetailFlavorText() {
        return "Skill Summary";
    }

    @Override
    protected String getActionLabelText() {
        return this.menu.getMode() == 1 ? "Directive imprint" : "Creation route";
    }

    @Override
    protected int getMenuMode() {
        return this.menu.getMode();
    }

    @Override
    protected ResourceLocation getCurrentCreatedSkillId() {
        // The getter and setter pass straight through to the menu, so the screen keeps no copy of
        // the selected id.
        return this.menu.getCurrentCreatedSkillId();
    }

    @Override
    protected void setCurrentCreatedSkillId(ResourceLocation currentCreatedSkillId) {
        this.menu.setCurrentCreatedSkillId(currentCreatedSkillId);
    }

    @Override
    protected boolean hasUtilityAccess() {
        // True only when a client player exists and one of its egos is the Amnesiac personality
        // and has a name; the null checks come first, so EgoAPI is never given a null player.
        return this.minecraft != null && this.minecraft.player != null && EgoAPI.getFrom(this.minecraft.player).getEgos().stream().anyMatch(instance -> instance.getEgo() == PersonalityRegistry.AMNESIAC.get() && instance.hasName());
    }

    @Override
    protected String getSecondaryActionText() {
        return "Directive imprint";
    }

    @Override
    protected String getSecondaryActionPanelTitle() {
        return "Directive Imprint";
    }

    @Override
    protected String getSecondaryActionPanelSubtitle() {
        return "Imprint a created skill with ego";
    }

    @Override
    protected Component getSecondaryActionTooltip() {
        return Component.literal("Open Directive Imprint target selection");
    }

    // Button id that switches the menu into Directive Imprint mode.
    @Override
    protected int getSecondaryActionButtonId() {
        return -101;
    }

    @Override
    protected boolean rendersSecondaryActionAsStandalonePanel() {
        // Returning true asks the base screen to draw the Directive Imprint action as its own
        // panel.
        return true;
    }
}
