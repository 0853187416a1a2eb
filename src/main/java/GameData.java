/**
 * Holds the static layout and balance tables that the fighters read. The drawing tables are
 * indexed by fighter type (0 player, 1 opponent) and by a frame 0..14 or a part 0..9, with offset
 * pairs split into row 0 for x and row 1 for y. The level tables are indexed by opponent index or
 * by the player's menu choice.
 */
public abstract class GameData {

  // datas for images
  
  public static final int FRAME_COUNT = 15;
  
  /**
   * Row 0 has one shift per player frame, 15 in all, and row 1 has one per opponent part, 10 in
   * all; Fighter.draw adds half of the player's shift and subtracts half of the opponent's.
   */
  public static final int[][] frameShifts = new int[][]{        
      { 10, 40, 68, -50, 64, 30, 2, 68, 20, 64, 64, 16, 64, 6, -14 },
      {5, 20, 10, 0, -7, 5, 9, 8, 5, -20}
  };
  public static final int[] xOffsets = new int[]{
      -40, 40
  };
  public static final int[] yOffsets = new int[]{
      198, 200
  };
  
  
  public static final int PART_TYPES = 10;

  public static final int HEAD_VARIANTS = 10;
  public static final int ARM_VARIANTS = 3;
  public static final int BODY_VARIANTS = 9;
  
  public static final int SIDE_COUNT = 1;
  public static final int ARM_SLOTS = 3;
  public static final int BODY_SLOTS = 3;
  public static final int HEAD_SLOTS = 6;
    
  /**
   * Stand and charges 1 to 9 share part 0, while frame 11 and every even frame from 2 to 14 has
   * its own part.
   */
  public static final int[] partIndexMap = new int[]{
   0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 6, 7, 8, 9    
  };
  public static final int[] headIndexMap = new int[]{
     0, 0, 0, 1, 1, 0, 2, 2, 0, 1 
  };
  public static final boolean[] partFlagged = new boolean[]{
      false, false, false, false, false, true, false, false, false, false
  };
  public static final int[][] headOffsets = new int[][]{
      { 16, 14, 18, 32, 24, 28, -10, 2, 18, 34 },
      { -22, 0, -21, -22, -21, -17, -9, -17, -22, -22 }
  };
  public static final int[][] armOffsets = new int[][]{ 
      { 0, -26, -19, -12, 16, -5, -17, 10, 5, -11 }, 
      { -2, -11, -15, -29, 14, 18, -17, -22, -7, -21 } 
  };
  public static final int[][] bodyOffsets = new int[][]{
      { 16, 19, 15, 9, 8, 20, 11, 14, 15, 12 },
      { 55, 76, 48, 55, 59, 49, 51, 50, 54, 52 }
  };  
  
  
  public static final String[] OPPONENT_NAMES = new String[]{
      "JAMES", "MIKE", "JOHN", "SAM", "RALPH", "ROBERT", "HENRY", "THOMAS", "WALTER"
  };
  /**
   * Each has ten entries, read at opponentIndex or the player's choice; Fighter scales doubled
   * bases by value/100 and compares speed against 50 or 60.
   */
  public static final int[] powerLevels = new int[]{
      30, 30, 30, 50, 50, 50, 75, 75, 100, 100  
  };
  public static final int[] speedLevels = new int[]{
      40, 40, 50, 50, 60, 60, 70, 80, 90, 100
  };
  public static final int[] healthLevels = new int[]{
      40, 50, 50, 60, 60, 70, 70, 80, 90, 100
  };    
  
  
}
