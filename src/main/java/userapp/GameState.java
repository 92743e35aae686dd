/*
 * Base class for battle sub-states. Every hook is a no-op, isDone reports true by default, and
 * release drops the BattleScreen owner that init stored.
 */
package userapp;

public class GameState {

    protected BattleScreen owner;

    public void init(BattleScreen owner) {
        this.owner = owner;
    }

    public void onEnter() {
    }

    public void onUpdate(int delta) {
    }

    public void render(vallevel.ImageCanvas g) {
    }

    public void renderOverlay(vallevel.ImageCanvas g) {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void onPause() {
    }

    public boolean isDone() {
        return true;
    }

    public void release() {
        owner = null;
    }
}
