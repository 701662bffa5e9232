/*
 * Checks the special meter and the effects that Game.sideFlags switches on during a level-0 match.
 * The @Before seeds Game.random with 5, gives one item at inventory index 3 and starts level 0, so
 * each test opens at kick-off. Player.state holds a side's meter, which stops at 3. sideFlags[n]
 * holds the code of the special that side n runs, and is cleared to 0 when it ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class SpecialTest {

    @Before
    public void start() throws Exception {
        Emulator.start();
        Game.random = new Random(5);
        Game.inventory = new int[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        Game.setScreen(2);
        Emulator.press(Canvas.FIRE);
    }


    @Test
    public void itemFillsTheMeterAndAFullMeterBuysTheSpecialItShows() {
        Player human = Game.players[0];
        // Just left of item spot 0 and moving right, the ball crosses the item in one frame. The
        // human's meter rises to 1 and slot 0 closes, then reopens within 120 frames.
        Emulator.freeBall(Game.spotX[0] - 65536, Game.spotY[0], 655360, 0);
        Emulator.frames(1);
        assertEquals(1, human.state);
        assertFalse(Game.isSlotOpen(Game.slotTypes[0]));
        Emulator.frames(120);
        assertTrue(Game.isSlotOpen(Game.slotTypes[0]));

        // With a full meter, giving the human a piece opens gameState 5. The left soft key buys
        // the special shown, setting sideFlags[0] to 3 and emptying the meter.
        human.state = 3;
        Racer piece = human.points[1];
        Game.assignRacer(piece);
        assertEquals(5, Game.gameState);
        Emulator.soft(0);
        assertEquals(1, Game.gameState);
        assertEquals(3, Game.sideFlags[0]);
        assertEquals(0, human.state);
        // Side 1's keeper stands frozen while the ball comes at it.
        Racer keeper = Game.players[1].points[0];
        int keeperX = keeper.x;
        Emulator.freeBall(393216, 655360, 0, 655360);
        Emulator.frames(3);
        assertEquals(keeperX, keeper.x);
        // After 130 more frames special 3 has worn off.
        Emulator.frames(130);
        assertEquals(0, Game.sideFlags[0]);
    }

    @Test
    public void pauseMenuRestartAndLostResultRetryGoBackToTheKickOff() {
        Racer kickOff = Game.racer;
        // Wins at 1:2 and side 1's meter at 2, so the restart can be seen resetting each of them.
        Game.players[0].wins = 1;
        Game.players[1].wins = 2;
        Game.players[1].state = 2;
        // The right soft key pauses, and DOWN then FIRE picks restart.
        Emulator.soft(1);
        Emulator.press(Canvas.DOWN);
        Emulator.press(Canvas.FIRE);
        assertEquals(1, Game.gameState);
        assertEquals(0, Game.players[0].wins);
        assertEquals(0, Game.players[1].wins);
        assertEquals(0, Game.players[1].state);
        assertSame(kickOff, Game.racer);

        Game.players[1].wins = 2;
        // Side 1's third goal loses the match. The left soft key on the result retries: wins are
        // cleared, the human's meter is at 3 and gameState returns to 5.
        Emulator.freeBall(0, -1572864 + 32768, 0, -1310720);
        Emulator.frames(30);
        assertEquals(3, Game.gameState);
        Emulator.soft(0);
        assertEquals(0, Game.players[1].wins);
        assertEquals(3, Game.players[0].state);
        assertSame(kickOff, Game.racer);
        assertEquals(5, Game.gameState);
    }

    @Test
    public void meterStopsAtThreeAndWhileTheOtherSideBlocksIt() {
        Player human = Game.players[0];
        // fillMeter caps at 3, so 2 plus 5 gives 3.
        human.state = 2;
        human.fillMeter(5);
        assertEquals(3, human.state);
        human.state = 0;
        // While sideFlags[1] is 1, the human's meter does not move.
        Game.sideFlags[1] = 1;
        human.fillMeter(1);
        assertEquals(0, human.state);
        // Filling the meter again ends the side's own special.
        Game.sideFlags[1] = 9;
        Game.players[1].fillMeter(1);
        assertEquals(0, Game.sideFlags[1]);
    }

    @Test
    public void eachSpecialActsAgainstTheOtherSide() {
        Player human = Game.players[0];
        Player computer = Game.players[1];
        Racer holder = Game.racer;

        // 4 spins the other side's holder.
        computer.state = 0;
        Game.sideFlags[1] = 4;
        int heading = holder.heading;
        Emulator.frames(1);
        assertNotEquals(heading, holder.heading);
        Game.sideFlags[1] = 0;

        // 5 hands a piece that catches the ball to the other side's keys.
        Game.sideFlags[0] = 5;
        Game.assignRacer(computer.points[1]);
        assertSame(human, Game.racer.lane);
        Game.sideFlags[0] = 0;

        // 6 empties the other meter; 7 takes the items away.
        human.state = 3;
        computer.state = 3;
        Game.assignRacer(human.points[1]);
        // softKey(1) followed by finishTurn(6) takes the computer's meter from 3 to 0.
        Game.softKey(1);
        human.finishTurn(6);
        assertEquals(0, computer.state);
        Game.sideFlags[0] = 7;
        assertFalse(Game.isSlotOpen(Game.slotTypes[2]));

        // 9 strengthens the own pull by half.
        Game.sideFlags[0] = 0;
        Racer piece = human.points[1];
        // The base pull on a resting ball 131072 to the right; with flag 9 it is 1.5 times as
        // strong, within 2 for rounding.
        Emulator.freeBall(piece.x + 131072, piece.y, 0, 0);
        piece.attractBall();
        int pull = Game.ballVelX;
        Game.ballVelX = 0;
        Game.sideFlags[0] = 9;
        piece.attractBall();
        assertEquals(pull + pull / 2, Game.ballVelX, 2);

        // 8 quickens the own keeper.
        Racer keeper = human.points[0];
        Game.sideFlags[0] = 0;
        // Measures one followBall step from x 0 towards a ball at x 655360; with flag 8 the step
        // is 1.5 times longer.
        keeper.x = 0;
        Game.ballX = 655360;
        Game.ballY = -1048576;
        Game.ballVelX = 0;
        Game.ballVelY = -65536;
        keeper.followBall();
        int step = keeper.x;
        keeper.x = 0;
        Game.sideFlags[0] = 8;
        keeper.followBall();
        assertEquals(step * 3 / 2, keeper.x, 2);

        // 2 halves the other side's shot, the human's too.
        int full = fullShotAtKickOff();
        Game.sideFlags[1] = 2;
        assertEquals(full / 2, fullShotAtKickOff(), full / 20);
    }

    // The human holder at a new kick-off charges fully and lets go; returns the ball's speed.
    private static int fullShotAtKickOff() {
        // The flag is saved and set again around the restart, so special 2 applies at the new
        // kick-off.
        int flag = Game.sideFlags[1];
        Game.setScreen(2);
        Emulator.press(Canvas.FIRE);
        Game.sideFlags[1] = flag;
        // Fire held from the menu does not charge.
        Emulator.frames(1);
        // Fire held for 20 frames charges the shot. One frame after release the ball is in flight,
        // and ballSpeed reads it.
        GameCanvas.keysHeld = 16;
        Emulator.frames(20);
        GameCanvas.keysHeld = 0;
        Emulator.frames(1);
        return Game.ballSpeed();
    }
}
