/*
 * Checks how Battle derives a member's stats from level, title and equipment, and that its
 * previews match the stats after equipping. It also covers how medicines act on HP, 霸气 and 怒气, and
 * how SkillInfo writes a skill level. Each test builds its own Battle, and the item tests give it
 * a fresh Bag whose order of adds sets each item's position for useItem.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PartyTest {
   @Test
   public void statsComeFromLevelEquipmentAndTitle() {
      Battle party = new Battle();
      // 肖虎 at level 1 with 柴刀 (attack 8-14) and 布衣 (defense 4, life 20).
      assertStats(party, 200, 60, 30, 44, 14, 8, 5);
      // getResistance is read by member and kind: member 0 has 50 of kind 0, and member 1 has 80
      // of kind 1.
      assertEquals(50, party.getResistance(0, 0));
      assertEquals(80, party.getResistance(1, 1));
      party.setLevel(0, 5);
      party.titleIds[0] = 4;
      party.equipment[0][2] = new WeaponInfo(10, 2, 1);
      party.equipment[0][3] = new WeaponInfo(14, 0, 1);
      // Four levels of growth, 长生士 (+240, +20, +5, crit +1, +5, dodge +1), 快靴 at enchant 2
      // (defense 13, dodge 4 + 1 * 2) and 护身符 (霸气 10, 冰抗 20).
      assertStats(party, 552, 122, 55, 69, 40, 9, 12);
      // Kind 0 rises from 50 to 70 with 护身符, while kind 1 stays at 50.
      assertEquals(70, party.getResistance(0, 0));
      assertEquals(50, party.getResistance(0, 1));
   }

   @Test
   public void thePreviewIsTheStatWithThePieceInThatSlot() {
      // 裂天神刀 for the weapon, 女娲石 for the empty accessory slot, and 布衣 taken off.
      int[][] changes = new int[][]{{0, 42}, {3, 45}, {1, -1}};
      for(int i = 0; i < changes.length; ++i) {
         // A fresh party for each change, so every preview starts from the default gear.
         Battle party = new Battle();
         int slot = changes[i][0];
         int id = changes[i][1];
         party.bag.addEquipment(id, 0, 1);
         int[] preview = new int[]{party.previewMaxLife(0, slot, id, 0), party.previewMaxMp(0, slot, id, 0), party.previewAttackMin(0, slot, id, 0), party.previewAttackMax(0, slot, id, 0), party.previewDefense(0, slot, id, 0), party.previewCritical(0, slot, id, 0), party.previewDodge(0, slot, id, 0)};
         // Each preview is taken before equip and must equal the stat read afterwards.
         party.equip(0, slot, id, 0);
         assertStats(party, preview[0], preview[1], preview[2], preview[3], preview[4], preview[5], preview[6]);
      }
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
      // The first medicine on a member at 0 HP leaves HP at 0, so it does not revive.
      party.useItem(0, 0, 0);
      assertEquals(0, party.getHp(0));
      // 还魂丹: 30% and 10%.
      party.useItem(0, 1, 0);
      // 30% of max HP 200 is 60, and 10% of max 霸气 60 is 6.
      assertEquals(60, party.getHp(0));
      assertEquals(6, party.getMp(0));
      // 九转还魂丹: 100% and 100%.
      party.setHp(0, 0);
      party.useItem(0, 2, 0);
      assertEquals(200, party.getHp(0));
      assertEquals(60, party.getMp(0));
      // 九转还魂丹 also fills 怒气 to 100.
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
      // 90 + 30 is held to the cap of 100.
      assertEquals(100, party.getRage(0));
      party.setHp(1, 0);
      party.useItem(1, 0, 0);
      // Member 1 at 0 HP gains no 怒气.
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
   public void aSkillLevelFromOneHundredReadsItsHundredsTensAndOnes() {
      // 猛虎下山 (an attack) and 虎啸 (a buff).
      assertEquals("一百一十九重", new SkillInfo(0, 119).description.substring(0, 6));
      // The first six characters spell the level in hundreds, tens and ones, for 119 and 123, for
      // an attack skill and a buff alike.
      assertEquals("一百二十三重", new SkillInfo(2, 123).description.substring(0, 6));
   }

   /**
    * Reads member 0's seven stats in the order of the parameters.
    */
   private static void assertStats(Battle party, int life, int rage, int attackMin, int attackMax, int defense, int critical, int dodge) {
      assertEquals("max HP", life, party.getMaxHp(0));
      assertEquals("max 霸气", rage, party.getMaxMp(0));
      assertEquals("attack", attackMin, party.getMinAttack(0));
      assertEquals("attack", attackMax, party.getMaxAttack(0));
      assertEquals("defense", defense, party.getDefense(0));
      assertEquals("crit", critical, party.getCritRate(0));
      assertEquals("dodge", dodge, party.getEvasion(0));
   }
}
