// Stand-in for Tensura's AspectualMagic: magic of one aspect (fire, earth, space...).
package io.github.manasmods.tensura.ability.magic.aspectual;

import io.github.manasmods.tensura.ability.magic.Element;
import io.github.manasmods.tensura.ability.magic.Magic;

public class AspectualMagic extends Magic {
    public enum AspectualType {
        MISC(Element.UNIDENTIFIED), EARTH(Element.EARTH), SPACE(Element.SPACE), WIND(Element.WIND), ICE(Element.WATER),
        FIRE(Element.FLAME), WATER(Element.WATER), GRAVITY(Element.SPACE), LIGHTNING(Element.WIND), BARRIER(Element.UNIDENTIFIED),
        MENTAL(Element.UNIDENTIFIED), EXPLOSION(Element.FLAME), ILLUSION(Element.DARKNESS);
        private final Element element;
        AspectualType(Element element) { this.element = element; }
        public Element getElement() { return element; }
    }

    private final AspectualType aspectualType;

    public AspectualMagic(AspectualType aspectualType) { super(MagicType.ASPECTUAL); this.aspectualType = aspectualType; }

    public AspectualType getAspectualType() { return aspectualType; }
}
