import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PartyTest {
   @Test
   public void statsComeFromLevelEquipmentAndTitle() {
      Battle party = new Battle();
      // 肖虎 at level 1 with 柴刀 (attack 8-14) and 布衣 (defense 4, life 20).
      assertStats(party, 200, 60, 30, 44, 14, 8, 5);
      assertEquals(50, party.getResistance(0, 0));
      assertEquals(80, party.getResistance(1, 1));
      party.setLevel(0, 5);
      party.kind[0] = 4;
      party.equipment[0][2] = new WeaponInfo(10, 2, 1);
      party.equipment[0][3] = new WeaponInfo(14, 0, 1);
      // Four levels of growth, 长生士 (+240, +20, +5, crit +1, +5, dodge +1), 快靴 at enchant 2
      // (defense 13, dodge 4 + 1 * 2) and 护身符 (霸气 10, 冰抗 20).
      assertStats(party, 552, 122, 55, 69, 40, 9, 12);
      assertEquals(70, party.getResistance(0, 0));
      assertEquals(50, party.getResistance(0, 1));
   }

   @Test
   public void thePreviewIsTheStatWithThePieceInThatSlot() {
      // 裂天神刀 for the weapon, 女娲石 for the empty accessory slot, and 布衣 taken off.
      int[][] changes = new int[][]{{0, 42}, {3, 45}, {1, -1}};
      for(int i = 0; i < changes.length; ++i) {
         Battle party = new Battle();
         int slot = changes[i][0];
         int id = changes[i][1];
         party.bag.addEquipment(id, 0, 1);
         int[] preview = new int[]{party.previewMaxLife(0, slot, id, 0), party.previewMaxRage(0, slot, id, 0), party.previewAttackMin(0, slot, id, 0), party.previewAttackMax(0, slot, id, 0), party.previewDefense(0, slot, id, 0), party.previewCritical(0, slot, id, 0), party.previewDodge(0, slot, id, 0)};
         party.equip(0, slot, id, 0);
         assertStats(party, preview[0], preview[1], preview[2], preview[3], preview[4], preview[5], preview[6]);
      }
   }

   @Test
   public void equipTakesThePieceFromTheBagAndGivesTheOldOneBack() {
      Battle party = new Battle();
      party.equip(0, 2, 7, 0);
      assertEquals(7, party.equipment[0][2].id);
      assertEquals(1, pieces(party.bag, 7, 0));
      party.equip(0, 0, 22, 0);
      assertEquals(22, party.equipment[0][0].id);
      assertEquals(0, pieces(party.bag, 22, 0));
      assertEquals(1, pieces(party.bag, 21, 0));
      party.equipment[0][3] = new WeaponInfo(14, 3, 1);
      party.equip(0, 3, -1, -1);
      assertEquals(-1, party.equipment[0][3].id);
      assertEquals(1, pieces(party.bag, 14, 3));
      assertEquals(1, pieces(party.bag, 14, 0));
      // Taking off 布衣 lowers the maximum HP, and the HP with it.
      party.equip(0, 1, -1, -1);
      assertEquals(1, pieces(party.bag, 0, 0));
      assertEquals(180, party.getMaxHp(0));
      assertEquals(180, party.getHp(0));
   }

   @Test
   public void candidatesAreTheBagsPiecesForTheSlotThatTheMemberCanWear() {
      Battle party = new Battle();
      party.buildCandidates(0, 0);
      assertNull("钢刀 needs level 6", party.candidates);
      assertNull(party.candidateItems);
      party.setLevel(0, 6);
      party.setLevel(1, 6);
      party.buildCandidates(0, 0);
      assertEquals(1, party.candidates.length);
      assertEquals(22, party.candidateItems[0].id);
      party.buildCandidates(0, 1);
      assertNull("陆馨儿 wields swords", party.candidates);
      party.bag.addEquipment(7, 2, 1);
      party.buildCandidates(2, 1);
      assertEquals(2, party.candidates.length);
      assertEquals(7, party.candidates[1][0]);
      assertEquals(2, party.candidates[1][1]);
   }

   @Test
   public void medicineRestoresAShareOfTheMaximumAndItsBonusUpToTheMaximum() {
      Battle party = new Battle();
      party.bag = new Bag();
      party.bag.add(0, 9);
      party.bag.add(3, 9);
      // 金创药: 10% of 200 and 50 more.
      party.setHp(0, 100);
      party.useItem(0, 0, 0);
      assertEquals(170, party.getHp(0));
      party.useItem(0, 0, 0);
      assertEquals(200, party.getHp(0));
      // 回气丹, row 0 on the second page: 15% of 60 and 30 more.
      party.setMp(0, 10);
      party.useItem(0, 0, 1);
      assertEquals(49, party.getMp(0));
      // The first argument indexes members.
      party.members = new int[]{3};
      party.setHp(3, 10);
      party.useItem(0, 0, 0);
      assertEquals(10 + 170 / 10 + 50, party.getHp(3));
      assertEquals(200, party.getHp(0));
   }

   @Test
   public void onlyMedicineWithBothValuesRevivesAndOneHundredOfEachFillsAll() {
      Battle party = new Battle();
      party.bag = new Bag();
      party.bag.add(0, 9);
      party.bag.add(6, 9);
      party.bag.add(7, 9);
      party.setHp(0, 0);
      party.setMp(0, 0);
      party.useItem(0, 0, 0);
      assertEquals(0, party.getHp(0));
      // 还魂丹: 30% and 10%.
      party.useItem(0, 1, 0);
      assertEquals(60, party.getHp(0));
      assertEquals(6, party.getMp(0));
      // 九转还魂丹: 100% and 100%.
      party.setHp(0, 0);
      party.useItem(0, 2, 0);
      assertEquals(200, party.getHp(0));
      assertEquals(60, party.getMp(0));
      assertEquals(100, party.getRage(0));
   }

   @Test
   public void rageMedicineHelpsOnlyTheLivingAndCureOrEscapeDoesNothing() {
      Battle party = new Battle();
      party.bag = new Bag();
      party.bag.add(8, 9);
      party.bag.add(13, 9);
      party.bag.add(14, 9);
      // 怒气丹: 30 怒气, up to 100.
      party.useItem(0, 0, 0);
      assertEquals(30, party.getRage(0));
      party.setRage(0, 90);
      party.useItem(0, 0, 0);
      assertEquals(100, party.getRage(0));
      party.setHp(1, 0);
      party.useItem(1, 0, 0);
      assertEquals(0, party.getRage(1));
      // 万灵丹 and 土遁符.
      party.setHp(0, 50);
      party.setMp(0, 5);
      party.setRage(0, 0);
      party.useItem(0, 1, 0);
      party.useItem(0, 2, 0);
      assertEquals(50, party.getHp(0));
      assertEquals(5, party.getMp(0));
      assertEquals(0, party.getRage(0));
   }

   @Test
   public void aDropGivesMoneyMedicineEquipmentStonesOrACard() {
      Battle party = new Battle();
      party.bag = new Bag();
      party.addDrop(0, 30);
      party.addDrop(2, 3);
      party.addDrop(23, 2);
      party.addDrop(1, 4);
      party.addDrop(57, 1);
      assertEquals(530, party.gold);
      assertEquals(3, party.bag.cards[party.bag.indexOf(0)].count);
      assertEquals(2, pieces(party.bag, 0, 0));
      assertEquals(4, party.itemCount);
      assertEquals(6, party.bag.kind[0].cardId);
      assertEquals(1, party.bag.kind[0].level);
   }

   private static void assertStats(Battle party, int life, int rage, int attackMin, int attackMax, int defense, int critical, int dodge) {
      assertEquals("max HP", life, party.getMaxHp(0));
      assertEquals("max 霸气", rage, party.getMaxMp(0));
      assertEquals("attack", attackMin, party.getMinAttack(0));
      assertEquals("attack", attackMax, party.getMaxAttack(0));
      assertEquals("defense", defense, party.getDefense(0));
      assertEquals("crit", critical, party.getAccuracy(0));
      assertEquals("dodge", dodge, party.getEvasion(0));
   }

   private static int pieces(Bag bag, int id, int enchant) {
      for(int i = 0; i < bag.items.length; ++i) {
         if (bag.items[i].id == id && bag.items[i].enchant == enchant) {
            return bag.items[i].slot;
         }
      }
      return 0;
   }
}
