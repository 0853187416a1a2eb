/*
 * Loads every sound and image once into public fields that other classes read, and updates
 * loadedCount and loadStatus so a progress display can follow along. Sounds load first into
 * prefetched Players, then the images, and game.releaseSplash is called whether or not either
 * stage failed.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class ResourceLoader{

	private WB_s60 game;
	
	
	//used images
	public Image background, ring, menuTop, rope,
	menuBottom, faces, healthBar, healthProgress, powerProgress,
	digits, roundIcon, girl;
	
	public Image[] playerImages = new Image[GameData.FRAME_COUNT],
	opponentImages = new Image[GameData.PART_TYPES];
	
	public Image[][] headImages = new Image[GameData.HEAD_SLOTS][3],
	armImages = new Image[GameData.ARM_SLOTS][GameData.PART_TYPES],
	bodyImages = new Image[GameData.BODY_SLOTS][GameData.PART_TYPES];
	
	//SOUNDS
    public static final int MAX_SAMPLE_RATE = 8000;
    static private final String[] SOUND_FILES = new String[]{
          "body1.amr", "gong.amr", "head2.amr", "lose_fight.amr", 
          "round.amr", "win_fight.amr", "move.amr"
      };
	
    
    public int loadedCount = 0,
    totalAssets;
    public String loadStatus = "";
    
	public ResourceLoader(WB_s60 game){
		this.game = game;
		// There are 115 images: 12 single ones, 15 player frames, 10 opponent parts, 6x3 heads,
		// 3x10 arms and 3x10 bodies. Adding one per sound file gives 122.
		totalAssets = 115+SOUND_FILES.length;//total count of images and samples
	}
	
	
	public void loadAssets(){
	  
	  //load sounds
	  try{
          //update status and read data of the current file
          for(int i=0; i<SOUND_FILES.length; i++){
        	 loadStatus = SOUND_FILES[i];
             InputStream stream = getClass().getResourceAsStream("/sounds/" + SOUND_FILES[i]);
              
             // Counted before the Player is created, so a file that fails still advances the
             // progress.
             loadedCount++;
             //create sound
             players[i] = Manager.createPlayer(stream, "audio/amr");
             // A loop count of 1 plays the sound once; prefetch prepares the Player now rather
             // than on first playback.
             players[i].setLoopCount(1);
             players[i].prefetch();
             stream = null;
            
             System.gc();
          }
      } catch(Exception ex){ 
   	  ex.printStackTrace();
     }
      
	  loadStatus = "game graphics";
	   //load graphics
	  try{
		 
		 background = Image.createImage("/images/back.png");
		 loadedCount++;
		 ring = Image.createImage("/images/ring.png");
		 loadedCount++;
		 menuTop = Image.createImage("/images/menu_top.png");
		 loadedCount++;
		 rope = Image.createImage("/images/rope.png");
		 loadedCount++;
		 menuBottom = Image.createImage("/images/menu_bottom.png");
		 loadedCount++;
		 faces = Image.createImage("/images/faces.png");
		 loadedCount++;
		 healthBar = Image.createImage("/images/health.png");
		 loadedCount++;
		 healthProgress = Image.createImage("/images/progress_health.png");
		 loadedCount++;
		 powerProgress = Image.createImage("/images/progress_power.png");
		 loadedCount++;
		 digits = Image.createImage("/images/digits.png");
		 loadedCount++;
		 roundIcon = Image.createImage("/images/round.png");
		 loadedCount++;
		 girl = Image.createImage("/images/girl.png");
		 loadedCount++;
		 
		 for(int i=0; i<playerImages.length; i++){
			 loadStatus = "Player im "+i;
		     playerImages[i] = Image.createImage("/images/player"+i+".png");
		     loadedCount++;
	     }
		 
		 for(int i=0; i<opponentImages.length; i++){
			 // Each opponent part has its own try, so a missing file leaves that slot null while
			 // loading and counting continue.
			 try{ loadStatus = "Opponent im "+i; opponentImages[i] = Image.createImage("/images/phone"+i+".png");}catch (Exception e){}
			 loadedCount++;
	     }
	     
		 for(int i=0; i<headImages.length; i++){
		     for(int j=0; j<headImages[i].length; j++){
		    	 loadStatus = "Heads "+(i+1)+"_"+j;
		     // File numbers start at 1, so slot 0 loads head1_0.png to head1_2.png.
		     headImages[i][j] = Image.createImage("/images/head"+(i+1)+"_"+j+".png");
		     loadedCount++;
		     }
		 } 
	   
		 for(int i=0; i<armImages.length; i++){
		     for(int j=0; j<armImages[i].length; j++){
		    	 loadStatus = "Arms "+(i+1)+"_"+j;
				 armImages[i][j] = Image.createImage("/images/arm"+(i+1)+"_"+j+".png");
				 loadedCount++;
		     }
		 } 
		   
		 for(int i=0; i<bodyImages.length; i++){
		     for(int j=0; j<bodyImages[i].length; j++){
		    	 loadStatus = "Bodies "+(i+1)+"_"+j;
				 bodyImages[i][j] = Image.createImage("/images/body"+(i+1)+"_"+j+".png");
				 loadedCount++;
		     }
		 } 
		  
		 
	  } catch(Exception ex){ 
		  System.out.println(ex);
	  }
	  game.releaseSplash();
	 
	}
	
    /**
     * One Player per SOUND_FILES entry, indexed the same way; field initialisers run when the
     * object is built, so the array exists before loadAssets fills it.
     */
    public Player[] players = new Player[SOUND_FILES.length];
	
}
