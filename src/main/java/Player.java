/*
 * Holds one side's pieces, its meter state capped at 3, its win count and a first-in first-out
 * queue of byte snapshots. setTarget drives each turn: it reacts to a full meter, and for the
 * computer side (kind 1) it picks the next move by a weighted random choice over open slots, the
 * center piece and the other pieces. It then sends a command through Game. partner must be set
 * before setTarget or findOppositePoint runs, because both read it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * State of one side: its points, current target, queued snapshots and the
 * computer's move choice.
 */
public final class Player {

    public Racer[] points;
    /**
     * Holds the piece whose role reads 0 after construction. createPoints passes role 0 only for
     * index 0.
     */
    private Racer centerPoint;
    public Racer target;
    public int side;
    public int wins;
    public int level;
    public int kind;
    private int flags;
    private int count;
    /**
     * Snapshots are kept oldest first in slots 0 to count-1.
     */
    private byte[][] history = new byte[20][];

    private static int lastResult;
    private int bonus;
    public Player partner;
    private int special;
    /**
     * Meter level from 0 to 3. A value of 3 means full and triggers the turn logic in setTarget
     * and tick.
     */
    public int state;
    /**
     * Set once Game.onTurnStart has run for the current full meter, so setTarget calls it only
     * once. finishTurn, recordResult, reset and the partner's setTarget clear it.
     */
    private boolean pending;

    private int middleSprite;
    private int bodySprite;
    private final Stats stats = new Stats();

    /**
     * total counts the shots this side took that Game.launchBall was told to count.
     */
    public static final class Stats {
        public int total;
    }

    /**
     * One row per level 0 to 8. Column 0 is the bonus chance, 1 the center max speed and 2 the
     * level's special. Column 3 is pitch, 4 speed and 5 delay. Columns 6 and 7 are the sprites of
     * a piece's middle and body.
     */
    private static final int[][] levelTable = {
        {48, 40, 2, 24, 2, 1, 65, 55},
        {50, 80, 1, 25, 1, 0, 57, 54},
        {54, 85, 9, 26, 0, 1, 58, 55},
        {58, 90, 6, 27, 2, 2, 59, 54},
        {62, 95, 5, 28, 1, 0, 60, 54},
        {66, 100, 4, 29, 0, 1, 61, 53},
        {70, 105, 7, 30, 1, 0, 62, 55},
        {74, 110, 8, 31, 2, 2, 63, 54},
        {78, 115, 3, 32, 0, 2, 64, 54}
    };

    public static final int[] localSprites = {56, 53};
    public static final int[] remoteSprites = {57, 54};

    /**
     * level must be 0 to 8. Text ids start at 308 for level 0, so level 3 reads text 311, and all
     * nine texts are fetched on every call.
     */
    public static String getLevelName(int level) {
        String names[] = {Game.getText(308), Game.getText(309), Game.getText(310), Game.getText(311), Game.getText(312), Game.getText(313), Game.getText(314), Game.getText(315), Game.getText(316)};
        return names[level];
    }

    public static String getLevelHint(int level) {
        String hints[] = {Game.getText(317), Game.getText(318), Game.getText(319), Game.getText(320), Game.getText(321), Game.getText(322), Game.getText(323), Game.getText(324), Game.getText(325)};
        return hints[level];
    }

    public static int getPitch(int level) {
        return levelTable[level][3];
    }

    public static int getSpecial(int level) {
        return levelTable[level][2];
    }

    public static int getSpeed(int level) {
        return levelTable[level][4];
    }

    public static int getDelay(int level) {
        return levelTable[level][5];
    }

    public static int getMiddleSprite(int level) {
        return levelTable[level][6];
    }

    public static int getBodySprite(int level) {
        return levelTable[level][7];
    }

    /**
     * Only kind 1 takes its sprites, bonus, speed and special from levelTable. Kind 0 and any
     * other kind use fixed sprites and keep special 3.
     */
    public Player(int kind, int side, int[] coords, int level) {
        this.side = side;
        this.kind = kind;
        this.special = 3;
        createPoints(coords);
        if (this.kind == 1) {
            middleSprite = levelTable[level][6];
            bodySprite = levelTable[level][7];
            bonus = levelTable[level][0];
            centerPoint.setSpeedPercent(levelTable[level][1]);
            special = levelTable[level][2];
        } else if (this.kind == 0) {
            middleSprite = Player.localSprites[0];
            bodySprite = Player.localSprites[1];
        } else {
            middleSprite = Player.remoteSprites[0];
            bodySprite = Player.remoteSprites[1];
        }
        this.level = level;
        // reset runs last, so a new player starts with no target, no wins, an empty meter and an
        // empty snapshot queue.
        reset();
    }

    public final void reset() {
        target = null;
        wins = 0;
        state = 0;
        count = 0;
        pending = false;
    }

    public final void addSnapshot(byte[] snapshot) {
        if (history.length == count) {
            history = Game.resize(history, history.length + 10);
        }
        // A full array of 20 is resized to 30 before the new entry goes in at count.
        history[count++] = Game.copyOf(snapshot);
    }

    public final byte[] peekSnapshot() {
        if (count == 0) {
            return null;
        }
        // Returns the oldest snapshot without removing it. null means the queue is empty.
        return history[0];
    }

    public final void removeSnapshot() {
        // Shifts every later entry down one place to drop the oldest. Call this only after
        // peekSnapshot returned non-null.
        for (int i = 0; i < count - 1; i++) {
            history[i] = history[i + 1];
        }
        --count;
    }

    public final void setFlags(int value) {
        flags = value;
    }

    public final int getFlags() {
        return flags;
    }

    private void createPoints(int[] coords) {
        points = new Racer[coords.length / 2];
        int i = points.length;
        while (--i >= 0) {
            // coords holds x,y pairs, and side 1 negates both values. For example, {10, 20, 30,
            // 40} gives (-10, -20) and (-30, -40), and an odd trailing value is ignored.
            points[i] = new Racer(this, side == 1 ? - coords[i << 1] : coords[i << 1], side == 1 ? - coords[(i << 1) + 1] : coords[(i << 1) + 1], (i == 0 ? 0 : 1));
            if (points[i].role == 0) {
                centerPoint = points[i];
            }
        }
    }

    public final void setPartner(Player partner) {
        this.partner = partner;
    }

    public final Stats getStats() {
        return stats;
    }

    public final int getMiddleSprite() {
        return middleSprite;
    }

    public final int getBodySprite() {
        return bodySprite;
    }

    public final void fillMeter(int amount) {
        // A blocked side or a full meter leaves everything as it is. Otherwise the side is cleared
        // and the meter rises, so state 2 plus 2 gives min(3, 4) = 3.
        if (Game.isBlocked(side) || state >= 3) {
            return;
        }
        Game.clearSide(side);
        state = Game.min(3, state + amount);
    }

    public final Racer getCenterPoint() {
        return centerPoint;
    }

    public final boolean hasTarget() {
        if (target != null) {
            return true;
        }
        return false;
    }

    public final void recordResult(boolean won) {
        pending = false;
        if (won) {
            ++wins;
        }
    }

    public final void setTarget(Racer origin) {
        target = origin;
        // On a full meter, kind 0 sends command 8 and starts its turn once. The computer side
        // spends its special through finishTurn, but only while its sideFlags entry is 0.
        if (state == 3) {
            if (kind == 0) {
                Game.sendCommand((byte) 8);
            }
            if (kind == 1) {
                if (Game.sideFlags[side] == 0) {
                    finishTurn(special);
                }
            } else if (kind == 0) {
                if (!pending) {
                    Game.onTurnStart();
                    pending = true;
                }
            }
        }
        // Clearing the partner's pending lets that side start its own turn again on its next full
        // meter.
        partner.pending = false;

        if (target == null) {
            return;
        }

        // The computer picks a move only when there is no other player or the current player
        // already has 2 or more wins.
        if ((kind == 1)
                && ((!Game.hasOtherPlayer()) || (Game
                .getCurrentPlayer().wins >= 2))) {
            Player self = this;
            // Holds one weight per piece, then one per extra slot. Each weight is its score
            // clamped at 0, and a role 1 piece that is the target itself weighs 0.
            int[] weights = new int[self.points.length + Game.extraSlots];
            int total = 0;
            int k2 = weights.length;
            while (--k2 >= 0) {
                int weight = 0;
                if (k2 >= self.points.length) {
                    int slot = k2 - self.points.length;
                    int score = 0;
                    // A slot scores only when it is open and this side's flag is 0. Its score is a
                    // base of 9830400, plus forward gain along y times 10, minus distance, plus
                    // pathCost.
                    if (Game.isSlotOpen(Game.slotTypes[slot])
                            && Game.sideFlags[self.side] == 0) {
                        int distance = Game.distance(self.target.x
                                - Game.spotX[slot], self.target.y
                                - Game.spotY[slot]);
                        score = 3200 * 3072 + (self.side == 1 ? self.target.y
                                - Game.spotY[slot]
                                : Game.spotY[slot] - self.target.y)
                                * 10 - distance
                                + Game.pathCost(self.target.x,
                                self.target.y,
                                Game.spotX[slot],
                                Game.spotY[slot]);
                    }
                    weight = Game.max(0, score);
                } else if (self.points[k2].role == 0) {
                    // The center aims at a wall line at y = 1572864, or -1572864 for side 1, with
                    // x clamped to within 720896 of 0. Its score adds 20 times the vertical gap
                    // and 10 times the target's dangerScore.
                    int wallY = self.side == 1 ? -1024 * 1536
                            : 1024 * 1536;
                    int wallX = Game.clamp(self.target.x, -720896,
                            720896);
                    int distance = Game.distance(self.target.x
                            - wallX, self.target.y - wallY);
                    int score = 20 * Game.abs(wallY
                            - self.target.y) - distance
                            - Game.wallPenalty(self.target.x,
                            self.target.y, wallX, wallY)
                            + Game.pathCost(self.target.x,
                            self.target.y, wallX, wallY)
                            + 10 * self.target.dangerScore();
                    weight = Game.max(0, score);
                } else if (!(self.points[k2] == self.target)) {
                    Racer point = self.points[k2];
                    int distance = Game.distance(self.target.x
                            - point.x, self.target.y - point.y);
                    // Forward gain is point.y minus target.y, reversed for side 1, and weighted by
                    // 40.
                    int score = (self.side == 1 ? self.target.y
                            - point.y
                            : point.y - self.target.y)
                            * 40 - distance
                            - Game.wallPenalty(self.target.x,
                            self.target.y, point.x, point.y)
                            + Game.pathCost(self.target.x,
                            self.target.y, point.x, point.y);
                    weight = Game.max(0, score);
                }
                weights[k2] = weight;
                total += weight;
            }

            if (total == 0) {
                Racer.planShot(false);
            } else {
                // Subtracts each weight from the roll until one weight is larger than what is
                // left. With weights {0, 30, 70} and roll 50, it passes 0 and 30 and picks index 2
                // with 20 left. The roll must stay below total.
                int roll = Game.randomRange(Game.random, 0, total);
                int pick = 0;
                while (weights[pick] <= roll) {
                    roll -= weights[pick++];
                }

                int bonusBuff = 0;
                if (pick < self.points.length
                        && self.points[pick].role == 0) {
                    bonusBuff = self.target.dangerScore();
                }
                // The success chance is bonus plus the target's dangerScore, the latter only when
                // the pick is the role 0 point. lastResult is static and shared by all players.
                if (Game.randomRange(Game.random, 0, 100) < self.bonus
                        + bonusBuff) {
                    Player.lastResult = 1;
                } else {
                    Player.lastResult = 2;
                }
                // A pick past the pieces is a slot index for planShotAt, the center leads to
                // planShot, and any other piece leads to planPass. Each call is told whether the
                // chance roll succeeded.
                if (pick >= self.points.length) {
                    self.target.planShotAt(pick - self.points.length,
                            Player.lastResult == 1);
                } else if (self.points[pick].role == 0) {
                    Racer.planShot(Player.lastResult == 1);
                } else {
                    Racer other = self.points[pick];
                    self.target.planPass(other, Player.lastResult == 1);
                }
            }
        }
        // Kind 0 counts side changes in turnCount, sends 7 exactly when the count reaches 4, and
        // then always sends 4. Any other kind resets turnCount to 1 and sends 5.
        if (kind == 0) {
            if (Game.currentSide != Game.previousSide) {
                ++Game.turnCount;
            }
            if (Game.turnCount == 4) {
                Game.sendCommand((byte) 7);
            }
            Game.sendCommand((byte) 4);
            return;
        } else {
            Game.turnCount = 1;
            Game.sendCommand((byte) 5);
            return;
        }
    }

    public final void clearTarget() {
        target = null;
    }

    public final void finishTurn(int cost) {
        // A nonzero cost sends 9 for kind 0 or 10 otherwise, empties the meter and passes the cost
        // to applyPenalty. A zero cost only sends 11, and only from kind 0. levelTable column 2
        // holds no zero, so kind 1's special always takes the cost branch.
        if (cost != 0) {
            if (kind == 0) {
                Game.sendCommand((byte) 9);
            } else {
                Game.sendCommand((byte) 10);
            }
            state = 0;
            pending = false;
            Game.applyPenalty(cost);
            return;
        }
        if (kind == 0) {
            Game.sendCommand((byte) 11);
        }
    }

    public final Racer findOppositePoint() {
        Racer best;
        best = null;
        int i = points.length;
        while (--i >= 0) {
            Racer point = points[i];
            int centerX = partner.centerPoint.x;
            int centerY = partner.centerPoint.y;

            if (point.role != 1) {
                continue;
            }
            // Only role 1 pieces on the other side of x = 0 from the partner's center count. A
            // piece at x = 0 never qualifies, and a center at x = 0 counts as the positive side.
            if (!(((point.x > 0) && (centerX < 0)) || ((point.x < 0) && (centerX >= 0)))) {
                continue;
            }
            // Keeps the piece nearest the partner's center in y. On a tie the first one found, the
            // highest index, stays, and null means none qualified.
            if ((best == null)
                    || (Game.abs(centerY - best.y) > Game
                    .abs(centerY - point.y))) {
                best = point;
            }
        }
        return best;
    }

    public final Racer findClosestPoint(int x, int y) {
        Racer best;
        int bestDist;
        best = null;
        bestDist = Integer.MAX_VALUE;
        int i = points.length;
        while (--i >= 0) {
            Racer point = points[i];
            int currentDist;
            if (point.role != 1) {
                continue;
            }
            // Strict less-than keeps the highest-index piece when distances are equal. Only role 1
            // pieces count, so null comes back if there are none.
            if ((currentDist = Game.distance(point.x - x,
                    point.y - y)) < bestDist) {
                best = point;
                bestDist = currentDist;
            }
        }

        return best;
    }

    public final void tick() {
        if (state == 3 && kind == 0) {
            // Bit 8 is cleared before onTurnStart, so one request leads to one call.
            if ((flags & 8) != 0) {
                flags &= ~8;
                Game.onTurnStart();
            }
        }
        centerPoint.followBall();
        if (target != null) {
            target.update();
        }
    }

    public final void drawPoints(Graphics g) {
        int i = points.length;
        while (--i >= 0) {
            points[i].paint(g);
        }
    }

}
