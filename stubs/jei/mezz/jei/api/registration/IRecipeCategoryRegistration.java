// Stand-in for the JEI API: only what MelviNia calls.
package mezz.jei.api.registration;

public class IRecipeCategoryRegistration {
}
