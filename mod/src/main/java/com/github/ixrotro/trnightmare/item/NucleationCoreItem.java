/*
 * Builds a Tensura element core from a DragonType. The constructor maps the type to an Element
 * before calling the superclass and keeps the type, which dragonType() exposes. The tooltip adds a
 * single hint line after the superclass's own lines.
 */
package com.github.ixrotro.trnightmare.item;

import com.github.ixrotro.trnightmare.feature.dragon.DragonType;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.item.misc.ElementCoreItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * An element core bound to a dragon type. The {@link Element} is derived from the
 * dragon type, which is kept so callers can tell which lineage the core belongs to.
 */
public class NucleationCoreItem extends ElementCoreItem {

    private final DragonType dragonType;

    public NucleationCoreItem(DragonType dragonType) {
        // elementFor must be static because it runs before super has finished, when no instance
        // fields exist yet.
        super(elementFor(dragonType));
        this.dragonType = dragonType;
    }

    public DragonType dragonType() {
        return dragonType;
    }

    private static Element elementFor(DragonType type) {
        // The switch expression has no default, so the compiler requires a case for each
        // DragonType constant; a new constant will not compile until it has a mapping here.
        return switch (type) {
            case VELDORA -> Element.WIND;
            case VELGRYND -> Element.FLAME;
            case VELZARD -> Element.WATER;
            case VELGAIA -> Element.EARTH;
            case VELIHILITY -> Element.SPACE;
        };
    }

    @Override
    public void appendHoverText(ItemStack pStack, Item.TooltipContext pContext, List<Component> pTooltipComponents,
                                TooltipFlag pIsAdvanced) {
        // Calling super first places the hint below the lines added by ElementCoreItem.
        super.appendHoverText(pStack, pContext, pTooltipComponents, pIsAdvanced);
        pTooltipComponents.add(Component.translatable("trnightmare.item.nucleation_core.hint")
                .withStyle(ChatFormatting.GRAY));
    }
}
