/*
 * Draws the Amatsumara Kiln menu on the Tensura orichalcum kiln texture: smelting arrow, fuel
 * flame, two molten bars and the two mixing-recipe arrows. The molten material for each bar is
 * looked up in the KILN_MOLTEN registry by the kiln's bar id. It is cached in two fields,
 * re-resolved only when `containerTick` sees the id change, and then used both to tint the bar and
 * to colour its tooltip. The mixing arrows are checked first on the client by `clickMenuButton`
 * and then sent to the server as button ids 0 and 1.
 */
package com.github.ixrotro.trnightmare.client.screen;

import com.github.ixrotro.trnightmare.menu.AmatsumaraKilnMenu;
import com.mojang.blaze3d.systems.RenderSystem;

import io.github.manasmods.tensura.data.recipe.KilnMoltenMaterial;
import io.github.manasmods.tensura.recipe.KilnMeltingRecipe;
import io.github.manasmods.tensura.registry.data.TensuraCustomData;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.awt.Color;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;

/**
 * Client screen for the Amatsumara Kiln. Draws Tensura's orichalcum kiln
 * background with the smelting progress arrow, fuel flame, the two molten
 * bars tinted by their material, and the mixing-recipe arrows.
 */
public class AmatsumaraKilnScreen extends AbstractContainerScreen<AmatsumaraKilnMenu> {
    /**
     * Both textures come from the tensura namespace. Sprites for the arrow, bars and mixing arrows
     * are read from rows below the 168-row background area of BACKGROUND.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tensura",
            "textures/gui/kiln/kiln_orichalcum_gui.png");
    private static final ResourceLocation BOOSTED_FLAME = ResourceLocation.fromNamespaceAndPath("tensura",
            "textures/gui/kiln/boosted_flame.png");

    /**
     * Cached so the registry is not scanned every frame. Empty means nothing is drawn for that
     * bar.
     */
    private Optional<KilnMoltenMaterial> leftBarMaterial = Optional.empty();
    private Optional<KilnMoltenMaterial> rightBarMaterial = Optional.empty();

    public AmatsumaraKilnScreen(AmatsumaraKilnMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        // Matches the 256x168 background texture.
        this.imageWidth = 256;
        this.imageHeight = 168;
        // Resolved here so the first frame already has the tint, before any `containerTick` runs.
        this.leftBarMaterial = materialOf(menu.getKiln().getLeftBarId());
        this.rightBarMaterial = materialOf(menu.getKiln().getRightBarId());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // The registry is re-queried only when the kiln's bar id no longer matches the cached
        // material.
        if (hasChanged(this.menu.getKiln().getLeftBarId(), this.leftBarMaterial)) {
            this.leftBarMaterial = materialOf(this.menu.getKiln().getLeftBarId());
        }
        if (hasChanged(this.menu.getKiln().getRightBarId(), this.rightBarMaterial)) {
            this.rightBarMaterial = materialOf(this.menu.getKiln().getRightBarId());
        }
    }

    /**
     * A linear scan of the registry that returns the first material whose type equals the id. The
     * result is empty if the id is absent or no material matches.
     */
    private Optional<KilnMoltenMaterial> materialOf(Optional<ResourceLocation> id) {
        return id.flatMap(location -> this.menu.level.registryAccess()
                .registryOrThrow(TensuraCustomData.KILN_MOLTEN)
                .stream()
                .filter(material -> material.type().equals(location))
                .findFirst());
    }

    /**
     * Reports a change when an id appears, when an id disappears, or when the cached material's
     * type differs from the id.
     */
    private static boolean hasChanged(Optional<ResourceLocation> barId, Optional<KilnMoltenMaterial> material) {
        if (barId.isEmpty()) {
            return material.isPresent();
        } else if (material.isEmpty()) {
            return true;
        } else {
            return !material.get().type().equals(barId.get());
        }
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float deltaTicks) {
        super.render(graphics, mouseX, mouseY, deltaTicks);
        this.renderTooltip(graphics, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY) {
        // Titles centred over the kiln and smeltery halves.
        RenderHelper.drawCenteredText(graphics, this.font, this.title, 88, this.titleLabelY + 1, Color.WHITE.getRGB(), false);
        RenderHelper.drawCenteredText(graphics, this.font, Component.translatable("tensura.kiln.smeltery_label"), 210, this.titleLabelY + 9, Color.WHITE.getRGB(), false);
        RenderHelper.drawCenteredText(graphics, this.font, this.playerInventoryTitle, 89, this.inventoryLabelY + 2, 4210752, false);
    }

    @Override
    protected void renderBg(GuiGraphics graphics, float partialTicks, int mX, int mY) {
        // This matches leftPos/topPos as the superclass centres them.
        int x = (this.width - this.imageWidth) / 2;
        int y = (this.height - this.imageHeight) / 2;
        graphics.blit(BACKGROUND, x, y, 0, 0, 256, 168);
        // Smelting progress arrow.
        if (this.menu.isSmelting()) {
            int progress = this.menu.getScaledProgress();
            // The arrow fills bottom-up. For progress 10, the destination top is y+62 and the
            // source starts at v 182 (168+24-10), so the bottom 10 rows of the sprite are shown.
            graphics.blit(BACKGROUND, x + 199, y + 72 - progress, 24, imageHeight + 24 - progress, 24, progress);
        }
        // Fuel flame.
        if (this.menu.hasFuel()) {
            // Draws only the bottom `p` rows of the 13x13 flame texture, anchored at y+90, so the
            // flame shrinks downward as fuel runs out.
            graphics.blit(BOOSTED_FLAME, x + 204, y + 90 - this.menu.getScaledFuelProgress(),
                    0.0f, (float) (13 - this.menu.getScaledFuelProgress()),
                    13, this.menu.getScaledFuelProgress(), 13, 13);
        }
        this.leftBarMaterial.ifPresent(molten -> {
            int progress = this.menu.getMoltenProgress();
            // The shader colour tints the grey bar sprite with the material's RGBA. It is reset to
            // white afterwards, otherwise everything drawn later would also be tinted.
            RenderSystem.setShaderColor(molten.red() / 255.0f, molten.green() / 255.0f, molten.blue() / 255.0f, molten.alpha() / 255.0f);
            graphics.blit(BACKGROUND, x + 18, y + 80 - progress, 0, imageHeight + 14, 13, progress);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        });
        this.rightBarMaterial.ifPresent(molten -> {
            // The right bar uses the magisteel progress but shares the same sprite and anchor row
            // as the left bar.
            int progress = this.menu.getMagisteelProgress();
            RenderSystem.setShaderColor(molten.red() / 255.0f, molten.green() / 255.0f, molten.blue() / 255.0f, molten.alpha() / 255.0f);
            graphics.blit(BACKGROUND, x + 145, y + 80 - progress, 0, imageHeight + 14, 13, progress);
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        });
        // Mixing arrows.
        if (this.menu.getKiln().hasPrevMixingRecipe()) {
            // When hovered, the sprite source shifts down 8 rows to the highlighted version. These
            // bounds are inclusive on both ends.
            boolean hovered = mX >= x + 69 && mX <= x + 73 && mY >= y + 40 && mY <= y + 48;
            graphics.blit(BACKGROUND, x + 69, y + 40, 14, imageHeight + (hovered ? 8 : 0), 4, 8);
        }
        if (this.menu.getKiln().hasNextMixingRecipe()) {
            boolean hovered = mX >= x + 103 && mX <= x + 107 && mY >= y + 40 && mY <= y + 48;
            graphics.blit(BACKGROUND, x + 103, y + 40, 19, imageHeight + (hovered ? 8 : 0), 4, 8);
        }
    }

    @Override
    protected void renderTooltip(GuiGraphics graphics, int mX, int mY) {
        super.renderTooltip(graphics, mX, mY);
        // The next arrow is checked before the previous one, and only one mixing tooltip is shown.
        if (this.menu.getKiln().hasNextMixingRecipe() && mX >= this.leftPos + 103 && mX <= this.leftPos + 107 && mY >= this.topPos + 40 && mY <= this.topPos + 48) {
            graphics.renderTooltip(this.font, Component.translatable("tooltip.tensura.kiln.mixing_right"), mX, mY);
        } else if (this.menu.getKiln().hasPrevMixingRecipe() && mX >= this.leftPos + 69 && mX <= this.leftPos + 73 && mY >= this.topPos + 40 && mY <= this.topPos + 48) {
            graphics.renderTooltip(this.font, Component.translatable("tooltip.tensura.kiln.mixing_left"), mX, mY);
        }
        // `isHovering` takes coordinates relative to leftPos/topPos, so this is a 15x76 area over
        // the left bar.
        if (this.isHovering(18, 5, 15, 76, mX, mY)) {
            // Molten bar tooltip
            if (this.menu.getKiln().getLeftBarId().equals(Optional.of(KilnMeltingRecipe.EMPTY)) || this.menu.getKiln().getMoltenAmount() <= 0) {
                graphics.renderTooltip(this.font, Component.translatable("tooltip.tensura.kiln.empty"), mX, mY);
            } else {
                String valueText = this.menu.getKiln().getMoltenAmount() + "/" + this.menu.getKiln().getMaxMoltenAmount();
                // If the material has not been resolved, no tooltip appears even though the bar is
                // not empty.
                this.leftBarMaterial.ifPresent(material -> this.renderMaterialTooltip(graphics, mX, mY, material, valueText));
            }
        }
        if (this.isHovering(143, 5, 15, 76, mX, mY)) {
            // Magisteel bar tooltip
            if (this.menu.getKiln().getRightBarId().equals(Optional.of(KilnMeltingRecipe.EMPTY)) || this.menu.getKiln().getMagicMaterialAmount() <= 0) {
                graphics.renderTooltip(this.font, Component.translatable("tooltip.tensura.kiln.empty"), mX, mY);
            } else {
                // Both values are shown in quarter units. For example, an amount of 250 appears as
                // "62.5" before the slash.
                String valueText = this.menu.getKiln().getMagicMaterialAmount() / 4f + "/" + this.menu.getKiln().getMaxMoltenAmount() / 4f;
                this.rightBarMaterial.ifPresent(material -> this.renderMaterialTooltip(graphics, mX, mY, material, valueText));
            }
        }
    }

    private void renderMaterialTooltip(GuiGraphics graphics, int mouseX, int mouseY, KilnMoltenMaterial material, String valueText) {
        // The material's display name key is built from its registry id as
        // "<namespace>.molten.<path>.material".
        MutableComponent materialName = Component.translatable("%s.molten.%s.material".formatted(material.type().getNamespace(), material.type().getPath()));
        MutableComponent component = Component.translatable("tooltip.tensura.kiln.molten_item", valueText, materialName)
            .withStyle(Style.EMPTY.withColor(new Color(material.red(), material.green(), material.blue()).getRGB()));
        graphics.renderTooltip(this.font, component, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double x, double y, int button) {
        int leftPos = (this.width - this.imageWidth) / 2;
        int topPos = (this.height - this.imageHeight) / 2;
        // The next arrow maps to button 0 and the previous arrow to button 1. The click applies
        // only if the local menu's `clickMenuButton` accepts it, and then the same id is sent to
        // the server. Any mouse button triggers it. Bounds here are exclusive on the right and
        // bottom.
        if (x >= (leftPos + 103) && x < (leftPos + 107) && y >= (topPos + 40) && y < (topPos + 48) && this.menu.clickMenuButton(this.minecraft.player, 0)) {
            // Without a game mode the click is reported as unhandled and no sound plays, although
            // `clickMenuButton` has already run on the client.
            if (this.minecraft.gameMode == null) return false;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0);
            return true;
        }
        if (x >= (leftPos + 69) && x < (leftPos + 73) && y >= (topPos + 40) && y < (topPos + 48) && this.menu.clickMenuButton(this.minecraft.player, 1)) {
            if (this.minecraft.gameMode == null) return false;
            Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
            this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1);
            return true;
        }
        return super.mouseClicked(x, y, button);
    }
}
