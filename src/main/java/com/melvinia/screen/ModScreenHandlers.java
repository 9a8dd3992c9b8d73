/*
 * Creates each of the mod's menu types and registers it in the game's menu registry under the
 * melvinia namespace, keeping what Reg.register returns in a public constant. Plain MenuType
 * entries build their handler from the sync id and player inventory only. The three
 * ExtendedScreenHandlerType entries also take a Data value through their handler's PACKET_CODEC.
 */
package com.melvinia.screen;

import com.melvinia.platform.Reg;
import com.melvinia.platform.fabric.screenhandler.v1.ExtendedScreenHandlerType;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

/**
 * Each menu type is registered when this class loads. Renaming an "melvinia" path changes its
 * registered id.
 */
public class ModScreenHandlers {

	/**
	 * FeatureFlags.VANILLA_SET makes the menu available under the vanilla feature set, which is
	 * enabled by default.
	 */
	public static final MenuType<OchemaScreenHandler> OCHEMA = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "ochema"),
		new MenuType<>(OchemaScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<InscriptionTableScreenHandler> INSCRIPTION_TABLE = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "inscription_table"),
		new MenuType<>(InscriptionTableScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<ScribesDeskScreenHandler> SCRIBES_DESK = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "scribes_desk"),
		new MenuType<>(ScribesDeskScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<ScribesShelfScreenHandler> SCRIBES_SHELF = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "scribes_shelf"),
		new MenuType<>(ScribesShelfScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	/**
	 * The infusion table, arcane anvil and rift altar use the extended type, so their factories
	 * also receive the Data value decoded by PACKET_CODEC.
	 */
	public static final MenuType<InfusionTableScreenHandler> INFUSION_TABLE = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "infusion_table"),
		new ExtendedScreenHandlerType<>(InfusionTableScreenHandler::new, InfusionTableScreenHandler.Data.PACKET_CODEC)
	);

	public static final MenuType<AthanorScreenHandler> ATHANOR = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "athanor"),
		new MenuType<>(AthanorScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<AthanorReserveScreenHandler> ATHANOR_RESERVE = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "athanor_reserve"),
		new MenuType<>(AthanorReserveScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<ArcaneAnvilScreenHandler> ARCANE_ANVIL = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "arcane_anvil"),
		new ExtendedScreenHandlerType<>(ArcaneAnvilScreenHandler::new, ArcaneAnvilScreenHandler.Data.PACKET_CODEC)
	);

	public static final MenuType<ArmoryCrateScreenHandler> ARMORY_CRATE = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "armory_crate"),
		new MenuType<>(ArmoryCrateScreenHandler::new, FeatureFlags.VANILLA_SET)
	);

	public static final MenuType<RiftAltarScreenHandler> RIFT_ALTAR = Reg.register(
		BuiltInRegistries.MENU,
		Identifier.fromNamespaceAndPath("melvinia", "rift_altar"),
		new ExtendedScreenHandlerType<>(RiftAltarScreenHandler::new, RiftAltarScreenHandler.Data.PACKET_CODEC)
	);

	/**
	 * The body is empty; calling this only forces the class to load, which runs every static
	 * registration above exactly once.
	 */
	public static void register() {}
}
