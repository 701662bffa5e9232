/*
 * Models one piece on the playfield: its position, heading, shot power and draw offset, plus a
 * small static planner that picks shots. Each frame update() sets the draw offset from power and
 * heading, then acts by lane.kind. Kind 0 reads input flags to turn and charge, and fires when
 * charging stops. Kind 1 runs think(). Kind 2 first drains queued packets into aimHeading and
 * aimPower, then runs think(). planShot, planShotAt and planPass seed static search state. think()
 * then runs one simulated trial per frame and keeps the best with recordTrial, then hands off to
 * mode 0, which turns to aimHeading and charges to aimPower before sendFinish launches the ball.
 * Because the planner state is static, all racers share a single plan.
 */
import javax.microedition.lcdui.Graphics;

final class Racer {
    /**
     * Distances passed through Game.scale. attraction() pulls hardest at reachRange and drops to
     * zero at pullRange, and followBall redirects the ball once a racer comes within nearRange of
     * it.
     */
    public static final int smallStep = Game.scale( 131072 );
    public static final int pullRange = Game.scale( 393216 );
    private static int reachRange = Game.scale( 196608 );
    public static final int nearRange = Game.scale( 65536 );
    /**
     * Pixel margin used by paint() to cull, so a racer whose centre lies just off the 128 by 160
     * screen still gets drawn.
     */
    private static final int drawMargin = Game.toPixels( 196608 );

    public int x, y;


    /**
     * Wrapped into the range 0 to 23592960, the full turn every wrap call here uses, so 11796480
     * is half a turn.
     */
    public int heading;
    /**
     * Set by aim() and cleared by release(). While it is false, paint() lets the draw offset
     * spring back and shows no gauge.
     */
    private boolean aimed;
    public int role;
    /**
     * Only role 0 gets a nonzero speed in the constructor. Other roles stay at 0 until
     * setSpeedPercent is called, so moveTowardX leaves them in place.
     */
    private int speed;
    /**
     * Rests at 393216 and is charged up to at most 1572864. A value above rest means a shot is
     * being charged.
     */
    private int power;

    /**
     * Planner state: 0 turns and charges toward aimHeading/aimPower, 1 sweeps goal shots, 2
     * searches a pass, 3 searches a shot to a spot.
     */
    private static int aiMode;
    private static Racer receiver;
    private static boolean attacking;

    private static int spotIndex;

    /**
     * A multiple of 79872 from 0 to 638976. The mode-1 target x is -319488 plus this, so the sweep
     * spans -319488 to 319488.
     */
    private static int sweepOffset;

    private static int trialPower;

    /**
     * Angle of the current trial. narrowSearch moves it between angleLow and angleHigh.
     */
    private static int lastCheck;

    private static int attempts;

    private static int bestPower;

    private static int powerLow;

    private static int score;

    private static int angleLow;

    private static int angleHigh;

    private static int powerHigh;

    private static int bestAngle;

    private static int aimHeading;

    /**
     * 393216 means no shot is pending. Mode 0 charges only while aimPower differs from it, and the
     * kind-2 packet loop reads only while it equals it.
     */
    private static int aimPower;

    /**
     * Set by each plan* call so the next think() call consumes the frame and runs no trial.
     */
    private static boolean skipFrame;

    /**
     * The player that controls this racer right now. aim() may swap it to the partner, and
     * release() swaps it back.
     */
    public Player lane;
    public Player originalLane;
    /**
     * Computed once in the static block below. Both steerTowards and attraction depend on it and
     * on the ranges above.
     */
    private static final int basePower;
    private static final int deflectRange;
    /**
     * Converts power into the draw offset set in update().
     */
    private static final int powerScale;
    /**
     * Three animation rows of eight x,y pairs, one pair for each sprite drawn around the racer
     * when effect 9 is on.
     */
    private static final int[][] effectOffsets;

    /**
     * Draw displacement in the same units as positions. getVelX/getVelY turn it into pixel shifts.
     */
    private int offsetX;

    private int offsetY;

    /**
     * Always -3/4 of the offset. paint() copies it into the offset while not aimed, so an offset
     * of 400 becomes -300, then 225, ringing down to 0.
     */
    private int restX;

    private int restY;
    /**
     * Records that aim() handed control to the partner lane, so release() knows to hand it back.
     */
    private boolean switched;

    Racer( Player player, int startX, int startY, int racerRole ) {
        originalLane = player;
        lane = player;
        x = startX;
        y = startY;
        heading = 0;
        aimed = false;
        power = 393216;
        role = racerRole;
        // A speed of 196608 equals setSpeedPercent(100).
        if ( racerRole == 0 )
            speed = 196608;
        offsetY = 0;
        offsetX = 0;
        restY = 0;
        restX = 0;
    }

    public final void setSpeedPercent( int percent ) {
        // Linear in percent: 100 gives 196608 and 50 gives 98304. Multiplying before dividing
        // keeps precision.
        speed = percent * 196608 / 100;
    }

    public final void aim() {
        aimed = true;
        // Points the racer straight at the ball before any planned shot changes the heading.
        heading = Game.headingTo( Game.ballX - x, Game.ballY - y );
        if ( Game.hasEffect( 5, lane.partner ) ) {
            switched = true;
            lane = lane.partner;
        }
        Game.selectRacer( this );
        // AI and remote lanes start with their aim at rest power, so mode 0 does nothing until a
        // plan or a power packet sets a real aimPower.
        if ( lane.kind != 0 )
            setAim( heading, 393216 );
        lane.setTarget( this );
    }

    public final void release() {
        lane.clearTarget();
        aimed = false;
        // Back to rest power, so paint() hides the gauge and the kind-0 input path stops firing.
        power = 393216;
        receiver = null;
        if ( switched ) {
            switched = false;
            lane = lane.partner;
        }

    }

    // Pull on the ball for the given distance; zero beyond pullRange.
    private static int attraction( int distance ) {
        // Both formulas have their smallest denominator, 65536, at distance == reachRange. The
        // pull therefore peaks there and weakens both nearer and farther, then drops to 0 at
        // pullRange.
        if ( distance >= pullRange ) return 0;
        else if ( distance < reachRange )
            return Game.div( 131072, reachRange + 65536 - distance );
        else
            return Game.div( 131072, distance + 65536 - reachRange );
    }

    public final void attractBall() {
        // Role 0 exerts no pull at all.
        if ( role != 0 ) {
            int pull = attraction( Game.distance( x - Game.ballX, y - Game.ballY ) );
            if ( Game.hasEffect( 9, lane ) )
                pull += pull / 2;
            if ( pull > 0 ) {
                int[] direction = {
                        Game.ballX - x, Game.ballY - y };
                // direction runs from racer to ball. Subtracting it from the velocity draws the
                // ball toward the racer.
                Game.normalize( direction );
                Game.ballVelX -= Game.mul( pull, direction[0] );
                Game.ballVelY -= Game.mul( pull, direction[1] );
            }
        }

    }

    public final byte[] headingPacket() {
        // Type byte 2 followed by the heading as an int at offset 1. The kind-2 branch of update()
        // reads the same layout back into aimHeading.
        byte[] packet = new byte[ 5 ];
        packet[0] = 2;
        FrameQueue.writeInt( packet, 1, heading );
        return packet;
    }

    private void sendFinish() {
        Game.placeBall( x, y, heading );
        if ( Game.isNetworked() ) {
            Game.reportShot( lane.kind );
            // Only a local human sends the shot as a heading packet and then a type-3 power
            // packet. The remote side's packet loop sets aimHeading first and stops reading once
            // aimPower arrives.
            if ( lane.kind == 0 ) {
                FrameQueue.queueOutgoing( headingPacket() );
                byte[] packet = new byte[ 5 ];
                packet[0] = 3;
                FrameQueue.writeInt( packet, 1, power );
                FrameQueue.queueOutgoing( packet );
                FrameQueue.flushAcks();
            }
        }
        Game.launchBall( heading, power, lane.kind != 1 );
        // Comes after the launch because launchBall needs the charged power, and release() resets
        // power to rest.
        release();
    }

    public final int dangerScore() {
        Racer center = lane.partner.getCenterPoint();
        int danger = 0;
        if ( Game.isEffectActive( 2 ) ) danger += 30;
        if ( Game.hasEffect( 3, lane ) ) danger += 15;
        if ( lane != originalLane ) danger += 20;
        // True when racer and partner centre lie on opposite sides of x = 0. The penalty grows
        // with |center.x| measured against 360448.
        if ( x < 0 && center.x >= 0 || x >= 0 && center.x < 0 )
            danger += Game.mul( 40, Game.div( Game.abs( center.x ), 360448 ) );
        // The result can be negative, because effect 8 subtracts after all the additions.
        if ( Game.hasEffect( 8, center.lane ) ) danger -= 30;
        return danger;
    }

    // Returns { power, angle } for a shot towards the given point, bent away from the nearest blocker.
    private int[] steerTowards( int toX, int toY ) {
        int[] direction = {
                toX - x, toY - y };
        Game.normalize( direction );
        int fromX = x, fromY = y;
        Racer nearest = null;
        int nearestDistance = Integer.MAX_VALUE;
        int playerIndex = Game.players.length;
        while ( --playerIndex >= 0 ) {
            Player player = Game.players[playerIndex];
            int racerIndex = player.points.length;
            while ( --racerIndex >= 0 ) {
                Racer racer = player.points[racerIndex];
                // Skips the shooter and the target (matched by exact position) and every racer
                // whose role is not 1, so only other role-1 racers can block.
                if ( ( racer.x == fromX && racer.y == fromY )
                        || ( racer.x == toX && racer.y == toY ) || racer.role != 1 )
                    continue;
                int distance = Game.segmentDistance( racer.x, racer.y, fromX, fromY, toX, toY );
                if ( distance < nearestDistance ) {
                    nearest = racer;
                    nearestDistance = distance;
                }
            }
        }

        int deflection = 0;
        // nearest is non-null here because nearestDistance only falls below its MAX_VALUE start
        // when a racer was found.
        if ( nearestDistance < pullRange ) {
            int nearestX = nearest.x, nearestY = nearest.y;
            // The sign of this cross product tells which side of the shot line the blocker is on,
            // and so which way to bend. The bend grows as the blocker gets closer, from 0 at
            // pullRange up to pullRange when it sits on the line.
            deflection = Game.mul( fromX, toY ) + Game.mul( fromY, nearestX ) + Game.mul( toX, nearestY )
                    - Game.mul( fromX, nearestY ) - Game.mul( fromY, toX ) - Game.mul( nearestX, toY ) < 0
                    ? pullRange - nearestDistance
                    : nearestDistance - pullRange;
        }

        // deflectRange equals pullRange and |deflection| never exceeds pullRange, so the bend adds
        // at most 589824 either way.
        int angle = Game.wrap( Game.atan2( direction[1], direction[0] ), 0, 23592960 )
                + Game.mul( 589824, Game.div( deflection, deflectRange ) );
        // Power is basePower plus a share of the headroom to 1572864 that grows with distance over
        // 2490368, plus up to 262144 for a bend. It is capped at 1572864 and then given ±65536
        // noise.
        int strength = Game.min( 1572864, basePower
                + Game.mul( 1572864 - basePower, Game.div( Game.distance( toX - x, toY - y ), 2490368 ) )
                + Game.mul( 262144, Game.div( Game.abs( deflection ), deflectRange ) ) )
                + Game.randomRange( Game.random, -65536, 65536 );
        int jitteredAngle = angle + Game.randomRange( Game.random, -327680, 327680 );
        // Effect 2 halves the power after the noise; the final clamp keeps it within 0 to 1572864.
        if ( Game.isEffectActive( 2 ) ) strength /= 2;
        int[] shot = {
                Game.clamp( strength, 0, 1572864 ), Game.normalizeAngle( jitteredAngle ) };
        return shot;
    }

    public final void planShotAt( int spot, boolean attacking ) {
        aiMode = 3;
        spotIndex = spot;
        Racer.attacking = attacking;
        int[] shot = steerTowards( Game.spotX[spot], Game.spotY[spot] );
        trialPower = shot[0];
        int angle = shot[1];
        // The window collapses onto the first angle, so the first miss makes narrowSearch step a
        // fixed 327680 rather than bisect.
        angleLow = angle;
        angleHigh = angle;
        lastCheck = angle;
        attempts = 0;
        bestAngle = 0;
        bestPower = 0;
        // A spot shot's trial can score -10.
        score = -11;
        skipFrame = true;
    }

    public static void planShot( boolean attacking ) {
        aiMode = 1;
        Racer.attacking = attacking;
        attempts = 0;
        // Mode 1 only varies the angle, so every sweep trial uses full power and bestPower ends as
        // 1572864.
        trialPower = 1572864;
        lastCheck = 0;
        sweepOffset = Game.randomRange( Game.random, 0, 9 ) * 79872;
        bestAngle = 0;
        bestPower = 0;
        // The lowest mode-1 value is 10 - 10 = 0, so -1 lets the first trial win.
        score = -1;
        skipFrame = true;
    }

    public final void planPass( Racer receiver, boolean attacking ) {
        aiMode = 2;
        Racer.attacking = attacking;
        Racer.receiver = receiver;
        int[] shot = steerTowards( receiver.x, receiver.y );
        trialPower = shot[0];
        lastCheck = shot[1];
        attempts = 0;
        // Both windows collapse onto the steered shot so the first miss widens them by a fixed
        // step.
        angleHigh = angleLow = lastCheck;
        powerHigh = powerLow = trialPower;
        bestAngle = 0;
        bestPower = 0;
        score = -1;
        skipFrame = true;
    }

    // Bisects the trial angle depending on which side the simulated shot missed.
    private static void narrowSearch( int result ) {
        // Result 3 moves the angle up and result 4 moves it down; any other result leaves it
        // alone. If lastCheck sits on the bound it moves toward, the window widens by 327680. For
        // example, with low = high = 1000000, result 3 gives low 1000000 and high = lastCheck =
        // 1327680. Otherwise it bisects toward that bound.
        if ( result == 3 ) {
            if ( lastCheck == angleHigh ) {
                angleLow = lastCheck;
                angleHigh = lastCheck += 327680;
            } else {
                angleLow = lastCheck;
                lastCheck = ( lastCheck + angleHigh ) / 2;
            }
        } else if ( result == 4 )
            if ( lastCheck == angleLow ) {
                angleHigh = lastCheck;
                angleLow = lastCheck -= 327680;
            } else {
                angleHigh = lastCheck;
                lastCheck = ( lastCheck + angleLow ) / 2;
            }
    }

    private static void recordTrial( int value ) {
        if ( value > score ) {
            score = value;
            // Each trial whose score beats the best so far keeps its angle and power; ties keep
            // the earlier trial, and score starts below any trial's value so the first trial
            // always wins.
            bestAngle = lastCheck;
            bestPower = trialPower;
        }
    }

    private void think() {
        if ( Game.isPaused() ) return;
        // Consumes the frame on which a plan was set up, so the first trial runs a frame later.
        if ( skipFrame ) {
            skipFrame = false;
            return;
        }
        int done = 0;
        switch ( aiMode ) {
            case 0: {
                boolean spinning = Game.isEffectActive( 4 );
                if ( aimHeading != heading && !spinning ) {
                    int diff;
                    // A difference beyond half a turn shifts heading by a full turn so it takes
                    // the short way. Heading 23000000 with aim 500000 gives diff 1092960 and
                    // heading -592960, which steps to -270523 and wraps to 23322437.
                    if ( ( diff = aimHeading - heading ) != 0 ) {
                        if ( diff < -11796480 ) {
                            diff += 23592960;
                            heading -= 23592960;
                        } else if ( diff > 11796480 ) {
                            diff -= 23592960;
                            heading += 23592960;
                        }
                        // Moves 322437 per frame. min/max stops exactly at aimHeading and does not
                        // overshoot.
                        if ( diff > 0 ) heading = Game.wrap(
                                Game.min( heading + 322437, aimHeading ), 0, 23592960 );
                        else
                            heading = Game.wrap( Game.max( heading - 322437,
                                                         aimHeading ), 0, 23592960 );
                    }
                } else if ( aimPower != 393216 ) {
                    // While spinning, charging starts only when the heading comes within 161218,
                    // half of one spin step, of a heading set back from the aim. The set-back
                    // grows with the charge: lead runs 0 to 1200 as aimPower runs 393216 to
                    // 1572864, so at full charge it is 9437184.
                    if ( spinning && power == 393216 ) {
                        int lead = ( ( aimPower - 393216 ) * 1200 ) / 1179648;
                        int releaseHeading = Game.wrap( aimHeading - (int) ( 7864320L * lead / 1000L ), 0, 23592960 );
                        int offset = ( heading + 23592960 - releaseHeading ) % 23592960;
                        // This break leaves the switch with done still 0, so the wait repeats next
                        // frame.
                        if ( offset > 161218 && offset < 23431742 ) break;
                    }
                    // Charges 40304 per frame, so rest to 1572864 takes 30 frames. Heading snaps
                    // to aimHeading on the frame power arrives.
                    power = Game.min( power + 40304, aimPower );
                    if ( power == aimPower ) {
                        heading = aimHeading;
                        sendFinish();
                    }
                }
                break;
            }
            case 1: {
                int goalY = lane.side == 1 ? -1572864
                                                  : 1572864;
                // Takes only the angle. steerTowards adds fresh noise to it on each call, aiming
                // at the sweep point on the goal line for this side.
                lastCheck = steerTowards( -319488 + sweepOffset, goalY )[1];
                int result = Game.simulateShot( x, y, trialPower, lastCheck, goalY, !attacking );
                int value = 10;
                attempts++;
                if ( attacking ) {
                    if ( result == 0 )
                        value = 100;
                } else if ( result == 1 )
                    value = Game.simulatedHit().lane != Game.lastKicker.lane ? 100 : 50;
                int flags;
                if ( ( ( flags = Game.simulationFlags() ) & 2 ) != 0 ) value += attacking ? -10 : 10;
                if ( ( flags & 1 ) != 0 ) value += 10;
                recordTrial( value );
                // Each trial steps 79872 along the sweep, and nine attempts cover the nine
                // positions.
                sweepOffset = ( sweepOffset + 79872 ) % 638977;
                done = attempts == 9 ? 1 : 0;
                break;
            }
            case 2: {
                if ( attacking ) {
                    attempts++;
                    int result = Game.simulatePass( x, y, trialPower, Game.normalizeAngle( lastCheck ), receiver );
                    int value = 10;
                    if ( result == 0 ) value += 100;
                    int flags;
                    if ( ( ( flags = Game.simulationFlags() ) & 2 ) != 0 ) value -= 10;
                    if ( ( flags & 1 ) != 0 ) value += 10;
                    recordTrial( value );
                    // A pass that gets through is kept and jittered nearby in case a better one
                    // exists. A miss steers the angle with narrowSearch and the power with the
                    // same widen-or-bisect rule, using steps of 131072 bounded by 0 and 1572864.
                    if ( result == 0 ) {
                        lastCheck += Game.randomRange( Game.random, -327680, 327680 );
                        trialPower = Game.clamp( trialPower + Game.randomRange(
                                            Game.random, -131072, 131072 ), 0, 1572864 );
                    } else {
                        narrowSearch( result );
                        switch ( result ) {
                            case 1:
                                // Result 1 lowers the power and result 2 raises it.
                                if ( trialPower == powerLow ) {
                                    powerHigh = trialPower;
                                    powerLow = trialPower = Game.max( trialPower - 131072, 0 );
                                } else {
                                    powerHigh = trialPower;
                                    trialPower = ( trialPower + powerLow ) / 2;
                                }
                                break;
                            case 2:
                                if ( trialPower == powerHigh ) {
                                    powerLow = trialPower;
                                    powerHigh = trialPower = Game.min( trialPower + 131072, 1572864 );
                                } else {
                                    powerLow = trialPower;
                                    trialPower = ( trialPower + powerHigh ) / 2;
                                }
                        }
                    }
                    done = attempts == 3 ? 1 : 0;
                } else {
                    attempts++;
                    Game.simulatePass( x, y, trialPower, Game.normalizeAngle( lastCheck ), receiver );
                    Racer hit = Game.simulatedHit();
                    int value;
                    // Ranks what the simulated pass hits: any other-lane racer 100, the last
                    // kicker 10, the receiver 40, another racer of this lane 70, nothing 0. Flag
                    // bit 2 adds 100.
                    if ( ( hit != null )
                            && ( hit.lane != lane ) )
                        value = 100;
                    else if ( hit == null )
                        value = 0;
                    else if ( hit == Game.lastKicker )
                        value = 10;
                    else if ( hit == receiver )
                        value = 40;
                    else
                        value = 70;
                    int flags;
                    if ( ( ( flags = Game.simulationFlags() ) & 2 ) != 0 )
                        value += 100;
                    if ( ( flags & 1 ) != 0 ) value += 10;
                    recordTrial( value );
                    // The defending search only climbs: each trial turns up to 655360 further and
                    // adds up to 262144 power.
                    lastCheck += Game.randomRange( Game.random, 0, 655360 );
                    trialPower = Game.min( trialPower + Game.randomRange(
                                        Game.random, 0, 262144 ), 1572864 );
                    done = attempts == 3 ? 1 : 0;
                }
                break;
            }
            case 3: {
                int spot = spotIndex;
                int spotX = Game.spotX[spot];
                int spotY = Game.spotY[spot];
                attempts++;
                int result = Game.simulateToPoint( x, y, trialPower, Game.normalizeAngle( lastCheck ), spotX, spotY );
                int value;
                // A hit that reaches the spot (result 0) scores 110 or 80 depending on whose lane
                // it is and whether attacking; a miss scores 50 or 10. No hit scores 0.
                if ( result == 0 ) {
                    if ( Game.simulatedHit() == null )
                        value = 0;
                    else if ( Game.simulatedHit().lane == lane )
                        value = 10 + ( attacking ? 100 : 70 );
                    else
                        value = 10 + ( attacking ? 70 : 100 );
                } else {
                    if ( Game.simulatedHit() == null )
                        value = 0;
                    else if ( Game.simulatedHit().lane == lane )
                        value = 10 + ( attacking ? 40 : 0 );
                    else
                        value = 10 + ( attacking ? 0 : 40 );
                }
                if ( ( Game.simulationFlags() & 2 ) != 0 )
                    value += attacking ? -10 : 10;
                recordTrial( value );
                narrowSearch( result );
                // Power rises 262144 per trial, so three trials use p, p + 262144 and p + 524288,
                // capped at 1572864.
                trialPower = Game.min( trialPower + 262144, 1572864 );
                done = attempts == 3 ? 1 : 0;
                break;
            }
            default:
                break;
        }

        if ( done != 0 ) {
            // Hands the best trial to mode 0, which turns and charges to it. While effect 4 spins
            // the racer, the heading is scattered up to ±1966080.
            setAim( Game.normalizeAngle( bestAngle ), bestPower );
            if ( Game.isEffectActive( 4 ) ) aimHeading = Game.wrap( aimHeading + Game.randomRange( Game.random, -1966080, 1966080 ), 0, 23592960 );
            aiMode = 0;
        }

    }

    private static void setAim( int newHeading, int newPower ) {
        aimHeading = newHeading;
        aimPower = newPower;
    }

    private void moveTowardX( int targetX ) {
        // Per call the racer moves 41/1000 of step: speed 196608 moves 8060, or 12091 with effect
        // 8. min/max stop it at targetX.
        int step = Game.hasEffect( 8, lane ) ? ( 3 * speed ) / 2
                : speed;
        if ( targetX > x ) x = Game.min( targetX, x + ( step * 41 ) / 1000 );
        else
            x = Game.max( targetX, x - ( step * 41 ) / 1000 );
    }

    public final void followBall() {
        // Acts only in game state 0 and while the partner lane lacks effect 3.
        if ( Game.state == 0 && !Game.hasEffect( 3, lane.partner ) ) {
            boolean wasNear = Game.distance( x - Game.ballX, y - Game.ballY ) <= nearRange;
            Racer nearest = lane.partner.findClosestPoint( Game.ballX, Game.ballY );
            // When the partner's closest point holds a slow ball within reachRange, the target x
            // splits the span -360448 to 360448 by that point's distance to each end on goalY.
            // Equal distances give 0, and toRight = 0 gives -360448.
            if ( Game.distance( nearest.x - Game.ballX, nearest.y - Game.ballY ) <= reachRange
                    && Game.ballSpeed() <= Game.scale( 786432 ) ) {
                int goalY = lane.side == 1 ? 1572864
                                                   : -1572864;
                int toRight = Game.distance( nearest.x + 360448, nearest.y - goalY );
                moveTowardX( -360448 + Game.mul( Game.div( toRight,
                        toRight + Game.distance( nearest.x - 360448, nearest.y - goalY ) ), 720896 ) );
            } else {
                int ballX = Game.ballX;
                int ballY = Game.ballY;
                int velX = Game.ballVelX;
                int velY = Game.ballVelY;
                int width = 851968;
                boolean topSide = lane.side == 1;
                // Each branch predicts the ball's x at this racer's y and clamps it to ±425984. A
                // ball heading away and already past gets the centre. A ball heading away but not
                // yet past uses a unit vertical speed toward the racer. The final branch runs only
                // when velY is nonzero, so its division never divides by zero.
                if ( velY >= 0 && !topSide ) {
                    if ( ballY < y - 65536 )
                        moveTowardX( 0 );
                    else {
                        velY = -65536;
                        moveTowardX( Game.clamp(
                                ballX + Game.mul( Game.div( y - ballY, velY ), velX ), -width / 2, width / 2 ) );
                    }
                } else if ( velY <= 0 && topSide ) {
                    if ( ballY > y + 65536 )
                        moveTowardX( 0 );
                    else {
                        velY = 65536;
                        moveTowardX( Game.clamp(
                                ballX + Game.mul( Game.div( y - ballY, velY ), velX ), -width / 2, width / 2 ) );
                    }
                } else {
                    moveTowardX( Game.clamp( ballX + Game.mul( Game.div( y - ballY, velY ), velX ), -width / 2, width / 2 ) );
                }
            }
            int[] direction = {
                    Game.ballX - x, Game.ballY - y };
            // Fires only on the frame the racer comes within nearRange. It puts the ball 66536 out
            // along the racer-to-ball line and turns its velocity away from the racer, keeping its
            // speed.
            if ( !wasNear && Game.distance( direction[0], direction[1] ) <= nearRange && !Game.isBallHeld() ) {
                Game.normalize( direction );
                Game.ballX = x + Game.mul( 66536, direction[0] );
                Game.ballY = y + Game.mul( 66536, direction[1] );
                int ballSpeed = Game.distance( Game.ballVelX, Game.ballVelY );
                Game.ballVelX = Game.mul( ballSpeed, direction[0] );
                Game.ballVelY = Game.mul( ballSpeed, direction[1] );
            }
        }
    }

    public final void update() {
        // The offset points against the heading unless the view is flipped, and grows with charged
        // power.
        int scaled = Game.mul( powerScale, power );
        if ( Game.flipped ) {
            offsetX = Game.mul( scaled, Game.directionX( heading ) );
            offsetY = Game.mul( scaled,
                                  Game.directionY( heading ) );
        } else {
            offsetX = -Game.mul( scaled, Game.directionX( heading ) );
            offsetY = -Game.mul( scaled, Game.directionY( heading ) );
        }
        updateRestOffset();
        // Effect 4 spins every racer's heading 322437 per frame, whatever controls it.
        if ( Game.isEffectActive( 4 ) ) heading = Game.wrap( heading + 322437, 0, 23592960 );
        if ( lane.kind == 1 ) {
            think();
        } else if ( lane.kind == 0 ) {
            int flags = lane.getFlags();
            // Holding flag 4 charges 40304 per frame unless chargeLocked. The return blocks
            // turning while charging.
            if ( ( flags & 4 ) != 0 && !Game.chargeLocked ) {
                power = Game.min( 1572864, power + 40304 );
                return;
            }
            // Charge ended with power above rest, so fire.
            if ( power > 393216 ) {
                sendFinish();
                return;
            }
            if ( Game.isEffectActive( 4 ) ) return;
            if ( ( flags & 1 ) != 0 ) {
                // A hold timer of -1 is left untouched. Otherwise it adds 41 per frame of turning.
                if ( Game.leftHoldTime != -1 )
                    Game.leftHoldTime += 41;
                heading = Game.wrap( heading - 322437, 0, 23592960 );
            }
            if ( ( flags & 2 ) != 0 ) {
                if ( Game.rightHoldTime != -1 )
                    Game.rightHoldTime += 41;
                heading = Game.wrap( heading + 322437, 0, 23592960 );
            }
        } else if ( lane.kind == 2 ) {
            byte[] packet = lane.peekSnapshot();
            // Reads packets only while no power is pending, so a type-3 packet stops the loop
            // until the shot fires. An unknown type breaks out and stays queued. Types 2, 3 and 7
            // carry an int at offset 1; types 4, 5 and 6 a byte at 1; type 8 a byte at 1 and a
            // short at 2.
            while ( packet != null && aimPower == 393216 ) {
                if ( packet[0] == 2 ) {
                    aimHeading = FrameQueue.readInt( packet, 1 );
                    lane.removeSnapshot();
                } else if ( packet[0] == 3 ) {
                    aimPower = FrameQueue.readInt( packet, 1 );
                    lane.removeSnapshot();
                } else if ( packet[0] == 4 ) {
                    byte turn = packet[1];
                    lane.finishTurn( turn );
                    lane.removeSnapshot();
                } else if ( packet[0] == 5 ) {
                    int racerIndex = packet[1];
                    // An index outside the lane's points is dropped, but the packet is still
                    // removed.
                    if ( racerIndex >= 0 && racerIndex < lane.points.length )
                        Game.assignRacer( lane.points[racerIndex] );
                    lane.removeSnapshot();
                } else if ( packet[0] == 6 ) {
                    if ( packet[1] == 0 )
                        Game.onRemoteSignalOff();
                    else
                        Game.onRemoteSignalOn();
                    lane.removeSnapshot();
                } else if ( packet[0] == 7 ) {
                    Game.applyRemoteValue( FrameQueue.readInt( packet, 1 ) );
                    lane.removeSnapshot();
                } else {
                    if ( packet[0] != 8 ) break;
                    Game.applyRemoteEvent( packet[1], FrameQueue.readShort( packet, 2 ) );
                    lane.removeSnapshot();
                }
                packet = lane.peekSnapshot();
            }
            // Remote lanes sit in mode 0, so think() turns to the received heading and charges to
            // the received power.
            think();
        }
    }

    public final void setOffset( int newOffsetX, int newOffsetY ) {
        // Mirrors the offset in a flipped view, as update() does.
        if ( Game.flipped ) {
            offsetX = -newOffsetX;
            offsetY = -newOffsetY;
        } else {
            offsetX = newOffsetX;
            offsetY = newOffsetY;
        }
        updateRestOffset();
    }

    private void updateRestOffset() {
        restX = -3 * offsetX / 4;
        restY = -3 * offsetY / 4;
    }

    public final int getVelX() {
        // Shifts by 16 after scaling by 6, so an offset of 65536 draws 6 pixels off.
        return ( offsetX * 6 ) >> 16;
    }

    public final int getVelY() {
        return ( offsetY * 6 ) >> 16;
    }

    public final void paint( Graphics graphics ) {
        int screenX = Game.screenX( Game.flipped ? -x : x );
        int screenY = Game.screenY( Game.flipped ? -y : y );
        // Skips drawing when the sprite plus margin lies fully outside the 128 by 160 screen.
        if ( screenX - drawMargin >= 128 || screenX + drawMargin < 0 || screenY - drawMargin >= 160 || screenY + drawMargin < 0 ) return;
        if ( aimed && Game.isEffectActive( 4 ) ) {
            int animation;
            // Frame 0 to 2 from a 400-unit cycle of Game.time.
            Game.drawAnimation( ( animation = Game.animation( 52 ) ),
                             graphics, ( 3 * ( Game.time % 400 ) ) / 400,
                             screenX - Game.animationWidth( animation ) / 2,
                             screenY - Game.animationHeight( animation ) / 2 );
        }
        if ( Game.hasEffect( 9, lane ) && role != 0 ) {
            // Row 0 to 2 picks ring size. The eight draws use its pairs in order with transforms
            // 0, 5, 3 and 6.
            int[] offsets = effectOffsets[( 3 * ( Game.time % 400 ) ) / 400];
            int straight = Game.sprite( 70 );
            int diagonal = Game.sprite( 71 );
            Game.drawSpriteTransformed( straight, graphics, 0, screenX + offsets[0], screenY + offsets[1], 0 );
            Game.drawSpriteTransformed( straight, graphics, 0, screenX + offsets[2], screenY + offsets[3], 5 );
            Game.drawSpriteTransformed( straight, graphics, 0, screenX + offsets[4], screenY + offsets[5], 3 );
            Game.drawSpriteTransformed( straight, graphics, 0, screenX + offsets[6], screenY + offsets[7], 6 );
            Game.drawSpriteTransformed( diagonal, graphics, 0, screenX + offsets[8], screenY + offsets[9], 0 );
            Game.drawSpriteTransformed( diagonal, graphics, 0, screenX + offsets[10], screenY + offsets[11], 5 );
            Game.drawSpriteTransformed( diagonal, graphics, 0, screenX + offsets[12], screenY + offsets[13], 3 );
            Game.drawSpriteTransformed( diagonal, graphics, 0, screenX + offsets[14], screenY + offsets[15], 6 );
        }
        int velX = getVelX();
        int velY = getVelY();
        // Each paint steps the spring-back one stage; getVelX/getVelY were read first so this
        // frame uses the old offset.
        if ( !aimed ) {
            offsetX = restX;
            offsetY = restY;
            updateRestOffset();
        }
        // Transform 3 when exactly one of side 0 and the flipped view holds.
        int transform = ( lane.side == 0 ) ^ ( Game.flipped ) ? 3 : 0;
        if ( role == 0 && Game.hasEffect( 3, lane.partner ) ) {
            Game.drawSprite(
                    Game.sprite( 67 ), graphics, 0, screenX, screenY, transform, 3 );
        } else if ( role == 0
                && Game.hasEffect( 8, lane ) ) {
            int frame;
            // time % 1000 * 6 / 1000 gives 0 to 5; 4 maps to 2 and 5 to 1, giving the ping-pong 0,
            // 1, 2, 3, 2, 1.
            if ( ( frame = Game.time % 1000 * 6 / 1000 ) >= 4 ) frame = 6 - frame;
            Game.drawSprite( Game.sprite( 68 ), graphics, frame, screenX, screenY, transform, 3 );
        } else {
            int body = Game.sprite( lane.getBodySprite() );
            int middle = Game.sprite( lane.getMiddleSprite() );
            int trail = Game.sprite( 66 );
            int left = screenX - Game.spriteWidth( body ) / 2;
            int top = screenY - Game.spriteHeight( body ) / 2;
            if ( velX != 0 || velY != 0 )
                Game.drawSprite( trail, graphics, 0, left, top, transform, 20 );
            // The middle sprite sits at half the displacement and the body at the full one. The
            // trail stays at the rest position and shows only while displaced.
            Game.drawSprite( middle, graphics, 0, left + velX / 2, top + velY / 2, transform, 20 );
            Game.drawSprite( body, graphics, 0, left + velX, top + velY, transform, 20 );
        }
        if ( !aimed ) return;
        if ( lane.kind == 1 ) {
            // Marks an AI racer still planning with '?' above it.
            if ( aiMode != 0 ) {
                int font = Game.font( 73 );
                Game.drawChar( font, graphics, '?', screenX, screenY - 2
                        * Game.fontHeight( font ), 17 );
            }
        }
        if ( power > 393216 ) {
            int gap = Game.toPixels( 65536 );
            int gauge;
            int gaugeWidth = Game.imageWidth( gauge = Game.image( 11 ) ) - 2;
            int gaugeHeight = Game.imageHeight( gauge );
            // Fill height is 0 at rest and the full gauge at 1572864; the clip reveals the gauge
            // from its bottom up.
            int filled = ( ( power - 393216 ) * gaugeHeight ) / 1179648;
            int top = screenY - gaugeHeight / 2;
            int left = screenX - ( gap << 1 ) - Game.imageWidth( gauge ) - 2;
            Game.fillRect( graphics, left - 2, top - 2, gaugeWidth + 4, gaugeHeight + 4, Game.barColor() );
            if ( filled > 0 ) {
                graphics.setClip( left, top + gaugeHeight - filled, gaugeWidth, filled );
                Game.drawImage( gauge, graphics, left, top, 20 );
                // Restores the full-screen clip for later drawing.
                graphics.setClip( 0, 0, 128, 160 );
            }
        }
    }

    static {
        // Raise the launch power until a simulated roll no longer dies out.
        int launch = 393216;
        // Steps launch from 393216 by 6553 until a rolled ball covers 196608. Each step moves
        // remaining*41/1000, then remaining is scaled by mul(…, 64225) less attraction(travelled).
        // It relies on reachRange and pullRange being set by the initialisers above, which Java
        // runs first in textual order.
        while ( true ) {
            int remaining = launch;
            int travelled = 0;
            while ( travelled < 196608 ) {
                travelled += remaining * 41 / 1000;
                if ( ( remaining = Game.mul( remaining, 64225 )
                             - attraction( travelled ) ) < 0 ) break;
            }
            // A roll that goes negative, or ends at exactly 0, counts as dying out.
            if ( remaining > 0 ) break;
            launch += 6553;
        }
        basePower = launch;
        deflectRange = pullRange;
        powerScale = Game.div( 58982, 1572864 );
        int straight = Game.sprite( 70 );
        int straightWidth = Game.spriteWidth( straight );
        int straightHeight = Game.spriteHeight( straight );
        int diagonal = Game.sprite( 71 );
        int diagonalWidth = Game.spriteWidth( diagonal );
        int diagonalHeight = Game.spriteHeight( diagonal );

        int[] sizes;
        // Ring sizes of 1, 1.5 and 2 straight-sprite widths, one for each animation row.
        sizes = new int[] { straightWidth, straightWidth * 3 / 2, straightWidth << 1 };
        effectOffsets = new int[ sizes.length ][];
        for ( int index = sizes.length; --index >= 0; ) {
            int offset = ( 707 * sizes[index] ) / 1000;
            // The four straight pairs are left, top, right and bottom at size; the four diagonal
            // pairs are at offset, 707/1000 of size. Each sprite's own size is subtracted on the
            // far side.
            effectOffsets[index] = (new int[] { -sizes[index] - straightWidth, -straightHeight / 2, -straightHeight / 2, -sizes[index] - straightWidth,
                sizes[index], -straightHeight / 2, -straightHeight / 2, sizes[index], -offset - diagonalWidth, -offset - diagonalHeight, offset,
                -offset - diagonalWidth, offset, offset, -offset - diagonalHeight, offset });
        }
    }

}
