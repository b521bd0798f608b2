// Stand-in for Mojang's App: a value of type A inside the type constructor F.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {}
