/*
 * Plays battles through the Game helper's key presses and frames, then checks what each outcome
 * leaves in the party's gold, bag, HP, MP, rage, level and experience, and in the engine's private
 * fields. Each test starts a fresh game and enters a battle with encounter. The helpers at the end
 * then step the battle: heroesDefend carries the heroes' round to the enemies' turn, enemyTurn
 * plays that turn and collects its messages, and attackUntilWon and defendUntilOver run a battle
 * to its end. The revive flags are static on BattleHost, so they persist from one test to the next
 * unless cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Test;

/**
 * The battle's outcomes, played from the field's 遇敌 entry: the battle shop, the escape charm,
 * the enemies' turn with its statuses, victory, defeat and the party wipe.
 */
public class BattleOutcomeTest {
   /**
    * Positions in the acting hero's command bar, counted as presses of RIGHT from the attack entry
    * at 0.
    */
   private static final int SHOP = 3;
   private static final int ITEMS = 2;
   private static final int DEFEND = 4;

   @After
   public void resetHost() {
      // These flags are static and would otherwise stay set for every later test in the same JVM.
      BattleHost.reviveReady = false;
      BattleHost.reviveBlocked = false;
   }

   // ----- the jobs -----

   @Test
   public void buyingInTheShopSpendsMoneyAndPutsTheItemInTheBag() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // The stack is taken before the battle, so the check holds whatever count of id 3 the
      // starting bag has; count gives 0 when the id is absent.
      int stack = count(party, 3);
      game.encounter();
      game.command(SHOP);
      // Two of the first entry, 回气丹 at 60.
      game.fire().press(Canvas.DOWN).fire();
      // The starting gold is 500, which the other tests also rely on: 500 - 2 * 60 = 380.
      assertEquals(500 - 2 * 60, party.gold);
      assertEquals(stack + 2, count(party, 3));
      assertTrue(game.texts().contains("购买成功"));
   }

   @Test
   public void aPurchaseShortOfMoneyIsRefusedWithTheHint() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // One short of the 60 a single 回气丹 costs, so even the smallest quantity is refused.
      party.gold = 59;
      int stack = count(party, 3);
      game.encounter();
      game.command(SHOP);
      // Without a DOWN press the quantity stays at one, and the second fire confirms it.
      game.fire().fire();
      assertTrue(game.texts().contains("金钱不够"));
      // The refusal message is closed before the gold, bag and hint are checked.
      game.fire();
      assertEquals(59, party.gold);
      assertEquals(stack, count(party, 3));
      assertEquals(11, game.host.hintId);
   }

   @Test
   public void theEscapeCharmEndsTheBattleBackToTheField() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // Its place in the bag decides how many DOWN presses reach it in the item menu.
      party.bag.add(14, 1);
      game.encounter();
      game.command(ITEMS);
      for(int i = 0; i < party.bag.indexOf(14); ++i) {
         game.press(Canvas.DOWN);
      }
      game.fire().fire();
      assertTrue(game.texts().contains("逃跑成功"));
      // With only one charm, using it takes the entry out of the bag, so indexOf reports -1.
      assertEquals(-1, party.bag.indexOf(14));
      game.fire();
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   @Test
   public void enemiesAttackTheHeroesInTheirTurn() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      game.encounter();
      // The heroes defend first, so HP and rage change only through the enemies' actions measured
      // below.
      heroesDefend(game);
      int hp = party.getHp(0) + party.getHp(1) + party.getHp(2);
      List<String> actions = enemyTurn(game);
      // Every enemy acts once, and each attack raises the 怒气 of each hero it strikes by 10, hit
      // or not: a plain attack strikes one, a skill may strike all three.
      assertEquals(game.monsters().length, actions.size());
      int rage = party.getRage(0) + party.getRage(1) + party.getRage(2);
      // With n actions, rage lies between 10n, when every attack strikes one hero, and 30n, when
      // every one strikes all three; three enemies give 30 to 90.
      assertTrue(rage >= 10 * actions.size() && rage <= 30 * actions.size());
      assertTrue(party.getHp(0) + party.getHp(1) + party.getHp(2) <= hp);
      // Once the enemies' turn is over, a hero chooses again.
      assertEquals(0, game.state());
   }

   @Test
   public void victoryGivesGoldDropsAndExperienceShowsTheLevelUpAndReturnsToTheField() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // 陆馨儿 is one point short of level 4, where she learns 清风剑.
      party.setLevel(1, 3);
      int need = party.getExpToNext(1);
      // With one point missing, any experience won crosses into level 4.
      party.setExp(1, need - 1);
      game.encounter();
      int gold = 0;
      // The gold reward is summed from the monsters before they fall.
      for(int i = 0; i < game.monsters().length; ++i) {
         gold += game.monsters()[i].gold;
      }
      // The counts of ids 0 to 20 before the battle, to which the engine's recorded drops are
      // added to predict the bag after the win.
      int[] bag = new int[21];
      for(int id = 0; id < bag.length; ++id) {
         bag[id] = count(party, id);
      }
      attackUntilWon(game);
      assertEquals(500 + gold, party.gold);
      assertTrue(game.texts().contains("获得金钱:" + gold));
      int[][] drops = (int[][]) game.field("drops");
      // Each row of drops holds an id and a quantity, and the list ends at the first row whose id
      // is negative.
      for(int i = 0; i < drops.length && drops[i][0] >= 0; ++i) {
         bag[drops[i][0]] += drops[i][1];
      }
      for(int id = 0; id < bag.length; ++id) {
         assertEquals(bag[id], count(party, id));
      }
      game.fire();
      // The gain is read from her battle unit, so the checks below use the engine's own figure.
      int gained = game.heroes()[1].gainedExp;
      assertTrue(game.texts().contains("陆馨儿获得:" + gained));
      game.fire().frames(40);
      // The carry-over below works out as start + gain - need: a need of 100, a start of 99 and a
      // gain of 30 leave 29.
      assertEquals(4, party.getLevel(1));
      // What the level did not need is carried over, and HP is filled up.
      assertEquals(need - 1 + gained - need, party.getExp(1));
      assertEquals(party.getMaxHp(1), party.getHp(1));
      // Her gains per level include 生命 +22.
      List<String> texts = game.texts();
      assertTrue(texts.toString(), texts.contains("陆馨儿升级") && texts.contains("3级->4级") && texts.contains("+22"));
      assertTrue(texts.toString(), texts.contains("习得清风剑"));
      // Soft left steps through the screens that are left, at most five times, until the battle
      // gives way to the field.
      for(int i = 0; i < 5 && BattleHost.state == BattleHost.BATTLE; ++i) {
         game.softLeft().frames(40);
      }
      assertEquals(BattleHost.FIELD, BattleHost.state);
   }

   @Test
   public void defeatReturnsToTheField() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // Members 0 to 2 start with 1 HP, so the enemies bring them down quickly.
      for(int m = 0; m < 3; ++m) {
         party.setHp(m, 1);
      }
      game.encounter();
      // The heroes never attack, so the battle ends when the party falls.
      defendUntilOver(game);
      assertEquals(BattleHost.FIELD, BattleHost.state);
      assertEquals(0, party.getHp(0) + party.getHp(1) + party.getHp(2));
   }

   @Test
   public void aPartyWipeRevivesThePartyWhereTheHostAllowsIt() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // All four members, the one outside the battle too, start at 1 HP and 0 MP, so the checks
      // below show the revive refilled each of them.
      for(int m = 0; m < 4; ++m) {
         party.setHp(m, 1);
         party.setMp(m, 0);
      }
      BattleHost.reviveReady = true;
      game.encounter();
      // The loop stops once the host has used reviveReady; the 20000 cap stops a battle that never
      // wipes from hanging the test.
      for(int i = 0; i < 20000 && BattleHost.reviveReady && BattleHost.state == BattleHost.BATTLE; ++i) {
         defendOnce(game);
      }
      assertFalse(BattleHost.reviveReady);
      // The revive keeps the battle going instead of sending the party back to the field.
      assertEquals(BattleHost.BATTLE, BattleHost.state);
      // Every member is restored, the one left out of the battle too.
      for(int m = 0; m < 4; ++m) {
         assertEquals(party.getMaxHp(m), party.getHp(m));
         assertEquals(party.getMaxMp(m), party.getMp(m));
         assertEquals(100, party.getRage(m));
      }
      // The restored party defends on until a hero may choose again, which shows the battle goes
      // on.
      for(int i = 0; i < 200 && game.state() != 0; ++i) {
         defendOnce(game);
      }
      assertEquals(0, game.state());
   }

   // ----- the rules they rest on -----

   @Test
   public void theShopChargesPriceTimesQuantityAndKeepsStacksWithin99() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // Exactly enough for two at 60 each.
      party.gold = 120;
      // The comment below counts 97, so this test relies on a starting stack of three.
      party.bag.add(3, 94);
      game.encounter();
      game.command(SHOP);
      // With 97 回气丹 in the bag the quantity stops at 2, which the money just pays for.
      game.fire();
      // Five DOWN presses ask for six, but the quantity stops at 2, since 97 + 2 already reaches
      // the limit of 99.
      for(int i = 0; i < 5; ++i) {
         game.press(Canvas.DOWN);
      }
      game.fire();
      // 2 * 60 = 120 is spent, leaving exactly 0.
      assertEquals(0, party.gold);
      assertEquals(99, count(party, 3));
      // A full stack takes not even one more.
      party.gold = 1000;
      // Closes the purchase message; the next two fires open the first entry again and try to buy
      // one.
      game.fire();
      game.fire().fire();
      assertTrue(game.texts().contains("超过最大携带数量"));
      assertEquals(1000, party.gold);
      assertEquals(99, count(party, 3));
      // The quantity never goes below one: 凝神散, the next entry, at 200.
      int stack = count(party, 4);
      // Closes the refusal message before moving on to the next entry.
      game.fire();
      // DOWN moves to 凝神散, fire opens it at quantity one, the two UP presses cannot take it below
      // one, and fire buys one: 1000 - 200 = 800.
      game.press(Canvas.DOWN).fire().press(Canvas.UP).press(Canvas.UP).fire();
      assertEquals(800, party.gold);
      assertEquals(stack + 1, count(party, 4));
   }

   @Test
   public void experienceFollowsTheLevelGapAndIsSharedAndTheRatesMultiply() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      // Both rates at 2 double the gold and the experience each hero is shown.
      game.host.goldRate = 2;
      game.host.expRate = 2;
      // Enemies come at 肖虎's level, 1, or one above: 陆馨儿 is above them by at most 7, 西门柳
      // by more.
      party.setLevel(1, 4);
      party.setLevel(2, 11);
      game.encounter();
      Monster[] monsters = game.monsters();
      int gold = 0;
      int[] exp = new int[3];
      for(int i = 0; i < monsters.length; ++i) {
         gold += monsters[i].gold;
         for(int m = 0; m < 3; ++m) {
            int level = party.getLevel(m);
            // A monster at or above the hero's level gives its exp plus 10% per level of gap: exp
            // 50 with a gap of 1 gives 1 * 10 * 50 / 100 + 50 = 55.
            if (monsters[i].level >= level) {
               exp[m] += (monsters[i].level - level) * 10 * monsters[i].exp / 100 + monsters[i].exp;
            } else if (level - monsters[i].level > 7) {
               exp[m] += 5 * monsters[i].exp / 100;
            } else {
               exp[m] += 30 * monsters[i].exp / 100;
            }
         }
      }
      attackUntilWon(game);
      assertEquals(500 + 2 * gold, party.gold);
      game.fire();
      List<String> texts = game.texts();
      for(int m = 0; m < 3; ++m) {
         // The total is divided by three before the rate is applied: 55 gives 55 / 3 * 2 = 36.
         assertTrue(texts.toString(), texts.contains(party.names[m] + "获得:" + exp[m] / 3 * 2));
      }
   }

   @Test
   public void aBlockedReviveIsNotGranted() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      for(int m = 0; m < 3; ++m) {
         party.setHp(m, 1);
      }
      BattleHost.reviveReady = true;
      // With the revive blocked, reviveReady stays set and the wipe ends the battle as a defeat.
      BattleHost.reviveBlocked = true;
      game.encounter();
      defendUntilOver(game);
      assertTrue(BattleHost.reviveReady);
      assertEquals(BattleHost.FIELD, BattleHost.state);
      assertEquals(0, party.getHp(0) + party.getHp(1) + party.getHp(2));
   }

   @Test
   public void anEnemyHitIsItsAttackLessTheDefenceAndTheDefendBonus() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      game.encounter();
      heroesDefend(game);
      Monster[] monsters = game.monsters();
      BattleUnit[] heroes = game.heroes();
      // One round per monster, each awaited message being one enemy action.
      for(int round = 0; round < monsters.length; ++round) {
         int[] hp = new int[3];
         int[] rage = new int[3];
         for(int m = 0; m < 3; ++m) {
            hp[m] = party.getHp(m);
            rage[m] = party.getRage(m);
         }
         String action = game.awaitMessage();
         // activeUnit is read while the message shows, before fire closes it and the loss is
         // measured.
         Monster enemy = monsters[((Integer) game.field("activeUnit")).intValue()];
         game.fire();
         int target = -1;
         for(int m = 0; m < 3; ++m) {
            // The struck hero is the one whose rage rose by 10; every other hero's HP must be
            // unchanged.
            if (party.getRage(m) == rage[m] + 10) {
               target = m;
            } else {
               assertEquals(hp[m], party.getHp(m));
            }
         }
         int defence = party.getDefense(target) + heroes[target].defenseBonus;
         // Defending adds half the base defence, by right shift: 25 gives 12.
         assertEquals(party.getDefense(target) >> 1, heroes[target].defenseBonus);
         int lost = hp[target] - party.getHp(target);
         // A message with 发出了 is checked as a skill, the others as plain attacks.
         if (action.indexOf("发出了") < 0) {
            // A plain hit is attack less defence, at least 1; 0 and twice the hit are also
            // accepted: attack 40 against defence 30 allows 0, 10 or 20.
            int hit = Math.max(1, enemy.attack - defence);
            assertTrue(action + " " + lost, lost == 0 || lost == hit || lost == 2 * hit);
         } else {
            boolean known = lost == 0;
            // Each of the two skill slots that holds an id, not a negative value, is tried, and
            // the loss must match one of them.
            for(int k = 0; k < 2; ++k) {
               if (enemy.skillIds[k] >= 0) {
                  SkillInfo skill = new SkillInfo(enemy.skillIds[k], 0);
                  // Element 4 cuts the defence by the skill's defenseBonus percent: defence 40
                  // with 25 counts as 30.
                  int guard = skill.element == 4 ? defence * (100 - skill.defenseBonus) / 100 : defence;
                  // The attack is scaled by attackBonus percent before the guard comes off, again
                  // at least 1.
                  int hit = Math.max(1, enemy.attack * 100 * skill.attackBonus / 100 / 100 - guard);
                  known |= lost == hit || lost == 2 * hit;
               }
            }
            assertTrue(action + " " + lost, known);
         }
      }
   }

   @Test
   public void aFallenEnemyActsNoMore() {
      Game game = encounterWith(2);
      Monster[] monsters = game.monsters();
      // One HP and no evasion let the first hero's attack bring this enemy down.
      monsters[0].hp = 1;
      monsters[0].evasion = 0;
      game.command(0);
      game.fire();
      game.awaitMessage();
      heroesDefend(game);
      assertFalse(game.enemies()[0].active);
      List<String> actions = enemyTurn(game);
      // The fallen enemy takes no action, so there is one message fewer than there are monsters.
      assertEquals(monsters.length - 1, actions.size());
      assertFalse(((boolean[]) game.field("blockedFlags"))[0]);
   }

   @Test
   public void aFrozenEnemyLosesItsTurnsUntilTheFreezeRunsOut() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      game.encounter();
      BattleUnit[] enemies = game.enemies();
      for(int i = 0; i < enemies.length; ++i) {
         // Each enemy turn takes one off holdTurns, and no enemy acts while it is above zero.
         enemies[i].holdTurns = 2;
      }
      heroesDefend(game);
      assertEquals(0, enemyTurn(game).size());
      assertEquals(1, enemies[0].holdTurns);
      heroesDefend(game);
      assertEquals(0, enemyTurn(game).size());
      // No enemy acted, so no hero's rage rose.
      assertEquals(0, party.getRage(0) + party.getRage(1) + party.getRage(2));
      heroesDefend(game);
      // With holdTurns spent, every enemy acts again.
      assertEquals(enemies.length, enemyTurn(game).size());
   }

   @Test
   public void aConfusedEnemyAttacksItsOwnSideAndADazedOneEitherSide() {
      Game game = encounterWith(2);
      Battle party = game.host.party;
      BattleUnit[] enemies = game.enemies();
      for(int i = 0; i < enemies.length; ++i) {
         enemies[i].charmTurns = 3;
         // Enough to stand every blow, so that each enemy gets its turn.
         game.monsters()[i].hp = 1000;
      }
      heroesDefend(game);
      int hp = party.getHp(0) + party.getHp(1) + party.getHp(2);
      List<String> actions = enemyTurn(game);
      // Each charmed enemy still acts, but every message names the confusion and no hero loses HP
      // or gains rage.
      assertEquals(enemies.length, actions.size());
      for(int i = 0; i < actions.size(); ++i) {
         assertTrue(actions.get(i), actions.get(i).indexOf("由于混乱") >= 0);
      }
      assertEquals(hp, party.getHp(0) + party.getHp(1) + party.getHp(2));
      assertEquals(0, party.getRage(0) + party.getRage(1) + party.getRage(2));
      // One enemy turn takes one off charmTurns.
      assertEquals(2, enemies[0].charmTurns);
      // Dazed, an enemy attacks a hero on one roll in six and its own side otherwise.
      for(int i = 0; i < enemies.length; ++i) {
         enemies[i].charmTurns = 0;
         enemies[i].confuseTurns = 3;
      }
      heroesDefend(game);
      actions = enemyTurn(game);
      int onHeroes = 0;
      for(int i = 0; i < actions.size(); ++i) {
         // A dazed enemy never uses a skill.
         assertTrue(actions.get(i), actions.get(i).indexOf("发出了") < 0);
         if (actions.get(i).indexOf("由于混乱") < 0) {
            ++onHeroes;
         }
      }
      // Each action that strikes a hero raises that hero's rage by 10.
      assertEquals(10 * onHeroes, party.getRage(0) + party.getRage(1) + party.getRage(2));
   }

   @Test
   public void poisonHurtsAnEnemyAtItsTurnWeakensEachRoundAndCanKill() {
      Game game = new Game().frame();
      game.encounter();
      Monster[] monsters = game.monsters();
      BattleUnit[] enemies = game.enemies();
      int[] hp = new int[monsters.length];
      for(int i = 0; i < enemies.length; ++i) {
         enemies[i].poisonTurns = 2;
         enemies[i].poisonDamage = 30;
         hp[i] = monsters[i].hp;
      }
      heroesDefend(game);
      assertEquals(enemies.length, enemyTurn(game).size());
      for(int i = 0; i < enemies.length; ++i) {
         // The enemy's turn takes 30 off, uses up one turn of the poison and lowers its damage
         // from 30 to 20.
         assertEquals(hp[i] - 30, monsters[i].hp);
         assertEquals(1, enemies[i].poisonTurns);
         assertEquals(20, enemies[i].poisonDamage);
         // Damage equal to the HP that remains makes the next tick fell each enemy.
         enemies[i].poisonDamage = monsters[i].hp;
      }
      heroesDefend(game);
      // Every enemy falls to the poison before acting, so none acts and the engine is left in
      // state 12.
      assertEquals(0, enemyTurn(game).size());
      assertEquals(12, game.state());
   }

   @Test
   public void aConfusedHeroAttacksAnAllyAndAFrozenOneLosesItsTurnAfterTheEnemies() {
      Game game = new Game().frame();
      Battle party = game.host.party;
      game.encounter();
      BattleUnit[] heroes = game.heroes();
      BattleUnit[] enemies = game.enemies();
      for(int i = 0; i < enemies.length; ++i) {
         enemies[i].holdTurns = 1;
      }
      // The enemies are held for one turn, so only the charmed hero 0 acts in their turn, while
      // hero 1 is frozen for two.
      heroes[0].charmTurns = 3;
      heroes[1].holdTurns = 2;
      heroesDefend(game);
      int hp = party.getHp(1) + party.getHp(2);
      List<String> actions = enemyTurn(game);
      assertEquals(1, actions.size());
      // A dodge message is accepted; otherwise the message names 肖虎's confusion and heroes 1 and 2
      // lose HP between them.
      if (actions.get(0).indexOf("躲过") < 0) {
         assertTrue(actions.get(0), actions.get(0).startsWith("肖虎由于混乱"));
         assertTrue(party.getHp(1) + party.getHp(2) < hp);
      }
      // Neither hero 0 nor the frozen hero 1 is marked as having acted, and the cursor stands at
      // hero 2.
      boolean[] ready = (boolean[]) game.field("actedFlags");
      assertFalse(ready[0]);
      assertFalse(ready[1]);
      assertEquals(2, ((Integer) game.field("cursor")).intValue());
   }

   // ----- helpers -----

   private static int count(Battle party, int id) {
      // Returns 0 when the id is not in the bag, else the count of its entry.
      return party.bag.indexOf(id) < 0 ? 0 : party.bag.medicines[party.bag.indexOf(id)].count;
   }

   /**
    * Each hero in turn attacks the first enemy standing, until the rewards show.
    */
   private static void attackUntilWon(Game game) {
      // 5000 steps bound the loop, so a battle that never reaches the rewards fails the assertion
      // instead of hanging.
      for(int i = 0; i < 5000 && game.state() != 10; ++i) {
         if (game.messageShown()) {
            game.fire();
         } else if (game.state() == 0) {
            // After attack is picked, the fire confirms the first enemy standing as the target.
            game.command(0);
            game.fire();
         } else {
            game.frame();
         }
      }
      assertEquals(10, game.state());
   }

   /**
    * One step of a battle in which the heroes only defend: closes a message, has the acting hero
    * defend, or lets a frame pass.
    */
   private static void defendOnce(Game game) {
      if (game.messageShown()) {
         game.fire();
      } else if (game.state() == 0) {
         game.command(DEFEND);
      } else {
         game.frame();
      }
   }

   /**
    * Repeats defendOnce until BattleHost leaves BATTLE, at most 20000 steps.
    */
   private static void defendUntilOver(Game game) {
      for(int i = 0; i < 20000 && BattleHost.state == BattleHost.BATTLE; ++i) {
         defendOnce(game);
      }
   }

   /**
    * A fresh game in an encounter with at least this many enemies (an encounter has one to
    * three).
    */
   private static Game encounterWith(int enemies) {
      // The number of enemies varies from one encounter to the next, so up to 50 fresh games are
      // tried.
      for(int i = 0; i < 50; ++i) {
         Game game = new Game().frame();
         game.encounter();
         if (game.monsters().length >= enemies) {
            return game;
         }
      }
      throw new AssertionError("no encounter with " + enemies + " enemies");
   }

   /**
    * Each hero in turn defends, closing the messages, until the enemies' turn begins.
    */
   private static void heroesDefend(Game game) {
      // At most 100 steps; messages are closed as they show, between the heroes' commands.
      for(int i = 0; i < 100 && game.state() == 0; ++i) {
         if (game.messageShown()) {
            game.fire();
         } else {
            game.command(DEFEND);
         }
      }
      // Messages left after the last hero are closed so that the state check sees the enemies'
      // turn.
      while(game.messageShown()) {
         game.fire();
      }
      assertEquals(9, game.state());
   }

   /**
    * Runs the enemies' turn (and the confused heroes' after it) and returns the message of each
    * enemy action, closing each one.
    */
   private static List<String> enemyTurn(Game game) {
      List<String> actions = new ArrayList<String>();
      // States 9 and 13 both count as the turn; the loop leaves once neither holds, or after 3000
      // steps.
      for(int i = 0; i < 3000 && (game.state() == 9 || game.state() == 13); ++i) {
         if (game.messageShown()) {
            // Each message is recorded once, then fired at until it closes.
            actions.add(game.message());
            // While a defeated enemy's effect plays, keys are not read.
            for(int k = 0; k < 100 && game.messageShown(); ++k) {
               game.fire();
            }
         } else {
            game.frame();
         }
      }
      // A confused hero's attack shows its message once the turn has passed back to a hero.
      if (game.state() == 0 && game.messageShown()) {
         actions.add(game.message());
         game.fire();
      }
      return actions;
   }
}
