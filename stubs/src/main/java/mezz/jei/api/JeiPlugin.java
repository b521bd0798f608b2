// Stand-in for JEI's JeiPlugin: marks a JEI plugin class.
package mezz.jei.api;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.TYPE)
public @interface JeiPlugin {}
