/*
 * Edits an eight-character name one slot at a time on top of a parent menu's rendering. Left and
 * right move a wrapping cursor, and up and down step the letter at the cursor through a lowercase
 * alphabet followed by a blank. Each change re-capitalises the name as words. Presses only record
 * which arrow is held, for drawing, and the actual edit happens on release.
 */
package userapp;

final class NameEntry extends OptionMenu {

    static final public int NAME_LENGTH = 8;

    OptionMenu parentMenu = null;

    char letters[];
    int cursor = 0;
    boolean upKeyDown = false;
    boolean downKeyDown = false;

    static final String alphabet = "abcdefghijklmnopqrstuvwxyz ";

    void init(int screenWidth, int screenHeight, OptionMenu parent) {
        super.setup(screenWidth, screenHeight);


        parentMenu = parent;
    }

    /**
     * The name must not be null. Longer names are cut to eight characters and shorter ones are
     * padded with blanks. Example: "Bob" gives "Bob" plus five blanks with the cursor at 3, and
     * any name of eight or more characters puts the cursor at 7.
     */
    void setName(String name) {
        letters = new char[NAME_LENGTH];

        for (int i = 0; i < NAME_LENGTH; i++) {
            if (name.length() <= i) {
                letters[i] = ' ';
            } else {
                letters[i] = name.charAt(i);
            }
        }

        cursor = name.length();
        if (cursor >= NAME_LENGTH) {
            cursor = NAME_LENGTH - 1;
        }
    }

    void tick(int delta) {
    }

    /**
     * Draws the parent menu first, then eight slots 15 px apart starting at x 50. The cursor slot
     * gets arrow frames above and below it, chosen by whether up or down is held, and its letter
     * is drawn with palette 0; blank slots draw no glyph.
     */
    void render(vallevel.ImageCanvas graphics) {
        parentMenu.render(graphics);

        int left = 50;
        int y = BrewGame.getWidth() - 21;

        for (int i = 0; i < NAME_LENGTH; i++) {

            if (i == cursor) {
                if (!upKeyDown) {
                    graphics.drawFrame(81, left, y - vallevel.ImageCanvas.getFontHeight(2), 33);
                } else {
                    graphics.drawFrame(85, left, y - vallevel.ImageCanvas.getFontHeight(2), 33);
                }


                if (!downKeyDown) {
                    graphics.drawFrame(80, left, y, 17);
                } else {
                    graphics.drawFrame(84, left, y, 17);
                }

                graphics.setPalette(0);
            }

            if (letters[i] != ' ') {
                graphics.drawChars(letters, i, 1, left, y, 33);
            }

            if (i == cursor) {
                graphics.setPalette(-1);
            }

            left += 15;
        }

    }

    /**
     * Trailing and leading blanks are trimmed away, so the padding added by setName never reaches
     * the caller.
     */
    public String getName() {
        return String.valueOf(letters).trim();
    }

    /**
     * Left and right keys are consumed here but act only on release. Up and down only mark the
     * arrow as pressed. Unhandled keys return false so the caller can process them.
     */
    boolean onKeyPressed(int keyCode) {

        switch (keyCode) {
            case -3:
            case 52:
                return true;

            case -4:
            case 54:
                return true;

            case -1:
            case 50:
                upKeyDown = true;
                return true;

            case -2:
            case 56:
                downKeyDown = true;
                return true;

            default:
                return false;
        }
    }

    /**
     * Releasing -5 or 53 is consumed with no effect. Example: right on slot 7 wraps to 0 and left
     * on slot 0 wraps to 7. Up steps the letter backward and down steps it forward.
     */
    boolean onKeyReleased(int keyCode) {

        switch (keyCode) {
            case -5:
            case 53:
                return true;

            case -4:
            case 54:
                cursor++;
                if (cursor >= NAME_LENGTH) {
                    cursor = 0;
                }
                return true;

            case -3:
            case 52:
                cursor--;
                if (cursor < 0) {
                    cursor = NAME_LENGTH - 1;
                }
                return true;

            case -1:
            case 50:
                upKeyDown = false;
                previousLetter();
                return true;

            case -2:
            case 56:
                downKeyDown = false;
                nextLetter();
                return true;

            default:
                return false;
        }
    }

    /**
     * The alphabet has 27 entries. Example: 'z' (index 25) becomes the blank, and the blank (26)
     * wraps to 'a'. A character not in the alphabet gives index -1 and therefore becomes 'a'.
     */
    void nextLetter() {
        if (cursor >= NAME_LENGTH) {
            return;
        }

        int index = alphabet.indexOf(String.valueOf(letters[cursor]).toLowerCase().charAt(0));

        index++;
        if (index >= alphabet.length()) {
            index = 0;
        }

        letters[cursor] = alphabet.charAt(index);

        // the first letter of the name may not be blank
        if ((cursor == 0) && (letters[cursor] == ' ')) {
            letters[cursor] = 'a';
        }

        capitalizeName();
    }

    /**
     * Example: 'a' steps back to the blank, which the first slot replaces with 'z'. A character
     * not in the alphabet gives index -2 and becomes the blank.
     */
    void previousLetter() {
        if (cursor >= NAME_LENGTH) {
            return;
        }

        int index = alphabet.indexOf(String.valueOf(letters[cursor]).toLowerCase().charAt(0));

        index--;
        if (index < 0) {
            index = alphabet.length() - 1;
        }

        letters[cursor] = alphabet.charAt(index);
        if ((cursor == 0) && (letters[cursor] == ' ')) {
            letters[cursor] = 'z';
        }

        capitalizeName();
    }

    /**
     * The first character and every non-blank that follows a blank are upper-cased, and other
     * letters are lower-cased. Example: "bOB  jo" becomes "Bob  Jo".
     */
    void capitalizeName() {
        letters[0] = String.valueOf(letters[0]).toUpperCase().charAt(0);
        for (int i = 1; i < NAME_LENGTH; i++) {
            if ((letters[i] != ' ') && (letters[i - 1] == ' ')) {
                letters[i] = String.valueOf(letters[i]).toUpperCase().charAt(0);
            } else if ((letters[i] != ' ') && (letters[i - 1] != ' ')) {
                letters[i] = String.valueOf(letters[i]).toLowerCase().charAt(0);
            }
        }
    }

    /**
     * Drops the letters and the parent reference, so render and editing need setName and init
     * again before use.
     */
    void clearItems() {
        super.clearItems();
        letters = null;
        parentMenu = null;
    }
}
