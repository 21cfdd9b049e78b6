public final class BattleEngine
{
	private int currUnitIndex=-1;
	public int numPlayers = 0;
	public int selectedUnit = 0;
    private int ui7=0;
    private int ui8=0;
	private int ui9=0;
	private int uiControlEffect=0;
	private int ui11=0;
	private int skillBase = 0;
	private int exitState = 0;
	private int actionPhase = 0;
	private int menuPage = 0;
	private int stunFrame = 0;
	private byte ubM = 0;
	private int[][] aiTemp = null;
	private int uiTargetFriendly=0;
	private int uiTargetEnemy=0;
	private int[][] auiAOEPositions=null;
	private int uiAOERow=0;
	private int uiTargetAOE=0;
	private int[] aAttackOrder=null;
	private boolean boolBoss=false;
	private int uiBossPhase=0;
	private boolean skillInProgress=false;
	private int uiBossAttackFrame=0;
	private boolean fadeDone=false;
	private boolean stateChanged=false;
	private Battle battle = null;
	private Monster[] monsters = null;
	private BattleUnit[] units = null;
	private BattleUnit[] enemyUnits = null;
	private BattleUnit[] actors = new BattleUnit[100];
	private int actorCount = 0;
	private int actorTotal = 0;
	private int[] partyIds = null;
	public boolean[] unitReady = null;
	private boolean[] enemyAlive = null;
	private boolean turnPending = false;
	public String[] messageLines = null;
	private int skillAnim = 0;
	private int skillStep = 0;
	private boolean battleFlag = false;
  

	/**
	 * Every living party member plays effect 9 in three phases: start the animation, clear status
	 * once it finishes, then play the closing variant and end the turn.
	 */
	private void updateMovers()
	{
	   switch (actionPhase)
	   {
		 case 0:
			actionPhase = 1;
			BattleUnit.skipAnim = false;
			for (int i = 0; i < numPlayers; i++)
			{
			  if (battle.getHp(partyIds[i]) > 0)
			  {       
				spawnUnit(i, 6  , 9, 0,  units[i].spriteX,  units[i].spriteY, true);
			  }
			}
			break;  

		 case 1:
			if (tryConsumeAction(0))
			{
			  actionPhase = 2;
			  for (int i = 0; i < numPlayers; i++)
			  {
			    if (battle.getHp(partyIds[i]) > 0)
		    	{			        
					clearUnitStatus(i);
			    }
			  }
			}
			break;

		 case 2:
			for (int i = 0; i < numPlayers; i++)
			{
				if (battle.getHp(partyIds[i]) > 0) {
					spawnUnit(i, 6, 9, 1, units[i].spriteX,
							units[i].spriteY, true);
					units[i].actionState = 3;
				}
			}
			unitReady[selectedUnit] = false;
			finishTurn(selectedUnit);
			break;
	   }
	}

	private void updateEnemyMove()
	{
	  switch (actionPhase)
	  {
		 case 0:
			actionPhase = 1;
			BattleUnit.skipAnim = false;
			spawnUnit(aAttackOrder[ui7], 6  , 10, 0,  enemyUnits[aAttackOrder[ui7]].spriteX,  enemyUnits[aAttackOrder[ui7]].spriteY, false);
			break;
		 case 1:
			if (tryConsumeAction(0))
			{
			  actionPhase = 2;
			  clearEnemyEffects(aAttackOrder[ui7]);
			}
			break;
		 case 2:
			 spawnUnit(aAttackOrder[ui7], 6  , 10, 1,  enemyUnits[aAttackOrder[ui7]].spriteX,  enemyUnits[aAttackOrder[ui7]].spriteY, false);
			 unitReady[selectedUnit] = false;
			 enemyUnits[aAttackOrder[ui7]].statusTimer = 3;
			 finishTurn(selectedUnit);
        }
	}

	private void updateHeal()
	{ 
	  switch (actionPhase)
	  {
		 case 0:
			actionPhase = 1;
        	BattleUnit.skipAnim = false;
        	spawnUnit(ui7, 6  , 11, 0,  units[ui7].spriteX,  units[ui7].spriteY, true);
			break;
        	
		 case 1:
			if (tryConsumeAction(0))
			{
			  actionPhase = 2;
        	  clearUnitStatus(ui7);
			}
			break;
			
		 case 2:
			 spawnUnit(ui7, 6  , 11, 1,  units[ui7].spriteX,  units[ui7].spriteY, true);
			 units[ui7].slowTicks = 1;
			 unitReady[selectedUnit] = false;
			 finishTurn(selectedUnit);
			 break;
	  }
	}
	
	private void updateSlow()
	{ 
	  switch (actionPhase)
	  {
		 case 0:
			actionPhase = 1;
        	BattleUnit.skipAnim = false;
        	spawnUnit(ui7, 6  , 12, 0,  units[ui7].spriteX,  units[ui7].spriteY, true);
			break;
        	
		 case 1:
			if (tryConsumeAction(0))
			{
			  actionPhase = 2;
        	  clearUnitStatus(ui7);
			}
			break;

		 case 2:
			spawnUnit(ui7, 6  , 12, 1,  units[ui7].spriteX,  units[ui7].spriteY, true);
			units[ui7].curseTimer = 3;
			units[ui7].finished = true;
			unitReady[selectedUnit] = false;
			finishTurn(selectedUnit);
	  }
	}
	
	private void updateStun()
	{ 
	    switch (actionPhase)
	    {
	       case 0:
	          actionPhase = 1;
        	  BattleUnit.skipAnim = false;
        	  spawnUnit(ui7, 6  , 13, 0,  units[ui7].spriteX,  units[ui7].spriteY, true);
		      break;
        	
		   case 1:
			  if (tryConsumeAction(0))
			  {
			      actionPhase = 2;
        	      clearUnitStatus(ui7);
			  }
			  break;

           case 2:
        	  spawnUnit(ui7, 6  , 13, 1,  units[ui7].spriteX,  units[ui7].spriteY, true);
        	  units[ui7].defendTicks = 3;
        	  units[ui7].finished = true;
        	  unitReady[selectedUnit] = false;
        	  finishTurn(selectedUnit);
	    }
	}

	/**
	 * Skill steps advance only while actionPhase is 1; in any other phase this only checks for an
	 * exit or retreat request, leaves the battle and sets exitState to -2.
	 */
	private void updateSpecialAttack()
	{
	  if (actionPhase != 1)
	  {
		if ((BattleHost.exitRequested) || (BattleHost.retreated))
		{
		  BattleHost.leaveBattle();
		  exitState = -2;
		  ui7 = 0;
		}
		return;
	  }

		  switch (skillStep)
	  {
		 case 0:
			// The animation id is the skill level plus one, so level 2 plays animation 3; level 0
			// maps to 18 below.
			skillAnim = battle.skills.entries[ui8 + skillBase].level + 1;

			// level 0 uses the default animation
			if (skillAnim == 1) {
				skillAnim = 18;
			}
			boolean fadeCompleted0 = tryConsumeAction(0);

			if (fadeCompleted0) {
				spawnUnit(ui7, 6  , 16, skillAnim, 120, 160 + BattleUnit.offsetX, true);
				skillStep = 1;
			  }
			break;

		 case 1:
			if (tryConsumeAction(skillAnim))
			{
			  skillStep = 2;
			  spawnUnit(ui7, 6  , 16, 17, 120, 160 + BattleUnit.offsetX, true);
			}
			break;
        	
		 case 2:
			 if (tryConsumeAction(17))
			 {
				 // The level is raised only after animation 17 has finished, so it rises by one
				 // per pass through step 2.
				 battle.skills.addSkillLevel(ui8 + skillBase, 1);
				 skillStep = 3;
        	  }
			 break;
        	
		 case 3:
			 spawnUnit(ui7, 6  , 14, 0, 120, 160 + BattleUnit.offsetX, false);
			 skillStep = 4;
			 fadeDone = false;
			 break;
        	
		 case 4:
			 if (tryConsumeAction(0))
			 {
				fadeDone = true;
				BattleUnit.skipAnim = false;
				ui8 = 0;
			 }
			 // Once set, fadeDone stays true, so updateFadeSequence runs on every later frame in
			 // step 4, not only the frame the fade ended.
			 if (fadeDone)
			 {
				updateFadeSequence();
			  	skillInProgress = false;
			 }
        }
	}
	
	private void updateCollect()
	{ 
	  switch (actionPhase)
	  {
		 case 0:
			actionPhase = 1;
        	BattleUnit.skipAnim = false;
        	spawnUnit(aAttackOrder[ui7], 6  , 15, 0,  enemyUnits[aAttackOrder[ui7]].spriteX,  enemyUnits[aAttackOrder[ui7]].spriteY, false);
			break;
			
		 case 1:
			 if (tryConsumeAction(0))
			 {
				clearEnemyEffects(aAttackOrder[ui7]);
			  
			    // the weaker the monster, the likelier the capture
			    if (!GameUtil.chance(monsters[aAttackOrder[ui7]].hp / monsters[aAttackOrder[ui7]].maxHp, 1))
           		{
                	battle.gold += 2;
                	actionPhase = 2;
                	monsters[aAttackOrder[ui7]].hp = 0;
                    spawnUnit(aAttackOrder[ui7], 2  , 2, 7, enemyUnits[aAttackOrder[ui7]].spriteX,  enemyUnits[aAttackOrder[ui7]].spriteY, false);
                    enemyUnits[aAttackOrder[ui7]].canAct = false;
                    enemyAlive[aAttackOrder[ui7]] = false;
          		  return;        
           		}
			  // A failed capture ends the turn at once, skipping phases 2 and 3.
			  unitReady[selectedUnit] = false;
			  finishTurn(selectedUnit);
			  break;
          	}
             break;
             	
		 case 2:
			 spawnUnit(aAttackOrder[ui7], 6  , 15, 2,  enemyUnits[aAttackOrder[ui7]].spriteX,  enemyUnits[aAttackOrder[ui7]].spriteY, false);
        	 actionPhase = 3;
        	 break;
        		
		 case 3:
			 if (tryConsumeAction(2))
			 {
				unitReady[selectedUnit] = false;
				finishTurn(selectedUnit);
			 }
			 break;
	  }
	}
	
	/**
	 * Returns true if any actor of the faction is ready, and then clears canAct for every actor of
	 * that faction. Kinds 2 and 5 count as soon as they are ready; other kinds must also be able
	 * to act.
	 */
	private boolean releaseIfEngaged(int faction)
	{
		boolean engaged = false;

		for (int i = 0; i < actorCount; i++)
		{
			if (actors[i].team != faction) continue;

			if ((actors[i].kind == 2) || (actors[i].kind == 5))
			{
				if (actors[i].isReady())
				{
					engaged = true;
					break;
				}
			} else if (actors[i].canAct && actors[i].isReady()) {
				engaged = true;
				break;
			}
		}
		if (engaged)
		{
			for (int i = 0; i < actorCount; i++) {
				if (actors[i].team == faction) {
					actors[i].canAct = false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns the index into actors of the first matching entry, or -1 if there is none or the
	 * scan throws.
	 */
	private int findActiveUnit(int target)
	{
		int idx = -1;
		try
		{
			for (int i = 0; i < actorCount; i++) {
				if ((actors[i].team == 1) && (actors[i].alive) &&
					(actors[i].kind == 6) && (actors[i].slot == target)) {
					return i;
				}
			}
		} catch (Exception err) {
			GameUtil.log("kpd" + err);
		}
		return idx;
	}
  
	private int findInactiveUnit(int target)
	{
		int idx = -1;
		try
		{
			for (int i = 0; i < actorCount; i++) {
				if ((actors[i].team == 3) && 
					(!actors[i].alive) && 
					(actors[i].kind == 6) && (actors[i].slot == target)) {
					return i;
				}
			}
		} catch (Exception err) { GameUtil.log("kpd" + err); }
    return idx;
	}

	/**
	 * Ends the given party unit's turn, then either ends the battle, passes the turn to the next
	 * ready unit, or starts a new round.
	 */
	private void finishTurn(int unit)
	{
		if (units[unit].hp > 0)
		{
			units[unit].turnDone = true;
			units[unit].counter = 0;
			ui11 = 0;

			// Each finished turn takes baseHp off the member's stored HP.
			units[unit].hpStart = units[unit].baseHp;

			battle.setHp(partyIds[unit], subtractFloor(battle.getHp(partyIds[unit]), units[unit].hpStart));

			if (battle.getHp(partyIds[unit]) <= 0) {
				units[unit].setStatus(5);
				unitReady[unit] = false;
			} else if (battle.getHp(partyIds[unit]) <= battle.getMaxHp(partyIds[unit]) * 3 / 10) {
				units[unit].setStatus(4);
			}
		}
		turnPending = false;

		boolean allDead = true;
		for (int i = 0; i < monsters.length; i++) {
			if (monsters[i].hp > 0) {
				allDead = false;
			}
		}
		// This is checked before the turn hand-off, so no further unit is selected once every
		// monster is down.
		if (allDead) {
			ui8 = 0;
			BattleHost.battleFinished = true;
			currUnitIndex = 12;
			stateChanged = true;
        
			return;
		}
		// hand the turn to the next ready unit, unless it is stunned or seized
		for (int i = 0; i < unitReady.length; i++) {
			if (!unitReady[i]) {
				continue;
			}
			// A stunned or seized unit moves to state 13 without changing selectedUnit or raising
			// stateChanged.
			if ((units[i].stunTicks > 0) || (units[i].seizeTicks > 0)) {
				turnPending = true;
				stunFrame = 0;
				currUnitIndex = 13;

				break;
			}
        
			if (ui8 == 4) {
				messageLines = GameUtil.wrapText(battle.names[partyIds[unit]] + battleLog[9], 160);
			}
			turnPending = true;
			selectedUnit = i;
			currUnitIndex = 0;
			stateChanged = true;

			break;
		}
		// When no unit is ready, the round ends: status timers tick, readiness is rebuilt and the
		// state moves to 9.
		if (!turnPending) {
			if (ui8 == 4) {
				messageLines = GameUtil.wrapText(battle.names[partyIds[unit]] + battleLog[9], 160);
			}
			ui8 = 0;
    		selectedUnit = 0;
			tickStatusTimers();
			refreshLaneReady();
			refreshEnemyReady();

			ui9 = 0;
			currUnitIndex = 9;
			stateChanged = true;
		}
  }
}
