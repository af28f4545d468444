import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameStartTest {
    @Test
    public void splashThenLanguageListThenMainMenu() throws Exception {
        Game.start();
        Game.awaitState(29);
        Game.awaitState(24);
        Game.pressUntil(-6, 19);
        assertEquals("English", Game.call("readStringAt", 85));
    }
}
