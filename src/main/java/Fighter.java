/*
 * Simulates and draws one boxer, driven by update once per tick. A charging action builds power
 * each tick, and the strike that follows checks the distance between the two fighters' offsets and
 * calls the other side's takeHit, which subtracts health and freezes the target. pauseTicks is the
 * shared lock: while it is positive, setAction, moveLeft and moveRight do nothing and update only
 * counts it down. The opponent picks its own moves in chooseAction, while the player's moves
 * arrive through setAction, startRecovery and the move methods. draw renders the player from whole
 * frames and the opponent from separate head, face, arm and body parts.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One side of a bout, either the player or the phone-controlled opponent. Odd actions charge power
 * and the following even action strikes. ACTION_BLOCK_FACE and ACTION_HIT each freeze the fighter
 * for 10 ticks.
 */
public class Fighter {

  private BattleCanvas game;
  
  /**
   * Player-only frame images, indexed directly by currentFrame; stays null for the opponent, which
   * draws from the part arrays instead.
   */
  private Image[] playerImages;
  
  public static final int TYPE_PLAYER = 0;
  public static final int TYPE_OPPONENT = 1;
  private int type;
  
  
  /**
   * Charge built by the current wind-up. It starts below zero (-4 after resetState, -3 on each
   * standing tick), so a short charge carries little or no force. It also multiplies both damage
   * and score when the strike lands.
   */
  private int power;
  private int maxPower;
  
  public static final int ACTION_STAND = 0;
  public static final int ACTION_LEFT_HEAD_CHARGE = 1;
  public static final int ACTION_LEFT_HEAD = 2;
  public static final int ACTION_LEFT_BODY_CHARGE = 3;
  public static final int ACTION_LEFT_BODY = 4;
  public static final int ACTION_LEFT_UPPERCUT_CHARGE = 5;
  public static final int ACTION_LEFT_UPPERCUT = 6;
  public static final int ACTION_RIGHT_HEAD_CHARGE = 7;
  public static final int ACTION_RIGHT_HEAD = 8;
  public static final int ACTION_RIGHT_BODY_CHARGE = 9;
  public static final int ACTION_RIGHT_BODY = 10;
  public static final int ACTION_RIGHT_UPPERCUT_CHARGE = 11;
  public static final int ACTION_RIGHT_UPPERCUT = 12;
  public static final int ACTION_BLOCK_FACE = 13; 
  public static final int ACTION_HIT = 14;
  
  /**
   * Image to draw: a whole frame for the player, or a frame mapped through GameData.partIndexMap
   * for the opponent.
   */
  private int currentFrame;
  
  public static final int MOVE_0 = 0;
  public static final int MOVE_1 = 1;
  public static final int MOVE_2 = 2;
  public static final int MOVE_3 = 3;
  public static final int MOVE_4 = 4;
  public static final int MOVE_5 = 5;
  public static final int MOVE_6 = 6;
  public static final int MOVE_7 = 7;
  public static final int MOVE_8 = 8;
  public static final int MOVE_9 = 9;
  public static final int MOVE_10 = 10;
  public static final int MOVE_11 = 11;
  public static final int MOVE_12 = 12;
  public static final int MOVE_13 = 13;
  public static final int MOVE_14 = 14;

    
  
  private int action;
  public static final int STANCE_HIGH = 5;
  /**
   * Ticks left frozen: 5 after a strike, 10 after ACTION_BLOCK_FACE or ACTION_HIT.
   */
  private int pauseTicks;
  /**
   * Together with recoverTicks, lets a repeat of the same charge right after startRecovery become
   * a boosted charge; recoverTicks counts down only on standing ticks.
   */
  private int lastAction;
  public static final int STANCE_LOW = 5;
  private int recoverTicks;
  private static final String[] SIDE_NAMES = new String[]{
      "player", "phone"  
  };
  /**
   * Horizontal shift used when drawing, kept within -28..28 in steps of 4 by the move methods; the
   * fighters can only hit each other while their offsets differ by less than 10.
   */
  private int offset;
  /**
   * Divisor for the opponent's chance per tick to call chooseAction: 6 gives about one call in six
   * ticks, and 3 after halving.
   */
  private int agility;
  /**
   * Power the opponent waits for before turning its charge into the strike, from 1 to 10.
   */
  private int nextAttack;

  private int health;
  private int maxHealth;
  
  /**
   * Indexed by strike kind (action/2)-1: left head, body and uppercut, then right head, body and
   * uppercut. Used for both damage and score.
   */
  public static final int[] SCORE_MULTIPLIERS = new int[]{
      2, 1, 3, 2, 1, 3  
  };
  private int score;
  private int roundScore;
  
  /**
   * Set for a charge that repeats lastAction during recovery; it doubles the score of the strike
   * that follows.
   */
  private boolean boosted;
  
  private int opponentIndex;
  
  private Image[] faceImages;
  private Image[] bodyImages;
  public Image[] headImages;
  private Image[] armImages;
  /**
   * While true, takeHit refuses every hit.
   */
  private boolean blocking;

 
  /**
   * For the player, copies references to the loader's preloaded frames; an exception there is
   * printed and leaves the remaining slots null. Health and the power limits still need initRound.
   */
  public Fighter(BattleCanvas game, int type){ 
	
	this.game = game;
    this.type = type;
    
    if(type == TYPE_PLAYER){
      try{ 
    	 playerImages = new Image[GameData.FRAME_COUNT];
    	 for(int i = 0; i<playerImages.length; i++){
    		 playerImages[i] = game.midlet.loader.playerImages[i];
    	 }	
      }catch(Exception ex){
    	 System.out.println(ex); 
      }
  
    }
    
    resetState();
  }
  
  
  /**
   * Puts the fighter back to standing at the centre with no boost and a cleared round score; total
   * score, health and limits are left to initRound.
   */
  public void resetState(){
     action = ACTION_STAND;
     currentFrame = 0;
     lastAction = action;
     power = -4;
     
     offset = 0;
     
     boosted = false;
     
     currentFrame = 0;
     
     roundScore = 0;
  }
  
  
  /**
   * The opponent's levels come from opponentIndex, which setOpponent assigns, so that call comes
   * first; the player's levels come from the menu choice. Health is refilled to the new maxHealth.
   */
  public void initRound(){
    	
    score = 0;
    agility = 6;
    maxPower = 10;
    maxHealth = 1000;
    
    if(type == TYPE_OPPONENT){
       if(game.midlet.getDifficulty() == 1) agility = agility/2;
    } else {
        int choice = game.midlet.getMaxChoices();
        if(GameData.speedLevels[choice] > 50) agility = agility/2;
    }
    
    if(type == TYPE_OPPONENT){
       // Both tables scale doubled bases by a percentage. powerLevels 30 gives maxPower
       // 10*2*30/100 = 6, and healthLevels 100 gives maxHealth 1000*2*100/100 = 2000.
       maxPower = (maxPower * 2 * GameData.powerLevels[opponentIndex])/100;
       maxHealth = (maxHealth * 2 * GameData.healthLevels[opponentIndex])/100;
    } else {
        int choice = game.midlet.getMaxChoices();
       maxPower = (maxPower * 2 * GameData.powerLevels[choice])/100;
       maxHealth = (maxHealth * 2 * GameData.healthLevels[choice])/100;
    }

    health = maxHealth;
   
    blocking = false;
  }
  
  /**
   * Allocates the part arrays only on first use, so later calls refill the same arrays. The head
   * set wraps by HEAD_SLOTS, so index 7 uses set 1, while the body and arm sets are each picked at
   * random from 0..2.
   */
  public void setOpponent(int index){
	 opponentIndex = index;
	 if(bodyImages == null){bodyImages = new Image[GameData.PART_TYPES];}
	 if(headImages == null){headImages = new Image[3];}
	 if(faceImages == null){faceImages = new Image[GameData.PART_TYPES];}
	 if(armImages == null){armImages = new Image[GameData.PART_TYPES];}
	 
	 for(int f = 0; f<faceImages.length; f++){
		 faceImages[f] = game.midlet.loader.opponentImages[f]; 
	 }
	 
	 index = index%GameData.HEAD_SLOTS;
	 for(int h = 0; h<headImages.length; h++){
		 headImages[h] = game.midlet.loader.headImages[index][h];
	 }
	 
	 int rand = game.random.nextInt();
	 rand = Math.abs(rand%3);
	 for(int b = 0; b<bodyImages.length; b++){
		 bodyImages[b] = game.midlet.loader.bodyImages[rand][b];
	 }
	 
	 int rand2 = game.random.nextInt();
	 rand2 = Math.abs(rand2%3);
	 for(int a = 0; a<armImages.length; a++){
		 armImages[a] = game.midlet.loader.armImages[rand2][a];
	 }

  }
  
  
  public void toggleBlocking(){
	  blocking = !blocking;
  }
  
  public boolean isBlocking(){
	  return blocking;
  }
  
  
  public void setCurrentFrame(int frame){
	  this.currentFrame = frame;
  }
  
  
  /**
   * Odd actions, which include ACTION_BLOCK_FACE, recompute boosted: a charge equal to lastAction
   * while recoverTicks is positive restarts power at 1 and marks the coming strike as boosted. A
   * strike only plays its sound here, and its blow is resolved in update.
   */
  public void setAction(int action){
    
	// A paused fighter ignores new actions. update clears the pause and returns to ACTION_STAND by
	// itself.
	if(pauseTicks > 0) return;

    this.action = action;
    
    if((action % 2) == 1){
       if(recoverTicks > 0 && action == lastAction){
    	   
    	   power = 1;
           boosted = true;
       } else {
           boosted = false;
       }
    }
    
    if(action == ACTION_BLOCK_FACE){
        game.playSound(6);
     } else if(action == ACTION_LEFT_HEAD || action == ACTION_RIGHT_HEAD){
        if(!boosted){ 
     	  game.playSound(2);
        }
        else {
     	  game.playSound(2);
        }
     } else if(action == ACTION_LEFT_BODY || action == ACTION_RIGHT_BODY){
        if(!boosted){ 
     	   game.playSound(0);
        }
        else{
     	   game.playSound(0);
        } 
     } else if(action == ACTION_LEFT_UPPERCUT || action == ACTION_RIGHT_UPPERCUT){
        if(!boosted){ 
     	   if(action == ACTION_LEFT_UPPERCUT) game.playSound(2);
     	   else game.playSound(2);
        }
        else {
     	   game.playSound(2);
        }
     } 
    
     
   }
  
  
  public void setOffset(int offset){
    this.offset = offset;
  }
  
  
  public int getAction(){
    return action;
  }  
  
  
  public int getOpponentIndex(){
    return opponentIndex;
  }  

  
  public int getScore(){
    return score;
  }  

  
  public int getRoundScore(){
    return roundScore;
  }
  
  
  public int getPower(){
    return power;
  }  
  
  
  public int getMaxPower(){
    return maxPower;
  }
  
  
  public int getHealth(){
    return health;
  }
  
  
  public int getMaxHealth(){
     return maxHealth;
  }
  
  
  public int getOffset(){
    return offset;
  }
  
  
  /**
   * Stores the finished action so that the same charge, started within the next 5 standing ticks,
   * becomes a boosted one.
   */
  public void startRecovery(){
    lastAction = action;
    recoverTicks = 5;
    action = ACTION_STAND;
  }
  
  
  /**
   * Ignored while paused; otherwise plays sound 6 and steps 4 left, stopping at -28.
   */
  public void moveLeft(){
	  
	 if(pauseTicks > 0) return; 
	 
	 game.playSound(6);
	 
     offset -= 4;
     if(offset < -28) offset = -28;
   }
  
  
  public void moveRight(){
	 
	 if(pauseTicks > 0) return;
	 
     game.playSound(6);
    
     offset += 4;
     if(offset > 28) offset = 28;
   }
  
  
  public void chooseAction(){
    
	 // New decisions are taken only from ACTION_STAND. r is 0..6, so values 3..6, four chances in
	 // seven, approach or attack.
	 if(action == ACTION_STAND){
       int r = game.random.nextInt();
       r = Math.abs(r % 7); 
       if(r == 0){
          setAction(ACTION_BLOCK_FACE);
       } else if(r == 1){
          moveLeft();
       } else if(r == 2){
          moveRight();
       } else {
         // Attacks only within striking distance; otherwise it steps toward the player.
         if(Math.abs(offset - game.player.getOffset()) < 10){
           int r2 = game.random.nextInt();
           r2 = Math.abs(r2 % 6);
           // r2 from 0 to 5 maps to charges 1, 3, 5, 7, 9 and 11; for example, r2 = 4 gives
           // ACTION_RIGHT_BODY_CHARGE 9.
           setAction(1 + 2 * r2);
           nextAttack = Math.abs(game.random.nextInt() % 10) + 1;
         } else {
           if(offset < game.player.getOffset()){
              moveRight();
           } else {
              moveLeft();
           }
         }
       }
     } else if(action > 0 && action < 13 && power >= nextAttack){
       setAction(getAction() + 1);
     }
   }
  
  
  public void update(){
    
    // While paused the fighter does nothing. The tick that reaches zero ends recovery and drops
    // back to ACTION_STAND, which setAction accepts now that pauseTicks is 0.
    if(pauseTicks > 0){
      pauseTicks--;
      if(pauseTicks > 0) return;
      recoverTicks = 0;
      setAction(ACTION_STAND);
    }
    
    // Math.abs makes the negative remainders of nextInt count too, so the test passes on about one
    // tick in agility.
    if(type == TYPE_OPPONENT && Math.abs(game.random.nextInt() % agility) == 0){
       chooseAction();
    }
    	
    if(action == ACTION_STAND){
      currentFrame = 0;
      // Power resets on every standing tick, so the next charge starts from -3.
      power = -3;     
      if(recoverTicks > 0) recoverTicks--;
      return;
    } else if((action % 2) == 1){
      // Charges, and ACTION_BLOCK_FACE since it is odd, gain one point per tick.
      power++;
      if(type == TYPE_PLAYER){
        int choice = game.midlet.getMaxChoices();
        // A high speed level charges a second point per tick, capped at maxPower.
        if(GameData.speedLevels[choice] > 60){
          power++;
          if(power > maxPower) power = maxPower;
        }
      }
      if(type == TYPE_OPPONENT){
        if(GameData.speedLevels[opponentIndex] > 50){
          power++;
          if(power > maxPower) power = maxPower;
        }
      }
    }
    
    
    // A charge frame shows only during recovery; otherwise a charging fighter keeps the frame it
    // already had.
    if((action % 2) == 0 || recoverTicks > 0) currentFrame = action;
    // ACTION_HIT (14) is even too, but takeHit sets it together with a 10-tick pause, and update
    // returns early until it resets to ACTION_STAND, so a hit taken from takeHit does not reach
    // this branch.
    if(action > 0 && (action % 2) == 0){
      
      // The pause makes the following updates return early, so a strike resolves once before the
      // fighter returns to ACTION_STAND.
      pauseTicks = 5;
      
      // The index (action/2)-1 turns strikes 2..12 into 0..5. Score is the multiplier times the
      // boost factor times power; for example, a boosted right uppercut (12) at power 6 gives
      // 3*2*6 = 36.
      if(Math.abs(game.opponent.getOffset() - game.player.getOffset()) < 10){
        if(type == TYPE_OPPONENT){
          if(game.player.takeHit((action / 2) - 1, power)){
            int a = (SCORE_MULTIPLIERS[(action / 2) - 1] * (boosted ? 2 : 1)) * power;            
            score += a;               
            roundScore += a;
          }
        } else {
          if(game.opponent.takeHit((action / 2) - 1, power)){
            int a = (SCORE_MULTIPLIERS[(action / 2) - 1] * (boosted ? 2 : 1)) * power;            
            score += a;               
            roundScore += a;
          }
        }
      }
                                           
    }
    
    if(action == ACTION_BLOCK_FACE){
      currentFrame = action;
      pauseTicks = 10;
    }
    
    
  }
  
  
  /**
   * Damage is the strike's multiplier times the attacker's power, without the boost factor; an
   * uppercut (type 5, multiplier 3) at power 6 removes 18. Health is clamped at 0, and reaching 0
   * is reported through game.markFinished. Only a landed hit returns true, and that is what awards
   * the attacker's score.
   */
  public boolean takeHit(int type, int power){
    
    if(blocking) return false;
    
    // Only an idle or winding-up target can be hit. A target that is striking, in ACTION_BLOCK_FACE
    // or in ACTION_HIT is not.
    if((action != ACTION_BLOCK_FACE && (action % 2) == 1) || action == ACTION_STAND){
        
      health -= SCORE_MULTIPLIERS[type] * power;
      if(health < 0) health = 0;
      
      if(health == 0){
        game.markFinished();  
      }
      
      action = ACTION_HIT;
      currentFrame = action;
      pauseTicks = 10;
      
      return true; 
    } else {
      return false;
    }
    
    
  }
  
  
  /**
   * The player is one whole frame anchored bottom-centre. The opponent maps currentFrame to a part
   * index, for example frame 12 to part 7. It centres the face on the fighter's x and sets its top
   * face plus body height above yOffsets, then draws head, face, arm and body with offsets for
   * each part. A part marked in partFlagged (part 5, frame 10) has its head mirrored through Nokia
   * DirectGraphics.
   */
  public void draw(Graphics g){

	  if(type==TYPE_PLAYER){
         g.drawImage(playerImages[currentFrame], game.getWidth()/2 + GameData.xOffsets[type] + (GameData.frameShifts[type][currentFrame])/2 + offset, GameData.yOffsets[type], Graphics.BOTTOM | Graphics.HCENTER);
	  }
      
	  else{
	    int i = GameData.partIndexMap[currentFrame];
	    int x = game.getWidth()/2 + GameData.xOffsets[type] - GameData.frameShifts[type][i]/2 + offset - (faceImages[i].getWidth()/2);
	    int y = GameData.yOffsets[type] - faceImages[i].getHeight() - bodyImages[i].getHeight();
	    
	    
	    if(GameData.partFlagged[i]){
    	    DirectGraphics dg = DirectUtils.getDirectGraphics(g); 
	        dg.drawImage(headImages[GameData.headIndexMap[i]], x + GameData.headOffsets[0][i], y + GameData.headOffsets[1][i], Graphics.TOP | Graphics.LEFT,  DirectGraphics.FLIP_HORIZONTAL);
	    } else {      
	      g.drawImage(headImages[GameData.headIndexMap[i]], x + GameData.headOffsets[0][i], y + GameData.headOffsets[1][i], Graphics.TOP | Graphics.LEFT);
	    }  
     
        g.drawImage(faceImages[i], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(armImages[i], x + GameData.armOffsets[0][i], y + GameData.armOffsets[1][i], Graphics.TOP | Graphics.LEFT);
        g.drawImage(bodyImages[i], x + GameData.bodyOffsets[0][i], y + GameData.bodyOffsets[1][i], Graphics.TOP | Graphics.LEFT);
	  }
      
  }

 
   
}
