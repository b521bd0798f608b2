// Stand-in for Tensura's CreateGreaterUndeadMagic: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.ability.magic.spiritual.necromancy;

import io.github.manasmods.tensura.ability.magic.Element;

public class CreateGreaterUndeadMagic extends io.github.manasmods.tensura.ability.magic.spiritual.SpiritualMagic {
    public CreateGreaterUndeadMagic() { super(Element.DARKNESS, SpiritLevel.LORD); }
}
