/*
 * A single shared full-screen canvas forwards painting and key presses to whichever screen object
 * is current, chosen by an integer id: 0 battle, 1 splash, 2 menu and 3 name entry. Only the
 * battle screen receives key releases.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class MainCanvas  extends FullCanvas{

	
	MainCanvas(){
	}
	
	public static MainCanvas instance = null;
	public static int currentScreenId = 1;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static MainCanvas getInstance(){
		if(instance == null) instance = new MainCanvas();
		return instance;
	}
	
	public FullCanvas currentScreen = null;

	protected void paint(Graphics g){
	   switch(currentScreenId){
	   case 0: ((BattleCanvas) currentScreen).paintScene(g);
	   	   break;
	   case 1: ((WB_s60.SplashCanvas) currentScreen).drawSplash(g);
	   	   break;
	   case 2: ((WB_s60.MenuCanvas) currentScreen).drawScreen(g);
	   	   break;
	   case 3: ((WB_s60.NameEntryCanvas) currentScreen).drawScreen(g);
	   	   break;
	   default:
	   }
	}
	
	/**
	 * The screen object has to be of the class that matches screenId, or the casts in paint and
	 * keyPressed fail; serviceRepaints makes the new screen paint before this returns.
	 */
	public void setScreen(int screenId, FullCanvas screen){
		currentScreen = screen;
		currentScreenId = screenId;
		repaint();
		serviceRepaints();
	}
	
	
	protected void keyPressed(int keyCode){
       switch(currentScreenId){
       case 0: ((BattleCanvas) currentScreen).keyPressed(keyCode);
       	   break;
       case 1: ((WB_s60.SplashCanvas) currentScreen).keyPressed(keyCode);
       	   break;
       case 2: ((WB_s60.MenuCanvas) currentScreen).handleKey(keyCode);
       	   break;
       case 3: ((WB_s60.NameEntryCanvas) currentScreen).keyPressed(keyCode);
       	   break;
       default:
       }
	}
	
	protected void keyReleased(int keyCode){
		switch(currentScreenId){
		case 0: ((BattleCanvas) currentScreen).keyReleased(keyCode);
		    break;
		default:
		}
	}
}
