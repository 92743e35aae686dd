package promote;

/**
 * Each Game entry has 3 images, title and small description. Entries have same order in all arrays.
 */
public final class GameData {
    /**
     * Image ids for each game. Index i is the same game in every array here, and
     * Promote-Games-Shown refers to it as number i + 1.
     */
    static final int listImageIds[] = {
            333,
            336,
            339,
    };
    static final int topImageIds[] = {
            334,
            337,
            340,
    };
    static final int gameImageIds[] = {
            335,
            338,
            341,
    };
    /**
     * A current locale not listed here falls back to column 0.
     */
    static final String[] locales =  {"en"};

    // Game titles, indexed [game][locale]
    static final String titles[][] = {
// en
            {"Capone Casino Deluxe"},
            {"Wedding Dash"},
            {"Call of Duty 4 2D"},
    };
    // Game descriptions, indexed [game][locale]
    static final String descriptions[][] = {
// en
            {"The mob has an offer you cannot refuse - Poker, Black Jack, craps and more!"},
            {"Help a wedding planner seat & serve guests, avert disasters & keep a happy bride"},
            {"Top-selling action game with modern warfare set as prequel to COD4 console game"},
    };

}
