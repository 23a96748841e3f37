/*
 * Runs the game's menu system and keeps the player's saved state. It builds every menu and option
 * item, runs the blocking menu loop between races, records finishing times and unlocks further
 * tracks, bikes and difficulty levels. Startup is split into initStage calls 1 to 7, which must
 * run in ascending order because each stage reads fields the earlier stages set: first the store,
 * then the saved bytes, then the settings, then the menus and their items. Settings, unlock
 * progress and the player name share one 19-byte array that mirrors a single record in the
 * "GDTRStates" store. readSetting and writeSetting touch only that array, and saveState writes the
 * array back to the store. Item selections reach onItemSelected, keys reach handleGameAction, and
 * soft commands reach commandAction; setMenu switches menus and keeps the track list and the soft
 * commands in step.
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
 * Serves as the GameCallback for every item it creates, and as the Runnable that shows alerts from
 * a separate thread.
 */
public class GameScreen implements GameCallback, Runnable {
   /**
    * In-memory copy of the saved record. Bytes 0 to 15 hold single-byte settings and progress, and
    * bytes 16 to 18 hold the player name. A value of -127 marks a byte that was never written, so
    * the readers fall back to a default for it.
    */
   private byte[] recordBytes;
   private GameApp app;
   private ScoreTable scores;
   public Menu currentMenu;
   private Command nextCommand;
   private Command forwardCommand;
   private Menu mainMenu;
   private Menu gameMenu;
   private Menu optionsMenu;
   private Menu aboutMenu;
   private Menu helpMenu;
   private Menu resetRecordsMenu;
   private Menu fullResetMenu;
   private Menu resultMenu;
   private Menu inGameMenu;
   private GameTimerTask gameMenuLink;
   private GameTimerTask optionsLink;
   private GameTimerTask helpLink;
   private OptionItem difficultyItem;
   private Menu difficultySubMenu;
   private OptionItem trackItem;
   private Menu trackSubMenu;
   private OptionItem motifItem;
   private Menu motifSubMenu;
   private Menu recordMenu;
   private GameTimerTask recordLink;
   private OptionItem goNextItem;
   private OptionItem joystickItem;
   private OptionItem volumeItem;
   private OptionItem shadowItem;
   private OptionItem charDetailsItem;
   private OptionItem motifDetailsItem;
   private OptionItem controlItem;
   private OptionItem cameraItem;
   private GameTimerTask resetRecordsLink;
   private GameTimerTask fullResetLink;
   private OptionItem yesItem;
   private OptionItem noItem;
   private GameTimerTask aboutLink;
   private Menu goalMenu;
   private GameTimerTask goalLink;
   private Menu controlMenu;
   private GameTimerTask controlLink;
   private Menu bonusMenu;
   private GameTimerTask bonusLink;
   private Menu recordInfoMenu;
   private GameTimerTask recordInfoLink;
   private Menu optionsInfoMenu;
   private GameTimerTask optionsInfoLink;
   private Menu nameMenu;
   private OptionItem backItem;
   private OptionItem toGameMenuItem;
   private OptionItem proceedItem;
   private OptionItem toMainMenuItem;
   private OptionItem exitItem;
   private OptionItem restartTrackItem;
   private OptionItem trackOption;
   private OptionItem continueItem;
   private OptionItem nickItem;
   /**
    * Finishing time of the last race, set through setSeed; formatTime reads it as hundredths of a
    * second.
    */
   private long bestTime;
   /**
    * Scratch results of the last formatTime call, kept as fields.
    */
   private int seconds;
   private int hundredths;
   private String timeText;
   private byte[] playerName;
   /**
    * Highest unlocked track index for each of the three difficulties; -1 means no track of that
    * difficulty is open yet.
    */
   byte[] trackProgress;
   /**
    * Number of bikes unlocked beyond the first, from 0 to 3; reaching 3 switches the bike list
    * from three entries to four.
    */
   byte motifProgress;
   /**
    * Highest difficulty index the player may choose.
    */
   byte difficultyProgress;
   /**
    * Track last picked in the game menu for each difficulty, restored when the player switches
    * back to that difficulty.
    */
   int[] savedTrackValues;
   String[][] trackNames;
   String[] motifNames;
   String[] motifNamesFull;
   private RecordStore store;
   /**
    * Id of the record that holds recordBytes, or -1 while the store has none; in that case
    * saveState adds a record instead of replacing one.
    */
   private int recordId;
   /**
    * False when the store could not be opened; writeSetting and writeRecord then leave recordBytes
    * untouched.
    */
   private boolean storeOpen;
   private Image background;
   TextLine versionLabel;
   /**
    * Difficulty and track of the race last started or finished, used to label it and to restart
    * it.
    */
   private int savedDifficulty;
   private int savedTrackIndex;
   /**
    * Set by showResult when the finished track was the last one of its difficulty, so no
    * next-track entry is offered.
    */
   private boolean trackComplete;
   /**
    * One-shot flag that consumeReturnFlag reads and clears.
    */
   private boolean returnToGame;
   private boolean hasPointerEvents;
   /**
    * Monitor the menu loop waits on between frames while the physics reports paused.
    */
   private Object lock;
   /**
    * Bike whose high scores the record menu shows, kept between 0 and the bike item's unlocked
    * count.
    */
   public int recordIndex;
   private String[] difficultyNames;
   private long startMillis;
   /**
    * Settings loaded from recordBytes in stage 3. For the on/off settings, 0 means on, which
    * matches the order of onOffNames.
    */
   private byte volumeSetting;
   private byte shadowSetting;
   private byte charDetailsSetting;
   private byte motifDetailsSetting;
   private byte controlSetting;
   private byte cameraSetting;
   private byte trackValue;
   private byte savedDifficultyIndex;
   private byte motifIndex;
   private byte sensorSetting;
   private byte extraSetting;
   private String[] onOffNames;
   private String[] controlNames;
   private TextLine blankLine;
   /**
    * While true, paintScreen draws nothing; setMenu and startGame clear it.
    */
   public boolean suppressRedraw;
   private Alert alert;

   /**
    * Fills in defaults and the shared blank line only. The menus, the store and the loaded
    * settings are created later by initStage, and most other methods depend on them.
    */
   public GameScreen(GameApp app) {
      this.trackProgress = new byte[3];
      this.motifProgress = (byte)0;
      this.difficultyProgress = (byte)0;
      this.savedTrackValues = new int[]{0, 0, 0};
      this.motifNames = new String[3];
      this.store = null;
      this.recordId = -1;
      this.storeOpen = false;
      this.recordBytes = null;
      this.savedDifficulty = 0;
      this.savedTrackIndex = 0;
      this.trackComplete = false;
      this.returnToGame = false;
      this.hasPointerEvents = false;
      this.lock = null;
      this.recordIndex = 0;
      this.difficultyNames = new String[]{"Легко", "Средне", "Сложно!"};
      this.startMillis = 0L;
      this.volumeSetting = (byte)0;
      this.shadowSetting = (byte)0;
      this.charDetailsSetting = (byte)0;
      this.motifDetailsSetting = (byte)0;
      this.controlSetting = (byte)0;
      this.cameraSetting = (byte)0;
      this.trackValue = (byte)0;
      this.onOffNames = null;
      this.controlNames = null;
      this.blankLine = null;
      this.suppressRedraw = false;
      this.alert = null;
      this.app = app;
      this.blankLine = new TextLine("", app);
   }

   /**
    * Performs one startup step per call. Stages 1 to 7 must run in ascending order, and any other
    * stage number does nothing.
    */
   public void initStage(int stage) {
      switch (stage) {
         case 1:
            this.lock = new Object();
            // The result decides, here and in later stages, whether the joystick option and its
            // saved byte exist at all.
            this.hasPointerEvents = ((Canvas)this.app.screen).hasPointerEvents();
            this.playerName = new byte[]{65, 65, 65};
            this.onOffNames = new String[]{"Врублено", "Вырублено"};
            this.controlNames = new String[]{"Вариант 1", "Вариант 2", "Вариант 3"};
            this.scores = new ScoreTable();
            this.bestTime = -1L;
            this.seconds = -1;
            this.hundredths = -1;
            this.timeText = null;
            this.storeOpen = false;

            try {
               // The buffer is created before the store is opened, so it exists with every byte
               // unset even when opening fails.
               this.recordBytes = new byte[19];

               for(int index = 0; index < 19; ++index) {
                  this.recordBytes[index] = -127;
               }

               // Opens the store through MultiME and creates it if it is absent. On failure,
               // storeOpen stays false.
               this.store = MultiME.openRecordStore("GDTRStates", true, "fb");
               this.storeOpen = true;
            } catch (RecordStoreException e) {
               this.storeOpen = false;
            }
            break;
         case 2:
            this.recordId = -1;

            RecordEnumeration enumeration;
            byte[] record;
            // A store that stage 1 could not open leaves every setting on its default.
            if (!this.storeOpen) {
               return;
            }

            try {
               enumeration = this.store.enumerateRecords(null, null, false);
            } catch (RecordStoreNotOpenException e) {
               return;
            }

            // Only the first record is used. nextRecord reads it, then reset and nextRecordId
            // fetch the id of that same record for later setRecord calls.
            if (enumeration.numRecords() > 0) {
               try {
                  record = enumeration.nextRecord();
                  enumeration.reset();
                  this.recordId = enumeration.nextRecordId();
               } catch (RecordStoreException e) {
                  enumeration.destroy();
                  return;
               }

               // A record longer than 19 bytes is ignored entirely. A shorter one fills only the
               // leading bytes, and the rest keep -127, so those settings fall back to their
               // defaults.
               if (record.length <= 19) {
                  System.arraycopy(record, 0, this.recordBytes, 0, record.length);
               }
            }

            enumeration.destroy();

            // readRecordField turns an unset first name byte into -1. This test therefore keeps
            // the default name when no name was saved, and also when the saved first byte is -1.
            if ((record = this.readRecordField(16, (byte)-1)) != null && record[0] != -1) {
               for(int index = 0; index < 3; ++index) {
                  this.playerName[index] = record[index];
               }
            }

            // a special player name unlocks every bike and track
            if (this.playerName[0] == 82 && this.playerName[1] == 75 && this.playerName[2] == 69) {
               // Opens everything: the top difficulty, all bikes, and the last track index of each
               // difficulty's list.
               this.motifProgress = (byte)3;
               this.difficultyProgress = (byte)2;
               this.trackProgress[0] = (byte)(this.app.settings.trackNames[0].length - 1);
               this.trackProgress[1] = (byte)(this.app.settings.trackNames[1].length - 1);
               this.trackProgress[2] = (byte)(this.app.settings.trackNames[2].length - 1);
            } else {
               // Defaults for any other name: the first track is open on difficulties 0 and 1,
               // difficulty 2 has no open track, and only the first bike is available.
               this.motifProgress = (byte)0;
               this.difficultyProgress = (byte)1;
               this.trackProgress[0] = (byte)0;
               this.trackProgress[1] = (byte)0;
               this.trackProgress[2] = (byte)-1;
            }
            break;
         case 3:
            // Each readSetting keeps the field's current value when its byte is unset, so a new
            // record ends up with the constructor's defaults of 0.
            this.volumeSetting = this.readSetting(0, this.volumeSetting);
            this.shadowSetting = this.readSetting(1, this.shadowSetting);
            this.charDetailsSetting = this.readSetting(2, this.charDetailsSetting);
            this.motifDetailsSetting = this.readSetting(3, this.motifDetailsSetting);
            this.controlSetting = this.readSetting(14, this.controlSetting);
            this.cameraSetting = this.readSetting(4, this.cameraSetting);
            this.trackValue = this.readSetting(11, this.trackValue);
            this.savedDifficultyIndex = this.readSetting(10, this.savedDifficultyIndex);
            this.motifIndex = this.readSetting(12, this.motifIndex);
            this.extraSetting = this.readSetting(15, this.extraSetting);
            this.savedDifficulty = this.savedDifficultyIndex;
            this.savedTrackIndex = this.trackValue;
            // The sensor byte is read only on touch screens, where the joystick option exists.
            if (this.hasPointerEvents) {
               this.sensorSetting = this.readSetting(13, this.sensorSetting);
            }

            // Progress bytes are read back only for other names. For the special name, stage 2's
            // full unlock stays in place whatever was saved.
            if (this.playerName[0] != 82 || this.playerName[1] != 75 || this.playerName[2] != 69) {
               this.motifProgress = this.readSetting(5, this.motifProgress);
               this.difficultyProgress = this.readSetting(6, this.difficultyProgress);

               for(int index = 0; index < 3; ++index) {
                  this.trackProgress[index] = this.readSetting(7 + index, this.trackProgress[index]);
               }
            }

            // A stored difficulty outside 0 to 2 makes this array access throw. The catch then
            // resets both the difficulty and the track selection to 0.
            try {
               this.savedTrackValues[this.savedDifficultyIndex] = this.trackValue;
            } catch (ArrayIndexOutOfBoundsException e) {
               this.savedDifficultyIndex = 0;
               this.trackValue = 0;
               this.savedTrackValues[this.savedDifficultyIndex] = this.trackValue;
            }

            // Pushes the loaded settings into the renderer flags, the physics and the screen. Each
            // on/off byte counts 0 as on.
            Context.volumetricEnabled = this.volumeSetting == 0;
            Context.shadowsEnabled = this.shadowSetting == 0;
            this.app.physics.setActiveCamera(this.cameraSetting == 0);
            this.app.screen.setControlScheme(this.controlSetting);
            this.app.screen.setJoystickEnabled(this.sensorSetting == 0);
            String[] baseMotifNames = new String[]{"100 л.с", "175 л.с", "220 л.с"};
            this.motifNamesFull = new String[]{"100 л.с", "175 л.с", "220 л.с", "325 л.с"};
            this.trackNames = this.app.settings.trackNames;
            // The bike list has three entries until motifProgress reaches 3; only then does the
            // fourth entry appear.
            if (this.motifProgress < 3) {
               this.motifNames = baseMotifNames;
            } else {
               this.motifNames = this.motifNamesFull;
            }

            // The record menu first opens on the bike saved as selected.
            this.recordIndex = this.motifIndex;
            break;
         case 4:
            // Builds the menu tree. Each Menu gets its parent, which the back entry and the >>
            // command use to go up; the main menu has no parent.
            this.mainMenu = new Menu("Главное меню", this.app, (Menu)null, (byte[])null);
            this.gameMenu = new Menu("Меню игры", this.app, this.mainMenu, (byte[])null);
            this.optionsMenu = new Menu("Опции", this.app, this.mainMenu, (byte[])null);
            this.aboutMenu = new Menu("О моде", this.app, this.mainMenu, (byte[])null);
            this.helpMenu = new Menu("Помощь", this.app, this.mainMenu, (byte[])null);
            // These plain entries carry no option list and act only through onItemSelected, which
            // tells them apart by identity.
            this.backItem = new OptionItem(">>", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.toMainMenuItem = new OptionItem("Главное меню", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.proceedItem = new OptionItem("Дальше", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.toGameMenuItem = new OptionItem("Меню Игры", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            // The credit line becomes a blank line when its width, added to the about menu's text
            // offset, would reach the canvas width.
            int offset = this.aboutMenu.textOffset;
            // Proportional face, bold style, small size.
            Font font = Font.getFont(32, 1, 8);
            if (offset + font.stringWidth("Мод by ModAuthor") >= this.getCanvasWidth()) {
               this.versionLabel = new TextLine(" ", this.app);
            } else {
               this.versionLabel = new TextLine("Мод by ModAuthor", this.app);
            }

            this.versionLabel.setFont(Font.getFont(32, 1, 8));
            this.recordMenu = new Menu("Рекордык", this.app, this.gameMenu, (byte[])null);
            this.resultMenu = new Menu("Пройдено!", this.app, this.gameMenu, (byte[])null);
            break;
         case 5:
            this.inGameMenu = new Menu("В игрухе", this.app, this.gameMenu, (byte[])null);
            // The name menu edits the playerName bytes. setMenu reads them back with getInputBytes
            // whenever the result menu is shown.
            this.nameMenu = new Menu("Твоё имя", this.app, this.resultMenu, this.playerName);
            this.resetRecordsMenu = new Menu("Сброс рекордыков", this.app, this.optionsMenu, (byte[])null);
            this.fullResetMenu = new Menu("Полный сброс", this.app, this.resetRecordsMenu, (byte[])null);
            // Each GameTimerTask pairs a label with the menu it opens when selected.
            this.gameMenuLink = new GameTimerTask("Меню Игры", this.gameMenu, this);
            this.optionsLink = new GameTimerTask("Опции", this.optionsMenu, this);
            this.helpLink = new GameTimerTask("Помощь", this.helpMenu, this);
            this.aboutLink = new GameTimerTask("О моде", this.aboutMenu, this);
            this.exitItem = new OptionItem("Выход из игры", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.mainMenu.addItem(this.gameMenuLink);
            this.mainMenu.addItem(this.optionsLink);
            this.mainMenu.addItem(this.helpLink);
            this.mainMenu.addItem(this.aboutLink);
            this.mainMenu.addItem(this.exitItem);
            // The difficulty, track and bike items start on the selections saved in the record.
            // The track item lists the tracks of the saved difficulty.
            this.difficultyItem = new OptionItem("Сложность", this.savedDifficultyIndex, this, this.difficultyNames, false, this.app, this.gameMenu, false);
            this.trackItem = new OptionItem("Трасса", this.savedTrackValues[this.savedDifficultyIndex], this, this.trackNames[this.savedDifficultyIndex], false, this.app, this.gameMenu, false);
            this.motifItem = new OptionItem("Мотик", this.motifIndex, this, this.motifNames, false, this.app, this.gameMenu, false);

            // An invalid difficulty index throws here as well; in that case only the first track
            // counts as unlocked.
            try {
               this.trackItem.setUnlocked(this.trackProgress[this.savedDifficultyIndex]);
            } catch (ArrayIndexOutOfBoundsException e) {
               this.trackItem.setUnlocked(0);
            }

            this.difficultyItem.setUnlocked(this.difficultyProgress);
            this.motifItem.setUnlocked(this.motifProgress);
            this.recordLink = new GameTimerTask("Рекордык", this.recordMenu, this);
            this.recordMenu.addItem(this.backItem);
            this.goNextItem = new OptionItem("Поехали>>", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.gameMenu.addItem(this.goNextItem);
            this.gameMenu.addItem(this.difficultyItem);
            this.gameMenu.addItem(this.trackItem);
            this.gameMenu.addItem(this.motifItem);
            this.gameMenu.addItem(this.recordLink);
            this.gameMenu.addItem(this.toMainMenuItem);
            // The joystick option exists only on touch screens. saveState and resetProgress check
            // the same flag before touching it.
            if (this.hasPointerEvents) {
               this.joystickItem = new OptionItem("Джойстик для сенсора", this.sensorSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            }

            this.volumeItem = new OptionItem("Объемность", this.volumeSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            this.shadowItem = new OptionItem("Тень", this.shadowSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            this.charDetailsItem = new OptionItem("Детали Чела", this.charDetailsSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            this.motifDetailsItem = new OptionItem("Детали мотика", this.motifDetailsSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            this.controlItem = new OptionItem("Управление", this.controlSetting, this, this.controlNames, false, this.app, this.optionsMenu, false);
            this.cameraItem = new OptionItem("Активная камера", this.cameraSetting, this, this.onOffNames, true, this.app, this.optionsMenu, false);
            this.resetRecordsLink = new GameTimerTask("Сброс рекордыков", this.resetRecordsMenu, this);
            break;
         case 6:
            // Entries are added in display order. joystickItem exists only when stage 5 created it
            // for a touch screen.
            if (this.hasPointerEvents) {
               this.optionsMenu.addItem(this.joystickItem);
            }

            this.optionsMenu.addItem(this.volumeItem);
            this.optionsMenu.addItem(this.shadowItem);
            this.optionsMenu.addItem(this.charDetailsItem);
            this.optionsMenu.addItem(this.motifDetailsItem);
            this.optionsMenu.addItem(this.controlItem);
            this.optionsMenu.addItem(this.cameraItem);
            this.optionsMenu.addItem(this.resetRecordsLink);
            this.optionsMenu.addItem(this.backItem);
            // The same yes and no entries serve both confirmation menus. onItemSelected tells the
            // two apart by which menu is current.
            this.noItem = new OptionItem("Нет", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.yesItem = new OptionItem("Да", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.fullResetLink = new GameTimerTask("Полный сброс", this.fullResetMenu, this);
            this.addTextLines(this.resetRecordsMenu, "Сброс рекордыков нельзя отменить. Будет удаленно лучшее время на каждой трассе.");
            this.addTextLines(this.resetRecordsMenu, "Ты хочешь сбросить рекордык?");
            this.resetRecordsMenu.addItem(this.noItem);
            this.resetRecordsMenu.addItem(this.yesItem);
            this.resetRecordsMenu.addItem(this.fullResetLink);
            this.addTextLines(this.fullResetMenu, "Полный сброс нельзя отменить. Это приведёт к удалению твоих всех результатов. Полный сброс закроет приложение.");
            this.addTextLines(this.fullResetMenu, "Ты хочешь сделать полный сброс?");
            this.fullResetMenu.addItem(this.noItem);
            this.fullResetMenu.addItem(this.yesItem);
            this.goalMenu = new Menu("Цель", this.app, this.helpMenu, (byte[])null);
            this.goalLink = new GameTimerTask("Цель", this.goalMenu, this);
            this.addTextLines(this.goalMenu, "Вообщем знаешь как в неё играть =)");
            this.goalMenu.addItem(this.backItem);
            this.helpMenu.addItem(this.goalLink);
            this.controlMenu = new Menu("Управление", this.app, this.helpMenu, (byte[])null);
            this.controlLink = new GameTimerTask("Управление", this.controlMenu, this);
            // The variants are listed in controlNames order, so the variant's position matches the
            // control setting value.
            this.addTextLines(this.controlMenu, "- " + this.controlNames[0] + " -");
            this.addTextLines(this.controlMenu, "Ты знаешь как играть!");
            this.controlMenu.addItem(this.blankLine);
            this.addTextLines(this.controlMenu, "- " + this.controlNames[1] + " -");
            this.addTextLines(this.controlMenu, "1 ускорение, 4 тормоза, 6 наклон вперед и 5 наклон назад.");
            this.controlMenu.addItem(this.blankLine);
            this.addTextLines(this.controlMenu, "- " + this.controlNames[2] + " -");
            this.addTextLines(this.controlMenu, "3 ускорение, 6 тормоза, 5 наклон вперед и 4 наклон назад.");
            this.controlMenu.addItem(this.backItem);
            this.helpMenu.addItem(this.controlLink);
            this.bonusMenu = new Menu("Бонусы!", this.app, this.helpMenu, (byte[])null);
            this.bonusLink = new GameTimerTask("Бонусы!", this.bonusMenu, this);
            this.addTextLines(this.bonusMenu, "Будешь проходить уровни откроются ещё новее. И ещё ты получишь доступ к новым мотикам с разными характеристиками.");
            this.bonusMenu.addItem(this.backItem);
            this.helpMenu.addItem(this.bonusLink);
            this.recordInfoMenu = new Menu("Рекордык", this.app, this.helpMenu, (byte[])null);
            this.recordInfoLink = new GameTimerTask("Рекордык", this.recordInfoMenu, this);
            this.addTextLines(this.recordInfoMenu, "Рекордык, зачем он вообще нужен?!");
            this.recordInfoMenu.addItem(this.backItem);
            this.helpMenu.addItem(this.recordInfoLink);
            break;
         case 7:
            this.optionsInfoMenu = new Menu("Опции", this.app, this.helpMenu, (byte[])null);
            this.optionsInfoLink = new GameTimerTask("Опции", this.optionsInfoMenu, this);
            if (this.hasPointerEvents) {
               this.addTextLines(this.optionsInfoMenu, "Джойстик для сенсора: Врублено/Вырублено");
               this.addTextLines(this.optionsInfoMenu, "Стандартно: <Врублено>. Если ты хочешь использовать джойстик для управления мотиком, то включите эту опцию (рекомендуется для сенсорных телефонов).");
               this.optionsInfoMenu.addItem(this.blankLine);
            }

            this.addTextLines(this.optionsInfoMenu, "Объемность: Врублено/Вырублено");
            this.addTextLines(this.optionsInfoMenu, "Стандартно: <Врублено>. Включает или выключает объемное представление трека.");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Тени: Врублено/Вырублено");
            this.addTextLines(this.optionsInfoMenu, "Стандартно: <Врублено>. Включает или выключает тень.");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Детали Чела: Врублено / Вырублено");
            this.addTextLines(this.optionsInfoMenu, "Стандартно: <Врублено. <Вырублено> использовать текстуры для чела. <Вырублено> использовать линейную прорисовку.");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Детали мотика: Врублено / Вырублено");
            this.addTextLines(this.optionsInfoMenu, "Стандартно : <Врублено>. <Вырублено> использовать текстуры для мотика. <Вырублено> использовать линейную прорисовку.");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Управление: Вариант 1,2,3");
            this.addTextLines(this.optionsInfoMenu, "Стандартно: <1>. Настройка управления, полное описание режимов смотри в \"Помощь\" - \"Управление\".");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Активная камера: Врублено/Вырублено");
            this.addTextLines(this.optionsInfoMenu, "Стандартно: <Врублено>. Включает или выключает подвижность камеры.");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.addTextLines(this.optionsInfoMenu, "Сброс рекордыков");
            this.addTextLines(this.optionsInfoMenu, "Здесь можно сбросить твой рекордык. Также можно сделать полный сброс, который вернет все исходные данные (очистка рекордыков, открытых трасс и мотиков).");
            this.optionsInfoMenu.addItem(this.blankLine);
            this.optionsInfoMenu.addItem(this.backItem);
            this.helpMenu.addItem(this.optionsInfoLink);
            this.helpMenu.addItem(this.backItem);
            this.addTextLines(this.aboutMenu, "Gravity Defied Mod by ModAuthor 2012-2013");
            this.addTextLines(this.aboutMenu, "Мод Gravity Путешествие");
            this.aboutMenu.addItem(this.versionLabel);
            this.aboutMenu.addItem(this.backItem);
            // Starting labels only. startGame and showResult relabel these entries with the real
            // track names before they are shown.
            this.trackOption = new OptionItem("Трасса:" + this.app.settings.getTrackName(0, 1), 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.restartTrackItem = new OptionItem("Заново:" + this.app.settings.getTrackName(0, 0), 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.inGameMenu.addItem(this.proceedItem);
            this.inGameMenu.addItem(this.restartTrackItem);
            this.inGameMenu.addItem(this.optionsLink);
            this.inGameMenu.addItem(this.helpLink);
            this.inGameMenu.addItem(this.toGameMenuItem);
            // Shown on the result screen after a top-three finish: one continues to the results,
            // the other opens name entry.
            this.continueItem = new OptionItem("Далее", 0, this, (String[])null, false, this.app, this.mainMenu, true);
            this.nickItem = new OptionItem("Ник - " + new String(this.playerName), 0, this, (String[])null, false, this.app, this.mainMenu, true);
            // Command type 4 is SCREEN and type 2 is BACK. The first command acts as select, and
            // the >> command goes up a menu or resumes the race.
            this.nextCommand = new Command("Далее", 4, 1);
            this.forwardCommand = new Command(">>", 2, 1);
            // Opening the main menu here also resets the physics, through setMenu.
            this.setMenu(this.mainMenu, false);

            try {
               // A missing background image is replaced by a 1x1 image, so paintBackground always
               // has something to tile.
               this.background = MultiME.createImage("/raster.png", "fb");
            } catch (IOException e) {
               this.background = Image.createImage(1, 1);
            }
      }

   }

   /**
    * Wraps the text into TextLine rows with TextLine.wrapText and appends them to the menu in
    * order.
    */
   private void addTextLines(Menu menu, String text) {
      TextLine[] lines = TextLine.wrapText(text, this.app);

      for(int index = 0; index < lines.length; ++index) {
         menu.addItem(lines[index]);
      }

   }

   /**
    * Returns the selected difficulty index, the same value getDifficultyIndex returns.
    */
   public int getDifficultyValue() {
      return this.difficultyItem.getValue();
   }

   public int getTrackValue() {
      return this.trackItem.getValue();
   }

   /**
    * Read-and-clear: returns true once after a menu action asked to return to the race, then false
    * until the flag is set again.
    */
   public boolean consumeReturnFlag() {
      if (this.returnToGame) {
         this.returnToGame = false;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Stores the finished race's time, fills the result menu with the time and the current bike's
    * top list, applies the track, bike and difficulty unlocks, and shows the result menu. It
    * relies on startGame mode 2 having set timeText and loaded the score table for the current
    * difficulty and track.
    */
   private void showResult() {
      this.scores.addRecord(this.motifItem.getValue(), this.playerName, this.bestTime);
      this.scores.save();
      this.trackComplete = false;
      this.resultMenu.clear();
      this.resultMenu.addItem(new TextLine("Время:" + this.timeText, this.app));
      // The collection is requested between building steps because several menu lines are created
      // at once.
      System.gc();
      String[] records = this.scores.getRecords(this.motifItem.getValue());

      for(int index = 0; index < records.length; ++index) {
         if (records[index] != null) {
            // Each stored entry is prefixed with its rank, counting from 1; empty slots are
            // skipped.
            this.resultMenu.addItem(new TextLine("" + (index + 1) + "" + records[index], this.app));
         }
      }

      this.scores.unload();
      int unlockedBike = -1;
      // Progress rises only when the finished track was unlocked. The unlocked count becomes the
      // larger of the next index and the stored progress. Example: with progress 2, finishing
      // track 2 sets both to 3, while finishing track 0 leaves both at 2.
      if (this.trackItem.getUnlocked() >= this.trackItem.getValue()) {
         this.trackItem.setUnlocked(this.trackItem.getValue() + 1 < this.trackProgress[this.difficultyItem.getValue()] ? this.trackProgress[this.difficultyItem.getValue()] : this.trackItem.getValue() + 1);
         this.trackProgress[this.difficultyItem.getValue()] = (byte)this.trackItem.getUnlocked() < this.trackProgress[this.difficultyItem.getValue()] ? this.trackProgress[this.difficultyItem.getValue()] : (byte)this.trackItem.getUnlocked();
      }

      // Finishing the last track of a difficulty unlocks that difficulty's bike, if it is not
      // already open, and opens the next difficulty.
      if (this.trackItem.getValue() == this.trackItem.getLastIndex()) {
         this.trackComplete = true;
         switch(this.difficultyItem.getValue()) {
            case 0:
               if (this.motifProgress < 1) {
                  unlockedBike = 1;
                  this.motifProgress = (byte)1;
                  this.motifItem.setUnlocked(this.motifProgress);
               }
               break;
            case 1:
               if (this.motifProgress < 2) {
                  unlockedBike = 2;
                  this.motifProgress = (byte)2;
                  this.motifItem.setUnlocked(this.motifProgress);
               }
               break;
            // The fourth bike needs the longer name list, so the item's options and motifNames
            // switch to motifNamesFull before the unlock count rises.
            case 2:
               if (this.motifProgress < 3) {
                  unlockedBike = 3;
                  this.motifProgress = (byte)3;
                  this.motifItem.setOptions(this.motifNamesFull);
                  this.motifNames = this.motifNamesFull;
                  this.motifItem.setUnlocked(this.motifProgress);
               }
         }

         // The newly opened difficulty gets its first track if it had none (-1).
         this.difficultyItem.setUnlocked(this.difficultyItem.getUnlocked() + 1);
         if (this.trackProgress[this.difficultyItem.getUnlocked()] == -1) {
            this.trackProgress[this.difficultyItem.getUnlocked()] = (byte)0;
         }
      }

      // countRecordStores counts the store names that start with this difficulty's digit, and that
      // count is shown as the number of completed tracks.
      int completedCount = this.countRecordStores(this.difficultyItem.getValue());
      this.addTextLines(this.resultMenu, completedCount + " из " + this.trackNames[this.difficultyItem.getValue()].length + " треков в " + this.difficultyNames[this.difficultyItem.getValue()] + "завершены");
      System.gc();
      // While more tracks remain, the restart entry names the finished track and the next entry
      // names the following track.
      if (!this.trackComplete) {
         this.restartTrackItem.setLabel("Заново:" + this.app.settings.getTrackName(this.difficultyItem.getValue(), this.trackItem.getValue()));
         this.trackOption.setLabel("Следующий:" + this.app.settings.getTrackName(this.savedDifficulty, this.savedTrackIndex + 1));
      } else {
         // After the last track, the selection moves to the first track of the next difficulty,
         // unless this is already the last difficulty.
         if (this.difficultyItem.getValue() < this.difficultyItem.getLastIndex()) {
            this.difficultyItem.setValue(this.difficultyItem.getValue() + 1);
            this.trackItem.setValue(0);
            this.trackItem.setUnlocked(this.trackProgress[this.difficultyItem.getValue()]);
         }

         // unlockedBike stays -1 unless one of the cases above opened a bike. In that case the
         // bike is announced both in the menu and in an alert.
         if (unlockedBike != -1) {
            this.addTextLines(this.resultMenu, "Ты открыл новый мотик:" + this.motifNames[unlockedBike]);
            if (unlockedBike == 3) {
               this.resultMenu.addItem(new TextLine("Кайфуй", this.app));
            }

            this.showAlert("Мотик открыт", "Ты открыл новый мотик:" + this.motifNames[unlockedBike], (Image)null);
         } else {
            boolean allComplete = true;

            // Compares each difficulty's progress with the last index of its track list.
            for(int index = 0; index < 3; ++index) {
               if (this.trackProgress[index] != this.app.settings.trackNames[index].length - 1) {
                  allComplete = false;
               }
            }

            if (!allComplete) {
               this.addTextLines(this.resultMenu, "Ты прошёл все трассы на этом уровне.");
            }
         }
      }

      // The next-track entry is offered only while the finished difficulty has tracks left.
      if (!this.trackComplete) {
         this.resultMenu.addItem(this.trackOption);
      }

      this.restartTrackItem.setLabel("Заново:" + this.app.settings.getTrackName(this.savedDifficulty, this.savedTrackIndex));
      this.resultMenu.addItem(this.restartTrackItem);
      this.resultMenu.addItem(this.toGameMenuItem);
      this.setMenu(this.resultMenu, false);
   }

   /**
    * Asks the game canvas to repaint.
    */
   public void repaint2() {
      ((Canvas)this.app.screen).repaint();
   }

   public int getCanvasHeight() {
      return ((Canvas)this.app.screen).getHeight();
   }

   public int getCanvasWidth() {
      return ((Canvas)this.app.screen).getWidth();
   }

   /**
    * Enters the menu system and blocks until the menus are left. Mode 0 opens the main menu and
    * resets the physics, mode 1 opens the in-game menu, mode 2 handles a finished race, and any
    * other mode opens the main menu. The method then runs a frame loop of about 50 ms per frame.
    * The loop ends when GameApp leaves menu mode, stops running, or no menu remains.
    */
   public void startGame(int mode) {
      this.suppressRedraw = false;
      switch(mode) {
         case 0:
            this.setMenu(this.mainMenu, false);
            this.app.physics.reset(true);
            this.returnToGame = true;
            break;
         case 1:
            // Remembers the race that was interrupted, so the restart entry and the game-menu
            // entry return to it.
            this.savedDifficulty = this.difficultyItem.getValue();
            this.savedTrackIndex = this.trackItem.getValue();
            this.restartTrackItem.setLabel("Заново:" + this.app.settings.getTrackName(this.savedDifficulty, this.savedTrackIndex));
            this.returnToGame = false;
            this.setMenu(this.inGameMenu, false);
            break;
         case 2:
            this.startMillis = System.currentTimeMillis();
            this.resultMenu.clear();
            this.savedDifficulty = this.difficultyItem.getValue();
            this.savedTrackIndex = this.trackItem.getValue();
            // Loads the table for the current track, so getPlace can rank bestTime among the
            // current bike's times.
            this.scores.load(this.difficultyItem.getValue(), this.trackItem.getValue());
            int place = this.scores.getPlace(this.motifItem.getValue(), this.bestTime);
            this.timeText = this.formatTime(this.bestTime);
            // Places 0 to 2 are a top-three finish. The player first sees the medal line and may
            // edit the name, and continueItem later calls showResult. Any other place goes
            // straight to showResult.
            if (place >= 0 && place <= 2) {
               TextLine placeLine = new TextLine("", this.app);
               // The line height is sprite 5's height plus one, so the medal icons 5, 6 and 7 fit
               // the row.
               placeLine.setHeight(Sprites.heights[5] + 1);
               switch(place) {
                  case 0:
                     placeLine.setText("Первое место!");
                     placeLine.setIcon(true, 5);
                     break;
                  case 1:
                     placeLine.setText("Второе место!");
                     placeLine.setIcon(true, 6);
                     break;
                  case 2:
                     placeLine.setText("Третье место!");
                     placeLine.setIcon(true, 7);
                     break;
               }

               this.resultMenu.addItem(placeLine);
               TextLine timeLine = new TextLine("" + this.timeText, this.app);
               timeLine.setHeight(Sprites.heights[5] + 1);
               this.resultMenu.addItem(timeLine);
               this.resultMenu.addItem(this.continueItem);
               this.resultMenu.addItem(this.nickItem);
               this.setMenu(this.resultMenu, false);
               this.suppressRedraw = false;
               System.gc();
               break;
            }

            this.showResult();
            break;
         default:
            this.setMenu(this.mainMenu, false);
      }

      long menuStart = System.currentTimeMillis();
      this.app.screen.returnToGame = false;
      long lastFrame = 0L;
      int frameDelay = 50;
      // One physics step and the switch to menu mode happen before the loop starts.
      this.app.physics.step();
      this.app.gameToMenu();

      while(GameApp.inMenu && GameApp.running && this.currentMenu != null) {
         // While the app is paused, the loop only polls every 100 ms and neither steps nor
         // repaints.
         while(GameApp.paused) {
            try {
               Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
         }

         // When the physics reports paused, the scene behind the menu is still stepped and redrawn
         // every frame. Any state other than 0 or 4 restarts the race first, and a
         // NullPointerException from that restart is ignored.
         if (this.app.physics.isPaused()) {
            int state;
            if ((state = this.app.physics.getState()) != 0 && state != 4) {
               try {
                  this.app.restart(true);
               } catch (NullPointerException e) {
               }
            }

            this.app.physics.step();
            this.repaint2();
            long now = System.currentTimeMillis();
            // Frame pacing: if less than frameDelay has passed since lastFrame, the loop waits for
            // the remainder, but at least 1 ms. Example: lastFrame 1000 and now 1030 give a 20 ms
            // wait.
            if (now - lastFrame < (long)frameDelay) {
               try {
                  synchronized(this.lock) {
                     this.lock.wait((long)frameDelay - (now - lastFrame) < 1L ? 1L : (long)frameDelay - (now - lastFrame));
                  }
               } catch (InterruptedException e) {
               }

               lastFrame = System.currentTimeMillis();
            } else {
               lastFrame = now;
            }
         } else {
            // Otherwise nothing is stepped. The loop only waits out the frame on a private monitor
            // and repaints while still in menu mode.
            frameDelay = 50;
            long now = System.currentTimeMillis();
            if (now - lastFrame < (long)frameDelay) {
               try {
                  Object waitLock = new Object();
                  synchronized(waitLock) {
                     waitLock.wait((long)frameDelay - (now - lastFrame) < 1L ? 1L : (long)frameDelay - (now - lastFrame));
                  }
               } catch (InterruptedException e) {
               }

               lastFrame = System.currentTimeMillis();
            } else {
               lastFrame = now;
            }

            if (GameApp.inMenu) {
               this.repaint2();
            }
         }
      }

      // Adds the time spent in the menus to app.startTime, moving that start mark forward by the
      // menu duration.
      this.app.startTime += System.currentTimeMillis() - menuStart;
      this.app.screen.returnToGame = true;
      // A cleared menu, from shutdown or from the exit entry, stops the whole app.
      if (this.currentMenu == null) {
         GameApp.running = false;
      }

   }

   /**
    * Draws the screen's own background, then the tiled image, then the current menu. Nothing is
    * drawn when there is no menu or while suppressRedraw is set. The method shares its monitor
    * with shutdown, so currentMenu cannot be cleared in the middle of a paint.
    */
   protected synchronized void paintScreen(Graphics g) {
      if (this.currentMenu != null) {
         if (!this.suppressRedraw) {
            this.app.screen.paintBackground(g);
            this.paintBackground(g);
            this.currentMenu.paint(g);
         }
      }
   }

   /**
    * Tiles the background image from the top-left corner across the whole canvas; anchor 20 is TOP
    * combined with LEFT.
    */
   private void paintBackground(Graphics g) {
      for(int y = 0; y < this.getCanvasHeight(); y += this.background.getHeight()) {
         for(int x = 0; x < this.getCanvasWidth(); x += this.background.getWidth()) {
            g.drawImage(this.background, x, y, 20);
         }
      }

   }

   /**
    * Forwards every key except those mapped to the FIRE game action.
    */
   protected void handleKey(int keyCode) {
      if (((Canvas)this.app.screen).getGameAction(keyCode) != 8) {
         this.handleGameAction(keyCode);
      }
   }

   /**
    * Maps game actions onto the menu. UP and DOWN move the selection, LEFT and RIGHT pass actions
    * 3 and 2, and FIRE passes action 1.
    */
   protected void handleGameAction(int keyCode) {
      if (this.currentMenu != null) {
         switch(((Canvas)this.app.screen).getGameAction(keyCode)) {
            case 1:
               this.currentMenu.moveUp();
               break;
            case 2:
               this.currentMenu.handleAction(3);
               // On the record menu, LEFT and RIGHT also step through the bikes, clamped between 0
               // and the unlocked count, and rebuild the list.
               if (this.currentMenu == this.recordMenu) {
                  --this.recordIndex;
                  if (this.recordIndex < 0) {
                     this.recordIndex = 0;
                  }

                  this.showRecordList(this.recordIndex);
               }
               break;
            case 5:
               this.currentMenu.handleAction(2);
               if (this.currentMenu == this.recordMenu) {
                  ++this.recordIndex;
                  if (this.recordIndex > this.motifItem.getUnlocked()) {
                     this.recordIndex = this.motifItem.getUnlocked();
                  }

                  this.showRecordList(this.recordIndex);
                  return;
               }
               break;
            case 6:
               this.currentMenu.moveDown();
               break;
            case 8:
               this.currentMenu.handleAction(1);
         }
      }

   }

   public void commandAction(Command command, Displayable displayable) {
      // The select command behaves like FIRE on the current menu.
      if (command == this.nextCommand) {
         if (this.currentMenu != null) {
            this.currentMenu.handleAction(1);
         }
      } else if (command == this.forwardCommand && this.currentMenu != null) {
         // From the in-game menu, the >> command resumes the race instead of going up.
         if (this.currentMenu == this.inGameMenu) {
            this.app.menuToGame();
         } else {
            this.setMenu(this.currentMenu.getParent(), true);
         }
      }

   }

   public Menu getCurrentMenu() {
      return this.currentMenu;
   }

   public void setMenu(Menu menu, boolean keepSelection) {
      ((Displayable)this.app.screen).removeCommand(this.forwardCommand);
      // The >> command appears on every menu except the main and result menus. Removing it first
      // keeps it off those two.
      if (menu != this.mainMenu && menu != this.resultMenu && menu != null) {
         ((Displayable)this.app.screen).addCommand(this.forwardCommand);
      }

      // The record menu always opens on the selected bike.
      if (menu == this.recordMenu) {
         this.recordIndex = this.motifItem.getValue();
         this.showRecordList(this.recordIndex);
      } else if (menu == this.resultMenu) {
         // Coming back from name entry, the edited bytes become the player name and the nick entry
         // is relabelled.
         this.playerName = this.nameMenu.getInputBytes();
         this.nickItem.setLabel("Ник - " + new String(this.playerName));
      } else if (menu == this.gameMenu) {
         this.trackItem.setOptions(this.app.settings.trackNames[this.difficultyItem.getValue()]);
         if (this.currentMenu == this.trackSubMenu) {
            this.savedTrackValues[this.difficultyItem.getValue()] = this.trackItem.getValue();
         }

         this.trackItem.setUnlocked(this.trackProgress[this.difficultyItem.getValue()]);
         this.trackItem.setValue(this.savedTrackValues[this.difficultyItem.getValue()]);
      }

      // Returning to the main or game menu resets the physics.
      if (menu == this.mainMenu || menu == this.gameMenu) {
         this.app.physics.reset(true);
      }

      this.currentMenu = menu;
      // Back navigation passes keepSelection as true, so the menu it returns to keeps its
      // highlighted row.
      if (this.currentMenu != null && !keepSelection) {
         this.currentMenu.resetSelection();
      }

      this.suppressRedraw = false;
   }

   /**
    * Rebuilds the record menu for the current difficulty and track and the given bike. It adds a
    * title line, the bike name, and each stored entry, with medal icons on the first three. A
    * no-record line is added when the top slot is empty. motif must be a valid index into the bike
    * item's option list.
    */
   public void showRecordList(int motif) {
      this.recordMenu.clear();
      this.scores.load(this.difficultyItem.getValue(), this.trackItem.getValue());
      this.recordMenu.addItem(new TextLine(this.app.settings.getTrackName(this.difficultyItem.getValue(), this.trackItem.getValue()), this.app));
      this.recordMenu.addItem(new TextLine("Мотик:" + this.motifItem.getOptions()[motif], this.app));
      String[] records = this.scores.getRecords(motif);

      for(int index = 0; index < records.length; ++index) {
         if (records[index] != null) {
            TextLine line = new TextLine("" + (index + 1) + "" + records[index], this.app);
            line.setHeight(Sprites.heights[5] + 1);
            if (index == 0) {
               line.setIcon(true, 5);
            } else if (index == 1) {
               line.setIcon(true, 6);
            } else if (index == 2) {
               line.setIcon(true, 7);
            }

            this.recordMenu.addItem(line);
         }
      }

      this.scores.unload();
      // The table reports an empty top slot when no time has been stored for this bike.
      if (records[0] == null) {
         this.recordMenu.addItem(new TextLine("Нет рекордыка", this.app));
      }

      this.recordMenu.addItem(this.backItem);
      System.gc();
   }

   /**
    * Saves the state and closes the store if it is open, then clears currentMenu. That ends the
    * menu loop, and startGame then stops the app.
    */
   public synchronized void shutdown() {
      if (this.storeOpen) {
         this.saveState();

         try {
            this.store.closeRecordStore();
            this.storeOpen = false;
         } catch (RecordStoreException e) {
         }
      }

      this.currentMenu = null;
   }

   /**
    * Copies the current selections, unlock counts and name into recordBytes, then writes them as a
    * single 19-byte record. Record store exceptions are caught and ignored.
    */
   public void saveState() {
      try {
         this.writeRecord(16, this.playerName);
         if (this.hasPointerEvents) {
            this.writeSetting(13, (byte)this.joystickItem.getValue());
         }

         this.writeSetting(0, (byte)this.volumeItem.getValue());
         this.writeSetting(1, (byte)this.shadowItem.getValue());
         this.writeSetting(2, (byte)this.charDetailsItem.getValue());
         this.writeSetting(3, (byte)this.motifDetailsItem.getValue());
         this.writeSetting(14, (byte)this.controlItem.getValue());
         this.writeSetting(4, (byte)this.cameraItem.getValue());
         // Unlock counts come from the items, not from the progress fields.
         this.writeSetting(5, (byte)this.motifItem.getUnlocked());
         this.writeSetting(6, (byte)this.difficultyItem.getUnlocked());
         this.writeSetting(10, (byte)this.difficultyItem.getValue());
         this.writeSetting(11, (byte)this.trackItem.getValue());
         this.writeSetting(12, (byte)this.motifItem.getValue());

         for(int index = 0; index < 3; ++index) {
            this.writeSetting(7 + index, this.trackProgress[index]);
         }

         // The first save adds a record and keeps its id, so later saves overwrite that same
         // record.
         if (this.recordId == -1) {
            this.recordId = this.store.addRecord(this.recordBytes, 0, 19);
            return;
         }

         this.store.setRecord(this.recordId, this.recordBytes, 0, 19);
      } catch (RecordStoreNotOpenException e) {
      } catch (RecordStoreException e) {
      }

   }

   /**
    * Runs on the thread that showAlert starts, and makes the pending alert current on the app's
    * display through FakeDisplay.
    */
   public void run() {
      if (this.alert != null) {
         FakeDisplay.getDisplay(this.app).setCurrent(this.alert);
      }

   }

   /**
    * Builds an info alert that closes after 4000 ms and shows it from a new thread. The alert is
    * kept in a field so that run can reach it.
    */
   public void showAlert(String title, String text, Image image) {
      this.alert = new Alert(title, text, image, AlertType.INFO);
      this.alert.setTimeout(4000);
      (new Thread(this)).start();
   }

   /**
    * Receives the selections and value changes of the items this class built, and dispatches them
    * by identity. Items that no branch matches are ignored.
    */
   public void onItemSelected(ActionHandler item) {
      if (item == this.goNextItem) {
         // The race starts only when difficulty, track and bike are each within their unlocked
         // counts; otherwise an alert says they are locked.
         if (this.difficultyItem.getValue() <= this.difficultyItem.getUnlocked() && this.trackItem.getValue() <= this.trackItem.getUnlocked() && this.motifItem.getValue() <= this.motifItem.getUnlocked()) {
            this.app.physics.clearSteer();
            this.app.settings.selectTrack(this.difficultyItem.getValue(), this.trackItem.getValue());
            this.app.physics.setBike(this.motifItem.getValue());
            this.returnToGame = true;
            this.app.menuToGame();
         } else {
            this.showAlert("GDTR", "Пройди больше уровней, чтоб открыть эту трассу/мотик.", (Image)null);
         }
      } else if (item == this.joystickItem) {
         this.app.screen.setJoystickEnabled(this.joystickItem.getValue() == 0);
      } else if (item == this.volumeItem) {
         // Besides the render flag, the volume option also tells the physics to shift its points.
         this.app.physics.shiftPoints(this.volumeItem.getValue() == 0);
         Context.volumetricEnabled = this.volumeItem.getValue() == 0;
      } else if (item == this.shadowItem) {
         Context.shadowsEnabled = this.shadowItem.getValue() == 0;
      } else if (item == this.charDetailsItem) {
         // When wasSelected reports true, the value is advanced by one.
         if (this.charDetailsItem.wasSelected()) {
            this.charDetailsItem.setValue(this.charDetailsItem.getValue() + 1);
         }
      } else if (item == this.motifDetailsItem) {
         if (this.motifDetailsItem.wasSelected()) {
            this.motifDetailsItem.setValue(this.motifDetailsItem.getValue() + 1);
         }
      } else if (item == this.controlItem) {
         if (this.controlItem.wasSelected()) {
            this.controlItem.setValue(this.controlItem.getValue() + 1);
         }

         this.app.screen.setControlScheme(this.controlItem.getValue());
      } else if (item == this.cameraItem) {
         this.app.physics.setActiveCamera(this.cameraItem.getValue() == 0);
      } else if (item == this.yesItem) {
         // The same yes entry resets only the records on one confirmation menu, and everything on
         // the other.
         if (this.currentMenu == this.resetRecordsMenu) {
            this.scores.clearAll();
            this.showAlert("Очищенно", "Рекордык сброшен", (Image)null);
         } else if (this.currentMenu == this.fullResetMenu) {
            this.resetProgress();
            this.showAlert("Сброс", "Полный сброс. Приложение будет закрыто.", (Image)null);
         }

         this.setMenu(this.currentMenu.getParent(), false);
      } else if (item == this.noItem) {
         this.setMenu(this.currentMenu.getParent(), false);
      } else if (item == this.backItem) {
         this.setMenu(this.currentMenu.getParent(), true);
      } else if (item == this.toGameMenuItem) {
         // Restores the difficulty and track of the last race before leaving, so the game menu
         // opens on that track.
         this.difficultyItem.setValue(this.savedDifficulty);
         this.trackItem.setUnlocked(this.trackProgress[this.savedDifficulty]);
         this.trackItem.setValue(this.savedTrackIndex);
         this.setMenu(this.currentMenu.getParent(), false);
      } else if (item == this.toMainMenuItem) {
         this.setMenu(this.mainMenu, false);
      } else if (item == this.exitItem) {
         // The main menu has no parent, so this clears the current menu; startGame's loop then
         // ends and marks the app as not running.
         this.setMenu(this.currentMenu.getParent(), false);
      } else if (item == this.restartTrackItem) {
         // Restarting requires the selected bike to be unlocked; otherwise the selection does
         // nothing.
         if (this.motifItem.getValue() <= this.motifItem.getUnlocked()) {
            this.difficultyItem.setValue(this.savedDifficulty);
            this.trackItem.setUnlocked(this.trackProgress[this.savedDifficulty]);
            this.trackItem.setValue(this.savedTrackIndex);
            this.app.physics.setBike(this.motifItem.getValue());
            this.returnToGame = true;
            this.app.menuToGame();
         }
      } else if (item == this.trackOption) {
         // Moves to the next track with action 2, unless the finished track was the last one; in
         // that case showResult has already selected the next difficulty's first track. The choice
         // is then saved and the race starts.
         if (!this.trackComplete) {
            this.trackItem.onAction(2);
         }

         this.app.settings.selectTrack(this.difficultyItem.getValue(), this.trackItem.getValue());
         this.app.physics.setBike(this.motifItem.getValue());
         this.saveState();
         this.returnToGame = true;
         this.app.menuToGame();
      } else if (item == this.proceedItem) {
         // Resumes the race that the in-game menu interrupted.
         this.repaint2();
         this.app.menuToGame();
      } else if (item == this.nickItem) {
         this.nameMenu.resetSelection();
         this.setMenu(this.nameMenu, false);
      } else if (item == this.continueItem) {
         this.showResult();
      } else if (item == this.trackItem) {
         // A direct selection opens the track list as a submenu. The list is refreshed with the
         // current difficulty's unlocked count and positioned on the current track. The chosen
         // value is remembered for that difficulty in either case.
         if (this.trackItem.wasSelected()) {
            this.trackItem.setUnlocked(this.trackProgress[this.difficultyItem.getValue()]);
            this.trackItem.refresh();
            this.trackSubMenu = this.trackItem.getSubMenu();
            this.setMenu(this.trackSubMenu, false);
            this.trackSubMenu.setSelectedIndex(this.trackItem.getValue());
         }

         this.savedTrackValues[this.difficultyItem.getValue()] = this.trackItem.getValue();
      } else if (item == this.difficultyItem) {
         if (this.difficultyItem.wasSelected()) {
            this.difficultySubMenu = this.difficultyItem.getSubMenu();
            this.setMenu(this.difficultySubMenu, false);
            this.difficultySubMenu.setSelectedIndex(this.difficultyItem.getValue());
         }

         // Switching difficulty swaps in that difficulty's track list, its unlock count and its
         // last chosen track.
         this.trackItem.setOptions(this.app.settings.trackNames[this.difficultyItem.getValue()]);
         this.trackItem.setUnlocked(this.trackProgress[this.difficultyItem.getValue()]);
         this.trackItem.setValue(this.savedTrackValues[this.difficultyItem.getValue()]);
         this.trackItem.refresh();
      } else if (item == this.motifItem && this.motifItem.wasSelected()) {
         this.motifSubMenu = this.motifItem.getSubMenu();
         // The bike submenu gets the current menu as its parent, so going back lands where it was
         // opened.
         this.motifItem.setParentMenu(this.currentMenu);
         this.setMenu(this.motifSubMenu, false);
         this.motifSubMenu.setSelectedIndex(this.motifItem.getValue());
      }

   }

   /**
    * Packs the two detail options into bits: 2 for character details and 1 for bike details, each
    * set when its option is on (value 0). Example: both on gives 3; only bike details on gives 1.
    */
   public int getMotifFlags() {
      int flags = 0;
      if (this.charDetailsItem.getValue() == 0) {
         flags |= 2;
      }

      if (this.motifDetailsItem.getValue() == 0) {
         flags |= 1;
      }

      return flags;
   }

   /**
    * Reverses getMotifFlags. Both options are first switched off, then each one whose bit is set
    * is switched on; other bits are ignored.
    */
   public void setMotifFlags(int flags) {
      this.motifDetailsItem.setValue(1);
      this.charDetailsItem.setValue(1);
      if ((flags & 1) > 0) {
         this.motifDetailsItem.setValue(0);
      }

      if ((flags & 2) > 0) {
         this.charDetailsItem.setValue(0);
      }

   }

   public int getDifficultyIndex() {
      return this.difficultyItem.getValue();
   }

   public int getTrackIndex() {
      return this.trackItem.getValue();
   }

   public int getMotifIndex() {
      return this.motifItem.getValue();
   }

   /**
    * Stores the race time that startGame mode 2 ranks and formats, so it must be called before
    * that mode runs.
    */
   public void setSeed(long time) {
      this.bestTime = time;
   }

   /**
    * Supports only field 16, the three name bytes. It returns a fresh copy in which an unset first
    * byte is replaced by fallback; any other field returns null.
    */
   private byte[] readRecordField(int field, byte fallback) {
      switch(field) {
         case 16:
            byte[] bytes = new byte[3];

            for(int index = 0; index < 3; ++index) {
               bytes[index] = this.recordBytes[16 + index];
            }

            if (bytes[0] == -127) {
               bytes[0] = fallback;
            }

            return bytes;
         default:
            return null;
      }
   }

   private byte readSetting(int index, byte fallback) {
      // An unset byte (-127) yields the fallback. Any other stored value is returned unchecked.
      return this.recordBytes[index] == -127 ? fallback : this.recordBytes[index];
   }

   /**
    * Copies the first three bytes of the array into the name slot, only for field 16 and only
    * while the store is open. bytes must hold at least three entries.
    */
   private void writeRecord(int field, byte[] bytes) {
      if (this.storeOpen) {
         if (field == 16) {
            for(int index = 0; index < 3; ++index) {
               this.recordBytes[16 + index] = bytes[index];
            }

         }
      }
   }

   /**
    * Formats a time in hundredths as a leading space, two-digit minutes, two-digit seconds and
    * two-digit hundredths, and leaves the parts in seconds and hundredths. Example: 12345 gives
    * seconds 123 and hundredths 45, so 2 minutes 3 seconds, printed as " 02:03.45". Minutes of 10
    * or more are printed without padding.
    */
   private String formatTime(long time) {
      this.seconds = (int)(time / 100L);
      this.hundredths = (int)(time % 100L);
      String text;
      if (this.seconds / 60 < 10) {
         text = " 0" + this.seconds / 60;
      } else {
         text = " " + this.seconds / 60;
      }

      if (this.seconds % 60 < 10) {
         text = text + ":0" + this.seconds % 60;
      } else {
         text = text + ":" + this.seconds % 60;
      }

      if (this.hundredths < 10) {
         text = text + ".0" + this.hundredths;
      } else {
         text = text + "." + this.hundredths;
      }

      return text;
   }

   /**
    * Changes the in-memory byte only while the store is open; saveState writes it out later.
    */
   private void writeSetting(int index, byte value) {
      if (this.storeOpen) {
         this.recordBytes[index] = value;
      }

   }

   /**
    * Restores the default options, selections, name and unlocks, saves them, clears all scores,
    * and ends the application through notifyDestroyed.
    */
   private void resetProgress() {
      this.volumeItem.setValue(0);
      this.shadowItem.setValue(0);
      this.charDetailsItem.setValue(0);
      this.motifDetailsItem.setValue(0);
      this.cameraItem.setValue(0);
      this.motifItem.setValue(0);
      this.motifItem.setUnlocked(0);
      this.difficultyItem.setValue(0);
      this.difficultyItem.setUnlocked(1);
      this.trackItem.setValue(0);
      if (this.hasPointerEvents) {
         this.joystickItem.setValue(0);
      }

      this.playerName[0] = 65;
      this.playerName[1] = 65;
      this.playerName[2] = 65;
      this.controlItem.setValue(0);
      this.trackProgress[0] = (byte)0;
      this.trackProgress[1] = (byte)0;
      this.trackProgress[2] = (byte)-1;
      this.motifProgress = (byte)0;
      this.saveState();
      this.scores.clearAll();
      this.app.notifyDestroyed();
   }

   /**
    * Takes both soft commands off the canvas; addCommands puts them back under the same rule
    * setMenu uses.
    */
   public void removeCommands() {
      ((Displayable)this.app.screen).removeCommand(this.nextCommand);
      ((Displayable)this.app.screen).removeCommand(this.forwardCommand);
   }

   /**
    * The select command is always added. The >> command is added on every menu except the main and
    * result menus.
    */
   public void addCommands() {
      if (this.currentMenu != this.mainMenu && this.currentMenu != this.resultMenu && this.currentMenu != null) {
         ((Displayable)this.app.screen).addCommand(this.forwardCommand);
      }

      ((Displayable)this.app.screen).addCommand(this.nextCommand);
   }

   /**
    * Counts the record stores listed by MultiME whose names start with the difficulty's digit.
    * Returns 0 when scores has not been created yet or the listing is null.
    */
   private int countRecordStores(int difficulty) {
      String[] names = MultiME.listRecordStores("fb");
      int count = 0;
      if (this.scores == null || names == null) {
         return 0;
      } else {
         for(int index = 0; index < names.length; ++index) {
            if (names[index].startsWith("" + difficulty)) {
               ++count;
            }
         }

         return count;
      }
   }

   /**
    * Reports this class as loaded to MultiME, as the static initializer does.
    */
   public static void staticClinitSuperClone() {
      MultiME.classLoaded("fb");
   }

   public static void staticSuperCleaningRoutine() {
   }

   static {
      // Registers the class with MultiME as soon as it is loaded.
      MultiME.classLoaded("fb");
   }
}
