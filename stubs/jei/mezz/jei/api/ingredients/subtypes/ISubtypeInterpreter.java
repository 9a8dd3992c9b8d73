// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.ingredients.subtypes;

public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);
}
