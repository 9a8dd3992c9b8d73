// Stand-in for the Curios API: only what MelviNia calls.
package top.theillusivec4.curios.api.type;

public interface ISlotType {
}
