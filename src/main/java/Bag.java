/**
 * The party's bag: equipment (items), medicine (cards) and battle cards (kind). Stacks hold at
 * most 99. Ids passed to add pick the list: 0-99 a medicine, 100-199 equipment 0-99 at
 * enchant 0, 200-299 card 0-99.
 */
public final class Bag {
	static final int EQUIPMENT_BASE = 100;
	static final int CARD_BASE = 200;
	static final int STACK_LIMIT = 99;
	/**
	 * One entry per id and enchant; WeaponInfo.slot holds the stack count. Never null.
	 */
	WeaponInfo items[] = new WeaponInfo[0];
	/**
	 * Medicine stacks, Item.count each; null when empty.
	 */
	Item cards[] = null;
	/**
	 * Card stacks, Card.level each; null when empty.
	 */
	Card kind[] = null;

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
				cards[idx].count = Math.min(cards[idx].count + n, STACK_LIMIT);
			} else {
				Item entry = new Item(id, Math.min(n, STACK_LIMIT));
				Item grown[] = new Item[cards == null ? 1 : cards.length + 1];
				if (cards != null) {
					System.arraycopy(cards, 0, grown, 0, cards.length);
				}
				grown[grown.length - 1] = entry;
				cards = grown;
			}
		} else if (id < CARD_BASE) {
			addEquipment(id - EQUIPMENT_BASE, 0, n);
		} else if (id < CARD_BASE + 100) {
			int cardId = id - CARD_BASE;
			if (kind != null) {
				for (int i = 0; i < kind.length; i++) {
					if (kind[i].cardId == cardId) {
						kind[i].level = Math.min(kind[i].level + n, STACK_LIMIT);
						return;
					}
				}
			}
			Card entry = new Card(cardId, Math.min(n, STACK_LIMIT));
			Card grown[] = new Card[kind == null ? 1 : kind.length + 1];
			if (kind != null) {
				System.arraycopy(kind, 0, grown, 0, kind.length);
			}
			grown[grown.length - 1] = entry;
			kind = grown;
		}
	}

	/**
	 * Adds n pieces of equipment id at this enchant, onto its stack when there is one.
	 */
	void addEquipment(int id, int enchant, int n) {
		if (id < 0 || n <= 0) {
			return;
		}
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == id && items[i].enchant == enchant) {
				items[i].slot = Math.min(items[i].slot + n, STACK_LIMIT);
				return;
			}
		}
		WeaponInfo grown[] = new WeaponInfo[items.length + 1];
		System.arraycopy(items, 0, grown, 0, items.length);
		grown[items.length] = new WeaponInfo(id, enchant, Math.min(n, STACK_LIMIT));
		items = grown;
	}

	/**
	 * The index in cards of the medicine with this id, or -1.
	 */
	int indexOf(int id) {
		if (cards != null) {
			for (int i = 0; i < cards.length; i++) {
				if (cards[i].id == id) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Takes n from medicine stack idx. Returns true when the stack ran out and its entry was
	 * removed, so the entries after it moved up by one (cards becomes null when none are left).
	 */
	boolean removeCards(int idx, int n) {
		if (cards == null || idx < 0 || idx >= cards.length) {
			return false;
		}
		cards[idx].count -= n;
		if (cards[idx].count > 0) {
			return false;
		}
		if (cards.length == 1) {
			cards = null;
		} else {
			Item shrunk[] = new Item[cards.length - 1];
			System.arraycopy(cards, 0, shrunk, 0, idx);
			System.arraycopy(cards, idx + 1, shrunk, idx, shrunk.length - idx);
			cards = shrunk;
		}
		return true;
	}

	/**
	 * Takes n from card stack idx, dropping the entry when it runs out (kind becomes null when
	 * none are left).
	 */
	void consume(int idx, int n) {
		if (kind == null || idx < 0 || idx >= kind.length) {
			return;
		}
		kind[idx].level -= n;
		if (kind[idx].level > 0) {
			return;
		}
		if (kind.length == 1) {
			kind = null;
		} else {
			Card shrunk[] = new Card[kind.length - 1];
			System.arraycopy(kind, 0, shrunk, 0, idx);
			System.arraycopy(kind, idx + 1, shrunk, idx, shrunk.length - idx);
			kind = shrunk;
		}
	}

	/**
	 * Takes n pieces of equipment id at this enchant out of the bag, dropping the entry when it
	 * runs out. The money is the caller's: WeaponInfo.rageBase * n / 4.
	 */
	void sellItems(int id, int enchant, int n) {
		for (int i = 0; i < items.length; i++) {
			if (items[i].id == id && items[i].enchant == enchant) {
				items[i].slot -= n;
				if (items[i].slot <= 0) {
					WeaponInfo shrunk[] = new WeaponInfo[items.length - 1];
					System.arraycopy(items, 0, shrunk, 0, i);
					System.arraycopy(items, i + 1, shrunk, i, shrunk.length - i);
					items = shrunk;
				}
				return;
			}
		}
	}

}
