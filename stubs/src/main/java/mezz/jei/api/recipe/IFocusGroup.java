// Stand-in for JEI's IFocusGroup: the focuses a recipe view was opened with.
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
