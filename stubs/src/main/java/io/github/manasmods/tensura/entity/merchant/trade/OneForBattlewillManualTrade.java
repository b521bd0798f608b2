// Stand-in for Tensura's OneForBattlewillManualTrade: the members this mod calls, plain state, no game engine.
package io.github.manasmods.tensura.entity.merchant.trade;

public class OneForBattlewillManualTrade {
}
