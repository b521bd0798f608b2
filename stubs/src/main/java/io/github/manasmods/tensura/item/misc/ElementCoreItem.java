// Stand-in for Tensura's ElementCoreItem: the core of an element.
package io.github.manasmods.tensura.item.misc;

import io.github.manasmods.tensura.ability.magic.Element;
import net.minecraft.world.item.Item;

public class ElementCoreItem extends Item {
    private final Element element;

    public ElementCoreItem(Element element) { super(new Item.Properties()); this.element = element; }

    public Element getElement() { return element; }
}
