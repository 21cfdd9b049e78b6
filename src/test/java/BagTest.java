/*
 * Exercises the bag's three lists, medicines, equipment and battle cards, through one fresh Bag
 * per test: adding by id range, finding a medicine, and taking from stacks until they run out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BagTest {
   @Test
   public void addPutsEachIdRangeOnItsListAndStacksUpTo99() {
      Bag bag = new Bag();
      bag.add(5, 60);
      bag.add(5, 60);
      // Stacks cap at 99 and the excess is dropped, not split: 60 + 60 leaves one stack of 99, and
      // 120 of id 3 becomes 99.
      bag.add(3, 120);
      bag.add(Bag.EQUIPMENT_BASE + 7, 2);
      // An enchant of 1 makes a separate entry, so the later 98 joins the enchant-0 stack: 2 + 98
      // is capped at 99.
      bag.addEquipment(7, 1, 1);
      bag.add(Bag.EQUIPMENT_BASE + 7, 98);
      bag.add(Bag.CARD_BASE + 4, 50);
      bag.add(Bag.CARD_BASE + 4, 50);
      assertEquals(2, bag.medicines.length);
      assertEquals(5, bag.medicines[0].id);
      assertEquals(99, bag.medicines[0].count);
      assertEquals(99, bag.medicines[1].count);
      assertEquals(2, bag.equipment.length);
      assertEquals(99, bag.equipment[0].count);
      assertEquals(1, bag.equipment[1].enchant);
      assertEquals(1, bag.equipment[1].count);
      assertEquals(1, bag.battleCards.length);
      assertEquals(4, bag.battleCards[0].cardId);
      assertEquals(99, bag.battleCards[0].count);
   }

   @Test
   public void indexOfFindsAMedicineOrGivesMinusOne() {
      Bag bag = new Bag();
      assertEquals(-1, bag.indexOf(0));
      bag.add(3, 1);
      bag.add(8, 1);
      assertEquals(1, bag.indexOf(8));
      assertEquals(-1, bag.indexOf(0));
   }

   @Test
   public void removeMedicinesTakesFromAStackAndDropsItWhenItRunsOut() {
      Bag bag = new Bag();
      bag.add(0, 5);
      bag.add(3, 1);
      bag.add(8, 2);
      // The result is true only when the stack is dropped; 5 - 2 leaves 3, so false.
      assertFalse(bag.removeMedicines(0, 2));
      assertEquals(3, bag.medicines[0].count);
      assertTrue(bag.removeMedicines(1, 1));
      assertEquals(2, bag.medicines.length);
      assertEquals(8, bag.medicines[1].id);
      // After the drop only indexes 0 and 1 exist, so 2 and -1 are refused with false.
      assertFalse(bag.removeMedicines(2, 1));
      assertFalse(bag.removeMedicines(-1, 1));
      // Asking for more than the stack holds (4 of 3) still drops it.
      assertTrue(bag.removeMedicines(0, 4));
      assertTrue(bag.removeMedicines(0, 2));
      // An emptied medicine list becomes null, not a zero-length array.
      assertNull(bag.medicines);
      assertFalse(bag.removeMedicines(0, 1));
   }

   @Test
   public void consumeDropsACardStackWhenItRunsOut() {
      Bag bag = new Bag();
      bag.add(Bag.CARD_BASE, 2);
      bag.add(Bag.CARD_BASE + 1, 1);
      bag.consume(0, 1);
      assertEquals(1, bag.battleCards[0].count);
      bag.consume(1, 1);
      assertEquals(1, bag.battleCards.length);
      // An index past the end changes nothing.
      bag.consume(3, 1);
      bag.consume(0, 1);
      assertNull(bag.battleCards);
      bag.consume(0, 1);
      assertNull(bag.battleCards);
   }

   @Test
   public void removeEquipmentTakesPiecesOfThatIdAndEnchantOnly() {
      Bag bag = new Bag();
      bag.addEquipment(7, 0, 3);
      bag.addEquipment(7, 2, 1);
      bag.addEquipment(14, 0, 1);
      bag.removeEquipment(7, 0, 2);
      assertEquals(1, bag.equipment[0].count);
      bag.removeEquipment(7, 1, 1);
      // Neither call matches an id and enchant pair, so all three entries stay.
      bag.removeEquipment(99, 0, 1);
      assertEquals(3, bag.equipment.length);
      bag.removeEquipment(7, 2, 1);
      assertEquals(2, bag.equipment.length);
      assertEquals(14, bag.equipment[1].id);
      bag.removeEquipment(14, 0, 5);
      bag.removeEquipment(7, 0, 1);
      // Unlike medicines, emptied equipment is a zero-length array.
      assertEquals(0, bag.equipment.length);
   }
}
