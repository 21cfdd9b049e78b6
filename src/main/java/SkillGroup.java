/**
 * Fixed id lists chosen by rank and kind. Kinds 6 and 2 fill medicines with Item entries, and
 * kind 0 fills equipment with WeaponInfo entries. Any other kind leaves stockIds null.
 */
public final class SkillGroup {
	/**
	 * Each medicines or equipment entry at index i is built from stockIds[i], so the filled array
	 * has the same length as this one.
	 */
	public int stockIds[] = null;
	public WeaponInfo equipment[] = null;
	public Item medicines[] = null;
	private int level = 0;
	public int kind = 0;

	/**
	 * kind must be assigned before initStock, because the switch reads the field.
	 */
	SkillGroup(int rank, int type) {
		// level is stored, but initStock takes the rank as its argument, so changing level
		// afterwards does not change the lists.
		level = rank;
		kind = type;
		// medicines is not cleared here, but it starts null and only initStock sets it.
		stockIds = null;
		equipment = null;
		initStock(level);
	}

	/**
	 * Rank picks among the exact values 0, 7, 13, 18 and 28; any other rank, such as 5 or 40,
	 * falls to default. Each call allocates new arrays and new Item or WeaponInfo objects, so
	 * every entry loads its own data.
	 */
	private void initStock(int rank) {
		// Cleared first so that an unmatched kind leaves no list from an earlier call.
		stockIds = null;
		switch (rank) {
			case 0:
				switch (kind) {
				case 6:
					// The kind 6 list is the same at every rank, so rank has no effect on it.
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					// Rank 0's kind 2 list has ten ids; the later ranks have nine, and 13, 18, 28
					// and default share one list.
					stockIds = new int[] { 0, 1, 2, 5, 6, 10, 11, 13, 17, 18 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					// Twelve ids at rank 0; later ranks keep the same positions with higher ids,
					// so the first id goes 21, 23, 23, 24, 26 from rank 0 to rank 28.
					stockIds = new int[] { 21, 22, 28, 29, 35, 36, 0, 1, 7, 8, 14, 15 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						// Enchant 0 and amount 0; each WeaponInfo loads its stats from /zb_data
						// when constructed.
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				// Ends the rank case so that control does not fall into rank 7.
				break;
			case 7:
				switch (kind) {
				case 6:
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					stockIds = new int[] { 0, 1, 5, 6, 13, 17, 18, 19, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					stockIds = new int[] { 23, 22, 29, 30, 36, 37, 1, 2, 8, 9, 15, 16 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				break;
			case 13:
				switch (kind) {
				case 6:
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					stockIds = new int[] { 1, 2, 6, 7, 14, 17, 18, 19, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					stockIds = new int[] { 23, 24, 30, 31, 37, 38, 2, 3, 9, 10, 16, 17 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				break;
			// Rank 18 differs from rank 13 only in its equipment list.
			case 18:
				switch (kind) {
				case 6:
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					stockIds = new int[] { 1, 2, 6, 7, 14, 17, 18, 19, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					// Rank 18 has only ten equipment ids, so equipment is two entries shorter than
					// at the other ranks.
					stockIds = new int[] { 24, 25, 31, 32, 38, 39, 3, 4, 10, 11 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				break;
			case 28:
				switch (kind) {
				case 6:
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					stockIds = new int[] { 1, 2, 6, 7, 14, 17, 18, 19, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					// Rank 28 and default build identical lists for all three kinds.
					stockIds = new int[] { 26, 27, 33, 34, 40, 41, 5, 6, 12, 13, 19, 20 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				break;
			// Reached by every rank not listed above, including ranks between the listed ones and
			// negative ranks.
			default:
				switch (kind) {
				case 6:
					stockIds = new int[] { 3, 4, 8, 9, 11, 12, 16, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 2:
					stockIds = new int[] { 1, 2, 6, 7, 14, 17, 18, 19, 20 };
					medicines = null;
					medicines = new Item[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						medicines[i] = new Item(stockIds[i], 0);
					}
					break;
				case 0: // 装备
					stockIds = new int[] { 26, 27, 33, 34, 40, 41, 5, 6, 12, 13, 19, 20 };
					equipment = null;
					equipment = new WeaponInfo[stockIds.length];
					for (int i = 0; i < stockIds.length; i++) {
						equipment[i] = new WeaponInfo(stockIds[i], 0, 0);
					}
					break;
				}
				break;
		}
	}

}
