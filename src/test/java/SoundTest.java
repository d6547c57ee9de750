import static org.junit.Assert.*;

import javax.microedition.media.Player;
import org.junit.*;

/**
 * Issue 9: sound that plays, on the null sound card GameHarness sets up. Sound on in Options starts the
 * menu music at the level chosen, a round puts the game music in its place, Sound off releases it.
 */
public class SoundTest extends Driver {

    @Test
    public void menuMusicGameMusicAndOff() {
        assertEquals("no sound at the start", -1, GameEngine.currentSound);
        choose(g.cmdSelect, at(g.optionsPanel));
        // From off, the first FIRE on the sound entry sets level 1, played at volume 33.
        choose(g.keyFire, () -> GameEngine.soundLevel() == 1);
        Player menu = playing(0, 33);
        // Level 2 sets volume 66 on the Player already running, without restarting it.
        key(FIRE, () -> GameEngine.soundLevel() == 2);
        assertEquals("the new level at once", 66, GameEngine.playerVolumes[GameEngine.currentSound]);
        key(BACK, MAIN);

        sport(g.typeTwoButton, g.cmdSelectLevel, at(g.cellPanel));
        key(FIRE, at(g.dropdownPanel));
        choose((UiItem) g.dropdownPanel.items.firstElement(), PLAYING);
        Player game = playing(1, 66);
        assertEquals("menu music released", Player.CLOSED, menu.getState());
        quit();
        menu = playing(0, 66);
        assertEquals(Player.CLOSED, game.getState());

        choose(g.cmdSelect, at(g.optionsPanel));
        // Level 3 is the highest; the next FIRE wraps round to 0, off.
        key(FIRE, () -> GameEngine.soundLevel() == 3);
        key(FIRE, () -> GameEngine.soundLevel() == 0);
        assertEquals(-1, GameEngine.currentSound);
        // Off drops the menu music's Player as well as closing it.
        assertNull(GameEngine.players[GameEngine.soundEvents[0]]);
        assertEquals(Player.CLOSED, menu.getState());
    }

    /** The Player of sound event e: the current one, started at volume v, its media time running. */
    static Player playing(int e, int v) {
        int id = GameEngine.soundEvents[e];
        check(() -> GameEngine.currentSound == id, 5000, "sound event " + e);
        Player p = GameEngine.players[id];
        assertEquals(Player.STARTED, p.getState());
        assertEquals(v, GameEngine.playerVolumes[id]);
        // STARTED alone is not enough; the media time must advance.
        check(() -> p.getMediaTime() > 0, 3000, "it plays");
        return p;
    }
}
