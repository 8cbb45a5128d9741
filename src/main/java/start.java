import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet {

	public BattleHud hud;
	public Display display;
	
	public start() {
		display = Display.getDisplay(this);
		hud = new BattleHud();
		hud.attachMidlet(this);
	}
	
	public final void startApp() {
		hud.show(display);
	}
	
	public final void pauseApp() {
	}
	
	public final void destroyApp(boolean unconditional) {
		hud.release();
	}

}
