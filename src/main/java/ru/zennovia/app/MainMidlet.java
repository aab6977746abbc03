/*
 * Loads saved settings, progress, player name and the high-score table once at start, then shows a
 * GameScreen and serves it as a shared singleton through the static instance. Each save or load
 * opens a new RecordStorage, uses it and closes it at once. High scores are kept in memory as text
 * and packed into a length-prefixed byte layout for storage. Images and per-text-set chunk data
 * are read from bundled resources. exit tears down the MIDlet and clears the singleton.
 */
package ru.zennovia.app;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.ChunkReader;
import unnamed.GameScreen;
import unnamed.RecordStorage;

public class MainMidlet extends MIDlet {

	/**
	 * Set by the first startApp and cleared by exit. startApp runs its setup only while this is
	 * null, so resuming after pauseApp does not reload settings or build a second screen.
	 */
	public static MainMidlet instance = null;
	
	public Display display;
	public GameScreen mainCanvas;
	/**
	 * Opened fresh for each load or save, then closed and set to null right after, so no record
	 * store stays open between calls.
	 */
	private static RecordStorage storage;
	
	// Default game settings
	public boolean firstFlag = false;
	public boolean starsOn = true;
	public byte progress = 0;
	public byte textSet = 0;
	/**
	 * Twenty ranked slots of {name, score}, best first. An empty score string marks an unused
	 * slot, and scores are kept as decimal text.
	 */
	public String[][] highScores = {{"", ""}, {"", ""}, {"", ""}, {"", ""},
			{"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""},
			{"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""}, {"", ""},
			{"", ""}, {"", ""}, {"", ""}, {"", ""}};
	public String playerName = "USER";

	public MainMidlet() {
		instance = null;
	}
	
	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {}

	public void startApp() throws MIDletStateChangeException {
		if (instance == null) {
			instance = this;
			storage = new RecordStorage();
			firstFlag = storage.loadFirstFlag(firstFlag);
			starsOn = storage.loadStarsOn(starsOn);
			textSet = storage.loadTextSet(textSet);
			progress = storage.loadProgress(progress);
			// loadHighScores(null) yields null when nothing was saved, and decodeHighScores then
			// blanks every slot.
			decodeHighScores(storage.loadHighScores(null));
			playerName = storage.loadPlayerName(playerName);
			storage.close();
			storage = null;
			display = Display.getDisplay(this);
			this.mainCanvas = new GameScreen();
			display.setCurrent(mainCanvas);
		}
	}

	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
    }

	/**
	 * For example 'a' loads "/a.png". loadImage returns null when the resource can't be read.
	 */
	public static Image loadCharImage(char name) {
		return MainMidlet.loadImage(name+"");
	}

	public static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage("/"+name+".png");
		}
		catch(IOException e) {
			image = null;
		}
		return image;
	}

	public final void saveProgress(byte p) {
		// Progress only rises, and only at multiples of 5 or at 24: from progress 5, p = 10 is
		// saved while p = 12 or p = 3 is ignored.
		if (p > this.progress && (p%5 == 0 || p == 24)) {
			storage = new RecordStorage();
			this.progress = p;
			storage.saveProgress(this.progress);
			storage.close();
			storage = null;
		}
	}

	public final void saveSettings() {
		storage = new RecordStorage();
		storage.saveStarsOn(starsOn);
		storage.saveFirstFlag(firstFlag);
		storage.saveTextSet(textSet);
		storage.close();
		storage = null;
	}

	public final byte[] loadText(int chunkIndex) {
		InputStream in;
		try {
			in = instance.getClass().getResourceAsStream("/h_"+textSet);
		}
		catch (NullPointerException e) {return null;}
		if (in == null) {return null;}
		return ChunkReader.readChunk(chunkIndex, new DataInputStream(in));
	}
	
	public final boolean qualifiesForHighScore(int score) {
		boolean high = false;
		// Becomes true as soon as one slot is empty or holds a lower score, so a tie with the
		// lowest listed score doesn't qualify.
		for (int i = 0; i < highScores.length && !high; i++) {
			if (highScores[i][1].length() < 1 || Integer.parseInt(highScores[i][1]) < score)
				high = true;
		}
		return high;
	}

	public final void addHighScore(String name, int score) {
		boolean added = false;
		String shiftedName = "";
		String shiftedScore = "";
		String writingName = name;
		String writingScore = String.valueOf(score);
		// The new entry goes into the first slot that is empty or holds a strictly lower score.
		// Each later slot then takes the previous entry, carried in shiftedName/shiftedScore, so
		// the old last entry drops off the list.
		for (int i = 0; i < highScores.length; i++) {
			if (added) {
				if (i < highScores.length-1) {
					writingName = highScores[i][0];
					writingScore = highScores[i][1];
				}
				highScores[i][0] = shiftedName;
				highScores[i][1] = shiftedScore;
				shiftedName = writingName;
				shiftedScore = writingScore;
			}
			else {
				if (highScores[i][1].length() < 1 || Integer.parseInt(highScores[i][1]) < score) {
					shiftedName = highScores[i][0];
					shiftedScore = highScores[i][1];
					highScores[i][0] = writingName;
					highScores[i][1] = writingScore;
					added = true;
				}
			}
		}
		if (added) {
			saveHighScores();
		}
	}

	private void decodeHighScores(byte[] data) {
		if (data == null) {
			for (int i = 0; i < highScores.length; i++) {
				highScores[i][0] = "";
				highScores[i][1] = "";
			}
			return;
		}
		// Layout is a count byte, then for each entry a length byte and that many one-byte chars
		// for the name, then the same for the score. For example {1, 2,'A','B', 2,'1','2'} gives
		// one entry "AB" with score "12".
		byte size = data[0];
		int entry = 0;
		int pos = 1;
		int field = 0;
		while (pos < data.length && entry < size) {
			for (field = 0; field <=1 && pos < data.length; field++) {
				byte strlen = data[pos];
				pos++;
				for (highScores[entry][field] = ""; strlen > 0 && pos < data.length; strlen--) {
					highScores[entry][field] += (char)data[pos];
					pos++;
				}
			}
			entry++;
		}
	}

	public final void saveHighScores() {
		storage = new RecordStorage();
		storage.savePlayerName(this.playerName);
		byte[] highScoreData = null;
		// An empty top slot means there are no scores, stored as the -1 marker that loadHighScores
		// turns back into null.
		if (highScores[0][0].length() < 1 || highScores[0][1].length() < 1)
			storage.saveHighScores(null);
		else {
			int highScoreLength = 0;
			int dataBytes = 1;
			// Counts the leading run of entries with both fields set. Each costs two length bytes
			// plus its chars, so "AB"/"120" makes dataBytes 1+2+2+3 = 8.
			for (int i = 0; i < highScores.length && highScores[i][0].length() > 0 && highScores[i][1].length() > 0; i++) {
				highScoreLength++;
				dataBytes += 2 + highScores[i][0].length() + highScores[i][1].length();
			}
			highScoreData = new byte[dataBytes];
			int j = 1;
			int k = 0;
			highScoreData[0] = (byte)highScoreLength;
			for (int i = 0; i < highScoreLength; i++) {
				for (int l = 0; l <=1; l++) {
					highScoreData[j] = (byte)highScores[i][l].length();
					j++;
					for (k = 0; k < highScores[i][l].length(); k++) {
						highScoreData[j+k] = (byte)highScores[i][l].charAt(k);
					}
					j += k;
				}
			}
			storage.saveHighScores(highScoreData);
		}
		storage.close();
		storage = null;
	}
}
