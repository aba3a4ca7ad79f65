import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Against the server stand-in: the item menu's gift tab (礼品) asks for a login (an empty
 * nickname refused), register, login; gift list, detail, use; NPC 24's draws and download link.
 */
public class GiftTest {
    @Test
    public void loginThenListDetailUseThenDrawAndDownloadLink() throws Exception {
        final List<String> opened = new Vector<String>();
        // Registered before the game starts, so every text the host shows in a message during this
        // run is collected in opened, where the download link is later awaited.
        org.microemu.app.ui.Message.addListener((type, title, text, e) -> opened.add(text));
        GameDriver.toTitle();
        GameDriver.newGame();
        List<GameServer.Received> got = GameDriver.server.requests;
        GameDriver.press(GameDriver.LSK);
        // Three DOWN presses and then FIRE, inside the item menu that LSK opened, reach the gift
        // tab, which asks for a login first.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(i < 3 ? GameDriver.DOWN : GameDriver.FIRE);
        }
        GameDriver.command(form("帐号登录"), "确定");
        assertEquals("昵称不能为空！", ((StringItem) form("警告").get(0)).getText());
        assertEquals(1, got.size());
        GameDriver.command(form("警告"), "返回");
        GameDriver.command(form("帐号登录"), "注册");
        Form register = form("帐号注册");
        ((TextField) register.get(0)).setString("yanqing");
        ((TextField) register.get(1)).setString("pw12");
        ((TextField) register.get(2)).setString("pw12");
        GameDriver.command(register, "确定");
        GameDriver.command(form("帐号登录"), "确定");
        // The login form hands control back to the canvas; screen 12 is where the gift tab goes
        // after a successful login.
        until(() -> GameDriver.current() == GameDriver.canvas);
        assertEquals(12, GameDriver.screen());

        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitScreen(22, 5000);
        Vector gifts = (Vector) GameDriver.get("inventory");
        assertEquals("银行卡", ((BookInfo) gifts.elementAt(0)).title);
        assertEquals(3, gifts.size());
        GameDriver.press(GameDriver.FIRE);
        until(() -> GameDriver.get("showingGiftCover").equals(Boolean.TRUE));
        assertNotNull(((BookInfo) GameDriver.get("currentGift")).cover);
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.LSK);
        // Using the gift shows up as player stat 9 reaching 200 and the first gift's quantity
        // dropping to 0.
        until(() -> GameDriver.player().stats[9] == 200);
        assertEquals(0, ((BookInfo) gifts.elementAt(0)).giftQuantity);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RSK);
        GameDriver.press(GameDriver.RSK);
        GameDriver.waitScreen(5, 2000);

        ((PlayerState) GameDriver.player()).addItem(45, 2);
        GameDriver.walkTo(56, 160);
        GameDriver.walkTo(56, 80);
        talkUntil(24);
        assertEquals("银行卡", ((BookInfo) GameDriver.get("currentGift")).title);
        GameDriver.press(GameDriver.FIRE);
        talkUntil(24);
        assertNull(GameDriver.get("currentGift"));
        // After the two talks with NPC 24 the item list is empty: the two items added before the
        // walk are gone.
        assertTrue(((PlayerState) GameDriver.player()).itemPairs.isEmpty());
        GameDriver.press(GameDriver.RSK);
        until(() -> opened.toString().contains("URL: http://127.0.0.1:" + GameDriver.server.port() + "/download?id=2"));

        // Each recorded request is checked in order: its type as listed, result code 1 only on the
        // first, and the same client fields on all. Request 2 carries the registered nickname, and
        // request 5 carries that user's id and book 1.
        int[] types = {502, 1, 2, 502, 504, 503, 501, 501, 601};
        for (int i = 0; i < types.length; i++) {
            GameServer.Received r = got.get(i);
            assertEquals(types[i], r.type);
            assertEquals(i == 0 ? 1 : 0, r.resultCode);
            assertEquals("1 1.0.0 N73 0 1", r.minLevel + " " + r.version + " " + r.model + " " + r.spend + " " + r.price);
        }
        assertEquals("yanqing", got.get(2).nickname);
        assertEquals(got.get(2).userId, got.get(5).userId);
        assertEquals(1, got.get(5).bookId);
    }

    /** Talks to the NPC in front (FIRE through the script's page) until the game shows the screen. */
    private static void talkUntil(int screen) throws Exception {
        // Up to 8 FIRE presses page through the NPC's script. After that, waitScreen fails if the
        // screen has not appeared within 5 s.
        for (int i = 0; i < 8 && GameDriver.screen() != screen; i++) {
            GameDriver.press(GameDriver.FIRE);
        }
        GameDriver.waitScreen(screen, 5000);
    }

    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; !done.call(); i++) {
            assertTrue("timed out", i < 500);
            Thread.sleep(20);
        }
    }

    /** Waits for the form with this title to be the current screen. */
    private static Form form(String title) throws Exception {
        // Polls until the current displayable is a Form whose title matches exactly.
        until(() -> GameDriver.current() instanceof Form && ((Form) GameDriver.current()).getTitle().equals(title));
        return (Form) GameDriver.current();
    }
}
