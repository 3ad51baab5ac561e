package com.raldania.furby;

import com.raldania.utils.SSFunctions;
import com.raldania.utils.SSResourceManager;

import java.util.Random;
import java.util.Vector;

public class Items
{
	public static final int TIME_RESPAWN_ITEMS = 10000;
	private Vector itemsRecolected;
	
	//Tipos de Items
	public static final int TYPE_MATERIAL	= 0;
	public static final int TYPE_MANUFACTURE = 1;
	public static final int TYPE_ICON		= 2;

	/**
	 * These select the low or high end in the get*Level methods. They share values with
	 * TYPE_MATERIAL and TYPE_MANUFACTURE but not their meaning.
	 */
	public static final int TYPE_MIN = 0;
	public static final int TYPE_MAX = 1;

	//Materiales
	public static final int MAT_NUM_CATEGORIES = 9;
	public static final int MAT_NUM_ITEMS = 45;
	public static final int MAT_INDEX_CATEGORIES = 0;
	/**
	 * Item names follow the MAT_NUM_CATEGORIES category names, so getNameItem adds 9 to a material
	 * id.
	 */
	public static final int MAT_INDEX_ITEMS = MAT_NUM_CATEGORIES*1;
	/**
	 * This is also applied to manufactures sold in the store.
	 */
	public static final int MAT_PERCENT_SELL = 60;
	/**
	 * This is indexed by material id. There are 46 entries, so the trailing 0 covers
	 * ITEM_PACKAGE_QUEST (45). All values must stay within 127 to fit a byte.
	 */
	private byte [] itemsMaterialsPrice = new byte[]{ 
		/* 0. Almeja, Vieira, Ostra, Concha Reina, Caracola - Conchas */
		/* 5. Canto Rodado, Cuarzo, Basalto, Cristal de Roca, Piedra de la Luna - Piedras */
		/* 10. Sardina, Merluza, Lubina, Trucha, Salmon - Peces */
		/* 15. Perejil, Canela, Laurel, Menta, Oregano - Hierbas */
		/* 20. Bambu, Pino, Roble, Nogal, Ebano - Madera */
		/* 25. Patata, Sandia, Zanahoria, Fresa, Lechuga - Verduras 1 */
		/* 30. Naranja, Pimiento, Manzana, Tomate, Kiwi - Verduras 2 */
		/* 35. Clavos, Cuerda, Cuero, Metal, Tela - Manufacturas */
		/* 40. Aceite, Azucar, Harina, Leche, Sal - Cook*/
		1,	2,	3,	4,	5, 
		1,	2,	3,	4,	5, 
		1,	2,	3,	4,	5, 
		1,	2,	3,	4,	5, 
		1,	2,	3,	4,	5, 
		2,	4,	6,	8,	10, 
		2,	4,	6,	8,	10, 
		32,48,80,64,80,48,32,48,64,	32, 
		0
	};
	/**
	 * There is one animation number per material id, 0 to 45, so there are 46 entries.
	 */
	private byte [] itemsMaterialsAnim = new byte[]{ 
		/* 0. Almeja, Vieira, Ostra, Concha Reina, Caracola - Conchas */
		/* 5. Canto Rodado, Cuarzo, Basalto, Cristal de Roca, Piedra de la Luna - Piedras */
		/* 10. Sardina, Merluza, Lubina, Trucha, Salmon - Peces */
		/* 15. Perejil, Canela, Laurel, Menta, Oregano - Hierbas */
		/* 20. Bambu, Pino, Roble, Nogal, Ebano - Madera */
		/* 25. Patata, Sandia, Zanahoria, Fresa, Lechuga - Verduras 1 */
		/* 30. Naranja, Pimiento, Manzana, Tomate, Kiwi - Verduras 2 */
		/* 35. Clavos, Cuerda, Cuero, Metal, Tela - Manufacturas */
		/* 40. Aceite, Azucar, Harina, Leche, Sal - Cook*/
		0,	0,	0,	1,	1,	2,	2,	2,	3,	3,  
		4,	4,	4,	5,	5,	6,	7,	19,	6,	7, 
		8,	8,	8,	8,	8,	9,	10,	11,	12,	13, 
		14,	15,	16,	17,	18,	19,	19,	19, 
		19,	19,	6,	19,	19,	6, 
		19,	38
	};
	
	
// Puntos de Ambiente
	/*
		-2 Odia
		-1 Molesta
		0 Neutro
		1 Gusta
		2 Adora
		5 Perfecto
		10 Comestible
	*/

//Categorias Inventarios Materiales 
	public static final int CAT_CONCHAS 		= 0;
	public static final int CAT_GEOLOGY 		= 1;
	public static final int CAT_FISH 			= 2;
	public static final int CAT_PLANT 			= 3;
	public static final int CAT_CHOP 			= 4;
	public static final int CAT_JARDINERIA		= 5;
//Categorias Inventario Manufacturas
	public static final int CAT_TOOLS 			= 6;
	public static final int CAT_FURNITURE 		= 7;
	public static final int CAT_ORNAMENT 		= 8;
	public static final int CAT_MEAL			= 9;
//Categoria Inventario Complementos
	public static final int CAT_OTHERS			= 10;
	
//Manufacturas
	public static final int MANUF_NUM_CATEGORIES = 10;
	public static final int MANUF_NUM_ITEMS	= 90;
	public static final int MANUF_INDEX_CATEGORRIES = 0;
	/**
	 * Likewise, manufacture names start after the 10 category names.
	 */
	public static final int MANUF_INDEX_ITEMS = MANUF_NUM_CATEGORIES*1;
	public static final int MANUF_INDEX_ITEMS_CAT_0 = MANUF_INDEX_ITEMS;
	public static final int MANUF_INDEX_ITEMS_CAT_1 = MANUF_INDEX_ITEMS_CAT_0 + 3;
	public static final int MANUF_INDEX_ITEMS_CAT_2 = MANUF_INDEX_ITEMS_CAT_1 + 3;
	public static final int MANUF_INDEX_ITEMS_CAT_3 = MANUF_INDEX_ITEMS_CAT_2 + 3;
	public static final int MANUF_INDEX_ITEMS_CAT_4 = MANUF_INDEX_ITEMS_CAT_3 + 3;
	public static final int MANUF_INDEX_ITEMS_CAT_5 = MANUF_INDEX_ITEMS_CAT_4 + 3;
	/**
	 * This is a running offset into the manufacture name list. For example, CAT_6 = 10+3*5+24 =
	 * 49, and CAT_9 reaches 97.
	 */
	public static final int MANUF_INDEX_ITEMS_CAT_6 = MANUF_INDEX_ITEMS_CAT_5 + 24;
	public static final int MANUF_INDEX_ITEMS_CAT_7 = MANUF_INDEX_ITEMS_CAT_6 + 15;
	public static final int MANUF_INDEX_ITEMS_CAT_8 = MANUF_INDEX_ITEMS_CAT_7 + 25;
	public static final int MANUF_INDEX_ITEMS_CAT_9 = MANUF_INDEX_ITEMS_CAT_8 + 8;
	/**
	 * This is indexed by manufacture id 0-77: 15 tools, 24 furniture, 12 ornaments and 27 meals
	 * and drinks.
	 */
	private byte[] itemsManufacturesPrice = new byte[]{ 
		/* Herramientas */
		/* Caña de Bambu, Caña de Madera, Caña de Fibra */
		/* Hacha de Piedra, Hacha de Hierro, Hacha de Acero */
		/* Martillo de Madera, Martillo de Hierro, Martillo de Acero */
		/* Parrilla, Sarten , Olla */
		/* Azada de Madera, Azada de Hierro, Azada de Acero */
		5, 14, 22,		3, 12, 19,		2, 12, 18,		6, 12, 23,		3, 12, 18,	
		/* Muebles */
		/* Armario Sencillo, Armario Ropero, Armario Doble, Armario de Lujo*/ 
		/* Cama de Revista, Cama Sencilla, Cama de Matrimonio, Cama de Dosel */ 
		/* Cocina de Leña, Cocina de Gas, Cocina de Lujo, Cocina Profesional */ 
		/* Mesilla, Mesa de Cocina, Mesa de Comedor, Mesa de Fiesta */ 
		/* Sillón de 1 Plaza, Butaca, Sofa de 3 Plazas, Sofa de Lujo */ 
		/* Taburete, Silla, Mecedora, Trono */
		/* Estera, Alfombra, Moqueta, Tapiz */
		9, 19, 33, 54, 12, 20, 35, 48, 8, 20, 32, 50, 9, 16, 28, 52, 12, 24, 29, 50, 7, 12, 25, 51,	
		/* Colgante, Collar, Medallón, Atrapasueños */
		/* Lienzo, Cuadro, Retrato, Mural */
		/* Bongo, Tambor, Trompeta */
		15, 28, 36, 52, 8, 22, 35, 53, 10, 22, 34, 60,
		/* Sardinas Asadas, Pescado Rebozado, Ensalada */
		/* Tomates Rellenos, Trucha Rellena, Pescado */
		/* Ensalada de Patatas, Pimiento Asado, Salmon al Horno */
		/* Sopa de Pescado, Salmon Ahumado, Crema de Verduras */
		15, 25, 30, 7, 7, 20, 18, 17, 10, 19, 18, 20, 
		/* Zumo de Naranja, Tart de Manzana, Manzanas Asadas */
		/* Mermelada de Manzana, Zumo de Sandia, Tarta de Fresas */
		/* Batido de Fresa, Mermelada de Fresa, Zumo de Frutas */
		/* Tarta de Kiwi, Macedonia, Mermelada de Kiwi */
		19, 22, 29, 7, 12, 11, 11, 16, 23, 16, 16, 23, 30, 27, 21, 
	};
//Cantidad de items en la tienda y lista de items comprables a tiendas

	private static int STORE_LIMIT_MATERIALES = 20;
	/**
	 * These are {id, price} pairs. Ids are material ids in the first 20 pairs and manufacture ids
	 * after that, so 3 here is Hacha de Piedra. Prices exceed the byte range (up to 750), hence
	 * short.
	 */
	private short [] itemsStore = new short[]
	{
		35,  2,		// Clavos
		40,  3,		// Aceite
		36,  3,		// Cuerda
		37,  5,		// Cueros
		43,  4,		// Leche
		38,  4,		// Metal
		39,  5,		// Tela
		41,  2,		// Azucar
		42,  3,		// Harina
		44,  2,		// Sal
		
		25,  4,		// Patata 				- 4
		26,  8,		// Sandia 				- 8
		27, 12,		// Zanahoria 			- 12
		28, 16,		// Fresa 				- 16
		29, 20,		// Lechuga 				- 20
		30,  4,		// Naranja 				- 4
		31,  8,		// Pimiento 			- 8
		32, 12,		// Manzana 				- 12
		33, 16,		// Tomate 				- 16
		34, 20,		// Kiwi					- 20
	
	// El resto hasta el final
		3,  10,		// Hacha de Piedra 		- 10
		78, 100, 	// Nevera 				- 100
		79, 250,	// Frigorifico 			- 250
		80, 450,	// Frigorifico Grande 	- 450
		81, 750,	// Frigorifico Lujo 	- 750
		82, 100,	// TV Pequeña 			- 100
		83, 250,	// TV Grande 			- 250
		84, 450,	// TV Panoramica 		- 450
		85, 750,	// TV Plasma 			- 750
		86, 750,	// Consola 				- 750
		87, 100,	// Pelota 				- 100
		88, 250,	// Frisbee 				- 250
		89, 450,	// Palas 				- 450
		90, 500,	// Regalo 				- 500
	};

	//ID Materiales / Conchas 		
	public static final int ITEM_ALMEJA			= 0;	// LEVEL 1
	public static final int ITEM_VIEIRA			= 1;	// LEVEL 2
	public static final int ITEM_OSTRA			= 2;	// LEVEL 3
	public static final int ITEM_CONCHA_REINA	= 3;	// LEVEL 4
	public static final int ITEM_CARACOLA		= 4;	// LEVEL 5
	/* Piedras */
	public static final int ITEM_CANTO_RODADO	= 5;	// LEVEL 1
	public static final int ITEM_CUARZO			= 6;	// LEVEL 2
	public static final int ITEM_BASALTO		= 7;	// LEVEL 3
	public static final int ITEM_CRISTAL_DE_ROCA= 8;	// LEVEL 4
	public static final int ITEM_PIEDRA_DE_LUNA	= 9;	// LEVEL 5
	/* Peces */
	public static final int ITEM_SARDINA		= 10;	// LEVEL 1
	public static final int ITEM_MERLUZA		= 11;	// LEVEL 2
	public static final int ITEM_LUBINA			= 12;	// LEVEL 3
	public static final int ITEM_TRUCHA			= 13;	// LEVEL 4
	public static final int ITEM_SALMON			= 14;	// LEVEL 5
	/* Hierbas */
	public static final int ITEM_PEREJIL		= 15;	// LEVEL 1
	public static final int ITEM_CANELA			= 16;	// LEVEL 2
	public static final int ITEM_LAUREL			= 17;	// LEVEL 3
	public static final int ITEM_MENTA			= 18;	// LEVEL 4
	public static final int ITEM_OREGANO		= 19;	// LEVEL 5
	/* Madera */
	public static final int ITEM_BAMBU			= 20;	// LEVEL 1
	public static final int ITEM_PINO			= 21;	// LEVEL 2
	public static final int ITEM_ROBLE			= 22;	// LEVEL 3
	public static final int ITEM_NOGAL			= 23;	// LEVEL 4
	public static final int ITEM_EBANO			= 24;	// LEVEL 5
	/* Verduras 1 */
	public static final int ITEM_PATATA			= 25;	// LEVEL 1
	public static final int ITEM_SANDIA			= 26;	// LEVEL 2
	public static final int ITEM_ZANAHORIA		= 27;	// LEVEL 3
	public static final int ITEM_FRESA			= 28;	// LEVEL 4
	public static final int ITEM_LECHUGA		= 29;	// LEVEL 5
	/* Verduras 2 */
	public static final int ITEM_NARANJA		= 30;	// LEVEL 1
	public static final int ITEM_PIMIENTO		= 31;	// LEVEL 2
	public static final int ITEM_MANZANA		= 32;	// LEVEL 3
	public static final int ITEM_TOMATE			= 33;	// LEVEL 4
	public static final int ITEM_KIWI			= 34;	// LEVEL 5
	/* Manufacturas */
	public static final int ITEM_CLAVOS			= 35;	// LEVEL 1
	public static final int ITEM_CUERDA			= 36;	// LEVEL 2
	public static final int ITEM_CUERO			= 37;	// LEVEL 3
	public static final int ITEM_METAL			= 38;	// LEVEL 4
	public static final int ITEM_TELA			= 39;	// LEVEL 5
	/* Manufacturas 2*/
	public static final int ITEM_ACEITE			= 40;	// LEVEL 1
	public static final int ITEM_AZUCAR			= 41;	// LEVEL 2
	public static final int ITEM_HARINA			= 42;	// LEVEL 3
	public static final int ITEM_LECHE			= 43;	// LEVEL 4
	public static final int ITEM_SAL			= 44;	// LEVEL 5
	
	// Package Quest
	public static final int ITEM_PACKAGE_QUEST = 45;

	
//ID Manufacturas / Herramientas	
	public static final int ITEM_CAÑA_BAMBU 			= 0;   
	public static final int ITEM_CAÑA_MADERA			= 1;   
	public static final int ITEM_CAÑA_FIBRA 			= 2; //LEVEL 3
	public static final int ITEM_HACHA_PIEDRA			= 3;   
	public static final int ITEM_HACHA_HIERRO 			= 4;    
	public static final int ITEM_HACHA_ACERO			= 5;   //LEVEL 3
	public static final int ITEM_MARTILLO_MADERA		= 6;    
	public static final int ITEM_MARTILLO_HIERRO		= 7;    
	public static final int ITEM_MARTILLO_ACERO			= 8; //LEVEL 3
	public static final int ITEM_PARRILLA				= 9;    
	public static final int ITEM_SARTEN		 			= 10;   
	public static final int ITEM_OLLA		 			= 11;    //LEVEL 3
	public static final int ITEM_AZADA_MADERA 			= 12;    
	public static final int ITEM_AZADA_HIERRO 			= 13;    
	public static final int ITEM_AZADA_ACERO 			= 14; //LEVEL 3
	
	
//ID Manufacturas / Muebles a	
	public static final int ITEM_ARMARIO_SIMPLE 		= 15; 
	public static final int ITEM_ARMARIO_ROPERO			= 16; 
	public static final int ITEM_ARMARIO_DOBLE 			= 17; 
	public static final int ITEM_ARMARIO_LUJO 			= 18; 
	public static final int ITEM_CAMASTRO 				= 19; 
	public static final int ITEM_CAMA_SIMPLE 			= 20;
	public static final int ITEM_CAMA_DOBLE 			= 21;
	public static final int ITEM_CAMA_DOSEL 			= 22; 
	public static final int ITEM_COCINA_LEÑA 			= 23; 
	public static final int ITEM_COCINA_GAS 			= 24;
	public static final int ITEM_COCINA_LUJO 			= 25;
	public static final int ITEM_COCINA_PROFESIONAL		= 26; 
	public static final int ITEM_MESILLA 				= 27;
	public static final int ITEM_MESA_COCINA 			= 28;         
	public static final int ITEM_MESA_COMEDOR 			= 29;       
	public static final int ITEM_MESA_FIESTA 			= 30; 
	public static final int ITEM_SILLON 				= 31; 
	public static final int ITEM_BUTACA		 			= 32; 
	public static final int ITEM_SOFA 					= 33; 
	public static final int ITEM_SOFA_DOBLE 			= 34; 
	public static final int ITEM_TABURETE 				= 35; 
	public static final int ITEM_SILLA 					= 36; 
	public static final int ITEM_MECEDORA 				= 37;
	public static final int ITEM_TRONO	 				= 38; 
	public static final int ITEM_ESTERA 				= 39; 
	public static final int ITEM_ALFOMBRA	 			= 40; 
	public static final int ITEM_MOQUETA	 			= 41; 
	public static final int ITEM_TAPIZ	 				= 42; 
	
//ID Manufacturas / Orn  

	public static final int ITEM_COLGANTE 		= 43;
	public static final int ITEM_COLLAR 		= 44; 
	public static final int ITEM_MEDALLON 		= 45; 
	public static final int ITEM_ATRAPASUEÑOS 	= 46; 
	public static final int ITEM_LIENZO 		= 47; 
	public static final int ITEM_CUADRO 		= 48; 
	public static final int ITEM_RETRATO 		= 49; 
	public static final int ITEM_MURAL 			= 50; 
	public static final int ITEM_BONGO 			= 51; 
	public static final int ITEM_TAMBOR 		= 52; 
	public static final int ITEM_TROMPETA 		= 53; 

//ID Manufacturas / Cook
	public static final int ITEM_SARDINAS_ASADAS			= 54;
	public static final int ITEM_PESCADO_REBOZADO			= 55;
	public static final int ITEM_ENSALADA					= 56;
	public static final int ITEM_TOMATES_RELLENOS			= 57;
	public static final int ITEM_TRUCHA_RELLENA				= 58;
	public static final int ITEM_PESCADO					= 59;
	public static final int ITEM_ENSALADA_PATATA			= 60;
	public static final int ITEM_PIMIENTOS_ASADOS			= 61;
	public static final int ITEM_SALMON_HORNO				= 62;
	public static final int ITEM_SOPA_PESCADO				= 63;
	public static final int ITEM_SALMON_AHUMADO				= 64;
	public static final int ITEM_CREMA_VERDURAS 			= 65;
	public static final int ITEM_ZUMO_NARANJA 				= 66;
	public static final int ITEM_TARTA_MANZANA 				= 67;
	public static final int ITEM_MANZANAS_ASADAS 			= 68;
	public static final int ITEM_MERMELADA_MANZANA	 		= 69;
	public static final int ITEM_ZUMO_SANDIA			    = 70; 
	public static final int ITEM_TARTA_FRESAS	 			= 71; 
	public static final int ITEM_BATIDO_FRESA    			= 72;
	public static final int ITEM_MERMELADA_FRESA 			= 73;
	public static final int ITEM_ZUMO_FRUTAS 				= 74;
	public static final int ITEM_TARTA_KIWI 				= 75; 
	public static final int ITEM_MACEDONIA 					= 76; 
	public static final int ITEM_MERMELADA_KIWI 			= 77; 
	
// Muebles a 2
	public static final int ITEM_NEVERA 					= 78; 	
	public static final int ITEM_FRIGORIFICO 				= 79;
	public static final int ITEM_FRIGORIFICO_GRANDE 		= 80;
	public static final int ITEM_FRIGORIFICO_LUJO 			= 81; 
	public static final int ITEM_TV_PEQUEÑA 				= 82;
	public static final int ITEM_TV_GRANDE 					= 83;
	public static final int ITEM_TV_PANORAMICA 				= 84;
	public static final int ITEM_TV_PLASMA 					= 85;
	public static final int ITEM_CONSOLA 					= 86;
	public static final int ITEM_PELOTA 					= 87;
	public static final int ITEM_FRISBEE 					= 88;
	public static final int ITEM_PALAS 						= 89;
// Package Quest	
	public static final int ITEM_GIFT 						= 90;
// Estados de los items
// TVs
	public static final int ITEM_TV_PEQUEÑA_IDGROUP = 25;
	public static final int ITEM_TV_PEQUEÑA_IDOBJECT = 8;

	public static final int ITEM_TV_PLASMA_IDGROUP = 25;
	public static final int ITEM_TV_PLASMA_IDOBJECT = 9;
	
// CAMAS	
	public static final int ITEM_CAMA_SIMPLE_IDGROUP = 26;
	public static final int ITEM_CAMA_SIMPLE_IDOBJECT = 5;
	
	public static final int ITEM_CAMA_DOSEL_IDGROUP = 25;
	public static final int ITEM_CAMA_DOSEL_IDOBJECT = 1;
	
// Cocinas

	public static final int ITEM_COCINA_LEÑA_IDGROUP = 25;
	public static final int ITEM_COCINA_LEÑA_IDOBJECT = 3;
	
	public static final int ITEM_COCINA_GAS_IDGROUP = 25;
	public static final int ITEM_COCINA_GAS_IDOBJECT = 4;

	public static final int ITEM_COCINA_LUJO_IDGROUP = 25;
	public static final int ITEM_COCINA_LUJO_IDOBJECT = 5;
	

	public static final int ITEM_MESA_COCINA_IDGROUP = 26;
	public static final int ITEM_MESA_COCINA_IDOBJECT = 0;	
	
	public static final int ITEM_MESA_FIESTA_IDGROUP = 26;
	public static final int ITEM_MESA_FIESTA_IDOBJECT = 1;


	/**
	 * There is one animation number per manufacture id, 0 to 90. The row offsets in the comments
	 * must match the id constants.
	 */
	private byte[] itemsManufacturesAnim = new byte []{
			/* 0 Herramientas */
			38, 38, 38,
			20, 20, 20,
			21, 22, 23, 
			24, 25, 26,
			27, 28, 28,
		
			/* 15 Muebles */
			38, 38, 38, 38,
			38, 38, 38, 38,
			38, 38, 38, 38,
			38, 38, 38, 38,
			38, 38, 38, 38,
			38, 38, 38, 38,
			38, 38, 38, 38,
			
			/* 43 Ornamentos */
			29, 29, 29, 30,
			38, 38, 38, 38,
			38, 38, 38,

			/* 54 Comidas */
			4, 5, 13,
			17, 5, 4, 
			13, 15,	31,
			32, 31, 32,
			7, 31, 16,
			7, 7, 31,
			7, 7, 7,
			31, 31, 7,
			
			/* 78 Muebles 2 */
			38, 38, 38, 38,
			38, 38, 38, 38,
			34, 35, 36,
			38,
			
			/* 90 Regalo */
			38
	};

// Manufactures
	// Each cost byte: bits 0-5 material id, bits 6-7 amount minus one
	private byte[][] itemsManufactureCost = {
	/* Herramientas */
		/* Caña de Bambu, Caña de Madera, Caña de Fibra */
			{20, 36},
			{86, 100},
			{87, 100, 37},
		/* Hacha de Piedra, Hacha de Hierro, Hacha de Acero */
			{20, 5},
			{85, 35, 38},
			{86, 35, 102},
		/* Martillo de Madera, Martillo de Hierro, Martillo de Acero */
			{20},
			{21, 99, 38},
			{22, 99, 102},
		/* Parrilla, Sarten , Olla */
			{20, 38},
			{21, 102},
			{23, -26},
		/* Azada de Madera, Azada de Hierro, Azada de Acero */
			{84},
			{-107, 38},
			{-106, 35, 38},
	/* Muebles */
		/* Armario Sencillo, Armario Ropero, Armario Doble, Armario de Lujo */
			{-107, 35},
			{-106, 23, 99},
			{-41, 88, 99},
			{-41, -40, 99, 73},
		/* Camastro, Cama Sencilla, Cama Doble, Cama de Dosel */
			{85, 35, 39},
			{-106, 35, 39},
			{87, 88, 99, 103},
			{68, -105, -104, -93, 100},
		/* Cocina de Leña, Cocina de Gas, Cocina de Lujo, Cocina Profesional */
			{-123, 38},
			{5, -121, 102},
			{-121, 72, -90},
			{-57, 72, 88, -26},
		/* Mesilla, Mesa de Cocina, Mesa de Comedor, Mesa de Fiesta */
			{85, 99},
			{85, 86, 99},
			{-106, -105, 99},
			{-105, -40, -93, 103},
		/* Sillón, Butaca, Sofá, Sofá Doble */
			{85, 99},
			{86, 23, 35, 103},
			{87, 24, 99, -92},
			{-105, 88, -93, 36, -89},
		/* Taburete, Silla, Mecedora, Trono */
			{84, 21, 35},
			{84, 85, 99},
			{-42, 87, 99},
			{9, -105, 88, 99, 100, 103},
		/* Estera, Alfombra, Moqueta, Tapiz */
			{1, 6, 103},
			{3, 8, 36, -89},
			{67, 8, 100, -89},
			{-122, -120, 73, -25},
	/* Ornamentos */
		//Colgante, Collar, Medallon, Atrapasueños
			{0, 1, 100},
			{70, 72, 36, 37},
			{2, 72, 9, 36, 37, 102},
			{2, -124, 72, 73, 88, 36, 37},
		//Lienzo, Cuadro, Retrato, Mural
			{84, 35, 39},
			{21, 86, 35, 103},
			{86, 87, 24, 35, 103},
			{1, 2, -105, 88, 99, -89},
		//Bongo, Tambor, Trompeta
			{86, 36, 37},
			{86, 23, 36, 101},
			{9, 99, 37, -26},
	/* Comidas */
		//Sardinas Asadas, Pescado Rebozado, Ensalada
			{10, 40, 44},
			{15, 11, 42},
			{15, 29, 33},
		//Tomates Rellenos, Trucha Rellena, Pescado
			{27, 33, 40},
			{13, 17, 27, 25},
			{12, 15, 108},
		//Ensalada de Patatas, Pimiento Asado, Salmon al Horno
			{15, 25, 27, 33},
			{17, 27, 31, 40},
			{14, 19, 25, 31, 40},
		//Sopa de Pescado, Salmon Ahumado, Crema de Verduras
			{10, 11, 13, 17, 27},
			{14, 17, 19, 31, 44},
			{19, 27, 31, 33, 40},
	/* Bebidas */
		//Zumo de Naranja, Tart de Manzana, Manzanas Asadas
			{94, 41},
			{32, 41, 42},
			{32, 16, 41},
		//Mermelada de Manzana, Zumo de Sandia, Tarta de Fresas
			{32, 105},
			{90, 18, 41},
			{92, 41, 42},
		//Batido de Fresa, Mermelada de Fresa, Zumo de Frutas
			{16, 28, 41, 43},
			{16, 28, 105},
			{26, 18, 28, 30, 41},
		//Tarta de Kiwi, Macedonia, Mermelada de Kiwi
			{16, 98, 41, 42},
			{18, 30, 32, 34, 41},
			{34, 105, 16, 18},
	};
//Items
	private String [] itemsMaterials;
	private String [] itemsManufacture;
	private String [] itemsMaterialsDescription;
	private String [] itemsManufactureDescription;

	private SSResourceManager resManager;
	private Random random;

	public Items(SSResourceManager resManager)
	{
		this.resManager = resManager;
		random  = new Random();
		// The seed comes from the clock, so drops differ between runs.
		random.setSeed(System.currentTimeMillis());
		
		itemsRecolected = new Vector();
		
		initItems();
	}
	
	private void initItems()
	{	
		// Each list has one leading entry, then the category names, then the item names. The
		// counts must match the resource files.
		itemsMaterials = SSFunctions.loadLangUnicode(resManager.getResourceAsStream("im.dat"), 1+MAT_NUM_CATEGORIES+MAT_NUM_ITEMS);
		// Descriptions have no category names, so they are indexed directly by id.
		itemsMaterialsDescription = SSFunctions.loadLangUnicode(resManager.getResourceAsStream("imdesc.dat"), 1+MAT_NUM_ITEMS);
		
		itemsManufacture = SSFunctions.loadLangUnicode(resManager.getResourceAsStream("imf.dat"), 1+MANUF_NUM_CATEGORIES+MANUF_NUM_ITEMS);
		itemsManufactureDescription = SSFunctions.loadLangUnicode(resManager.getResourceAsStream("imfdesc.dat"), 1+MANUF_NUM_ITEMS);
	}
	
	public boolean isCraftable(int numItem, Inventory inventory)
	{
		// Every cost entry must be in the inventory as a material with at least its decoded
		// amount. A row with no entries would count as craftable.
		for (int i = 0 ; i < getNumItemsCostManufactureItem(numItem); i++)
			if (!inventory.isItemInInventory(TYPE_MATERIAL, getNumItemCost(numItem,i), getStackItemCost(numItem,i)))
				return false;
		return true;
	}
	
	public int getNumItemsManufacture()
	{
		return itemsManufactureCost.length;
	}

	public int getNumItemsCostManufactureItem(int numItem)
	{
		// The id is taken modulo the 78 cost rows, so larger ids wrap around instead of throwing.
		// For example, ITEM_NEVERA (78) reads row 0.
		return itemsManufactureCost[numItem% itemsManufactureCost.length].length;
	}

	public int getStackItemCost(int numItem, int numCost)
	{
		// Bits 6-7 hold the amount minus one, so amounts run 1 to 4. The & 0x03 also drops the
		// sign extension of negative bytes. For example, 86 (64+22) is material 22 with amount 2,
		// and -107 (0x95) gives (-107>>6)&3 = 2, so amount 3.
		return (((itemsManufactureCost[numItem% itemsManufactureCost.length][numCost])>>6) & 0x03) + 1;
		
	}

	public int getNumItemCost(int numItem, int numCost)
	{
		// The low six bits are the material id (0-63). Masking works for negative bytes too, so
		// -107 gives 0x95 & 0x3F = 21.
		return (itemsManufactureCost[numItem% itemsManufactureCost.length][numCost]) & 0x3F;
	}
	
	public int getItemStoreNumItems()
	{
		// Each entry takes two shorts, so 68 shorts give 34 items.
		return (itemsStore.length>>1);
	}
	
	public int getItemStoreType(int numItem)
	{
		// The first STORE_LIMIT_MATERIALES pairs of itemsStore are materials and the rest are
		// manufactures. Entries must stay grouped in that order.
		if(numItem < STORE_LIMIT_MATERIALES)
			return TYPE_MATERIAL;
		
		return TYPE_MANUFACTURE;
	}
	
	public int getItemStoreNumItem(int numItem)
	{
		// Pair n sits at slots 2n (id) and 2n+1 (price).
		return itemsStore[(numItem<<1)+0];
	}
	
	public String getItemStoreName(int numItem)
	{
		if(numItem < STORE_LIMIT_MATERIALES)
			return getNameItem(TYPE_MATERIAL,itemsStore[(numItem<<1)+0]);
		
		return getNameItem(TYPE_MANUFACTURE,itemsStore[(numItem<<1)+0]);
	}
	
	public int getItemStorePrice(int numItem)
	{
		return itemsStore[(numItem<<1)+1];
	}
	
	public int getCategory(int typeItem, int numItem)
	{
		if(typeItem == Items.TYPE_MATERIAL)
		{
			if(numItem  <= 4 )
				return CAT_CONCHAS;
			
			if(numItem  <= 9 )
				return CAT_GEOLOGY;
			
			if(numItem  <= 14 )
				return CAT_FISH;
			
			if(numItem  <= 19 )
				return CAT_PLANT;
	
			if(numItem  <= 24 )
				return CAT_CHOP;
			
			// Both vegetable rows, ids 25-34, are CAT_JARDINERIA.
			if(numItem  <= 34 )
				return CAT_JARDINERIA;
			
			// Materials 35-45 (manufactured goods, cooking staples and the quest package) land
			// here.
			return CAT_OTHERS;
		}
		
		// Ids 39-42 (Estera to Tapiz) fall in the ornament range here, despite sitting among the
		// furniture constants.
		if(numItem  <= 14 )
			return CAT_TOOLS;
		
		if(numItem  <= 38 )
			return CAT_FURNITURE;
		
		if(numItem  <= 53 )
			return CAT_ORNAMENT;
		
		if(numItem  <= 77 )
			return CAT_MEAL;
		
		// Ids 78-90 (appliances, toys and the gift) are CAT_OTHERS.
		return CAT_OTHERS;
	}
	
	public int isGoodItemToFurby(int numFurby, int typeItem, int numItem)
	{
		// The gift and Atrapasueños score 5 and 10 for every furby, before any category lookup.
		if(typeItem == TYPE_MANUFACTURE)
		{
			if(numItem == ITEM_GIFT)
				return 5;
			else if(numItem == ITEM_ATRAPASUEÑOS)
				return 10;
		}

		int cat = getCategory(typeItem, numItem);	

		// No breaks: each case falls through to the cases below it
		switch (numFurby)
		{
			case Map.FURBY_BRUJA:
				switch (cat)
				{
					case CAT_FISH:
						return -2;
					case CAT_ORNAMENT:
						return 2;
					case CAT_MEAL:
						return 1;
				}
				
			case Map.FURBY_CARPINTERO:
				switch (cat)
				{
					case CAT_GEOLOGY:
						return -2;
					case CAT_CHOP:
						return 1;
					case CAT_FURNITURE:
						return 2;
				}

			case Map.FURBY_COCINERO:
				switch (cat)
				{
					case CAT_PLANT:
						return 1;
					case CAT_ORNAMENT:
						return -2;
					case CAT_MEAL:
						return 2;
				}

			case Map.FURBY_COLECCIONISTA:
				switch (cat)
				{
					case CAT_CONCHAS:
						return 2;
					case CAT_GEOLOGY:
						return 1;
					case CAT_JARDINERIA:
						return -2;
				}

			case Map.FURBY_COMILON:
				switch (cat)
				{
					case CAT_CONCHAS:
						return -2;
					case CAT_FISH:
						return 1;
					case CAT_MEAL:
						return 2;
				}

			case Map.FURBY_DEPORTISTA:
				switch (cat)
				{
					case CAT_FURNITURE:
						return -2;
					case CAT_ORNAMENT:
						return 1;
					case CAT_OTHERS:
						return 2;
				}

			case Map.FURBY_GRANJERO:
				switch (cat)
				{
					case CAT_PLANT:
						return 1;
					case CAT_JARDINERIA:
						return 2;
					case CAT_OTHERS:
						return -2;
				}

			case Map.FURBY_GUARDABOSQUES:
				switch (cat)
				{
					case CAT_PLANT:
						return 2;
					case CAT_CHOP:
						return -2;
					case CAT_JARDINERIA:
						return 1;
				}

			case Map.FURBY_PESCADOR:
				switch (cat)
				{
					case CAT_CONCHAS:
						return 1;
					case CAT_FISH:
						return 2;
					case CAT_PLANT:
						return -2;
				}

			case Map.FURBY_SABIO:
				switch (cat)
				{
					case CAT_GEOLOGY:
						return 2;
					case CAT_FURNITURE:
						return 1;
					case CAT_OTHERS:
						return -2;
				}

			case Map.FURBY_TENDERO:
				switch (cat)
				{
					case CAT_FURNITURE:
						return 2;
					case CAT_MEAL:
						return -2;
					case CAT_OTHERS:
						return 1;
				}

			case Map.FURBY_VECINO:
				switch (cat)
				{
					case CAT_CHOP:
						return 2;
					case CAT_JARDINERIA:
						return -2;
					case CAT_ORNAMENT:
						return 1;
				}
		}
		// Reached for an unknown numFurby, or when no table from the matching case down lists the
		// category: neutral.
		return 0;
	}
	
	/**
	 * Keyed by the (numMap, idObjectList) pair. timeRecolected is compared against the caller's
	 * current time.
	 */
	private class ItemRecolected
	{
		public int numMap;
		public int idObjectList;
		public long timeRecolected;
		public ItemRecolected(int numMap, int idObjectList, long timeRecolected)
		{
			this.numMap = numMap;
			this.idObjectList = idObjectList;
			this.timeRecolected = timeRecolected;
		}
	};
	
	/**
	 * Duplicates are not merged. isItemRecolected returns true while any matching entry is
	 * unexpired.
	 */
	public void addItemRecolected(int numMap, int idObjectList, long time)
	{
		itemsRecolected.addElement(new ItemRecolected(numMap, idObjectList, time));
	}
	
	public boolean isItemRecolected(int numMap, int idObjectList, long timeActual)
	{
		for(int i = 0; i < itemsRecolected.size(); i++)
		{
			ItemRecolected ir = (ItemRecolected)itemsRecolected.elementAt(i);
			if(ir.numMap == numMap && ir.idObjectList == idObjectList)
			{
				// The stored time acts as the moment the object becomes available again: a match
				// blocks only while timeActual is before it. Expired matches are removed while
				// scanning.
				if(timeActual < ir.timeRecolected)
					return true;
				
				itemsRecolected.removeElementAt(i);
				// Removing shifts the next element into slot i, so step back to check it.
				i--;
			}
		}
		return false;
	}
	
	public boolean isEdibleItem(int typeItem, int numItem)
	{
		// Edible means meals plus the garden materials (ids 25-34).
		return getCategory(typeItem, numItem) == Items.CAT_MEAL || getCategory(typeItem, numItem) == Items.CAT_JARDINERIA;
	}
	
	public int getLevelItem(int typeItem, int numItem)
	{
		if(typeItem==TYPE_MATERIAL)
			return (numItem%5)+1;
		
		int cat = getCategory(typeItem, numItem);
		
		switch(cat)
		{
			case CAT_TOOLS:
				// Tools come in groups of three, so Hacha de Acero (5) gives 3.
				return (numItem%3)+1;
			case CAT_FURNITURE:
				// Furniture comes in groups of four from id 15, so Cama de Dosel (22) gives
				// (22-15)%4+1 = 4.
				return ((numItem-ITEM_ARMARIO_SIMPLE)%4)+1;
			case CAT_ORNAMENT:
				return ((numItem-39)%4)+1;
			case CAT_MEAL:
				// Meal levels run 2 to 5. Sardinas Asadas (54) gives 2.
				return ((numItem-ITEM_SARDINAS_ASADAS)%4)+2;
		}
		// Every other category is level 1.
		return  1;
	}

	public int getBuyPrice(int typeItem, int numItem)
	{
		// This is a linear search, and the first pair matching both type and id wins. It returns 0
		// when the item is not sold, which getSellPrice relies on.
		for (int i = 0; i < itemsStore.length/2; i++)
		{
			if(getItemStoreType(i) == typeItem && getItemStoreNumItem(i) == numItem)
				return getItemStorePrice(i);
		}
		return 0;
	}
	
	public int getSellPrice(int typeItem, int numItem)
	{
		int buyPrice = getBuyPrice(typeItem, numItem);
		
		if(buyPrice > 0)
		{
			// This is 60% with integer division, floored at 1. Frigorifico Lujo sells at
			// 750*60/100 = 450. A buy price of 1 gives 0, which becomes 1.
			buyPrice = (buyPrice*MAT_PERCENT_SELL/100);
			return buyPrice<=0?1:buyPrice;
		}
		
		// Only items absent from the store reach the tables. itemsManufacturesPrice has 78
		// entries, so ids 78-90 are priced only through itemsStore.
		if(typeItem == TYPE_MATERIAL)
			return itemsMaterialsPrice[numItem];
		else
			return itemsManufacturesPrice[numItem];
	}
	
	public String getNameItem(int typeItem, int numItem)
	{
		if(typeItem == TYPE_MATERIAL)
			return itemsMaterials[numItem+MAT_NUM_CATEGORIES];
		else
			return itemsManufacture[numItem+MANUF_NUM_CATEGORIES];
	}
	
	public String getDescriptionItem(int typeItem, int numItem)
	{
		if(typeItem == TYPE_MATERIAL)
			return itemsMaterialsDescription[numItem];
		else
			return itemsManufactureDescription[numItem];
	}

	public int getNumAnimItem(int typeItem, int numItem)
	{
		if(typeItem == TYPE_MATERIAL)
			return itemsMaterialsAnim[numItem];
		else
			return itemsManufacturesAnim[numItem];
	}
	
	public int getFishItem(int numMap)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				return ITEM_LUBINA;
			case Map.MAP_RIVER_INDEX:
				return ITEM_SALMON;
			case Map.MAP_PORT_INDEX:
				// This is an even split, matching the 1-2 range in getFishLevel.
				if(hitPercent(50))
					return ITEM_SARDINA;
				return ITEM_MERLUZA;
			case Map.MAP_CAVE_INDEX:
				return ITEM_TRUCHA;
		}
		return ITEM_SARDINA;
	}
	
	public int getRockItem(int numMap)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				if(hitPercent(70))
					return ITEM_CUARZO;
				return ITEM_BASALTO;
			case Map.MAP_RIVER_INDEX:
				return ITEM_PIEDRA_DE_LUNA;
			case Map.MAP_CAVE_INDEX:
				return ITEM_CRISTAL_DE_ROCA;
		}
		return ITEM_CANTO_RODADO;
	}
	
	public int getShellItem(int numMap)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				if(hitPercent(60))
					return ITEM_OSTRA;
				return ITEM_CONCHA_REINA;
			case Map.MAP_LAKE_INDEX:
				return ITEM_CARACOLA;
		}
		if(hitPercent(50))
			return ITEM_ALMEJA;
		return ITEM_VIEIRA;
	}
	
	public int getPlantItem(int numMap)
	{
		switch(numMap)
		{
			case Map.MAP_LAKE_INDEX:
				if(hitPercent(80))
					return ITEM_LAUREL;
				return ITEM_MENTA;
			case Map.MAP_CAVE_INDEX:
				return ITEM_OREGANO;
		}
		if(hitPercent(80))
			return ITEM_PEREJIL;
		return ITEM_CANELA;
	}
	
	
	public int getWoodItem(int numMap)
	{
		switch(numMap)
		{
			case Map.MAP_FOREST_INDEX:
				return ITEM_PINO;
			case Map.MAP_BEACH_INDEX:
				return ITEM_ROBLE;
			case Map.MAP_LAKE_INDEX:
				if(hitPercent(60))
					return ITEM_NOGAL;
				return ITEM_EBANO;
		}
		return ITEM_BAMBU;
	}

	public int getFishLevel(int numMap, int minMax)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				return 2+1;
			case Map.MAP_RIVER_INDEX:
				return 4+1;
			case Map.MAP_PORT_INDEX:
				// The port yields Sardina or Merluza, so the level range is 1 to 2. The +1 turns
				// the zero-based row into a level.
				return minMax==TYPE_MIN?0+1:1+1;
			case Map.MAP_CAVE_INDEX:
				return 3+1;
		}
		return 0+1;
	}
	
	public int getRockLevel(int numMap, int minMax)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				// The beach gives Cuarzo or Basalto, levels 2 to 3, matching getRockItem.
				return minMax==TYPE_MIN?1+1:2+1;
			case Map.MAP_RIVER_INDEX:
				return 4+1;
			case Map.MAP_CAVE_INDEX:
				return 3+1;
		}
		return 0+1;
	}
	
	public int getShellLevel(int numMap, int minMax)
	{
		switch(numMap)
		{
			case Map.MAP_BEACH_INDEX:
				// The beach gives Ostra or Concha Reina, levels 3 to 4. Elsewhere, Almeja or
				// Vieira gives levels 1 to 2.
				return minMax==TYPE_MIN?2+1:3+1;
			case Map.MAP_LAKE_INDEX:
				return 4+1;
		}
		return minMax==TYPE_MIN?0+1:1+1;
	}
	
	public int getPlantLevel(int numMap, int minMax)
	{
		switch(numMap)
		{
			case Map.MAP_LAKE_INDEX:
				// The lake gives Laurel or Menta, levels 3 to 4.
				return minMax==TYPE_MIN?2+1:3+1;
			case Map.MAP_CAVE_INDEX:
				return 4+1;
		}
		return minMax==TYPE_MIN?0+1:1+1;
	}	

	public int getWoodLevel(int numMap, int minMax)
	{
		switch(numMap)
		{
			case Map.MAP_FOREST_INDEX:
				return minMax==TYPE_MIN?1+1:2+1;
			case Map.MAP_BEACH_INDEX:
				return 2+1;
			case Map.MAP_LAKE_INDEX:
				// The lake gives Nogal or Ebano, levels 4 to 5. The forest range of 2 to 3 covers
				// Pino at 2.
				return minMax==TYPE_MIN?3+1:4+1;
		}
		return 0+1;
	}

	private boolean hitPercent(int percentMaxToHit)
	{
		// True for roughly percentMaxToHit out of every 100 calls.
		return (nextInt(100) < percentMaxToHit);
	}
	
	private int nextInt(int max)
	{
		return Math.abs(random.nextInt())%max;
	}

	public void destroy()
	{
		// Only names and price tables are released. Name and price lookups cannot be used after
		// this, while descriptions and animation tables remain.
		for (int i = 0; i < itemsMaterials.length; i++)
			itemsMaterials[i] = null;
		
		itemsMaterialsPrice = null;
		
		for (int i = 0; i < itemsManufacture.length; i++)
			itemsManufacture[i] = null;

		itemsManufacturesPrice = null;
	}	
	
	public void cheatShop()
	{
		// This replaces the store with every material id 0-45 and every manufacture id 0-90, each
		// priced 1. It also assigns 46 to the static STORE_LIMIT_MATERIALES as a side effect,
		// which changes getItemStoreType and getItemStoreName for every Items instance. Length is
		// 91*2 + 46*2 = 274.
		itemsStore = new short[91*2+(STORE_LIMIT_MATERIALES = 46)*2];
		
		for(int i=0; i < itemsStore.length; i+=2)
		{
			if(i < STORE_LIMIT_MATERIALES*2)
				itemsStore[i] = (short)(i/2);
			else
				itemsStore[i] = (short)((i-STORE_LIMIT_MATERIALES*2)/2);
			
			itemsStore[i+1] = 1;
		}
	}
}
