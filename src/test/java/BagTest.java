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
      bag.add(3, 120);
      bag.add(Bag.EQUIPMENT_BASE + 7, 2);
      bag.addEquipment(7, 1, 1);
      bag.add(Bag.EQUIPMENT_BASE + 7, 98);
      bag.add(Bag.CARD_BASE + 4, 50);
      bag.add(Bag.CARD_BASE + 4, 50);
      assertEquals(2, bag.cards.length);
      assertEquals(5, bag.cards[0].id);
      assertEquals(99, bag.cards[0].count);
      assertEquals(99, bag.cards[1].count);
      assertEquals(2, bag.items.length);
      assertEquals(99, bag.items[0].slot);
      assertEquals(1, bag.items[1].enchant);
      assertEquals(1, bag.items[1].slot);
      assertEquals(1, bag.kind.length);
      assertEquals(4, bag.kind[0].cardId);
      assertEquals(99, bag.kind[0].level);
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
   public void removeCardsTakesFromAStackAndDropsItWhenItRunsOut() {
      Bag bag = new Bag();
      bag.add(0, 5);
      bag.add(3, 1);
      bag.add(8, 2);
      assertFalse(bag.removeCards(0, 2));
      assertEquals(3, bag.cards[0].count);
      assertTrue(bag.removeCards(1, 1));
      assertEquals(2, bag.cards.length);
      assertEquals(8, bag.cards[1].id);
      assertFalse(bag.removeCards(2, 1));
      assertFalse(bag.removeCards(-1, 1));
      assertTrue(bag.removeCards(0, 4));
      assertTrue(bag.removeCards(0, 2));
      assertNull(bag.cards);
      assertFalse(bag.removeCards(0, 1));
   }

   @Test
   public void consumeDropsACardStackWhenItRunsOut() {
      Bag bag = new Bag();
      bag.add(Bag.CARD_BASE, 2);
      bag.add(Bag.CARD_BASE + 1, 1);
      bag.consume(0, 1);
      assertEquals(1, bag.kind[0].level);
      bag.consume(1, 1);
      assertEquals(1, bag.kind.length);
      bag.consume(3, 1);
      bag.consume(0, 1);
      assertNull(bag.kind);
      bag.consume(0, 1);
      assertNull(bag.kind);
   }

   @Test
   public void sellItemsTakesPiecesOfThatIdAndEnchantOnly() {
      Bag bag = new Bag();
      bag.addEquipment(7, 0, 3);
      bag.addEquipment(7, 2, 1);
      bag.addEquipment(14, 0, 1);
      bag.sellItems(7, 0, 2);
      assertEquals(1, bag.items[0].slot);
      bag.sellItems(7, 1, 1);
      bag.sellItems(99, 0, 1);
      assertEquals(3, bag.items.length);
      bag.sellItems(7, 2, 1);
      assertEquals(2, bag.items.length);
      assertEquals(14, bag.items[1].id);
      bag.sellItems(14, 0, 5);
      bag.sellItems(7, 0, 1);
      assertEquals(0, bag.items.length);
   }
}
