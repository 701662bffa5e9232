/*
 * Drives level-0 matches through Emulator frame steps and key presses, then reads Game's static
 * state to check scoring, bounces, catches, shot and pass simulations, computer play, the keeper,
 * match end, pause, hints and heading math. The @Before method resets Game's seed, progress,
 * inventory, records and selection before every test. Most tests then call playLevelZero, which
 * leaves gameState at 1. Emulator.freeBall puts a loose ball at a given position and velocity, so
 * a single frame step shows how Game treats it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MatchTest {

    /**
     * The goal line the tests aim at. Side 0 scores by the ball crossing +GOAL_Y and side 1 by
     * crossing -GOAL_Y, as the match-end test shows.
     */
    private static final int GOAL_Y = 1572864;

    @Before
    public void start() throws Exception {
        Emulator.start();
        // A fixed seed makes the computer's random choices repeat from run to run, so each loop
        // that waits for a goal ends the same way each time.
        Game.random = new Random(5);
        // Level 0 starts at progress 1, so a win can be seen raising progress[0] to 2 and opening
        // progress[1].
        Game.progress = new int[] {1, 0, 0, 0, 0, 0, 0, 0, 0};
        Game.inventory = new int[] {0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        // Records start at zero, so records[0] reading 3 after a won match shows the result was
        // written.
        Game.records = new int[9];
        Game.selectedIndex = 0;
    }

    // Starts level 0 from the level list.
    private static void playLevelZero() {
        Game.setScreen(2);
        // FIRE picks the entry at Game.selectedIndex, which the @Before sets to 0.
        Emulator.press(Canvas.FIRE);
    }


    @Test
    public void matchAgainstTheComputerGoesFromShotsAndCatchesToAGoalAndKickOff() {
        playLevelZero();
        assertEquals(1, Game.gameState);
        // At kick-off the ball's holder belongs to side 0.
        assertSame(Game.players[0], Game.racer.lane);
        int frames = 0;
        boolean computerHeld = false;
        // The loop stops at the first goal. The 8000-frame cap makes a stalled match fail on the
        // assertions instead of hanging.
        while (Game.players[0].wins + Game.players[1].wins == 0 && frames++ < 8000) {
            // The human charges for about a second whenever it holds the ball, then lets go.
            boolean human = Game.racer != null && Game.racer.lane.kind == 0;
            // Fire is held 12 of every 16 frames and released for 4, so each release lets the
            // charged shot go.
            GameCanvas.keysHeld = human && frames % 16 < 12 ? 16 : 0;
            // Notes whether the computer's side ever held the ball, which is checked after the
            // loop.
            computerHeld |= Game.racer != null && Game.racer.lane.kind == 1;
            Emulator.frames(1);
        }
        // Released so the later frames do not charge a shot.
        GameCanvas.keysHeld = 0;
        assertTrue(computerHeld);
        assertTrue(Game.players[0].getStats().total > 0);
        // The loop ends at the first goal, so exactly one side has a win.
        int scorer = Game.players[0].wins == 1 ? 0 : 1;
        assertEquals(1, Game.players[scorer].wins);
        // Twenty frames later Game.state (not gameState) is back at 0, and the side that conceded
        // holds the ball for the kick-off.
        Emulator.frames(20);
        assertEquals(0, Game.state);
        assertSame(Game.players[1 - scorer], Game.racer.originalLane);
    }

    @Test
    public void goalOnlyBetweenThePostsElseTheLinesAndWallsBounce() {
        playLevelZero();
        // At x 262144, just short of the line and moving +y, the ball lies between the posts: one
        // frame scores for side 0 and sets gameState 1.
        Emulator.freeBall(262144, GOAL_Y - 32768, 0, 1310720);
        Emulator.frames(1);
        assertEquals(1, Game.players[0].wins);
        assertEquals(1, Game.state);

        playLevelZero();
        // At x 393216 the ball lies outside the posts: no goal, and velY turns negative off the
        // line.
        Emulator.freeBall(393216, GOAL_Y - 32768, 0, 1310720);
        Emulator.frames(1);
        assertEquals(0, Game.players[0].wins);
        assertTrue(Game.ballVelY < 0);

        playLevelZero();
        // Just inside x 720896 and moving +x, the ball bounces off the side wall.
        Emulator.freeBall(720896 - 32768, 0, 1310720, 0);
        Emulator.frames(1);
        assertTrue(Game.ballVelX < 0);
    }

    @Test
    public void aPieceCatchesTheBallButNotItsOwnShotAtOnce() {
        playLevelZero();
        Racer shooter = Game.racer;
        // A ball at rest on the holder's spot is not caught again by the holder within one frame.
        Emulator.freeBall(shooter.x, shooter.y + 32768, 0, 0);
        Emulator.frames(1);
        assertNotSame(shooter, Game.racer);

        playLevelZero();
        Racer piece = Game.players[1].points[1];
        // Placed 131072 to the right of side 1's second piece and moving left, the ball is caught
        // by that piece within three frames.
        Emulator.freeBall(piece.x + 131072, piece.y, -655360, 0);
        Emulator.frames(3);
        assertSame(piece, Game.racer);
    }

    @Test
    public void simulationsTellGoalCatchPassAndPointWithoutMovingTheBall() {
        playLevelZero();
        int ballX = Game.ballX;
        int ballY = Game.ballY;
        // From the front of side 1's goal straight in, then into side 1's own piece.
        assertEquals(0, Game.simulateShot(0, GOAL_Y - 262144, 1572864, 5898240, GOAL_Y, true));
        Racer blocker = Game.players[1].points[3];
        // Shooting from just in front of side 1's piece 3 returns 1, and simulatedHit reports that
        // piece as the one struck.
        assertEquals(1, Game.simulateShot(blocker.x, blocker.y - 262144, 1572864, 5898240, GOAL_Y, true));
        assertSame(blocker, Game.simulatedHit());

        Racer from = Game.players[0].points[1];
        Racer to = Game.players[0].points[2];
        int heading = Game.headingTo(to.x - from.x, to.y - from.y);
        assertEquals(0, Game.simulatePass(from.x, from.y, 1179648, heading, to));
        // A pass at speed 0 returns 2. Turning the heading 5898240 one way or the other returns 3
        // or 4.
        assertEquals(2, Game.simulatePass(from.x, from.y, 0, heading, to));
        assertEquals(3, Game.simulatePass(from.x, from.y, 1179648, heading - 5898240, to));
        assertEquals(4, Game.simulatePass(from.x, from.y, 1179648, heading + 5898240, to));

        assertEquals(0, Game.simulateToPoint(from.x, from.y, 1179648,
                Game.headingTo(Game.spotX[0] - from.x, Game.spotY[0] - from.y), Game.spotX[0], Game.spotY[0]));
        // None of the simulations moved the real ball.
        assertEquals(ballX, Game.ballX);
        assertEquals(ballY, Game.ballY);
    }

    @Test
    public void computerShootsAtAnOpenGoal() {
        playLevelZero();
        Racer holder = Game.players[1].points[3];
        // Clears a lane: the holder moves to y -655360, and side 0's pieces 3, 2 and 1 line up at
        // x -524288, -589824 and -655360.
        holder.y = -655360;
        int i = 4;
        while (--i >= 1) {
            Game.players[0].points[i].x = -720896 + 65536 * i;
        }
        // Side 1 freezes side 0's keeper, and the items are away.
        Game.sideFlags[1] = 3;
        // Moves side 0's keeper out to x 655360.
        Game.players[0].points[0].x = 655360;
        Game.assignRacer(holder);
        int frames = 0;
        // The computer gets up to 300 frames to shoot and score.
        while (Game.players[1].wins == 0 && frames++ < 300) {
            Emulator.frames(1);
        }
        assertEquals(1, Game.players[1].wins);
    }

    @Test
    public void computerShootsTheTrialThatScoredBest() {
        // An attacking pass reaches the teammate it was tried on.
        Racer catcher = computerPlays(2, 0);
        assertSame(Game.players[1].points[2], catcher);
        // A pass after a failed roll goes where it scored best, to the other side.
        assertEquals(0, computerPlays(5, 1).lane.side);
        // An attacking shot across the middle item stays with its own side.
        assertEquals(1, computerPlays(4, 2).lane.side);
    }

    // Side 1's second piece gets the ball and plans with the seed: an attacking pass (0) or a
    // failed one (1) to the third piece, or an attacking shot across the middle item (2).
    // Returns the piece that catches the shot.
    private static Racer computerPlays(int seed, int plan) {
        // The seed is set before playLevelZero, so every random draw of the match, the planning
        // included, follows from it.
        Game.random = new Random(seed);
        playLevelZero();
        Player computer = Game.players[1];
        Racer holder = computer.points[1];
        Game.assignRacer(holder);
        if (plan == 2) {
            holder.planShotAt(2, true);
        } else {
            holder.planPass(computer.points[2], plan == 0);
        }
        int frames = 0;
        // Waits first for the ball to leave the holder, then for someone to catch it. Both waits
        // share one counter, so together they end by frame 600.
        while (Game.racer == holder && frames++ < 300) {
            Emulator.frames(1);
        }
        while (Game.racer == null && frames++ < 600) {
            Emulator.frames(1);
        }
        return Game.racer;
    }

    @Test
    public void keeperSlidesTowardsTheBallsLine() {
        playLevelZero();
        Racer keeper = Game.players[0].points[0];
        // The ball at x 327680 runs towards side 0's end. Within three frames the keeper ends at
        // positive x, towards the ball's line.
        Emulator.freeBall(327680, 0, 0, -655360);
        Emulator.frames(3);
        assertTrue(keeper.x > 0);
    }

    @Test
    public void threeGoalsEndTheMatchAndAWinOpensTheNextLevel() {
        playLevelZero();
        // With two wins already, this goal is the third. It sets gameState 3, opens progress[1],
        // raises progress[0] from 1 to 2, adds one of the level's special item and stores 3 in
        // records[0].
        Game.players[0].wins = 2;
        Emulator.freeBall(0, GOAL_Y - 32768, 0, 1310720);
        Emulator.frames(30);
        assertEquals(3, Game.gameState);
        assertEquals(1, Game.progress[1]);
        assertEquals(2, Game.progress[0]);
        assertEquals(1, Game.inventory[Player.getSpecial(0)]);
        assertEquals(3, Game.records[0]);

        playLevelZero();
        // When side 1 wins instead, gameState still becomes 3 but progress[2] stays 0.
        Game.players[1].wins = 2;
        Emulator.freeBall(0, -GOAL_Y + 32768, 0, -1310720);
        Emulator.frames(30);
        assertEquals(3, Game.gameState);
        assertEquals(0, Game.progress[2]);
    }

    @Test
    public void rightSoftKeyPausesTheMatchUntilResumed() {
        playLevelZero();
        // The ball moves +x from the middle, so any frame run during the pause would show in
        // ballX.
        Emulator.freeBall(0, 0, 655360, 0);
        Emulator.soft(1);
        assertEquals(4, Game.gameState);
        Emulator.frames(5);
        assertEquals(0, Game.ballX);
        Emulator.soft(1);
        Emulator.frames(1);
        assertTrue(Game.ballX > 0);
    }

    @Test
    public void aimingHintOnTheFourthTurnLastsUntilThePlayerTurnsThenTheTurnMessageFollows() {
        playLevelZero();
        Emulator.frames(20);
        // A fresh assignRacer with turnCount 4 shows message 187 on the next frame.
        Game.turnCount = 4;
        Game.assignRacer(Game.players[0].points[1]);
        Emulator.frames(1);
        assertEquals(187, Game.messageText);
        assertEquals(0, Game.leftHoldTime);
        // Holding 4 for one frame sets leftHoldTime to 82 and leaves rightHoldTime at 0. After 17
        // more frames the message is 184.
        GameCanvas.keysHeld = 4;
        Emulator.frames(1);
        GameCanvas.keysHeld = 0;
        assertEquals(82, Game.leftHoldTime);
        assertEquals(0, Game.rightHoldTime);
        Emulator.frames(17);
        assertEquals(184, Game.messageText);
    }

    @Test
    public void headingAndDirectionAgree() {
        int angle = 0;
        // Samples 19 angles, multiples of 1179648 below 23592960.
        while ((angle += 1179648) < 23592960) {
            int dx = Game.directionX(angle);
            int dy = Game.directionY(angle);
            // Each direction vector has length 65536 within 64, and headingTo returns the angle
            // within 65536.
            assertTrue(Math.abs(Game.distance(dx, dy) - 65536) < 64);
            assertTrue(Math.abs(Game.headingTo(dx, dy) - angle) < 65536);
        }
        // The 3-4-5 triangle scaled by 65536: (196608, 262144) has length 327680.
        assertEquals(327680, Game.distance(196608, 262144));
    }
}
