import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas: a full-screen 240x320 frame loop that updates and paints the screen in
 * state, and the key flags every screen reads. State 11 is the field, the list the screens
 * return to.
 */
public final class BattleHost extends Canvas implements Runnable {
   // Key flags by physical key, true while the key is held, at least for the frame after its
   // press, and until a screen clears them.
   static boolean keyUp = false;
   static boolean keyDown = false;
   static boolean keyLeft = false;
   static boolean keyRight = false;
   static boolean keyFire = false;
   /**
    * Left soft key.
    */
   static boolean keySelect = false;
   /**
    * Right soft key.
    */
   static boolean keyBack = false;
   static final int FIELD = 11;
   static final int MENU = 1;
   static final int TITLE = 2;
   static final int CARD_GAME = 3;
   static final int BATTLE = 4;
   /**
    * The screen shown for one frame between two others; the host then goes to pendingScreen.
    */
   static final int CHANGE = 31;
   static int state = FIELD;
   static int pendingScreen = FIELD;
   static int exitRequested = 0;
   static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Set to 47 by the battle when it is over; the host then releases it and goes back to the field.
    */
   static int nextScene = 0;
   static boolean inBattle = false;
   /**
    * Every monster of the battle is down.
    */
   static boolean battleFinished = false;
   /**
    * On a party wipe: reviveBlocked makes it a defeat, reviveReady restores the party once.
    */
   static boolean reviveBlocked = false;
   static boolean reviveReady = false;
   /**
    * Makes the battle leave (its state 8).
    */
   static boolean leaveRequested = false;
   /**
    * Lets a won battle drop the strengthening stone (item 50).
    */
   static boolean stoneDropAllowed = false;
   Battle party = new Battle();
   /**
    * Rank of the battle shop's lists (SkillGroup).
    */
   int shopRank = 0;
   /**
    * Tutorial step and mode; (0, 2) makes the battle's skill menu a notice.
    */
   int tutorialStep = 0;
   int tutorialMode = 0;
   /**
    * Hint the battle asks for: 11 when a purchase lacks money.
    */
   int hintId = 0;
   /**
    * Multipliers of a won battle's gold and exp.
    */
   int goldRate = 1;
   int expRate = 1;
   /**
    * Stage type (5: enemies use their animations 6, 7 and 8) and stage id.
    */
   int stageType = 0;
   int stageId = 0;
   /**
    * Refuses the 灭 card (effect 14).
    */
   boolean killCardForbidden = false;
   String mainQuestText = GameText.questTexts[0];
   /**
    * The three side quests start accepted, since no one in the field hands them out yet.
    */
   boolean questOneStarted = true;
   boolean questOneDone = false;
   boolean questOneFollowUp = false;
   boolean questOneFollowUpDone = false;
   boolean questTwoStarted = true;
   boolean questTwoDone = false;
   boolean questThreeStarted = true;
   boolean questThreeDone = false;
   /**
    * The shared UI set: [6] and [7] the soft-key labels, [8] the coin, the rest frame pieces.
    */
   private Image[] uiSet = new Image[12];
   private CharacterMenu menu = null;
   private TitleScreen titleScreen = null;
   private CardGameScreen cardGame = null;
   private BattleEngine battle = null;
   private String[] fieldEntries = new String[]{"人物", "武林录", "试试运气", "宝箱", "遇敌"};
   private String[] fieldTexts = new String[]{"", GameText.npcLines[11], GameText.npcLines[8], "", ""};
   private int fieldIndex = 0;
   private String[] boxTexts = null;
   private boolean running = false;
   /**
    * A key was pressed since the last frame; releases until the next frame wait in lateReleases.
    */
   private boolean pressUnseen = false;
   private int[] lateReleases = new int[0];

   BattleHost() {
      this.setFullScreenMode(true);
      for(int i = 0; i < this.uiSet.length; ++i) {
         this.uiSet[i] = GameUtil.loadImage("/ui/" + i + ".png");
      }
   }

   /**
    * Sprite and image paths of a hero's portrait in the battle: its battle sprite.
    */
   static String[] heroSpritePaths(int heroId) {
      String[] names = new String[]{"xiaohu", "luxier", "ximenl", "linxue"};
      return new String[]{"/battle/act/" + names[heroId] + ".sprite", "/battle/act/" + names[heroId] + ".png"};
   }

   static void clearKeys() {
      keyUp = false;
      keyDown = false;
      keyLeft = false;
      keyRight = false;
      keyFire = false;
      keySelect = false;
      keyBack = false;
   }

   final void start() {
      if (!this.running) {
         this.running = true;
         new Thread(this).start();
      }
   }

   final void stop() {
      this.running = false;
   }

   public final void run() {
      while(this.running) {
         long begin = System.currentTimeMillis();
         this.update();
         this.repaint();
         this.serviceRepaints();
         long rest = 60L - (System.currentTimeMillis() - begin);
         if (rest > 0L) {
            try {
               Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
         }
      }
   }

   final synchronized void update() {
      switch(state) {
         case MENU:
            this.menu.update();
            break;
         case TITLE:
            this.titleScreen.handleInput();
            break;
         case CARD_GAME:
            this.cardGame.update();
            break;
         case CHANGE:
            state = pendingScreen;
            break;
         case BATTLE:
            this.updateBattle();
            break;
         default:
            this.updateField();
      }
      this.pressUnseen = false;
      for(int i = 0; i < this.lateReleases.length; ++i) {
         this.setKey(this.lateReleases[i], false);
      }
      this.lateReleases = new int[0];
   }

   protected final void paint(Graphics g) {
      GameUtil.resetClip(g);
      switch(state) {
         case MENU:
            this.paintField(g);
            this.menu.paint(g);
            break;
         case TITLE:
            this.paintField(g);
            this.titleScreen.paint(g);
            break;
         case CARD_GAME:
            this.paintField(g);
            this.cardGame.paint(g);
            break;
         case BATTLE:
            this.battle.drawBattle(g);
            break;
         default:
            this.paintField(g);
      }
   }

   private void updateField() {
      if (this.boxTexts != null) {
         if (keyFire || keySelect || keyBack) {
            clearKeys();
            this.boxTexts = null;
         }
      } else if (keyUp) {
         clearKeys();
         this.fieldIndex = (this.fieldIndex + this.fieldEntries.length - 1) % this.fieldEntries.length;
      } else if (keyDown) {
         clearKeys();
         this.fieldIndex = (this.fieldIndex + 1) % this.fieldEntries.length;
      } else if (keyFire || keySelect) {
         clearKeys();
         this.enter(this.fieldIndex);
      }
   }

   /**
    * Opens the screen of a field entry.
    */
   private void enter(int entry) {
      switch(entry) {
         case 0:
            this.menu = new CharacterMenu(this, this.uiSet, this.loadImages("/ui/menu", 16), GameUtil.loadImage("/ui/icons.png"));
            state = MENU;
            break;
         case 1:
            this.titleScreen = new TitleScreen(this, this.uiSet, null, GameUtil.loadImage("/ui/scroll.png"), GameUtil.loadImage("/ui/level.png"), GameUtil.loadImage("/ui/titles.png"), GameUtil.loadImage("/ui/emblem.png"));
            state = TITLE;
            break;
         case 2:
            this.cardGame = new CardGameScreen(this, this.uiSet, null, null, GameUtil.loadImage("/ui/num.png"));
            state = CARD_GAME;
            break;
         case 3:
            this.openBox(GameUtil.randomInt(0, 19));
            break;
         case 4:
            this.startBattle();
            break;
      }
   }

   /**
    * Gives the party a box's gold and drops and shows its texts.
    */
   private void openBox(int boxId) {
      BoxInfo box = new BoxInfo(boxId);
      this.party.gold += box.gold;
      for(int i = 0; i < box.drops.length; ++i) {
         this.party.addDrop(box.drops[i][0], box.drops[i][1]);
      }
      this.boxTexts = box.dropTexts;
   }

   private Image[] loadImages(String prefix, int count) {
      Image[] images = new Image[count];
      for(int i = 0; i < count; ++i) {
         images[i] = GameUtil.loadImage(prefix + i + ".png");
      }
      return images;
   }

   private void paintField(Graphics g) {
      g.setColor(0x2B1B0E);
      g.fillRect(0, 0, 240, 320);
      GameUtil.drawOutlinedText(g, "江湖", 120, 20, 0x732712, 0xFFFFFF, 17);
      for(int i = 0; i < this.fieldEntries.length; ++i) {
         GameUtil.drawBox(g, 60, 60 + i * 30, 120, 24, i == this.fieldIndex ? 0xF5E31A : 0x9A6327, 0x3A2108, 0xE8C27A, 0x3A2108);
         GameUtil.drawOutlinedText(g, this.fieldEntries[i], 120, 64 + i * 30, 0x732712, 0xFFFFFF, 17);
      }
      String[] lines = this.boxTexts != null ? this.boxTexts : GameUtil.wrapText(this.fieldTexts[this.fieldIndex], 200);
      for(int i = 0; i < lines.length; ++i) {
         GameUtil.drawOutlinedText(g, lines[i], 20, 220 + i * (font.getHeight() + 2), 0, 0xFFFFFF, 20);
      }
   }

   /**
    * An encounter: the battle heroes of the party against one to three ordinary enemies
    * (types 0..12) about the party's level.
    */
   private void startBattle() {
      int heroCount = 0;
      for(int i = 0; i < this.party.battleSlots.length; ++i) {
         if (this.party.battleSlots[i] != -1) {
            ++heroCount;
         }
      }
      int[] heroIds = new int[heroCount];
      heroCount = 0;
      for(int i = 0; i < this.party.battleSlots.length; ++i) {
         if (this.party.battleSlots[i] != -1) {
            heroIds[heroCount++] = this.party.battleSlots[i];
         }
      }
      int level = this.party.getLevel(heroIds[0]);
      int[][] enemyIds = new int[GameUtil.randomInt(1, 3)][];
      for(int i = 0; i < enemyIds.length; ++i) {
         enemyIds[i] = new int[]{GameUtil.randomInt(0, 12), Math.max(1, level + GameUtil.randomInt(-1, 1))};
      }
      // Retreat and cards are allowed in an encounter.
      this.battle = new BattleEngine(this, heroIds, enemyIds, true, true, false);
      this.battle.initBattle(this.party, heroIds.length, enemyIds.length);
      this.battle.loadSprites();
      this.battle.refreshLaneReady();
      this.battle.refreshEnemyReady();
      this.battle.loadBattleImages(0);
      nextScene = 0;
      battleFinished = false;
      inBattle = true;
      state = BATTLE;
   }

   /**
    * One battle frame; the battle ends at nextScene 47 or when it has changed the screen.
    */
   private void updateBattle() {
      this.battle.update();
      if (nextScene == 47 || state != BATTLE) {
         if (state == BATTLE) {
            state = FIELD;
         }
         this.battle.releaseSprites();
         this.battle.releaseImages();
         this.battle = null;
         nextScene = 0;
      }
   }

   /**
    * Goes to a screen; CHANGE is the in-between screen that leads to pendingScreen.
    */
   final void changeScreen(int screen) {
      state = screen;
   }

   /**
    * Back to the field from a screen.
    */
   final void returnToMap() {
      state = FIELD;
      this.menu = null;
      this.titleScreen = null;
      if (this.cardGame != null) {
         this.cardGame.release();
         this.cardGame = null;
      }
   }

   protected final synchronized void keyPressed(int keyCode) {
      this.setKey(keyCode, true);
      this.pressUnseen = true;
   }

   /**
    * Ends a key's flag, or, where no frame has run since a press, does so after the next frame.
    */
   protected final synchronized void keyReleased(int keyCode) {
      if (this.pressUnseen) {
         int[] grown = new int[this.lateReleases.length + 1];
         System.arraycopy(this.lateReleases, 0, grown, 0, this.lateReleases.length);
         grown[this.lateReleases.length] = keyCode;
         this.lateReleases = grown;
      } else {
         this.setKey(keyCode, false);
      }
   }

   private void setKey(int keyCode, boolean down) {
      if (keyCode == -6) {
         keySelect = down;
         return;
      }
      if (keyCode == -7) {
         keyBack = down;
         return;
      }
      switch(this.getGameAction(keyCode)) {
         case UP:
            keyUp = down;
            break;
         case DOWN:
            keyDown = down;
            break;
         case LEFT:
            keyLeft = down;
            break;
         case RIGHT:
            keyRight = down;
            break;
         case FIRE:
            keyFire = down;
            break;
      }
   }
}
