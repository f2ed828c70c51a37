import java.util.Vector;

/**
 * A joint ("node") of the structure on the 12-pixel grid, and the load simulation over all
 * joints. The pieces (Level objects) hang on joints, and each piece links its joints in pairs.
 * Supports are the anchors (stats == null: terrain edges and lane ends) and the joints of
 * foundations (type class 2 and 3). Every other joint passes its load (weight of its pieces plus
 * this tick's vehicles plus what it received) in equal shares along its shortest ways to a
 * support, where a link costs one plus four per column it spans, and a share carried sideways
 * grows by an eighth per column. A joint whose total exceeds its capacity (stats[1], the strongest
 * material on it), or that reaches no support at all, breaks while the vehicles run, and its
 * pieces fall.
 */
public final class Audio {

    // --- STATIC STATE ---
    public static Audio[][] grid;          // [gx][gy], allocated by GameCanvas.readLayers
    public static boolean structureHeld;   // The structure held: set at level start, cleared on a break
    /**
     * Both vectors are emptied and refilled by every solve; clearAll leaves them as they are, so
     * until the next solve they may still hold joints no longer in the grid.
     */
    private static Vector all = new Vector(256);   // Every joint of the grid
    private static Vector order = new Vector(256); // Supported joints, farthest from a support first

    // --- INSTANCE DATA ---
    public Vector levels = new Vector(4);  // Pieces attached to this joint
    public short[] stats;                 // Strongest material row (Level.materials), null = anchor
    public int load;                      // Weight of the attached pieces
    public int pendingLoad;               // Vehicle load of this tick
    public int extraLoad;                 // Load passed on from farther joints
    public int gridX;
    public int gridY;
    private Vector links = new Vector(4); // Linked joints
    private int depth;                    // Distance to the nearest support, -1 = none

    /**
     * Returns the joint at a grid point, creating it when needed. A call without owner and stats
     * makes the joint an anchor. Outside the grid an owner gets a detached joint and an anchor call
     * returns null.
     */
    public static final Audio attach(Level owner, int gx, int gy, short[] stats) {
        boolean inside = grid != null && gx >= 0 && gy >= 0 && gx < grid.length && gy < grid[gx].length;
        Audio n = inside ? grid[gx][gy] : null;
        if (n == null) {
            // Outside the grid no joint is stored, so each owner call there gets a fresh joint
            // that no other piece shares.
            if (!inside && owner == null) {
                return null;
            }
            n = new Audio();
            n.gridX = gx;
            n.gridY = gy;
            n.stats = stats;
            if (inside) {
                grid[gx][gy] = n;
            }
        } else if (owner == null) {
            n.stats = null; // Anchor wins
        } else if (n.stats != null && stats != null && stats[1] > n.stats[1]) {
            n.stats = stats; // The strongest material holds the joint
        }
        // A piece attached twice at one joint is listed once.
        if (owner != null && !n.levels.contains(owner)) {
            n.levels.addElement(owner);
        }
        return n;
    }

    public static final void clearAll() {
        if (grid == null) {
            return;
        }
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                grid[x][y] = null;
            }
        }
    }

    // The structure changed: relink and recompute the loads shown by the gauges
    public static final void refresh() {
        solve();
    }

    // Once per tick: recompute the loads, and while the vehicles run, break what does not hold
    public static final void update() {
        solve();
        // In play the vehicles start once Note.tick found the lanes complete (Note.ready);
        // breaking before that would let fillLanes rebuild the deck again and again
        if (!Note.enabled || grid == null || (!Note.ready && GameCanvas.gameState == 101)) {
            return;
        }
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                Audio n = grid[x][y];
                // depth and the loads come from the solve just above; pieces that fall in this
                // sweep still count for the other joints until the next tick.
                if (n != null && n.levels.size() > 0 && n.isOverloaded()) {
                    // An unsupported joint only drops its pieces; an overloaded one is a failure
                    if (n.depth >= 0) {
                        structureHeld = false;
                    }
                    GameCanvas.shakeAmount = Math.max(GameCanvas.shakeAmount, 3);
                    // Walks from the end so the loop stays correct when demolish takes the piece
                    // out of this joint's levels.
                    for (int i = n.levels.size() - 1; i >= 0; i--) {
                        ((Level) n.levels.elementAt(i)).demolish();
                    }
                }
            }
        }
    }

    // Is there a piece the demolish tool can remove at this screen point?
    public static final boolean canDemolishAt(int x, int y) {
        return frontPiece(nodeAt(x, y)) != null;
    }

    // Demolish tool: removes the front-most removable piece at the joint, or all of them
    public static final void demolishAt(int x, int y, boolean every) {
        Audio n = nodeAt(x, y);
        Level l;
        // dismantle detaches the piece from the joint and puts it on GameCanvas.undoPieces for undo
        while ((l = frontPiece(n)) != null) {
            l.dismantle();
            if (!every) {
                return;
            }
        }
    }

    // Start of a load frame: the vehicles add this tick's loads after this
    public static final void clearVehicleLoads() {
        if (grid == null) {
            return;
        }
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                if (grid[x][y] != null) {
                    grid[x][y].pendingLoad = 0;
                }
            }
        }
    }

    public static final void resetTest() {
        structureHeld = false;
        clearVehicleLoads();
    }

    public final void addLoad(int amount) {
        pendingLoad += amount;
    }

    public final void link(Audio other, short[] stats) {
        if (other != this && !links.contains(other)) {
            links.addElement(other);
            other.links.addElement(this);
        }
    }

    public final boolean isOverloaded() {
        // Anchors never break. A joint with material breaks when it reaches no support (depth -1)
        // or when its three loads together exceed stats[1]. Foundations have depth 0 but are still
        // checked against their capacity.
        return stats != null && (depth < 0 || load + pendingLoad + extraLoad > stats[1]);
    }

    // Screen point (as the cursor gives it) to the joint there, or null
    private static final Audio nodeAt(int x, int y) {
        // Shifts y so that 0 is the top row of the grid, rowCount rows of 12 pixels above baseY.
        y -= GameCanvas.baseY - GameCanvas.rowCount * 12;
        // Rounds to the nearest grid point: x = 17 gives (17 + 6) / 12 = 1. The -6 limit is needed
        // because integer division truncates towards zero, so x = -10 would also give column 0.
        if (grid == null || x < -6 || y < -6) {
            return null;
        }
        x = (x + 12 / 2) / 12;
        y = (y + 12 / 2) / 12;
        if (x >= grid.length || y >= grid[x].length) {
            return null;
        }
        return grid[x][y];
    }

    // The attached piece drawn last, leaving out lane pieces and class 4
    private static final Level frontPiece(Audio n) {
        Level best = null;
        // Scans from the end of sortedInstances, the piece drawn on top first, and stops at the
        // first match.
        for (int i = Level.sortedInstances.size() - 1; n != null && best == null && i >= 0; i--) {
            Level l = (Level) Level.sortedInstances.elementAt(i);
            // The low three bits of type column 0 are the type class.
            boolean lane = (Level.typeData[l.typeIndex][0] & 7) == 4;
            for (int j = 0; j < GameCanvas.laneCount; j++) if (l.typeIndex == Level.laneTypes[j]) lane = true;
            if (!lane && n.levels.contains(l)) {
                best = l;
            }
        }
        return best;
    }

    // Cost of a link: one, plus four per column it spans
    private static final int cost(Audio a, Audio b) {
        // Only the horizontal span costs: a vertical link costs 1, and one spanning two columns
        // costs 9.
        return Math.abs(a.gridX - b.gridX) * 4 + 1;
    }

    // Relinks, then passes every joint's load towards the supports
    private static final void solve() {
        if (grid == null || GameCanvas.topTiles == null) {
            return;
        }
        Level.updateAll();
        all.removeAllElements();
        for (int x = 0; x < grid.length; x++) {
            for (int y = 0; y < grid[x].length; y++) {
                Audio n = grid[x][y];
                if (n == null) {
                    continue;
                }
                n.load = 0;
                n.extraLoad = 0;
                // Anchors start at distance 0, and every other joint starts unreached.
                n.depth = n.stats == null ? 0 : -1;
                for (int i = 0; i < n.levels.size(); i++) {
                    Level l = (Level) n.levels.elementAt(i);
                    short[] t = Level.typeData[l.typeIndex];
                    // Column 2 of the material is the weight of one piece, shared by its joints
                    if (t[8] >= 0) n.load += Level.materials[t[8]][2] / l.nodes.size();
                    if ((t[0] & 7) == 2 || (t[0] & 7) == 3) n.depth = 0; // Foundations stand on the ground
                }
                all.addElement(n);
            }
        }
        // Shortest distance to a support along the links
        boolean changed = true;
        // Relaxes distances until a full pass changes nothing. Every cost is at least 1, so this
        // ends, and joints never reached keep -1.
        while (changed) {
            changed = false;
            for (int i = 0; i < all.size(); i++) {
                Audio n = (Audio) all.elementAt(i);
                for (int j = 0; n.depth >= 0 && j < n.links.size(); j++) {
                    Audio m = (Audio) n.links.elementAt(j);
                    int d = n.depth + cost(n, m);
                    if (m.depth < 0 || d < m.depth) {
                        m.depth = d;
                        changed = true;
                    }
                }
            }
        }
        // Farthest first
        order.removeAllElements();
        for (int i = 0; i < all.size(); i++) {
            Audio n = (Audio) all.elementAt(i);
            // Supports (depth 0) pass nothing on and unreached joints (depth -1) reach nothing, so
            // only positive depths are ordered.
            if (n.depth > 0) {
                int k = 0;
                while (k < order.size() && ((Audio) order.elementAt(k)).depth >= n.depth) k++;
                order.insertElementAt(n, k);
            }
        }
        // Each joint passes its total in equal shares to the joints on its shortest ways, and a
        // share carried sideways weighs an eighth more per column (leverage)
        for (int i = 0; i < order.size(); i++) {
            // Every receiver has a strictly smaller depth, so when a joint comes up in this order,
            // all loads from farther joints are already in its extraLoad.
            Audio n = (Audio) order.elementAt(i);
            int count = 0;
            for (int j = 0; j < n.links.size(); j++) {
                Audio m = (Audio) n.links.elementAt(j);
                // Once the distances have settled, at least one link of every ordered joint meets
                // this test, so count is never zero below.
                if (m.depth >= 0 && m.depth + cost(n, m) == n.depth) count++;
            }
            // Integer division: a total of 10 over three ways gives 3 to each and drops 1.
            int share = (n.load + n.pendingLoad + n.extraLoad) / count;
            for (int j = 0; j < n.links.size(); j++) {
                Audio m = (Audio) n.links.elementAt(j);
                if (m.depth >= 0 && m.depth + cost(n, m) == n.depth) {
                    // Example: a share of 16 carried two columns gives 16 + 16 * 2 / 8 = 20; a
                    // vertical link adds nothing.
                    m.extraLoad += share + share * Math.abs(m.gridX - n.gridX) / 8;
                }
            }
        }
    }
}
