package kai;

import java.awt.Point;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A bot client that reads the server's tick reports from a socket and answers each one with a
 * single command line. Maps are indexed [y][x] throughout, while points and server coordinates are
 * (x, y).
 */
public class Kai {

    private enum Tile {

        HARD, NONE, SOFT
    }

    private enum Dir {

        UP, DOWN, LEFT, RIGHT, IDLE
    }

    /**
     * args[0] is the host name. The port is fixed.
     */
    public static void main(String[] args) {
        String hostName = args[0];
        int portNumber = 54321;
        try {
            Socket socket = new Socket(hostName, portNumber);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            Scanner scanner = new Scanner(socket.getInputStream());
            
            // Regexes to handle incoming information
            Pattern playerPattern = Pattern.compile("(\\d+) (\\d+),(\\d+)");
            // A bomb line is "x,y ticks". The player pattern takes the id first, then "x,y".
            Pattern bombPattern = Pattern.compile("(\\d+),(\\d+) (\\d+)");
            Pattern roundPattern = Pattern.compile("PLAYERS|DEAD|ENDOFROUND");

            String line;

            out.println("NAME Kai");
            out.println("SAY Kai the Artificial Intelligence,");
            // Waits out 8 map reports, each ending at a line containing ENDMAP, between the two
            // greeting lines.
            skipTicks(scanner, 8);
            out.println("SAY reporting for duty!");
            while (true) {
                
                String command = "";
                // Everything up to the next PLAYERS line is discarded, so each loop pass starts at
                // a fresh tick report.
                do {
                    line = scanner.nextLine();
                } while (!line.contains("PLAYERS"));
                HashMap<Integer, Integer[]> players = new HashMap<>();
                line = scanner.nextLine();
                while (!line.contains("ENDPLAYERS")) {
                    Matcher m = playerPattern.matcher(line);
                    m.find();
                    int id = Integer.parseInt(m.group(1));
                    Integer[] pos = {Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
                    players.put(id, pos);
                    line = scanner.nextLine();
                }
                HashSet<int[]> bombs = new HashSet<>();
                // The first read takes the line after ENDPLAYERS. The second takes the first bomb
                // entry, or ENDBOMBS if there are none.
                line = scanner.nextLine();
                line = scanner.nextLine();
                while (!line.contains("ENDBOMBS")) {
                    Matcher m = bombPattern.matcher(line);
                    m.find();
                    int[] bomb = {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
                    // Bombs with negative ticks are left out of the danger map.
                    if (bomb[2] >= 0) {
                        bombs.add(bomb);
                    }
                    line = scanner.nextLine();
                }
                // The first 2 characters of this line and the next are skipped before parsing.
                // Height skips 7 and width skips 6.
                int x = Integer.parseInt(scanner.nextLine().substring(2));
                int y = Integer.parseInt(scanner.nextLine().substring(2));
                int height = Integer.parseInt(scanner.nextLine().substring(7));
                int width = Integer.parseInt(scanner.nextLine().substring(6));
                Tile[][] map = new Tile[height][width];
                HashMap<Character, Tile> tileTypes = new HashMap<>();
                tileTypes.put('+', Tile.HARD);
                tileTypes.put('.', Tile.NONE);
                tileTypes.put('#', Tile.SOFT);
                // Skips one line before the map rows. Each row must be at least width characters
                // long. Characters other than '+', '.' and '#' map to null.
                line = scanner.nextLine();
                for (int i = 0; i < height; i++) {
                    line = scanner.nextLine();
                    for (int j = 0; j < width; j++) {
                        map[i][j] = tileTypes.get(line.charAt(j));
                    }
                }
                // safeMap cell meanings: null is no known danger, 0 is blocked or deadly, and n
                // means n ticks until a blast reaches it.
                Integer[][] safeMap = new Integer[height][width];
                for (int i = 0; i < height; i++) {
                    for (int j = 0; j < width; j++) {
                        if (map[i][j] != Tile.NONE) {
                            // Walls and soft blocks get 0 so every path search treats them as
                            // impassable.
                            setSafeMap(safeMap, j, i, 0);
                        }
                    }
                }
                // Other players' squares count as blocked. Our own square is included if it is in
                // the player list.
                for (Integer[] player : players.values()) {
                    setSafeMap(safeMap, player[0], player[1], 0);
                }
                // Each bomb marks a cross of radius 2. For example, a bomb at (5,5) with 3 ticks
                // marks x 3..7 on row 5 and y 3..7 on column 5 with 3, then its own square with 0.
                // setSafeMap keeps the lowest value where crosses overlap.
                for (int[] bomb : bombs) {
                    for (int i = -2; i <= 2; i++) {
                        setSafeMap(safeMap, bomb[0] + i, bomb[1], bomb[2]);
                        setSafeMap(safeMap, bomb[0], bomb[1] + i, bomb[2]);
                    }
                    setSafeMap(safeMap, bomb[0], bomb[1], 0);
                }
                // Escaping danger takes priority. Only when this returns IDLE does the bot look
                // for a place to bomb.
                Dir move = moveDirToSafety(safeMap, new Point(x, y));

                int[][] targetMap = new int[height][width];
                //targetMap: -1 for hard block, 1 for soft block, 2 for player
                if (move == Dir.IDLE) {
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width; j++) {
                            if (map[i][j] == Tile.SOFT) {
                                targetMap[i][j] = 1; //Value ~= score
                            }
                            if (map[i][j] == Tile.HARD) {
                                targetMap[i][j] = -1;
                            }  
                        }
                    }
                    for (Integer[] player : players.values()) {
                        // Players overwrite block values, so a player square always scores 2.
                        targetMap[player[1]][player[0]] = 2;
                    }
                    Point pos = new Point(x, y);
                    if (viableSpot(targetMap, safeMap, pos)) {
                        //Oooooooo, we can set a bomb!
                        command = "BOMB";
                    } else {
                        //Move to a position we can set one at
                        move = moveDirToViableSpot(targetMap, safeMap, pos);
                        Point nextPos = new Point(pos);
                        if (move == Dir.RIGHT) {
                            nextPos.x++;
                        } else if (move == Dir.LEFT) {
                            nextPos.x--;
                        } else if (move == Dir.DOWN) {
                            nextPos.y++;
                        } else if (move == Dir.UP) {
                            nextPos.y--;
                        }
                        // The next square has a countdown. canMoveToSafely then decides whether
                        // that step can be taken before its blast.
                        if (safeMap[nextPos.y][nextPos.x] != null) {
                            //If we can't safely move there
                            move = canMoveToSafely(safeMap, pos, nextPos);
                        } //else just move there
                        if (move == Dir.IDLE) {
                            //We can't move so hide!
                            if (safeMap[y][x] == null) {
                                System.out.println("Waiting, no danger");
                            } else {
                                System.out.println("Waiting, ticks left: " + safeMap[y][x]);
                            }
                            // With 2 or fewer ticks left the bot only says a farewell line. A null
                            // safeMap value skips the comparison because of the null check.
                            if (safeMap[y][x] != null && safeMap[y][x] == 2) {
                                //2 ticks left, so likely boned
                                command = giveUp();
                            } else {
                                //If we really do have a way out
                                command = stall();
                            }
                        } else {
                            command = move.name();
                        }
                    }
                } else {
                    command = move.name();
                }
                System.out.println(command);
                out.println(command);
            }
        } catch (IOException ex) {
            System.err.println(ex);
            System.exit(1);
        } catch (NoSuchElementException ex) {
            System.exit(0);
        }
    }

    /**
     * Reads lines until `ticks` ENDMAP lines have been seen. It blocks if the stream has fewer.
     */
    private static void skipTicks(Scanner scanner, int ticks) {
        for (int i = 0; i < ticks; i++) {
            while (!scanner.nextLine().contains("ENDMAP")) {
            }
        }
    }

    /**
     * Returns "SAY ..." about once in 500 calls. Otherwise it returns an empty string, which is
     * still sent as an empty line.
     */
    private static String stall() {
        String[] comments = {"I eat poop.", "9/11 was an inside job.", "Wow. Much bomb. Very #.",
            "I'm still alive.", "Could you come over here?", "The cake is a lie.",
            "He was dead all along!?", "Luke, I am your father.", "Kablooie!", "Let's get funky.", "Wanna \"A\" my \"I\"?"};
        String comment = "";
        if (500 * Math.random() <= 1) {
            comment = "SAY " + comments[(int) (Math.random() * comments.length)];
        }
        return comment;
    }
    
    private static String giveUp() {
        String[] comments = {"Well shit.", "Well fuck.", "Damn.", "Bye bye!", "AAAAAAAAHHH!", "Tell my wife I love her.", "See you in hell!"};
        return "SAY " + comments[(int)(Math.random() * comments.length)];
    }

    /**
     * Lowers a cell to `safety` and never raises it. A null cell first becomes Integer.MAX_VALUE,
     * so the first call always stores `safety`. Coordinates off the map are silently ignored.
     */
    private static void setSafeMap(Integer[][] safeMap, int x, int y, int safety) {
        if (x >= 0 && x < safeMap[0].length && y >= 0 && y < safeMap.length) {
            if (safeMap[y][x] == null) {
                safeMap[y][x] = Integer.MAX_VALUE;
            }
            if (safety < safeMap[y][x]) {
                safeMap[y][x] = safety;
            }
        }
    }

    /**
     * One breadth-first step of the escape search. It returns false to stop the search, either
     * when a null (danger-free) square is found, stored in `safest`, or when the current square is
     * already unsurvivable. step is the caller's counter and rises once per search level.
     */
    private static boolean safestConnected(Integer[][] safeMap, HashMap<Point, Dir> moveDir, ArrayList<Point> tested, ArrayList<Point> testNext, Point testNow, Point safest, int step) {
        if (safeMap[testNow.y][testNow.x] == null) {
            //This square is safe, so we're done
            //We may not have started on a safe square, so can't assume, just in case
            safest.setLocation(testNow);
            return false;
        }
        // Remaining ticks once we arrive here. For example, a cell of 5 reached at step 3 leaves
        // 2.
        Integer safetyHere = safeMap[testNow.y][testNow.x] - step;
        tested.add(testNow);
        // Fewer than 2 ticks left after moving means this square is not expanded. step is -1 only
        // for the starting square, so the start is always expanded.
        if (safetyHere < 2 && step >= 0) {
            //Assume we're going to be at -1 ticks if use the bomb now
            return true;
        }
        //If our current tile is the safest, remember it
        //If we have a tie, prefer the previous safest
        if (safetyHere > safeMap[safest.y][safest.x]) {
            safest.setLocation(testNow);
        }
        if (safetyHere < 2 && step == 0) {
            //We're about to die
            //Set direction to idle, consider it "finding the tile"
            moveDir.put(testNow, Dir.IDLE);
            //And tell the algorithm to stop
            return true;
        }
        //For other tiles that are adjacent, set their direction to that of the current tile and add them to test list
        Point[] surrounding = {new Point(testNow.x - 1, testNow.y),
            new Point(testNow.x + 1, testNow.y),
            new Point(testNow.x, testNow.y - 1),
            new Point(testNow.x, testNow.y + 1)};
        // Debug output to stdout. The server only receives text written to `out`.
        System.out.println("");
        for (Point point : surrounding) {
            if (point.x >= 0 && point.x < safeMap[0].length
                    && point.y >= 0 && point.y < safeMap.length
                    && !tested.contains(point)) {
                if (!testNext.contains(point)) {
                    //Add to the list of tiles to test if they haven't already been tested
                    testNext.add(point);
                }
                System.out.println(point + ": dir of " + testNow + "(" + moveDir.get(testNow) + ")");
                // The first writer wins. Each square inherits the first-step direction of the
                // square it was reached from, so moveDir holds the direction to take now, not the
                // final one.
                if (!moveDir.containsKey(point)) {
                    //Only replace it if it doesn't already have one
                    /**
                     * This relies on the surrounding block being tested in
                     * order, so that it finds the shortest path.
                     */
                    moveDir.put(point, moveDir.get(testNow));
                }
            }
        }
        return true;
    }

    /**
     * Returns the first step toward the nearest danger-free square, or toward the best countdown
     * found. It returns IDLE when the start is already danger-free or nothing better is reachable.
     */
    private static Dir moveDirToSafety(Integer[][] safeMap, Point pos) {
        int x = pos.x, y = pos.y;
        int step = -1;
        Point safest = new Point(x, y);
        HashMap<Point, Dir> moveDir = new HashMap<>();
        // Seeding the four neighbours with their own direction is what makes later inheritance
        // yield a first step.
        moveDir.put(safest, Dir.IDLE);
        moveDir.put(new Point(x, y - 1), Dir.UP);
        moveDir.put(new Point(x + 1, y), Dir.RIGHT);
        moveDir.put(new Point(x, y + 1), Dir.DOWN);
        moveDir.put(new Point(x - 1, y), Dir.LEFT);
        ArrayList<Point> tested = new ArrayList<>();
        ArrayList<Point> testNext = new ArrayList<>();
        testNext.add(safest);
        // Searching is skipped entirely when the current square has no danger.
        boolean cont = safeMap[safest.y][safest.x] != null; //If it's currently unsafe
        while (cont && !testNext.isEmpty()) {
            ArrayList<Point> testNowAll = testNext;
            testNext = new ArrayList<>();
            for (Point testNow : testNowAll) {
                cont = safestConnected(safeMap, moveDir, tested, testNext, testNow, safest, step);
                if (!cont) {
                    break;
                }
            }
            step++;
        }
        System.out.println(safest);
        return moveDir.get(safest);
    }

    /**
     * A spot is viable if a bomb there would hit a soft block or a player within 2 squares in a
     * straight line, and the bot could still escape from the spot afterwards.
     */
    private static boolean viableSpot(int[][] targetMap, Integer[][] safeMap, Point spot) {
        /**
         * Deep clone safeMap.
         */
        Integer[][] newSafeMap = new Integer[safeMap.length][];
        for (int i = 0; i < safeMap.length; i++) {
            newSafeMap[i] = new Integer[safeMap[0].length];
            for (int j = 0; j < safeMap[0].length; j++) {
                if (safeMap[i][j] != null) {
                    newSafeMap[i][j] = safeMap[i][j];
                }
            }
        }
        // Works on a copy so the hypothetical bomb does not leak into the caller's safeMap.
        safeMap = newSafeMap;
        //Actually put the bomb
        //Check if range has a target
        boolean targetInRange = false;
        for (int i = -2; i <= 2; i++) {
            // Only positive targetMap values count as targets: 1 for a soft block, 2 for a player.
            // Hard blocks are -1. The spot itself is included at i = 0.
            if (spot.y + i >= 0 && spot.y + i < targetMap.length && targetMap[spot.y + i][spot.x] > 0) {
                targetInRange = true;
            }
            if (spot.x + i >= 0 && spot.x + i < targetMap[0].length && targetMap[spot.y][spot.x + i] > 0) {
                targetInRange = true;
            }
            // The placed bomb is modelled with 5 ticks. The spot itself is marked too, at i = 0.
            setSafeMap(safeMap, spot.x + i, spot.y, 5);
            setSafeMap(safeMap, spot.x, spot.y + i, 5);
        }
        if (!targetInRange) {
            return false;
        }
        Dir move = moveDirToSafety(safeMap, spot);
        //If it can be moved to safety, it's a good spot to put a bomb
        return move != Dir.IDLE;
    }

    /**
     * Search step toward a bombing spot. Non-zero targetMap tiles are recorded as tested but not
     * expanded, so paths never pass through blocks or players.
     */
    private static boolean viableConnected(int[][] targetMap, Integer[][] safeMap, HashMap<Point, Dir> moveDir, ArrayList<Point> tested, ArrayList<Point> testNext, Point testNow, Point viable) {
        if (viableSpot(targetMap, safeMap, testNow)) {
            viable.setLocation(testNow);
            return false;
        }
        tested.add(testNow);
        if (targetMap[testNow.y][testNow.x] != 0) {
            //This tile is blocked, so stop looking here
            return true;
        }
        //For other tiles that are adjacent, set their direction to that of the current tile and add them to test list
        Point[] surrounding = {new Point(testNow.x - 1, testNow.y),
            new Point(testNow.x + 1, testNow.y),
            new Point(testNow.x, testNow.y - 1),
            new Point(testNow.x, testNow.y + 1)};
        for (Point point : surrounding) {
            if (point.x >= 0 && point.x < safeMap[0].length
                    && point.y >= 0 && point.y < safeMap.length
                    && !tested.contains(point)) {
                if (!testNext.contains(point)) {
                    //Add to the list of tiles to test if they haven't already been tested
                    testNext.add(point);
                }
                if (!moveDir.containsKey(point)) {
                    //Only replace it if it doesn't already have one
                    /**
                     * This relies on the surrounding block being tested in
                     * order, so that it finds the shortest path.
                     */
                    moveDir.put(point, moveDir.get(testNow));
                }
            }
        }
        return true;
    }

    /**
     * Returns the first step toward the nearest viable bombing spot. It returns IDLE if the
     * current spot is already viable or none is reachable, and moveDir.get may also give null for
     * an unseeded far square.
     */
    private static Dir moveDirToViableSpot(int[][] targetMap, Integer[][] safeMap, Point pos) {
        int x = pos.x, y = pos.y;
        Point viable = new Point(pos);
        HashMap<Point, Dir> moveDir = new HashMap<>();
        moveDir.put(viable, Dir.IDLE);
        moveDir.put(new Point(x, y - 1), Dir.UP);
        moveDir.put(new Point(x + 1, y), Dir.RIGHT);
        moveDir.put(new Point(x, y + 1), Dir.DOWN);
        moveDir.put(new Point(x - 1, y), Dir.LEFT);
        ArrayList<Point> tested = new ArrayList<>();
        ArrayList<Point> testNext = new ArrayList<>();
        testNext.add(viable);
        boolean cont = !viableSpot(targetMap, safeMap, viable); //Stop if it's already viable
        while (cont && !testNext.isEmpty()) {
            ArrayList<Point> testNowAll = testNext;
            testNext = new ArrayList<>();
            for (Point testNow : testNowAll) {
                cont = viableConnected(targetMap, safeMap, moveDir, tested, testNext, testNow, viable);
                if (!cont) {
                    break;
                }
            }
        }
        return moveDir.get(viable);
    }

    /**
     * Like safestConnected but with no stop condition. It only refuses to expand squares whose
     * countdown would drop below 2 on arrival, and null squares are always expanded.
     */
    private static void moveToConnected(Integer[][] safeMap, HashMap<Point, Dir> moveDir, ArrayList<Point> tested, ArrayList<Point> testNext, Point testNow, int step) {
        tested.add(testNow);
        if (safeMap[testNow.y][testNow.x] != null) {
            Integer safetyHere = safeMap[testNow.y][testNow.x] - step;
            if (safetyHere < 2 && step >= 0) {
                //Assume we're going to be at -1 ticks if use the bomb now
                return;
            }
        }
        //For other tiles that are adjacent, set their direction to that of the current tile and add them to test list
        Point[] surrounding = {new Point(testNow.x - 1, testNow.y),
            new Point(testNow.x + 1, testNow.y),
            new Point(testNow.x, testNow.y - 1),
            new Point(testNow.x, testNow.y + 1)};
        for (Point point : surrounding) {
            if (point.x >= 0 && point.x < safeMap[0].length
                    && point.y >= 0 && point.y < safeMap.length
                    && !tested.contains(point)) {
                if (!testNext.contains(point)) {
                    //Add to the list of tiles to test if they haven't already been tested
                    testNext.add(point);
                }
                if (!moveDir.containsKey(point)) {
                    //Only replace it if it doesn't already have one
                    /**
                     * This relies on the surrounding block being tested in
                     * order, so that it finds the shortest path.
                     */
                    moveDir.put(point, moveDir.get(testNow));
                }
            }
        }
    }

    /**
     * Returns the direction to move to move safely to a desired location, or
     * Dir.IDLE if it can't be done
     */
    private static Dir canMoveToSafely(Integer[][] safeMap, Point from, Point to) {
        if (from.equals(to)) {
            return Dir.IDLE; //Already there, so move here indefinitely
        }
        int x = from.x, y = from.y;
        int step = -1; //Because it increases each time
        HashMap<Point, Dir> moveDir = new HashMap<>();
        moveDir.put(from, Dir.IDLE);
        moveDir.put(new Point(x, y - 1), Dir.UP);
        moveDir.put(new Point(x + 1, y), Dir.RIGHT);
        moveDir.put(new Point(x, y + 1), Dir.DOWN);
        moveDir.put(new Point(x - 1, y), Dir.LEFT);
        ArrayList<Point> tested = new ArrayList<>();
        ArrayList<Point> testNext = new ArrayList<>();
        testNext.add(from);
        Dir move = Dir.IDLE;
        while (!testNext.isEmpty()) {
            ArrayList<Point> testNowAll = testNext;
            testNext = new ArrayList<>();
            for (Point testNow : testNowAll) {
                moveToConnected(safeMap, moveDir, tested, testNext, testNow, step);
                // Stops as soon as `to` is queued. It returns the first step toward `to` if `to`
                // would still have 2 or more ticks left on arrival, one level later.
                if (testNext.contains(to)) {
                    //We found it
                    if (safeMap[to.y][to.x] == null || safeMap[to.y][to.x] - (step + 1) >= 2) {
                        move = moveDir.get(to);
                    }
                    testNext = new ArrayList<>(); //To quickly break from the loop
                    break;
                }
            }
            step++;
        }
        //If it couldn't find the tile because it weren't safe
        return move;
    }
}
