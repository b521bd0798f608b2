/*
 * Configures the shared star-creation screen for the Akashic Records skill. It passes a fixed
 * thirty-colour Theme and fixed English labels to the superclass. It reads the skill list, mode,
 * current created skill id and active/maximum created counts from the menu, and writes the
 * selected id back to it. Mode 1 switches the action, mode and action-label texts to the Star
 * order wording. Utility access depends on the player having a named AMNESIAC ego.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.feature.ego.api.EgoAPI;
import com.github.ixrotro.trnightmare.menu.AkashicRecordsCreationMenu;
import com.github.ixrotro.trnightmare.registry.PersonalityRegistry;

import io.github.manasmods.manascore.skill.api.ManasSkill;
import io.github.manasmods.manascore.skill.api.SkillAPI;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;

public class AkashicRecordsCreationScreen extends AbstractStarCreationScreen<AkashicRecordsCreationMenu> {
    private static final AbstractStarCreationScreen.Theme THEME = new AbstractStarCreationScreen.Theme(
            0xFF090B15, 0x291F3A5C, 0x21182C46, 0x171B2838, 0x224E747C, 0xD10C1020,
            0xE0131728, 0xD10D1120, 0x2C2C2F72, 0xFF8ED4FF,
            0xAA1B2446, 0xDD110F24, 0x98121928, 0x5F434A76, 0xB8172437,
            0x95B7AFFF, 0xD5344768, 0xFFD0C4FF, 0xD04E4A91, 0xE0716ADB,
            0xA86557AC, 0xAA9C8BFF, 0xFFE6D39B, 0xFFD7CAFF, 0xFFFFD57E,
            0xFF9AF0C4, 0xFFF4F7FF, 0xFFB3C4D7, 0xFFE2D8FF, 0x335B74FF
    );

    public AkashicRecordsCreationScreen(AkashicRecordsCreationMenu menu, Inventory inventory, Component title) {
        // The title argument is ignored; a translatable key supplies the heading instead.
        super(menu, inventory, Component.translatable("trnightmare.skill.akashic_records.creation_title"), THEME);
    }

    @Override
    protected ResourceLocation getSkillId(ManasSkill skill) {
        // Skill ids come from the ManasCore skill registry, not from the menu.
        return SkillAPI.getSkillRegistry().getId(skill);
    }

    @Override
    protected List<ManasSkill> getSkillOptions() {
        // Options and index lookups both read the same menu list, so an index returned below
        // matches the option order. indexOf returns -1 for a skill that is not listed.
        return this.menu.getSkills();
    }

    @Override
    protected int indexOfSkillInMenu(ManasSkill skill) {
        return this.menu.getSkills().indexOf(skill);
    }

    @Override
    protected String getTitleText() {
        return "AKASHIC RECORDS";
    }

    @Override
    protected String getSubtitleText() {
        return "Star archive";
    }

    @Override
    protected String getListLabel() {
        return "Records";
    }

    @Override
    protected String getSearchHintText() {
        return "Search library record";
    }

    @Override
    protected String getSearchLabel() {
        return "Archive search";
    }

    @Override
    protected String getActionText() {
        // Only mode 1 selects the order wording; any other mode value falls back to the record
        // wording.
        return this.menu.getMode() == 1 ? "Issue order" : "Open record";
    }

    @Override
    protected Component getActionTooltip() {
        return Component.literal(this.menu.getMode() == 1
                ? "Apply Star Order to the selected skill"
                : "Open the Akashic record selection");
    }

    @Override
    protected String getEmptyTitle() {
        return "No record selected";
    }

    @Override
    protected String getEmptySubtitle() {
        return "Choose a skill from the archive lattice";
    }

    @Override
    protected String getModeText() {
        return this.menu.getMode() == 1 ? "Star order" : "Creation target";
    }

    @Override
    protected String getHeaderHintText() {
        // An empty string here means no header hint text.
        return "";
    }

    @Override
    protected String getDetailFlavorText() {
        return "Skill Summary";
    }

    @Override
    protected String getActionLabelText() {
        return this.menu.getMode() == 1 ? "Star order" : "Archive route";
    }

    @Override
    protected int getMenuMode() {
        return this.menu.getMode();
    }

    @Override
    protected ResourceLocation getCurrentCreatedSkillId() {
        return this.menu.getCurrentCreatedSkillId();
    }

    @Override
    protected void setCurrentCreatedSkillId(ResourceLocation currentCreatedSkillId) {
        this.menu.setCurrentCreatedSkillId(currentCreatedSkillId);
    }

    @Override
    protected boolean canCreateWhileSkillActive() {
        // Creation is allowed only while the active count is below the maximum. For example, 2 of
        // 3 allows it, while 3 of 3 blocks it and the blocked-action text reports all 3 slots as
        // filled.
        return this.menu.getActiveCreatedCount() < this.menu.getMaxActiveCreatedCount();
    }

    @Override
    protected String getBlockedActionText() {
        return "All " + this.menu.getMaxActiveCreatedCount() + " creation slots are filled.";
    }

    @Override
    protected String getCreatedSkillPanelTitle() {
        return "Created Skills";
    }

    @Override
    protected String getCreatedSkillPanelStatusText() {
        return this.menu.getActiveCreatedCount() + "/" + this.menu.getMaxActiveCreatedCount() + " active";
    }

    @Override
    protected void onClientUncreateSuccess() {
    }

    @Override
    protected boolean hasUtilityAccess() {
        // The client and player are checked for null before the ego lookup. anyMatch stops at the
        // first AMNESIAC ego that has a name.
        return this.minecraft != null
                && this.minecraft.player != null
                && EgoAPI.getFrom(this.minecraft.player).getEgos().stream()
                .anyMatch(ego -> ego.getEgo() == PersonalityRegistry.AMNESIAC.get() && ego.hasName());
    }

    @Override
    protected String getSecondaryActionText() {
        return "Star order";
    }

    @Override
    protected String getSecondaryActionPanelTitle() {
        return "Star Order";
    }

    @Override
    protected String getSecondaryActionPanelSubtitle() {
        return "Focus the ego into a created skill";
    }

    @Override
    protected Component getSecondaryActionTooltip() {
        return Component.literal("Open Star Order target selection");
    }

    @Override
    protected int getSecondaryActionButtonId() {
        return -101;
    }

    @Override
    protected boolean rendersSecondaryActionAsStandalonePanel() {
        // Requests that the Star Order action be rendered as its own panel rather than as an
        // inline button.
        return true;
    }
}
