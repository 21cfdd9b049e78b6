/**
 * The party's bag: equipment, medicines and battle cards. Stacks hold at most 99. Ids passed to
 * add pick the list: 0-99 a medicine, 100-199 equipment 0-99 at enchant 0, 200-299 card 0-99.
 */
public final class Bag {
	static final int EQUIPMENT_BASE = 100;
	static final int CARD_BASE = 200;
	static final int STACK_LIMIT = 99;
	/**
	 * One entry per id and enchant; WeaponInfo.count holds the stack count. Never null.
	 */
	WeaponInfo equipment[] = new WeaponInfo[0];
	/**
	 * Medicine stacks, Item.count each; null when empty.
	 */
	Item medicines[] = null;
	/**
	 * Card stacks, Card.count each; null when empty.
	 */
	Card battleCards[] = null;

	Bag() {
	}

	/**
	 * Adds n of id, topping a stack up to 99. Negative ids, ids from 300 and n below 1 are
	 * ignored.
	 */
	void add(int id, int n) {
		if (id < 0 || n <= 0) {
			return;
		}
		if (id < EQUIPMENT_BASE) {
			int idx = indexOf(id);
			if (idx != -1) {
				medicines[idx].count = Math.min(medicines[idx].count + n, STACK_LIMIT);
			} else {
				Item entry = new Item(id, Math.min(n, STACK_LIMIT));
				Item grown[] = new Item[medicines == null ? 1 : medicines.length + 1];
				if (medicines != null) {
					System.arraycopy(medicines, 0, grown, 0, medicines.length);
				}
				grown[grown.length - 1] = entry;
				medicines = grown;
			}
		} else if (id < CARD_BASE) {
			addEquipment(id - EQUIPMENT_BASE, 0, n);
		} else if (id < CARD_BASE + 100) {
			int cardId = id - CARD_BASE;
			if (battleCards != null) {
				for (int i = 0; i < battleCards.length; i++) {
					if (battleCards[i].cardId == cardId) {
						battleCards[i].count = Math.min(battleCards[i].count + n, STACK_LIMIT);
						return;
					}
				}
			}
			Card entry = new Card(cardId, Math.min(n, STACK_LIMIT));
			Card grown[] = new Card[battleCards == null ? 1 : battleCards.length + 1];
			if (battleCards != null) {
				System.arraycopy(battleCards, 0, grown, 0, battleCards.length);
			}
			grown[grown.length - 1] = entry;
			battleCards = grown;
		}
	}

	/**
	 * Adds n pieces of equipment id at this enchant, onto its stack when there is one.
	 */
	void addEquipment(int id, int enchant, int n) {
		if (id < 0 || n <= 0) {
			return;
		}
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i].id == id && equipment[i].enchant == enchant) {
				equipment[i].count = Math.min(equipment[i].count + n, STACK_LIMIT);
				return;
			}
		}
		WeaponInfo grown[] = new WeaponInfo[equipment.length + 1];
		System.arraycopy(equipment, 0, grown, 0, equipment.length);
		grown[equipment.length] = new WeaponInfo(id, enchant, Math.min(n, STACK_LIMIT));
		equipment = grown;
	}

	/**
	 * The index in medicines of the medicine with this id, or -1.
	 */
	int indexOf(int id) {
		if (medicines != null) {
			for (int i = 0; i < medicines.length; i++) {
				if (medicines[i].id == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Takes n from medicine stack idx. Returns true when the stack ran out and its entry was
	 * removed, so the entries after it moved up by one (medicines becomes null when none are left).
	 */
	boolean removeMedicines(int idx, int n) {
		if (medicines == null || idx < 0 || idx >= medicines.length) {
			return false;
		}
		medicines[idx].count -= n;
		if (medicines[idx].count > 0) {
			return false;
		}
		if (medicines.length == 1) {
			medicines = null;
		} else {
			Item shrunk[] = new Item[medicines.length - 1];
			System.arraycopy(medicines, 0, shrunk, 0, idx);
			System.arraycopy(medicines, idx + 1, shrunk, idx, shrunk.length - idx);
			medicines = shrunk;
		}
		return true;
	}

	/**
	 * Takes n from card stack idx, dropping the entry when it runs out (battleCards becomes null
	 * when none are left).
	 */
	void consume(int idx, int n) {
		if (battleCards == null || idx < 0 || idx >= battleCards.length) {
			return;
		}
		battleCards[idx].count -= n;
		if (battleCards[idx].count > 0) {
			return;
		}
		if (battleCards.length == 1) {
			battleCards = null;
		} else {
			Card shrunk[] = new Card[battleCards.length - 1];
			System.arraycopy(battleCards, 0, shrunk, 0, idx);
			System.arraycopy(battleCards, idx + 1, shrunk, idx, shrunk.length - idx);
			battleCards = shrunk;
		}
	}

	/**
	 * Takes n pieces of equipment id at this enchant out of the bag, dropping the entry when it
	 * runs out. The money is the caller's: WeaponInfo.price * n / 4.
	 */
	void removeEquipment(int id, int enchant, int n) {
		for (int i = 0; i < equipment.length; i++) {
			if (equipment[i].id == id && equipment[i].enchant == enchant) {
				equipment[i].count -= n;
				if (equipment[i].count <= 0) {
					WeaponInfo shrunk[] = new WeaponInfo[equipment.length - 1];
					System.arraycopy(equipment, 0, shrunk, 0, i);
					System.arraycopy(equipment, i + 1, shrunk, i, shrunk.length - i);
					equipment = shrunk;
				}
				return;
			}
		}
	}

}
