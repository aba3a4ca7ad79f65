import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The game starts with its logo, the CG, "press any key", then the title menu. */
public class StartTest {
    @Test
    public void logoThenCgThenPressAnyKeyThenTitleMenu() throws Exception {
        // Screens 1, 2 and 3 are the logo, the CG and "press any key", waited for in that order.
        // The CG gets the longest wait.
        GameDriver.start();
        GameDriver.waitScreen(1, 20000);
        GameDriver.waitScreen(2, 10000);
        GameDriver.waitScreen(3, 30000);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(4, 10000);
        assertEquals(0, ((Integer) GameDriver.get("mainMenuIndex")).intValue());
    }
}
