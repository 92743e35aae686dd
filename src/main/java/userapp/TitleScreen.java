/*
 * Runs the title's pages as one state machine: start builds a menu object per page into pages, and
 * currentPage picks the one that update, paint and the key handlers forward to. Releases of the
 * select and back keys are handled here rather than by the page; select dispatches on the current
 * page and item, and back follows parentPages. enter stops the page being left before switching,
 * and relabels the options page. Fight reads the career level from UpgradeStore, loads that
 * opponent into GameSave and switches the game's state. The profile and settings stores are saved
 * as items change or pages are left.
 */
package userapp;

import vallevel.ImageCanvas;
import vallevel.SoundManager;
import vallevel.StringTable;

/**
 * The title: the sound prompt, the main menu with the profile panel, and the
 * pages that only the title opens. Fight starts the career's next opponent.
 */
final class TitleScreen
{
   // Pages
   public static final int PAGE_MAIN = 0;
   /**
    * select derives page numbers from item indexes (PAGE_TRAINING + item, PAGE_OPTIONS + item), so
    * pages 3 to 6 and 8 to 10 must keep the order of the wrestler and extras item lists.
    */
   public static final int PAGE_WRESTLER = 1;
   public static final int PAGE_EXTRAS = 2;
   public static final int PAGE_TRAINING = 3;
   public static final int PAGE_THROWS = 4;
   public static final int PAGE_SPECIALS = 5;
   public static final int PAGE_CUSTOMIZE = 6;
   public static final int PAGE_NAME = 7;
   public static final int PAGE_OPTIONS = 8;
   public static final int PAGE_HELP = 9;
   public static final int PAGE_ABOUT = 10;
   public static final int PAGE_SOUND = 11;
   public static final int PAGE_SPLASH = 12;
   /**
    * Size of pages; reset clears every entry, and start builds all thirteen.
    */
   private static final int PAGE_COUNT = 13;

   /**
    * The highest career level with its own opponent; startFight clamps any higher level to it,
    * e.g. 26 after the last win.
    */
   public static final int LAST_OPPONENT = 25;

   // The page that back leads to, by page (the sound prompt and the splash have none)
   private static final int[] parentPages =
   {
      PAGE_MAIN, PAGE_MAIN, PAGE_MAIN, PAGE_WRESTLER, PAGE_WRESTLER, PAGE_WRESTLER, PAGE_WRESTLER,
      PAGE_CUSTOMIZE, PAGE_EXTRAS, PAGE_EXTRAS, PAGE_EXTRAS
   };

   // Fields
   private BrewGame game;
   /**
    * Null until start runs, and again after reset; update, paint, the key handlers and enter all
    * index it.
    */
   private OptionMenu[] pages = null;
   private int currentPage = PAGE_SPLASH;
   /**
    * Where the splash leads, both when it expires and when it is selected; the sound prompt until
    * setLandingPage changes it.
    */
   private int landingPage = PAGE_SOUND;

   // Constructor
   TitleScreen(BrewGame game)
   {
      this.game = game;
   }

   // Methods
   void loadResources()
   {
      start();
   }

   void start()
   {
      // Every page is built before the closing enter, since enter stops the current page and casts
      // the customize page.
      pages = new OptionMenu[PAGE_COUNT];
      int header = OptionMenu.LIST_FLAG | OptionMenu.HEADER_FLAG;
      // header is used for list pages; text is used for pages whose body is a description, with a
      // frame and a header icon.
      int text = OptionMenu.LIST_FLAG | OptionMenu.FRAME_FLAG | OptionMenu.DESCRIPTION_FLAG | OptionMenu.HEADER_ICON_FLAG;
      addPage(PAGE_MAIN, new OptionMenu(), header | OptionMenu.INFO_PANEL_FLAG | OptionMenu.INFO_EXTRA_FLAG,
         new int[] { 58, 59, 60, 61 });
      addPage(PAGE_WRESTLER, new OptionMenu(), header | OptionMenu.INFO_PANEL_FLAG, new int[] { 65, 66, 67, 68, 1 });
      addPage(PAGE_EXTRAS, new OptionMenu(), header, new int[] { 5, 6, 7, 69, 1 });
      // The promotion item (index 3) is enabled or disabled once per start, from PromoScreen.
      pages[PAGE_EXTRAS].setItemEnabled(3, promote.PromoScreen.isPromoEnabled());
      addPage(PAGE_TRAINING, new SkillMenuScreen(), 0, new int[] { 62, 63, 64, 1 });
      addPage(PAGE_THROWS, new ChoiceMenu(true), text, new int[] { 148, 149, 150, 1 });
      ((ChoiceMenu) pages[PAGE_THROWS]).buildText();
      addPage(PAGE_SPECIALS, new ChoiceMenu(false), text, new int[] { 151, 152, 153, 1 });
      ((ChoiceMenu) pages[PAGE_SPECIALS]).buildText();
      addPage(PAGE_CUSTOMIZE, new OptionsScreen(), 0, new int[] { 70, 71, 72, 73, 1 });
      // Built outside addPage, so the name page gets no item list and no soft-key labels; init
      // receives the customize page.
      NameEntry nameEntry = new NameEntry();
      nameEntry.init(BrewGame.getHeight(), BrewGame.getWidth(), pages[PAGE_CUSTOMIZE]);
      pages[PAGE_NAME] = nameEntry;
      addPage(PAGE_OPTIONS, new OptionMenu(), header, new int[] { 12, 10, 1 });
      addPage(PAGE_HELP, new OptionMenu(), text, new int[] { 1 });
      pages[PAGE_HELP].setCaptionRes(6);
      pages[PAGE_HELP].setDescription(StringUtils.getHelpText());
      addPage(PAGE_ABOUT, new OptionMenu(), text, new int[] { 1 });
      pages[PAGE_ABOUT].setCaptionRes(7);
      pages[PAGE_ABOUT].setDescription(StringUtils.getVersionInfo());
      addPage(PAGE_SOUND, new OptionMenu(), text, new int[] { 16, 17 });
      pages[PAGE_SOUND].setCaptionRes(219);
      pages[PAGE_SOUND].setDescriptionRes(220);
      addPage(PAGE_SPLASH, new OptionMenu(), OptionMenu.FULL_ICON_FLAG, new int[0]);
      // Re-enters the current page, the splash after construction or reset, so it is stopped and
      // restarted.
      enter(currentPage);
   }

   private void addPage(int page, OptionMenu menu, int flags, int[] items)
   {
      // Every page that has a parent ends its list with item resource 1, and select goes back for
      // that item on each of them.
      menu.setup(items.length, flags);
      for (int i = 0; i < items.length; i++)
      {
         menu.addItemRes(items[i]);
      }
      // Every page but the splash gets label 19; pages 1 to 10, the ones back can leave, also get
      // label 1, the same resource as their back item.
      if (page != PAGE_SPLASH)
         menu.setLabel(19, false);
      if (page != PAGE_MAIN && page < PAGE_SOUND)
         menu.setLabel(1, true);
      pages[page] = menu;
   }

   void reset()
   {
      // After reset, start must run again before update, paint or any key, as they all index
      // pages; landingPage is kept.
      for (int i = 0; i < PAGE_COUNT; i++)
      {
         pages[i].clearItems();
      }
      pages = null;
      currentPage = PAGE_SPLASH;
   }

   void setLandingPage(int page)
   {
      landingPage = page;
   }

   void jumpToPage(int page)
   {
      // Switches without enter: the old page is not stopped and the options labels are not
      // refreshed.
      currentPage = page;
   }

   boolean needsMusic()
   {
      return currentPage != PAGE_SOUND;
   }

   void stopMusic()
   {
      SoundManager.stopChannelTwoCurrent();
   }

   void update(int deltaMs)
   {
      // The splash is ticked like any page, and once expired it hands over to landingPage.
      pages[currentPage].tick(deltaMs);
      if (currentPage == PAGE_SPLASH && pages[currentPage].isExpired())
         enter(landingPage);
   }

   void paint(ImageCanvas canvas)
   {
      // The splash shows the loading screen until its time is over
      if (currentPage == PAGE_SPLASH)
         BrewGame.drawLoadingScreen(canvas);
      else
         pages[currentPage].render(canvas);
   }

   void onKeyPressed(int keyCode)
   {
      // Presses always reach the page; only releases are filtered.
      pages[currentPage].onKeyPressed(keyCode);
   }

   void onKeyReleased(int keyCode)
   {
      // 53 is the 5 key; -5, 53 and -22 select the page's item and -21 goes back, so the page
      // never receives a release of these four codes.
      switch (keyCode)
      {
         case -5:
         case 53:
         case -22:
            select(pages[currentPage].getSelected());
            break;
         case -21:
            back();
            break;
         default:
            pages[currentPage].onKeyReleased(keyCode);
            break;
      }
   }

   void enter(int page)
   {
      pages[currentPage].stop();
      currentPage = page;
      ((OptionsScreen) pages[PAGE_CUSTOMIZE]).setShowName(page != PAGE_NAME);
      // The labels are recomputed on every entry, resource 12 or 13 for music and 10 or 11 for
      // sound, replacing the defaults set in start.
      if (page == PAGE_OPTIONS)
      {
         pages[page].setItemRes(0, SettingsStore.musicOn ? 12 : 13);
         pages[page].setItemRes(1, SettingsStore.soundOn ? 10 : 11);
      }
   }

   private void back()
   {
      // Options and customize are saved before leaving. On the main page, the sound prompt or the
      // splash, back does nothing, since parentPages covers only pages 0 to 10.
      if (currentPage == PAGE_OPTIONS)
         SettingsStore.save();
      if (currentPage == PAGE_CUSTOMIZE)
         UpgradeStore.saveState();
      if (currentPage != PAGE_MAIN && currentPage < PAGE_SOUND)
         enter(parentPages[currentPage]);
   }

   private void select(int item)
   {
      switch (currentPage)
      {
         case PAGE_SPLASH:
            enter(landingPage);
            break;

         case PAGE_SOUND:
            // Item 0 turns music on, item 1 off; the effects channel's mute follows the unchanged
            // soundOn.
            SettingsStore.musicOn = item == 0;
            SoundManager.setChannelTwoMuted(!SettingsStore.musicOn);
            SoundManager.setChannelOneMuted(!SettingsStore.soundOn);
            enter(PAGE_MAIN);
            // Runs after enter, when the page is no longer the sound prompt, the one page for
            // which needsMusic returns false.
            BrewGame.updateMusic();
            break;

         case PAGE_MAIN:
            if (item == 0)
               startFight();
            else if (item < 3)
               enter(item);
            else
               BrewGame.requestExit();
            break;

         case PAGE_WRESTLER:
            // Items 0 to 3 map to training, throws, specials and customize.
            if (item < 4)
               enter(PAGE_TRAINING + item);
            else
               back();
            break;

         case PAGE_EXTRAS:
            // Items 0 to 2 map to options, help and about.
            if (item < 3)
               enter(PAGE_OPTIONS + item);
            else if (item == 3)
               game.openPromoScreen();
            else
               back();
            break;

         case PAGE_TRAINING:
            if (item == 3)
               back();
            else if (UpgradeStore.upgradeTraining(item))
            {
               ((SkillMenuScreen) pages[currentPage]).startHighlight();
               UpgradeStore.saveState();
            }
            break;

         case PAGE_THROWS:
         case PAGE_SPECIALS:
            if (item == 3)
               back();
            else if (currentPage == PAGE_THROWS ? UpgradeStore.upgradeThrow(item) : UpgradeStore.upgradeSpecial(item))
            {
               ((ChoiceMenu) pages[currentPage]).buildText();
               UpgradeStore.saveState();
            }
            break;

         case PAGE_CUSTOMIZE:
            // The name page is loaded with the stored name each time; items 1 to 3 get no action
            // here.
            if (item == 0)
            {
               ((NameEntry) pages[PAGE_NAME]).setName(UpgradeStore.profileName);
               enter(PAGE_NAME);
            }
            else if (item == 4)
               back();
            break;

         case PAGE_NAME:
            // Only select stores the edited name; back from the name page returns to customize
            // through parentPages without storing it.
            UpgradeStore.profileName = ((NameEntry) pages[PAGE_NAME]).getName();
            UpgradeStore.saveState();
            enter(PAGE_CUSTOMIZE);
            break;

         case PAGE_OPTIONS:
            if (item == 2)
            {
               back();
               break;
            }
            if (item == 0)
            {
               SettingsStore.musicOn = !SettingsStore.musicOn;
               SoundManager.setChannelTwoMuted(!SettingsStore.musicOn);
               BrewGame.updateMusic();
            }
            else if (item == 1)
            {
               SettingsStore.soundOn = !SettingsStore.soundOn;
               SoundManager.setChannelOneMuted(!SettingsStore.soundOn);
            }
            // Re-entering the options page stops it and relabels both toggles; the sound toggle
            // does not update the music.
            enter(PAGE_OPTIONS);
            break;

         default:
            // Help and about, whose only item is back.
            back();
            break;
      }
   }

   // The career's next opponent: its number, data, name and intro lines
   private void startFight()
   {
      // Level 3 fights opponent 3 with the bonus on; level 26 fights opponent 25 with the bonus
      // off. State 1 is the one the fight tests wait for.
      int opponent = UpgradeStore.baseLevel;
      BattleScreen.bonusEnabled = opponent <= LAST_OPPONENT;
      if (opponent > LAST_OPPONENT)
         opponent = LAST_OPPONENT;
      GameSave.opponentId = UpgradeStore.getOpponentId(opponent);
      GameSave.load(UpgradeStore.getOpponentDataId(opponent));
      GameSave.opponentName = StringTable.getString(UpgradeStore.getOpponentNameId(opponent));
      BrewGame.changeState(1);
   }
}
