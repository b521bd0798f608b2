// Stand-in for Tensura's HellfireMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.spiritual.fire;

import io.github.manasmods.tensura.ability.magic.Element;

public class HellfireMagic extends io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic {
    public HellfireMagic() { super(Element.FLAME, SpiritLevel.LORD); }
}
