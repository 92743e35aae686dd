/*
 * Drives a back stack of seven list-menu pages for the front-end menu. init fills each page with
 * localized items and captions. open starts at a page through switchPage and marks the menu
 * pending, and onKey acts on the current page's selected item by pushing, popping or closing.
 * Every page change runs enterPage, which resets the page, refreshes its labels or result text and
 * starts inputLockTimer. tick counts that timer down, while the key handlers and item drawing wait
 * for it to reach zero. Closing clears pending and calls back into the BattleScreen given to init.
 */
package userapp;

final class MenuController
{
   // Constants
   public static final int PAGE_MAIN = 0;
   public static final int PAGE_OPTIONS = 1;
   public static final int PAGE_HELP = 2;
   public static final int PAGE_QUIT = 3;
   public static final int PAGE_NOTICE = 4;
   public static final int PAGE_SOUND = 5;
   public static final int PAGE_RESULTS = 6;
   public static final int PAGE_EXTRA = 7;

   public static final int ITEM_START = 0;
   public static final int ITEM_RESUME = 1;
   public static final int ITEM_RETRY = 2;
   public static final int ITEM_BACK = 3;
   public static final int ITEM_EXIT = 4;

   public static final int SUB_FIRST = 0;
   public static final int SUB_SECOND = 1;
   public static final int SUB_THIRD = 2;
   public static final int SUB_FOURTH = 3;
   public static final int SUB_FIFTH = 4;
   public static final int SUB_SIXTH = 5;

   public static final int TOGGLE_FIRST = 0;
   public static final int TOGGLE_SECOND = 1;
   public static final int TOGGLE_THIRD = 2;
   public static final int TOGGLE_FOURTH = 3;

   public static final int CHOICE_FIRST = 0;
   public static final int CHOICE_SECOND = 1;
   public static final int CHOICE_THIRD = 2;

   public static final int CONFIRM_NO = 0;
   public static final int CONFIRM_YES = 1;

   // Fields
   private static int[][] noticeTexts =
   {
       { 212, 213 },
       { 168, 359 }
   };

   /**
    * Set from open until a selection or the back key hands control back to the screen; isPending
    * reports it.
    */
   private boolean pending = false;
   /**
    * Holds one ListMenu per page number. The constructor creates them, init fills them and reset
    * empties them.
    */
   private ListMenu[] pages = new ListMenu[7];
   private int currentPage = 0;
   /**
    * Back stack of page numbers. pushPage with savePrevious adds the page being left, popPage
    * removes the top entry and switchPage empties the stack.
    */
   private int[] pageHistory = new int[7];
   private int historyDepth = 0;
   private BattleScreen screen = null;
   /**
    * Milliseconds left before input is accepted and items are drawn. enterPage sets 100, or 1000
    * for pages 4 and 6, and tick counts it down.
    */
   private int inputLockTimer = 0;
   /**
    * Values for page 6, read by enterPage. Entries 0 to 3 are printed figures, entry 4 is a time
    * in milliseconds and entry 5 selects the caption and lines. The array is nulled on each use.
    */
   private int[] statsData = null;

   private static final int HISTORY_NONE = 0;
   private static final int HISTORY_ONE = 1;
   private static final int HISTORY_TWO = 2;
   private static final int HISTORY_THREE = 3;
   private static final int PAGE_COUNT = 7;
   private static final int PAGE_NONE = 0;

   /**
    * Sliding window of the last seven digits typed on the main page, with the newest digit at
    * index 6.
    */
   private byte[] recentDigits = new byte[7];

   /**
    * Three seven-digit rows compared against recentDigits; the index of the matching row becomes
    * matchedCode.
    */
   private byte[][] codePatterns =
   {
       { 7, 7, 3, 2, 8, 7, 8 },
       { 2, 6, 2, 4, 3, 6, 8 },
       { 7, 7, 2, 3, 8, 6, 7 }
   };

   // Constructor
   MenuController()
   {
      for (int i = 0; i < 7; i++)
      {
         pages[i] = new ListMenu();
      }
   }

   // Methods
   void init(BattleScreen screen)
   {
      // The main page layout depends on BrewGame.altMode. It has four items normally and five in
      // alt mode, where an extra first item shifts every index that onKey checks by one.
      ListMenu menu = pages[0];
      if (!BrewGame.altMode)
      {
         menu.setCapacity(4);
         menu.addLocalizedItem(195);
         menu.addLocalizedItem(5);
         menu.addLocalizedItem(6);
         menu.addLocalizedItem(196);
      }
      else
      {
         menu.setCapacity(5);
         menu.addLocalizedItem(53);
         menu.addLocalizedItem(195);
         menu.addLocalizedItem(5);
         menu.addLocalizedItem(7);
         menu.addLocalizedItem(8);
      }

      menu.setLabel(19, false);
      menu.setCaption(200);
      // In normal mode item 2 opens page 2; in alt mode it opens page 1.
      if (BrewGame.demoMode) menu.setItemEnabled(2, false);

      // enterPage overwrites items 0 and 1 with 12/13 and 10/11 on every entry to match the
      // current music and sound settings.
      ListMenu optionsMenu = pages[1];
      optionsMenu.setCapacity(3);
      optionsMenu.setLabel(19, false);
      optionsMenu.addLocalizedItem(12);
      optionsMenu.addLocalizedItem(10);
      optionsMenu.addLocalizedItem(1);
      optionsMenu.setCaption(5);

      ListMenu helpMenu = pages[2];
      helpMenu.setCapacity(1);
      helpMenu.setLabel(19, false);
      helpMenu.addLocalizedItem(1);
      if (!BrewGame.altMode)
      {
         helpMenu.setCaption(6);
         helpMenu.setWrappedText(StringUtils.getHelpText());
      }
      else
      {
         helpMenu.setCaption(7);
         helpMenu.setWrappedText(StringUtils.getVersionInfo());
      }

      ListMenu noticeMenu = pages[4];
      noticeMenu.setCapacity(1);
      noticeMenu.setLabel(19, false);
      noticeMenu.addLocalizedItem(18);

      ListMenu resultsMenu = pages[6];
      resultsMenu.setCapacity(1);
      resultsMenu.setLabel(19, false);
      resultsMenu.addLocalizedItem(18);

      // onKey stores the answer to this two-item page in SettingsStore.vibrateOn.
      ListMenu soundMenu = pages[5];
      soundMenu.setCapacity(2);
      soundMenu.setLabel(19, false);
      soundMenu.addLocalizedItem(16);
      soundMenu.addLocalizedItem(17);
      soundMenu.setWrappedText(vallevel.StringTable.getString(220));
      soundMenu.setCaption(219);

      // enterPage preselects the second item whenever this page is entered.
      ListMenu quitMenu = pages[3];
      quitMenu.setCapacity(2);
      quitMenu.setLabel(19, false);
      quitMenu.addLocalizedItem(16);
      quitMenu.addLocalizedItem(17);
      if (!BrewGame.altMode)
      {
         quitMenu.setWrappedTextResource(201);
         quitMenu.setCaption(196);
      }
      else
      {
         quitMenu.setWrappedTextResource(9);
         quitMenu.setCaption(8);
      }

      pending = false;
      this.screen = screen;
   }

   void setStats(int[] stats)
   {
      statsData = stats;
   }

   /**
    * Empties every page so that init can rebuild them. Because screen is dropped, init must run
    * again before any page change or key handling.
    */
   void reset()
   {
      screen = null;
      for (int i = 0; i < 7; i++)
      {
         pages[i].clear();
      }
      screen = null;
   }

   public void open(int page, int noticeType)
   {
      // A notice type takes effect only when vibrateOn is set; otherwise open returns at once and
      // leaves pending and the page unchanged.
      if (noticeType != -1)
      {
         if (!SettingsStore.vibrateOn) return;
         // The notice type picks a row of noticeTexts, whose first value is the caption id and
         // second is the wrapped text resource.
         pages[4].setCaption(noticeTexts[noticeType][0]);
         pages[4].setWrappedTextResource(noticeTexts[noticeType][1]);
      }
      // switchPage clears the back stack, so the back key cannot leave the page that open shows.
      pending = true;
      switchPage(page);
   }

   public boolean isPending()
   {
      return pending;
   }

   void tick(int deltaMs)
   {
      // The timer can go below zero, which is harmless because paint and the key handlers test
      // only whether it is still positive.
      if (inputLockTimer > 0) inputLockTimer -= deltaMs;
      pages[currentPage].updateScroll(deltaMs);
   }

   void paint(vallevel.ImageCanvas canvas)
   {
      // Items are drawn only once input is unlocked, keeping what is shown in step with what can
      // be picked.
      pages[currentPage].setShowItems(inputLockTimer <= 0);
      pages[currentPage].paint(canvas);
   }

   boolean onNumericKey(int keyCode)
   {
      // While input is locked, key presses are neither tracked nor consumed.
      if (inputLockTimer > 0) return false;
      // Every unlocked key goes to the digit tracker before filtering, so digits other than 2 and
      // 8 still count.
      trackDigitCode(keyCode);
      boolean consumed = false;

      // Only -2, -1 and the digit keys 2 and 8 (codes 50 and 56) reach the page as presses; all
      // other keys return false.
      switch (keyCode)
      {
         case -2:
         case -1:
         case 50:
         case 56:
            consumed = pages[currentPage].handleKeyPress(keyCode);
            break;
      }

      return consumed;
   }

   boolean onKey(int keyCode)
   {
      if (inputLockTimer > 0) return false;

      // The index is read before the switch, so the handlers act on the item that was highlighted
      // when the key arrived.
      int selectedItem = pages[currentPage].getSelectedIndex();

      switch (keyCode)
      {
         // These are the confirm keys: -5 and code 53, the digit 5.
         case -5:
         case 53:
            switch (currentPage)
            {
               case 0:
                  // In normal mode, item 0 closes the menu. Items 1 to 3 push pages 1 to 3 and
                  // save the main page so the back key can return to it.
                  if (!BrewGame.altMode)
                  {
                     switch (selectedItem)
                     {
                        case 0:
                           pending = false;
                           screen.onShow();
                           break;
                        case 1:
                           pushPage(1, true);
                           break;
                        case 2:
                           pushPage(2, true);
                           break;
                        case 3:
                           pushPage(3, true);
                           break;
                     }
                  }
                  else
                  {
                     switch (selectedItem)
                     {
                        case 0:
                           // If BrewGame.resumeIfActive returns false, the notice page shows
                           // caption 168 and text 359, the same pair as noticeTexts row 1. It is
                           // pushed without recording the main page on the back stack.
                           if (!BrewGame.resumeIfActive())
                           {
                              pages[4].setCaption(168);
                              pages[4].setWrappedTextResource(359);
                              pushPage(4, false);
                           }
                           else
                           {
                              screen.performAction(2);
                           }
                           break;
                        case 1:
                           pending = false;
                           screen.onShow();
                           break;
                        case 2:
                           pushPage(1, true);
                           break;
                        case 3:
                           pushPage(2, true);
                           break;
                        case 4:
                           pushPage(3, true);
                           break;
                     }
                  }
                  // Every confirm on the main page reports the key as used, even when the selected
                  // index has no case.
                  return true;

               case 1:
                  switch (selectedItem)
                  {
                     case 0:
                        // Each toggle updates its label and mutes the matching sound channel at
                        // once. The setting is saved only by item 2 or the back key.
                        SettingsStore.musicOn = !SettingsStore.musicOn;
                        pages[currentPage].setItem(selectedItem, SettingsStore.musicOn ? 12 : 13);
                        vallevel.SoundManager.setChannelTwoMuted(!SettingsStore.musicOn);
                        break;
                     case 1:
                        SettingsStore.soundOn = !SettingsStore.soundOn;
                        pages[currentPage].setItem(selectedItem, SettingsStore.soundOn ? 10 : 11);
                        vallevel.SoundManager.setChannelOneMuted(!SettingsStore.soundOn);
                        break;
                     case 2:
                        SettingsStore.save();
                        popPage();
                        break;
                  }
                  return true;

               // The help page has a single item, so any confirm goes back.
               case 2:
                  popPage();
                  return true;

               case 3:
                  switch (selectedItem)
                  {
                     case 0:
                        // Both modes close the menu and run screen action 2; normal mode sets
                        // BrewGame.skipIntro first.
                        if (!BrewGame.altMode)
                        {
                           pending = false;
                           BrewGame.skipIntro = true;
                           screen.performAction(2);
                        }
                        else
                        {
                           pending = false;
                           screen.performAction(2);
                        }
                        break;
                     case 1:
                        popPage();
                        break;
                  }
                  return true;

               // The notice page closes the whole menu instead of popping back.
               case 4:
                  pending = false;
                  screen.onShow();
                  return true;

               // Item 0 sets vibrateOn and item 1 clears it, and either way the menu closes. While
               // it is off, open ignores calls that pass a notice type.
               case 5:
                  switch (selectedItem)
                  {
                     case 0:
                        SettingsStore.vibrateOn = true;
                        break;
                     case 1:
                        SettingsStore.vibrateOn = false;
                        break;
                  }
                  pending = false;
                  screen.onShow();
                  return true;

               // The results page runs action 2 before onShow, and the back key does the same.
               case 6:
                  pending = false;
                  screen.performAction(2);
                  screen.onShow();
                  return true;
            }
            break;

         case -2:
         case -1:
         case 50:
         case 56:
            // Navigation keys reach the page as releases here, pairing with the presses that
            // onNumericKey sends.
            return pages[currentPage].handleKeyRelease(keyCode);

         // Key 0 acts as back. The main page and page 5 close the menu, options saves before
         // popping, and results behaves like confirm. Every other page pops, and only the results
         // case returns true.
         case 0:
            switch (currentPage)
            {
               case 0:
               case 5:
                  pending = false;
                  screen.onShow();
                  break;
               case 1:
                  SettingsStore.save();
                  popPage();
                  break;
               case 6:
                  pending = false;
                  screen.performAction(2);
                  screen.onShow();
                  return true;
               default:
                  popPage();
                  break;
            }
            break;
      }

      return false;
   }

   void releaseCurrent()
   {
      if (pages[currentPage] != null)
      {
         pages[currentPage].stopScrolling();
      }
   }

   void pushPage(int page, boolean savePrevious)
   {
      // The old page is left before the history changes. Then the new page's selection is set to 0
      // and enterPage runs its per-page setup.
      leavePage(currentPage);

      if (savePrevious)
      {
         // Records the page being left so that popPage can return to it.
         pageHistory[historyDepth++] = currentPage;
      }

      currentPage = page;
      pages[page].setSelectedIndex(0);
      enterPage(currentPage);
   }

   void popPage()
   {
      // With an empty stack nothing changes: the current page stays and enterPage is not called.
      if (historyDepth == 0) return;

      leavePage(currentPage);
      historyDepth--;
      // Unlike pushPage and switchPage, popPage does not set the selection to 0 before enterPage.
      currentPage = pageHistory[historyDepth];
      enterPage(currentPage);
   }

   void switchPage(int page)
   {
      leavePage(currentPage);
      // Dropping the history makes the new page a root that popPage cannot leave.
      historyDepth = 0;
      currentPage = page;
      pages[page].setSelectedIndex(0);
      enterPage(currentPage);
   }

   void enterPage(int page)
   {
      currentPage = page;
      ListMenu menu = pages[page];
      menu.reset();
      screen.onShow();
      // Every page gets this default lock; pages 4 and 6 raise it to 1000 below.
      inputLockTimer = 100;

      switch (page)
      {
         // The option labels are rebuilt from SettingsStore on each entry, so they always show the
         // stored state.
         case 1:
            if (SettingsStore.musicOn)
               menu.setItem(0, 12);
            else
               menu.setItem(0, 13);

            if (SettingsStore.soundOn)
               menu.setItem(1, 10);
            else
               menu.setItem(1, 11);
            break;

         case 3:
            // Preselecting item 1 makes a quick confirm take the branch that pops back.
            menu.setSelectedIndex(1);
            break;

         case 4:
            inputLockTimer = 1000;
            break;

         case 6:
            String result = "";

            // The time line is added only for a positive time. For example, 125000 ms gives 125 s,
            // so minutes is "2", seconds is "05" and the line ends "2:05".
            if (statsData[4] > 0)
            {
               int totalSeconds = statsData[4] / 1000;
               String minutes = new Integer(totalSeconds / 60).toString();
               int remainderSeconds = totalSeconds % 60;
               String seconds = remainderSeconds < 10 ?
                  new StringBuffer().append("0").append(remainderSeconds).toString() :
                  new Integer(remainderSeconds).toString();
               result = new StringBuffer().append(result).append(vallevel.StringTable.getString(204))
                  .append(minutes).append(":").append(seconds).append("\n").toString();
            }

            // An entry 5 of 1 picks caption 202 and the value lines; any other value picks caption
            // 203.
            if (statsData[5] == 1)
            {
               menu.setCaption(202);
               // The total line and the entry 0 line appear only when entry 0 is positive. For
               // example, 2, 1, 0, 3 gives a total of 6, then lines for 2, 1 and 3, with the zero
               // entry skipped.
               if (statsData[0] > 0)
               {
                  result = new StringBuffer().append(result).append(vallevel.StringTable.getString(205))
                     .append(statsData[0] + statsData[1] + statsData[2] + statsData[3]).append("\n").toString();
                  result = new StringBuffer().append(result).append(vallevel.StringTable.getString(210))
                     .append(statsData[0]).append("\n").toString();
               }
               if (statsData[1] > 0)
               {
                  result = new StringBuffer().append(result).append(vallevel.StringTable.getString(206))
                     .append(statsData[1]).append("\n").toString();
               }
               if (statsData[2] > 0)
               {
                  result = new StringBuffer().append(result).append(vallevel.StringTable.getString(207))
                     .append(statsData[2]).append("\n").toString();
               }
               if (statsData[3] > 0)
               {
                  result = new StringBuffer().append(result).append(vallevel.StringTable.getString(208))
                     .append(statsData[3]).append("\n").toString();
               }
            }
            else
            {
               menu.setCaption(203);
               // With no time recorded, the whole text becomes string 209; with a time, the text
               // is the time line alone.
               if (statsData[4] == 0)
               {
                  result = vallevel.StringTable.getString(209);
               }
            }

            menu.setWrappedText(result);
            // Nulling statsData means each entry into page 6 needs a fresh setStats first, or the
            // read of statsData[4] fails on null.
            statsData = null;
            inputLockTimer = 1000;
            break;
      }
   }

   void leavePage(int page)
   {
      // The outgoing page gets its onShow call here, before currentPage moves.
      pages[page].onShow();
   }

   // Keeps the last seven digits typed on the main page and compares them with the key codes
   void trackDigitCode(int keyCode)
   {
      // Only digits typed on the main page count; keys on other pages leave the window unchanged.
      if (currentPage != 0) return;

      if (keyCode < 48 || keyCode > 57) return;

      // Codes 48 to 57 are the digit characters, so code 55 becomes 7.
      byte digit = (byte)(keyCode - 48);

      // Shifts the window left one place, dropping the oldest digit.
      for (int i = 0; i < 6; i++)
      {
         recentDigits[i] = recentDigits[i + 1];
      }
      recentDigits[6] = digit;

      int matchedCode;
      // The loop stops at the first row that matches all seven digits; matchedCode ends at 3 when
      // no row matches.
      for (matchedCode = 0; matchedCode < 3; matchedCode++)
      {
         boolean matches = true;
         for (int j = 0; j < 7; j++)
         {
            if (recentDigits[j] != codePatterns[matchedCode][j])
            {
               matches = false;
            }
         }
         if (matches) break;
      }

      if (matchedCode < 3)
      {
         switch (matchedCode)
         {
            default:
               break;
         }
      }
   }

   boolean hasHistory()
   {
      // True when popPage would move to an earlier page.
      return historyDepth > 0;
   }
}
