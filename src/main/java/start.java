/*
 * MIDlet that builds a BattleScreen and loads its data at construction, starts the game on every
 * startApp call, and stops it on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

	public BattleScreen hud;
	public Display display;
	
	public start() {
		display = Display.getDisplay(this);
		hud = new BattleScreen();
		hud.loadData(this);
	}
	
	public final void startApp() {
		hud.startGame(display);
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		hud.stop();
	}

}
