/*
 * Runs the menu side of a motorbike racing game. initScreen builds a tree of Menu screens over
 * seven ordered phases. runGame shows one screen and loops until the player leaves the menu, and
 * onMenuAction turns item selections into setting changes, race starts or screen switches.
 * Settings, unlocked progress and a three-byte nickname share one 19-byte array, which is loaded
 * from and saved back to a single record of a record store; a byte of -127 marks a value never
 * written. After a race, runGame and finishRace store the time in a ScoreTable, show the placing
 * and unlock more tracks, difficulties and motifs.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

import multime.FakeDisplay;
import multime.MultiME;

/**
 * Menu controller.
 * Manages menu screens, the menu loop, settings, records and the saved progress.
 */
public class GravityGame implements GameCallback, Runnable {
    // Reference to global context
    private GameApp gameContext;
    
    // Records management
    private ScoreTable records;
    /**
     * Byte layout: 0–4 hold the volume, shadow, character detail, motif detail and camera options;
     * 5 and 6 hold trackLevel and motifLevel; 7–9 hold per-difficulty track progress; 10–12 hold
     * the chosen difficulty, track and motif; 13 the sensor joystick; 14 the control scheme; 15
     * unusedSetting; 16–18 the nickname. Any byte left at -127 makes readSetting return its
     * default.
     */
    private byte[] recordData;
    
    // Current menu screen
    public Menu currentScreen;
    
    // Menu screens
    private Menu mainMenu;
    private Menu gameMenu;
    private Menu optionsMenu;
    private Menu aboutMenu;
    private Menu helpMenu;
    private Menu resetRecordsMenu;
    private Menu fullResetMenu;
    private Menu resultMenu;
    private Menu inGameMenu;
    
    // Menu items
    private GameTimerTask gameMenuItem;
    private GameTimerTask optionsItem;
    private GameTimerTask helpItem;
    private OptionItem difficulty;
    private Menu selectedDifficultyItem;
    private OptionItem trackChoice;
    private Menu selectedTrackItem;
    private OptionItem motifChoice;
    private Menu selectedMotifItem;
    private Menu recordsMenu;
    private GameTimerTask recordsItem;
    private OptionItem raceDoneItem;
    private OptionItem sensorJoyItem;
    private OptionItem volumeItem;
    private OptionItem shadowItem;
    private OptionItem charDetailsItem;
    private OptionItem motifDetailsItem;
    private OptionItem controlItem;
    private OptionItem activeCameraItem;
    private GameTimerTask resetRecordsItem;
    private GameTimerTask fullResetItem;
    private OptionItem yesItem;
    private OptionItem noItem;
    private GameTimerTask aboutItem;
    private Menu goalScreen;
    private GameTimerTask goalItem;
    private Menu controlsScreen;
    private GameTimerTask controlsItem;
    private Menu bonusScreen;
    private GameTimerTask bonusItem;
    private Menu recordScreen;
    private GameTimerTask recordHelpItem;
    private Menu optionsScreen;
    private GameTimerTask optionsScreenItem;
    private Menu nameScreen;
    private OptionItem backItem;
    private OptionItem gameMenuChoiceItem;
    private OptionItem nextItem;
    private OptionItem mainMenuItem;
    private OptionItem exitItem;
    private OptionItem restartItem;
    private OptionItem continueRaceItem;
    private OptionItem forwardItem;
    private OptionItem nickItem;
    
    /**
     * Labels for on/off options, with index 0 as the "on" label; every on/off setting in this
     * class treats value 0 as enabled, for example Context.shadowsEnabled = shadowSetting == 0.
     */
    private String[] yesNoNames;
    private String[] controlNames;
    /**
     * Indexed by difficulty value 0–2, both as the option list of the difficulty item and in the
     * completion line finishRace adds to the result screen.
     */
    private String[] difficultyNames = {"Легко", "Средне", "Сложно!"};
    /**
     * Three ASCII bytes, "AAA" by default, stored at recordData 16–18; setScreen replaces them
     * with nameScreen's input every time resultMenu is shown.
     */
    private byte[] nickName;
    /**
     * True only between a successful open in phase 1 and stopRecords; writeSetting and writeHeader
     * change recordData only while it is true.
     */
    private boolean storeOpen;
    /**
     * Tile repeated over the whole canvas behind every menu; a 1×1 image when the resource cannot
     * be loaded.
     */
    private Image background;
    
    // Commands for top menu
    private Command nextCommand;
    /**
     * BACK-type command (type 2) that leads to the parent screen, or back into the race from
     * inGameMenu; setScreen and addCommands show it on every screen except mainMenu, resultMenu
     * and a null screen.
     */
    private Command forwardCommand;
    
    // Exit
    private boolean exitRequested;
    
    // State
    public boolean paused;
    /**
     * Set by finishRace when the last track of the current difficulty was just finished; while
     * set, continueRaceItem is left off the result screen and does not advance the track.
     */
    private boolean raceFinished;
    /**
     * Set in phase 1 when the canvas reports pointer events; when false sensorJoyItem is never
     * created, so every use of it is guarded by this flag.
     */
    private boolean hasPointerEvents;
    
    // Time records
    private int bestSeconds;
    /**
     * Whole seconds and hundredths of the last race time, filled by formatTime.
     */
    private int bestHundredths;
    /**
     * Formatted time of the last race, set in runGame mode 2 and shown again as the first line of
     * finishRace's result screen.
     */
    private String timeText;
    /**
     * Time of the last race in hundredths of a second, passed in through setSeed; -1 until set.
     * ScoreTable ranks it with getPlace and stores it with addRecord.
     */
    private long seed;
    private long raceStartTime;
    
    /**
     * Motif whose records recordsMenu shows; LEFT and RIGHT on that screen move it within 0 to
     * motifChoice.getUnlocked().
     */
    public int selectedIndex;
    /**
     * Difficulty and track captured when the in-game or result menu opens, so restart and "game
     * menu" items can return to the race just driven even after finishRace moved the selectors on.
     */
    private int savedDifficulty;
    private int savedTrack;
    
    // Settings
    private byte volumeSetting;
    private byte shadowSetting;
    private byte charDetailsSetting;
    private byte motifDetailsSetting;
    private byte controlSetting;
    private byte cameraSetting;
    private byte trackSetting;
    private byte difficultySetting;
    private byte motifSetting;
    private byte sensorSetting;
    private byte unusedSetting;
    
    // Progress tracking
    byte trackIndexes[];
    /**
     * Highest selectable motif index, passed to motifChoice.setUnlocked and stored at byte 5;
     * motifLevel is likewise the highest selectable difficulty, stored at byte 6. trackIndexes
     * holds the highest unlocked track per difficulty, or -1 when that difficulty has none.
     */
    byte trackLevel;
    byte motifLevel;
    /**
     * Last chosen track per difficulty, so switching difficulty restores the track picked there
     * earlier; phase 3 fills only the entry of the saved difficulty.
     */
    int[] bestTracks = {0, 0, 0};
    
    // Track names per difficulty
    String[][] trackNames = null;
    /**
     * Motif names shown by motifChoice: the three-name list until trackLevel reaches 3, then
     * motifNamesFull with a fourth entry.
     */
    String[] motifNames = new String[3];
    String[] motifNamesFull = null;
    
    // RMS (Record Management System)
    private RecordStore recordStore;
    /**
     * Id of the one record holding recordData; -1 until phase 2 finds a record or saveState adds
     * one, and saveState picks addRecord or setRecord from it.
     */
    private int recordId;
    
    // Empty text item (empty string for menus)
    private TextLine emptyTextItem;
    
    // About text item
    TextLine helpText;
    
    // Alert for showing messages
    private Alert alert;
    
    // Lock object for synchronization
    private Object lock;

    // Registration with the MultiME loader
    static {
        // Registers the class with the MultiME loader under the "em" key, the same key used to
        // open the record store, list stores and load the background image.
        MultiME.classLoaded("em");
    }

    /**
     * Create new game controller.
     */
    public GravityGame(GameApp ctx) {
        // Only defaults are set here; menus, loaded settings and the record store come later from
        // initScreen phases 1 to 7.
        shadowSetting = 0;
        charDetailsSetting = 0;
        motifDetailsSetting = 0;
        controlSetting = 0;
        cameraSetting = 0;
        trackSetting = 0;
        difficultySetting = 0;
        motifSetting = 0;
        sensorSetting = 0;
        unusedSetting = 0;
        yesNoNames = null;
        controlNames = null;
        emptyTextItem = null;
        alert = null;
        trackIndexes = new byte[3];
        trackLevel = 0;
        motifLevel = 0;
        recordId = -1;
        savedDifficulty = 0;
        savedTrack = 0;
        raceFinished = false;
        exitRequested = false;
        hasPointerEvents = false;
        selectedIndex = 0;
        raceStartTime = 0;
        volumeSetting = 0;
        
        gameContext = ctx;
        // Made here because phases 6 and 7 add this one blank line object to several screens as a
        // spacer.
        emptyTextItem = new TextLine("", ctx);
    }

    /**
     * Initialize the menus by stage.
     */
    public void initScreen(int phase) {
        // The phases must run in order 1 to 7. Phase 2 reads the store opened in phase 1, and
        // phase 3 turns recordData into settings. Phase 5 builds items from those settings and
        // from the menus of phase 4, and phase 7 shows mainMenu once every item exists.
        switch (phase) {
            case 1: // Phase 1: Basic state and record store
                lock = new Object();
                
                if (((Canvas) gameContext.screen).hasPointerEvents()) {
                    hasPointerEvents = true;
                }
                
                // Default nickname, kept when the store has no nickname saved.
                nickName = new byte[3];
                nickName[0] = 65; // 'A'
                nickName[1] = 65; // 'A'
                nickName[2] = 65; // 'A'
                
                yesNoNames = (new String[] {"Врублено", "Вырублено"});
                controlNames = (new String[] {"Вариант 1", "Вариант 2", "Вариант 3"});
                records = new ScoreTable();
                seed = -1;
                bestSeconds = -1;
                bestHundredths = -1;
                timeText = null;
                storeOpen = false;
                // Every byte starts at -127, the "unset" marker, so a missing or short record
                // leaves each setting on its default.
                recordData = new byte[19];
                
                for (int i = 0; i < recordData.length; i++) {
                    recordData[i] = -127;
                }
                
                try {
                    // The second argument asks for the store to be created when absent; on failure
                    // storeOpen stays false and later writes to recordData are skipped.
                    recordStore = MultiME.openRecordStore("GDTRStates", true, "em");
                    storeOpen = true;
                } catch (RecordStoreException e) {
                    storeOpen = false;
                }
                break;
            
            case 2: // Phase 2: Load saved states
                recordId = -1;
                RecordEnumeration records = null;
                // A store that phase 1 could not open leaves every setting on its default.
                if (!storeOpen) {
                    return;
                }
                
                try {
                    // Any store error while listing or reading leaves recordId at -1 and every
                    // setting on its default.
                    records = recordStore.enumerateRecords(null, null, false);
                } catch (RecordStoreNotOpenException ex) {
                    return;
                }
                
                if (records.numRecords() > 0) {
                    byte[] rec = null;
                    try {
                        // Only the first record is used; reset followed by nextRecordId fetches
                        // the id of that same record so saveState can later overwrite it in place.
                        rec = records.nextRecord();
                        records.reset();
                        recordId = records.nextRecordId();
                    } catch (RecordStoreException ex) {
                        records.destroy();
                        return;
                    }
                    
                    // A record longer than 19 bytes is ignored entirely; a shorter one fills only
                    // the leading bytes and leaves the rest at -127.
                    if (rec.length <= recordData.length) {
                        System.arraycopy(rec, 0, recordData, 0, rec.length);
                    }
                }
                
                records.destroy();
                
                byte[] header;
                // readHeader turns an unset first byte into -1, so the nickname is taken from the
                // record only when one was saved.
                if ((header = readHeader(16, (byte) -1)) != null && header[0] != -1) {
                    for (int i = 0; i < 3; i++) {
                        nickName[i] = header[i];
                    }
                }
                
                // Easter egg - cheat code
                if (nickName[0] == 82 && nickName[1] == 75 && nickName[2] == 69) {
                    // This particular three-byte nickname unlocks every motif, the highest
                    // difficulty and the last track of each difficulty; phase 3 checks the same
                    // bytes and skips reading stored progress so this state is kept.
                    trackLevel = 3;
                    motifLevel = 2;
                    trackIndexes[0] = (byte) (gameContext.settings.trackNames[0].length - 1);
                    trackIndexes[1] = (byte) (gameContext.settings.trackNames[1].length - 1);
                    trackIndexes[2] = (byte) (gameContext.settings.trackNames[2].length - 1);
                } else {
                    // Fresh progress: first track of difficulties 0 and 1, no track on difficulty
                    // 2 (-1), only motif 0, and difficulties up to 1.
                    trackLevel = 0;
                    motifLevel = 1;
                    trackIndexes[0] = 0;
                    trackIndexes[1] = 0;
                    trackIndexes[2] = -1;
                }
                break;
            
            case 3: // Phase 3: Load settings
                // readSetting returns the stored byte, or the current field value (0 from the
                // constructor) when the byte is -127; for example an unset byte 1 leaves
                // shadowSetting at 0, so shadows start on.
                volumeSetting = readSetting(0, volumeSetting);
                shadowSetting = readSetting(1, shadowSetting);
                charDetailsSetting = readSetting(2, charDetailsSetting);
                motifDetailsSetting = readSetting(3, motifDetailsSetting);
                controlSetting = readSetting(14, controlSetting);
                cameraSetting = readSetting(4, cameraSetting);
                trackSetting = readSetting(11, trackSetting);
                difficultySetting = readSetting(10, difficultySetting);
                motifSetting = readSetting(12, motifSetting);
                unusedSetting = readSetting(15, unusedSetting);
                // The loaded difficulty and track also become the restart target until runGame
                // records a real race.
                savedDifficulty = difficultySetting;
                savedTrack = trackSetting;
                
                if (hasPointerEvents) {
                    // Byte 13 is read only on pointer devices, matching saveState, which writes it
                    // under the same check.
                    sensorSetting = readSetting(13, sensorSetting);
                }
                
                // Stored progress replaces the defaults from phase 2 unless the unlock-all
                // nickname is in use.
                if (nickName[0] != 82 || nickName[1] != 75 || nickName[2] != 69) {
                    trackLevel = readSetting(5, trackLevel);
                    motifLevel = readSetting(6, motifLevel);
                    for (int k = 0; k < 3; k++) {
                        trackIndexes[k] = readSetting(7 + k, trackIndexes[k]);
                    }
                }
                
                try {
                    // A stored difficulty outside 0–2 throws here; difficulty and track then both
                    // fall back to 0. Example: difficultySetting 5 ends as 0 with bestTracks[0] =
                    // 0.
                    bestTracks[difficultySetting] = trackSetting;
                } catch (ArrayIndexOutOfBoundsException e) {
                    difficultySetting = 0;
                    trackSetting = 0;
                    bestTracks[difficultySetting] = trackSetting;
                }
                
                // Pushes the loaded options into the renderer flags, physics camera and canvas
                // controls, using the value-0-means-on rule.
                Context.volumetricEnabled = volumeSetting == 0;
                Context.shadowsEnabled = shadowSetting == 0;
                gameContext.physics.setActiveCamera(cameraSetting == 0);
                gameContext.screen.setControlScheme(controlSetting);
                gameContext.screen.setJoystickEnabled(sensorSetting == 0);
                
                String[] motifShort = {"100 л.с", "175 л.с", "220 л.с"};
                motifNamesFull = (new String[] {"100 л.с", "175 л.с", "220 л.с", "325 л.с"});
                trackNames = gameContext.settings.trackNames;
                
                // The fourth motif name is offered only once trackLevel is 3, so the option list
                // never shows a motif that cannot yet be unlocked.
                if (trackLevel < 3) {
                    motifNames = motifShort;
                } else {
                    motifNames = motifNamesFull;
                }
                selectedIndex = motifSetting;
                break;
            
            case 4: // Phase 4: Create menu screens
                mainMenu = new Menu("Главное меню", gameContext, null, null);
                gameMenu = new Menu("Меню игры", gameContext, mainMenu, null);
                optionsMenu = new Menu("Опции", gameContext, mainMenu, null);
                aboutMenu = new Menu("О моде", gameContext, mainMenu, null);
                helpMenu = new Menu("Помощь", gameContext, mainMenu, null);
                // Items built with no option list act as plain actions; onMenuAction tells them
                // apart only by object identity.
                backItem = new OptionItem(">>", 0, this, null, false, gameContext, mainMenu, true);
                mainMenuItem = new OptionItem("Главное меню", 0, this, null, false, gameContext, mainMenu, true);
                forwardItem = new OptionItem("Дальше", 0, this, null, false, gameContext, mainMenu, true);
                gameMenuChoiceItem = new OptionItem("Меню Игры", 0, this, null, false, gameContext, mainMenu, true);
                
                // Pixel width of the about text on one line in a small bold monospace font (face
                // 32, style 1, size 8), plus the menu's text offset; when it reaches the canvas
                // width a single space is used instead of the text.
                int aboutHeight = aboutMenu.textOffset + Font.getFont(32, 1, 8)
                    .stringWidth("Мод by Anon\r\nP.S. Этот мод полностью не проходим, когда дойдёте до последнего трека в сложном, считайте что игра пройдена.");
                if (aboutHeight >= getCanvasWidth()) {
                    helpText = new TextLine(" ", gameContext);
                } else {
                    helpText = new TextLine("Мод by Anon\r\nP.S. Этот мод полностью не проходим, когда дойдёте до последнего трека в сложном, считайте что игра пройдена.", gameContext);
                }
                helpText.setFont(Font.getFont(32, 1, 8));
                // Both screens name gameMenu as parent, so back and "no" actions on them return
                // there.
                recordsMenu = new Menu("Рекордык", gameContext, gameMenu, null);
                resultMenu = new Menu("Пройдено!", gameContext, gameMenu, null);
                break;
            
            case 5: // Phase 5: Create menu items and subscreens
                inGameMenu = new Menu("В игрухе", gameContext, gameMenu, null);
                // nameScreen edits nickName as its input buffer; setScreen copies the bytes back
                // when resultMenu is shown again.
                nameScreen = new Menu("Твоё имя", gameContext, resultMenu, nickName);
                resetRecordsMenu = new Menu("Сброс рекордыков", gameContext, optionsMenu, null);
                fullResetMenu = new Menu("Полный сброс", gameContext, resetRecordsMenu, null);
                gameMenuItem = new GameTimerTask("Меню Игры", gameMenu, this);
                optionsItem = new GameTimerTask("Опции", optionsMenu, this);
                helpItem = new GameTimerTask("Помощь", helpMenu, this);
                aboutItem = new GameTimerTask("О моде", aboutMenu, this);
                // exitItem lives in mainMenu, whose parent is null; choosing it calls
                // setScreen(null), which ends the runGame loop and clears GameApp.running.
                exitItem = new OptionItem("Выход из игры", 0, this, null, false, gameContext, mainMenu, true);
                
                mainMenu.addItem(gameMenuItem);
                mainMenu.addItem(optionsItem);
                mainMenu.addItem(helpItem);
                mainMenu.addItem(aboutItem);
                mainMenu.addItem(exitItem);
                
                // The difficulty and track selectors start from the loaded settings, and
                // trackChoice lists the track names of that difficulty.
                difficulty = new OptionItem("Сложность", difficultySetting, this, difficultyNames, false, gameContext, gameMenu, false);
                trackChoice = new OptionItem("Трасса", bestTracks[difficultySetting], this, trackNames[difficultySetting], false, gameContext, gameMenu, false);
                motifChoice = new OptionItem("Мотик", motifSetting, this, motifNames, false, gameContext, gameMenu, false);
                
                try {
                    // Guards the trackIndexes lookup for an out-of-range difficulty by allowing
                    // only the first track.
                    trackChoice.setUnlocked(trackIndexes[difficultySetting]);
                } catch (ArrayIndexOutOfBoundsException e) {
                    trackChoice.setUnlocked(0);
                }
                
                // difficulty is limited by motifLevel and motifChoice by trackLevel; saveState
                // writes these limits back to bytes 6 and 5, which phase 3 reads into the same two
                // fields.
                difficulty.setUnlocked(motifLevel);
                motifChoice.setUnlocked(trackLevel);
                recordsItem = new GameTimerTask("Рекордык", recordsMenu, this);
                recordsMenu.addItem(backItem);
                raceDoneItem = new OptionItem("Поехали>>", 0, this, null, false, gameContext, mainMenu, true);
                gameMenu.addItem(raceDoneItem);
                gameMenu.addItem(difficulty);
                gameMenu.addItem(trackChoice);
                gameMenu.addItem(motifChoice);
                gameMenu.addItem(recordsItem);
                gameMenu.addItem(mainMenuItem);
                
                if (hasPointerEvents) {
                    // Created only on pointer devices; phase 6 adds it to optionsMenu under the
                    // same check.
                    sensorJoyItem = new OptionItem("Джойстик для сенсора", sensorSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                }
                volumeItem = new OptionItem("Объемность", volumeSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                shadowItem = new OptionItem("Тень", shadowSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                charDetailsItem = new OptionItem("Детали Чела", charDetailsSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                motifDetailsItem = new OptionItem("Детали мотика", motifDetailsSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                controlItem = new OptionItem("Управление", controlSetting, this, controlNames, false, gameContext, optionsMenu, false);
                activeCameraItem = new OptionItem("Активная камера", cameraSetting, this, yesNoNames, true, gameContext, optionsMenu, false);
                resetRecordsItem = new GameTimerTask("Сброс рекордыков", resetRecordsMenu, this);
                break;
            
            case 6: // Phase 6: Add items to menus and build help screens
                if (hasPointerEvents) {
                    optionsMenu.addItem(sensorJoyItem);
                }
                
                optionsMenu.addItem(volumeItem);
                optionsMenu.addItem(shadowItem);
                optionsMenu.addItem(charDetailsItem);
                optionsMenu.addItem(motifDetailsItem);
                optionsMenu.addItem(controlItem);
                optionsMenu.addItem(activeCameraItem);
                optionsMenu.addItem(resetRecordsItem);
                optionsMenu.addItem(backItem);
                // The same yes and no items serve both reset screens; onMenuAction uses
                // currentScreen to decide which reset to run.
                noItem = new OptionItem("Нет", 0, this, null, false, gameContext, mainMenu, true);
                yesItem = new OptionItem("Да", 0, this, null, false, gameContext, mainMenu, true);
                fullResetItem = new GameTimerTask("Полный сброс", fullResetMenu, this);
                
                // Long sentences go through addTextLines, so each wrapped line becomes its own
                // non-selectable item before the choices.
                addTextLines(resetRecordsMenu, "Сброс рекордыков нельзя отменить. Будет удаленно лучшее время на каждой трассе.");
                addTextLines(resetRecordsMenu, "Ты хочешь сбросить рекордык?");
                resetRecordsMenu.addItem(noItem);
                resetRecordsMenu.addItem(yesItem);
                resetRecordsMenu.addItem(fullResetItem);
                addTextLines(fullResetMenu, "Полный сброс нельзя отменить. Это приведёт к удалению твоих всех результатов. Полный сброс закроет приложение.");
                addTextLines(fullResetMenu, "Ты хочешь сделать полный сброс?");
                fullResetMenu.addItem(noItem);
                fullResetMenu.addItem(yesItem);
                // Every help sub-screen has helpMenu as parent and ends with backItem, which
                // returns there with the selection kept.
                goalScreen = new Menu("Цель", gameContext, helpMenu, null);
                goalItem = new GameTimerTask("Цель", goalScreen, this);
                addTextLines(goalScreen, "Вообщем знаешь как в неё играть =)");
                goalScreen.addItem(backItem);
                helpMenu.addItem(goalItem);
                controlsScreen = new Menu("Управление", gameContext, helpMenu, null);
                controlsItem = new GameTimerTask("Управление", controlsScreen, this);
                // Headings reuse controlNames, so the help text and the control option show the
                // same scheme names.
                addTextLines(controlsScreen, "- " + controlNames[0] + " -");
                addTextLines(controlsScreen, "Ты знаешь как играть!");
                controlsScreen.addItem(emptyTextItem);
                addTextLines(controlsScreen, "- " + controlNames[1] + " -");
                addTextLines(controlsScreen, "1 ускорение, 4 тормоза, 6 наклон вперед и 5 наклон назад.");
                controlsScreen.addItem(emptyTextItem);
                addTextLines(controlsScreen, "- " + controlNames[2] + " -");
                addTextLines(controlsScreen, "3 ускорение, 6 тормоза, 5 наклон вперед и 4 наклон назад.");
                controlsScreen.addItem(backItem);
                helpMenu.addItem(controlsItem);
                bonusScreen = new Menu("Бонусы!", gameContext, helpMenu, null);
                bonusItem = new GameTimerTask("Бонусы!", bonusScreen, this);
                addTextLines(bonusScreen, "Будешь проходить уровни откроются ещё новее. И ещё ты получишь доступ к новым мотикам с разными характеристиками.");
                bonusScreen.addItem(backItem);
                helpMenu.addItem(bonusItem);
                recordScreen = new Menu("Рекордык", gameContext, helpMenu, null);
                recordHelpItem = new GameTimerTask("Рекордык", recordScreen, this);
                addTextLines(recordScreen, "Рекордык, зачем он вообще нужен?!");
                recordScreen.addItem(backItem);
                helpMenu.addItem(recordHelpItem);
                break;
            
            case 7: // Phase 7: Options help, about screen, in-game menu, commands and background
                optionsScreen = new Menu("Опции", gameContext, helpMenu, null);
                optionsScreenItem = new GameTimerTask("Опции", optionsScreen, this);
                
                if (hasPointerEvents) {
                    // The sensor joystick help appears only on pointer devices, matching the
                    // option list.
                    addTextLines(optionsScreen, "Джойстик для сенсора: Врублено/Вырублено");
                    addTextLines(optionsScreen, "Стандартно: <Врублено>. Если ты хочешь использовать джойстик для управления мотиком, то включите эту опцию (рекомендуется для сенсорных телефонов).");
                    optionsScreen.addItem(emptyTextItem);
                }
                
                addTextLines(optionsScreen, "Объемность: Врублено/Вырублено");
                addTextLines(optionsScreen, "Стандартно: <Врублено>. Включает или выключает объемное представление трека.");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Тени: Врублено/Вырублено");
                addTextLines(optionsScreen, "Стандартно: <Врублено>. Включает или выключает тень.");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Детали Чела: Врублено / Вырублено");
                addTextLines(optionsScreen, "Стандартно: <Врублено. <Вырублено> использовать текстуры для чела. <Вырублено> использовать линейную прорисовку.");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Детали мотика: Врублено / Вырублено");
                addTextLines(optionsScreen, "Стандартно : <Врублено>. <Вырублено> использовать текстуры для мотика. <Вырублено> использовать линейную прорисовку.");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Управление: Вариант 1,2,3");
                addTextLines(optionsScreen, "Стандартно: <1>. Настройка управления, полное описание режимов смотри в \"Помощь\" - \"Управление\".");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Активная камера: Врублено/Вырублено");
                addTextLines(optionsScreen, "Стандартно: <Врублено>. Включает или выключает подвижность камеры.");
                optionsScreen.addItem(emptyTextItem);
                addTextLines(optionsScreen, "Сброс рекордыков");
                addTextLines(optionsScreen, "Здесь можно сбросить твой рекордык. Также можно сделать полный сброс, который вернет все исходные данные (очистка рекордыков, открытых трасс и мотиков).");
                optionsScreen.addItem(emptyTextItem);
                optionsScreen.addItem(backItem);
                helpMenu.addItem(optionsScreenItem);
                helpMenu.addItem(backItem);
                
                addTextLines(aboutMenu, "Gravity Defied Mod by Anon 2012-2013");
                addTextLines(aboutMenu, "Мод Gravity Моей ШколотыЫ (предисловие)");
                aboutMenu.addItem(helpText);
                aboutMenu.addItem(backItem);
                // Initial labels use difficulty 0 and tracks 1 and 0; runGame and finishRace
                // relabel these items from the real race before they are shown.
                continueRaceItem = new OptionItem("Трасса:" + gameContext.settings.getTrackName(0, 1), 0, this, null, false, gameContext, mainMenu, true);
                restartItem = new OptionItem("Заново:" + gameContext.settings.getTrackName(0, 0), 0, this, null, false, gameContext, mainMenu, true);
                inGameMenu.addItem(forwardItem);
                inGameMenu.addItem(restartItem);
                inGameMenu.addItem(optionsItem);
                inGameMenu.addItem(helpItem);
                inGameMenu.addItem(gameMenuChoiceItem);
                nextItem = new OptionItem("Далее", 0, this, null, false, gameContext, mainMenu, true);
                // Shows the current nickname; setScreen relabels it whenever resultMenu is shown.
                nickItem = new OptionItem("Ник - " + new String(nickName), 0, this, null, false, gameContext, mainMenu, true);
                
                // Command type 4 is OK and type 2 is BACK, both at priority 1; handleCommand
                // compares by identity against these two objects.
                nextCommand = new Command("Далее", 4, 1);
                forwardCommand = new Command(">>", 2, 1);
                // mainMenu is the first screen; the commands above must exist first because
                // setScreen adds and removes forwardCommand.
                setScreen(mainMenu, false);
                
                try {
                    background = MultiME.createImage("/raster.png", "em");
                } catch (IOException e) {
                    // A blank 1×1 image keeps drawBackground working when the resource is missing.
                    background = Image.createImage(1, 1);
                }
                break;
        }
    }

    /**
     * Add multiple text lines to a menu screen.
     */
    private void addTextLines(Menu screen, String text) {
        // Each TextLine from wrapText is appended in order, so one long text becomes consecutive
        // menu lines.
        TextLine[] items = TextLine.wrapText(text, gameContext);
        for (int i = 0; i < items.length; i++) {
            screen.addItem(items[i]);
        }
    }

    /**
     * Get current difficulty level.
     */
    public int getDifficulty() {
        // Same value as getLevel: the difficulty index currently selected in the game menu.
        return difficulty.getValue();
    }

    /**
     * Get current track.
     */
    public int getTrack() {
        return trackChoice.getValue();
    }

    /**
     * Check if exit was requested.
     */
    public boolean consumeExitRequest() {
        // Read-and-clear: each request is reported once. runGame mode 0 and every race start set
        // it, and mode 1 clears it.
        if (exitRequested) {
            exitRequested = false;
            return true;
        }
        return false;
    }

    /**
     * Finish a race and save results.
     */
    private void finishRace() {
        // Save race time
        records.addRecord(motifChoice.getValue(), nickName, seed);
        // Files the time under the chosen motif with the nickname; runGame mode 2 must already
        // have loaded the table for this difficulty and track.
        records.save();
        // Cleared here and set again below only when the last track of the difficulty was
        // finished.
        raceFinished = false;
        resultMenu.clear();
        // The result screen is rebuilt from scratch, starting with the race time.
        resultMenu.addItem(new TextLine("Время:" + timeText, gameContext));
        
        System.gc();
        
        // Show records
        String[] recordNames = records.getRecords(motifChoice.getValue());
        for (int i = 0; i < recordNames.length; i++) {
            if (recordNames[i] != null) {
                // Each non-null entry is prefixed with its 1-based place.
                resultMenu.addItem(new TextLine(new StringBuffer().append("").append(i + 1).append("").append(recordNames[i]).toString(), gameContext));
            }
        }
        
        // The table is unloaded once its lines are copied into the menu.
        records.unload();
        int unlockedMotif = -1;
        
        // Update track progress
        if (trackChoice.getUnlocked() >= trackChoice.getValue()) {
            int nextTrack;
            if (trackChoice.getValue() + 1 < trackIndexes[difficulty.getValue()]) {
                nextTrack = trackIndexes[difficulty.getValue()];
            } else {
                nextTrack = trackChoice.getValue() + 1;
            }
            trackChoice.setUnlocked(nextTrack);
            trackIndexes[difficulty.getValue()] = (byte) trackChoice.getUnlocked() < trackIndexes[difficulty.getValue()] 
                ? trackIndexes[difficulty.getValue()] : (byte) trackChoice.getUnlocked();
        }
        
        // Check if completed all tracks in difficulty
        if (trackChoice.getValue() == trackChoice.getLastIndex()) {
            // Finishing the last track raises trackLevel to 1, 2 or 3 for difficulties 0, 1 and 2,
            // each only the first time; unlockedMotif records which motif name to announce.
            raceFinished = true;
            switch (difficulty.getValue()) {
                case 0: // Easy
                    if (trackLevel < 1) {
                        unlockedMotif = 1;
                        trackLevel = 1;
                        motifChoice.setUnlocked(trackLevel);
                    }
                    break;
                    
                case 1: // Medium
                    if (trackLevel < 2) {
                        unlockedMotif = 2;
                        trackLevel = 2;
                        motifChoice.setUnlocked(trackLevel);
                    }
                    break;
                
                case 2: // Hard
                    if (trackLevel < 3) {
                        unlockedMotif = 3;
                        trackLevel = 3;
                        // The four-name list is installed before the announcement below, so
                        // motifNames[3] exists when it is read.
                        motifChoice.setOptions(motifNamesFull);
                        motifNames = motifNamesFull;
                        motifChoice.setUnlocked(trackLevel);
                    }
                    break;
            }
            
            // Also opens the next difficulty and, if it had no track yet (-1), its first track.
            difficulty.setUnlocked(difficulty.getUnlocked() + 1);
            if (trackIndexes[difficulty.getUnlocked()] == -1) {
                trackIndexes[difficulty.getUnlocked()] = 0;
            }
        }
        
        // countRecords supplies the count of finished tracks, shown against the number of tracks
        // in this difficulty.
        int completedTracks = countRecords(difficulty.getValue());
        addTextLines(resultMenu, completedTracks + " из " + trackNames[difficulty.getValue()].length + " треков в " + difficultyNames[difficulty.getValue()] + "завершены");
        System.gc();
        
        if (!raceFinished) {
            // Not the last track: restart points at this track and continue at savedTrack + 1 of
            // the same difficulty.
            restartItem.setLabel("Заново:" + gameContext.settings.getTrackName(difficulty.getValue(), trackChoice.getValue()));
            continueRaceItem.setLabel("Следующий:" + gameContext.settings.getTrackName(savedDifficulty, savedTrack + 1));
        } else {
            // Last track: selectors move to track 0 of the next difficulty, unless this was
            // already the last difficulty.
            if (difficulty.getValue() < difficulty.getLastIndex()) {
                difficulty.setValue(difficulty.getValue() + 1);
                trackChoice.setValue(0);
                trackChoice.setUnlocked(trackIndexes[difficulty.getValue()]);
            }
            
            if (unlockedMotif != -1) {
                addTextLines(resultMenu, "Ты открыл новый мотик:" + motifNames[unlockedMotif]);
                
                if (unlockedMotif == 3) {
                    resultMenu.addItem(new TextLine("Кайфуй", gameContext));
                }
                
                showAlert("Мотик открыт", "Ты открыл новый мотик:" + motifNames[unlockedMotif], null);
            } else {
                // With no new motif, this message is added only while some difficulty's progress
                // has not yet reached its last track.
                boolean allCompleted = true;
                for (int i = 0; i < 3; i++) {
                    if (trackIndexes[i] != gameContext.settings.trackNames[i].length - 1) {
                        allCompleted = false;
                    }
                }
                if (!allCompleted) {
                    addTextLines(resultMenu, "Ты прошёл все трассы на этом уровне.");
                }
            }
        }
        
        if (!raceFinished) {
            // Continue is offered only when there is a next track in this difficulty.
            resultMenu.addItem(continueRaceItem);
        }
        
        // The restart label is set from the saved race in both cases, overriding the earlier
        // label.
        restartItem.setLabel("Заново:" + gameContext.settings.getTrackName(savedDifficulty, savedTrack));
        resultMenu.addItem(restartItem);
        resultMenu.addItem(gameMenuChoiceItem);
        setScreen(resultMenu, false);
    }

    /**
     * Repaint game canvas.
     */
    public void repaintCanvas() {
        ((Canvas) gameContext.screen).repaint();
    }

    /**
     * Get canvas height.
     */
    public int getCanvasHeight() {
        // Canvas height in pixels, used to tile the background.
        return ((Canvas) gameContext.screen).getHeight();
    }

    /**
     * Get canvas width.
     */
    public int getCanvasWidth() {
        // Canvas width in pixels, used to tile the background and to check the about text width.
        return ((Canvas) gameContext.screen).getWidth();
    }

    /**
     * Menu loop.
     * Shows the screen for the given mode and runs until the menu is left.
     */
    public void runGame(int mode) {
        // Cleared so paintGame draws the menu from the first frame.
        paused = false;
        
        switch (mode) {
            // Mode 0 raises exitRequested; later calls to consumeExitRequest report it once.
            case 0: // Main menu
                setScreen(mainMenu, false);
                gameContext.physics.reset(true);
                exitRequested = true;
                break;
            
            case 1: // In-game menu
                // Mode 1 saves the race in progress so restartItem and gameMenuChoiceItem can
                // return to it.
                savedDifficulty = difficulty.getValue();
                savedTrack = trackChoice.getValue();
                restartItem.setLabel("Заново:" + gameContext.settings.getTrackName(savedDifficulty, savedTrack));
                exitRequested = false;
                setScreen(inGameMenu, false);
                break;
            
            case 2: // Race finished mode
                // The table for this difficulty and track is loaded so getPlace can rank the time
                // among the stored times for the chosen motif.
                raceStartTime = System.currentTimeMillis();
                resultMenu.clear();
                savedDifficulty = difficulty.getValue();
                savedTrack = trackChoice.getValue();
                records.load(difficulty.getValue(), trackChoice.getValue());
                
                int ranking = records.getPlace(motifChoice.getValue(), seed);
                timeText = formatTime(seed);
                
                // Places 0–2 first get a placing screen with medal icon 5, 6 or 7 and the nickname
                // item; nextItem later calls finishRace to store the time. Any other place, such
                // as -1 or 3, is stored at once.
                if (ranking >= 0 && ranking <= 2) {
                    TextLine rankText = new TextLine("", gameContext);
                    // The line is one pixel taller than sprite 5 so the medal icon fits.
                    rankText.setHeight(Sprites.heights[5] + 1);
                    
                    switch (ranking) {
                        case 0:
                            rankText.setText("Первое место!");
                            rankText.setIcon(true, 5);
                            break;
                        case 1:
                            rankText.setText("Второе место!");
                            rankText.setIcon(true, 6);
                            break;
                        case 2:
                            rankText.setText("Третье место!");
                            rankText.setIcon(true, 7);
                            break;
                    }
                    
                    resultMenu.addItem(rankText);
                    TextLine timeTextItem = new TextLine("" + timeText, gameContext);
                    timeTextItem.setHeight(Sprites.heights[5] + 1);
                    resultMenu.addItem(timeTextItem);
                    resultMenu.addItem(nextItem);
                    resultMenu.addItem(nickItem);
                    setScreen(resultMenu, false);
                    paused = false;
                    System.gc();
                } else {
                    finishRace();
                }
                break;
            
            default:
                setScreen(mainMenu, false);
                break;
        }
        
        // Loop start is kept so the time spent in the menu can be added to gameContext.startTime
        // afterwards.
        long threadStartTime = System.currentTimeMillis();
        gameContext.screen.returnToGame = false;
        long lastFrameTime = 0L;
        // 50 ms per frame, about 20 frames per second.
        int frameInterval = 50;
        gameContext.physics.step();
        gameContext.gameToMenu();
        
        // Menu loop
        while (GameApp.inMenu && GameApp.running && currentScreen != null) {
            if (GameApp.paused) {
                // Paused
                while (GameApp.paused) {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {}
                }
            }
            
            if (gameContext.physics.isPaused()) {
                // Engine running behind the menu
                int key = gameContext.physics.getState();
                // Any physics state other than 0 or 4 restarts the game; a NullPointerException
                // from the restart is ignored so the loop keeps running.
                if (key != 0 && key != 4) {
                    try {
                        gameContext.restart(true);
                    } catch (NullPointerException e) {}
                }
                
                gameContext.physics.step();
                repaintCanvas();
                
                // Limit frame rate
                long currentTime = System.currentTimeMillis();
                // Waits out the rest of the 50 ms frame. Example: last frame at 1000 and now 1030
                // wait 20 ms; a gap of 50 or more does not wait. The wait is at least 1 ms because
                // wait(0) would block until notified.
                if (currentTime - lastFrameTime < frameInterval) {
                    try {
                        synchronized (lock) {
                            long waitTime = frameInterval - (currentTime - lastFrameTime);
                            lock.wait(waitTime < 1L ? 1L : waitTime);
                        }
                    } catch (InterruptedException e) {}
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = currentTime;
                }
            } else {
                // Engine idle
                frameInterval = 50;
                long currentTime = System.currentTimeMillis();
                
                if (currentTime - lastFrameTime < frameInterval) {
                    try {
                        // A fresh local object has no other holder, so nothing can notify it and
                        // the wait acts as a timed sleep.
                        Object obj = new Object();
                        synchronized (obj) {
                            long waitTime = frameInterval - (currentTime - lastFrameTime);
                            obj.wait(waitTime < 1L ? 1L : waitTime);
                        }
                    } catch (InterruptedException e) {}
                    lastFrameTime = System.currentTimeMillis();
                } else {
                    lastFrameTime = currentTime;
                }
                
                // Repaints only while still in the menu, since the flag may change during the
                // wait.
                if (GameApp.inMenu) {
                    repaintCanvas();
                }
            }
        }
        
        // Moves gameContext.startTime forward by the time spent in this call.
        gameContext.startTime += System.currentTimeMillis() - threadStartTime;
        gameContext.screen.returnToGame = true;
        
        if (currentScreen == null) {
            // A null screen means the player chose to exit, so the application stops.
            GameApp.running = false;
        }
    }

    /**
     * Paint the menu screen.
     */
    protected synchronized void paintGame(Graphics g) {
        // Synchronized with stopRecords, and draws nothing while paused or once currentScreen is
        // cleared.
        if (currentScreen != null && !paused) {
            gameContext.screen.paintBackground(g);
            drawBackground(g);
            currentScreen.paint(g);
        }
    }

    /**
     * Draw background image.
     */
    private void drawBackground(Graphics g) {
        // Tiles the background from the top-left corner (anchor 20 is TOP|LEFT). Example: a
        // 16-pixel tile on a 240-pixel-wide canvas gives 15 columns.
        for (int y = 0; y < getCanvasHeight(); y += background.getHeight()) {
            for (int x = 0; x < getCanvasWidth(); x += background.getWidth()) {
                g.drawImage(background, x, y, 20);
            }
        }
    }

    /**
     * Handle key press.
     */
    protected void handleKey(int keyCode) {
        // Keys mapped to the FIRE game action (8) are ignored here; every other key goes to
        // handleGameAction.
        if (((Canvas) gameContext.screen).getGameAction(keyCode) != 8) {
            handleGameAction(keyCode);
        }
    }

    /**
     * Handle game action (menu navigation).
     */
    protected void handleGameAction(int keyCode) {
        if (currentScreen != null) {
            // MIDP game action codes: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8; LEFT, RIGHT and FIRE
            // send 3, 2 and 1 to the screen.
            int action = ((Canvas) gameContext.screen).getGameAction(keyCode);
            switch (action) {
                case 1: // UP
                    currentScreen.moveUp();
                    break;
                
                case 2: // LEFT
                    currentScreen.handleAction(3);
                    // On the records screen LEFT and RIGHT also page through motifs, clamped to 0
                    // and the unlocked limit. Example: with limit 1 and index 1, RIGHT keeps 1.
                    if (currentScreen == recordsMenu) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                        showRecords(selectedIndex);
                    }
                    break;
                
                case 5: // RIGHT
                    currentScreen.handleAction(2);
                    if (currentScreen == recordsMenu) {
                        selectedIndex++;
                        if (selectedIndex > motifChoice.getUnlocked()) {
                            selectedIndex = motifChoice.getUnlocked();
                        }
                        showRecords(selectedIndex);
                    }
                    break;
                
                case 6: // DOWN
                    currentScreen.moveDown();
                    break;
                
                case 8: // FIRE
                    currentScreen.handleAction(1);
                    break;
            }
        }
    }

    /**
     * Handle menu command.
     */
    public void handleCommand(Command cmd, Displayable d) {
        // The OK command acts like FIRE on the highlighted item.
        if (cmd == nextCommand) {
            // "Далее" command
            if (currentScreen != null) {
                currentScreen.handleAction(1);
            }
        } else if (cmd == forwardCommand) {
            // ">>" command
            if (currentScreen != null) {
                // From the in-game menu, back resumes the race; on any other screen it opens the
                // parent and keeps its highlighted item.
                if (currentScreen == inGameMenu) {
                    gameContext.menuToGame();
                } else {
                    Menu parent = currentScreen.getParent();
                    setScreen(parent, true);
                }
            }
        }
    }

    /**
     * Get current menu screen.
     */
    public Menu getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Set current menu screen.
     */
    public void setScreen(Menu screen, boolean isNext) {
        ((Displayable) gameContext.screen).removeCommand(forwardCommand);
        
        // The command is removed first and re-added only where wanted, so the canvas never holds
        // it twice.
        if (screen != mainMenu && screen != resultMenu && screen != null) {
            ((Displayable) gameContext.screen).addCommand(forwardCommand);
        }
        
        if (screen == recordsMenu) {
            // The records screen opens on the currently chosen motif.
            selectedIndex = motifChoice.getValue();
            showRecords(selectedIndex);
        } else if (screen == resultMenu) {
            // Returning to the result screen, from nameScreen for example, copies back the edited
            // nickname and relabels nickItem.
            nickName = nameScreen.getInputBytes();
            nickItem.setLabel("Ник - " + new String(nickName));
        } else if (screen == gameMenu) {
            // Track names are refreshed for the current difficulty before the unlocked limit and
            // value are set, so both index the new list; coming back from the track submenu also
            // stores the pick in bestTracks.
            trackChoice.setOptions(gameContext.settings.trackNames[difficulty.getValue()]);
            if (currentScreen == selectedTrackItem) {
                bestTracks[difficulty.getValue()] = trackChoice.getValue();
            }
            trackChoice.setUnlocked(trackIndexes[difficulty.getValue()]);
            trackChoice.setValue(bestTracks[difficulty.getValue()]);
        }
        
        // Entering mainMenu or gameMenu resets the physics.
        if (screen == mainMenu || screen == gameMenu) {
            gameContext.physics.reset(true);
        }
        
        currentScreen = screen;
        // A false isNext highlights the first item again; back navigation passes true to keep the
        // previous highlight.
        if (currentScreen != null && !isNext) {
            currentScreen.resetSelection();
        }
        
        paused = false;
    }

    /**
     * Show records for selected motif.
     */
    public void showRecords(int motifIndex) {
        // Rebuilt on each call, with the ScoreTable loaded only while its lines are read.
        recordsMenu.clear();
        records.load(difficulty.getValue(), trackChoice.getValue());
        recordsMenu.addItem(new TextLine(gameContext.settings.getTrackName(difficulty.getValue(), trackChoice.getValue()), gameContext));
        recordsMenu.addItem(new TextLine("Мотик:" + motifChoice.getOptions()[motifIndex], gameContext));
        
        String[] recordNames = records.getRecords(motifIndex);
        for (int i = 0; i < recordNames.length; i++) {
            if (recordNames[i] != null) {
                TextLine recordText = new TextLine("" + (i + 1) + "" + recordNames[i], gameContext);
                recordText.setHeight(Sprites.heights[5] + 1);
                
                // Places 1–3 get medal icons 5, 6 and 7, the same icons as the placing screen in
                // runGame.
                if (i == 0) {
                    recordText.setIcon(true, 5);
                } else if (i == 1) {
                    recordText.setIcon(true, 6);
                } else if (i == 2) {
                    recordText.setIcon(true, 7);
                }
                
                recordsMenu.addItem(recordText);
            }
        }
        
        records.unload();
        
        // An empty first place means no record is stored for this motif.
        if (recordNames[0] == null) {
            recordsMenu.addItem(new TextLine("Нет рекордыка", gameContext));
        }
        
        recordsMenu.addItem(backItem);
        System.gc();
    }

    /**
     * Save state, close the record store and leave the menu.
     */
    public synchronized void stopRecords() {
        // Settings are saved only while the store is open; the store is then closed.
        if (storeOpen) {
            saveState();
            try {
                recordStore.closeRecordStore();
                storeOpen = false;
            } catch (RecordStoreException e) {}
        }
        // A null screen ends the runGame loop and stops paintGame from drawing.
        currentScreen = null;
    }

    /**
     * Save game state to RMS.
     */
    public void saveState() {
        // The nickname goes to bytes 16–18.
        writeHeader(16, nickName);
        
        if (hasPointerEvents) {
            // Byte 13 exists only on pointer devices, where sensorJoyItem was created.
            writeSetting(13, (byte) sensorJoyItem.getValue());
        }
        
        writeSetting(0, (byte) volumeItem.getValue());
        writeSetting(1, (byte) shadowItem.getValue());
        writeSetting(2, (byte) charDetailsItem.getValue());
        writeSetting(3, (byte) motifDetailsItem.getValue());
        writeSetting(14, (byte) controlItem.getValue());
        writeSetting(4, (byte) activeCameraItem.getValue());
        // Bytes 5 and 6 receive the unlocked limits that phase 3 reads back into trackLevel and
        // motifLevel.
        writeSetting(5, (byte) motifChoice.getUnlocked());
        writeSetting(6, (byte) difficulty.getUnlocked());
        writeSetting(10, (byte) difficulty.getValue());
        writeSetting(11, (byte) trackChoice.getValue());
        writeSetting(12, (byte) motifChoice.getValue());
        
        for (int i = 0; i < 3; i++) {
            writeSetting(7 + i, trackIndexes[i]);
        }
        
        // The first save adds the record and keeps its id; later saves overwrite it. A store error
        // ends the save silently, with recordData still holding the new values.
        if (recordId == -1) {
            try {
                recordId = recordStore.addRecord(recordData, 0, 19);
            } catch (RecordStoreNotOpenException ex) {
                return;
            } catch (RecordStoreException ex) {
                return;
            }
        } else {
            try {
                recordStore.setRecord(recordId, recordData, 0, 19);
            } catch (RecordStoreNotOpenException ex) {
                return;
            } catch (RecordStoreException ex) {
                return;
            }
        }
    }

    /**
     * Run method for alert display.
     */
    public void run() {
        // Runs on the thread that showAlert starts, and displays the most recently built alert.
        if (alert != null) {
            FakeDisplay.getDisplay(gameContext).setCurrent(alert);
        }
    }

    /**
     * Show alert message.
     */
    public void showAlert(String title, String message, Image image) {
        // Each call replaces the shared alert (shown for 4000 ms) and starts a new thread to
        // display it.
        alert = new Alert(title, message, image, AlertType.INFO);
        alert.setTimeout(4000);
        new Thread(this).start();
    }

    /**
     * Handle menu action (item selection).
     */
    public void onMenuAction(ActionHandler menuItem) {
        if (menuItem == raceDoneItem) {
            // A race starts only when difficulty, track and motif are all within their unlocked
            // limits; otherwise an alert explains that more levels must be passed.
            if (difficulty.getValue() <= difficulty.getUnlocked() 
                && trackChoice.getValue() <= trackChoice.getUnlocked() 
                && motifChoice.getValue() <= motifChoice.getUnlocked()) {
                gameContext.physics.clearSteer();
                gameContext.settings.selectTrack(difficulty.getValue(), trackChoice.getValue());
                gameContext.physics.setBike(motifChoice.getValue());
                // Steering is cleared and track and bike are set before switching to the game,
                // with exitRequested raised for consumeExitRequest.
                exitRequested = true;
                gameContext.menuToGame();
                return;
            }
            showAlert("GDTR", "Пройди больше уровней, чтобы открыть эту трассу/мотик.", null);
        } else if (menuItem == sensorJoyItem) {
            // Applies the change at once, using the value-0-means-on rule.
            gameContext.screen.setJoystickEnabled(sensorJoyItem.getValue() == 0);
        } else if (menuItem == volumeItem) {
            gameContext.physics.shiftPoints(volumeItem.getValue() == 0);
            Context.volumetricEnabled = volumeItem.getValue() == 0;
        } else if (menuItem == shadowItem) {
            Context.shadowsEnabled = shadowItem.getValue() == 0;
        } else if (menuItem == charDetailsItem) {
            // When the item itself was selected instead of changed with LEFT or RIGHT, the value
            // is stepped by one.
            if (charDetailsItem.wasSelected()) {
                charDetailsItem.setValue(charDetailsItem.getValue() + 1);
            }
        } else if (menuItem == motifDetailsItem) {
            if (motifDetailsItem.wasSelected()) {
                motifDetailsItem.setValue(motifDetailsItem.getValue() + 1);
            }
        } else if (menuItem == controlItem) {
            if (controlItem.wasSelected()) {
                controlItem.setValue(controlItem.getValue() + 1);
            }
            // The control scheme is applied after any step, so the canvas uses the value now
            // shown.
            gameContext.screen.setControlScheme(controlItem.getValue());
        } else if (menuItem == activeCameraItem) {
            gameContext.physics.setActiveCamera(activeCameraItem.getValue() == 0);
        } else if (menuItem == yesItem) {
            // The yes action depends on which reset screen is open; a full reset also ends the
            // application.
            if (currentScreen == resetRecordsMenu) {
                records.clearAll();
                showAlert("Очищенно", "Рекордык сброшен", null);
            } else if (currentScreen == fullResetMenu) {
                resetAll();
                showAlert("Сброс", "Полный сброс. Приложение будет закрыто.", null);
            }
            // After either reset the parent screen opens with its selection reset.
            setScreen(currentScreen.getParent(), false);
        } else if (menuItem == noItem) {
            setScreen(currentScreen.getParent(), false);
        } else if (menuItem == backItem) {
            // Back keeps the parent's highlighted item, as the ">>" command does.
            setScreen(currentScreen.getParent(), true);
        } else if (menuItem == gameMenuChoiceItem) {
            // The selectors return to the race last driven before going up to gameMenu.
            difficulty.setValue(savedDifficulty);
            trackChoice.setUnlocked(trackIndexes[savedDifficulty]);
            trackChoice.setValue(savedTrack);
            setScreen(currentScreen.getParent(), false);
        } else if (menuItem == mainMenuItem) {
            setScreen(mainMenu, false);
        } else if (menuItem == exitItem) {
            // Leads to mainMenu's parent, which is null, ending the menu loop and the application.
            setScreen(currentScreen.getParent(), false);
        } else if (menuItem == restartItem) {
            // Restart happens only when the chosen motif is unlocked; otherwise the item does
            // nothing.
            if (motifChoice.getValue() <= motifChoice.getUnlocked()) {
                difficulty.setValue(savedDifficulty);
                trackChoice.setUnlocked(trackIndexes[savedDifficulty]);
                trackChoice.setValue(savedTrack);
                gameContext.physics.setBike(motifChoice.getValue());
                exitRequested = true;
                gameContext.menuToGame();
                return;
            }
        } else if (menuItem == continueRaceItem) {
            // Unless the difficulty was finished, the track moves on by one (action code 2, the
            // one RIGHT sends). After a finished difficulty, finishRace has already moved to track
            // 0 of the next difficulty. State is saved before the race starts.
            if (!raceFinished) {
                trackChoice.onAction(2);
            }
            gameContext.settings.selectTrack(difficulty.getValue(), trackChoice.getValue());
            gameContext.physics.setBike(motifChoice.getValue());
            saveState();
            exitRequested = true;
            gameContext.menuToGame();
        } else if (menuItem == forwardItem) {
            // Resumes the race that was paused behind the in-game menu.
            repaintCanvas();
            gameContext.menuToGame();
        } else if (menuItem == nickItem) {
            // Opens name entry with its cursor reset.
            nameScreen.resetSelection();
            setScreen(nameScreen, false);
        } else if (menuItem == nextItem) {
            // Leaves the placing screen and stores the time.
            finishRace();
        } else if (menuItem == trackChoice) {
            // Selecting the item opens its submenu with the current track highlighted; either way
            // the chosen track is remembered for this difficulty.
            if (trackChoice.wasSelected()) {
                trackChoice.setUnlocked(trackIndexes[difficulty.getValue()]);
                trackChoice.refresh();
                selectedTrackItem = trackChoice.getSubMenu();
                setScreen(selectedTrackItem, false);
                selectedTrackItem.setSelectedIndex(trackChoice.getValue());
            }
            bestTracks[difficulty.getValue()] = trackChoice.getValue();
        } else if (menuItem == difficulty) {
            // Selecting the item opens its submenu with the current difficulty highlighted.
            if (difficulty.wasSelected()) {
                selectedDifficultyItem = difficulty.getSubMenu();
                setScreen(selectedDifficultyItem, false);
                selectedDifficultyItem.setSelectedIndex(difficulty.getValue());
            }
            
            // Any difficulty change re-syncs the track selector: names, unlocked limit and the
            // last track chosen there.
            trackChoice.setOptions(gameContext.settings.trackNames[difficulty.getValue()]);
            trackChoice.setUnlocked(trackIndexes[difficulty.getValue()]);
            trackChoice.setValue(bestTracks[difficulty.getValue()]);
            trackChoice.refresh();
        } else if (menuItem == motifChoice) {
            if (motifChoice.wasSelected()) {
                selectedMotifItem = motifChoice.getSubMenu();
                // The motif submenu returns to whichever screen opened it.
                motifChoice.setParentMenu(currentScreen);
                setScreen(selectedMotifItem, false);
                selectedMotifItem.setSelectedIndex(motifChoice.getValue());
            }
        }
    }

    /**
     * Get detail flags.
     */
    public int getFlags() {
        // Bit value 2 means character detail on and 1 means motif detail on (option value 0).
        // Example: both on gives 3; only motif detail off gives 2.
        int flags = 0;
        if (charDetailsItem.getValue() == 0) {
            flags |= 2;
        }
        if (motifDetailsItem.getValue() == 0) {
            flags |= 1;
        }
        return flags;
    }

    /**
     * Set detail flags.
     */
    public void setFlags(int flags) {
        // Inverse of getFlags: both details start off and each set bit turns one on. Example:
        // flags 1 gives motif detail on and character detail off.
        motifDetailsItem.setValue(1);
        charDetailsItem.setValue(1);
        
        if ((flags & 1) > 0) {
            motifDetailsItem.setValue(0);
        }
        if ((flags & 2) > 0) {
            charDetailsItem.setValue(0);
        }
    }

    /**
     * Get level (difficulty).
     */
    public int getLevel() {
        // Same value as getDifficulty.
        return difficulty.getValue();
    }

    /**
     * Get track index.
     */
    public int getTrackIndex() {
        // Same value as getTrack.
        return trackChoice.getValue();
    }

    /**
     * Get motif.
     */
    public int getMotif() {
        // Index of the motif chosen in the game menu.
        return motifChoice.getValue();
    }

    /**
     * Set the time of the last race.
     */
    public void setSeed(long seed) {
        // Must be called before runGame mode 2, which ranks and formats this value.
        this.seed = seed;
    }

    /**
     * Read header from the record data.
     */
    private byte[] readHeader(int offset, byte defaultByte) {
        // Only offset 16 is supported; any other offset returns null.
        byte[] result = null;
        
        switch (offset) {
            case 16:
                result = new byte[3];
                for (int i = 0; i < 3; i++) {
                    result[i] = recordData[16 + i];
                }
                // An unset first byte becomes the caller's default, so the caller needs to check
                // only one byte.
                if (result[0] == -127) {
                    result[0] = defaultByte;
                }
                break;
        }
        
        return result;
    }

    /**
     * Read setting from the record data.
     */
    private byte readSetting(int index, byte defaultValue) {
        // Returns the default only for the -127 marker; every other byte, including negative ones,
        // is returned as stored.
        if (recordData[index] == -127) {
            return defaultValue;
        }
        return recordData[index];
    }

    /**
     * Write header to the record data.
     */
    private void writeHeader(int offset, byte[] data) {
        // Like writeSetting, this changes recordData only while the store is open.
        if (storeOpen) {
            switch (offset) {
                case 16:
                    for (int i = 0; i < 3; i++) {
                        recordData[16 + i] = data[i];
                    }
                    break;
            }
        }
    }

    /**
     * Format time as string.
     */
    private String formatTime(long time) {
        // Time is in hundredths of a second. Example: 12345 gives 123 s and 45 hundredths, so
        // minutes " 02", then " 02:03", then " 02:03.45"; values under 10 get a leading zero.
        bestSeconds = (int) (time / 100L);
        bestHundredths = (int) (time % 100L);
        
        String minutes;
        if (bestSeconds / 60 < 10) {
            minutes = new StringBuffer().append(" 0").append(bestSeconds / 60).toString();
        } else {
            minutes = new StringBuffer().append(" ").append(bestSeconds / 60).toString();
        }
        
        String seconds;
        if (bestSeconds % 60 < 10) {
            seconds = new StringBuffer().append(minutes).append(":0").append(bestSeconds % 60).toString();
        } else {
            seconds = new StringBuffer().append(minutes).append(":").append(bestSeconds % 60).toString();
        }
        
        String hundredths;
        if (bestHundredths < 10) {
            hundredths = new StringBuffer().append(seconds).append(".0").append(bestHundredths).toString();
        } else {
            hundredths = new StringBuffer().append(seconds).append(".").append(bestHundredths).toString();
        }
        
        return hundredths;
    }

    /**
     * Write setting to the record data.
     */
    private void writeSetting(int index, byte value) {
        // Changes nothing while the store is closed, so saveState then persists nothing new.
        if (storeOpen) {
            recordData[index] = value;
        }
    }

    /**
     * Reset all data and close app.
     */
    private void resetAll() {
        // Resets options, selectors, nickname and progress to first-start values; trackLevel 0
        // matches the motif limit of 0.
        volumeItem.setValue(0);
        shadowItem.setValue(0);
        charDetailsItem.setValue(0);
        motifDetailsItem.setValue(0);
        activeCameraItem.setValue(0);
        motifChoice.setValue(0);
        motifChoice.setUnlocked(0);
        difficulty.setValue(0);
        difficulty.setUnlocked(1);
        trackChoice.setValue(0);
        
        if (hasPointerEvents) {
            sensorJoyItem.setValue(0);
        }
        
        nickName[0] = 65;
        nickName[1] = 65;
        nickName[2] = 65;
        controlItem.setValue(0);
        trackIndexes[0] = 0;
        trackIndexes[1] = 0;
        trackIndexes[2] = -1;
        trackLevel = 0;
        // Saves the reset values before clearing the score records, then ends the application.
        saveState();
        records.clearAll();
        gameContext.notifyDestroyed();
    }

    /**
     * Remove commands.
     */
    public void removeCommands() {
        ((Displayable) gameContext.screen).removeCommand(nextCommand);
        ((Displayable) gameContext.screen).removeCommand(forwardCommand);
    }

    /**
     * Add commands.
     */
    public void addCommands() {
        // Same rule as setScreen for the back command; the OK command is always added.
        if (currentScreen != mainMenu && currentScreen != resultMenu && currentScreen != null) {
            ((Displayable) gameContext.screen).addCommand(forwardCommand);
        }
        ((Displayable) gameContext.screen).addCommand(nextCommand);
    }

    /**
     * Count record stores whose name starts with the difficulty number.
     */
    private int countRecords(int difficulty) {
        // Counts record stores under the "em" key whose names start with the decimal difficulty;
        // returns 0 when the score table or the store list is null.
        String[] storeNames = MultiME.listRecordStores("em");
        int count = 0;
        
        if (records != null && storeNames != null) {
            for (int i = 0; i < storeNames.length; i++) {
                if (storeNames[i].startsWith(new StringBuffer().append("").append(difficulty).toString())) {
                    count++;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Repeats the loader registration done by the static initializer.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("em");
    }

    public static void staticSuperCleaningRoutine() {}

    /**
     * Forwards item selections to onMenuAction.
     */
    public void onItemSelected(ActionHandler item) {
        onMenuAction(item);
    }

    /**
     * Same value as getCurrentScreen.
     */
    public Menu getCurrentMenu() {
        return getCurrentScreen();
    }

    /**
     * Forwards to setScreen; a true keepSelection keeps the highlighted item.
     */
    public void setMenu(Menu menu, boolean keepSelection) {
        setScreen(menu, keepSelection);
    }
}
