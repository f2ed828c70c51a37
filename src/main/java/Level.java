import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Kaardile paigutatud objekt, tema sõlmed ja joonistusjärjekord.
 */
public final class Level {

    // --- STAATILISED ANDMED ---
    public static short[][] typeData;      // Objekti tüüp
    public static byte[][] nodeOffsets;    // Vundamendi ruudustik (polügoon)
    public static byte[][] linkPairs;      // Vundamendi ühendused
    public static short[][] materials;
    public static int[] materialTextIds;

    // --- STAATILINE STAATUS ---
    public static Vector sortedInstances = new Vector(128); // Joonistusjärjekorra järgi sorteeritud objektid
    public static short placedCount;
    public static short dismantledCount;   // Lõpetatud ehituste arv
    public static boolean linksBuilt;      // Cache lipp: kas ühendused on uuendatud?

    // --- INSTANTSI ANDMED ---
    public int pixelX;       // X piksel kaardil
    public int pixelY;       // Y piksel kaardil
    public int sortKey;      // Joonistusjärjekorra võti
    public int fallSpeed;      // 0 = paigal, > 0 = kukkumiskiirus
    public int typeIndex;          // Indeks typeData massiivis
    public Vector nodes = new Vector(4); // Kinnitustele (vundamendi) sõlmed

    /**
     * Returns the next type index in the same column 9 group, wrapping around the table. For
     * example, with groups a,b,a,c, stepping forward from index 2 gives 0.
     */
    public static final int findSameGroup(int groupIndex, boolean forward) {
        short grp = typeData[groupIndex][9];

        if (forward) {
            for (int j = groupIndex + 1; j < typeData.length; j++) {
                if (typeData[j][9] == grp) return j;
            }
            for (int j = 0; j < groupIndex; j++) {
                if (typeData[j][9] == grp) return j;
            }
        } else {
            for (int j = groupIndex - 1; j >= 0; j--) {
                if (typeData[j][9] == grp) return j;
            }
            // Wrap around tagant
            for (int j = typeData.length - 1; j > groupIndex; j--) {
                if (typeData[j][9] == grp) return j;
            }
        }
        // When no other member of the group exists, the input index is returned.
        return groupIndex; // Ei leidnud teist
    }

    public static int[] laneTypes = null;
    public static int[] laneRows = null;

/**
 * Hiding both detaches from the grid and unregisters, while showing only re-enters the draw list.
 */
public final void setActive(boolean show) {
    if (show) {
        insertSorted();
    } else {
        removeFromGrid();
        unregister();
    }
    Audio.refresh();
}

    public Level(int typeId, int pixelX, int pixelY, boolean isBuilding) {
        this.typeIndex = typeId;
        // Snaps to the nearest multiple of 12, with halves rounding up: 17 becomes 12 and 18
        // becomes 24.
        this.pixelX = ((pixelX + 12 / 2) / 12) * 12;
        this.pixelY = ((pixelY + 12 / 2) / 12) * 12;
        if (isBuilding) {
            placedCount++;
            GameCanvas.undoPieces.addElement(this);
        }
        // Column 10 is a counter shared by every type with the same column 9 group. Each member is
        // lowered, but only while this type's counter is above 0.
        if (typeData[typeId][10] > 0) {
            for (int j = 0; j < typeData.length; j++) {
                if (typeData[j][9] == typeData[typeId][9]) {
                    typeData[j][10]--;
                }
            }
        }
    }

    // Eemaldab objekti ruudustikult ja paneb selle kukkuma
    public final void demolish() {
        removeFromGrid();
        // A value of 1 starts the fall. advanceAll adds it to pixelY and raises it each frame, so
        // the object moves 1, 2, 3 pixels, for 6 in total after three frames.
        fallSpeed = 1;
    }

    // Eemaldab objekti sõlmedest ja paigutatud objektide tabelist
    public final void removeFromGrid() {
        // Clearing the flag makes the next updateAll rebuild every link.
        linksBuilt = false;
        // Each node drops this object before the list is cleared, so no node keeps pointing to it.
        for (int i = 0; i < nodes.size(); i++) ((Audio) nodes.elementAt(i)).levels.removeElement(this);
        nodes.removeAllElements();

        // Only columns whose laneTypes entry equals this type are searched, and every slot
        // holding this object is nulled.
        for (int i = 0; i < GameCanvas.laneCount; i++) {
            if (typeIndex == laneTypes[i]) {
                for (int j = 0; j < GameCanvas.lanePieces[i].length; j++) {
                    if (GameCanvas.lanePieces[i][j] == this) GameCanvas.lanePieces[i][j] = null;
                }
            }
        }
    }

    // Lisab objekti joonistusjärjekorra järgi sorteeritud loendisse
    public final synchronized void insertSorted() {
        linksBuilt = false;
        // Layer column 7 counts in steps of 32768 and outweighs position. Rows count up from the
        // map bottom in steps of 128, then pixelX is added. For example, layer 1, rowCount 10,
        // pixelY 60 and pixelX 36 give 32768 + 60*128 + 36 = 40484. Layers stay apart only while
        // the position part stays below 32768.
        sortKey = typeData[typeIndex][7] * 32768 + (GameCanvas.rowCount * 12 - this.pixelY) * 128 + this.pixelX;

        // The list stays in ascending key order. An equal key goes after the existing ones,
        // because only a strictly greater key triggers the insert.
        for (int i = 0; i < sortedInstances.size(); i++) {
            if (((Level) sortedInstances.elementAt(i)).sortKey > this.sortKey) {
                sortedInstances.insertElementAt(this, i);
                return;
            }
        }
        sortedInstances.addElement(this);
    }

    // Taastab grupi loenduri ja eemaldab objekti loendist
    public final synchronized void unregister() {
        // This raises the shared group counter for every member, even from 0. The constructor, by
        // contrast, lowers it only when it is above 0.
        if (typeData[typeIndex][10] >= 0) {
            for (int j = 0; j < typeData.length; j++) {
                if (typeData[j][9] == typeData[typeIndex][9]) {
                    typeData[j][10]++;
                }
            }
        }
        sortedInstances.removeElement(this);
    }

    // Tühjendab objektide loendi ja loendurid
    public static final void resetAll() {
        sortedInstances.removeAllElements();
        placedCount = 0;
        dismantledCount = 0;
        linksBuilt = false;
    }

    // Jagab koguse võrdselt sõlmede vahel
    public final void distributeAmount(int amountToAdd) {
        // Integer division drops the remainder: 10 over 3 nodes adds 3 to each, 9 in total. With
        // no nodes nothing is added.
        if (nodes.size() >= 1) amountToAdd /= nodes.size();
        for (int j = 0; j < nodes.size(); j++) {
            ((Audio) nodes.elementAt(j)).addLoad(amountToAdd);
        }
    }

    // KUI EHITUS ON LÕPETATUD
    public final void dismantle() {
        // Type class 4 only leaves the grid. It keeps its place in sortedInstances, gets no
        // effects, and dismantledCount stays unchanged.
        if ((typeData[typeIndex][0] & 7) == 4) {
            removeFromGrid();
            return;
        }

        // Lisa objektide loendisse, kui tüüp pole paigutatud tüüpide seas
        boolean inBackground = false;
        for (int i = 0; i < GameCanvas.laneCount; i++) if (typeIndex == laneTypes[i]) inBackground = true;
        if (!inBackground) GameCanvas.undoPieces.addElement(this);

       // Efekt iga sõlme kohta
int fx = -1;
// Column 8 set to -1 means no tower stats. Stats values other than 1 to 4 leave fx at -1.
if (typeData[typeIndex][8] == -1) {
    fx = 142; // Default
} else {
    switch (materials[typeData[typeIndex][8]][13]) {
        case 1 : fx = 142; break;
        case 4 : fx = 141; break;
        case 3 : fx = 143; break;
        case 2 : fx = 144; break;
    }
}
for (int n = 0; n < nodes.size(); n++) {
    // Adding baseY - rowCount*12 turns a map y into a screen y, so the bottom of the map sits at
    // baseY.
    GameCanvas.spawnDebris(8, pixelX, pixelY + (GameCanvas.baseY - GameCanvas.rowCount * 12), (short) fx, (short) 0, 0);
}
        GameCanvas.spawnEffect(13, pixelX, pixelY + (GameCanvas.baseY - GameCanvas.rowCount * 12));
        GameCanvas.shakeAmount = Math.max(GameCanvas.shakeAmount, 3);

        // The count goes up before the object leaves the grid, the group counter and the draw
        // list.
        dismantledCount++;
        removeFromGrid();
        unregister();
    }

    // Käivitab tüübile vastava efekti
    public final void playPlaceSound() {
        if (HG.isSettingOn(2)) {
            int soundId = 15;
            if (typeData[typeIndex][8] != -1) {
                switch (materials[typeData[typeIndex][8]][13]) {
                    case 3 : soundId = 16; break;
                    default: soundId = 15;
                }
            }
            HG.playSound(soundId);
        }
    }

    // --- RENDERING ---
public final void render(Graphics g, boolean skip) {
    int px = this.pixelX - typeData[typeIndex][5];
    int py = GameCanvas.baseY - GameCanvas.rowCount * 12 + this.pixelY - typeData[typeIndex][6];

    if (skip) return;

    // Joonista põhi-sprite
    if (typeData[typeIndex][3] == -32768) { // Animeeritud: kaader vahetub aja järgi
        HG.drawSprite(g, px, py, typeData[typeIndex][1], (this.pixelX + GameCanvas.animTick / 1040) % 2);
    } else {
        HG.drawSprite(g, px, py, typeData[typeIndex][1], typeData[typeIndex][3]);
    }

   boolean isLanePiece = false;
for (int j = 0; j < GameCanvas.laneCount; j++) if (typeIndex == laneTypes[j]) isLanePiece = true;

if (!isLanePiece) {
    for (int j = 0; j < nodes.size(); j++) {
        Audio node = (Audio) nodes.elementAt(j);
        if (node.stats != null) { // Sõlme koormuse näidik
            // stats[1] is the capacity and must be non-zero. For example, loads 30+10+5 against 90
            // give 50%, which is frame 3.
            int percent = ((node.load + node.pendingLoad + node.extraLoad) * 100) / node.stats[1];
            if (node.isOverloaded()) percent = 100;

            int frame = 0;
            // 63% gives frame 5, and 100% or an overloaded node gives frame 8.
            if (percent <= 12) frame = 0;
            else if (percent <= 25) frame = 1;
            else if (percent <= 38) frame = 2;
            else if (percent <= 50) frame = 3;
            else if (percent < 63) frame = 4;
            else if (percent < 75) frame = 5;
            else if (percent < 88) frame = 6;
            else if (percent < 100) frame = 7;
            else frame = 8;

            // The gauge sits on the node's cell, not at the object's anchor.
            HG.drawSprite(g, node.gridX * 12,
                    node.gridY * 12 + (GameCanvas.baseY - GameCanvas.rowCount * 12),
                    198, frame);
        }
    }
}
}



    /**
     * Type classes other than 1, 2 and 3 are always allowed.
     */
    public static final boolean canPlace(int typeId, int px, int py) {
        px = ((px + 12 / 2) / 12) * 12;
        py = ((py + 12 / 2) / 12) * 12;
        int t = typeData[typeId][0] & 7;
        switch (t) {

            case 2:
            case 3:
                // Every node must lie on row rowCount-2. topTiles row topHeight-2 must be -1 in
                // both that column and the one to its left.
                for (int j = 0; j < nodeOffsets[typeId].length; j += 2) {
                    int x2 = px / 12 + nodeOffsets[typeId][j + 0];
                    int y2 = py / 12 + nodeOffsets[typeId][j + 1];

                    if (x2 < 0 || x2 > GameCanvas.frontTiles.length - 1) {
                        return false;
                    }
                    // Hõivatud sõlm ilma andmeteta: jäta vahele
                    if (Audio.grid[x2][y2] != null && Audio.grid[x2][y2].stats == null) {
                        continue;
                    }

                    if (y2 != GameCanvas.rowCount - 2) {
                        return false;
                    }
                    if (GameCanvas.topTiles[x2][GameCanvas.topHeight - 2] != -1) {
                        return false;
                    }
                    if (GameCanvas.topTiles[x2 - 1][GameCanvas.topHeight - 2] != -1) {
                        return false;
                    }

                    if (t == 3 && (GameCanvas.midTiles[x2][1] != -1 || GameCanvas.midTiles[x2 - 1][1] != -1)) {
                        return false;
                    }
                    if (t == 2 && (GameCanvas.frontTiles[x2][1] != -1 || GameCanvas.frontTiles[x2 - 1][1] != -1)) {
                        return false;
                    }

                }
                break;

            case 1:
                for (int j = 0; j < nodeOffsets[typeId].length; j += 2) {
                    int x2 = px / 12 + nodeOffsets[typeId][j + 0];
                    int y2 = py / 12 + nodeOffsets[typeId][j + 1];

                    int level = 0;
                    if (x2 < 0 || x2 > GameCanvas.frontTiles.length) {
                        return false;
                    }
                    if (y2 < 0 || y2 > GameCanvas.rowCount - 2) {
                        return false;
                    }

                    // Hõivatud sõlm ilma andmeteta: jäta vahele
                    if (Audio.grid[x2][y2] != null && Audio.grid[x2][y2].stats == null) {
                        continue;
                    }

                    // level shifts a grid row into topTiles rows, and the row above it must be
                    // empty in both columns.
                    level = y2 + (GameCanvas.topHeight - GameCanvas.rowCount);
                    if (level > 0 && level < GameCanvas.topHeight - 1) {
                        if (x2 < GameCanvas.topTiles.length && GameCanvas.topTiles[x2][level - 1] != -1) {
                            return false;
                        }
                        if (GameCanvas.topTiles[x2 - 1][level - 1] != -1) {
                            return false;
                        }
                    }
                }
                break;

        }

        return true;
    }

    // Loob objekti sõlmed ja nendevahelised ühendused
    public final void linkNodes() {
        // Nodes are rebuilt from scratch in offset order. linkPairs values index that order, so
        // each must be below the node count.
        nodes.removeAllElements();
        short stId = typeData[typeIndex][8];
        short[] sRef = (stId != -1) ? materials[stId] : null;
        for (int i = 0; i < nodeOffsets[typeIndex].length; i += 2) {
            nodes.addElement(Audio.attach(this, (pixelX / 12) + nodeOffsets[typeIndex][i], (pixelY / 12) +
                    nodeOffsets[typeIndex][i + 1], sRef));
        }
        for (int i = 0; i < linkPairs[typeIndex].length; i += 2) {
            ((Audio) nodes.elementAt(linkPairs[typeIndex][i])).link((Audio) nodes.elementAt
                    (linkPairs[typeIndex][i + 1]), sRef);
        }
    }

    // Ehitab kõigi paigal olevate objektide ühendused uuesti
    public static final void updateAll() {
        // The rebuild runs only after removeFromGrid, insertSorted or resetAll has cleared the
        // flag.
        if (linksBuilt) {
            return;
        }
        Audio.clearAll();
        for (int j = 0; j < sortedInstances.size(); j++) {
            Level tb = (Level) sortedInstances.elementAt(j);
            // Falling objects get no nodes.
            if (tb.fallSpeed == 0) {
                tb.linkNodes();
            }
        }
        attachAnchors();
        linksBuilt = true;
    }

    // Kinnitussõlmed kaardi ruudustiku servadele ja blokeeritud ridadele
private static final void attachAnchors() {
    for (int j = 0; j < GameCanvas.topTiles.length - 1; j++) {
        for (int k = 0; k < GameCanvas.topTiles[j].length; k++) {
            // This finds the top edge of a block that is set in two neighbouring columns: either
            // row 0, or a row whose row above is empty in both.
            if (GameCanvas.topTiles[j][k] != -1 && GameCanvas.topTiles[j + 1][k] != -1) {
                if (k == 0 || (GameCanvas.topTiles[j][k - 1] == -1 && GameCanvas.topTiles[j + 1][k - 1] == -1)) {
                    int targetX = j + 1;
                    int targetY = GameCanvas.rowCount - GameCanvas.topHeight + k;

                    for (int row = 0; row < laneRows.length; row++) {
                        if (laneRows[row] == targetY) {
                            // An anchor is added only where a node already exists and the row is
                            // listed in laneRows.
                            if (Audio.grid[targetX][targetY] != null) {
                                Audio.attach(null, targetX, targetY, null);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    // Ühendused kaardi servadega
    for (int row = 0; row < laneRows.length; row++) {
        Audio.attach(null, 0, laneRows[row], null);
        // The right anchor sits one column past the last topTiles column.
        Audio.attach(null, GameCanvas.topTiles.length, laneRows[row], null);
    }
}

    // --- ANIMATSIOONID ---
    // Kukkuvate objektide liigutamine
    public static final void advanceAll() {
    for (int j = 0; j < sortedInstances.size(); j++) {
        Level l = (Level) sortedInstances.elementAt(j);
        if (l.fallSpeed > 0) {
            l.pixelY += l.fallSpeed; // Liigutus alla

            if (GameCanvas.animFrame % 1 == 0) {
                l.fallSpeed++;
            }

            // Kui objekt tabas maad või takistust, eemalda see
            if (hitsGround(l.pixelX, l.pixelY + (GameCanvas.baseY - GameCanvas.rowCount * 12), false)) {
                l.unregister();
                j--;
            }
        }
    }
}
// Kontrollib, kas punkt tabas maad või takistust; tabamisel lisab efekti ja tagastab true
public static final boolean hitsGround(int px, int py, boolean isVehicle) {
    int mx = px / 12;

    // A negative x counts as a hit but adds no effect.
    if (px < 0) {
        return true; // Läks liiga vasakule
    }

    // Alumine serv
    if (py > GameCanvas.baseY - 6) {
        // Without tiles, past the last column, or on level type 0, the bottom edge is not a hit.
        if (GameCanvas.frontTiles == null || mx >= GameCanvas.frontTiles.length
                || GameCanvas.levelType == 0) {
            return false;
        }

        if (GameCanvas.frontTiles[mx].length > 1
                && GameCanvas.frontTiles[mx][1] != -1) {
            if (!isVehicle) {
                GameCanvas.spawnEffect(12, px, py);
            } else {
                // A true isVehicle places two effects, half a sprite width to each side.
                GameCanvas.spawnEffect(12, (px + (HG.spriteInfo[1404]) / 2), py);
                GameCanvas.spawnEffect(12, (px - (HG.spriteInfo[1404]) / 2), py);
            }
        } else {
            if (!isVehicle) {
                GameCanvas.spawnEffect(11, px, py);
            } else {
                GameCanvas.spawnEffect(14, (px + (HG.spriteInfo[1394]) / 2), py);
                GameCanvas.spawnEffect(14, (px - (HG.spriteInfo[1394]) / 2), py);
            }
        }
        return true;
    }

    {
        int cy = (py - (GameCanvas.baseY - 12 * GameCanvas.rowCount)) / 12 - (GameCanvas.rowCount - GameCanvas.topTiles[0].length);

        // Column 0 and row 0 never count as hits here.
        if (GameCanvas.topTiles != null && mx > 0 && cy > 0 && mx < GameCanvas.topTiles.length
                && cy < GameCanvas.topTiles[mx].length && GameCanvas.topTiles[mx][cy] != -1) {
             GameCanvas.spawnEffect(12, px, py - 12);
            return true;
        }

        if (GameCanvas.frontTiles != null && mx > 0 && cy > 0 && mx < GameCanvas.frontTiles.length
                && cy < GameCanvas.frontTiles[mx].length) {

            // Blokeeritud rea lähedal ei loeta tabamuseks
            if (isVehicle) {
                for (int row = 0; row < laneRows.length; row++) {
                    // A true isVehicle does not count a hit within three rows of a lane row.
                    if (GameCanvas.rowCount - laneRows[row] == cy || GameCanvas.rowCount - laneRows[row] == cy + 1 || GameCanvas.rowCount - laneRows[row] == cy + 2) {
                        return false;
                    }
                }
            }

            if (GameCanvas.frontTiles[mx][cy] != -1) {
                GameCanvas.spawnEffect(12, px, py);
                return true;
            }
        }
    }
    return false;
}


    // --- RENDERING DRAWING ---
public static final void renderAll(Graphics g, int minX, int maxX) {
    for (int j = 0; j < sortedInstances.size(); j++) {
        Level b = (Level) sortedInstances.elementAt(j);
        // An object is drawn only when pixelX falls within minX-26 to maxX+24.
        if (b.pixelX >= minX - 24 - 2 && b.pixelX <= maxX + 24) {
            b.render(g, true);
        }
    }
}

// Joonistab kuni sortKey ületab 65536; tagastab järgmise indeksi
public static final int renderUntilDepth(Graphics g, int minX, int maxX) {
    for (int j = 0; j < sortedInstances.size(); j++) {
        Level b = (Level) sortedInstances.elementAt(j);

        if (b.sortKey > 65536) {
            return j;
        }

        if (b.pixelX >= minX - 24 - 2 && b.pixelX <= maxX + 24) {
            b.render(g, false);
        }
    }

    return sortedInstances.size();
}

// Joonistab alates indeksist s kuni sortKey ületab 131072
public static final int renderFrom(Graphics g, int minX, int maxX, int s) {
    for (int j = s; j < sortedInstances.size(); j++) {
        Level b = (Level) sortedInstances.elementAt(j);
        // 131072 is four layer steps, so this pass covers the next two layers.
        if (b.sortKey > 2 * 65536) {
            return j;
        }
        if (b.pixelX >= minX - 24 - 2 && b.pixelX <= maxX + 24) {
            b.render(g, false);
        }
    }

    return sortedInstances.size();

}

// Joonistab ülejäänud objektid alates indeksist s
public static final void renderRange(Graphics g, int minX, int maxX, int s) {
    int i;
    for (i = s; i < sortedInstances.size(); i++) {
        Level b = (Level) sortedInstances.elementAt(i);
        if (b.pixelX >= minX - 24 - 2 && b.pixelX <= maxX + 24) {
            b.render(g, false);
        }
    }
}

public static final void drawNodeSquares(Graphics g, int typeId, int px, int py, int col) {
    g.setColor(col);
    for (int i = 0; i < nodeOffsets[typeId].length; i += 2) {
        // Draws a 4x4 square centred on each node point.
        g.fillRect(px + nodeOffsets[typeId][i + 0] * 12 - 2, py + nodeOffsets[typeId][i + 1] * 12 - 2, 4, 4);
    }
}

}
