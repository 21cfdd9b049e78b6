import javax.microedition.lcdui.Image;

/**
 * Runs one battle screen frame by frame. `state` picks the current screen. `subState`,
 * `actionStep` and `effectStep` track the steps inside that screen, and each call to update()
 * moves them on by at most one step.
 */
public final class BattleEngine {
    /**
     * -1 hits the default branch of update(), which returns without doing anything until some
     * other code sets a real state.
     */
    private int state = -1;
    public int playerCount = 0;
    private int enemyCount = 0;
    public int activePlayer = 0;
    private int targetIndex = 0;
    /**
     * The row in the current menu. In scrolling lists the selected entry is cursor + scrollOffset,
     * and the cursor stays between 0 and 2.
     */
    private int cursor = 0;
    private int counter = 0;
    private int timer = 0;
    private int savedIndex = 0;
    private int hitResult = 0;
    /**
     * The number of entries scrolled past in the three-slot lists, so entry index = cursor +
     * scrollOffset.
     */
    private int scrollOffset = 0;
    private int subState = 0;
    private int effectStep = 0;
    private int listOffset = 0;
    private int actionStep = 0;
    private int phaseStep = 0;
    private int attackStep = 0;
    private int amount = 0;
    private int limit = 0;
    private int buyQuantity = 0;
    private byte purchaseResult = 0;
    private int[][] grid = null;
    private int stepValue = 0;
    private int shiftX = 0;
    private int shiftY = 0;
    private int[][] table = null;
    private int skillCount = 0;
    private int targetCount;
    /**
     * Indices of the chosen targets. They index enemies, monsters and enemyPositions when the
     * skill hits the enemy side, and players when it does not.
     */
    private int[] targets = null;
    private Image image = null;
    private boolean critFlag = false;
    private int mode = 0;
    private boolean effectFlag = false;
    private boolean itemFlag = false;
    private boolean toggled = false;
    private boolean magicEffectFlag = false;
    private int phase = 0;
    private boolean multiEffectFlag = false;
    private boolean pending = false;
    private int tick = 0;
    private int defeatTimer = 0;
    public boolean battleOver = false;
    private boolean messageShowing = false;
    private boolean exitAfterMessage = false;
    private boolean extraOptionShown = false;
    private int cursorBlink = 0;
    private Battle battle = null;
    private BattleHost host = null;
    /**
     * Parallel to enemies and enemyPositions: the same index names the same foe in all three.
     */
    private Monster[] monsters = null;
    private BattleUnit[] players = null;
    private BattleUnit[] enemies = null;
    /**
     * Fixed pool of 100 slots. Only the first effectCount entries are read, and each of them must
     * be non-null.
     */
    private BattleUnit[] effects = new BattleUnit[100];
    private int effectCount = 0;
    private SkillGroup skillGroup = null;
    /**
     * Entry [i][0] is enemy i's home x. Units are pushed off it while a hit resolves and put back
     * from it afterwards.
     */
    private int[][] enemyPositions = null;
    private int[] playerIds = null;
    /**
     * True while that player can still act this round. It is cleared when the player acts or drops
     * to 0 HP, and every entry is set again on revival.
     */
    public boolean[] playerReady = null;
    /**
     * Parallel to enemies. It is cleared when a foe is defeated, so target selection passes over
     * that foe.
     */
    private boolean[] enemyAlive = null;
    private boolean revived = false;
    private boolean actionsAllowed = false;
    private int messageTimer;
    private int turnCount = 0;
    /**
     * Must be non-null whenever messageShowing is true, because its length sets how long the
     * message stays up.
     */
    public String[] messageLines = null;
    private int messageCounter = 0;
    /**
     * How far the command menu has slid in. It grows by 30 per frame while opening and shrinks by
     * 60 per frame while closing.
     */
    private int menuSlide = 0;
    private boolean counterFlag = false;
    private int itemEffectId = 0;
    private boolean locked = false;
    private boolean attackStarted = false;

    /**
     * Order matters here. Units and effects animate first. A blocking effect then stops the frame.
     * The party-wipe check, the leave request and an open message come next, each able to take the
     * frame, and only then does the current state run. Any RuntimeException is logged together
     * with the state, the rest of the frame is skipped, and the next call carries on from whatever
     * fields were already changed.
     */
    public final void update() {
        try {
            // 更新单位与特效动画
            for (int i = 0; i < this.playerCount; i++) {
                this.players[i].update();
            }
            for (int i = 0; i < this.enemyCount; i++) {
                this.enemies[i].update();
            }
            // Becomes true if any active effect of kind 2 is playing, such as the one spawned when
            // a foe is defeated.
            boolean waitingEffect = false;
            if (this.effects != null) {
                for (int i = 0; i < this.effectCount; i++) {
                    if (this.effects[i].active) {
                        // Kind 4 effects, and kind 6 effects while effectsFrozen is false, follow
                        // their owner unit every frame. ownerIndex indexes players when
                        // onPlayerSide is set and enemies otherwise, so it must be valid for that
                        // array.
                        if (this.effects[i].kind == 4 && this.effects[i].onPlayerSide
                                || this.effects[i].kind == 6 && !BattleUnit.effectsFrozen && this.effects[i].onPlayerSide) {
                            this.effects[i].posX = this.players[this.effects[i].ownerIndex].posX;
                            this.effects[i].posY = this.players[this.effects[i].ownerIndex].posY;
                        } else if (this.effects[i].kind == 4 && !this.effects[i].onPlayerSide
                                || this.effects[i].kind == 6 && !BattleUnit.effectsFrozen && !this.effects[i].onPlayerSide) {
                            this.effects[i].posX = this.enemies[this.effects[i].ownerIndex].posX;
                            this.effects[i].posY = this.enemies[this.effects[i].ownerIndex].posY;
                        } else if (this.effects[i].kind == 2) {
                            waitingEffect = true;
                        }
                        // Every active effect still advances, whether or not it was moved to its
                        // owner.
                        this.effects[i].update();
                    }
                }
            }
            // While a kind-2 effect plays, nothing below runs: no input, no defeat check and no
            // state step. A defeat animation therefore finishes before the next step goes on.
            if (waitingEffect) {
                return;
            }

            // 我方全灭：复活或战败
            boolean allDown = true;
            // Reads HP through playerIds for every entry of players, not just playerCount of them.
            // If players is empty, allDown stays true and the wipe branch runs.
            for (int i = 0; i < this.players.length; i++) {
                if (this.battle.getHp(this.playerIds[i]) > 0) {
                    allDown = false;
                }
            }
            // There are three outcomes. If reviveBlocked is set, units only get pose 5 and the
            // state goes to 11. If reviveReady is set, the whole party is restored and the state
            // goes to 13. Otherwise units get pose 5, are removed, and the state goes to 11. The
            // switch below then runs this same frame with the new state.
            if (allDown) {
                if (!BattleHost.reviveBlocked) {
                    if (BattleHost.reviveReady) {
                        // Restores every member of host.team, not only those in this battle. HP
                        // and MP go to their maximums and spirit goes to 100.
                        for (int i = 0; i < this.host.team.members.length; i++) {
                            this.host.team.setHp(this.host.team.members[i], this.host.team.getMaxHp(this.host.team.members[i]));
                            this.host.team.setMp(this.host.team.members[i], this.host.team.getMaxMp(this.host.team.members[i]));
                            this.host.team.setSpirit(this.host.team.members[i], 100);
                        }
                        for (int i = 0; i < this.playerCount; i++) {
                            this.players[i].setPose(0);
                            this.clearPlayerStatus(i);
                        }
                        this.revived = true;
                        this.cursor = 0;
                        // restoreParty and startRound run before the flags below, so the ready
                        // flags set next are the ones that count for the new round.
                        this.restoreParty();
                        this.startRound();
                        for (int i = 0; i < this.playerReady.length; i++) {
                            this.playerReady[i] = true;
                        }
                        // Player-side effects left from before the wipe are switched off so they
                        // do not play over the revived units.
                        for (int i = 0; i < this.effectCount; i++) {
                            if (this.effects[i].onPlayerSide) {
                                this.effects[i].active = false;
                            }
                        }
                        this.activePlayer = 0;
                        // Starts the search at 0, so the first ready player gets control.
                        this.activePlayer = this.nextAlive(this.playerReady, 0, this.playerCount);
                        this.phaseStep = 0;
                        this.state = 13;
                        // Cleared so that one grant revives the party only once.
                        BattleHost.reviveReady = false;
                    } else {
                        for (int i = 0; i < this.playerCount; i++) {
                            this.players[i].setPose(5);
                            this.removePlayer(i);
                        }
                        this.state = 11;
                    }
                } else {
                    for (int i = 0; i < this.playerCount; i++) {
                        this.players[i].setPose(5);
                    }
                    this.state = 11;
                }
            }

            // A leave request overrides whatever screen is active. The flag is cleared so it is
            // handled once.
            if (BattleHost.leaveRequested) {
                this.state = 8;
                this.cursor = 0;
                BattleHost.leaveRequested = false;
            }
            if (this.messageShowing) {
                this.messageCounter++;
                // Messages close on their own after lines × 22 + 50 frames. For example, 3 lines
                // stay up for more than 116 frames. Confirm or fire closes them sooner.
                if (this.messageCounter > this.messageLines.length * 22 + 50) {
                    this.messageCounter = 0;
                    this.messageShowing = false;
                    if (this.exitAfterMessage) {
                        BattleHost.pendingScreen = 11;
                        this.host.changeScreen(31);
                        this.exitAfterMessage = false;
                    }
                }
                // Both paths return, so the state logic never runs on a frame that began with a
                // message showing.
                if (!BattleHost.confirmPressed && !BattleHost.firePressed) {
                    return;
                }
                this.messageCounter = 0;
                this.messageShowing = false;
                BattleHost.clearKeys();
                // When the message was flagged to end the battle, closing it by key also switches
                // the screen, just as the timeout does.
                if (this.exitAfterMessage) {
                    BattleHost.pendingScreen = 11;
                    this.host.changeScreen(31);
                    this.exitAfterMessage = false;
                }
                return;
            }

            switch (this.state) {
                // Notice screens reached from the command menu. Any confirm returns to the menu
                // with the cursor on the entry that led here: 5 for usables (-11, -12) and 2 for
                // items (-10).
                case -12:
                case -11:
                    if (BattleHost.confirmPressed || BattleHost.firePressed) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.state = 1;
                        this.cursor = 5;
                        this.menuSlide = 0;
                    }
                    break;
                case -10:
                    if (BattleHost.confirmPressed || BattleHost.firePressed) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.state = 1;
                        this.cursor = 2;
                        this.menuSlide = 0;
                    }
                    break;
                // Chooses which player acts. Left and right skip players that are not ready.
                case 0:
                    if (BattleHost.leftPressed) {
                        BattleHost.clearKeys();
                        this.activePlayer--;
                        this.activePlayer = this.previousAlive(this.playerReady, this.activePlayer, this.playerCount);
                    }
                    if (BattleHost.rightPressed) {
                        BattleHost.clearKeys();
                        this.activePlayer++;
                        this.activePlayer = this.nextAlive(this.playerReady, this.activePlayer, this.playerCount);
                    }
                    if (BattleHost.confirmPressed || BattleHost.firePressed) {
                        BattleHost.clearKeys();
                        this.state = 1;
                        this.cursor = 0;
                        this.menuSlide = 0;
                        this.subState = 0;
                    }
                    break;
                case 1:
                    switch (this.subState) {
                        // Only slides the menu in. Input is read from subState 1.
                        case 0:
                            this.menuSlide += 30;
                            return;
                        case 1:
                            // Back does not return here, so arrow keys are still handled this
                            // frame after it.
                            if (BattleHost.backPressed) {
                                BattleHost.clearKeys();
                                this.subState = 3;
                            }
                            if (this.cursor == 0) {
                                // The menu cycles through 0–5, or through 0–6 when
                                // extraOptionShown is true. Entry 7 is a one-step notice that
                                // accepts only confirm.
                                if (this.extraOptionShown) {
                                    if (BattleHost.upPressed) {
                                        BattleHost.clearKeys();
                                        this.cursor = 6;
                                    }
                                } else if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 5;
                                }
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 1;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 1) {
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 0;
                                }
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 2;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 2) {
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 1;
                                }
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 3;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 3) {
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 4;
                                }
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 2;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 4) {
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 3;
                                }
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 5;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 5) {
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 4;
                                }
                                if (this.extraOptionShown) {
                                    if (BattleHost.downPressed) {
                                        BattleHost.clearKeys();
                                        this.cursor = 6;
                                    }
                                } else if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 0;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 6) {
                                if (BattleHost.upPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 5;
                                }
                                if (BattleHost.downPressed) {
                                    BattleHost.clearKeys();
                                    this.cursor = 0;
                                }
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            } else if (this.cursor == 7) {
                                if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                    BattleHost.clearKeys();
                                    this.subState = 2;
                                }
                            }
                            break;
                        case 2:
                            // 菜单收起后执行所选指令
                            this.menuSlide -= 60;
                            if (this.menuSlide <= 0) {
                                if (this.cursor == 0) {
                                    this.state = 2;
                                    this.cursor = 0;
                                    this.targetIndex = 0;
                                    // Attack starts on the first foe still alive.
                                    this.targetIndex = this.nextAlive(this.enemyAlive, this.targetIndex, this.enemyCount);
                                    this.subState = 0;
                                } else if (this.cursor == 1) {
                                    this.state = 3;
                                    this.cursorBlink = 0;
                                    this.cursor = 0;
                                    this.scrollOffset = 0;
                                    // In this tutorial step the skill screen opens in subState 7,
                                    // where confirm only leads back to the menu.
                                    if (this.host.tutorialStep == 0 && this.host.tutorialMode == 2) {
                                        this.subState = 7;
                                    } else {
                                        this.subState = 0;
                                    }
                                } else if (this.cursor == 3) {
                                    // A new list is built each time the shop opens, from
                                    // host.shopData with 6 as its second argument.
                                    this.skillGroup = new SkillGroup(this.host.shopData, 6);
                                    this.state = 5;
                                    this.cursorBlink = 0;
                                    this.cursor = 0;
                                    this.scrollOffset = 0;
                                    this.subState = 0;
                                } else if (this.cursor == 2) {
                                    // Items (entry 2) and usables (entry 5) show a notice state
                                    // instead of opening when their list is null. Usables also
                                    // need actionsAllowed.
                                    if (this.battle.bag.items != null) {
                                        this.state = 4;
                                        this.cursorBlink = 0;
                                        this.cursor = 0;
                                        this.scrollOffset = 0;
                                        this.subState = 0;
                                    } else {
                                        this.state = -10;
                                    }
                                } else if (this.cursor == 5) {
                                    if (this.battle.bag.usables != null) {
                                        if (this.actionsAllowed) {
                                            this.state = 7;
                                            this.cursorBlink = 0;
                                            this.cursor = 0;
                                            this.scrollOffset = 0;
                                            this.subState = -2;
                                            this.effectStep = 0;
                                        } else {
                                            this.state = -12;
                                        }
                                    } else {
                                        this.state = -11;
                                    }
                                } else if (this.cursor == 4) {
                                    // Tactics are handled here in place. The state stays 1, and
                                    // the menu slides in again from 0.
                                    this.updateTactics();
                                    this.menuSlide = 0;
                                    this.subState = 0;
                                } else if (this.cursor == 6) {
                                    // When leaving is not allowed, the cursor moves to 7 as a
                                    // notice. Confirming it comes back to 6.
                                    if (this.actionsAllowed) {
                                        if (!BattleHost.leaveRequested) {
                                            BattleHost.pendingScreen = 10;
                                            this.host.changeScreen(31);
                                        }
                                    } else {
                                        this.cursor = 7;
                                    }
                                    this.subState = 0;
                                } else if (this.cursor == 7) {
                                    this.cursor = 6;
                                    this.subState = 0;
                                }
                                // Reset after every command so the next menu opening starts
                                // closed.
                                this.menuSlide = 0;
                            }
                            break;
                        case 3:
                            this.menuSlide -= 60;
                            if (this.menuSlide <= 0) {
                                // Backing out of the menu returns to player choice, starting at
                                // the first ready player.
                                this.activePlayer = 0;
                                this.activePlayer = this.nextAlive(this.playerReady, this.activePlayer, this.playerCount);
                                this.state = 0;
                                this.menuSlide = 0;
                                this.menuSlide = 0;
                                this.subState = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    // cursor 0 chooses the foe. Confirm switches to cursor 1, and from then on
                    // performAttack runs every frame.
                    if (this.cursor == 0) {
                        if (BattleHost.leftPressed) {
                            BattleHost.clearKeys();
                            this.targetIndex--;
                            this.targetIndex = this.previousAlive(this.enemyAlive, this.targetIndex, this.enemyCount);
                        }
                        if (BattleHost.rightPressed) {
                            BattleHost.clearKeys();
                            this.targetIndex++;
                            this.targetIndex = this.nextAlive(this.enemyAlive, this.targetIndex, this.enemyCount);
                        }
                        if (BattleHost.confirmPressed || BattleHost.firePressed) {
                            BattleHost.clearKeys();
                            this.cursor = 1;
                            this.attackStep = 0;
                            // The attack pose and attackStarted are set before performAttack first
                            // runs on the next frame.
                            this.players[this.activePlayer].setPose(1);
                            this.attackStarted = true;
                        }
                        if (BattleHost.backPressed) {
                            BattleHost.clearKeys();
                            this.cursor = 0;
                            this.attackStep = 0;
                            this.state = 1;
                            this.menuSlide = 0;
                            this.subState = 0;
                            return;
                        }
                    } else if (this.cursor == 1) {
                        this.performAttack(this.activePlayer, this.targetIndex);
                    }
                    break;
                case 3: {
                    // 技能菜单
                    boolean backToMenu = false;
                    switch (this.subState) {
                        case 0:
                            // The skill list shows three slots. Stepping left past slot 0 scrolls
                            // back by one entry.
                            if (BattleHost.leftPressed) {
                                BattleHost.clearKeys();
                                this.cursor--;
                                if (this.cursor < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    }
                                    this.cursor = 0;
                                }
                                this.cursorBlink = 0;
                            }
                            if (BattleHost.rightPressed) {
                                BattleHost.clearKeys();
                                this.cursor++;
                                // An example with 5 skills: at cursor 2, offset 0, a right press
                                // gives offset 1 and entry 3. At offset 2, 3 + 2 is not below 5,
                                // so the selection stays on entry 4.
                                if (this.skillCount > 2) {
                                    if (this.cursor > 2) {
                                        if (this.cursor + this.scrollOffset < this.skillCount) {
                                            this.scrollOffset++;
                                            this.cursor = 2;
                                        } else {
                                            this.cursor = 2;
                                        }
                                    }
                                } else if (this.cursor > this.skillCount - 1) {
                                    this.cursor = this.skillCount - 1;
                                }
                                this.cursorBlink = 0;
                            }
                            if (BattleHost.upPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.downPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                BattleHost.clearKeys();
                                // A sealed player gets notice 5, and cost is not checked.
                                if (this.players[this.activePlayer].sealTurns > 0) {
                                    this.subState = 5;
                                } else {
                                    // Cost is only checked here. It is paid later, when targets
                                    // are confirmed, so backing out costs nothing. costType 0
                                    // checks MP and 1 checks rage. Any other costType leaves the
                                    // screen unchanged.
                                    this.targetCount = this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].targetCount;
                                    int costType;
                                    if ((costType = this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].costType) == 0) {
                                        int cost = this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].cost;
                                        if (this.battle.getMp(this.playerIds[this.activePlayer]) >= cost) {
                                            // targetSide 0 hits foes and goes to target choice in
                                            // subState 1. Any other side goes to subState 2 and
                                            // useSupportSkill.
                                            if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].targetSide == 0) {
                                                this.subState = 1;
                                                // The number of targets is capped at the number of
                                                // foes still active, so each slot can take a
                                                // different foe.
                                                int activeEnemies = 0;
                                                for (int i = 0; i < this.enemies.length; i++) {
                                                    if (this.enemies[i].active) {
                                                        activeEnemies++;
                                                    }
                                                }
                                                if (this.targetCount > activeEnemies) {
                                                    this.targetCount = activeEnemies;
                                                }
                                                this.targets = null;
                                                this.targets = new int[this.targetCount];
                                                // Each slot starts at its own index, moves to a live
                                                // foe, and steps on again whenever it matches an
                                                // earlier slot. This is checked against earlier
                                                // slots in order.
                                                for (int i = 0; i < this.targets.length; i++) {
                                                    this.targets[i] = i;
                                                    this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                    for (int k = 0; k < i; k++) {
                                                        if (this.targets[i] == this.targets[k]) {
                                                            this.targets[i]++;
                                                            this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                        }
                                                    }
                                                }
                                            } else {
                                                this.subState = 2;
                                                this.targets = null;
                                                // In the MP branch, friendly targets are capped at
                                                // playerCount. The rage branch caps them at 3.
                                                if (this.targetCount > this.playerCount) {
                                                    this.targetCount = this.playerCount;
                                                }
                                                this.targets = new int[this.targetCount];
                                                for (int i = 0; i < this.targets.length; i++) {
                                                    this.targets[i] = i;
                                                }
                                            }
                                            this.actionStep = 0;
                                        } else {
                                            // Not enough MP shows notice 3. Not enough rage shows
                                            // notice 4.
                                            this.subState = 3;
                                            this.actionStep = 0;
                                        }
                                    } else if (costType == 1) {
                                        int cost = this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].cost;
                                        if (this.battle.getRage(this.playerIds[this.activePlayer]) < cost) {
                                            this.subState = 4;
                                        } else if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].targetSide == 0) {
                                            this.subState = 1;
                                            int activeEnemies = 0;
                                            for (int i = 0; i < this.enemies.length; i++) {
                                                if (this.enemies[i].active) {
                                                    activeEnemies++;
                                                }
                                            }
                                            if (this.targetCount > activeEnemies) {
                                                this.targetCount = activeEnemies;
                                            }
                                            this.targets = null;
                                            this.targets = new int[this.targetCount];
                                            for (int i = 0; i < this.targets.length; i++) {
                                                this.targets[i] = i;
                                                this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                for (int k = 0; k < i; k++) {
                                                    if (this.targets[i] == this.targets[k]) {
                                                        this.targets[i]++;
                                                        this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                    }
                                                }
                                            }
                                        } else {
                                            this.subState = 2;
                                            this.targets = null;
                                            if (this.targetCount > 3) {
                                                this.targetCount = 3;
                                            }
                                            this.targets = new int[this.targetCount];
                                            for (int i = 0; i < this.targets.length; i++) {
                                                this.targets[i] = i;
                                            }
                                        }
                                        this.actionStep = 0;
                                    }
                                }
                            }
                            // Read after confirm handling, so a back press in the same frame still
                            // leaves for the menu.
                            backToMenu = BattleHost.backPressed;
                            break;
                        case 1:
                            // The skill runs in steps. 0 picks targets, 1 waits for the cast and
                            // spawns hits, 2 waits for the skill effect, 3 works out damage, 4
                            // holds briefly and removes defeated foes, and 5 ends the turn.
                            switch (this.actionStep) {
                                case 0:
                                    if (BattleHost.leftPressed) {
                                        BattleHost.clearKeys();
                                        // Left and right move every target slot together, and
                                        // slots are pushed apart again as at selection.
                                        for (int i = 0; i < this.targets.length; i++) {
                                            this.targets[i]--;
                                            this.targets[i] = this.previousAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                            for (int k = 0; k < i; k++) {
                                                if (this.targets[i] == this.targets[k]) {
                                                    this.targets[i]--;
                                                    this.targets[i] = this.previousAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                }
                                            }
                                        }
                                    }
                                    if (BattleHost.rightPressed) {
                                        BattleHost.clearKeys();
                                        for (int i = 0; i < this.targets.length; i++) {
                                            this.targets[i]++;
                                            this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                            for (int k = 0; k < i; k++) {
                                                if (this.targets[i] == this.targets[k]) {
                                                    this.targets[i]++;
                                                    this.targets[i] = this.nextAlive(this.enemyAlive, this.targets[i], this.enemyCount);
                                                }
                                            }
                                        }
                                    }
                                    if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                        BattleHost.clearKeys();
                                        // Cost is paid only at this point.
                                        this.consumeSkillCost();
                                        this.players[this.activePlayer].setPose(2);
                                        this.spawnEffect(this.activePlayer, 5, 2, 1, this.players[this.activePlayer].posX, this.players[this.activePlayer].posY, true);
                                        this.actionStep = 1;
                                    }
                                    if (BattleHost.backPressed) {
                                        BattleHost.clearKeys();
                                        this.subState = 0;
                                        this.actionStep = 0;
                                        this.targetIndex = 0;
                                    }
                                    break;
                                case 1:
                                    if (this.players[this.activePlayer].isActionDone()) {
                                        // If the caster's HP reached 0, the caster is marked not
                                        // ready. At or below 30% of max HP the caster gets pose 4.
                                        // With integer maths, max 250 gives a limit of 75.
                                        if (this.battle.getHp(this.playerIds[this.activePlayer]) <= 0) {
                                            this.players[this.activePlayer].setPose(5);
                                            this.playerReady[this.activePlayer] = false;
                                        } else if (this.battle.getHp(this.playerIds[this.activePlayer])
                                                <= this.battle.getMaxHp(this.playerIds[this.activePlayer]) * 3 / 10) {
                                            this.players[this.activePlayer].setPose(4);
                                        } else {
                                            this.players[this.activePlayer].setPose(0);
                                        }
                                        // Flags for skills that hit more than one target, as set
                                        // out by the skill, not by how many targets are left.
                                        if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].targetCount > 1) {
                                            this.effectFlag = true;
                                        }
                                        // The hit effects are placed where the enemies stand now.
                                        // targets[i] must index enemies here.
                                        for (int i = 0; i < this.targets.length; i++) {
                                            this.spawnEffect(this.targets[i], 3, this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].effectGroup,
                                                    this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].effectId,
                                                    this.enemies[this.targets[i]].posX, this.enemies[this.targets[i]].posY, false);
                                        }
                                        this.actionStep = 2;
                                    }
                                    break;
                                case 2:
                                    // Waits on the skill's own effectId before any damage is
                                    // applied.
                                    if (this.isSkillAnimDone(this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].effectId)) {
                                        this.actionStep = 3;
                                        if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].targetCount > 1) {
                                            if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].costType == 1) {
                                                this.magicEffectFlag = true;
                                            }
                                            this.multiEffectFlag = true;
                                        }
                                    }
                                    break;
                                case 3: {
                                    // 结算伤害并生成战斗信息
                                    this.messageLines = null;
                                    String str = "";
                                    String str2 = "";
                                    for (int i = 0; i < this.targetCount; i++) {
                                        // Moves the target 5 px off its home x while the hit
                                        // resolves. Step 4 puts it back.
                                        this.enemies[this.targets[i]].posX = this.enemyPositions[this.targets[i]][0] - 5;
                                        int accuracyBonus;
                                        // focusTurns adds 30 to hit rate and the target's
                                        // evadeTurns adds 50 to evasion. Both go to rollHit.
                                        if (this.players[this.activePlayer].focusTurns > 0) {
                                            accuracyBonus = 30;
                                        } else {
                                            accuracyBonus = 0;
                                        }
                                        int evadeBonus;
                                        if (this.enemies[this.targets[i]].evadeTurns > 0) {
                                            evadeBonus = 50;
                                        } else {
                                            evadeBonus = 0;
                                        }
                                        this.hitResult = rollHit(evadeBonus, this.battle.getHitRate(this.playerIds[this.activePlayer]) + accuracyBonus);
                                        int attack = GameUtil.randomRange(this.battle.getMinAttack(this.playerIds[this.activePlayer]), this.battle.getMaxAttack(this.playerIds[this.activePlayer]));
                                        int defense;
                                        // Element 4 ignores part of defense. For example, defense
                                        // 40 with pierce 25 becomes 40 × 75 / 100 = 30.
                                        if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].element == 4) {
                                            defense = this.monsters[this.targets[i]].defense
                                                    * (100 - this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].defensePierce)
                                                    / 100;
                                        } else {
                                            defense = this.monsters[this.targets[i]].defense;
                                        }
                                        int multiplier;
                                        if (this.players[this.activePlayer].powerTurns > 0) {
                                            multiplier = 3;
                                        } else {
                                            multiplier = 1;
                                        }
                                        // Integer steps, for example attack 50, attackBonus 20,
                                        // powerPercent 150: 50 × 120 × 150 / 100 / 100 = 90, which
                                        // becomes 270 under powerTurns. That value and defense
                                        // then go through reduce.
                                        this.enemies[this.targets[i]].damage = reduce(attack * (100 + this.players[this.activePlayer].attackBonus)
                                                * this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].powerPercent / 100 / 100
                                                * multiplier, defense);
                                        // Order matters. Halving, guard (set to 1) and the minimum
                                        // of 1 come first. Only after them does a miss set damage
                                        // to 0 and a critical double it, so a guarded critical
                                        // deals 2.
                                        if (this.players[this.activePlayer].weakenTurns > 0) {
                                            this.enemies[this.targets[i]].damage = this.enemies[this.targets[i]].damage / 2;
                                        }
                                        if (this.enemies[this.targets[i]].guardTurns > 0) {
                                            this.enemies[this.targets[i]].damage = 1;
                                        }
                                        if (this.enemies[this.targets[i]].damage == 0) {
                                            this.enemies[this.targets[i]].damage = 1;
                                        }
                                        String str1 = "";
                                        if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].element == 1) {
                                            if (!GameUtil.chance(this.monsters[this.targets[i]].resistances[0], 1000)) {}
                                        } else if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].element == 2) {
                                            if (!GameUtil.chance(this.monsters[this.targets[i]].resistances[1], 1000)) {}
                                        } else if (this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].element == 3) {
                                            GameUtil.chance(this.monsters[this.targets[i]].resistances[2], 1000);
                                        }
                                        // A reflecting foe loses its effects and the hit is forced
                                        // to hitResult 1, so it deals 0.
                                        if (this.enemies[this.targets[i]].reflectTurns > 0) {
                                            this.clearEnemyEffects(this.targets[i]);
                                            this.hitResult = 1;
                                            this.counterFlag = false;
                                        }
                                        if (this.hitResult == 1) {
                                            this.enemies[this.targets[i]].damage = 0;
                                        } else if (this.hitResult == 2) {
                                            this.enemies[this.targets[i]].damage += this.enemies[this.targets[i]].damage;
                                        }
                                        // A defeated foe's message is checked first and replaces
                                        // the miss or critical wording.
                                        this.monsters[this.targets[i]].hp = reduce(this.monsters[this.targets[i]].hp, this.enemies[this.targets[i]].damage);
                                        if (this.monsters[this.targets[i]].hp <= 0) {
                                            str = new StringBuffer().append(str).append(this.battleTexts[2]).append(this.monsters[this.targets[i]].name).append("。").append(this.battleTexts[6]).append(this.monsters[this.targets[i]].name).append(" ").append(this.enemies[this.targets[i]].damage).append(this.battleTexts[8]).append(str1).toString();
                                        } else if (this.hitResult == 1) {
                                            str = new StringBuffer().append(str).append(this.battleTexts[3]).append(this.monsters[this.targets[i]].name).append(this.battleTexts[4]).toString();
                                        } else if (this.hitResult == 2) {
                                            str = new StringBuffer().append(str).append("击中了").append(this.monsters[this.targets[i]].name).append("的要害,").append(this.battleTexts[6]).append(this.monsters[this.targets[i]].name).append(" ").append(this.enemies[this.targets[i]].damage).append(this.battleTexts[8]).append(str1).toString();
                                        } else {
                                            str = new StringBuffer().append(str).append(this.battleTexts[6]).append(this.monsters[this.targets[i]].name).append(" ").append(this.enemies[this.targets[i]].damage).append(this.battleTexts[8]).append(str1).toString();
                                        }
                                        str2 = new StringBuffer().append(this.battle.names[this.playerIds[this.activePlayer]]).append("发出了").append(this.battle.skills[this.playerIds[this.activePlayer]][this.cursor + this.scrollOffset].name).append("的技能,").toString();
                                        this.spawnEffect(this.targets[i], 5, 2, 8, this.enemies[this.targets[i]].posX, this.enemies[this.targets[i]].posY, false);
                                        this.enemies[this.targets[i]].hitFlash = true;
                                    }
                                    // All target sentences are joined after the caster line and
                                    // wrapped at width 160.
                                    this.messageLines = GameUtil.wrapText(new StringBuffer().append(str2).append(str).toString(), 160);
                                    this.messageTimer = 0;
                                    this.actionStep = 4;
                                    // Uses hitResult from the last target only.
                                    if (this.hitResult == 2) {
                                        this.critFlag = true;
                                        this.multiEffectFlag = true;
                                        this.effectFlag = true;
                                    }
                                    break;
                                }
                                case 4:
                                    this.messageTimer++;
                                    // Holds for 3 frames before positions reset.
                                    if (this.messageTimer > 2) {
                                        for (int i = 0; i < this.targetCount; i++) {
                                            this.enemies[this.targets[i]].posX = this.enemyPositions[this.targets[i]][0];
                                        }
                                        for (int i = 0; i < this.targetCount; i++) {
                                            // A defeated foe is removed in this order:
                                            // onEnemyDefeated, its effects cleared, a kind-2
                                            // effect that holds update() until it ends, and then
                                            // it is marked inactive and not alive.
                                            if (this.monsters[this.targets[i]].hp <= 0) {
                                                this.onEnemyDefeated(this.targets[i]);
                                                this.clearEnemyEffects(this.targets[i]);
                                                this.spawnEffect(this.targets[i], 2, 2, 7, this.enemies[this.targets[i]].posX, this.enemies[this.targets[i]].posY, false);
                                                this.enemies[this.targets[i]].active = false;
                                                this.enemyAlive[this.targets[i]] = false;
                                            }
                                        }
                                        this.messageTimer = 0;
                                        this.actionStep = 5;
                                    }
                                    break;
                                case 5:
                                    // The player is marked not ready before endPlayerTurn runs.
                                    this.playerReady[this.activePlayer] = false;
                                    this.endPlayerTurn(this.activePlayer);
                                    this.subState = 0;
                                    this.actionStep = 0;
                                    return;
                                default:
                                    return;
                            }
                            break;
                        case 2:
                            this.useSupportSkill();
                            return;
                        case 3:
                        // Notices for not enough MP, not enough rage, and sealed. Confirm returns
                        // to the skill list.
                        case 4:
                        case 5:
                            if (BattleHost.upPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.downPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                this.actionStep = 0;
                                return;
                            }
                            break;
                        case 7:
                            backToMenu = BattleHost.confirmPressed || BattleHost.firePressed;
                            break;
                        default:
                            break;
                    }
                    // Leaving the skill screen returns to the command menu with the cursor on
                    // skills (1).
                    if (backToMenu) {
                        BattleHost.clearKeys();
                        this.subState = 0;
                        this.scrollOffset = 0;
                        this.actionStep = 0;
                        this.state = 1;
                        this.cursor = 1;
                        this.menuSlide = 0;
                    }
                    break;
                }
                case 4:
                    this.updateItemMenu();
                    break;
                case 5:
                    // 商店购买
                    switch (this.subState) {
                        case 0:
                            // The shop list scrolls the same way as the skill list, through three
                            // slots.
                            if (BattleHost.leftPressed) {
                                BattleHost.clearKeys();
                                this.cursor--;
                                if (this.cursor < 0) {
                                    if (this.scrollOffset > 0) {
                                        this.scrollOffset--;
                                    }
                                    this.cursor = 0;
                                }
                                this.cursorBlink = 0;
                            }
                            if (BattleHost.rightPressed) {
                                BattleHost.clearKeys();
                                this.cursor++;
                                // Scrolling stops once cursor + scrollOffset reaches the last
                                // entry.
                                if (this.cursor > 2) {
                                    if (this.cursor + this.scrollOffset < this.skillGroup.entries.length) {
                                        this.scrollOffset++;
                                    }
                                    this.cursor = 2;
                                }
                                this.cursorBlink = 0;
                            }
                            if (BattleHost.upPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.downPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                BattleHost.clearKeys();
                                // Buying always starts at a quantity of 1.
                                this.subState = 1;
                                this.buyQuantity = 1;
                            }
                            if (BattleHost.backPressed) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                this.scrollOffset = 0;
                                this.state = 1;
                                this.cursor = 3;
                                this.menuSlide = 0;
                                return;
                            }
                            break;
                        case 1:
                            if (BattleHost.leftPressed) {
                                this.buyQuantity--;
                                // The quantity never goes below 1.
                                if (this.buyQuantity <= 0) {
                                    this.buyQuantity = 1;
                                }
                            }
                            if (BattleHost.rightPressed) {
                                this.buyQuantity++;
                                // Stacks are capped at 99. If the bag already holds 95, the
                                // quantity stops at 4. Otherwise the cap is 99.
                                if (this.battle.bag.indexOf(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId) != -1) {
                                    if (this.buyQuantity > 99 - this.battle.bag.items[this.battle.bag.indexOf(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId)].count) {
                                        this.buyQuantity = 99 - this.battle.bag.items[this.battle.bag.indexOf(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId)].count;
                                    }
                                } else if (this.buyQuantity > 99) {
                                    this.buyQuantity = 99;
                                }
                            }
                            if (BattleHost.upPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.downPressed) {
                                BattleHost.clearKeys();
                            }
                            if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                BattleHost.clearKeys();
                                if (this.battle.bag.indexOf(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId) != -1) {
                                    // Rechecked at confirm. A stack over 99 gives result 2, too
                                    // little money gives 1, and a purchase gives 0. Money is
                                    // checked against price × quantity.
                                    if (this.buyQuantity + this.battle.bag.items[this.battle.bag.indexOf(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId)].count > 99) {
                                        this.purchaseResult = 2;
                                    } else if (this.battle.money >= this.skillGroup.entries[this.cursor + this.scrollOffset].price * this.buyQuantity) {
                                        this.battle.money -= this.skillGroup.entries[this.cursor + this.scrollOffset].price * this.buyQuantity;
                                        this.battle.bag.add(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId, this.buyQuantity);
                                        this.purchaseResult = 0;
                                    } else {
                                        this.purchaseResult = 1;
                                    }
                                } else if (this.battle.money >= this.skillGroup.entries[this.cursor + this.scrollOffset].price * this.buyQuantity) {
                                    this.battle.money -= this.skillGroup.entries[this.cursor + this.scrollOffset].price * this.buyQuantity;
                                    this.battle.bag.add(this.skillGroup.entries[this.cursor + this.scrollOffset].itemId, this.buyQuantity);
                                    this.purchaseResult = 0;
                                } else {
                                    this.purchaseResult = 1;
                                }
                                this.subState = 2;
                            }
                            if (BattleHost.backPressed) {
                                BattleHost.clearKeys();
                                this.subState = 0;
                                return;
                            }
                            break;
                        case 2:
                            if (BattleHost.confirmPressed || BattleHost.firePressed) {
                                BattleHost.clearKeys();
                                // Only a shortage of money sets a hint. The other results just
                                // return to the list.
                                if (this.purchaseResult == 1) {
                                    this.host.hintId = 11;
                                }
                                this.subState = 0;
                                this.buyQuantity = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 6:
                    this.updateTactics();
                    break;
                case 7:
                    // 使用道具
                    switch (this.subState) {
                        case -4:
                            // A notice step. Confirm goes back to the item list and resets the
                            // target to 0.
                            if (!BattleHost.confirmPressed && !BattleHost.firePressed) {
                                return;
                            }
                            BattleHost.clearKeys();
                            this.subState = -2;
                            this.targetIndex = 0;
                            return;
                        case -3:
                            switch (this.effectStep) {
                                case 0:
                                    // Maps effectType + 1 to an animation id, with 1 becoming 18
                                    // and 3 becoming 19. The chain plays that id and then 17
                                    // before anything is applied.
                                    this.itemEffectId = this.battle.bag.usables[this.cursor + this.scrollOffset].effectType + 1;
                                    if (this.itemEffectId == 1) {
                                        this.itemEffectId = 18;
                                    }
                                    if (this.itemEffectId == 3) {
                                        this.itemEffectId = 19;
                                    }
                                    if (this.isAnimDone(0)) {
                                        this.spawnEffect(this.targetIndex, 6, 16, this.itemEffectId, 120, 160 + BattleUnit.offsetY, true);
                                        this.effectStep = 1;
                                    }
                                    return;
                                case 1:
                                    if (this.isAnimDone(this.itemEffectId)) {
                                        this.effectStep = 2;
                                        this.spawnEffect(this.targetIndex, 6, 16, 17, 120, 160 + BattleUnit.offsetY, true);
                                    }
                                    return;
                                case 2:
                                    if (this.isAnimDone(17)) {
                                        // Once the animations end, effectType becomes the
                                        // subState, so the matching handler below runs next frame.
                                        // The item is used up here, before that handler runs.
                                        this.subState = this.battle.bag.usables[this.cursor + this.scrollOffset].effectType;
                                        this.battle.bag.consume(this.cursor + this.scrollOffset, 1);
                                        // Reset so that the handler chosen next begins at its
                                        // first step.
                                        this.effectStep = 0;
                                        this.itemFlag = false;
                                        this.effectFlag = true;
                                        this.magicEffectFlag = true;
                                        this.multiEffectFlag = true;
                                    }
                                    return;
                                default:
                                    return;
                            }
                        case -2:
                            this.updateItemList();
                            return;
                        case -1:
                            this.updateItemTarget();
                            return;
                        case 0:
                            switch (this.effectStep) {
                                case 0:
                                    this.effectStep = 1;
                                    // Lets the kind-6 effect spawned next follow its owner in the
                                    // pinning loop at the top of update().
                                    BattleUnit.effectsFrozen = false;
                                    this.spawnEffect(this.targetIndex, 6, 0, 0, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY, true);
                                    return;
                                case 1:
                                    if (this.isAnimDone(0)) {
                                        this.effectStep = 2;
                                        // The player is removed only after the first animation
                                        // ends.
                                        this.removePlayer(this.targetIndex);
                                    }
                                    return;
                                case 2:
                                    // Step 2 does not move effectStep on. It repeats each frame
                                    // until endPlayerTurn or other code changes the state.
                                    this.players[this.targetIndex].fled = true;
                                    this.spawnEffect(this.targetIndex, 6, 0, 1, this.players[this.targetIndex].posX, this.players[this.targetIndex].posY, true);
                                    this.players[this.targetIndex].status = 3;
                                    // The turn used is the acting player's. The target may be a
                                    // different player.
                                    this.playerReady[this.activePlayer] = false;
                                    this.endPlayerTurn(this.activePlayer);
                                    return;
                                default:
                                    return;
                            }
                        case 1:
                            this.applyItemEffectOne();
                            return;
                        case 2:
                            this.applyItemEffectTwo();
                            return;
                        case 3:
                            this.applyItemEffectThree();
                            return;
                        case 4:
                            this.applyItemEffectFour();
                            return;
                        case 5:
                            this.applyItemEffectFive();
                            return;
                        case 6:
                            this.applyItemEffectSix();
                            return;
                        case 7:
                            this.applyItemEffectSeven();
                            return;
                        case 8:
                            this.applyItemEffectEight();
                            return;
                        case 9:
                            this.applyItemEffectNine();
                            return;
                        case 10:
                            this.applyItemEffectTen();
                            return;
                        case 11:
                            this.applyItemEffectEleven();
                            return;
                        case 12:
                            this.applyItemEffectTwelve();
                            return;
                        case 13:
                            this.applyItemEffectThirteen();
                            return;
                        case 14:
                            this.applyItemEffectFourteen();
                            return;
                        case 15:
                            this.applyItemEffectFifteen();
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    this.updateLeave();
                    break;
                case 9:
                    this.updateSettlement();
                    break;
                case 10:
                    this.updateExperience();
                    break;
                case 11:
                    // 战败后等待一段时间再结束战斗
                    this.defeatTimer++;
                    // After a defeat the screen holds for 31 frames, and only then is the battle
                    // flagged over.
                    if (this.defeatTimer > 30) {
                        this.defeatTimer = 0;
                        this.battleOver = true;
                        BattleHost.inBattle = false;
                        BattleHost.nextScene = 47;
                    }
                    return;
                case 12:
                    this.updateDrops();
                    break;
                case 13:
                    this.updateRevival();
                    break;
                default:
                    return;
            }
        } catch (RuntimeException e) {
            // Logs the exception together with the current state. The battle is not stopped, and
            // the next update() runs from the same state.
            GameUtil.log(new StringBuffer().append("逻辑出错 + battle  +update()").append(e).append("    ").append(this.state).toString());
        }
    }

}
