import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The battle's commands, played from the field's 遇敌 with keys: attack, skills, medicine, cards
 * and defend. The engine is private to the host and its units to the engine, so the tests read
 * them by reflection; GameUtil's random is swapped the same way for rolls that always come out
 * lowest or highest, which makes hits, misses, crits and damage exact.
 */
public class BattleCommandTest {
   private static final int UP = Canvas.UP;
   private static final int DOWN = Canvas.DOWN;
   private static final int RIGHT = Canvas.RIGHT;
   private static final int ATTACK = 0;
   private static final int SKILL = 1;
   private static final int MEDICINE = 2;
   private static final int DEFEND = 4;
   private static final int CARD = 5;
   private Random random;

   @Before
   public void keepRandom() {
      this.random = (Random) Game.get(GameUtil.class, null, "random");
   }

   @After
   public void restore() {
      Game.set(GameUtil.class, "random", this.random);
      BattleHost.nextScene = 0;
   }

   @Test
   public void anEncounterFromTheFieldOpensTheBattleWhereAttacksHitMissCritAndKill() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // The highest rolls: three 甲兵 of level 2, and attacks neither missed nor critical.
      rolls(false);
      game.encounter();
      Monster[] foes = game.monsters();
      assertEquals(3, foes.length);
      // 肖虎 hits the third: his top attack less its defence.
      attack(game, 2);
      assertEquals(foes[2].maxHp - (party.getMaxAttack(0) - foes[2].defense), foes[2].hp);
      assertEquals(foes[1].maxHp, foes[1].hp);
      close(game);
      // 陆馨儿 with the lowest rolls: the enemy's dodge (3 in 100) comes true, so she misses.
      rolls(true);
      attack(game, 2);
      assertEquals(0, game.enemies()[2].damage);
      assertEquals(foes[2].maxHp - (party.getMaxAttack(0) - foes[2].defense), foes[2].hp);
      assertTrue(game.message(), game.message().indexOf("躲过了攻击") >= 0);
      close(game);
      // 西门柳 against no dodge: the lowest rolls crit, twice his lowest attack less defence, which
      // takes the last HP.
      foes[2].evasion = 0;
      foes[2].hp = 2 * (party.getMinAttack(2) - foes[2].defense);
      attack(game, 2);
      assertEquals(0, foes[2].hp);
      assertTrue(game.message(), game.message().indexOf("击败了") >= 0);
      assertFalse(game.enemies()[2].active);
      assertFalse(((boolean[]) game.field("blockedFlags"))[2]);
   }

   @Test
   public void aSkillCostsItsMpAndStrikesTheChosenEnemy() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      rolls(false);
      game.encounter();
      int mp = party.getMp(0);
      SkillInfo skill = party.skills[0][0];
      useSkill(game, 0, 1);
      game.awaitMessage();
      assertEquals(mp - skill.cost, party.getMp(0));
      Monster foe = game.monsters()[1];
      assertEquals(foe.maxHp - (party.getMaxAttack(0) * skill.attackBonus / 100 - foe.defense), foe.hp);
      assertEquals(game.monsters()[0].maxHp, game.monsters()[0].hp);
   }

   @Test
   public void medicineUsedOnAHeroRestoresItsHpAndTakesTheTurn() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.setHp(1, 10);
      game.encounter();
      // 金创药, the bag's first medicine: 10% of max HP and 50 more.
      game.command(MEDICINE);
      game.fire().press(DOWN).fire();
      game.awaitMessage();
      assertEquals(10 + party.getMaxHp(1) * 10 / 100 + 50, party.getHp(1));
      assertEquals(4, party.bag.medicines[0].count);
      assertFalse(((boolean[]) game.field("actedFlags"))[0]);
   }

   // ===== rules the commands rest on =====

   @Test
   public void aSkillsCostIsCheckedWhenPickedAndPaidOnlyWhenTargetsAreConfirmed() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.setLevel(0, 25);
      SkillInfo strike = party.skills[0][0];
      SkillInfo fury = party.skills[0][4];
      assertEquals(1, fury.mode);
      party.setMp(0, strike.cost - 1);
      party.setRage(0, fury.cost - 1);
      game.encounter();
      // Short of 霸气, and of 怒气 for the 绝技: refused with the code's notices, nothing paid.
      useSkill(game, 0, 0);
      assertEquals(3, game.aux());
      assertTrue(game.texts().contains("霸气不足"));
      game.fire();
      game.press(DOWN).press(DOWN).press(DOWN).press(DOWN).fire();
      assertEquals(4, game.aux());
      assertTrue(game.texts().contains("怒气不足"));
      assertEquals(strike.cost - 1, party.getMp(0));
      assertEquals(fury.cost - 1, party.getRage(0));
      // Enough of both: backing out of the targets costs nothing; confirming pays 怒气 only.
      game.fire();
      party.setMp(0, strike.cost);
      party.setRage(0, 100);
      game.fire();
      assertEquals(1, game.aux());
      game.softRight();
      assertEquals(0, game.aux());
      assertEquals(100, party.getRage(0));
      game.fire().fire();
      game.awaitMessage();
      assertEquals(100 - fury.cost, party.getRage(0));
      assertEquals(strike.cost, party.getMp(0));
   }

   @Test
   public void healAndReviveSkillsRestoreTheirTargetsAndBuffsLandOnTheChosenOnes() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      for(int m = 0; m < 3; ++m) {
         party.setLevel(m, 25);
         party.setHp(m, party.getMaxHp(m));
         party.setMp(m, party.getMaxMp(m));
         party.setRage(m, 100);
      }
      party.setHp(2, 0);
      rolls(true);
      game.encounter();
      // 肖虎's 虎啸 (攻击增益) on 陆馨儿 raises her attack, not his.
      SkillInfo roar = party.skills[0][2];
      assertEquals(2, roar.category);
      useSkill(game, 2, 1);
      game.awaitMessage();
      assertEquals(roar.attackBonus, game.heroes()[1].attackBonus);
      assertEquals(0, game.heroes()[0].attackBonus);
      close(game);
      // 陆馨儿's 起死回生 (复活, 怒气) brings the fallen 西门柳 back with its share of max HP.
      SkillInfo revive = party.skills[1][4];
      assertEquals(4, revive.category);
      useSkill(game, 4, 2);
      game.awaitMessage();
      assertEquals(party.getMaxHp(2) * revive.attackBonus / 100, party.getHp(2));
      assertEquals(0, game.heroes()[2].currentPose);
      leave(game);
      // 甘霖普降 (治疗, all) restores 肖虎 up to his max and passes over the fallen 西门柳.
      party.setHp(0, 10);
      party.setHp(2, 0);
      game.fire().enter();
      game.press(DOWN);
      SkillInfo rain = party.skills[1][3];
      assertEquals(1, rain.category);
      useSkill(game, 3, 0);
      game.awaitMessage();
      assertEquals(Math.min(party.getMaxHp(0), 10 + party.getMaxHp(0) * rain.attackBonus / 100), party.getHp(0));
      assertEquals(0, party.getHp(2));
      assertTrue(game.message(), game.message().indexOf("西门柳恢复0") >= 0);
      leave(game);
      // 护体真气 (防御增益, all): half each hero's defence for two turns.
      party.setHp(2, party.getMaxHp(2));
      game.fire().enter();
      game.press(DOWN);
      useSkill(game, 2, 0);
      game.awaitMessage();
      for(int m = 0; m < 3; ++m) {
         assertEquals(party.getDefense(m) >> 1, game.heroes()[m].defenseBonus);
         assertEquals(2, game.heroes()[m].defenseBonusTurns);
      }
   }

   @Test
   public void medicineRestoresAsTheItemSaysAndIsRefusedOnTheFallenUnlessItRevives() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.bag.medicines = null;
      party.bag.add(3, 1);     // 回气丹: 霸气 15% + 30
      party.bag.add(8, 1);     // 怒气丹: 怒气 + 30
      party.bag.add(0, 1);     // 金创药: HP 10% + 50
      party.bag.add(6, 1);     // 还魂丹: revives, HP 30%, 霸气 10%
      party.bag.add(11, 1);    // 清凉散: cures 灼烧
      party.bag.add(15, 1);    // 回春散: every hero, HP 20% + 100
      party.setMp(0, 5);
      party.setRage(1, 90);
      party.setHp(2, 0);
      party.setMp(2, 0);
      game.encounter();
      useMedicine(game, 0, 0);
      assertEquals(Math.min(party.getMaxMp(0), 5 + party.getMaxMp(0) * 15 / 100 + 30), party.getMp(0));
      close(game);
      useMedicine(game, 0, 1);
      assertEquals(100, party.getRage(1));
      leave(game);
      game.fire().enter();
      // 金创药 on the fallen 西门柳: "不能使用", and it stays in the bag.
      game.command(MEDICINE);
      game.fire().press(DOWN).press(DOWN).fire();
      assertTrue(game.texts().contains("不能使用"));
      assertEquals(0, party.getHp(2));
      assertEquals(4, party.bag.medicines.length);
      assertEquals(1, party.bag.medicines[0].count);
      // 还魂丹 brings it back.
      game.fire().softRight().press(DOWN).fire().press(DOWN).press(DOWN).fire();
      game.awaitMessage();
      assertEquals(party.getMaxHp(2) * 30 / 100, party.getHp(2));
      assertEquals(party.getMaxMp(2) * 10 / 100, party.getMp(2));
      close(game);
      // 清凉散 ends 灼烧 and leaves 混乱, which loses only the turn of the round that ends.
      BattleUnit target = game.heroes()[0];
      target.poisonTurns = 2;
      target.poisonDamage = 20;
      target.confuseTurns = 2;
      useMedicine(game, 1, 0);
      assertEquals(0, target.poisonTurns);
      assertEquals(0, target.poisonDamage);
      assertEquals(1, target.confuseTurns);
      leave(game);
      // 回春散 heals every hero.
      for(int m = 0; m < 3; ++m) {
         party.setHp(m, 20);
      }
      game.fire().enter();
      useMedicine(game, 1, 0);
      for(int m = 0; m < 3; ++m) {
         assertEquals(Math.min(party.getMaxHp(m), 20 + party.getMaxHp(m) * 20 / 100 + 100), party.getHp(m));
      }
      assertEquals(1, party.bag.medicines.length);
      // With no medicine the command only says so and goes back to the menu.
      close(game);
      party.bag.medicines = null;
      game.command(MEDICINE);
      assertEquals(-10, game.state());
      assertTrue(game.texts().contains("没有任何药品"));
      game.fire();
      assertEquals(1, game.state());
   }

   @Test
   public void eachCardOfTheStartingBagSetsItsStatusOnItsOwnSide() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      rolls(false);
      game.press(UP);
      // The bag starts with one card of each type; each is played from the top of the list.
      assertEquals(16, party.bag.battleCards.length);
      for(int id = 0; id < 16; ++id) {
         assertEquals(id, party.bag.battleCards[id].cardType);
      }
      for(int id = 0; id < 14; ++id) {
         Card card = party.bag.battleCards[0];
         game.fire().enter();
         BattleUnit[] units = card.targetSide == 0 ? game.heroes() : game.enemies();
         // What types 1 and 2 take away is there first.
         units[1].holdTurns = 2;
         units[1].cardSealTurns = 2;
         game.command(CARD);
         game.fire().press(DOWN).fire();
         game.awaitMessage();
         int[] expected = {3, 0, 0, 3, 2, 2, 3, 2, 3, 3, 3, 1, 3, 3};
         assertEquals(card.displayName, expected[card.cardType], status(units[1], card.cardType));
         if (card.cardType == 9) {
            assertEquals(3, units[0].evadeTurns);
            assertEquals(3, units[2].evadeTurns);
         } else if (card.cardType != 1 && card.cardType != 2) {
            assertEquals(card.displayName, 0, status(units[0], card.cardType));
         }
         assertNotNull(card.displayName, effect(game, card.cardType));
         assertEquals(15 - id, party.bag.battleCards.length);
         leave(game);
      }
   }

   @Test
   public void theKillCardIsRefusedWhereTheHostForbidsItAndOtherwiseWinsTheBattle() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.bag.battleCards = null;
      party.bag.add(Bag.CARD_BASE + 14, 1);
      assertEquals(14, party.bag.battleCards[0].cardType);
      game.host.killCardForbidden = true;
      rolls(false);
      game.encounter();
      game.command(CARD);
      game.fire();
      assertTrue(game.texts().contains("不能使用"));
      game.fire();
      assertEquals(-2, game.aux());
      assertEquals(1, party.bag.battleCards[0].count);
      leave(game);
      game.host.killCardForbidden = false;
      game.fire().enter();
      game.command(CARD);
      game.fire();
      game.awaitMessage();
      for(int i = 0; i < 3; ++i) {
         assertEquals(0, game.monsters()[i].hp);
      }
      assertEquals(12, game.state());
      assertTrue(BattleHost.battleFinished);
      assertEquals(null, party.bag.battleCards);
   }

   @Test
   public void theCaptureCardTakesAWoundedEnemyForTwoGoldButNotAnUnhurtOne() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.bag.battleCards = null;
      party.bag.add(Bag.CARD_BASE + 15, 2);
      rolls(false);
      game.encounter();
      int gold = party.gold;
      game.command(CARD);
      game.fire().fire();
      game.awaitMessage();
      assertEquals(game.monsters()[0].maxHp, game.monsters()[0].hp);
      assertEquals(gold, party.gold);
      close(game);
      game.monsters()[1].hp = 1;
      game.command(CARD);
      game.fire().press(DOWN).fire();
      game.awaitMessage();
      assertEquals(0, game.monsters()[1].hp);
      assertFalse(game.enemies()[1].active);
      assertEquals(gold + 2, party.gold);
      // Both are used up: the command only says so.
      close(game);
      game.command(CARD);
      assertEquals(-11, game.state());
      assertTrue(game.texts().contains("没有任何卡片"));
   }

   @Test
   public void statusesLastTheirTurnsAndRunOutAtTheEndOfARound() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      party.battleSlots = new int[]{0, -1, -1};
      // The lowest rolls: one 强盗.
      rolls(true);
      game.encounter();
      game.command(DEFEND);
      game.awaitMessage();
      BattleUnit hero = game.heroes()[0];
      // The round is over: one turn is left, which the enemy turn meets.
      assertEquals(9, game.state());
      assertEquals(1, hero.defenseBonusTurns);
      assertEquals(party.getDefense(0) >> 1, hero.defenseBonus);
      nextTurn(game);
      assertEquals(1, hero.defenseBonusTurns);
      // 定身卡, the bag's eighth card, on the enemy; the end of this round takes the defence away.
      game.command(CARD);
      for(int i = 0; i < 7; ++i) {
         game.press(DOWN);
      }
      game.fire().fire();
      game.awaitMessage();
      assertEquals(0, hero.defenseBonusTurns);
      assertEquals(0, hero.defenseBonus);
      BattleUnit foe = game.enemies()[0];
      assertEquals(2, foe.holdTurns);
      // The enemy's timers run down at the end of each enemy turn.
      nextTurn(game);
      assertEquals(1, foe.holdTurns);
      game.command(DEFEND);
      nextTurn(game);
      assertEquals(0, foe.holdTurns);
   }

   @Test
   public void anEnemyGroupSkillStrikesEveryHeroItReaches() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // The lowest rolls: one 强盗, who tries his skill; here one that strikes all.
      rolls(true);
      game.encounter();
      game.monsters()[0].skillIds[0] = 33;
      for(int m = 0; m < 3; ++m) {
         game.command(DEFEND);
         close(game);
      }
      assertTrue(game.awaitMessage().indexOf("发出了") >= 0);
      for(int m = 0; m < 3; ++m) {
         assertEquals(10, party.getRage(m));
      }
   }

   // ===== driving the battle =====

   private static void attack(Game game, int foe) {
      game.command(ATTACK);
      for(int i = 0; i < foe; ++i) {
         game.press(DOWN);
      }
      game.fire();
      game.awaitMessage();
   }

   /**
    * Picks skill row of the acting hero and moves the targets down as often as target says; the
    * confirm is left to the caller when the pick is refused.
    */
   private static void useSkill(Game game, int row, int target) {
      game.command(SKILL);
      for(int i = 0; i < row; ++i) {
         game.press(DOWN);
      }
      game.fire();
      if (game.aux() == 1 || game.aux() == 2) {
         for(int i = 0; i < target; ++i) {
            game.press(DOWN);
         }
         game.fire();
      }
   }

   private static void useMedicine(Game game, int row, int hero) {
      game.command(MEDICINE);
      for(int i = 0; i < row; ++i) {
         game.press(DOWN);
      }
      game.fire();
      for(int i = 0; i < hero; ++i) {
         game.press(DOWN);
      }
      game.fire();
      game.awaitMessage();
   }

   private static void close(Game game) {
      game.awaitMessage();
      game.fire();
   }

   /**
    * Closes messages and lets the enemy turn run until a hero may act again.
    */
   private static void nextTurn(Game game) {
      Battle party = game.host.party;
      for(int i = 0; i < 1000 && (game.state() != 0 || game.messageShown()); ++i) {
         // The enemies may hurt the heroes, but these tests need them standing.
         for(int m = 0; m < party.battleSlots.length; ++m) {
            if (party.battleSlots[m] >= 0) {
               party.setHp(party.battleSlots[m], party.getMaxHp(party.battleSlots[m]));
            }
         }
         if (game.messageShown()) {
            game.fire();
         } else {
            game.frame();
         }
      }
      assertEquals("a hero's turn", 0, game.state());
   }

   /**
    * Ends the battle as the host does on scene 47, back to the field.
    */
   private static void leave(Game game) {
      BattleHost.nextScene = 47;
      game.frame();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   private static int status(BattleUnit unit, int type) {
      switch(type) {
         case 0:
            return unit.dodgeAllTurns;
         case 1:
            return unit.holdTurns;
         case 2:
            return unit.cardSealTurns;
         case 3:
            return unit.focusTurns;
         case 4:
            return unit.chargeTurns;
         case 5:
            return unit.weakenTurns;
         case 6:
            return unit.cardSealTurns;
         case 7:
            return unit.holdTurns;
         case 8:
            return unit.charmTurns;
         case 9:
            return unit.evadeTurns;
         case 10:
            return unit.skillSealTurns;
         case 11:
            return unit.berserkTurns;
         case 12:
            return unit.shieldTurns;
         default:
            return unit.invincibleTurns;
      }
   }

   /**
    * The card effect (kind 6) loaded from /battle/kp/gid, or null when none was spawned.
    */
   private static BattleUnit effect(Game game, int gid) {
      BattleUnit[] all = (BattleUnit[]) game.field("effectUnits");
      for(int i = 0; i < all.length && all[i] != null; ++i) {
         if (all[i].kind == 6 && all[i].gid == gid) {
            return all[i];
         }
      }
      return null;
   }

   // ===== fixed rolls =====

   /**
    * Rolls that always come out lowest (every chance above 0 comes true, randomInt gives its
    * min) or highest (no chance below certainty comes true, randomInt gives its max).
    */
   private static final class Rolls extends Random {
      private final boolean low;

      Rolls(boolean low) {
         this.low = low;
      }

      public int nextInt(int n) {
         return this.low ? 0 : n - 1;
      }
   }

   private static void rolls(boolean low) {
      Game.set(GameUtil.class, "random", new Rolls(low));
   }
}
