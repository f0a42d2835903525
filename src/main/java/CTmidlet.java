import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
* MIDlet wrapper class
*/
public class CTmidlet extends MIDlet implements Runnable {

	/**
	* Members
	*/
	static GameCanvas canvas;
	/**
	 * Single live MIDlet; the constructor only claims it when unset, and run() clears it on exit
	 * so a later instance can take over.
	 */
	static CTmidlet instance;
	static String platformUrl;
	static String[] moreGamesUrls;

	/**
	* Constructor
	*/
	public CTmidlet() {
		// A second construction leaves the first instance in place, and startApp() then still
		// refers to that first one.
		if (instance!=null) return;
		instance=this;
	}

	/**
	* MIDLet - Start
	*/
	public void startApp() {
		if (instance==null) return;
		// Device lights stay on at full level while the game runs.
		DeviceControl.setLights(0,100);
		// A resume after pauseApp() finds the game still running and keeps it.
		if (canvas!=null) return;
		platformUrl=null;
		moreGamesUrls=new String[4];
		canvas=new GameCanvas(this,Display.getDisplay(this));
		// The main loop runs on its own thread so startApp() returns to the platform promptly.
		if (canvas!=null) if (GameCanvas.instance!=null) new Thread(CTmidlet.instance).start();
	}

	/**
	* MIDLet - Pause 
	*/
	public void pauseApp() {
		if (canvas!=null) canvas.hideNotify();
	}

	/**
	* MIDLet - Destroy
	*/
	public void destroyApp(boolean unconditional) {
		if (canvas==null) return;
		// Only raises the flag; the loop in run() sees it, ends and calls notifyDestroyed().
		GameCanvas.instance.exited=true;
	}

	/**
	* MIDlet - main loop
	*/
	public void run() {
		canvas.runLoop();
		canvas=null;System.gc();
		instance=null;System.gc();
		// A URL stored during play is opened only after the loop ends; the pauses either side give
		// the platform time before the request and before exit.
		if (platformUrl!=null) {
			try {
				Thread.sleep(500);
				platformRequest(platformUrl);
				Thread.sleep(500);
			} catch (Exception e) {}
		}
		notifyDestroyed();
	}
	
	/**
	* Get language index
	*/
	int getLanguageIndex() {
		String[] locales={"EN","FR","IT","DE","ES"};
		int languageIndex=0; String locale=null;
		try {
			locale=instance.getAppProperty("Locale_Lang");
			if (locale==null||locale.trim().length()==0) locale=getAppProperty("microedition.locale");
		} catch (Exception e) {}
		// Each locale is compared with the first two letters of the property, so "fr_FR" gives 1.
		// A locale that matches none, or is shorter than two characters, gives 0 (English).
		if (locale!=null && locale.trim().length()>1) for (languageIndex=0; languageIndex<locales.length &&
		  !locales[languageIndex].trim().toUpperCase().equals(locale.trim().substring(0,locales[languageIndex].length()).toUpperCase());languageIndex++) {};
		return languageIndex<locales.length ? languageIndex : 0;
	}
	
		/**
	* Get more games mode
	* mode=0	no more games link or internal link implementation
	* mode=1	link to static information bar
	* mode=2	link to WAP site
	*/
	int getMoreGamesMode() {
		String propertyStr; int moreGamesMode=0;
		propertyStr=getAppProperty("MoreGames");
		if (propertyStr!=null && propertyStr.length()>0) {
			propertyStr=propertyStr.trim().toLowerCase();
			if (propertyStr.compareTo("static")==0) moreGamesMode=1;
			if (propertyStr.compareTo("wap")==0) moreGamesMode=2;
		}
		return moreGamesMode;
	}

	/**
	* Load more games URL's
	*/
	void loadMoreGamesUrls() {
		int index; String propertyStr;
		String propertyNames[]={"MoreGames_URL1","MoreGames_URL2","MoreGames_URL3","MoreGames_URLT"};
		for (index=0;index<4;index++) {
			propertyStr=getAppProperty(propertyNames[index]);
			CTmidlet.moreGamesUrls[index]=null;
			if (propertyStr!=null && propertyStr.length()>0 && getMoreGamesMode()==2)
				CTmidlet.moreGamesUrls[index]="http://"+propertyStr.trim();
		}
	}

}
